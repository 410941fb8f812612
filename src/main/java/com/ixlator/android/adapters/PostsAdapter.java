/*
 * Binds a list of Post objects to RecyclerView rows that show a title, a circular progress value
 * and a thumbnail, and opens PostActivity when a row is tapped. onCreateViewHolder inflates
 * post_item and builds a FeedListRowHolder, which looks up its views and installs the tap handler
 * once. onBindViewHolder then fills those views for position i. The tap handler reads the list at
 * the holder's current adapter position, serializes that Post with the adapter's single Gson
 * instance, passes the JSON as the "data" extra, and starts the activity from G.currentActivity.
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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.ixlator.android.R;
import com.ixlator.android.activities.PostActivity;
import com.ixlator.android.structure.Post;
import com.ixlator.android.utilities.G;

import java.util.List;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.FeedListRowHolder> {
    private List<Post> feedItemList;
    private Context mContext;
    /**
     * Created once in the constructor and reused by the tap handler of every row holder.
     */
    private Gson gson;

    public PostsAdapter(Context context, List<Post> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        gson = new Gson();
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout is inflated with no parent, so the layout_* attributes on post_item's root
        // are not applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_item, null);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder feedListRowHolder, int i) {
        final Post feed = feedItemList.get(i);
        feedListRowHolder.title.setText(feed.title);
        // The progress value comes from the Post's imageDownloaded field, which starts at 0. A row
        // shows whatever percentage was last stored on its Post.
        feedListRowHolder.progressView.setProgress(feed.imageDownloaded);
        // The same placeholder drawable is shown while loading and when the load fails. Picasso
        // cancels any earlier request into the same ImageView, so a recycled holder does not
        // receive a stale thumbnail.
        Picasso.with(mContext).load(feed.thumbnail).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(feedListRowHolder.image);

    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of failing.
        return (feedItemList != null ? feedItemList.size() : 0);
    }

    public class FeedListRowHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public RelativeLayout imageHolder;
        public LinearLayout mItem;
        public TextView view;
        public CircularProgressView progressView;

        public FeedListRowHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.image);
            this.imageHolder = view.findViewById(R.id.imageHolder);
            this.mItem = view.findViewById(R.id.item);
            this.title = view.findViewById(R.id.title);
            this.progressView = view.findViewById(R.id.progress);
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured at bind time, so it
                    // follows a row that moved after it was bound.
                    Post feed = feedItemList.get(getAdapterPosition());
                    Intent intent = new Intent(G.currentActivity, PostActivity.class);
                    intent.putExtra("data", gson.toJson(feed));
                    G.currentActivity.startActivity(intent);

                }
            });

        }
    }
}
