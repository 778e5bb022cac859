/*
 * EditText that sets its typeface from a font file in the app assets. When inflated from XML, the
 * file name comes from the first attribute of the CustomFontTextView styleable; callers can also
 * pick a weight by name through setCustomFontType. Every instance shares one static map of loaded
 * typefaces, so each asset file is read once and then reused.
 */
package com.ralvinor.glance.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.ralvinor.glance.R;

import java.util.HashMap;

public class CustomFontEditTextView extends EditText {

    private static final String TAG = "EditText";
    private static HashMap<String, Typeface> myFontMap = new HashMap<String, Typeface>();

    /**
     * No attribute set is available here, so this constructor keeps the default typeface.
     */
    public CustomFontEditTextView(Context context) {
        super(context);
    }

    public CustomFontEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // Index 0 is the first attribute declared in the CustomFontTextView styleable; it is null
        // when the layout omits it.
        String customFont = typedArray.getString(0);
        setCustomFont(ctx, customFont);
        // The TypedArray is read before it is recycled, because it must not be used after
        // recycling.
        typedArray.recycle();
    }

    /**
     * Matching ignores case, so "Bold" selects helv_bold.ttf; null or any unknown name falls back
     * to helv_regular.ttf.
     */
    public boolean setCustomFontType(final Context ctx, String type) {
        if (type == null) {
            return setCustomFont(ctx, "helv_regular.ttf");
        } else if (type.equalsIgnoreCase("medium")) {
            return setCustomFont(ctx, "helv_medium.ttf");
        } else if (type.equalsIgnoreCase("light")) {
            return setCustomFont(ctx, "helv_light.ttf");
        } else if (type.equalsIgnoreCase("bold")) {
            return setCustomFont(ctx, "helv_bold.ttf");
        } else {
            return setCustomFont(ctx, "helv_regular.ttf");
        }
    }

    public boolean setCustomFont(final Context ctx, final String asset) {
        Typeface tf = null;
        try {
            // if font is not set, try create new font map cache
            if (myFontMap.get(asset) == null) {
                tf = Typeface.createFromAsset(ctx.getAssets(), asset);
                myFontMap.put(asset, tf);
            } else {    // else get it from cache
                tf = myFontMap.get(asset);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
