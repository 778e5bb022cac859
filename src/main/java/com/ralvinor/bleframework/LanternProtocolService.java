/*
 * Android service built on BluetoothLeService that drives lantern peripherals over GATT. It scans
 * for peripherals named like Lantern_.*, tracks each connected one by address in
 * mLanternDeviceList, and starts a key exchange once matching services are discovered.
 * Notifications on the TX characteristic go to parseReceivedPacket, which dispatches on the first
 * byte. The chain runs from the received data key to a verification packet, then to the
 * verification ack, a time-sync packet and its ack, and finally to decoded sensor and aux data.
 * Results reach the app as local broadcasts carrying the device name and address. App commands are
 * built by mProtocol and written to the RX characteristic; most per-address methods assume
 * onConnected has already added that address.
 */
package com.ralvinor.bleframework;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class LanternProtocolService extends BluetoothLeService {
	private final static String TAG = LanternProtocolService.class.getSimpleName();

	/**
	 * Actions are sent through LocalBroadcastManager, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	public final static String ACTION_LANTERN_EXCHANGE_KEY_COMPLETE = "com.ralvinor.bleframework.LANTERN_EXCHANGE_KEY_COMPLETE";
	public final static String ACTION_LANTERN_TIME_SYNC_COMPLETE = "com.ralvinor.bleframework.LANTERN_TIME_SYNC_COMPLETE";
	public final static String ACTION_LANTERN_CONNECT_COMPLETE = "com.ralvinor.bleframework.LANTERN_CONNECT_COMPLETE";
	public final static String ACTION_LANTERN_GET_SENSOR_DATA = "com.ralvinor.bleframework.LANTERN_GET_SENSOR_DATA";
	public final static String ACTION_LANTERN_GET_AUX_DATA = "com.ralvinor.bleframework.LANTERN_GET_AUX_DATA";
	public final static String ACTION_LANTERN_PROXIMITY_RESULT = "com.ralvinor.bleframework.LANTERN_PROXIMITY_RESULT";
	public final static String ACTION_LANTERN_AUTOOFF_RESULT = "com.ralvinor.bleframework.LANTERN_AUTOOFF_RESULT";

	/**
	 * Extra keys for those broadcasts; EXTRA_DATA_KEY_FILE holds the key file name, or an empty
	 * string when saving the key failed.
	 */
	public final static String EXTRA_DATA_KEY_FILE = "com.ralvinor.bleframework.EXTRA_DATA_KEY_FILE";
	public final static String EXTRA_WEATHER_DATA = "com.ralvinor.bleframework.EXTRA_WEATHER_DATA";
	public final static String EXTRA_LANTERN_STATUS = "com.ralvinor.bleframework.EXTRA_LANTERN_STATUS";
	public final static String EXTRA_PROXIMITY_RESULT = "com.ralvinor.bleframework.EXTRA_PROXIMITY_RESULT";
	public final static String EXTRA_AUTOOFF_RESULT = "com.ralvinor.bleframework.EXTRA_AUTOOFF_RESULT";

	/**
	 * setMorseCodePattern passes one of these values to mProtocol, which builds the packet bytes
	 * for it.
	 */
	public enum MorseCodePattern {
		START, MAIN_LIGHT_KEEP_ON, MAIN_LIGHT_KEEP_OFF, SHORT_FLASH_MAIN_LIGHT, LONG_FLASH_MAIN_LIGHT, END
	}

	/**
	 * mProtocol builds outgoing packets and parses incoming ones; mLanternDeviceList keeps
	 * per-address state (data key, key-exchange state, time-sync flag, sensor-data flag), added in
	 * onConnected and removed in onDisconnected.
	 */
	protected final LanternProtocol mProtocol = new LanternProtocol();
	protected final LanternDeviceList mLanternDeviceList = new LanternDeviceList();
	
	/**
	 * The same binder instance is returned from every onBind call.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Local Binder Class
	 */
	public class LocalBinder extends BluetoothLeService.LocalBinder {
		/**
		 * Covariant return type, so bound clients get LanternProtocolService without a cast.
		 */
		@Override
		public LanternProtocolService getService() {
			return LanternProtocolService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// No target service UUIDs are set, so peripherals are picked by the name pattern: for
		// example, Lantern_01 matches, while plain Lantern does not, since it lacks the
		// underscore.
		List<UUID> list = new ArrayList<UUID>();
		setTargetServiceUUIDs(list);
		setTargetPeripheralRegExpName("Lantern_.*");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	protected void onConnected(BluetoothGatt gatt) {
		// Add device
		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
		// The entry is keyed by MAC address; every later findLanternDevice lookup depends on it
		// existing.
		mLanternDeviceList.addDevice(device.getAddress());
	}

	@Override
	protected void onDisconnected(BluetoothGatt gatt) {
		// Delete device
		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
		// Removing the entry drops the in-memory key and flags, so after a reconnect the key has
		// to come from a new exchange or from loadKeyFromDisk.
		mLanternDeviceList.removeDevice(device.getAddress());
	}

	@Override
	protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
		// Sets the device to EXCHANGING and enables TX notifications; the connect-complete
		// broadcast goes out right after, before any key packet has arrived.
		startExchangeKey(mDeviceList.findDeviceService(gatt).getAddress());
		broadcastUpdate(ACTION_LANTERN_CONNECT_COMPLETE, device);
	}

	//
	// ID_SECURITY_KEY_DATA(0x89),
	// ID_SECURITY_VERIFICATION_ACK(0xa0),
	// ID_SENSOR_DATA(0x8a),
	// ID_AUX_DATA(0x8b),
	// ID_TIME_SYNC_ACK(0xa1),
	// ID_PROXIMITY_CONTROL_ACK(0xa2),
	// ID_LIGHT_AUTO_OFF_CONTROL_ACK(0xa3)
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "parseReceivedPacket");
		// Only TX notifications are handled. Headers are compared as bytes because Java bytes are
		// signed: 0x89 is 137 as an int but -119 as a byte.
		if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
			String deviceAddress = mDeviceList.findDeviceService(gatt).getAddress();
			BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
			LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(device.getAddress());
			byte[] packet = characteristic.getValue();
			// Masking with 0xff logs the header unsigned, so 0x89 prints as 137 rather than -119.
			Log.d(TAG, "Packet Header - " + (packet[0] & 0xff));
			if (packet[0] == (byte) 0x89) {
				// A key packet is taken only while no key is held, for example one already loaded
				// from disk; repeated key packets are ignored.
				if (lanternDevice.getDataKey() == null) {
					LanternProtocol.SecurityKeyData skd = mProtocol.parseSecurityKeyDataPacket(packet);
					if (skd.mValid == true) {
						Log.d(TAG, "Security Key Data Packet is valid");
						// The key must be stored first, since sendSecurityKeyVerificationPacket
						// sends nothing while the key is null.
						lanternDevice.setDataKey(skd.mDataKey);
						sendSecurityKeyVerificationPacket(deviceAddress);
						// Save key to disk
						if (true == saveKeyToDisk(skd.mDataKey, deviceAddress)) {
							// Send broadcast to notify the application that the
							// operation is complete
							broadcastUpdateDataKey(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE, device, getDataKeyFilename(deviceAddress));
						} else {
							// Send broadcast to notify the application that the
							// operation is complete
							broadcastUpdateDataKey(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE, device, "");
						}
					} else {
						Log.d(TAG, "Security Key Data Packet is invalid");
					}
				} else {
					Log.d(TAG, "Ignore Security Key Data Packet as data key is already loaded");
				}
			} else if (packet[0] == (byte) 0xa0) {
				// After a good ack, the state becomes EXCHANGED so isKeyExchanged returns true,
				// and time sync is sent; its 0xa1 ack sets the time-sync flag and broadcasts.
				if (true == mProtocol.parseSecurityVerificationAckPacket(packet)) {
					Log.i(TAG, "Key Authentication Result success");
					lanternDevice.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_EXCHANGED);
					sendTimeSynchronizationPacket(deviceAddress);
				} else {
					Log.i(TAG, "Key Authentication Result fail");
				}
			} else if (packet[0] == (byte) 0xa3) {
				int result = mProtocol.parseLightAutoOffControlAckPacket(packet);
				broadcastUpdateAutoOffResult(ACTION_LANTERN_AUTOOFF_RESULT, device, result);
			} else if (packet[0] == (byte) 0xa2) {
				// The boolean ack result is sent as an int extra: 1 for true, 0 for false.
				broadcastUpdateProximityResult(ACTION_LANTERN_PROXIMITY_RESULT, device,
						(mProtocol.parseProximityOnOffControlAckPacket(packet).mResult == true) ? 1 : 0);
			} else if (packet[0] == (byte) 0xa1) {
				String hex =Utils.byteArrayToHexString(packet);
				Log.i(TAG, "ID_TIME_SYNC_ACK: " + hex);
				lanternDevice.setTimeSyncCompleted(true);
				// Send broadcast to notify the application that the operation
				// is complete
				broadcastUpdateTimeSync(ACTION_LANTERN_TIME_SYNC_COMPLETE, device);
			} else if (packet[0] == (byte) 0x8a) {
				// Sensor packets need both a stored key and the flag set by startGettingSensorData
				// (for example via keyVerification); otherwise they are dropped without a
				// broadcast.
				if (lanternDevice.getDataKey() != null) {
					if (lanternDevice.isGetSensorData() == true) {
						// Parse sensor packet
						WeatherData weatherData = mProtocol.parseSensorData(packet, lanternDevice.getDataKey());
						if (weatherData.isValid() == true) {
							Log.d(TAG, "Current Temperature: " + weatherData.getTemperatureCurrent().getValue());

							// Send broadcast to notify the application that the
							// operation is complete
							broadcastUpdateWeatherData(ACTION_LANTERN_GET_SENSOR_DATA, device, weatherData);
						} else {
							Log.d(TAG, "Weather data packet is invalid");
						}
					}
				} else {
					Log.d(TAG, "Received Sensor Data but Data Key is not ready.");
				}
			} else if (packet[0] == (byte) 0x8b) {
				// Aux packets are parsed and broadcast without the key-present and sensor-flag
				// checks of the 0x8a branch.
				LanternStatus lanternStatus = mProtocol.parseAuxData(packet, lanternDevice.getDataKey());

				// Send broadcast to notify the application that the operation is
				// complete
				broadcastUpdateLanternStatus(ACTION_LANTERN_GET_AUX_DATA, device, lanternStatus);
			}
		}
	}

	@Override
	protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Each scan hit sends two broadcasts, found-device and then RSSI, both for the same
		// device.
		Log.i(TAG, "Found Device: " + device.getName());
		broadcastUpdate("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device);
		broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
	}

	@Override
	protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Broadcast scan records are only logged as hex; nothing is dispatched from them.
		Log.d(TAG, "onLeScanBroadcast");
		String s = Utils.byteArrayToHexString(scanRecord);
		Log.i(TAG, "Received packet: " + s);
	}

	/**
	 * Every broadcast helper puts the device name and address extras; this one adds the key file
	 * name.
	 */
	protected void broadcastUpdateDataKey(final String action, final BluetoothDevice device, String fileName) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA_KEY_FILE, fileName);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastUpdateTimeSync(final String action, final BluetoothDevice device) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastUpdateWeatherData(final String action, final BluetoothDevice device, WeatherData weatherData) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// WeatherData goes in through one of putExtra's Serializable or Parcelable overloads, so
		// receivers read it back with the matching getter.
		intent.putExtra(EXTRA_WEATHER_DATA, weatherData);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastUpdateLanternStatus(final String action, final BluetoothDevice device, LanternStatus lanternStatus) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// LanternStatus is Serializable, so receivers read it with getSerializableExtra.
		intent.putExtra(EXTRA_LANTERN_STATUS, lanternStatus);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastUpdateProximityResult(final String action, final BluetoothDevice device, int result) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_PROXIMITY_RESULT, result);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastUpdateAutoOffResult(final String action, final BluetoothDevice device, int result) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_AUTOOFF_RESULT, result);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/*******************************************************************
	 * Data Key Handling
	 ***************************************************************************************/
	// 1. Key file
	private String getDataKeyFilename(String address) {
		// Colons are stripped from the address, so AA:BB:CC:DD:EE:FF maps to key_AABBCCDDEEFF.dat
		// in the app's private files directory.
		String modAddress = address.replaceAll(":", "");
		String fileName = "key_" + modAddress + ".dat";
		return fileName;
	}

	// 3. Load key from disk
	public boolean loadKeyFromDisk(String addrss) {
		// The key is exactly 2 bytes; a read returning fewer leaves the device key unchanged and
		// returns false. Any exception, including a missing device entry before onConnected, is
		// caught and yields false.
		boolean isKeyLoaded = false;
		byte[] key = new byte[2];
		try {
			String fileName = getDataKeyFilename(addrss);
			File file = getBaseContext().getFileStreamPath(fileName);
			if (file.exists() == true) {
				FileInputStream inputStream = openFileInput(fileName);
				int size = inputStream.read(key);
				if (size == 2) {
					LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(addrss);
					device.setDataKey(key);
					isKeyLoaded = true;
					Log.i(TAG, "Data key is loaded from file - " + fileName);
				}
				inputStream.close();
			} else {
				Log.w(TAG, "Data key file not found! - " + fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "Data key file not found!");
		}
		return isKeyLoaded;
	}

	// 4. Save key onto disk
	private boolean saveKeyToDisk(byte[] key, String address) {
		// openFileOutput with MODE_PRIVATE replaces an existing file of the same name; any
		// exception is swallowed and the method returns false.
		boolean isKeySaved = false;
		try {
			Log.i(TAG, "Data key is saved to file");
			String fileName = getDataKeyFilename(address);
			FileOutputStream outputStream;
			outputStream = openFileOutput(fileName, MODE_PRIVATE);
			outputStream.write(key);
			outputStream.close();
			isKeySaved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isKeySaved;
	}

	// 5. Delete key on disk
	public boolean deleteKeyFile(String address) {
		// Returns true whenever the file existed before the call; the in-memory key held in
		// mLanternDeviceList is left as it is.
		boolean isKeyDeleted = false;
		String fileName = getDataKeyFilename(address);
		File file = getBaseContext().getFileStreamPath(fileName);
		if (file.exists() == true) {
			file.delete();
			isKeyDeleted = true;
			Log.i(TAG, "Data key is deleted - " + fileName);
		} else {
			Log.i(TAG, "Data key to be deleted cannot be found - " + fileName);
		}
		return isKeyDeleted;
	}

	// 6. Check of key file exist on disk
	public boolean doKeyFileExist(String address) {
		String fileName = getDataKeyFilename(address);
		File file = getBaseContext().getFileStreamPath(fileName);
		return file.exists();
	}

	// 7. Verify key
	public void keyVerification(final String address) {
		// Meant for a key already held, such as one from loadKeyFromDisk. The verification packet
		// is skipped when no key is held, but the sensor-data flag is still set.
		Log.i(TAG, "Start key verification");
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		if (device != null) {
			sendSecurityKeyVerificationPacket(address);
			startGettingSensorData(address);
		} else {
			Log.i(TAG, "Cannot start key verification as device is disconnected");
		}
	}

	// 8. Start and stop key exchange
	protected void startExchangeKey(String address) {
		Log.i(TAG, "Start key exchange");
		// Dereferences the entry directly, so the address must already have been added by
		// onConnected.
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		device.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_EXCHANGING);
		enableTXNotification(address, true);
	}

	protected void stopExchangeKey(String address) {
		Log.i(TAG, "Stop key exchange");
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		device.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_NOT_EXCHANGE);
		enableTXNotification(address, false);
	}

	// 9. Get state of key
	public boolean isKeyExchanged(String address) {
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		// An unknown address counts as not exchanged rather than failing.
		if ((device == null) || (device.getKeyExchangeState() != LanternDeviceList.KeyExchangeState.STATE_EXCHANGED)) {
			return false;
		} else {
			return true;
		}
	}

	// 10. Get state of time sync
	public boolean isTimeSyncCompleted(String address) {
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		if ((device == null) || (device.isTimeSyncCompleted() == false)) {
			return false;
		} else {
			return true;
		}
	}

	// 11. Start and stop sensor data retrieval
	public void startGettingSensorData(String address) {
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		// This flag gates whether 0x8a sensor packets are parsed and broadcast.
		device.setGetSensorData(true);
	}

	public void stopGettingSensorData(String address) {
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		device.setGetSensorData(false);
	}

	/*******************************************************************
	 * Commands
	 ****************************************************************************************/
	protected void sendSecurityKeyVerificationPacket(String address) {
		LanternDeviceList.LanternDevice device = mLanternDeviceList.findLanternDevice(address);
		// Without a key this is a silent no-op, which keyVerification and the 0x89 handler rely
		// on.
		if (device.getDataKey() != null) {
			Log.i(TAG, "Send Security Key Verification Packet");
			byte[] buf = mProtocol.createSecurityVerificationPacket(device.getDataKey());
			String s = Utils.byteArrayToHexString(buf);
			Log.i(TAG, "Packet: " + s);
			writeRXCharacteristic(address, mProtocol.createSecurityVerificationPacket(device.getDataKey()));
		}
	}

	protected void sendTimeSynchronizationPacket(String address) {
		Log.i(TAG, "Send Time Synchronization Packet");
		// Only hour, minute and second of the default-time-zone clock are sent; at 14:05:09 the
		// packet is built from 14, 5 and 9.
		Calendar c = Calendar.getInstance();
		byte[] buf = mProtocol.createTimeSynchronizationPacket(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
		writeRXCharacteristic(address, buf);
	}

	/**
	 * Control commands are written without checking the key-exchange state; mProtocol does the
	 * byte encoding.
	 */
	public void setMainLightIntensity(String address, int intensity) {
		Log.i(TAG, "Send Main Light Control Packet - " + intensity);
		writeRXCharacteristic(address, mProtocol.createMainLightControlPacket(intensity));
	}

	public void setNightLightIntensity(String address, int intensity) {
		Log.i(TAG, "Send Night Light Control Packet - " + intensity);
		writeRXCharacteristic(address, mProtocol.createNightLightControlPacket(intensity));
	}

	public void setMorseCodePattern(String address, MorseCodePattern morseCodePattern) {
		Log.i(TAG, "Send Morse Code Pattern Packet");
		writeRXCharacteristic(address, mProtocol.createMorseCodePatternControlPacket(morseCodePattern));
	}

	public void setMainLightFlashingFrequency(String address, int frequency) {
		Log.i(TAG, "Send Main Light Flashing Control Packet - " + frequency);
		writeRXCharacteristic(address, mProtocol.createMainLightFlashingControlPacket(frequency));
	}

	public void setProximityOnOff(String address, boolean on) {
		Log.i(TAG, "Set Proximity On/Off - " + on);
		writeRXCharacteristic(address, mProtocol.createProximityOnOffControlPacket(on));
	}

	public void requestSystemStatus(String address, boolean aux_data, boolean sensor_data) {
		Log.i(TAG, "Request System Status");
		// The two flags select whether aux data, sensor data, or both are requested.
		writeRXCharacteristic(address, mProtocol.createSystemStatusRequestPacket(aux_data, sensor_data));
	}

	public void setLightAutoOff(String address, LanternStatus.LightAutoOff lightAutoOff) {
		Log.i(TAG, "Set Light Auto Off");
		writeRXCharacteristic(address, mProtocol.createLightAutoOffControlPacket(lightAutoOff));
	}
}
