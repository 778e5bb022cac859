package com.ralvinor.bleframework;

/**
 * Extends BluetoothLeService with the Glance command codes and the intent action and extra keys.
 * Every key is a distinct string under the package prefix, except the two shared pairs noted
 * below.
 */
public class GlanceProtocolService extends BluetoothLeService {

    protected static final int BASE_YEAR = 2016;

    /**
     * The string omits the ACTION_ part that the other actions carry. Register receivers with this
     * constant, not a retyped string.
     */
    public final static String ACTION_GLANCE_CONNECT_COMPLETE = "com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE";
    public final static String ACTION_GLANCE_SERVICE_NOT_MATCHED = "com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED";
    public final static String ACTION_GLANCE_MOTION_STREAM = "com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM";
    public final static String ACTION_GLANCE_RSC_DATA2 = "com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2";

    public final static String EXTRA_GLANCE_NAME = "com.ralvinor.bleframework.EXTRA_GLANCE_NAME";
    public final static String EXTRA_PROTOCOL_VER = "com.ralvinor.bleframework.EXTRA_PROTOCOL_VER";
    public final static String EXTRA_FW_VER = "com.ralvinor.bleframework.EXTRA_FW_VER";
    public final static String EXTRA_BLE_ID = "com.ralvinor.bleframework.EXTRA_BLE_ID";
    public final static String EXTRA_BATTERY_LEVEL = "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL";

