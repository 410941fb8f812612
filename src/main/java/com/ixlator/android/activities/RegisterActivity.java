/*
 * Collects a name, organisation and mobile number, checks them when submit is clicked, and posts
 * them as a form to the clients/create endpoint. The click listener sets the shared valid flag and
 * then calls send, which checks that flag and the network again before queuing a Volley request.
 * If the response status is anything other than "false", it carries an id and token; these, with
 * the typed fields, replace the stored user in Database and in G.user, and then the splash screen
 * starts and this activity finishes. A "false" status only shows the server's message, and the
 * form stays open.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.ixlator.android.R;
import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.Database;
import com.ixlator.android.utilities.G;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActivityEnhanced {

    private LinearLayout form, response;
    private ScrollView scrollView;
    private TextView responseMessage;
    private CircularProgressView progressView;

    /**
     * Shared between the submit listener and send: send makes no request while it is false, so the
     * listener must reset it to true at the start of every click.
     */
    private boolean valid = true;

    /**
     * Built once from G.url when the activity object is constructed, so a later change to G.url
     * does not reach this request.
     */
    String url = G.url + "clients/create";

    EditText name, organization, mobile;
    Button submit;

    User user;
    Database db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The database is opened on the application-wide context held in G, not on this activity.
        db = new Database(G.context);
        user = db.getUser();

        setSupportActionBar(findViewById(R.id.toolbar));

        name = findViewById(R.id.name);
        organization = findViewById(R.id.organization);
        mobile = findViewById(R.id.mobile);
        submit = findViewById(R.id.submit);

        progressView = findViewById(R.id.progress);

        form = findViewById(R.id.form);
        response = findViewById(R.id.response);
        responseMessage = findViewById(R.id.response_message);
        scrollView = findViewById(R.id.scroll_view);

        // Fields are checked in this order, and each empty one raises its own long toast, so two
        // empty fields show the message twice.
        final EditText[] fields = { name, organization, mobile };

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valid = true;
                for (EditText field : fields) {
                    if (field.getText().toString().matches("")) {
                        msg("پر کردن تمامی فیلدهای الزامی است", Toast.LENGTH_LONG);
                        valid = false;
                    }
                }
                if (valid) {
                    // The number must be 9 followed by nine digits, optionally preceded by +98 or
                    // 0. For example, "09123456789" matches as 0, then 9, then 123456789, while
                    // "9123" fails and clears valid.
                    if (!mobile.getText().toString().matches("(\\+98|0)?9\\d{9}")) {
                        msg("شماره موبایل نامعتبر است", Toast.LENGTH_LONG);
                        valid = false;
                    }
                    // Reached even after a failed mobile check; send then returns at its valid
                    // test, so no request goes out.
                    send();
                }
            }
        });
    }

    private void send() {

        // With no network, nothing is sent and the progress view is never shown.
        if (!isNetworkAvailable()) {
            return;
        }

        if (!valid)
            return;

        progressView.setVisibility(View.VISIBLE);

        String tag_string_req = "String_Request";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // The raw body goes to G.checkResponse before any JSON parsing.
                    G.checkResponse(response);

                    JSONObject responseObj = new JSONObject(response);

                    String status = responseObj.getString("status");
                    // The status is compared as a string, so only a value that reads exactly
                    // "false" counts as rejection.
                    if(status.equals("false")) {
                        msg(responseObj.getString("message"), Toast.LENGTH_LONG);
                    }
                    else {
                        User newUser = new User();

                        // A missing id or token throws JSONException before the database is
                        // touched, so the stored user survives and the error toast is shown
                        // instead.
                        newUser.id = responseObj.getInt("id");
                        newUser.token = responseObj.getString("token");
                        newUser.name = name.getText().toString();
                        newUser.organisation = organization.getText().toString();
                        newUser.mobile = mobile.getText().toString();
                        // A rejected registration keeps the stored user.
                        db.removeUser();
                        db.addUser(newUser);

                        G.user = newUser;

                        // The splash screen is launched from G.currentActivity rather than from
                        // this activity's own reference.
                        Intent i = new Intent(G.currentActivity, SplashActivity.class);
                        G.currentActivity.startActivity(i);
                        G.currentActivity.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    G.msg("Error: " + e.getMessage(),
                            G.context, "long");
                }

                // Runs after either status branch and after a caught JSONException, so the spinner
                // is hidden in all three cases.
                progressView.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("like_error", "Error: " + error.getMessage());
                // Network and HTTP errors are only logged and the spinner hidden; the user sees no
                // message and can submit again.
                progressView.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these pairs into the POST body, using the Clients[...] key
                // names.
                Map<String, String> params = new HashMap<>();
                params.put("Clients[name]", name.getText().toString());
                params.put("Clients[organisation]", organization.getText().toString());
                params.put("Clients[mobile]", mobile.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // Only the API key is sent; unlike the search and home requests, no Authorization
                // header is added.
                headers.put("apikey", G.key);
                return headers;
            }
        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0, // No timeout
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is queued on the shared queue from G under a fixed tag.
        G.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
