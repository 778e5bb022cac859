package com.ralvinor.bleframework;

/**
 * Declares only constants for the Glance protocol on top of BluetoothLeService: response action
 * strings, private command codes and public error codes.
 */
public class GlanceProtocolService extends BluetoothLeService {

	// =====================================
	// Action event setting for device BLE command
	// =====================================
	// handles notify of responses from device
	public final static String GLANCE_BLE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE";
	/**
	 * Every action value below is distinct, so a receiver can tell responses apart by exact string
	 * equality. Public static final Strings are compile-time constants copied into callers, so a
	 * changed value only reaches other classes once they are recompiled.
	 */
	public final static String GLANCE_FW_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
	public final static String GLANCE_PROTOCOL_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
	public final static String GLANCE_GET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE";
	/**
	 * The value ends in GLANCE_GET_UNIT, not in the constant's name, so match on this constant
	 * rather than on a string rebuilt from the name.
	 */
	public final static String GLANCE_GET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_UNIT";
	public final static String GLANCE_GET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE";
	public final static String GLANCE_GET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
	public final static String GLANCE_GET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
	public final static String GLANCE_GET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
	public final static String GLANCE_GET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE";
	public final static String GLANCE_GET_DEBUG_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
	public final static String GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE";
	public final static String GLANCE_GET_PRORUN_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE";
	public final static String GLANCE_GET_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_GET_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
	/**
	 * There is no dot between the package prefix and the action name here, so a filter built as
	 * prefix + "." + name will not match this value.
	 */
	public final static String GLANCE_GET_SLEEP_LOGDATA_RESPONSE = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
	public final static String GLANCE_GET_PSTORAGE_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE";
	public final static String GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE";
	public final static String GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
	public final static String GLANCE_GET_BATTERY_LEVEL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE";
	public final static String GLANCE_GET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE";
	public final static String GLANCE_GET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
	public final static String GLANCE_GET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
	public final static String GLANCE_GET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
	public final static String GLANCE_GET_TXPOWER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE";
	public final static String GLANCE_GET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE";
	public final static String GLANCE_GET_EXACT_VOLTAGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE";
	public final static String GLANCE_CALIBRATE_FACE_N_RESPONSE = "com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE";
	public final static String GLANCE_FINISH_CALIBRATION_RESPONSE = "com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE";
	public final static String GLANCE_RESET_STATIONARY_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE";
	public final static String GLANCE_GET_STEP_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
	public final static String GLANCE_GET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE";
	public final static String GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE";
	public final static String GLANCE_FACTORY_RESET_RESPONSE = "com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE";
	public final static String GLANCE_SEND_DUMMY_CMD_RESPONSE = "com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE";
	public final static String GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
	public final static String GLANCE_GET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE";
	public final static String GLANCE_GET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE";
	public final static String GLANCE_GET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE";
	public final static String GLANCE_GET_FIRMWARE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
	public final static String GLANCE_GET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ALARM_RESPONSE";
	public final static String GLANCE_GET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE";
	public final static String GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE";
	public final static String GLANCE_GET_POSTURE_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE";
	/**
	 * The prefix here is com.ralvinor. alone, as it also is for the voltage log and sleep progress
	 * actions, so these values cannot be matched by a com.ralvinor.bleframework. prefix.
	 */
	public final static String GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_GET_CAN_READ_JEDEC_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE";
	public final static String GLANCE_DFU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE";
	/**
	 * Unlike its neighbours this is not named as a response; it marks a command whose send timed
	 * out.
	 */
	public final static String GLANCE_COMMAND_SEND_TIMEOUT = "com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT";
	public final static String GLANCE_GET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE";
	public final static String GLANCE_GET_SPI_WHOAMI_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
	public final static String GLANCE_GET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE";
	public final static String GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE";
	public final static String GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE";
	public final static String GLANCE_GET_NOR_FLASH_DATA_SIZE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
	public final static String GLANCE_GET_NOR_FLASH_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE";
	public final static String GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE";
	public final static String GLANCE_GET_MPU_Z_AXIS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE";
	public final static String GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	public final static String GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE";
	public final static String GLANCE_GET_VOLTAGE_LOG_RESPONSE = "com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE";
	public final static String GLANCE_GET_MPU_CONFIG_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE";
	public final static String GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE";
	public final static String GLANCE_GET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
	public final static String GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
	public final static String GLANCE_GET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
	public final static String GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_GET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOG_INTERVAL_RESPONSE";

