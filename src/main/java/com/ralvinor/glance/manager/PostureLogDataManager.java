/*
 * Runs the posture-log step of a sync with a connected band over BLE, and reads stored posture
 * records back from the local database for charts, sync info and CSV export. getPostureLogData
 * sends the request. onReceivePostureData passes the returned log to AsyncInsertPostureData, which
 * stores each session on a pool thread and, if any sessions came back, acks the band. A successful
 * ack send starts a five-second timer, and onReceivePostureLogDataGetAck cancels it. Send results
 * reach MyHandler as messages, and most completion and failure paths call
 * SportLogDataManager.endGetLogData. init must set sContext before any of these paths can show a
 * toast.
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
import com.ralvinor.glance.comparator.PostureDataComparator;
import com.ralvinor.glance.data.PostureDataSQLiteHelper;
import com.ralvinor.glance.model.PostureData;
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

public class PostureLogDataManager {

    /**
     * Message codes for MyHandler. The two report methods choose SUCCESS when ret is 0 and FAIL
     * for any other value, so these four values must stay distinct.
     */
    private static final int MSG_GET_POSTURE_LOG_DATA_SUCCESS = 1000;
    private static final int MSG_GET_POSTURE_LOG_DATA_FAIL = 1001;
    private static final int MSG_ACK_GET_POSTURE_LOG_DATA_SUCCESS = 1002;
    private static final int MSG_ACK_GET_POSTURE_LOG_DATA_FAIL = 1003;


    /**
     * Created when the class loads. The no-argument Handler constructor binds to the Looper of the
     * thread that first loads this class, so handleMessage runs on that thread and can safely show
     * toasts there.
     */
    private static final MyHandler mHandler = new MyHandler();
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_POSTURE_LOG_DATA_SUCCESS:
                    AppLog.d("Get Sleep Log Data GLANCE_APP_BLE_PROTOCOL_ERROR_NONE");
                    break;
                case MSG_GET_POSTURE_LOG_DATA_FAIL:
                    // The code sent by the report method, read back from the bundle under the key
                    // "ret".
                    int ret = msg.getData().getInt("ret");
                    AppLog.e("ERROR sleep log data fail with code " + ret);
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sleep) + " " + ret, Toast.LENGTH_SHORT).show();

                    SportLogDataManager.endGetLogData();

                    break;
                case MSG_ACK_GET_POSTURE_LOG_DATA_SUCCESS:
                    AppLog.d("No Error for calling ack Get Sleep Log Data");
                    // Arms the five-second wait for the band's ack reply.
                    // onReceivePostureLogDataGetAck cancels it; if no reply arrives, onFinish ends
                    // the sync with a toast.
                    sGetPostureDataFromDeviceTimeoutTimer.start();
                    break;
                case MSG_ACK_GET_POSTURE_LOG_DATA_FAIL:
                    int ret2 = msg.getData().getInt("ret");
                    AppLog.d("Error for calling ack Get Sleep Log Data:" + ret2);
                    // A code of 10 still ends the sync, but shows no toast.
                    if (ret2 != 10) {
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_sleep) + " " + ret2, Toast.LENGTH_SHORT).show();
                    }
                    SportLogDataManager.endGetLogData();

                    break;
            }
        }
    }


    /**
     * Takes one PostureLogData, writes each inner list as its own session, and returns whether the
     * outer list had any entries. That result decides in post whether the band is acked.
     */
    private static class AsyncInsertPostureData extends CustomAsyncTaskWithoutActivity<GlanceStatus.PostureLogData, Void, Boolean> {

        @Override
        protected Boolean work(GlanceStatus.PostureLogData... params) {
            try {
                // With no argument the task cancels itself and reports no data.
                if (params == null || params.length <= 0) {
                    this.cancel(true);
                    return false;
                } else {
                    AppLog.d("Device Response: Get Posture Log Data: Success");

                    ArrayList<ArrayList<GlanceStatus.PostureData>> tempPostureWalk2DArrayList = params[0].getPostureData2DArray();
                    AppLog.d("Device Response: Get Posture Log Data PostureWalk2DataArrayList.size():" + tempPostureWalk2DArrayList.size());

                    long startTime = 0;
                    long endTime = 0;
                    if (tempPostureWalk2DArrayList.size() != 0) {
                        try {
                            AppLog.d("Sync data from device.. adding data to PostureTable");
                            long starttime = System.currentTimeMillis();
                            // Session ids continue from the last stored one. For example, if the
                            // last id is 7 and three lists arrive, they are stored as sessions 8,
                            // 9 and 10. An empty inner list also uses up an id.
                            int lastSessionId = GlanceApp.get().getPostureDbHelper().getLastSessionIndex();
                            for (int ii = 0; ii < tempPostureWalk2DArrayList.size(); ii++) {
                                // The start time is taken only from the first element of the first
                                // list. If that list is null or empty, startTime stays 0.
                                if (ii == 0) {
                                    if (tempPostureWalk2DArrayList.get(ii) != null && tempPostureWalk2DArrayList.get(ii).size() > 0 && tempPostureWalk2DArrayList.get(ii).get(0) != null) {
                                        startTime = (tempPostureWalk2DArrayList.get(ii).get(0).getLogStartUTCTime());
                                    }
                                }
                                if (tempPostureWalk2DArrayList.get(ii) != null && tempPostureWalk2DArrayList.get(ii).size() > 0) {
                                    // Overwritten on each non-empty list, so endTime ends up as
                                    // the start time of the last element in the last non-empty
                                    // list.
                                    endTime = (tempPostureWalk2DArrayList.get(ii).get(tempPostureWalk2DArrayList.get(ii).size() - 1).getLogStartUTCTime());
                                }
                                GlanceApp.get().getPostureDbHelper().insertPostureDataOld(tempPostureWalk2DArrayList.get(ii), ++lastSessionId, false);

                            }
                            AppLog.d("Sync data from device.. finish adding data to PostureTable, time consumed: " + (System.currentTimeMillis() - starttime));
                        } catch (DBNotAvailableException e) {
                            AppLog.e("Sync data from device.. error:" + e.toString());
                            e.printStackTrace();
                            this.cancel(true);
                            return false;
                        }
                    }
                    boolean haveData = false;
                    // True whenever the outer list has entries, even if every inner list is empty.
                    // The saved times then stay 0.
                    if (tempPostureWalk2DArrayList.size() > 0) {
                        // The sync time, start time and end time are stored per device MAC.
                        // getLastSyncInfo reads them back.
                        if (AppPref.getLastMac() != null) {
                            AppPref.setLastPostureSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                            AppPref.setLastPostureStartTime(AppPref.getLastMac(), startTime);
                            AppPref.setLastPostureEndTime(AppPref.getLastMac(), endTime);
                        }
                        haveData = true;
                    } else {
                        haveData = false;
                    }
                    return haveData;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Reached only after an IllegalStateException; nothing is acked, so the band keeps its log
            return false;
        }

        @Override
        protected void post(Boolean isListHaveData) {


            // The ack or end step runs only while the BLE service is ready and connected.
            // Otherwise this method only logs.
            if (BleManager.isServiceReady() && BleManager.getConnected()) {
                AppPref.setLastSyncTime(AppPref.getLastMac(), System.currentTimeMillis());

                // The ack goes to the band only when data was stored. An empty log ends the sync
                // right away.
                if (isListHaveData) {
                    AppLog.d("ackGetPostureLogData");

                    BleManager.ackGetPostureLogData();
                } else {
                    AppLog.e("Posture log empty, no ack needed");
                    SportLogDataManager.endGetLogData();
                }
                AppLog.d("AsyncInsertPostureData onPostExecute end");
            } else {
                AppLog.e("Error, sService is null or not connected in post execute of async insert sleep data");
            }



        }
    }

    private static final int TIMEOUT_ACK_GET_POSTURE_SUCCESS_RESPONSE_TIME = 5 * 1000;

    /**
     * The interval equals the full duration, so onTick does no work and only onFinish matters. The
     * timer is started and cancelled from several paths and is shared across syncs.
     */
    public static CountDownTimer sGetPostureDataFromDeviceTimeoutTimer = new CountDownTimer(TIMEOUT_ACK_GET_POSTURE_SUCCESS_RESPONSE_TIME, TIMEOUT_ACK_GET_POSTURE_SUCCESS_RESPONSE_TIME) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            AppLog.e("Ack Get Posture Data timeout");
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_posture_timeout), Toast.LENGTH_SHORT).show();
            SportLogDataManager.endGetLogData();
        }
    };


    /**
     * Used for every toast in this class. It stays null until init is called.
     */
    public static Context sContext;
    public static void init(Context context) {
        sContext = context;

        sContext = context;
    }
    
    /**
     * A null list becomes a new empty list. Otherwise the list is sorted in place with
     * PostureDataComparator(true) and the same list is returned.
     */
    public static ArrayList<PostureData> getSortedDataPosture(ArrayList<PostureData> postureList) {
        if (postureList == null) {
            postureList = new ArrayList<PostureData>();
        } else {
            Collections.sort(postureList, new PostureDataComparator(true));
        }
        return postureList;
    }

    public static ArrayList<PostureData> getPostureList(String macAddress) throws DBNotAvailableException {
        PostureDataSQLiteHelper db = GlanceApp.get().getPostureDbHelper();
        ArrayList<PostureData> postureList = db.getPostureData(macAddress);
        return getSortedDataPosture(postureList);
    }
    
    /**
     * Builds the query range from calTargetTime. In month mode only the day changes, so the time
     * of day is kept: a target of 15 March 14:30 gives 1 March 14:30 to 31 March 14:30. In week
     * mode TimeHelper sets both ends. The database helper returns the counts.
     */
    public static int[] getPostureSessionCount(String macAddress, Calendar calTargetTime, boolean showMonthData) throws DBNotAvailableException {

        Calendar calDateStart = Calendar.getInstance();
        Calendar calDateEnd = Calendar.getInstance();
        calDateStart.setTimeInMillis(calTargetTime.getTimeInMillis());
        calDateEnd.setTimeInMillis(calTargetTime.getTimeInMillis());
        if (showMonthData) {
            calDateStart.set(Calendar.DATE, calDateStart.getActualMinimum(Calendar.DAY_OF_MONTH));
            calDateEnd.set(Calendar.DATE, calDateStart.getActualMaximum(Calendar.DAY_OF_MONTH));

        } else {
            calDateStart.setTimeInMillis(TimeHelper.getStartOfWeek(calDateStart.getTimeInMillis()));
            calDateEnd.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(calDateEnd.getTimeInMillis()));

        }
        long startTime = calDateStart.getTimeInMillis();
        long endTime = calDateEnd.getTimeInMillis();

        PostureDataSQLiteHelper db = GlanceApp.get().getPostureDbHelper();
        int[] datas = db.getPostureSessionCount(macAddress, startTime, endTime);

        return datas;
    }


    /**
     * Appends one line per record to file, keeping any existing content. Each line starts with a
     * newline, then holds the start time, end time, 16 second counts and the session index, all
     * separated by commas. callBack gets onStart with the record count, then onUpdate after each
     * line.
     */
    public static void getLogPostureDataShareFormat(File file, CallBackHori callBack) throws IOException, DBNotAvailableException {

        ArrayList<PostureData> postureDatas = PostureLogDataManager.getPostureList(AppPref.getLastMac());

        callBack.onStart(postureDatas.size());
        for (PostureData postureData : postureDatas) {

            String value = "\n" + TimeHelper.convertUnixTimeToDefaultString(postureData.startTime) + "," + TimeHelper.convertUnixTimeToDefaultString(postureData.endTime);

            // Reads exactly 16 entries, so secondCount must hold at least 16 values.
            for (int i = 0; i != 16; i++) {
                value = value + "," + postureData.secondCount[i];
            }
            value = value + "," + postureData.sessionIndex;
            FileUtils.writeStringToFile(file, value, true);
            callBack.onUpdate();
        }

    }

    public static void getPostureLogData(String msg) {


        if (BleManager.isServiceReady() && BleManager.getConnected()) {
                AppLog.d(msg);
                // Firmware IDs that start with "CB0" skip the posture request and end the sync at
                // once. substring(0, 3) needs an ID of at least three characters.
                if (GlanceApp.deviceFirmwareID.substring(0, 3).equals("CB0")) {
                    SportLogDataManager.endGetLogData();
                } else {
                    BleManager.getPostureLogData();
                }
        } else {
            AppLog.e("Error, Blemanager sServer is null or not connected in getPostureLogData.");
        }
    }



    public static void onReceivePostureData(Intent intent) {
        // The log and the result code both come from intent extras. Both must be present and the
        // result must be ERROR_NONE before any data is stored.
        GlanceStatus.PostureLogData postureLogData = (GlanceStatus.PostureLogData) intent.getSerializableExtra("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESULT");
        GlanceStatus.ErrorResponse rslt = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

        if (postureLogData == null || rslt != GlanceStatus.ErrorResponse.ERROR_NONE) {
            SportLogDataManager.endGetLogData();

            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_posture), Toast.LENGTH_SHORT).show();
            AppLog.e("Device Response: Get Posture Log Data: Fail");
        } else {
            // Runs on the thread pool so the database writes stay off the calling thread. post
            // then sends the ack or ends the sync.
            new AsyncInsertPostureData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GlanceStatus.PostureLogData[]{postureLogData});
        }

    }

    /**
     * Handles the band's reply to the ack. Success and failure both cancel the timeout and end the
     * sync; failure also shows the result in a toast.
     */
    public static void onReceivePostureLogDataGetAck(Intent intent) {
        GlanceStatus.ErrorResponse rslt = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT");

        if (rslt == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Device Response: Set Ack Get Posture Log Data: Success");

        } else {
            AppLog.e("Device Response: Set Ack Get Posture Log Data: Fail:" + rslt);

            Toast.makeText(sContext, sContext.getString(R.string.toast_error_ack_get_posture) + rslt, Toast.LENGTH_SHORT).show();
        }
        sGetPostureDataFromDeviceTimeoutTimer.cancel();
        SportLogDataManager.endGetLogData();
    }


    /**
     * Only ret decides success here; the success flag is ignored. The message goes through
     * mHandler, so the reaction runs on the handler's thread instead of the caller's.
     */
    public static void onGetPostureLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_GET_POSTURE_LOG_DATA_SUCCESS;
        } else {
            msg.what = MSG_GET_POSTURE_LOG_DATA_FAIL;
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * As above, a ret of 0 leads to MSG_ACK_GET_POSTURE_LOG_DATA_SUCCESS, which starts the ack
     * timeout timer.
     */
    public static void onAckGetPostureLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_ACK_GET_POSTURE_LOG_DATA_SUCCESS;
            msg.setData(bundle);
        } else {
            msg.what = MSG_ACK_GET_POSTURE_LOG_DATA_FAIL;
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Returns 0 when the helper is null or the database is unavailable, so callers cannot tell
     * that case apart from a stored time of 0.
     */
    public static long getLatestRecordEndTimeByTime(long time) {
        try {
            PostureDataSQLiteHelper db = GlanceApp.get().getPostureDbHelper();
            if (db != null)
                return db.getLatestRecordEndTimeByTime(AppPref.getLastMac(), time);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Delegates to getNewestRecordEndTimeByTime for the last MAC, and returns 0 when the helper is
     * null or the database is unavailable.
     */
    public static long getEarliestRecordEndTimeByTime(long time) {
        try {
            PostureDataSQLiteHelper db = GlanceApp.get().getPostureDbHelper();
            if (db != null)
                return db.getNewestRecordEndTimeByTime(AppPref.getLastMac(), time);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static CountDownTimer sAutoSyncTimer;

    /**
     * Returns the last posture sync time, the log start time and the log end time, in that order.
     * All three are 0 when no MAC has been stored.
     */
    public static long[] getLastSyncInfo() {
        long[] ret = new long[3];

        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;
        if (AppPref.getLastMac() != null) {
            ret[0] = AppPref.getLastPostureSyncTime(AppPref.getLastMac());
            ret[1] = AppPref.getLastPostureStartTime(AppPref.getLastMac());
            ret[2] = AppPref.getLastPostureEndTime(AppPref.getLastMac());
        }

        return ret;
    }
}
