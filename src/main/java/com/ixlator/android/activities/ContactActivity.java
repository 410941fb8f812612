/*
 * Shows the contact details from G.settings and a message form that posts to the contact/create
 * endpoint. The submit button checks that the required fields are filled, and send() then builds a
 * POST whose name and mobile come from the user stored in G.db rather than from the form. A reply
 * with status "false" shows its message as a toast and keeps the form. Any other parsed reply
 * hides the form and shows the reply message in its place.
 */
package com.ixlator.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.ixlator.android.R;
import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends ActivityEnhanced {
    private TextView email,address, fax,phone,website,whatsapp,telegram;
    private EditText name, mobile, subject, message;
    private Button submit;
    private CircularProgressView progressView;
    private LinearLayout form,response;
    private TextView responseMessage;
    private ScrollView scrollView;

    private String url = G.url+"contact/create";
    /**
     * Shared between the submit click and send(); send() returns early if it is false.
     */
    private boolean valid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        email = findViewById(R.id.email);
        address = findViewById(R.id.address);
        fax = findViewById(R.id.fax);
        phone = findViewById(R.id.phone);
        website = findViewById(R.id.website);
        whatsapp = findViewById(R.id.whatsapp);
        telegram = findViewById(R.id.telegram);
        name = findViewById(R.id.name);
        mobile = findViewById(R.id.mobile);
        subject = findViewById(R.id.subject);
        message = findViewById(R.id.message);
        submit = findViewById(R.id.submit);
        progressView = findViewById(R.id.progress);
        form = findViewById(R.id.form);
        response = findViewById(R.id.response);
        responseMessage = findViewById(R.id.response_message);
        scrollView = findViewById(R.id.scroll_view);

        email.setText(G.settings.email);
        address.setText(G.settings.address_fa);
        fax.setText(G.settings.fax);
        phone.setText(G.settings.phone);
        website.setText(G.settings.website);
        whatsapp.setText(G.settings.whatsapp);
        telegram.setText(G.settings.telegram);

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the website value from G.settings with whichever app handles ACTION_VIEW
                // for that URI.
                i.setData(Uri.parse(G.settings.website));
                G.currentActivity.startActivity(i);
            }
        });

        // Only the message field is required; the other EditTexts are not checked.
        final EditText[] fields =  { message};

        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (EditText item : fields) {
                    // matches("") is true only for an empty string, so a message of spaces counts
                    // as filled. Because valid is overwritten for each field, the last field in
                    // the array decides the result.
                    if(item.getText().toString().matches("")){
                        msg("پر کردن تمامی فیلدهای الزامی است",Toast.LENGTH_LONG);
                        valid = false;
                    }else{
                        valid = true;
                    }
                }
                if(valid) send();
            }
        });
    }

    private void send(){
        if (!isNetworkAvailable()) {
            return;
        }
        if(!valid) return;

        progressView.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    G.checkResponse(response);
                    JSONObject object = new JSONObject(response);
                    // The status is compared as the string "false"; any other value, such as
                    // "true", is treated as success.
                    if(object.getString("status").equals("false")) {
                        msg(object.getString("message"),Toast.LENGTH_LONG);
                        progressView.setVisibility(View.GONE);
                        return;
                    }
                    // Scrolls to the top first, so the reply message that replaces the form is in
                    // view.
                    scrollView.smoothScrollTo(0,0);
                    form.setVisibility(View.GONE);
                    responseMessage.setText(object.getString("message"));
                    // Qualified with ContactActivity.this because the callback's String parameter
                    // response hides the LinearLayout field of the same name.
                    ContactActivity.this.response.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    G.msg("Error: " + e.getMessage(), G.context,"long");
                }
                // Hides the spinner after success and after a JSON error; the status "false"
                // branch hides it itself before returning.
                progressView.setVisibility(View.GONE);
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("like_error", "Error: " + error.getMessage());
                msg("Error: " + error.getMessage(), Toast.LENGTH_LONG);
                progressView.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                // A 401 or a failure without an HTTP response opens InternetActivity and finishes
                // G.currentActivity; other errors only show the toast and hide the spinner.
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
        }) {
            protected Map<String, String> getParams() {
                // Expects G.db.getUser() to return a user, since its name and mobile are read
                // without a null check. The email and subject are fixed values, and the name,
                // mobile and subject EditTexts are not read.
                User user = G.db.getUser();
                Map<String,String> params=new HashMap<String,String>();
                params.put("ContactForm[name]",user.name);
                params.put("ContactForm[email]","mobile@app.com");
                params.put("ContactForm[mobile]",user.mobile);
                params.put("ContactForm[subject]","تماس با ما نرم افزار");
                params.put("ContactForm[body]",message.getText().toString());
                return params;
            }
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/x-www-form-urlencoded");
                headers.put("apikey", G.key);
                // The token header is added only when G.user is set.
                if(G.user != null) headers.put("Authorization", "Bearer "+G.user.token);
                return headers;
            }
        };
        // Sets an initial timeout of 0 ms together with Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToRequestQueue(strReq, "String_Request");
    }

}
