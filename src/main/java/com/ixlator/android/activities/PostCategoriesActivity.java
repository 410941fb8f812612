/*
 * Loads the news categories. onCreate binds an empty list to the adapter, and fetchFeeds sends one
 * GET to G.url plus "post-categories" through the shared Volley queue. On success each element of
 * the answer's "items" array becomes a PostCategory appended to that list; the ring is then hidden
 * and the adapter notified. On an error with no response, or with status 401, the app moves to
 * InternetActivity and finishes the front screen. Each request carries the app key and, once a
 * user is stored, its bearer token.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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
import com.ixlator.android.adapters.PostCategoriesAdapter;
import com.ixlator.android.structure.PostCategory;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the news categories with their post counts, from a single request.
 */
public class PostCategoriesActivity extends ActivityEnhanced {
    /**
     * TAG labels Volley's debug log lines; tag_string_req is the queue tag, which
     * G.addToRequestQueue would replace with its own TAG only if it were empty.
     */
    private String TAG = "my_request", tag_string_req = "tag_string_req";
    private RecyclerView list;
    private PostCategoriesAdapter adapter;
    private List<PostCategory> categories;
    /**
     * Built from G.url when the activity object is created, so a G.url changed beforehand, as the
     * tests do, applies to each new screen.
     */
    private String url = G.url + "post-categories";
    private CircularProgressView progressView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_categories);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        progressView = findViewById(R.id.progress);
        title = findViewById(R.id.title);
        title.setText("اخبار");

        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; fetchFeeds appends the fetched categories to this list.
        this.categories = new ArrayList<PostCategory>();
        this.adapter = new PostCategoriesAdapter(G.currentActivity, this.categories);
        list.setAdapter(this.adapter);

        fetchFeeds();
    }

    public void fetchFeeds() {
        // Without a connected network no request is queued and the list stays empty.
        if (!isNetworkAvailable()) {
            return;
        }
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only logs the raw answer before it is parsed.
                            G.checkResponse(response);
                            // Expects an object with an "items" array; a non-object answer or a
                            // missing key throws JSONException, whose message is shown in a toast.
                            JSONArray items = new JSONObject(response).getJSONArray("items");

                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                PostCategory category = new PostCategory();
                                category.id = item.getInt("id");
                                category.category = item.getString("category");
                                // Kept as text: getString also accepts a numeric count and returns
                                // its string form.
                                category.count = item.getString("count");
                                categories.add(category);
                            }
                            progressView.setVisibility(View.GONE);
                            // One notifyDataSetChanged redraws every row, since the whole list
                            // arrives in one answer.
                            adapter.notifyDataSetChanged();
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
                NetworkResponse response = error.networkResponse;
                // No response means the request got no answer at all, for example with the server
                // down; 401 means the token was refused. Other statuses only show the toast.
                if (response == null || response.statusCode == 401) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    // Finishes G.currentActivity, which is this screen unless another screen came
                    // to the front meanwhile.
                    G.currentActivity.finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The API key is always sent, while the Authorization header is added only when
                // G.user is set.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                headers.put("apikey", G.key);
                if (G.user != null) {
                    headers.put("Authorization", "Bearer " + G.user.token);
                }
                return headers;
            }
        };
        // G creates the Volley queue on first use; Volley delivers the listeners on the main
        // thread, so they may touch views.
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
