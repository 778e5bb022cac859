/*
 * Persists app settings, account credentials, device sync bookmarks and the current day's activity
 * totals as key/value entries through SimpleLocalStorage. Every accessor passes the one static
 * context stored by setApplicationContext, so that call has to happen before any other. Per-device
 * values use a fixed key prefix with the device MAC appended, and sport logs use a type prefix
 * plus the MAC, optionally followed by the start of today. The daily activity figures are written
 * together by saveActivityDetailData and reset together by cleanActivityDetailData. Each getter
 * for those figures first compares the stored save time with now and clears the whole set on a new
 * day, so reading can also write. Weight is recorded in a database helper and cached in storage.
 */
package com.ralvinor.glance.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralvinor.bleframework.GlanceProtocolService;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.WeightDataSQLiteHelper;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.WeightData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * All members are static, so the class is used without instances; its only state is the shared
 * context below plus whatever SimpleLocalStorage holds under the keys.
 */
public class AppPref {
	/**
	 * Passed as the context to every SimpleLocalStorage call; it stays null until
	 * setApplicationContext runs, and every accessor below depends on it.
	 */
	private static Context sApplicationContext;

	/**
	 * Each constant's text is the storage key itself, so changing a string here would make the app
	 * lose sight of values saved under the old text.
	 */
	private final static String FIXED_IS_OLD_USER = "FIXED_IS_OLD_USER";
	private final static String FIXED_IS_SHOW_LOGIN = "FIXED_IS_SHOW_LOGIN";
	private final static String FIXED_MIGRATE_ENDED = "FIXED_MIGRATE_ENDED";
	private final static String FIXED_MIGRATE_STARTED = "FIXED_MIGRATE_STARTED";
	private final static String FIXED_IS_SHOW_TUTOR = "FIXED_IS_SHOW_TUTOR";
	private final static String FIXED_RESET_OCCUR_DAY = "FIXED_RESET_OCCUR_DAY";
	private final static String FIXED_RSC_SAVE_TIME = "FIXED_RSC_SAVE_TIME";
	private final static String FIXED_BATTERY = "FIXED_BATTERY";
	private final static String FIXED_BATTERY_STATUS = "FIXED_BATTERY_STATUS";
	private final static String FIXED_BATTERY_UPDATED = "FIXED_BATTERY_UPDATED";
	private final static String FIXED_LAST_REST_ENDTIME = "FIXED_LAST_REST_ENDTIME";
	private final static String FIXED_PRORUN_AUTO_DETECT = "FIXED_PRORUN_AUTO_DETECT";
	private final static String FIXED_LAST_SYNC_BATTERY_TIME = "FIXED_LAST_SYNC_BATTERY_TIME";
	private final static String FIXED_FIRST_TIME_PAIRING = "FIXED_FIRST_TIME_PAIRING";
	private final static String FIXED_LAST_DEBUG_SYNC_TIME = "FIXED_LAST_DEBUG_SYNC_TIME";
	private final static String FIXED_REGISTRATION_STEP_TWO_WAIT_FOR_PAIRING = "FIXED_REGISTRATION_STEP_TWO_WAIT_FOR_PAIRING";
    private final static String CURRENT_USER_EMAIL = "CURRENT_USER_EMAIL";
    private final static String CURRENT_USER_ID = "CURRENT_USER_ID";
    private final static String CURRENT_ACCESS_TOKEN = "CURRENT_ACCESS_TOKEN";
    private final static String CURRENT_REFRESH_TOKEN = "CURRENT_REFRESH_TOKEN";
    private final static String FIXED_WRIST_ARISE = "FIXED_WRIST_ARISE";
	private final static String FIXED_WEIGHT = "FIXED_WEIGHT";
	private final static String FIXED_REQUEST_WEIGHT_FROM_DEVICE = "FIXED_REQUEST_WEIGHT_FROM_DEVICE";
	private final static String FIXED_REQUEST_HEIGHT_FROM_DEVICE = "FIXED_REQUEST_HEIGHT_FROM_DEVICE";
	private final static String FIXED_REQUEST_GENDER_FROM_DEVICE = "FIXED_REQUEST_GENDER_FROM_DEVICE";
	private final static String FIXED_REQUEST_STEP_GOAL_FROM_DEVICE = "FIXED_REQUEST_STEP_GOAL_FROM_DEVICE";
	private final static String FIXED_OLD_INSTALL = "FIXED_OLD_INSTALL";
	private final static String FIXED_IS_AGREE_DISCLAIMER = "FIXED_IS_AGREE_DISCLAIMER";
	private final static String FIXED_IS_AGREE_TERMS = "FIXED_IS_AGREE_TERMS";

