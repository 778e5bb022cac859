/*
 * Turns a value into a label by appending a space and the unit_cal string resource, read through
 * the Context passed to each call.
 */
package com.ralvinor.glance.view.Formatter;

import android.content.Context;

import com.ralvinor.glance.R;

public class CaloriesValueFormatter implements LabelFormatter {
    
	public CaloriesValueFormatter(){
    }
    
    @Override
	public String getFormattedString(String value,Context context) {
    	return value +" "+context.getString(R.string.unit_cal);
	}

	@Override
	public String getFormattedString(long value,Context context) {
		return value +" "+context.getString(R.string.unit_cal);
	}

	@Override
	public String getFormattedString(float value,Context context) {
		// Float concatenation keeps Java's float text, so 250f gives "250.0" before the unit.
		return value +" "+context.getString(R.string.unit_cal);
	}

	@Override
	public String getFormattedString(int value,Context context) {
		return value +" "+context.getString(R.string.unit_cal);
	}
}
