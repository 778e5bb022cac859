/*
 * Callback that passes a battery level together with its reported status.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface BatteryLevelReceivedListener {
    void onBatteryLevelUpdated(int level, GlanceStatus.BatteryStatus status);
}
