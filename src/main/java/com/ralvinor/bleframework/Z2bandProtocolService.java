/*
 * Specialises the generic BLE service for one band device. After connecting it finds the vendor
 * data service and checks whether the 16-bit notify characteristic exists. That choice, kept in
 * mIs16Bit, later decides which characteristic startGettingAttemptNotif subscribes to. Incoming
 * characteristic values are sent to parseReceivedPacket by UUID. They are decoded into ints or int
 * arrays and re-sent as local broadcasts carrying the device name, the address and
 * EXTRA_READ_DATA. Battery level is read once after discovery, and notifications for it can also
 * be enabled.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Z2bandProtocolService extends BluetoothLeService {
	private static final String TAG = "Z2bandProtocolService";

	/**
	 * Actions of the local broadcasts sent by this service; receivers match on these exact
	 * strings.
	 */
	public static final String ACTION_Z2BAND_CONNECT_COMPLETE = "com.ralvinor.bleframework.Z2BAND_CONNECT_COMPLETE";
	public static final String ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_NOTIF_16BIT_DATA";
	public static final String ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_NOTIF_12BIT_DATA";
	public static final String ACTION_Z2BAND_ATTEMPT_RW_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_RW_DATA";
    public static final String ACTION_Z2BAND_BATTERY_LEVEL = "com.ralvinor.bleframeworl.Z2BAND_BATTERY_LEVEL";


	/**
	 * Extra key for the payload: an int for the RW and battery actions, an int[] for the two
	 * notify actions.
	 */
	public static final String EXTRA_READ_DATA = "com.ralvinor.bleframework.EXTRA_READ_DATA";

	private static final UUID UUID_MSDATA_SERVICE = UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC = UUID.fromString("0000FF20-0000-1000-8000-00805f9b34fb");
	/**
	 * Alternative notify characteristic, used when the 16-bit one is absent; its values are packed
	 * 12-bit samples.
	 */
	private static final UUID UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC = UUID.fromString("00002AAC-0000-1000-8000-00805f9b34fb");
    /**
     * Standard GATT Battery Service and Battery Level characteristic.
     */
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");



	private static final UUID UUID_MSDATA_RW_CHARACTERISTIC = UUID.fromString("0000FF2F-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notifications on
     * or off.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final IBinder mBinder = new LocalBinder();
    /**
     * A single flag for the whole service, so the most recent service discovery decides it for
     * every connected device.
     */
    private boolean mIs16Bit;


    /**
     * Overrides getService with the subclass return type, so bound clients reach the
     * Z2band-specific methods without a cast.
     */
    public class LocalBinder extends BluetoothLeService.LocalBinder {
    	@Override
    	public Z2bandProtocolService getService() {
    		Log.d(TAG, "Z2bandProtocolService::getService()");
    		return Z2bandProtocolService.this;
    	}
    }


    /**
     * Sets the scan filters before use: only peripherals advertising the vendor data service, and
     * the ".*" pattern accepts any name.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        List<UUID> serviceUUIDs = new ArrayList<UUID>();
        serviceUUIDs.add(UUID_MSDATA_SERVICE);
        setTargetServiceUUIDs(serviceUUIDs);
        setTargetPeripheralRegExpName(".*");
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    //Implements callback methods for Service events. These methods notify
    //whether connected, disconnected, services discovered and data received.
    @Override
    protected void onConnected(BluetoothGatt gatt) {
        Log.i(TAG, "onConnected()");
    }

    @Override
    protected void onDisconnected(BluetoothGatt gatt) {
    	Log.i(TAG, "onDisconnected()");
    }


    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.i(TAG, "onMatchServicesDiscovered()");
		// Looks the device up in the shared device list by its GATT handle; the broadcasts need
		// its name and address.
		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
		BluetoothGattService service = gatt.getService(UUID_MSDATA_SERVICE);

		// Presence of this characteristic selects the 16-bit format; without it the 12-bit
		// characteristic is used.
		BluetoothGattCharacteristic Characteristic16 = service.getCharacteristic(UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC);
		if (Characteristic16 == null) {
			mIs16Bit = false;
		} else {
			mIs16Bit = true;
		}
		Log.i(TAG, "mIs13Byte: " + mIs16Bit);
        Log.d(TAG, "get Battery Level");

        // Asks for the battery level right after discovery; the decoded value comes back through
        // the battery branch of parseReceivedPacket.
        readCharacteristic(device.getAddress(),UUID_BATTERY_SERVICE,UUID_BATTERY_CHARACTERISTIC);
        broadcastUpdate(ACTION_Z2BAND_CONNECT_COMPLETE, device);
    }
    /**
     * Turns on battery-level notifications for one connected device through the standard
     * descriptor.
     */
    public void enableBatteryLevelUpdate(String address){
		Log.d(TAG, "enable Battery Level Update");

    	enableTXNotification(address, UUID_BATTERY_SERVICE.toString(), UUID_BATTERY_CHARACTERISTIC.toString(), UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR.toString(),true);

	}

    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(TAG, "onLeScanPeripheral()");

		// Name fallback order: the cached device name first, then searchLocalName with true, then
		// with false; the result may still be null.
		String deviceName = device.getName();
		if (deviceName == null) {
			deviceName = BroadcastParser.searchLocalName(scanRecord, true);
			if (deviceName == null)
				deviceName = BroadcastParser.searchLocalName(scanRecord, false);
		}

		broadcastUpdate("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device, deviceName);
        broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
    }

	@Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "onLeScanBroadcast()");
	}

	/**
	 * Only meaningful after onMatchServicesDiscovered has run for a device; before that it is
	 * false.
	 */
	public boolean is16Bit() {
		return mIs16Bit;
	}

	@Override
    protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		Log.d(TAG, "parseReceivedPacket()");

        if (characteristic != null){


	    	// Dispatches on characteristic UUID, compared as strings without regard to case;
	    	// unknown characteristics are ignored.
	    	if(characteristic.getUuid().toString().equalsIgnoreCase(UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC.toString())){

	    		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
	    		byte[] value = characteristic.getValue();
	    		if (value == null || value.length < 1) {
	    			Log.e(TAG, "16 bit data too short");
	    			return;
	    		}
	    		Log.i(TAG, "get 16 bit type, device name: " + device.getName() + ", characteristic.length: " + value.length);
	    		int offset = 0;
	    		int[] attemptNotifData;

	            // first byte is a counter, followed by signed 16-bit values
	            attemptNotifData = new int[10];

	    		// Byte 0 is a counter, stored sign-extended, so 0xFF becomes -1.
	    		attemptNotifData[0] = value[offset++];
	            // Reads one value per full byte pair after the counter and at most nine values;
	            // for 7 bytes, (7-1)/2 = 3 values come from offsets 1, 3 and 5. An odd trailing
	            // byte is ignored and unused slots stay 0.
	            for(int i = 1; i <= (value.length- 1) /2 && i < attemptNotifData.length; i++)
	            {
	            	Log.d(TAG, "parseReceivedPacket.offset: " + offset);

	            	// FORMAT_SINT16 reads little-endian signed pairs, giving values in
	            	// -32768..32767.
	            	attemptNotifData[i] = characteristic.getIntValue(characteristic.FORMAT_SINT16, offset);
	            	offset += 2;
	            }
	    		broadcastAttemptNotifData(ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA, device, attemptNotifData);
	    	}
	    	else if(characteristic.getUuid().toString().equalsIgnoreCase(UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC.toString())){
                Log.d(TAG, "get 12 bit data");

	    		byte[] value = characteristic.getValue();
	    		// Needs two 10-byte groups; anything after byte 19 is ignored.
	    		if (value == null || value.length < 20) {
	    			Log.e(TAG, "12 bit data too short");
	    			return;
	    		}

	    		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
	            int[] attemptNotifData = new int[14];

	            // Each 10-byte group gives 7 ints: a sign-extended counter, then three 3-byte
	            // blocks each holding two 12-bit samples. Samples are left in the top 12 bits of a
	            // signed 16-bit value. For bytes 0x12 0x34 0x56 the first sample is 0x1230 and the
	            // second is (short)0x34560 = 0x4560.
	            for(int k = 0; k != 2; k++){
	            	attemptNotifData[k*7+0] = characteristic.getValue()[k*10];
	            	attemptNotifData[k*7+1] = ((characteristic.getValue()[k*10+1]<<8) | (characteristic.getValue()[k*10+2] & 0xf0));
	            	attemptNotifData[k*7+2] = (short) ((characteristic.getValue()[k*10+2] << 12)|((characteristic.getValue()[k*10+3] & 0xff) << 4));
	            	attemptNotifData[k*7+3] = (short)((characteristic.getValue()[k*10+4]<<8) |(characteristic.getValue()[k*10+5] & 0xf0));
	            	attemptNotifData[k*7+4] = (short)((characteristic.getValue()[k*10+5]<<12) |((characteristic.getValue()[k*10+6] & 0xff)<<4));
	            	attemptNotifData[k*7+5] = (short)((characteristic.getValue()[k*10+7]<<8) | (characteristic.getValue()[k*10+8] & 0xf0));
	            	attemptNotifData[k*7+6] = (short)((characteristic.getValue()[k*10+8]<<12) | ((characteristic.getValue()[k*10+9] & 0xff)<<4));

	            }
	            broadcastAttemptNotifData(ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA, device, attemptNotifData);

	    	}

	    	else if(characteristic.getUuid().toString().equalsIgnoreCase(UUID_MSDATA_RW_CHARACTERISTIC.toString()))
	    	{
	    		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

	    		int offset = 0;
	    		int attemptRWData;

	    		// getIntValue returns null when fewer than two bytes are present, which is checked
	    		// below.
	    		Integer rwValue = characteristic.getIntValue(characteristic.FORMAT_UINT16, offset);
	    		if (rwValue == null) {
	    			Log.e(TAG, "RW data too short");
	    			return;
	    		}
	    		attemptRWData = rwValue;
	    		offset++;
	    		broadcastAttemptRWData(ACTION_Z2BAND_ATTEMPT_RW_DATA, device, attemptRWData);

	    	}
            else if(characteristic.getUuid().toString().equalsIgnoreCase(UUID_BATTERY_CHARACTERISTIC.toString())){
                Log.d(TAG, "get Battery Level");

                BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                // The value is byte 0, sign-extended, so bytes above 0x7F arrive as negative ints.
                int BatteryData;

                byte[] value = characteristic.getValue();
                if (value == null || value.length < 1) {
                    Log.e(TAG, "Battery data too short");
                    return;
                }

                BatteryData =(value[0]);

                // Reuses the single-int broadcast helper, so the battery level is sent as an int
                // under EXTRA_READ_DATA.
                broadcastAttemptRWData(ACTION_Z2BAND_BATTERY_LEVEL, device, BatteryData);


            }
        }
	}


	/**
	 * Returns true once the read request is handed on, not when the value arrives.
	 */
	public boolean readAttemptRWField(String address) {
		return readCharacteristic(address, UUID_MSDATA_SERVICE, UUID_MSDATA_RW_CHARACTERISTIC);
	}

	/**
	 * Returns false if the address is unknown. A missing GATT handle, device entry or service
	 * raises a NullPointerException, which is caught and also gives false.
	 */
	private boolean readCharacteristic(String address, UUID serviceUUID, UUID characteristic){
		boolean success = false;
		Log.d(TAG, "readAttemptRWField");
    	if (mDeviceList.hasDevice(address)) {
			try {
				BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
				BluetoothGatt gatt= deviceService.getBluetoothGatt();
				BluetoothGattService service = gatt.getService(serviceUUID);
				BluetoothGattCharacteristic rxChar = service.getCharacteristic(characteristic);
				readCharacteristic(address, rxChar);
				success = true;
			} catch (NullPointerException e) {
			}
    	} 
    	return success;
	}

	/**
	 * True only means the address is known and the write was passed on; it says nothing about the
	 * write's outcome.
	 */
	public boolean writeUARTData(String address, byte[] data) {
		Log.d(TAG, "writeUARTData");
		boolean success = false;
    	if (!mDeviceList.hasDevice(address)) {
    		
    	} else {
            writeRXCharacteristic(address, UUID_MSDATA_SERVICE.toString(), UUID_MSDATA_RW_CHARACTERISTIC.toString(), data);	
    		success = true;
    	}
    	return success;
	}

	/**
	 * Sent only inside this app through LocalBroadcastManager.
	 */
	private void broadcastAttemptRWData(final String action,final BluetoothDevice device, int attemptData) {
		Log.d(TAG, "broadcastAttempt");
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
	    intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_READ_DATA, attemptData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	private void broadcastAttemptNotifData(final String action,final BluetoothDevice device, int[] attemptData) {
		Log.d(TAG, "broadcastAttempt, attemptData[0]: " + attemptData[0]);
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
	    intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_READ_DATA, attemptData);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Chooses the characteristic from mIs16Bit, so it must follow service discovery; enable=false
     * writes the descriptor to stop notifications.
     */
    public boolean startGettingAttemptNotif(String address, boolean enable) {
    	Log.d(TAG, "startGettingAttemptNotif, enable = " + enable);
		boolean success = false;
	    if (!mDeviceList.hasDevice(address)) {

	    } else {
			enableTXNotification(address, UUID_MSDATA_SERVICE.toString(),
					mIs16Bit ? UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC.toString() : UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC.toString(),
					UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR.toString(),enable);
			success = true;
	    }
	    return success;

    }

}
