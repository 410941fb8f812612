/*
 * Shows one alert passed in as JSON in the "data" intent extra. Gson turns it into an Alert, its
 * title fills the header, and a WebView loads the alert's page on the site. The alert is also
 * saved through G.db.addAlert each time the screen is created.
 */
package com.ixlator.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlator.android.R;
import com.ixlator.android.structure.Alert;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.ixlator.android.utilities.G;

public class AlertActivity extends ActivityEnhanced  {
    private Alert alert;
    private TextView title;
    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        String object = extras.getString("data");
        alert = new Gson().fromJson(object, Alert.class);

        title = findViewById(R.id.title);
        content = findViewById(R.id.content);

        title.setText(alert.title);
        // For alert id 7, the page is G.websiteUrl followed by fa/alerts/webview/7.
        content.loadUrl(G.websiteUrl+"fa/alerts/webview/"+alert.id);
        content.setBackgroundColor(Color.TRANSPARENT);

        // save alerts
        G.db.addAlert(alert);
    }
}
