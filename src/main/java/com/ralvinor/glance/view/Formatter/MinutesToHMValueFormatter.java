/*
 * Formats a duration as hours and minutes by turning each numeric input into a whole minute count
 * and handing it to TimeHelper.getMinutesToHM.
 */
package com.ralvinor.glance.view.Formatter;

import android.content.Context;

import com.ralvinor.glance.util.TimeHelper;

public class MinutesToHMValueFormatter implements LabelFormatter {
    
	public MinutesToHMValueFormatter(){
    }
    
    @Override
	public String getFormattedString(String value,Context context) {
    	return null;
	}

	// value is in milliseconds
	@Override
	public String getFormattedString(long value,Context context) {
		// Dividing by 1000 and then 60 truncates, so 150000 ms gives 2 minutes.
		return TimeHelper.getMinutesToHM((int)(value/1000/60),context);
	}

	@Override
	public String getFormattedString(float value,Context context) {
		// The cast truncates toward zero, so 89.9f becomes 89 minutes.
		return TimeHelper.getMinutesToHM((int)value,context);
	}

	@Override
	public String getFormattedString(int value,Context context) {
		return TimeHelper.getMinutesToHM(value,context);
	}
}
