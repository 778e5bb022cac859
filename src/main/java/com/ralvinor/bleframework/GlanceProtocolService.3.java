package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.IBinder;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This is GlanceProtocol SDK
 * Glance Protocol SDK 依賴 Bluetooth LE 服務以實現透過 Bluetooth LE 連接到藍牙裝置並互相通信。
 * 此 SDK 作為 Glance 以藍牙 LE 通訊介面連接 Glance 裝置的依據，於開發時參考並在使用
 * Glance 產品時提供應用程式所需的功能資訊。
 */
public class GlanceProtocolService extends BluetoothLeService {

    /**
     * Every response action name is the package prefix "com.ralvinor.bleframework." followed by the
     * constant's own name. New entries should keep that pattern so the names stay unique and
     * predictable.
     */
    public static final String GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
    public static final String GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
    public static final String GLANCE_SET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
    public static final String GLANCE_SET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE";
    public static final String GLANCE_SET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ALARM_RESPONSE";
    public static final String GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
    public static final String GLANCE_SET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE";
    public static final String GLANCE_SET_BOOTUP_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE";
    public static final String GLANCE_SET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE";
    public static final String GLANCE_SET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE";
    public static final String GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE";
    public static final String GLANCE_SET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE";
    public static final String GLANCE_SET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
    public static final String GLANCE_SET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
    public static final String GLANCE_SET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE";
    public static final String GLANCE_SET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE";
    public static final String GLANCE_SET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE";
    public static final String GLANCE_SET_ISCALED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE";
    public static final String GLANCE_SET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_LOG_INTERVAL_RESPONSE";
    public static final String GLANCE_SET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
    public static final String GLANCE_SET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
    public static final String GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE";
    public static final String GLANCE_SET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
    public static final String GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
    public static final String GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE";
    public static final String GLANCE_SET_SECONDARY_DISPLAY_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE";
    public static final String GLANCE_SET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE";
    public static final String GLANCE_SET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE";
    public static final String GLANCE_SET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE";
    public static final String GLANCE_SET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
    public static final String GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
    public static final String GLANCE_SET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
    public static final String GLANCE_SET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE";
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

