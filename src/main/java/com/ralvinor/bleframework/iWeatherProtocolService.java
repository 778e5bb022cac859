package com.ralvinor.bleframework;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * iWeather BLE Protocol Service
 *
 */
public class iWeatherProtocolService extends BluetoothLeService {
	/**
	 * Standard Bluetooth Battery Service UUID (0x180F in the Bluetooth base UUID). onCreate uses
	 * it as the service filter.
	 */
	private static final String TAG = iWeatherProtocolService.class.getSimpleName();
	protected static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	
	/* iWeatherProtocol class which is the iWeather data protocol parser */
	iWeatherProtocol mProtocol = new iWeatherProtocol();
	
	/* boolean to indicate whether the device is exchanging data key, i.e., in exchange data key mode */
	public boolean mKeyExchanging = false;
	/**
	 * True once a data key is held, either received over TX or loaded from file. startExchangeKey
	 * clears it.
	 */
	public boolean mIsKeyExchanged = false;
	
	/* iWeather data key */
	private byte[] mDataKey;
	/* file named of the data key file */
	private String mDataKeyFile;
	
	/* Local binder */
	private final IBinder mBinder = new LocalBinder();
	
	/* Definition of broadcast actions */
	/* iWeather connect complete action */
	public final static String ACTION_IWEATHER_CONNECT_COMPLETE =
			"com.ralvinor.bleframework.IWEATHER_CONNECT_COMPLETE";
	/* iWeather exchange data key complete action */
	public final static String ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE =
			"com.ralvinor.bleframework.IWEATHER_EXCHANGE_KEY_COMPLETE";
	/* iWeather get sensor data action */
	public final static String ACTION_IWEATHER_GET_SENSOR_DATA =
			"com.ralvinor.bleframework.IWEATHER_GET_SENSOR_DATA";
	/* Extra data for broadcasting */
	public final static String EXTRA_DATA_KEY_FILE =
			"com.ralvinor.bleframework.EXTRA_DATA_KEY_FILE";
	public final static String EXTRA_WEATHER_DATA =
			"com.ralvinor.bleframework.EXTRA_WEATHER_DATA";


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Only peripherals offering the Battery Service whose name matches the regular expression
		// "sensor_.*" are targeted.
		List<UUID> uuid_list = new ArrayList<UUID>();
		uuid_list.add(BATTERY_SERVICE_UUID);
		setTargetServiceUUIDs(uuid_list);
		setTargetPeripheralRegExpName("sensor_.*");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}
	
	/**
	 * iWeatherProtocolService local binder
	 *
	 */
	public class LocalBinder extends BluetoothLeService.LocalBinder {
		@Override
		public iWeatherProtocolService getService() {
			return iWeatherProtocolService.this;
		}
	}
	
	@Override
	protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
		// Assumes this gatt has an entry in mDeviceList, because the lookup result is dereferenced
		// directly.
		BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
		broadcastUpdate(ACTION_IWEATHER_CONNECT_COMPLETE, device);
	}
	
	@SuppressLint("SimpleDateFormat")
    @Override
	protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "parseReceivedPacket");
		
		byte[] value;
		
		// Only packets on the TX characteristic are parsed. Other characteristics are ignored
		// here.
		if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
			/* TX characteristic carries the security key packet */
			value = characteristic.getValue();
			iWeatherProtocol.SecurityKeyData keyData = mProtocol.parseSecurityKeyDataPacket(value);
			if (keyData.mValid) {
				
				// The key is kept in memory even if saving it fails.
				mDataKey = keyData.mDataKey;
				
				/* Save data key to disk */
				boolean save_status = saveKeyToDisk(mDataKey);
				// Set whether or not the key reached disk.
				mIsKeyExchanged = true;
				
				// A failure building or writing the timestamp reply is logged, and the
				// completion broadcast below is not sent.
				try {
					// Replies with the local time as ASCII text. The pattern always gives 17
					// bytes: six 2-digit fields plus 5 separators.
					SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy HH:mm:ss");
					byte[] timestamp_byte = sdf.format(new Date()).getBytes("US-ASCII");
					
					String address = mDeviceList.findDeviceService(gatt).getAddress();
					if (!writeRXCharacteristic(address, timestamp_byte)) {
						Log.w(TAG, "Failed to send timestamp reply");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w(TAG, "Failed to send timestamp reply: " + e);
					return;
				}
				
				// Receivers get an empty string instead of the file name when the key was not
				// saved.
				if (save_status)
					broadcastUpdateDataKey(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE, mDataKeyFile);
				else
					broadcastUpdateDataKey(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE, "");
			}
		}
	}
	
	@Override
	protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.i(TAG, "Found Device: " + device.getName());
		
		/* Broadcast found device action and RSSI */
		broadcastUpdate("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device);
		broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
	}
	
	@Override
	protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(TAG, "onLeScanBroadcast");
		
		// mDataKey is null until a key is received or loaded, and it is passed on as is.
		WeatherData wd = mProtocol.parseSensorDataBroadcast(scanRecord, mDataKey);
		if (wd != null && wd.isValid()) {
			Log.i(TAG, "Received broadcast data from iWeather");
			Log.i(TAG, "Current Temperature: " + wd.getTemperatureCurrent().getValue());
			
			/* Broadcast IWEATHER GET SENSOR DATA here */
			broadcastUpdateWeatherData(ACTION_IWEATHER_GET_SENSOR_DATA, wd);
		} else if (wd == null) {
			Log.i(TAG, "wd is NULL");
		} else if (wd.isValid() == false) {
			Log.i(TAG, "wd is not valid");
		}
	}
	
	/**
	 * Broadcast update with data key file
	 * 
	 * @param action
	 * @param file
	 */
	protected void broadcastUpdateDataKey(final String action, final String file) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA_KEY_FILE, file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Broadcast update with WeatherData object
	 * 
	 * @param action
	 * @param weatherData
	 */
	protected void broadcastUpdateWeatherData(final String action, final WeatherData weatherData) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_WEATHER_DATA, weatherData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Load Data key from disk
	 * 
	 * @param filename
	 */
	public void loadKeyFromDisk(final String filename) {
		// The key file is read for exactly 2 bytes. Extra bytes are ignored.
		byte[] dataKey = new byte[2];
		
		try {
			// The name is recorded before the existence check, so a later key exchange saves to
			// this name even when the file is missing.
			mDataKeyFile = filename;
			File file = getBaseContext().getFileStreamPath(filename);
			
			if (file.exists() == true) {
				FileInputStream fis = openFileInput(filename);
				int ret = fis.read(dataKey);
				
				// A short read leaves mDataKey and mIsKeyExchanged unchanged.
				if (ret == 2) {
					mDataKey = dataKey;
				
					mIsKeyExchanged = true;
					Log.i(TAG, "Data key is loaded from file");
				}
				fis.close();
			} else {
				Log.w(TAG, "Data key file not found!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "Data key file not found!");
		}
	}
	
	/**
	 * Save data key to disk with filename = mDataKeyFile
	 * If mDataKeyFile is null, do nothing and return false
	 * 
	 * @param dataKey data key to save
	 * @return true if data key is successfully saved, false if any error
	 */
	private boolean saveKeyToDisk(final byte[] dataKey) {
		boolean save_status = false;
		
		if (mDataKeyFile == null) {
			Log.w(TAG, "No file to save data key");
		} else {
			try {
				// MODE_PRIVATE overwrites an existing file, so the previous key is replaced.
				FileOutputStream fos = openFileOutput(mDataKeyFile, Context.MODE_PRIVATE);
				fos.write(dataKey);
				fos.close();
				save_status = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return save_status;
	}
	
	/**
	 * Enable service TX notification and let the iWeather service send data key.
	 *  
	 * @param address BluetoothDevice address to enable TX nofication to receive data key packet
	 */
	public void startExchangeKey(final String address) {
		// Cleared first so that it turns true only after a fresh key packet arrives.
		mIsKeyExchanged = false;
		mKeyExchanging = true;
		enableTXNotification(address, true);
	}
	
	/**
	 * Disable service TX notification and let the iWeather service stop sending data key
	 * 
	 * @param address
	 */
	public void stopExchangeKey(final String address) {
		// The key already received and mIsKeyExchanged are left as they are.
		mKeyExchanging = false;
		enableTXNotification(address, false);
	}
}
