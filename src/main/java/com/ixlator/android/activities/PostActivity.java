/*
 * Shows one post. It parses the Post JSON from the "data" extra and sets the title. Picasso loads
 * the image, and the HTML content is rendered in a WebView.
 */
package com.ixlator.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixlator.android.R;
import com.ixlator.android.structure.Post;
import com.ixlator.android.utilities.ActivityEnhanced;
import com.squareup.picasso.Picasso;

/**
 * Shows one post, given as JSON in the "data" extra: its title, image and HTML content.
 */
public class PostActivity extends ActivityEnhanced {
    private Post post;
    private TextView title;
    private ImageView image;
    private WebView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        post = new Gson().fromJson(getIntent().getExtras().getString("data"), Post.class);

        title = findViewById(R.id.title);
        image = findViewById(R.id.image);
        content = findViewById(R.id.content);

        title.setText(post.title);
        // The placeholder shows until the download finishes and stays in place if it fails.
        Picasso.with(this).load(post.image).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(image);
        // Loads the HTML string itself rather than a URL; the null base URL gives relative links
        // in the content no site to resolve against.
        content.loadDataWithBaseURL(null, post.content, "text/html", "UTF-8", null);
        content.setBackgroundColor(Color.TRANSPARENT);
    }
}
