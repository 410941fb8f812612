/*
 * Shows one product. The id and title come from the launching intent, and fetchFeeds requests the
 * product by id with Volley. The response fills a two-column table of attributes and a carousel of
 * plan and gallery images. A progress view stays until the response parses. The table's layout
 * listener then uses canScroll to decide whether the attributes overflow horizontally, in which
 * case a looping hand animation hints at scrolling. Any scroll of that view hides the hand, which
 * also ends the loop, since the animation only restarts while the hand is visible. The PDF button
 * opens PdfActivity with a URL built from the product id and the encoded title.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.ixlator.android.R;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;
import com.ixlator.android.widgets.IranSansTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewActivity extends ActivityEnhanced {

    private TextView title;
    private Button pdfBtn;
    private TableLayout details;
    private CircularProgressView progressView;
    private CarouselView carouselView;
    private ViewListener viewListener;
    private int product_id;
    private RelativeLayout container;
    private LinearLayout scrollDescription;
    private ImageView hand;
    private Animation animation;
    private HorizontalScrollView horizontalView;

    private String tag_string_req = "tag_string_req";
    private String TAG = "my_request";
    /**
     * fetchFeeds appends the product id to this base, giving G.url + "products/" + id.
     */
    private String url = G.url + "products/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // Forces right-to-left layout on the whole window whatever the device locale, so rows and
        // the horizontal scroll view lay out from the right.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the intent has no product_id extra, and that 0 then becomes the
        // last segment of the request URL.
        product_id = extras.getInt("product_id");
        final String product_title = extras.getString("product_title");


        progressView = findViewById(R.id.progress);
        details = findViewById(R.id.details);
        title = findViewById(R.id.title);
        container = findViewById(R.id.container);
        scrollDescription = findViewById(R.id.scrollDescription);
        pdfBtn = findViewById(R.id.pdf_btn);
        hand = findViewById(R.id.hand);
        horizontalView = findViewById(R.id.horizontalView);

        // Runs on every layout pass of the table; the width check skips passes made before the
        // table is measured. By the time it fires, animation has been assigned further down in
        // onCreate, because layout only happens after onCreate returns.
        ViewTreeObserver vto = details.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (details.getWidth() != 0) {
                        // Example: a 360 px scroll view whose child is 500 px wide can scroll, so
                        // the hint is shown and the hand animates. If the child fits, the hand is
                        // set to GONE, and nothing here makes it visible again.
                        if(canScroll(horizontalView)) {
                            scrollDescription.setVisibility(View.VISIBLE);
                            if(hand.getVisibility() == View.VISIBLE){
                                hand.startAnimation(animation);
                            }
                        } else {
                            hand.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        // Any scroll change hides the hand, and clearAnimation stops the running cycle; because
        // the end listener only restarts while the hand is VISIBLE, the loop does not resume.
        horizontalView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                hand.setVisibility(View.GONE);
                hand.clearAnimation();
            }
        });

        pdfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uri.encode percent-encodes the title so spaces and non-ASCII characters survive
                // as a single path segment.
                String uri = "http://www.vendor.example/fa/products/pdf/" + product_id + "/" + Uri.encode(product_title);
                // The intent is built and started from G.currentActivity rather than from this
                // activity.
                Intent intent = new Intent(G.currentActivity, PdfActivity.class);
                intent.putExtra("title", product_title);
                intent.putExtra("url", uri);
                G.currentActivity.startActivity(intent);
            }

        });

        title.setText(product_title);

        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scroll_animation);
        // Replays the animation each time it ends while the hand is visible, giving an endless
        // loop that stops once the scroll listener hides the hand.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                if(hand.getVisibility() == View.VISIBLE){
                    hand.startAnimation(animation);
                }
            }
            public void onAnimationRepeat(Animation arg0) {
            }
            public void onAnimationStart(Animation arg0) {
            }
        });

        // Called last, so all views, listeners and the animation exist before the response
        // arrives.
        fetchFeeds();
    }

    /**
     * Requests GET url + product_id. With no network it returns at once, so nothing is queued and
     * the progress view keeps showing. Volley delivers the response listener on the main thread,
     * which is where the views are built.
     */
    public void fetchFeeds(){
        if(!isNetworkAvailable()) {
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.GET, url + product_id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            G.checkResponse(response);

                            JSONObject json = new JSONObject(response);

                            // One layout params instance is shared by every row added below.
                            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);

                            JSONArray attributes = json.getJSONArray("attributes");
                            JSONObject model = json.getJSONObject("model");

                            // Each attribute becomes a row, with the label in column 0 and the
                            // value in column 1. If a later attribute lacks a key, the
                            // JSONException stops the loop, but rows already added stay in the
                            // table.
                            for(int i = 0; i < attributes.length(); i++){
                                JSONObject attribute = attributes.getJSONObject(i);

                                IranSansTextView label = new IranSansTextView(G.currentActivity);
                                label.setLayoutParams(new TableRow.LayoutParams(0));
                                label.setTextSize(13);
                                label.setPadding(0, 10, 0, 10);
                                label.setText(attribute.getString("label"));

                                IranSansTextView value = new IranSansTextView(G.currentActivity);
                                value.setLayoutParams(new TableRow.LayoutParams(1));
                                value.setTextSize(13);
                                value.setPadding(0, 10, 0, 10);
                                value.setText(attribute.getString("value"));
                                // LEFT gravity pins the value text to the left edge even though
                                // the window is right-to-left.
                                value.setGravity(Gravity.LEFT);

                                TableRow tblRow = new TableRow(G.currentActivity);

                                tblRow.setLayoutParams(layoutParams);
                                tblRow.addView(label);
                                tblRow.addView(value);

                                details.addView(tblRow);
                            }

                            JSONArray images = model.getJSONArray("images");
                            // Two extra slots hold the plans ahead of the gallery. With 3 images
                            // the array has 5 entries: h_plan at 0, c_plan at 1 and the images at
                            // 2 to 4. The carousel's page count equals this length.
                            final String[] imageUrls = new String[images.length() + 2];
                            imageUrls[0] = model.getString("h_plan");
                            imageUrls[1] = model.getString("c_plan");
                            for(int i = 0; i < images.length(); i++){
                                imageUrls[i+2] = images.getString(i);
                            }

                            carouselView = findViewById(R.id.carouselView);

                            // The carousel calls this for each page. The position indexes
                            // imageUrls, and Picasso shows the placeholder while loading and again
                            // if loading fails.
                            viewListener = new ViewListener() {
                                @Override
                                public View setViewForPosition(int position) {
                                    View customView = getLayoutInflater().inflate(R.layout.image_slider_layout_item, null);

                                    ImageView image = customView.findViewById(R.id.image);

                                    Picasso.with(G.currentActivity)
                                            .load(imageUrls[position])
                                            .error(R.drawable.placeholder)
                                            .placeholder(R.drawable.placeholder)
                                            .into(image);

                                    return customView;
                                }
                            };

                            carouselView.setViewListener(viewListener);
                            carouselView.setPageCount(imageUrls.length);


                            // Reached only when parsing completes, so after a JSON error the
                            // progress view stays and the content remains hidden.
                            progressView.setVisibility(View.GONE);
                            carouselView.setVisibility(View.VISIBLE);
                            container.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg("Error: " + e.getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                msg("Error: " + error.getMessage(), Toast.LENGTH_LONG);
                // Every error is logged and shown as a toast. Only a 401, or an error with no HTTP
                // response such as a timeout or no connection, opens InternetActivity and finishes
                // this screen. Other status codes keep the user here.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 401) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    finish();
                } else {
                    if (response == null) {
                        Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                        G.currentActivity.startActivity(intent);
                        finish();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> head = new HashMap<String, String>();
                head.put("Content-Type", "application/x-www-form-urlencoded");
                head.put("Accept", "application/json");
                head.put("apikey", G.key);
                if (G.user != null) {
                    head.put("Authorization", "Bearer " + G.user.token);
                }
                return head;
            }
        };
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * True when the scroll view is narrower than its first child plus its own horizontal padding.
     * Example: width 360, child 340 and padding 16 on each side give 372, so it can scroll. With
     * no child it returns false.
     */
    private boolean canScroll(HorizontalScrollView view){

        View child = view.getChildAt(0);
        if(child != null) {

            int childWidth = child.getWidth();
            return view.getWidth() < childWidth + view.getPaddingLeft() + view.getPaddingRight();
        }

        return false;
    }

}
