/*
 * Holds app-wide switches and defaults: debug and feature flags, connection, battery and sync
 * intervals, default goals, profile and alarm values, unit conversion factors and fixed device
 * address strings. Every member is static final, and GLANCE_DIR is the only one computed, once,
 * when the class initializes. Primitive and string-literal constants are copied into the classes
 * that read them when those classes compile, so changing one here needs those classes recompiled.
 */
package com.ralvinor.glance.util;

import android.os.Environment;

public class Setting {

	/**
	 * Because these boolean flags are compile-time constants, code guarded by a flag that is false
	 * can be removed when the reading class is compiled.
	 */
	public final static boolean IS_DEBUG = false; // use for display debug info
	public final static boolean IS_USE_CON_SLEEP_QUERY = true;
	public final static boolean IS_DEBUG_FIRST_JAN = false;
	public final static boolean IS_FABRIC_ON = true;
	public final static java.lang.String FW_INFO_FILE = "fwinfo_v2.json";
	public final static boolean IS_MINUS_8_HRS = false;
	public static final boolean IS_AVOID_EXTREME_DATA = false;
	public static final long OUT_OF_SYNC_DEFINITION = 1435622400000L;
	public static final boolean IS_MERGE_DUPLICATE_DATA_FROM_OLD_TIME = false;
	public static final boolean IS_IMPORT_OVERRIDE_SAM = false;
	public static final int LOW_BATTERY = 32;
	public static final boolean IS_INPUT_NOT_SAM = true;
	
	// Debug
	public static final String DEBUG_USER = "Glance";
	public static final int DEBUG_USER_ID = 0;

	public static final boolean DEBUG_IS_NOT_QUERY = false;
	public static final boolean DEBUG_IS_SHOW_SCAN_LIST_IN_PAIR_PAGE = false;
	public static final boolean TODAY_USE_RSC = true;
	public static final boolean DEBUG_IS_SHOW_DEV = false;
	public static final boolean DEBUG_IS_SHOW_HIS_DAY = false;

	// Backgroundry Connect
	public static final long CONNECT_TIMEOUT = 60000L;
	/**
	 * The request timeout (30000) is a quarter of the request period (120000), so with both
	 * counted in the same unit a request times out well before the next one is due.
	 */
	public static final long BATTERY_REQUEST_PERIOD = 120000L;
	public static final long BATTERY_REQUEST_TIMEOUT = 30000L;
	public static final boolean IS_CONNECT_FIXED_MAC_ADDRESS = false;
	public static final boolean DEBUG_SHOW_STATUS_BAR = false;
	public static final boolean IS_AUTO_SYNC_IN_PAIR_FRAGMENT = true;
	/**
	 * The automatic minimum sync gap is ten times the manual one (600000 against 60000).
	 */
	public static final long SHORTEST_SYNC_TIME = 600000L;
	public static final long SHORTEST_MANUAL_SYNC_TIME = 60000L;
	public static final boolean IS_ALLOW_CONTINUE_SLEEP_SYNC_AT_BACKGROUND = false;
	/**
	 * Not a compile-time constant: built once at class load by appending a subdirectory name to
	 * the external storage directory's path, so later changes to that directory are not picked up.
	 */
	public static final String GLANCE_DIR = Environment.getExternalStorageDirectory() + "/Glance";
	
	public static final boolean DEBUG_BYPASS_CURRENT_HOUR_TEST = false;
	public static final boolean DEBUG_HARDCODE_SLEEP_DATA 	= false;
	
	
	//notification
	public static final boolean IS_NOTIFICATION = false;
	public static final boolean NO_IMAGE = false;
	//timer
	public static final int DEFAULT_SLEEP_START = 22 * 60;
	public static final int DEFAULT_SLEEP_END = 8 * 60;
	
	public static final boolean DEFAULT_12H = false; //24h = false
	public static final boolean DEFAULT_UNIT = true; //metric = true

	public static final int DEFAULT_STEP_GOAL = 8000; // default step goal
	public static final int DEFAULT_SLEEP_GOAL = 8 * 60; // default sleep goal in minute
	public static final int DEFAULT_RUN_DURATION_GOAL = 30; // default run duration goal in minute
	public static final int DEFAULT_RUN_DISTANCE_GOAL = 5000; // default run distance goal in meter
	public static final int DEFAULT_WALK_DURATION_GOAL = 30; // default walk duration goal in minute
	public static final int DEFAULT_WALK_DISTANCE_GOAL = 3000; // default walk distance goal in meter
	
	public static final int DEFAULT_MAIN_GOAL = 0; // default main goal
	public static final int DEFAULT_GOAL = 2200; // default goal using in profile
	public final static String DEFAULT_EMAIL	= "user@app.example";
	public final static String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";
	public final static String DEFAULT_BIRTH = "JANUARY 01 1991";
	public final static int DEFAULT_HEIGHT = 18000;
	public final static int DEFAULT_WEIGHT = 7500;
	public final static int DEFAULT_AGE = 25;
	public final static String DEFAULT_LOCATION = "Hong Kong";
	public final static String DEFAULT_GENDER = "M";
	public final static boolean DEFAULT_WRIST_ARISE = true;
	public final static boolean DEFAULT_PRORUN_AUTO_DETECT = true;
	public final static boolean SHOW_DEBUG_MOTIONSTATE = false;
	public final static boolean SKIP_UNRELATED_MAC = false;
	/**
	 * The four default alarms differ only in their last element, 0 to 3; final fixes only the
	 * array reference, so the elements themselves remain writable.
	 */
	public final static int[] DEFAULT_ALARM1 = {0, 0, 0, 0, 0};
	public final static int[] DEFAULT_ALARM2 = {0, 0, 0, 0, 1};
	public final static int[] DEFAULT_ALARM3 = {0, 0, 0, 0, 2};
	public final static int[] DEFAULT_ALARM4 = {0, 0, 0, 0, 3};

	/**
	 * Each pair is close to reciprocal, e.g. 0.453592 * 2.20462262 ≈ 1.0000; FT_TO_CM equals 12 *
	 * INCHES_TO_CM = 30.48, and FEET_TO_METER is that divided by 100.
	 */
	public final static double LBS_TO_KG = 0.453592;
	public final static double KG_TO_LBS = 2.20462262;
	public final static double INCHES_TO_CM = 2.54;
	public final static double CM_TO_INCHES = 0.393700787;
	public final static double FEET_TO_METER = 0.3048;
	public final static double MILES_TO_KM = 1.609344;
	public final static double METER_TO_MILES = 0.000621371192;
	public final static double FT_TO_CM = 30.48;
	public final static double CM_TO_FT = 0.032808399;

	public static final String TARGET_MAC			= "00:00:5E:00:53:01";
	public static final String REPLACE_MAC			= "00:00:5E:00:53:02";
	public static final boolean REPLACE_TARGET_MAC	= false;
	public static final String DEBUG_MAC			= "00:00:5E:00:53:03";
	public static final String HARDCODE_MAC						= "00:00:5E:00:53:04";
}
