/*
 * Keeps user profiles in one SQLite table. It creates the table with a default row when the
 * database is first made, adds upload-time columns on upgrade, and maps ProfileData objects to and
 * from rows. The database handle arrives only through the onDBCreate and onDBOpen callbacks. Until
 * then, reads and writes that check it log an error and do nothing or return an empty list;
 * getLastProfileId has no such check. Writes go through insertOrUpdateProfileData, which
 * invalidates the caches. Reads of all profiles, or of one by id or email, go through
 * exeQueryProfile and are cached in fields guarded by validity flags, with those methods
 * synchronized on this instance.
 */
package com.ralvinor.glance.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ralvinor.glance.listener.GlanceSQLiteListener;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

/**
 * Implements the listener callbacks so the owner of the SQLite database can hand this class the
 * schema work and the opened handle.
 */
public class ProfileDataSQLiteHelper implements GlanceSQLiteListener {
	// Profile
	public static final String table_profile = "profile_data";
	/**
	 * Column names. Their order in the CREATE statement fixes the positions that exeQueryProfile
	 * reads by index (c_id is 0, c_weightloguploadtime is 35), so a new column must go at the end
	 * of both.
	 */
	public static final String c_id = "c_id";
	public static final String c_name = "c_name";
	public static final String c_gender = "c_gender";
	public static final String c_birth = "c_birth";
	public static final String c_weight = "c_weight";
	public static final String c_height = "c_height";
	public static final String c_location = "c_location";
	public static final String c_last_update = "c_last_update";
	public static final String c_ismetric = "c_ismetric"; 
	public static final String c_is12h = "c_is12h";
	public static final String c_led = "c_led";
	public static final String c_email = "c_email";
	public static final String c_passw = "c_passw";
	public static final String c_stepgoal = "c_stepgoal";
	public static final String c_walkdurationgoal = "c_walkdurationgoal";
	public static final String c_walkdistancegoal = "c_walkdistancegoal";
	public static final String c_rundurationgoal = "c_rundurationgoal";
	public static final String c_rundistancegoal = "c_rundistancegoal";
	public static final String c_maingoal = "c_maingoal";
	public static final String c_weightgoal = "c_weightgoal";
	public static final String c_sleepgoal = "c_sleepgoal";
	public static final String c_sleepstart = "c_sleepstart";
	public static final String c_sleepend = "c_sleepend";
	public static final String c_caloriesgoal = "c_caloriesgoal";
	public static final String c_wristarise = "c_wristarise";
	public static final String c_prorunautodetect = "c_prorunautodetect";
	public static final String c_alarm1 = "c_alarm1";
	public static final String c_alarm2 = "c_alarm2";
	public static final String c_alarm3 = "c_alarm3";
	public static final String c_alarm4 = "c_alarm4";
	public static final String c_mac = "c_mac";
	public static final String c_sportuploadtime = "c_sportuploadtime";
	public static final String c_sleepuploadtime = "c_sleepuploadtime";
	public static final String c_prorunuploadtime = "c_prorunuploadtime";
	public static final String c_sportsummaryuploadtime = "c_sportsummaryuploadtime";
	public static final String c_weightloguploadtime = "c_weightloguploadtime";
	// database name
	private static final String database_NAME = "Glance_profile";
	// all columns names list
	private static final String[] COLUMNS_PROFILE = { c_id, c_name, c_gender,
			c_birth, c_weight, c_height, c_location, c_last_update,
			c_ismetric, c_is12h, c_led, c_email, c_passw, c_stepgoal,
			c_walkdurationgoal, c_walkdistancegoal, c_rundurationgoal,
			c_rundistancegoal, c_maingoal };
	// Control variable
	private SQLiteDatabase db = null;
	/**
	 * The last profile loaded by getProfileData or getProfileDataByEmail, shared by both. It is
	 * returned as the same object, so a caller that changes it also changes the cache.
	 */
	private ProfileData currentProfile;
	/**
	 * Cached result of getAllProfileData. Callers receive shallow clones, so the list is theirs
	 * but the ProfileData objects inside are shared with the cache.
	 */
	private ArrayList<ProfileData> allProfileList;
	/**
	 * Both flags start false so the first read always queries. insertOrUpdateProfileData clears
	 * them so the next read reloads from the table.
	 */
	private boolean allProfileListVaild = false;
	private boolean currentProfileVaild = false;