	/**
	 * Keys for the daily activity set. Distances, steps and durations under these keys are stored
	 * as decimal text, while the calorie keys hold doubles.
	 */
	private final static String FIXED_CYC_DIST = "FIXED_CYC_DIST";
	private final static String FIXED_CYC_DURATION = "FIXED_CYC_DURATION";
	private final static String FIXED_CYC_STEPS = "FIXED_CYC_STEPS";
	private final static String FIXED_LAST_CALORIES = "FIXED_LAST_CALORIES";
	private final static String FIXED_LAST_CALORIES_WALK = "FIXED_LAST_CALORIES_WALK";
	private final static String FIXED_LAST_CALORIES_RUN = "FIXED_LAST_CALORIES_RUN";
	private final static String FIXED_LAST_CALORIES_CYCLE = "FIXED_LAST_CALORIES_CYCLE";
	private final static String FIXED_LAST_CALORIES_REST = "FIXED_LAST_CALORIES_REST";
	private final static String FIXED_RUN_DIST = "FIXED_RUN_DIST";
	private final static String FIXED_RUN_DURATION = "FIXED_RUN_DURATION";
	private final static String FIXED_RUN_STEPS = "FIXED_RUN_STEPS";
	private final static String FIXED_WALK_DIST = "FIXED_WALK_DIST";
	private final static String FIXED_WALK_DURATION = "FIXED_WALK_DURATION";
	private final static String FIXED_WALK_STEPS = "FIXED_WALK_STEPS";

	/**
	 * The paired-device list lives under one key. The sync-time key after it is used as a prefix
	 * with a MAC appended, while the sleep variant is one global value.
	 */
	private final static String FIXED_PAIRED_DEVICE = "FIXED_PAIRED_DEVICE";
	private static final String FIXED_LAST_SYNC_DATA_TIME = "FIXED_LAST_SYNC_DATA_TIME";
	private static final String FIXED_LAST_SYNC_DATA_TIME_SLEEP = "FIXED_LAST_SYNC_DATA_TIME_SLEEP";
	private static final String FIXED_LAST_MAC = "FIXED_LAST_MAC";
	private static final String FIXED_IS_SYNC_SERVER_AFTER_LOGIN = "FIXED_IS_SYNC_SERVER_AFTER_LOGIN";

	/**
	 * Prefixes for per-device pro-run, sleep, activity and posture bookmarks. The MAC is appended
	 * with no separator, giving one key per device.
	 */
	private static final String FIXED_LAST_PRORUN_SYNC_TIME = "FIXED_LAST_PRORUN_SYNC_TIME";
	private static final String FIXED_LAST_PRORUN_STARTTIME = "FIXED_LAST_PRORUN_STARTTIME";
	private static final String FIXED_LAST_PRORUN_ENDTIME = "FIXED_LAST_PRORUN_ENDTIME";

	private static final String FIXED_LAST_SLEEP_SYNC_TIME = "FIXED_LAST_SLEEP_SYNC_TIME";
	private static final String FIXED_LAST_SLEEP_STARTTIME = "FIXED_LAST_SLEEP_STARTTIME";
	private static final String FIXED_LAST_SLEEP_ENDTIME = "FIXED_LAST_SLEEP_ENDTIME";

	private static final String FIXED_LAST_ACTIVITY_SYNC_TIME = "FIXED_LAST_ACTIVITY_SYNC_TIME";
	private static final String FIXED_LAST_ACTIVITY_STARTTIME = "FIXED_LAST_ACTIVITY_STARTTIME";
	private static final String FIXED_LAST_ACTIVITY_ENDTIME = "FIXED_LAST_ACTIVITY_ENDTIME";

	private static final String FIXED_LAST_POSTURE_SYNC_TIME = "FIXED_LAST_POSTURE_SYNC_TIME";
	private static final String FIXED_LAST_POSTURE_START_TIME = "FIXED_LAST_POSTURE_START_TIME";
	private static final String FIXED_LAST_POSTURE_END_TIME = "FIXED_LAST_POSTURE_END_TIME";

	/**
	 * Dirty-flag keys. The alarm, profile and goal flags are per-device prefixes, while the
	 * all-user flag is a single global key.
	 */
	private static final String FIXED_ALARM_DIRTY = "FIXED_ALARM_DIRTY";
	private static final String FIXED_ALL_USER_DATA_DIRTY = "FIXED_ALL_USER_DATA_DIRTY";
	private static final String FIXED_USER_DATA_PROFILE_DIRTY = "FIXED_USER_DATA_PROFILE_DIRTY";
	private static final String FIXED_USER_DATA_GOAL_DIRTY = "FIXED_USER_DATA_GOAL_DIRTY";
	private static final String FIXED_GOAL_DIRTY = "FIXED_GOAL_DIRTY";

	/**
	 * Calibration and firmware-check keys, each used as a prefix with a MAC appended.
	 */
	private static final String FIXED_LP_CALIBRATION_DATA = "FIXED_LP_CALIBRATION_DATA";
	private static final String FIXED_FIFO_CALIBRATION_DATA = "FIXED_FIFO_CALIBRATION_DATA";
	private static final String FIXED_LAST_FIRMWARE_CHECK_TIME = "FIXED_LAST_FIRMWARE_CHECK_TIME";

