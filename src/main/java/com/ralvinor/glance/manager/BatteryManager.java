/*
 * Polls the connected device's battery level about every two minutes and stores it in AppPref.
 * startTimer arms a one-shot timer for whatever remains of the two minutes since the last stored
 * sync, and requestBatteryLevel asks BleManager for a reading. BleManager's answer to the request
 * comes in through onRequestBatteryLevel and is passed to MyHandler. MyHandler then either arms a
 * 30-second reply timeout or records the failure and reschedules. The reading itself arrives
 * through onReceiveBatteryStatus, which cancels the timeout, saves the values, stamps the sync
 * time and restarts the cycle.
 */
package com.ralvinor.glance.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

public class BatteryManager {

    /**
     * The "what" code that tags the request-result message posted to MyHandler.
     */
    private static final int HANDLER_ON_GET_BATTERY_LEVEL = 2000;

    private static CountDownTimer sCountDownTimer;// timer to request battery level periodically
    /**
     * Non-null only from an accepted request until its reply, its timeout firing or stopTimer.
     */
    private static CountDownTimer sTimeoutTimer; // timeout timer
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that initializes
     * this class.
     */
    private static final MyHandler mHandler = new MyHandler();

    public static void startTimer() {
        if (sCountDownTimer != null) {
            sCountDownTimer.cancel();
        }

        long lastSyncBatteryTime = AppPref.getLastSyncBatteryTime();
        // Example: a sync stored 30 seconds ago gives a timeLeft of 90000 ms. One stored 3 minutes
        // ago gives a negative value and an immediate request.
        long expiredTime = lastSyncBatteryTime + DateUtils.MINUTE_IN_MILLIS * 2;
        long timeLeft = expiredTime - System.currentTimeMillis();

        // Never synced or overdue: request now and schedule nothing here. The next timer is set
        // only by a reply, by the timeout or by a failed request.
        if (lastSyncBatteryTime == 0 || timeLeft < 0) {
            requestBatteryLevel();
            return;
        }

        // The interval equals the whole duration, so the timer acts as a single delayed call to
        // onFinish and onTick stays empty.
        sCountDownTimer = new CountDownTimer(timeLeft, timeLeft) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                requestBatteryLevel();
            }
        };
        sCountDownTimer.start();
        AppLog.d("Battery next sync time will be " + timeLeft + "ms later");
    }

    public static void stopTimer() {
        if (sCountDownTimer != null) {
            sCountDownTimer.cancel();
        }
        if (sTimeoutTimer != null) {
            sTimeoutTimer.cancel();
            sTimeoutTimer = null;
        }
    }

    public static void onReceiveBatteryStatus(Intent intent) {
        // Cancelled first so that a timeout armed for this request cannot fire later and start a
        // second request.
        if (sTimeoutTimer != null) {
            sTimeoutTimer.cancel();
            sTimeoutTimer = null;
        }
        GlanceStatus.BatteryResult batteryResult = (GlanceStatus.BatteryResult) intent.getSerializableExtra(
                "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL");

        GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra(
                "com.ralvinor.bleframework.EXTRA_GET_RESULT");
        // Only ERROR_NONE stores the new level and notifies the action bar and app listeners. On
        // any other result the previously stored values stay.
        if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {
            int battery = batteryResult.getBatteryLevel();
            AppPref.setBattery(battery);
            AppPref.setBatteryStatus(batteryResult.getBatteryStatus().ordinal());
            AppPref.setBatteryUpdated(true);
            AppLog.d("Current Battery level:" + battery + ", status:" + batteryResult.getBatteryStatus());
            PairDeviceManager.updateActionBarStatus();
            GlanceApp.triggerAllBatteryUpdate(battery, batteryResult.getBatteryStatus());

        }

        // Stamped even after an error, so a failed read also waits the full two minutes before the
        // next request.
        AppPref.setLastSyncBatteryTime(System.currentTimeMillis());

        startTimer();
    }

    public static void requestBatteryLevel() {
        // Both checks return without arming any timer, so polling resumes only when startTimer is
        // called again.
        if(!BleManager.isServiceReady()) {
            AppLog.e("Not reading battery level because: BleManager.sService == null");
            return;
        }
        if (!BleManager.getConnected()) {
            AppLog.e("Not reading battery level because: !BleManager.sIsConnected");
            return;
        }
        AppLog.d("Request Battery Level");
        BleManager.getBatteryLevel();
    }

    public static void onRequestBatteryLevel(boolean success, int ret) {
        // Hands the result to mHandler's thread, where the timeout timer is created.
        Message msg = mHandler.obtainMessage(HANDLER_ON_GET_BATTERY_LEVEL);
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        b.putInt("ret", ret);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    private static class MyHandler extends Handler {

        public MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_ON_GET_BATTERY_LEVEL:
                    // A missing "ret" reads as -1 and takes the failure branch.
                    int ret = msg.getData().getInt("ret", -1);
                    if (ret == 0) {
                        AppLog.d("Get Battery Level Success");
                        /**
                         * if no battery broadcast arrives within 30 seconds,
                         * request the battery level again
                         */
                        sTimeoutTimer = new CountDownTimer(DateUtils.SECOND_IN_MILLIS * 30, //
                                DateUtils.SECOND_IN_MILLIS * 30) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                AppLog.e("Request battery timeout, retry");
                                // The sync time is not stamped on timeout, so startTimer normally
                                // finds it already overdue and requests again at once.
                                startTimer();
                            }
                        };
                        sTimeoutTimer.start();
                    } else {
                        AppLog.e("Get Battery Level Fail With code:" + ret);
                        // Stamping the time here makes startTimer wait two minutes before retrying
                        // instead of requesting immediately.
                        AppPref.setLastSyncBatteryTime(System.currentTimeMillis());
                        startTimer();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
