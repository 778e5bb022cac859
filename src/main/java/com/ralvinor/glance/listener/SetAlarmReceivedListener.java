/*
 * Callback for an alarm write reply, passing only its error status.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface SetAlarmReceivedListener {
    void onSetAlarmReceived(GlanceStatus.ErrorResponse error);
}
