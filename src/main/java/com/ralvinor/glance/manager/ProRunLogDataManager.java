/*
 * Stores and reads ProRun records for the last-connected device and runs the sync exchange that
 * pulls them off the device over BleManager. Read paths copy the target date, widen it to a week
 * or month range and pass it to the ProRun SQLite helper, which returns counts, sums, session rows
 * or exported CSV lines. A sync goes getProRunLogData, then onReceiveProRunData, then
 * AsyncInsertProRunData, which saves each received list as a new session and then acks the device,
 * then onReceiveProRunLogDataGetAck. Send results for the request and the ack arrive through the
 * two report callbacks and are posted to MyHandler, which starts the five-second ack timeout. init
 * must run before any toast path, because every toast reads sContext.
 */
package com.ralvinor.glance.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.comparator.ProRunDataComparator;
import com.ralvinor.glance.data.ProRunDataSQLiteHelper;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBackHori;
import com.ralvinor.glance.util.CustomAsyncTaskWithoutActivity;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

/**
 * All members are static, so the context, timers and handler are shared by every caller in the
 * process.
 */
public class ProRunLogDataManager {
    /**
     * The four codes are only used between the two report callbacks, which pick success when ret
     * is 0, and MyHandler, which branches on them.
     */
    private static final int MSG_GET_PRORUN_LOG_DATA_SUCCESS = 1000;
    private static final int MSG_GET_PRORUN_LOG_DATA_FAIL = 1001;
    private static final int MSG_ACK_GET_PRORUN_LOG_DATA_SUCCESS = 1002;
    private static final int MSG_ACK_GET_PRORUN_LOG_DATA_FAIL = 1003;

