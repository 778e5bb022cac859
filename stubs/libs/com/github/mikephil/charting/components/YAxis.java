// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * Grid and axis-line settings are not read: the stand-in chart draws neither.
 */
public class YAxis {

    private boolean mEnabled = true;
    private boolean mDrawLabels = true;
    private int mTextColor = Color.BLACK;
    private int mLabelCount = 5;
    private float mXOffset = 5f;
    private YAxisValueFormatter mValueFormatter;
    private boolean mCustomAxisMax;
    private float mAxisMaxValue;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    /** True when the axis labels take room beside the bars. */
    public boolean needsOffset() {
        return mEnabled && mDrawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGridLineWidth(float width) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** count labels spread evenly from 0 to the axis maximum; force is not read. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /** Gap in dp between the labels and the bars. */
    public void setXOffset(float offset) {
        mXOffset = offset;
    }

    public float getXOffset() {
        return mXOffset;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = true;
        mAxisMaxValue = max;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }
}
