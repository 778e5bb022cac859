/*
 * Pulls sleep records from a BLE device, stores them in two SQLite tables, and answers sleep
 * queries by device mac and time range. A sync starts with getSleepLogData. Send results come back
 * through onGetSleepLogDataReportSendResult and onAckGetSleepLogDataReportSendResult, which post
 * messages to MyHandler. The payload arrives in onReceiveSleepData, which runs
 * AsyncInsertSleepData to write both tables and then acks the device. A successful ack send arms a
 * 5 s timeout that onReceiveSleepLogDataGetAck cancels, and most end and failure paths hand over
 * to ProRunLogDataManager.getProRunLogData. Query methods read through GlanceApp's db helpers and
 * sum record durations with inclusive end times.
 */
package com.ralvinor.glance.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.comparator.SleepDataComparator;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.data.SleepDataSQLiteHelper;
import com.ralvinor.glance.model.SleepData;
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

import org.apache.commons.io.FileUtils;

/**
 * class manager for Sleep Log Data
 *
 */
@Deprecated
public class SleepLogDataManager {
    /**
     * Used to build every toast here; it must be assigned before any failure, timeout or ack path
     * runs, or getString throws a NullPointerException.
     */
    public static Context sContext;

    /**
     * Passed to the db helpers by the typed getSleepTimeMinutes/getConSleepTimeMinutes overloads
     * to count only one kind of sleep.
     */
    public enum SLEEP_TYPE {
        RESTFUL,
        LIGHT,
        AWAKE
    }

    /**
     * Four consecutive codes, 1000 to 1003, that MyHandler switches on to tell get and ack send
     * results apart.
     */
    private static final int MSG_GET_SLEEP_LOG_DATA_SUCCESS = 1000;
    private static final int MSG_GET_SLEEP_LOG_DATA_FAIL = MSG_GET_SLEEP_LOG_DATA_SUCCESS + 1;
    private static final int MSG_ACK_GET_SLEEP_LOG_DATA_SUCCESS = MSG_GET_SLEEP_LOG_DATA_FAIL + 1;
    private static final int MSG_ACK_GET_SLEEP_LOG_DATA_FAIL = MSG_ACK_GET_SLEEP_LOG_DATA_SUCCESS + 1;
    /**
     * Created during class initialization with the no-arg Handler constructor, so it binds to the
     * Looper of the thread that first loads this class, and that thread must have a Looper.
     */
    private static final MyHandler mHandler = new MyHandler();


