/*
 * Runs as a bound Android service on top of BluetoothLeService and handles one family of BLE
 * peripherals. The flow has four parts. It screens scan results by name pattern, advertised UUIDs
 * and manufacturer data, and checks discovered GATT services against a fixed list. It writes
 * one-byte-opcode command packets to a UART write characteristic. It turns notifications from the
 * TX, RSC2 and motion-stream characteristics into LocalBroadcastManager intents. writeUARTData
 * sends a packet only when the device's GlanceDevice reports it ready, and otherwise returns 3;
 * most reply broadcasts call receivedUartSentResponse to release the device. MyHandler checks for
 * response timeouts once a second, re-requests missing log packets within retry limits, and delays
 * disconnect handling. The protocol version comes from manufacturer data during a scan and is
 * copied into mGlanceDeviceList on connect; most command methods refuse with 13 when that version
 * is above 1.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {

    /**
     * Holds 2016, the same year that setDateTime subtracts as a literal before sending and that
     * the dated ackGetLogData adds back to check leap years. Year 2020 therefore goes on the wire
     * as 4.
     */
    protected static final int BASE_YEAR = 2016;

    /**
     * Sent from onMatchServicesDiscovered through broadcastUpdate with an identical string
     * literal, once every service in mNormalServiceUUIDs has been found with all its
     * characteristics from mNormalCharUUIDs. Receivers compare against this constant, so the
     * literal and this value must stay equal.
     */
    public final static String ACTION_GLANCE_CONNECT_COMPLETE = "com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE";
    /**
     * Sent by onMatchServicesDiscovered in place of the connect-complete action as soon as one
     * required service, or one of its required characteristics, is missing from the discovered
     * GATT server.
     */
    public final static String ACTION_GLANCE_SERVICE_NOT_MATCHED = "com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED";
    /**
     * Action for each notification from the motion stream characteristic.
     * broadcastMotionStreamData adds EXTRA_MOTION_STREAM_TYPE and EXTRA_MOTION_STREAM_DATA only
     * when the notification carried bytes.
     */
    public final static String ACTION_GLANCE_MOTION_STREAM = "com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM";
    /**
     * Action for each decoded RSC2 measurement notification. The RSCData2 object travels under
     * EXTRA_RSC_DATA2 together with the device name and address.
     */
    public final static String ACTION_GLANCE_RSC_DATA2 = "com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2";

    /**
     * Key for the GlanceStatus.DeviceName object in broadcastGetDeviceName. The Bluetooth name of
     * the sender is carried separately on every broadcast under the EXTRA_DEVICE_NAME literal.
     */
    public final static String EXTRA_GLANCE_NAME = "com.ralvinor.bleframework.EXTRA_GLANCE_NAME";
    /**
     * Key for the int version in the GLANCE_PROTOCOL_VER_RESPONSE broadcast. The value is the one
     * parsed from the reply even when parsing failed, while the version stored for the device
     * falls back to 1 in that case.
     */
    public final static String EXTRA_PROTOCOL_VER = "com.ralvinor.bleframework.EXTRA_PROTOCOL_VER";
    /**
     * Key for the GlanceStatus.FirmwareVersion object that parseUartData builds from a reply whose
     * first byte is 1.
     */
    public final static String EXTRA_FW_VER = "com.ralvinor.bleframework.EXTRA_FW_VER";
    /**
     * Key for the GlanceStatus.BLEID object built from a reply whose first byte is 0xFF.
     */
    public final static String EXTRA_BLE_ID = "com.ralvinor.bleframework.EXTRA_BLE_ID";
    /**
     * Key for the GlanceStatus.BatteryResult of packet 14. parseUartData passes this value to
     * broadcastGetBatteryLevel as a string literal rather than through the constant.
     */
    public final static String EXTRA_BATTERY_LEVEL = "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL";

    // App BLE command codes
    private final static int GLANCE_APP_BLE_CMD_CALIBRATE_FACE_N = 0x05;
    /**
     * Each opcode here is the first byte a command method writes and the first byte parseUartData
     * switches on; executeFinishCalibration writes 0x06, and the reply starting with 6 goes to
     * parseReplyFinishCalibration. Most command methods write the number as a decimal or hex
     * literal instead of naming the constant, so a changed code has to be changed in both places.
     */
    private final static int GLANCE_APP_BLE_CMD_FINISH_CALIBRATION = 0x06;
    /**
     * executeFactoryReset writes 3, and the reply that starts with 3 is reported through
     * broadcastFactoryReset under EXTRA_FACTORY_RESET_RESULT.
     */
    private final static int GLANCE_APP_BLE_CMD_FACTORY_RESET = 0x03;
    /**
     * getFirmwareId writes 2; the reply becomes a ByteArrayResult broadcast under
     * EXTRA_GET_FIRMWARE_ID_RESULT.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_FIRMWARE_ID = 0x02;
    /**
     * executeDFUMode writes 13 (0x0D) with a zero response timeout, so writeUARTData releases the
     * device immediately instead of waiting for this reply.
     */
    private final static int GLANCE_APP_BLE_CMD_DFU_MODE = 0x0D;
    /**
     * readBatteryLevel writes 14 (0x0E); the reply is parsed into a BatteryResult.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL = 0x0E;
    /**
     * Both ackGetLogData overloads start their packet with 0x12. One follows it with the four
     * stored acknowledgement bytes, the other with a date whose year is an offset from 2016.
     */
    private final static int GLANCE_APP_BLE_CMD_ACK_LOG_DATA = 0x12;
    /**
     * getDateTime writes 16 (0x10), and the reply is parsed into a GlanceStatus.DateTime.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_DATETIME = 0x10;
    /**
     * ackGetSleepLogData writes 0x14 with the stored sleep stamp. A reply of ERROR_NONE clears
     * that stamp before the broadcast.
     */
    private final static int GLANCE_APP_BLE_CMD_ACK_SLEEP_LOG_DATA = 0x14;
    /**
     * ackGetProRunLogData writes 22 (0x16), then the four stamp bytes, then four zero bytes.
     */
    private final static int GLANCE_APP_BLE_CMD_ACK_PRORUN_LOG_DATA = 0x16;
    /**
     * getConnectionInterval writes 0x0A; the reply goes out as an int under
     * EXTRA_CONNECTION_INTERVAL.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_CONNECTION_INTERVAL = 0x0A;
    /**
     * getGender writes 49 (0x31); setGender uses 48 with 0 or 1.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_GENDER = 0x31;
    /**
     * 0xFF is shared by several names in this block and below. A reply whose first byte is 0xFF
     * reads as -1 in a Java byte, and parseUartData hands every such reply to its first -1 branch,
     * the BLE ID parser.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_DEVICE_MAC_ADDRESS = 0xFF;
    /**
     * setDeviceName and getDeviceName return 13 without writing anything, so this code does not
     * reach the device from this class.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_DEVICENAME = 0xFF;
    /**
     * getAge writes 51 (0x33); setAge writes 50 and accepts ages 5 to 99.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_AGE = 0x33;
    /**
     * getTimeFormat writes 57 (0x39). setTimeFormat writes 56 followed by 1 for the 24-hour clock
     * and 0 for the 12-hour clock.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_12H_24H_FORMAT = 0x39;
    /**
     * getAutoWalk writes 0x22; setAutoWalk writes 0x21 followed by 0 or 1.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_AUTOWALK = 0x22;
    /**
     * getColdBootCount writes 0x24 and resetColdBootCount writes 0x23; both replies are broadcast
     * through the generic helpers.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_COLD_BOOT_COUNT = 0x24;
    /**
     * getBrownOut writes 0x26; setBrownOut writes 0x25 followed by 0 or 1.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_BROWNOUT = 0x26;
    /**
     * getDebugLogData writes 44 (0x2C) with a two-byte start index of zero. Later pages are
     * requested by getDebugLOGDataInternal, which is the one method that names this constant.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA = 0x2C;
    /**
     * clearDebugLOGData writes 45 (0x2D) as a one-byte packet.
     */
    private final static int GLANCE_APP_BLE_CMD_CLEAR_DEBUG_LOG_DATA = 0x2D;
    /**
     * getFIFOCalibrationData writes 0x19; the reply carries a CalibrationData under
     * EXTRA_FIFO_CALIBRATION_DATA.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_FIFO_CALIBRATION_DATA = 0x19;
    /**
     * getGoalByCalories writes 65 (0x41); setGoalByCalories writes 64 followed by a little-endian
     * 16-bit value.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_GOAL_CALORIES = 0x41;

    /**
     * getHandArise writes 69 (0x45); setHandArise writes 68 followed by 0 or 1.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_HAND_ARISE = 0x45;
    /**
     * getAlarm writes 0x43 followed by an alarm index byte that is not range-checked.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_ALARM = 0x43;
    /**
     * getActivityGoal writes 73 (0x49) followed by a type byte. The reply is an int array under
     * EXTRA_ACTIVITY_GOAL.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_ACTIVITY_GOAL = 0x49;
    /**
     * ackGetPostureLogData writes 27 (0x1B), the four posture stamp bytes and twelve zero bytes,
     * 17 bytes in total.
     */
    private final static int GLANCE_APP_BLE_CMD_ACK_POSTURE_LOG_DATA = 0x1B;
    /**
     * getExactVoltage writes 90 (0x5A) in a two-byte packet whose second byte stays zero.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_EXACT_VOLTAGE = 0x5A;
    /**
     * getCanReadJedec writes 92 (0x5C), also in a two-byte packet ending in zero.
     */
    private final static int GLANCE_APP_BLE_CMD_GET_CAN_READ_JEDEC = 0x5C;

    /**
     * Key for an int log interval. The log interval opcodes below are both 0xFF.
     */
    public static final String EXTRA_LOG_INTERVAL = "com.ralvinor.bleframework.EXTRA_LOG_INTERVAL";
    /**
     * Key for the CalibrationData parsed from packet 25 (0x19).
     */
    public final static String EXTRA_FIFO_CALIBRATION_DATA = "com.ralvinor.bleframework.EXTRA_FIFO_CALIBRATION_DATA";
    /**
     * Key for the CalibrationData parsed from packet 23 (0x17), requested by getLPCalibrationData.
     */
    public static final String EXTRA_LP_CALIBRATION_DATA = "com.ralvinor.bleframework.EXTRA_LP_CALIBRATION_DATA";
    /**
     * Key for the GlanceStatus.UnitOfMeasure parsed from packet 59. setUnitOfMeasure accepts only
     * 0 and 1.
     */
    public final static String EXTRA_UNIT = "com.ralvinor.bleframework.EXTRA_UNIT";
    /**
     * Key for the CalibrationFaceResult parsed from packet 5, the reply to executeCalibrateFaceN.
     */
    public final static String EXTRA_CALIBRATE_FACE_N = "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N";
    /**
     * Key for the int brown-out value of packet 38. Receivers must use this exact spelling of the
     * value.
     */
    public final static String EXTRA_BROUNOUT = "com.ralvinor.bleframework.EXTRA_BROUNOUT";
    /**
     * Key for the int array of the activity goal reply, packet 73.
     */
    public final static String EXTRA_ACTIVITY_GOAL = "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL";
    /**
     * Key for the int hand-arise value of packet 69.
     */
    public final static String EXTRA_HAND_ARISE = "com.ralvinor.bleframework.EXTRA_HAND_ARISE";
    /**
     * Key for the int auto-walk value of packet 34.
     */
    public final static String EXTRA_AUTOWALK = "com.ralvinor.bleframework.EXTRA_AUTOWALK";
    /**
     * Key for the int gender value of packet 49.
     */
    public final static String EXTRA_GENDER = "com.ralvinor.bleframework.EXTRA_GENDER";
    /**
     * Key for the int tx power value of packet 40.
     */
    public final static String EXTRA_TXPOWER = "com.ralvinor.bleframework.EXTRA_TXPOWER";
    /**
     * Key for the int age value of packet 51.
     */
    public final static String EXTRA_AGE = "com.ralvinor.bleframework.EXTRA_AGE";
    /**
     * Key for the int height in centimetres from packet 55. The same string also keys the pstorage
     * log info int array, because EXTRA_PSTORAGE_LOG_INFO has this value, so only the action tells
     * the two apart.
     */
    public final static String EXTRA_HEIGHT = "com.ralvinor.bleframework.EXTRA_HEIGHT";
    /**
     * Key for the int weight of packet 53.
     */
    public final static String EXTRA_WEIGHT = "com.ralvinor.bleframework.EXTRA_WEIGHT";
    /**
     * Key for the int result of packet 6, the finish calibration reply.
     */
    public final static String EXTRA_FINISH_CALIBRATION = "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION";
    /**
     * Key for the int connection interval of packet 10.
     */
    public final static String EXTRA_CONNECTION_INTERVAL = "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL";
    /**
     * Key under which broadcastRSCData stores the Serializable RSCData2.
     */
    public final static String EXTRA_RSC_DATA2 = "com.ralvinor.bleframework.EXTRA_RSC_DATA2";
    /**
     * Key for a DateTime. It is used both for the clock reply (packet 16) and for the NOR flash
     * timestamp reply (packet 87); only the action distinguishes them.
     */
    public final static String EXTRA_DATETIME = "com.ralvinor.bleframework.EXTRA_DATETIME";
    /**
     * Holds a GlanceStatus.LogData on the final log broadcast but an int percentage on the
     * progress broadcast, so receivers must read the type the action implies.
     */
    public final static String EXTRA_LOG_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";
    // Shares its key with EXTRA_LOG_DATA
    public final static String EXTRA_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";
    /**
     * Key for the int power mode of packet 8; setPowerMode accepts 0 to 255.
     */
    public final static String EXTRA_POWER_MODE = "com.ralvinor.bleframework.EXTRA_POWER_MODE";
    // Shares its key with EXTRA_HEIGHT
    public static final String EXTRA_PSTORAGE_LOG_INFO = "com.ralvinor.bleframework.EXTRA_HEIGHT";
    private final static boolean ENABLE_GET_PSTORAGE_LOG_INFO = false;
    private final static boolean ENABLE_SAVE_LOG_DATA = false;
    private final static double CYCLING_STRIDE_LENGTH = 0.7;
    /**
     * Key for the int array parsed from packet 39, the reply to GetPstorValue.
     */
    public final static String EXTRA_PSTORAGE_DATA = "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA";
    /**
     * Key for the ErrorResponse of packet 3. broadcastFactoryReset puts it here instead of under
     * EXTRA_GET_RESULT.
     */
    public final static String EXTRA_FACTORY_RESET_RESULT = "com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT";
    /**
     * ErrorResponse of packet 58, the set-unit reply.
     */
    public final static String EXTRA_SET_UNIT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT";
    /**
     * ErrorResponse of packet 54, the set-height reply.
     */
    public final static String EXTRA_SET_HEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT";
    /**
     * ErrorResponse of packet 37, sent through broadcastSetter.
     */
    public final static String EXTRA_SET_BROWNOUT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT";
    /**
     * ErrorResponse of packet 72, the set activity goal reply.
     */
    public final static String EXTRA_SET_ACTIVITY_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT";
    /**
     * ErrorResponse of packet 68, the set hand-arise reply.
     */
    public final static String EXTRA_SET_HAND_ARISE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT";
    public final static String EXTRA_SET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ALARM_RESULT";
    /**
     * ErrorResponse of packet 33, the set auto-walk reply.
     */
    public final static String EXTRA_SET_AUTOWALK_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT";
    /**
     * ErrorResponse of packet 48, the set gender reply.
     */
    public final static String EXTRA_SET_GENDER_RESULT = "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT";
    /**
     * ErrorResponse of packet 50, the set age reply.
     */
    public final static String EXTRA_SET_AGE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT";
    /**
     * ErrorResponse of packet 52, the set weight reply.
     */
    public final static String EXTRA_SET_WEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT";
    /**
     * Unlike the other set results, this key carries an int. Packet 9 is parsed into an
     * IntegerResult and broadcast through broadcastGetInteger, while its ErrorResponse goes under
     * EXTRA_GET_RESULT.
     */
    public final static String EXTRA_SET_CONNECTION_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT";
    /**
     * ErrorResponse of packet 15, the reply to setDateTime.
     */
    public final static String EXTRA_SET_DATETIME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT";
    /**
     * The value ends in NAM_RESULT. broadcastSetDeviceName writes the same literal, so receivers
     * must keep using this constant.
     */
    public final static String EXTRA_SET_DEVICE_NAME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT";
    public final static String EXTRA_SET_LOG_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT";
    /**
     * ErrorResponse of packet 18, the normal log acknowledgement reply.
     */
    public final static String EXTRA_GET_ACK_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT";
    /**
     * ErrorResponse of packet 22, the pro-run log acknowledgement reply.
     */
    public final static String EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT";
    /**
     * ErrorResponse of packet 7, the set power mode reply.
     */
    public final static String EXTRA_SET_POWER_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT";
    /**
     * ErrorResponse of packet 4, the shipment mode reply.
     */
    public final static String EXTRA_SHIPMENT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT";
    /**
     * ErrorResponse of packet 20, the sleep log acknowledgement reply.
     */
    public final static String EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT";
    public final static String EXTRA_VOLTAGE_LOG_DATA = "com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA";
    public final static String EXTRA_SET_CLUB_HEAD_SPEED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT";
    /**
     * ErrorResponse of packet 27, the posture log acknowledgement reply.
     */
    public final static String EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT";
    /**
     * The value places GLANCE_ after the package prefix. It carries the PostureLogData object
     * itself, not an ErrorResponse; the ErrorResponse goes under EXTRA_GET_RESULT.
     */
    public final static String EXTRA_GET_POSTURE_LOG_DATA_RESULT = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESULT";
    /**
     * Int percentage of the posture log transfer, computed as the current index over the number of
     * raw packets.
     */
    public final static String EXTRA_POSTURE_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_POSTURE_LOG_PROGRESS_DATA";
    /**
     * Int cold boot count of packet 36.
     */
    public final static String EXTRA_GET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT";
    /**
     * ErrorResponse of packet 35, the reset cold boot count reply.
     */
    public final static String EXTRA_RESET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT";
    /**
     * ErrorResponse of packet 85, the reset stationary count reply.
     */
    public final static String EXTRA_RESET_STATIONARY_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_RESET_STATIONARY_COUNT_RESULT";
    /**
     * ErrorResponse of packet 45, the clear debug log reply.
     */
    public final static String EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT";
    /**
     * DebugLogData of a finished or failed debug log transfer.
     */
    public final static String EXTRA_DEBUG_LOG_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA";
    /**
     * Int percentage of the debug log transfer.
     */
    public final static String EXTRA_DEBUG_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA";
    /**
     * Int step count of packet 41.
     */
    public final static String EXTRA_STEP_COUNT = "com.ralvinor.bleframework.EXTRA_STEP_COUNT";
    /**
     * ProRunLogData of a finished or failed pro-run log transfer.
     */
    public final static String EXTRA_PRORUN_LOG_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA";
    /**
     * Int percentage of the pro-run log transfer.
     */
    public final static String EXTRA_PRORUN_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA";
    /**
     * SleepLogData of a finished or failed sleep log transfer.
     */
    public final static String EXTRA_SLEEP_LOG_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA";
    /**
     * Int percentage of the sleep log transfer.
     */
    public final static String EXTRA_SLEEP_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA";
    /**
     * Shared key for the ErrorResponse of most get replies, of the log transfers and of their
     * progress broadcasts. The dummy command reply also puts its result here through
     * broadcastSetter.
     */
    public final static String EXTRA_GET_RESULT = "com.ralvinor.bleframework.EXTRA_GET_RESULT";

    /**
     * ErrorResponse of packet 88, the set posture mount mode reply.
     */
    public final static String EXTRA_SET_POSTURE_MOUNT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_POSTURE_MOUNT_MODE_RESULT";

    /**
     * Int posture mount mode of packet 89.
     */
    public final static String EXTRA_GET_POSTURE_MOUNT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_POSTURE_MOUNT_MODE_RESULT";
    /**
     * Scan broadcasts carry here the low nibble of manufacturer byte 2, or -1 when no manufacturer
     * data was read.
     */
    public final static String EXTRA_GET_PROTOCOL_VERSION = "com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION";
    /**
     * The value has a double underscore before RESULT, and parseUartData uses the same literal for
     * packet 71.
     */
    public final static String EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT";
    /**
     * ErrorResponse of packet 70.
     */
    public final static String EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT";
    public final static String EXTRA_GET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ALARM_RESULT";
    /**
     * AlarmResult of packet 97, taken from the parsed UserData1AlarmResult.
     */
    public final static String EXTRA_GET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT";
    public final static String EXTRA_SET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT";
    /**
     * UserData2Profile of packet 99.
     */
    public final static String EXTRA_GET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT";
    public final static String EXTRA_SET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT";
    /**
     * UserData3Goal of packet 101.
     */
    public final static String EXTRA_GET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT";
    public final static String EXTRA_SET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT";
    public final static String EXTRA_SET_MAIN_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT";
    public final static String EXTRA_MAIN_GOAL = "com.ralvinor.bleframework.EXTRA_MAIN_GOAL";
    public final static String EXTRA_STEP_GOAL = "com.ralvinor.bleframework.EXTRA_STEP_GOAL";
    public final static String EXTRA_SET_STEP_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT";
    public final static String EXTRA_CALORIES = "com.ralvinor.bleframework.EXTRA_CALORIES";
    public final static String EXTRA_SET_CALORIES_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT";
    /**
     * MpuConfigResult of packet 84.
     */
    public final static String EXTRA_GET_MPU_CONFIG_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_CONFIG_RESULT";
    /**
     * Int MPU mode of packet 46.
     */
    public final static String EXTRA_GET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT";
    public final static String EXTRA_SET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT";
    /**
     * Int value of packet 91, the reply to getMPUZ_Axis.
     */
    public final static String EXTRA_GET_MPU_Z_AXIS_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_Z_AXIS_RESULT";
    /**
     * Int value of packet 80, the reply to getSPIWhoami.
     */
    public final static String EXTRA_GET_SPI_WHOAMI_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT";
    /**
     * SupportedStreamModeResult of packet 83.
     */
    public final static String EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT";
    /**
     * Int value of packet 92.
     */
    public final static String EXTRA_GET_CAN_READ_JEDEC_RESULT = "com.ralvinor.bleframework.EXTRA_GET_CAN_READ_JEDEC_RESULT";
    /**
     * Int value of packet 90.
     */
    public final static String EXTRA_GET_EXACT_VOLTAGE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_EXACT_VOLTAGE_RESULT";
    /**
     * ErrorResponse of packet 43, the reply to setIsCaled.
     */
    public final static String EXTRA_SET_ISCALED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT";
    /**
     * The value lacks SET_, and parseUartData uses the same literal for packet 24, so receivers
     * must use this constant.
     */
    public final static String EXTRA_SET_SECONDARY_DISPLAY_RESULT = "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT";
    /**
     * Key for the GlanceStatus.TimeFormat of packet 57.
     */
    public final static String EXTRA_GET_TIME_FORMAT = "com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT";
    public final static String EXTRA_SET_TIME_FORMAT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT";

    /**
     * ByteArrayResult of packet 2.
     */
    public final static String EXTRA_GET_FIRMWARE_ID_RESULT = "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT";
    /**
     * ErrorResponse of packet 13. It is sent through broadcastDFUMode, which leaves the device's
     * pending state untouched.
     */
    public final static String EXTRA_DFU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT";
    /**
     * ErrorResponse of packet 12, the reply to setAppConnectFinsih.
     */
    public final static String EXTRA_SET_APP_CONNECTION_FINISH_RESULT = "com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT";
    /**
     * ErrorResponse of packet 82, the reply to getNorFlashData.
     */
    public final static String EXTRA_GET_NOR_FLASH_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_NOR_FLASH_DATA_RESULT";
    /**
     * Same string as the GLANCE_GET_NOR_FLASH_DATA_SIZE action. For packet 81 the action and the
     * extra key are both this value.
     */
    public final static String EXTRA_GET_NOR_FLASH_DATA_SIZE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
    public final static String EXTRA_GET_SCREEN_BRIGHTNESS = "com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS";
    public final static String EXTRA_SET_SCREEN_BRIGHTNESS_RESULT = "com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT";
    /**
     * Carries GlanceStatus.StreamType.RAW whenever a motion stream notification had bytes.
     */
    public final static String EXTRA_MOTION_STREAM_TYPE = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_TYPE";
    /**
     * Carries a GlanceMotionStreamRawData whose mRawData is the notification's own array.
     */
    public final static String EXTRA_MOTION_STREAM_DATA = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_DATA";

    /**
     * Six MAC bytes copied from manufacturer data offset 3. The key is added to a scan broadcast
     * only when exactly six bytes were read.
     */
    public final static String EXTRA_GET_MAC_ADDR = "com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR";
    public final static String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";

    /**
     * Scan broadcasts store the button bits here as (byte2 & 0x70) >> 4, or 0xFF when no
     * manufacturer data of nine or more bytes was seen.
     */
    public final static String EXTRA_GET_BUTTON_STATE = "com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE";
    /**
     * Equals the mask onLeScanPeripheral applies to manufacturer byte 2. With byte 0xD5 the state
     * is (0xD5 & 0x70) >> 4 = 5, which is neither BUTTON_NORMAL nor BUTTON_PRESSED.
     */
    public final static int BUTTON_MASK = 0x70;
    public final static int BUTTON_NORMAL = 0;
    public final static int BUTTON_PRESSED = 1;
    /**
     * Same value as the 0xff that onLeScanPeripheral starts deviceButtonState with.
     */
    public final static int BUTTON_UNKNOWN = 0xFF;

    /**
     * Scan broadcasts, not command replies, carry the boot-mode bit under this key.
     */
    public final static String EXTRA_GET_BOOT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT";
    public final static String EXTRA_SET_BOOTUP_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT";
    /**
     * Top bit of manufacturer byte 2: (0xD5 & 0x80) >> 7 = 1, which equals BOOT_MODE_TEST.
     */
    public final static int BOOT_MODE_MASK = 0x80;
    public final static int BOOT_MODE_NORMAL = 0;
    public final static int BOOT_MODE_TEST = 1;
    /**
     * Same value as the 0xff that onLeScanPeripheral starts deviceBootMode with when no
     * manufacturer data is found.
     */
    public final static int BOOT_MODE_UNKNOWN = 0xFF;