            Log.d(TAG, "GlanceProtocolService::getService()");
            // Returns the outer service instance, so a bound client calls GlanceProtocolService
            // methods on it directly.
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
        // The handler is built in the constructor, not in onCreate, so it is never null when
        // onUnbind, onDestroy or the disconnect callbacks flush it.
        mHandler = new MyHandler(this);
    }

    /**
     * onCreate sets up the service and characteristic UUID lists and the scan filters.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate()");
        // The order of this list is significant. Entry i of mNormalCharUUIDs holds the
        // characteristics of service i here: UART, then running speed and cadence, then motion
        // stream. Add or reorder services and their characteristic lists together.
        mNormalServiceUUIDs = new ArrayList<UUID>();
        mNormalServiceUUIDs.add(UART_SERVICE_UUID);
        mNormalServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);
        mNormalServiceUUIDs.add(GLANCE_MOTION_STREAM_SERVICE_UUID);
        // Keyed by device address string. The protocol versions kept here are copied onto the
        // Glance device entry when that address connects, and the map is cleared in onDestroy.
        mDeviceProtocolVersionMap = new HashMap<String, Integer>();
        //
        // mNormalCharUUIDs
        //
        mNormalCharUUIDs = new ArrayList<List<UUID>>();
        // Characteristics of the UART service, at index 0 to match UART_SERVICE_UUID. The write
        // characteristic comes before the TX characteristic.
        List<UUID> CharUUIDs1 = new ArrayList<UUID>();
        CharUUIDs1.add(UART_Write_CHAR_UUID);
        CharUUIDs1.add(UART_TX_CHAR_UUID);
        mNormalCharUUIDs.add(CharUUIDs1);
        // Characteristics of the running speed and cadence service, at index 1 to match its entry
        // in mNormalServiceUUIDs.
        List<UUID> CharUUIDs2 = new ArrayList<UUID>();
        CharUUIDs2.add(RSC2_MEASUREMENT_CHARACTERISTIC_UUID);
        mNormalCharUUIDs.add(CharUUIDs2);
        // Characteristics of the motion stream service, at index 2 to match its entry in
        // mNormalServiceUUIDs.
        List<UUID> CharUUIDs3 = new ArrayList<UUID>();
        CharUUIDs3.add(GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID);
        mNormalCharUUIDs.add(CharUUIDs3);
        //
        // mDfuServiceUUIDs init
        //
        mDfuServiceUUIDs = new ArrayList<UUID>();
        mDfuServiceUUIDs.add(DEVICE_FIRMWARE_UPDATE_SERVICE_UUID);
        //
        // mAdvertisingServiceUUIDs
        //
        mAdvertisingServiceUUIDs = new ArrayList<UUID>();
        // Only the running speed and cadence service is listed for advertising, even though three
        // services are used once connected.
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

        Log.d(TAG, "onBind ver:" + PROTOCOL_LIBRARY_VERSION);
        // mIsBound is guarded by mIsBoundLock, and onUnbind updates it under the same lock. Keep
        // every access inside that lock.
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }

        return mBinder;
    }

    /**
     * onUnbind indicates that all clients have disconnected from a particular interface published by the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        Log.d(TAG, "onUnbind");

        // Cleared before the listener and the handler queue are reset, under the same lock that
        // onBind uses to set it.
        synchronized (mIsBoundLock) {
            mIsBound = false;
        }

        // The listener field is static, so it would outlive this binding. Clearing it stops UART
        // data from being delivered to a client that has already unbound.
        OnUartReceivedListener = null;

        // Drops every pending timeout and retry message. None of them can fire once no client is
        // bound.
        mHandler.removeCallbacksAndMessages(null);

        return super.onUnbind(intent);
    }

    /**
     * onDestroy indicates is destroy the service.
     */
    @Override
    public void onDestroy() {

        // The base class is torn down first, and then the handler queue and the stored protocol
        // versions are dropped. The null check covers a destroy that happens before onCreate has
        // built the map.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Flushed again here as well as in onUnbind, so no delayed message reaches a destroyed
        // service even if the service is destroyed without an unbind.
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

        return PROTOCOL_LIBRARY_VERSION;
    }

    /***
     * getProtocolVersion returns current Glance Protocol version.
     *
     * @return Glance GlanceProtocolService version.
     */

    public int getProtocolVersion() {

        // This is the fixed version this library speaks. The version of a particular connected
        // device comes from getCurrentWorkingProtocolVersion instead.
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

        // Takes the mDeviceList lock rather than a lock on mGlanceDeviceList. This is the lock
        // that onConnected and onDisconnected hold while they change the Glance device list.
        synchronized (mDeviceList) {

            GlanceDeviceList.GlanceDevice tmpGlanceDevice = mGlanceDeviceList.findGlanceDevice(address);
            if (tmpGlanceDevice != null) {
                result = tmpGlanceDevice.getProtocolVersion();
            } else {
                // An address that is not in the Glance device list yields PROTOCOL_UNKNOWN (-1),
                // both before the device connects and after it disconnects.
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

        // Serialises against onDisconnected and getCurrentWorkingProtocolVersion, which lock the
        // same list. The add-then-restore sequence below is therefore seen as one step.
        synchronized (mDeviceList) {

            Log.i(TAG, "onConnected() mBluetoothGatt = " + gatt);
            BluetoothDevice bluetoothDevice = null;

            if (mDeviceList == null) {
                Log.e(TAG, "onConnected mDeviceList is null");
            } else if (mDeviceList.findDeviceService(gatt) != null) {
                // The lookup is done a second time here after the null check above. Both calls run
                // under the mDeviceList lock, so they see the same list.
                bluetoothDevice = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
            } else {

                Log.e(TAG, "onConnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
                Log.e(TAG, "onConnected mDeviceList.findDeviceService(gatt) is null");
            }

            // Stays null when the GATT client matches no entry in mDeviceList. In that case
            // nothing is added to the Glance device list, and getCurrentWorkingProtocolVersion
            // keeps returning PROTOCOL_UNKNOWN for the address.
            if (bluetoothDevice != null) {
                // The device must be added before the findGlanceDevice call below. Otherwise that
                // lookup finds nothing and the stored protocol version is never applied.
                mGlanceDeviceList.addDevice(bluetoothDevice.getAddress());

                //
                // Get Paired device Protocol Version
                //
                if (mDeviceProtocolVersionMap != null) {

                    final String addr = bluetoothDevice.getAddress();
                    Integer protocolVersion = mDeviceProtocolVersionMap.get(addr);
                    GlanceDeviceList.GlanceDevice tmpGlanceDevice = mGlanceDeviceList.findGlanceDevice(bluetoothDevice.getAddress());

                    // Both checks are needed. The map may hold no entry for this address, and the
                    // lookup may still come back empty. In either case the device's protocol
                    // version is left untouched.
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

        // Holds the same mDeviceList lock as onConnected and getCurrentWorkingProtocolVersion. A
        // connect, a disconnect and a protocol version read for the same address cannot
        // interleave, so a reader never sees a half-added or half-removed Glance device.
        synchronized (mDeviceList) {

            // mHandler is shared by every connected device. The flush below therefore cancels
            // pending UART timeouts, log data retries and discovery timers for all devices, not
            // only the one that is disconnecting.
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
                // Calls the BluetoothGatt "refresh" method through reflection because it is not
                // part of the public API. It is looked up by name at run time, so on a platform
                // without it getMethod throws and the catch below absorbs it. A null gatt also
                // ends up in that catch, through getClass().
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    Log.e(TAG, "onDisconnected start refresh");
                    ((Boolean) refresh.invoke(gatt)).booleanValue();
                    Log.e(TAG, "onDisconnected finish refresh");
                }
            } catch (Exception e) {

                // Catches every exception so that a failed refresh never stops the disconnect. The
                // device is still removed from the Glance device list after this block, whether or
                // not the refresh ran or its result could be read.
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
        // The device is null when the GATT lookup in onDisconnected(BluetoothGatt) failed. Nothing
        // is removed then, and a stale Glance device entry can remain.
        if (bluetoothDevice != null) {
            mGlanceDeviceList.removeDevice(bluetoothDevice.getAddress());
        }

    }

}