    // App BLE command codes
    private final static int GLANCE_APP_BLE_CMD_CALIBRATE_FACE_N = 0x05;
    /**
     * Codes are not in numeric order, so check the whole list for a clash before adding one.
     */
    private final static int GLANCE_APP_BLE_CMD_FINISH_CALIBRATION = 0x06;
    private final static int GLANCE_APP_BLE_CMD_FACTORY_RESET = 0x03;
    private final static int GLANCE_APP_BLE_CMD_GET_FIRMWARE_ID = 0x02;
    private final static int GLANCE_APP_BLE_CMD_DFU_MODE = 0x0D;
    private final static int GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL = 0x0E;
    private final static int GLANCE_APP_BLE_CMD_ACK_LOG_DATA = 0x12;
    private final static int GLANCE_APP_BLE_CMD_GET_DATETIME = 0x10;
    private final static int GLANCE_APP_BLE_CMD_ACK_SLEEP_LOG_DATA = 0x14;
    private final static int GLANCE_APP_BLE_CMD_ACK_PRORUN_LOG_DATA = 0x16;
    private final static int GLANCE_APP_BLE_CMD_GET_CONNECTION_INTERVAL = 0x0A;
    private final static int GLANCE_APP_BLE_CMD_GET_GENDER = 0x31;
    /**
     * 0xFF is also the value of GLANCE_APP_BLE_CMD_GET_DEVICENAME. The two can never both be case
     * labels in one switch, and comparing codes alone cannot tell them apart. Held as int 255, it
     * reads as -1 once cast to byte, so compare a received byte only after masking it with 0xFF.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_DEVICE_MAC_ADDRESS = 0xFF;
    private final static int GLANCE_APP_BLE_CMD_GET_DEVICENAME = 0xFF;
    private final static int GLANCE_APP_BLE_CMD_GET_AGE = 0x33;
    private final static int GLANCE_APP_BLE_CMD_GET_12H_24H_FORMAT = 0x39;
    private final static int GLANCE_APP_BLE_CMD_GET_AUTOWALK = 0x22;
    private final static int GLANCE_APP_BLE_CMD_GET_COLD_BOOT_COUNT = 0x24;
    private final static int GLANCE_APP_BLE_CMD_GET_BROWNOUT = 0x26;
    private final static int GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA = 0x2C;
    private final static int GLANCE_APP_BLE_CMD_CLEAR_DEBUG_LOG_DATA = 0x2D;
    private final static int GLANCE_APP_BLE_CMD_GET_FIFO_CALIBRATION_DATA = 0x19;
    private final static int GLANCE_APP_BLE_CMD_GET_GOAL_CALORIES = 0x41;

    private final static int GLANCE_APP_BLE_CMD_GET_HAND_ARISE = 0x45;
    private final static int GLANCE_APP_BLE_CMD_GET_ALARM = 0x43;
    private final static int GLANCE_APP_BLE_CMD_GET_ACTIVITY_GOAL = 0x49;
    private final static int GLANCE_APP_BLE_CMD_ACK_POSTURE_LOG_DATA = 0x1B;
    private final static int GLANCE_APP_BLE_CMD_GET_EXACT_VOLTAGE = 0x5A;
    private final static int GLANCE_APP_BLE_CMD_GET_CAN_READ_JEDEC = 0x5C;

    public static final String EXTRA_LOG_INTERVAL = "com.ralvinor.bleframework.EXTRA_LOG_INTERVAL";
    public final static String EXTRA_FIFO_CALIBRATION_DATA = "com.ralvinor.bleframework.EXTRA_FIFO_CALIBRATION_DATA";
    public static final String EXTRA_LP_CALIBRATION_DATA = "com.ralvinor.bleframework.EXTRA_LP_CALIBRATION_DATA";
    public final static String EXTRA_UNIT = "com.ralvinor.bleframework.EXTRA_UNIT";
    public final static String EXTRA_CALIBRATE_FACE_N = "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N";
    public final static String EXTRA_BROUNOUT = "com.ralvinor.bleframework.EXTRA_BROUNOUT";
    public final static String EXTRA_ACTIVITY_GOAL = "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL";
    public final static String EXTRA_HAND_ARISE = "com.ralvinor.bleframework.EXTRA_HAND_ARISE";
    public final static String EXTRA_AUTOWALK = "com.ralvinor.bleframework.EXTRA_AUTOWALK";
    public final static String EXTRA_GENDER = "com.ralvinor.bleframework.EXTRA_GENDER";
    public final static String EXTRA_TXPOWER = "com.ralvinor.bleframework.EXTRA_TXPOWER";
    public final static String EXTRA_AGE = "com.ralvinor.bleframework.EXTRA_AGE";
    /**
     * EXTRA_PSTORAGE_LOG_INFO uses this same key. An intent or bundle carrying both keeps only the
     * value put last.
     */
    public final static String EXTRA_HEIGHT = "com.ralvinor.bleframework.EXTRA_HEIGHT";
    public final static String EXTRA_WEIGHT = "com.ralvinor.bleframework.EXTRA_WEIGHT";
    public final static String EXTRA_FINISH_CALIBRATION = "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION";
    public final static String EXTRA_CONNECTION_INTERVAL = "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL";
    public final static String EXTRA_RSC_DATA2 = "com.ralvinor.bleframework.EXTRA_RSC_DATA2";
    public final static String EXTRA_DATETIME = "com.ralvinor.bleframework.EXTRA_DATETIME";
    /**
     * EXTRA_LOG_PROGRESS_DATA uses this same key. Log data and progress put on one intent
     * overwrite each other.
     */
    public final static String EXTRA_LOG_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";
    // Shares its key with EXTRA_LOG_DATA
    public final static String EXTRA_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";
    public final static String EXTRA_POWER_MODE = "com.ralvinor.bleframework.EXTRA_POWER_MODE";
    // Shares its key with EXTRA_HEIGHT
    public static final String EXTRA_PSTORAGE_LOG_INFO = "com.ralvinor.bleframework.EXTRA_HEIGHT";
    /**
     * This flag and ENABLE_SAVE_LOG_DATA are compile-time constants. Changing what they guard
     * takes a rebuild; nothing can toggle them at run time.
     */
    private final static boolean ENABLE_GET_PSTORAGE_LOG_INFO = false;
    private final static boolean ENABLE_SAVE_LOG_DATA = false;
    private final static double CYCLING_STRIDE_LENGTH = 0.7;
    public final static String EXTRA_PSTORAGE_DATA = "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA";
    public final static String EXTRA_FACTORY_RESET_RESULT = "com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT";
    public final static String EXTRA_SET_UNIT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT";
    public final static String EXTRA_SET_HEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT";
    public final static String EXTRA_SET_BROWNOUT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT";
    public final static String EXTRA_SET_ACTIVITY_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT";
    public final static String EXTRA_SET_HAND_ARISE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT";
    public final static String EXTRA_SET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ALARM_RESULT";
    public final static String EXTRA_SET_AUTOWALK_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT";
    public final static String EXTRA_SET_GENDER_RESULT = "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT";
    public final static String EXTRA_SET_AGE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT";
    public final static String EXTRA_SET_WEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT";
    public final static String EXTRA_SET_CONNECTION_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT";
    public final static String EXTRA_SET_DATETIME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT";
    /**
     * The key string ends in DEVICE_NAM_RESULT, which differs from the constant's name. Receivers
     * must look it up through this constant.
     */
    public final static String EXTRA_SET_DEVICE_NAME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT";
    public final static String EXTRA_SET_LOG_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT";
    public final static String EXTRA_GET_ACK_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT";
    public final static String EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT";
    public final static String EXTRA_SET_POWER_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT";
    public final static String EXTRA_SHIPMENT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT";
    public final static String EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT";
    public final static String EXTRA_VOLTAGE_LOG_DATA = "com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA";
    public final static String EXTRA_SET_CLUB_HEAD_SPEED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT";
    public final static String EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT";
    /**
     * The key uses a GLANCE_ prefix instead of EXTRA_, as EXTRA_GET_NOR_FLASH_DATA_SIZE does.
     */
    public final static String EXTRA_GET_POSTURE_LOG_DATA_RESULT = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESULT";
    public final static String EXTRA_POSTURE_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_POSTURE_LOG_PROGRESS_DATA";
    public final static String EXTRA_GET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT";
    public final static String EXTRA_RESET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT";
    public final static String EXTRA_RESET_STATIONARY_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_RESET_STATIONARY_COUNT_RESULT";
    public final static String EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT";
    public final static String EXTRA_DEBUG_LOG_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA";
    public final static String EXTRA_DEBUG_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA";
    public final static String EXTRA_STEP_COUNT = "com.ralvinor.bleframework.EXTRA_STEP_COUNT";
    public final static String EXTRA_PRORUN_LOG_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA";
    public final static String EXTRA_PRORUN_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA";
    public final static String EXTRA_SLEEP_LOG_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA";
    public final static String EXTRA_SLEEP_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA";
    public final static String EXTRA_GET_RESULT = "com.ralvinor.bleframework.EXTRA_GET_RESULT";

