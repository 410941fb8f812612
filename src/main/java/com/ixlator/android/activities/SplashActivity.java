/*
 * Shows the splash layout for a fixed delay, then loads the home payload and hands off to
 * MainActivity. fetchFeeds reads four parts of one JSON response. The items become Category
 * objects with parent_id 0, serialized with Gson into G.data. The alert goes into G.alert only
 * when the local database has no alert with that id. The settings fill a new G.settings, and the
 * version goes to G.lastVersion. MainActivity starts only after all of these are set, so any
 * missing key leaves the user on the splash screen with a toast. A 401 sends the user to
 * RegisterActivity, and a failure with no server response sends them to InternetActivity.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ixlator.android.R;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.structure.Category;
import com.ixlator.android.structure.Settings;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ActivityEnhanced {

    private String TAG = "my_request";
    private String tag_string_req = "tag_string_req";

    private String url = G.url + "home";

    /**
     * Collects the parsed categories before they are serialized into G.data.
     */
    private ArrayList<Category> feedsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Logs the stored user's id when one was loaded into G before this screen.
        if(G.user != null)
            Log.i("user", "id " + G.user.id);

        feedsList = new ArrayList<>();

        // fetchFeeds runs 3000 ms after onCreate, so the splash layout stays visible at least that
        // long, unless the user has left the splash screen by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    fetchFeeds();
            }

        }, 3000); // time in millisecond
    }


    public void fetchFeeds() {

        // With no network, no request is made and the splash screen stays as it is.
        if (!isNetworkAvailable()) {
            return;
        }

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    Log.i("feed", response);

                    JSONObject object = new JSONObject(response);
                    JSONArray feeds = object.getJSONArray("items");
                    JSONObject alert = object.getJSONObject("alert");
                    JSONObject settings = object.getJSONObject("settings");

                    // Read before the items are parsed, so it is set in G even if a later key is
                    // missing.
                    G.lastVersion = object.getInt("version");

                    for (int i = 0; i < feeds.length(); i++) {
                        JSONObject feedObj = feeds.getJSONObject(i);

                        Category item = new Category();

                        item.id = feedObj.getInt("id");

                        item.title = feedObj.getString("title");
                        item.image = feedObj.getString("image");
                        // Every category from this response is given parent_id 0, whatever the
                        // server sends.
                        item.parent_id = 0;
                        item.pdf = feedObj.getString("pdf");
                        item.type = feedObj.getString("type");

                        // Adds an item only if feedsList.contains does not already report an equal
                        // one.
                        if (!feedsList.contains(item)) {
                            feedsList.add(item);
                        }
                    }

                    Alert latestAlert = new Alert();

                    latestAlert.id = alert.getInt("id");

                    latestAlert.title = alert.getString("title");
                    latestAlert.content = alert.getString("content");
                    latestAlert.image = alert.getString("image");
                    latestAlert.thumbnail = alert.getString("thumbnail");

                    // When getAlert finds no stored alert with this id, the fresh alert is
                    // published in G.alert; otherwise G.alert is left unchanged.
                    Alert storedAlert = G.db.getAlert(latestAlert.id);

                    if(storedAlert == null)
                        G.alert = latestAlert;

                    G.settings = new Settings();

                    G.settings.address_fa = settings.getString("address_fa");
                    G.settings.address_en = settings.getString("address_en");
                    G.settings.phone = settings.getString("phone");
                    G.settings.telegram = settings.getString("telegram");
                    G.settings.whatsapp = settings.getString("whatsapp");
                    G.settings.fax = settings.getString("fax");
                    G.settings.email = settings.getString("email");

                    // MainActivity receives the categories as this JSON string in G.data, not as
                    // objects.
                    G.data = new Gson().toJson(feedsList);

                    // The activity shown through G.currentActivity is asked to finish, which
                    // closes the splash when it is the current one.
                    Intent i = new Intent(G.currentActivity, MainActivity.class);
                    G.currentActivity.startActivity(i);
                    G.currentActivity.finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                    msg("Error: " + e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.i("errors", error.toString());

                NetworkResponse response = error.networkResponse;

                // Only a 401 or a missing response navigates away; any other status code is just
                // logged and the splash stays up.
                if (response != null && response.statusCode == 401) {
                    Intent i = new Intent(G.currentActivity, RegisterActivity.class);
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
                // The token is sent only when G holds a user, so a first launch with no user goes
                // out with just the API key.
                if (G.user != null)
                    headers.put("Authorization", "Bearer " + G.user.token);
                return headers;
            }
        };

        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
