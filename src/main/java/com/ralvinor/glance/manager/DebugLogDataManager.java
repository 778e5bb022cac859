/*
 * Fetches the watch's debug log over BLE, stores it, and then moves on to the posture log.
 * getDebugLogData sends the request, and the send result reaches MyHandler as a message. The data
 * itself arrives in onReceiveDebugLogData, which hands it to AsyncInsertDebugData to write each
 * entry to the debug database and to DebugLog.txt on external storage. When that task ends it asks
 * the device to clear its log if entries came in, and onReceiveDebugLogDataClear then calls
 * PostureLogDataManager.getPostureLogData; the failure branches, the timeout timer and the
 * empty-log case jump to that same next step. getLogDataShareFormat and getDebugList read the
 * stored entries back for export.
 */
package com.ralvinor.glance.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.comparator.DebugDataComparator;
import com.ralvinor.glance.data.DebugDataSQLiteHelper;
import com.ralvinor.glance.model.DebugData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBackHori;
import com.ralvinor.glance.util.CustomAsyncTaskWithoutActivity;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class DebugLogDataManager {
    /**
     * When true, each received entry is appended to DebugLog.txt as well as inserted into the
     * database.
     */
    public static final boolean IS_STORE_DEBUG_DATA_TO_GLANCE_LOG = true;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that initializes this class; the send-result callbacks post to it so their toasts run on
     * that thread.
     */
    private static final MyHandler mHandler = new MyHandler();
    /**
     * Message codes for MyHandler: 1000 and 1002 mean the device returned ret 0 for get and clear,
     * while 1001 and 1003 mean any other ret.
     */
    private static final int MSG_GET_DEBUG_LOG_DATA_SUCCESS = 1000;
    private static final int MSG_GET_DEBUG_LOG_DATA_FAIL = 1001;
    private static final int MSG_CLEAR_DEBUG_LOG_DATA_SUCCESS = 1002;
    private static final int MSG_CLEAR_DEBUG_LOG_DATA_FAIL = 1003;
    /**
     * Set by init; the toasts here use it, so init must run before any failure or timeout branch.
     */
    public static Context sContext = null;
    /**
     * A 5 s timer whose tick interval equals its length, so only onFinish does work.
     * onReceiveDebugLogDataClear cancels it, and if it finishes first, the chain still goes on to
     * the posture log.
     */
    public static CountDownTimer sGetDebugdataFromDeviceTimeoutTimer = new CountDownTimer(5000, 5000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            AppLog.e("Clear Debug Data timeout");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_clear_debug_timeout), Toast.LENGTH_SHORT).show();
            PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
        }
    };

    public DebugLogDataManager() {
        super();
    }

    public static void init(Context context){
        sContext = context;
        sContext=context;
    }

    public static void getDebugLogData(String msg) {

        // The request is only sent when the service is ready and a device is connected; otherwise
        // it logs and returns, and no later step runs.
        if (!BleManager.isServiceReady()) {
            AppLog.e("Error in getDebugLogData, Blemanager Server is null");
            return;
        }
        if (!BleManager.getConnected()) {
            AppLog.e("Error in getDebugLogData, Blemanager Server is not connected");
            return;
        }
        AppLog.d(msg);
        BleManager.getDebugLogData();
    }

    public static void getLogDataShareFormat(File file, CallBackHori callBackHori) throws IOException, DBNotAvailableException {
        // Reads the rows of the last connected device, sorted by DebugDataComparator, and reports
        // the count to onStart. It then appends one CSV line per row, calling onUpdate after each;
        // for example, errorCode 255 is written as 0xff. Unlike DebugLog.txt, the lines have no
        // MAC column. An IOException stops the loop partway and leaves the rows written so far in
        // the file.
        ArrayList<DebugData> debugDatas = getDebugList(AppPref.getLastMac());
        callBackHori.onStart(debugDatas.size());

        for (DebugData debugData : debugDatas) {
            FileUtils.writeStringToFile(file, "\n" + TimeHelper.convertUnixTimeToDefaultString(debugData.revTimeStamp) + "," + debugData.bootupTime + "," + debugData.FWID + "," + debugData.builderNumber + "," + String.format("0x%x", debugData.errorCode) + "," + debugData.lineNumber + "," + debugData.fileName, true);
            callBackHori.onUpdate();
        }
    }

    public static ArrayList<DebugData> getSortedDataDebug(ArrayList<DebugData> debugDatas) {
        // A null list from the helper becomes an empty list; otherwise the given list is sorted in
        // place and that same list is returned.
        if (debugDatas == null) {
            debugDatas = new ArrayList<DebugData>();
        } else {
            Collections.sort(debugDatas, new DebugDataComparator(true));
        }
        return debugDatas;
    }
    public static ArrayList<DebugData> getDebugList(String mac) throws DBNotAvailableException {
        DebugDataSQLiteHelper debugDataSQLiteHelper = GlanceApp.get().getDebugDataDbHelper();
        ArrayList<DebugData> debugDatas = debugDataSQLiteHelper.getDebugData(mac);
        return getSortedDataDebug(debugDatas);//get sort data from helper input debug data
    }

    public static void onGetDebugLogDataReportSendResult(boolean isSuccess, int ret) {
        // Only ret picks the message code: 0 gives MSG_GET_DEBUG_LOG_DATA_SUCCESS and any other
        // value the fail code. ret travels in the bundle under "ret" so the handler can show it in
        // the toast.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_GET_DEBUG_LOG_DATA_SUCCESS;
        } else {
            msg.what = MSG_GET_DEBUG_LOG_DATA_FAIL;
        }
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public static void onClearDebugLogDataReportSendResult(boolean isSuccess, int ret) {
        // Same mapping as the get case, but with the clear command's codes.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_CLEAR_DEBUG_LOG_DATA_SUCCESS;
        } else {
            msg.what = MSG_CLEAR_DEBUG_LOG_DATA_FAIL;
        }
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    public static void onReceiveDebugLogData(Intent intent) {
        GlanceStatus.DebugLogData debugLogData = (GlanceStatus.DebugLogData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA");
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        // Both a payload and ERROR_NONE are needed; otherwise storing is skipped, a toast shows
        // the result, and the posture log is requested directly.
        if (debugLogData != null && success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            // Runs on the shared thread pool so the database inserts and file writes stay off the
            // calling thread.
            new AsyncInsertDebugData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, debugLogData);
        } else {
            PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_debug_log) + " " + success, Toast.LENGTH_SHORT).show();
            AppLog.e("Device Response: Get Debug Log Data: Fail");
        }
    }

    public static void onReceiveDebugLogDataClear(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Device Response: Clear Debug Log Data: Success");
        } else {
            AppLog.e("Device Response: Clear Debug Log Data: Fail:" + success);
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_clear_debug_log) + success, Toast.LENGTH_SHORT).show();
        }
        // Whatever the clear result, the timeout is cancelled and the chain moves on to the
        // posture log.
        sGetDebugdataFromDeviceTimeoutTimer.cancel();
        PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
    }

    private static class AsyncInsertDebugData extends CustomAsyncTaskWithoutActivity<GlanceStatus.DebugLogData, Void, Boolean> {
        @Override
        protected Boolean work(GlanceStatus.DebugLogData... debugLogDatas) {
            boolean haveData = true;
            try {
                // With no payload, the task cancels itself and reports false.
                if (debugLogDatas == null || debugLogDatas.length == 0) {
                    cancel(true);
                    return false;
                }
                AppLog.d("Device Response: Get Debug Log Data: Success");

                ArrayList<GlanceStatus.DebugData> debugLogDataArrayList = debugLogDatas[0].getDebugData();

                AppLog.d("Device Response: Get Debug Log Data debugLogDataArrayList.size():" + debugLogDataArrayList.size());

                if (debugLogDataArrayList.size() != 0) {
                    try {

                        AppLog.d("Sync data from device... adding data to DebugTable");
                        long startTimeWhenAddingTable = System.currentTimeMillis();
                        // Each device entry becomes a DebugData tagged with the last MAC and
                        // GlanceApp.deviceFirmwareID and is inserted one at a time. A
                        // DBNotAvailableException ends the loop and makes the task cancel and
                        // return false, skipping the file and sync-time steps.
                        for (int i = 0; i != debugLogDataArrayList.size(); i++) {
                            DebugData debugData = new DebugData(debugLogDataArrayList.get(i), AppPref.getLastMac(), GlanceApp.deviceFirmwareID);
                            GlanceApp.get().getDebugDataDbHelper().insertDebugData(debugData);
                        }

                        if (IS_STORE_DEBUG_DATA_TO_GLANCE_LOG) {
                            // The Glance/log folder under external storage is created, with its
                            // parents, if missing.
                            String mPath = Environment.getExternalStorageDirectory() + File.separator + "Glance" + File.separator + "log";
                            File folder = new File(mPath);
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            File appLogFile = new File(mPath + File.separator + "DebugLog.txt");
                            // The header is written only when the file is created here, and
                            // without the append flag; data rows below always append, so an
                            // existing file keeps its content.
                            if (!appLogFile.exists()) {
                                try {
                                    appLogFile.createNewFile();
                                    FileUtils.writeStringToFile(appLogFile, "RevTimeStamp, MacAddress, BootupTime, FWID, buildNo, errCode, lineNo, fileName");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // Rows are rebuilt from the same device entries, and here they
                                // include the MAC. An IOException in this loop is only printed,
                                // and the task still goes on to report its result.
                                for (int i = 0; i != debugLogDataArrayList.size(); i++) {
                                    DebugData debugData = new DebugData(debugLogDataArrayList.get(i), AppPref.getLastMac(), GlanceApp.deviceFirmwareID);
                                    FileUtils.writeStringToFile(appLogFile, "\n" + TimeHelper.convertUnixTimeToDefaultString(debugData.revTimeStamp) + ", " + AppPref.getLastMac() + ", " + debugData.bootupTime + ", " + debugData.FWID + ", " + debugData.builderNumber + ", " + String.format("0x%x", debugData.errorCode) + ", " + debugData.lineNumber + ", " + debugData.fileName, true);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        AppLog.d("Sync data from device.. finish adding data to DebugTable, time consumned:" + (System.currentTimeMillis() - startTimeWhenAddingTable));


                    } catch (DBNotAvailableException e) {
                        AppLog.e("Sync data from device... error:" + e.toString());
                        e.printStackTrace();
                        cancel(true);
                        return false;
                    }
                }


                // The result is whether the device sent any entries, and only then is the sync
                // time stored, provided a MAC is known.
                if (debugLogDataArrayList.size() > 0) {
                    if (AppPref.getLastMac() != null) {
                        AppPref.setLastDebugSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                    }
                    haveData = true;
                } else {
                    haveData = false;
                }
            } catch (IllegalStateException e){
                e.printStackTrace();
                haveData = false;
            }

            return haveData;
        }

        @Override
        protected void post(Boolean isListHaveData) {
            // If the device is gone by the time the task finishes, nothing more happens: neither
            // the clear command nor the posture log request.
            if (!BleManager.isServiceReady()) {
                AppLog.e("Error in AsyncInsertDebugData.post, sService is null");
                return;
            }
            if (!BleManager.getConnected()) {
                AppLog.e("Error in AsyncInsertDebugData.post, sService is not connected");
                return;
            }

            // Stores the sync time again, this time also when the log was empty.
            AppPref.setLastDebugSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
            // The device log is cleared only after entries were saved; the device's reply then
            // arrives in onReceiveDebugLogDataClear.
            if (isListHaveData) {
                AppLog.d("clearDebugLogData");
                BleManager.clearDebugLogData();
            } else {
                AppLog.e("Debug log empty, no clear needed");
                PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
            }
            AppLog.d("AsyncInsertDebugLogData on PostExecute end");
        }
    }

    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int ret;
            // Success codes only log. Fail codes show the device code in a toast and go on to the
            // posture log so the sync continues.
            switch (msg.what) {
                case MSG_GET_DEBUG_LOG_DATA_SUCCESS:
                    AppLog.d("Get Debug Log Data GLANCE_APP_BLE_PROTOCOL_ERROR_NONE");
                    break;

                case MSG_GET_DEBUG_LOG_DATA_FAIL:
                    ret = b.getInt("ret");
                    AppLog.e("Error, get debug log data fail with code:" + ret);
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_debug_log) + " " + ret, Toast.LENGTH_SHORT).show();

                    PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
                    break;

                case MSG_CLEAR_DEBUG_LOG_DATA_SUCCESS:
                    AppLog.d("Clear Debug Log Data GLANCE_APP_BLE_PROTOCOL_ERROR_NONE");
                    break;

                case MSG_CLEAR_DEBUG_LOG_DATA_FAIL:
                    ret = b.getInt("ret");
                    AppLog.d("Error, clear debug log data fail with code:" + ret);
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_clear_debug_log) + " " + ret, Toast.LENGTH_SHORT).show();
                    PostureLogDataManager.getPostureLogData("");//after clear finish get second log;
                    break;
            }
        }
    }
}
