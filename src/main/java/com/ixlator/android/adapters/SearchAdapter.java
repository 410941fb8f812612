/*
 * Lists search-result products, with each row showing the product code and its category title.
 * Tapping a row opens ViewActivity with "product_id" and "product_title" extras.
 * onCreateViewHolder inflates search_item without a parent, then sets RecyclerView layout params
 * itself. onBindViewHolder fills the two text views and installs a click listener that captures
 * this position's product.
 */
package com.ixlator.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.R;
import com.ixlator.android.activities.ViewActivity;
import com.ixlator.android.structure.Product;
import com.ixlator.android.utilities.G;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.FeedListRowHolder> {
    private List<Product> feedItemList;
    private Context mContext;

    public SearchAdapter(Context context, List<Product> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_item, null, false);
        // Inflating with a null parent drops the root's layout_* attributes, so rows are
        // explicitly set to full width and wrapped height here.
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder feedListRowHolder, int i) {
        final Product feed = feedItemList.get(i);
        feedListRowHolder.code.setText(feed.code);
        feedListRowHolder.categoryTitle.setText(feed.category_title);
        feedListRowHolder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(G.currentActivity, ViewActivity.class);
                i.putExtra("product_id",feed.id);
                i.putExtra("product_title",feed.code);
                // The intent is built from G.currentActivity but started through the adapter's own
                // mContext.
                mContext.startActivity(i);

            }
        });

    }
    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return (feedItemList != null ? feedItemList.size() : 0);
    }
    class FeedListRowHolder extends RecyclerView.ViewHolder {
        TextView code,categoryTitle;
        LinearLayout mItem;
        FeedListRowHolder(View view) {
            super(view);
            this.code = view.findViewById(R.id.code);
            this.categoryTitle = view.findViewById(R.id.category_title);
            mItem = view.findViewById(R.id.item);
        }
    }
}
