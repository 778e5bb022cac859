/*
 * Keeps professional profiles linked to local client users in a prof_profile table. Each row
 * carries the professional's details and a binding status stored as the name of a BINDING_STATUS
 * constant. The handle arrives through onDBCreate, onDBUpgrade or onDBOpen and must be set before
 * the insert or update methods run. A unique index on client user id and login id makes
 * insertOrUpdateProfessional replace an existing pairing rather than add a second one.
 * getInvitation reads pending rows back through exeQueryProfessional, and
 * updateProfessionalBindingState moves one pairing to bound or unbound.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.model.ProfessionalProfileData;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

public class ProfessionalDataSQLiteHelper implements GlanceSQLiteListener {
    public static final String table_PROFESSIONAL = "professional";

    private static final String pro_table_name = "prof_profile";
    private static final String pro_id = "id";
    private static final String pro_client_user_id = "client_user_id"; //int
    private static final String pro_name = "name";
    private static final String pro_company_name = "company_name";
    private static final String pro_login_id = "login_id";
    private static final String pro_qualification = "qualification";
    private static final String pro_year_of_practice = "year_of_practice";
    private static final String pro_specialty = "specialty";
    private static final String pro_address = "address";
    private static final String pro_office_contact = "office_contact";
    private static final String pro_photo_hash = "photo_hash";
    private static final String pro_binding_status = "binding_status";
    private static final String[] COLUMNS_PROFESSIONAL = {
            pro_id, pro_client_user_id, pro_name, pro_company_name,
            pro_login_id, pro_qualification, pro_year_of_practice, pro_specialty,
            pro_address, pro_office_contact, pro_photo_hash,pro_binding_status
    };
    /**
     * Set by onDBCreate or onDBOpen. exeQueryProfessional checks it for null, while the insert and
     * update methods call it without a check.
     */
    private SQLiteDatabase db=null;

    /**
     * Constants are stored by name, so renaming one would stop getInvitation and
     * updateProfessionalBindingState from matching rows saved under the old name.
     */
    public enum BINDING_STATUS{
        PENDING,
        BINDED,
        UNBINDED
    }

    public ProfessionalDataSQLiteHelper(Context context) {

    }

    public SQLiteDatabase getDb() {
        return db;
    }

    @Override
    public void onDBCreate(SQLiteDatabase sqLiteDatabase) {
        AppLog.d("Create Debug Table");
        // Column order fixes the positions exeQueryProfessional reads, from 0 for the
        // autoincrement id to 11 for the binding status.
        String sql_CREATE_PRO_PROFILE = "CREATE TABLE "+pro_table_name+" ("
                +pro_id+" INTEGER PRIMARY KEY AUTOINCREMENT , "
                +pro_client_user_id+" INTEGER, "
                +pro_name+" VARCHAR(255), "
                +pro_company_name+" VARCHAR(255), "
                +pro_login_id+" VARCHAR(255), "
                +pro_qualification+" VARCHAR(255), "
                +pro_year_of_practice+" VARCHAR(255), "
                +pro_specialty+" VARCHAR(255), "
                +pro_address+" VARCHAR(1000), "
                +pro_office_contact+" VARCHAR(255), "
                +pro_photo_hash+" VARCHAR(40), "
                +pro_binding_status+" VARCHAR(10)"
                +") ";
        sqLiteDatabase.execSQL(sql_CREATE_PRO_PROFILE);
        // Allows one row per client and login id pair; insertOrUpdateProfessional relies on this
        // index to turn a repeated pair into a replacement.
        String sql_unique_key = "CREATE UNIQUE INDEX unique_key ON "+pro_table_name+"("+pro_client_user_id+","
                +pro_login_id+");";
        sqLiteDatabase.execSQL(sql_unique_key);
        db = sqLiteDatabase;
    }

    @Override
    public void onDBUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion) {
        if (newversion > oldversion) {
            // Upgrades from versions below 20 create the table and index only when sqlite_master
            // has no table of that name. A call whose new version is not above the old one drops
            // the table, which also drops its index, and rebuilds both empty.
            if (oldversion < 20) {
                Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + pro_table_name + "'", null);
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        onDBCreate(sqLiteDatabase);
                    }
                    cursor.close();
                }
            }
        } else {
            AppLog.e("Drop Posture Table");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + pro_table_name);
            onDBCreate(sqLiteDatabase);
        }
    }
    @Override
    public void onDBOpen(SQLiteDatabase db) {
        this.db=db;
    }

    /**
     * Each profile is inserted with CONFLICT_REPLACE, so a row with the same clientId and login id
     * is deleted and a new one inserted, which gets a new autoincrement id. Each row is written on
     * its own with no transaction around the loop, and an empty list changes nothing.
     */
    public void insertOrUpdateProfessional(int clientId, ArrayList<ProfessionalProfileData> proList) {
        for (ProfessionalProfileData proData:proList) {
            ContentValues proValues = new ContentValues();
            proValues.put(pro_client_user_id, clientId);
            proValues.put(pro_name, proData.mProName);
            proValues.put(pro_company_name, proData.mCompanyName);
            proValues.put(pro_login_id, proData.mProLoginId);
            proValues.put(pro_qualification, proData.mQualification);
            proValues.put(pro_year_of_practice, proData.mYearOfPractice);
            proValues.put(pro_specialty, proData.mSpecialty);
            proValues.put(pro_address, proData.mAddress);
            proValues.put(pro_office_contact, proData.mOfficeContact);
            proValues.put(pro_photo_hash, proData.mPhotoHash);
            proValues.put(pro_binding_status, proData.mBindingStatus);
            db.insertWithOnConflict(pro_table_name, null, proValues,SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Maps rows by position in the table's column order, so the query must select every column in
     * that order. A null or closed database, or a null cursor, gives an empty list.
     */
    public ArrayList<ProfessionalProfileData> exeQueryProfessional(String query){
        ArrayList<ProfessionalProfileData> arrayList = new ArrayList<>();
        if(db!=null&&db.isOpen()) {
            Cursor cursor;
            synchronized (this) {
                cursor = db.rawQuery(query, null);
            }

            if (cursor == null) {
                AppLog.e("Error cursor null in exeQueryPosture");
                arrayList = new ArrayList<>();
            } else {
                if (!cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        do {
                            ProfessionalProfileData profileData = new ProfessionalProfileData();
                            profileData.mLocalId = cursor.getInt(0);
                            profileData.mClientLocalId = cursor.getInt(1);
                            profileData.mProName = cursor.getString(2);
                            profileData.mCompanyName = cursor.getString(3);
                            profileData.mProLoginId = cursor.getString(4);
                            profileData.mQualification = cursor.getString(5);
                            profileData.mYearOfPractice = cursor.getString(6);
                            profileData.mSpecialty = cursor.getString(7);
                            profileData.mAddress = cursor.getString(8);
                            profileData.mOfficeContact = cursor.getString(9);
                            profileData.mPhotoHash = cursor.getString(10);
                            profileData.mBindingStatus = cursor.getString(11);
                            arrayList.add(profileData);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        }else{
            AppLog.e("Error, db is close before query in exeQueryPosture");
            arrayList = new ArrayList<>();
        }
        return arrayList;
    }

    public ArrayList<ProfessionalProfileData> getInvitation(int userId) {
        // Returns the client's rows whose status equals the PENDING constant's name.
        String sql = "SELECT * FROM "+pro_table_name+" WHERE "+pro_client_user_id+"="+userId+" AND "+pro_binding_status+"='"+BINDING_STATUS.PENDING.toString()+"'";
        return exeQueryProfessional(sql);
    }

    /**
     * Sets BINDED when isAccept is true and UNBINDED otherwise, for the row matching the client id
     * and login id. The login id is bound as a parameter, while the client id goes into the SQL as
     * a number. When no row matches, the table is unchanged.
     */
    public void updateProfessionalBindingState(String login_id, int userLocalId, boolean isAccept) {
        String sql = "";
        if (isAccept) {
            sql = "UPDATE "+pro_table_name+" SET "+pro_binding_status+"='"
                    + BINDING_STATUS.BINDED.toString() + "' WHERE "
                    + pro_client_user_id + "=" + userLocalId
                    + " AND " + pro_login_id + "=?";
        } else {
            sql = "UPDATE "+pro_table_name+" SET "+pro_binding_status+"='"
                    + BINDING_STATUS.UNBINDED.toString() + "' WHERE "
                    + pro_client_user_id + "=" + userLocalId
                    + " AND " + pro_login_id + "=?";
        }
        db.execSQL(sql, new Object[]{login_id});
    }
}
