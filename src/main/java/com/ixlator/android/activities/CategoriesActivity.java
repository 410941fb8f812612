/*
 * Shows the child categories of the category given in the intent extras as a two-column grid.
 * onCreate reads parent_id and parent_title, titles the screen and attaches an adapter over an
 * empty list. fetchFeeds then makes one GET filtered by parent_id and appends the returned items
 * that are not already present to that list. There is no paging, and the refresh callback does
 * nothing.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.ixlator.android.R;
import com.ixlator.android.adapters.CategoriesAdapter;
import com.ixlator.android.structure.Category;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends ActivityEnhanced implements SwipeRefreshLayout.OnRefreshListener  {
    private String TAG = "my_request",tag_string_req = "tag_string_req";
    private RecyclerView list;
    private CategoriesAdapter adapter;
    private List<Category> categories;
    private String url = G.url+"categories";
    private CircularProgressView progressView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt gives 0 when parent_id is absent, and a missing extras Bundle fails here
        // with a NullPointerException.
        int parent_id = extras.getInt("parent_id");
        String parent_title = extras.getString("parent_title");
        progressView = findViewById(R.id.progress);
        title = findViewById(R.id.title);
        title.setText(parent_title);

        list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        // Turns off nested scrolling, so the grid does not take part in scrolling with a scrolling
        // parent layout.
        list.setNestedScrollingEnabled(false);
        this.categories = new ArrayList<Category>();
        this.adapter = new CategoriesAdapter(G.currentActivity, this.categories);
        list.setAdapter(this.adapter);

        // Called after the adapter is attached because the response callback fills this.categories
        // and notifies that adapter.
        fetchFeeds(parent_id);
    }

    public void fetchFeeds(int parent_id) {
        // When isNetworkAvailable() is false, returns without queuing a request.
        if (!isNetworkAvailable()) {
            return;
        }
        // For parent_id 5, the request goes to the categories endpoint with
        // ?CategoriesSearch[parent_id]=5 appended.
        StringRequest strReq = new StringRequest(Request.Method.GET, url+"?CategoriesSearch[parent_id]="+parent_id,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            G.checkResponse(response);
                            JSONObject feeds = new JSONObject(response);
                            // A missing items array or item field throws JSONException, which ends
                            // the loop. Categories added before it stay in the list, and the
                            // progress view is not hidden.
                            JSONArray items = feeds.getJSONArray("items");

                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                Category category = new Category();
                                category.id = item.getInt("id");
                                category.title = item.getString("title");
                                category.image = item.getString("image");
                                // parent_id is set to 0 for each item instead of being read from
                                // the response.
                                category.parent_id = 0;
                                category.pdf = item.getString("pdf");
                                category.type = item.getString("type");
                                // Category's equals decides whether an item is already present, so
                                // duplicates are skipped.
                                if(!categories.contains(category)) categories.add(category);
                            }
                            progressView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg("Error: " + e.getMessage(),Toast.LENGTH_LONG);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error is logged and shown as a toast; a 401 or a missing HTTP response
                // also opens InternetActivity and finishes G.currentActivity.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                msg("Error: " + error.getMessage(),Toast.LENGTH_LONG);
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 401) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                } else if (response == null) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
         }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                headers.put("apikey", G.key);
                // The Authorization header is sent only when a user is present in G.user.
                if(G.user != null) {
                    headers.put("Authorization", "Bearer "+G.user.token);
                }
                return headers;
            }

        };
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Required by SwipeRefreshLayout.OnRefreshListener but left empty, so a refresh callback here
     * reloads nothing.
     */
    @Override
    public void onRefresh() {

    }
}
