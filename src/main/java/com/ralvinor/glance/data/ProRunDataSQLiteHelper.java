/*
 * Stores and queries per-interval run records in the "prorundatas" SQLite table, acting as a
 * GlanceSQLiteListener whose onDBCreate, onDBUpgrade and onDBOpen callbacks hand over the
 * SQLiteDatabase kept in db; until one of them runs, db stays null. Device records enter through
 * insertProRunDataOld, which turns them into ProRunData rows and passes them to insertProRunData,
 * while duplicationCheck and the two updateProRunData overloads match stored rows whose start and
 * end lie within two seconds. Reads either go through exeQueryProRun, which maps SELECT * rows
 * back to ProRunData by column position, or run aggregate queries that combine rows sharing a
 * session index. Most queries are scoped to a device MAC and the current user id from AppPref, and
 * most database calls are made inside synchronized(this) blocks.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProRunDataSQLiteHelper implements GlanceSQLiteListener {

    private static final String database_NAME ="Glance_profile";
    public static final String table_PRORUNDATAs = "prorundatas";

    public static final String log_PRORUN_STARTTIME = "starttime";
    public static final String log_PRORUN_ENDTIME = "endtime";
    public static final String log_PRORUN_TYPE = "type";
    public static final String log_PRORUN_MAC = "mac";
    public static final String log_PRORUN_USER = "user";
    public static final String log_PRORUN_STEP = "step";
    public static final String log_PRORUN_CADENCE = "cadence";
    public static final String log_PRORUN_SUM = "sum";
    public static final String log_PRORUN_AVG_PEAK = "avgpeak";
    public static final String log_PRORUN_AVG_VALLEY = "avgvalley";
    /**
     * A session index of -1 is filtered out by every session query below, and
     * generateDebugProDataDetail allocates one above the highest stored index.
     */
    public static final String log_PRORUN_SESSION_INDEX= "session_idx";
    /**
     * This column and user_id come last in the table. onDBUpgrade adds them to older tables, where
     * existing rows receive false and -1 respectively.
     */
    public static final String log_PRORUN_UPLOADED = "uploaded";
    public static final String log_PRORUN_USER_ID = "user_id";

    private static final String[] COLUMNS_PRORUN = {log_PRORUN_STARTTIME, log_PRORUN_ENDTIME, log_PRORUN_TYPE, log_PRORUN_MAC, log_PRORUN_USER, log_PRORUN_STEP, log_PRORUN_CADENCE, log_PRORUN_SUM, log_PRORUN_AVG_PEAK, log_PRORUN_AVG_VALLEY, log_PRORUN_SESSION_INDEX};

    /**
     * Set by onDBCreate or onDBOpen. Methods that guard against a null or closed handle log and
     * return 0, an empty list or nothing.
     */
    private SQLiteDatabase db = null;

    public ProRunDataSQLiteHelper(Context context) {
    }

    public void init() {

    }

    public SQLiteDatabase getDb() { return db; }

    /**
     * Creates the table and keeps the handle. It is called by the database owner on first creation
     * and also from onDBUpgrade when the table is missing or has been dropped.
     */
    @Override
    public void onDBCreate(SQLiteDatabase db) {
        AppLog.d("Create Sleep Table");
        // The column order here fixes the positions 0 to 10 that exeQueryProRun reads from SELECT
        // * rows: type, starttime, endtime, mac, user, step, cadence, sum, avgpeak, avgvalley,
        // session_idx.
        String CREATE_PRORUN_TABLE = "CREATE TABLE " + table_PRORUNDATAs
                + " ( " + log_PRORUN_TYPE + " INTEGER, "
                + log_PRORUN_STARTTIME + " INTEGER, "
                + log_PRORUN_ENDTIME + " INTEGER, "
                + log_PRORUN_MAC + " TEXT, "
                + log_PRORUN_USER + " TEXT,"
                + log_PRORUN_STEP + " INTEGER,"
                + log_PRORUN_CADENCE + " INTEGER,"
                + log_PRORUN_SUM + " INTEGER,"
                + log_PRORUN_AVG_PEAK + " INTEGER,"
                + log_PRORUN_AVG_VALLEY + " INTEGER,"
                + log_PRORUN_SESSION_INDEX + " INTEGER,"
                + log_PRORUN_UPLOADED + " BOOLEAN,"
                + log_PRORUN_USER_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_PRORUN_TABLE);

        this.db = db;
    }

    /**
     * Only upgrades are applied step by step: below version 13 the table is created if absent, and
     * below 16 the two later columns are added if missing. Example: going from 12 to 16 creates
     * the full table, so the column check then finds both columns and issues no ALTER.
     */
    @Override
    public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            if(oldVersion < 13) {
                // sqlite_master lists existing tables, so an empty result means the table was
                // never created.
                String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"+table_PRORUNDATAs+"'";

                Cursor cursor = db.rawQuery(query, null);
                if(cursor != null) {
                    if(cursor.getCount() <= 0) {
                        onDBCreate(db);
                    }
                    cursor.close();
                }
            }
            if(oldVersion < 16) {
                boolean create_uploaded = true;
                boolean create_user_id = true;

                // The query runs over the whole table only to read its column names from the
                // cursor, which tells which of the two newer columns are still missing.
                Cursor cursor = db.query(table_PRORUNDATAs, null, null, null, null, null, null, null);
                if(cursor != null) {
                    String[] cols = cursor.getColumnNames();
                    for(String col : cols) {
                        if (col.equals(log_PRORUN_UPLOADED))
                            create_uploaded = false;
                        if (col.equals(log_PRORUN_USER_ID))
                            create_user_id = false;

                    }
                    if(create_uploaded) {
                        // Adding the column with a default gives every existing row a value, so
                        // getNotUploadedProrunData and the user_id filters behave the same for old
                        // and new rows.
                        String query = "ALTER TABLE " + table_PRORUNDATAs + " ADD " + log_PRORUN_UPLOADED + " BOOLEAN DEFAULT false";
                        db.execSQL(query);
                    }
                    if(create_user_id) {
                        String query = "ALTER TABLE " + table_PRORUNDATAs + " ADD " + log_PRORUN_USER_ID + " INTEGER DEFAULT -1";
                        db.execSQL(query);
                    }
                }

                if(   (cursor != null) & (!cursor.isClosed()))
                    cursor.close();
            }
        }
        else {
            // A same or lower version drops all stored records and recreates an empty table.
            AppLog.e("Drop ProRun Table");
            db.execSQL("DROP TABLE IF EXISTS " + table_PRORUNDATAs);
            onDBCreate(db);
        }
    }

    @Override
    public void onDBOpen(SQLiteDatabase db) {
        // Reopening the database replaces the kept handle, so later calls use the current
        // connection.
        this.db = db;
    }

    /**
     * Converts records received from the device into ProRunData and delegates the write to
     * insertProRunData. The elapsed conversion time is logged in milliseconds.
     */
    public void insertProRunDataOld(ArrayList<GlanceStatus.ProRunData> proRunDatas, int sessionIndex, boolean uploaded) throws IllegalStateException {

        AppLog.d("calculating insertProRunDataOld time spent... ");
        long beforeWork = System.currentTimeMillis();
        ArrayList<ProRunData> saveData = new ArrayList<>();

        for (GlanceStatus.ProRunData proRunData : proRunDatas) {
            ProRunData temp = new ProRunData();
            temp.startTime = proRunData.getLogStartUTCTime();
            temp.endTime = proRunData.getLogEndUTCTime();
            // The sport type is stored as its enum ordinal, which the type filters in the session
            // queries compare against.
            temp.type = proRunData.getSportType().ordinal();
            temp.step = proRunData.getStep();
            temp.cadence = proRunData.getCadence();
            temp.sum = proRunData.getSum();
            temp.avgPeak = proRunData.getAvgPeak();
            temp.avgValley = proRunData.getAvgValley();
            // Every converted record is stamped with the last connected MAC, the profile user name
            // and the same caller-given session index.
            temp.mac = AppPref.getLastMac();
            temp.user = ProfileManager.getUserName();
            temp.sessionIndex = sessionIndex;
            saveData.add(temp);
        }

        long afterWork = System.currentTimeMillis();
        AppLog.d("insertProRunDataOld spent time result: " + (afterWork - beforeWork));

        insertProRunData(saveData, uploaded);
    }

    /**
     * Writes all records in one transaction, so either all rows land or none do. The uploaded flag
     * is applied to every row, and user_id always comes from AppPref rather than the record.
     */
    public void insertProRunData(ArrayList<ProRunData> proRunDatas, boolean uploaded) throws IllegalStateException {

        AppLog.d("Start insertSleepData");
        synchronized (this) {

            // Without a handle nothing is written and no error is reported.
            if (db == null)
                return;

            // The transaction covers the whole loop, and the finally block below ends it. An empty
            // list commits an empty transaction.
            db.beginTransaction();
            try {
            for (ProRunData proRunData : proRunDatas) {

                // new pro run data; times before the cut-off are shifted by deltaMin
                ContentValues values = new ContentValues();
                // The end time's shift is also decided by startTime, so a record that straddles
                // the cut-off keeps its length: start = cut-off minus 1000 and end = cut-off plus
                // 5000 both move by deltaMin.
                values.put(log_PRORUN_STARTTIME, proRunData.startTime < 1435622400000L ?
                        (proRunData.startTime + SportLogDataManager.deltaMin) : proRunData.startTime);
                values.put(log_PRORUN_ENDTIME, proRunData.startTime < 1435622400000L ?
                        (proRunData.endTime + SportLogDataManager.deltaMin) : proRunData.endTime);
                // An empty MAC or user name falls back to the last connected MAC and the profile
                // user name.
                values.put(log_PRORUN_MAC, TextUtils.isEmpty(proRunData.mac) ? AppPref.getLastMac() : proRunData.mac);
                values.put(log_PRORUN_USER, TextUtils.isEmpty(proRunData.user) ? ProfileManager.getUserName() : proRunData.user);
                values.put(log_PRORUN_TYPE, proRunData.type);
                values.put(log_PRORUN_STEP, proRunData.step);
                values.put(log_PRORUN_CADENCE, proRunData.cadence);
                values.put(log_PRORUN_SUM, proRunData.sum);
                values.put(log_PRORUN_AVG_PEAK, proRunData.avgPeak);
                values.put(log_PRORUN_AVG_VALLEY, proRunData.avgValley);
                values.put(log_PRORUN_SESSION_INDEX, proRunData.sessionIndex);
                values.put(log_PRORUN_UPLOADED, uploaded);
                values.put(log_PRORUN_USER_ID, AppPref.getCurrentUserId());

                // insert data
                if (db != null && db.isOpen())
                    db.insert(table_PRORUNDATAs, null, values);
                else {
                    // Returning here skips setTransactionSuccessful, and the finally block still
                    // runs.
                    AppLog.e("Error, db is closed before insert in insertProRunData");
                    return;
                }
            }
            db.setTransactionSuccessful();
            } finally {
                // endTransaction without a successful mark rolls back every insert made in this
                // call. The isOpen check avoids calling it on a closed handle.
                if (db != null && db.isOpen()) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Returns the smallest start time stored for the MAC and the current user. It returns 0 when
     * the handle is missing or closed.
     */
    public long getEarliestDataTime(String deviceMac) {

        long ret = 0;

        if(db == null || !db.isOpen()) {
            AppLog.e("Error, db is null or not open in getEarliestDataTime");
            return ret;
        }

        // The MAC is bound as a ? argument, while the user id is concatenated as a number.
        String query = "SELECT MIN(" + log_PRORUN_STARTTIME + ") FROM " + table_PRORUNDATAs +
                " WHERE " + log_PRORUN_MAC + " = ? and " + log_PRORUN_USER_ID+"="+AppPref.getCurrentUserId();

        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if(  (cursor != null)&  !cursor.isClosed() && cursor.moveToNext()) {
            ret = cursor.getLong(0);
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Overwrites the measurement fields of rows that match a record received again from the
     * device. Start and end times, the session index and the uploaded flag of matched rows stay
     * unchanged.
     */
    public void updateProRunData(GlanceStatus.ProRunData proRunData) {
        AppLog.w("UpdateProRunData triggered (There is duplicate old data received from device):" + proRunData.getLogStartUTCTime() +", " + proRunData.getLogEndUTCTime());
        synchronized (this) {
            // match records within two seconds of the given times
            long deltaTime = 2000L;
            // The bounds are strict: for a start of 10 000 ms only stored starts from 8 001 to 11
            // 999 match. The ? is filled with the last connected MAC, not a MAC carried by the
            // record.
            String strFilter = "" + log_PRORUN_STARTTIME + " > " + (proRunData.getLogStartUTCTime()-deltaTime) + " and "+ log_PRORUN_STARTTIME + " < " + (proRunData.getLogStartUTCTime()+deltaTime)
                    + " and " + log_PRORUN_ENDTIME + " > " + (proRunData.getLogEndUTCTime()-deltaTime) + " and "+ log_PRORUN_ENDTIME + " < " + (proRunData.getLogEndUTCTime()+deltaTime) +
                    " and " + log_PRORUN_MAC +" = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()+" and " + log_PRORUN_TYPE + " = " + proRunData.getSportType().ordinal();
            String[] whereArgs = {String.valueOf(AppPref.getLastMac())};

            // update duplicate data
            ContentValues args = new ContentValues();
            // Only type and the five measurement columns are written, so a match can update
            // several rows at once if more than one lies in the window.
            args.put(log_PRORUN_TYPE, proRunData.getSportType().ordinal());
            args.put(log_PRORUN_STEP, proRunData.getStep());
            args.put(log_PRORUN_CADENCE, proRunData.getCadence());
            args.put(log_PRORUN_SUM, proRunData.getSum());
            args.put(log_PRORUN_AVG_PEAK, proRunData.getAvgPeak());
            args.put(log_PRORUN_AVG_VALLEY, proRunData.getAvgValley());

            // update data
            if(db == null || !db.isOpen()) {
                AppLog.e("Error, db is closed before insert in updateSleepData");
                return;
            }
            db.update(table_PRORUNDATAs, args, strFilter, whereArgs);
        }
    }

    /**
     * Uses the same matching window as the overload above, but also rewrites the session index and
     * clears the uploaded flag.
     */
    public void updateProRunData(ProRunData proRunData) {
        synchronized (this) {

            long deltaTime = 2000L;
            String strFilter = "" + log_PRORUN_STARTTIME + " > " + (proRunData.startTime-deltaTime) + " and "+ log_PRORUN_STARTTIME + " < " + (proRunData.startTime+deltaTime)
                    + " and " + log_PRORUN_ENDTIME + " > " + (proRunData.endTime-deltaTime) + " and "+ log_PRORUN_ENDTIME + " < " + (proRunData.endTime+deltaTime) +
                    " and " + log_PRORUN_MAC +" = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()+" and " + log_PRORUN_TYPE + " = " + proRunData.type;
            String[] whereArgs = {String.valueOf(AppPref.getLastMac())};

            // update duplicate data
            ContentValues args = new ContentValues();
            args.put(log_PRORUN_TYPE, proRunData.type);
            args.put(log_PRORUN_STEP, proRunData.step);
            args.put(log_PRORUN_CADENCE, proRunData.cadence);
            args.put(log_PRORUN_SUM, proRunData.sum);
            args.put(log_PRORUN_AVG_PEAK, proRunData.avgPeak);
            args.put(log_PRORUN_AVG_VALLEY, proRunData.avgValley);
            args.put(log_PRORUN_SESSION_INDEX, proRunData.sessionIndex);
            // Setting uploaded to false makes the updated rows appear again in
            // getNotUploadedProrunData.
            args.put(log_PRORUN_UPLOADED, false);

            // update data
            if(db == null || !db.isOpen()) {
                AppLog.e("Error, db is closed before insert in updateSleepData");
                return;
            }
            db.update(table_PRORUNDATAs, args, strFilter, whereArgs);
        }
    }

    /**
     * Returns true when at least one row matches the record within the two-second window, and
     * false otherwise.
     */
    public boolean duplicationCheck(ProRunData proRnData) {

        // A record counts as duplicate when start and end time are within two seconds
        // and mac, user id and type match.
        long deltaTime = 2000L;
        String Query = "Select * from " + table_PRORUNDATAs + " where " + log_PRORUN_STARTTIME
                + " > " + (proRnData.startTime-deltaTime) + " and "+ log_PRORUN_STARTTIME + " < "
                + (proRnData.startTime+deltaTime) + " and " + log_PRORUN_ENDTIME + " > "
                + (proRnData.endTime-deltaTime) + " and "+ log_PRORUN_ENDTIME + " < "
                + (proRnData.endTime+deltaTime) + " and " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="
                +AppPref.getCurrentUserId() + " and " + log_PRORUN_TYPE + " = " + proRnData.type;
        // The record's own MAC is used when present; otherwise the last connected MAC is used.
        // This differs from updateProRunData, which always binds the last MAC.
        String mac = TextUtils.isEmpty(proRnData.mac)?AppPref.getLastMac():proRnData.mac;

        // get data from database
        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(Query, new String[]{String.valueOf(mac)});
        }

        // Only the match count is needed, so the cursor is closed on both paths without reading
        // any row.
        if(cursor.getCount() <= 0){
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /* Only for debug */
    public void insertProRunDataDebug(ArrayList<ProRunData> proRunDatas) throws IllegalStateException {

        AppLog.d("Start insertSleepData");
        // Unlike insertProRunData, there is no transaction and no time shift, so each row is
        // committed on its own and earlier rows stay if the handle closes midway.
        synchronized (this) {
            for(ProRunData proRunData : proRunDatas) {
                AppLog.d("insert:"+proRunData.startTime+", "+proRunData.endTime);

                // new pro run data
                ContentValues values = new ContentValues();
                values.put(log_PRORUN_STARTTIME, proRunData.startTime);
                values.put(log_PRORUN_ENDTIME, proRunData.endTime);
                values.put(log_PRORUN_TYPE, proRunData.type);
                // MAC, user name and user id come from preferences whatever the record holds, and
                // uploaded is always false.
                values.put(log_PRORUN_MAC, AppPref.getLastMac());
                values.put(log_PRORUN_USER, ProfileManager.getUserName());
                values.put(log_PRORUN_TYPE, proRunData.type);
                values.put(log_PRORUN_STEP, proRunData.step);
                values.put(log_PRORUN_CADENCE, proRunData.cadence);
                values.put(log_PRORUN_SUM, proRunData.sum);
                values.put(log_PRORUN_AVG_PEAK, proRunData.avgPeak);
                values.put(log_PRORUN_AVG_VALLEY, proRunData.avgValley);
                values.put(log_PRORUN_SESSION_INDEX, proRunData.sessionIndex);
                values.put(log_PRORUN_UPLOADED, false);
                values.put(log_PRORUN_USER_ID, AppPref.getCurrentUserId());

                // insert data
                if(db == null || !db.isOpen()) {
                    AppLog.e("Error, db is closed before insert in insertProRunData");
                    return;
                }
                db.insert(table_PRORUNDATAs, null, values);
            }
        }
        AppLog.d("End insertProRunData");
        return;
    }

    /**
     * Returns every row in the table, across all users and devices.
     */
    public ArrayList<ProRunData> getProRunData() {
        String query = "SELECT  * FROM " + table_PRORUNDATAs;
        return exeQueryProRun(query);
    }

    /**
     * Filters only by the given user id, with no MAC condition.
     */
    public ArrayList<ProRunData> getProRunData(int userid) {
        String query = "SELECT  * FROM " + table_PRORUNDATAs + " WHERE "+log_PRORUN_USER_ID+"=" + userid;
        return exeQueryProRun(query);
    }


    /**
     * All rows for the MAC and the current user, in the order SQLite returns them.
     */
    public ArrayList<ProRunData> getProRunData(String deviceMac) {
        String query = "SELECT  * FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId();
        return exeQueryProRun(query, new String[]{String.valueOf(deviceMac)});
    }

    /**
     * A row is returned only when it lies wholly inside the range, with both bounds inclusive. A
     * record that starts before starttime or ends after endtime is left out.
     */
    public ArrayList<ProRunData> getProRunData(String deviceMac, long starttime, long endtime) {
        String query = "SELECT  * FROM " + table_PRORUNDATAs
                + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()
                + " and " + log_PRORUN_STARTTIME + " >= " + starttime + " and " + log_PRORUN_ENDTIME + " <= "  + endtime
                + " order by "+ log_PRORUN_STARTTIME+" asc";
        return exeQueryProRun(query, new String[]{String.valueOf(deviceMac)});
    }

    /**
     * Same range rule as the overload above. The flag picks ascending or descending start time.
     */
    public ArrayList<ProRunData> getProRunData(String deviceMac, long starttime, long endtime, boolean asc) {
        String query = "SELECT  * FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()
                + " and " + log_PRORUN_STARTTIME + " >= " + starttime + " and " + log_PRORUN_ENDTIME + " <= "  + endtime
                + " order by "+ log_PRORUN_STARTTIME+(asc ? " asc" : " desc");
        return exeQueryProRun(query, new String[]{String.valueOf(deviceMac)});
    }

    public ArrayList<ProRunData> getNotUploadedProrunData(int user_id){
        // Rows written through ContentValues.put with a boolean hold 1 or 0, so uploaded=0 selects
        // rows not yet marked as uploaded.
        String query = "SELECT * FROM " + table_PRORUNDATAs + " WHERE "+ log_PRORUN_USER_ID +"="+user_id +" AND "+ log_PRORUN_UPLOADED + "=0";
        return exeQueryProRun(query);
    }

    /**
     * Marks every row of the user as uploaded, not only the rows returned earlier by
     * getNotUploadedProrunData. The two logs run that query again to show the count before and
     * after.
     */
    public void setProrunDataUploaded(int user_id){
        AppLog.d("MORGAN see sth: prorun Before"+ getNotUploadedProrunData(user_id).size());
        String sql = "UPDATE " + table_PRORUNDATAs + " SET " + log_PRORUN_UPLOADED + "=1" + " WHERE " + log_PRORUN_USER_ID + "=" + user_id;
        db.execSQL(sql);
        AppLog.d("MORGAN see sth: prorun After"+ getNotUploadedProrunData(user_id).size());
    }


    /**
     * Despite its name, returns the distinct session indexes, not a count, whose rows start within
     * [startTime, endTime] for the MAC and current user. It returns null when no row matches.
     */
    public int[] getProRunSessionCount(String deviceMac, long startTime, long endTime) {

        int[] ret = null;

        // The column is declared INTEGER, so SQLite compares the quoted '-1' as a number and rows
        // without a session are left out.
        String query = "SELECT " + log_PRORUN_SESSION_INDEX + " FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()
                + " and " + log_PRORUN_STARTTIME + " >= " + startTime + " and "+log_PRORUN_STARTTIME + " <= " + endTime
                + " and " + log_PRORUN_SESSION_INDEX + " != '-1' group by "+log_PRORUN_SESSION_INDEX+" order by "+log_PRORUN_STARTTIME + " asc";

        AppLog.d("getProRunSessionCount query="+query);


        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        int index = 0;
        // The array is sized from the cursor only when a first row exists, so a non-null result
        // always has at least one element.
        if(  !cursor.isClosed() && (cursor.moveToFirst())) {
            ret = new int[cursor.getCount()];
            do {
                ret[index++] = cursor.getInt(0);
            } while(cursor.moveToNext());
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();

        return ret;
    }

    /**
     * Totals step, cadence, sum, avgpeak and avgvalley over every row of the sessions found by
     * getProRunSessionCount. It returns null when no session starts in the period.
     */
    public HashMap<String, Object> getProRunSumAttributesByPeriod(String deviceMac, GlanceStatus.ProRunSportType type, long startTime, long endTime) {

        HashMap<String, Object> ret = null;
        int[] intArray = getProRunSessionCount(deviceMac, startTime, endTime);

        if(intArray != null) {

            // convert array to string: ('1','2','3'...) in string format
            String inStatement = "(";
            // Builds an SQL IN list from the session indexes: {3, 4} gives "('3','4')". The array
            // is never empty here, so the closing parenthesis is always appended.
            for(int i = 0; i < intArray.length; i++) {
                inStatement += "'" + intArray[i] + "'";
                if(i != intArray.length - 1)
                    inStatement += ",";
                else
                    inStatement += ")";
            }

            // The session filter includes all rows of each chosen session, so rows of a session
            // that ends after endTime are counted too.
            String query = "SELECT min(" +log_PRORUN_STARTTIME+ "), max(" +log_PRORUN_ENDTIME+ "), sum(" +log_PRORUN_STEP+ "), sum(" +log_PRORUN_CADENCE+ "), " +
                    "sum(" +log_PRORUN_SUM+ "), sum(" +log_PRORUN_AVG_PEAK+ "), sum(" +log_PRORUN_AVG_VALLEY+ ") FROM " + table_PRORUNDATAs +
                    " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId() + " and " + log_PRORUN_SESSION_INDEX + " in " + inStatement;

            // UNDEFINED adds no type condition, so rows of every sport type are summed.
            if(type != GlanceStatus.ProRunSportType.UNDEFINED)
                query += " and " + log_PRORUN_TYPE + " = " + type.ordinal() + " order by "+log_PRORUN_STARTTIME +" asc";
            else
                query += " order by "+log_PRORUN_STARTTIME +" asc";

            AppLog.d("getProRunSumAttributesByPeriod query="+query);

            Cursor cursor;
            synchronized (this) {
                cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
            }

            if(  !cursor.isClosed() && (cursor.moveToFirst())) {
                ret = new HashMap<>();
                // The map is keyed by fixed strings: "intensity" holds the sum column and
                // "distance" holds the avgvalley column. The min start and max end in columns 0
                // and 1 are selected but not put into the map.
                ret.put("step", cursor.getLong(2));
                ret.put("cadence", cursor.getLong(3));
                ret.put("intensity", cursor.getLong(4));
                ret.put("avgpeak", cursor.getLong(5));
                ret.put("distance", cursor.getLong(6));
            }
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return ret;
    }

    /**
     * Returns one ProRunData holding the span and the column totals of a single session, tagged
     * with session_id.
     */
    public ProRunData getProRunSumAttributeBySession(String deviceMac, GlanceStatus.ProRunSportType type, int session_id) {
        ProRunData proRunDatas = new ProRunData();

        // An aggregate query returns one row even when nothing matches, so the fields are filled
        // from that row. Passing -1 matches nothing because of the != '-1' condition.
        String query = "SELECT min(" +log_PRORUN_STARTTIME+ "), max(" +log_PRORUN_ENDTIME+ "), sum(" +log_PRORUN_STEP+ "), sum(" +log_PRORUN_CADENCE+ "), " +
                "sum(" +log_PRORUN_SUM+ "), sum(" +log_PRORUN_AVG_PEAK+ "), sum(" +log_PRORUN_AVG_VALLEY+ ") FROM " + table_PRORUNDATAs +
                " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId() + " and " + log_PRORUN_SESSION_INDEX + " = '" + session_id + "' and " +
                log_PRORUN_SESSION_INDEX + " != '-1'";

        if(type != GlanceStatus.ProRunSportType.UNDEFINED)
            query += " and " + log_PRORUN_TYPE + " = " + type.ordinal() + " order by "+log_PRORUN_STARTTIME +" asc";
        else
            query += " order by "+log_PRORUN_STARTTIME +" asc";

        AppLog.d("getProRunSumAttributeBySession query=" + query);

        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if(  !cursor.isClosed() && (cursor.moveToFirst())) {
            proRunDatas = new ProRunData();
            proRunDatas.startTime = cursor.getLong(0);
            proRunDatas.endTime = cursor.getLong(1);
            proRunDatas.step = cursor.getLong(2);
            proRunDatas.cadence = cursor.getLong(3);
            proRunDatas.sum = cursor.getLong(4);
            proRunDatas.avgPeak = cursor.getLong(5);
            proRunDatas.avgValley = cursor.getLong(6);
            proRunDatas.sessionIndex = session_id;
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();

        return proRunDatas;
    }

    /**
     * Returns the individual rows of one session in ascending start order, optionally limited to
     * one sport type.
     */
    public ArrayList<ProRunData> getProRunDataBySession(String deviceMac, GlanceStatus.ProRunSportType type, int session_id) {
        ArrayList<ProRunData> proRunDatas = new ArrayList<>();

        String query = "SELECT * FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId() + " and " +
                log_PRORUN_SESSION_INDEX + " = '" + session_id + "' and " +log_PRORUN_SESSION_INDEX + " != '-1'";

        if(type != GlanceStatus.ProRunSportType.UNDEFINED)
            query += " and " + log_PRORUN_TYPE + " =" + type.ordinal() + " order by "+log_PRORUN_STARTTIME +" asc";
        else
            query += " order by "+log_PRORUN_STARTTIME +" asc";

        AppLog.d("getProRunDataBySession query=" + query);

        return exeQueryProRun(query, new String[]{String.valueOf(deviceMac)});
    }

    /**
     * Same selection as getProRunSumAttributeBySession but takes the maximum of each measurement
     * column instead of the total. The span is still min start to max end.
     */
    public ProRunData getProRunMaxAttributeBySession(String deviceMac, GlanceStatus.ProRunSportType type, int session_id) {
        ProRunData proRunDatas = new ProRunData();

        String query = "SELECT min(" +log_PRORUN_STARTTIME+ "), max(" +log_PRORUN_ENDTIME+ "), max(" +log_PRORUN_STEP+ "), max(" +log_PRORUN_CADENCE+ "), " +
                "max(" +log_PRORUN_SUM+ "), max(" +log_PRORUN_AVG_PEAK+ "), max(" +log_PRORUN_AVG_VALLEY+ ") FROM " + table_PRORUNDATAs +
                " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId() + " and " + log_PRORUN_SESSION_INDEX + " = '" + session_id + "' and " +
                log_PRORUN_SESSION_INDEX + " != '-1'";

        if(type != GlanceStatus.ProRunSportType.UNDEFINED)
            query += " and " + log_PRORUN_TYPE + " = " + type.ordinal() + " order by "+log_PRORUN_STARTTIME +" asc";
        else
            query += " order by "+log_PRORUN_STARTTIME +" asc";

        AppLog.d("getProRunSumAttributeBySession query=" + query);

        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if(  !cursor.isClosed() && (cursor.moveToFirst())) {
            proRunDatas = new ProRunData();
            proRunDatas.startTime = cursor.getLong(0);
            proRunDatas.endTime = cursor.getLong(1);
            proRunDatas.step = cursor.getLong(2);
            proRunDatas.cadence = cursor.getLong(3);
            proRunDatas.sum = cursor.getLong(4);
            proRunDatas.avgPeak = cursor.getLong(5);
            proRunDatas.avgValley = cursor.getLong(6);
            proRunDatas.sessionIndex = session_id;
        }
        if(cursor != null && !cursor.isClosed())
            cursor.close();

        return proRunDatas;
    }

    /**
     * Returns the largest end time stored for the MAC and the current user, or 0 when the handle
     * is missing or closed.
     */
    public long getLatestUpdateTime(String deviceMac, String user) {

        long ret = 0;

        if(db == null || !db.isOpen()) {
            AppLog.e("Error, db is close before query in getLatestUpdateTime");
            return ret;
        }

        String query = "SELECT MAX(" + log_PRORUN_ENDTIME + ") FROM " + table_PRORUNDATAs + " WHERE "
                + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+ AppPref.getCurrentUserId();

        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if((  !cursor.isClosed()) && (cursor.moveToNext())) {
            ret = cursor.getLong(0);
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Runs a query that has no ? placeholders, because no selection arguments are passed.
     */
    public ArrayList<ProRunData> exeQueryProRun(String query) {
        return exeQueryProRun(query, null);
    }

    /**
     * Maps each row of a SELECT * on this table to ProRunData. It returns an empty list when the
     * handle is unusable, the cursor is null or no row matches.
     */
    private ArrayList<ProRunData> exeQueryProRun(String query, String[] selectionArgs) {

        ArrayList<ProRunData> proRunDatas = new ArrayList<>();

        if(db == null || !db.isOpen()) {
            AppLog.e("Error, db is close before query in exeQueryProRun");
            return new ArrayList<>();
        }

        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, selectionArgs);
        }
        if (cursor == null) {
            AppLog.e("Error cursor null in exeQueryProRun");
            return new ArrayList<>();
        }

        // Columns are read by position, which only holds while the query selects all columns in
        // table order. The uploaded and user_id columns at positions 11 and 12 are not read.
        if(  !cursor.isClosed() && (cursor.moveToFirst())) {
            ProRunData mProRunData;
            do {
                mProRunData = new ProRunData();
                mProRunData.type = cursor.getInt(0);
                mProRunData.startTime = cursor.getLong(1);
                mProRunData.endTime = cursor.getLong(2);
                mProRunData.mac = cursor.getString(3);
                mProRunData.user = cursor.getString(4);
                mProRunData.step = cursor.getLong(5);
                mProRunData.cadence = cursor.getLong(6);
                mProRunData.sum = cursor.getLong(7);
                mProRunData.avgPeak = cursor.getLong(8);
                mProRunData.avgValley = cursor.getLong(9);
                mProRunData.sessionIndex = cursor.getLong(10);
                proRunDatas.add(mProRunData);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return proRunDatas;
    }

    public void generateDebugProRunData(int daybefore) {
    }

    /**
     * Returns the highest session index across all users and devices, or -1 when the table is
     * empty.
     */
    public int getLastSessionIndex() {
        String query = "SELECT " + log_PRORUN_SESSION_INDEX + " from " + table_PRORUNDATAs + " order by " + log_PRORUN_SESSION_INDEX + " DESC limit 1";

        int lastId = -1;
        Cursor c;
        synchronized (this) {
            c = db.rawQuery(query, null);
        }

        if (c != null && c.moveToFirst()) {
            lastId = c.getInt(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return lastId;
    }

    /**
     * Returns the earliest start time for the MAC and the current user, taken from the first row
     * in ascending order, or 0 when there is none.
     */
    public long getFirstRecordStartTime(String deviceMac) {
        String query = "SELECT " + log_PRORUN_STARTTIME + " FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()+" order by " + log_PRORUN_STARTTIME + " asc limit 1";

        long starttime = 0;
        Cursor c;
        synchronized (this) {
            c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if (c != null && c.moveToFirst()) {
            starttime = c.getLong(0);
        }
        if (c != null && !c.isClosed())
            c.close();

        return starttime;
    }

    /**
     * Returns the latest end time at or before endTime for the MAC and the current user, or 0 when
     * no row qualifies.
     */
    public long getLatestRecordEndTimeByTime(String deviceMac, long endTime) {
        long endtime = 0;
        // The quoted number is compared numerically because the endtime column has integer
        // affinity.
        String query = "SELECT " + log_PRORUN_ENDTIME + " FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID +"="+AppPref.getCurrentUserId()+" and " + log_PRORUN_ENDTIME + " <= '" + endTime + "' order by " + log_PRORUN_ENDTIME + " desc limit 1";
        Cursor c;

        synchronized (this) {
            c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if (c != null && c.moveToFirst()) {
            endtime = c.getLong(0);
        }
        if (c != null && !c.isClosed())
            c.close();

        return endtime;
    }


    /**
     * Among rows of the MAC and the current user that start at or after start, it takes the one
     * with the smallest end time and returns that row's starttime column, or 0 when none
     * qualifies.
     */
    public long getNewestRecordEndTimeByTime(String deviceMac, long start) {
        long endtime = 0;
        String query = "SELECT " + log_PRORUN_STARTTIME + " FROM " + table_PRORUNDATAs + " where " + log_PRORUN_MAC + " = ? and "+ log_PRORUN_USER_ID + "=" + AppPref.getCurrentUserId()+" and " + log_PRORUN_STARTTIME + " >= '" + start + "' order by " + log_PRORUN_ENDTIME + " asc limit 1";
        Cursor c;

        synchronized (this) {
            c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
        }

        if (c != null && c.moveToFirst()) {
            endtime = c.getLong(0);
        }
        if (c != null && !c.isClosed())
            c.close();

        return endtime;
    }

    /**
     * Fills the table with one-minute RUN records between two times of the day, daybefore days
     * back, all sharing one new session index.
     */
    public void generateDebugProDataDetail(int daybefore, int startHr, int startMin, int endHr, int endMin) {

        // start = startHr:startMin, daybefore days ago
        Calendar lastnight11pm = Calendar.getInstance();
        // Calendar is lenient by default, so subtracting days past the start of the month rolls
        // back into the previous month.
        lastnight11pm.set(Calendar.DATE, lastnight11pm.get(Calendar.DATE) - daybefore);
        lastnight11pm.set(Calendar.HOUR_OF_DAY, startHr);
        lastnight11pm.set(Calendar.MINUTE, startMin);
        lastnight11pm.set(Calendar.SECOND, 0);
        lastnight11pm.set(Calendar.MILLISECOND, 0);

        // end = endHr:endMin, daybefore days ago
        Calendar today8am = Calendar.getInstance();
        today8am.set(Calendar.DATE, today8am.get(Calendar.DATE) - daybefore);
        today8am.set(Calendar.HOUR_OF_DAY, endHr);
        today8am.set(Calendar.MINUTE, endMin);
        today8am.set(Calendar.SECOND, 0);
        today8am.set(Calendar.MILLISECOND, 0);

        ArrayList<ProRunData> proRunDatas = new ArrayList<>();

        long time = 60 * 1000;
        long startTime = lastnight11pm.getTimeInMillis();
        long endTime;

        long finalEndTime = today8am.getTimeInMillis();
        // On an empty table this gives session 0, because getLastSessionIndex returns -1.
        int lastIndex = getLastSessionIndex() + 1;

        int i = 0;

        while(startTime < finalEndTime) {

            // Each record runs from 1 ms after the previous boundary to the next minute: starting
            // at S gives [S+1, S+60000], then [S+60001, S+120000]. An end time not after the start
            // produces no records.
            endTime = startTime + time;
            startTime += 1;

            ProRunData detail = new ProRunData();
            detail.startTime = startTime;
            detail.type = GlanceStatus.ProRunSportType.RUN.ordinal();
            detail.endTime = endTime;
            detail.cadence = 1 * 60;
            // Step cycles 0, 10, 20, 30 and avgValley cycles 0 to 40 in steps of 10, so the rows
            // vary predictably.
            detail.step = (i % 4) * 10;
            detail.sum = 2000;
            detail.avgPeak = 6000;
            detail.avgValley = (i % 5) * 10;
            detail.sessionIndex = lastIndex;

            i++;

            startTime = endTime;
            proRunDatas.add(detail);
        }
        // Written through insertProRunDataDebug, so rows are not time-shifted and are marked as
        // not uploaded.
        insertProRunDataDebug(proRunDatas);
    }


    /**
     * Moves all logs without a user (user_id -1) to the given account.
     */
    public void migrateOldLogToSpecificAccount(int id){
        // -1 is the default that onDBUpgrade gives user_id on older tables, so this reassigns rows
        // stored before users were tracked.
        db.execSQL("UPDATE " + table_PRORUNDATAs + " SET " + log_PRORUN_USER_ID + "=" + id + " WHERE " + log_PRORUN_USER_ID + "=-1");
    }

    /**
     * Reassigns rows whose user_id is 0 to the given account; rows with -1 are left for
     * migrateOldLogToSpecificAccount.
     */
    public void migrateNonUserLogToSpecificAccount(int id){
        String sql = "UPDATE " + table_PRORUNDATAs + " SET " + log_PRORUN_USER_ID + "=" + id + " WHERE " + log_PRORUN_USER_ID + "=" + 0;
        db.execSQL(sql);
    }

}
