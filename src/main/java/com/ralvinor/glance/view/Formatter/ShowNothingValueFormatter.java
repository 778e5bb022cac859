/*
 * Returns an empty string for each of the four input types and ignores the Context, so any label
 * it formats shows no text.
 */
package com.ralvinor.glance.view.Formatter;

import android.content.Context;

public class ShowNothingValueFormatter implements LabelFormatter {
    
	public ShowNothingValueFormatter(){
		
    }
    
    @Override
	public String getFormattedString(String value,Context context) {
    	return "";
	}

	@Override
	public String getFormattedString(long value,Context context) {
		return "";
	}

	@Override
	public String getFormattedString(float value,Context context) {
		return "";
	}

	@Override
	public String getFormattedString(int value,Context context) {
		return "";
	}
}
