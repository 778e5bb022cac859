/*
 * Stores sleep-log records in one SQLite table. Each record holds a start and end time, a type, a
 * device mac, a user and average and maximum rms values. The database handle comes from the
 * listener callbacks (onDBCreate, onDBUpgrade or onDBOpen) and is kept in a shared field; nothing
 * opens it here. Inserts fill a missing mac or user from app state, and the update and duplicate
 * checks match rows whose times lie within 2000 ms. Queries are built as SQL strings and mapped to
 * SleepData by exeQuerySleep. Backward-walk methods chain records that end just before the next
 * one starts, to find where a sleep run began.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SleepLogDataManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Table helper driven by GlanceSQLiteListener callbacks; most methods lock on this instance only
 * around the database call itself.
 */
@Deprecated
public class SleepDataSQLiteHelper implements GlanceSQLiteListener{
    // Database Name
    private static final String database_NAME = "Glance_profile";
    // Sleep table name
    public static final String table_SLEEPDATAs = "sleepdatas";

    // Sleep Table Columns names
    public static final String log_SLEEP_STARTTIME = "starttime";
    public static final String log_SLEEP_ENDTIME = "endtime";
    public static final String log_SLEEP_TYPE = "type";
    public static final String log_SLEEP_MAC = "mac";
    public static final String log_SLEEP_USER = "user";
    public static final String log_SLEEP_AVG_RMS = "avgrms";
    public static final String log_SLEEP_MAX_RMS = "maxrms";

    /**
     * Same order as the CREATE TABLE columns, which is the positional order exeQuerySleep reads.
     */
    private static final String[] COLUMNS_SLEEP = {log_SLEEP_STARTTIME, log_SLEEP_ENDTIME,log_SLEEP_TYPE,log_SLEEP_MAC, log_SLEEP_USER, log_SLEEP_AVG_RMS, log_SLEEP_MAX_RMS};

    /**
     * Null until onDBCreate or onDBOpen runs. Several methods check it and return an empty list, 0
     * or nothing while it is null or closed.
     */
    private SQLiteDatabase db = null;


    /**
     * The context is ignored; a usable handle arrives only later through the listener callbacks.
     */
    public SleepDataSQLiteHelper(Context context) {
    }

    /**
     * Does nothing; no setup is needed before the callbacks supply the database.
     */
    public void init() {
    }

    /**
     * May return null if no callback has delivered a database yet.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Creates the table with columns in the order exeQuerySleep relies on, then keeps the handle
     * so inserts work straight after creation.
     */
    @Override
    public void onDBCreate(SQLiteDatabase sqLiteDatabase) {
        AppLog.d("Create Sleep TAble");
        // SQL statement to create sleep table
        String CREATE_SLEEP_TABLE = "CREATE TABLE " + table_SLEEPDATAs +
                " ( " + log_SLEEP_STARTTIME + " INTEGER, "
                + log_SLEEP_ENDTIME + " INTEGER, "
                + log_SLEEP_TYPE + " INTEGER, "
                + log_SLEEP_MAC + " TEXT, "
                + log_SLEEP_USER + " TEXT,"
                + log_SLEEP_AVG_RMS + " INTEGER,"
                + log_SLEEP_MAX_RMS + " INTEGER)";


        // create sleep table
        sqLiteDatabase.execSQL(CREATE_SLEEP_TABLE);
        // Without this the helper would stay unusable until onDBOpen is called.
        db = sqLiteDatabase;
    }

