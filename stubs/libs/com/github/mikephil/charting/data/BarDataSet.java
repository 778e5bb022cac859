// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> mEntries;
    private int[] mColors = {Color.GRAY};
    private int mValueTextColor = Color.BLACK;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mEntries = yVals;
    }

    public List<BarEntry> getEntries() {
        return mEntries;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /** Colour of stack segment index, cycling through the colours set. */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    /** Stack labels would only show in a legend, which this stand-in does not draw. */
    public void setStackLabels(String[] labels) {
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
