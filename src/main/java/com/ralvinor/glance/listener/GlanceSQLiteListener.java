/*
 * Hooks for database create, upgrade and open events, each given the SQLiteDatabase; upgrade also
 * gets the old and new version numbers.
 */
package com.ralvinor.glance.listener;

import android.database.sqlite.SQLiteDatabase;

public interface GlanceSQLiteListener {
    void onDBCreate(SQLiteDatabase db);
    void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    void onDBOpen(SQLiteDatabase db);
}
