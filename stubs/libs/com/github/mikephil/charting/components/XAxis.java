// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Labels are always drawn below the bars; position, grid and label spacing are not read.
 */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    public int mLabelWidth;

    private int mTextColor = Color.BLACK;
    private boolean mDrawLabels = true;
    private boolean mAvoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setSpaceBetweenLabels(int characters) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }
}
