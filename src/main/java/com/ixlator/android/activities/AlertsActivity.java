/*
 * Lists alerts page by page in a two-column grid, fetched with Volley from the alerts endpoint.
 * The first page is requested from a Runnable posted to the swipe layout. Pull-to-refresh restarts
 * from page 1 and empties the list, and reaching the bottom of the grid requests the next page.
 * The fields url, end, loading and clearAlerts carry the paging state between fetchFeeds and its
 * response callback. A 401, or a failure with no response, opens InternetActivity and finishes the
 * current activity.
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
import com.android.volley.toolbox.StringRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.ixlator.android.R;
import com.ixlator.android.adapters.AlertsAdapter;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsActivity extends ActivityEnhanced  implements SwipeRefreshLayout.OnRefreshListener {
    private String TAG = "my_request",tag_string_req = "tag_string_req";
    private RecyclerView list;
    private AlertsAdapter adapter;
    private List<Alert> alerts;
    private String url = G.url+"alerts";
    /**
     * Starts true, so scrolling to the bottom cannot request anything until a response has
     * reported a further page.
     */
    private Boolean end = true;
    /**
     * loading keeps a second request from starting while one is in flight; clearAlerts tells the
     * next fetchFeeds call to empty the list first.
     */
    private boolean clearAlerts = false, loading = false;
    private SwipeRefreshLayout swipeLayout;
    private CircularProgressView progressView;
    private String currentUrl;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        progressView = findViewById(R.id.progress);
        title = findViewById(R.id.title);
        title.setText("پیام شرکت");
        swipeLayout = findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(this);
        // Posted rather than run directly, so it executes after onCreate returns. By then the
        // list, alerts and adapter below have been set up and the spinner can be shown.
        swipeLayout.post(new Runnable() {
          @Override
          public void run() {
              swipeLayout.setRefreshing(true);
              fetchFeeds();
          }
      }
      );

        list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the grid is at its bottom; the end check
                // stops requests after the last page.
                if (!recyclerView.canScrollVertically(1) && !end) {
                    fetchFeeds();
                }
            }
        });
        this.alerts = new ArrayList<Alert>();
        this.adapter = new AlertsAdapter(G.currentActivity, this.alerts);
        list.setAdapter(this.adapter);
    }
    public void fetchFeeds() {
        if (!isNetworkAvailable()) {
            return;
        }
        // Also returns while a request is in flight, so a refresh at that moment changes url and
        // clearAlerts but sends nothing until the next call.
        if(loading) return;
        // The list is emptied before the request, so the grid is blank while the first page loads;
        // clearAlerts goes back to false only when a response carries a next link.
        if(clearAlerts) {
            this.alerts.clear();
            adapter.notifyDataSetChanged();
        }

        swipeLayout.setRefreshing(true);
        loading = true;
        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            progressView.setVisibility(View.VISIBLE);
                            G.checkResponse(response);
                            JSONObject feeds = new JSONObject(response);
                            JSONObject _meta = feeds.getJSONObject("_meta");
                            JSONObject _links = feeds.getJSONObject("_links");
                            currentUrl = _links.getJSONObject("self").getString("href");
                            // For currentPage 1 of pageCount 3 with a next link, url moves to that
                            // link and end becomes false; on page 3 of 3, end becomes true and
                            // scrolling stops fetching.
                            if(_meta.getInt("currentPage") < _meta.getInt("pageCount")) {
                                if(_links.has("next")) {
                                    clearAlerts = false;
                                    url = _links.getString("next");
                                    end = false;
                                }
                            }else{
                                end = true;
                            }
                            JSONArray items = feeds.getJSONArray("items");

                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                Alert alert = new Alert();
                                alert.id = item.getInt("id");
                                alert.title = item.getString("title");
                                alert.image = item.getString("image");
                                alert.thumbnail = item.getString("thumbnail");
                                alert.content = item.getString("content");
                                // Relies on Alert's equals to skip an alert that is already
                                // listed.
                                if(!alerts.contains(alert)) alerts.add(alert);
                            }
                            progressView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg("Error: " + e.getMessage(),Toast.LENGTH_LONG);
                        }
                        // Reached after both a parsed page and a JSON error, so the spinner stops
                        // and later fetches are allowed in either case.
                        swipeLayout.setRefreshing(false);
                        loading = false;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
                loading = false;
                NetworkResponse response = error.networkResponse;
                // Both a 401 and a failure with no HTTP response open InternetActivity and finish
                // whatever G.currentActivity is; other status codes only reset the spinner and the
                // loading flag.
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
                // The bearer token is added only when G.user is set; the apikey header is always
                // sent.
                if(G.user != null) {
                    headers.put("Authorization", "Bearer " + G.user.token);
                }
                return headers;
            }

        };
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onRefresh() {
        // Restarts paging at page 1 and asks fetchFeeds to clear the current alerts before loading
        // it.
        url = G.url+"alerts?page=1&";
        clearAlerts = true;
        fetchFeeds();
    }
}
