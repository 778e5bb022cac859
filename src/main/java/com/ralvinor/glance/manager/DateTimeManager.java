/*
 * Keeps the watch clock in step with the phone over BLE and checks what the watch reports.
 * getWatchTime asks the device for its time, and the reply arrives in
 * onReceivedGetDateTimeResponse. On success, that method measures the gap against the phone clock,
 * records it for SportLogDataManager, may store an estimated reset moment, and then calls
 * syncWatchTime. syncWatchTime pushes the phone's local time, and the device's reply to
 * onReceivedSetDateTimeResponse starts the weight get or set step. init must run first because the
 * failure toast uses the stored context.
 */
package com.ralvinor.glance.manager;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reference for Get and Set DateTime
 *
 */
public class DateTimeManager {
    /**
     * Application context given to init; it is only used for the set-failure toast, so it must be
     * set before a failed response can arrive.
     */
    private static Context mContext;

    public static void init(Context context){
        mContext= context;
    }

    /**
     *
     * Sync time to watch device
     */
    public static void syncWatchTime() {
        AppLog.d("SyncWatchTime");
        if (!BleManager.isServiceReady()) {
            AppLog.e("ERROR Blemanager sService is null in syncWatchTime");
        } else {
            Calendar cal = Calendar.getInstance();
            // Calendar months are 0-based and the device's months are 1-based, so March (2) goes
            // out as 3; onReceivedGetDateTimeResponse undoes this with - 1. The time sent is the
            // phone's wall clock in its default time zone.
            BleManager.setDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        }
    }

    /**
     *
     * Get watch time from device
     */
    public static void getWatchTime() {
        // Does nothing when the service is not ready; the answer comes back later through
        // onReceivedGetDateTimeResponse.
        if (BleManager.isServiceReady()){
            BleManager.getDateTime();
        }
    }

    public static void onReceivedSetDateTimeResponse(Intent intent){
        // The extra holds the device's result code; anything other than ERROR_NONE, including a
        // missing extra (null), takes the failure branch.
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT");

        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Set date and time: Success");

            // Follow up with the "get weight" or "set weight" command, depending on the stored preference.
            if (AppPref.getRequestWeightFromDevice()) {
                WeightManager.getWeightFromDevice();
            } else {
                try {
                    // A database error while reading the stored weight only prints the stack
                    // trace, so no weight command follows.
                    WeightManager.setWeightToDevice(WeightManager.getWeight(), true);
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.d("Set date and time: Fail");
            Toast.makeText(mContext, "Set date and time fail with code:" + success, Toast.LENGTH_SHORT).show();
        }
    }

    public static void onReceivedGetDateTimeResponse(Intent intent){
        GlanceStatus.DateTime dateTime = (GlanceStatus.DateTime) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_DATETIME");
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Get DateTime: " + dateTime.getYear() + "-" + dateTime.getMonth() + "-" + dateTime.getDay() + " " + dateTime.getHour() + ":" + dateTime.getMin() + ":" + dateTime.getSecond());

            // Rebuilds the device time in the phone's time zone and zeroes seconds on both
            // calendars, so the comparison works to the minute.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, dateTime.getYear());
            cal.set(Calendar.MONTH, dateTime.getMonth() - 1);
            cal.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
            cal.set(Calendar.HOUR_OF_DAY, dateTime.getHour());
            cal.set(Calendar.MINUTE, dateTime.getMin());
            cal.set(Calendar.SECOND, 0);

            Calendar calCurrent = Calendar.getInstance();
            calCurrent.set(Calendar.SECOND, 0);
            long deviceTime = cal.getTimeInMillis();
            long phoneTime = calCurrent.getTimeInMillis();
            // Device times earlier than this fixed cutoff count as out of sync; later ones skip
            // the delta bookkeeping and go straight to the resync below.
            long cutofDevTime = 1435622400000l;
            if (deviceTime < cutofDevTime) {
                long delta = phoneTime - deviceTime;
                AppLog.w("DEVICE TIME OUT OF SYNC!! (MINUTE) CurrentTime:" + TimeHelper.convertUnixTimeToDefaultString(phoneTime) + ", device time:" + TimeHelper.convertUnixTimeToDefaultString(deviceTime) + ", Delta:" + delta + ", cut of out of sync definition:" + TimeHelper.convertUnixTimeToDefaultString(cutofDevTime));
                // Example: phone 10:47 and device 08:15 on the same day give deltaMin 9,120,000 ms
                // (2 h 32 min); with minutes zeroed below, deltaHr becomes 7,200,000 ms (2 h).
                SportLogDataManager.deltaMin = delta;

                cal.set(Calendar.MINUTE, 0);
                calCurrent.set(Calendar.MINUTE, 0);
                deviceTime = cal.getTimeInMillis();
                phoneTime = calCurrent.getTimeInMillis();
                delta = phoneTime - deviceTime;
                AppLog.w("DEVICE TIME OUT OF SYNC!! (HOUR) CurrentTime:" + TimeHelper.convertUnixTimeToDefaultString(phoneTime) + ", device time:" + TimeHelper.convertUnixTimeToDefaultString(deviceTime) + ", Delta:" + delta + ", cut of out of sync definition:" + TimeHelper.convertUnixTimeToDefaultString(cutofDevTime));
                SportLogDataManager.deltaHr = delta;
                // A reset moment is derived only when the device shows the year in this check,
                // month 0 and day 1, at an hour earlier than the phone's current hour.
                if (cal.get(Calendar.YEAR) == 2015) {
                    if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                        if (cal.get(Calendar.MONTH) == 0) {
                            if (cal.get(Calendar.HOUR_OF_DAY) < calCurrent.get(Calendar.HOUR_OF_DAY)) {
                                // Reading the device's hour, minute and second as a UTC time on
                                // the epoch day turns them into milliseconds since the device's
                                // midnight. For example, 03:20:10 becomes about 12,010,000 ms, and
                                // subtracting that from now gives the stored reset estimate.
                                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                cal.set(Calendar.YEAR, 1970);
                                cal.set(Calendar.MONTH, 0);
                                cal.set(Calendar.DAY_OF_MONTH, 1);
                                cal.set(Calendar.HOUR_OF_DAY, dateTime.getHour());
                                cal.set(Calendar.MINUTE, dateTime.getMin());
                                cal.set(Calendar.SECOND, dateTime.getSecond());
                                long occurTime = System.currentTimeMillis() - cal.getTimeInMillis();
                                AppPref.setWatchResetTime(occurTime);
                            }
                        }
                    }
                }
            }

            // Runs after every successful read, whether or not the time was out of sync, and this
            // in turn sets off the weight step.
            syncWatchTime();
        } else {
            AppLog.d("Get DateTime: Fail");
        }
    }
}