/**
 * Declares only constants for the Glance protocol on top of BluetoothLeService: response action
 * strings, private command codes and public error codes.
 */
	// =====================================
	// Action event setting for device BLE command
	// =====================================
	// handles notify of responses from device
	public final static String GLANCE_BLE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE";
	/**
	 * Action for packet 1, the reply to getFirmwareVersions.
	 */
	public final static String GLANCE_FW_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
	/**
	 * Action for packet 0. Receiving it also clears the device's pending protocol version request.
	 */
	public final static String GLANCE_PROTOCOL_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
	/**
	 * Action for packet 8, the power mode reply.
	 */
	public final static String GLANCE_GET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE";
	/**
	 * The value ends in GLANCE_GET_UNIT with no RESPONSE suffix, and parseUartData sends the same
	 * literal for packet 59.
	 */
	public final static String GLANCE_GET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_UNIT";
	/**
	 * Action for packet 53, carrying the weight under EXTRA_WEIGHT.
	 */
	public final static String GLANCE_GET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE";
	/**
	 * Action for packet 63, carrying the goal under EXTRA_STEP_GOAL.
	 */
	public final static String GLANCE_GET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
	/**
	 * Action for packet 73, carrying an int array.
	 */
	public final static String GLANCE_GET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
	/**
	 * Action for packet 75, carrying the int under EXTRA_MAIN_GOAL.
	 */
	public final static String GLANCE_GET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
	/**
	 * Action for packet 65, carrying the int under EXTRA_CALORIES.
	 */
	public final static String GLANCE_GET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE";
	/**
	 * Final debug log broadcast. It is sent when no gap remains and also when the debug retry
	 * handler gives up.
	 */
	public final static String GLANCE_GET_DEBUG_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
	/**
	 * Action for packet 61, carrying the brightness under EXTRA_GET_SCREEN_BRIGHTNESS.
	 */
	public final static String GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE";
	/**
	 * Final pro-run log broadcast, on completion or when retries give up.
	 */
	public final static String GLANCE_GET_PRORUN_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE";
	/**
	 * Progress of a normal log transfer: the percentage is the current log index over the raw
	 * packet count times 100, so index 30 of 120 gives 25.
	 */
	public final static String GLANCE_GET_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * Progress of a pro-run log transfer, computed the same way as the normal log progress.
	 */
	public final static String GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * Final normal log broadcast. sendPartialLogDataHandler also uses it to report a failed
	 * transfer with ERROR_INCORRECT_CHECKSUM.
	 */
	public final static String GLANCE_GET_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
	/**
	 * The value has no dot between the package and the name. The sleep branch of parseUartData and
	 * sendPartialSleepLogDataHandler send the same literal, so all three must change together.
	 */
	public final static String GLANCE_GET_SLEEP_LOGDATA_RESPONSE = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
	/**
	 * Action for packet 39, carrying an int array under EXTRA_PSTORAGE_DATA.
	 */
	public final static String GLANCE_GET_PSTORAGE_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE";
	/**
	 * Action for packet 42. Its int array travels under the EXTRA_HEIGHT string.
	 */
	public final static String GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE";
	/**
	 * Action for packet 18. On ERROR_NONE the stored acknowledgement stamp is cleared before this
	 * broadcast goes out.
	 */
	public final static String GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
	/**
	 * Action for packet 14, the battery reply.
	 */
	public final static String GLANCE_GET_BATTERY_LEVEL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE";
	/**
	 * Action for packet 55, carrying the height under EXTRA_HEIGHT.
	 */
	public final static String GLANCE_GET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE";
	/**
	 * Action for packet 46.
	 */
	public final static String GLANCE_GET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
	public final static String GLANCE_GET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
	/**
	 * Action for packet 16, carrying a DateTime under EXTRA_DATETIME.
	 */
	public final static String GLANCE_GET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
	/**
	 * Action for packet 40.
	 */
	public final static String GLANCE_GET_TXPOWER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE";
	/**
	 * Action for packet 57.
	 */
	public final static String GLANCE_GET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE";
	/**
	 * Action for packet 90.
	 */
	public final static String GLANCE_GET_EXACT_VOLTAGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE";
	/**
	 * Action for packet 5.
	 */
	public final static String GLANCE_CALIBRATE_FACE_N_RESPONSE = "com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE";
	/**
	 * Action for packet 6.
	 */
	public final static String GLANCE_FINISH_CALIBRATION_RESPONSE = "com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE";
	/**
	 * Action for packet 85.
	 */
	public final static String GLANCE_RESET_STATIONARY_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE";
	/**
	 * Action for packet 41.
	 */
	public final static String GLANCE_GET_STEP_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
	/**
	 * Action for packet 36.
	 */
	public final static String GLANCE_GET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE";
	/**
	 * Action for packet 35.
	 */
	public final static String GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE";
	/**
	 * Action for packet 3.
	 */
	public final static String GLANCE_FACTORY_RESET_RESPONSE = "com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE";
	/**
	 * Reply to sendDummyCommand, whose packet starts with 0xEF. That byte compares as -17 in
	 * parseUartData.
	 */
	public final static String GLANCE_SEND_DUMMY_CMD_RESPONSE = "com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE";
	/**
	 * Progress of a debug log transfer; its percentage goes under EXTRA_DEBUG_LOG_PROGRESS_DATA.
	 */
	public final static String GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * Action for packet 45. The result is broadcast whether or not it reports success.
	 */
	public final static String GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
	/**
	 * Action for packet 34.
	 */
	public final static String GLANCE_GET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE";
	/**
	 * Action for packet 49.
	 */
	public final static String GLANCE_GET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE";
	/**
	 * Action for packet 51.
	 */
	public final static String GLANCE_GET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE";
	/**
	 * Action for packet 2.
	 */
	public final static String GLANCE_GET_FIRMWARE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
	public final static String GLANCE_GET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ALARM_RESPONSE";
	/**
	 * Action for packet 10.
	 */
	public final static String GLANCE_GET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE";
	/**
	 * Action for packet 27. The posture stamp is cleared first when the result is ERROR_NONE.
	 */
	public final static String GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE";
	/**
	 * Final posture log broadcast, on completion or when the posture retry handler gives up.
	 */
	public final static String GLANCE_GET_POSTURE_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE";
	/**
	 * The prefix here is com.ralvinor. alone, as it also is for the voltage log and sleep progress
	 * actions, so these values cannot be matched by a com.ralvinor.bleframework. prefix.
	 */
	public final static String GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * Action for packet 92.
	 */
	public final static String GLANCE_GET_CAN_READ_JEDEC_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE";
	/**
	 * Action for packet 13.
	 */
	public final static String GLANCE_DFU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE";
	/**
	 * Sent by writeUARTData when the previous packet has timed out by the time a new one is
	 * written. Also sent by checkUartSentTimeout for a timed-out request that is not a normal,
	 * sleep or pro-run log transfer. It carries only the device name and address.
	 */
	public final static String GLANCE_COMMAND_SEND_TIMEOUT = "com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT";
	/**
	 * Action for packet 38.
	 */
	public final static String GLANCE_GET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE";
	/**
	 * Action for packet 80.
	 */
	public final static String GLANCE_GET_SPI_WHOAMI_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
	/**
	 * Action for packet 69.
	 */
	public final static String GLANCE_GET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE";
	/**
	 * Action for packet 87. Its DateTime is broadcast under EXTRA_DATETIME like the clock reply.
	 */
	public final static String GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE";
	/**
	 * Action for packet 83.
	 */
	public final static String GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE";
	/**
	 * Action for packet 81. The int size is stored under a key with this same value.
	 */
	public final static String GLANCE_GET_NOR_FLASH_DATA_SIZE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
	/**
	 * Action for packet 82.
	 */
	public final static String GLANCE_GET_NOR_FLASH_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE";
	/**
	 * Action for packet 23.
	 */
	public final static String GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE";
	/**
	 * Action for packet 91.
	 */
	public final static String GLANCE_GET_MPU_Z_AXIS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE";
	/**
	 * Action for packet 71.
	 */
	public final static String GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	/**
	 * Action for packet 89.
	 */
	public final static String GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE";
	public final static String GLANCE_GET_VOLTAGE_LOG_RESPONSE = "com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE";
	/**
	 * Action for packet 84.
	 */
	public final static String GLANCE_GET_MPU_CONFIG_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE";
	/**
	 * Action for packet 25.
	 */
	public final static String GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE";
	/**
	 * Action for packet 97.
	 */
	public final static String GLANCE_GET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
	/**
	 * Action for packet 99.
	 */
	public final static String GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
	/**
	 * Action for packet 101.
	 */
	public final static String GLANCE_GET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
	public final static String GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
	public final static String GLANCE_GET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOG_INTERVAL_RESPONSE";

	/**
	 * requestProtocolVersion writes 0x00. The reply's parseUartData branch clears the pending
	 * version request and stores the parsed version.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PROTOCOL_VERSION = 0x0;
	/**
	 * getFirmwareVersions writes 1 as a one-byte packet.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_VERSIONS = 0x1;
	/**
	 * executeShipmentMode writes 4 as a one-byte packet.
	 */
	private static final int GLANCE_APP_BLE_CMD_SHIPMENT_MODE = 0x4;
	/**
	 * setPowerMode writes 0x07 followed by the mode byte.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_POWER_MODE = 0x7;
	/**
	 * getPowerMode writes 0x08.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_POWER_MODE = 0x8;
	/**
	 * setConnectionInterval writes 0x09 followed by 1 or 2. It waits up to 100000 ms for the reply
	 * instead of the usual 10000.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_CONNECTION_INTERVAL = 0x9;
	/**
	 * setDateTime writes 15 followed by the year offset from 2016, month, day, hour, minute and
	 * second.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_DATETIME = 0xF;
	/**
	 * getLOGData starts a transfer with 0x11. getLOGDataInternal re-requests one packet number,
	 * low byte first.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_LOG_DATA = 0x11;
	/**
	 * getLPCalibrationData writes 0x17.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_LP_CALIBRATION_DATA = 0x17;
	/**
	 * getSleepLogData writes 0x13 00 00. getSleepLOGDataInternal sends 0x13 with a packet number.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA = 0x13;
	/**
	 * getProRunLogData writes 0x15 00 00. getProRunLOGDataInternal sends 0x15 with a packet
	 * number.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA = 0x15;
	/**
	 * getPostureLogData writes 0x1A 00 00. getPostureLOGDataInternal sends 0x1A with a packet
	 * number.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_POSTURE_LOG_DATA = 0x1A;
	/**
	 * setAppConnectFinsih writes 12 followed by 0 or 1.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_APP_CONNECTION_FINISH = 0xC;
	/**
	 * setSecondoryDisplay writes 0x18, the display type and a payload that depends on the type.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY = 0x18;
	/**
	 * resetColdBootCount writes 0x23.
	 */
	private static final int GLANCE_APP_BLE_CMD_RESET_COLD_BOOT_COUNT = 0x23;
	/**
	 * setBrownOut writes 0x25.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_BROWNOUT = 0x25;
	/**
	 * getTxPower writes 40 (0x28).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_TXPOWER = 0x28;
	/**
	 * GetPstorValue writes 0x27 with a page from 0 to 31 and an offset from 0 to 63.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_DATA = 0x27;
	/**
	 * getPstorageLogInfo writes 42 (0x2A). getPstorageLogInfoInternal names this constant.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO = 0x2A;
	/**
	 * setBootupMode writes 0x20 followed by -1, 0 or 1. -1 goes out as 0xFF after the & 0xFF mask.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_BOOTUP_MODE = 0x20;
	/**
	 * setIsCaled writes 0x2B followed by 1 for true and 0 for false.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_CALIBRATION = 0x2B;
	/**
	 * setAutoWalk writes 0x21.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_AUTOWALK = 0x21;
	/**
	 * setAge writes 50 (0x32).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_AGE = 0x32;
	/**
	 * setGender writes 48 (0x30).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_GENDER = 0x30;
	/**
	 * setAlarm writes 0x42, hour, minute, second, the enable flag and an index.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_ALARM = 0x42;
	/**
	 * setOLEDIntensity writes 60 (0x3C) followed by a level from 1 to 3.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_OLED_BRIGHTNESS = 0x3C;
	/**
	 * getWeight writes 0x35.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_WEIGHT = 0x35;
	private static final int GLANCE_APP_BLE_CMD_GET_LOG_INTERVAL = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_SET_LOG_INTERVAL = 0xFF;
	/**
	 * getHeight writes 55 (0x37).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_HEIGHT = 0x37;
	/**
	 * getMPUMode writes 46 (0x2E).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_MODE = 0x2E;
	/**
	 * setMPUMode writes 47 (0x2F) followed by the low byte of the mode.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_MPU_MODE = 0x2F;
	/**
	 * getStepGoal writes 63 (0x3F).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_STEP_GOAL = 0x3F;
	/**
	 * setStepGoal writes 62 (0x3E) followed by a little-endian 16-bit goal.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_STEP_GOAL = 0x3E;
	/**
	 * setWeight writes 0x34 followed by a little-endian 16-bit weight.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_WEIGHT = 0x34;
	/**
	 * setHeight writes 54 (0x36) followed by a little-endian 16-bit height.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_HEIGHT = 0x36;
	/**
	 * getUnitOfMeasure writes 59 (0x3B).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_UNIT_OF_MEASURE = 0x3B;
	/**
	 * setUnitOfMeasure writes 58 (0x3A).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_UNIT_OF_MEASURE = 0x3A;
	/**
	 * setGoalByCalories writes 64 (0x40).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_GOAL_CALORIES = 0x40;
	/**
	 * setTimeFormat writes 56 (0x38).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_12H_24H_FORMAT = 0x38;
	/**
	 * getOLEDIntensity writes 61 (0x3D).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_OLED_BRIGHTNESS = 0x3D;
	/**
	 * getStepCount writes 41 (0x29).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_STEP_COUNT = 0x29;
	/**
	 * setMainGoal writes 74 (0x4A) followed by a type from 0 to 5.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_MAIN_GOAL = 0x4A;
	/**
	 * getMainGoal writes 75 (0x4B).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_MAIN_GOAL = 0x4B;
	/**
	 * setActivityGoal writes 72 (0x48), a type byte and a 16-bit value.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_ACTIVITY_GOAL = 0x48;
	/**
	 * setClubHeadSpeed returns 13 without writing.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_CLUB_HEAD_SPEED = 0xFF;
	private static final int GLANCE_APP_BLE_CMD_SET_DEVICENAME = 0xFF;
	/**
	 * setHandArise writes 68 (0x44).
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_HAND_ARISE = 0x44;
	/**
	 * getSPIWhoami writes 80 (0x50).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_SPI_WHOAMI = 0x50;
	/**
	 * getNorFlashTimestamp writes 87 (0x57).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_TIMESTAMP = 0x57;
	/**
	 * getSupportedStreamMode writes 83 (0x53). resetDeviceGobalSettings writes the character 'S',
	 * which is the same byte.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_SUPPORTED_STREAM_MODE = 0x53;
	/**
	 * getNorFlashDataSize writes 81 (0x51).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_DATA_SIZE = 0x51;
	/**
	 * getNorFlashData writes 82 (0x52).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_NOR_FLASH_DATA = 0x52;
	/**
	 * setProRunAutoDetectOn writes 70 (0x46) followed by 0 or 1.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_PRORUN_AUTO_DETECT_ON = 0x46;
	/**
	 * getProRunAutoDetectOn writes 71 (0x47).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_AUTO_DETECT_ON = 0x47;
	/**
	 * setPostureMountMode writes 88 (0x58) followed by the low byte of the mode.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_POSTURE_MOUNT_MODE = 0x58;
	/**
	 * getPostureMountMode writes 89 (0x59).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_POSTURE_MOUNT_MODE = 0x59;
	/**
	 * getVoltageLog returns 13 without writing.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_VOLTAGE_LOG = 0xFF;
	/**
	 * setUserDataAlarm writes 96 (0x60) followed by four alarms of four bytes each.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM = 0x60;
	/**
	 * getUserDataAlarm writes 97 (0x61).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM = 0x61;
	/**
	 * setUserDataProfile writes 98 (0x62) in a 17-byte packet.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE = 0x62;
	/**
	 * getUserDataProfile writes 99 (0x63).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE = 0x63;
	/**
	 * setUserDataGoal writes 100 (0x64) followed by four little-endian 16-bit goals.
	 */
	private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL = 0x64;
	/**
	 * getUserDataGoal writes 101 (0x65).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL = 0x65;
	/**
	 * resetStationaryCount writes 85 (0x55).
	 */
	private static final int GLANCE_APP_BLE_CMD_RESET_STATIONARY_COUNT = 0x55;
	/**
	 * getMpuConfig writes 84 (0x54).
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_CONFIG = 0x54;
	/**
	 * getMPUZ_Axis writes 91 (0x5B) in a two-byte packet.
	 */
	private static final int GLANCE_APP_BLE_CMD_GET_MPU_Z_AXIS = 0x5B;

	/**
	 * Command methods mostly return these codes as plain literals: 2 for an argument out of range,
	 * 5 for an address missing from the device lists, 9 when the GATT write or notification change
	 * fails, and 13 when the device's version is above 1.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NONE = 0;
	/**
	 * readRemoteRssi returns 1 when the GATT object refuses the RSSI request.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_GENERAL = 1;
	/**
	 * Returned before anything is written whenever an argument falls outside its checked range,
	 * for example setAge with 4.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE = 2;
	/**
	 * writeUARTData returns 3 when GlanceDevice.isReadyToSentPacket() refuses a new packet. The
	 * log retry handlers treat 3 and 9 as worth retrying after 2000 ms.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS = 3;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_TIMEOUT = 4;
	/**
	 * 5 comes both from an address missing in mDeviceList and from one missing in
	 * mGlanceDeviceList. The log retry handlers give up at once on it.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS = 5;
	/**
	 * Returned by readRemoteRssi on NullPointerException, and by the log starter methods when the
	 * address has no GlanceDevice entry.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NULL_POINTER_EXCEPTION = 6;
	/**
	 * Returned by writeUARTData for a null packet. The retry handlers treat it as final.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL = 7;
	/**
	 * requestProtocolVersion returns 8 when the known version is below 1, which includes an
	 * address with no GlanceDevice (-1).
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_NOT_IMPLEMENTED_YET = 8;
	/**
	 * Returned when writeRXCharacteristic or enableTXNotification reports false.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL = 9;
	/**
	 * The acknowledgement methods return 10 when the device has no stored stamp to send back.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP = 10;
	/**
	 * Checked after the disconnected state, so a device in neither state goes on to the write.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING = 11;
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED = 12;
	/**
	 * Returned by most command methods when getCurrentWorkingProtocolVersion gives more than 1,
	 * without touching the device.
	 */
	public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED = 13;

