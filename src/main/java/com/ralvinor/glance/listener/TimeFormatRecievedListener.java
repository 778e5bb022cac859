/*
 * Callbacks for time format replies: the getter passes error and format, the setter only the
 * error.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface TimeFormatRecievedListener {
    void onGetTimeFormatReceived(GlanceStatus.ErrorResponse error, GlanceStatus.TimeFormat timeFormat);

    void onSetTimeFormatReceived(GlanceStatus.ErrorResponse error);
}