    /**
     * Only upgrades from a version below 13 are handled: the table is created if sqlite_master has
     * no entry for it. Higher old versions leave the table untouched. The handle is stored here
     * only if the table had to be created.
     */
    @Override
    public void onDBUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 13) {
            Cursor cursor = sqLiteDatabase.rawQuery(
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_SLEEPDATAs + "'", null);
            if (cursor != null) {
                // No row in sqlite_master means the table is missing, so it is created with the
                // current schema.
                if (cursor.getCount() <= 0) {
                    // The table is not there, created newly.
                    onDBCreate(sqLiteDatabase);
                }
                cursor.close();
            }
        }

    }

    /**
     * Stores the handle that every later query and insert uses.
     */
    @Override
    public void onDBOpen(SQLiteDatabase db) {
        this.db = db;
    }

    // Insert Old Sleep data
    public void insertSleepDataOld(ArrayList<GlanceStatus.SleepData> incomeSleepDatas) throws IllegalStateException {

        // Converts device records to SleepData and passes them to insertSleepData; the conversion
        // time is logged in milliseconds.
        AppLog.d("calculating insertSleepDataOld time spent... ");
        long beforeWork = System.currentTimeMillis();
        ArrayList<SleepData> sleepDatas = new ArrayList<>();
        for(GlanceStatus.SleepData sleepData: incomeSleepDatas){
            SleepData temp = new SleepData();
            // The stored type is the ordinal of the device sleep status, so the enum's declaration
            // order defines the numbers in the table.
            temp.type = sleepData.getSleepStatus().ordinal();
            temp.startTime = sleepData.getLogStartUTCTime();
            temp.endTime = sleepData.getLogEndUTCTime();
            temp.avgRms = sleepData.getDebugAvgRms();
            temp.maxRms = sleepData.getDebugMaxRms();
            // Left null on purpose: insertSleepData replaces an empty mac and user with the last
            // mac and the current profile user name.
            temp.mac = null; // Use AppPref.getLastMac() Instead
            temp.user = null;
            sleepDatas.add(temp);
        }
        long afterWork = System.currentTimeMillis();
        AppLog.d("insertSleepDataOld spent time result: " + (afterWork-beforeWork));

        insertSleepData(sleepDatas);
    }

    /**
     * Inserts the whole batch in one transaction while holding the lock. A null db returns without
     * writing anything.
     */
    public void insertSleepData(ArrayList<SleepData> sleepDatas) throws IllegalStateException{
        AppLog.d("Start insertSleepData");
        synchronized (this) {
            if(db == null){
                return;
            }
            // Batching the inserts in a transaction means they commit together.
            db.beginTransaction();
            try {
            for (SleepData sleepData : sleepDatas) {
                ContentValues values = new ContentValues();

                // Records starting before this timestamp are shifted by SportLogDataManager.deltaMin
                values.put(log_SLEEP_STARTTIME, sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin : sleepData.startTime);
                // The test uses the start time for both columns, so a record is shifted as a whole
                // and keeps its duration. For example, with start s below the threshold, end e and
                // shift d, the stored values become s+d and e+d.
                values.put(log_SLEEP_ENDTIME, sleepData.startTime < 1435622400000L ? sleepData.endTime + SportLogDataManager.deltaMin : sleepData.endTime);
                values.put(log_SLEEP_TYPE, sleepData.type);
                // TextUtils.isEmpty treats null as empty, so both null and "" fall back to
                // AppPref.getLastMac().
                values.put(log_SLEEP_MAC, TextUtils.isEmpty(sleepData.mac) ? AppPref.getLastMac() : sleepData.mac);
                // Same fallback for the user, taken from ProfileManager.getUserName().
                values.put(log_SLEEP_USER, TextUtils.isEmpty(sleepData.user) ? ProfileManager.getUserName() : sleepData.user);
                values.put(log_SLEEP_AVG_RMS, sleepData.avgRms);
                values.put(log_SLEEP_MAX_RMS, sleepData.maxRms);

                // Checked per row because the database can be closed while the loop runs.
                // Returning here skips setTransactionSuccessful.
                if(db != null && db.isOpen()) {
                    db.insert(table_SLEEPDATAs, null, values);
                } else {
                    AppLog.e("Error, db is closed before insert in insertSleepData");
                    return;
                }
            }
            // Reached only after every row was inserted. The finally block then ends the
            // transaction, which commits the batch; otherwise it is rolled back.
            db.setTransactionSuccessful();
            } finally {
                if (db != null && db.isOpen()) {
                    db.endTransaction();
                }
            }
        }
    }

    // Get the earliest start time of the sleep data of a device
    public long getEarliestDataTime(String deviceMac) {
        // 0 is the fallback when the database is unavailable or the query returns no row.
        long earliestDataTime = 0;
        if(db == null || !db.isOpen()){
            AppLog.e("Error, db is null or not open in getEarliestDataTime");
            return earliestDataTime;
        }
        // String.valueOf turns a null mac into the text "null", so a null argument does not throw
        // and matches only rows stored with that text.
        String query = "SELECT MIN(" + log_SLEEP_STARTTIME + ") FROM " + table_SLEEPDATAs + " WHERE "+ log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac));
        Cursor cursor;
        // Only the query call is under the lock; the cursor is read and closed outside it.
        synchronized (this) {
            cursor = this.db.rawQuery(query, null);
        }
        if(!cursor.isClosed() && cursor.moveToNext()){
            earliestDataTime = cursor.getLong(0);
            cursor.close();
        } else {
            cursor.close();
        }

        return earliestDataTime;
    }

    // Update sleep data received again from the device
    public void updateSleepData(GlanceStatus.SleepData sleepData){
        // Overwrites type and rms values of rows that match the record's start and end within 2000
        // ms for the last-used mac. Times, mac and user are kept. The filter bounds are strict: a
        // start of 100000 matches stored starts 98001 through 101999.
        AppLog.w("UpdateSleepData triggered (There is duplicate old data received from device):" + sleepData.getLogStartUTCTime() + ", " + sleepData.getLogEndUTCTime() + ", " + sleepData.getSleepStatus().ordinal());
        synchronized (this)
        {
            long marginTime = 2000;
            // The mac comes from AppPref.getLastMac(), not from the record, so rows of other
            // devices are never touched.
            String strFilter = log_SLEEP_STARTTIME + " > " + (sleepData.getLogStartUTCTime()-marginTime) + " and " + log_SLEEP_STARTTIME + " < " + (sleepData.getLogStartUTCTime()+marginTime) + " and " + log_SLEEP_ENDTIME + " > " + (sleepData.getLogEndUTCTime()-marginTime) + " and " + log_SLEEP_ENDTIME + " < " + (sleepData.getLogEndUTCTime()+marginTime) + " and " + log_SLEEP_MAC + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(AppPref.getLastMac()));
            ContentValues args = new ContentValues();
            args.put(log_SLEEP_TYPE, sleepData.getSleepStatus().ordinal());
            args.put(log_SLEEP_AVG_RMS, sleepData.getDebugAvgRms());
            args.put(log_SLEEP_MAX_RMS, sleepData.getDebugMaxRms());

            // If the database is closed the update is skipped and only logged.
            if(db != null && db.isOpen()) {
                db.update(table_SLEEPDATAs, args, strFilter, null);
            } else {
                AppLog.e("Error, db is closed before insert in updateSleepData");
            }
        }
    }

    /**
     * Same window update as the device-record variant, but from a SleepData. The record's own mac
     * is ignored here, and the last-used mac is matched instead; nothing is logged before
     * updating.
     */
    public void updateSleepData(SleepData sleepData) {
        synchronized (this)
        {
            long marginTime = 2000;
            String strFilter = log_SLEEP_STARTTIME + " > " + (sleepData.startTime-marginTime) + " and " + log_SLEEP_STARTTIME + " < " + (sleepData.startTime+marginTime) + " and " + log_SLEEP_ENDTIME + " > " + (sleepData.endTime-marginTime) + " and " + log_SLEEP_ENDTIME + " < " + (sleepData.endTime + marginTime) + " and " + log_SLEEP_MAC + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(AppPref.getLastMac()));
            ContentValues args = new ContentValues();
            args.put(log_SLEEP_TYPE, sleepData.type);
            args.put(log_SLEEP_AVG_RMS, sleepData.avgRms);
            args.put(log_SLEEP_MAX_RMS, sleepData.maxRms);

            if(db != null && db.isOpen()) {
                db.update(table_SLEEPDATAs, args, strFilter, null);
            } else {
                AppLog.e("Error, db is closed before insert in updateSleepData");
            }
        }
    }

    /**
     * Returns true when at least one row for the last-used mac has its start and end each within
     * 2000 ms of the given times. For example, start 5000 and end 65000 match a stored row
     * 6999..66999 but not 7000..66999.
     */
    public boolean duplicationCheck(long startTime, long endTime) {
        boolean isSleepExist;
        long marginTime = 2000;
        String Query = "Select * from " + table_SLEEPDATAs + " where " + log_SLEEP_STARTTIME + " > " + (startTime - marginTime) + " and " + log_SLEEP_STARTTIME + " < " + (startTime + marginTime) + " and " + log_SLEEP_ENDTIME + " > " + (endTime - marginTime) + " and " + log_SLEEP_ENDTIME + " < " + (endTime + marginTime) + " and " + log_SLEEP_MAC + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(AppPref.getLastMac()));
        Cursor cursor;
        synchronized (this) {
            cursor = this.db.rawQuery(Query, null);
        }
        if (cursor.getCount() <= 0) {
            isSleepExist = false;
            cursor.close();
        } else {
            isSleepExist = true;
            cursor.close();
        }
        return isSleepExist;
    }

    /**
     * Same window test as the two-time variant, but it matches the record's mac when set and falls
     * back to the last-used mac when the mac is empty or null.
     */
    public boolean duplicationCheck(SleepData sleepData) {
        boolean isSleepExist;
        long marginTime = 2000;
        String Query = "Select * from " + table_SLEEPDATAs + " where " + log_SLEEP_STARTTIME + " > " + (sleepData.startTime - marginTime) + " and " + log_SLEEP_STARTTIME + " < " + (sleepData.startTime + marginTime) + " and " + log_SLEEP_ENDTIME + " > " + (sleepData.endTime - marginTime) + " and " + log_SLEEP_ENDTIME + " < " + (sleepData.endTime + marginTime) + " and " + log_SLEEP_MAC + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(TextUtils.isEmpty(sleepData.mac) ? AppPref.getLastMac() : sleepData.mac));
        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(Query, null);
        }
        if (cursor.getCount() <= 0) {
            isSleepExist = false;
            cursor.close();
        } else {
            isSleepExist = true;
            cursor.close();
        }
        return isSleepExist;
    }

    //*******************  For Debug Start  ****************************************************
    // For debug
    public void insertSleepDataDebug(ArrayList<SleepData> sleepDatas) throws IllegalStateException{
        // Debug insert with no transaction and no time shift. Mac and user always come from the
        // last-used mac and the current profile, whatever the records hold.
        AppLog.d("Start insertSleepData");
        synchronized (this) {
            for (SleepData sleepData : sleepDatas) {
                AppLog.d("insert:"+sleepData.startTime+", "+sleepData.endTime);
                ContentValues values = new ContentValues();

                values.put(log_SLEEP_STARTTIME, sleepData.startTime);
                values.put(log_SLEEP_ENDTIME, sleepData.endTime);
                values.put(log_SLEEP_TYPE, sleepData.type);
                values.put(log_SLEEP_MAC, AppPref.getLastMac());
                values.put(log_SLEEP_USER, ProfileManager.getUserName());
                values.put(log_SLEEP_AVG_RMS, sleepData.avgRms);
                values.put(log_SLEEP_MAX_RMS, sleepData.maxRms);

                // Without a transaction, rows inserted before the database closed stay in the
                // table when the method returns here.
                if(db != null && db.isOpen()) {
                    db.insert(table_SLEEPDATAs, null, values);
                } else {
                    AppLog.e("Error, db is closed before insert in insertSleepData");
                    return;
                }
            }
        }
        AppLog.d("End insertSleepData");
    }
    //*******************  For Debug End  ********************************************************

    // Fetch all Sleep data
    public ArrayList<SleepData> getSleepData(){
        // No ORDER BY, so row order is whatever SQLite returns.
        String query = "SELECT  * FROM " + table_SLEEPDATAs;
        ArrayList<SleepData> activities = exeQuerySleep(query);
        return activities;
    }

    // Fetch Sleep data by mac
    public ArrayList<SleepData> getSleepData(String deviceMac) {
        // All rows of one device, unordered.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac));
        ArrayList<SleepData> activities = exeQuerySleep(query);
        return activities;
    }

    // Fetch Sleep data by mac
    public ArrayList<SleepData> getSleepData(String deviceMac, long starttime, long endtime) {
        // Keeps only records lying fully inside the range: start >= starttime and end <= endtime.
        // A record that straddles either bound is left out. Results are sorted by start time,
        // ascending.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_STARTTIME + " >= " + starttime + " and " + log_SLEEP_ENDTIME + " <= " + endtime + " order by " + log_SLEEP_STARTTIME + " asc";
        ArrayList<SleepData> activities = exeQuerySleep(query);
        return activities;
    }

    // Fetch Sleep data by mac
    public ArrayList<SleepData> getSleepData(String deviceMac, long starttime, long endtime, boolean asc){
        // Same range rule as the previous overload, with the sort direction chosen by asc.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_STARTTIME + " >= " + starttime + " and " + log_SLEEP_ENDTIME + " <= " + endtime + " order by " + log_SLEEP_STARTTIME + " " + (asc?"asc":"desc");
        ArrayList<SleepData> activities = exeQuerySleep(query);
        return activities;
    }

    // Fetch Sleep data by mac and type
    public ArrayList<SleepData> getSleepData(SleepLogDataManager.SLEEP_TYPE type, String deviceMac, long starttime, long endtime) {
        // Compares the stored type with this enum's ordinal; results are not ordered.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_STARTTIME + " >= " + starttime + " and " + log_SLEEP_ENDTIME + " <= " + endtime + " and " + log_SLEEP_TYPE + " = " + type.ordinal();
        ArrayList<SleepData> activities = exeQuerySleep(query);
        return activities;
    }

    // From the sleep time of one day to get the starttime of tonight sleep (Need to consider sleeping time across two days)
    public long getTonightSleepTime(String deviceMac, long originalEndTime) {
        // The end time given here becomes the starting point of the backward walk.
        return getLastNightSleepTime(deviceMac, originalEndTime);
    }

    /**
     * Walks backwards through records that touch. It first looks for a record ending exactly at
     * originalStartTime. It then repeatedly moves to that record's start minus 1 and looks for one
     * ending within the 50 ms before it. It returns the last such point, or the input if nothing
     * matched. For example, with input 1000 and records 400..1000 and 200..399: the first step
     * gives 399, the window 349..399 finds the second record, which gives 199, and the window
     * 149..199 finds nothing, so the result is 199.
     */
    public long getLastNightSleepTime(String deviceMac, long originalStartTime) {
        long earliestSleepDataStartTime = originalStartTime;
        SleepData consecutiveSleepData = getDataEndWithThisTime(deviceMac, earliestSleepDataStartTime);
        long tempEndTime = earliestSleepDataStartTime;
        long tempStartTime = tempEndTime - 50;
        while(consecutiveSleepData != null){
            // There is a sleep data end with the starttime
            earliestSleepDataStartTime = (consecutiveSleepData.startTime - 1);
            tempEndTime = earliestSleepDataStartTime;
            tempStartTime = tempEndTime - 50;
            consecutiveSleepData = getDataEndWithThisTime(deviceMac, tempStartTime, tempEndTime);
        }
        return earliestSleepDataStartTime;
    }

    // Same search for tonight sleep time, reading only the start time column
    public long getTonightSleepTimeAdvanced(String deviceMac, long originalEndTime) {
        return getLastNightSleepTimeAdvanced(deviceMac, originalEndTime);
    }

    /**
     * Same walk as getLastNightSleepTime, but it reads only the start column. A start of 0 doubles
     * as "not found", so a record starting at 0 ends the walk.
     */
    public long getLastNightSleepTimeAdvanced(String deviceMac, long originalStartTime) {
        long earliestSleepDataStartTime = originalStartTime;
        long consecutiveSleepDataStart = getStartTimeOfDataEndWithThisTime(deviceMac, earliestSleepDataStartTime);
        long tempEndTime = earliestSleepDataStartTime;
        long tempStartTime = tempEndTime - 50;
        while(consecutiveSleepDataStart != 0){
            // There is a sleep data end with the starttime
            earliestSleepDataStartTime = (consecutiveSleepDataStart - 1);
            tempEndTime = earliestSleepDataStartTime;
            tempStartTime = tempEndTime - 50;
            consecutiveSleepDataStart = getStartTimeOfDataEndWithThisTime(deviceMac, tempStartTime, tempEndTime);
        }
        return earliestSleepDataStartTime;
    }

    // Get the sleep data that end with this time
    public SleepData getDataEndWithThisTime(String deviceMac, long targetTime){
        // Exact end-time match. If several rows match, the first row the unordered query returns
        // is used.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_ENDTIME + " = " + targetTime;
        ArrayList<SleepData> activities = exeQuerySleep(query);
        SleepData consectiveSleepData = null;
        if(activities != null && activities.size() > 0){
            //There are start times end by the original start time.
            consectiveSleepData = activities.get(0);
            // Only the list is cleared; the returned record is still referenced.
            activities.clear();
        }
        return consectiveSleepData;
    }

    // Get the starttime only of data that end with this time.
    public long getStartTimeOfDataEndWithThisTime(String deviceMac, long targetTime){
        // Returns the start time of the first row ending exactly at targetTime, or 0 when there is
        // none.
        String query = "SELECT " + log_SLEEP_STARTTIME + " FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_ENDTIME + " = " + targetTime;
        Cursor cursor;
        synchronized (this) {
            cursor = this.db.rawQuery(query, null);
        }
        long result;
        // isClosed is checked before reading so a cursor that is already closed yields 0 instead
        // of a read.
        if(!cursor.isClosed() && cursor.moveToNext())
        {
            result = cursor.getLong(0);
            cursor.close();
        } else {
            cursor.close();
            result = 0;
        }
        return result;
    }

    //Advanced getStartTimeOfDataEndWithThisTime with between target time
    public long getStartTimeOfDataEndWithThisTime(String deviceMac, long targetTimeStart, long targetTimeEnd){
        // Inclusive on both ends of the window; the first matching row wins.
        String query = "SELECT " + " " + log_SLEEP_STARTTIME + " FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_ENDTIME + " >= " + targetTimeStart + " and " + log_SLEEP_ENDTIME + " <= " + targetTimeEnd;
        Cursor cursor;
        synchronized (this) {
            cursor = this.db.rawQuery(query, null);
        }
        long result;
        if(!cursor.isClosed() && cursor.moveToNext())
        {
            result = cursor.getLong(0);
            cursor.close();
        } else {
            cursor.close();
            result = 0;
        }
        return result;
    }

    //Advanced getDataEndWithThisTime with between target time
    public SleepData getDataEndWithThisTime(String deviceMac, long targetTimeStart, long targetTimeEnd){
        // Inclusive end-time window; returns the first matching record, or null when none exists.
        String query = "SELECT  * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac)) + " and " + log_SLEEP_ENDTIME + " >= " + targetTimeStart + " and " + log_SLEEP_ENDTIME + " <= " + targetTimeEnd;
        ArrayList<SleepData> activities = exeQuerySleep(query);
        SleepData consectiveSleepData = null;
        if(activities != null && activities.size() > 0){
            //There are start times end by the original start time.
            consectiveSleepData = activities.get(0);
            activities.clear();
        }
        return consectiveSleepData;
    }

    // Retrieve last time of update to the table
    public long getLatestUpdateTime(String deviceMac) {
        // The largest end time stored for the device, or 0 when the database is unavailable or no
        // row is returned.
        long latestUpdateTime = 0;
        if(db == null || !db.isOpen()){
            AppLog.e("Error, db is close before query in getLatestUpdateTime");
            return latestUpdateTime;
        }
        String query = "SELECT MAX(" + log_SLEEP_ENDTIME + ") FROM " + table_SLEEPDATAs + " WHERE "+ log_SLEEP_MAC + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac));
        Cursor cursor;
        synchronized (this) {
            cursor = this.db.rawQuery(query, null);
        }
        if(!cursor.isClosed() && cursor.moveToNext()){
            latestUpdateTime = cursor.getLong(0);
            cursor.close();
        } else {
            cursor.close();
        }

        return latestUpdateTime;
    }

    // Fetch Sleep data
    public ArrayList<SleepData> exeQuerySleep(String query) {
        // Maps every row by column position 0..6, so the query must return all seven columns in
        // table order, as the SELECT * queries in this helper do. It returns an empty list, not
        // null, when the database is unavailable or no rows match.
        ArrayList<SleepData> sleepDatas = new ArrayList<>();
        if(db == null || !db.isOpen()){
            AppLog.e("Error, db is close before query in exeQuerySleep");
            return sleepDatas;
        }

       Cursor cursor;
        synchronized (this) {
            cursor = this.db.rawQuery(query, null);
        }
        // Logged and answered with a fresh empty list so callers can still iterate.
        if (cursor == null) {
            AppLog.e("Error cursor null in exeQuerySleep");
            return new ArrayList<>();
        }

        // loop through rows and add to list
        if (!cursor.isClosed() && cursor.moveToFirst()) {
            do {

                SleepData mSleepData = new SleepData();

                mSleepData.startTime = cursor.getLong(0);
                mSleepData.endTime = cursor.getLong(1);
                mSleepData.type = cursor.getInt(2);

                mSleepData.mac = cursor.getString(3);
                mSleepData.user = cursor.getString(4);
                // Both rms columns are read as long values, although the device values are stored
                // as INTEGER.
                mSleepData.avgRms = cursor.getLong(5);
                mSleepData.maxRms = cursor.getLong(6);

                // Adding sleep data to list
                sleepDatas.add(mSleepData);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after all rows are copied.
        cursor.close();
        return sleepDatas;
    }

    //*******************  For Debug Start  ****************************************************
    // Debug : add test data in last night and today
    public void generateDebugSleepData(int daybefore, int hour, int session)
    {
        // Splits hour+1 hours from 23:00 into session slices of totalhour/session whole hours
        // each, using integer division. Capping session keeps each slice at one hour or more. For
        // example, hour 7 and session 3 give totalhour 8 and divhour 2, so the slices are 23→1,
        // 1→3 and 3→5, and the last 2 hours are dropped.
        int tempStartTime = 23;
        int totalhour = hour + 1;
        if (session > totalhour)
            session = totalhour;
        int tempEndTime = 0;
        int divhour = totalhour / session ;

        for (int ii = 0; ii < session ; ++ii) {

            // The end hour wraps with %24, but the start keeps growing, for example to 25. The
            // lenient Calendar in the detail method turns that into 01:00 of the next day.
            tempEndTime = (tempStartTime + divhour) % 24;
            generateDebugSleepDataDetail(daybefore, tempStartTime, tempEndTime);
            tempStartTime += divhour;
        }
    }

    // Debug : add test data in last night and today
    public void generateDebugSleepDataDetail(int daybefore /* today:0, yesterday:1*/, int start, int end) {
        Calendar lastnight11pm = Calendar.getInstance();
        // Calendar is lenient by default, so a day of month of zero or below rolls back into the
        // previous month.
        lastnight11pm.set(Calendar.DAY_OF_MONTH, lastnight11pm.get(Calendar.DAY_OF_MONTH)-daybefore);
        lastnight11pm.set(Calendar.HOUR_OF_DAY, start);  // for 24 hour format
        lastnight11pm.set(Calendar.MINUTE, 4);
        lastnight11pm.set(Calendar.SECOND, 0);
        lastnight11pm.set(Calendar.MILLISECOND, 0);

        Calendar today8am = Calendar.getInstance();
        // The end always falls on the day after the start's base day, which makes a start of 23
        // and an end of 1 span midnight.
        today8am.set(Calendar.DAY_OF_MONTH, today8am.get(Calendar.DAY_OF_MONTH)-daybefore + 1);
        today8am.set(Calendar.HOUR_OF_DAY, end);  // for 24 hour format
        today8am.set(Calendar.MINUTE, 0);
        today8am.set(Calendar.SECOND, 0);
        today8am.set(Calendar.MILLISECOND, 0);

        long oneMinute = 60 * 1000;
        int seg = 0;

        AppLog.d("lastnight11pm:" + TimeHelper.convertUnixTimeToDefaultString(lastnight11pm.getTimeInMillis()) + ", today 8am:" + TimeHelper.convertUnixTimeToDefaultString(today8am.getTimeInMillis()));
        ArrayList<SleepData> sleepDatas = new ArrayList<>();
        // Each generated record covers one minute: start t+1, end t+60000. The next record starts
        // at the previous end plus 1, so the backward walk in getLastNightSleepTime links them.
        // The last record can run past the end time by up to a minute.
        for(long tempTime = lastnight11pm.getTimeInMillis(); tempTime < today8am.getTimeInMillis(); ){
            // Generate test sleep data
            SleepData sleepData = new SleepData();
            sleepData.startTime = tempTime + 1;
            sleepData.endTime = tempTime + oneMinute;
            tempTime = sleepData.endTime;
            sleepData.avgRms = 0;
            sleepData.maxRms = 0;
            // seg counts from 1, so the 30th record is LIGHT, the 50th is AWAKE, and all others
            // are RESTFUL.
            seg++;
            if(seg == 30) {
                sleepData.type = ConSleepLogDataManager.SLEEP_TYPE.LIGHT.ordinal();
            }
            else if(seg == 50){
                sleepData.type = ConSleepLogDataManager.SLEEP_TYPE.AWAKE.ordinal();
            }
            else {
                sleepData.type = ConSleepLogDataManager.SLEEP_TYPE.RESTFUL.ordinal();
            }
            sleepDatas.add(sleepData);

        }

        // Normal update
        insertSleepDataDebug(sleepDatas);

        // A DBNotAvailableException from the consolidated helper is printed and ignored. The rows
        // are already in this table by then.
        try {
            // Insert to Consolidated DB
            GlanceApp.get().getConSleepDbHelper().insertSleepData(sleepDatas, null);
        } catch (DBNotAvailableException dbae){
            dbae.printStackTrace();
        }
    }
    //*******************  For Debug End **********************************************************

    public void deleteAll() {
        // Deletes through the shared handle; unlike the insert and update methods, it takes no
        // lock on this helper.
        AppLog.e("ERASE Sleep TABLE");
        db.delete(table_SLEEPDATAs, "", null);
    }
}