	/**
	 * Command codes are private, so only this class can use them. Every value fits in one unsigned
	 * byte, from 0x0 to 0xFF. If one is cast to a Java byte, 0xFF becomes -1, so compare received
	 * bytes as (b & 0xFF).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PROTOCOL_VERSION = 0x0;
	private static final int GLANCE_APP_BLE_CMD_GET_VERSIONS = 0x1;
	private static final int GLANCE_APP_BLE_CMD_SHIPMENT_MODE = 0x4;
	private static final int GLANCE_APP_BLE_CMD_SET_POWER_MODE = 0x7;
	private static final int GLANCE_APP_BLE_CMD_GET_POWER_MODE = 0x8;
	private static final int GLANCE_APP_BLE_CMD_SET_CONNECTION_INTERVAL = 0x9;
	private static final int GLANCE_APP_BLE_CMD_SET_DATETIME = 0xF;
	private static final int GLANCE_APP_BLE_CMD_GET_LOG_DATA = 0x11;
	private static final int GLANCE_APP_BLE_CMD_GET_LP_CALIBRATION_DATA = 0x17;
	/**
	 * Codes are not kept in numeric order; check the whole list for a clash before adding a value.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA = 0x13;
	private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA = 0x15;
	private static final int GLANCE_APP_BLE_CMD_GET_POSTURE_LOG_DATA = 0x1A;
	private static final int GLANCE_APP_BLE_CMD_SET_APP_CONNECTION_FINISH = 0xC;
	private static final int GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY = 0x18;
	private static final int GLANCE_APP_BLE_CMD_RESET_COLD_BOOT_COUNT = 0x23;
	private static final int GLANCE_APP_BLE_CMD_SET_BROWNOUT = 0x25;
	private static final int GLANCE_APP_BLE_CMD_GET_TXPOWER = 0x28;
	private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_DATA = 0x27;
	private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO = 0x2A;
	private static final int GLANCE_APP_BLE_CMD_SET_BOOTUP_MODE = 0x20;
	private static final int GLANCE_APP_BLE_CMD_SET_CALIBRATION = 0x2B;
	private static final int GLANCE_APP_BLE_CMD_SET_AUTOWALK = 0x21;
	private static final int GLANCE_APP_BLE_CMD_SET_AGE = 0x32;
	private static final int GLANCE_APP_BLE_CMD_SET_GENDER = 0x30;
	private static final int GLANCE_APP_BLE_CMD_SET_ALARM = 0x42;
	private static final int GLANCE_APP_BLE_CMD_SET_OLED_BRIGHTNESS = 0x3C;
	private static final int GLANCE_APP_BLE_CMD_GET_WEIGHT = 0x35;
	/**
	 * 0xFF is shared by GET_LOG_INTERVAL, SET_LOG_INTERVAL, SET_CLUB_HEAD_SPEED, SET_DEVICENAME
	 * and GET_VOLTAGE_LOG. These commands cannot be told apart by code, and two of them in one
	 * switch on the code would be a duplicate case label that does not compile.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_LOG_INTERVAL = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_SET_LOG_INTERVAL = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_GET_HEIGHT = 0x37;
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_MODE = 0x2E;
	/**
	 * Here GET is 0x2E and SET is one above it at 0x2F. Most other pairs run the other way, for
	 * example step goal with SET 0x3E and GET 0x3F, so never derive one code of a pair from the
	 * other.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_MPU_MODE = 0x2F;
	private static final int GLANCE_APP_BLE_CMD_GET_STEP_GOAL = 0x3F;
	/**
	 * Step goal SET 0x3E and GET 0x3F follow the usual pattern of SET plus one, as do weight
	 * 0x34/0x35, height 0x36/0x37 and unit 0x3A/0x3B.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_STEP_GOAL = 0x3E;
	private static final int GLANCE_APP_BLE_CMD_SET_WEIGHT = 0x34;
	private static final int GLANCE_APP_BLE_CMD_SET_HEIGHT = 0x36;
	private static final int GLANCE_APP_BLE_CMD_GET_UNIT_OF_MEASURE = 0x3B;
	private static final int GLANCE_APP_BLE_CMD_SET_UNIT_OF_MEASURE = 0x3A;
	private static final int GLANCE_APP_BLE_CMD_SET_GOAL_CALORIES = 0x40;
	private static final int GLANCE_APP_BLE_CMD_SET_12H_24H_FORMAT = 0x38;
	private static final int GLANCE_APP_BLE_CMD_GET_OLED_BRIGHTNESS = 0x3D;
	private static final int GLANCE_APP_BLE_CMD_GET_STEP_COUNT = 0x29;
	private static final int GLANCE_APP_BLE_CMD_SET_MAIN_GOAL = 0x4A;
	private static final int GLANCE_APP_BLE_CMD_GET_MAIN_GOAL = 0x4B;
	private static final int GLANCE_APP_BLE_CMD_SET_ACTIVITY_GOAL = 0x48;
	private static final int GLANCE_APP_BLE_CMD_SET_CLUB_HEAD_SPEED = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_SET_DEVICENAME = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_SET_HAND_ARISE = 0x44;
	private static final int GLANCE_APP_BLE_CMD_GET_SPI_WHOAMI = 0x50;
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_TIMESTAMP = 0x57;
	private static final int GLANCE_APP_BLE_CMD_GET_SUPPORTED_STREAM_MODE = 0x53;
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_DATA_SIZE = 0x51;
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_DATA = 0x52;
	private static final int GLANCE_APP_BLE_CMD_SET_PRORUN_AUTO_DETECT_ON = 0x46;
	private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_AUTO_DETECT_ON = 0x47;
	private static final int GLANCE_APP_BLE_CMD_SET_POSTURE_MOUNT_MODE = 0x58;
	private static final int GLANCE_APP_BLE_CMD_GET_POSTURE_MOUNT_MODE = 0x59;
	private static final int GLANCE_APP_BLE_CMD_GET_VOLTAGE_LOG = 0xFF;
	/**
	 * The user data commands run SET then GET in order from 0x60 to 0x65: alarm 0x60/0x61, profile
	 * 0x62/0x63 and goal 0x64/0x65.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM = 0x60;
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM = 0x61;
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE = 0x62;
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE = 0x63;
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL = 0x64;
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL = 0x65;
	private static final int GLANCE_APP_BLE_CMD_RESET_STATIONARY_COUNT = 0x55;
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_CONFIG = 0x54;
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_Z_AXIS = 0x5B;

	/**
	 * 0 means success. The error codes run without gaps from 0 to 13. They are public compile-time
	 * constants, so callers hold copies of these numbers; renumbering breaks any caller that has
	 * not been recompiled.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NONE = 0;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_GENERAL = 1;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE = 2;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS = 3;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_TIMEOUT = 4;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS = 5;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NULL_POINTER_EXCEPTION = 6;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL = 7;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_NOT_IMPLEMENTED_YET = 8;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL = 9;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP = 10;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING = 11;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED = 12;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED = 13;

}
