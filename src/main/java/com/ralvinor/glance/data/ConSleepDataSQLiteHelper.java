/*
 * Stores and queries continuous sleep log segments in one SQLite table. It implements
 * GlanceSQLiteListener, so its create, upgrade and open callbacks receive the database, which it
 * keeps in the db field. Incoming segments are converted, then either merged into a stored row of
 * the same type whose end lies within two seconds of their start, or inserted under a session
 * index one above the current maximum. Reads filter rows by device MAC and the current AppPref
 * user id and group them by session index. Totals, averages, counts and bedtimes come from each
 * session's first start and last end. Methods that touch db rely on onDBCreate or onDBOpen having
 * run first.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.activity.LandingActivity;
import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SleepLogDataManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Until onDBCreate or onDBOpen runs, db is null; methods that check for this log an error and
 * return defaults or do nothing.
 */
public class ConSleepDataSQLiteHelper implements GlanceSQLiteListener {

	private static final String database_NAME = "Glance_profile";

	
	/**
	 * Sleep logs
	 */
	public static final String table_SLEEPDATAs = "consleepdatas";

	/**
	 * Column names in the order of the CREATE TABLE statement. exeQuerySleep reads SELECT *
	 * results by positions 0 to 7, so that order has to stay in step with this list.
	 */
	public static final String log_SLEEP_STARTTIME = "starttime";
	public static final String log_SLEEP_ENDTIME = "endtime";
	public static final String log_SLEEP_TYPE = "type";
	public static final String log_SLEEP_MAC = "mac";
	public static final String log_SLEEP_USER = "user";
	public static final String log_SLEEP_AVG_RMS = "avgrms";
	public static final String log_SLEEP_MAX_RMS = "maxrms";
	/**
	 * Groups consecutive segments into one sleep session. The value -1 marks rows with no session
	 * yet; needUpgradeDb looks for them, upgradeDb renumbers them, and the windowed session
	 * queries skip them.
	 */
	public static final String log_SLEEP_SESSION_INDEX = "session_idx";
	/**
	 * getNotUploadedSleepDatas selects rows where this equals 0, and setSleepDataUploaded writes
	 * 1.
	 */
	public static final String log_SLEEP_UPLOADED = "uploaded";
	/**
	 * Owning account. The column upgrade gives existing rows -1, and the two migrate methods move
	 * rows with -1 or 0 to a real id.
	 */
	public static final String log_SLEEP_USERID = "userid";

	private static final String[] COLUMNS_SLEEP = { log_SLEEP_STARTTIME,
		log_SLEEP_ENDTIME, log_SLEEP_TYPE, log_SLEEP_MAC, log_SLEEP_USER,
		log_SLEEP_AVG_RMS, log_SLEEP_MAX_RMS, log_SLEEP_SESSION_INDEX, log_SLEEP_UPLOADED, log_SLEEP_USERID };
	
	/**
	 * Shared by every method; most reads and writes run inside synchronized(this), which
	 * serializes them on this instance.
	 */
	private SQLiteDatabase db;

	/**
	 * The context is not kept; the database arrives later through onDBCreate or onDBOpen.
	 */
	public ConSleepDataSQLiteHelper(Context context) {
		db = null;
	}

	public void init() 	{

	}
	
	/**
	 * Returns the handle kept from the last onDBCreate or onDBOpen, or null before either has run.
	 */
	public SQLiteDatabase getDb() {
		return this.db;
	}
	

	/**
	 * Creates the table with all ten columns and then keeps db. A fresh install therefore already
	 * has uploaded and userid and needs no column upgrade.
	 */
	@Override
	public void onDBCreate(SQLiteDatabase db) {

		AppLog.d("Create Sleep TAble");
		// Columns are declared in the order exeQuerySleep reads them by index.
		String CREATE_SLEEP_TABLE = "CREATE TABLE " + table_SLEEPDATAs + " ( "
				+ log_SLEEP_STARTTIME + " INTEGER, " + log_SLEEP_ENDTIME
				+ " INTEGER, " + log_SLEEP_TYPE + " INTEGER, "
				+ log_SLEEP_MAC + " TEXT, "
				+ log_SLEEP_USER + " TEXT,"
				+ log_SLEEP_AVG_RMS + " INTEGER,"
				+ log_SLEEP_MAX_RMS + " INTEGER,"
				+ log_SLEEP_SESSION_INDEX + " INTEGER,"
				+ log_SLEEP_UPLOADED + " BOOLEAN,"
				+ log_SLEEP_USERID + " INTEGER)";
		db.execSQL(CREATE_SLEEP_TABLE);
		this.db = db;
	}

	/**
	 * Upgrades are additive: a missing table is created and missing columns are added, so existing
	 * rows survive. Any call where newVersion is not greater than oldVersion drops and recreates
	 * the table, which loses every row.
	 */
	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			// Looks the table up in sqlite_master and creates it only when absent, so databases
			// that already have it are left untouched.
			if (oldVersion < 13) {
				Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
						+ table_SLEEPDATAs + "'",null);
					       
