/*
 * Pulls activity logs from a connected band over BLE and serves the stored activity records to
 * screens and charts. startGetLogData checks sync spacing and connection state, marks a sync as
 * running and asks BleManager for log data. onReceiveLogDataResponse stores walk, run, summary and
 * rest records on a background task, then either acks the device or moves straight on to the sleep
 * log. Send results for the request and the ack pass through a static Handler: a successful ack
 * send arms a five-second timeout, and a good device ack or that timeout hands control to
 * SleepLogDataManager, while a failed request or failed device ack ends the sync in endGetLogData,
 * which re-arms the auto-sync timer stored in SleepLogDataManager.sAutoSyncTimer. The remaining
 * methods query SportDataSQLiteHelper by type, MAC and time range, merge records that share a
 * start and end time, and build hourly or daily calorie bars; init must run first because toasts,
 * labels and the timeout read the shared static context.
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
import com.ralvinor.glance.activity.LandingActivity;
import com.ralvinor.glance.comparator.SleepDataComparator;
import com.ralvinor.glance.comparator.SportDataAllTypeComparator;
import com.ralvinor.glance.comparator.SportDataComparator;
import com.ralvinor.glance.data.SportDataSQLiteHelper;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.fragment.dashboard.DashBoardActivityFragment;
import com.ralvinor.glance.fragment.history.HistoryFrameRevampFragment;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.model.SportDataAllType;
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
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class SportLogDataManager {
    /**
     * Stored records keep their type as an ordinal of this enum (WALK=0, RUN=1, CYCLE=2, REST=3,
     * SUMMARY=4) and getSportDataAllTypeList indexes values() with it, so reordering or inserting
     * constants changes how existing rows are read.
     */
    public enum DATA_TYPE {WALK, RUN, CYCLE, REST, SUMMARY}
    /**
     * Message codes for MyHandler; the first pair comes from onGetLogDataReportSendResult, the ack
     * pair from onAckGetLogDataReportSendResult, and the last from onDisableRSCData.
     */
    private static final int MSG_GET_LOG_DATA_SUCCESS = 1000;
    private static final int MSG_GET_LOG_DATA_FAIL = 1001;
    private static final int MSG_ACK_GET_LOG_DATA_SUCCESS = 1002;
    private static final int MSG_ACK_GET_LOG_DATA_FAIL = 1003;
    private static final int MSG_ACK_DISABLE_RSCDATA = 1004;
    /**
     * Set by init and also copied into SleepLogDataManager; every toast, string lookup, the
     * timeout message and the chart noon label read it, so those paths throw a
     * NullPointerException if init has not run.
     */
    public static Context sContext;
    /**
     * True from onStartGettingLogData until endGetLogData; while it is set, startGetLogData
     * refuses to begin another sync.
     */
    public static boolean isGettingLogData = false;
    public static boolean isInPairFragment = false;

    /**
     * These two offsets are only reset to zero here, at the end of every sync in endGetLogData.
     */
    public static long deltaHr = 0;
    public static long deltaMin = 0;
    /**
     * One tick over five seconds, so only onFinish matters: it is started when the ack send is
     * reported as successful and cancelled when the device's ack result arrives, and if it expires
     * the sync is not ended here but moves on to the sleep log with the timeout text.
     */
    public static CountDownTimer sGetDataFromDeviceTimeoutTimer = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            SleepLogDataManager.getSleepLogData(sContext.getString(R.string.toast_error_act_get_sport_timeout));
        }
    };

    /**
     * Must run before any sync or chart call; it gives both this class and SleepLogDataManager the
     * same context.
     */
    public static void init(Context c) {
        sContext = c;
        SleepLogDataManager.sContext = c;
    }

    /**
     * Created once when the class loads; the no-argument Handler constructor binds it to the
     * looper of the thread that loads the class, so the send-result callbacks below are handled on
     * that thread rather than on the BLE callback thread.
     */
    private static final MyHandler mHandler = new MyHandler();

    /**
     * Turns BLE send results into the next step of the sync sequence; the "ret" code travels in
     * the message bundle.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int ret;
            switch (msg.what) {
                // A successful request send needs no action; the actual data arrives later through
                // onReceiveLogDataResponse.
                case MSG_GET_LOG_DATA_SUCCESS:
                    break;

                // The request could not be sent, so no response will come: the user sees the code
                // and the sync is closed so isGettingLogData does not stay set.
                case MSG_GET_LOG_DATA_FAIL:
                    ret = msg.getData().getInt("ret");
                    Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sport) + " " + ret, Toast.LENGTH_SHORT).show();
                    endGetLogData();
                    break;

                // The timer only covers the wait between a sent ack and the device's reply in
                // onReceiveLogDataGetAck.
                case MSG_ACK_GET_LOG_DATA_SUCCESS:
                    sGetDataFromDeviceTimeoutTimer.start();
                    break;

                // A failed ack send does not end the sync; it still continues to the sleep log,
                // passing the error text and code along.
                case MSG_ACK_GET_LOG_DATA_FAIL:
                    ret = msg.getData().getInt("ret");
                    SleepLogDataManager.getSleepLogData(sContext.getString(R.string.toast_error_act_get_sport) + " " + ret);
                    break;

                // Reply to the RSC stop requested in startGetLogData; the code is only logged, and
                // the RSC flag is cleared whether the stop worked or not, but only if it was still
                // set. A missing code reads as -1.
                case MSG_ACK_DISABLE_RSCDATA:
                    ret = msg.getData().getInt("ret", -1);
                    if (BleManager.getGettingRSCPState()) {
                        if (ret == 0) {
                            AppLog.d("startGetLogData call to stop rsc data before get log success");
                        } else {
                            AppLog.e("startGetLogData call to stop rsc data before get log fail with code:" + ret);
                        }
                        BleManager.setGettingRSCPState(false);
                    }
                    break;
            }
        }
    }

    /**
     * Stores one device log in four stages on a thread-pool thread: walk, run, summary calories
     * and rest. The Boolean result tells post whether the device should be acked.
     */
    private static class AsyncInsertData extends CustomAsyncTaskWithoutActivity<GlanceStatus.LogData, Void, Boolean> {
        @Override
        protected Boolean work(GlanceStatus.LogData... logDatas) {
            // Earliest and latest time of newly inserted records across walk and run; 0 in a slot
            // means nothing was inserted yet.
            long[] sportTime = {0, 0};
            boolean hasData = true;
            try {
                // Walk records get calories computed before insertion; insertSportData returns the
                // earliest and latest inserted times, which seed sportTime.
                ArrayList<GlanceStatus.SportData> walkDatas = logDatas[0].getWalkData(); // walk
                ArrayList<SportData> walkSportDatas = null;
                SportDataSQLiteHelper sportDataSQLiteHelper;
                try {
                    sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
                    walkSportDatas = CaloriesManager.calculateCalories(DATA_TYPE.WALK, walkDatas);

                    // 返回 long[] { 最早新增資料時間, 最晚新增資料時間 }
                    sportTime = sportDataSQLiteHelper.insertSportData(walkSportDatas, false, true);
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    cancel(true);
                    return false;
                }


                // A DB failure in any stage returns false and skips the later stages; nothing
                // inserted by an earlier stage is undone here.
                ArrayList<GlanceStatus.SportData> runDataArrayList = logDatas[0].getRunData(); // run
                ArrayList<SportData> runSportDatas = null;
                try {
                    runSportDatas = CaloriesManager.calculateCalories(DATA_TYPE.RUN, runDataArrayList);

                    // 返回 long[] { 最早新增資料時間, 最晚新增資料時間 }
                    long[] runTime = sportDataSQLiteHelper.insertSportData(runSportDatas, false, true);
                    // Merge treats 0 as "no records": walk {1000, 5000} with run {800, 4000} gives
                    // {800, 5000}; walk {0, 0} with run {800, 4000} gives {800, 4000}.
                    if (sportTime[0] == 0) sportTime[0] = runTime[0];
                    else if (runTime[0] > 0 && runTime[0] < sportTime[0]) sportTime[0] = runTime[0];
                    if (sportTime[1] == 0) sportTime[1] = runTime[1];
                    else if (runTime[1] > 0 && runTime[1] > sportTime[1]) sportTime[1] = runTime[1];
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    cancel(true);
                    return false;
                }


                //save data into summary
                ArrayList<GlanceStatus.SportData> sumCaloriesDataArrayList = logDatas[0].getSummaryCaloriesData();
                // Summary records go in through the overload that takes the type and the raw
                // device list, without a calories pass here.
                try {
                    sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
                    sportDataSQLiteHelper.insertSportData(SportLogDataManager.DATA_TYPE.SUMMARY, sumCaloriesDataArrayList, true);
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    cancel(true);
                    return false;
                }

                //save rest calories to db
                try {
                    // Rest records are derived from the raw walk and run lists rather than read
                    // from the log, then processEmptyRestData runs for the last paired MAC after
                    // the insert.
                    sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
                    ArrayList<SportData> restDatas = CaloriesManager.calculateRestCaloriesList(walkDatas, runDataArrayList);
                    sportDataSQLiteHelper.insertSportData(restDatas, false, true);
                    sportDataSQLiteHelper.processEmptyRestData(AppPref.getLastMac());
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    cancel(true);
                    return false;
                }


                // no walk or run data from the device: nothing to ack
                if (walkDatas.size() <= 0 && runDataArrayList.size() <= 0) {
                    hasData = false;
                } else {
                    // The last-sync window shown to users is updated only when a MAC is known and
                    // at least one of the walk or run inserts reported a time.
                    if (AppPref.getLastMac() != null) {
                        if (sportTime[0] > 0 || sportTime[1] > 0) {
                            AppPref.setLastActivitySyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                            AppPref.setLastActivityStartTime(AppPref.getLastMac(), sportTime[0]);
                            AppPref.setLastActivityEndTime(AppPref.getLastMac(), sportTime[1]);
                        }
                    }
                }


            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Nothing is acked when storing failed, so the device keeps its log data.
                hasData = false;
            }
            return hasData;
        }


        /**
         * Runs after work; the device is acked only when it sent walk or run data and is still
         * connected, otherwise the flow goes directly to the sleep log with no ack.
         */
        @Override
        protected void post(Boolean hasData) {
            if (BleManager.isServiceReady() && BleManager.getConnected()) {
                if (hasData) {
                    AppLog.d("ackGetLogData");
                    BleManager.ackGetLogData();
                } else {
                    AppLog.d("Sport Log doesn't have data, no need ack");
                    SleepLogDataManager.getSleepLogData("Get Sleep Data Started");
                }

            } else {
                // When the link is gone nothing is called here, so neither the ack nor the sleep
                // log step starts from this path.
                AppLog.e("Error, sService is null or not connected in post execute of async insert data");
            }
        }
    }

    /**
     * Total activity time of one type for the MAC between TimeHelper's start and end of today, in
     * the unit getActivityTime returns; the calendar helpers below treat it as milliseconds.
     */
    public static long getActivityTimeToday(DATA_TYPE mDataType, String macAddress) throws DBNotAvailableException {

        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        long totalTime = sportDataSQLiteHelper.getActivityTime(mDataType, macAddress, TimeHelper.getStartOfToday(), TimeHelper.getEndOfToday());

        return totalTime;
    }

    /**
     * Same as above for the day that contains the given calendar.
     */
    public static long getActivityTime(DATA_TYPE mDataType, String macAddress, Calendar calendar) throws DBNotAvailableException {

        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        long totalTime = sportDataSQLiteHelper.getActivityTime(mDataType, macAddress, TimeHelper.getStartOfDay(calendar), TimeHelper.getEndOfDay(calendar));

        return totalTime;
    }

    /**
     * Same total over an explicit time range.
     */
    public static long getActivityTimeMS(DATA_TYPE mDataType, String macAddress, long start, long end) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        long totalTime = sportDataSQLiteHelper.getActivityTime(mDataType, macAddress, start, end);

        return totalTime;
    }

    /**
     * Rounds up a millisecond total that is one millisecond short of a whole minute: 10 h 46 min
     * 59.999 s is 38,819,999 ms, whose remainder by 60,000 is 59,999, so it becomes 38,820,000 ms,
     * exactly 647 minutes or 10:47. Any other remainder is left unchanged.
     */
    public static long fixMinutesProblem(long input) {
        if (input % 60000 == 59999) {     // for 10hours 46 minutes 59999ms -> 10:47
            input += 1;
        }

        return input;
    }

    /**
     * Packs today's activity total into a Calendar whose HOUR_OF_DAY and MINUTE hold the duration;
     * the date and seconds stay those of the current time.
     */
    public static Calendar getActivityTimeTodayCalendar(DATA_TYPE mDataType, String macAddress) throws DBNotAvailableException {

        long totalTime = getActivityTimeToday(mDataType, macAddress);

        long oneHour = 60 * 60 * 1000; //毫秒
        long oneMinute = 60 * 1000;//毫秒

        // Integer division already floors, so floor and round change nothing: 5,430,000 ms gives 1
        // hour, then (5,430,000 - 3,600,000) / 60,000 = 30 minutes, dropping the 30 seconds.
        // Totals of 24 hours or more overflow HOUR_OF_DAY into the next day on a lenient Calendar.
        int hour = (int) Math.round(Math.floor(totalTime / oneHour));
        long minutes = (int) Math.round(Math.floor((totalTime - hour * oneHour) / oneMinute));

        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.set(Calendar.HOUR_OF_DAY, hour);
        timeCalendar.set(Calendar.MINUTE, (int) minutes);
        return timeCalendar;
    }

    /**
     * Same conversion as getActivityTimeTodayCalendar for the day of the given calendar.
     */
    public static Calendar getActivityTimeCalendar(DATA_TYPE mDataType, String macAddress, Calendar calendar) throws DBNotAvailableException {

        long totalTime = getActivityTime(mDataType, macAddress, calendar);

        long oneHour = 60 * 60 * 1000; //毫秒
        long oneMinute = 60 * 1000;//毫秒

        int hour = (int) Math.round(Math.floor(totalTime / oneHour));
        long minutes = (int) Math.round(Math.floor((totalTime - hour * oneHour) / oneMinute));

        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.set(Calendar.HOUR_OF_DAY, hour);
        timeCalendar.set(Calendar.MINUTE, (int) minutes);

        return timeCalendar;
    }

    /**
     * Whole minutes, truncated by the long division before rounding: 119,999 ms gives 1.
     * Math.round resolves to its float overload here, which is why the result is an int.
     */
    public static int getActivityTimeMinutes(DATA_TYPE mDataType, String macAddress, long start, long end) throws DBNotAvailableException {
        long totalTime = getActivityTimeMS(mDataType, macAddress, start, end);

        long oneMinute = 60 * 1000;//毫秒

        return Math.round(totalTime / oneMinute);
    }

    /**
     * The three getLocalSportDataList variants return raw rows of one type, neither grouped nor
     * sorted here.
     */
    public static ArrayList<SportData> getLocalSportDataListToday(DATA_TYPE type, String macAddress) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSportData(type, macAddress, TimeHelper.getStartOfToday(), TimeHelper.getEndOfToday());
    }

    public static ArrayList<SportData> getLocalSportDataList(DATA_TYPE type, String macAddress, Calendar calendar) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSportData(type, macAddress, TimeHelper.getStartOfDay(calendar), TimeHelper.getEndOfDay(calendar));
    }

    /**
     * Explicit-range variant; the bounds go straight to the helper.
     */
    public static ArrayList<SportData> getLocalSportDataList(DATA_TYPE type, String macAddress,
                                                             long startTime, long endTime) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSportData(type, macAddress, startTime, endTime);
    }


    /**
     * Linear scan that returns true at the first record whose end time equals endTime and false
     * for an empty list.
     */
    private static boolean isRecordExist(ArrayList<SportData> sportDatas, long endTime) {
        boolean isFound = false;
        for (int ii = 0; ii < sportDatas.size(); ii++) {
            if (sportDatas.get(ii).endTime == endTime) {
                isFound = true;
                return isFound;
            }
        }
        return isFound;
    }

    /**
     * Per-day sums of one type from the helper; getSimpleBarChartData uses these for week and
     * month bars.
     */
    public static ArrayList<SportData> getSumSportDataGroupByDay(DATA_TYPE type, String macAddress,
                                                                 long startDay, long endDay) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSumSportDataGroupByDay(type, macAddress, startDay, endDay);
    }

    /**
     * Per-hour sums of one type; used for the day bar chart.
     */
    public static ArrayList<SportData> getSumSportDataGroupByHour(DATA_TYPE type, String macAddress,
                                                                  long startDay, long endDay) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSumSportDataGroupByHour(type, macAddress, startDay, endDay);
    }


    /**
     * All types for today, then merged by identical start and end time so counts of different
     * types in the same slot add up, then sorted.
     */
    public static ArrayList<SportData> getLocalAllDataCountListToday(String macAddress) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getAllSportDatas(macAddress, TimeHelper.getStartOfToday(), TimeHelper.getEndOfToday());
        ArrayList<SportData> sortedList = getSortedData(datas);
        // getSortedData returns a new list, so clearing the query result here leaves the returned
        // list intact, although both hold the same record objects.
        datas.clear();
        return sortedList;

    }

    public static ArrayList<SportData> getLocalAllDataCountList(String macAddress, long startTime, long endTime) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getAllSportDatas(macAddress, startTime, endTime);
        ArrayList<SportData> sortedlist = getSortedData(datas);
        datas.clear();
        return sortedlist;
    }

    public static ArrayList<SportData> getLocalAllDataCountList(String macAddress, Calendar calendar) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getAllSportDatas(macAddress, TimeHelper.getStartOfDay(calendar), TimeHelper.getEndOfDay(calendar));
        ArrayList<SportData> sortedData = getSortedData(datas);
        datas.clear();
        return sortedData;
    }

    /**
     * Same merge and sort as above but for a single type, so the merge only joins rows of that
     * type that share a slot.
     */
    public static ArrayList<SportData> getLocalCountListToday(DATA_TYPE type, String macAddress) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getSportData(type, macAddress, TimeHelper.getStartOfToday(), TimeHelper.getEndOfToday());
        ArrayList<SportData> sortedList = getSortedData(datas);
        datas.clear();
        return sortedList;

    }

    public static ArrayList<SportData> getLocalCountList(DATA_TYPE type, String macAddress, long startTime, long endTime)
            throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getSportData(type, macAddress, startTime, endTime);
        ArrayList<SportData> sortedList = getSortedData(datas);
        datas.clear();
        return sortedList;
    }

    public static ArrayList<SportData> getLocalCountList(DATA_TYPE type, String macAddress, Calendar calendar) throws DBNotAvailableException {

        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getSportData(type, macAddress, TimeHelper.getStartOfDay(calendar), TimeHelper.getEndOfDay(calendar));
        ArrayList<SportData> sortedData = getSortedData(datas);
        datas.clear();
        return sortedData;
    }

    //裝入3種資料，並且以時間區分開，以型態放入
    public static ArrayList<SportDataAllType> getSportDataAllTypeList(String macAddress) throws DBNotAvailableException {

        // Every record for the MAC, with no time limit, is folded into one SportDataAllType per
        // start-end pair.
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getAllSportDatas(macAddress);


        // Key is "start-end"; e.g. a walk row and a run row both spanning the same hour end up in
        // one object with walkCount and runCount set.
        HashMap<String, SportDataAllType> mapData = new HashMap<>();
        for (SportData sportData : datas) {
            SportDataAllType tempData = new SportDataAllType();
            if (mapData.containsKey(sportData.startTime + "-" + sportData.endTime)) { // key exist
                tempData = mapData.get(sportData.startTime + "-" + sportData.endTime);
            } else {
                tempData.startTime = sportData.startTime;
                tempData.endTime = sportData.endTime;
            }

            // A stored type outside 0..4 throws ArrayIndexOutOfBoundsException here.
            switch (DATA_TYPE.values()[sportData.type]) {
                case WALK:
                    tempData.walkCount = sportData.count;
                    tempData.walkDuration = sportData.duration;
                    tempData.walkCalories = sportData.calories;
                    break;

                case RUN:
                    tempData.runCount = sportData.count;
                    tempData.runDuration = sportData.duration;
                    tempData.runCalories = sportData.calories;
                    break;

                case CYCLE:
                    tempData.cycleCount = sportData.count;
                    tempData.cycleDuration = sportData.duration;
                    tempData.cycleCalories = sportData.calories;
                    break;

                case REST:
                    tempData.restDuration = sportData.duration;
                    tempData.restCalories = sportData.calories;
                    break;
                // SUMMARY only supplies distance and a fallback rest calorie value: a REST row for
                // the same slot overwrites restCalories whichever comes first, and the summary
                // value is kept only when no REST row exists.
                case SUMMARY:
                    tempData.totalDistance = sportData.distance;
                    if (tempData.restCalories == 0)
                        tempData.restCalories = sportData.calories;
                    break;
            }

            mapData.put(sportData.startTime + "-" + sportData.endTime, tempData);
        }

        ArrayList<SportDataAllType> finalSportDatas = new ArrayList<SportDataAllType>();


        for (Map.Entry<String, SportDataAllType> dataEntry : mapData.entrySet()) {
            finalSportDatas.add(dataEntry.getValue());
        }

        // HashMap order is arbitrary, so the list is sorted before returning; this overload passes
        // false to the comparator and the ranged one passes true.
        Collections.sort(finalSportDatas, new SportDataAllTypeComparator(false));
        mapData.clear();
        datas.clear();
        return finalSportDatas;
    }


    /**
     * Ranged variant that only copies counts and durations of walk, run and cycle; REST and
     * SUMMARY rows create an entry for their slot but fill nothing beyond its times.
     */
    public static ArrayList<SportDataAllType> getSportDataAllTypeList(String macAddress, long startTime, long endTime) throws DBNotAvailableException {
        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        ArrayList<SportData> datas = sportDataSQLiteHelper.getAllSportDatas(macAddress, startTime, endTime);


        HashMap<String, SportDataAllType> mapData = new HashMap<>();
        for (SportData sportData : datas) {
            SportDataAllType tempData = new SportDataAllType();
            if (mapData.containsKey(sportData.startTime + "-" + sportData.endTime)) { // key exist
                tempData = mapData.get(sportData.startTime + "-" + sportData.endTime);
            } else {
                tempData.startTime = sportData.startTime;
                tempData.endTime = sportData.endTime;
            }

            switch (DATA_TYPE.values()[sportData.type]) {
                case WALK:
                    tempData.walkCount = sportData.count;
                    tempData.walkDuration = sportData.duration;
                    break;

                case RUN:
                    tempData.runCount = sportData.count;
                    tempData.runDuration = sportData.duration;
                    break;

                case CYCLE:
                    tempData.cycleCount = sportData.count;
                    tempData.cycleDuration = sportData.duration;
                    break;
            }

            mapData.put(sportData.startTime + "-" + sportData.endTime, tempData);
        }

        ArrayList<SportDataAllType> finalSportDatas = new ArrayList<SportDataAllType>();


        for (Map.Entry<String, SportDataAllType> dataEntry : mapData.entrySet()) {
            finalSportDatas.add(dataEntry.getValue());
        }

        // Comparator flag differs from the unranged overload, so the two lists come back in
        // different orders.
        Collections.sort(finalSportDatas, new SportDataAllTypeComparator(true));
        datas.clear();
        mapData.clear();
        return finalSportDatas;

    }

    /**
     * Keeps records lying strictly between today's midnight and tomorrow's midnight as given by
     * TimeHelper.convertCalendarToUnix; milliseconds are not reset, and a record starting exactly
     * at the lower bound is excluded because both comparisons are strict.
     */
    public static ArrayList<SportData> sortOutDataForToday(ArrayList<SportData> datas) {
        ArrayList<SportData> sportDatas = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long startTime = TimeHelper.convertCalendarToUnix(cal);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // Calendar is lenient by default, so on the 31st adding one day rolls to the 1st of the
        // next month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);

        long endTime = TimeHelper.convertCalendarToUnix(cal);

        for (SportData data : datas) {
            if (data.startTime > startTime && data.endTime < endTime) {
                sportDatas.add(data);
            }
        }

        return sportDatas;

    }

    /**
     * Merges records with the same start and end time by adding later counts into the first record
     * seen, which mutates that input object; other fields of the later duplicates are discarded.
     * Two 10:00-11:00 records with counts 300 and 50 become one record with 350.
     */
    public static ArrayList<SportData> groupDataByTime(ArrayList<SportData> sportDatas) {
        HashMap<String, SportData> mapData = new HashMap<>();
        for (SportData sportData : sportDatas) {
            if (mapData.containsKey(sportData.startTime + "-" + sportData.endTime)) { // key exist
                SportData tempData = mapData.get(sportData.startTime + "-" + sportData.endTime);
                tempData.count += sportData.count;
                mapData.put(sportData.startTime + "-" + sportData.endTime, tempData);
            } else {
                mapData.put(sportData.startTime + "-" + sportData.endTime, sportData);
            }
        }

        ArrayList<SportData> finalSportDatas = new ArrayList<SportData>();


        // Output follows HashMap iteration order, so callers sort afterwards.
        for (Map.Entry<String, SportData> dataEntry : mapData.entrySet()) {
            finalSportDatas.add(dataEntry.getValue());
        }
        mapData.clear();
        return finalSportDatas;

    }

    /**
     * Returns a new grouped and sorted list; a null input gives an empty list.
     */
    public static ArrayList<SportData> getSortedData(ArrayList<SportData> datas) {
        if (datas == null) return new ArrayList<>();
        datas = groupDataByTime(datas);
        Collections.sort(datas, new SportDataComparator(true));
        return datas;
    }

    /**
     * Sorts in place and returns the same list, so a caller must not clear its input afterwards as
     * the grouping callers do.
     */
    public static ArrayList<SportData> getSortedDataWithoutGrouping(ArrayList<SportData> datas) {
        if (datas == null) return new ArrayList<>();
        Collections.sort(datas, new SportDataComparator(true));
        return datas;
    }

    /**
     * Sleep counterpart, also sorting in place.
     */
    public static ArrayList<SleepData> getSortedDataSleep(ArrayList<SleepData> datas) {
        if (datas == null) return new ArrayList<>();
        Collections.sort(datas, new SleepDataComparator(true));
        return datas;
    }

    /**
     * Sorting before grouping decides which duplicate becomes the holder of the summed count,
     * since groupDataByTime keeps the first one it meets; sorting again is needed because grouping
     * loses order.
     */
    public static ArrayList<SportData> getTodaySortedData(ArrayList<SportData> datas) {
        if (datas == null) return new ArrayList<>();
        ArrayList<SportData> sportDatas = sortOutDataForToday(datas);
        Collections.sort(sportDatas, new SportDataComparator(true));
        sportDatas = groupDataByTime(sportDatas);
        Collections.sort(sportDatas, new SportDataComparator(true));
        return sportDatas;
    }

    /**
     * Returns 0 when a log request was sent and -1 when skipped. isIgnoreTime with
     * secondShortestSyncTime 0, as the auto-sync timer passes, disables the time guard entirely.
     */
    public static int startGetLogData(boolean isIgnoreTime, long secondShortestSyncTime) {
        if (ProfileManager.isInRegistrationFlow()) {
            AppLog.d("not Getting Log Data because is in registration flow");
            return -1;
        }


        // Time rule with d = now - last sync: without isIgnoreTime any d up to 10 minutes skips,
        // including negative d; with isIgnoreTime it skips only when 0 <= d <=
        // secondShortestSyncTime and d <= 10 minutes. E.g. d = 30 s with a 60 s window skips, d =
        // 5 min proceeds. Any sync in progress, missing service, lost link, developer stop or
        // database migration also skips.
        long lastSyncTime = AppPref.getLastSyncTime(AppPref.getLastMac());
        long currentTime = System.currentTimeMillis();
        // Server profile sync starts on every call, whether or not the device is queried.
        ProfileManager.syncServerDataInAsyncTask();

        // skip when synced within the last 10 minutes (unless ignoring time outside the second window) or when not ready
        if ((currentTime - lastSyncTime <= 10 * 60 * 1000 &&
                (!isIgnoreTime ||
                        (secondShortestSyncTime != 0 &&
                                ((currentTime - lastSyncTime) <= secondShortestSyncTime &&
                                        ((currentTime - lastSyncTime) >= 0)))))
                || isGettingLogData || !BleManager.isServiceReady()
                || !BleManager.getConnected() || BleManager.getStopSyncByDev() || LandingActivity.sIsMigratingDatabase) {

            AppLog.d("not Getting Log Data");


            // Only a skip within 10 minutes of the last sync, or a developer stop, re-arms the
            // auto-sync timer here; a skip for another reason leaves the timer as it is.
            if (currentTime - lastSyncTime < 10 * 60 * 1000) {
                AppLog.d("because too close to last sync time, rebuild timer to next sync time");
                SportLogDataManager.rebuildAutoSyncTimer();
            }
            if (isIgnoreTime && (currentTime - lastSyncTime) < secondShortestSyncTime) {
                AppLog.d("because too close to " + secondShortestSyncTime / 1000 + "sec before last sync time ");
            }
            if (isGettingLogData) {
                AppLog.d("because is getting log data already");
            }
            if (!BleManager.isServiceReady()) {
                AppLog.d("because ble service is null");
            }
            if (!BleManager.getConnected()) {
                AppLog.d("because not connected device");
            }

            // Setting the last sync time to now before rebuilding makes the next delay about 10
            // minutes, so rebuildAutoSyncTimer cannot call back into this method immediately.
            if (BleManager.getStopSyncByDev()) {
                AppLog.d("Skip Sync because App is in DEV Page, rebuild timer to next sync time");
                AppPref.setLastSyncTime(AppPref.getLastMac(), System.currentTimeMillis());
                SportLogDataManager.rebuildAutoSyncTimer();

            }
            // Even when skipped, goal, RSC action and battery level are still requested from the
            // device.
            ProfileManager.getGoalFromProfile();
            PairDeviceManager.getRscAction();
            BatteryManager.requestBatteryLevel();
            return -1;
        } else {
            AppLog.d("Start Getting Log Data");

            // Marks the sync as running first so a second call made before the response arrives is
            // refused.
            onStartGettingLogData();


            // The periodic timer is cancelled during the sync; endGetLogData builds a new one when
            // it finishes without disconnecting.
            if (SleepLogDataManager.sAutoSyncTimer != null)
                SleepLogDataManager.sAutoSyncTimer.cancel();

            // RSC streaming is stopped before the log request; the reply arrives in
            // onDisableRSCData and clears the flag in MyHandler.
            if (BleManager.getGettingRSCPState()) {
                AppLog.d("Need to stop get rsc data before get log data");
                BleManager.enableRSCData(false);
            }
            BleManager.getLOGData();
            return 0;
        }
    }

    /**
     * Device's answer to the ack sent in AsyncInsertData.post: on success the timeout is cancelled
     * and the sleep log is fetched next; on failure the sync ends.
     */
    public static void onReceiveLogDataGetAck(Intent intent) {
        AppLog.d("Get Ack Log Data");
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra(
                "com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT");

        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Set Ack Get Log Data: Success");
            sGetDataFromDeviceTimeoutTimer.cancel();

            if (BleManager.isServiceReady()) {
                SleepLogDataManager.getSleepLogData("Get Sleep Data Started");
            } else {
                AppLog.e("Error BleManager sService is null");
            }
        } else {
            // Cancelling before endGetLogData keeps the timeout from later starting a sleep log
            // fetch for a sync that is already over.
            sGetDataFromDeviceTimeoutTimer.cancel();
            endGetLogData();
            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sport) + " " + success, Toast.LENGTH_SHORT).show();
            AppLog.d("Set Ack Get Log Data: Fail");
        }
    }

    /**
     * Disables the manual sync control and notifies sync listeners; endGetLogData does the
     * reverse.
     */
    private static void onStartGettingLogData() {
        isGettingLogData = true;
        PairFragment.enableSyncNow(false);
        GlanceApp.triggerAllOnSyncStarted();
    }

    /**
     * Entry point for the device's log payload; both the data and an ERROR_NONE result are
     * required before anything is stored.
     */
    public static void onReceiveLogDataResponse(Intent intent) {
        GlanceStatus.LogData logData = (GlanceStatus.LogData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA");
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra(
                "com.ralvinor.bleframework.EXTRA_GET_RESULT");
        AppLog.d("log Data:" + logData + " and is success? " + success.ordinal());


        if (logData != null && success == GlanceStatus.ErrorResponse.ERROR_NONE) {

            AppLog.d("Device Response: Get Log Data: Success");


            // Runs on the shared thread pool so the insert does not wait behind other serial
            // AsyncTasks.
            new AsyncInsertData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logData);
        } else {
            // A bad or empty response ends the sync right away and shows the result code.
            endGetLogData();

            Toast.makeText(sContext, sContext.getString(R.string.toast_error_get_sport) + " " + success, Toast.LENGTH_SHORT).show();
            AppLog.d("Device Response: Get Log Data: Fail");
        }
    }


    /**
     * Sum of walk, run and cycle counts for today on the last paired device; rest and summary rows
     * are not counted.
     */
    public static int getTotalCountTodayAllType() throws DBNotAvailableException {
        ArrayList<SportData> dataWalks = getLocalSportDataListToday(DATA_TYPE.WALK, AppPref.getLastMac());
        ArrayList<SportData> dataRuns = getLocalSportDataListToday(DATA_TYPE.RUN, AppPref.getLastMac());
        ArrayList<SportData> dataCycles = getLocalSportDataListToday(DATA_TYPE.CYCLE, AppPref.getLastMac());

        return (sumAllCount(dataWalks) + sumAllCount(dataRuns) + sumAllCount(dataCycles));
    }

    /**
     * Same sum for the day of the given calendar.
     */
    public static int getTotalCountAllType(Calendar calendar) throws DBNotAvailableException {
        ArrayList<SportData> dataWalks = getLocalSportDataList(DATA_TYPE.WALK, AppPref.getLastMac(), calendar);
        ArrayList<SportData> dataRuns = getLocalSportDataList(DATA_TYPE.RUN, AppPref.getLastMac(), calendar);
        ArrayList<SportData> dataCycles = getLocalSportDataList(DATA_TYPE.CYCLE, AppPref.getLastMac(), calendar);

        return (sumAllCount(dataWalks) + sumAllCount(dataRuns) + sumAllCount(dataCycles));
    }

    /**
     * The getTotalCount family always uses the last paired MAC.
     */
    public static int getTotalCountToday(DATA_TYPE type) throws DBNotAvailableException {
        ArrayList<SportData> datas = getLocalSportDataListToday(type, AppPref.getLastMac());
        return sumAllCount(datas);
    }

    public static int getTotalCount(DATA_TYPE type, Calendar calendar) throws DBNotAvailableException {
        ArrayList<SportData> datas = getLocalSportDataList(type, AppPref.getLastMac(), calendar);
        return sumAllCount(datas);
    }

    public static int getTotalCount(DATA_TYPE type, long startTime, long endTime) throws DBNotAvailableException {
        ArrayList<SportData> datas = getLocalSportDataList(type, AppPref.getLastMac(), startTime, endTime);
        return sumAllCount(datas);
    }

    /**
     * Plain sum of count; an empty list gives 0.
     */
    public static int sumAllCount(ArrayList<SportData> datas) {
        int totalCount = 0;
        for (SportData data : datas) {
            totalCount += data.count;
        }
        return totalCount;
    }


    // write file
    public static void getLogDataShareFormat(File file, CallBackHori cb) throws IOException, DBNotAvailableException {
        // Each line is appended to the file as it is built, so a failure partway leaves the
        // earlier lines written.
        String strResult = "";
        //get All Data
        ArrayList<SportDataAllType> sportDataAllTypes = getSportDataAllTypeList(AppPref.getLastMac());

        // The callback gets the row count first and one onUpdate per row, letting a caller show
        // progress.
        cb.onStart(sportDataAllTypes.size());
        //write into file
        for (SportDataAllType sportDataAllType : sportDataAllTypes) {

            // Columns: start, end, walk duration, count, calories, run duration, count, calories,
            // rest duration, rest calories, total distance; each row begins with a newline and no
            // header is written here.
            strResult = "\n" + TimeHelper.convertUnixTimeToDefaultString(sportDataAllType.startTime)
                    + "," + TimeHelper.convertUnixTimeToDefaultString(sportDataAllType.endTime)
                    + "," + sportDataAllType.walkDuration + "," + sportDataAllType.walkCount + "," + sportDataAllType.walkCalories
                    + "," + sportDataAllType.runDuration + "," + sportDataAllType.runCount + "," + sportDataAllType.runCalories
                    + "," + sportDataAllType.restDuration + "," + sportDataAllType.restCalories
                    + "," + sportDataAllType.totalDistance;
            FileUtils.writeStringToFile(file, strResult, true);
            cb.onUpdate();
        }
    }


    /**
     * Closes a sync on every path shown: clears the running flag, then either disconnects if a
     * disconnect was requested during the sync, or notifies listeners and re-arms the auto-sync
     * timer, and always starts the server upload.
     */
    public static void endGetLogData() {
        AppLog.d("EndGetLogdata start");
        deltaHr = 0;
        deltaMin = 0;
        // Listeners are asked to check for a day change after each sync.
        if (GlanceApp.sCheckDayChangeListener != null) {
            GlanceApp.sCheckDayChangeListener.onRequestCheckDay();
        }

        isGettingLogData = false;
        // The request flag is consumed here, and in that branch neither the finished notification
        // nor the timer rebuild happens.
        if (GlanceApp.pleaseDisconnectAfterSync) {
            GlanceApp.pleaseDisconnectAfterSync = false;
            BleManager.disconnect();
        } else {
            GlanceApp.triggerAllOnSyncFinished(true);
            rebuildAutoSyncTimer();
        }
        PairFragment.enableSyncNow(true);

        //Sync to Server
        SyncLogToServerManager.syncSportLogWithServerInAsyncTask();
        AppLog.d("EndGetLogData End");
    }

    /**
     * Cancels and drops the auto-sync timer so nothing starts a sync while in the background;
     * rebuildAutoSyncTimer creates a fresh one later.
     */
    public static void stopThingsWhenAppGoToBackGround() {
        if (SleepLogDataManager.sAutoSyncTimer != null) {
            SleepLogDataManager.sAutoSyncTimer.cancel();
            SleepLogDataManager.sAutoSyncTimer = null;
        }
    }

    /**
     * Schedules the next automatic sync at whichever comes first: 10 minutes after the last sync,
     * or 3 seconds past the next full hour. Skipped entirely while the database is migrating.
     */
    public static void rebuildAutoSyncTimer() {
        if (LandingActivity.sIsMigratingDatabase) {
            AppLog.d("rebuildAutoSyncTimer skip due to migrating Database");
            return;
        }
        if (SleepLogDataManager.sAutoSyncTimer != null) {
            SleepLogDataManager.sAutoSyncTimer.cancel();
            SleepLogDataManager.sAutoSyncTimer = null;
        }


        // Example: last sync 10:02, now 10:05, gives 420,000 ms; the next hour mark 11:00:03 is
        // farther, so 420,000 stays.
        long timeToNextSync = (AppPref.getLastSyncTime(AppPref.getLastMac()) + 10 * 60 * 1000) -
                System.currentTimeMillis();


        // Example: last sync 10:54, now 10:55, gives 540,000 ms; 11:00:03 is 303,000 ms away and
        // wins. The 3 seconds put the sync just after the hour turns.
        Calendar nextCalHour = Calendar.getInstance();
        nextCalHour.add(Calendar.HOUR, 1);
        nextCalHour.set(Calendar.MINUTE, 0);
        nextCalHour.set(Calendar.SECOND, 3);
        nextCalHour.set(Calendar.MILLISECOND, 0);
        long timeToNextSyncHour = nextCalHour.getTimeInMillis() - System.currentTimeMillis();

        // The next-hour candidate is ignored when it is 1 second or less away.
        if (timeToNextSyncHour > 1000 && (timeToNextSyncHour < timeToNextSync)) {
            timeToNextSync = timeToNextSyncHour;
        }
        AppLog.d("next time sync next hour will be " + timeToNextSyncHour + "ms later");
        AppLog.d("next time sync will be " + timeToNextSync + "ms later");
        // A negative delay means the 10-minute point already passed, so a sync is attempted now
        // instead of arming a timer.
        if (timeToNextSync < 0) {
            AppLog.e("Error, timeToNextSync is negative");
            SportLogDataManager.startGetLogData(true, 0);
        } else {
            // Interval equals the total, so only onFinish fires; it calls startGetLogData with no
            // time guard.
            SleepLogDataManager.sAutoSyncTimer = new CountDownTimer(timeToNextSync, timeToNextSync) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (isInPairFragment) {
                    }
                    SportLogDataManager.startGetLogData(true, 0);
                }
            };
            AppLog.d("endGetLogData, start countdowntimer for net sync");
            SleepLogDataManager.sAutoSyncTimer.start();


            // RSC action is requested each time a timer is armed.
            PairDeviceManager.getRscAction();
        }
    }

    /**
     * Callback for the log request send; the success flag is not used, only ret, where 0 means
     * sent.
     */
    public static void onGetLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_GET_LOG_DATA_SUCCESS;
        } else {
            msg.what = MSG_GET_LOG_DATA_FAIL;
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Callback for the ack send; ret 0 leads MyHandler to start the timeout timer.
     */
    public static void onAckGetLogDataReportSendResult(boolean success, int ret) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", ret);
        if (ret == 0) {
            msg.what = MSG_ACK_GET_LOG_DATA_SUCCESS;
            msg.setData(bundle);
        } else {
            msg.what = MSG_ACK_GET_LOG_DATA_FAIL;
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Count not yet stored as hourly records: the device's running total from AppPref minus what
     * the database holds for today, or since the watch reset when that happened today. E.g. 5,230
     * walk steps on the device and 5,000 stored gives 230; the result is negative if storage
     * exceeds the device total.
     */
    public static int getCurrentHourCount(DATA_TYPE type) throws DBNotAvailableException {
        int totalCount = 0;

        if (TimeHelper.notSameDay(AppPref.getWatchResetTime(), System.currentTimeMillis())) {
            totalCount = getTotalCount(type, Calendar.getInstance());
        } else {
            totalCount = getTotalCount(type, AppPref.getWatchResetTime(), TimeHelper.getEndOfDay(Calendar.getInstance()));
            AppLog.d("AppPref.getWatchResetTime():" + TimeHelper.convertUnixTimeToDefaultString(AppPref.getWatchResetTime()));
        }

        // Types other than walk, run and cycle return 0.
        int hourlyCount = 0;
        switch (type) {
            case WALK:
                hourlyCount = (int) Math.round(AppPref.getWalkSteps()) - totalCount;
                break;
            case RUN:
                hourlyCount = (int) Math.round(AppPref.getRunSteps()) - totalCount;
                break;
            case CYCLE:
                hourlyCount = (int) Math.round(AppPref.getCycSteps()) - totalCount;
                break;
        }

        return hourlyCount;
    }


    /**
     * Builds a single entry for the current hour from those unsaved counts, so screens can show it
     * beside stored records.
     */
    public static SportDataAllType getCurrentHourTotalCountAllType() throws DBNotAvailableException {
        SportDataAllType sportDataAllType = new SportDataAllType();
        sportDataAllType.startTime = TimeHelper.getStartOfHour(System.currentTimeMillis()) + 1;
        sportDataAllType.endTime = TimeHelper.getEndOfHour(System.currentTimeMillis());
        sportDataAllType.walkCount = getCurrentHourCount(DATA_TYPE.WALK);
        sportDataAllType.runCount = getCurrentHourCount(DATA_TYPE.RUN);
        sportDataAllType.cycleCount = getCurrentHourCount(DATA_TYPE.CYCLE);

        return sportDataAllType;
    }

    /**
     * Forwards the RSC stop result to MyHandler; only ret is read there.
     */
    public static void onDisableRSCData(boolean success, int ret) {
        Message sendMsg = mHandler.obtainMessage(MSG_ACK_DISABLE_RSCDATA);
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putInt("ret", ret);
        sendMsg.setData(bundle);
        mHandler.sendMessage(sendMsg);
    }


    /**
     * Calories of one type over a range for the last paired MAC.
     */
    public static int getTotalCalories(DATA_TYPE type, long startTime, long endTime) throws DBNotAvailableException {
        ArrayList<SportData> datas = getLocalSportDataList(type, AppPref.getLastMac(), startTime, endTime);
        return sumAllCalories(datas);
    }

    /**
     * Adds calories into an int; how fractions are handled depends on the type of
     * SportData.calories.
     */
    public static int sumAllCalories(ArrayList<SportData> datas) {
        int totalCalories = 0;
        for (SportData data : datas) {
            totalCalories += data.calories;
        }
        return totalCalories;
    }

    /**
     * Maps the history view's period to the dashboard's period, with DAY for any other value, and
     * delegates.
     */
    public static ArrayList<SimpleBarChartData> getSimpleBarChartData(String macAddrs, Calendar timeStart, Calendar timeEnd, HistoryFrameRevampFragment.HISTORY_DATASET_TYPE type) {
        DashBoardActivityFragment.ACTIVITY_TYPE atype;
        switch (type) {
            case DAY:
                atype = DashBoardActivityFragment.ACTIVITY_TYPE.DAY;
                break;
            case WEEK:
                atype = DashBoardActivityFragment.ACTIVITY_TYPE.WEEK;
                break;
            case MONTH:
                atype = DashBoardActivityFragment.ACTIVITY_TYPE.MONTH;
                break;
            default:
                atype = DashBoardActivityFragment.ACTIVITY_TYPE.DAY;
                break;
        }
        return getSimpleBarChartData(macAddrs, timeStart.getTimeInMillis(), timeEnd.getTimeInMillis(), atype);
    }

    /**
     * Calendar convenience overload of the long-based builder.
     */
    public static ArrayList<SimpleBarChartData> getSimpleBarChartData(String macAddrs, Calendar timeStart, Calendar timeEnd, DashBoardActivityFragment.ACTIVITY_TYPE activity_type) {
        return getSimpleBarChartData(macAddrs, timeStart.getTimeInMillis(), timeEnd.getTimeInMillis(), activity_type);
    }


    // adds or updates a REST record for each past day whose activity and rest minutes don't cover the day
    private static ArrayList<SportData> fillRestDataIfNecessary(ArrayList<SportData> datas, long startTime, long endTime, String macAddres) {
        // Expects datas sorted by start time. kk is the index of the first record not yet assigned
        // to a day, moving forward as each day is processed.
        int jj;
        int kk = 0;
        SportData data;
        long time = startTime;

        // sentinel record that stops the inner scan at the end of the range
        SportData lastData = new SportData();
        // Sentinel starts at endTime, so the inner loop below always stops on it and never runs
        // past the list; it is removed before returning.
        lastData.startTime = endTime;
        lastData.endTime = endTime + (86400 * 1000);
        lastData.mac = macAddres;
        datas.add(lastData);
        try {
            boolean isMale = ProfileManager.getProfile().getGender().equals("M") ? true : false;
            // Walks one day at a time from startTime, stopping at the current time or endTime,
            // whichever is earlier, so future days get no rest record.
            for (time = startTime; time < Calendar.getInstance().getTimeInMillis() && time < endTime; time += 86400 * 1000) {
                data = datas.get(kk);

                int actDuration = 0;
                int restDuration = 0;
                int restIndex = -1;
                int totalDuration;

                // Expected minutes: 1440 for a full past day, or minutes since midnight for the
                // day containing now, e.g. 14:30 gives 870.
                if (time + (86400 * 1000) > Calendar.getInstance().getTimeInMillis()) {
                    totalDuration = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60) + Calendar.getInstance().get(Calendar.MINUTE);
                } else {

                    totalDuration = 86400 / 60;
                }

                jj = kk;
                // Takes consecutive records lying wholly inside the day; walk and run add to
                // activity time, rest adds to rest time and remembers the last rest index. Cycle
                // rows are passed over without counting.
                while (time <= data.startTime && data.endTime <= time + (86400 * 1000)) {
                    if (data.type == DATA_TYPE.RUN.ordinal() || data.type == DATA_TYPE.WALK.ordinal()) {
                        actDuration += data.duration;
                    } else if (data.type == DATA_TYPE.REST.ordinal()) {
                        restDuration += data.duration;
                        restIndex = jj;
                    }
                    jj++;
                    data = datas.get(jj);
                }
                // Example: a past day with 150 activity minutes and 1000 rest minutes is short of
                // 1440, so its rest record becomes 1290 minutes.
                if (actDuration + restDuration < totalDuration) {
                    SportData restData;
                    if (restIndex == -1) {
                        restData = new SportData();
                        // A new record is inserted at jj, pushing the next day's first record to
                        // jj + 1, which is where scanning resumes.
                        kk = jj + 1;
                        datas.add(jj, restData);
                    } else {
                        restData = datas.get(restIndex);
                        kk = jj;
                    }
                    restData.startTime = time;
                    restData.endTime = time + (86400 * 1000);
                    restData.mac = macAddres;
                    // Rest duration is set to the remainder after activity, replacing whatever
                    // rest time was there, and its calories are recomputed from profile height,
                    // the weight for that day, age and gender.
                    restData.duration = totalDuration - actDuration;
                    restData.type = DATA_TYPE.REST.ordinal();
                    restData.calories = CaloriesManager.computeRestCalories(0, (int) restData.duration, 0, 0, ProfileManager.getProfile().getHeight(), WeightManager.getWeight(time), ProfileManager.getAgeFromProfile(), ProfileManager.getProfile().getGender().equals("M") ? true : false);

                } else {
                    kk = jj;
                }
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        // Removes the sentinel added at the start; edits and insertions stay in the same list,
        // which is returned.
        datas.remove(datas.size() - 1);
        return datas;
    }

    /**
     * Day charts use hourly sums, week and month charts daily sums; walk, run and rest are merged
     * and sorted by start time. Returns null when the database is unavailable, which
     * getTotalSumSportCalories depends on.
     */
    public static ArrayList<SimpleBarChartData> getSimpleBarChartData(String macAddrs, long timeStart, long timeEnd, DashBoardActivityFragment.ACTIVITY_TYPE activity_type) {
        try {
            ArrayList<SportData> rawAllData = new ArrayList<>();
            ArrayList<SportData> rawWalk;
            ArrayList<SportData> rawRun;
            ArrayList<SportData> rawRest;
            if (activity_type == DashBoardActivityFragment.ACTIVITY_TYPE.DAY) {
                rawWalk = getSumSportDataGroupByHour(DATA_TYPE.WALK, macAddrs, timeStart, timeEnd);
                rawRun = getSumSportDataGroupByHour(DATA_TYPE.RUN, macAddrs, timeStart, timeEnd);
                rawRest = getSumSportDataGroupByHour(DATA_TYPE.REST, macAddrs, timeStart, timeEnd);
            } else {
                rawWalk = getSumSportDataGroupByDay(DATA_TYPE.WALK, macAddrs, timeStart, timeEnd);
                rawRun = getSumSportDataGroupByDay(DATA_TYPE.RUN, macAddrs, timeStart, timeEnd);
                rawRest = getSumSportDataGroupByDay(DATA_TYPE.REST, macAddrs, timeStart, timeEnd);
            }
            if (rawWalk != null) rawAllData.addAll(rawWalk);

            if (rawRun != null) rawAllData.addAll(rawRun);

            if (rawRest != null) rawAllData.addAll(rawRest);

            // Bucketing in getEachDaySportForBarChart stops scanning at the first record past a
            // bucket, so this sort must precede it.
            rawAllData = getSortedDataWithoutGrouping(rawAllData);
            // Only daily data gets missing rest time filled in; hourly data is left as stored.
            if (activity_type != DashBoardActivityFragment.ACTIVITY_TYPE.DAY) {
                rawAllData = fillRestDataIfNecessary(rawAllData, timeStart, timeEnd, macAddrs);
            }
            return getEachDaySportForBarChart(rawAllData, timeStart, timeEnd, activity_type);
        } catch (DBNotAvailableException e) {
            AppLog.d(e.toString());
            return null;
        }
    }

    /**
     * One SimpleBarChartData per hour or per day from timeStart to timeEnd, holding walk, run and
     * rest calories plus an x-axis label.
     */
    private static ArrayList<SimpleBarChartData> getEachDaySportForBarChart(ArrayList<SportData> rawDatas, long timeStart, long timeEnd, DashBoardActivityFragment.ACTIVITY_TYPE type) {
        ArrayList<SimpleBarChartData> result = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // cal starts at midnight of timeStart's day and advances one unit per bucket; it drives
        // the labels and the "is this bucket past, current or future" checks.
        cal.setTimeInMillis(timeStart);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();

        long nextStart = cal.getTimeInMillis();

        long unitTime;
        if (type == DashBoardActivityFragment.ACTIVITY_TYPE.DAY) {
            unitTime = 60 * 60 * 1000;
        } else {
            unitTime = 24 * 60 * 60 * 1000;
        }
        nextStart += unitTime;

        for (long ii = timeStart; ii < timeEnd; ii += unitTime) {
            float[] data = new float[3]; // 0:WALK, 1:RUN, 2:REST
            long nextStopPoint = ii + unitTime;
            for (int jj = 0; jj < rawDatas.size(); jj++) {

                // A record belongs to the bucket its start time falls in; the sorted order lets
                // the scan stop at the first record starting after the bucket.
                if (rawDatas.get(jj).startTime >= ii && rawDatas.get(jj).startTime < nextStopPoint) {

                    if (rawDatas.get(jj).type == DATA_TYPE.WALK.ordinal())
                        data[0] += rawDatas.get(jj).calories;

                    if (rawDatas.get(jj).type == DATA_TYPE.RUN.ordinal())
                        data[1] += rawDatas.get(jj).calories;

                    if (rawDatas.get(jj).type == DATA_TYPE.REST.ordinal())
                        data[2] += rawDatas.get(jj).calories;
                } else if (rawDatas.get(jj).startTime >= nextStopPoint) {
                    break;
                }

            }
            String xLabel;
            switch (type) {
                case DAY:
                    // Empty buckets get estimated calories: past hours a rest value, the current
                    // hour a live value, future hours stay 0.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0) {

                        // An hour starting more than an hour ago gets the rest value from
                        // CaloriesManager.calculateRestCaloriesList with no activity.
                        if (now.getTimeInMillis() - cal.getTimeInMillis() > (60 * 60 * 1000)) {
                            data[2] = CaloriesManager.calculateRestCaloriesList(now.getTimeInMillis(), 0L, 0L);

                        } else if (now.getTimeInMillis() - cal.getTimeInMillis() < (60 * 60 * 1000) && now.getTimeInMillis() - cal.getTimeInMillis() > 0) {

                            // For the current hour, calories not yet stored are the device's last
                            // totals in AppPref minus what the database holds from midnight to the
                            // start of this hour.
                            Calendar currentHour = Calendar.getInstance();
                            long startDayTime = TimeHelper.getStartOfDay(currentHour);

                            Calendar currentLastHour = Calendar.getInstance();
                            long lastHourDayTime = TimeHelper.getStartOfHour(currentLastHour.getTimeInMillis());

                            // Fallback used if the database read below fails.
                            float calcRestCalories = (float) CaloriesManager.getHourlyRestCaloriesUpToThisMinute(0f, 0f);
                            try {
                                SportData walkDatas = getSumSportData(DATA_TYPE.WALK, AppPref.getLastMac(),
                                        startDayTime, lastHourDayTime, false);
                                SportData runDatas = getSumSportData(DATA_TYPE.RUN, AppPref.getLastMac(),
                                        startDayTime, lastHourDayTime, false);
                                SportData restDatas = getSumSportData(DATA_TYPE.REST, AppPref.getLastMac(),
                                        startDayTime, lastHourDayTime, false);
                                // Example: 250 walk calories on the device with 200 stored gives
                                // 50 for this hour.
                                data[0] = (float) AppPref.getLastCaloriesWalk() - walkDatas.calories;
                                data[1] = (float) AppPref.getLastCaloriesRun() - runDatas.calories;
                                data[2] = (float) AppPref.getLastCaloriesRest() - restDatas.calories;
                                float originalCaloriesWalkDuration = (float) AppPref.getWalkDuration() - walkDatas.duration;
                                float originalCaloriesRunDuration = (float) AppPref.getRunDuration() - runDatas.duration;

                                calcRestCalories = (float) CaloriesManager.getHourlyRestCaloriesUpToThisMinute(
                                        originalCaloriesWalkDuration < 0 ? 0f : originalCaloriesWalkDuration,
                                        originalCaloriesRunDuration < 0 ? 0f : originalCaloriesRunDuration);
                                AppLog.d("getEachDaySportForBarChart ,rsc rest=" + AppPref.getLastCaloriesRest()
                                        + ",calories[2]=" + data[2] + ",calcRestCalories=" + calcRestCalories
                                        + ",walkDuration=" + originalCaloriesWalkDuration
                                        + ",walkDatas.calories=" + walkDatas.calories
                                        + ",runDuration=" + originalCaloriesRunDuration
                                        + ",runDatas.calories=" + runDatas.calories
                                        + ",restDatas.calories=" + restDatas.calories);
                            } catch (DBNotAvailableException e) {
                                e.printStackTrace();
                            }

                            // Negative differences, where storage ran ahead of the device totals,
                            // are clamped to 0.
                            if (data[0] < 0) {
                                data[0] = 0.0f;
                            }
                            if (data[1] < 0) {
                                data[1] = 0.0f;
                            }

                            // Rest is bounded by the estimate: with calc 35, a derived 20 stays
                            // 20; with calc 15, a derived 20 becomes 15; 0 or less becomes 35.
                            if (data[2] <= 0 || (data[2] > calcRestCalories))
                                data[2] = calcRestCalories;
                            AppLog.d("getEachDaySportForBarChart ,walk calories[0]=" + data[0]
                                    + ",run calories[1]=" + data[1] + ",rest calories[2]=" + data[2]);
                        }

                    }




                    // For 24 hourly buckets from midnight: bucket 0 gets "00:00", 6 and 18 a dot,
                    // 12 the noon string, the last "23:59", the rest no label.
                    if (ii == timeStart) {
                        xLabel = String.format("%02d:00", cal.get(Calendar.HOUR_OF_DAY));
                    } else if ((ii - timeStart) / (60 * 60 * 1000) == 6 || (ii - timeStart) / (60 * 60 * 1000) == 18) {
                        xLabel = "・";
                    } else if ((ii - timeStart) / (60 * 60 * 1000) == 12) {
                        xLabel = sContext.getString(R.string.chart_noon);
                    } else if (ii + (60 * 60 * 1000) < timeEnd) {
                        xLabel = "";
                    } else {
                        xLabel = "23:59";
                    }
                    result.add(new SimpleBarChartData(xLabel, data));

                    break;

                case WEEK:

                    // Past days get a whole-day rest value; today uses the device's rest calories
                    // if saved within the last minute, otherwise an estimate up to now.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0) {

                        if (now.getTimeInMillis() - cal.getTimeInMillis() > (24 * 60 * 60 * 1000)) {
                            data[2] = CaloriesManager.getWholeDayRestCalories();
                        } else if (now.getTimeInMillis() - cal.getTimeInMillis() < (24 * 60 * 60 * 1000) && now.getTimeInMillis() - cal.getTimeInMillis() > 0) {

                            if (System.currentTimeMillis() - AppPref.getRscSaveTime() < 60 * 1000) {
                                data[2] = (float) AppPref.getLastCaloriesRest();
                            } else {
                                data[2] = (float) CaloriesManager.getTodayRestCaloriesUpToNow(0, 0);

                            }
                        }
                    }


                    // Short weekday names follow the default language only for Chinese; every
                    // other language gets US names.
                    if (Locale.getDefault().getLanguage().equals("zh")) {
                        xLabel = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.CHINESE);
                    } else {
                        xLabel = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
                    }
                    result.add(new SimpleBarChartData(xLabel, data));
                    break;


                case MONTH:

                    // Same empty-day estimates as the week chart.
                    if (data[0] == 0 && data[1] == 0 && data[2] == 0) {

                        if (now.getTimeInMillis() - cal.getTimeInMillis() > (24 * 60 * 60 * 1000)) {
                            data[2] = CaloriesManager.getWholeDayRestCalories();
                        } else if (now.getTimeInMillis() - cal.getTimeInMillis() < (24 * 60 * 60 * 1000) && now.getTimeInMillis() - cal.getTimeInMillis() > 0) {

                            if (System.currentTimeMillis() - AppPref.getRscSaveTime() < 60 * 1000) {
                                data[2] = (float) AppPref.getLastCaloriesRest();
                            } else {
                                data[2] = (float) CaloriesManager.getTodayRestCaloriesUpToNow(0, 0);
                            }
                        }
                    }
                    // Month labels show day and short month name on the first day, day 14 and the
                    // last day, a dot on days 7 and 22, and nothing elsewhere.
                    if (Locale.getDefault().getLanguage().equals("zh")) {
                        if (ii == timeStart) {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
                        } else if ((ii - timeStart) / (24 * 60 * 60 * 1000) == 7 || (ii - timeStart) / (24 * 60 * 60 * 1000) == 22) {
                            xLabel = "・";
                        } else if ((ii - timeStart) / (24 * 60 * 60 * 1000) == 14) {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
                        } else if (ii + (24 * 60 * 60 * 1000) < timeEnd) {
                            xLabel = "";
                        } else {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
                        }
                    } else {
                        if (ii == timeStart) {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
                        } else if ((ii - timeStart) / (24 * 60 * 60 * 1000) == 7 || (ii - timeStart) / (24 * 60 * 60 * 1000) == 22) {

                            xLabel = "・";

                        } else if ((ii - timeStart) / (24 * 60 * 60 * 1000) == 14) {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
                        } else if (ii + (24 * 60 * 60 * 1000) < timeEnd) {
                            xLabel = "";
                        } else {
                            xLabel = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
                        }
                    }

                    result.add(new SimpleBarChartData(xLabel, data));

                    break;
            }

            // Advances the label calendar by the bucket size so it stays in step with ii.
            cal.setTimeInMillis(cal.getTimeInMillis() + unitTime);
        }

        return result;
    }

    /**
     * Imports generated records through the helper; any failure is ignored.
     */
    private static void createDummyData() {

        try {
            GlanceApp.get().getSportDbHelper().debugImportDummyData(2016, 1, 1, 1);
        } catch (DBNotAvailableException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Defaults includeRSC to true; the current-hour chart path passes false.
     */
    public static SportData getSumSportData(DATA_TYPE type, String macAddress, long timeStart, long timeEnd) throws DBNotAvailableException {
        return getSumSportData(type, macAddress, timeStart, timeEnd, true);
    }

    public static SportData getSumSportData(DATA_TYPE type, String macAddress, long timeStart, long timeEnd, boolean includeRSC) throws DBNotAvailableException {

        SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
        return sportDataSQLiteHelper.getSumSportData(type, macAddress, timeStart, timeEnd, includeRSC);

    }

    /**
     * Returns 0 when the database is unavailable, which is also the initial value.
     */
    public static long getFirstRecordStartTime() {
        long firstRecordStartTime = 0;
        try {
            SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();

            return sportDataSQLiteHelper.getFirstRecordStartTime(AppPref.getLastMac());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }

        return firstRecordStartTime;
    }


    /**
     * Totals each series over the chart buckets, truncating each bucket value to int before
     * adding, so buckets of 10.7 and 5.6 sum to 15, not 16.
     */
    public static int[] getTotalSumSportCalories(DashBoardActivityFragment.ACTIVITY_TYPE mActivity_type, String mac, long time_start, long time_end) throws DBNotAvailableException {
        int[] calories = new int[]{0, 0, 0};

        ArrayList<SimpleBarChartData> barCharts = getSimpleBarChartData(mac, time_start, time_end, mActivity_type);
        // getSimpleBarChartData gives null when the database is unavailable.
        if (barCharts == null)
            throw new DBNotAvailableException("DB not available");

        for (int ii = 0; ii < barCharts.size(); ii++) {
            float[] valSet = barCharts.get(ii).getValue();

            calories[0] += (int) valSet[0];
            calories[1] += (int) valSet[1];
            calories[2] += (int) valSet[2];
        }


        return calories;
    }

    /**
     * Last sync time and the earliest and latest inserted activity times recorded by
     * AsyncInsertData; all zeros when no device MAC is stored.
     */
    public static long[] getLastSyncInfo() {
        long[] syncInfo = {0, 0, 0};
        if (AppPref.getLastMac() != null) {
            syncInfo[0] = AppPref.getLastActivitySyncTime(AppPref.getLastMac());
            syncInfo[1] = AppPref.getLastActivityStartTime(AppPref.getLastMac());
            syncInfo[2] = AppPref.getLastActivityEndTime(AppPref.getLastMac());
        }
        return syncInfo;
    }

    /**
     * Newest record end time for the last paired MAC as found by the helper for the given end
     * time, or 0 when the database is unavailable.
     */
    public static long getNewestRecordEndTimeByTime(long endTime) {
        long newestRecordEndTime = 0;
        try {
            SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();

            return sportDataSQLiteHelper.getNewestRecordEndTimeByTime(AppPref.getLastMac(), endTime);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }

        return newestRecordEndTime;
    }
}
