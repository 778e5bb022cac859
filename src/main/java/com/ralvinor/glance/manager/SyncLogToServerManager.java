/*
 * Synchronizes four kinds of logged data between the local SQLite stores and the resource server
 * on a background task: hourly sport records, sport summaries, sleep records and pro-run records.
 * For each kind, the task compares the profile's stored set time with the server's last set time.
 * If the local time is behind, it pulls the range in between; it then pushes rows not yet
 * uploaded, but only once the local set time has caught up. Sport records are regrouped into one
 * server entry per device and start time before upload, and expanded back into walk, run and rest
 * rows after download. A static field holds the running task, so a call made while one is held
 * starts nothing.
 */
package com.ralvinor.glance.manager;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.data.ProRunDataSQLiteHelper;
import com.ralvinor.glance.data.SportDataSQLiteHelper;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.ResourceServerResponse;
import com.ralvinor.glance.model.ServerSportData;
import com.ralvinor.glance.model.ServerSportSummary;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SyncLogToServerManager {

    /**
     * Merges local per-type sport rows into one server record per key, built as mac plus start
     * time, so "AA" with start 3600 gives "AA3600". Walk, run and rest rows sharing a key fill
     * fields of the same object, while start, end and mac come from the first row seen for that
     * key.
     */
    private static HashMap<String, ServerSportData> SportDataLocal2Server(ArrayList<SportData> localSportData) {
        HashMap<String, ServerSportData> serverSportDataHashMap = new HashMap<String, ServerSportData>();

        for (SportData sportData : localSportData) {
            ServerSportData serverSportData = null;
            // The start time is cast to int before it is joined to the mac, so two rows merge only
            // when both the mac and that int value match.
            if (serverSportDataHashMap.containsKey(sportData.mac + (int)sportData.startTime)) {
                serverSportData = serverSportDataHashMap.get(sportData.mac + (int)sportData.startTime);
            } else {
                serverSportData = new ServerSportData();
                serverSportDataHashMap.put(sportData.mac + (int)sportData.startTime, serverSportData);
                serverSportData.startTime = sportData.startTime;
                serverSportData.endTime = sportData.endTime;
                serverSportData.mac = sportData.mac;
            }
            // The row type is stored as an enum ordinal, and an ordinal outside the enum throws
            // here. A later row of the same type and key overwrites the earlier values, and
            // SUMMARY rows add nothing.
            switch (SportLogDataManager.DATA_TYPE.values()[sportData.type]) {
                case WALK:
                    serverSportData.walkCount = sportData.count;
                    serverSportData.walkCalories = sportData.calories;
                    serverSportData.walkDuration = sportData.duration;
                    break;
                case RUN:
                    serverSportData.runCount = sportData.count;
                    serverSportData.runCalories = sportData.calories;
                    serverSportData.runDuration = sportData.duration;
                    break;
                case REST:
                    serverSportData.restCalories = sportData.calories;
                    serverSportData.restDuration = sportData.distance;
                    break;
                case SUMMARY:
                default:
                    break;
            }
        }

        // Keep only entries with walk or run activity; rest fills the remainder of the 60 minute slot
        HashMap<String, ServerSportData> result = new HashMap<String, ServerSportData>();
        for (String key : serverSportDataHashMap.keySet()) {
            ServerSportData value = serverSportDataHashMap.get(key);
            // Calories are compared against a 1e-06 tolerance rather than zero because they are
            // floating point. Entries holding only rest data are dropped.
            if (value.runCount != 0 || Math.abs(value.runCalories) >= 1e-06 || value.runDuration != 0 || value.walkCount != 0 || Math.abs(value.walkCalories) >= 1e-06 || value.walkDuration != 0) {
                // For example, 20 walk minutes and 10 run minutes give 60 - 10 - 20 = 30 rest
                // minutes, replacing any rest duration merged above.
                value.restDuration = 60 - value.runDuration - value.walkDuration;
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Copies each local summary row one to one, turning distance and calories into the server's
     * total fields; an empty input gives an empty list.
     */
    private static ArrayList<ServerSportSummary> SportSummaryLocal2Server(ArrayList<SportData> localSportSummary) {
        ArrayList<ServerSportSummary> serverSportSummaries = new ArrayList<ServerSportSummary>();

        for (SportData sportData : localSportSummary) {
            ServerSportSummary serverSportSummary = new ServerSportSummary();
            serverSportSummary.startTime = sportData.startTime;
            serverSportSummary.endTime = sportData.endTime;
            serverSportSummary.mac = sportData.mac;
            serverSportSummary.totalDistance = sportData.distance;
            serverSportSummary.totalCalories = sportData.calories;
            serverSportSummaries.add(serverSportSummary);
        }

        return serverSportSummaries;
    }

    /**
     * Expands each server record into three local rows in the order WALK, RUN, REST, each stamped
     * with the current profile's user name. Calories are cast to int, dropping fractions, so 12.9
     * becomes 12. The rest row gets no count, and an empty input yields an empty list. Reading the
     * profile can throw DBNotAvailableException.
     */
    private static ArrayList<SportData> SportDataServer2Local(ArrayList<ServerSportData> serverSportDatas) throws DBNotAvailableException {
        ArrayList<SportData> localSportDatas = new ArrayList<SportData>();
        String userName = ProfileManager.getProfile().getUser_name();

        for (int i = 0; i != serverSportDatas.size(); i++) {
            ServerSportData serverSportData = serverSportDatas.get(i);
            SportData sportData = new SportData();
            sportData.user = userName;
            sportData.type = SportLogDataManager.DATA_TYPE.WALK.ordinal();
            sportData.startTime = serverSportData.startTime;
            sportData.endTime = serverSportData.endTime;
            sportData.mac = serverSportData.mac;
            sportData.count = serverSportData.walkCount;
            sportData.duration = (float)serverSportData.walkDuration;
            sportData.calories = (int)serverSportData.walkCalories;
            localSportDatas.add(sportData);

            SportData runData = new SportData();
            runData.user = userName;
            runData.type = SportLogDataManager.DATA_TYPE.RUN.ordinal();
            runData.startTime = serverSportData.startTime;
            runData.endTime = serverSportData.endTime;
            runData.mac = serverSportData.mac;
            runData.count = serverSportData.runCount;
            runData.duration = (float)serverSportData.runDuration;
            runData.calories = (int)serverSportData.runCalories;
            localSportDatas.add(runData);

            SportData restData = new SportData();
            restData.user = userName;
            restData.type = SportLogDataManager.DATA_TYPE.REST.ordinal();
            restData.startTime = serverSportData.startTime;
            restData.endTime = serverSportData.endTime;
            restData.mac = serverSportData.mac;
            restData.duration = (float)serverSportData.restDuration;
            restData.calories = (int)serverSportData.restCalories;
            localSportDatas.add(restData);
        }

        return localSportDatas;
    }

    /**
     * Turns each server summary into a SUMMARY-type local row, with calories truncated to int and
     * the total distance stored in the distance field.
     */
    private static ArrayList<SportData> SportSummaryServer2Local(ArrayList<ServerSportSummary> serverSportSummaries) throws DBNotAvailableException {
        ArrayList<SportData> localSportSummaries = new ArrayList<SportData>();
        String userName = ProfileManager.getProfile().getUser_name();

        for (int i = 0; i != serverSportSummaries.size(); i++) {
            ServerSportSummary serverSportSummary = serverSportSummaries.get(i);
            SportData sportData = new SportData();
            sportData.user = userName;
            sportData.type = SportLogDataManager.DATA_TYPE.SUMMARY.ordinal();
            sportData.startTime = serverSportSummary.startTime;
            sportData.endTime = serverSportSummary.endTime;
            sportData.mac = serverSportSummary.mac;
            sportData.calories = (int)serverSportSummary.totalCalories;
            sportData.distance = (float)serverSportSummary.totalDistance;
            localSportSummaries.add(sportData);
        }

        return localSportSummaries;
    }

    /**
     * Holds the task that is queued or running; null means a new sync may start. The task clears
     * it at the end of its work.
     */
    private static SyncSportLogWithServerAsyncTask asyncTaskInstance = null;

    /**
     * Starts a sync only when no task is held. The serial executor runs it after any earlier tasks
     * on that executor.
     */
    public static void syncSportLogWithServerInAsyncTask() {

        if (asyncTaskInstance == null) {
            asyncTaskInstance = new SyncSportLogWithServerAsyncTask(null);
            asyncTaskInstance.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            AppLog.d("Dana see sth: finish sync log");
        }

    }

    /**
     * Runs the whole sync in work() with no activity attached; the results reach the app through
     * listeners, not through post().
     */
    private static class SyncSportLogWithServerAsyncTask extends CustomAsyncTask<String, Void, Void> {
        public SyncSportLogWithServerAsyncTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void work(String... params) {
            // The lock is this task object, and each call creates a new task. Overlap between runs
            // is therefore prevented by the static field and the serial executor, not by this
            // lock.
            synchronized (this) {
                try {
                    int user_id = AppPref.getCurrentUserId();
                    String token = AppPref.getCurrentAccessToken();
                    // A user id below 1 means no usable user. The field is cleared so that a later
                    // call can start, and the return skips the after-login flag and listener
                    // notification at the end.
                    if (user_id < 1) {
                        asyncTaskInstance = null;
                        return null;
                    }
                    SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
                    ResourceServerResponse response = HttpRequestManager.SportGetLastSetTime(token);
                    int server_last_set_time = response.getLastSetTime();
                    int local_last_set_time = ProfileManager.getProfile().getSportLogUploadTime();
                    // Pulls only when the local set time is behind. For example, local 100 and
                    // server 150 fetch the range 100 to 150, insert it, and move local to 150. On
                    // a failed request the set time stays at 100, so the next run retries the same
                    // range.
                    if (local_last_set_time < server_last_set_time) {
                        response = HttpRequestManager.SportGetData(token, local_last_set_time, server_last_set_time);
                        if (response.getRequestResult() == 0)  {
                            ArrayList<ServerSportData> serverSportDatas = response.getSportDataArray();
                            sportDataSQLiteHelper.insertSportData(SportDataServer2Local(serverSportDatas), true, true);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSportLogUploadTime(server_last_set_time));
                        }
                    }
                    // Push runs after the pull, and only once the pull has caught up. On success
                    // the rows are marked uploaded and the watermark takes the server's set time
                    // for this upload, so the next comparison starts from there.
                    HashMap<String, ServerSportData> needUploadSportDatas = SportDataLocal2Server(sportDataSQLiteHelper.getNotUploadedSportData(user_id));
                    // If the pull above failed, the local set time is still below the server's, so
                    // nothing is pushed and the rows stay marked as not uploaded for a later run.
                    if (needUploadSportDatas.size() > 0 && ProfileManager.getProfile().getSportLogUploadTime() >= server_last_set_time) {
                        response = HttpRequestManager.SportSetData(needUploadSportDatas, token);
                        if (response.getRequestResult() == 0) {
                            sportDataSQLiteHelper.setUploadedSportData(user_id);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSportLogUploadTime(response.getSetTime()));
                        }
                    }

                    // The token is re-read only while the same user is still current, so a
                    // refreshed token reaches the later sections. After a user switch, the
                    // original token keeps being used.
                    if (user_id == AppPref.getCurrentUserId()) {
                        token = AppPref.getCurrentAccessToken();
                    }
                    // The summary section repeats the pull-then-push pattern with its own summary
                    // set time, independent of the sport record time.
                    server_last_set_time = HttpRequestManager.SportSummaryGetLastSetTime(token).getLastSetTime();
                    local_last_set_time = ProfileManager.getProfile().getSportSummaryUploadTime();
                    if (local_last_set_time < server_last_set_time) {
                        response = HttpRequestManager.SportSummaryGetDataBySetTimeRange(token, local_last_set_time, server_last_set_time);
                        if (response.getRequestResult() == 0)  {
                            ArrayList<ServerSportSummary> serverSportSummaries = response.getSportSummaryArray();
                            sportDataSQLiteHelper.insertSportData(SportSummaryServer2Local(serverSportSummaries), true, true);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSportSummaryUploadTime(server_last_set_time));
                        }
                    }
                    ArrayList<ServerSportSummary> needUploadSportSummaries = SportSummaryLocal2Server(sportDataSQLiteHelper.getNotUploadedSportSummary(user_id));
                    if (needUploadSportSummaries.size() > 0 && ProfileManager.getProfile().getSportSummaryUploadTime() >= server_last_set_time) {

                        // Before uploading, logs every stored summary row for the last device from
                        // time 0 to now; this reads the store but changes nothing.
                        ArrayList<SportData> allSummary = sportDataSQLiteHelper.getEricaDebugSportData(SportLogDataManager.DATA_TYPE.SUMMARY, AppPref.getLastMac(), 0L, Calendar.getInstance().getTimeInMillis());
                        AppLog.d("Dana see sth: " + allSummary.size());
                        for (SportData data : allSummary) {
                            AppLog.d("Dana see sth: " + data.startTime + "-" + data.endTime + ", calories:" + data.calories + ", is_uploaded: " + data.distance);
                        }
                        response = HttpRequestManager.SportSummarySetData(needUploadSportSummaries, token);
                        if (response.getRequestResult() == 0) {
                            // Marks the summaries uploaded and takes the server's returned set
                            // time as the new summary set time, as with sport records.
                            sportDataSQLiteHelper.setUploadedSportSummary(user_id);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSportSummaryUploadTime(response.getSetTime()));
                        }
                    }

                    if (user_id == AppPref.getCurrentUserId()) {
                        token = AppPref.getCurrentAccessToken();
                    }
                    // The sleep section follows the same pattern, but server sleep rows are
                    // inserted as received, with no conversion step.
                    ConSleepDataSQLiteHelper conSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
                    server_last_set_time = HttpRequestManager.SleepGetLastSetTime(token).getLastSetTime();
                    local_last_set_time = ProfileManager.getProfile().getSleepLogUploadTime();
                    if (local_last_set_time < server_last_set_time) {
                        response = HttpRequestManager.SleepGetData(token, local_last_set_time, server_last_set_time);
                        if (response.getRequestResult() == 0)  {
                            ArrayList<SleepData> sleepDatas = response.getSleepArray();
                            conSleepDataSQLiteHelper.insertSleepData(sleepDatas, true);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSleepLogUploadTime(server_last_set_time));
                        }
                    }
                    ArrayList<SleepData> sleepDatas = conSleepDataSQLiteHelper.getNotUploadedSleepDatas(user_id);
                    // Sleep rows are pushed only when the sleep set time has reached the server's,
                    // so a failed pull holds back the upload.
                    if (sleepDatas.size() > 0 && ProfileManager.getProfile().getSleepLogUploadTime() >= server_last_set_time){
                        response = HttpRequestManager.SleepSetData(sleepDatas, token);
                        if (response.getRequestResult() == 0) {
                            conSleepDataSQLiteHelper.setSleepDataUploaded(user_id);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSleepLogUploadTime(response.getSetTime()));
                        }
                    }

                    if (user_id == AppPref.getCurrentUserId()) {
                        token = AppPref.getCurrentAccessToken();
                    }
                    // The pro-run section follows the same pattern with its own set time, and its
                    // rows are also stored without conversion.
                    ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
                    server_last_set_time = HttpRequestManager.ProrunGetLastSetTime(token).getLastSetTime();
                    local_last_set_time = ProfileManager.getProfile().getProrunLogUploadTime();
                    if (local_last_set_time < server_last_set_time) {
                        response = HttpRequestManager.ProrunGetData(token, local_last_set_time, server_last_set_time);
                        if (response.getRequestResult() == 0)  {
                            ArrayList<ProRunData> proRunDatas = response.getProrunArray();
                            proRunDataSQLiteHelper.insertProRunData(proRunDatas, true);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setProrunLogUploadTime(server_last_set_time));
                        }
                    }
                    ArrayList<ProRunData> proRunDatas = proRunDataSQLiteHelper.getNotUploadedProrunData(user_id);
                    if (proRunDatas.size() > 0 && ProfileManager.getProfile().getProrunLogUploadTime() >= server_last_set_time){
                        response = HttpRequestManager.ProrunSetData(proRunDatas, token);
                        if (response.getRequestResult() == 0) {
                            proRunDataSQLiteHelper.setProrunDataUploaded(user_id);
                            ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setProrunLogUploadTime(response.getSetTime()));
                        }
                    }

                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }
                asyncTaskInstance = null;
            }
            // Runs after every path except the no-user return. It clears the after-login sync flag
            // and tells listeners that server data may have changed.
            AppPref.setIsSyncServerAfterLogin(false);
            GlanceApp.triggerAllOnSyncWithServerUpdate();
            return null;
        }

        /**
         * Does nothing; all effects happen in work() and through the listener call there.
         */
        @Override
        protected void post(Void result) {

        }
    }
}
