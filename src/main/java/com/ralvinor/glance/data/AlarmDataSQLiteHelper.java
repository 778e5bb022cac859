/*
 * Stores alarm rows per user in the "alarmdata" table and turns them back into Alarm objects. The
 * class never opens the database itself: the shared open helper calls onDBCreate or onDBOpen, and
 * those calls hand over the handle it uses. Until one of them has run, every read logs an error
 * and returns an empty list, and every write returns false. Reads go through exeQuery, which maps
 * columns by position. insertOrupdateAlarm looks up the row with the same user and index, then
 * updates that row or inserts a new one.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.model.Alarm;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;


public class AlarmDataSQLiteHelper implements GlanceSQLiteListener {

	
	private static final String	database_NAME = "Glance_profile";
	
	public static final String table_alarmdata = "alarmdata";

	public static final String ALARM_HOUR = "hour";
	public static final String ALARM_MIN = "min";
	public static final String ALARM_SECOND = "second";
	public static final String ALARM_ISENABLE = "isenable";
	public static final String ALARM_INDEX = "alarmindex";
	public static final String ALARM_USER = "user";
	public static final String ALARM_MODIFYTIME = "modifytime";

	private static final String[] COLUMNS_ALARM = {ALARM_HOUR, ALARM_MIN, ALARM_SECOND, ALARM_ISENABLE, ALARM_INDEX, ALARM_USER, ALARM_MODIFYTIME};
	
	/**
	 * Filled in only by onDBCreate or onDBOpen, and null before that; every query and write checks
	 * it before use.
	 */
	private SQLiteDatabase db = null;

	/**
	 * The context is ignored and no state is set here; the helper becomes usable only once the
	 * open helper's callbacks deliver a database.
	 */
	public AlarmDataSQLiteHelper(Context context) {

	}
	
	public void init() {

	}
    @Override
	public void onDBCreate(SQLiteDatabase db) {
		// SQL statement to create the alarm table
		AppLog.d("CREATE_ALARM_TABLE");
		// The column order here is the order exeQuery relies on when it reads "SELECT *" by
		// position: 0 is hour and 6 is modifytime.
		String CREATE_ALARM_TABLE = "CREATE TABLE " + table_alarmdata + " ( " +
				ALARM_HOUR + " INTEGER, "+ 
				ALARM_MIN + " INTEGER, "+ 
				ALARM_SECOND + " INTEGER, "+
				ALARM_ISENABLE + " INTEGER, "+
				ALARM_INDEX + " INTEGER, " +
				ALARM_USER + " STRING, " +
				ALARM_MODIFYTIME + " INTEGER)";
		db.execSQL(CREATE_ALARM_TABLE);
		this.db = db;
		
	}

	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Databases older than version 13 may lack this table, so sqlite_master is checked and the
		// table is created only when no row names it; an existing table and its alarms are kept.
		if(oldVersion < 13){
			Cursor cur = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_alarmdata + "'", null);
			if(cur != null){
				if(cur.getCount() <= 0){
					onDBCreate(db);
				}
				cur.close();
			}
		}
	}



	@Override
	public void onDBOpen(SQLiteDatabase db) {
		this.db = db;
	}

	public SQLiteDatabase getDb(){
		return db;
	}

	public ArrayList<Alarm> getAlarmData(String User) {
		// Sorting by index makes the list position follow the alarm index for that user.
		String query = "SELECT  * FROM " + table_alarmdata + " where " + ALARM_USER + " = ? ORDER BY " + ALARM_INDEX;
		return exeQuery(query, new String[]{String.valueOf(User)});
	}
	
	
	public ArrayList<Alarm> getAlarmData(int index, String User) {
        // The index is joined into the SQL as an int, while the user is bound as a parameter.
        String query = "SELECT  * FROM " + table_alarmdata + " where " + ALARM_USER + " = ? AND " + ALARM_INDEX + " = " + index;
        return exeQuery(query, new String[]{String.valueOf(User)});
    }
	   
	
	
	public boolean insertOrupdateAlarm(Alarm alarm) {
        boolean mSuccess = true;
        // The lookup and the update share the same filter and arguments, so the update touches
        // exactly the rows the lookup found.
        String strFilter = ALARM_USER + " = ? AND " + ALARM_INDEX + " = '" + alarm.getmIndex() + "'";
        String[] filterArgs = new String[]{String.valueOf(alarm.getUser())};
        String selectQuery = "SELECT * FROM " + table_alarmdata + " WHERE " + strFilter;
        ContentValues value = new ContentValues();

        value.put(ALARM_HOUR, alarm.getmHour());
        value.put(ALARM_MIN, alarm.getmMin());
        value.put(ALARM_SECOND, alarm.getmSecond());
        value.put(ALARM_ISENABLE, alarm.getmEnable());
        value.put(ALARM_INDEX, alarm.getmIndex());
        value.put(ALARM_USER, alarm.getUser());
        
        // Modify time is written only when it is positive. On update, a zero or negative value
        // leaves the stored time unchanged; on insert, the column stays NULL.
        if(alarm.getModifyTime() > 0)
        	value.put(ALARM_MODIFYTIME, alarm.getModifyTime());
        
        if(db != null && db.isOpen()) {
            Cursor cursor;
            synchronized(this) {
                cursor = db.rawQuery(selectQuery, filterArgs);
            }
    
            // If at least one matching row exists, it is updated; an empty result leads to an
            // insert. insert returns -1 on error, which makes the result false.
            if (cursor != null && cursor.isClosed() == false && cursor.moveToFirst()){
                AppLog.d("update alarm record " +alarm.getmIndex());
                if(db.update(table_alarmdata, value, strFilter, filterArgs) < 0 ) {
                    mSuccess = false;
                }
            }
            else {
                AppLog.d("insert alarm record " +alarm.getmIndex());
                if(db.insert(table_alarmdata, null, value) < 0) {
                    mSuccess = false;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        else {
            // A missing or closed database counts as failure, and nothing is written.
            AppLog.e("Error, db is closed before insert in updateSportData");
            mSuccess = false;
        }
        
        return mSuccess;
    }
	
	@SuppressWarnings("unused")
	private ArrayList<Alarm> exeQuery(String query, String[] selectionArgs) {
		// The result is never null: each failure path returns this empty list.
		ArrayList<Alarm> mAlarms = new ArrayList<Alarm>();
		if(db != null && db.isOpen()) {
			Cursor cursor;
			synchronized(this) {
				cursor = db.rawQuery(query, selectionArgs);
			}
			if(cursor == null) {
				AppLog.e("Error cursor null in exeQuery");
				return mAlarms;	
			} 
			// When the result has no rows, moveToFirst is false and the empty list is returned.
			if (cursor.isClosed() == false && cursor.moveToFirst()) {
				do {
					Alarm mAlarm = new Alarm();
					
					mAlarm.setmHour(cursor.getInt(0));
					mAlarm.setmMin(cursor.getInt(1));
					mAlarm.setmSecond(cursor.getInt(2));
					// Only a stored 1 reads back as enabled; any other value counts as disabled.
					mAlarm.setmEnable(cursor.getInt(3) == 1);
					mAlarm.setmIndex(cursor.getInt(4));
					mAlarm.setUser(cursor.getString(5));
					mAlarm.setModifyTime(cursor.getLong(6));

					mAlarms.add(mAlarm);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		else {
			AppLog.e("Error, db is close before query in exeQuery");
			return mAlarms;
		}
		return mAlarms;
	}
}
