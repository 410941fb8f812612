/*
 * Shows products whose code matches a search term from the launching intent, loaded page by page
 * from the search endpoint into a RecyclerView. fetchFeeds is the single entry point for loading.
 * onCreate posts the first call; swipe-to-refresh calls it after rewinding url to the first page;
 * and the scroll listener calls it when the list reaches the bottom while end is false. Each
 * response moves url to the server's next-page link and appends unseen products to the list shared
 * with SearchAdapter. The loading flag stops a second request from starting while one is in
 * flight. A 401, or a failure with no server response, opens InternetActivity.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixlator.android.adapters.SearchAdapter;
import com.ixlator.android.structure.Product;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ActivityEnhanced implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The search term read from the intent, kept so onRefresh can rebuild the first-page URL.
     */
    private String code;

    private CircularProgressView progressView;
    private TextView title, notFoundText;

    private SwipeRefreshLayout swipeLayout;

    private RecyclerView list;
    private SearchAdapter adapter;
    private List<Product> products;

    private String TAG = "my_request";
    private String tag_string_req = "tag_string_req";
    /**
     * Starts as the first-page search URL and is later overwritten with each next-page link, so it
     * always points at the page to fetch next.
     */
    private String url = G.url + "search";

    /**
     * Starts true, so reaching the bottom of the list before the first response arrives fetches
     * nothing.
     */
    private Boolean end = true;
    /**
     * While true, every fetchFeeds call empties the list first; it is cleared only when a response
     * supplies a next-page link.
     */
    private boolean clearProducts = false;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        code = getIntent().getExtras().getString("code");
        // The launching intent must carry a "code" extra; Uri.encode escapes the term so spaces or
        // symbols cannot break the query string.
        url += "?ProductsSearch[code]=" + Uri.encode(code);

        progressView = findViewById(R.id.progress);

        title = findViewById(R.id.title);
        title.setText("جستجو برای: " + code);

        notFoundText = findViewById(R.id.not_found_text);

        swipeLayout = findViewById(R.id.swipeRefresh);

        swipeLayout.setOnRefreshListener(this);

        // post defers the first fetch until after onCreate returns, so products and adapter,
        // assigned further down, exist when fetchFeeds uses them.
        swipeLayout.post(new Runnable() {
                             @Override
                             public void run() {
                                 swipeLayout.setRefreshing(true);
                                 fetchFeeds();
                             }
                         }
        );

        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the last row is showing.
                if (!recyclerView.canScrollVertically(1)) {
                    if(!end)
                        fetchFeeds();
                }
            }
        });

        products = new ArrayList<>();

        adapter = new SearchAdapter(this, products);
        list.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        // Drops any stored next-page link and goes back to page one for the same term.
        url = G.url + "search?ProductsSearch[code]=" + Uri.encode(code);

        clearProducts = true;

        fetchFeeds();
    }

    public void fetchFeeds() {

        if (!isNetworkAvailable()) {
            return;
        }

        // A call arriving while a request is in flight, from a scroll or a refresh, is dropped
        // rather than queued.
        if(loading)
            return;

        // The list and the adapter are emptied before the request is sent.
        if(clearProducts) {
            products.clear();
            adapter.notifyDataSetChanged();
        }

        swipeLayout.setRefreshing(true);
        loading = true;

        notFoundText.setVisibility(View.GONE);

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    progressView.setVisibility(View.VISIBLE);
                    G.checkResponse(response);

                    JSONObject object = new JSONObject(response);
                    JSONObject meta = object.getJSONObject("meta");
                    JSONObject pagination = object.getJSONObject("pagination");

                    // With currentPage 1 and pageCount 3 and a next link present, url moves to
                    // that link and end becomes false. At page 3 of 3, end becomes true. If pages
                    // remain but there is no next link, url and end are left unchanged.
                    if(meta.getInt("currentPage") < meta.getInt("pageCount")) {
                        if(pagination.has("next")) {
                            clearProducts = false;
                            url = pagination.getString("next");
                            end = false;
                        }
                    }
                    else
                        end = true;

                    JSONArray feeds = object.getJSONArray("items");

                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject feedObj = feeds.getJSONObject(i);

                        Product product = new Product();

                        product.id = feedObj.getInt("id");
                        product.code = feedObj.getString("code");
                        product.category_title = feedObj.getString("category_title");

                        // Skips any item that products.contains reports as already present, so an
                        // item that equals one already listed is not added twice.
                        if(!products.contains(product))
                            products.add(product);
                    }

                    progressView.setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();

                    // The not-found text appears only when no products have been collected across
                    // all pages so far.
                    if(products.isEmpty())
                        notFoundText.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    msg("Error: " + e.getMessage(), Toast.LENGTH_LONG);
                }

                // Reached after both success and a caught JSONException, so a parse error cannot
                // leave loading stuck at true.
                swipeLayout.setRefreshing(false);
                loading = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                msg("Error: " + error.getMessage(), Toast.LENGTH_LONG);
                swipeLayout.setRefreshing(false);
                loading = false;

                NetworkResponse response = error.networkResponse;

                // Only a 401 or a missing network response leaves the screen; any other HTTP error
                // just shows the toast and stays here.
                if(response != null && response.statusCode == 401) {
                    Intent i = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(i);
                    G.currentActivity.finish();
                }
                else if(response == null) {
                    Intent i = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(i);
                    G.currentActivity.finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                headers.put("apikey", G.key);
                // The bearer token is added only when a user is held in G; otherwise the request
                // goes out with just the API key.
                if (G.user != null)
                    headers.put("Authorization", "Bearer " + G.user.token);
                return headers;
            }
        };

        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

}