    /**
     * Set by init and read by every Toast in this class; it stays null until init has run.
     */
    public static Context sContext;
    public static CountDownTimer sAutoSyncTimer;
    /**
     * Both the duration and the tick interval are 5000 ms, so onTick does no work and only
     * onFinish matters. MyHandler starts this timer once an ack has been sent, and
     * onReceiveProRunLogDataGetAck cancels it. If the device's reply does not arrive within 5 s,
     * onFinish reports a timeout and moves on to the debug log request.
     */
    public static CountDownTimer sGetProRunDataFromDeviceTimeoutTimer = new CountDownTimer(5000L, 5000L) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            AppLog.e("Ack Get ProRun Data timeout");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_prorun_timeout), Toast.LENGTH_SHORT).show();
            DebugLogDataManager.getDebugLogData("");
        }
    };

    /**
     * Keeps the context that later toasts are built from; call this before any sync step can fail.
     */
    public static void init(Context context) {
        sContext = context;
        sContext = context;
    }

    /**
     * The list is sorted in place with ProRunDataComparator(true) and the same instance is
     * returned, so the caller's list is reordered. A null input gives a new empty list, so callers
     * never receive null.
     */
    public static ArrayList<ProRunData> getSortedDataProRun(ArrayList<ProRunData> datas) {
        if (datas == null) {
            datas = new ArrayList<ProRunData>();
        } else {
            Collections.sort(datas, new ProRunDataComparator(true));
        }
        return datas;
    }

    /**
     * Reads every row the helper holds for deviceMac and returns them in the comparator's order.
     */
    public static ArrayList<ProRunData> getProRunList(String deviceMac) throws DBNotAvailableException {
        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        ArrayList<ProRunData> datas = proRunDataSQLiteHelper.getProRunData(deviceMac);
        return getSortedDataProRun(datas);
    }

    /**
     * For month data, the range runs from the start of day 1 to the end of the last day of the
     * target's month. A target on the 15th of a 30-day month gives day 1 at 00:00 and day 30 at
     * 23:59:59.999. For week data, the bounds come from TimeHelper.
     */
    public static int[] getProRunSessionCount(String deviceMac, Calendar targetDate, boolean isMonthData) throws DBNotAvailableException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Both Calendars start as copies of targetDate's instant, so the caller's Calendar is
        // never modified.
        start.setTimeInMillis(targetDate.getTimeInMillis());
        end.setTimeInMillis(targetDate.getTimeInMillis());
        if (isMonthData) {
            start.setTimeInMillis(TimeHelper.getStartOfMonth(start.getTimeInMillis()));
            // getEndOfMonth is exclusive; the query's bounds are inclusive.
            end.setTimeInMillis(TimeHelper.getEndOfMonth(end.getTimeInMillis()) - 1);
        } else {
            // For weeks the end bound is used exactly as getEndOfWeekWithoutMinusOneMin returns
            // it, with no millisecond subtracted as in the month branch.
            start.setTimeInMillis(TimeHelper.getStartOfWeek(start.getTimeInMillis()));
            end.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(end.getTimeInMillis()));
        }

        long startTime = start.getTimeInMillis();
        long endTime = end.getTimeInMillis();

        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        // The helper's int array is returned unchanged; its length and meaning come from the
        // helper.
        int[] datas = proRunDataSQLiteHelper.getProRunSessionCount(deviceMac, startTime, endTime);
        return datas;
    }

    /**
     * Builds the same week or month range as getProRunSessionCount but queries only RUN rows. It
     * returns the helper's map of summed attributes for that range.
     */
    public static HashMap<String, Object> getProRunSumAttributesByPeriod(String deviceMac, Calendar targetDate, boolean isMonthData) throws DBNotAvailableException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The range is copied from targetDate, so the caller's Calendar keeps its value.
        start.setTimeInMillis(targetDate.getTimeInMillis());
        end.setTimeInMillis(targetDate.getTimeInMillis());
        if (isMonthData) {
            start.setTimeInMillis(TimeHelper.getStartOfMonth(start.getTimeInMillis()));
            // Taking off one millisecond keeps the range inside the target month, matching
            // getProRunSessionCount.
            end.setTimeInMillis(TimeHelper.getEndOfMonth(end.getTimeInMillis()) - 1);
        } else {
            start.setTimeInMillis(TimeHelper.getStartOfWeek(start.getTimeInMillis()));
            end.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(end.getTimeInMillis()));
        }

        long startTime = start.getTimeInMillis();
        long endTime = end.getTimeInMillis();

        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        // The sport type is fixed to RUN, so other types in the range do not count toward the
        // sums.
        HashMap<String, Object> datas = proRunDataSQLiteHelper.getProRunSumAttributesByPeriod(deviceMac, GlanceStatus.ProRunSportType.RUN, startTime, endTime);
        return datas;
    }

    /**
     * Returns the helper's summed attributes for one RUN session of the device.
     */
    public static ProRunData getProRunSumAttributeBySession(String deviceMac, int session_id) throws DBNotAvailableException {
        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        return proRunDataSQLiteHelper.getProRunSumAttributeBySession(deviceMac, GlanceStatus.ProRunSportType.RUN, session_id);
    }

    /**
     * Returns the stored RUN rows of one session, in whatever order the helper gives them.
     */
    public static ArrayList<ProRunData> getProRunDataBySession(String deviceMac, int session_id) throws DBNotAvailableException {
        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        return proRunDataSQLiteHelper.getProRunDataBySession(deviceMac, GlanceStatus.ProRunSportType.RUN, session_id);
    }

    /**
     * Returns a single ProRunData holding the helper's per-session maximum values for RUN.
     */
    public static ProRunData getProRunMaxValueBySession(String deviceMac, int session_id) throws DBNotAvailableException {
        ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
        return proRunDataSQLiteHelper.getProRunMaxAttributeBySession(deviceMac, GlanceStatus.ProRunSportType.RUN, session_id);
    }

    /**
     * Appends one comma-separated line per stored record of the last-connected device to file, in
     * sorted order, and keeps any content already there. Each line starts with "\n", so a record
     * never shares a line with earlier text. The file is opened for each record, and an
     * IOException stops the loop part way and propagates.
     */
    public static void getLogProRunDataShareFormat(File file, final CallBackHori cb) throws IOException, DBNotAvailableException {
        ArrayList<ProRunData> proRunDataAllTypes = getProRunList(AppPref.getLastMac());
        // onStart receives the total before any write. If the read throws, cb is never started.
        cb.onStart(proRunDataAllTypes.size());
        for (ProRunData proRunData : proRunDataAllTypes) {
            FileUtils.writeStringToFile(file,
                    new StringBuilder()
                            .append("\n")
                            .append(TimeHelper.convertUnixTimeToDefaultString(proRunData.startTime))
                            .append(",")
                            .append(TimeHelper.convertUnixTimeToDefaultString(proRunData.endTime))
                            .append(",")
                            .append(GlanceStatus.ProRunSportType.values()[proRunData.type >= GlanceStatus.ProRunSportType.values().length ? 0 : proRunData.type].toString())
                            .append(",")
                            .append(proRunData.cadence)
                            .append(",")
                            .append(proRunData.step)
                            .append(",")
                            .append(proRunData.sum)
                            .append(",")
                            .append(proRunData.avgPeak)
                            .append(",")
                            .append(proRunData.avgValley)
                            .append(",")
                            .append(proRunData.sessionIndex)
                            .toString(), true);
            // onUpdate follows each completed write, so the count of updates matches the lines
            // written.
            cb.onUpdate();
        }
    }

    /**
     * Sends the request only when the BLE service is ready and connected, and msg is only logged.
     * Otherwise nothing is sent and no timer is started.
     */
    public static void getProRunLogData(String msg) {
        if (BleManager.isServiceReady() && BleManager.getConnected()) {
            AppLog.d(msg);
            BleManager.getProRunLogData();
        } else {
            AppLog.e("Error, Blemanager sServer is null or not connected in getProRunLogData.");
        }
    }

    /**
     * Both the log payload and the result extra must be present, and the result must be
     * ERROR_NONE, before anything is stored. Any other case shows the failure toast and moves on
     * to the debug log request.
     */
    public static void onReceiveProRunData(Intent intent) {
        GlanceStatus.ProRunLogData proRunlogData = (GlanceStatus.ProRunLogData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA");
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (proRunlogData != null && success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            // The received log is passed as the task's single argument, and the rows are written
            // in work.
            new AsyncInsertProRunData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proRunlogData);
        } else {
            DebugLogDataManager.getDebugLogData("");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_prorun), Toast.LENGTH_SHORT).show();
            AppLog.e("Device Response: Get ProRun Log Data: Fail");
        }
    }

    /**
     * Handles the device's reply to the ack. Success or failure, the timeout timer is cancelled
     * and the debug log request follows, which ends the ProRun exchange.
     */
    public static void onReceiveProRunLogDataGetAck(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Device Response: Set Ack Get ProRun Log Data: Success");
        } else {
            AppLog.e("Device Response: Set Ack Get ProRun Log Data: Fail:" + success);
            // The ErrorResponse value is appended to the toast text so the failing code is visible
            // to the user.
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_prorun) + success, Toast.LENGTH_SHORT).show();
        }
        // Cancelling here stops onFinish from also reporting a timeout after the reply has
        // arrived.
        sGetProRunDataFromDeviceTimeoutTimer.cancel();
        DebugLogDataManager.getDebugLogData("");
    }

    /**
     * Only ret decides the outcome, and the success flag is not read. ret travels in the bundle so
     * the failure case can show it.
     */
    public static void onGetProRunLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0)
            msg.what = MSG_GET_PRORUN_LOG_DATA_SUCCESS;
        else
            msg.what = MSG_GET_PRORUN_LOG_DATA_FAIL;
        msg.setData(bundle);
        // mHandler was made with Handler's no-argument constructor at class load, so it runs
        // messages on the Looper of the thread that first loaded this class.
        mHandler.sendMessage(msg);
    }

    /**
     * Same routing for the ack send: a ret of 0 leads MyHandler to start the five-second reply
     * timeout.
     */
    public static void onAckGetProRunLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_ACK_GET_PRORUN_LOG_DATA_SUCCESS;
            msg.setData(bundle);
        } else
            msg.what = MSG_ACK_GET_PRORUN_LOG_DATA_FAIL;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * work stores the received sessions and returns true only when at least one list arrived and
     * storing did not stop early. post uses that flag to decide whether to ack the device.
     */
    private static class AsyncInsertProRunData extends CustomAsyncTaskWithoutActivity<GlanceStatus.ProRunLogData, Void, Boolean> {
        @Override
        protected Boolean work(GlanceStatus.ProRunLogData... logDatas) {
            boolean haveData = true;
            try {
                // With no argument the task cancels itself and reports no data.
                if (logDatas == null || logDatas.length <= 0) {
                    cancel(true);
                    return false;
                } else {
                    AppLog.d("Device Response: Get ProRun Log Data: Success");
                }
                // Each inner list is stored as one session of samples.
                ArrayList<ArrayList<GlanceStatus.ProRunData>> proRunWalk2DataArrayList = logDatas[0].getProRun2dData();
                AppLog.d("Device Response: Get ProRun Log Data proRunWalk2DataArrayList.size():" + proRunWalk2DataArrayList.size());
                long startTime = 0;
                long endTime = 0;
                if (proRunWalk2DataArrayList.size() != 0) {
                    try {
                        AppLog.d("Sync data from device.. adding data to ProRunTable");
                        long starttime = System.currentTimeMillis();
                        // New session ids continue from the last stored index: with a last index
                        // of 12 and three lists, the lists become sessions 13, 14 and 15.
                        int lastSessionId = GlanceApp.get().getProRunDbHelper().getLastSessionIndex();
                        for (int ii = 0; ii < proRunWalk2DataArrayList.size(); ii++) {
                            // startTime comes only from the first sample of list 0. If that list
                            // is null or empty it stays 0.
                            if (ii == 0)
                                if (proRunWalk2DataArrayList.get(ii) != null && proRunWalk2DataArrayList.get(ii).size() > 0 && proRunWalk2DataArrayList.get(ii).get(0) != null)
                                    startTime = proRunWalk2DataArrayList.get(ii).get(0).getLogStartUTCTime();
                            // endTime is overwritten on every non-empty list, so it ends as the
                            // log start time of the last sample in the last non-empty list.
                            if (proRunWalk2DataArrayList.get(ii) != null && proRunWalk2DataArrayList.get(ii).size() > 0)
                                endTime = proRunWalk2DataArrayList.get(ii).get(proRunWalk2DataArrayList.get(ii).size() - 1).getLogStartUTCTime();
                            GlanceApp.get().getProRunDbHelper().insertProRunDataOld(proRunWalk2DataArrayList.get(ii), ++lastSessionId, false);
                        }
                        AppLog.d("Sync data from device.. finish adding data to ProRunTable, time consumed: " + (System.currentTimeMillis() - starttime));
                    } catch (DBNotAvailableException e) {
                        AppLog.e("Sync data from device.. error:" + e.toString());
                        e.printStackTrace();
                        cancel(true);
                        return false;
                    }
                }
                // Sync, start and end times are only saved when lists arrived and a last MAC is
                // known. They are read back by getLastSyncInfo.
                if (proRunWalk2DataArrayList.size() > 0) {
                    //store the sync time and the start/end time of the synced data
                    if (AppPref.getLastMac() != null) {
                        AppPref.setLastProRunSyncTime(AppPref.getLastMac(), System.currentTimeMillis());    //set the ProRun data sync time
                        AppPref.setLastProRunStartTime(AppPref.getLastMac(), startTime);
                        AppPref.setLastProRunEndTime(AppPref.getLastMac(), endTime);
                    }
                    haveData = true;
                } else {
                    haveData = false;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                haveData = false;
            }
            return haveData;
        }

        @Override
        protected void post(Boolean isListHaveData) {
            if (BleManager.isServiceReady() && BleManager.getConnected()) {
                AppPref.setLastSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                if (isListHaveData) {
                    AppLog.d("ackGetProRunLogData");
                    // The result of sending this ack comes back through
                    // onAckGetProRunLogDataReportSendResult.
                    BleManager.ackGetProRunLogData();
                } else {
                    AppLog.e("Prorun log empty, no ack needed");
                    // With nothing stored there is no ack to wait for, so the flow goes straight
                    // to the debug log request.
                    DebugLogDataManager.getDebugLogData("");
                }
                AppLog.d("AsyncInsertProRunData onPostExecute end");
            } else {
                AppLog.e("Error, sService is null or not connected in post execute of async insert sleep data");
            }
        }
    }

    private static final MyHandler mHandler = new MyHandler();
    /**
     * Runs the send results on the handler's thread, where the toasts and the timeout timer are
     * started.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_PRORUN_LOG_DATA_SUCCESS:
                    AppLog.d("Get Sleep Log Data GLANCE_APP_BLE_PROTOCOL_ERROR_NONE");
                    break;
                case MSG_GET_PRORUN_LOG_DATA_FAIL: {
                    int ret = msg.getData().getInt("ret");
                    AppLog.e("ERROR sleep log data fail with code " + ret);
                    // The numeric ret is appended to the toast so the failing send code is shown.
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_prorun) + " " + ret, Toast.LENGTH_SHORT).show();
                    DebugLogDataManager.getDebugLogData("");
                    break;
                }
                case MSG_ACK_GET_PRORUN_LOG_DATA_SUCCESS: {
                    AppLog.d("No Error for calling ack Get Sleep Log Data");
                    // The 5 s countdown for the device's reply starts only once the ack has
                    // actually been sent.
                    sGetProRunDataFromDeviceTimeoutTimer.start();
                    break;
                }
                case MSG_ACK_GET_PRORUN_LOG_DATA_FAIL: {
                    int ret = msg.getData().getInt("ret");
                    AppLog.d("Error for calling ack Get Sleep Log Data:" + ret);
                    // A ret of 10 still continues to the debug log request, but no toast is shown
                    // for it.
                    if (ret != 10) //no toast for error code 10
                        Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_prorun) + " " + ret, Toast.LENGTH_SHORT).show();
                    DebugLogDataManager.getDebugLogData("");
                    break;
                }
            }
        }
    }

    /**
     * Returns the helper's first record start time for the last MAC. It returns 0 when the helper
     * is null or the database is unavailable.
     */
    public static long getFirstRecordStartTime() {
        try {
            ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
            if (proRunDataSQLiteHelper != null) {
                return proRunDataSQLiteHelper.getFirstRecordStartTime(AppPref.getLastMac());
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Passes endTime to the helper for the last MAC and returns its result. It falls back to 0
     * when the helper is null or the database is unavailable.
     */
    public static long getLatestRecordEndTimeByTime(long endTime) {
        try {
            ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
            if (proRunDataSQLiteHelper != null) {
                return proRunDataSQLiteHelper.getLatestRecordEndTimeByTime(AppPref.getLastMac(), endTime);
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Delegates to the helper's getNewestRecordEndTimeByTime with startTime and the last MAC, with
     * the same fallback to 0.
     */
    public static long getEarliestRecordEndTimeByTime(long startTime) {
        try {
            ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
            if (proRunDataSQLiteHelper != null) {
                return proRunDataSQLiteHelper.getNewestRecordEndTimeByTime(AppPref.getLastMac(), startTime);
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Writes a fixed set of debug rows through generateDebugProDataDetail. If the database is
     * unavailable the error is printed and nothing else happens.
     */
    public static void insertDummyProRunData() {
        try {
            ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
            if (proRunDataSQLiteHelper != null) {
                proRunDataSQLiteHelper.generateDebugProDataDetail(0, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(0, 9, 0, 10, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(1, 9, 0, 10, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(1, 11, 0, 11, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(2, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(2, 11, 0, 11, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(3, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(3, 9, 0, 10, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(3, 11, 0, 11, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(4, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(4, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(4, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(5, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(5, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(5, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(10, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(10, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(10, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(20, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(20, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(20, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(30, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(30, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(30, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(40, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(40, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(40, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(50, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(50, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(50, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(60, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(60, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(60, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(70, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(70, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(70, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(80, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(80, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(80, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(90, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(90, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(90, 10, 0, 10, 1);

                proRunDataSQLiteHelper.generateDebugProDataDetail(140, 8, 0, 8, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(140, 9, 0, 9, 10);
                proRunDataSQLiteHelper.generateDebugProDataDetail(140, 10, 0, 10, 1);
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {sync time, start time, end time} in the order AsyncInsertProRunData saved them. All
     * three stay 0 when no last MAC is stored.
     */
    public static long[] getLastSyncInfo() {
        long[] syncInfo = {0, 0, 0};
        if (AppPref.getLastMac() != null) {
            syncInfo[0] = AppPref.getLastProRunSyncTime(AppPref.getLastMac());
            syncInfo[1] = AppPref.getLastProRunStartTime(AppPref.getLastMac());
            syncInfo[2] = AppPref.getLastProRunEndTime(AppPref.getLastMac());
        }
        return syncInfo;
    }
}
