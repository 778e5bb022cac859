/*
 * Owns the shared "Glance_profile" database and passes each SQLiteOpenHelper lifecycle callback to
 * every registered GlanceSQLiteListener. Each table helper then creates or upgrades its own table
 * and keeps the handle. getWritableDatabase in init is what triggers onCreate, onUpgrade and
 * onOpen. Listeners must therefore be registered before the first init call, or they miss those
 * callbacks. The listener list is guarded by the object lock.
 */
package com.ralvinor.glance.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvinor.glance.listener.GlanceSQLiteListener;

import java.util.ArrayList;

public class GlanceCommonSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes the framework call onUpgrade with the stored version. The listeners
	 * compare oldVersion against their own thresholds: 13, 14, 15 and 16.
	 */
	private static final int database_VERSION = 20;
	private static final String database_NAME = "Glance_profile";
	/**
	 * Set only by init, so getDB returns null until init has been called.
	 */
	private SQLiteDatabase db = null;
	private ArrayList<GlanceSQLiteListener> mSQLiteListeners = null;

	public GlanceCommonSQLiteHelper(Context context) {
		super(context, database_NAME, null, database_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (this) {
			// With no listener ever registered, the list is null and the callback does nothing.
			if (mSQLiteListeners != null && mSQLiteListeners.size() > 0) {
				for (GlanceSQLiteListener listenr : mSQLiteListeners) {
					if (listenr != null) {
						listenr.onDBCreate(db);
					}
				}
			}
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		synchronized (this) {
			if (mSQLiteListeners != null && mSQLiteListeners.size() > 0) {
				for (GlanceSQLiteListener listenr : mSQLiteListeners) {
					if (listenr != null) {
						listenr.onDBUpgrade(db, oldVersion, newVersion);
					}
				}
			}
		}
	}

    @Override
	public void onOpen(SQLiteDatabase db) {
        synchronized (this) {
            if (mSQLiteListeners != null && mSQLiteListeners.size() > 0) {
                for (GlanceSQLiteListener listenr : mSQLiteListeners) {
                    if (listenr != null) {
                        listenr.onDBOpen(db);
                    }
                }
            }
        }
	}
	
	public void init() {
		if(db == null) {
			// The first call opens, and if needed creates or upgrades, the database; later calls
			// reuse the same handle.
			db = getWritableDatabase();
		}
	}
	
	public SQLiteDatabase getDB() {
		return db;
	}
	   

	public void insertSQLiteListener(GlanceSQLiteListener listener) {
        synchronized (this) {
            if (mSQLiteListeners == null) {
                mSQLiteListeners = new ArrayList<GlanceSQLiteListener>();
            }

            // contains uses equals, so a listener registered twice still receives each callback
            // only once.
            if (mSQLiteListeners != null && !mSQLiteListeners.contains(listener)) {
                mSQLiteListeners.add(listener);
            }
        }
	}

	public void removeSQLiteListenser(GlanceSQLiteListener listener) {
        synchronized (this) {
            if (mSQLiteListeners != null && mSQLiteListeners.contains(listener)) {
                mSQLiteListeners.remove(listener);
            }
        }
	}
}
