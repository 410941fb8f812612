/*
 * Lists post categories as text rows that read the category name followed by its count in
 * parentheses, with the count passed through G.convert. Tapping a row opens PostsActivity for that
 * category and passes its id and name.
 */
package com.ixlator.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlator.android.R;
import com.ixlator.android.activities.PostsActivity;
import com.ixlator.android.structure.PostCategory;
import com.ixlator.android.utilities.G;

import java.util.List;

public class PostCategoriesAdapter extends RecyclerView.Adapter<PostCategoriesAdapter.FeedListRowHolder> {

    private List<PostCategory> feedItemList;
    private Context mContext;

    public PostCategoriesAdapter(Context context, List<PostCategory> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout attributes on the row layout's root are not
        // applied against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_category_item, null);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder feedListRowHolder, int i) {
        PostCategory feedItem = feedItemList.get(i);

        // Only the title is bound. For a category "News" with count 12, the text is "News (" +
        // G.convert(12) + ")"; the holder's image and imageHolder are not set here.
        feedListRowHolder.title.setText(feedItem.category + " (" + G.convert(feedItem.count) + ")");
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public class FeedListRowHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView view;
        public ImageView image;
        public LinearLayout mItem;
        public RelativeLayout imageHolder;

        public FeedListRowHolder(View view) {
            super(view);

            this.image = view.findViewById(R.id.image);
            this.imageHolder = view.findViewById(R.id.imageHolder);
            this.mItem = view.findViewById(R.id.item);
            this.title = view.findViewById(R.id.title);

            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read by current adapter position at tap time, so it follows the
                    // row's present place after list changes. category_title carries the name
                    // shown in the row, without the count.
                    PostCategory postCategory = feedItemList.get(getAdapterPosition());
                    Intent the_intent = new Intent(G.currentActivity, PostsActivity.class);
                    the_intent.putExtra("category_id", postCategory.id);
                    the_intent.putExtra("category_title", postCategory.category);
                    G.currentActivity.startActivity(the_intent);
                }
            });
        }
    }
}
