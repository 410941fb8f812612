/*
 * Shows the activity_internet layout right to left; the other activities open it and finish
 * themselves when a request gets a 401 or no network response.
 */
package com.ixlator.android.activities;

import android.os.Bundle;
import android.view.View;

import com.ixlator.android.R;
import com.ixlator.android.utilities.ActivityEnhanced;

public class InternetActivity extends ActivityEnhanced {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }
}
