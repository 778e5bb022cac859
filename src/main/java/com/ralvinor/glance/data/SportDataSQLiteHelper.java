/*
 * Stores sport activity records in one SQLite table and implements the listener callbacks through
 * which the database owner creates, upgrades and opens that table. Each record holds a type, start
 * and end epoch-millisecond times, a count, duration, calories, distance, device mac, user name,
 * an upload flag and a user id. The handle arrives through onDBCreate or onDBOpen and is kept in
 * db. Most queries are scoped to the current user id from AppPref and to a device mac bound as a
 * parameter. Writes convert device logs to rows and deduplicate by start time; readers either map
 * whole rows through exeQuery or aggregate with SQL sum/min/max, optionally adding today's live
 * totals held in AppPref. processEmptyRestData fills hourly REST gaps, and exportData/importData
 * move this table and four sibling tables through a single delimited text file.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.manager.CaloriesManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.Setting;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * One instance serves all callers. Write paths and most raw queries synchronize on it, but the
 * lock covers only the rawQuery call, and cursors are read after it is released.
 */
public class SportDataSQLiteHelper implements GlanceSQLiteListener {
   // Table Name
   private static final String table_SPORTDATAs = "sportdatas";
   private static final String database_NAME = "Glance_profile";

   // Table columns
   private static final String log_TYPE = "type";
   private static final String log_STARTTIME = "starttime";
   private static final String log_ENDTIME = "endtime";
   private static final String log_COUNT = "count";
   private static final String log_MAC = "mac";
   private static final String log_USER = "user";
   private static final String log_DURATION = "duration";
   private static final String log_CALORIES = "calories";
   private static final String log_DISTANCE = "distance";
   /**
    * Holds 0 or 1 as written by inserts and by the setUploaded methods. The not-uploaded queries
    * select on uploaded=0.
    */
   private static final String log_UPLOADED = "uploaded";
   /**
    * Rows whose user id is -1 or 0 are reassigned by the two migrate methods at the end of the
    * class. Every other read filters on the current or a given id.
    */
   private static final String log_USERID = "userid";
   private ArrayList<SportData> getAllSportDatasCache;

   /**
    * Projection used by getAllSportDatasTime: the first nine table columns in table order, so
    * positions 6 to 8 are duration, calories and distance.
    */
   private static final String[] COLUMNS = {log_TYPE,log_STARTTIME,log_ENDTIME,log_COUNT,log_MAC,log_USER,log_DURATION,log_CALORIES, log_DISTANCE};

   /**
    * Assigned only by onDBCreate and onDBOpen, so it is null until one of them has run. Methods
    * that use it without a null or isOpen check need that to have happened first.
    */
   private SQLiteDatabase db;
   private boolean getAllSportDatasCacheValid = false;

   /**
    * The handle starts null and is filled in later by the listener callbacks.
    */
   public SportDataSQLiteHelper(Context context) {
      db = null;
   }

   public void init() {
   }

   public SQLiteDatabase getDb() {
      return db;
   }

   /**
    * Creates the table with eleven columns. Their order is what exeQuery and the other index-based
    * readers depend on: type 0, starttime 1, endtime 2, count 3, mac 4, user 5, duration 6,
    * calories 7, distance 8, uploaded 9, userid 10. It also adopts the given handle as db, so a
    * freshly created database is usable before any onDBOpen call.
    */
   @Override
   public void onDBCreate(SQLiteDatabase sqLiteDatabase) {
      AppLog.d("Create Sport Data Table");

      // SQL statement to create sport table
      String CREATE_SPORT_TABLE = "CREATE TABLE " + table_SPORTDATAs + " ( " +
         log_TYPE + " INTEGER, " +
         log_STARTTIME + " INTEGER, " +
         log_ENDTIME + " INTEGER, " +
         log_COUNT + " INTEGER, " +
         log_MAC + " TEXT, " +
         log_USER + " TEXT," +
         log_DURATION + " REAL," +
         log_CALORIES + " REAL," +
         log_DISTANCE + " REAL," +
         log_UPLOADED + " BOOLEAN," +
         log_USERID + " INTEGER)";

      // create sport table
      sqLiteDatabase.execSQL(CREATE_SPORT_TABLE);
      db = sqLiteDatabase;
   }

   /**
    * The upgrade steps are cumulative. An old version below 13 gets the table created if it is
    * absent, one below 16 gets the uploaded and userid columns if they are missing, and one below
    * 17 has the table rebuilt. Upgrading from 12 therefore runs all three steps. When newVersion
    * is not above oldVersion, the table is dropped and recreated, and every row is lost.
    */
   @Override
   public void onDBUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      if(newVersion > oldVersion) {
         // check if we need to create it
         if(oldVersion < 13) {
            // Looks the table name up in sqlite_master; a count of zero means the table does not
            // exist yet, so onDBCreate builds it at the current layout.
            Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_SPORTDATAs + "'", null);

            if(cursor != null) {
               if(cursor.getCount() <= 0) {
                  // create it
                  onDBCreate(sqLiteDatabase);
               }
               cursor.close();
            }
         }

         if(oldVersion < 16) {
            // A query with no selection is made only for its column names, which the cursor
            // reports even when the table holds no rows.
            Cursor cursor = sqLiteDatabase.query(table_SPORTDATAs, null, null, null, null, null, null, null);

            if(cursor != null) {
               // check if 'uploaded' and 'userid' columns exist. If not, add the column
               boolean add_uploaded_column = true;
               boolean add_userid_column = true;
               for(String column:cursor.getColumnNames()) {
                  if(column.equals(log_UPLOADED))
                     add_uploaded_column = false;
                  if(column.equals(log_USERID))
                     add_userid_column = false;
               }

               if(add_uploaded_column) {
                  // Existing rows take the column default.
                  sqLiteDatabase.execSQL("ALTER TABLE " + table_SPORTDATAs + " ADD " + log_UPLOADED + " BOOLEAN DEFAULT false");
               }

               if(add_userid_column) {
                  // Existing rows get -1, which migrateOldLogToSpecificAccount later replaces with
                  // a real account id.
                  sqLiteDatabase.execSQL("ALTER TABLE " + table_SPORTDATAs + " ADD " + log_USERID + " INTEGER DEFAULT -1");
               }
            }

            if(cursor != null & !cursor.isClosed()) {
               cursor.close();
            }
         }

