/*
 * Gives each screen that extends it a shared reference in G.currentActivity, set in both onCreate
 * and onResume so that a screen becomes current again when the user returns to it. It also holds
 * network and toast helpers.
 */
package com.ixlator.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Base of every screen: keeps G.currentActivity on the screen in front.
 */
public class ActivityEnhanced extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active; the result is true only for a
        // connected one.
        return info != null && info.isConnected();
    }

    public void msg(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }
}
