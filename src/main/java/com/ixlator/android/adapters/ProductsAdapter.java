/*
 * Shows Product items as rows whose details table is rebuilt on every bind. The first row pairs a
 * fixed label with the product code, followed by one row per entry in feed.extra, taken from its
 * "label_fa" and "value" keys. Each bind also installs a click listener that opens ViewActivity
 * with the product's id and code as "product_id" and "product_title". appendList adds products to
 * the same list the adapter was given. The inner AsyncTask downloads a URL into G.ImagesPath
 * through a ".part" file and writes the percentage into the Product's imageDownloaded field on the
 * UI thread, refreshing the adapter when it reaches 100.
 */
package com.ixlator.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.ixlator.android.R;
import com.ixlator.android.activities.ViewActivity;
import com.ixlator.android.structure.Product;
import com.ixlator.android.utilities.G;
import com.ixlator.android.widgets.IranSansBoldTextView;
import com.ixlator.android.widgets.IranSansTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.FeedListRowHolder> {
    /**
     * This is the caller's list reference, not a copy, so appendList and the caller change the
     * same list.
     */
    private List<Product> feedItemList;
    private Context mContext;

    public ProductsAdapter(Context context, List<Product> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    /**
     * No notify call is made here, so the RecyclerView shows the added items only after the caller
     * triggers a notify.
     */
    public void appendList(List<Product> list){
        feedItemList.addAll(list);
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout is inflated with no parent, so the layout_* attributes on product_item's root
        // are not applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_item, null);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(final FeedListRowHolder feedListRowHolder, int i) {
        final Product feed = feedItemList.get(i);
        feedListRowHolder.code.setText(feed.code);

        // The listener is installed again on every bind and captures this position's product. It
        // replaces the listener set in the holder's constructor.
        feedListRowHolder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(G.currentActivity, ViewActivity.class);
                i.putExtra("product_id", feed.id);
                i.putExtra("product_title", feed.code);
                G.currentActivity.startActivity(i);
            }
        });

        // A single params instance is shared by every row built during this bind.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Holders are recycled, so clearing the table first stops rows from a previously bound
        // product from piling up under this one.
        feedListRowHolder.details.removeAllViews();

        IranSansTextView codeLabel = new IranSansTextView(mContext);
        // Column index 0 places the label in the first table column, and the value goes in column
        // 1.
        codeLabel.setLayoutParams(new TableRow.LayoutParams(0));
        codeLabel.setTextSize(12);
        codeLabel.setText("کد محصول");


        IranSansBoldTextView codeValue = new IranSansBoldTextView(mContext);
        codeValue.setLayoutParams(new TableRow.LayoutParams(1));
        codeValue.setTextSize(12);
        codeValue.setText(feed.code);
        codeValue.setGravity(Gravity.LEFT);


        TableRow codeRow = new TableRow(mContext);
        codeRow.setLayoutParams(rowParams);

        codeRow.addView(codeLabel);
        codeRow.addView(codeValue);

        feedListRowHolder.details.addView(codeRow);

        // feed.extra must be non-null. An empty list leaves only the code row, and two maps give
        // three rows in total.
        for (int index = 0; index < feed.extra.size(); index++) {
            IranSansTextView label = new IranSansTextView(mContext);
            label.setLayoutParams(new TableRow.LayoutParams(0));
            label.setTextSize(12);
            label.setText(feed.extra.get(index).get("label_fa"));

            IranSansTextView value = new IranSansTextView(mContext);
            value.setLayoutParams(new TableRow.LayoutParams(1));
            value.setTextSize(12);
            value.setText(feed.extra.get(index).get("value"));
            value.setGravity(Gravity.LEFT);


            TableRow row = new TableRow(mContext);
            row.setLayoutParams(rowParams);

            row.addView(label);
            row.addView(value);

            feedListRowHolder.details.addView(row);
        }
    }

    @Override
    public int getItemCount() {
        return (feedItemList != null ? feedItemList.size() : 0);
    }


    /**
     * Progress is written into the given Product, which the bound rows read.
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private String url;
        private FeedListRowHolder feedListRowHolder;
        private Product feed;

        /**
         * The URL comes from this constructor, not from the arguments passed to execute.
         */
        public DownloadFileFromURL(String url, FeedListRowHolder feedListRowHolder, Product feed) {
            this.url = url;
            this.feedListRowHolder = feedListRowHolder;
            this.feed = feed;
        }

        /**
         * Before starting background thread
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Holds the number of bytes returned by each read. A value of -1 ends the loop.
            int count;
            try {
                // The file name is the last path segment, e.g. "a/b/c.jpg" gives "c.jpg"; it is
                // appended to G.ImagesPath with no separator added here.
                String[] segments = url.split("/");
                String fileName = segments[segments.length - 1];
                File file = new File(G.ImagesPath + fileName);

                // An existing file with that name is reused, so two URLs ending in the same name
                // share one file. This path publishes no progress, leaving imageDownloaded and
                // downloadCompleted unchanged.
                if (file.exists())
                    return G.ImagesPath + fileName;

                URL url = new URL(this.url);
                URLConnection connection = url.openConnection();
                // This connection supplies only the content length. The bytes themselves are read
                // through url.openStream() below.
                connection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                // Written beside the file and renamed once complete, so a failed download leaves no
                // file under its name.
                OutputStream output = new FileOutputStream(G.ImagesPath + fileName + ".part");

                // The buffer takes at most 1024 bytes per read, so progress is published once per
                // chunk.
                byte data[] = new byte[1024];

                // The total is a long so that total * 100 cannot overflow an int on large files.
                // For example, 50,000 of 200,000 bytes gives 5,000,000 / 200,000 = 25.
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called; without a length there is none
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // Renaming moves the completed ".part" file to the final name that the exists
                // check looks for.
                new File(G.ImagesPath + fileName + ".part").renameTo(file);

                return G.ImagesPath + fileName;

            } catch (Exception e) {
                // Any failure while opening, reading or writing ends up here and falls through to
                // the null return.
                Log.e("Error: ", e.getMessage());
            }

            // null tells onPostExecute that there is no path. The current onPostExecute does
            // nothing with the result.
            return null;

        }

        /**
         * Updating the item's download progress
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // The percentage travels as a string through publishProgress and is parsed back here.
            // Only exactly 100 marks the product complete.
            int value = Integer.parseInt(progress[0]);
            feed.imageDownloaded = value;
            if (value == 100) {
                feed.downloadCompleted = true;
                // The whole adapter is refreshed only at completion. Intermediate percentages
                // update the field without redrawing rows.
                ProductsAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * After completing background task
         ***/
        @Override
        protected void onPostExecute(String path) {

        }

    }

    /**
     * Holds the row views looked up once per inflated product_item layout.
     */
    class FeedListRowHolder extends RecyclerView.ViewHolder {
        RelativeLayout imageHolder;
        TextView code;
        LinearLayout details;
        LinearLayout mItem;
        CircularProgressView progressView;

        FeedListRowHolder(View view) {
            super(view);
            imageHolder = view.findViewById(R.id.imageHolder);
            mItem = view.findViewById(R.id.item);
            this.code = view.findViewById(R.id.code);
            this.details = view.findViewById(R.id.details);
            // This listener only reads the product at the current position. onBindViewHolder
            // replaces it on every bind.
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Product feed = feedItemList.get(getAdapterPosition());

                }
            });
        }
    }
}
