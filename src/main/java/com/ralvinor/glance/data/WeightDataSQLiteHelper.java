/*
 * Stores weight readings in a SQLite table tagged with a user id, and serves them back through
 * small per-user caches. The database handle arrives only through the listener callbacks
 * onDBCreate and onDBOpen. Until one of them runs, inserts are only logged and reads return empty
 * or zero. Inserts and the migrate methods clear the three validity flags, so the next
 * getEarliestDataTime, getWeightData or getLatestWeight reads the table again. exeQueryWeight is
 * the shared reader that turns rows into WeightData objects.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.ArrayList;

public class WeightDataSQLiteHelper implements GlanceSQLiteListener {
	
	private SQLiteDatabase db = null;
	private static final String database_NAME = "Glance_profile";
	public static final String table_WEIGHTDATAs = "weightdatas";
	public static final String log_TIME = "time";
	public static final String log_WEIGHT = "weight";
	public static final String log_USER = "user";
	public static final String log_UPLOADED = "uploaded";
	
	private static final String[] COLUMNS_WEIGHT = { log_TIME, log_WEIGHT, log_USER };
	/**
	 * Cached earliest time; a value of 0 is treated as not cached even when the valid flag is set.
	 */
	private long earliestDataTime = 0;
	private boolean earliestDataTimeValid = false;
	private boolean allWeightListValid = false;
	private boolean latestWeightValid = false;
	/**
	 * User ids are kept as strings and compared with the current user, so switching accounts
	 * forces a fresh query.
	 */
	private String earliestDataTimeUser = null;
	private String allWeightListUser = null;
	private ArrayList<WeightData> allWeightList;
	/**
	 * Reused only while positive and flagged valid; no owning user is stored for it.
	 */
	private int latestWeight;

	public WeightDataSQLiteHelper(Context context) {
	}
	
	public void init(){
	}
	
	public SQLiteDatabase getDb() {
		return this.db;
	}

	@Override
	public void onDBCreate(SQLiteDatabase db) {
		// create weight table
		AppLog.d("Create Weight TAble");
		// The column order time, weight, user matters: exeQueryWeight reads SELECT * results by
		// index 0, 1, 2.
		String CREATE_WEIGHT_TABLE = "CREATE TABLE " + table_WEIGHTDATAs + " ( " + "time INTEGER, weight INTEGER, user INTEGER, uploaded BOOLEAN )";
		db.execSQL(CREATE_WEIGHT_TABLE);
		this.db = db;

	}
	
	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 13 may lack this table, so sqlite_master is checked and the
		// table is created only if absent.
		if (oldVersion < 13) {
			Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'weightdatas'", null);
			if (c != null) {
				if (c.getCount() <= 0) {
					onDBCreate(db);
				}
				c.close();
			}
		}
		
		Cursor cursor = null;
		// Before version 16 the uploaded column is added only if the current columns lack it,
		// because ALTER TABLE ADD fails on a duplicate column.
		if(oldVersion < 16)
		{
			cursor = db.query(table_WEIGHTDATAs, null, null,
					null, null, null, null, null);
			if (cursor != null) {
				boolean addUploadedColumn = true;
				String[] colName = cursor.getColumnNames();
				for(String str : colName) {
					if(str.equals(log_UPLOADED)) {
						addUploadedColumn = false;
					}
				}
				if(addUploadedColumn) {
					// Existing rows take the default false.
					String ALTER_WEIGHTDATAs_TABLE = "ALTER TABLE " + table_WEIGHTDATAs + " ADD " + log_UPLOADED + " BOOLEAN DEFAULT false";
					db.execSQL(ALTER_WEIGHTDATAs_TABLE);							
				}				
			}				
	        if(cursor != null & !cursor.isClosed()){
	        	cursor.close();
	        }			
		}
	}

	@Override
	public void onDBOpen(SQLiteDatabase db) {
		this.db = db;
	}

	public void insertWeightData(WeightData weightData ) throws IllegalStateException {

		AppLog.d("Start insertWeightData");
		synchronized(this)
		{
			ContentValues values = new ContentValues();
			values.put(log_TIME, weightData.time);  
			values.put(log_WEIGHT, weightData.weight);
			// The user column comes from the current preference, not from weightData.user.
			values.put(log_USER, AppPref.getCurrentUserId());  
			
			if (db == null || !db.isOpen()) {
				   AppLog.e("Error, db is closed before insert in insertWeightData");				   
	        } else {
	        	db.insert(table_WEIGHTDATAs, null, values);
	        	// Caches are invalidated only when the insert was actually attempted.
	        	earliestDataTimeValid = false;
	        	allWeightListValid = false;
	        	latestWeightValid = false;
	        }
		}

	}	
	
	public void insertWeightData(ArrayList<WeightData> weightList ) throws IllegalStateException {

		AppLog.d("Start insertWeightData List");
		synchronized(this)
		{
			for(WeightData weightData : weightList) {
				ContentValues values = new ContentValues();
				values.put(log_TIME, weightData.time);  
				values.put(log_WEIGHT, weightData.weight);
				values.put(log_USER, AppPref.getCurrentUserId());  
				
				// Checked for each row; on failure it returns at once, leaving rows already
				// inserted in place and the cache flags unchanged.
				if (db == null || !db.isOpen()) {
					   AppLog.e("Error, db is closed before insert in insertWeightData");	
					   return;
		        } else {
		        	db.insert(table_WEIGHTDATAs, null, values);
		        }
			}
			earliestDataTimeValid = false;
			allWeightListValid = false;
			latestWeightValid = false;
		}

	}		
	public synchronized long getEarliestDataTime()
	{	
		long earliestTime = 0;
		
		String currentUser = String.valueOf(AppPref.getCurrentUserId());
		// Cache hit needs a nonzero time, the valid flag and the same user; e.g. cached for user
		// 5, a call as user 7 queries again.
		if(earliestDataTime == 0 || !earliestDataTimeValid || !currentUser.equals(earliestDataTimeUser)) {
			if (db == null || !db.isOpen()) {
				   AppLog.e("Error, db is null or not open in getEarliestDataTime");   
			}
	        else {
	        	// MIN over no rows yields NULL, which getLong reads as 0; that 0 is stored but
	        	// counts as a miss on the next call.
	        	String query = "SELECT MIN("+ log_TIME+ ") FROM "+ table_WEIGHTDATAs + " WHERE " + log_USER + " = '" + AppPref.getCurrentUserId() + "'"; 
	        	Cursor cursor = db.rawQuery(query,  null);
	        	
	    		if(!cursor.isClosed() && cursor.moveToNext()) {
	    			earliestTime = cursor.getLong(0);
	    			cursor.close();
	    			
	    			earliestDataTime = earliestTime;
	    			earliestDataTimeValid = true;
	    			earliestDataTimeUser = currentUser;
	    		}
	    		else
	    		{
	    			cursor.close();
	    		}
	        }
    		
		} else {
			AppLog.d("CACHE HIT: earliest Data time:"+earliestDataTime);
			earliestTime = earliestDataTime;
		}
	
		// Stays 0 when the database is not open.
		return earliestTime;
	}

	public ArrayList<WeightData> getWeightDataAll() {
		// Covers every user, newest first, with no caching or locking.
		String query = "SELECT  * FROM " + table_WEIGHTDATAs;
		query += " order by "+ log_TIME +" desc"; 
		
		return exeQueryWeight(query);
		
	}
	
	public ArrayList<WeightData> getWeightData() {
		
		synchronized(this)
		{
			ArrayList<WeightData> ans;
			String currentUser = String.valueOf(AppPref.getCurrentUserId());
			// An empty cached list never counts as a hit, so a user with no rows queries on every
			// call.
			if(allWeightList != null && allWeightList.size() >0 && allWeightListValid && currentUser.equals(allWeightListUser))
			{
				// The clone is shallow: callers may reorder the list freely, but the WeightData
				// objects are shared with the cache.
				ans = (ArrayList<WeightData>)allWeightList.clone();
			}
			else
			{
				String query = "SELECT  * FROM " + table_WEIGHTDATAs + " where " + log_USER + " = \'" + AppPref.getCurrentUserId() + "\'";
				query += " order by "+ log_TIME +" asc"; 
				
				allWeightList = exeQueryWeight(query);
				allWeightListValid = true;
				allWeightListUser = currentUser;
				ans = (ArrayList<WeightData>)allWeightList.clone();
			}
			return ans;
		}
		
	}	
	
	public int getLatestWeight() {
		int ans = 0;
		synchronized(this)
		{
			if(latestWeight > 0 && latestWeightValid)
			{
				ans = latestWeight;
			}
			else
			{
				String query = "SELECT  * FROM " + table_WEIGHTDATAs + " where " + log_USER + " = \'" + AppPref.getCurrentUserId() + "\'";
				// Descending order with limit 1 yields only the newest row.
				query += " order by "+ log_TIME +" desc limit 1"; 
				
				ArrayList<WeightData> weightList =  exeQueryWeight(query);
				if(weightList.size()>0)
				{
					latestWeight = weightList.get(0).weight;
					weightList.clear();
					ans = latestWeight;
				}
			}
		}

		return ans;
	}
	
	public ArrayList<WeightData> exeQueryWeight(String query) {
		ArrayList<WeightData> weightDatas = new ArrayList<WeightData>();		
   
		// Returns an empty list rather than null, so callers can iterate without checks.
		if(db == null || !db.isOpen()){
			   AppLog.e("Error, db is close before query in exeQueryWeight");   
			   weightDatas = new ArrayList<WeightData>();
		} else {
			Cursor cursor = db.rawQuery(query, null);

			if(cursor == null){
				AppLog.e("Error cursor null in exeQueryWeight");
				weightDatas = new ArrayList<WeightData>();
			} else {
				if (cursor.isClosed() == false && cursor.moveToFirst()) {
					do {
						WeightData data = new WeightData();
						// Values are read as strings and parsed, so a NULL or non-numeric time or
						// weight throws NumberFormatException.
						data.time = Long.parseLong(cursor.getString(0));
						data.weight = Integer.parseInt(cursor.getString(1));
						data.user = cursor.getString(2);
						weightDatas.add(data);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		return weightDatas;
	}		
	
	/**
	 * Profile user id, or 0 when no current user exists.
	 */
	private int getUserId() {
		return ProfileManager.ifCurrentUserExist() ? ProfileManager
				.getUserIdFromProfile() : 0;
	}
	/**
	 * Reassigns rows tagged -1 to the given account and clears the caches so reads see the change.
	 */
	public void migrateOldLogToSpecificAccount(int accountId) {
		db.execSQL("UPDATE " + table_WEIGHTDATAs +
				" SET " + log_USER + "=" + accountId +
				" WHERE " + log_USER + "=" + "-1");
		earliestDataTimeValid = false;
		allWeightListValid = false;
		latestWeightValid = false;
	}
	
	/**
	 * Same as above but for rows tagged 0.
	 */
	public void migrateNonUserLogToSpecificAccount(int accountId) {
		db.execSQL("UPDATE " + table_WEIGHTDATAs +
				" SET " + log_USER + "=" + accountId +
				" WHERE " + log_USER + "=" + "0");
		earliestDataTimeValid = false;
		allWeightListValid = false;
		latestWeightValid = false;
	}
}
