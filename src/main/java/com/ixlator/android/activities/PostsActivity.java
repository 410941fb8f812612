/*
 * Shows the posts of one category, given by the category_id and category_title intent extras, in a
 * two-column grid, and loads them page by page from a JSON endpoint with Volley. onCreate builds
 * the first page URL and starts fetchFeeds once the swipe layout is attached. Each successful
 * response stores the next page link in url and sets end, and the scroll listener calls fetchFeeds
 * again at the bottom while end is false. The loading flag keeps one request in flight at a time.
 * A pull to refresh resets url to page one and sets clearPosts, so the next fetch empties the list
 * first.
 */
package com.ixlator.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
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
import com.ixlator.android.adapters.PostsAdapter;
import com.ixlator.android.structure.Post;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;
import com.ixlator.android.widgets.IranSansButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostsActivity extends ActivityEnhanced
        implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "my_request";

    /**
     * Tag handed to addToRequestQueue with every request this activity queues.
     */
    private String tag_string_req = "tag_string_req";

    /**
     * Holds the URL the next fetchFeeds call requests: onCreate appends the category query, each
     * response with a next link replaces it, and onRefresh resets it to page one.
     */
    private String url = G.url + "posts";
    /**
     * Self link of the most recently parsed page.
     */
    private String currentUrl;

    private RecyclerView list;
    private SwipeRefreshLayout swipeLayout;
    private CircularProgressView progressView;

    private IranSansButton filtersBtn;

    private TextView title;

    private List<Post> posts;
    private PostsAdapter adapter;

    private Dialog dlg;

    private LinearLayout container;

    private int category_id;

    /**
     * True while no further page is known; it starts true so the scroll listener cannot fetch
     * before the first response has set it.
     */
    private Boolean end = true;

    /**
     * Set by onRefresh so the next fetchFeeds empties the list before loading page one; a response
     * that carries a next link resets it.
     */
    private boolean clearPosts = false;
    /**
     * Set while a request is out and cleared by both listeners, so a second fetchFeeds call in the
     * meantime does nothing.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the starting intent must carry extras; a missing
        // category_id reads as 0.
        category_id = extras.getInt("category_id");
        String category_title = extras.getString("category_title");

        // For category 5 the first request goes to G.url followed by
        // posts?PostsSearch[category_id]=5.
        url += "?PostsSearch[category_id]=" + category_id;

        progressView = findViewById(R.id.progress);

        title = findViewById(R.id.title);
        title.setText(category_title);

        swipeLayout = findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(this);
        // Deferred with post so the first fetch runs after the view is attached and the refresh
        // indicator can be drawn.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                fetchFeeds();
            }
        });

        list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the bottom is reached
                if (!recyclerView.canScrollVertically(1)) {
                    // end being false means a next link is already stored in url, so this fetch
                    // loads that page; the loading guard in fetchFeeds drops repeated scroll
                    // events while it is still out.
                    if (!end) {
                        fetchFeeds();
                    }
                }
            }
        });
        // fetchFeeds only changes this list in place and then calls notifyDataSetChanged, so the
        // adapter is never handed a new list.
        posts = new ArrayList<Post>();
        adapter = new PostsAdapter(G.currentActivity, posts);
        list.setAdapter(adapter);
    }

    /**
     * Does nothing when offline or while a request is running. A clear requested here empties the
     * list and the adapter at once.
     */
    public void fetchFeeds() {
        if (!isNetworkAvailable())
            return;

        if (loading) {
            return;
        }

        if (clearPosts) {
            posts.clear();
            adapter.notifyDataSetChanged();
        }

        // Needed for fetches started by scrolling, where no swipe gesture has turned the indicator
        // on.
        swipeLayout.setRefreshing(true);
        loading = true;

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    progressView.setVisibility(View.VISIBLE);
                    G.checkResponse(response);
                    JSONObject jObj = new JSONObject(response);

                    JSONObject meta = jObj.getJSONObject("_meta");
                    JSONObject _links = jObj.getJSONObject("_links");
                    currentUrl = _links.getJSONObject("self").getString("href");

                    int currentPage = meta.getInt("currentPage");
                    int pageCount = meta.getInt("pageCount");

                    // On page 2 of 3 with a next link, url moves to page 3 and end becomes false;
                    // on page 3 of 3 end turns true and scrolling stops fetching. More pages but
                    // no next link leaves url and end unchanged.
                    if (currentPage < pageCount) {
                        if (_links.has("next")) {
                            clearPosts = false;
                            url = _links.getString("next");
                            end = false;
                        }
                    }
                    else {
                        end = true;
                    }

                    JSONArray items = jObj.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);

                        Post post = new Post();
                        post.id = obj.getInt("id");
                        post.title = obj.getString("title");
                        post.image = obj.getString("image");
                        post.thumbnail = obj.getString("thumbnail");
                        post.content = obj.getString("content");

                        // Skips a post the list already contains, as judged by Post's equals, so a
                        // page that is fetched twice adds no copies.
                        if (!posts.contains(post))
                            posts.add(post);
                    }
                    progressView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    msg("Error: " + e.getMessage(), Toast.LENGTH_LONG);
                }
                // Runs after success and after a JSON error alike, so the next scroll or refresh
                // can start a request.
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

                // No network response at all, or a 401 status, opens InternetActivity and finishes
                // the current activity; any other status only shows the toast.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 401) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
                else if (response == null) {
                    Intent intent = new Intent(G.currentActivity, InternetActivity.class);
                    G.currentActivity.startActivity(intent);
                    G.currentActivity.finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Accept", "application/json");
                params.put("apikey", G.key);

                if (G.user != null) {
                    params.put("Authorization", "Bearer " + G.user.token);
                }
                return params;
            }
        };
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Called on a pull to refresh. It drops any next link stored by earlier responses and loads
     * page one into an emptied list.
     */
    @Override
    public void onRefresh() {
        url = G.url + "posts?PostsSearch[category_id]=" + category_id + "&page=1&";
        clearPosts = true;
        fetchFeeds();
    }
}
