/*
 * Stores per-session posture logs in a SQLite table, one row per log with start and end times,
 * device mac, user name, sixteen per-posture second counts, a session index, an uploaded flag and
 * a user id. The database handle comes from the lifecycle callbacks onDBCreate, onDBUpgrade and
 * onDBOpen, so one of them must run before any read or write. Device records enter through
 * insertPostureDataOld, which converts them for insertPostureData. The get methods build SQL
 * strings, and several of them pass those strings to exeQueryPosture, which maps rows back by
 * column position. Writes and query calls lock on this instance, while cursors are read after the
 * lock is released.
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
import com.ralvinor.glance.model.PostureData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.ArrayList;

public class PostureDataSQLiteHelper implements GlanceSQLiteListener {
    private static final String database_NAME = "Glance_profile";
    public static final String table_POSTUREDATAs = "posturedatas";

    public static final String log_POSTURE_STARTTIME = "starttime";
    public static final String log_POSTURE_ENDTIME = "endtime";
    public static final String log_POSTURE_MAC = "mac";
    public static final String log_POSTURE_0 = "log_posture_0";
    public static final String log_POSTURE_1 = "log_posture_1";
    public static final String log_POSTURE_2 = "log_posture_2";
    public static final String log_POSTURE_3 = "log_posture_3";
    public static final String log_POSTURE_4 = "log_posture_4";
    public static final String log_POSTURE_5 = "log_posture_5";
    public static final String log_POSTURE_6 = "log_posture_6";
    public static final String log_POSTURE_7 = "log_posture_7";
    public static final String log_POSTURE_8 = "log_posture_8";
    public static final String log_POSTURE_9 = "log_posture_9";
    public static final String log_POSTURE_10 = "log_posture_10";
    public static final String log_POSTURE_11 = "log_posture_11";
    public static final String log_POSTURE_12 = "log_posture_12";
    public static final String log_POSTURE_13 = "log_posture_13";
    public static final String log_POSTURE_14 = "log_posture_14";
    public static final String log_POSTURE_15 = "log_posture_15";
    public static final String log_POSTURE_SESSION_INDEX = "session_idx";
    public static final String log_POSTURE_USER = "user";
    public static final String log_POSTURE_UPLOADED = "uploaded";
    public static final String log_POSTURE_USER_ID = "user_id"; //int
    private static final String[] COLUMNS_POSTURE = {
            log_POSTURE_STARTTIME, log_POSTURE_ENDTIME, log_POSTURE_MAC, log_POSTURE_USER,
            log_POSTURE_0, log_POSTURE_1, log_POSTURE_2, log_POSTURE_3, log_POSTURE_4,
            log_POSTURE_5, log_POSTURE_6, log_POSTURE_7, log_POSTURE_8, log_POSTURE_9,
            log_POSTURE_10, log_POSTURE_11, log_POSTURE_12, log_POSTURE_13, log_POSTURE_14,
            log_POSTURE_15,
            log_POSTURE_SESSION_INDEX
    };

    /**
     * Shared handle set by onDBCreate and onDBOpen. It stays null until one of them runs, which is
     * why the insert, update and exeQueryPosture paths check it before use.
     */
    private SQLiteDatabase db=null;

    public PostureDataSQLiteHelper(Context context) {
    }

    public void init() {

    }

    public SQLiteDatabase getDb() {
        return db;
    }

    @Override
    public void onDBCreate(SQLiteDatabase sqLiteDatabase) {
        AppLog.d("Create Posture Table");
        // Column order here fixes the positions exeQueryPosture reads: 0 start, 1 end, 2 mac, 3
        // user, 4 to 19 the sixteen counts, 20 session index, then uploaded and user_id. Adding a
        // column anywhere but the end would shift those indices.
        String CREATE_POSTURE_TABLE = "CREATE TABLE " + table_POSTUREDATAs + " ( " +
                log_POSTURE_STARTTIME + " INTEGER, " +
                log_POSTURE_ENDTIME + " INTEGER, " +
                log_POSTURE_MAC + " TEXT, " +
                log_POSTURE_USER + " TEXT," +
                log_POSTURE_0 + " INTEGER," +
                log_POSTURE_1 + " INTEGER," +
                log_POSTURE_2 + " INTEGER," +
                log_POSTURE_3 + " INTEGER," +
                log_POSTURE_4 + " INTEGER," +
                log_POSTURE_5 + " INTEGER," +
                log_POSTURE_6 + " INTEGER," +
                log_POSTURE_7 + " INTEGER," +
                log_POSTURE_8 + " INTEGER," +
                log_POSTURE_9 + " INTEGER," +
                log_POSTURE_10 + " INTEGER," +
                log_POSTURE_11 + " INTEGER," +
                log_POSTURE_12 + " INTEGER," +
                log_POSTURE_13 + " INTEGER," +
                log_POSTURE_14 + " INTEGER," +
                log_POSTURE_15 + " INTEGER," +
                log_POSTURE_SESSION_INDEX + " INTEGER, " +
                log_POSTURE_UPLOADED + " BOOLEAN, " +
                log_POSTURE_USER_ID + " INTEGER" +
                ")";
        sqLiteDatabase.execSQL(CREATE_POSTURE_TABLE);
        // Keeping the creating handle lets the helper work right after creation, without waiting
        // for onDBOpen.
        db = sqLiteDatabase;
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion) {
        // Only an upgrade from a version below 19 touches the table, and it creates the table only
        // when sqlite_master has no entry for it. For example, 18 to 20 creates a missing table,
        // while 19 to 20 leaves it alone. Any call whose newversion is not above oldversion takes
        // the else branch, which drops and recreates the table and loses all stored posture rows.
        if (newversion > oldversion) {
            if (oldversion < 19) {
                Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+table_POSTUREDATAs+"'", null);
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        onDBCreate(sqLiteDatabase);
                    }
                    cursor.close();
                }
            }
        } else {
            AppLog.e("Drop Posture Table");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + table_POSTUREDATAs);
            onDBCreate(sqLiteDatabase);
        }

    }

    @Override
    public void onDBOpen(SQLiteDatabase db) {
        this.db=db;
    }

    /**
     * Converts device records into PostureData rows and stamps each one with the last known mac,
     * the current user name and the given session index, then passes them to insertPostureData.
     * The sixteen second counts are copied by index 0 to 15, and the conversion time is logged in
     * milliseconds.
     */
    public void insertPostureDataOld(ArrayList<GlanceStatus.PostureData> incomePostureDatas, int sessionIdx, boolean uploaded) throws IllegalStateException {
        AppLog.d("calculating insertPostureDataOld time spent... ");
        long test_before = System.currentTimeMillis();
        ArrayList<PostureData> postureDatas = new ArrayList<PostureData>();

        for (GlanceStatus.PostureData postureData : incomePostureDatas) {
            PostureData temp = new PostureData();
            temp.startTime = postureData.getLogStartUTCTime();
            temp.endTime = postureData.getLogEndUTCTime();
            temp.mac = AppPref.getLastMac();
            temp.user = ProfileManager.getUserName();
            temp.sessionIndex = sessionIdx;

            for (int i = 0; i != 16; ++i) {
                temp.secondCount[i] = postureData.getPostureSecondCount(i);
            }
            postureDatas.add(temp);
        }
        long test_after = System.currentTimeMillis();
        AppLog.d("insertPostureDataOld spent time result: " + (test_after - test_before));

        insertPostureData(postureDatas,uploaded);
    }

    /**
     * Writes data[0] to data[15] into the sixteen count columns and returns the same ContentValues
     * object. An array shorter than sixteen throws ArrayIndexOutOfBoundsException.
     */
    private ContentValues putDataIntoContentValues(ContentValues values, int[] data) {
        values.put(log_POSTURE_0, data[0]);
        values.put(log_POSTURE_1, data[1]);
        values.put(log_POSTURE_2, data[2]);
        values.put(log_POSTURE_3, data[3]);
        values.put(log_POSTURE_4, data[4]);
        values.put(log_POSTURE_5, data[5]);
        values.put(log_POSTURE_6, data[6]);
        values.put(log_POSTURE_7, data[7]);
        values.put(log_POSTURE_8, data[8]);
        values.put(log_POSTURE_9, data[9]);
        values.put(log_POSTURE_10, data[10]);
        values.put(log_POSTURE_11, data[11]);
        values.put(log_POSTURE_12, data[12]);
        values.put(log_POSTURE_13, data[13]);
        values.put(log_POSTURE_14, data[14]);
        values.put(log_POSTURE_15, data[15]);
        return values;
    }

    /**
     * Inserts the whole batch in one transaction under the instance lock, so the batch is
     * committed only if every row is inserted. When db is null nothing happens and no error is
     * raised.
     */
    public void insertPostureData(ArrayList<PostureData> postureDatas, boolean uploaded) throws IllegalStateException {
        AppLog.d("Start insertPostureData");
        synchronized (this) {
            if (db != null) {
                db.beginTransaction();
                try {
                for (PostureData postureData : postureDatas) {
                    String msg = "income posture data: " + postureData.secondCount[0];
                    for (int indx = 1; indx != 16; ++indx) {
                        msg = msg + ", " + postureData.secondCount[indx];
                    }

                    ContentValues values = new ContentValues();
                    // records before this timestamp get shifted by SportLogDataManager.deltaMin
                    values.put(log_POSTURE_STARTTIME, (postureData.startTime<1435622400000L?postureData.startTime+ SportLogDataManager.deltaMin:postureData.startTime));
                    // The end time is shifted on the start time's test, not on its own. A row
                    // whose start is before the cutoff and whose end is after it still gets both
                    // times shifted by the same deltaMin, so its duration is unchanged.
                    values.put(log_POSTURE_ENDTIME, (postureData.startTime<1435622400000L?postureData.endTime+ SportLogDataManager.deltaMin:postureData.endTime));
                    // An empty or null mac or user falls back to the last known mac or the current
                    // profile user name.
                    values.put(log_POSTURE_MAC, TextUtils.isEmpty(postureData.mac) ? AppPref.getLastMac() : postureData.mac);
                    values.put(log_POSTURE_USER, TextUtils.isEmpty(postureData.user) ? ProfileManager.getUserName() : postureData.user);
                    values = putDataIntoContentValues(values, postureData.secondCount);
                    values.put(log_POSTURE_SESSION_INDEX, postureData.sessionIndex);
                    // The uploaded flag is the same for the whole batch. The boolean is stored as
                    // 1 or 0, which is what getNotUploadedPostureData and setPostureDataUploaded
                    // compare against.
                    values.put(log_POSTURE_UPLOADED, uploaded);
                    // The user id always comes from the current preference, not from the record.
                    values.put(log_POSTURE_USER_ID, AppPref.getCurrentUserId());
                    if (db != null && db.isOpen()) {
                        db.insert(table_POSTUREDATAs, null, values);

                    } else {
                        AppLog.e("Error, db is closed before insert in insertPostureData");
                        // Returning here skips setTransactionSuccessful, so the finally block's
                        // endTransaction rolls back every row already inserted in this batch.
                        return;
                    }
                }
                db.setTransactionSuccessful();
                } finally {
                    if (db != null && db.isOpen()) {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Overwrites the sixteen counts and the session index of every row matching the record's
     * times, its mac and the current user id. It also resets uploaded to false, so
     * getNotUploadedPostureData returns those rows again. The stored start and end times are kept
     * as they are.
     */
    public void updatePostureData(PostureData postureData){
        synchronized (this) {
            long delta_timestamp=2000L;
            // A row matches only when both its start and its end lie strictly within 2000 ms of
            // the given times. For startTime 10000 that is 8000 < starttime < 12000, so a row
            // exactly 2000 ms away does not match. An empty postureData.mac falls back to the last
            // known mac, and any number of rows may be updated.
            String strFilter = log_POSTURE_STARTTIME +" > "+(postureData.startTime-delta_timestamp)
                    +" and "+log_POSTURE_STARTTIME+" < "+(postureData.startTime+delta_timestamp)
                    +" and "+log_POSTURE_ENDTIME+" > "+(postureData.endTime-delta_timestamp)
                    +" and "+log_POSTURE_ENDTIME+" < "+(postureData.endTime+delta_timestamp)
                    +" and "+log_POSTURE_MAC+" ='"+(TextUtils.isEmpty(postureData.mac)?AppPref.getLastMac():postureData.mac)+"'"
                    +" and "+ PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+ AppPref.getCurrentUserId();
            ContentValues args = new ContentValues();
            args = putDataIntoContentValues(args, postureData.secondCount);
            args.put(log_POSTURE_SESSION_INDEX, postureData.sessionIndex);
            args.put(log_POSTURE_UPLOADED, false);
            // When the database is null or closed, the update is only logged and nothing changes.
            if (db != null && db.isOpen()) {
                db.update(PostureDataSQLiteHelper.table_POSTUREDATAs,args,strFilter, null);
            } else {
                AppLog.e("Error, db is closed before insert in updatePostureData");
            }
        }
    }

    /**
     * Reports whether at least one row matches the same 2000 ms start and end window, mac fallback
     * and current user id that updatePostureData uses. For endTime 50000, rows with endtime 48001
     * to 51999 qualify on that side.
     */
    public boolean duplicationCheck(PostureData postureData) {
        long delta_timestamp=2000L;

        String Query = "Select * from " + PostureDataSQLiteHelper.table_POSTUREDATAs
                + " where " + PostureDataSQLiteHelper.log_POSTURE_STARTTIME + " > " + (postureData.startTime - delta_timestamp)
                + " and " + PostureDataSQLiteHelper.log_POSTURE_STARTTIME + " < " + (postureData.startTime + delta_timestamp)
                + " and " + PostureDataSQLiteHelper.log_POSTURE_ENDTIME + " > " + (postureData.endTime - delta_timestamp)
                + " and " + PostureDataSQLiteHelper.log_POSTURE_ENDTIME + " < " + (postureData.endTime + delta_timestamp)
                + " and " + PostureDataSQLiteHelper.log_POSTURE_MAC+" ='"+(TextUtils.isEmpty(postureData.mac)?AppPref.getLastMac():postureData.mac)+"'"
                + " and " + PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+AppPref.getCurrentUserId()
                ;
        Cursor cursor;
        synchronized (this) {
            // The lock covers only issuing the query; counting and closing the cursor happen after
            // it is released.
            cursor = db.rawQuery(Query, null);
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Inserts each record without a transaction and without the time shift of insertPostureData.
     * It always uses the last known mac, the current user name and user id, and uploaded false. A
     * closed handle stops the loop, and the rows already inserted are kept.
     */
    public void insertPostureDataDebug(ArrayList<PostureData> postureDatas) throws IllegalStateException {
        AppLog.d("Start insertPostureData");
        synchronized (this) {
            for (PostureData postureData : postureDatas) {

                AppLog.d("insert:" + postureData.startTime + ", " + postureData.endTime);

                ContentValues values = new ContentValues();
                values.put(log_POSTURE_STARTTIME, postureData.startTime);
                values.put(log_POSTURE_ENDTIME, postureData.endTime);
                values.put(log_POSTURE_MAC, AppPref.getLastMac());
                values.put(log_POSTURE_USER, ProfileManager.getUserName());
                values = putDataIntoContentValues(values, postureData.secondCount);
                values.put(log_POSTURE_SESSION_INDEX, postureData.sessionIndex);
                values.put(log_POSTURE_UPLOADED, false);
                values.put(log_POSTURE_USER_ID, AppPref.getCurrentUserId());
                if(db!=null&&db.isOpen()) {
                    db.insert(table_POSTUREDATAs, null, values);
                }else{
                    AppLog.e("Error, db is closed before insert in insertPostureData");
                    return;
                }
            }
        }
        AppLog.d("End insertPostureData");
    }

    public ArrayList<PostureData> getPostureData() {
        String query = "SELECT  * FROM " + table_POSTUREDATAs;
        return exeQueryPosture(query);
    }

    public ArrayList<PostureData> getPostureData(int userid) {
        String query = "SELECT  * FROM " + table_POSTUREDATAs +" WHERE "+ log_POSTURE_USER_ID+"="+userid;
        return exeQueryPosture(query);
    }

    /**
     * Limits rows to the given mac and the current user id; the mac goes into the SQL as a quoted
     * literal.
     */
    public ArrayList<PostureData> getPostureData(String deviceMac) {
        String query = "SELECT  * FROM "+ table_POSTUREDATAs +" where "+ log_POSTURE_MAC+" = '"+ deviceMac + "'" +
                " and "+ PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+ AppPref.getCurrentUserId();
        return exeQueryPosture(query);
    }

    /**
     * Matches rows stored with uploaded false for the given user.
     */
    public ArrayList<PostureData> getNotUploadedPostureData(int user_id) {
        String query = "SELECT * FROM " + table_POSTUREDATAs + " WHERE " + log_POSTURE_USER_ID + "=" + user_id + " AND "+log_POSTURE_UPLOADED+"" + "=0";
        return exeQueryPosture(query);
    }

    /**
     * Marks every row of the user as uploaded in one statement. This includes rows inserted after
     * the matching getNotUploadedPostureData call.
     */
    public void setPostureDataUploaded(int user_id){
        String sql = "UPDATE "+table_POSTUREDATAs+" SET "+log_POSTURE_UPLOADED+"=1 WHERE "+log_POSTURE_USER_ID+"="+user_id;
        db.execSQL(sql);
    }

    /**
     * Returns the distinct session indexes of the current user's rows for the mac whose start time
     * lies between startTime and endTime inclusive, leaving out -1. It returns null when no row
     * matches. GROUP BY gives one result per session, so rows in sessions 4, 4 and 5 yield the two
     * values 4 and 5.
     */
    public int[] getPostureSessionCount(String deviceMac, long startTime, long endTime) {
        String query = "SELECT "+ log_POSTURE_SESSION_INDEX +" FROM "+ table_POSTUREDATAs + " where "+ log_POSTURE_MAC+" = '"+
                deviceMac+ "'" + " and "+PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+AppPref.getCurrentUserId()+
                " and "+ log_POSTURE_STARTTIME + " >= " + startTime + " and " + log_POSTURE_STARTTIME + " <= " + endTime + " and " + log_POSTURE_SESSION_INDEX + " != '-1'" + " group by " + log_POSTURE_SESSION_INDEX  + " order by "+log_POSTURE_STARTTIME+" asc";
        AppLog.d("getPostureSessionCount query="+query);
        int[] sessionIndexArray = null;
        Cursor cursor;
        synchronized (this) {
            cursor = db.rawQuery(query, null);
        }

        int ii = 0;
        if (!cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                // The array is sized from the cursor count only after moveToFirst succeeds, giving
                // exactly one slot per returned row.
                sessionIndexArray = new int[cursor.getCount()];
                do {
                    sessionIndexArray[ii++] = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return sessionIndexArray;
    }


    /**
     * Runs any query whose result has the table's full column layout and maps rows by position, so
     * a query selecting fewer or reordered columns would read the wrong values. A null or closed
     * database, or a null cursor, yields an empty list rather than null.
     */
    public ArrayList<PostureData> exeQueryPosture(String query){
        ArrayList<PostureData> postureData = new ArrayList<>();
        if(db!=null&&db.isOpen()) {
            Cursor cursor;
            synchronized (this) {
                cursor = db.rawQuery(query, null);
            }

            if (cursor == null) {
                AppLog.e("Error cursor null in exeQueryPosture");
                postureData = new ArrayList<>();
            } else {
                if (!cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        do {
                            PostureData mPostureData = new PostureData();
                            mPostureData.startTime = cursor.getLong(0);
                            mPostureData.endTime = cursor.getLong(1);
                            mPostureData.mac = cursor.getString(2);
                            mPostureData.user = cursor.getString(3);

                            for (int i = 0; i != 16; ++i) {
                                mPostureData.secondCount[i] = cursor.getInt(i + 4);
                            }

                            // Column 20 is the session index; uploaded and user_id are not read
                            // back.
                            mPostureData.sessionIndex = cursor.getLong(20);
                            postureData.add(mPostureData);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        }else{
            AppLog.e("Error, db is close before query in exeQueryPosture");
            postureData = new ArrayList<>();
        }
        return postureData;
    }

    /**
     * Returns the highest session index over all users and devices, or -1 when the table is empty.
     */
    public int getLastSessionIndex() {
        int lastId = -1;
        String query = "SELECT " + log_POSTURE_SESSION_INDEX + " from " + table_POSTUREDATAs +
                " order" +
                " by " + log_POSTURE_SESSION_INDEX + " DESC limit 1";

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
     * Returns the earliest start time stored for the mac and the current user, or 0 when there is
     * none.
     */
    public long getFirstRecordStartTime(String deviceMac){
        long starttime = 0l;
        String query = "SELECT " + log_POSTURE_STARTTIME + " FROM " + table_POSTUREDATAs + " where " + log_POSTURE_MAC +
                " = '" + deviceMac + "'" +
                " and "+PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+AppPref.getCurrentUserId()
                +" order by "+log_POSTURE_STARTTIME+" asc limit 1";

        Cursor c;
        synchronized (this) {
            c = db.rawQuery(query, null);
        }
        if (c != null && c.moveToFirst()) {
            starttime = c.getLong(0);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }

        return starttime;
    }

    /**
     * Returns the largest end time not after endTime for the mac and the current user, or 0 when
     * no row qualifies.
     */
    public long getLatestRecordEndTimeByTime(String deviceMac, long endTime){
        long endtime = 0l;
        String query = "SELECT " + log_POSTURE_ENDTIME + " FROM " + table_POSTUREDATAs + " where " + log_POSTURE_MAC +
                " = '" + deviceMac + "'" +
                " and "+PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+AppPref.getCurrentUserId()
                +" and " + log_POSTURE_ENDTIME +" <= '"+ endTime +"' order by "+log_POSTURE_ENDTIME+" desc limit 1";

        Cursor c;
        synchronized (this) {
            c = db.rawQuery(query, null);
        }
        if (c != null && c.moveToFirst()) {
            endtime = c.getLong(0);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return endtime;
    }

    /**
     * Among the current user's rows for the mac that start at or after start, takes the one with
     * the smallest end time and returns its start time. Returns 0 when no row qualifies.
     */
    public long getNewestRecordEndTimeByTime(String deviceMac, long start){
        long endtime = 0l;
        String query = "SELECT " + log_POSTURE_STARTTIME + " FROM " + table_POSTUREDATAs + " where " + log_POSTURE_MAC +
                " = '" + deviceMac + "'" +
                " and "+PostureDataSQLiteHelper.log_POSTURE_USER_ID+"="+AppPref.getCurrentUserId()
                +" and " + log_POSTURE_STARTTIME +" >= '"+ start +"' order by "+log_POSTURE_ENDTIME+" asc limit 1";

        Cursor c;
        synchronized (this) {
            c = db.rawQuery(query, null);
        }
        if (c != null && c.moveToFirst()) {
            endtime = c.getLong(0);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return endtime;
    }

    /**
     * Reassigns every row stored with user id -1 to the given account id; rows that already have
     * another id are untouched.
     */
    public void migrateOldLogToSpecificAccount(int id){
        db.execSQL("UPDATE "+table_POSTUREDATAs+" SET "+log_POSTURE_USER_ID+"="+id+" WHERE "+log_POSTURE_USER_ID+"=-1");
    }
}
