/*
 * Text view that applies the bold IranSans font from assets when constructed, through G.typeface's
 * cache, so every instance shares one Typeface.
 */
package com.ixlator.android.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixlator.android.utilities.G;

/**
 * A text view in the bold IranSans typeface.
 */
public class IranSansBoldTextView extends AppCompatTextView {

    public IranSansBoldTextView(Context context) {
        this(context, null);
    }

    public IranSansBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(G.typeface(context, "fonts/IRANSansMobile_Bold.ttf"));
    }
}
