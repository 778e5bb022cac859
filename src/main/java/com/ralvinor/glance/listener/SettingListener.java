/*
 * Callbacks for device setting replies covering wrist arise, time format, time, unit, device name,
 * pro-run auto detect and brightness. Getters pass the read value after the ErrorResponse. Setters
 * pass only the error, except onSetDeviceNameReceived, which also returns the name string.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface SettingListener {
    void onGetWristAriseReceived(GlanceStatus.ErrorResponse errorResponse, int value);

    void onSetWristAriseReceived(GlanceStatus.ErrorResponse errorResponse);

    void onGetTimeFormatReceived(GlanceStatus.ErrorResponse errorResponse, GlanceStatus.TimeFormat timeFormat);
    void onSetTimeFormatReceived(GlanceStatus.ErrorResponse errorResponse);

    void onSetTimeReceived(GlanceStatus.ErrorResponse errorResponse);
    void onSetUnitReceived(GlanceStatus.ErrorResponse errorResponse);
    void onGetUnitReceived(GlanceStatus.ErrorResponse errorResponse, GlanceStatus.UnitOfMeasure uom);
    void onSetDeviceNameReceived(GlanceStatus.ErrorResponse errorResponse, String name);
    void onGetProRunAutoDetectReceived(GlanceStatus.ErrorResponse errorResponse, int value);
    void onSetProRunAutoDetectReceived(GlanceStatus.ErrorResponse errorResponse);
    void onSetBrightnessReceived(GlanceStatus.ErrorResponse error);
}
