/*
 * Shows a titled web page: it reads "title" and "url" from the starting intent's extras into a
 * header and a WebView, which loads the address directly.
 */
package com.ixlator.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlator.android.R;
import com.ixlator.android.utilities.ActivityEnhanced;

/**
 * Shows the page at the "url" extra under the "title" extra.
 */
public class PdfActivity extends ActivityEnhanced {
    private TextView title;
    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        Bundle extras = getIntent().getExtras();
        title = findViewById(R.id.title);
        content = findViewById(R.id.content);

        title.setText(extras.getString("title"));
        content.loadUrl(extras.getString("url"));
        // Transparent, so the layout's own background shows behind the loaded page.
        content.setBackgroundColor(Color.TRANSPARENT);
    }
}
