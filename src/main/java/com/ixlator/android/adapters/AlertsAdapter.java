/*
 * Shows a list of Alert items; each row has the title, a circular progress set from
 * imageDownloaded and a thumbnail loaded by Picasso. Tapping a row serializes that Alert to JSON
 * with Gson and opens AlertActivity with the result in the data extra.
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
import com.ixlator.android.activities.AlertActivity;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.utilities.G;

import java.util.List;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.FeedListRowHolder> {
    private Gson gson;
    private List<Alert> feedItemList;
    private Context mContext;

    public AlertsAdapter(Context context, List<Alert> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        gson = new Gson();
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout attributes on the row layout's root are not
        // applied against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item, null);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder feedListRowHolder, int i) {
        Alert feedItem = feedItemList.get(i);
        feedListRowHolder.title.setText(feedItem.title);

        // The progress value comes from the model, so a recycled holder shows the stored progress
        // of the item it now binds, not that of its previous item.
        feedListRowHolder.progressView.setProgress(feedItem.imageDownloaded);

        // The placeholder shows while loading and stays if the thumbnail fails to load.
        Picasso.with(mContext)
            .load(feedItem.thumbnail)
            .error(R.drawable.placeholder)
            .placeholder(R.drawable.placeholder)
            .into(feedListRowHolder.image);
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
                    // The position is read at tap time, so the alert matches the row's current
                    // place in the list rather than the place it had when the holder was created.
                    Alert alert = feedItemList.get(getAdapterPosition());
                    Intent the_intent = new Intent(G.currentActivity, AlertActivity.class);
                    the_intent.putExtra("data", gson.toJson(alert));
                    G.currentActivity.startActivity(the_intent);
                }
            });
        }
    }
}
