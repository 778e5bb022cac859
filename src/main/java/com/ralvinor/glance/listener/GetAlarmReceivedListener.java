/*
 * Callback for an alarm read, giving the error status and the alarm result.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface GetAlarmReceivedListener {
    void onGetAlarmReceived(GlanceStatus.ErrorResponse error, GlanceStatus.AlarmResult alarmResult);
}
