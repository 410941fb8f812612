/*
 * Binds Category rows and keeps each category image as a local file. A bind loads the file if it
 * is on disk; otherwise it shows the placeholder and starts DownloadFileFromURL. The task writes
 * percent progress into the Category and, at 100, marks it complete and rebinds the list.
 * onPostExecute then shows the file on the holder if the holder still belongs to that category.
 * The Category objects carry the shared state, downloadCompleted and imageDownloaded, that lets
 * recycled holders show the right image or progress.
 */
package com.ixlator.android.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.ixlator.android.activities.CategoriesActivity;
import com.ixlator.android.activities.PdfActivity;
import com.ixlator.android.activities.ProductsActivity;
import com.ixlator.android.structure.Category;
import com.ixlator.android.utilities.G;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Category rows whose images are cached on disk under G.ImagesPath and named by the last URL path
 * segment. A tap routes by category type.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.FeedListRowHolder> {

    private String TAG = "my_request";
    private List<Category> feedItemList;
    private Context mContext;
    private Gson gson;
    private Dialog dlg;
    private String tag_string_req = "tag_string_req";
    private String url = G.url + "categories";

    public CategoriesAdapter(Context context, List<Category> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        dialogIni();
        gson = new Gson();
    }

    @Override
    public FeedListRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout attributes on the row layout's root are not
        // applied against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, null);
        return new FeedListRowHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedListRowHolder feedListRowHolder, int i) {
        final Category feedItem = feedItemList.get(i);

        // The cache file name is the last segment after the final slash: an image at
        // /img/cats/tools.png is stored as G.ImagesPath + "tools.png" with no separator added. Two
        // URLs ending in the same name therefore map to one file.
        String[] segments = feedItem.image.split("/");
        String lastWord = segments[segments.length - 1];

        // Once downloadCompleted is set, either by finding the file or by progress reaching 100,
        // later binds skip the existence check and load straight from disk.
        if(!feedItem.downloadCompleted) {
            File imgFile = new File(G.ImagesPath + lastWord);
            if (!imgFile.exists()) {
                feedListRowHolder.image.setImageResource(R.drawable.placeholder);
                // The task receives this holder and item, so its progress and result go to the
                // holder it was started for.
                new DownloadFileFromURL(feedItem.image, feedListRowHolder, feedItem).execute();

            } else {
                // No download is needed, so the ring is hidden at once.
                feedListRowHolder.progressView.setVisibility(View.GONE);
                feedItem.downloadCompleted = true;
                Uri uri = Uri.fromFile(imgFile);

                Picasso.with(mContext)
                        .load(uri)
                        .error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder)
                        .into(feedListRowHolder.image);
            }
        } else {
            feedListRowHolder.progressView.setVisibility(View.GONE);

            File imgFile = new File(G.ImagesPath + lastWord);
            Uri uri = Uri.fromFile(imgFile);

            Picasso.with(mContext)
                    .load(uri)
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(feedListRowHolder.image);
        }

        feedListRowHolder.title.setText(feedItem.title);

        // Restores the last published percent from the item, so a rebound holder shows that item's
        // progress.
        feedListRowHolder.progressView.setProgress(feedItem.imageDownloaded);
    }

    @Override
    public int getItemCount() {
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
                    // The tapped item is looked up by the holder's current adapter position. Type
                    // "parent" opens a nested category list keyed by parent_id, "pdf" opens the
                    // category's pdf URL, and any other type opens its products.
                    Category category = feedItemList.get(getAdapterPosition());
                    if (category.type.equals("parent")) {
                        Intent the_intent = new Intent(G.currentActivity, CategoriesActivity.class);
                        the_intent.putExtra("parent_id", category.id);
                        the_intent.putExtra("parent_title", category.title);
                        G.currentActivity.startActivity(the_intent);
                    } else if(category.type.equals("pdf")) {
                        Intent the_intent = new Intent(G.currentActivity, PdfActivity.class);
                        the_intent.putExtra("title", category.title);
                        the_intent.putExtra("url", category.pdf);
                        G.currentActivity.startActivity(the_intent);
                    } else {
                        Intent the_intent = new Intent(G.currentActivity, ProductsActivity.class);
                        the_intent.putExtra("category_id", category.id);
                        the_intent.putExtra("category_title", category.title);
                        G.currentActivity.startActivity(the_intent);
                    }
                }
            });
        }
    }

    /**
     * Download file from server
     **/
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Image URL to fetch; the holder and the item receive the progress and the result.
         */
        private String url;
        private FeedListRowHolder feedListRowHolder;
        private Category feed;

        public DownloadFileFromURL(String url, FeedListRowHolder feedListRowHolder, Category feed) {
            this.url = url;
            this.feedListRowHolder = feedListRowHolder;
            this.feed = feed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the ring is visible before any bytes
            // arrive.
            feedListRowHolder.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                String[] segments = this.url.split("/");
                String lastWord = segments[segments.length - 1];

                // Checked again because an earlier task may have written the file since the bind;
                // in that case the path is returned without a request.
                File file = new File(G.ImagesPath + lastWord);
                if (file.exists()) {
                    return G.ImagesPath + lastWord;
                }
                URL url = new URL(this.url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length, and the guard in
                // the loop then publishes no progress.
                int lengthOfFile = connection.getContentLength();

                // The bytes come from a separate stream opened by url.openStream. They are read in
                // 1024-byte chunks through an 8192-byte buffer.
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Written beside the image and renamed once complete, so a failed download leaves no
                // file under the image's name.
                OutputStream output = new FileOutputStream(G.ImagesPath + lastWord + ".part");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percent is total * 100 / length, computed in long before the int cast so
                    // large files cannot overflow int. For example, 51200 of 102400 bytes gives
                    // 50. Without a length no percent is published.
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // Until this rename the image's own name does not exist on disk, so a bind during
                // the download still finds no file.
                new File(G.ImagesPath + lastWord + ".part").renameTo(file);

                return G.ImagesPath + lastWord;

            } catch (Exception e) {
                // Any failure, whether I/O or a bad URL, is logged and becomes a null result.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * This runs on the UI thread. At 100 the item is marked complete and every row is rebound,
         * so later binds load this row from disk. Below 100 only this holder's ring is updated.
         */
        protected void onProgressUpdate(String... progress) {
            int value = Integer.parseInt(progress[0]);

            // Stored on the item so that onBindViewHolder can restore it on whichever holder shows
            // the item later.
            feed.imageDownloaded = value;
            if(value == 100) {
                feed.downloadCompleted = true;
                notifyDataSetChanged();
            } else {
                feedListRowHolder.progressView.setProgress(value);
            }
        }

        @Override
        protected void onPostExecute(String file_url) {
            // A holder recycled for another category meanwhile is left to that category's bind.
            if (feedListRowHolder.getAdapterPosition() != feedItemList.indexOf(feed))
                return;
            feedListRowHolder.progressView.setVisibility(View.GONE);

            // A null path means the download failed, and the placeholder set during binding
            // remains.
            if(file_url != null) {
                Uri uri = Uri.fromFile(new File(file_url));
                Picasso.with(mContext)
                        .load(uri)
                        .error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder)
                        .into(feedListRowHolder.image);
            }
        }

    }

    /**
     * Called from the constructor; builds a Dialog on G.context with a transparent window
     * background and keeps it in dlg.
     */
    private void dialogIni() {
        dlg = new Dialog(G.context);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
}