    public static CountDownTimer sAutoSyncTimer;
    /**
     * Fires once after 5000 ms, with no useful ticks. MyHandler starts it when the ack send
     * succeeds, and onReceiveSleepLogDataGetAck cancels it when the device replies.
     */
    public static CountDownTimer sGetSleepDataFromDeviceTimeoutTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            AppLog.e("Ack Get Sleep Data timeout");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_sleep_timeout), Toast.LENGTH_SHORT).show();
            // Even on timeout the sync chain moves on to pro-run log data, so a lost ack reply
            // does not stall later fetches.
            ProRunLogDataManager.getProRunLogData("");
        }
    };


    /**
     * Returns exactly what getLastNightSleepTimeV3 returns for the same arguments.
     */
    public static long getTonightSleepTimeV3(long startMillis, long endMillis) throws DBNotAvailableException {
        return getLastNightSleepTimeV3(startMillis, endMillis);
    }

    /**
     * Returns exactly what getLastNightConSleepTimeV3 returns for the same arguments.
     */
    public static long getTonightConSleepTimeV3(long startMillis, long endMillis) throws DBNotAvailableException {
        return getLastNightConSleepTimeV3(startMillis, endMillis);
    }

    /**
     * Walks records from newest to oldest and chains backward while each record ends exactly where
     * the target sits. It returns one ms before the earliest record in the chain. Example:
     * endMillis 1000 with records (600,1000), (300,599), (100,250) gives 1000, then 599, then 299;
     * 250 does not match 299, so it returns 299. If the newest record does not end at endMillis,
     * it returns endMillis unchanged.
     */
    public static long getLastNightSleepTimeV3(long startMillis, long endMillis) throws DBNotAvailableException {
        long targetEndTime = endMillis;
        // Descending order is required because the chain is built backward from endMillis.
        ArrayList<SleepData> datas = getSleepList(AppPref.getLastMac(), startMillis, endMillis, false);//descending
        for (SleepData sleepData : datas) {
            if (targetEndTime == sleepData.endTime) {
                targetEndTime = sleepData.startTime -1;
            } else {
                datas.clear();
                break;
            }
        }
        return targetEndTime;
    }

    /**
     * Uses the con table. It finds a record that spans the day boundary and then chains back
     * through records that end exactly at the current target. If no record spans the boundary, the
     * boundary itself is returned.
     */
    public static long getLastNightConSleepTimeV3(long startMillis, long endMillis) throws DBNotAvailableException {
        //process morning data
        endMillis = endMillis - 1; //get data before end time
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endMillis);
        // Holds the start of the day containing the adjusted end, and this value serves as the
        // crossing boundary. Example: boundary B and record (B-2h, B+5h) set the target to B-2h-1.
        // A record (B-4h, B-2h-1) then moves it to B-4h-1, and a next record ending earlier stops
        // the chain.
        final long endOfDay = TimeHelper.getStartOfDay(endCal);
        long targetEndTime = endOfDay;
        boolean hasMiddleCrossedNight = false;
        ArrayList<SleepData> datas = getConSleepList(AppPref.getLastMac(), startMillis, endMillis, false);//descending
        for (SleepData sleepData : datas) {
            // Because the list is newest first, the first spanning record found is the latest one
            // that crosses the boundary.
            if (sleepData.endTime >= endOfDay && sleepData.startTime < endOfDay) {
                        /*
                        sleep crosses the start of the day,
                        continue from just before its start time
                         */
                targetEndTime = sleepData.startTime - 1;
                hasMiddleCrossedNight = true;
                break;
            }
        }
        // The second pass restarts from the newest record, so the skip below discards everything
        // newer than the current target.
        if (hasMiddleCrossedNight) {
            for (SleepData sleepData : datas) {
                if (sleepData.endTime > targetEndTime) {
                    // newer than the segment reached so far, including the crossing one
                    continue;
                }
                // Records end one ms before the next one starts, so a gap of even 1 ms counts as a
                // break in continuous sleep.
                if (targetEndTime == sleepData.endTime) {
                    targetEndTime = sleepData.startTime - 1;
                } else {
                    //not continous
                    break;
                }
            }
        }

        return targetEndTime;
    }

    /**
     * Sends the request only when the BLE service is ready and connected. Otherwise it only logs,
     * with no retry and no hand-off to pro-run data, so the sync chain stops here. The tag is used
     * only for logging.
     */
    public static void getSleepLogData(String tag) {
        if (BleManager.isServiceReady() && BleManager.getConnected()) {
            AppLog.d(tag);
            BleManager.getSleepLogData();
        } else {
            AppLog.e("Error, Blemanager sServer is null or not connected in getSleepLogData.");
        }
    }

    /**
     * Writes every stored record for the last mac as one comma-separated row. The rows are in
     * ascending order because getSleepList sorts them. cb.onStart gets the row count before
     * writing, and cb.onUpdate is called once per row.
     */
    public static void getLogSleepDataShareFormat(File file, CallBackHori cb) throws IOException, DBNotAvailableException {
        ArrayList<SleepData> sleepDataList = getSleepList(AppPref.getLastMac());
        cb.onStart(sleepDataList.size());
        for (SleepData sleepData : sleepDataList) {
            // The append flag keeps whatever the file already holds, and each row starts with a
            // newline. Every call reopens the file, once per record.
            FileUtils.writeStringToFile(file,
                    "\n" + TimeHelper.convertUnixTimeToDefaultString(sleepData.startTime)
                            + "," + TimeHelper.convertUnixTimeToDefaultString(sleepData.endTime)
                            + "," + sleepData.type
                            + "," + sleepData.avgRms
                            + "," + sleepData.maxRms, true);
            cb.onUpdate();
        }
    }

    /**
     * Same export as getLogSleepDataShareFormat, but it reads the con table.
     */
    public static void getLogConSleepDataShareFormat(File file, CallBackHori cb) throws IOException, DBNotAvailableException {
        ArrayList<SleepData> sleepDataList = getConSleepList(AppPref.getLastMac());
        cb.onStart(sleepDataList.size());
        for (SleepData sleepData : sleepDataList) {
            FileUtils.writeStringToFile(file,
                    "\n" + TimeHelper.convertUnixTimeToDefaultString(sleepData.startTime)
                            + "," + TimeHelper.convertUnixTimeToDefaultString(sleepData.endTime)
                            + "," + sleepData.type
                            + "," + sleepData.avgRms
                            + "," + sleepData.maxRms, true);
            cb.onUpdate();
        }
    }

    /**
     * @param deviceMac  device mac address
     * @return all sleep data of specific device mac address
     */
    public static ArrayList<SleepData> getSleepList(String deviceMac) throws DBNotAvailableException {
        // getSortedDataSleep turns a null result into an empty list, so callers never get null.
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(deviceMac);
        return getSortedDataSleep(datas);
    }

    /**
     * @param deviceMac  device mac address
     * @return all 2d sleep data of specific device mac address
     */
    public static ArrayList<SleepData> getConSleepList(String deviceMac) throws DBNotAvailableException {
        // Same as getSleepList(String) but against the con table.
        ConSleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(deviceMac);
        return getSortedDataSleep(datas);
    }

    /**
     * @param deviceMac  device mac address
     * @param startTime  time mills
     * @param endTime  time mills
     * @return sleep data of specific device mac address within the given time range, sorted ascending
     */
    public static ArrayList<SleepData> getSleepList(String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        // Range query on the sleep table, sorted ascending and never null.
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime);
        return getSortedDataSleep(datas);
    }

    /**
     * @param deviceMac  device mac address
     * @param startTime  time mills
     * @param endTime  time mills
     * @return 2d sleep data of specific device mac address within the given time range, sorted ascending
     */
    public static ArrayList<SleepData> getConSleepList(String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        // Range query on the con table, sorted ascending and never null.
        ConSleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime);
        return getSortedDataSleep(datas);
    }

    /**
     * Unlike the three-argument overload, this returns the helper's list as is: no re-sort and no
     * null guard. The order depends on byAscOrder.
     */
    public static ArrayList<SleepData> getSleepList(String deviceMac, long startTime, long endTime, boolean byAscOrder) throws DBNotAvailableException {
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
        return sleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime, byAscOrder);
    }

    /**
     * Con-table counterpart of the overload above; it also does no sorting or null guard.
     */
    public static ArrayList<SleepData> getConSleepList(String deviceMac, long startTime, long endTime, boolean byAscOrder) throws DBNotAvailableException {
        ConSleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
        return sleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime, byAscOrder);
    }

    /**
     * expand list to last night time
     */
    private static ArrayList<SleepData> includeLastNightAction(ArrayList<SleepData> datas, String deviceMac, long startTime) throws DBNotAvailableException {
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();

        //expand to last night time
        if (datas != null && datas.size() > 0) {
            long newStartTime = sleepDataSQLiteHelper.getLastNightSleepTime(deviceMac, startTime);
            AppLog.d("newStartTime:" + newStartTime + ", originalStartTime:" + startTime);
            if (newStartTime != startTime - 1) {
                datas = sleepDataSQLiteHelper.getSleepData(deviceMac, newStartTime, TimeHelper.getEndOfToday());
            }
        }
        return datas;
    }

    /**
     * Adds 1 to each record's span because end times are inclusive. Example: a record from 0 to
     * 59999 counts as 60000 ms, one minute. An empty range gives 0.
     */
    public static int getSleepTimeMinutes(String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime);
        long total = 0;
        for (SleepData data : datas) {
            long time = data.endTime - data.startTime + 1;
            total += time;
        }
        datas.clear();
        return TimeHelper.convertMillsecToMinutes(fixMinuteProblem(total));
    }

    /**
     * Same summing as the overload above, but the helper filters records by the given SLEEP_TYPE.
     */
    public static int getSleepTimeMinutes(SLEEP_TYPE type, String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        long total = 0;
        SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
        ArrayList<SleepData> datas = sleepDataSQLiteHelper.getSleepData(type, deviceMac, startTime, endTime);
        for (SleepData data : datas) {
            long time = data.endTime - data.startTime + 1;
            total += time;
        }
        datas.clear();
        return TimeHelper.convertMillsecToMinutes(fixMinuteProblem(total));
    }

    /**
     * Sums inclusive durations from the con table over the given range.
     */
    public static int getConSleepTimeMinutes(String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        ConSleepDataSQLiteHelper mConSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
        ArrayList<SleepData> datas = mConSleepDataSQLiteHelper.getSleepData(deviceMac, startTime, endTime);
        long total = 0;
        for (SleepData data : datas) {
            long time = data.endTime - data.startTime + 1;
            total += time;
        }
        datas.clear();
        return TimeHelper.convertMillsecToMinutes(fixMinuteProblem(total));
    }

    /**
     * Con-table sum restricted to one SLEEP_TYPE.
     */
    public static int getConSleepTimeMinutes(SLEEP_TYPE type, String deviceMac, long startTime, long endTime) throws DBNotAvailableException {
        long total = 0;
        ConSleepDataSQLiteHelper mConSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
        ArrayList<SleepData> datas = mConSleepDataSQLiteHelper.getSleepData(type, deviceMac, startTime, endTime);
        for (SleepData data : datas) {
            long time = data.endTime - data.startTime + 1;
            total += time;
        }
        datas.clear();
        return TimeHelper.convertMillsecToMinutes(fixMinuteProblem(total));
    }

    /**
     * Adds one ms only when the total is exactly one ms short of a whole minute. Example: 119999
     * becomes 120000, while 119998 stays as it is.
     */
    private static long fixMinuteProblem(long total) {
        if (total % DateUtils.MINUTE_IN_MILLIS == DateUtils.MINUTE_IN_MILLIS - 1) {
            total = total + 1;
        }

        return total;
    }

    /**
     * Stores data only when the payload is present and the device reported ERROR_NONE. On the
     * thread pool executor the insert can run in parallel with other AsyncTasks.
     */
    public static void onReceiveSleepData(Intent intent) {
        GlanceStatus.SleepLogData sleepLogData = (GlanceStatus.SleepLogData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA");
        GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (sleepLogData != null && errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AsyncInsertSleepData task = new AsyncInsertSleepData();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sleepLogData);
        } else {
            // On failure the toast shows errorResponse, which prints as "null" if the extra was
            // missing.
            ProRunLogDataManager.getProRunLogData("");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sleep)
                    + " " + errorResponse, Toast.LENGTH_SHORT).show();
            AppLog.e("Device Response: Get Sleep Log Data: Fail");
        }
    }

    /**
     * Sorts the caller's list in place and returns that same list.
     */
    public static ArrayList<SleepData> getSortedDataSleep(ArrayList<SleepData> datas) {
        if (datas == null) {
            datas = new ArrayList<>();
        } else {
            Collections.sort(datas, new SleepDataComparator(true)); //sort by asc
        }
        return datas;
    }

    /**
     * Handles the device's reply to the ack. The timeout is cancelled and pro-run fetching starts
     * whether the reply is a success or a failure.
     */
    public static void onReceiveSleepLogDataGetAck(Intent intent) {
        GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT");
        if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Device Response: Set Ack Get Sleep Log Data: Success");
        } else {
            AppLog.e("Device Response: Set Ack Get Sleep Log Data: Fail:" + errorResponse);
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_sleep)
                    + " " + errorResponse, Toast.LENGTH_SHORT).show();
        }
        sGetSleepDataFromDeviceTimeoutTimer.cancel();
        ProRunLogDataManager.getProRunLogData("");
    }

    /**
     * Runs on the Looper that mHandler was bound to, so the toasts and timer start happen on that
     * thread instead of the BLE callback thread.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A successful get-request send is only logged, because the payload itself arrives
                // later through onReceiveSleepData.
                case MSG_GET_SLEEP_LOG_DATA_SUCCESS:
                    AppLog.d("Get Sleep Log Data GLANCE_APP_BLE_PROTOCOL_ERROR_NONE");
                    break;
                case MSG_GET_SLEEP_LOG_DATA_FAIL: {
                    int ret = msg.getData().getInt("ret");
                    AppLog.e("ERROR sleep log data fail with code " + ret);
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sleep)
                            + " " + ret, Toast.LENGTH_SHORT).show();
                    ProRunLogDataManager.getProRunLogData("");
                    break;
                }
                case MSG_ACK_GET_SLEEP_LOG_DATA_SUCCESS: {
                    AppLog.d("No Error for calling ack Get Sleep Log Data");
                    // The timeout is armed only after the ack was sent, so it measures how long
                    // the device takes to reply.
                    sGetSleepDataFromDeviceTimeoutTimer.start();
                    break;
                }
                case MSG_ACK_GET_SLEEP_LOG_DATA_FAIL: {
                    int ret = msg.getData().getInt("ret");
                    AppLog.d("Error for calling ack Get Sleep Log Data:" + ret);
                    // error code 10 gets no toast
                    if (ret != 10) {
                        Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_sleep)
                                + " " + ret, Toast.LENGTH_SHORT).show();
                    }
                    ProRunLogDataManager.getProRunLogData("");
                    break;
                }
            }
        }
    }

    /**
     * The background step writes to the old table first, then to the con table. It returns true
     * only when both payload lists are non-empty and both inserts succeed, and post uses that
     * result to decide whether to ack.
     */
    private static class AsyncInsertSleepData extends CustomAsyncTaskWithoutActivity<GlanceStatus.SleepLogData, Void, Boolean> {
        @Override
        protected Boolean work(GlanceStatus.SleepLogData... params) {
            boolean result = false;
            try {
                if (params == null || params.length <= 0) {
                    // With no payload, the task is cancelled and result stays false.
                    cancel(true);
                } else {
                    AppLog.d("Device Response: Get Sleep Log Data: Success");

                    ArrayList<GlanceStatus.SleepData> dataSleeps = params[0].getSleepData();
                    ArrayList<ArrayList<GlanceStatus.SleepData>> dataSleeps2d = params[0].getSleep2dData();

                    // If either list is empty nothing is stored, and post then skips the ack and
                    // moves on to pro-run data.
                    if (dataSleeps.size() == 0 || dataSleeps2d.size() == 0) {
                        result = false;
                    } else {
                        long[] mConSleepData = null;
                        try {
                            AppLog.d("Sync data from device.. adding data to oldSleepTable");
                            long starttime = System.currentTimeMillis();
                            // If this insert throws DBNotAvailableException, the con-table insert
                            // is never attempted.
                            GlanceApp.get().getSleepDbHelper().insertSleepDataOld(dataSleeps);
                            AppLog.d("Sync data from device.. finish adding data to oldSleepTable, time consumed: " + (System.currentTimeMillis() - starttime));

                            AppLog.d("Sync data from device.. adding data to conSleepTable");
                            starttime = System.currentTimeMillis();
                            // Per the comment below, the returned array holds the synced start
                            // time at index 0 and the end time at index 1.
                            mConSleepData = GlanceApp.get().getConSleepDbHelper().insertSleepData(dataSleeps2d, null, true);
                            AppLog.d("Sync data from device.. finish adding data to conSleepTable, time consumed: " + (System.currentTimeMillis() - starttime));

                        } catch (DBNotAvailableException e) {
                            e.printStackTrace();
                            cancel(true);
                            return false;
                        }

                        // The sync, start and end preferences are written only when a last mac is
                        // known and the con insert returned a range.
                        if (AppPref.getLastMac() != null && mConSleepData != null) {
                            AppPref.setLastSleepSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                            // index 0: start time, index 1: end time
                            AppPref.setLastSleepStartTime(AppPref.getLastMac(), mConSleepData[0]);
                            AppPref.setLastSleepEndTime(AppPref.getLastMac(), mConSleepData[1]);
                        }
                        result = true;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void post(Boolean result) {
            // If the link dropped during the insert, nothing more happens: no ack and no hand-off
            // to pro-run data.
            if (BleManager.isServiceReady() && BleManager.getConnected()) {
                // The last sync time is recorded whether or not anything was stored.
                AppPref.setLastSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                if (result) {
                    AppLog.d("ackGetSleepLogData");
                    BleManager.ackGetSleepLogData();
                } else {
                    AppLog.e("Sleep log empty, no ack needed");
                    ProRunLogDataManager.getProRunLogData("");
                }
                AppLog.d("AsyncInsertSleepData onPostExecute end");
            } else {
                AppLog.e("Error, sService is null or not connected in post execute of async insert sleep data");
            }
        }
    }

    /**
     * Only ret is read; the success flag is ignored. Zero maps to the success code, and the bundle
     * carries ret so the failure branch can log and toast it.
     */
    public static void onGetSleepLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_GET_SLEEP_LOG_DATA_SUCCESS;
        } else {
            msg.what = MSG_GET_SLEEP_LOG_DATA_FAIL;
        }
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Same mapping as onGetSleepLogDataReportSendResult, but for the ack send. Success arms the
     * timeout in MyHandler.
     */
    public static void onAckGetSleepLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putInt("ret", ret);

        if (ret == 0) {
            msg.what = MSG_ACK_GET_SLEEP_LOG_DATA_SUCCESS;
            msg.setData(b);
        } else {
            msg.what = MSG_ACK_GET_SLEEP_LOG_DATA_FAIL;
        }
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
