/*
 * Contract for turning a String, long, float or int value into display text, with a Context for
 * resource lookups.
 */
package com.ralvinor.glance.view.Formatter;

import android.content.Context;

public interface LabelFormatter {

	public String getFormattedString(String value,Context context);
	public String getFormattedString(long value,Context context);
	public String getFormattedString(float value,Context context);
	public String getFormattedString(int value,Context context);
}
