/*
 * Button that applies the regular IranSans font through G.typeface's cache; it offers only the
 * constructor used for XML inflation.
 */
package com.ixlator.android.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.ixlator.android.utilities.G;

/**
 * A button in the IranSans typeface.
 */
public class IranSansButton extends AppCompatButton {

    public IranSansButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(G.typeface(context, "fonts/IRANSansMobile.ttf"));
    }
}