				if(c != null && (c.getCount() <= 0) ) {
					// onDBCreate also stores this db in the field.
					onDBCreate(db);
				}
				if (c != null) c.close();
			}
			
			// An unfiltered query exposes the current column names, which show whether uploaded
			// and userid exist. ALTER TABLE fails on a duplicate column, so each is added only
			// when missing. Existing rows receive uploaded false and userid -1.
			if (oldVersion < 16) {
				Cursor c = db.query(table_SLEEPDATAs, null, null, null, null, null, null, null);
				if (c != null) {
					boolean add_uploaded = true;
					boolean add_userid = true;
					for (String name : c.getColumnNames()) {
						if (name.equals(log_SLEEP_UPLOADED)) {
							add_uploaded = false;
						}
						if (name.equals(log_SLEEP_USERID)) {
							add_userid = false;
						}
					}
					if (add_uploaded) {
						db.execSQL("ALTER TABLE " + table_SLEEPDATAs + " ADD " + log_SLEEP_UPLOADED + " BOOLEAN DEFAULT false");
					}
					if (add_userid) {
						db.execSQL("ALTER TABLE " + table_SLEEPDATAs + " ADD " + log_SLEEP_USERID + " INTEGER DEFAULT -1");
					}
				}
				
				if (c != null & !c.isClosed()) c.close();
			}
			
		} else {
			AppLog.e("Drop Sleep Table");

			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + table_SLEEPDATAs);
			// Create tables again
			onDBCreate(db);
		}
	}
	
	/**
	 * Keeps the handle passed on each open, replacing any earlier one.
	 */
	@Override
	public void onDBOpen(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Converts each inner list of device records into SleepData and stores it through
	 * insertSleepData(ArrayList, CallBack). Returns {start of the first record of the first list,
	 * end of the last record seen}. Example: lists [[100-200, 200-300], [400-500]] give {100,
	 * 500}. Both values stay 0 when no records arrive.
	 */
	public long[] insertSleepData(
			ArrayList<ArrayList<GlanceStatus.SleepData>> incomeSleepDatas,
			final CallBack cb, boolean isOld) throws IllegalStateException {
		long[] sleepTime = { 0, 0 };
		for (int ii = 0; ii < incomeSleepDatas.size(); ii++) {
			ArrayList<GlanceStatus.SleepData> incomeSleepData = incomeSleepDatas
					.get(ii);
			ArrayList<SleepData> sleepDatas = new ArrayList<SleepData>();
			// Only the first list sets the start, so if that list is empty the start stays 0 even
			// when later lists hold records.
			if (ii == 0 && incomeSleepData.size() > 0) {
				sleepTime[0] = incomeSleepData.get(0).getLogStartUTCTime();
			}
			for (GlanceStatus.SleepData sleepData : incomeSleepData) {
				SleepData temp = new SleepData();
				// Stores the ordinal of the device's sleep status enum, so the type values in the
				// table follow that enum's declaration order.
				temp.type = sleepData.getSleepStatus().ordinal();
				temp.startTime = sleepData.getLogStartUTCTime();
				temp.endTime = sleepData.getLogEndUTCTime();
				temp.avgRms = sleepData.getDebugAvgRms();
				temp.maxRms = sleepData.getDebugMaxRms();
				// mac and user are left null so insertAction substitutes AppPref.getLastMac() and
				// ProfileManager.getUserName().
				temp.mac = null;
				temp.user = null;
				sleepDatas.add(temp);
				sleepTime[1] = temp.endTime;
			}

			// Each inner list is passed on its own, so each receives a fresh session index.
			insertSleepData(sleepDatas, cb);
		}
		return sleepTime;
	}
		
	/**
	 * Allocates one session index for the whole list: the current maximum plus one, so 0 on an
	 * empty table, where getLastSessionIndex returns -1, and 8 when the maximum is 7. Then, in a
	 * single transaction, it extends or inserts each segment.
	 */
	public void insertSleepData(ArrayList<SleepData> sleepDatas,
			final CallBack cb) throws IllegalStateException {
		AppLog.d("Start insertConSleepData");
		
		int session_index = getLastSessionIndex();
		session_index++;

		// The callback first receives the segment count, then -1 once per segment as a progress
		// tick.
		if (cb != null)
			cb.onSuccess(sleepDatas.size());
		
		// Without a db nothing is written, even though the callback has already received the
		// count.
		if (db != null) {
			db.beginTransaction();
			for (SleepData sleepData : sleepDatas) {
				if (cb != null) {
					// If LandingActivity.shouldContinue is false, the transaction ends without
					// setTransactionSuccessful. SQLite then rolls back every segment of this list
					// written so far.
					if (!LandingActivity.shouldContinue) {
						db.endTransaction();
						return;
					} else {
						cb.onSuccess(-1);
					}
				}
				// A stored row of the same type, MAC and user whose end lies within 2000 ms of
				// this start gets its end stretched instead of a new row being added. The check
				// also sees uncommitted rows of this transaction, so consecutive same-type
				// segments in one list collapse into one row. Example: stored 1000-5000 and new
				// 5001-9000 give one row 1000-9000. The merged row keeps its original session
				// index.
				if (hasDataEndWithThisTime(sleepData)) {
					updateSleepDataExtendTime(sleepData);
				} else {
					insertAction(sleepData, session_index, false);
				}
			}
			// Committed only after every segment is handled, so the list's inserts and extensions
			// become visible together.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Builds one row under the given session index. Both the start and the end shift are decided
	 * by startTime, so a segment whose start is below the threshold has both ends moved by the
	 * same deltaMin. An empty mac or user falls back to AppPref.getLastMac() or
	 * ProfileManager.getUserName(). userid always comes from AppPref.getCurrentUserId().
	 */
	private void insertAction(SleepData sleepData, int session_index, boolean uploaded) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			// Records starting before 1435622400000 (ms) are shifted by deltaMin
			values.put(log_SLEEP_STARTTIME,
					sleepData.startTime < 1435622400000L ? sleepData.startTime
							+ SportLogDataManager.deltaMin
							: sleepData.startTime);
			values.put(log_SLEEP_ENDTIME,
					sleepData.startTime < 1435622400000L ? sleepData.endTime
							+ SportLogDataManager.deltaMin : sleepData.endTime);
			values.put(log_SLEEP_TYPE, sleepData.type);
			values.put(log_SLEEP_MAC,
					TextUtils.isEmpty(sleepData.mac) ? AppPref.getLastMac()
							: sleepData.mac);
			values.put(log_SLEEP_USER,
					TextUtils.isEmpty(sleepData.user) ? ProfileManager
							.getUserName() : sleepData.user);
			
			
			values.put(log_SLEEP_AVG_RMS, sleepData.avgRms);
			values.put(log_SLEEP_MAX_RMS, sleepData.maxRms);
			values.put(log_SLEEP_SESSION_INDEX, session_index);
			values.put(log_SLEEP_UPLOADED, uploaded);
			values.put(log_SLEEP_USERID, AppPref.getCurrentUserId());
			
			// A closed database skips the row and only logs an error.
			if (db != null && db.isOpen()) {
				db.insert(table_SLEEPDATAs, null, values);
			} else {
				AppLog
						.e("Error, db is closed before insert in insertSleepData");
			}
		}
	}
	
	/**
	 * Inserts rows that already carry their own session index, with the given uploaded flag.
	 * Unlike the callback overload, it does no merge check and reports no progress.
	 */
	public void insertSleepData(ArrayList<SleepData> sleepDatas, boolean uploaded)
			throws IllegalStateException {
		AppLog.d("Start insertConSleepData");

		if (db != null) {
			db.beginTransaction();
			for (SleepData sleepData : sleepDatas) {
				insertAction(sleepData, uploaded);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Works like the session-taking insertAction, except that the session index comes from
	 * sleepData.sessionIndex.
	 */
	private void insertAction(SleepData sleepData, boolean uploaded) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put(log_SLEEP_STARTTIME,
					sleepData.startTime < 1435622400000L ? sleepData.startTime
							+ SportLogDataManager.deltaMin
							: sleepData.startTime);
			values.put(log_SLEEP_ENDTIME,
					sleepData.startTime < 1435622400000L ? sleepData.endTime
							+ SportLogDataManager.deltaMin : sleepData.endTime);
			values.put(log_SLEEP_TYPE, sleepData.type);
			values.put(log_SLEEP_MAC,
					TextUtils.isEmpty(sleepData.mac) ? AppPref.getLastMac()
							: sleepData.mac);
			values.put(log_SLEEP_USER,
					TextUtils.isEmpty(sleepData.user) ? ProfileManager
							.getUserName() : sleepData.user);
			
			
			values.put(log_SLEEP_AVG_RMS, sleepData.avgRms);
			values.put(log_SLEEP_MAX_RMS, sleepData.maxRms);
			values.put(log_SLEEP_SESSION_INDEX,sleepData.sessionIndex);
			values.put(log_SLEEP_UPLOADED, uploaded);
			values.put(log_SLEEP_USERID, AppPref.getCurrentUserId());
			
			if (db != null && db.isOpen()) {
				db.insert(table_SLEEPDATAs, null, values);
			} else {
				AppLog
						.e("Error, db is closed before insert in insertSleepData");
			}
		}
	}

	/**
	 * Returns MIN(starttime) over all users' rows for the MAC, or 0 when db is unavailable. An
	 * aggregate query yields one row, so the loop reads that row once and breaks.
	 */
	public long getEarliestDataTime(String deviceMac) {
		long earliest = 0;
		if(db != null && db.isOpen()) {
			String query = "SELECT MIN(" + log_SLEEP_STARTTIME + ") FROM " + table_SLEEPDATAs + " WHERE " + log_SLEEP_MAC + " = '" + deviceMac + "'";
			
			Cursor cursor;
			synchronized(this) {
				cursor = db.rawQuery(query, null);
			}
			
			if (cursor.isClosed() == false) {
				while (cursor.moveToNext()) {
					earliest = cursor.getLong(0);
					break;
				}
				cursor.close();
			} else {
				cursor.close();
			}
		} else {
			AppLog.e("Error, db is null or not open in getEarliestDataTime");
		}

		return earliest;
	}
	
	/**
	 * Reports whether a stored row for this MAC, or for the last MAC when it is empty, and for the
	 * current user covers the segment's shifted start time. Both bounds are inclusive and type is
	 * ignored. Example: a stored row 1000-5000 gives true for start 5000 and false for start 5001.
	 */
	public boolean duplicationCheck(SleepData sleepData) {
		String Query = "Select * from " + table_SLEEPDATAs + " where " 
				+ log_SLEEP_STARTTIME + " <= " + (sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime) 
				+ " and " + log_SLEEP_ENDTIME + " >= " + (sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime)
				+ " and " + log_SLEEP_MAC + " ='"
				+ (TextUtils.isEmpty(sleepData.mac) ? AppPref.getLastMac() : sleepData.mac) + "'" 
				+ " and " + log_SLEEP_USERID + "  = " + AppPref.getCurrentUserId();

		Cursor cursor;
		synchronized(this) {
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
	 * Rows of every MAC and user, in table order.
	 */
	public ArrayList<SleepData> getSleepData() {
		String query = "SELECT  * FROM " + table_SLEEPDATAs;
		return exeQuerySleep(query);
	}

	/**
	 * Rows of all users for one MAC.
	 */
	public ArrayList<SleepData> getSleepData(String mac) {
		String query = "SELECT  * FROM " + table_SLEEPDATAs + " WHERE "
				+ log_SLEEP_MAC + " = '" + mac + "'";
		return exeQuerySleep(query);
	}

	/**
	 * Rows of one user across every MAC.
	 */
	public ArrayList<SleepData> getSleepData(int userid) {
		String query = "SELECT  * FROM " + table_SLEEPDATAs + " WHERE " + log_SLEEP_USERID + "=" + userid;
		return exeQuerySleep(query); 
	}

	/**
	 * Returns only rows lying wholly inside [starttime, endtime]; a segment crossing either bound
	 * is left out. Results are sorted by start time, ascending.
	 */
	public ArrayList<SleepData> getSleepData(String deviceMac,
			long starttime, long endtime) {
		String query = "SELECT  * FROM " + table_SLEEPDATAs
				+ " where "
				+ log_SLEEP_MAC
				+ " = '"
				+ deviceMac
				+ "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_STARTTIME + " >= " + starttime + " and "
				+ log_SLEEP_ENDTIME + " <= " + endtime + " order by "
				+ log_SLEEP_STARTTIME + " asc";
		return exeQuerySleep(query);
	}
	
	/**
	 * Uses the same window rule as the three-argument overload, with the sort direction chosen by
	 * asc.
	 */
	public ArrayList<SleepData> getSleepData(String deviceMac,
			long starttime, long endtime, boolean asc) {
		System.currentTimeMillis();
		
		String query = "SELECT  * FROM " + table_SLEEPDATAs
				+ " where "
				+ log_SLEEP_MAC
				+ " = '"
				+ deviceMac
				+ "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_STARTTIME + " >= " + starttime + " and "
				+ log_SLEEP_ENDTIME + " <= " + endtime + " order by "
				+ log_SLEEP_STARTTIME + " " + (asc ? "asc" : "desc");
		return exeQuerySleep(query);
	}
	
	/**
	 * Rows of one user whose uploaded column equals 0.
	 */
	public ArrayList<SleepData> getNotUploadedSleepDatas(int user_id) {
		String query = "SELECT * FROM " + table_SLEEPDATAs + " WHERE " + log_SLEEP_USERID + "=" + user_id + " AND " + log_SLEEP_UPLOADED + "=0";
		return exeQuerySleep(query);
	}
	
	/**
	 * Marks every row of the user as uploaded, not only those counted before. Each log line runs
	 * an extra query just to report the before and after counts.
	 */
	public void setSleepDataUploaded(int user_id) {
		AppLog.d("NORA see sth: sleep Before" + getNotUploadedSleepDatas(user_id).size());
		String query = "UPDATE " + table_SLEEPDATAs + " SET " + log_SLEEP_UPLOADED + "=1" + " WHERE " + log_SLEEP_USERID + "=" + user_id;
		db.execSQL(query);
		AppLog.d("NORA see sth: sleep After" + getNotUploadedSleepDatas(user_id).size());

	}

	/**
	 * Same window rule, narrowed to one type by SleepLogDataManager.SLEEP_TYPE ordinal. Stored
	 * values are device status ordinals, so a match means equal ordinals, not equal names.
	 */
	public ArrayList<SleepData> getSleepData(SleepLogDataManager.SLEEP_TYPE type,
			String deviceMac, long starttime, long endtime) {
		String query = "SELECT  * FROM " + table_SLEEPDATAs
				+ " where "
				+ log_SLEEP_MAC
				+ " = '"
				+ deviceMac
				+ "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_STARTTIME + " >= " + starttime + " and "
				+ log_SLEEP_ENDTIME + " <= " + endtime + " and " + log_SLEEP_TYPE + " = " + type.ordinal();
		return exeQuerySleep(query);
	}
	
	/**
	 * Finds where the sleep touching a day begins, walking back past midnight through chained
	 * segments. Step one takes the earliest start among rows of this MAC and user that end in,
	 * start in, or span the day window, with each bound widened by 2000 ms. If that start is
	 * before time0000, step two walks back through rows whose end meets the current start.
	 */
	public long getFirstDataStartTime(long time0000, long time2359, String mac) {
		long calculateTime = System
				.currentTimeMillis();

		String query = "";
		Cursor cursor;
		
		// With no matching row, time0000 itself is returned.
		long firstDataIn0000To2359 = time0000;	//(1)
		
		// Two seconds of slack absorb small gaps between one segment's end and the next one's
		// start.
		long buffer = 2000L;
		// The three AND pairs are joined by OR inside the outer parentheses, and AND binds tighter
		// in SQL. A row therefore matches if it ends in the window, starts in it, or starts before
		// it and ends after it.
		query = "SELECT " + log_SLEEP_STARTTIME + " FROM " + table_SLEEPDATAs
				+ " WHERE " + log_SLEEP_MAC + " = '" + mac + "' and "
				+ log_SLEEP_USERID + "  = " + AppPref.getCurrentUserId()
				+ " AND ( ( " + log_SLEEP_ENDTIME + " >= "	+ (time0000-buffer) + " ) AND ( "
				+ log_SLEEP_ENDTIME + " <= " + (time2359+buffer) + " ) OR "
				+ " ( " + log_SLEEP_STARTTIME + " >= " + (time0000-buffer) + " ) AND ( "
				+ log_SLEEP_STARTTIME + " <= " + (time2359+buffer) + " ) OR "
				+ " ( " + log_SLEEP_STARTTIME + " < " + (time0000+buffer) + " ) AND ( "
				+ log_SLEEP_ENDTIME + " > " + (time2359-buffer) + " ) ) ORDER BY " + log_SLEEP_STARTTIME + " ASC LIMIT 1";
		synchronized (this) {
			cursor = db.rawQuery(query, null);
		}
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			firstDataIn0000To2359 = cursor.getLong(0);
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();
		AppLog.d("firstDataIn0000To2359: " + firstDataIn0000To2359);
		
		//See if need to keep finding if the real earliest start time is earlier than 0000 of the day.
		if(firstDataIn0000To2359 < time0000) {
			long realFirstStartTime = firstDataIn0000To2359;		//(2)
			// Example: rows A from T-8h to T-5h and B from T-5h+1ms to T+1h, with time0000 = T.
			// Step one finds B's start. A ends within 2000 ms of it, so the walk moves to A's
			// start. Nothing ends near T-8h, so T-8h is returned.
			do {
				query = "SELECT " + log_SLEEP_STARTTIME + " FROM " + table_SLEEPDATAs
						+ " WHERE " + log_SLEEP_MAC + " = '" + mac + "' and "
						+ log_SLEEP_USERID + "  = " + AppPref.getCurrentUserId()
						+ " AND " + log_SLEEP_ENDTIME + " > "
						+ (realFirstStartTime-buffer) + " AND " + log_SLEEP_ENDTIME + " < " + (realFirstStartTime+buffer) + " ORDER BY " + log_SLEEP_STARTTIME + " ASC LIMIT 1";
				synchronized (this) {
					cursor = db.rawQuery(query, null);
				}
				// The walk continues only on a strictly earlier start, so each step moves back in
				// time and the loop ends once no earlier row is found.
				if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()
						&& cursor.getLong(0) < realFirstStartTime) {
					//Has more sleep earlier
					realFirstStartTime = cursor.getLong(0);
					AppLog.d("finding realFirstStartTime: " + realFirstStartTime);
					cursor.close();
				} else {
					//No more, (2) should be the earliest start time.
					if (cursor != null && !cursor.isClosed()) cursor.close();
					AppLog.d("final realFirstStartTime: " + realFirstStartTime);
					AppLog.d("getFirstDataStartTime consumed: "
							+ (calculateTime - System.currentTimeMillis()));
					return realFirstStartTime;
				}
			} while (true);
		}

		AppLog.d("getFirstDataStartTime consumed: "
				+ (calculateTime - System.currentTimeMillis()));

		return firstDataIn0000To2359;
	}
	
	//Warning, please consider getFirstDataStartTime() before using getSumOfSleep().
	//Warning, Deprecated !
	@Deprecated
	public long[] getSumOfSleep(long startTime, long time2359, String mac) {
		AppLog.d("getSumOfSleep from " + startTime
				+ " to " + time2359);
		long calculateTime = System
				.currentTimeMillis();

		// sum[1], sum[2] and sum[3] take the totals of the first three groups in ascending type
		// order, and sum[0] is their total. All stay 0 when no row matches. Slots are positional,
		// so if only types 1 and 2 appear, sum[1] is type 1, sum[2] is type 2 and sum[3] is 0.
		long[] sum = new long[4];
		// Each matched segment adds its whole end minus start, so a segment crossing startTime or
		// time2359 counts in full. The window bounds here are strict and unwidened.
		String query = "SELECT " + log_SLEEP_TYPE + ", SUM("
				+ log_SLEEP_ENDTIME
				+ " - " + log_SLEEP_STARTTIME + ")"
				+ " FROM " + table_SLEEPDATAs + " WHERE "
				+ log_SLEEP_MAC + " = '"
				+ mac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " AND ( ( "
				+ log_SLEEP_ENDTIME + " > "
				+ (startTime) + " ) AND ( "
				+ log_SLEEP_ENDTIME + " < "
				+ (time2359) + " ) OR "
				+ " ( " + log_SLEEP_STARTTIME + " > "
				+ (startTime) + " ) AND ( " + log_SLEEP_STARTTIME
				+ " < " + (time2359)
				+ " ) OR "
				+ " ( " + log_SLEEP_STARTTIME + " < "
				+ (startTime) + " ) AND ( "
				+ log_SLEEP_ENDTIME + " > "
				+ (time2359) + " ) ) GROUP BY " + log_SLEEP_TYPE
				+ " ORDER BY " + log_SLEEP_TYPE + " ASC, "
				+ log_SLEEP_STARTTIME + " ASC";
		
		AppLog.d("query = " + query);
		Cursor cursor;

		synchronized (this) {
			cursor = db.rawQuery(query, null);
		}

		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			sum[0] = 0;
			sum[1] = 0;
			sum[2] = 0;
			sum[3] = 0;
			
			sum[1] = cursor.getLong(1);
			if (cursor.moveToNext()){
				sum[2] = cursor.getCount() >= 2 ? cursor.getLong(1) : 0;
			}
			if (cursor.moveToNext()){
				sum[3] = cursor.getCount() >= 2 ? cursor.getLong(1) : 0;
			}
			
			sum[0] = sum[1] + sum[2] + sum[3];

			cursor.close();

			AppLog.d("getSumOfSleep from " + startTime
					+ " to " + time2359 + ":"
					+ sum[1] + "," + sum[2] + "," + sum[3]);
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();

		AppLog.d("getSumOfTodaySleep consumed: "
				+ (calculateTime - System.currentTimeMillis()));

		return sum;
	}
	
	/**
	 * Sets the end of each row with the same MAC, current user and type whose end lies within 2000
	 * ms of this segment's shifted start. The new end is the segment's end, shifted by the same
	 * rule. Start time and session index stay unchanged. Type is compared as a quoted literal,
	 * which SQLite converts to a number because the column has INTEGER affinity.
	 */
	public void updateSleepDataExtendTime(SleepData sleepData) {
		synchronized(this) {
			long twoSeconds = 2000L;
			String strFilter = " " + log_SLEEP_ENDTIME + " > "
					+ ((sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime) - twoSeconds)
					+ " and "
					+ log_SLEEP_ENDTIME
					+ " < "
					+ ((sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime) + twoSeconds)
					+ " and "
					+ log_SLEEP_MAC
					+ " ='"
					+ (TextUtils.isEmpty(sleepData.mac) ? AppPref
							.getLastMac() : sleepData.mac)
					+ "' and "
					+ log_SLEEP_USERID 
					+ "  = " 
					+ AppPref.getCurrentUserId()
					+ " and "
					+ log_SLEEP_TYPE
					+ " ='"
					+ sleepData.type
					+ "'";

			ContentValues args = new ContentValues();
			args.put(log_SLEEP_ENDTIME,sleepData.startTime < 1435622400000L ? sleepData.endTime
					+ SportLogDataManager.deltaMin : sleepData.endTime);
			
			if (db != null && db.isOpen()) {
				db.update(table_SLEEPDATAs, args, strFilter, null);
			} else {
				AppLog.e("Error, db is closed before insert in updateSportData");
			}
		}
	}
	
	/**
	 * Applies the same MAC, user, type and strict ±2000 ms end-time test as
	 * updateSleepDataExtendTime, so true here means that update will change at least one row.
	 */
	public boolean hasDataEndWithThisTime(SleepData sleepData) {
		long twoSeconds = 2000L;
		String query = "SELECT  * FROM " + table_SLEEPDATAs
				+ " where "
				+ log_SLEEP_MAC
				+ " = '"
				+ ((TextUtils.isEmpty(sleepData.mac) ? AppPref
						.getLastMac() : sleepData.mac))
				+ "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()	
				+ " and " 
				+ log_SLEEP_ENDTIME
				+ " > "
				+ ((sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime) - twoSeconds)
				+ " and "
				+ log_SLEEP_ENDTIME
				+ " < "
				+ ((sleepData.startTime < 1435622400000L ? sleepData.startTime + SportLogDataManager.deltaMin: sleepData.startTime) + twoSeconds)
				+ " and " + log_SLEEP_TYPE + " = " + sleepData.type;
		Cursor cursor;
		synchronized(this) {
			cursor = db.rawQuery(query, null);
		}
		if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}
		
		cursor.close();
		return true;
	}

	/**
	 * An empty where clause makes SQLiteDatabase.delete remove every row, for every user and MAC.
	 */
	public void deleteAll() {
		AppLog.e("ERASE Con Sleep TABLE");
		db.delete(table_SLEEPDATAs, "", null);
	}

	/**
	 * Maps each result row to a SleepData by column position 0 to 7: start, end, type, mac, user,
	 * avgRms, maxRms, session index. Callers must therefore select * or these leading columns in
	 * that order; uploaded and userid are not read. Returns an empty list when db is closed, the
	 * cursor is null or no row matches.
	 */
	public ArrayList<SleepData> exeQuerySleep(String query) {
		ArrayList<SleepData> sleepDatas = new ArrayList<SleepData>();
		if (db != null && db.isOpen()) {
			Cursor cursor;
			synchronized(this) {
				cursor = db.rawQuery(query, null);
			}
			if (cursor == null) {
				sleepDatas = new ArrayList<SleepData>();
				AppLog.e("Error cursor null in exeQuerySleep");
			} else {
				if (cursor.isClosed() == false && cursor.moveToFirst()) {
					do {
						SleepData mSleepData = new SleepData();
						mSleepData.startTime = cursor.getLong(0);
						mSleepData.endTime = cursor.getLong(1);
						mSleepData.type = cursor.getInt(2);
						mSleepData.mac = cursor.getString(3);
						mSleepData.user = cursor.getString(4);
						
						mSleepData.avgRms = cursor.getLong(5);
						mSleepData.maxRms = cursor.getLong(6);
						mSleepData.sessionIndex = cursor.getInt(7);
						
						sleepDatas.add(mSleepData);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} else {
			sleepDatas = new ArrayList<SleepData>();
			AppLog.e("Error, db is close before query in exeQuerySleep");
		}
		return sleepDatas;
	}
	
	/**
	 * Sets session index -1 on every row. needUpgradeDb then reports true and upgradeDb can
	 * regroup the rows; until then, the windowed session queries skip them.
	 */
	public void resetSessionIndex() {
		synchronized(this) {
			ContentValues args = new ContentValues();
			args.put(log_SLEEP_SESSION_INDEX, -1);
							
			if (db != null && db.isOpen()) {
				db.update(table_SLEEPDATAs, args, null, null);
			} else {
				AppLog.e("Error, db is closed before insert in updateSportData");
			}
		}
	}
	
	/**
	 * Highest session index in the table over all MACs and users, or -1 when the table is empty.
	 * insertSleepData adds one to it for each new list.
	 */
	public int getLastSessionIndex() {
		int lastId = -1;
		String query = "SELECT " + log_SLEEP_SESSION_INDEX + " from " + table_SLEEPDATAs + " order by " + log_SLEEP_SESSION_INDEX + " DESC limit 1";
		Cursor c;
		synchronized(this) {
			c = db.rawQuery(query, null);
		}
		if(c != null && c.moveToFirst()) {
			lastId = c.getInt(0);
		}
		if(c != null && !c.isClosed())
			c.close();
		return lastId;
	}
	
	/**
	 * Builds a comma-separated list of quoted indexes, such as "3","4", for the IN clause in
	 * getTotalNoOfSleepType. An empty string means no session qualifies. A session qualifies when
	 * one of its rows ends inside the window and its latest end, or 0, is not past endtime.
	 * Example: with endtime 1000, session 3 ending rows at 900 and 1100 is found through 900 but
	 * dropped because 1100 > 1000.
	 */
	public String getSleepSessionIndexString(String deviceMac,
			long starttime, long endtime) {
		String query = "SELECT " + log_SLEEP_SESSION_INDEX + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_ENDTIME + " >= " + starttime + " and "
				+ log_SLEEP_ENDTIME + " <= " + endtime + " and "
				+ log_SLEEP_SESSION_INDEX + " != '-1' group by " + log_SLEEP_SESSION_INDEX + " order by "
				+ log_SLEEP_STARTTIME + " asc";
		
		AppLog.d("getSleepSessionIndexString query=" + query);
		String session_index_array = "";
		Cursor cursor;
		synchronized(this) {
			cursor = db.rawQuery(query, null);
		}
		if (cursor.isClosed() == false && cursor.moveToFirst()) {
			do {
				long recTime = getEndTimeBySessionIdx(deviceMac, cursor.getInt(0));
				if(recTime == 0 || recTime <= endtime)
					session_index_array += "\"" + cursor.getInt(0) + "\",";
			} while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		
		// Drops the trailing comma so the list is valid inside IN ( ).
		if (session_index_array.endsWith(",")) { 
			session_index_array = session_index_array.substring(0, session_index_array.length()-1);
		}
		
		return session_index_array;
	}
	
	/**
	 * Same selection as getSleepSessionIndexString, returned as integers. This list drives the
	 * total, split, record and bedtime methods below.
	 */
	public ArrayList<Integer> getSleepSessionIndex(String deviceMac,
			long starttime, long endtime) {
		String query = "SELECT " + log_SLEEP_SESSION_INDEX + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_ENDTIME + " >= " + starttime + " and "
				+ log_SLEEP_ENDTIME + " <= " + endtime + " and "
				+ log_SLEEP_SESSION_INDEX + " != '-1' group by " + log_SLEEP_SESSION_INDEX + " order by "
				+ log_SLEEP_STARTTIME + " asc";
		
		AppLog.d("getSleepSessionIndex query=" + query);
		Cursor cursor;
		synchronized(this) {
			cursor = db.rawQuery(query, null);
		}
			
		ArrayList<Integer> session_index_array_list = new ArrayList<Integer>();
		
		if (cursor.isClosed() == false && cursor.moveToFirst()) {
			do {
				long recTime = getEndTimeBySessionIdx(deviceMac, cursor.getInt(0));
				if(recTime == 0 || recTime <= endtime)
					session_index_array_list.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		
		return session_index_array_list;
	}
	
	public int getAverageSleepTimeInMins(String deviceMac, long starttime,
			long endtime) {
		return getTotalSleepTimeInMins(deviceMac, starttime, endtime, true);
	}
	
	public int getTotalSleepTimeInMins(String deviceMac, long starttime,
			long endtime) {
		return getTotalSleepTimeInMins(deviceMac, starttime, endtime, false);
	}
	
	/**
	 * For each qualifying session, adds the span from its earliest start to its latest end, so
	 * every segment type inside the session counts. The sum is converted to minutes by TimeHelper.
	 * With isAverage, it is first divided by getSleepDay, floored at 1. Example: sessions of 7 h
	 * and 8 h over 2 sleep days give 15 h, or an average of 7.5 h. Returns 0 when no session
	 * qualifies.
	 */
	public int getTotalSleepTimeInMins(String deviceMac, long starttime,
			long endtime, boolean isAverage) {
		long totalTime = 0;
		ArrayList<Integer> getSleepSessionIndex = getSleepSessionIndex(deviceMac, starttime, endtime);
		if(getSleepSessionIndex != null && getSleepSessionIndex.size() != 0) {
			int no_of_sleep_day = 1;
			if(isAverage) {
				no_of_sleep_day = getSleepDay(deviceMac, starttime, endtime);
				if(no_of_sleep_day <= 0)
					no_of_sleep_day = 1;
			}
			for(int ii=0; ii<getSleepSessionIndex.size(); ii++) {
				// Two queries fetch the session's first start and last end, and only the first row
				// of each sorted result is read. This includes rows lying outside the window.
				String query = "SELECT " + log_SLEEP_STARTTIME + " FROM "
						+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
						+ deviceMac + "' and "
						+ log_SLEEP_USERID 
						+ "  = " 
						+ AppPref.getCurrentUserId()
						+ " and " + log_SLEEP_SESSION_INDEX + " = '"
						+ String.valueOf(getSleepSessionIndex.get(ii)) + "' order by "
						+ log_SLEEP_STARTTIME + " asc";
				
				Cursor cursor;
				synchronized(this) {
					cursor = db.rawQuery(query, null);
				}
					
				long sessionStartTime = 0;
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					sessionStartTime = cursor.getLong(0);
					
					if(cursor != null && !cursor.isClosed())
						cursor.close();
					
					query = "SELECT " + log_SLEEP_ENDTIME + " FROM "
							+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
							+ deviceMac + "' and "
							+ log_SLEEP_USERID 
							+ "  = " 
							+ AppPref.getCurrentUserId()
							+ " and "
							+ log_SLEEP_SESSION_INDEX + " = '"
							+ String.valueOf(getSleepSessionIndex.get(ii)) + "' order by "
							+ log_SLEEP_ENDTIME + " desc";
					
					AppLog.d("getSleepSessionIndexString query=" + query);
					synchronized(this) {
						cursor = db.rawQuery(query, null);
					}
					
					long sessionStopTime = 0;
					if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
						sessionStopTime = cursor.getLong(0);
						
						if(cursor != null && !cursor.isClosed())
							cursor.close();
						
						totalTime += (sessionStopTime-sessionStartTime); 
					}
				}
			}
			if(isAverage) {
				totalTime = totalTime / no_of_sleep_day;
			}
			return TimeHelper.convertMillsecToMinutes(totalTime);
		}
		return (int)totalTime;
	}
	
	/**
	 * Sums end minus start of each segment of the chosen type inside the qualifying sessions, then
	 * converts to minutes. Example: LIGHT segments 1000-3000 and 5000-6000 give 3000 ms. A type
	 * other than RESTFUL, AWAKE or LIGHT adds no type filter, so all segments count.
	 */
	public int getSplitedTotalSleepTimeInMins(ConSleepLogDataManager.SLEEP_TYPE type, String deviceMac, long starttime,
			long endtime) {
		long totalTime = 0;
		ArrayList<Integer> getSleepSessionIndex = getSleepSessionIndex(deviceMac, starttime, endtime);
		if(getSleepSessionIndex != null && getSleepSessionIndex.size() != 0) {
			String sleepType = "";
			if(ConSleepLogDataManager.SLEEP_TYPE.RESTFUL == type) {
				sleepType = " and " + log_SLEEP_TYPE + " = '" + ConSleepLogDataManager.SLEEP_TYPE.RESTFUL.ordinal() + "'";
			} else if(ConSleepLogDataManager.SLEEP_TYPE.AWAKE == type) {
				sleepType = " and " + log_SLEEP_TYPE + " = '" + ConSleepLogDataManager.SLEEP_TYPE.AWAKE.ordinal() + "'";
			} else if(ConSleepLogDataManager.SLEEP_TYPE.LIGHT == type) {
				sleepType = " and " + log_SLEEP_TYPE + " = '" + ConSleepLogDataManager.SLEEP_TYPE.LIGHT.ordinal() + "'";
			}
			for(int ii=0; ii<getSleepSessionIndex.size(); ii++) {
				String query = "SELECT " + log_SLEEP_STARTTIME + ", " + log_SLEEP_ENDTIME + " FROM "
						+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
						+ deviceMac + "' "
						+ sleepType
						+ " and "
						+ log_SLEEP_USERID 
						+ "  = " 
						+ AppPref.getCurrentUserId()
						+ " and " + log_SLEEP_SESSION_INDEX + " = '"
						+ String.valueOf(getSleepSessionIndex.get(ii)) + "' order by "
						+ log_SLEEP_STARTTIME + " asc";
				
				AppLog.d("getTotalSleepTimeInMins query=" + query);
				
				Cursor cursor;
				synchronized(this) {
					cursor = db.rawQuery(query, null);
				}
					
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					do {
						totalTime += (cursor.getLong(1)-cursor.getLong(0)); 
					} while (cursor.moveToNext());
				}
				
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}
			return TimeHelper.convertMillsecToMinutes(totalTime);
		}
		return (int)totalTime;
	}
	
	/**
	 * Counts stored rows of one type in the window's sessions, using the quoted index list in an
	 * IN clause; returns 0 when no session qualifies. Segments merged by updateSleepDataExtendTime
	 * count once, since extending a row adds none.
	 */
	public int getTotalNoOfSleepType(ConSleepLogDataManager.SLEEP_TYPE type, String deviceMac, long starttime,
			long endtime) {
		int totalCount = 0;

		String session_index_array = getSleepSessionIndexString(deviceMac, starttime, endtime);
		
		if(session_index_array != null && session_index_array.length() != 0) {
			
			String query = "SELECT count(*) FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
					+ deviceMac + "'"
					+ " and "
					+ log_SLEEP_USERID 
					+ "  = " 
					+ AppPref.getCurrentUserId()
					+ " and " + log_SLEEP_TYPE + " = '" + type.ordinal() + "'"
					+ " and " + log_SLEEP_SESSION_INDEX + " in (" + session_index_array + ")";
			
			AppLog.d("getTotalNoOfSleepType query=" + query);
			
			Cursor cursor;
			synchronized(this) {
				cursor = db.rawQuery(query, null);
			}
				
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				totalCount = cursor.getInt(0);
			}
			
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return totalCount;
	}
	
	/**
	 * Returns one list per qualifying session, each holding all of that session's rows in start
	 * order, including rows outside the window. The recTime test repeats the filter
	 * getSleepSessionIndex has already applied.
	 */
	public ArrayList<ArrayList<SleepData>> getSleepRecords(String deviceMac,
			long starttime, long endtime) {
		ArrayList<ArrayList<SleepData>> listOfSleepSession = new ArrayList<ArrayList<SleepData>>();
		ArrayList<Integer> getSleepSessionIndex = getSleepSessionIndex(deviceMac, starttime, endtime);
		if(getSleepSessionIndex != null && getSleepSessionIndex.size() != 0) {
			for(int ii=0; ii<getSleepSessionIndex.size(); ii++) {
				long recTime = getEndTimeBySessionIdx(deviceMac, getSleepSessionIndex.get(ii));
				if(recTime == 0 || recTime <= endtime) {
					String query = "SELECT * FROM " + table_SLEEPDATAs
							+ " where " + log_SLEEP_MAC + " = '" + deviceMac + "' and "
							+ log_SLEEP_USERID 
							+ "  = " 
							+ AppPref.getCurrentUserId()
							+ " and " + log_SLEEP_SESSION_INDEX + " = '"
							+ String.valueOf(getSleepSessionIndex.get(ii)) + "' order by "
							+ log_SLEEP_STARTTIME + " asc";
					
					AppLog.d("getSleepRecords query=" + query);
					ArrayList<SleepData> sleepData = exeQuerySleep(query);
					listOfSleepSession.add(sleepData);
				}
			}
		}
		return listOfSleepSession;
	}
	
	/**
	 * Distinct MACs across all users. Returns null rather than an empty array when the table has
	 * no rows, and upgradeDb checks for that null.
	 */
	public String[] getDeviceMac() {
		String query = "SELECT " + log_SLEEP_MAC + " FROM "
				+ table_SLEEPDATAs + " where 1 group by " + log_SLEEP_MAC;
		
		AppLog.d("getDeviceMac query=" + query);
		Cursor cursor;
		synchronized(this) {
			cursor = db.rawQuery(query, null);
		}
		AppLog.d("getDeviceMac cursor=" + cursor);
		String session_index_array[] = null;
		int ii=0;
		if (cursor.isClosed() == false && cursor.moveToFirst()) {
			AppLog.d("getDeviceMac cursor.getCount()=" + cursor.getCount());
			session_index_array = new String[cursor.getCount()];
			do {
				session_index_array[ii++] = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		return session_index_array;
	}

	/**
	 * True when any row, of any user, still has session index -1.
	 */
	public boolean needUpgradeDb() {
		boolean result = false;
		String query = "SELECT * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_SESSION_INDEX + " = '-1' limit 1";
		AppLog.d("needUpgradeDb query=" + query);
		Cursor cursor;
		synchronized(this) {
			cursor = db.rawQuery(query, null);
		}
			
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			result = true;
		}
		
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		
		AppLog.d("needUpgradeDb result=" + result);
		
		return result;
	}
	
	/**
	 * Assigns session indexes to the current user's -1 rows, MAC by MAC, starting one above the
	 * current maximum. Rows are walked in start order. A row starting exactly 1 ms after the
	 * previous end continues the session; any other gap opens the next index. Example: rows 0-999,
	 * 1000-1999 and 5000-5999 with a maximum of 4 get 5, 5 and 6.
	 */
	public void upgradeDb(CallBack cb) {
		String[] macStringArray = getDeviceMac();
		int lastSessionIndex = getLastSessionIndex()+1;
		if(macStringArray != null) {
			for(int ii=0; ii<macStringArray.length; ii++) {
				String query = "SELECT * FROM " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '" + macStringArray[ii]
						+ "' and "
						+ log_SLEEP_USERID 
						+ "  = " 
						+ AppPref.getCurrentUserId()
						+ " and " + log_SLEEP_SESSION_INDEX + " = '-1' order by " + log_SLEEP_STARTTIME + " asc";
				
				AppLog.d("needUpgradeDb query=" + query);
				
				// exeQuerySleep returns stored, already shifted times, which updateSleepData uses
				// to find each row again.
				ArrayList<SleepData> sleepDatas = exeQuerySleep(query);
				long endtime = -1;
				
				if (db != null) {
					for (SleepData sleepData : sleepDatas) {
						if (cb != null) {
							// Stopping returns at once. Rows already renumbered keep their new
							// index because no transaction wraps this loop.
							if (!LandingActivity.shouldContinue) {
								return;
							} else {
								cb.onSuccess(-1);
							}
						}
						AppLog.d("needUpgradeDb startTime=" + sleepData.startTime + ",endtime=" + sleepData.endTime + ",endtime=" + endtime + ",lastSessionIndex=" + lastSessionIndex);
						if(endtime == -1) {
							endtime = sleepData.endTime;
							sleepData.sessionIndex = lastSessionIndex;
							updateSleepData(sleepData);
						} else {
							// Continuity here must be exact, stricter than the two-second
							// tolerance used when inserting.
							if(sleepData.startTime == (endtime+1)) {
								endtime = sleepData.endTime;
								sleepData.sessionIndex = lastSessionIndex;
								updateSleepData(sleepData);
							} else {
								lastSessionIndex++;
								endtime = sleepData.endTime;
								sleepData.sessionIndex = lastSessionIndex;
								updateSleepData(sleepData);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes sessionIndex to rows matching exact start, end, mac, type and the current user. The
	 * times come from stored rows, so no threshold shift is applied. A null mac would match only
	 * the literal text 'null'.
	 */
	public void updateSleepData(SleepData sleepData) {
		synchronized(this) {
			String strFilter = " " + log_SLEEP_ENDTIME + " = "
					+ sleepData.endTime
					+ " and "
					+ log_SLEEP_STARTTIME
					+ " = "
					+ sleepData.startTime
					+ " and " + log_SLEEP_MAC + " ='" + sleepData.mac + "'"
					+ " and "
					+ log_SLEEP_USERID 
					+ "  = " 
					+ AppPref.getCurrentUserId()
					+ " and "
					+ log_SLEEP_TYPE
					+ " ='"
					+ sleepData.type
					+ "'";

			AppLog.e("updateSleepData strFilter=" + strFilter);
			
			ContentValues args = new ContentValues();
			args.put(log_SLEEP_SESSION_INDEX,sleepData.sessionIndex);
			
			if (db != null && db.isOpen()) {
				db.update(table_SLEEPDATAs, args, strFilter, null);
			} else {
				AppLog.e("Error, db is closed before insert in updateSportData");
			}
		}
	}
	
	/**
	 * Counts the days on which the window's sessions end. The query returns one row per local
	 * calendar day, by end time. Each row's session latest end goes through
	 * TimeHelper.getStartOfDay into a set, so different days that resolve to one session count
	 * once. Example: rows of session 4 ending Mon 23:00 and Tue 06:00 both resolve to Tue 06:00,
	 * giving 1. Returns 1 if db is closed and 0 when nothing matches.
	 */
	public int getSleepDay(String deviceMac,
			long starttime, long endtime) {
		String query = "select strftime('%Y-%m-%d', " + log_SLEEP_ENDTIME + "/1000, 'unixepoch', 'localtime') as day, "
				+ log_SLEEP_SESSION_INDEX + " from " + table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '" + deviceMac + "' "
				+ "and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and "
				+ log_SLEEP_ENDTIME + " >= " + starttime + " and " + log_SLEEP_ENDTIME + " <= " + endtime
				+ " and "
				+ log_SLEEP_SESSION_INDEX + " != '-1' group by day ";
		
		Cursor cursor;

		int sleepDay = 1;
		if (db != null && db.isOpen()) {
			synchronized(this) {
				cursor = db.rawQuery(query, null);
			}
			Set<Long> set = new HashSet<Long>();
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				do {
					long recTime = getEndTimeBySessionIdx(deviceMac, cursor.getInt(1));
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(recTime);
					TimeHelper.getStartOfDay(cal);
					set.add(cal.getTimeInMillis());
					
				} while (cursor.moveToNext());
			}
			
			if(cursor != null && !cursor.isClosed())
				cursor.close();
			
			sleepDay = set.size();
			if(sleepDay <= 0)
				sleepDay = 0;
		} else {
			AppLog.e("Error, db is close before query in getSleepDay");
		}
		return sleepDay;
	}
	
	/**
	 * Earliest start for the MAC and current user, or 0 with no rows.
	 */
	public long getFirstRecordStartTime(String deviceMac) {
		long starttime = 0;
		String query = "SELECT " + log_SLEEP_STARTTIME + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " order by " + log_SLEEP_STARTTIME + " asc limit 1";
		
		Cursor c;
		synchronized(this) {
			c = db.rawQuery(query, null);
		}
		if(c != null && c.moveToFirst()) {
			starttime = c.getLong(0);
		}
		
		if(c != null && !c.isClosed())
			c.close();
		
		return starttime;
	}
	
	/**
	 * Latest end in one session for the MAC and current user, or 0 when none. The session-index
	 * methods keep sessions that yield 0, while getLatestRecordEndTimeByTime skips them.
	 */
	public long getEndTimeBySessionIdx(String deviceMac, int session_idx) {
		long endtime = 0; 
		String query = "SELECT " + log_SLEEP_ENDTIME + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and " + log_SLEEP_SESSION_INDEX + " = '" + session_idx
				+ "' order by " + log_SLEEP_ENDTIME + " desc limit 1";
		
		Cursor c;
		synchronized(this) {
			c = db.rawQuery(query, null);
		}
		
		if(c != null && c.moveToFirst()) {
			endtime = c.getLong(0);
		}
		
		if(c != null && !c.isClosed())
			c.close();
		
		return endtime;
	}
	
	/**
	 * Walks sessions that have a row ending before endTime and returns the first one whose latest
	 * end is also before endTime, or 0. Example: with endTime 1000, session 5 has a row at 900 but
	 * ends at 1200 and is skipped, while session 4 ends at 800 and returns 800.
	 */
	public long getLatestRecordEndTimeByTime(String deviceMac, long endTime) {
		long recTime = 0;
		String query = "SELECT " + log_SLEEP_SESSION_INDEX + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and " + log_SLEEP_ENDTIME + " < '" + endTime + "' group by " + log_SLEEP_SESSION_INDEX + " order by " + log_SLEEP_ENDTIME + " desc";

		Cursor c;
		synchronized(this) {
			c = db.rawQuery(query, null);
		}
		
		if(c != null && c.moveToFirst()) {
			do {
				int session_idx = c.getInt(0);
				recTime = getEndTimeBySessionIdx(deviceMac, session_idx);
				if(recTime != 0 && recTime < endTime) {
					break;
				} else {
					recTime = 0;
					continue;
				}
			} while (c.moveToNext());
		}
		
		if(c != null && !c.isClosed())
			c.close();
		
		return recTime;
	}
	
	/**
	 * Returns the start time, not the end, of the row with the smallest end among this user's rows
	 * for the MAC that start at or after start; returns 0 when none.
	 */
	public long getEarliestRecordEndTimeByTime(String deviceMac, long start) {
		long endtime = 0;
		String query = "SELECT " + log_SLEEP_STARTTIME + " FROM "
				+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
				+ deviceMac + "' and "
				+ log_SLEEP_USERID 
				+ "  = " 
				+ AppPref.getCurrentUserId()
				+ " and " + log_SLEEP_STARTTIME + " >= '" + start + "' order by " + log_SLEEP_ENDTIME + " asc limit 1";
		
		Cursor c;
		synchronized(this) {
			c = db.rawQuery(query, null);
		}
		
		if(c != null && c.moveToFirst()) {
			endtime = c.getLong(0);
		}
		
		if(c != null && !c.isClosed())
			c.close();
		
		return endtime;
	}
	
	/**
	 * For each qualifying session, places its first start's hour and minute on today's date and
	 * returns the latest result, so bedtimes from different days compare as times of day. A
	 * session ending on a later day is moved back by (day + 1) days. Example: if daysDiff gives 1
	 * for Mon 23:30 to Tue 07:00, it maps to today 23:30 minus 2 days, below a same-day session
	 * starting at 01:00. Seconds are dropped.
	 */
	public long getLatestOnBedTime(String deviceMac,
			long starttime, long endtime) {
		long latestTime = 0;
		ArrayList<Integer> getSleepSessionIndex = getSleepSessionIndex(deviceMac, starttime, endtime);
		if(getSleepSessionIndex != null && getSleepSessionIndex.size() != 0) {
			
			Calendar calToday = Calendar.getInstance();
			
			for(int ii=0; ii<getSleepSessionIndex.size(); ii++) {
				String query = "SELECT min(" + log_SLEEP_STARTTIME + ") as " + log_SLEEP_STARTTIME + ", max(" + log_SLEEP_ENDTIME + ") as " + log_SLEEP_ENDTIME + " FROM "
						+ table_SLEEPDATAs + " where " + log_SLEEP_MAC + " = '"
						+ deviceMac + "' and "
						+ log_SLEEP_USERID 
						+ "  = " 
						+ AppPref.getCurrentUserId()
						+ " and " 
						+ log_SLEEP_SESSION_INDEX + " = '"
						+ getSleepSessionIndex.get(ii) + "'";

				Cursor cursor;
				synchronized(this) {
					cursor = db.rawQuery(query, null);
				}
					
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
					long sessionStartTime = cursor.getLong(0);
					long sessionStopTime = cursor.getLong(1);
					
					Calendar calStart = Calendar.getInstance();
					calStart.setTimeInMillis(sessionStartTime);
					
					Calendar calEnd = Calendar.getInstance();
					calEnd.setTimeInMillis(sessionStopTime);
					
					long currentStartTime = 0;
					if(TimeHelper.isSameDay(calStart, calEnd)) {
						// The hour and minute terms stay within int range, at most 82,800,000 plus
						// 3,540,000 ms. The day term below is also int arithmetic and exceeds int
						// range once day + 1 reaches 25.
						currentStartTime = TimeHelper.getStartOfDay(calToday) + (calStart.get(Calendar.HOUR_OF_DAY)*60*60*1000) + (calStart.get(Calendar.MINUTE)*60*1000);
					} else {
						int day = (int) TimeHelper.daysDiff(calStart.getTimeInMillis(), calEnd.getTimeInMillis());
						currentStartTime = TimeHelper.getStartOfDay(calToday) + (calStart.get(Calendar.HOUR_OF_DAY)*60*60*1000) + (calStart.get(Calendar.MINUTE)*60*1000) - ((day+1)*24*60*60*1000);
					}
					
					if(currentStartTime > latestTime)
						latestTime = currentStartTime;
				}
				
				if(cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		return latestTime;
	}
	
	/**
	 * Assigns rows with userid -1, the value the column upgrade gave existing rows, to user_id.
	 */
	public void migrateOldLogToSpecificAccount(int user_id) {
		String query = "UPDATE " + table_SLEEPDATAs + " SET " + log_SLEEP_USERID + "=" + user_id + " WHERE " + log_SLEEP_USERID + "=-1";
		db.execSQL(query);
	}
	
	/**
	 * Assigns rows with userid 0 to the given id.
	 */
	public void migrateNonUserLogToSpecificAccount(int id) {
		String query = "UPDATE " + table_SLEEPDATAs + " SET " + log_SLEEP_USERID + "=" + id + " WHERE " + log_SLEEP_USERID + "=0";
		db.execSQL(query);
	}
}
