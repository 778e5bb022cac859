/*
 * Keeps firmware debug log entries in the "debuglogs" table and reads them back as DebugData. Like
 * the alarm helper, it gets its database handle only from the onDBCreate or onDBOpen callback.
 * insertDebugData writes one row inside a transaction while holding the object lock. All reads
 * pass through exeQueryDebug, which maps the first eight columns by position. The uploaded column
 * is set by neither the insert nor the reads here. onDBUpgrade adds the table or the missing
 * columns according to the old version, and otherwise drops and recreates the table.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.model.DebugData;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;
import java.util.Calendar;


public class DebugDataSQLiteHelper implements GlanceSQLiteListener {

	
	private static final String	database_NAME = "Glance_profil";
	
	public static final String table_DEBUGLOGS = "debuglogs";

	public static final String log_MAC = "log_mac";
	public static final String log_REVTIMESTAMP = "log_revtimestamp";
	public static final String log_BUILDNUMBER = "log_buildnumber";
	public static final String log_FWID = "log_fwid";
	public static final String log_ERRORCODE = "log_errorcode";
	public static final String log_LINENUMBER = "log_linenumber";
	public static final String log_FILENAME = "log_filename";
	public static final String log_BOOTUPTIME = "log_bootuptime";
	public static final String log_UPLOADED = "log_uploaded";

	private static final String[] COLUMNS_DEBUGDATA = {log_MAC, log_REVTIMESTAMP, log_BUILDNUMBER, log_FWID, log_ERRORCODE, log_LINENUMBER, log_FILENAME, log_BOOTUPTIME};
	
	/**
	 * Null until onDBCreate or onDBOpen runs. insertDebugData then does nothing, and the reads
	 * return empty lists.
	 */
	private SQLiteDatabase db = null;

	public DebugDataSQLiteHelper(Context context) {

	}
	
	public void init() {

	}
	
	public SQLiteDatabase getDb() {
	    return db;
	}

    @Override
	public void onDBCreate(SQLiteDatabase db) {
		// SQL statement to create the debug log table
		AppLog.d("Create Debug Table");
		// Columns 0 to 7 must keep this order for exeQueryDebug. log_uploaded comes last and is
		// never read back.
		String CREATE_DEBUG_TABLE = "CREATE TABLE " + table_DEBUGLOGS + " ( " +
				log_MAC + " TEXT," +
				log_REVTIMESTAMP + " INTEGER," +
				log_BUILDNUMBER + " INTEGER," +
				log_FWID + " TEXT," +
				log_ERRORCODE + " INTEGER," +
				log_LINENUMBER + " INTEGER," +
				log_FILENAME + " TEXT," +
				log_BOOTUPTIME + " INTEGER,"+
				log_UPLOADED + " BOOLEAN "+
						") ";
		db.execSQL(CREATE_DEBUG_TABLE);
		this.db = db;
		
	}

	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // When newVersion is not greater than oldVersion, the else branch drops the table, so
	    // every stored debug row is lost.
	    if(newVersion > oldVersion) {
	        // A version below 14 gets the whole table if it is absent, with all columns. Version
	        // 14 only needs the boot-up time column. For example, oldVersion 14 adds bootuptime
	        // here, and the check below then adds uploaded.
	        if(oldVersion < 14) {
    			Cursor cur = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_DEBUGLOGS + "'", null);
    			if(cur != null){
    				if(cur.getCount() <= 0){
    					onDBCreate(db);
    				}
    				cur.close();
    			}
		    }
		    else if(oldVersion < 15) {
			    db.execSQL("ALTER TABLE " + table_DEBUGLOGS + " ADD COLUMN " + log_BOOTUPTIME + " INTEGER DEFAULT 0");
		    }
		        
		    if(oldVersion < 16) {
			    // Column names come from a query on the table, and uploaded is added only when no
			    // column has that name. A table just created by the branch above already has it,
			    // so it is not added twice.
			    Cursor cur = db.query(table_DEBUGLOGS, null, null, null, null, null, null, null);
			    boolean isMatchColumn = cur != null & !cur.isClosed();
			    if(cur != null) {
				    String[] columnsName = cur.getColumnNames();
				    boolean isneed = true;
				    for (String mColName : columnsName) {
                        if(mColName.equals(log_UPLOADED)) {
                            isneed = false;
                        }
                    }
				    if(isneed) {
 				        db.execSQL("ALTER TABLE " +table_DEBUGLOGS+ " ADD "+log_UPLOADED+" BOOLEAN DEFAULT false");
				    }
			    }
			    if(isMatchColumn) {
				    cur.close();
			    }
		    }
	    }
	    else {
	        // The table is recreated empty with the current columns.
	        AppLog.e("Drop Debug Table");
		    db.execSQL("DROP TABLE IF EXISTS " + table_DEBUGLOGS);
		    onDBCreate(db);
	    }
	}



	@Override
	public void onDBOpen(SQLiteDatabase db) {
		this.db = db;
	}

    public void insertDebugData(DebugData mDebugData) throws IllegalStateException {
    	AppLog.d("Start insertDebugData");
    	// The lock is held across the whole transaction, so inserts through this helper run one at
    	// a time. A null database returns with nothing written.
    	synchronized(this) {
    		if(db == null) {
    			return;
    		} else {
    			db.beginTransaction();
    			
    			ContentValues value = new ContentValues();
    			value.put(log_MAC, mDebugData.mac);
				value.put(log_REVTIMESTAMP, mDebugData.revTimeStamp);
				value.put(log_BUILDNUMBER, mDebugData.builderNumber);
				value.put(log_FWID, mDebugData.FWID);
				value.put(log_ERRORCODE, mDebugData.errorCode);
				value.put(log_LINENUMBER, mDebugData.lineNumber);
				value.put(log_FILENAME, mDebugData.fileName);
				value.put(log_BOOTUPTIME, mDebugData.bootupTime);

				// A closed database is logged and the method returns without inserting.
				if (db != null && db.isOpen()) {
                    db.insert(table_DEBUGLOGS, null, value);
                }
				else {
				    AppLog.e("Error in insertDebugData, db is closed");
				    return;
				}
    			
    		}
    		// Marking the transaction successful before endTransaction is what commits the insert.
    		db.setTransactionSuccessful();
            db.endTransaction();
    	}
    }
   
    
    
    /**
     * Public entry point for raw SQL that has no bound arguments.
     */
    public ArrayList<DebugData> exeQueryDebug(String query) {
	    return exeQueryDebug(query, null);
    }

    private ArrayList<DebugData> exeQueryDebug(String query, String[] selectionArgs) {

	    // Each failure returns a new empty list rather than null, so callers can iterate the
	    // result directly.
	    if (db == null) {
		    AppLog.e("Error in exeQueryDebug, db is null");
		    return new ArrayList<DebugData>();
	    }
	    else if (!db.isOpen()) {
		    AppLog.e("Error in exeQueryDebug, db is closed");
		    return new ArrayList<DebugData>();
	    }

	    Cursor cursor = null;
	    synchronized (this) {
		    cursor = db.rawQuery(query, selectionArgs);
	    }
	    if (cursor == null) {
		    AppLog.e("Error in exeQueryDebug, cursor is null");
		    return new ArrayList<DebugData>();
	    }
	    ArrayList<DebugData> mDebugDatas = new ArrayList<DebugData>();
	    if (cursor.isClosed() == false && cursor.moveToFirst()) {
		    do {
			    DebugData mDebugData = new DebugData();
			    mDebugData.mac = cursor.getString(0);
			    mDebugData.revTimeStamp = cursor.getLong(1);
			    mDebugData.builderNumber = cursor.getInt(2);
			    mDebugData.FWID = cursor.getString(3);
			    mDebugData.errorCode = cursor.getInt(4);
			    mDebugData.lineNumber = cursor.getInt(5);
			    mDebugData.fileName = cursor.getString(6);
			    // Boot-up time is read as an int even though the column is INTEGER.
			    mDebugData.bootupTime = cursor.getInt(7);
			    mDebugDatas.add(mDebugData);
		    } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return mDebugDatas;
    }
    
    public ArrayList<DebugData> getAllDebugData() {
		// revTimeStamp is treated as epoch milliseconds for the log line. Calendar.MONTH is
		// zero-based, so January's 0 is printed as 1.
		synchronized(this) {
			String query = "SELECT * FROM " + table_DEBUGLOGS;
			ArrayList<DebugData> mDebugDatas = exeQueryDebug(query);
			
			Calendar calendar = Calendar.getInstance();
			for (DebugData data : mDebugDatas) {
				calendar.setTimeInMillis(data.revTimeStamp);
				AppLog.d((calendar.get(Calendar.YEAR)) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) 
						+ ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + ", bootupTime: " + data.bootupTime + ", MacAdress: " + data.mac + ", buildNumber: " + data.builderNumber
						+ ", fwid: " + data.FWID + ", errorCode: " + data.errorCode + ", lineNumber: " + data.lineNumber + ", fileName: " + data.fileName);
			}
			
			return mDebugDatas;
		}
    	
    }
    public ArrayList<DebugData> getDebugData(String lastMac) {
        synchronized(this) {
            // Rows for one MAC come back oldest first. The MAC is bound as a parameter.
            String query = "SELECT * FROM " + table_DEBUGLOGS + " where " + log_MAC + " = ?" + " order by " + log_REVTIMESTAMP + " asc ";
            return exeQueryDebug(query, new String[]{String.valueOf(lastMac)});
        }
    }
}