/**
 * This is GlanceProtocol SDK
 * Glance Protocol SDK 依賴 Bluetooth LE 服務以實現透過 Bluetooth LE 連接到藍牙裝置並互相通信。
 * 此 SDK 作為 Glance 以藍牙 LE 通訊介面連接 Glance 裝置的依據，於開發時參考並在使用
 * Glance 產品時提供應用程式所需的功能資訊。
 */
    /**
     * Every response action name is the package prefix "com.ralvinor.bleframework." followed by the
     * constant's own name. New entries should keep that pattern so the names stay unique and
     * predictable.
     */
    public static final String GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
    /**
     * Action for packet 20.
     */
    public static final String GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
    /**
     * Action for packet 72.
     */
    public static final String GLANCE_SET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
    /**
     * Action for packet 50.
     */
    public static final String GLANCE_SET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE";
    public static final String GLANCE_SET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ALARM_RESPONSE";
    /**
     * Action for packet 12.
     */
    public static final String GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
    /**
     * Action for packet 33.
     */
    public static final String GLANCE_SET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE";
    /**
     * Action for packet 32.
     */
    public static final String GLANCE_SET_BOOTUP_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE";
    /**
     * Action for packet 37.
     */
    public static final String GLANCE_SET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE";
    /**
     * Action for packet 64.
     */
    public static final String GLANCE_SET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE";
    public static final String GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE";
    /**
     * Action for packet 9.
     */
    public static final String GLANCE_SET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE";
    /**
     * Action for packet 15.
     */
    public static final String GLANCE_SET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
    public static final String GLANCE_SET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
    /**
     * Action for packet 48.
     */
    public static final String GLANCE_SET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE";
    /**
     * Action for packet 68.
     */
    public static final String GLANCE_SET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE";
    /**
     * Action for packet 54.
     */
    public static final String GLANCE_SET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE";
    /**
     * Action for packet 43.
     */
    public static final String GLANCE_SET_ISCALED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE";
    public static final String GLANCE_SET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_LOG_INTERVAL_RESPONSE";
    /**
     * Action for packet 74.
     */
    public static final String GLANCE_SET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
    /**
     * Action for packet 47.
     */
    public static final String GLANCE_SET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
    /**
     * Action for packet 88.
     */
    public static final String GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE";
    /**
     * Action for packet 7.
     */
    public static final String GLANCE_SET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
    /**
     * Action for packet 70.
     */
    public static final String GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
    /**
     * Action for packet 60.
     */
    public static final String GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE";
    /**
     * Action for packet 24.
     */
    public static final String GLANCE_SET_SECONDARY_DISPLAY_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE";
    /**
     * Action for packet 62.
     */
    public static final String GLANCE_SET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE";
    /**
     * Action for packet 56.
     */
    public static final String GLANCE_SET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE";
    /**
     * Action for packet 58.
     */
    public static final String GLANCE_SET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE";
    /**
     * Action for packet 96.
     */
    public static final String GLANCE_SET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
    /**
     * Action for packet 98.
     */
    public static final String GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
    /**
     * Action for packet 100.
     */
    public static final String GLANCE_SET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
    /**
     * Action for packet 52.
     */
    public static final String GLANCE_SET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE";
    /**
     * Action for packet 4.
     */
    public static final String GLANCE_SHIPMENT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE";

    /**
     * Debug LOG TAG String.
     */
    private static final String TAG = "GlanceProtocolService";

    /**
     * Offset of the boot mode byte in the manufacturer specific data
     */
    final private int MANU_DATA_OFFSET_BOOT_MODE = 2;
    /**
     * Offset of the MAC address in the manufacturer specific data
     */
    final private int MANU_DATA_OFFSET_MACADDR = 3;
    /**
     * Length of the MAC address in the manufacturer specific data
     */
    final private int MANU_DATA_MACADDR_LEN = 6;

    /**
     * Current Glance Protocol Library version
     */

    private static final int PROTOCOL_LIBRARY_VERSION = 78;

    /**
     * Current Glance Protocol version
     */
    protected static final int PROTOCOL_VERSION = 1;

    /**
     * Unknown Glance Protocol Version
     */
    public static final int PROTOCOL_UNKNOWN = -1;

    /**
     * The Glance protocol version mask.
     */
    public static final int PROTOCOL_VERSION_MASK = 0x0F;

    /**
     * MSG_SEND_PSTORAGE_LOG_INFO indicates the message of sending MSG_SEND_PSTORAGE_LOG_INFO message.
     */
    private static final int MSG_SEND_PSTORAGE_LOG_INFO = 1001;

    /**
     * MSG_REQUEST_GET_SLEEP_LOG_DATA indicates the message of sending sleep log data request timeout message.
     */
    private static final int MSG_REQUEST_GET_SLEEP_LOG_DATA = 1003;

    /**
     * HANDLER_UART_SENT_TIMEOUT indicates the timeout [in milliseconds] of checking queue data times.
     */
    private static final int HANDLER_UART_SENT_TIMEOUT = 1000;

    /**
     * SENT_UART_PACKET_TIMEOUT indicates the timeout [in milliseconds] of UART packet is no one response.
     */
    private static final long SENT_UART_PACKET_TIMEOUT = 10000;

    /**
     * SET_CONECTION_INTERVAL_PACKET_TIMEOUT indicates the timeout [in milliseconds] of UART packet is no one response.
     */
    private static final long SET_CONECTION_INTERVAL_PACKET_TIMEOUT = 100000;

    /**
     * SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT indicates the maximum retry count of sending PSTORAGE_LOG_INFO message.
     */
    private static final int SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT = 5;

    /**
     * SENT_GET_PSTORAGE_LOG_INFO_RETRY_TIMEOUT indicates the timeout of sending PSTORAGE_LOG_INFO message.
     */
    private static final int SENT_GET_PSTORAGE_LOG_INFO_RETRY_TIMEOUT = 2000;

    /**
     * REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT indicates the maximum retry count of sending sleep log data request message.
     */
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT = 5;

    /**
     * REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_TIMEOUT indicates the timeout of sending sleep log data request message.
     */
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;

    /**
     * MSG_REQUEST_GET_LOG_DATA indicates the message of sending log data request timeout message.
     */
    private static final int MSG_REQUEST_GET_LOG_DATA = 1002;

    /**
     * REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT indicates the maximum retry count of sending log data request message.
     */
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT = 5;

    /**
     * REQUEST_GET_LOG_DATA_MAX_RETRY_TIMEOUT indicates the timeout of sending log data request message.
     */
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;

    /**
     * MSG_REQUEST_GET_PRORUN_LOG_DATA indicates the message of sending prorun log data request timeout message.
     */
    private static final int MSG_REQUEST_GET_PRORUN_LOG_DATA = 1007;

    /**
     * REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT indicates the maximum retry count of sending prorun log data request message.
     */
    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT = 5;

    /**
     * REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_TIMEOUT indicates the timeout of sending prorun log data request message.
     */
    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;

    /**
     * UART_SERVICE_UUID indicates UUID to the UART service.
     */
    private static final UUID UART_SERVICE_UUID = UUID.fromString("C0000001-8997-4B19-AF71-000000000000");

    /**
     * UART_Write_CHAR_UUID indicates UUID to characteristic which is RX char
     */
    private static final UUID UART_Write_CHAR_UUID = UUID.fromString("C0001001-8997-4B19-AF71-000000000000");

    /**
     * UART_TX_CHAR_UUID indicates UUID to characteristic which is TX char.
     */
    private static final UUID UART_TX_CHAR_UUID = UUID.fromString("C0001002-8997-4B19-AF71-000000000000");

    /**
     * The UUID of Client Characteristic Configuration Descriptor
     * (needed to perform the writeDescriptor action)
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID indicates UUID to the Running Speed and Cadence Service.
     */
    private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID = UUID.fromString("C0000003-8997-4B19-AF71-000000000000");

    /**
     * RSC2_MEASUREMENT_CHARACTERISTIC_UUID indicates UUID to the Running Speed and Cadence Measurement Characteristic.
     */
    private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("C0001004-8997-4B19-AF71-000000000000");

    /**
     * GLANCE_MOTION_STREAM_SERVICE_UUID indicates UUID to the Glance Motion Stream Service.
     */
    private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = UUID.fromString("C0000002-8997-4B19-AF71-000000000000");

    /**
     * GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID indicates Glance Motion Stream RX Characteristic UUID.
     */
    private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID.fromString("C0001003-8997-4B19-AF71-000000000000");

    /**
     * The UUID of the DFU service.
     */
    private static final UUID DEVICE_FIRMWARE_UPDATE_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    /**
     * The UUID of the DFU PACKET characteristic.
     */
    private static final UUID DFU_PACKET_CHARACTERISTIC_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    /**
     * The UUID of the DFU Control Point characteristic.
     * Write requests are used to initialize the DFU.
     */
    private static final UUID DFU_CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    /**
     * The UUID of the DFU Version characteristic.
     */
    private static final UUID DFU_VERSION_CHARACTERISTIC_UUID = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /**
     * No of Metrics defined in RSC Service
     */
    private static final int NO_OF_METRICS = 2; // Update this when adding a new param
    /**
     * A bit mask for the existence of Instantaneous Stride Length field in the RSC packet
     */
    private static final byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 0x01;
    /**
     * A bit mask for the existence of Total Distance field in the RSC packet
     */
    private static final byte TOTAL_DISTANCE_PRESENT = 0x02;
    /**
     * A bit mask for the walking or running status field in the RSC packet
     */
    private static final byte WALKING_OR_RUNNING_STATUS_BITS = 0x04;

    /**
     * Stride length multiplyer for locomotion type walking   [0.7 meters]
     */
    private static final double WALKING_STRIDE_LENGTH = 0.7;

    /**
     * Stride length multiplyer for locomotion type running   [0.7 meters]
     */
    private static final double RUNNING_STRIDE_LENGTH = 0.7;

    /**
     * Number of OLED Intensity Range
     */
    private static final int NO_OF_OLED_INTENSITY = 4; // Update this when adding a new param

    /**
     * MSG_UART_SENT_TIMEOUT indicates the message of UART packet sending timeout.
     */
    private static final int MSG_UART_SENT_TIMEOUT = 1000;

    /**
     * MSG_RECECIVE_DISCONNECT_STATUS_CHANGE indicates the message of disconnect status change.
     */
    private static final int MSG_RECECIVE_DISCONNECT_STATUS_CHANGE = 1004;

    /**
     * REQUEST_GET_ACL_DISCONNECTION_TIMEOUT indicates the timeout of waiting for the ACL disconnection.
     */
    private static final int REQUEST_GET_ACL_DISCONNECTION_TIMEOUT = 5000;

    /**
     * MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE indicates the message of disconnect status 133 change.
     */
    private static final int MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE = 1005;

    /**
     * REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT indicates the timeout of waiting for the ACL disconnection with status 133.
     */
    private static final int REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT = 5000;

    /**
     * MSG_RECECIVE_DISCOVER_SERVICE indicates the message of service discovery.
     */
    private static final int MSG_RECECIVE_DISCOVER_SERVICE = 1006;

    /**
     * REQUEST_DISCOVER_SERVICE_TIMEOUT indicates the timeout of service discovery.
     */
    private static final int REQUEST_DISCOVER_SERVICE_TIMEOUT = 10000;

    /**
     * OnUartReceivedListener indicates UART received.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;

    /**
     * MSG_REQUEST_GET_DEBUG_LOG_DATA indicates the message of sending debug log data request timeout message.
     */
    private static final int MSG_REQUEST_GET_DEBUG_LOG_DATA = 1008;

    /**
     * REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT indicates the maximum retry count of sending debug log data request message.
     */
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT = 5;

    /**
     * REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT indicates the timeout of sending debug log data request message.
     */
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;

    /**
     * MSG_REQUEST_GET_POSTURE_LOG_DATA indicates the message of sending posture log data request timeout message.
     */
    private static final int MSG_REQUEST_GET_POSTURE_LOG_DATA = 1009;

    /**
     * REQUEST_GET_POSTURE_LOG_DATA_MAX_RETRY_COUNT indicates the maximum retry count of sending posture log data request message.
     */
    private static final int REQUEST_GET_POSTURE_LOG_DATA_MAX_RETRY_COUNT = 5;

    /**
     * REQUEST_GET_POSTURE_LOG_DATA_MAX_RETRY_TIMEOUT indicates the timeout of sending posture log data request message.
     */
    private static final int REQUEST_GET_POSTURE_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;

    /**
     * Glance protocol handler.
     */
    protected final GlanceProtocol mProtocol = new GlanceProtocol();

    /**
     * This is Glance Device List
     * <p>
     * Glance Device List 儲存該Service已進行連接的Device資訊
     * 該資訊用於確認mDeviceList取得的Device為本SDK所連接之Device
     */
    protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

    /**
     * mNormalServiceUUIDs stores the GlanceProtocolService public service UUID.
     */
    private List<UUID> mNormalServiceUUIDs = null;

    /**
     * mNormalCharUUIDs stores the GlanceProtocolService public characteristic UUID.
     */
    private List<List<UUID>> mNormalCharUUIDs = null;

    /**
     * mDfuServiceUUIDs stores the GlanceProtocolService DFU service UUID.
     */
    private List<UUID> mDfuServiceUUIDs = null;

    /**
     * mAdvertisingServiceUUIDs stores the GlanceProtocolService advertising service UUID.
     */
    private List<UUID> mAdvertisingServiceUUIDs = null;

    /**
     * mDeviceProtocolVersionMap stores the paired device Protocol Version
     */
    private Map<String, Integer> mDeviceProtocolVersionMap = null;


    /**
     * A class for clients to bind.
     */
    public class LocalBinder extends BluetoothLeService.LocalBinder {


        /**
         * Returns the instance of
         * {@link GlanceProtocolService} class
         *
         * @return {@link GlanceProtocolService}
         */
        @Override
        public GlanceProtocolService getService() {

            // Clients in the same process cast the IBinder from onBind to this LocalBinder and
            // call the public command methods on the returned service directly.
            Log.d(TAG, "GlanceProtocolService::getService()");
            return GlanceProtocolService.this;
        }
    }


    /**
     * The interface that received UART data notifications.
     */
    public interface OnUartReceivedListener {


        /**
         * Callback of received UART data after notifications enabled.
         *
         * @param device   The paired device.
         * @param object   获取要接收的数据
         * @param dataType 获取数据类型
         */
        public void uartDataReceived(BluetoothDevice device, Object object, GlanceStatus.StreamType dataType);

    }


    /**
     * mBinder is the binder returned to clients.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * MyHandler processes the message.
     */
    private final MyHandler mHandler;

    /**
     * Constructor of GlanceProtocolService
     * <p>
     * Initializes the message handler.
     */
    public GlanceProtocolService() {
        super();
        // The no-argument Handler constructor binds MyHandler to the Looper of the thread that
        // builds the service. MyHandler holds only a weak reference back to this instance.
        mHandler = new MyHandler(this);
    }

    /**
     * onCreate sets up the service and characteristic UUID lists and the scan filters.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate()");
        // mNormalServiceUUIDs and mNormalCharUUIDs are parallel lists: entry i of the
        // characteristic list belongs to service i, and onMatchServicesDiscovered walks both with
        // one shared index. Reordering one list without the other makes the match check look for
        // the wrong characteristics.
        mNormalServiceUUIDs = new ArrayList<UUID>();
        mNormalServiceUUIDs.add(UART_SERVICE_UUID);
        mNormalServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);
        mNormalServiceUUIDs.add(GLANCE_MOTION_STREAM_SERVICE_UUID);
        // Filled by onLeScanPeripheral from manufacturer data, emptied on each scan start and in
        // onDestroy, and read by onConnected to seed the device's protocol version.
        mDeviceProtocolVersionMap = new HashMap<String, Integer>();
        //
        // mNormalCharUUIDs
        //
        mNormalCharUUIDs = new ArrayList<List<UUID>>();
        // The UART service must offer both the write characteristic and the TX notification
        // characteristic for a connection to count as complete.
        List<UUID> CharUUIDs1 = new ArrayList<UUID>();
        CharUUIDs1.add(UART_Write_CHAR_UUID);
        CharUUIDs1.add(UART_TX_CHAR_UUID);
        mNormalCharUUIDs.add(CharUUIDs1);
        // The RSC2 service must offer its measurement characteristic.
        List<UUID> CharUUIDs2 = new ArrayList<UUID>();
        CharUUIDs2.add(RSC2_MEASUREMENT_CHARACTERISTIC_UUID);
        mNormalCharUUIDs.add(CharUUIDs2);
        // The motion stream service must offer its RX characteristic.
        List<UUID> CharUUIDs3 = new ArrayList<UUID>();
        CharUUIDs3.add(GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID);
        mNormalCharUUIDs.add(CharUUIDs3);
        //
        // mDfuServiceUUIDs init
        //
        mDfuServiceUUIDs = new ArrayList<UUID>();
        // A scan record advertising this service marks the device as being in DFU mode.
        mDfuServiceUUIDs.add(DEVICE_FIRMWARE_UPDATE_SERVICE_UUID);
        //
        // mAdvertisingServiceUUIDs
        //
        mAdvertisingServiceUUIDs = new ArrayList<UUID>();
        // Only the RSC2 service UUID marks a device as normal mode in the branch of
        // onLeScanPeripheral that works without a BroadcastParser.
        mAdvertisingServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);
        //
        // No service UUID filter
        //
        setTargetServiceUUIDs(null);
        //
        // Glance normal device regular expression filter
        //
        setTargetPeripheralRegExpName("[gG]lance.*|GNCDFU.*|GDFU.*");

    }

    /**
     * onBind will be called when the activity binds to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        // mIsBound gates broadcastScanResult. Setting it under mIsBoundLock keeps it consistent
        // with the check there and with onUnbind.
        Log.d(TAG, "onBind ver:" + PROTOCOL_LIBRARY_VERSION);
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }

        // Every client gets the same LocalBinder instance.
        return mBinder;
    }

    /**
     * onUnbind indicates that all clients have disconnected from a particular interface published by the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        Log.d(TAG, "onUnbind");

        synchronized (mIsBoundLock) {
            // From here on broadcastScanResult drops scan results until a client binds again.
            mIsBound = false;
        }

        // The listener is a static field, so clearing it here clears it for every instance of the
        // service.
        OnUartReceivedListener = null;

        // Removing every message stops the timeout check, any queued log retry and any delayed
        // disconnect or discovery handling. A log transfer in progress gets no further retries.
        mHandler.removeCallbacksAndMessages(null);

        return super.onUnbind(intent);
    }

    /**
     * onDestroy indicates is destroy the service.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drops queued messages so none runs against a destroyed service, and empties the
        // scan-time version map.
        mHandler.removeCallbacksAndMessages(null);
        if (mDeviceProtocolVersionMap != null) {
            mDeviceProtocolVersionMap.clear();
        }
    }

    /***
     * getProtocolLibraryVersion returns current Glance Protocol Library version.
     *
     * @return Glance Protocol Library version.
     */

    public int getProtocolLibraryVersion() {

        // Fixed library build number, unrelated to the device's protocol version.
        return PROTOCOL_LIBRARY_VERSION;
    }

    /***
     * getProtocolVersion returns current Glance Protocol version.
     *
     * @return Glance GlanceProtocolService version.
     */

    public int getProtocolVersion() {

        // Fixed at 1. Most command methods refuse with 13 when a device reports a version above
        // this, though they compare with the literal 1.
        return PROTOCOL_VERSION;
    }

    /***
     * getCurrentWorkingProtocolVersion returns the Glance Protocol version of the connected device.
     *
     * @param address to have the paired device SDK version
     * @return Glance GlanceProtocolService version.
     */

    public int getCurrentWorkingProtocolVersion(String address) {

        int result;

        // Locks mDeviceList even though the lookup is in mGlanceDeviceList; the connect and
        // disconnect callbacks hold the same lock while changing that list.
        synchronized (mDeviceList) {

            GlanceDeviceList.GlanceDevice tmpGlanceDevice = mGlanceDeviceList.findGlanceDevice(address);
            if (tmpGlanceDevice != null) {
                result = tmpGlanceDevice.getProtocolVersion();
            } else {
                // -1 for an address that never connected or has been removed. Command methods then
                // pass the 1 < version check, and writeUARTData answers 5 for the unknown address.
                result = PROTOCOL_UNKNOWN;
            }
        }

        return result;
    }

    /**
     * onConnected adds the connected device to the Glance device list and restores
     * its stored protocol version.
     *
     * @param gatt the connected GATT client
     */
    @Override
    protected void onConnected(BluetoothGatt gatt) {

        // The lock covers both the lookup in mDeviceList and the change to mGlanceDeviceList, so
        // commands issued from other threads see either no entry or a complete one.
        synchronized (mDeviceList) {

            Log.i(TAG, "onConnected() mBluetoothGatt = " + gatt);
            BluetoothDevice bluetoothDevice = null;

            if (mDeviceList == null) {
                Log.e(TAG, "onConnected mDeviceList is null");
            } else if (mDeviceList.findDeviceService(gatt) != null) {
                // The device is found by its GATT object. Without a match nothing is added to
                // mGlanceDeviceList, and later commands to this address return 5.
                bluetoothDevice = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
            } else {

                Log.e(TAG, "onConnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
                Log.e(TAG, "onConnected mDeviceList.findDeviceService(gatt) is null");
            }

            if (bluetoothDevice != null) {
                // Adds the GlanceDevice entry that writeUARTData and parseUartData need; replies
                // from a device without one are dropped.
                mGlanceDeviceList.addDevice(bluetoothDevice.getAddress());

                //
                // Get Paired device Protocol Version
                //
                if (mDeviceProtocolVersionMap != null) {

                    final String addr = bluetoothDevice.getAddress();
                    // onLeScanPeripheral built the key in the same uppercase colon form that
                    // getAddress returns, for example bytes C1 02 … give "C1:02:…". A device not
                    // seen since the last scan start has no entry and keeps the version its
                    // GlanceDevice starts with.
                    Integer protocolVersion = mDeviceProtocolVersionMap.get(addr);
                    GlanceDeviceList.GlanceDevice tmpGlanceDevice = mGlanceDeviceList.findGlanceDevice(bluetoothDevice.getAddress());

                    if (protocolVersion != null && tmpGlanceDevice != null) {
                        tmpGlanceDevice.setProtocolVersion(protocolVersion.intValue());
                    }
                }
            }

        }
    }

    /**
     * onDisconnected indicates when disconnected to Glance, the system
     * Will call the system onDisconnected (BluetoothDevice device) method to deal with related services.
     *
     * @param gatt the disconnected GATT client
     */
    @Override
    protected void onDisconnected(BluetoothGatt gatt) {

        synchronized (mDeviceList) {

            Log.i(TAG, "onDisconnected() mBluetoothGatt = " + gatt);
            BluetoothDevice bluetoothDevice = null;

            //
            // Flush pending handler messages
            //
            mHandler.removeCallbacksAndMessages(null);

            if (mDeviceList == null) {
                Log.e(TAG, "onDisconnected mDeviceList is null");
            } else if (mDeviceList.findDeviceService(gatt) != null) {
                bluetoothDevice = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
            } else {
                Log.e(TAG, "onDisconnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
                Log.e(TAG, "onDisconnected mDeviceList.findDeviceService(gatt) is null");
            }
            //
            // Do refresh if possible
            //
            try {
                Log.e(TAG, "onDisconnected try to refresh");
                // refresh is looked up by name through reflection. If the method does not exist,
                // getMethod throws NoSuchMethodException, and the catch below logs it without
                // stopping the disconnect handling.
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    Log.e(TAG, "onDisconnected start refresh");
                    ((Boolean) refresh.invoke(gatt)).booleanValue();
                    Log.e(TAG, "onDisconnected finish refresh");
                }
            } catch (Exception e) {

                Log.e("An exception occurred while refreshing device", e.getMessage());

            }
            //
            // Remove the device from the Glance device list
            //
            onDisconnected(bluetoothDevice);
        }
    }

    /**
     * onDisconnected indicates when disconnected to Glance, the system
     * will call removeDevice(bluetoothDevice.getAddress()) method to remove the device address.
     *
     * @param bluetoothDevice the disconnected device
     */
    protected void onDisconnected(BluetoothDevice bluetoothDevice) {

        Log.i(TAG, "onDisconnected() BluetoothDevice = " + bluetoothDevice);
        if (bluetoothDevice != null) {
            // Once the entry is removed, getCurrentWorkingProtocolVersion returns -1 and
            // writeUARTData returns 5 for this address.
            mGlanceDeviceList.removeDevice(bluetoothDevice.getAddress());
        }

    }

    /**
     * Holds one decoded RSC2 notification. Counts, calories and durations are raw 16-bit
     * little-endian fields, both distances are the field value times 10, mPostureLR and mPostureUD
     * stay -1 unless a 20-byte packet carried them, and mTotalCals stays 0 except for 19- and
     * 20-byte packets.
     */
    public class RSCData2 implements Serializable{
        private static final long serialVersionUID = 1L;

        /**
         * Stays UNKNOWN unless the packet is 13, 17, 19 or 20 bytes long.
         */
        public GlanceStatus.MotionState mMotionValue = GlanceStatus.MotionState.UNKNOWN;

        /**
         * Walking count, calories and distance are read for every accepted packet; walking
         * duration only for 17-, 19- and 20-byte packets.
         */
        public double mWalkingCount = 0;
        public double mWalkingCals = 0;
        public double mWalkingDistance = 0;
        public double mWalkingDuration = 0;

        /**
         * Running fields stay 0 for packets shorter than 13 bytes or of any length other than 13,
         * 17, 19 and 20.
         */
        public double mRunningCount = 0;
        public double mRunningCals = 0;
        public double mRunningDistance = 0;
        public double mRunningDuration = 0;

        public double mTotalCals = 0;

        /**
         * Signed bytes 0 and 19 of a 20-byte packet, so values range from -128 to 127; otherwise
         * -1.
         */
        public double mPostureLR;
        public double mPostureUD;
    }
    /**
     * Defers disconnect handling by 5000 ms. Status 133 posts code 1005
     * (MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE), and any other transition to disconnected posts
     * 1004 (MSG_RECECIVE_DISCONNECT_STATUS_CHANGE), with the device in the bundle. removeMessages
     * drops any queued message with the same code, whichever device it was for.
     */
    @Override
    protected void onStateChange(BluetoothGatt gatt, int status,
                    int newState) {

        synchronized(mDeviceList){
            Log.i("GlanceProtocolService", "onStateChange() mBluetoothGatt = " + gatt + ", status = " + status + ", newState = " + newState);

            // Status 133 is tested before newState, so it takes this branch whatever the new state
            // is.
            if (status == 133) {
                if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
                    BluetoothDevice mDevice_tobe_reconnect = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                    Message mMessage = new Message();
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice_tobe_reconnect);
                    // 1005 is MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE, and the 5000 ms delay
                    // equals REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT.
                    mMessage.what = 1005;
                    mMessage.setData(mBundle);

                    mHandler.removeMessages(mMessage.what);
                    mHandler.sendMessageDelayed(mMessage, 5000);

                    if (mLastConnectionTimestamp > 0) {
                        long mTimespan = System.currentTimeMillis() - mLastConnectionTimestamp;
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                if (mDeviceList.findDeviceService(gatt) != null
                                && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
                    Log.i("GlanceProtocolService", "onStateChange() newState == BluetoothProfile.STATE_DISCONNECTED");
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt)=" + mDeviceList.findDeviceService(gatt));
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getBluetoothDevice()="+ mDeviceList.findDeviceService(gatt).getBluetoothDevice());
                    Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getConnectionState()="+ mDeviceList.findDeviceService(gatt).getConnectionState());

                    Log.i("GlanceProtocolService", status == 133 ? "MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE" : "MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");

                    BluetoothDevice mDevice_tobe_reconnect = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                    Message mMessage = new Message();
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE,
                                    mDevice_tobe_reconnect);
                    // Status is not 133 in this branch, so the code is 1004,
                    // MSG_RECECIVE_DISCONNECT_STATUS_CHANGE, and the delay equals
                    // REQUEST_GET_ACL_DISCONNECTION_TIMEOUT.
                    mMessage.what = status == 133 ? 1005
                                    : 1004;
                    mMessage.setData(mBundle);

                    mHandler.removeMessages(mMessage.what);
                    mHandler.sendMessageDelayed(mMessage, 5000);
                }
            }
        }
    }

    /**
     * Cancels the 10000 ms discovery timeout (code 1006) that disconnect() posts for devices still
     * discovering services, so a discovery that completes in time does not lead to disconnectAll.
     */
    @Override
    protected void onDiscoveredService(BluetoothGatt bluetoothGatt){

        Log.i("GlanceProtocolService", "onDiscoveredService() MSG_RECECIVE_DISCOVER_SERVICE " + (bluetoothGatt != null && bluetoothGatt.getDevice() != null ? bluetoothGatt.getDevice().getAddress() : ""));
        // cancel the pending service discovery timeout
        mHandler.removeMessages(1006);
    }

    /**
     * Decides whether the connected peripheral offers every required service with every required
     * characteristic, and broadcasts complete or not matched. It does nothing when the GATT object
     * is not in mDeviceList.
     */
    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized(mDeviceList){
            Log.i("GlanceProtocolService", "onMatchServicesDiscovered()");
            if (mDeviceList.findDeviceService(gatt) != null) {
                BluetoothDevice mDevice = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                List<BluetoothGattService> mGattServices = getSupportedGattServices(gatt);
                boolean isAllMatch = true;
                // Walks the required services in list order; normalServicesIndex selects the
                // matching characteristic list from mNormalCharUUIDs.
                ListIterator<UUID> iterator = mNormalServiceUUIDs.listIterator();
                int normalServicesIndex = 0;
                while (iterator.hasNext()) {
                    UUID mServiceUUID = iterator.next();
                    boolean isMatch = false;
                    for (BluetoothGattService mBluetoothGattService : mGattServices) {

                        final UUID itemServiceUUID = mBluetoothGattService.getUuid();
                        if(itemServiceUUID.equals(mServiceUUID)){
                            Log.i("GlanceProtocolService", "Matched GATT service UUID:"+ itemServiceUUID.toString());
                            // Starts true, so a required service whose characteristic list is null
                            // or empty is matched by UUID alone.
                            boolean isCharMatch = true;

                            List<UUID> charUUIDs = mNormalCharUUIDs.get(normalServicesIndex);
                            if( charUUIDs != null){
                                ListIterator<UUID> charsIterator = charUUIDs.listIterator();
                                while(charsIterator.hasNext()){
                                    UUID itemCharUUID = charsIterator.next();
                                    if(itemCharUUID != null){
                                        List<BluetoothGattCharacteristic> deviceCharList = mBluetoothGattService.getCharacteristics();
                                        // A null characteristic list from the device skips the
                                        // check for that characteristic instead of counting it as
                                        // missing.
                                        if(deviceCharList != null){

                                            ListIterator<BluetoothGattCharacteristic> deviceCharIterator = deviceCharList.listIterator();
                                            boolean foudFlag = false;

                                            while(deviceCharIterator.hasNext()){

                                                BluetoothGattCharacteristic deviceNextChar = deviceCharIterator.next();
                                                if( deviceNextChar == null )continue;

                                                UUID deviceUUID = deviceNextChar.getUuid();

                                                if(itemCharUUID.equals(deviceUUID)){
                                                    foudFlag = true;
                                                    break;
                                                }
                                            }

                                            // One missing characteristic rejects this GATT
                                            // service. The outer loop keeps looking, in case
                                            // another service instance with the same UUID has all
                                            // of them.
                                            if(foudFlag == false){
                                                isCharMatch = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if(isCharMatch){
                                Log.i("GlanceProtocolService", "Characteristics is found");
                                isMatch = true;
                                break;
                            }
                            else{
                                Log.e("GlanceProtocolService", "Characteristics is missing");
                            }
                        }
                    }

                    // The first required service without a full match ends the check with
                    // isAllMatch false.
                    if (isMatch == false) {
                        isAllMatch = false;
                        break;
                    }
                    normalServicesIndex++;
                }

                if (isAllMatch) {
                    Log.i("GlanceProtocolService", "Matched all Service UUID");
                    // The literal equals ACTION_GLANCE_CONNECT_COMPLETE.
                    broadcastUpdate("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE", mDevice);
                } else {
                    Log.i("GlanceProtocolService", "Service UUID NOT Matched");
                    // The literal equals ACTION_GLANCE_SERVICE_NOT_MATCHED.
                    broadcastUpdate("com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED", mDevice);
                }
            }
        }
    }

    /**
     * Classifies each scan hit as DFU or normal mode and works out a display name. From
     * manufacturer data of nine or more bytes it also reads the boot mode, button state, protocol
     * version and MAC bytes, and stores the version by MAC. A hit that is neither mode produces no
     * broadcast.
     */
    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord){

        Log.d("GlanceProtocolService", "onLeScanPeripheral() " + this);


        // The defaults of 0xff for boot mode and button and -1 for protocol remain whenever no
        // manufacturer data of nine or more bytes is found. They equal BOOT_MODE_UNKNOWN,
        // BUTTON_UNKNOWN and PROTOCOL_UNKNOWN.
        boolean isNormalMode = false;
        boolean isDfuMode = false;
        int deviceBootMode = 0xff;
        int deviceButtonState = 0xff;
        int deviceProtocolVersion = -1;

        BroadcastParser mBroadcastParser = BroadcastParser.getBroadcastParser(scanRecord);

        // The system name takes precedence, and the advertised names are only a fallback;
        // broadcastScanResult applies the same rule again.
        String name = device.getName();
        if(name == null){

            if(mBroadcastParser != null){

                name = mBroadcastParser.getShortName();
                if(name == null){
                    name = mBroadcastParser.getLongName();
                }
            }
            else{
                // Without a parser the raw record is searched directly, first with true and then
                // with false.
                name = BroadcastParser.searchLocalName(scanRecord, true);

                if(name == null){
                    name = BroadcastParser.searchLocalName(scanRecord, false);
                }
            }
        }

        byte[] macAddrByte = null;

        Log.d("GlanceProtocolService", "onLeScanPeripheral() device name=" + name);

        if(mBroadcastParser != null){

            List<ParcelUuid> serviceUUIDList = mBroadcastParser.getServiceUUIDList();
            // With a parser and a service UUID list, only the DFU check is made and isNormalMode
            // stays false. A device advertising service UUIDs that are not DFU is therefore not
            // broadcast.
            if(serviceUUIDList != null && serviceUUIDList.size() > 0){

                ListIterator<ParcelUuid> serviceUUIDListIterator = serviceUUIDList.listIterator();

                while(serviceUUIDListIterator.hasNext()){

                    ParcelUuid parcelUuid = serviceUUIDListIterator.next();
                    if(isMatchUUIDList(mDfuServiceUUIDs, parcelUuid.getUuid())){
                        Log.d("GlanceProtocolService", "onLeScanPeripheral() DFU service found");
                        isDfuMode = true;
                        break;
                    }
                }
            }
            else{
                // Without advertised service UUIDs the device counts as normal mode, even when
                // manufacturer data is missing or shorter than nine bytes.
                byte[] manufacturerData = mBroadcastParser.getManufacturerData();

                // byte 2 holds boot mode, button state and protocol version; bytes 3..8 the MAC address
                if(manufacturerData != null && manufacturerData.length >= 0x09){
                    // For example, byte 2 = 0xD5 gives boot mode 1, button state 5 and protocol
                    // version 5.
                    deviceBootMode = (manufacturerData[2]&0x80) >> 7;
                    deviceButtonState = (manufacturerData[2]&0x70) >> 4;
                    deviceProtocolVersion = manufacturerData[2]&0x0f;
                    macAddrByte = new byte[6];
                    // Bytes 3 to 8 are the MAC; the literals 3 and 6 equal
                    // MANU_DATA_OFFSET_MACADDR and MANU_DATA_MACADDR_LEN.
                    System.arraycopy(manufacturerData, 3, macAddrByte, 0, 6);
                    Log.d("GlanceProtocolService", "macAddrByte=" +  macAddrByte);

                    if(mDeviceProtocolVersionMap != null){
                        // %02X on a Byte prints its unsigned value, so 0xC1 becomes "C1", not
                        // "FFFFFFC1". A later scan of the same MAC overwrites the stored version.
                        String key = String.format("%02X:%02X:%02X:%02X:%02X:%02X",macAddrByte[0],macAddrByte[1],macAddrByte[2],macAddrByte[3],macAddrByte[4],macAddrByte[5]);
                        mDeviceProtocolVersionMap.put(key, deviceProtocolVersion);
                    }
                }

                isNormalMode = true;
            }
        }
        else{
            // Used when BroadcastParser could not parse the record.
            boolean is128bitsUUID = BroadcastParser.isAdvertising128bitsUUID(scanRecord);
            if(is128bitsUUID){

                // Both checks run on the same search result, so a record could set both flags.
                // broadcastScanResult reports isDfuMode only.
                isDfuMode = isMatchUUIDList(mDfuServiceUUIDs, BroadcastParser.searchUUID(scanRecord));

                // With a null search result isMatchUUIDList returns true only for an empty list.
                // Both lists here have one entry, so a null result matches neither.
                isNormalMode = isMatchUUIDList(mAdvertisingServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
            }
            else{

                byte[] manufacturerData = BroadcastParser.searchManufacturerData(scanRecord);

                // Same bit layout as the parser branch above.
                if(manufacturerData != null && manufacturerData.length >= 0x09){
                    deviceBootMode = (manufacturerData[2]&0x80) >> 7;
                    deviceButtonState = (manufacturerData[2]&0x70) >> 4;
                    deviceProtocolVersion = manufacturerData[2]&0x0f;
                    macAddrByte = new byte[6];
                    System.arraycopy(manufacturerData, 3, macAddrByte, 0, 6);
                    Log.d("GlanceProtocolService", "macAddrByte=" +  macAddrByte);

                    if(mDeviceProtocolVersionMap != null){
                        String key = String.format("%02X:%02X:%02X:%02X:%02X:%02X",macAddrByte[0],macAddrByte[1],macAddrByte[2],macAddrByte[3],macAddrByte[4],macAddrByte[5]);
                        mDeviceProtocolVersionMap.put(key, deviceProtocolVersion);
                    }
                }

                // As in the parser branch, a record without a 128-bit UUID counts as normal mode
                // whether or not manufacturer data was found.
                isNormalMode = true;
            }
        }

        // The scan result and the RSSI broadcast go out together. broadcastScanResult drops its
        // broadcast while no client is bound.
        if(isDfuMode || isNormalMode){
            broadcastScanResult("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device, name, isDfuMode, deviceBootMode, deviceButtonState,macAddrByte,deviceProtocolVersion);
            broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
        }
        else{
            Log.d("GlanceProtocolService", "onLeScanPeripheral() no service found");
        }
    }

    /**
     * Broadcast-type scan callbacks are only logged.
     */
    @Override
    protected void onLeScanBroadcast(final BluetoothDevice device, int rssi, byte[] scanRecord){

        Log.d("GlanceProtocolService", "onLeScanBroadcast()");
    }

    @Override
    protected void onScanStarted(){
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStarted()");

        // Emptied at each scan start, so onConnected restores only versions seen in the current
        // scan.
        if(mDeviceProtocolVersionMap != null){
            mDeviceProtocolVersionMap.clear();
        }
    }

    @Override
    protected void onScanStopped(){
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStopped()");
    }

    @Override
    protected void parseReceivedPacket(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {

        // A null characteristic is ignored.
        if (characteristic == null)
            return;

        // The characteristic is chosen by comparing UUID strings without regard to case: RSC2
        // measurement, then UART TX, then motion stream RX. Notifications from any other
        // characteristic are ignored.
        if (characteristic.getUuid().toString().equalsIgnoreCase(GlanceProtocolService.RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    byte[] mData = characteristic.getValue();
                    // Packets under 7 bytes are dropped, because the walking fields in bytes 1 to
                    // 6 are always read.
                    if (mData == null || mData.length < 7) {
                        return;
                    }

                    RSCData2 rscData2 = new RSCData2();
                    // 16-bit little-endian field: byte 1 = 0x10 and byte 2 = 0x02 give 0x0210 =
                    // 528.
                    rscData2.mWalkingCount = (((mData[1] & 0xff) | ((mData[2] & 0xff) << 8))) ;
                    rscData2.mWalkingCals = (((mData[3] & 0xff) | ((mData[4] & 0xff) << 8))) ;
                    rscData2.mWalkingDistance = (((mData[5] & 0xff) | ((mData[6] & 0xff) << 8))) ;
                    // The walking distance field is scaled by 10, so 250 becomes 2500.
                    rscData2.mWalkingDistance *= 10;

                    // -1 marks posture as absent; only the 20-byte layout fills these fields.
                    rscData2.mPostureLR = -1;
                    rscData2.mPostureUD = -1;

                    // The length selects the layout. Any other length of 7 or more keeps only
                    // walking count, calories and distance, with motion UNKNOWN.
                    if (mData.length == 17) {
                        // Byte 0 indexes MotionState.values(); an out-of-range value falls back to
                        // ordinal 0.
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8))) ;
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0xff) << 8)));
                    } else if (mData.length == 19) {
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0xff) << 8)));

                        rscData2.mTotalCals = (((mData[17] & 0xff) | ((mData[18] & 0xff) << 8)));
                    } else if (mData.length == 13) {
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[(mData[0] & 0xff) < GlanceStatus.MotionState.values().length ? (mData[0] & 0xff) : 0];

                        rscData2.mRunningCount = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                    } else if (mData.length == 20) {
                        // motion state sits in the upper nibble of byte 16, the lower nibble belongs to the running duration
                        rscData2.mMotionValue = GlanceStatus.MotionState.values()[((mData[16] & 0xf0)>>4) < GlanceStatus.MotionState.values().length ? ((mData[16] & 0xf0)>>4) : 0];

                        // In 20-byte packets byte 0 is the left-right posture value, so the motion
                        // state comes from the high nibble of byte 16.
                        rscData2.mWalkingDuration = (((mData[7] & 0xff) | ((mData[8] & 0xff) << 8)));

                        rscData2.mRunningCount = (((mData[9] & 0xff) | ((mData[10] & 0xff) << 8)));
                        rscData2.mRunningCals = (((mData[11] & 0xff) | ((mData[12] & 0xff) << 8)));
                        rscData2.mRunningDistance = (((mData[13] & 0xff) | ((mData[14] & 0xff) << 8)));

                        // Only the low four bits of byte 16 join the duration. Byte 15 = 0x2C and
                        // byte 16 = 0x31 give 0x12C = 300, and motion state 3.
                        rscData2.mRunningDuration = (((mData[15] & 0xff) | ((mData[16] & 0x0f) << 8)));

                        // Byte 0 is a signed Java byte, so 0xF6 becomes -10.0.
                        rscData2.mPostureLR = (double)mData[0];
                        rscData2.mPostureUD = (double)mData[19];

                        rscData2.mTotalCals = (((mData[17] & 0xff) | ((mData[18] & 0xff) << 8)));
                    }

                    // Applied for every length, so a running distance field of 120 becomes 1200;
                    // it stays 0 when no running field was read.
                    rscData2.mRunningDistance *= 10;

                    broadcastRSCData("com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2", mDevice, rscData2);
                }
            }
        }
        else  if (characteristic.getUuid().toString().equalsIgnoreCase(UART_TX_CHAR_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    byte[] mData = characteristic.getValue();

                    // UART TX notifications are command replies. parseUartData decodes them, and
                    // its broadcast helpers release the device's pending packet.
                    parseUartData(mDevice, mData);
                }
            }
        }
        else  if (characteristic.getUuid().toString().equalsIgnoreCase(GlanceProtocolService.GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString())) {
            synchronized(mDeviceList){
                if (mDeviceList.findDeviceService(bluetoothGatt) != null) {
                    BluetoothDevice mDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();

                    byte[] mData = characteristic.getValue();

                    // Motion stream bytes are forwarded unparsed; parserMotionData can split a
                    // 13-byte sample.
                    broadcastMotionStreamData("com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM", mDevice, mData);
                }
            }
        }
    }

    /**
     * RSC notifications are not replies to a command, so this helper does not call
     * receivedUartSentResponse.
     */
    private void broadcastRSCData(final String action, final BluetoothDevice device, RSCData2 rscData2) {

        Log.d("GlanceProtocolService", "broadcastRSCData");

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // RSCData2 implements Serializable, which is how it is stored in the Intent.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_RSC_DATA2", (RSCData2)rscData2);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Wraps raw motion stream bytes for both the static listener and a local broadcast. Like
     * broadcastRSCData it leaves the pending-reply state alone.
     */
    private void broadcastMotionStreamData(final String action, final BluetoothDevice device, byte[] data) {

        android.util.Log.d("GlanceProtocolService", "broadcastMotionStreamData");

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());

        // The listener and the broadcast both get the raw bytes; without data the broadcast carries
        // just the device name and address.
        if(data != null ){

            // The wrapper refers to the notification's own array; receivers get the same bytes the
            // characteristic returned.
            GlanceMotionStreamRawData rawData = new GlanceMotionStreamRawData();
            rawData.mRawData = data;
            intent.putExtra(EXTRA_MOTION_STREAM_TYPE, GlanceStatus.StreamType.RAW);
            intent.putExtra(EXTRA_MOTION_STREAM_DATA, rawData);

            // The listener is called on the calling thread, before the broadcast is sent.
            if(OnUartReceivedListener != null){
                OnUartReceivedListener.uartDataReceived(device, (GlanceMotionStreamRawData)rawData, GlanceStatus.StreamType.RAW);
            }
        }
        else{
            Log.d("GlanceProtocolService", "data is null");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

/**
 * Turns each device reply into a local broadcast. Receivers tell replies apart only by the action
 * string. Every Intent also carries the Bluetooth name and address, so a receiver can tell which
 * device answered.
 */
    // Each broadcast carries the device name and address, the result extras, and then marks the UART response as received.
    private void broadcastGetProtocolVersion(String action, BluetoothDevice device, int protocolVersion,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 0 only. The version it carries is the parsed one, even when the stored
        // version was set to 1 after a parse error.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_PROTOCOL_VER", protocolVersion);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetFrimwareVersion(String action, BluetoothDevice device,
            GlanceStatus.FirmwareVersion firmwareVersion, GlanceStatus.ErrorResponse result) {
        // Called for packet 1 with the parsed firmware version and its ErrorResponse.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FW_VER", firmwareVersion);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetBLEID(String action, BluetoothDevice device, GlanceStatus.BLEID bleId,
            GlanceStatus.ErrorResponse result) {
        // Called from the first -1 branch of parseUartData, so any reply starting with 0xFF
        // arrives here.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_BLE_ID", bleId);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetStepCount(String action, BluetoothDevice device, int stepCount,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 41 with the step count from an IntegerResult.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_STEP_COUNT", stepCount);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastFactoryReset(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // The result goes under EXTRA_FACTORY_RESET_RESULT rather than EXTRA_GET_RESULT.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastShipmentMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // The result goes under EXTRA_SHIPMENT_MODE_RESULT rather than EXTRA_GET_RESULT.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Protected, and unlike its neighbours it does not call receivedUartSentResponse.
     * executeDFUMode writes with a zero timeout, which already released the device.
     */
    protected void broadcastDFUMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSetTimeFormat(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 56, the reply to setTimeFormat.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetTimeFormat(String action, BluetoothDevice device, GlanceStatus.TimeFormat timeFormat,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 57 with the parsed TimeFormat.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT", timeFormat);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetUnit(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 58, the reply to setUnitOfMeasure.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetUnit(String action, BluetoothDevice device, GlanceStatus.UnitOfMeasure unitOfMeasure,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 59 under the GLANCE_GET_UNIT action.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_UNIT", unitOfMeasure);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetScreenBrightness(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 60, the reply to setOLEDIntensity.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetScreenBrightness(String action, BluetoothDevice device, int brightness,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 61 with the brightness level.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS", brightness);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetLogInterval(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogInterval(String action, BluetoothDevice device, int logInterval,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_INTERVAL", logInterval);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetPowerMode(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 7, the reply to setPowerMode.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetPowerMode(String action, BluetoothDevice device, int powerMode,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 8 with the power mode int.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_POWER_MODE", powerMode);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetTxPower(String action, BluetoothDevice device, int txPower,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 40 with the tx power int.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_TXPOWER", txPower);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetCalories(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 64, the reply to setGoalByCalories.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetCalories(String action, BluetoothDevice device, int calories,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 65 with the calories goal.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_CALORIES", calories);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetWeight(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 52, the reply to setWeight.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetWeight(String action, BluetoothDevice device, int weight,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 53 with the weight.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_WEIGHT", weight);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetHeight(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 54, the reply to setHeight.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetHeight(String action, BluetoothDevice device, int height,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 55 with the height in centimetres.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", height);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetPstorageLogInfo(String action, BluetoothDevice device, int[] byteArray,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 42. The int array goes under the EXTRA_HEIGHT string, which
        // EXTRA_PSTORAGE_LOG_INFO shares.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", byteArray);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastSetDateTime(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // Called for packet 15, the reply to setDateTime.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDateTime(String action, BluetoothDevice device, GlanceStatus.DateTime dateTime,
            GlanceStatus.ErrorResponse result) {
        // Called for packet 16 and also for packet 87, so the action passed in is what
        // distinguishes the clock from the NOR flash timestamp.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DATETIME", dateTime);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogData(String action, BluetoothDevice device, GlanceStatus.LogData logData,
            GlanceStatus.ErrorResponse result) {
        // Sends the finished log, or a reset LogData marked ERROR_INCORRECT_CHECKSUM when retries
        // give up, and releases the device.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogProgressData(String action, BluetoothDevice device, int logProgressData,
            GlanceStatus.ErrorResponse result) {
        // Sent after each log packet while the transfer continues, so it does not release the
        // device. The int goes under the same key as the final LogData.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSetDeviceName(String action, BluetoothDevice device, GlanceStatus.ErrorResponse success) {
        // The result key literal ends in NAM_RESULT, matching EXTRA_SET_DEVICE_NAME_RESULT.
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDeviceName(String action, BluetoothDevice device, GlanceStatus.DeviceName deviceName,
            GlanceStatus.ErrorResponse result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GLANCE_NAME", deviceName);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

/*
 * Broadcast helper methods that package device details and a result into an Intent
 * and send it through LocalBroadcastManager.
 */
	/* GlanceUartBroadcast STARTS from here */
	
	private void broadcastGetAckLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Called for packet 18 after the stored stamp was cleared on success.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}
	
	
	private void broadcastPacketSendTimeout(final String action, final BluetoothDevice device) {		
		// Carries no result extra and leaves the pending-reply state as it is; callers decide what
		// happens to the device afterwards.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
		
	private void broadcastGetSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.SleepLogData glanceSleepLogData, final GlanceStatus.ErrorResponse result) {		
		// Sends the finished sleep log, or a reset one marked ERROR_INCORRECT_CHECKSUM when
		// retries give up.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA", (GlanceStatus.SleepLogData)glanceSleepLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}	
	
	private void broadcastSleepLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		// Progress only, so the device stays pending while the sleep transfer continues.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA", progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastGetAckSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Called for packet 20 after the sleep stamp was cleared on success.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	private void broadcastGetDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.DebugLogData glanceDebugLogData, final GlanceStatus.ErrorResponse result) {		
		// Sends the finished debug log, or a reset one marked ERROR_INCORRECT_CHECKSUM when
		// retries give up.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA", (GlanceStatus.DebugLogData)glanceDebugLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}	

	
	private void broadcastDebugLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		// Progress only, so the device stays pending while the debug transfer continues.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA", progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	private void broadcastClearDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Called for packet 45 with whatever result the parser returned.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);		
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	private void broadcastGetProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ProRunLogData proRunLogData, final GlanceStatus.ErrorResponse result) {		
		// Sends the finished pro-run log, or a reset one marked ERROR_INCORRECT_CHECKSUM when
		// retries give up.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA", (GlanceStatus.ProRunLogData)proRunLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}	

	
	private void broadcastGetPostureLogData(final String action, final BluetoothDevice device, final GlanceStatus.PostureLogData postureLogData, final GlanceStatus.ErrorResponse result) {		
		// The PostureLogData goes under the key equal to EXTRA_GET_POSTURE_LOG_DATA_RESULT.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESULT", (GlanceStatus.PostureLogData)postureLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}	


	private void broadcastPostureLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		// Unlike the other progress helpers, this one calls receivedUartSentResponse after each
		// posture progress broadcast, releasing the device in the middle of the transfer.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_POSTURE_LOG_PROGRESS_DATA", progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	private void broadcastGetAckPostureLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Called for packet 27 after the posture stamp was cleared on success.
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	private void broadcastProRunLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		// Progress only, so the device stays pending while the pro-run transfer continues.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA", progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastGetAckProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Called for packet 22 after the pro-run stamp was cleared on success.
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	
	/**
	 * Generic reply for set-style commands; the caller supplies the key that receives the
	 * ErrorResponse.
	 */
	private void broadcastSetter(final String action, final String EXTRA_RESULT_VALUE, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_RESULT_VALUE, (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * Generic reply for a single int value under a key the caller chooses, with the ErrorResponse
	 * under EXTRA_GET_RESULT.
	 */
	private void broadcastGetInteger(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int integer, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, integer);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	/**
	 * Generic reply for an int array, used for packets 39 and 73.
	 */
	private void broadcastGetIntegerArray(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int[] integerArray, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, integerArray);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}
	

	/**
	 * Used only by a -1 branch of parseUartData that follows earlier -1 branches.
	 */
	private void broadcastGetVoltageLogData(final String action, final BluetoothDevice device, final GlanceStatus.VoltageLogData voltageLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA", (GlanceStatus.VoltageLogData)voltageLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * Called for packet 5 with the CalibrationFaceResult.
	 */
	private void broadcastCalibrationFaceResult(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.CalibrationFaceResult calibrationFaceResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.CalibrationFaceResult) calibrationFaceResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse) result);
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);

		receivedUartSentResponse(device);
	}

	/**
	 * Called for packets 23 and 25; the caller supplies the LP or FIFO key.
	 */
	private void broadcastGetCalibrationData(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.CalibrationData calibrationdata, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.CalibrationData) calibrationdata);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse) result);
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);

		receivedUartSentResponse(device);
	}

	private void broadcastGetAlarm(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.AlarmResult alarm, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.AlarmResult)alarm);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	/**
	 * Called for packet 14 with the BatteryResult.
	 */
	private void broadcastGetBatteryLevel(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.BatteryResult batteryResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.BatteryResult)batteryResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	/**
	 * Called for packet 2 with the firmware id bytes.
	 */
	private void broadcastByteArray(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.ByteArrayResult byteArrayResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.ByteArrayResult)byteArrayResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	/* for device scan result */
	private void broadcastScanResult(final String action, final BluetoothDevice device, final String localName, final boolean isDfuMode, final int ordinal, final int buttonState, final byte[] mac_addr,int protocol_ver) {
		// Scan results are dropped while no client is bound. The lock is held across the send so
		// onUnbind cannot flip mIsBound in the middle.
		synchronized (mIsBoundLock) {
	    	if (mIsBound == false) {
	    		Log.i("GlanceProtocolService", "broadcastUpdate skip due to service is unbind, action:" + action);
	    		return;
	    	}
		
			final Intent intent = new Intent(action);		
		
			// Send device details
			String name = device.getName();
			if (name == null) {
				// The system name wins; the name taken from the advertisement is used only when it
				// is null.
				name = localName;
			}
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", name);
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE", isDfuMode);
		    
		    // Holds 0 or 1 from the boot-mode bit, or 0xff when no manufacturer data was read.
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT", ordinal);
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE" , buttonState);
		    
		    // The MAC extra is added only for exactly six bytes, so receivers must allow it to be
		    // absent.
		    if (mac_addr!=null && mac_addr.length==6)
		    	intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR",mac_addr);

		    // -1 when no manufacturer data was read.
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION",protocol_ver);	// share the protocol version to upper layer

		    // Post the broadcast
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	/**
	 * Called for packet 81. The action and the key are the same string here.
	 */
	private void broadcastGetNorFlashDataSize(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
		
	/**
	 * Called for packet 83 with the SupportedStreamModeResult.
	 */
	private void broadcastGetSupportedStreamMode(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.SupportedStreamModeResult dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	/**
	 * Called for packet 84 with the MpuConfigResult.
	 */
	private void broadcastGetMpuConfig(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.MpuConfigResult dataResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	/**
	 * Called for packet 97 with the AlarmResult taken from UserData1AlarmResult.
	 */
	private void broadcastGetUserDataAlarm(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.AlarmResult dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	/**
	 * Called for packet 99 with the UserData2Profile.
	 */
	private void broadcastGetUserDataProfile(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.UserData2Profile dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
		
	/* GlanceUartBroadcast -- ENDS HERE */	

    private void broadcastGetUserDataGoal(final String action, final String extra_data,
			BluetoothDevice device,
			GlanceStatus.UserData3Goal dataResult, GlanceStatus.ErrorResponse result) {
		// Called for packet 101 with the UserData3Goal.
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress() );

		intent.putExtra(extra_data, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * Switches RSC2 measurement notifications on or off through the client configuration
	 * descriptor. It returns 5 for an unknown address, 12 or 11 for a disconnected or
	 * disconnecting device, 9 when the change fails and 0 otherwise. No protocol version check is
	 * made.
	 */
	public int gettingRSCData(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "gettingRSCData");

			if (!mDeviceList.hasDevice(address)) {
                iRetStatus = 5;

			} else {
				BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            // A device with no DeviceService entry skips the state checks and still tries the
            // notification change.
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address
						, RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID.toString(), RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
	/**
	 * Switches motion stream notifications on or off. It uses the same return codes as
	 * gettingRSCData and also has no protocol version check.
	 */
	public int enableGenericMotionStreaming(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "enabling Generic Motion Streaming");

			if (!mDeviceList.hasDevice(address)) {
                Log.e("GlanceProtocolService", "enableGenericMotionStreaming: device not found");
				iRetStatus = 5;
			} else {
                BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address,
						GLANCE_MOTION_STREAM_SERVICE_UUID.toString(),
						GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
	/**
	 * Writes 14 (GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL); the result arrives later as packet 14.
	 */
	public int readBatteryLevel(String address) {
		int iRetStatus = 0;
    	Log.d("GlanceProtocolService", "readBatteryLevel address:" +address );
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 14;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	// 1 < version refuses only devices above version 1. The unknown value -1, as well as 0 and
    	// 1, go on to writeUARTData.
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
	}

    /**
     * Asks the GATT object for an RSSI reading. 0 means the request was accepted and 1 that it was
     * refused; the value itself arrives through the GATT callback.
     */
    public int readRemoteRssi(final String address) {
        synchronized (mDeviceList) {
            int ret = 0;

            Log.d("GlanceProtocolService", "readRemoteRssi");

            if (!mDeviceList.hasDevice(address)) {
                ret = 5;
            } else {
                try {
                    BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
                    // a missing device service ends up in the NullPointerException handler below
                    if (device == null)  {
                        BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
                        boolean result = bluetoothGatt.readRemoteRssi();
                        ret = result ? 0 : 1;
                        return ret;
                    }

                    if (device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                        ret = 12;
                    } else if (device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
                        ret = 11;
                    } else {
                        BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
                        boolean result = bluetoothGatt.readRemoteRssi();
                        ret = result ? 0 : 1;
                    }
                } catch (NullPointerException ne) {
                    ret = 6;
                }
            }

            return ret;
        }
    }

    /**
     * Uses the 10000 ms response deadline that SENT_UART_PACKET_TIMEOUT names.
     */
    public int writeUARTData(String address, byte[] cmdByte) {
        return writeUARTData(address, cmdByte, 10000L);
    }

    /**
     * Writes one command packet to the UART write characteristic. A positive timeout marks the
     * device as waiting for that many milliseconds and starts the once-a-second check; a zero
     * timeout releases the device at once. The mDeviceList lock is held for the whole call, and
     * Java locks are reentrant, so callers already holding it can call this.
     */
    private int writeUARTData(String address, byte[] cmdByte, long timeout) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "writeUARTData");
				
			// Checks run in a fixed order: unknown address (5), null packet (7), disconnected
			// (12), disconnecting (11), missing GlanceDevice (5), then readiness (3).
			if (!mDeviceList.hasDevice(address)) {
                Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
				iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
            } else if( cmdByte == null ) {
                Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL");
                iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL;
			} else {
                BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
                // A null DeviceService skips the state checks and goes on.
                if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
                    return iRetStatus;
				}
            }

                GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
                if (glanceDevice != null) {
                    // If the previous packet's deadline has passed, receivers get
                    // GLANCE_COMMAND_SEND_TIMEOUT now, before readiness decides whether this
                    // packet is sent.
                    if (glanceDevice.isSentPacketTimeout()) {
                        broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", device.getBluetoothDevice());
                    }

                    if (glanceDevice.isReadyToSentPacket()) {
                    	// A positive timeout stamps the deadline and posts code 1000
                    	// (MSG_UART_SENT_TIMEOUT) after 1000 ms. removeMessages keeps a single
                    	// check queued.
                    	if (timeout > 0) {
							glanceDevice.updateUartSentTimeStamp(timeout);
							mHandler.removeMessages(1000);
	                        mHandler.sendEmptyMessageDelayed(1000, 1000L);
                    	} else {
                    		// Zero means no reply is awaited, as used by executeDFUMode, so the
                    		// device is released before the write.
                    		glanceDevice.receivedUartSentResponse();
                    	}
                        Log.d("GlanceProtocolService", "Send Packet Header - " + String.format("0x%02x", cmdByte[0] & 0xFF));
                        String data = "Send Data hex values: ";
                        // Builds the hex dump for the debug log only; it has no effect on the
                        // packet.
                        for (int i = 0; i < cmdByte.length; i++) {
                            data += String.format("0x%02x ", cmdByte[i]);
                        }
						Log.d("GlanceProtocolService", data);

						boolean ret = writeRXCharacteristic(address,
								UART_SERVICE_UUID.toString(),
								UART_Write_CHAR_UUID.toString(), cmdByte);
						// A failed write releases the device so the next command is not refused
						// with 3, and returns 9.
						if (!ret) {
                        	glanceDevice.receivedUartSentResponse();
							iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL;
						}
                    } else {
                        Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS");
                        iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS;
                    }
				} else {
                    // Reached when the address is in mDeviceList but has no GlanceDevice, for
                    // example before onConnected has run.
                    iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
                }
			}

            return iRetStatus;
        }
	}
    
    /**
     * Switches UART TX notifications on or off. Command replies reach parseUartData only as these
     * notifications. It uses the same return codes as gettingRSCData and has no protocol version
     * check.
     */
    public int startGettingUARTData(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "startGettingUARTData");

			if (!mDeviceList.hasDevice(address)) {
                iRetStatus = 5;

			} else {
				BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address, UART_SERVICE_UUID.toString(), UART_TX_CHAR_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
    /**
     * Writes 16 (GLANCE_APP_BLE_CMD_GET_DATETIME).
     */
    public int getDateTime(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 16;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }    
    
    /**
     * Writes 56 followed by 1 for the 24-hour clock or 0 for the 12-hour clock.
     */
    public int setTimeFormat(String address, boolean is24Hours) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 56;
    	if(is24Hours == true)
    		cmdByte[1] = 0x01;
    	else
    		cmdByte[1] = 0x00;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }
    
    /**
     * Writes 57; the reply is parsed into a TimeFormat.
     */
    public int getTimeFormat(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 57;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }
    
    /**
     * Starts a normal log transfer. The request flag set on the GlanceDevice lets the timeout
     * check and the parse branch resume the transfer by re-requesting packets. It returns 6 when
     * the device has no GlanceDevice entry.
     */
    public int getLOGData(String address, int intNoOfSeqNum){
    	int iRetStatus = 0;
    	// Only 0 to 9 are accepted for the starting value, though the packet has room for 16 bits.
    	if( intNoOfSeqNum < 0 || intNoOfSeqNum > 9 ) {
    		 iRetStatus = 2;
    	}else {
    		// Little-endian 16-bit field: 3 is sent as [17, 3, 0].
    		byte[] cmdByte = new byte [3];
    		cmdByte[0] = 17 ;
    		cmdByte[1] = (byte) (intNoOfSeqNum & 0xFF );
    		cmdByte[2] = (byte) (( intNoOfSeqNum >> 8 ) & 0xFF );
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
			} else {
				GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
				if (glanceDevice != null) {
					glanceDevice.setRequestGetLogData();
					iRetStatus = writeUARTData(address, cmdByte );
				} else {
					iRetStatus = 6;
                }
            }
        }
    	return iRetStatus;
    }
    
    /**
     * Re-requests one packet of a normal log transfer from sendPartialLogDataHandler. It accepts
     * any packet number from 0 to 65535 and returns 5 without a GlanceDevice entry.
     */
    private int getLOGDataInternal(String address, int seqNo){
    	Log.d("GlanceProtocolService", "getLOGDataInternal address=" + address);
    	int iRetStatus = 0;
    	GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
    	if (glanceDevice == null) {
    		Log.e("GlanceProtocolService", "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
    		iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
    		return iRetStatus;
    	}
    	if( seqNo < 0 || seqNo > 65535 ) {
    		iRetStatus = 2;
    	}else {
    		byte[] cmdByte = new byte [3];
    		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_LOG_DATA ;
    		// Packet 300 is sent as [0x11, 0x2C, 0x01].
    		cmdByte[1] = (byte) (seqNo & 0xFF );
    		cmdByte[2] = (byte) (( seqNo >> 8 ) & 0xFF );
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
			} else {
                // The device is released before the write so the transfer's own pending request
                // does not block it. The 10000 ms deadline and the check are then set again after
                // the write, whatever the write returned.
                glanceDevice.receivedUartSentResponse();
				iRetStatus = writeUARTData(address, cmdByte);
                glanceDevice.updateUartSentTimeStamp(10000L);
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);

            }
        }
    	return iRetStatus;
    }
    
    /**
     * Writes 1, GLANCE_APP_BLE_CMD_GET_VERSIONS.
     */
    public int getFirmwareVersions(String address) {
		int iRetStatus = 0;
		
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 1;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Writes 3, GLANCE_APP_BLE_CMD_FACTORY_RESET.
     */
    public int executeFactoryReset(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 3;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Writes 4, GLANCE_APP_BLE_CMD_SHIPMENT_MODE.
     */
    public int executeShipmentMode(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 4;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Writes 13 (GLANCE_APP_BLE_CMD_DFU_MODE) and does not wait for a reply; a reply, if one
     * comes, is broadcast without touching the pending state.
     */
    public int executeDFUMode(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 13;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            // no response timeout for the DFU command
            iRetStatus = writeUARTData(address, cmdByte, 0L);
        }
        return iRetStatus;
    }

    /**
     * -1 is 0xFF as a byte, the code shared by several names. The reply goes to the BLE ID branch
     * of parseUartData.
     */
    public int getBLEID(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = -1;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Writes 41, GLANCE_APP_BLE_CMD_GET_STEP_COUNT.
     */
    public int getStepCount(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 41;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public boolean setDate(String address, int year, int month, int day) {
		boolean bRetStatus = false;
		if (year > 2555 || month <= 0 || month > 12 || day < 0 || day > 31
				|| (((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) && month == 2 && day > 28)
				|| ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && day > 30)) {
			return bRetStatus;
		}

		if( year < 2014 ) {
			year = 2014;
		}
    	String strYear = String.format("YY %02d", year - 2000);

        boolean bRet = false;

        if( bRet ) {
        	strYear = String.format("MM %02d", month );

            if( bRet ) {
            	strYear = String.format("DD %02d", day );
            }
        }

		return bRetStatus;
	}
    
    /********************************************
     * set date and time to firmware
     * 
     * @param year from 2016 to 2271
     * @param month from 1 to 12
     * @param day from 0 to 31
     * @param hour from 0 to 23
     * @param minute from 0 to 59
     * @param seconds from 0-59
     * return 0, no error
     * return 2, parameters errors
     * return 5, invalid device address
     * return 9, failed to send 
     * return 13, command not supported by the current protocol version
     *********************************************/
    public int setDateTime(String address, int year, int month, int day, int hour, int minute, int seconds) {
		int iRetStatus = 0;
		
		if( year < 2016 || year > 2271 ) { 
    		iRetStatus = 2; 
    		//year error    		
    	} else if( month <= 0 || month > 12 ) {   		
    		//month error
    		iRetStatus = 2; 
    	} else if( day < 0 || day > 31 ) {
    		//day error
    		iRetStatus = 2; 
    	} else if( hour < 0 || hour > 23 ) {
    		//hour error
    		iRetStatus = 2; 
    	} else if( minute < 0 || minute > 59){ 
    		//minute error 
    		iRetStatus = 2; 
    	} else if( seconds < 0 || seconds > 59 ){ 
    		//seconds error 
    		iRetStatus = 2; 
    	} else if( (month == 2
				&& (((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) ? day > 29 : day > 28))
				|| ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && day > 30)) {
    		// February allows day 29 only in leap years, so 2020 accepts it and 2100 does not,
    		// since 2100 is divisible by 100 but not by 400. Months 2, 4, 6, 9 and 11 also stop at
    		// day 30.
    		iRetStatus = 2;
    	} else {
    		byte[] cmdByte = new byte[7];
    		cmdByte[0] = 15 ;
    		// The year is an offset from 2016: 2020 is sent as 4, and 2271, the upper limit, as
    		// 255, the largest value one byte holds.
    		cmdByte[1] = (byte) (year - 2016 ); 
    		cmdByte[2] = (byte) month;
    		cmdByte[3] = (byte) day; 
    		cmdByte[4] = (byte) hour; 
    		cmdByte[5] = (byte) minute; 
    		cmdByte[6] = (byte) seconds;
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
            } else {
                iRetStatus = writeUARTData(address, cmdByte); 
            }
        }
    	return iRetStatus;
    }
    
    /**
     * Writes 60 followed by a level. Levels 1 to 3 are accepted, since NO_OF_OLED_INTENSITY (4) is
     * excluded.
     */
    public int setOLEDIntensity(String address, int intIntensity) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 60;
    	if( intIntensity < 1 || intIntensity >= 4 ) {
    		iRetStatus = 2;
    	}else {    	 
	    	cmdByte[1] = (byte) (intIntensity & 0xFF);	    	
	    	
	    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
	    	if( 1 < protocolVersion ) {
	    		iRetStatus = 13;
	    	} else {
	    		iRetStatus = writeUARTData(address, cmdByte );
	    	}
    	}
        return iRetStatus;
    }
    
    /**
     * Writes 61; the reply carries the level as an int.
     */
    public int getOLEDIntensity(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 61;
    
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
        return iRetStatus;
    }
    
    /**
     * Writes 58 followed by 0 or 1.
     */
    public int setUnitOfMeasure(String address, int intMetricType) {
    	int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 58;    	
    	if( intMetricType < 0 || intMetricType >= 2 ) {
    		iRetStatus = 2;
    	}else {
    		cmdByte[1] = (byte) (intMetricType & 0xFF );
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    /**
     * Writes 59; the reply is a UnitOfMeasure under EXTRA_UNIT.
     */
    public int getUnitOfMeasure(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 59;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Accepts 1 to 65535 so the goal fits two bytes.
     */
    public int setGoalByCalories(String address, int calories) {
		int iRetStatus = 0;
    	if( calories < 1 || calories > 65535 ) {
    		iRetStatus = 	2;
    	}else {
    		byte[] cmdByte = new byte[3];
    		// ByteBuffer is big-endian, so int_data[3] is the low byte and int_data[2] the next:
    		// 1500 = 0x05DC goes out as [64, 0xDC, 0x05].
    		byte[] int_data = ByteBuffer.allocate(4).putInt(calories).array(); 
    		cmdByte[0] = 64;    		
    		cmdByte[1] = int_data[3];
    		cmdByte[2] = int_data[2];
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    /**
     * Writes 65; the reply carries the goal under EXTRA_CALORIES.
     */
    public int getGoalByCalories(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 65;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /* set height in cm */
    public int setHeight(String address, int heightInCM) {
		int iRetStatus = 0;
    	if( heightInCM < 1 || heightInCM > 65535 ) {
    		iRetStatus = 	2;
    	}else {
    		byte[] cmdByte = new byte[3];
    		// Same byte order as setGoalByCalories: 170 cm goes out as [54, 0xAA, 0x00].
    		byte[] int_data = ByteBuffer.allocate(4).putInt(heightInCM).array(); 
    		cmdByte[0] = 54;
    		cmdByte[1] = int_data[3];
    		cmdByte[2] = int_data[2];
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    /* get height in cm */
    public int getHeight(String address) {
		// Writes 55; the reply carries centimetres under EXTRA_HEIGHT.
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 55;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /**
     * Writes 42; the reply's int array is broadcast under the EXTRA_HEIGHT string.
     */
    public int getPstorageLogInfo(String address) {
    	int iRetStatus = 0;
        
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = 42;
    	
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }

    /**
     * Resends the pstorage log info request from sendPstorageLogInfoHandler. Like the log
     * re-requests, it releases the device first and sets the 10000 ms deadline again after the
     * write.
     */
    private int getPstorageLogInfoInternal(String address) {
        Log.d("GlanceProtocolService", "getPstorageLogInfoInternal address=" + address);
        int iRetStatus = 0;
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.e("GlanceProtocolService", "getPstorageLogInfoInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            iRetStatus = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
            return iRetStatus;
        }
        byte[] cmdByte = new byte[1];
        cmdByte[0] = GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO;

        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            glanceDevice.receivedUartSentResponse();
            iRetStatus = writeUARTData(address, cmdByte);
            glanceDevice.updateUartSentTimeStamp(10000L);
            mHandler.removeMessages(1000);
            mHandler.sendEmptyMessageDelayed(1000, 1000L);

        }
        return iRetStatus;
    }

    /**
     * Accepts 1 to 65535. 70 goes out as [0x34, 0x46, 0x00], low byte first.
     */
    public int setWeight(String address, int weightInKG) {
        if(weightInKG < 1 || weightInKG > 65535) {
            return 2;
        }
        byte[] data = ByteBuffer.allocate(4).putInt(weightInKG).array();
        byte[] cmdByte = {0x34, data[3],data[2]};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);

        return retV;
    }

    /**
     * Writes 0x35 (53); the reply carries the weight under EXTRA_WEIGHT.
     */
    public int getWeight(String address) {
        byte[] cmdByte = {0x35};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);
        return retV;
    }

    /**
     * Writes the ASCII code of 'S', 0x53, the same byte getSupportedStreamMode writes. A reply is
     * parsed by the packet 83 branch of parseUartData.
     */
    public int resetDeviceGobalSettings(String address) {
        String resetCommand = "S";
        byte[] cmdByte = {(byte)resetCommand.charAt(0)};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);
        return retV;
    }

    /**
     * Accepts 0 to 255 and writes 0x07 followed by that byte.
     */
    public int setPowerMode(String address, int powerMode) {
        if(powerMode < 0 || powerMode > 255) {
            return 2;
        }
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 0x07;
        cmdByte[1] = (byte)(powerMode & 0xFF);
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);
        return retV;
    }

    /**
     * Writes 0x08; the reply carries the mode under EXTRA_POWER_MODE.
     */
    public int getPowerMode(String address) {
        byte[] cmdByte = {0x08};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
                13 : writeUARTData(address, cmdByte);
        return retV;
    }

    /**
     * Writes 40 (0x28); the reply carries the value under EXTRA_TXPOWER.
     */
    public int getTxPower(String address) {
        byte[] cmdByte = {40};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
                13 : writeUARTData(address, cmdByte);
        return retV;
    }

	/**
	 * Sends back the four stored acknowledgement bytes after 0x12. It returns 5 without a
	 * GlanceDevice entry and 10 when no stamp is stored. The stamp stays stored until a reply with
	 * ERROR_NONE arrives as packet 18.
	 */
	public int ackGetLogData(String address) {
		int retV = 5;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice != null) {
			byte[] timeStamp = glanceDevice.getAckTimeStamp();
			if(timeStamp == null) {
				return 10;
			}
			byte[] cmdByte = new byte[5];
			cmdByte[0] = 0x12;
			cmdByte[1] = timeStamp[0];
			cmdByte[2] = timeStamp[1];
			cmdByte[3] = timeStamp[2];
			cmdByte[4] = timeStamp[3];

			retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		}
		return retV;
	}

	// year is an offset from 2016
	public int ackGetLogData(String address, int year, int month, int day, int hours, int mins) {
        // Year is 0 to 99 as an offset from 2016. Day 0 passes this check, as it does in
        // setDateTime.
        if(year < 0 || year > 99 || month <=0 || month > 12 || day < 0 || day > 31 || hours < 0 || hours > 23 || mins < 0 || mins > 59) {
            return 2;
        }

		// The leap rule is applied to 2016 + year: year 4 (2020) accepts 29 February, and year 84
		// (2100) rejects it.
		if((month == 2) && ((((2016+year) % 4) != 0) || ((((2016+year) % 100) == 0) && (((2016+year) % 400) != 0))) && (day > 28)) {
			return 2;
		} else if((month == 2) && (day > 29)) {
			return 2;
		} else if(((month == 4) || (month == 6) || (month == 9) || (month == 11)) && (day > 30)) {
			return 2;
		}

		// Packet layout: 0x12, year offset, month, day, hour, minute, with no seconds.
		byte[] cmdByte = new byte[6];
		cmdByte[0] = 0x12;
		cmdByte[1] = (byte)year;
		cmdByte[2] = (byte)month;
		cmdByte[3] = (byte)day;
		cmdByte[4] = (byte)hours;
		cmdByte[5] = (byte)mins;

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

    public int setDeviceName(String address, String nickname) {
        // Returns 13 without contacting the device.
        return 13;
    }

    public int getDeviceName(String address) {
        // Returns 13 without contacting the device.
        return 13;
    }

	/**
	 * Starts a sleep log transfer from packet 0. It marks the GlanceDevice so timeouts and gaps
	 * lead to re-requests, and returns 6 without an entry.
	 */
	public int getSleepLogData(String address) {
		Log.d("GlanceProtocolService", "getSleepLogData address:" + address);
		byte[] cmdByte = {0x13, 0x00, 0x00};
		int retV;
		if(1 < getCurrentWorkingProtocolVersion(address)) {
			retV = 13;
		} else {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if(glanceDevice == null) {
				retV = 6;
			} else {
				glanceDevice.setRequestGetSleepLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	/**
	 * Re-requests one sleep log packet from sendPartialSleepLogDataHandler, using the same
	 * release, write and deadline order as getLOGDataInternal.
	 */
	private int getSleepLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getSleepLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}

		if((sequenceNo < 0) || (sequenceNo > 65535)) {
			return 2;
		}

		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x13;
		cmdByte[1] = (byte)(sequenceNo & 0xFF);
		cmdByte[2] = (byte)((sequenceNo >> 8) & 0xFF);

		// 1 only marks that the version check passed; the real result comes from writeUARTData.
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : 1;
		if(retV != 13) {
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

	/**
	 * Sends back the stored sleep stamp after 0x14, returning 5 without an entry or 10 without a
	 * stamp.
	 */
	public int ackGetSleepLogData(String address) {
		Log.d("GlanceProtocolService", "ackGetSleepLogData address:" + address);
		int retV = 5;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice != null) {
			byte[] timeStamp = glanceDevice.getAckSleepTimeStamp();
			if(timeStamp == null) {
				return 10;
			}
			byte[] cmdByte = new byte[5];
			cmdByte[0] = 0x14;
			cmdByte[1] = timeStamp[0];
			cmdByte[2] = timeStamp[1];
			cmdByte[3] = timeStamp[2];
			cmdByte[4] = timeStamp[3];

			retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
					13 : writeUARTData(address, cmdByte);
		}
		return retV;
	}

	/**
	 * Accepts 0 or 1 and writes 0x21 followed by that byte.
	 */
	public int setAutoWalk(String address, int autoWalkSetting) {
		if(autoWalkSetting < 0 || autoWalkSetting > 1) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x21;
		cmdByte[1] = (byte)(autoWalkSetting & 0xFF);
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x22; the reply carries the value under EXTRA_AUTOWALK.
	 */
	public int getAutoWalk(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);
		byte[] cmdByte = {0x22};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Accepts 0 or 1 and writes 0x25 followed by that byte.
	 */
	public int setBrownOut(String address, int brownOutSetting) {
		if(brownOutSetting < 0 || brownOutSetting > 1) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x25;
		cmdByte[1] = (byte)(brownOutSetting & 0xFF);
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x26; the reply carries the value under EXTRA_BROUNOUT.
	 */
	public int getBrownOut(String address) {
		Log.d("GlanceProtocolService", "getBrownOut address:" + address);
		byte[] cmdByte = {0x26};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int getVoltageLog(String address) {
		// Returns 13 without contacting the device.
		return 13;
	}

	/**
	 * Accepts 1 or 2. The reply deadline is 100000 ms, SET_CONECTION_INTERVAL_PACKET_TIMEOUT,
	 * instead of 10000.
	 */
	public int setConnectionInterval(String address, int connectionInterval) {
		if(connectionInterval < 1 || connectionInterval > 2) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x09;
		cmdByte[1] = (byte)(connectionInterval & 0xFF);
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte, 100000L);
		return retV;
	}

	/**
	 * Writes 0x0A; the reply carries the interval under EXTRA_CONNECTION_INTERVAL.
	 */
	public int getConnectionInterval(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);
		byte[] cmdByte = {0x0A};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x06; the reply carries an int under EXTRA_FINISH_CALIBRATION.
	 */
	public int executeFinishCalibration(String address) {
		Log.d("GlanceProtocolService", "executeFinishCalibration address:" + address);
		byte[] cmdByte = {0x06};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Accepts 1 to 255 and writes 0x05 followed by that byte.
	 */
	public int executeCalibrateFaceN(String address, int portrait) {
		Log.d("GlanceProtocolService", "executeCalibrateFaceN address:" + address);
		if(portrait < 1 || portrait > 255) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x05;
		cmdByte[1] = (byte)(portrait & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x17; the reply is broadcast under EXTRA_LP_CALIBRATION_DATA.
	 */
	public int getLPCalibrationData(String address) {
		Log.d("GlanceProtocolService", "getCalibrationData address:" + address);
		byte[] cmdByte = {0x17};
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x19; the reply is broadcast under EXTRA_FIFO_CALIBRATION_DATA.
	 */
	public int getFIFOCalibrationData(String address) {
		Log.d("GlanceProtocolService", "getCalibrationData address:" + address);
		byte[] cmdByte = {0x19};
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Reads one pstorage value at a page from 0 to 31 and an offset from 0 to 63. The reply is an
	 * int array under EXTRA_PSTORAGE_DATA.
	 */
	public int GetPstorValue(String address, int pageNumber, int offset) {
		Log.d("GlanceProtocolService", "GetPstorValue address:" + address);
		byte[] cmdByte = new byte[3];
		if((pageNumber < 0) || (pageNumber > 31) || (offset < 0) || (offset > 63)) {
			return 2;
		}
		cmdByte[0] = 0x27;
		cmdByte[1] = (byte)(pageNumber & 0xFF);
		cmdByte[2] = (byte)(offset & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Accepts -1, 0 or 1. The & 0xFF mask turns -1 into 0xFF on the wire.
	 */
	public int setBootupMode(String address, int mode) {
		if(mode < -1 || mode > 1) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x20;
		cmdByte[1] = (byte)(mode & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

    public int setClubHeadSpeed(String address, int clubHeadSpeed, int unitType) {
        // Returns 13 without contacting the device.
        return 13;
    }

	/**
	 * Builds a secondary display packet whose payload depends on displayType and the class of
	 * displayText. A type and value class that do not fit together return 2.
	 */
	public int setSecondoryDisplay(String address, int displayType, Object displayText) {
		byte[] cmdByte = null;
		// Types 0 and 4 take raw bytes. Up to 18 are allowed, so the packet is at most 20 bytes.
		if((displayType == 0x00 || displayType == 0x04) && displayText instanceof byte[]) {
			byte[] tempText = (byte[])displayText;
			int textLength = tempText.length;
			if(textLength > 18) {
				return 2;
			}
			cmdByte = new byte[textLength+2];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			for(int ii = 0; ii < textLength; ii++) {
				cmdByte[ii+2] = tempText[ii];
			}
		} else if((displayType == 0x01 || displayType == 0x02 || displayType == 0x03) && (displayText instanceof Float)) {
			Float speed = (Float) displayText;
			// Speed types are sent in tenths: 12.34f becomes 123 and goes out as [0x18, type,
			// 0x7B, 0x00].
			int speedInt = (int) (speed * 10);

			cmdByte = new byte[4];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			cmdByte[2] = (byte) (speedInt & 0xFF);
			cmdByte[3] = (byte) ((speedInt >> 8) & 0xFF);
		} else if(displayType == 0x05) {
			cmdByte = new byte[3];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			cmdByte[2] = 0;
		} else if(displayType == 0x06) {
			// Text such as "12.5km": the number before the first letter is sent in tenths, the rest as the unit
			String distanceInString = (String) displayText;
			// displayText must be a String for type 6, since the cast above throws otherwise. Text
			// with no letter leaves valueInt at 0 and the unit empty.
			int valueInt = 0;
			String unitString = "";
			for(int i = 0; i != distanceInString.length(); i++) {
				if(Character.isLetter(distanceInString.charAt(i))) {
					valueInt = (int) (Float.parseFloat(distanceInString.substring(0, i)) * 10);
					unitString = distanceInString.substring(i);
					break;
				}
			}
			if(valueInt > 9999) {
				return 2;
			}
			// The unit is cut to three characters.
			if(unitString.length() > 3) {
				unitString = unitString.substring(0, 3);
			}
			cmdByte = new byte[5+unitString.length()];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			cmdByte[2] = (byte) (valueInt & 0xFF);
			cmdByte[3] = (byte) ((valueInt >> 8) & 0xFF);
			for(int i = 0; i != unitString.length(); i++) {
				cmdByte[i+4] = (byte) unitString.charAt(i);
			}
			// "12.5km" becomes [0x18, 6, 125, 0, 'k', 'm', 0], with the value low byte first and a
			// closing zero.
			cmdByte[unitString.length()+4] = 0;

		} else if (displayType == 0x07) {
			// displayText must be an Integer for type 7.
			int tempo = (Integer) displayText;
			if(tempo > 9999) {
				return 2;
			}
			// Sent as two decimal pairs: 1234 becomes 12 and 34.
			int MSB = tempo/100;
			int LSB = tempo % 100;

			cmdByte = new byte[4];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			cmdByte[2] = (byte)MSB;
			cmdByte[3] = (byte)LSB;

		} else {
			// Any other type, or types 0 to 4 with the wrong value class, returns 2.
			return 2;
		}
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Hour, minute, second and enable are range-checked; the index is only masked to one byte.
	 */
	public int setAlarm(String address, int hour, int min, int sec, int enable, int index) {
		if(hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59 || enable < 0 || enable > 1) {
			return 2;
		}
		byte[] cmdByte = new byte[6];
		cmdByte[0] = 0x42;
		cmdByte[1] = (byte)(hour & 0xFF);
		cmdByte[2] = (byte)(min & 0xFF);
		cmdByte[3] = (byte)(sec & 0xFF);
		cmdByte[4] = (byte)(enable & 0xFF);
		cmdByte[5] = (byte)(index & 0xFF);
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x43 followed by the index byte.
	 */
	public int getAlarm(String address, int index) {
		Log.d("GlanceProtocolService", "getAlarm address:" + address);
		byte[] cmdByte = {0x43, (byte)(index & 0xFF)};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x23; the reply is broadcast under EXTRA_RESET_COLD_BOOT_COUNT_RESULT.
	 */
	public int resetColdBootCount(String address) {
		Log.d("GlanceProtocolService", "resetColdBootCount:" + address);
		byte[] cmdByte = {0x23};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x24; the reply carries the count under EXTRA_GET_COLD_BOOT_COUNT_RESULT.
	 */
	public int getColdBootCount(String address) {
		Log.d("GlanceProtocolService", "getColdBootCount:" + address);
		byte[] cmdByte = {0x24};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Writes 0x2B followed by 1 for true or 0 for false.
	 */
	public int setIsCaled(String address, boolean isCaled) {
		Log.d("GlanceProtocolService", "setIsCaled:" + address);
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x2B;
		if(isCaled) {
			cmdByte[1] = 1;
		} else {
			cmdByte[1] = 0;
		}
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	/**
	 * Requires a known version of at least 1, so an unknown device (-1) gets 8. The requesting
	 * flag lets checkUartSentTimeout set version 1 if the reply never comes.
	 */
	public int requestProtocolVersion(String address){
        Log.d("GlanceProtocolService", "requestProtocolVersion:" + address);
        byte[] cmdByte = {0x00};
        int retV = 0;
        if(getCurrentWorkingProtocolVersion(address) >= 1) {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if(glanceDevice == null) {
				retV = 5;
			} else {
				glanceDevice.setRequestingProtocolVersion();
				retV = writeUARTData(address, cmdByte);
			}
        } else {
			retV = 8;
		}
        return retV;
	}

	/**
	 * Starts a pro-run log transfer from packet 0 and marks the GlanceDevice so gaps and timeouts
	 * lead to re-requests. It returns 6 without an entry.
	 */
	public int getProRunLogData(String address) {
		Log.d("GlanceProtocolService", "getProRunLogData address:" + address);
		byte[] cmdByte = {0x15, 0x00, 0x00};
		int retV;
		if(1 < getCurrentWorkingProtocolVersion(address)) {
			retV = 13;
		} else {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if(glanceDevice == null) {
				retV = 6;
			} else {
				glanceDevice.setRequestGetProRunLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	/**
	 * Re-requests one pro-run packet from sendPartialProRunLogDataHandler, using the same release,
	 * write and deadline order as getLOGDataInternal.
	 */
	private int getProRunLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getProRunLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getProRunLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}

		if((sequenceNo < 0) || (sequenceNo > 65535)) {
			return 2;
		}

		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x15;
		cmdByte[1] = (byte)(sequenceNo & 0xFF);
		cmdByte[2] = (byte)((sequenceNo >> 8) & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : 1;
		if(retV != 13) {
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

	/**
	 * Starts a posture log transfer from packet 0 and marks the GlanceDevice. It returns 6 without
	 * an entry.
	 */
	public int getPostureLogData(String address) {
		Log.d("GlanceProtocolService", "getPostureLogData address:" + address);
		byte[] cmdByte = {0x1A, 0x00, 0x00};
		int retV;
		if(1 < getCurrentWorkingProtocolVersion(address)) {
			retV = 13;
		} else {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if(glanceDevice == null) {
				retV = 6;
			} else {
				glanceDevice.setRequestGetPostureLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	/**
	 * Re-requests one posture packet from sendPartialPostureLogDataHandler. The packet number is
	 * the missed sequence itself.
	 */
	private int getPostureLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getPostureLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getPostureLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}

		if((sequenceNo < 0) || (sequenceNo > 65535)) {
			return 2;
		}

		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x1A;
		cmdByte[1] = (byte)(sequenceNo & 0xFF);
		cmdByte[2] = (byte)((sequenceNo >> 8) & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : 1;
		if(retV != 13) {
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

/*
 * Builds UART command packets for Glance devices and sends them, with getters and setters
 * for device settings and logs. Every command first checks the working protocol version.
 */
    public int ackGetProRunLogData(String address)
    {
        // Returns 5 without an entry, 10 without a stored pro-run stamp, otherwise the version or
        // write result.
        int ret = 5;
        Log.d("GlanceProtocolService", "ackGetProRunLogData  address:" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if(device != null) {
            byte[] stamp = device.getAckProRunTimeStamp();
            if(stamp == null) {
                ret = 10;
            }
            else {
                // command, 4-byte timestamp, zero padding
                byte[] cmdByte = new byte[]{22
                    , stamp[0], stamp[1]
                    , stamp[2], stamp[3]
                    , 0,0
                    , 0,0
                };
                if(1 < getCurrentWorkingProtocolVersion(address)) {
                    ret = 13;
                }
                else {
                    ret = writeUARTData(address, cmdByte);
                }
            }
        }
        return ret;
    }
    public int ackGetPostureLogData(String address) {
        // Same checks as ackGetProRunLogData, with a 17-byte packet: 27, the four stamp bytes and
        // twelve zeros.
        int ret = 5;
        Log.d("GlanceProtocolService", "ackGetPostureLogData  address:" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if(device != null) {
            byte[] stamp = device.getAckPostureTimeStamp();
            if (stamp == null) {
                ret = 10;
            } else {
                // command, 4-byte timestamp, zero padding
                byte[] cmdByte = new byte[]{27
                        , stamp[0], stamp[1]
                        , stamp[2], stamp[3]
                        , 0, 0, 0, 0
                        , 0, 0, 0, 0
                        , 0, 0, 0, 0
                };
                if (1 < getCurrentWorkingProtocolVersion(address)) {
                    ret = 13;
                } else {
                    ret = writeUARTData(address, cmdByte);
                }
            }
        }
        return ret;
    }

    public int getDebugLogData(String address)
    {
        // Starts a debug log transfer at index 0. It returns 6 without an entry.
        int ret;
        Log.d("GlanceProtocolService", "getDebugLogData address:" + address);

        byte[] cmdByte = new byte[]{44
                , 0,0                           //start index
        };
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

            if(device != null) {
                device.setRequestGetDebugLogData();
                ret = writeUARTData(address, cmdByte);
            }
            else {
                ret = 6;
            }
        }
        return ret;
    }
    private int getDebugLOGDataInternal(String address, int index)
    {
        // Re-requests one debug page from sendPartialDebugLogDataHandler. The index must fit 16
        // bits, and the release, write and deadline order is the same as getLOGDataInternal.
        int ret;
        Log.d("GlanceProtocolService", "getDebugLOGDataInternal address=" + address);
        GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);

        if (device == null) {
            Log.e("GlanceProtocolService", "getDebugLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
        }
        else if((index >= 0) && (index <= 65535)) {
            byte[] cmdByte = new byte[]{GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA
                    , (byte) ((index)  & 0xff)           //index low byte
                    , (byte) ((index >> 8)& 0xff)        //index high byte
            };
            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                device.receivedUartSentResponse();
                ret = writeUARTData(address, cmdByte);
                device.updateUartSentTimeStamp(10000L);

                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }
        }
        else {
            ret = 2;
        }
        return ret;
    }
    public int clearDebugLOGData(String address)
    {
        // Writes 45 as a one-byte packet.
        int ret;
        Log.d("GlanceProtocolService", "clearDebugLOGData address:" + address);

        byte[] cmdByte = new byte[]{45
        };
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }


    public int sendDummyCommand(String address)
    {
        // Writes 0xEF 0x00. 0xEF reads as -17 in parseUartData, which routes the reply to
        // parseSendDummyCommand.
        int ret;
        Log.d("GlanceProtocolService", "sendDummyCommand:" + address);

        byte[] cmdByte = new byte[2];
        cmdByte[0] = (byte) 0xEF;
        cmdByte[1] = (byte) (0);

        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setAppConnectFinsih(String address, int flag)
    {
        // Accepts 0 or 1 and writes 12 followed by the flag.
        int ret;
        Log.d("GlanceProtocolService", "setAppConnectFinsih:" + address);
        if((flag < 0) || (flag > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 12;
            cmdByte[1] = (byte)flag;

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int setAge(String address, int age)
    {
        // Accepts ages 5 to 99, sent as one byte.
        int ret;
        if ((age < 5) || (age > 99)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 50;
            cmdByte[1] = (byte) (age);
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getAge(String address)
    {
        // Writes 51; the reply carries the age under EXTRA_AGE.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 51;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setGender(String address, int gender)
    {
        // Accepts 0 or 1 and writes 48 followed by that byte.
        int ret;
        if((gender<0) || (gender>1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 48;
            cmdByte[1] = (byte) (gender);
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getGender(String address)
    {
        // Writes 49; the reply carries the value under EXTRA_GENDER.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 49;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setHandArise(String address, int on)
    {
        // Accepts 0 or 1 and writes 68 followed by that byte.
        int ret;
        if ((on < 0) || (on > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 68;
            cmdByte[1] = (byte) (on);
            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getHandArise(String address)
    {
        // Writes 69; the reply carries the value under EXTRA_HAND_ARISE.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 69;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setStepGoal(String address, int stepgoal)
    {
        // Accepts 1000 to 65535.
        int ret;
        if((stepgoal < 1000) || (stepgoal > 65535)) {
            ret = 2;
        }
        else {
            // low two bytes of the goal, little-endian
            byte[] data = ByteBuffer.allocate(4).putInt(stepgoal).array();
            // 8000 = 0x1F40 goes out as [62, 0x40, 0x1F].
            byte[] cmdByte = new byte[3];
            cmdByte[0] = 62;
            cmdByte[1] = data[3];
            cmdByte[2] = data[2];

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getStepGoal(String address)
    {
        // Writes 63; the reply carries the goal under EXTRA_STEP_GOAL.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 63;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getFirmwareId(String address)
    {
        // Writes 2; the reply is a ByteArrayResult.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 2;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setProRunAutoDetectOn(String address, int on)
    {
        // Accepts 0 or 1 and writes 70 followed by that byte.
        int ret;
        Log.d("GlanceProtocolService", "setProRunAutoDetectOn:" + address + "," + on);
        if((on < 0) || (on > 1)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 70;
            cmdByte[1] = (byte)on;
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getProRunAutoDetectOn(String address)
    {
        // Writes 71; the reply carries the value under a key ending in ON__RESULT.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 71;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setActivityGoal(String address, int type, int value)
    {
        // Only the type is checked, not the value. The low 16 bits go out, so 70000 = 0x11170 is
        // sent as 0x70, 0x11.
        int ret;
        if((type < 0) || (type > 5)) {
            ret = 2;
        }
        else {
            // low two bytes of the value, little-endian
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte[] cmdByte = new byte[4];
            cmdByte[0] = 72;
            cmdByte[1] = (byte) type;
            cmdByte[2] = data[3];
            cmdByte[3] = data[2];
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getActivityGoal(String address, int type)
    {
        // The type is not checked; it is cast to one byte.
        int ret;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 73;
        cmdByte[1] = (byte)type;

        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setMainGoal(String address, int type)
    {
        // Accepts types 0 to 5.
        int ret;
        if((type < 0) || (type > 5)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[2];
            cmdByte[0] = 74;
            cmdByte[1] = (byte)type;
            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getMainGoal(String address)
    {
        // Writes 75; the reply carries the value under EXTRA_MAIN_GOAL.
        int ret;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 75;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setMPUMode(String address, int mode)
    {
        // The mode is not range-checked; only its low eight bits are sent.
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 47;
        cmdByte[1] = (byte)mode;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getMPUMode(String address)
    {
        // Writes 46; the reply carries the mode under EXTRA_GET_MPU_MODE_RESULT.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 46;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int resetStationaryCount(String address)
    {
        // Writes 85 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 85;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashTimestamp(String address)
    {
        // Writes 87; the reply is parsed into a DateTime.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 87;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setPostureMountMode(String address, int mode)
    {
        // The mode is not range-checked; only its low eight bits are sent.
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 88;
        cmdByte[1] = (byte)mode;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getPostureMountMode(String address)
    {
        // Writes 89 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 89;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getExactVoltage(String address)
    {
        // The packet is two bytes, with the second byte left at zero.
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 90;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getMPUZ_Axis(String address)
    {
        // The packet is two bytes, with the second byte left at zero.
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 91;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getCanReadJedec(String address)
    {
        // The packet is two bytes, with the second byte left at zero.
        byte[] cmdByte = new byte[2];
        cmdByte[0] = 92;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getSPIWhoami(String address)
    {
        // Writes 80 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 80;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashDataSize(String address)
    {
        // Writes 81 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 81;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getNorFlashData(String address)
    {
        // Writes 82; the reply is sent through broadcastSetter.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 82;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getSupportedStreamMode(String address)
    {
        // Writes 83, the same byte resetDeviceGobalSettings sends.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 83;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getMpuConfig(String address)
    {
        // Writes 84 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 84;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setUserDataAlarm(String address, GlanceStatus.AlarmResult alarmResult){
        // alarmResult must be non-null with at least four entries in mAlarm, each sent as hour,
        // minute, second and enable. None of the values is range-checked, and each is cast to one
        // byte.
        byte[] cmdByte = new byte[17];
        cmdByte[0] = 96;//set alarm
        cmdByte[1] = (byte)(alarmResult.mAlarm[0].mHour);
        cmdByte[2] = (byte)(alarmResult.mAlarm[0].mMin);
        cmdByte[3] = (byte)(alarmResult.mAlarm[0].mSecond);
        cmdByte[4] = (byte)(alarmResult.mAlarm[0].mEnable);
        cmdByte[5] = (byte)(alarmResult.mAlarm[1].mHour);
        cmdByte[6] = (byte)(alarmResult.mAlarm[1].mMin);
        cmdByte[7] = (byte)(alarmResult.mAlarm[1].mSecond);
        cmdByte[8] = (byte)(alarmResult.mAlarm[1].mEnable);
        cmdByte[9] = (byte)(alarmResult.mAlarm[2].mHour);
        cmdByte[10] = (byte)(alarmResult.mAlarm[2].mMin);
        cmdByte[11] = (byte)(alarmResult.mAlarm[2].mSecond);
        cmdByte[12] = (byte)(alarmResult.mAlarm[2].mEnable);
        cmdByte[13] = (byte)(alarmResult.mAlarm[3].mHour);
        cmdByte[14] = (byte)(alarmResult.mAlarm[3].mMin);
        cmdByte[15] = (byte)(alarmResult.mAlarm[3].mSecond);
        cmdByte[16] = (byte)(alarmResult.mAlarm[3].mEnable);

        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int getUserDataAlarm(String address){
        // Writes 97; the reply's alarms are broadcast under EXTRA_GET_USER_DATA_1_ALARM_RESULT.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 97;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    public int setUserDataProfile(String address, GlanceStatus.UserData2Profile userData2Profile){
        // Each field is checked in turn, and the first out-of-range field returns 2. The checks
        // are age 5 to 99, height, weight, calories and step goal 1 to 65535, main goal 0 to 5 and
        // brightness 0 to 3.
        int ret;
        if ((userData2Profile.mAge < 5) || (userData2Profile.mAge > 99)) {
            ret = 2;
        }
        else if((userData2Profile.mHeight < 1) || (userData2Profile.mHeight > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mWeight < 1) || (userData2Profile.mWeight > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mMainGoal < 0)
            || (userData2Profile.mMainGoal > 5)){
            ret = 2;
        }
        else if((userData2Profile.mOledBrightness < 0)
            || (userData2Profile.mOledBrightness > 3)){
            ret = 2;
        }
        else if((userData2Profile.mCaloriesGoal < 1)
            || (userData2Profile.mCaloriesGoal > 65535)){
            ret = 2;
        }
        else if((userData2Profile.mStepGoal < 1)
            || (userData2Profile.mStepGoal > 65535)){
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[17];
            cmdByte[0] = 98;
            cmdByte[1] = (byte) ((userData2Profile.mWeight) & 0xff);
            cmdByte[2] = (byte) ((userData2Profile.mWeight >> 8) & 0xff);
            cmdByte[3] = (byte) ((userData2Profile.mHeight) & 0xff);
            cmdByte[4] = (byte) ((userData2Profile.mHeight >> 8) & 0xff);
            cmdByte[5] = (byte) userData2Profile.mAge;
            // Bytes 6 to 10 are sent as zeros.
            cmdByte[6] = (byte) (0);
            cmdByte[7] = (byte) (0);
            cmdByte[8] = (byte) (0);
            cmdByte[9] = (byte) (0);
            cmdByte[10] = (byte)(0);
            // Main goal 5 (binary 101) puts 0x40 in byte 11 and sets bit 0 of byte 12.
            cmdByte[11] = (byte) ((userData2Profile.mMainGoal & 3) << 6);//main goal bits 0-1 in bit 6-7

            //Setting 1
            //bit 7: gender, bit 6: unit, bit 5: time format, bit 4: view watch, bit 3-2: OLED brightness, bit 1: auto detect pro run, bit 0: main goal bit 2
            int mCmdUserDataSetting1 = 0;
            mCmdUserDataSetting1 |= (userData2Profile.mGender == 1) ? 0x80 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mUnit == 1) ? 0x40 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mTimeFormat == 1) ? 0x20 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mViewWatch == 1) ? 0x10 : 0;
            mCmdUserDataSetting1 |= (userData2Profile.mOledBrightness & 3) << 2;
            mCmdUserDataSetting1 |= (userData2Profile.mMainGoal & 4) >> 2;
            mCmdUserDataSetting1 |= (userData2Profile.mAutoDetectProrun == 1) ? 0x2 : 0;
            // Gender 1, time format 1, brightness 2, auto-detect 1 and main goal 5, with unit and
            // view watch 0, give 0x80 | 0x20 | 0x08 | 0x01 | 0x02 = 0xAB.
            cmdByte[12] = (byte) mCmdUserDataSetting1;

            // Calories and step goals are little-endian 16-bit values in bytes 13 to 16.
            cmdByte[13] = (byte) (userData2Profile.mCaloriesGoal & 0xff);
            cmdByte[14] = (byte) ((userData2Profile.mCaloriesGoal >> 8) & 0xff);
            cmdByte[15] = (byte) (userData2Profile.mStepGoal & 0xff);
            cmdByte[16] = (byte) ((userData2Profile.mStepGoal >> 8) & 0xff);

            if(1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            }
            else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getUserDataProfile(String address){
        // Writes 99 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 99;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setUserDataGoal(String address, GlanceStatus.UserData3Goal userData3Goal){
        // Each of the four goals must be 1 to 65535. They are sent little-endian in the order walk
        // distance, walk duration, run distance, run duration.
        int ret;

        if ((userData3Goal.mWalkDistanceGoal < 1) || (userData3Goal.mWalkDistanceGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mWalkDurationGoal < 1) || (userData3Goal.mWalkDurationGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mRunDistanceGoal < 1) || (userData3Goal.mRunDistanceGoal > 65535)) {
            ret = 2;
        }
        else if ((userData3Goal.mRunDurationGoal < 1) || (userData3Goal.mRunDurationGoal > 65535)) {
            ret = 2;
        }
        else {
            byte[] cmdByte = new byte[9];
            cmdByte[0] = 100;
            cmdByte[1] = (byte) ((userData3Goal.mWalkDistanceGoal) & 0xff);
            cmdByte[2] = (byte) ((userData3Goal.mWalkDistanceGoal >> 8) & 0xff);
            cmdByte[3] = (byte) ((userData3Goal.mWalkDurationGoal) & 0xff);
            cmdByte[4] = (byte) ((userData3Goal.mWalkDurationGoal >> 8) & 0xff);
            cmdByte[5] = (byte) ((userData3Goal.mRunDistanceGoal) & 0xff);
            cmdByte[6] = (byte) ((userData3Goal.mRunDistanceGoal >> 8) & 0xff);
            cmdByte[7] = (byte) ((userData3Goal.mRunDurationGoal) & 0xff);
            cmdByte[8] = (byte) ((userData3Goal.mRunDurationGoal >> 8) & 0xff);

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }
    public int getUserDataGoal(String address){
        // Writes 101 as a one-byte packet.
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 101;
        int ret;
        if(1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        }
        else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }
    /**
     * The field is static, so the listener is shared by every instance; onUnbind clears it. Only
     * motion stream data is passed to it.
     */
    public void setOnUartReceivedListener(OnUartReceivedListener listener)
    {
        OnUartReceivedListener = listener;
    }

    // Dispatches an incoming UART packet by its first byte: parses the reply and broadcasts the result,
    // or asks again for missing log packets.
    public void parseUartData(BluetoothDevice btObj, byte [] data) {
        String action = "";
        // The version is read before parsing and passed to each parser.
        int protocolVersion = getCurrentWorkingProtocolVersion(btObj.getAddress());

        Log.d("GlanceProtocolService", "parseUartData, mCurrentProtocolVersion="+protocolVersion);

        // An empty packet is ignored without releasing the device, so the timeout check later
        // reports the command as timed out.
        if ((data == null) || (data.length == 0)) {
            Log.e("GlanceProtocolService", "parseUartData: receive zero or null UartData");
            return;
        }
        // Java bytes are signed, so first bytes from 0x80 to 0xFF compare as negative: 0xFF is -1
        // and 0xEF is -17.
        byte packetId = data[0];

        Log.d("GlanceProtocolService", "Packet Header - "+String.format("0x%02x", ((int) data[0] & 0xff)));
        String hexValues= "Data hex values: ";
        for (int i=0; i<data.length; i++) {
            hexValues = hexValues + String.format("0x%02x ", data[i]);
        }
        Log.d("GlanceProtocolService", hexValues);

        // Replies from a device without a GlanceDevice entry are dropped without a broadcast.
        GlanceDeviceList.GlanceDevice glanceObj = mGlanceDeviceList.findGlanceDevice(btObj.getAddress());
        if (null == glanceObj) {
            Log.e("GlanceProtocolService", "parseUartData: Glance Device BT Object not found");
            return;
        }

        if (packetId == 0) {
            // Clearing the request first stops a later timeout from overwriting the version with
            // 1.
            glanceObj.resetRequestingProtocolVersion();

            GlanceStatus.ProtocolVersionResult ret = mProtocol.parseReplyProtocolVersion(data, protocolVersion);
            // A reply that fails to parse stores version 1, so commands keep passing the 1 <
            // version check.
            if (ret.mRet == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.setProtocolVersion(ret.mProtocolVersion);
            else
                 glanceObj.setProtocolVersion(1);
            action = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
            broadcastGetProtocolVersion(action, btObj, ret.mProtocolVersion, ret.mRet);

        } else if (packetId == 1) {
            GlanceStatus.FirmwareVersionResult ret = mProtocol.parseReplyGetFirmwareVersionPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
            broadcastGetFrimwareVersion(action, btObj, ret.mFirmwareVersion, ret.mRet);

        } else if (packetId == 41) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetStepCountPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
            broadcastGetStepCount(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 3) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyFactoryResetPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE";
            broadcastFactoryReset(action, btObj, ret);

        } else if (packetId == 4) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyShipmentModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE";
            broadcastShipmentMode(action, btObj, ret);

        } else if (packetId == 13) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyDFUModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE";
            broadcastDFUMode(action, btObj, ret);

        } else if (packetId == 56) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplySetTimeFormatPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE";
            broadcastSetTimeFormat(action, btObj, ret);

        } else if (packetId == 57) {
            GlanceStatus.TimeFormatResult result = mProtocol.parseReplyGetTimeFormatPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE";
            broadcastGetTimeFormat(action, btObj, result.mTimeFormat, result.mRet);

        } else if (packetId == 58) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUnitPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE";
            broadcastSetUnit(action, btObj, result);

        } else if (packetId == 59) {
            GlanceStatus.UnitOfMeasureResult result = mProtocol.parseReplyGetUnitPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_UNIT";
            broadcastGetUnit(action, btObj, result.mUnitOfMeasure, result.mRet);

        } else if (packetId == 60) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetBrightnessPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE";
            broadcastSetScreenBrightness(action, btObj, result);

        } else if (packetId == 61) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetBrightnessPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE";
            broadcastGetScreenBrightness(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 7) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetPowerModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
            broadcastSetPowerMode(action, btObj, result);

        } else if (packetId == 8) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPowerModePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE";
            broadcastGetPowerMode(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 40) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetTxPowerPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE";
            broadcastGetTxPower(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 64) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetCaloriesPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE";
            broadcastSetCalories(action, btObj, result);

        } else if (packetId == 65) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetCaloriesPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE";
            broadcastGetCalories(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 52) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetWeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE";
            broadcastSetWeight(action, btObj, result);

        } else if (packetId == 53) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetWeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE";
            broadcastGetWeight(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 54) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetHeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE";
            broadcastSetHeight(action, btObj, result);

        } else if (packetId == 55) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetHeightPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE";
            broadcastGetHeight(action, btObj, ret.mValue, ret.mRet);

        } else if (packetId == 42) {
            GlanceStatus.IntegerArrayResult ret = mProtocol.getPstorageLogInfo(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE";
            broadcastGetPstorageLogInfo(action, btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 15) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetDateTimePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
            broadcastSetDateTime(action, btObj, result);

        } else if (packetId == 16) {
            GlanceStatus.DateTime ret = mProtocol.parseReplyGetDateTimePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
            broadcastGetDateTime(action, btObj, ret, ret.mRet);

        } else if (packetId == 17) {
            // The parser adds this packet to the device's log buffers. It returns null until the
            // transfer is complete or a gap is found.
            GlanceStatus.LogData result = mProtocol.parseReplyGetLogDataPacket(data, glanceObj, protocolVersion);

            int logIndex = glanceObj.getLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getLogData().RawDataArray != null)
                totalPackets = glanceObj.getLogData().RawDataArray.size();
            // Progress is sent only after the raw array holds packets: index 30 of 120 reports 25.
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastGetLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if ( (result != null)) {
                // -1 means no gap, so the transfer is finished and the request flag is cleared
                // before broadcasting.
                if (result.mMissedSeq == -1) {
                    glanceObj.resetRequestGetLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
                    broadcastGetLogData(action, btObj, result, result.mRet);

                    // The buffers are cleared after the broadcast, so the next transfer starts
                    // empty.
                    glanceObj.getLogData().resetRawData();
                    glanceObj.flushRawSportData();
                } else {
                    // The retry count restarts for each new gap, so each gap gets its own retries.
                    glanceObj.resetRequestGetLogDataRetry();
                    glanceObj.setRequestGetLogData();
                    // One requested packet covers four sequence numbers, matching
                    // checkUartSentTimeout: missed sequence 9 asks for packet 9 / 4 + 1 = 3.
                    int nextLogIndex = (result.mMissedSeq / 4) + 1;
                    sendPartialLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Keeps the timeout check alive while packets of a transfer are still arriving.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == -1) {
            // 0xFF answers getBLEID, the only 0xFF command written; the name commands are not sent.
            GlanceStatus.BLEID result  = mProtocol.parseReplyGetBLEID(data, protocolVersion);
            // The literal equals GLANCE_BLE_ID_RESPONSE.
            action = "com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE";
            broadcastGetBLEID(action, btObj, result, result.mRet);

        } else if (packetId == -1) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetDeviceNamePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
            broadcastSetDeviceName(action, btObj, result);

        } else if (packetId == -1) {
            GlanceStatus.DeviceName result  = mProtocol.parseReplyGetDeviceNamePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
            broadcastGetDeviceName(action, btObj, result, result.mRet);

        } else if (packetId == 18) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckGetLogDataPacket(data, protocolVersion);
            // The stamp is cleared only on success, so ackGetLogData can resend the same stamp
            // after a failed acknowledgement.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
            broadcastGetAckLogData(action, btObj, result);

        } else if (packetId == 19) {
            // Sleep packets are handled like normal log packets, with the sleep buffers.
            GlanceStatus.SleepLogData result = mProtocol.parseReplyGetSleepLogDataPacket(data, glanceObj, protocolVersion);

            int logIndex = glanceObj.getSleepLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getSleepLogData().RawDataArray != null)
                totalPackets = glanceObj.getSleepLogData().RawDataArray.size();
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
                // Percentage of received sleep packets, for example 12 of 48 gives 25.
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastSleepLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if (result != null) {
                if( (result.mMissedSeq == -1) ) {
                    glanceObj.resetRequestGetSleepLogData();

                    // The literal has no dot after the package, matching
                    // GLANCE_GET_SLEEP_LOGDATA_RESPONSE.
                    action = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
                    broadcastGetSleepLogData(action, btObj, result, result.mRet);
                    glanceObj.getSleepLogData().resetRawData();
                    glanceObj.flushRawSleepData();
                } else {
                    glanceObj.resetRequestGetSleepLogDataRetry();
                    glanceObj.setRequestGetSleepLogData();
                    // Sleep packets also cover four sequence numbers each: missed 9 asks for
                    // packet 3.
                    int nextLogIndex = (result.mMissedSeq / 4) + 1;
                    sendPartialSleepLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Keeps the timeout check alive while sleep packets are still arriving.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 20) {
            // The sleep stamp is cleared only on success.
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckSleepGetLogDataPacket(data, protocolVersion);
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckSleepTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
            broadcastGetAckSleepLogData(action, btObj, result);

        } else if (packetId == 33) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetAutoWalk(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE";
            // Set replies from here on mostly go through broadcastSetter with the result key named
            // by the caller.
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT", btObj, result);

        } else if (packetId == 34) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetAutoWalk(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_AUTOWALK", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 37) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetBrownOut(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT", btObj, result);

        } else if (packetId == 38) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetBrownOut(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_BROUNOUT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == -1) {
            GlanceStatus.VoltageLogData result = mProtocol.parseReplyGetVoltageLog(data, glanceObj);
            if (result != null) {
                action = "com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE";
                broadcastGetVoltageLogData(action, btObj, result, result.mRet);

            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 9) {
            // The set connection interval reply has a value, so it goes through
            // broadcastGetInteger with its ErrorResponse under EXTRA_GET_RESULT.
            GlanceStatus.IntegerResult ret = mProtocol.parseReplySetConnectInterval(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 10) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetConnectInterval(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 6) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyFinishCalibration(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 5) {
            GlanceStatus.CalibrationFaceResult result = mProtocol.parseReplyCalibrateFaceN(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE";
            broadcastCalibrationFaceResult(action, "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N", btObj, result, result.mRet);

        } else if (packetId == 23) {
            GlanceStatus.CalibrationData result = mProtocol.parseReplyGetLPCalibrationData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE";
            broadcastGetCalibrationData(action, "com.ralvinor.bleframework.EXTRA_LP_CALIBRATION_DATA", btObj, result, result.mRet);

        } else if (packetId == 25) {
            GlanceStatus.CalibrationData result = mProtocol.parseReplyGetFIFOCalibrationData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE";
            broadcastGetCalibrationData(action, "com.ralvinor.bleframework.EXTRA_FIFO_CALIBRATION_DATA", btObj, result, result.mRet);

        } else if (packetId == 39) {
            GlanceStatus.IntegerArrayResult ret = mProtocol.parseReplyGetPstorageData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE";
            broadcastGetIntegerArray(action, "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA", btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 32) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetBootupMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT", btObj, result);

        } else if (packetId == 14) {
            GlanceStatus.BatteryResult ret = mProtocol.parseReplyGetBatteryLevel(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE";
            // The whole BatteryResult is sent, not just a level.
            broadcastGetBatteryLevel(action, "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL", btObj, ret, ret.mRet);

        } else if (packetId == -1) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetClubHeadSpeed(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT", btObj, result);

        } else if (packetId == 24) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetSecondaryDisplay(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT", btObj, result);

        } else if (packetId == 35) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyResetColdBootCold(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT", btObj, result);

        } else if (packetId == 36) {
            GlanceStatus.IntegerResult result = mProtocol.parseReplyGetColdBootCount(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT", btObj, result.mValue, result.mRet);

        } else if (packetId == 43) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetIsCaled(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT", btObj, result);

        } else if (packetId == -17) {
            // -17 is 0xEF, the dummy command's opcode.
            GlanceStatus.ErrorResponse result = mProtocol.parseSendDummyCommand(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_GET_RESULT", btObj, result);

        } else if (packetId == 21) {
            // Pro-run packets are handled like normal log packets, with the pro-run buffers.
            GlanceStatus.ProRunLogData result = mProtocol.parseReplyGetProRunLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getProRunLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getProRunLogData().RawDataArray != null)
                totalPackets = glanceObj.getProRunLogData().RawDataArray.size();
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastProRunLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if ( (result != null)) {
                if (result.mMissedSeq == -1) {
                    glanceObj.resetRequestGetProRunLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE";
                    broadcastGetProRunLogData(action, btObj, result, result.mRet);

                    glanceObj.getProRunLogData().resetRawData();
                    glanceObj.flushRawProRunData();

                } else {
                    glanceObj.resetRequestGetProRunLogDataRetry();
                    glanceObj.setRequestGetProRunLogData();
                    // Pro-run packets cover two sequence numbers each: missed 9 asks for packet 9
                    // / 2 + 1 = 5.
                    int nextLogIndex = (result.mMissedSeq / 2) + 1;
                    sendPartialProRunLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Keeps the timeout check alive while pro-run packets are still arriving.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 26) {
            // Posture packets use mRawDataArray rather than RawDataArray.
            GlanceStatus.PostureLogData result = mProtocol.parseReplyGetPostureLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getPostureLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getPostureLogData().mRawDataArray != null)
                totalPackets = glanceObj.getPostureLogData().mRawDataArray.size();
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                // The posture progress helper also releases the device after broadcasting.
                broadcastPostureLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if( (result != null)) {
                if( (result.mMissedSeq == -1) ) {
                    glanceObj.resetRequestGetPostureLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE";
                    broadcastGetPostureLogData(action, btObj, result, result.mRet);

                    glanceObj.getPostureLogData().resetRawData();
                    glanceObj.flushRawPostureData();
                } else {
                    glanceObj.resetRequestGetPostureLogDataRetry();
                    glanceObj.setRequestGetPostureLogData();
                    // The posture missed sequence is used as the packet number as it is.
                    int nextLogIndex = result.mMissedSeq;
                    sendPartialPostureLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Keeps the timeout check alive while posture packets are still arriving.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 27) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckPostureLogDataPacket(data, protocolVersion);
            // The posture stamp is cleared only on success.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckPostureTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE";
            broadcastGetAckPostureLogData(action, btObj, result);

        } else if (packetId == 22) {
            GlanceStatus.ErrorResponse result  = mProtocol.parseReplySetAckProRunGetLogDataPacket(data, protocolVersion);
            // The pro-run stamp is cleared only on success.
            if (result == GlanceStatus.ErrorResponse.ERROR_NONE)
                glanceObj.resetAckProRunTimeStamp();
            action = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
            broadcastGetAckProRunLogData(action, btObj, result);

        } else if (packetId == 12) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyAppConnectionFinishPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT", btObj, result);

        } else if (packetId == 50) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetAgePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT", btObj, result);

        } else if (packetId == 51) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetAgePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_AGE", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 48) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetGenderPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT", btObj, result);

        } else if (packetId == 49) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetGenderPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GENDER", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 68) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetHandArisePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT", btObj, result);

        } else if (packetId == 69) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetHandArisePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_HAND_ARISE", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 62) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetStepGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT", btObj, result);

        } else if (packetId == 63) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetStepGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_STEP_GOAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 2) {
            GlanceStatus.ByteArrayResult ret = mProtocol.parseReplyGetFirmwareIdPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
            broadcastByteArray(action, "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT", btObj, ret, ret.mRet);

        } else if (packetId == 70) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetProRunAutoDetectOnPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT", btObj, result);

        } else if (packetId == 71) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPorRunAutoDetectOnPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 72) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetActivityGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT", btObj, result);

        } else if (packetId == 73) {
            GlanceStatus.IntegerArrayResult ret = mProtocol.parseReplyGetActivityGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
            broadcastGetIntegerArray(action, "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL", btObj, ret.mIntegerArray, ret.mRet);

        } else if (packetId == 74) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetMainGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT", btObj, result);

        } else if (packetId == 75) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMainGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_MAIN_GOAL", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 44) {
            // Debug pages are handled like the other logs, with the debug buffers.
            GlanceStatus.DebugLogData result = mProtocol.parseReplyGetDebugLogDataPacket(data, glanceObj, protocolVersion);
            int logIndex = glanceObj.getDebugLogData().mCurrentLogIndex;
            int totalPackets = 0;
            if (glanceObj.getDebugLogData().RawDataArray != null)
                totalPackets = glanceObj.getDebugLogData().RawDataArray.size();
            if ((logIndex >= 0) && (totalPackets > 0)) {
                action = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
                int logIndexProgressValue = (int) ((float) logIndex / (float) totalPackets * 100.0f);
                broadcastDebugLogProgressData(action, btObj, logIndexProgressValue, GlanceStatus.ErrorResponse.ERROR_NONE);
            }
            if( (result != null)) {
                if( (result.mMissedSeq == -1) ) {
                    glanceObj.resetRequestGetDebugLogData();

                    action = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
                    broadcastGetDebugLogData(action, btObj, result, result.mRet);

                    glanceObj.getDebugLogData().resetRawData();
                    glanceObj.flushRawDebugData();
                } else {
                    glanceObj.resetGetDebugLogDataRetry();
                    glanceObj.setRequestGetDebugLogData();
                    // The debug missed sequence is used as the index as it is.
                    int nextLogIndex = result.mMissedSeq;
                    sendPartialDebugLogDataHandler(btObj.getAddress(), nextLogIndex);
                }
            } else {
                // No complete reply yet: extend the response timeout and re-arm the response check
                glanceObj.updateUartSentTimeStamp(10000L);

                // Keeps the timeout check alive while debug pages are still arriving.
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);
            }

        } else if (packetId == 45) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyClearDebugLogDataPacket(data, protocolVersion);
            // The result is broadcast whatever it is.
            action = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
            broadcastClearDebugLogData(action, btObj, result);

        } else if(packetId == 47) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetMPUPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT", btObj, result);

        } else if(packetId == 46) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMPUPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 80) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetSPIWhoamiPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT", btObj, ret.mValue, ret.mRet);

        } else if (packetId == 81) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetNorFlashDataSize(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE";
            // Action and key are the same string for this reply.
            broadcastGetNorFlashDataSize(action, "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 82) {
            GlanceStatus.ErrorResponse ret = mProtocol.parseReplyGetNorFlashData(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_GET_NOR_FLASH_DATA_RESULT", btObj, ret);

        } else if (packetId == 83) {
            GlanceStatus.SupportedStreamModeResult ret = mProtocol.parseReplyGetSupportedStreamMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE";

            broadcastGetSupportedStreamMode(action, "com.ralvinor.bleframework.EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT", btObj, ret, ret.mRet);

        } else if(packetId == 84) {
            GlanceStatus.MpuConfigResult ret = mProtocol.parseReplyGetMPUConfig(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE";

            broadcastGetMpuConfig(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_CONFIG_RESULT", btObj, ret, ret.mRet);

        } else if(packetId == 85) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplyResetStationaryCount(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_RESET_STATIONARY_COUNT_RESULT", btObj, result);

        } else if(packetId == 87) {
            GlanceStatus.DateTime ret = mProtocol.parseReplyGetNorFlashTimestamp(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE";
            // The NOR flash timestamp reuses the DateTime helper and key, with its own action.
            broadcastGetDateTime(action, btObj, ret, ret.mRet);

        } else if(packetId == 88) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetPostureMountMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_POSTURE_MOUNT_MODE_RESULT", btObj, result);

        } else if(packetId == 89) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetPostureMountMode(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_POSTURE_MOUNT_MODE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 90) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetExactVoltage(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_EXACT_VOLTAGE_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 91) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetMPUZ_Axis(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_MPU_Z_AXIS_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 92) {
            GlanceStatus.IntegerResult ret = mProtocol.parseReplyGetCanReadJedec(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE";
            broadcastGetInteger(action, "com.ralvinor.bleframework.EXTRA_GET_CAN_READ_JEDEC_RESULT", btObj, ret.mValue, ret.mRet);

        } else if(packetId == 96) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplysetUserDataAlarmPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT", btObj, result);

        } else if(packetId == 97) {
            GlanceStatus.UserData1AlarmResult ret = mProtocol.parseReplyGetUserDataAlarmPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
            // The nested AlarmResult is sent, not the UserData1AlarmResult wrapper.
            broadcastGetUserDataAlarm(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT", btObj, ret.mAlarmResult, ret.mRet);

        } else if(packetId == 98) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUserData2ProfilePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT", btObj, result);

        } else if(packetId == 99) {
            GlanceStatus.UserData2ProfileResult ret = mProtocol.parseReplyGetUserData2ProfilePacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
            // The nested UserData2Profile is sent.
            broadcastGetUserDataProfile(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT", btObj, ret.mUserData2Profile, ret.mRet);

        } else if(packetId == 100) {
            GlanceStatus.ErrorResponse result = mProtocol.parseReplySetUserDataGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
            broadcastSetter(action, "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT", btObj, result);

        } else if(packetId == 101) {
            GlanceStatus.UserData3GoalResult ret = mProtocol.parseReplyGetUserDataGoalPacket(data, protocolVersion);
            action = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
            // The nested UserData3Goal is sent.
            broadcastGetUserDataGoal(action, "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT", btObj, ret.mUserData3Goal, ret.mRet);
        }
    }

    /**
     * Sends one re-request for a normal log packet and sorts the outcome into done, retry later or
     * fail. It runs under the mDeviceList lock when reached from parseReceivedPacket or
     * checkUartSentTimeout, and without it from MyHandler.
     */
    private void sendPartialLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        // The log-text mentions of sleep and pstorage in the two checks above do not change the
        // behaviour.
        int ret = getLOGDataInternal(address,seqNo);
        // A successful write still uses one retry. When IncrementRequestGetLogDataRetry(5) returns
        // false, ret 0 falls through to the final failure branch.
        if (ret == 0 && glanceDevice.IncrementRequestGetLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Failure ends the transfer: the device is released, the request and buffers are
                // reset, and a LogData marked ERROR_INCORRECT_CHECKSUM is broadcast whatever the
                // send error was.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetLogData();
                glanceDevice.resetLogData();
                glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetLogDataRetry(5)) {
                // The same packet is retried 2000 ms later through code 1002
                // (MSG_REQUEST_GET_LOG_DATA); removeMessages keeps one retry queued.
                Log.e("GlanceProtocolService", "sendPartialLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1002;
                msg.setData(bundle);
                mHandler.removeMessages(1002);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // Any other result, or a retryable one with no retries left, also ends the transfer
            // with ERROR_INCORRECT_CHECKSUM.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetLogData();
            glanceDevice.resetLogData();
            glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * Same decision flow as sendPartialLogDataHandler, for the sleep log, with code 1003 for the
     * delayed retry.
     */
    private void sendPartialSleepLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        // A write that succeeds with no retries left still ends the transfer in the final branch.
        int ret = getSleepLOGDataInternal(address,seqNo);
        if (ret == 0 && glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialSleepLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Fails the sleep transfer at once for an unknown address, a null packet or a
                // packet number out of range.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetSleepLogData();
                glanceDevice.resetSleepLogData();
                glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetSleepLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialSleepLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                // Retries the same sleep packet 2000 ms later through code 1003
                // (MSG_REQUEST_GET_SLEEP_LOG_DATA).
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1003;
                msg.setData(bundle);
                mHandler.removeMessages(1003);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // Other results, or no retries left, end the sleep transfer with
            // ERROR_INCORRECT_CHECKSUM.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetSleepLogData();
            glanceDevice.resetSleepLogData();
            glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * Same decision flow for the pro-run log, with code 1007 for the delayed retry.
     */
    private void sendPartialProRunLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getProRunLOGDataInternal(address,seqNo);
        if (ret == 0 && glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialProRunLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Fails the pro-run transfer at once for codes 5, 7 and 2.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetProRunLogData();
                glanceDevice.resetProRunLogData();
                glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetProRunLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialProRunLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                // Retries the same pro-run packet 2000 ms later through code 1007
                // (MSG_REQUEST_GET_PRORUN_LOG_DATA).
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1007;
                msg.setData(bundle);
                mHandler.removeMessages(1007);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // Other results, or no retries left, end the pro-run transfer with
            // ERROR_INCORRECT_CHECKSUM.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetProRunLogData();
            glanceDevice.resetProRunLogData();
            glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * Same decision flow for the posture log, with code 1009 for the delayed retry.
     * checkUartSentTimeout does not call it, so only parse-time gaps lead here.
     */
    private void sendPartialPostureLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getPostureLOGDataInternal(address,seqNo);
        if (ret == 0 && glanceDevice.IncrementRequestGetPostureLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialPostureLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Fails the posture transfer at once for codes 5, 7 and 2.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetPostureLogData();
                glanceDevice.resetPostureLogData();
                glanceDevice.getPostureLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetPostureLogData("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getPostureLogData(), glanceDevice.getPostureLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialPostureLogDataHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetPostureLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialPostureLogDataHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                // Retries the same posture packet 2000 ms later through code 1009
                // (MSG_REQUEST_GET_POSTURE_LOG_DATA).
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1009;
                msg.setData(bundle);
                mHandler.removeMessages(1009);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // Other results, or no retries left, end the posture transfer with
            // ERROR_INCORRECT_CHECKSUM.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetPostureLogData();
            glanceDevice.resetPostureLogData();
            glanceDevice.getPostureLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetPostureLogData("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getPostureLogData(), glanceDevice.getPostureLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * Same decision flow for the debug log, with code 1008 for the delayed retry. Like posture, it
     * is not reached from checkUartSentTimeout.
     */
    private void sendPartialDebugLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
        if (device == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }

        int ret = getDebugLOGDataInternal(address,seqNo);
        if (ret == 0 && glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
            Log.d("GlanceProtocolService", "sendPartialDebugLogDataHandler success");
        } else {
            // error codes 5, 7 and 2 are never retried
            if (ret == 5 || ret == 7 || ret == 2) {
                // Fails the debug transfer at once for codes 5, 7 and 2.
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetDebugLogData();
                glanceDevice.resetDebugLogData();
                glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                        glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + ret + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementRequestGetDebugLogDataRetry(5)) {
                Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler fail, error code:" + ret
                        + ", retry after 5 ms");
                // Retries the same debug page 2000 ms later through code 1008
                // (MSG_REQUEST_GET_DEBUG_LOG_DATA), whatever the log line says.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = 1008;
                msg.setData(bundle);
                mHandler.removeMessages(1008);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            // Other results, or no retries left, end the debug transfer with
            // ERROR_INCORRECT_CHECKSUM.
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetDebugLogData();
            glanceDevice.resetDebugLogData();
            glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
            broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", device.getBluetoothDevice(),
                    glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
            Log.e("GlanceProtocolService", "sendPartialDebugLogDataHandler other error:" + ret + " no retry");
        }
    }

    /**
     * Resends the pstorage log info request with the same retry pattern, through code 1001.
     * Nothing is broadcast when it gives up; the request flag is only reset.
     */
    private void sendPstorageLogInfoHandler(String address) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return;
        }
        // Code 2 cannot come from getPstorageLogInfoInternal, which is why only 5 and 7 are
        // treated as final below.
        int ret = getPstorageLogInfoInternal(address);
        if (ret == 0 && glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
            Log.d("GlanceProtocolService", "sendPstorageLogInfoHandler success");
        } else {
            // error codes 5 and 7 are never retried
            if (ret == 5 || ret == 7) {
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestingGetPstorageLogInfo();
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + ret
                        + " no retry");
                return;
            }

            // error codes 3 and 9 are retried while retries are left
            if ((ret == 3 || ret == 9) && glanceDevice.IncrementSendPstorageLogInfoRetry(5)) {
                Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler fail, error code:" + ret
                        + ", retry after 2000 ms");
                // Retries 2000 ms later through code 1001 (MSG_SEND_PSTORAGE_LOG_INFO).
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                msg.what = 1001;
                msg.setData(bundle);
                mHandler.removeMessages(1001);
                mHandler.sendMessageDelayed(msg, 2000L);
                return;
            }

            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestingGetPstorageLogInfo();
            Log.e("GlanceProtocolService", "sendPstorageLogInfoHandler other error:" + ret + " no retry");
        }
    }

    // Returns true while some device still waits for a response to a sent packet.
 private boolean checkUartSentTimeout() {
        // Runs from code 1000 once a second. For each device in mDeviceList whose deadline has
        // passed, it either resumes a normal, sleep or pro-run log transfer by re-requesting the
        // missing packet, or reports the timeout.
        boolean bRestartMonitor = false;
        synchronized (this.mDeviceList) {
            // Every device in mDeviceList is checked on each pass.
            for (int ii = 0; ii < this.mDeviceList.getDeviceNumber(); ii++) {
                BluetoothDeviceList.DeviceService ds = this.mDeviceList.getDeviceSeviceByIndex(ii);
                if (ds == null) {
                    continue;
                }
                GlanceDeviceList.GlanceDevice gd = this.mGlanceDeviceList.findGlanceDevice(ds.getAddress());
                if (gd != null) {
                    if (gd.isSentPacketTimeout()) {
                        if ((gd.isRequestGetLogData()) && (gd.getLogData() != null) &&
                                (gd.getLogData().mMissedSeq == -1)) {
                            // A timeout before any gap is known resets the current sequence and
                            // asks the parser for the first missing sequence in the received raw
                            // packets.
                            gd.getLogData().mCurrentSeq = -1;
                            gd.getLogData().mMissedSeq =
                                    this.mProtocol.getMissedSeq(gd.getLogData().RawDataArray);
                            gd.resetRequestGetLogDataRetry();
                            gd.setRequestGetLogData();
                            // Same packet arithmetic as parseUartData: missed 9 gives packet 3.
                            int packet = gd.getLogData().mMissedSeq / 4 + 1;
                            sendPartialLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetLogData()) && (gd.getLogData() != null) &&
                                (gd.getLogData().mMissedSeq != -1)) {
                            // A gap already known is requested again without resetting the retry
                            // count.
                            int packet = gd.getLogData().mMissedSeq / 4 + 1;
                            sendPartialLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetSleepLogData()) && (gd.getSleepLogData() != null) &&
                                (gd.getSleepLogData().mMissedSeq == -1)) {
                            gd.getSleepLogData().mCurrentSeq = -1;
                            gd.getSleepLogData().mMissedSeq = this.mProtocol.getMissedSeq(gd.getSleepLogData().RawDataArray);
                            gd.resetRequestGetSleepLogDataRetry();
                            gd.setRequestGetSleepLogData();
                            int packet = gd.getSleepLogData().mMissedSeq / 4 + 1;
                            sendPartialSleepLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetSleepLogData()) && (gd.getSleepLogData() != null) &&
                                (gd.getSleepLogData().mMissedSeq != -1)) {
                            int packet = gd.getSleepLogData().mMissedSeq / 4 + 1;
                            sendPartialSleepLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetProRunLogData()) && (gd.getProRunLogData() != null) &&
                                (gd.getProRunLogData().mMissedSeq == -1)) {
                            gd.getProRunLogData().mCurrentSeq = -1;
                            gd.getProRunLogData().mMissedSeq = this.mProtocol.getMissedSeq(gd.getProRunLogData().RawDataArray);
                            gd.resetRequestGetProRunLogDataRetry();
                            gd.setRequestGetProRunLogData();
                            // Pro-run uses two sequence numbers per packet: missed 9 gives packet
                            // 5.
                            int packet = gd.getProRunLogData().mMissedSeq / 2 + 1;
                            sendPartialProRunLogDataHandler(ds.getAddress(), packet);
                        } else if ((gd.isRequestGetProRunLogData()) && (gd.getProRunLogData() != null) &&
                                (gd.getProRunLogData().mMissedSeq != -1)) {
                            int packet = gd.getProRunLogData().mMissedSeq / 2 + 1;
                            sendPartialProRunLogDataHandler(ds.getAddress(), packet);
                        } else {
                            // Debug, posture and every other command end up here. An unanswered
                            // version request stores version 1 so later commands pass the version
                            // check.
                            if (gd.isRequestingProtocolVersion()) {
                                gd.setProtocolVersion(1);
                                gd.resetRequestingProtocolVersion();
                            }
                            broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", ds.getBluetoothDevice());
                        }
                    } else if (gd.hasPendingPacket()) {
                        bRestartMonitor = true;
                    }
                } else
                    Log.e("GlanceProtocolService", "checkUartSentTimeout, glanceDevice is null");
            }
        }
        // false when no device is still waiting. MyHandler then stops rescheduling until the next
        // write or re-request arms the check again.
        return bRestartMonitor;
    }

    private void receivedUartSentResponse(BluetoothDevice dev) {
        // Releases the device's pending packet; an address without an entry is only logged.
        GlanceDeviceList.GlanceDevice gd = this.mGlanceDeviceList.findGlanceDevice(dev.getAddress());
        if (gd != null) {
            gd.receivedUartSentResponse();
        } else {
            Log.d("GlanceProtocolService", "receivedUartSentResponse, glanceDevice is null");
        }
    }

    public void setOnLogListener(Log.onLogListener l) {
        // Log here is the project's own class with a listener hook; the one android.util.Log call
        // in broadcastMotionStreamData does not go through it.
        Log.setOnLogListener(l);
    }

    public void disconnectAll() {
        Log.d("GlanceProtocolService", "disconnectAll() " + this);
        // Calls the base disconnect directly, skipping the discovery timeout this class's override
        // would post. MyHandler uses it when that timeout fires, so no new timeout is posted.
        super.disconnect();
    }

    @Override
    public void disconnect() {
        // Devices still discovering services get an extra delayed disconnect.
        synchronized (mDeviceList) {
            // For each device still discovering services, this posts code 1006 with a 10000 ms
            // delay before the base disconnect. removeMessages(1006) runs for each such device, so
            // only the last one's message stays queued.
            Log.d("GlanceProtocolService", "GlanceProtocolService, disconnect()");
            if (mDeviceList != null) {
                int all = mDeviceList.getDeviceNumber();
                for (int i = 0; i < all; i++) {
                    BluetoothDeviceList.DeviceService firstItem = mDeviceList.getDeviceSeviceByIndex(i);
                    if (firstItem != null) {
                        BluetoothGatt gatt = firstItem.getBluetoothGatt();
                        if (gatt != null && firstItem.getServiceDiscoveredState() == BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE) {
                            BluetoothDevice device = firstItem.getBluetoothDevice();
                            Message msg = new Message();
                            Bundle bundleExtra = new Bundle();
                            bundleExtra.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                            msg.what = 1006;
                            msg.setData(bundleExtra);
                            mHandler.removeMessages(1006);
                            mHandler.sendMessageDelayed(msg, 10000L);
                            Log.i("GlanceProtocolService", "sendMessageDelayed MSG_RECECIVE_DISCOVER_SERVICE address:" + device.getAddress());
                        }
                    }
                }
            }
        }
        super.disconnect();
    }

    /**
     * An address that is not in the device list is reported as STATE_DISCONNECTED.
     */
    public BluetoothDeviceList.ConnectionState getDeviceConnectionState(String address) {
        // An address not in the device list is reported as STATE_DISCONNECTED.
        synchronized (mDeviceList) {
            BluetoothDeviceList.ConnectionState result = BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED;
            Log.d("GlanceProtocolService", "getDeviceConnectionState address:" + address);
            BluetoothDeviceList.DeviceService firstItem = mDeviceList.findDeviceService(address);
            if (firstItem != null) {
                result = firstItem.getConnectionState();
            }
            return result;
        }
    }

    /**
     * Compares UUIDs by their string form. A null uuid matches only when the list is empty, and a
     * list with entries never matches null.
     */
    private boolean isMatchUUIDList(List<UUID> uuids, UUID uuid) {
        boolean result = true;
        ListIterator<UUID> it = uuids.listIterator();
        if (uuid != null) {
            result = false;
            while (it.hasNext()) {
                UUID tmp = it.next();
                if (uuid.toString().equals(tmp.toString())) {
                    result = true;
                    break;
                }
            }
        } else if (uuids.size() != 0)
            result = false;
        return result;
    }

    // Matches 16-bit or 32-bit advertised UUIDs (little-endian) against the upper bytes of each UUID.
    private boolean isMatchUUIDList(List<UUID> uuids, byte[] advData) {
        // A null advData matches only an empty list. Data of any length other than 2 or 4 never
        // matches.
        byte[] tmp;
        boolean result = true;
        ListIterator<UUID> it = uuids.listIterator();
        if (advData != null) {
            result = false;
            while (it.hasNext()) {
                UUID uuid = it.next();
                long serviceUuidMsb = uuid.getMostSignificantBits();
                // tmp holds the top eight bytes of the UUID in big-endian order. For the RSC2 UUID
                // these are C0 00 00 03 89 97 4B 19, so 16-bit data [0x03, 0x00] and 32-bit data
                // [0x03, 0x00, 0x00, 0xC0] match. For the DFU UUID the 16-bit data [0x30, 0x15]
                // matches.
                tmp = ByteBuffer.allocate(8).putLong(serviceUuidMsb).array();
                if (advData.length == 2) {
                    if ((advData[1] == tmp[2]) && (advData[0] == tmp[3])) {
                        result = true;
                        break;
                    }
                } else if (advData.length == 4) {
                    if ((advData[3] == tmp[0]) && (advData[2] == tmp[1]) && (advData[1] == tmp[2]) && (advData[0] == tmp[3])) {
                        result = true;
                        break;
                    }
                }
            }
        } else if (uuids.size() != 0)
            result = false;
        return result;
    }

    /**
     * Splits a 13-byte motion sample into accel and gyro arrays of three signed shorts each. Any
     * other length returns an empty map. rawData must not be null.
     */
    public HashMap<String, GlanceStatus.SensorData> parserMotionData(byte[] rawData) {
        HashMap<String, GlanceStatus.SensorData> kvs = new HashMap<String, GlanceStatus.SensorData>();

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        if (rawData.length == 13) {

            short[] accel = new short[3];
            // wrap(rawData, 1, 6) sets the position to 1, and asShortBuffer reads from there.
            // Bytes 1 and 2 = 0x10, 0xFF give the short 0xFF10 = -240.
            ByteBuffer.wrap(rawData, 1, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(accel);
            short[] gyro = new short[3];
            ByteBuffer.wrap(rawData, 7, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(gyro);
            bb.putShort((short) rawData[0]);
            bb.putShort(accel[0]);
            bb.putShort(accel[1]);
            bb.putShort(accel[2]);
            bb.putShort(gyro[0]);
            bb.putShort(gyro[1]);
            bb.putShort(gyro[2]);

            GlanceStatus.SensorData accelData = new GlanceStatus.SensorData();
            accelData.shortArray = accel;
            GlanceStatus.SensorData gyroData = new GlanceStatus.SensorData();
            gyroData.shortArray = gyro;

            // The map keys are "accel" and "gyro"; callers must use these exact strings.
            kvs.put("accel", accelData);
            kvs.put("gyro", gyroData);
        }
        return kvs;
    }

    /**
     * Runs every delayed action of the service: the reply timeout check, log and pstorage retries,
     * delayed disconnect handling and the discovery timeout. It holds the service weakly, so a
     * queued message does not keep it alive and is ignored once it is gone.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<GlanceProtocolService> mService;

        public MyHandler(GlanceProtocolService service) {
            mService = new WeakReference<GlanceProtocolService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            GlanceProtocolService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    // Reschedules itself one second later only while checkUartSentTimeout reports
                    // a device still waiting.
                    case 1000:
                        if (service.checkUartSentTimeout()) {
                            sendEmptyMessageDelayed(1000, 1000);
                        }
                        break;
                    // The bundle carries only the address; the pstorage request has no packet
                    // number.
                    case 1001: {
                        String sAddress = msg.getData().getString("address");
                        Log.d("GlanceProtocolService", "handleMessage MSG_SEND_PSTORAGE_LOG_INFO");
                        service.sendPstorageLogInfoHandler(sAddress);
                    }
                    break;
                    // The bundle carries the address and the packet number to request again.
                    case 1002: {
                        String sAddress = msg.getData().getString("address");
                        int iSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_LOG_DATA");
                        service.sendPartialLogDataHandler(sAddress, iSeqNo);
                    }
                    break;
                    // This case has no braces, so sAddress and iSeqNo are in the whole switch's
                    // scope, and the later cases use different local names.
                    case 1003:
                        String sAddress = msg.getData().getString("address");
                        int iSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_SLEEP_LOG_DATA");
                        service.sendPartialSleepLogDataHandler(sAddress, iSeqNo);
                        break;
                    // Same retry handling for the pro-run log.
                    case 1007:
                        String sProRunAddress = msg.getData().getString("address");
                        int iProRunSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_PRORUN_LOG_DATA");
                        service.sendPartialProRunLogDataHandler(sProRunAddress, iProRunSeqNo);
                        break;
                    // Same retry handling for the debug log.
                    case 1008:
                        String sDebugAddress = msg.getData().getString("address");
                        int iDebugSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_DEBUG_LOG_DATA");
                        service.sendPartialDebugLogDataHandler(sDebugAddress, iDebugSeqNo);
                        break;
                    // Same retry handling for the posture log.
                    case 1009:
                        String sPostureAddress = msg.getData().getString("address");
                        int iPostureSeqNo = msg.getData().getInt("seqNo");
                        Log.d("GlanceProtocolService", "handleMessage MSG_REQUEST_GET_POSTURE_LOG_DATA");
                        service.sendPartialPostureLogDataHandler(sPostureAddress, iPostureSeqNo);
                        break;
                    // Runs 5000 ms after a disconnect without status 133, removing the
                    // GlanceDevice entry first.
                    case 1004: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE address:" +
                                    device.getAddress());
                            service.onDisconnected(device);
                            synchronized (service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device.getAddress()) != null &&
                                        service.mDeviceList.findDeviceService(device.getAddress()).getConnectionState() !=
                                                BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                                    // Marks the device disconnected and broadcasts
                                    // ACTION_GATT_DISCONNECTED only if it is still listed and not
                                    // already disconnected, so repeated events give one broadcast.
                                    service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                                    service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED", device);
                                } else {
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE service.mDeviceList.getDeviceNumber():" + service.mDeviceList.getDeviceNumber());
                                    Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE do nothing becasue device already in STATE_DISCONNECTED or device not in mDeviceList");
                                }
                            }
                        }
                    }
                    break;
                    // Runs 5000 ms after a status 133 event. It always marks the device
                    // disconnected and broadcasts ACTION_GATT_CONNECTION_STATUS_133, even when the
                    // device is already disconnected.
                    case 1005: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE address:" +
                                    device.getAddress());
                            service.onDisconnected(device);
                            synchronized (service.mDeviceList) {
                                service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                            }
                            service.broadcastUpdate("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133", device);
                        }
                    }
                    break;
                    // Runs when service discovery has not finished 10000 ms after disconnect() was
                    // called.
                    case 1006: {
                        Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d("GlanceProtocolService", "handleMessage MSG_RECECIVE_DISCOVER_SERVICE address:" +
                                    device.getAddress());
                            synchronized (service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device) != null) {
                                    // Resets the discovery state so a later connection starts
                                    // discovery from STATE_NOT_STARTED.
                                    service.mDeviceList.findDeviceService(device).setServiceDiscoveredState(BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                                }
                            }
                        }
                        // Runs even when the bundle had no device, and disconnects every device
                        // through the base class without posting a new discovery timeout.
                        service.disconnectAll();
                    }
                    break;
                }
            }
        }
    }
}
