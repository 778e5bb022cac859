package com.ralvinor.glance.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.ralvinor.glance.R;

import java.util.HashMap;

/**
 * TextView twin of CustomFontEditTextView: the font asset path comes from the CustomFontTextView
 * styleable in XML.
 */
public class CustomFontTextView extends TextView {

    private static final String TAG = "TextView";
    /**
     * Typefaces are cached by asset path and shared by all instances, so each font file is loaded
     * once per process.
     */
    private static HashMap<String, Typeface> myFontMap = new HashMap<String, Typeface>();

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // Index 0 is the first attribute declared in the CustomFontTextView styleable.
        String customFont = typedArray.getString(0);
        typedArray.recycle();

        Typeface tf;
        try {
            // if font is not set, try create new font map cache
            if (myFontMap.get(customFont) == null) {
                tf = Typeface.createFromAsset(ctx.getAssets(), customFont);
                myFontMap.put(customFont, tf);
            } else {    // else get it from cache
                tf = myFontMap.get(customFont);
            }
        } catch (Exception e) {
            // On failure, a missing attribute included, the current typeface is kept.
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return;
        }
        setTypeface(tf);
    }
}