	private static final String FIXED_IS_FIRST_INSTALL = "FIXED_IS_FIRST_INSTALL";
	private static final String FIXED_UNIT_METRIC = "FIXED_UNIT_METRIC";

	/**
	 * Sets the context that every accessor reads; a later call replaces it for all of them at
	 * once.
	 */
	public static void setApplicationContext(Context ctx) {
		sApplicationContext = ctx;
	}

	/**
	 * The start and end flags are stored independently, and setting one never touches the other.
	 */
	public static void setMigrateStarted(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_MIGRATE_STARTED, bool);
	}

	public static boolean getMigrateStarted() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_MIGRATE_STARTED);
	}

	public static void setMigrateEnded(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_MIGRATE_ENDED, bool);
	}

	public static boolean getMigrateEnded() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_MIGRATE_ENDED);
	}

    /**
     * Stores the caller's long unchanged under the reset-occur-day key; nothing here rounds it to
     * a day boundary.
     */
    public static void setWatchResetTime(long data) {
        SimpleLocalStorage.putLong(sApplicationContext, FIXED_RESET_OCCUR_DAY, data);
    }

    public static long getWatchResetTime() {
        return SimpleLocalStorage.getLong(sApplicationContext, FIXED_RESET_OCCUR_DAY);
    }

	/**
	 * Acts as the day marker for the activity set: saveActivityDetailData and
	 * cleanActivityDetailData stamp it with the current time, and each activity getter compares it
	 * with now to decide whether to clear.
	 */
	public static void setRscSaveTime(long data) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_RSC_SAVE_TIME, data);
	}

	public static long getRscSaveTime() {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_RSC_SAVE_TIME);
	}

	/**
	 * Stored as given. Nothing in this class compares this battery sync time with the battery
	 * values below.
	 */
	public static void setLastSyncBatteryTime(long data) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SYNC_BATTERY_TIME, data);
	}

    public static long getLastSyncBatteryTime() {
        return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SYNC_BATTERY_TIME);
    }

    /**
     * Battery level and status are separate ints, so a caller that updates one must write the
     * other itself if both should change together.
     */
    public static void setBattery(int data) {
		SimpleLocalStorage.putInt(sApplicationContext, FIXED_BATTERY, data);
	}

    public static int getBattery() {
        return SimpleLocalStorage.getInt(sApplicationContext, FIXED_BATTERY);
    }

    public static void setBatteryStatus(int status) {
        SimpleLocalStorage.putInt(sApplicationContext, FIXED_BATTERY_STATUS, status);
    }

    public static int getBatteryStatus() {
        return SimpleLocalStorage.getInt(sApplicationContext, FIXED_BATTERY_STATUS);
    }

    public static boolean getBatteryUpdated() {
        return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_BATTERY_UPDATED);
    }

    /**
     * A plain flag that no method in this class sets or clears, so callers are responsible for
     * raising and resetting it.
     */
    public static void setBatteryUpdated(boolean bool) {
        SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_BATTERY_UPDATED, bool);
    }

	public static void setOldInstall(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_OLD_INSTALL, data);
	}

	public static boolean getOldInstall() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_OLD_INSTALL);
	}

	/**
	 * Logs the new value at error level before storing it, unlike the other request-from-device
	 * setters, which store silently.
	 */
	public static void setRequestWeightFromDevice(boolean data) {
		AppLog.e("setRequestWeightFromDevice data=" + data);
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_REQUEST_WEIGHT_FROM_DEVICE, data);
	}

	public static void setRequestHeightFromDevice(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_REQUEST_HEIGHT_FROM_DEVICE, data);
	}

	public static boolean getRequestHeightFromDevice() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_REQUEST_HEIGHT_FROM_DEVICE);
	}

	public static boolean getRequestWeightFromDevice() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_REQUEST_WEIGHT_FROM_DEVICE);
	}

	public static void setRequestGenderFromDevice(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_REQUEST_GENDER_FROM_DEVICE, data);
	}

	public static boolean getRequestGenderFromDevice() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_REQUEST_GENDER_FROM_DEVICE);
	}

	public static void setRequestStepGoalFromDevice(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_REQUEST_STEP_GOAL_FROM_DEVICE, data);
	}

	public static boolean getRequestStepGoalFromDevice() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_REQUEST_STEP_GOAL_FROM_DEVICE);
	}

	/**
	 * Disclaimer and terms acceptance are stored as separate flags; agreeing to one leaves the
	 * other as it was.
	 */
	public static void setFixedIsAgreeDisclaimer(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_AGREE_DISCLAIMER, data);
	}

	public static boolean getFixedIsAgreeDisclaimer() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_AGREE_DISCLAIMER);
	}

	public static void setFixedIsAgreeTerms(boolean data) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_AGREE_TERMS, data);
	}

	public static boolean getFixedIsAgreeTerms() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_AGREE_TERMS);
	}

	/**
	 * Copies one RSCData2 reading into the daily set and stamps the save time, so later getters on
	 * the same day return these values instead of clearing them. Cycling steps, distance, duration
	 * and calories are not written here, so they keep their earlier value or the zero left by the
	 * last clear.
	 */
	public static void saveActivityDetailData(GlanceProtocolService.RSCData2 data) {
		double cal = data.mTotalCals;
		setLastCalories(cal);
		setLastCaloriesWalk(data.mWalkingCals);
		setLastCaloriesRun(data.mRunningCals);
		// Rest calories are what remains of the total after walking and running, floored at zero.
		// For example, total 500, running 120 and walking 200 give 180, while total 300 with the
		// same parts gives -20, which is stored as 0.
		double rest = data.mTotalCals - data.mRunningCals - data.mWalkingCals;
		rest = rest < 0.0 ? 0.0 : rest;
		setLastCaloriesRest(rest);

		setWalkSteps(data.mWalkingCount);
		setRunSteps(data.mRunningCount);

		setWalkDuration(data.mWalkingDuration);
		setRunDuration(data.mRunningDuration);

		setWalkDist(data.mWalkingDistance);
		setRunDist(data.mRunningDistance);
		// Stamped after the values so they count as today's; without it, the next getter could see
		// an old save day and zero everything just written.
		setRscSaveTime(System.currentTimeMillis());

		AppLog.d("cal:" + cal + ",wcal:" + data.mWalkingCals + ",rcal:" + data.mRunningCals + ",rstcal:" + rest + ",wstp:" + data.mWalkingCount
				+ ",rstp:" + data.mRunningCount + ",wtm:" + data.mWalkingDuration + ",rtm:" + data.mRunningDuration + ",wdis:" + data.mWalkingDistance + ",rdis:"
				+ data.mRunningDistance);
	}

	/**
	 * Zeroes every daily figure, cycling included, then stamps the save time with now. That stamp
	 * stops each later getter on the same day from clearing again.
	 */
	public static void cleanActivityDetailData() {
		setWalkSteps(0);
		setRunSteps(0);
		setCycSteps(0);

		setWalkDist(0.0);
		setRunDist(0.0);
		setCycDist(0.0);

		setWalkDuration(0.0);
		setRunDuration(0.0);
		setCycDuration(0.0);

		setLastCalories(0.0);
		setLastCaloriesWalk(0.0);
		setLastCaloriesRun(0.0);
		setLastCaloriesCycle(0.0);
		setLastCaloriesRest(0.0);

		// If this stamp were left out, every getter would keep seeing an old day and would call
		// this method again on every read.
		setRscSaveTime(System.currentTimeMillis());
	}

	public static void setLastCalories(double count) {
		SimpleLocalStorage.putDouble(sApplicationContext, FIXED_LAST_CALORIES, count);
	}

	/**
	 * Clears the whole set first when TimeHelper.notSameDay reports the save time and now on
	 * different days. For example, a save late yesterday followed by a read this morning returns
	 * 0.0, and every other activity getter then returns zero too.
	 */
	public static double getLastCalories() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return SimpleLocalStorage.getDouble(sApplicationContext, FIXED_LAST_CALORIES);
	}

	public static void setLastCaloriesWalk(double count) {
		SimpleLocalStorage.putDouble(sApplicationContext, FIXED_LAST_CALORIES_WALK, count);
	}

	/**
	 * Same rollover check as getLastCalories; the clear resets all figures, not only walking
	 * calories.
	 */
	public static double getLastCaloriesWalk() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return SimpleLocalStorage.getDouble(sApplicationContext, FIXED_LAST_CALORIES_WALK);
	}

	public static void setLastCaloriesRun(double count) {
		SimpleLocalStorage.putDouble(sApplicationContext, FIXED_LAST_CALORIES_RUN, count);
	}

	/**
	 * Same rollover check as getLastCalories, done before the read so a stale value from an
	 * earlier day is never returned.
	 */
	public static double getLastCaloriesRun() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return SimpleLocalStorage.getDouble(sApplicationContext, FIXED_LAST_CALORIES_RUN);
	}

	public static void setLastCaloriesCycle(double count) {
		SimpleLocalStorage.putDouble(sApplicationContext, FIXED_LAST_CALORIES_CYCLE, count);
	}

	/**
	 * Same rollover check. This value is only set to nonzero by a direct setLastCaloriesCycle
	 * call, because saveActivityDetailData does not write it.
	 */
	public static double getLastCaloriesCycle() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return SimpleLocalStorage.getDouble(sApplicationContext, FIXED_LAST_CALORIES_CYCLE);
	}

	public static void setLastCaloriesRest(double count) {
		SimpleLocalStorage.putDouble(sApplicationContext, FIXED_LAST_CALORIES_REST, count);
	}

	/**
	 * Same rollover check; the stored value is the floored remainder computed in
	 * saveActivityDetailData.
	 */
	public static double getLastCaloriesRest() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return SimpleLocalStorage.getDouble(sApplicationContext, FIXED_LAST_CALORIES_REST);
	}

	/**
	 * Stored as text through string concatenation, so 2.5 becomes "2.5" and 1200 becomes "1200.0".
	 */
	public static void setWalkDist(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_WALK_DIST, "" + count);
	}

	/**
	 * After the rollover check, an empty or absent entry reads as 0. Otherwise the text is parsed,
	 * and Double.parseDouble throws NumberFormatException if the stored text is not a number.
	 */
	public static double getWalkDist() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_DIST)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_DIST));
	}

	public static void setRunDist(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_RUN_DIST, "" + count);
	}

	/**
	 * Same rollover check and text parsing as getWalkDist.
	 */
	public static double getRunDist() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_DIST)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_DIST));
	}

	public static void setCycDist(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_CYC_DIST, "" + count);
	}

	/**
	 * Same rollover check and text parsing as getWalkDist; only cleanActivityDetailData and direct
	 * callers write this key.
	 */
	public static double getCycDist() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_DIST)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_DIST));
	}

	/**
	 * Steps are kept as decimal text, so 1234 steps are stored as "1234.0", and the getter hands
	 * back a double.
	 */
	public static void setWalkSteps(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_WALK_STEPS, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing as getWalkDist.
	 */
	public static double getWalkSteps() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_STEPS)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_STEPS));
	}

	public static void setRunSteps(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_RUN_STEPS, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing as getWalkDist.
	 */
	public static double getRunSteps() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_STEPS)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_STEPS));
	}

	public static void setCycSteps(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_CYC_STEPS, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing; only cleanActivityDetailData and direct
	 * callers write this key.
	 */
	public static double getCycSteps() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_STEPS)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_STEPS));
	}

	/**
	 * Durations are stored as decimal text in whatever unit the caller passes; nothing here
	 * converts them.
	 */
	public static void setWalkDuration(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_WALK_DURATION, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing as getWalkDist.
	 */
	public static double getWalkDuration() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_DURATION)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_WALK_DURATION));
	}

	public static void setRunDuration(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_RUN_DURATION, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing as getWalkDist.
	 */
	public static double getRunDuration() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_DURATION)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_RUN_DURATION));
	}

	public static void setCycDuration(double count) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_CYC_DURATION, "" + count);
	}

	/**
	 * Same rollover check and empty-as-zero parsing; only cleanActivityDetailData and direct
	 * callers write this key.
	 */
	public static double getCycDuration() {
		if (TimeHelper.notSameDay(getRscSaveTime(), Calendar.getInstance().getTimeInMillis())) {
			cleanActivityDetailData();
		}
		return TextUtils.isEmpty(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_DURATION)) ? 0
				: Double.parseDouble(SimpleLocalStorage.getString(sApplicationContext, FIXED_CYC_DURATION));
	}

	/**
	 * Saves the whole list under one key, replacing the previous list rather than merging with it.
	 */
	public static void savePairedDevices(ArrayList<String> devices) {
		SimpleLocalStorage.saveArray(sApplicationContext, FIXED_PAIRED_DEVICE, devices);
	}

	public static ArrayList<String> getPairedDevices() {
		return SimpleLocalStorage.loadArray(sApplicationContext, FIXED_PAIRED_DEVICE);
	}

	/**
	 * The key is the prefix followed directly by the MAC; by Java string concatenation, a null MAC
	 * produces a key ending in "null".
	 */
	public static void setLastSyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SYNC_DATA_TIME + macAddress, time);
	}

	public static long getLastSyncTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SYNC_DATA_TIME + macAddress);
	}

	/**
	 * A single global value, unlike getLastSyncTime, which is kept per MAC.
	 */
	public static void setLastSyncTimeSleep(long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SYNC_DATA_TIME_SLEEP, time);
	}

	public static long getLastSyncTimeSleep() {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SYNC_DATA_TIME_SLEEP);
	}

	/**
	 * Writes the list under today's key, for example "RUN_" + MAC + "_" + start of today, before
	 * calling saveData. This order matters because saveData appends stored history into the same
	 * list object, so calling it first would put that history under today's key too.
	 */
	public static void saveDataToday(SportLogDataManager.DATA_TYPE type, String deviceMac, ArrayList<String> data) {
		switch (type) {
			case WALK:
				SimpleLocalStorage.saveArray(sApplicationContext, "WALK_" + deviceMac + "_" + TimeHelper.getStartOfToday(), data);
				break;
			case RUN:
				SimpleLocalStorage.saveArray(sApplicationContext, "RUN_" + deviceMac + "_" + TimeHelper.getStartOfToday(), data);
				break;
			case CYCLE:
				SimpleLocalStorage.saveArray(sApplicationContext, "CYCLE_" + deviceMac + "_" + TimeHelper.getStartOfToday(), data);
				break;
		}

		// After this call the caller's list also contains the device's earlier entries, because
		// saveData adds them into the list passed in.
		saveData(type, deviceMac, data);
	}

	/**
	 * Appends the previously stored entries after the new ones and saves the result under the
	 * type-and-MAC key. For example, new [c] with stored [a, b] saves [c, a, b]. A type with no
	 * matching case saves nothing, and a null type throws NullPointerException at the switch.
	 */
	public static void saveData(SportLogDataManager.DATA_TYPE type, String deviceMac, ArrayList<String> data) {
		switch (type) {
			case WALK:
				data.addAll(SimpleLocalStorage.loadArray(sApplicationContext, "WALK_" + deviceMac));
				SimpleLocalStorage.saveArray(sApplicationContext, "WALK_" + deviceMac, data);
				break;
			case RUN:
				data.addAll(SimpleLocalStorage.loadArray(sApplicationContext, "RUN_" + deviceMac));
				SimpleLocalStorage.saveArray(sApplicationContext, "RUN_" + deviceMac, data);
				break;
			case CYCLE:
				data.addAll(SimpleLocalStorage.loadArray(sApplicationContext, "CYCLE_" + deviceMac));
				SimpleLocalStorage.saveArray(sApplicationContext, "CYCLE_" + deviceMac, data);
				break;
		}
	}

	/**
	 * isToday chooses between the day key written by saveDataToday and the cumulative key written
	 * by saveData. A type with no matching case returns the empty list created below; otherwise
	 * the result is whatever loadArray returns.
	 */
	public static ArrayList<String> loadData(SportLogDataManager.DATA_TYPE type, String deviceMac, boolean isToday) {
		ArrayList<String> data = new ArrayList<String>();
		switch (type) {
			case WALK:
				data = SimpleLocalStorage.loadArray(sApplicationContext,
						"WALK_" + deviceMac + (isToday ? ("_" + TimeHelper.getStartOfToday()) : ""));
				break;
			case RUN:
				data = SimpleLocalStorage.loadArray(sApplicationContext,
						"RUN_" + deviceMac + (isToday ? ("_" + TimeHelper.getStartOfToday()) : ""));
				break;
			case CYCLE:
				data = SimpleLocalStorage.loadArray(sApplicationContext,
						"CYCLE_" + deviceMac + (isToday ? ("_" + TimeHelper.getStartOfToday()) : ""));
				break;
		}
		return data;
	}

	/**
	 * Stored as given; the string passed here is not checked or reformatted.
	 */
	public static void setLastMac(String lastMac) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_LAST_MAC, lastMac);
	}

	public static String getLastMac() {
		return SimpleLocalStorage.getString(sApplicationContext, FIXED_LAST_MAC);
	}

	public static void setIsSyncServerAfterLogin(boolean is_sync_server) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_SYNC_SERVER_AFTER_LOGIN, is_sync_server);
	}

	/**
	 * Returns the primitive from getBoolean autoboxed, so the value is never null, despite the
	 * boxed return type and the getter's different name from its setter.
	 */
	public static Boolean getIsSyncingAfterLogin() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_SYNC_SERVER_AFTER_LOGIN);
	}

    public static void setCurrentUserId(int id) {
        SimpleLocalStorage.putInt(sApplicationContext, CURRENT_USER_ID, id);
    }

    public static int getCurrentUserId() {
        return SimpleLocalStorage.getInt(sApplicationContext, CURRENT_USER_ID);
    }

    /**
     * Stores the email, raises the global all-user dirty flag, then stores the id and both tokens.
     * The flag is raised on every call, even when the same user is set again.
     */
    public static void setCurrentUser(String email, int id, String access_token, String refresh_token) {
        AppPref.setCurrentUserEmail(email);
        AppPref.setAllUserProfileDirty(true);
        AppPref.setCurrentUserId(id);
        AppPref.setCurrentAccessToken(access_token);
        AppPref.setCurrentRefreshToken(refresh_token);
    }

    private static void setCurrentUserEmail(String email) {
        SimpleLocalStorage.putString(sApplicationContext, CURRENT_USER_EMAIL, email);
    }

    public static String getCurrentUserEmail() {
        return SimpleLocalStorage.getString(sApplicationContext, CURRENT_USER_EMAIL);
    }

    public static void setCurrentAccessToken(String accessToken) {
        SimpleLocalStorage.putString(sApplicationContext, CURRENT_ACCESS_TOKEN, accessToken);
    }

    /**
     * A missing token is turned into an empty string so callers never receive null; an empty
     * string stored explicitly also comes back as "".
     */
    public static String getCurrentAccessToken() {
        String result = SimpleLocalStorage.getString(sApplicationContext, CURRENT_ACCESS_TOKEN);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public static void setCurrentRefreshToken(String refreshToken) {
        SimpleLocalStorage.putString(sApplicationContext, CURRENT_REFRESH_TOKEN, refreshToken);
    }

    /**
     * Same null-to-empty rule as getCurrentAccessToken.
     */
    public static String getCurrentRefreshToken() {
        String result = SimpleLocalStorage.getString(sApplicationContext, CURRENT_REFRESH_TOKEN);
        if (result == null) {
            result = "";
        }
        return result;
    }

	/**
	 * A single global flag, not tied to a device or a user id.
	 */
	public static boolean getRegistrationStepTwoActivityWaitForPairing() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_REGISTRATION_STEP_TWO_WAIT_FOR_PAIRING);
	}

	public static void setRegistrationStepTwoActivityWaitForPairing(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_REGISTRATION_STEP_TWO_WAIT_FOR_PAIRING, bool);
	}

	/**
	 * Stored independently of the show-login and tutorial flags; no setter here changes more than
	 * one of them.
	 */
	public static void setIsOldUser(boolean isshow) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_OLD_USER, isshow);
	}

	public static boolean getIsOldUser() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_OLD_USER);
	}

	public static void setShowTutorPage(boolean isshow) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_SHOW_TUTOR, isshow);
	}

	public static boolean getShowTutorPage() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_SHOW_TUTOR);
	}

	public static void setIsShowLogin(boolean isShow) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_IS_SHOW_LOGIN, isShow);
	}

	public static boolean getIsShowLogin() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_IS_SHOW_LOGIN);
	}

	/**
	 * Inserts a row stamped with the current time, then caches the value. If any earlier step
	 * throws, the cache is not updated and getWeight keeps returning the previous cached value.
	 * Passing 0 stores 0, which getWeight treats as "no cached value".
	 */
	public static void setWeight(int goal) throws DBNotAvailableException{
		WeightDataSQLiteHelper dbHelper = GlanceApp.get().getWeightDbHelper();
		WeightData weightData = new WeightData();
		weightData.time = System.currentTimeMillis();
		weightData.weight = goal;
		dbHelper.insertWeightData(weightData);
		SimpleLocalStorage.putInt(sApplicationContext, FIXED_WEIGHT, goal);
	}

	/**
	 * A cached 0 means nothing is cached, so the latest database weight is used and cached when it
	 * is nonzero. If the database also gives 0, 7500 is returned without being stored, so each
	 * later call queries the database again until a weight is saved. For example, cache 0 and
	 * database 6800 stores and returns 6800.
	 */
	public static int getWeight() throws DBNotAvailableException{
		int weight;
		if(SimpleLocalStorage.getInt(sApplicationContext, FIXED_WEIGHT) == 0){
			final WeightDataSQLiteHelper dbHelper = GlanceApp.get().getWeightDbHelper();
			weight = dbHelper.getLatestWeight();
			if (weight != 0) {
				SimpleLocalStorage.putInt(sApplicationContext, FIXED_WEIGHT, weight);
			}else{
				weight = 7500;
			}
		}else{
			// Reads storage again rather than reusing the value checked above; both reads use the
			// same key.
			weight = SimpleLocalStorage.getInt(sApplicationContext, FIXED_WEIGHT);
		}
		return weight;
	}

	/**
	 * Defaults to true when the flag has never been written.
	 */
	public static boolean getWristArise() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_WRIST_ARISE, true);
	}
	
	public static void setWristArise(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_WRIST_ARISE, bool);
	}

	/**
	 * A single global end time, not kept per device like the bookmarks below.
	 */
	public static long getLastRestEndtime() {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_REST_ENDTIME);
	}

	public static void setLastRestEndtime(long endTime) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_REST_ENDTIME, endTime);
	}

	/**
	 * Defaults to true when the flag has never been written, like the wrist flag.
	 */
	public static boolean getProRunAutoDetect() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_PRORUN_AUTO_DETECT, true);
	}

	public static void setProRunAutoDetect(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_PRORUN_AUTO_DETECT, bool);
	}

	/**
	 * The default false is passed explicitly here, rather than relying on the default of the
	 * two-argument getter.
	 */
	public static boolean getIsFirstTimeParing() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_FIRST_TIME_PAIRING, false);
	}

	public static void setIsFirstTimeParing(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_FIRST_TIME_PAIRING, bool);
	}

	/**
	 * The sync, start and end times for each device are separate keys; nothing here keeps start
	 * before end or updates them together.
	 */
	public static void setLastProRunSyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_PRORUN_SYNC_TIME + macAddress, time);
	}

	public static long getLastProRunSyncTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_PRORUN_SYNC_TIME + macAddress);
	}

	public static void setLastProRunStartTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_PRORUN_STARTTIME + macAddress, time);
	}

	public static long getLastProRunStartTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_PRORUN_STARTTIME + macAddress);
	}

	public static void setLastProRunEndTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_PRORUN_ENDTIME + macAddress, time);
	}

	public static long getLastProRunEndTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_PRORUN_ENDTIME + macAddress);
	}

	/**
	 * Per-MAC key, stored the same way as the other bookmark setters.
	 */
	public static void setLastDebugSyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_DEBUG_SYNC_TIME + macAddress, time);
	}

	/**
	 * Sleep bookmarks are per MAC, unlike setLastSyncTimeSleep, which stores one global value.
	 */
	public static void setLastSleepSyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SLEEP_SYNC_TIME + macAddress, time);
	}

	public static long getLastSleepSyncTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SLEEP_SYNC_TIME + macAddress);
	}

	public static void setLastSleepStartTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SLEEP_STARTTIME + macAddress, time);
	}

	public static long getLastSleepStartTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SLEEP_STARTTIME + macAddress);
	}

	public static void setLastSleepEndTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_SLEEP_ENDTIME + macAddress, time);
	}

	public static long getLastSleepEndTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_SLEEP_ENDTIME + macAddress);
	}

	/**
	 * Activity bookmarks follow the same per-MAC layout as the sleep and pro-run bookmarks.
	 */
	public static void setLastActivitySyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_ACTIVITY_SYNC_TIME + macAddress, time);
	}

	public static long getLastActivitySyncTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_ACTIVITY_SYNC_TIME + macAddress);
	}

	public static void setLastActivityStartTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_ACTIVITY_STARTTIME + macAddress, time);
	}

	public static long getLastActivityStartTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_ACTIVITY_STARTTIME + macAddress);
	}

	public static void setLastActivityEndTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_ACTIVITY_ENDTIME + macAddress, time);
	}

	public static long getLastActivityEndTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_ACTIVITY_ENDTIME + macAddress);
	}

	/**
	 * Posture bookmarks follow the same per-MAC layout; the key prefixes use START_TIME and
	 * END_TIME spellings, which differ from the other groups.
	 */
	public static void setLastPostureSyncTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_POSTURE_SYNC_TIME + macAddress, time);
	}

	public static long getLastPostureSyncTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_POSTURE_SYNC_TIME + macAddress);
	}

	public static void setLastPostureStartTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_POSTURE_START_TIME + macAddress, time);
	}

	public static long getLastPostureStartTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_POSTURE_START_TIME + macAddress);
	}

	public static void setLastPostureEndTime(String macAddress, long time) {
		SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_POSTURE_END_TIME + macAddress, time);
	}

	public static long getLastPostureEndTime(String macAddress) {
		return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_POSTURE_END_TIME + macAddress);
	}

	/**
	 * Dirty flags are per MAC, so raising one for one device leaves it unset for every other
	 * device, and each device's flag must be cleared on its own.
	 */
	public static boolean getUserDataAlarmDirty(String macAddress) {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_ALARM_DIRTY + macAddress);
	}

	public static void setUserDataAlarmDirty(String macAddress, boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_ALARM_DIRTY + macAddress, bool);
	}

	public static boolean getUserDataProfileDirty(String macAddress) {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_USER_DATA_PROFILE_DIRTY + macAddress);
	}

	public static void setUserDataProfileDirty(String macAddress, boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_USER_DATA_PROFILE_DIRTY + macAddress, bool);
	}

	public static boolean getUserDataGoalDirty(String macAddress) {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_USER_DATA_GOAL_DIRTY + macAddress);
	}

	public static void setUserDataGoalDirty(String macAddress, boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_USER_DATA_GOAL_DIRTY + macAddress, bool);
	}

	/**
	 * A single global flag that setCurrentUser raises; it is separate from the per-device profile
	 * flags above.
	 */
	public static boolean getAllUserProfileDirty() {
		return SimpleLocalStorage.getBoolean(sApplicationContext, FIXED_ALL_USER_DATA_DIRTY);
	}

	public static void setAllUserProfileDirty(boolean bool) {
		SimpleLocalStorage.putBoolean(sApplicationContext, FIXED_ALL_USER_DATA_DIRTY, bool);
	}

	/**
	 * The calibration value is stored as text per MAC, exactly as passed; this class does not
	 * parse or check it.
	 */
	public static void setDeviceLPCalibrationData(String macAddress, String time) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_LP_CALIBRATION_DATA + macAddress, time);
	}

	public static void setDeviceFIFOCalibrationData(String macAddress, String time) {
		SimpleLocalStorage.putString(sApplicationContext, FIXED_FIFO_CALIBRATION_DATA + macAddress, time);
	}

	public static String getDeviceLPCalibrationData(String macAddress) {
		return SimpleLocalStorage.getString(sApplicationContext, FIXED_LP_CALIBRATION_DATA + macAddress);
	}

	public static String getDeviceFIFOCalibrationData(String macAddress) {
		return SimpleLocalStorage.getString(sApplicationContext, FIXED_FIFO_CALIBRATION_DATA + macAddress);
	}

    /**
     * Per-MAC firmware check time.
     */
    public static long getFirmwareCheckTime(String macAddress) {
        return SimpleLocalStorage.getLong(sApplicationContext, FIXED_LAST_FIRMWARE_CHECK_TIME + macAddress);
    }

    public static void setFirmwareCheckTime(String macAddress, long value) {
        SimpleLocalStorage.putLong(sApplicationContext, FIXED_LAST_FIRMWARE_CHECK_TIME + macAddress, value);
    }
}
