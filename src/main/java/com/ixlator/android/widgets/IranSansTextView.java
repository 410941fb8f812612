/*
 * Text view with the regular IranSans file, read through G.typeface's cache, so it shares one
 * Typeface with IranSansButton.
 */
package com.ixlator.android.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixlator.android.utilities.G;

/**
 * A text view in the IranSans typeface.
 */
public class IranSansTextView extends AppCompatTextView {

    public IranSansTextView(Context context) {
        this(context, null);
    }

    public IranSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(G.typeface(context, "fonts/IRANSansMobile.ttf"));
    }
}