	/**
	 * The context is not kept; the database handle is set later by onDBCreate or onDBOpen.
	 */
	public ProfileDataSQLiteHelper(Context context) {
	}

	public void init() {

	}

	/**
	 * Returns null until one of the database callbacks has run.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}

	@Override
	public void onDBCreate(SQLiteDatabase db) {
		AppLog.d("Create profile TAble");
		// The c_email column is NOT NULL UNIQUE. With the CONFLICT_REPLACE inserts used below,
		// writing an email that another id already holds deletes that other row.
		String CREATE_PROFILE_TABLE = "CREATE TABLE " + table_profile + " ( "
				+ c_id + " INTEGER PRIMARY KEY NOT NULL, " + c_name + " TEXT, "
				+ c_gender + " TEXT, " + c_birth + " TEXT, " + c_weight
				+ " INTEGER, " + c_height + " INTEGER, " + c_location
				+ " TEXT, " + c_last_update + " INTEGER, " + c_ismetric
				+ " BOOLEAN, " + c_is12h + " BOOLEAN, " + c_led + " INTEGER ,"
				+ c_email + " TEXT NOT NULL UNIQUE ," + c_passw + " TEXT ,"
				+ c_stepgoal + " INTEGER ," + c_walkdurationgoal + " INTEGER ,"
				+ c_walkdistancegoal + " INTEGER ," + c_rundurationgoal
				+ " INTEGER ," + c_rundistancegoal + " INTEGER ," + c_maingoal
				+ " INTEGER ," + c_weightgoal + " INTEGER ," + c_sleepgoal
				+ " INTEGER ," + c_sleepstart + " INTEGER ," + c_sleepend
				+ " INTEGER ," + c_caloriesgoal + " INTEGER ," + c_wristarise
				+ " BOOLEAN ," + c_prorunautodetect + " BOOLEAN ," + c_alarm1
				+ " TEXT ," + c_alarm2 + " TEXT ," + c_alarm3 + " TEXT ,"
				+ c_alarm4 + " TEXT ," + c_mac + " TEXT, "+c_sportuploadtime+" INTEGER, "+
				c_sleepuploadtime+" INTEGER, "+c_prorunuploadtime+" INTEGER, "+
						c_sportsummaryuploadtime+" INTEGER, "+c_weightloguploadtime+" INTEGER )";
		db.execSQL(CREATE_PROFILE_TABLE);
		// Uses the db argument because this.db is only assigned on the next line.
		createDefaultUser(db);
		this.db = db;
	}
	
	@Override
	public void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative and keyed on the old version. From 15 to 17 both blocks run and add
		// five columns; from 16 to 17 only the second runs. Equal or lower versions change
		// nothing. ALTER TABLE appends columns, so upgraded tables keep the same column positions
		// as a freshly created one.
		if(newVersion>oldVersion){
			if(oldVersion<16){
				db.execSQL("ALTER TABLE "+table_profile+" ADD " + c_sportuploadtime + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+table_profile+" ADD " + c_sleepuploadtime + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+table_profile+" ADD " + c_prorunuploadtime + " INTEGER DEFAULT 0");
			}
			if(oldVersion<17){
				db.execSQL("ALTER TABLE "+table_profile+" ADD " + c_sportsummaryuploadtime + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+table_profile+" ADD " + c_weightloguploadtime + " INTEGER DEFAULT 0");
			}
		}
	}
	
	@Override
	public void onDBOpen(SQLiteDatabase db) {
		// Every open refreshes the handle, so the helper follows whichever database instance is
		// currently open.
		this.db = db;
	}

	/**
	 * Inserts a row built from a new ProfileData's default values. The five upload-time columns
	 * are not put, so they stay NULL in this row.
	 */
	private void createDefaultUser(SQLiteDatabase db) {
		AppLog.d("createDefaultUser");
		ProfileData pData = new ProfileData();
		ContentValues values = new ContentValues();
		values.put(c_id, pData.getId()); // id
		values.put(c_name, pData.getUser_name()); // name
		values.put(c_gender, pData.getGender()); // gender
		values.put(c_birth, pData.getDob()); // birth
		values.put(c_weight, pData.getWeight()); // weight
		values.put(c_height, pData.getHeight()); // height
		values.put(c_location, pData.getLocation()); // location
		values.put(c_last_update, pData.getLastupdatetime()); // lastupdatetime;
		values.put(c_ismetric, pData.isMetric()); // metric
		values.put(c_is12h, pData.is12H()); // 12h
		values.put(c_led, pData.getBrightness()); // brightness
		values.put(c_email, pData.getEmail()); // email
		values.put(c_passw, pData.getPw()); // password
		values.put(c_stepgoal, pData.getStepGoal()); // stepGoal;
		values.put(c_walkdurationgoal, pData.getWalkDurationGoal()); // walkdurationgoal;
		values.put(c_walkdistancegoal, pData.getWalkDistanceGoal()); // walkdistancegoal;
		values.put(c_rundurationgoal, pData.getRunDurationGoal()); // rundurationgoal;
		values.put(c_rundistancegoal, pData.getRunDistanceGoal()); // rundistancegoal;
		values.put(c_maingoal, pData.getMainGoal()); // maingoal
		values.put(c_weightgoal, pData.getWeighGoal()); // weightgoal
		values.put(c_sleepgoal, pData.getGoalSleep()); // sleepgoal
		values.put(c_sleepstart, pData.getSleepStart()); // sleepstart
		values.put(c_sleepend, pData.getSleepEnd()); // sleepend
		values.put(c_caloriesgoal, pData.getCaloriesGoal()); // caloriesgoal
		values.put(c_wristarise, pData.isEnableWristArise()); // is enable
																// wrist arise
		values.put(c_prorunautodetect, pData.isProRunAutoDetectOn()); // is enable pro
																// run
		values.put(c_alarm1, pData.getAlarmString(0)); // alarm1
		values.put(c_alarm2, pData.getAlarmString(1)); // alarm2
		values.put(c_alarm3, pData.getAlarmString(2)); // alarm3
		values.put(c_alarm4, pData.getAlarmString(3)); // alarm4
		values.put(c_mac, pData.getMac());//mac
		// The handle comes from onDBCreate; if it is closed, the default row is silently skipped
		// apart from the log below.
		if (db != null && db.isOpen()) {
			// insert
			int id = (int) db.insertWithOnConflict(table_profile, null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			// The insert returns -1 when it fails, otherwise the new row id.
			AppLog.d("createDefaultUser id=" + id);
		}
	}

	// Adds or updates a profile
	public void insertOrUpdateProfileData(ProfileData pData)
			throws IllegalStateException {
		AppLog.d("Start insertOrUpdateProfileData");
		// Locks on this instance, the same lock the cached readers use, so a reader never sees a
		// half-reset cache.
		synchronized (this) {
			// Cleared before the database check, so even a failed write forces the next
			// single-profile read to query again.
			currentProfileVaild = false;
			ContentValues values = new ContentValues();
			values.put(c_id, pData.getId()); // id
			values.put(c_name, pData.getUser_name()); // name
			values.put(c_gender, pData.getGender()); // gender
			values.put(c_birth, pData.getDob()); // birth
			values.put(c_weight, pData.getWeight()); // weight
			values.put(c_height, pData.getHeight()); // height
			values.put(c_location, pData.getLocation()); // location
			values.put(c_last_update, pData.getLastupdatetime()); // lastupdatetime;
			values.put(c_ismetric, pData.isMetric()); // metric
			values.put(c_is12h, pData.is12H()); // 12h
			values.put(c_led, pData.getBrightness()); // brightness
			values.put(c_email, pData.getEmail()); // email
			values.put(c_passw, pData.getPw()); // password
			values.put(c_stepgoal, pData.getStepGoal()); // stepGoal;
			values.put(c_walkdurationgoal, pData.getWalkDurationGoal()); // walkdurationgoal;
			values.put(c_walkdistancegoal, pData.getWalkDistanceGoal()); // walkdistancegoal;
			values.put(c_rundurationgoal, pData.getRunDurationGoal()); // rundurationgoal;
			values.put(c_rundistancegoal, pData.getRunDistanceGoal()); // rundistancegoal;
			values.put(c_maingoal, pData.getMainGoal()); // maingoal
			values.put(c_weightgoal, pData.getWeighGoal()); // weightgoal
			values.put(c_sleepgoal, pData.getGoalSleep()); // sleepgoal
			values.put(c_sleepstart, pData.getSleepStart()); // sleepstart
			values.put(c_sleepend, pData.getSleepEnd()); // sleepend
			values.put(c_caloriesgoal, pData.getCaloriesGoal()); // caloriesgoal
			values.put(c_wristarise, pData.isEnableWristArise()); // is enable
																	// wrist
																	// arise
			values.put(c_prorunautodetect, pData.isProRunAutoDetectOn()); // is enable pro
																	// run
			values.put(c_alarm1, pData.getAlarmString(0)); // alarm1
			values.put(c_alarm2, pData.getAlarmString(1)); // alarm2
			values.put(c_alarm3, pData.getAlarmString(2)); // alarm3
			values.put(c_alarm4, pData.getAlarmString(3)); // alarm4
			values.put(c_mac, pData.getMac());//mac
			values.put(c_sportuploadtime, pData.getSportLogUploadTime());
			values.put(c_sleepuploadtime, pData.getSleepLogUploadTime());
			values.put(c_prorunuploadtime, pData.getProrunLogUploadTime());
			values.put(c_sportsummaryuploadtime, pData.getSportSummaryUploadTime());
			values.put(c_weightloguploadtime, pData.getWeightLogUploadTime());
			// try to insert
			if (db != null && db.isOpen()) {
				// With CONFLICT_REPLACE, a row sharing this c_id or c_email is removed and the new
				// one inserted. The update by id below is only reached when the insert returns -1.
				int id = (int) db.insertWithOnConflict(table_profile, null,
						values, SQLiteDatabase.CONFLICT_REPLACE);
				if (id == -1) {
					AppLog.d("Record already here, update it.");
					int row = db.update(table_profile, values, c_id + "=?",
							new String[] { pData.getId() + "" });
					AppLog.d("Row affected: " + row);
				}
				// The list cache is only invalidated when the database was open and a write was
				// attempted.
				allProfileListVaild = false;
			} else {
				AppLog.e("Error, db is closed before insert in insertOrUpdateProfileData");
			}
		}
	}

	/**
	 * Reads straight from the table without locking, and leaves the cached list and its flag
	 * untouched.
	 */
	public ArrayList<ProfileData> getAllProfileListWithoutCache() {
		String query = "SELECT  * FROM " + ProfileDataSQLiteHelper.table_profile;
		ArrayList<ProfileData> all = exeQueryProfile(query);
		return all;
	}

	public ArrayList<ProfileData> getAllProfileData() {
		synchronized (this) {
			// The cache is used only when it is valid and non-empty, so an empty table is queried
			// again on every call.
			if (allProfileList != null && allProfileList.size() > 0
					&& allProfileListVaild) {
				return (ArrayList<ProfileData>) allProfileList.clone();
			} else {
				String query = "SELECT  * FROM "
						+ ProfileDataSQLiteHelper.table_profile;
				allProfileList = exeQueryProfile(query);
				allProfileListVaild = true;
				return (ArrayList<ProfileData>) allProfileList.clone();
			}
		}

	}

	/**
	 * A cache hit needs a valid cache holding the same id. On a miss, at most one row can match
	 * because c_id is the primary key. When none matches, a new default ProfileData that is not
	 * stored in the table is cached as valid and returned.
	 */
	public ProfileData getProfileData(int userID) {
		synchronized (this) {
			if (currentProfile != null && currentProfileVaild
					&& currentProfile.getId() == userID) {
				return currentProfile;
			} else {
				String query = "SELECT  * FROM "
						+ ProfileDataSQLiteHelper.table_profile + " WHERE "
						+ ProfileDataSQLiteHelper.c_id + " = '" + userID
						+ "' order by " + ProfileDataSQLiteHelper.c_last_update
						+ " desc";
				ArrayList<ProfileData> datas = exeQueryProfile(query);
				AppLog.d("get profile data finish. size=" + datas.size());
				currentProfile = datas.size() > 0 ? datas.get(0) : new ProfileData();
				currentProfileVaild = true;
				return currentProfile;
			}
		}
	}

	/**
	 * Reads columns by position, so the query must select every column in table order, as SELECT *
	 * does. A query returning fewer columns cannot be mapped. An empty result or a closed database
	 * gives an empty list, never null.
	 */
	public ArrayList<ProfileData> exeQueryProfile(String query) {
		ArrayList<ProfileData> datas = new ArrayList<ProfileData>();
		if (db != null && db.isOpen()) {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor == null) {
				AppLog.e("Error cursor null in exeQueryProfile");
				datas = new ArrayList<ProfileData>();
			} else {
				if (!cursor.isClosed() && cursor.moveToFirst()) {
					do {
						ProfileData data = new ProfileData();
						data.setId(cursor.getInt(0)); // ID
						data.setUser_name(cursor.getString(1)); // Name
						data.setGender(cursor.getString(2)); // Gender
						data.setDob(cursor.getString(3)); // DOB
						// Weight and height are read as strings and parsed, so a NULL or
						// non-numeric value in either column makes Integer.parseInt throw.
						data.setWeight(Integer.parseInt(cursor.getString(4))); // Weight
						data.setHeight(Integer.parseInt(cursor.getString(5))); // Height
						data.setLocation(cursor.getString(6)); // location
						data.setLastupdatetime(cursor.getInt(7));
						// last update time
						data.setIsMetric(cursor.getInt(8) > 0 ? true : false); // is
																				// metric
						data.setIs12H(cursor.getInt(9) > 0 ? true : false); // is
																			// 12H
						data.setBrightness(cursor.getInt(10)); // brightness;
						data.setEmail(cursor.getString(11)); // email
						data.setPw(cursor.getString(12)); // password
						data.setStepGoal(cursor.getInt(13));
						data.setWalkDurationGoal(cursor.getInt(14));
						data.setWalkDistanceGoal(cursor.getInt(15));
						data.setRunDurationGoal(cursor.getInt(16));
						data.setRunDistanceGoal(cursor.getInt(17));
						data.setMainGoal(cursor.getInt(18));
						data.setWeighGoal(cursor.getInt(19));
						data.setGoalSleep(cursor.getInt(20));
						data.setSleepStart(cursor.getInt(21));
						data.setSleepEnd(cursor.getInt(22));
						data.setCaloriesGoal(cursor.getInt(23));
						data.setisEnableWristArise(cursor.getInt(24) == 1);
						data.setIsProRunAutoDetectOn(cursor.getInt(25) == 1);
						data.setAlarmString(0, cursor.getString(26));
						data.setAlarmString(1, cursor.getString(27));
						data.setAlarmString(2, cursor.getString(28));
						data.setAlarmString(3, cursor.getString(29));
						data.setMac(cursor.getString(30));
						// Rows whose upload-time columns were added by an upgrade hold the DEFAULT
						// 0 set there.
						data.setSportLogUploadTime(cursor.getInt(31));
						data.setSleepLogUploadTime(cursor.getInt(32));
						data.setProrunLogUploadTime(cursor.getInt(33));
						data.setSportSummaryUploadTime(cursor.getInt(34));
						data.setWeightLogUploadTime(cursor.getInt(35));
						datas.add(data);
					} while (cursor.moveToNext());
				}
				// Closed on every path through this branch, including an empty result where
				// moveToFirst is false.
				cursor.close();
			}
		} else {
			AppLog.e("Error, db is close before query in exeQueryProfile");
			datas = new ArrayList<ProfileData>();
		}

		return datas;
	}