    public final static String EXTRA_SET_POSTURE_MOUNT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_POSTURE_MOUNT_MODE_RESULT";

    public final static String EXTRA_GET_POSTURE_MOUNT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_POSTURE_MOUNT_MODE_RESULT";
    public final static String EXTRA_GET_PROTOCOL_VERSION = "com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION";
    /**
     * The key string has a doubled underscore before RESULT, unlike its SET_ counterpart.
     */
    public final static String EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT";
    public final static String EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT";
    public final static String EXTRA_GET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ALARM_RESULT";
    public final static String EXTRA_GET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT";
    public final static String EXTRA_SET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT";
    public final static String EXTRA_GET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT";
    public final static String EXTRA_SET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT";
    public final static String EXTRA_GET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT";
    public final static String EXTRA_SET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT";
    public final static String EXTRA_SET_MAIN_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT";
    public final static String EXTRA_MAIN_GOAL = "com.ralvinor.bleframework.EXTRA_MAIN_GOAL";
    public final static String EXTRA_STEP_GOAL = "com.ralvinor.bleframework.EXTRA_STEP_GOAL";
    public final static String EXTRA_SET_STEP_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT";
    public final static String EXTRA_CALORIES = "com.ralvinor.bleframework.EXTRA_CALORIES";
    public final static String EXTRA_SET_CALORIES_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT";
    public final static String EXTRA_GET_MPU_CONFIG_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_CONFIG_RESULT";
    public final static String EXTRA_GET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT";
    public final static String EXTRA_SET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT";
    public final static String EXTRA_GET_MPU_Z_AXIS_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_Z_AXIS_RESULT";
    public final static String EXTRA_GET_SPI_WHOAMI_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT";
    public final static String EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT";
    public final static String EXTRA_GET_CAN_READ_JEDEC_RESULT = "com.ralvinor.bleframework.EXTRA_GET_CAN_READ_JEDEC_RESULT";
    public final static String EXTRA_GET_EXACT_VOLTAGE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_EXACT_VOLTAGE_RESULT";
    public final static String EXTRA_SET_ISCALED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT";
    /**
     * The key string omits SET_, unlike the constant's name.
     */
    public final static String EXTRA_SET_SECONDARY_DISPLAY_RESULT = "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT";
    public final static String EXTRA_GET_TIME_FORMAT = "com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT";
    public final static String EXTRA_SET_TIME_FORMAT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT";

    public final static String EXTRA_GET_FIRMWARE_ID_RESULT = "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT";
    public final static String EXTRA_DFU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT";
    public final static String EXTRA_SET_APP_CONNECTION_FINISH_RESULT = "com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT";
    public final static String EXTRA_GET_NOR_FLASH_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_NOR_FLASH_DATA_RESULT";
    public final static String EXTRA_GET_NOR_FLASH_DATA_SIZE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
    public final static String EXTRA_GET_SCREEN_BRIGHTNESS = "com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS";
    public final static String EXTRA_SET_SCREEN_BRIGHTNESS_RESULT = "com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT";
    public final static String EXTRA_MOTION_STREAM_TYPE = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_TYPE";
    public final static String EXTRA_MOTION_STREAM_DATA = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_DATA";

    public final static String EXTRA_GET_MAC_ADDR = "com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR";
    public final static String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";

    public final static String EXTRA_GET_BUTTON_STATE = "com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE";
    /**
     * Selects bits 4 to 6, so a masked value is always a multiple of 16 between 0 and 0x70. For
     * example, 0x35 & 0x70 = 0x30. The result equals BUTTON_PRESSED only after shifting it right
     * by 4. This mask shares no bits with BOOT_MODE_MASK.
     */
    public final static int BUTTON_MASK = 0x70;
    public final static int BUTTON_NORMAL = 0;
    public final static int BUTTON_PRESSED = 1;
    /**
     * A masked button value never exceeds 0x70, so 0xFF cannot be confused with a real state.
     */
    public final static int BUTTON_UNKNOWN = 0xFF;

    public final static String EXTRA_GET_BOOT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT";
    public final static String EXTRA_SET_BOOTUP_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT";
    /**
     * Selects only the top bit, so a masked value is either 0 or 0x80. It equals BOOT_MODE_TEST
     * only after shifting it right by 7. For example, (0xC2 & 0x80) >> 7 = 1.
     */
    public final static int BOOT_MODE_MASK = 0x80;
    public final static int BOOT_MODE_NORMAL = 0;
    public final static int BOOT_MODE_TEST = 1;
    /**
     * Masked boot values are only 0 or 0x80, so 0xFF never collides with a real mode.
     */
    public final static int BOOT_MODE_UNKNOWN = 0xFF;
}