         if(oldVersion < 17) {
            // Rebuilds the table by rename, create, copy and drop. The old rows move to tmp, a
            // table with the current column list is created, the eleven named columns are copied
            // across and tmp is dropped. Naming the columns on both sides of the copy keeps values
            // aligned even if tmp's physical column order differs. The copy needs uploaded and
            // userid to exist in tmp, which the step above ensures for versions below 16.
            sqLiteDatabase.execSQL("ALTER TABLE " + table_SPORTDATAs + " RENAME TO " + "tmp");
            // SQL statement to create sport table
            String CREATE_SPORT_TABLE = "CREATE TABLE " + table_SPORTDATAs + " ( " +
                    log_TYPE + " INTEGER, " +
                    log_STARTTIME + " INTEGER, " +
                    log_ENDTIME + " INTEGER, " +
                    log_COUNT + " INTEGER, " +
                    log_MAC + " TEXT, " +
                    log_USER + " TEXT," +
                    log_DURATION + " REAL," +
                    log_CALORIES + " REAL," +
                    log_DISTANCE + " REAL," +
                    log_UPLOADED + " BOOLEAN," +
                    log_USERID + " INTEGER)";
            // create sport table
            sqLiteDatabase.execSQL(CREATE_SPORT_TABLE);

            String insert_data = "INSERT INTO " + table_SPORTDATAs + "("+
                    log_TYPE + ", " +
                    log_STARTTIME + ", " +
                    log_ENDTIME + ", " +
                    log_COUNT + ", " +
                    log_MAC + ", " +
                    log_USER + "," +
                    log_DURATION + "," +
                    log_CALORIES + "," +
                    log_DISTANCE + "," +
                    log_UPLOADED + "," +
                    log_USERID + ")" +
                    "SELECT " +
                    log_TYPE + ", " +
                    log_STARTTIME + ", " +
                    log_ENDTIME + ", " +
                    log_COUNT + ", " +
                    log_MAC + ", " +
                    log_USER + "," +
                    log_DURATION + "," +
                    log_CALORIES + "," +
                    log_DISTANCE + "," +
                    log_UPLOADED + "," +
                    log_USERID +
                    " FROM " + "tmp";
            sqLiteDatabase.execSQL(insert_data);
            String drop_tmp = "DROP TABLE " + "tmp";
            sqLiteDatabase.execSQL(drop_tmp);
         }
      }
      else {
         // Just drop the table
         AppLog.d("Drop Sport Data Table");

         // Downgrade or same-version path: the table is dropped whether or not it exists and then
         // recreated empty.
         String DROP_SPORT_TABLE = "DROP TABLE IF EXISTS " + table_SPORTDATAs;
         sqLiteDatabase.execSQL(DROP_SPORT_TABLE);

         onDBCreate(sqLiteDatabase);
      }
   }

   /**
    * Keeps the handle for all later queries and replaces any previous one.
    */
   @Override
   public void onDBOpen(SQLiteDatabase sqLiteDatabase) {
      db = sqLiteDatabase;
   }

   /**
    * Converts device log entries into SportData rows of the given type and stores them through the
    * list overload with uploaded false. mac and user are left null, so the overload fills in the
    * last connected mac and the profile user name. Null or empty input returns before any cache is
    * invalidated.
    */
   public void insertSportData(SportLogDataManager.DATA_TYPE type, ArrayList<GlanceStatus.SportData> sportDatas, boolean replace) throws IllegalStateException {
      if(sportDatas == null || sportDatas.size() == 0) return ;

      // Marks cached sport aggregates across the app as stale before the write, because the rows
      // below change what they would return.
      GlanceApp.triggerAllInvalidSportCache();
      getAllSportDatasCacheValid = false;

      ArrayList<SportData> insertSportDatas = new ArrayList<SportData>();

      for(GlanceStatus.SportData data : sportDatas) {
         SportData sportData = new SportData();
         sportData.count = data.getCount();
         sportData.startTime = data.getLogStartUTCTime();
         sportData.endTime = data.getLogEndUTCTime();
         // The enum ordinal is what gets stored, so reordering DATA_TYPE would change the meaning
         // of rows already in the table.
         sportData.type = type.ordinal();
         sportData.mac = null;
         sportData.user = null;
         sportData.duration = data.getDuration();
         sportData.calories = data.getCalories();
         sportData.distance = data.getDistance();

         insertSportDatas.add(sportData);
      }

      insertSportData(insertSportDatas, false, replace);
   }

   /**
    * Writes each row unless a row with the same user id, mac and type already has a stored start
    * time within 10 ms. A matching row is skipped, or overwritten when replace is set. Returns
    * {first entry's start, last entry's end} as given, not min/max: for entries (100,200) and
    * (50,300) it returns {100,300}. If db is unavailable it stops at that entry and returns the
    * bounds gathered up to and including it.
    */
   public long[] insertSportData(ArrayList<SportData> sportDatas, boolean uploaded, boolean replace) throws IllegalStateException {
      int remoteLogCnt = 0;
      long start_end[] = {0,0};
      // The whole batch runs under this object's lock, so the count-then-insert check is not
      // interleaved with another locked write on this instance.
      synchronized(this) {
         if(sportDatas == null || sportDatas.size() == 0) {
            return start_end;
         }

         GlanceApp.triggerAllInvalidSportCache();
         getAllSportDatasCacheValid = false;

         AppLog.d("Start insertSportData size:" + sportDatas.size());
         for (SportData sportData : sportDatas) {
            ContentValues values = new ContentValues();
            values.put(log_TYPE, sportData.type);
            // Start and end times below this cutoff get SportLogDataManager.deltaHr added before
            // they are stored; the times in start_end stay as given, and the duplicate filter
            // below uses the stored start time.
            values.put(log_STARTTIME, sportData.startTime < 1435622400000L ? sportData.startTime + SportLogDataManager.deltaHr : sportData.startTime);
            values.put(log_ENDTIME, sportData.endTime < 1435622400000L ? sportData.endTime + SportLogDataManager.deltaHr : sportData.endTime);
            values.put(log_COUNT, sportData.count);
            // An empty or null mac falls back to AppPref.getLastMac(), and an empty or null user
            // falls back to the profile user name.
            values.put(log_MAC, TextUtils.isEmpty(sportData.mac) ? AppPref.getLastMac() : sportData.mac);
            values.put(log_USER, TextUtils.isEmpty(sportData.user) ? ProfileManager.getUserName() : sportData.user);
            values.put(log_DURATION, sportData.duration);
            values.put(log_CALORIES, sportData.calories);
            values.put(log_DISTANCE, sportData.distance);
            values.put(log_UPLOADED, uploaded);
            // The user id always comes from the current AppPref value, never from the SportData.
            // Imported or generated rows therefore belong to whoever is signed in when they are
            // written.
            values.put(log_USERID, AppPref.getCurrentUserId());
            remoteLogCnt++;

            // Only the first entry sets the start slot, while the end slot is overwritten on every
            // entry and ends as the last entry's end.
            if(remoteLogCnt == 1) {
               start_end[0] = sportData.startTime;
            }
            start_end[1] = sportData.endTime;

            // 3. insert
            // stop here if the db is not available
            if (db != null && db.isOpen()) {
               // get the query string
               String strFilter = log_USERID + "=" + AppPref.getCurrentUserId() + " AND " + log_MAC + "=? AND " + "ABS(" + log_STARTTIME + " - " + values.getAsLong(log_STARTTIME) + ") < " + 10 + " AND " + log_TYPE + "=" + sportData.type;
               // The mac bound here is the one stored above, so an empty mac matches rows saved
               // under the last mac.
               String[] filterArgs = {String.valueOf(values.getAsString(log_MAC))};
               // The 10 in the filter is in the same millisecond units as starttime. Stored starts
               // 9 ms apart count as one record, while 10 ms apart count as two.
               String query = "SELECT COUNT(*) FROM " + table_SPORTDATAs + " WHERE " + strFilter;
               Cursor c = db.rawQuery(query, filterArgs);
               if (c != null && c.moveToFirst()) {
                  // COUNT(*) always yields one row. Zero means insert; otherwise an update happens
                  // only when replace is set. That update uses the same filter, so several
                  // near-duplicate rows can all be rewritten to these values.
                  long ret = c.getInt(0);

                  if (ret == 0)
                     db.insert(table_SPORTDATAs, null, values);
                  else if (replace)
                     db.update(table_SPORTDATAs, values, strFilter, filterArgs);
               }

               c.close();
            } else {
               return start_end;
            }
         }
      }

      AppLog.d("End insertSportData");
      return start_end;
   }

   /**
    * Overwrites count, duration, calories and distance on rows matching type, current user id and
    * mac whose start and end each lie strictly within 2000 ms of the given times. An empty mac
    * falls back to the last mac. A start of 10000 matches stored starts from 8001 to 11999. Times,
    * mac and the upload flag stay as they are, and a closed db only logs an error.
    */
   public void updateSportData(SportData sportData) {
      synchronized(this) {
         long fault_time = 2 * 1000;
         String strFilter = log_STARTTIME + " > " + (sportData.startTime - fault_time) + " and " + log_STARTTIME + " < " + (sportData.startTime + fault_time)
                 + " and " + log_ENDTIME + " > " + (sportData.endTime - fault_time) + " and " + log_ENDTIME + " < " + (sportData.endTime + fault_time)
                 + " and " + log_MAC + " =?" +
                 " and " + log_USERID + "=" + AppPref.getCurrentUserId()
                 + " and " + log_TYPE + " = " + sportData.type;
         String[] filterArgs = {String.valueOf(TextUtils.isEmpty(sportData.mac) ? AppPref.getLastMac() : sportData.mac)};
         ContentValues args = new ContentValues();
         args.put(log_COUNT, sportData.count);
         args.put(log_DURATION, sportData.duration);
         args.put(log_CALORIES, sportData.calories);
         args.put(log_DISTANCE, sportData.distance);

         if (db != null && db.isOpen()) {
            db.update(table_SPORTDATAs, args, strFilter, filterArgs);
         } else {
            String msg = "Error, db is closed before insert in updateSportData";
            AppLog.e(msg);
         }
      }
   }

   /**
    * Uses the same keys and 2-second windows as updateSportData and returns whether any such row
    * exists. It reads db without a null check, so one of the listener callbacks must already have
    * run.
    */
   public boolean duplicationCheck(SportData sportData) {
      long fault_time = 2*1000;
      String Query = "Select count(*) from " + table_SPORTDATAs + " where "
              + log_STARTTIME + " > " + (sportData.startTime - fault_time) + " and " + log_STARTTIME + " < " + (sportData.startTime + fault_time)
              + " and " + log_ENDTIME + " > " + (sportData.endTime - fault_time) + " and " + log_ENDTIME + " < " + (sportData.endTime + fault_time)
              + " and " + log_MAC + " =?" +
              " and " + log_USERID + "=" + AppPref.getCurrentUserId()
              + " and " + log_TYPE + " = " + sportData.type;
      String[] queryArgs = {String.valueOf(TextUtils.isEmpty(sportData.mac) ? AppPref.getLastMac() : sportData.mac)};
      Cursor cursor;
      synchronized (this) {
         cursor = db.rawQuery(Query, queryArgs);
      }

      // A COUNT query returns one row, so this branch only guards an empty cursor; the answer
      // comes from the count read below.
      if (cursor.getCount() <= 0) {
         cursor.close();
         return false;
      }

      long ret = 0;
      // If the cursor cannot be advanced, execution falls through to the final return and reports
      // true.
      if (!cursor.isClosed() && cursor.moveToNext()) {
         ret = cursor.getLong(0);

         cursor.close();

         if(ret == 0){
            return false;
         }
      }

      cursor.close();
      return true;
   }

   /**
    * Returns the largest stored end time for this mac and the current user, across all types. With
    * no matching rows MAX yields NULL, which getLong reads as 0, the same value returned when db
    * is unavailable.
    */
   public long getLatestUpdateTime(String deviceMac) {
      long ts = 0;

      if (db != null && db.isOpen()) {
         String query = "SELECT " + "MAX(" + log_ENDTIME + ")" + " FROM " + table_SPORTDATAs + " WHERE " + log_MAC + " = ?" +
                 " and " + log_USERID + "=" + AppPref.getCurrentUserId();
         Cursor cursor;
         synchronized (this) {
            // deviceMac goes through String.valueOf, so a null mac binds the text "null" and
            // matches only rows stored with that literal.
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (!cursor.isClosed() && cursor.moveToNext()) {
            ts = cursor.getLong(0);

            cursor.close();
         }
         else {
            cursor.close();
         }
      }
      else {
         AppLog.e("Error, db is null or not open in getLatestUpdateTime");
      }

      return ts;
   }

   /**
    * Mirror of getLatestUpdateTime using MIN of the start time. 0 means either no rows or no
    * usable database.
    */
   public long getEarliestDataTime(String deviceMac) {
      long ts = 0;

      if (db != null && db.isOpen()) {
         String query = "SELECT " + "MIN(" + log_STARTTIME + ")" + " FROM " + table_SPORTDATAs + " WHERE " + log_MAC + " = ?" +
                 " and " + log_USERID + "=" + AppPref.getCurrentUserId();
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (!cursor.isClosed() && cursor.moveToNext()) {
            ts = cursor.getLong(0);

            cursor.close();
         }
         else {
            cursor.close();
         }
      }
      else {
         AppLog.e("Error, db is null or not open in getEarliestDataTime");
      }

      return ts;
   }

   /**
    * Reads only the first row the table returns, with no filter or ORDER BY, so which record comes
    * back is left to SQLite. An empty table yields a blank SportData. db is used without a null
    * check.
    */
   public SportData getAllSportDatasTime() {

      // 1. build the query
      Cursor cursor =
              db.query(table_SPORTDATAs, // a. table
                      COLUMNS, // b. column names
                      null, // c. selections
                      null, // d. selections args
                      null, // e. group by
                      null, // f. having
                      null, // g. order by
                      null); // h. limit

      // 2. if we got results get the first one
      if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
         if (cursor != null) cursor.close();
         return new SportData();
      }

      // 3. build sport object
      SportData sportData = new SportData();
      sportData.type = Integer.parseInt(cursor.getString(0));
      sportData.startTime = Long.parseLong(cursor.getString(1));
      sportData.endTime = Long.parseLong(cursor.getString(2));
      sportData.count = Integer.parseInt(cursor.getString(3));
      // These columns are REAL but read with getInt, so fractions are truncated: 12.7 becomes 12.
      // The same holds for every getInt or getLong read of them below.
      sportData.duration = cursor.getInt(6);
      sportData.calories = cursor.getInt(7);
      sportData.distance = cursor.getInt(8);

      // 4. close cursor
      cursor.close();

      // 5. return sport
      return sportData;
   }

   /**
    * Buckets rows of one type, mac and the current user whose start lies in [starttime, endtime]
    * by the local clock hour of that start. Each bucket gives the earliest start, latest end and
    * sums of calories, duration, count and distance. Rows starting 09:05 and 09:40 with counts 120
    * and 80 become one entry with count 200. Returns null, not an empty list, when nothing matches
    * or db is unavailable.
    */
   public ArrayList<SportData> getSumSportDataGroupByHour(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      // Result columns: 0 hour label, 1 start, 2 end, 3 calories, 4 duration, 5 step count, 6
      // distance; the index reads below depend on this order. Dividing by 1000 turns milliseconds
      // into the seconds that 'unixepoch' expects, and 'localtime' makes the buckets follow the
      // device time zone.
      String query = "select strftime('%Y-%m-%d %H', " + log_STARTTIME + "/1000, 'unixepoch', 'localtime') as hour, min(" + log_STARTTIME + ") as " + log_STARTTIME + ", max(" + log_ENDTIME + ") as " + log_ENDTIME + ", sum(" + log_CALORIES + ") as " + log_CALORIES + ", sum(" + log_DURATION + ") as " + log_DURATION + ", sum(" + log_COUNT + ") as stepcount" + ", sum(" + log_DISTANCE + ") as " + log_DISTANCE + " from " + table_SPORTDATAs + " where " + log_STARTTIME + ">=" + starttime + " and " + log_STARTTIME + " <=" + endtime + " and " + log_TYPE + " =" + type.ordinal() + " and " + log_MAC + " = ?" + " and " + log_USERID + "=" + AppPref.getCurrentUserId() + " group by hour order by hour asc";

      ArrayList<SportData> sportDatas = null;
      if (db != null && db.isOpen()) {
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            // 3.1 parse all values
            sportDatas = new ArrayList<>();
            do {
               SportData sportData = new SportData();
               sportData.type = type.ordinal();
               sportData.startTime = cursor.getLong(1);
               sportData.endTime = cursor.getLong(2);
               sportData.count = cursor.getInt(5);
               // Every grouped result carries the queried deviceMac.
               sportData.mac = deviceMac;
               // The user name is taken from the current profile, not from the grouped rows.
               sportData.user = ProfileManager.getUserName();
               sportData.duration = cursor.getInt(4);
               sportData.calories = cursor.getInt(3);
               sportData.distance = cursor.getInt(6);

               sportDatas.add(sportData);

               // Get the next data
            } while (cursor.moveToNext());
         }

         // 4. close cursor
         cursor.close();
      }
      else {
         String msg = "Error, db is close before query in exeQuery";
         AppLog.e(msg);
      }

      return sportDatas;
   }

   /**
    * Same as the hourly version, but grouped by the local calendar day of each row's start. A row
    * starting at 23:50 and ending after midnight counts wholly in the earlier day. Also returns
    * null when nothing matches.
    */
   public ArrayList<SportData> getSumSportDataGroupByDay(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      String query = "select strftime('%Y-%m-%d', " + log_STARTTIME + "/1000, 'unixepoch', 'localtime') as day, min(" + log_STARTTIME + ") as " + log_STARTTIME + ", max(" + log_ENDTIME + ") as " + log_ENDTIME + ", sum(" + log_CALORIES + ") as " + log_CALORIES + ", sum(" + log_DURATION + ") as " + log_DURATION + ", sum(" + log_COUNT + ") as stepcount" + ", sum(" + log_DISTANCE + ") as " + log_DISTANCE + " from " + table_SPORTDATAs + " where " + log_STARTTIME + ">=" + starttime + " and " + log_STARTTIME + " <=" + endtime + " and " + log_TYPE + " =" + type.ordinal() + " and " + log_MAC + " = ?" + " and " + log_USERID + "=" + AppPref.getCurrentUserId() + " group by day order by day asc";

      ArrayList<SportData> sportDatas = null;
      if (db != null && db.isOpen()) {
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            // 3.1 parse all values
            sportDatas = new ArrayList<>();
            do {
               SportData sportData = new SportData();
               sportData.type = type.ordinal();
               sportData.startTime = cursor.getLong(1);
               sportData.endTime = cursor.getLong(2);
               sportData.count = cursor.getInt(5);
               sportData.mac = deviceMac;
               sportData.user = ProfileManager.getUserName();
               sportData.duration = cursor.getInt(4);
               sportData.calories = cursor.getInt(3);
               sportData.distance = cursor.getInt(6);

               sportDatas.add(sportData);

               // Get the next data
            } while (cursor.moveToNext());
         }

         // 4. close cursor
         cursor.close();
      }
      else {
         String msg = "Error, db is close before query in exeQuery";
         AppLog.e(msg);
      }

      return sportDatas;
   }

   /**
    * Selects nine columns with uploaded in the ninth slot where the table has distance. Since
    * exeQuery maps index 8 to distance, each result's distance holds the upload flag, 0 or 1. Only
    * rows lying wholly in the range match: start at or after starttime and end at or before
    * endtime.
    */
   public ArrayList<SportData> getEricaDebugSportData(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      // 2. build query
      String query = "SELECT " +
              " type" + ", " +
              " starttime" + ", " +
              " endtime" + ", " +
              " count" + ", " +
              " mac" + ", " +
              " user" + ", " +
              " duration" + ", " +
              " calories" + ", " +
              " uploaded" +

              " FROM " + table_SPORTDATAs + " where " +
              log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " + log_TYPE + " = " + type.ordinal() +
              " and " +
              log_STARTTIME + " >= " + starttime +
              " and " +
              log_ENDTIME + " <= " + endtime;

      return exeQuery(query, new String[]{String.valueOf(deviceMac)});
   }

   /**
    * SELECT * relies on the table's physical column order matching exeQuery's indexes. Matches
    * rows of one type for this mac and the current user that lie wholly inside the range.
    */
   public ArrayList<SportData> getSportData(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      // 2. build query
      String query = "SELECT " +
              " * " +
              " FROM " + table_SPORTDATAs + " where " +
              log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " + log_TYPE + " = " + type.ordinal() +
              " and " +
              log_STARTTIME + " >= " + starttime +
              " and " +
              log_ENDTIME + " <= " + endtime;

      return exeQuery(query, new String[]{String.valueOf(deviceMac)});
   }

   /**
    * Like getSportData, but without the type filter, so every type in the range is returned.
    */
   public ArrayList<SportData> getAllSportDatas(String deviceMac, long starttime, long endtime) {
      // 2. build query
      String query = "SELECT " +
              " * " +
              " FROM " + table_SPORTDATAs + " where " +
              log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_STARTTIME + " >= " + starttime +
              " and " +
              log_ENDTIME + " <= " + endtime;

      return exeQuery(query, new String[]{String.valueOf(deviceMac)});
   }

   /**
    * Every row of every user and device, without parameters; exportData writes this full set.
    */
   public ArrayList<SportData> getAllSportDatas() {
      // 2. build query
      String query = "SELECT " +
         " * " +
         " FROM " + table_SPORTDATAs;

      return exeQuery(query);
   }

   /**
    * All types and times for this mac, limited to the current user.
    */
   public ArrayList<SportData> getAllSportDatas(String deviceMac) {
      // 2. build query
      String query = "SELECT " +
         " * " +
         " FROM " + table_SPORTDATAs + " where " +
         log_MAC + " = ?" +
         " and " +
         log_USERID + "=" + AppPref.getCurrentUserId();

      return exeQuery(query, new String[]{String.valueOf(deviceMac)});
   }

   /**
    * Filters by an explicit user id across all macs; the id is concatenated into the SQL as a
    * number.
    */
   public ArrayList<SportData> getAllSportDatas(int userid) {
      // 2. build query
      String query = "SELECT " +
         " * " +
         " FROM " + table_SPORTDATAs + " where " + log_USERID + "=" + userid;

      return exeQuery(query);
   }

   /**
    * Lists the given user's rows still marked not uploaded, excluding SUMMARY rows, which
    * getNotUploadedSportSummary returns separately.
    */
   public ArrayList<SportData> getNotUploadedSportData(int userid) {
      String query = "SELECT * FROM " + table_SPORTDATAs +
              " WHERE " + log_USERID + "=" + userid;
      Cursor cursor;
      synchronized (this) {
         cursor = db.rawQuery(query, null);
      }

      if (!cursor.isClosed() && cursor.moveToFirst()) {
         // 3.1 parse all values
         do {
            SportData tempData = new SportData();
            tempData.type = cursor.getInt(0);
            tempData.startTime = cursor.getLong(1);
            tempData.endTime = cursor.getLong(2);
            tempData.count = cursor.getInt(3);
            tempData.mac = cursor.getString(4);
            tempData.user = cursor.getString(5);
            tempData.duration = cursor.getInt(6);
            tempData.calories = cursor.getInt(7);
            tempData.distance = cursor.getInt(8);
         }
         // Get the next data
         while (cursor.moveToNext());
      }
      cursor.close();

      // Only the result of this query is returned: rows of the user with uploaded 0 and any type
      // other than SUMMARY.
      query = "SELECT * FROM " + table_SPORTDATAs +
              " WHERE " + log_USERID + "=" + userid + " AND " + log_UPLOADED + "=0 AND " +
              log_TYPE + "<>" + SportLogDataManager.DATA_TYPE.SUMMARY.ordinal();

      return exeQuery(query);
   }

   /**
    * Counterpart returning only the user's SUMMARY rows with uploaded 0.
    */
   public ArrayList<SportData> getNotUploadedSportSummary(int userid){
      String query = "SELECT * FROM " + table_SPORTDATAs +
              " WHERE " + log_USERID + "=" + userid + " AND " + log_UPLOADED + "=0 AND " +
              log_TYPE + "=" + SportLogDataManager.DATA_TYPE.SUMMARY.ordinal();
      return exeQuery((query));
   }

   /**
    * Marks every non-SUMMARY row of the user as uploaded, whatever its current flag, with a plain
    * UPDATE that takes neither this object's lock nor a db check. The pending count is logged
    * before and after.
    */
   public void setUploadedSportData(int userid){
      AppLog.d("DANA see sth: act After" + getNotUploadedSportData(userid).size());
      String query = "UPDATE " +
              table_SPORTDATAs +
              " SET " + log_UPLOADED + "=1" +
              " WHERE " + log_USERID + "=" + userid +
              " AND " + log_TYPE + " <> " + SportLogDataManager.DATA_TYPE.SUMMARY.ordinal();
      AppLog.d("Dana see sth :"+ query);
      db.execSQL(query);
      AppLog.d("DANA see sth: act After" + getNotUploadedSportData(userid).size());
   }

   /**
    * Same as setUploadedSportData but for SUMMARY rows only, so the two kinds can be marked at
    * different times.
    */
   public void setUploadedSportSummary(int userid){
      AppLog.d("DANA see sth: summary Before" + getNotUploadedSportSummary(userid).size());
      String query = "UPDATE " +
              table_SPORTDATAs +
              " SET " + log_UPLOADED + "=1" +
              " WHERE " + log_USERID + "=" + userid +
              " AND " + log_TYPE + "=" + SportLogDataManager.DATA_TYPE.SUMMARY.ordinal();
      db.execSQL(query);
      AppLog.d("DANA see sth: summary After" + getNotUploadedSportSummary(userid).size());
   }

   /**
    * Entry point for queries without bound parameters; it delegates with null arguments.
    */
   public ArrayList<SportData> exeQuery(String query) {
      return exeQuery(query, null);
   }

   /**
    * Maps each row of any query to a SportData by position: 0 type, 1 start, 2 end, 3 count, 4
    * mac, 5 user, 6 duration, 7 calories, 8 distance. The query must return at least these nine
    * columns in that order, which SELECT * on this table does. Returns an empty list, never null,
    * when there are no rows or db is unavailable.
    */
   private ArrayList<SportData> exeQuery(String query, String[] selectionArgs) {
      // 3. go over each row, build sport and add it to list
      ArrayList<SportData> sportDatas = new ArrayList();

      // 3.1 parse all values
      if (db != null && db.isOpen()) {
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, selectionArgs);
         }

         if (!cursor.isClosed() && cursor.moveToFirst()) {
            // 3.1 parse all values
            do {
               SportData sportData = new SportData();
               sportData.type = cursor.getInt(0);
               sportData.startTime = cursor.getLong(1);
               sportData.endTime = cursor.getLong(2);
               sportData.count = cursor.getInt(3);
               sportData.mac = cursor.getString(4);
               sportData.user = cursor.getString(5);
               sportData.duration = cursor.getInt(6);
               sportData.calories = cursor.getInt(7);
               sportData.distance = cursor.getInt(8);

               sportDatas.add(sportData);
            }
            // Get the next data
            while (cursor.moveToNext());
         }
         cursor.close();
      }
      else {
         String msg = "Error, db is close before query in exeQuery";
         AppLog.e(msg);
         sportDatas = new ArrayList();
      }

      // return array
      return sportDatas;
   }

   /**
    * Totals duration in milliseconds for rows of one type, mac and current user that start
    * strictly after startTime, end at or before endTime and have positive duration. Each row's
    * value is truncated by getLong and multiplied by 60000: rows of 2.9 and 5 give (2+5)*60000 =
    * 420000. Returns 0 when nothing matches or db is unavailable.
    */
   public long getActivityTime(SportLogDataManager.DATA_TYPE type, String deviceMac, long startTime, long endTime) {
      String query = "SELECT " +
         " * " +
         " FROM " + table_SPORTDATAs + " where " +
         log_MAC + " = ?" +
         " and " +
         log_USERID + "=" + AppPref.getCurrentUserId() +
         " and " +
         log_TYPE + " = " + type.ordinal() +
         " and " +
         log_STARTTIME + " > " + startTime +
         " and " +
         log_ENDTIME + " <= " + endTime +
         " and " +
         log_DURATION + " > 0";

      long duration = 0;
      if (db != null && db.isOpen()) {
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (!cursor.isClosed() && cursor.moveToFirst()) {
            // 3.1 parse all values; duration is stored in minutes as REAL
            do {
               duration += cursor.getLong(6)*60*1000;
            }
            // Get the next data
            while (cursor.moveToNext());
         }
         cursor.close();
      }
      else {
         AppLog.e("Error, db is null or not open in getActivityTime");
      }

      return duration;
   }

   /**
    * Writes five sections to GLANCE_DIR/db in this order: sport, sleep, weight, pro-run and
    * continuous sleep. Records end in ';' and every section but the last ends in '|'. Field order
    * per section is what importData parses back; sport records start with count, not type. Any
    * existing file is deleted and recreated first, and each record is appended with its own write
    * call.
    */
   public void exportData() throws IOException, DBNotAvailableException {
      ArrayList<SportData> sportDatas = getAllSportDatas();
      File spDB = new File(Setting.GLANCE_DIR + "/db");
      if(spDB.exists()) {
         spDB.delete();
      }
      spDB.createNewFile();

      for(SportData item:sportDatas) {
         // A null mac or user is written as the text null, and importData stores it back as that
         // four-letter string, since it is not empty.
         String stringData = "" + item.count + "," + item.startTime + "," + item.endTime + "," + item.type + "," + item.mac + "," + item.user + "," + item.duration + "," + item.calories + "," + item.distance + ";";
         FileUtils.writeStringToFile(spDB, stringData, true);
      }
      sportDatas.clear();
      FileUtils.writeStringToFile(spDB, "|", true);

      // The other tables are read through the helper instances held by the application object.
      SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
      ArrayList<SleepData> sleepDatas = sleepDataSQLiteHelper.getSleepData();
      for(SleepData item:sleepDatas) {
         String stringData = "" + item.type + "," + item.startTime + "," + item.endTime + "," + item.avgRms + "," + item.maxRms + "," + item.mac + "," + item.user + ";";
         FileUtils.writeStringToFile(spDB, stringData, true);
      }
      sleepDatas.clear();
      FileUtils.writeStringToFile(spDB, "|", true);

      WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
      ArrayList<WeightData> weightDatas = weightDataSQLiteHelper.getWeightData();
      for(WeightData item:weightDatas) {
         String stringData = "" + item.time + "," + item.weight + "," + item.user + ";";
         FileUtils.writeStringToFile(spDB, stringData, true);
      }
      weightDatas.clear();
      FileUtils.writeStringToFile(spDB, "|", true);

      ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
      ArrayList<ProRunData> proRunDatas = proRunDataSQLiteHelper.getProRunData();
      for(ProRunData item:proRunDatas) {
         String stringData = "" + item.type + "," + item.startTime + "," + item.endTime + "," + item.cadence + "," + item.step + "," + item.sum + "," + item.avgPeak + "," + item.avgValley + "," + item.mac + "," + item.user + "," + item.sessionIndex + ";";
         FileUtils.writeStringToFile(spDB, stringData, true);
      }
      proRunDatas.clear();
      FileUtils.writeStringToFile(spDB, "|", true);

      ConSleepDataSQLiteHelper conSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
      ArrayList<SleepData> conSleepDatas = conSleepDataSQLiteHelper.getSleepData();
      for(SleepData item:conSleepDatas) {
         String stringData = "" + item.type + "," + item.startTime + "," + item.endTime + "," + item.avgRms + "," + item.maxRms + "," + item.mac + "," + item.user + "," + item.sessionIndex + ";";
         FileUtils.writeStringToFile(spDB, stringData, true);
      }
      conSleepDatas.clear();
   }

   /**
    * Reads the file written by exportData and splits it on '|'. Each later section is parsed only
    * when all earlier ones are present, so a file holding only the sport section imports just
    * sport rows. Records with an unexpected field count are skipped, apart from weight records,
    * which are parsed without a count check. A missing file does nothing.
    */
   public void importData() throws IOException, DBNotAvailableException {
      File spDB = new File(Setting.GLANCE_DIR + "/db");
      if(spDB.exists()) {
         String data = FileUtils.readFileToString(spDB);

         // Pattern.quote is needed because split takes a regular expression, and a bare '|' would
         // match the empty string and split between every character.
         String[] section = data.split(Pattern.quote("|"));
         AppLog.d("section:" + section[0]);
         if(section.length >= 2) AppLog.d("section:" + section[1]);
         if(section.length >= 3) AppLog.d("section:" + section[2]);

         String[] sportdata = section[0].split(Pattern.quote(";"));
         ArrayList<SportData> sportDatas = new ArrayList<>();
         for(String stringdata:sportdata) {
            if(stringdata.length() == 0) continue;
            String[] items = stringdata.split(Pattern.quote(","));
            // Seven-field records carry neither calories nor distance, and eight-field records no
            // distance; the missing values default to 0.
            if(items.length == 7 || items.length == 8 || items.length == 9) {
               SportData sportData = new SportData();
               sportData.count = Integer.parseInt(items[0]);
               sportData.startTime = Long.parseLong(items[1]);
               sportData.endTime = Long.parseLong(items[2]);
               sportData.type = Integer.parseInt(items[3]);
               sportData.mac = items[4];
               sportData.user = items[5];
               sportData.duration = Float.parseFloat(items[6]);
               if(items.length >= 8)
                  sportData.calories = Float.parseFloat(items[7]);
               else
                  sportData.calories = 0f;
               if(items.length >= 9)
                  sportData.distance = Float.parseFloat(items[8]);
               else
                  sportData.distance = 0f;

               sportDatas.add(sportData);
            }
         }
         // Imported rows go through the normal insert with replace. Re-importing the same file
         // overwrites matching rows instead of duplicating them, and every row takes the current
         // user id.
         insertSportData(sportDatas, false, true);

         if(section.length >= 2) {
            String[] sleepdata = section[1].split(Pattern.quote(";"));
            ArrayList<SleepData> sleepDatas = new ArrayList<>();
            for (String stringdata : sleepdata) {
               if (stringdata.length() == 0) continue;
               String[] items = stringdata.split(Pattern.quote(","));
               if (items.length == 7) {
                  // 0   sleep_log_type
                  // 1   start_time
                  // 2   end_time
                  // 3   avgRms
                  // 4   maxRms
                  // 5   mac
                  // 6   user

                  SleepData temp = new SleepData();
                  temp.type = Integer.parseInt(items[0]);
                  temp.startTime = Long.parseLong(items[1]);
                  temp.endTime = Long.parseLong(items[2]);
                  temp.avgRms = Long.parseLong(items[3]);
                  temp.maxRms = Long.parseLong(items[4]);
                  temp.mac = items[5];
                  temp.user = items[6];

                  sleepDatas.add(temp);
               }
            }
            SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
            sleepDataSQLiteHelper.insertSleepData(sleepDatas);

            if(section.length >= 3) {
               String[] weightDatas = section[2].split(Pattern.quote(";"));
               ArrayList<WeightData> weightData = new ArrayList<>();
               for (String stringdata : weightDatas) {
                  if (stringdata.length() == 0) continue;
                  String[] items = stringdata.split(Pattern.quote(","));
                  // No field count check here: every non-empty weight record is expected to have
                  // at least time, weight and user.
                  WeightData temp = new WeightData();
                  temp.time = Long.parseLong(items[0]);
                  temp.weight = Integer.parseInt(items[1]);
                  temp.user = items[2];
                  weightData.add(temp);
               }
               WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
               weightDataSQLiteHelper.insertWeightData(weightData);

               if(section.length >= 4) {
                  String[] proRundata = section[3].split(Pattern.quote(";"));
                  ArrayList<ProRunData> proRunDatas = new ArrayList<>();
                  for (String stringdata : proRundata) {
                     if(stringdata.length() == 0) continue;
                     String[] items = stringdata.split(Pattern.quote(","));
                     // Ten-field records lack sessionIndex, which is then set to -1.
                     if(items.length == 10 || items.length == 11) {
                        ProRunData temp = new ProRunData();
                        // type, startTime, endTime, cadence, step, sum, avgPeak, avgValley, mac, user, sessionIndex
                        temp.type = Integer.parseInt(items[0]);
                        temp.startTime = Long.parseLong(items[1]);
                        temp.endTime = Long.parseLong(items[2]);
                        temp.cadence = Long.parseLong(items[3]);
                        temp.step = Long.parseLong(items[4]);
                        temp.sum = Long.parseLong(items[5]);
                        temp.avgPeak = Long.parseLong(items[6]);
                        temp.avgValley = Long.parseLong(items[7]);
                        temp.mac = items[8];
                        temp.user = items[9];
                        if(items.length >= 11)
                           temp.sessionIndex = Long.parseLong(items[10]);
                        else
                           temp.sessionIndex = -1;
                        proRunDatas.add(temp);
                     }
                  }
                  ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
                  proRunDataSQLiteHelper.insertProRunData(proRunDatas, false);

                  if(section.length >= 5) {
                     String[] conSleepdata = section[4].split(Pattern.quote(";"));
                     ArrayList<SleepData> conSleepDatas = new ArrayList<>();
                     for (String stringdata : conSleepdata) {
                        if (stringdata.length() == 0) continue;
                        String[] items = stringdata.split(Pattern.quote(","));
                        if (items.length == 8) {
                           // 0   sleep_log_type
                           // 1   start_time
                           // 2   end_time
                           // 3   avgRms
                           // 4   maxRms
                           // 5   mac
                           // 6   user
                           // 7   sessionIndex

                           SleepData temp = new SleepData();
                           temp.type = Integer.parseInt(items[0]);
                           temp.startTime = Long.parseLong(items[1]);
                           temp.endTime = Long.parseLong(items[2]);
                           temp.avgRms = Long.parseLong(items[3]);
                           temp.maxRms = Long.parseLong(items[4]);
                           temp.mac = items[5];
                           temp.user = items[6];
                           temp.sessionIndex = Long.parseLong(items[7]);

                           conSleepDatas.add(temp);
                        }
                     }
                     ConSleepDataSQLiteHelper conSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
                     conSleepDataSQLiteHelper.insertSleepData(conSleepDatas, false);
                  }
               }
            }
         }
      }
   }

   /**
    * Builds epoch milliseconds for a local wall-clock minute by formatting the fields as
    * "yyyy-MM-dd HH:mm" and parsing them in the default time zone. Month is 1-based here, unlike
    * Calendar's constants. Returns 0 if parsing fails.
    */
   private long convertTimeToTimestamp(int year, int month, int day, int hour, int minute)
   {
      String time = String.format("%04d-%02d-%02d %02d:%02d",year,month,day,hour,minute);

      DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
      dfm.setTimeZone(TimeZone.getDefault());
      long unixtime = 0;
      try {
         unixtime = dfm.parse(time).getTime();
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return unixtime;
   }

   /**
    * For each day from fromDay through fromDay+noOfDay inclusive (noOfDay+1 days), and for each of
    * 24 hours, adds WALK, RUN and REST records from 1 ms past the hour to its last millisecond,
    * then inserts everything with replace. At hour 5: walk count 72 and duration 3, run count 247
    * and duration 2, rest duration 60-3-2 = 55. Integer division sets these durations.
    */
   public void debugImportDummyData(int year, int month, int fromDay, int noOfDay) throws  IOException
   {
      ArrayList<SportData> sportDatas = new ArrayList<>();

      // SimpleDateFormat is lenient by default, so days past the month's end roll over: with month
      // 10 and fromDay 1, day 32 resolves to the first day of the next month.
      for(int jj = fromDay; jj<=fromDay+noOfDay; jj++) {
         for(int ii=0; ii<24; ii++) {
            // add regular walk
            SportData sportData = new SportData();
            sportData.type = SportLogDataManager.DATA_TYPE.WALK.ordinal();
            sportData.startTime = convertTimeToTimestamp(year,month,jj,ii,0) + 1;
            sportData.endTime = sportData.startTime + 60*60*1000 - 1;
            sportData.count = (ii + 1) * 12;
            sportData.mac = AppPref.getLastMac();
            sportData.user = ProfileManager.getUserName();
            sportData.duration = (ii + 1)/2;
            sportData.calories = CaloriesManager.computeWalkCalFromStep(sportData.count, 7500);

            sportDatas.add(sportData);

            // add regular run
            SportData sportRunData = new SportData();
            sportRunData.type = SportLogDataManager.DATA_TYPE.RUN.ordinal();
            sportRunData.startTime = convertTimeToTimestamp(year,month,jj,ii,0) + 1;
            sportRunData.endTime = sportRunData.startTime + 60*60*1000 - 1;
            sportRunData.count = (24 - ii)*13;
            sportRunData.mac = AppPref.getLastMac();
            sportRunData.user = ProfileManager.getUserName();
            sportRunData.duration = (ii + 2)/3;
            sportRunData.calories = CaloriesManager.computeRunCalFromStep(sportRunData.count, 7500);

            sportDatas.add(sportRunData);

            // add regular rest
            SportData sportRestData = new SportData();
            sportRestData.type = SportLogDataManager.DATA_TYPE.REST.ordinal();
            sportRestData.startTime = convertTimeToTimestamp(year,month,jj,ii,0) + 1;
            sportRestData.endTime = sportRestData.startTime + 60*60*1000 - 1;
            sportRestData.count = (24 - ii)*13;
            sportRestData.mac = AppPref.getLastMac();
            sportRestData.user = ProfileManager.getUserName();
            sportRestData.duration = 60 - (ii + 1)/2 - (ii + 2)/3;
            // Rest calories receive the rest time split into whole hours and leftover minutes,
            // plus the walk and run durations in hours; 55 minutes gives 0 hours and 55 minutes.
            sportRestData.calories = CaloriesManager.computeRestCalories((int)(sportRestData.duration/60.f), (int)sportRestData.duration%60, sportData.duration/60.f, sportRunData.duration/60.f, 18000, 7500, 25, true);
            sportDatas.add(sportRestData);
         }
      }

      insertSportData(sportDatas, false, true);
   }

   /**
    * Fills the sport table with hourly dummy records for 91 consecutive days and adds a series of
    * debug sleep sessions through the sleep helper. IO and database-unavailable errors are only
    * printed.
    */
   public static void insertDummyData()
   {
      try {
         GlanceApp.get().getSportDbHelper().debugImportDummyData(2015, 10, 1, 90);

         SleepDataSQLiteHelper sleepDataSQLiteHelper = GlanceApp.get().getSleepDbHelper();
         sleepDataSQLiteHelper.generateDebugSleepData(0, 9, 3);
         sleepDataSQLiteHelper.generateDebugSleepData(1, 7, 2);
         sleepDataSQLiteHelper.generateDebugSleepData(2, 6, 1);
         sleepDataSQLiteHelper.generateDebugSleepData(4, 4, 5);
         sleepDataSQLiteHelper.generateDebugSleepData(5, 6, 2);
         sleepDataSQLiteHelper.generateDebugSleepData(6, 7, 3);
         sleepDataSQLiteHelper.generateDebugSleepData(7, 9, 4);
         sleepDataSQLiteHelper.generateDebugSleepData(10, 6, 5);

         sleepDataSQLiteHelper.generateDebugSleepData(20, 7, 1);
         sleepDataSQLiteHelper.generateDebugSleepData(30, 8, 3);
         sleepDataSQLiteHelper.generateDebugSleepData(40, 9, 2);
         sleepDataSQLiteHelper.generateDebugSleepData(50, 8, 4);
         sleepDataSQLiteHelper.generateDebugSleepData(60, 6, 1);
         sleepDataSQLiteHelper.generateDebugSleepData(70, 7, 2);
         sleepDataSQLiteHelper.generateDebugSleepData(80, 8, 2);
         sleepDataSQLiteHelper.generateDebugSleepData(90, 6, 3);
         sleepDataSQLiteHelper.generateDebugSleepData(100, 8, 1);
      } catch (IOException ex) { ex.printStackTrace(); } catch (DBNotAvailableException ex) { ex.printStackTrace(); }
   }

   /**
    * Returns the start time of the newest WALK or RUN row when isLast is true, or of the oldest
    * when false, for this mac and the current user; -1 when there is none. The quoted ordinals
    * still compare as numbers because the type column has INTEGER affinity. db is used without a
    * null check.
    */
   public long getLastSportRecord(boolean isLast, String deviceMac) {
      long lastStartTime = -1;
      String query = "SELECT " + log_STARTTIME +
              " from " + table_SPORTDATAs +
              " where " + " "+ log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_TYPE + " in ('" + SportLogDataManager.DATA_TYPE.WALK.ordinal() + "'," +
              "'" + SportLogDataManager.DATA_TYPE.RUN.ordinal() + "') " +
              "order by " +
              log_STARTTIME + " " +
              (isLast ? "DESC" : "ASC")
              + " limit 1";

      AppLog.d("getLastSportRecord query=" + query);
      Cursor c;
      synchronized(this) {
         c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
      }

      if (c!= null && c.moveToFirst()) {
         lastStartTime = c.getLong(0);
      }

      if(c != null && !c.isClosed()) {
         c.close();
      }

      return lastStartTime;
   }

   /**
    * Same result as getLastSportRecord(false, deviceMac): the oldest WALK/RUN start, or -1.
    */
   public long getFirstSportRecord(String deviceMac) {
      long startTime = -1;
      String query = "SELECT " + log_STARTTIME +
              " from " + table_SPORTDATAs +
              " where " +
              " "+ log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_TYPE + " in ('" + SportLogDataManager.DATA_TYPE.WALK.ordinal() + "'," +
              "'" + SportLogDataManager.DATA_TYPE.RUN.ordinal() + "') " +
              "order by " +
              log_STARTTIME + " " +
              "ASC"
              + " limit 1";
      AppLog.d("getFirstSportRecord query=" + query);
      Cursor c;
      synchronized(this) {
         c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
      }

      if (c!= null && c.moveToFirst()) {
         startTime = c.getLong(0);
      }

      if(c != null && !c.isClosed()) {
         c.close();
      }

      return startTime;
   }

   /**
    * Returns the duration of the first row of a type whose start and end each fall strictly within
    * 2 s of the given bounds, or 0 when there is none. A walk or run record is found only if its
    * bounds line up with the slot asked for. Stored REAL values are truncated by getInt.
    */
   public int getSportDuration(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      int duration = 0;
      // check starttime - 2 secs < start time < starttime + 2 secs
      // check endtime - 2 secs < end time < endtime + 2 secs
      long fault_time = 2 * 1000;

      String query = "SELECT " +  log_DURATION+
              " FROM " + table_SPORTDATAs +
              " where " + log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " + log_TYPE + " = " + "'" + type.ordinal() + "'" +
              " and " + log_STARTTIME + " > " + "'" + (starttime - fault_time) + "'" +
              " and " + log_STARTTIME + " < " + "'" + (starttime + fault_time) + "'" +
              " and " + log_ENDTIME + " > " + "'" + (endtime - fault_time) + "'" +
              " and " + log_ENDTIME + " < " + "'" + (endtime + fault_time) + "'" +
              " limit 1";

      AppLog.d("getSportDuration query=" + query);
      Cursor c;
      synchronized(this) {
         c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
      }

      if (c!= null && c.moveToFirst()) {
         duration = c.getInt(0);
      }

      if(c != null && !c.isClosed()) {
         c.close();
      }

      return duration;
   }

   /**
    * Matches on type, mac, the current userid and a window of 2 s either side of both times.
    */
   public boolean isRecordExist(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      long fault_time = 2*1000;
      String Query = "Select * from " + table_SPORTDATAs + " where " + log_STARTTIME + " > " + "'" + (starttime - fault_time) + "'" + " and " + log_STARTTIME + " < " + "'" + (starttime + fault_time) + "'"+ " and " + log_ENDTIME+ " > " + "'" + (endtime - fault_time) + "'" + " and " + log_ENDTIME + " < " + "'" + (endtime + fault_time) + "'"+ " and " + log_MAC + " =? and " + log_USERID + " =? and " + log_TYPE + " = '" + type.ordinal() + "'";
      Cursor cursor;
      synchronized(this) {
         // Here the user id is bound as a string parameter instead of being concatenated. The
         // INTEGER affinity of the column still makes the comparison numeric.
         cursor = db.rawQuery(Query, new String[]{String.valueOf(deviceMac), String.valueOf(AppPref.getCurrentUserId())});
      }

      // Any matching row counts; SELECT * is fetched only for its row count.
      if (cursor.getCount() <= 0) {
         cursor.close();
         return false;
      }else {
         cursor.close();
         return true;
      }
   }

   /**
    * Walks one-hour slots from the saved rest end time up to the newest WALK/RUN start. For each
    * slot without a REST record, it builds one whose duration is 60 minus that slot's walk and run
    * minutes, floored at 0, with calories from CaloriesManager. New rows are inserted without
    * replace and also returned. At most 169 are created per call, because the loop stops once
    * count exceeds 168.
    */
   public ArrayList<SportData> processEmptyRestData(String deviceMac) {
      ArrayList<SportData> sportDatas = new ArrayList<SportData>();
      int MAX_COUNT = 168;
      int count = 0;
      long lastRestEndTime = AppPref.getLastRestEndtime();
      long lastSportEndTime = getLastSportRecord(true, deviceMac);
      // A stored 0 means no slot has been processed yet, so scanning starts at the oldest WALK/RUN
      // start. If there is none that value is -1, and the check below returns early.
      if (lastRestEndTime == 0) lastRestEndTime = getFirstSportRecord(deviceMac);

      AppLog.d("processEmptyRestData lastSportEndTime=" + lastSportEndTime + "," + TimeHelper.convertToCompleteString(lastSportEndTime));
      AppLog.d("processEmptyRestData lastRestEndTime=" + lastRestEndTime + "," + TimeHelper.convertToCompleteString(lastRestEndTime));

      // lastSportEndTime holds the newest WALK/RUN start from getLastSportRecord. The method
      // returns when rest processing has already passed it, which includes the case where no
      // WALK/RUN row exists and that value is -1.
      if (lastRestEndTime > lastSportEndTime || lastRestEndTime == -1) {
         AppLog.d("processEmptyRestData lastRestEndTime > lastSportEndTime || lastRestEndTime == -1");
         return sportDatas;
      }

      long lastUpdateTime = 0;

      // walk hour by hour and fill in missing rest records
      for (long ii = lastRestEndTime; ii <= lastSportEndTime; ii += 3600000L) {
         // Slots step from the saved time and are not aligned to clock hours. A saved 10:15 gives
         // slots from 10:15 to 11:14:59.999, then from 11:15, and so on.
         long starttime = ii;
         long endtime = starttime + 3600000L - 1;
         boolean isExist = isRecordExist(SportLogDataManager.DATA_TYPE.REST, deviceMac, starttime, endtime);

         if (!isExist) {
            AppLog.d("processEmptyRestData startTime=" + TimeHelper.convertToCompleteString(starttime));

            // get walk duration
            int walkDuration = getSportDuration(SportLogDataManager.DATA_TYPE.WALK, deviceMac, starttime, endtime);

            // get run duration
            int runDuration = getSportDuration(SportLogDataManager.DATA_TYPE.RUN, deviceMac, starttime, endtime);

            SportData restSportData = new SportData();
            restSportData.type = SportLogDataManager.DATA_TYPE.REST.ordinal();
            restSportData.startTime = starttime;
            restSportData.endTime = endtime;
            restSportData.mac = deviceMac;
            restSportData.user = ProfileManager.getUserName();
            // Walk 20 and run 50 minutes would give -10, which the check below raises to 0.
            restSportData.duration = 60 - walkDuration - runDuration;

            // edge case
            if (restSportData.duration < 0) {
               restSportData.duration = 0;
            }

            restSportData.calories = CaloriesManager.calculateRestCaloriesList(starttime, walkDuration, runDuration);

            sportDatas.add(restSportData);

            count++;
         }

         // Updated for every scanned slot, filled or new, so the resume point moves past hours
         // that already had rest records.
         lastUpdateTime = starttime;

         if (count > MAX_COUNT) break;
      }

      AppLog.d("processEmptyRestData insert sportDatas size=" + sportDatas.size());
      // Without replace, insertSportData also skips any row whose start is within 10 ms of an
      // existing REST row for this user and mac.
      insertSportData(sportDatas, false, false);

      // Saves the start of the last scanned slot, so the next call re-examines that slot, where
      // isRecordExist then finds the row just inserted.
      if (lastUpdateTime > 0) {
         AppLog.d("processEmptyRestData setLastRestEndtime " + lastSportEndTime + "," + TimeHelper.convertToCompleteString(lastSportEndTime));
         AppPref.setLastRestEndtime(lastUpdateTime);
      }

      return sportDatas;
   }

   /**
    * Defaults to including today's live totals from AppPref.
    */
   public SportData getSumSportData(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime) {
      return getSumSportData(type, deviceMac, starttime, endtime, true);
   }


   /**
    * Sums stored rows of one type, mac and current user that lie wholly in [starttime, endtime].
    * When isIncludedRSC is set and now falls inside the range, the query end is moved to the start
    * of today and today's running totals from AppPref are added to the sums. Sums are truncated to
    * int. An unavailable db yields a blank SportData.
    */
   public SportData getSumSportData(SportLogDataManager.DATA_TYPE type, String deviceMac, long starttime, long endtime, boolean isIncludedRSC) {
      SportData sportData = new SportData();
      long currentTime = Calendar.getInstance().getTimeInMillis();
      boolean mIsTodayInTimeRegion = false;

      if(isIncludedRSC && isTodayWithInTimeRegion(currentTime, starttime, endtime)) {
         // isToday is true when now is within 24 h after starttime or when the range itself spans
         // at most 24 h. These preset values remain only if the summary query yields no row;
         // otherwise the sums read below replace them and the live values are added on top.
         if(isToday(currentTime, starttime, endtime)){
            if(SportLogDataManager.DATA_TYPE.WALK == type){
               sportData.count = (int)AppPref.getWalkSteps();
               sportData.calories = (int)AppPref.getLastCaloriesWalk();
               sportData.duration = (int)AppPref.getWalkDuration();
               sportData.distance = (int)AppPref.getWalkDist();
            } else if(SportLogDataManager.DATA_TYPE.RUN == type){
               sportData.count = (int)AppPref.getRunSteps();
               sportData.calories = (int)AppPref.getLastCaloriesRun();
               sportData.duration = (int)AppPref.getRunDuration();
               sportData.distance = (int)AppPref.getRunDist();
            } else if(SportLogDataManager.DATA_TYPE.REST == type) {
               sportData.calories = (int)AppPref.getLastCaloriesRest();
            }
         }
         mIsTodayInTimeRegion = true;
         // Stored rows from the start of today onward are left out, so today's part comes only
         // from the AppPref values. A week ending tonight sums six stored days plus today's live
         // totals.
         endtime = TimeHelper.getStartOfDay(Calendar.getInstance());
      }

      String query = "SELECT " +
              log_TYPE +
              ", " +
              "min(" + log_STARTTIME + ")" +
              ", " +
              "max(" + log_ENDTIME + ")" +
              ", " +
              "sum(" + log_COUNT + ")" +
              ", " +
              log_MAC +
              ", " +
              log_USER +
              ", " +
              "sum(" + log_DURATION + ")" +
              ", " +
              "sum(" + log_CALORIES + ")" +
              ", " +
              "sum(" + log_DISTANCE + ")" +

              " FROM " + table_SPORTDATAs + " where " +
              log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_TYPE + " = " + type.ordinal() +
              " and " +
              log_STARTTIME + " >= " + starttime +
              " and " +
              log_ENDTIME + " <= " + endtime;

      if (db != null && db.isOpen()) {
         Cursor cursor;
         synchronized (this) {
            cursor = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
         }

         if (!cursor.isClosed() && cursor.moveToFirst()) {
            // 3.1 parse all values
            sportData.type = cursor.getInt(0);
            // With no matching rows the aggregate still returns one row of NULLs, which read as 0
            // or null.
            sportData.startTime = cursor.getLong(1);
            sportData.endTime = cursor.getLong(2);
            sportData.count = cursor.getInt(3);
            sportData.mac = cursor.getString(4);
            sportData.user = cursor.getString(5);
            sportData.duration = cursor.getInt(6);
            sportData.calories = cursor.getInt(7);
            sportData.distance = cursor.getInt(8);

            if(isIncludedRSC && mIsTodayInTimeRegion){
               if(SportLogDataManager.DATA_TYPE.WALK == type){
                  sportData.count += (int)AppPref.getWalkSteps();
                  sportData.calories += (int)AppPref.getLastCaloriesWalk();
                  sportData.duration += (int)AppPref.getWalkDuration();
                  sportData.distance += (int)AppPref.getWalkDist();
               } else if(SportLogDataManager.DATA_TYPE.RUN == type){
                  sportData.count += (int)AppPref.getRunSteps();
                  sportData.calories += (int)AppPref.getLastCaloriesRun();
                  sportData.duration += (int)AppPref.getRunDuration();
                  sportData.distance += (int)AppPref.getRunDist();
               } else if(SportLogDataManager.DATA_TYPE.REST == type) {
                  sportData.calories += (int)AppPref.getLastCaloriesRest();
               } else if(SportLogDataManager.DATA_TYPE.SUMMARY == type) {
                  // SUMMARY gets only the live walk and run distance added; no steps, calories or
                  // duration.
                  sportData.distance += (int)AppPref.getWalkDist();
                  sportData.distance += (int)AppPref.getRunDist();
               }
            }
         }
         if(cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
      }
      else {
         String msg = "Error, db is close before query in getSumSportData";
         AppLog.e(msg);

         sportData = new SportData();
      }

      return sportData;
   }

   /**
    * Earliest start among WALK, RUN and REST rows for this mac and the current user, or 0 when
    * none exist, unlike the -1 returned by getFirstSportRecord.
    */
   public long getFirstRecordStartTime(String deviceMac) {
      long starttime = 0;
      String query = "SELECT " + log_STARTTIME +
              " FROM " + table_SPORTDATAs +
              " where " + log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_TYPE + " in ('" + SportLogDataManager.DATA_TYPE.WALK.ordinal() + "'," +
              "'" + SportLogDataManager.DATA_TYPE.RUN.ordinal() + "'," +
              "'" + SportLogDataManager.DATA_TYPE.REST.ordinal() + "') " +
              "order by " +
              log_STARTTIME + " " +
              "asc" +
              " limit 1";

      AppLog.d("getFirstRecordStartTime query=" + query);
      Cursor c;
      synchronized(this) {
         c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
      }

      if (c!= null && c.moveToFirst()) {
         starttime = c.getLong(0);
      }

      if(c != null && !c.isClosed()) {
         c.close();
      }

      AppLog.d("getFirstRecordStartTime starttime=" + starttime);

      return starttime;
   }

   /**
    * Inclusive at both ends.
    */
   public boolean isTodayWithInTimeRegion(long current, long starttime, long endtime) {
      if(current >= starttime && current <= endtime){
         return true;
      }
      return false;
   }

   /**
    * True when current is 0 to 24 h after starttime, or when the range itself spans 0 to 24 h
    * inclusive. A range from 00:00 to 23:59:59.999 returns true for any current value.
    */
   public boolean isToday(long current, long starttime, long endtime) {
      if((current - starttime >= 0 && current - starttime <= 24*60*60*1000) || (endtime - starttime >= 0 && endtime - starttime <= 24*60*60*1000)){
         return true;
      }
      return false;
   }

   /**
    * Among rows of this mac and the current user starting at or after start, picks the one with
    * the smallest end time and returns its start time; 0 if there is none.
    */
   public long getNewestRecordEndTimeByTime(String deviceMac, long start) {
      long endtime = 0;
      String query = "SELECT " + log_STARTTIME +
              " FROM " + table_SPORTDATAs +
              " where " + log_MAC + " = ?" +
              " and " +
              log_USERID + "=" + AppPref.getCurrentUserId() +
              " and " +
              log_STARTTIME + " >= '" + start + "'" +
              " order by " +
              log_ENDTIME + " " +
              "asc" +
              " limit 1";

      Cursor c;
      synchronized(this) {
         c = db.rawQuery(query, new String[]{String.valueOf(deviceMac)});
      }

      if (c!= null && c.moveToFirst()) {
         endtime = c.getLong(0);
      }

      if(c != null && !c.isClosed()) {
         c.close();
      }

      return endtime;
   }


   /**
    * Reassigns rows whose user id is -1, the default given during upgrade to rows stored before
    * the userid column was added.
    */
   public void migrateOldLogToSpecificAccount(int id) {
      String query = "UPDATE " +
              table_SPORTDATAs +
              " SET " + log_USERID + "=" + id +
              " WHERE " + log_USERID + "=" + -1;

      db.execSQL(query);
   }

   /**
    * Reassigns rows stored with user id 0 to the given account in the same way, with no lock and
    * no db check.
    */
   public void migrateNonUserLogToSpecificAccount(int id) {
      String query = "UPDATE " +
              table_SPORTDATAs +
              " SET " + log_USERID + "=" + id +
              " WHERE " + log_USERID + "=" + 0;

      db.execSQL(query);
   }
}