	/**
	 * The cache match ignores case. The email is escaped as an SQL literal; String.valueOf turns a
	 * null email into the text "null", which is searched for literally. A miss with no row empties
	 * the shared cache, so the next getProfileData call also queries.
	 */
	public ProfileData getProfileDataByEmail(String email) {
		synchronized (this) {
			if (currentProfile != null && currentProfileVaild
					&& currentProfile.getEmail().compareToIgnoreCase(email) == 0) {
				return currentProfile;
			} else {
				// escape the email so quotes in it cannot break the query
				String query = "SELECT  * FROM "
						+ ProfileDataSQLiteHelper.table_profile + " WHERE "
						+ ProfileDataSQLiteHelper.c_email + " = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(email))
						+ " order by " + ProfileDataSQLiteHelper.c_last_update
						+ " desc";
				ArrayList<ProfileData> datas = exeQueryProfile(query);
				AppLog.d("get profile data finish. size=" + datas.size());
				currentProfile = datas.size() > 0 ? datas.get(0) : null;
				if (currentProfile != null) {
					currentProfileVaild = true;
				} else {
					currentProfileVaild = false;
				}
				return currentProfile;
			}
		}
	}

	/**
	 * Returns the highest c_id, or -1 when the table is empty. For ids 1, 3 and 7 the descending
	 * order with limit 1 yields 7. Only the query itself runs under the lock; reading and closing
	 * the cursor happen outside it.
	 */
	public int getLastProfileId() {
		int lastId = -1;
		String query = "SELECT " + c_id + " from " + table_profile
				+ " order by " + c_id + " DESC limit 1";
		Cursor c = null;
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
}
