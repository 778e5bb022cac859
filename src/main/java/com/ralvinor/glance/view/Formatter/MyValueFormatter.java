/*
 * MPAndroidChart value formatter that returns an empty string for every entry, whatever its value,
 * data set or viewport, so chart value labels render with no text.
 */
package com.ralvinor.glance.view.Formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyValueFormatter implements ValueFormatter {

    private DecimalFormat mFormat;

    public MyValueFormatter() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }


    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
    	// Value labels are always hidden
    	return "";
    }
}
