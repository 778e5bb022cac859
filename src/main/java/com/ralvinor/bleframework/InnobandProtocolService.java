/*
 * Specializes the generic BLE service for a band that exposes a UART-style service, a running
 * speed and cadence service and a battery service. onCreate registers those three services and a
 * peripheral name pattern with the base class. Incoming characteristic values reach
 * parseReceivedPacket, which picks a branch by characteristic UUID. RSC measurements and battery
 * level become local broadcasts, while UART bytes go straight to one static listener. Each command
 * method that sends builds a short packet, a one-byte letter prefix followed by raw argument
 * bytes, and passes it to writeUARTData. writeUARTData refuses unknown addresses and null
 * payloads. UART and RSC notifications are switched on per device through startGettingUARTData and
 * gettingRSCData.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InnobandProtocolService extends BluetoothLeService {
	
	/*
	 * Intent action
	 */
	static final public String ACTION_INNOBAND_CONNECT_COMPLETE = "com.ralvinor.bleframework.INNOBAND_CONNECT_COMPLETE";
	static final public String ACTION_INNOBAND_UART_DATA = "com.ralvinor.bleframework.ACTION_INNOBAND_UART_DATA";
	static final public String ACTION_INNOBAND_RSC_DATA = "com.ralvinor.bleframework.ACTION_INNOBAND_RSC_DATA";
	static final public String ACTION_INNOBAND_BATTERY_LEVEL = "com.ralvinor.bleframework.ACTION_INNOBAND_BATTERY_LEVEL";

	/*
	 * Intent Extra
	 */
	static final public String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";
	static final public String EXTRA_UART_RAW_DATA = "com.ralvinor.bleframework.EXTRA_UART_RAW_DATA";
	static final public String EXTRA_RSC_DATA = "com.ralvinor.bleframework.EXTRA_RSC_DATA";
	static final public String EXTRA_BATTERY_LEVEL = "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL";

	private final static String TAG = "InnobandProtocolService";
	
	/**
	 * The same static field is read in broadcastUARTData, replaced by setOnUartReceivedListener
	 * and reset to null in onUnbind, so it holds whichever listener was set last across all
	 * instances and clients.
	 */
	static private OnUartReceivedListener OnUartReceivedListener = null;// single listener shared by all bound clients
	
	/*
	 * UUID 
	 */
	private final static UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Outgoing commands are written to this characteristic by writeUARTData, while incoming UART
	 * data is recognised by UART_TX_CHAR_UUID in parseReceivedPacket.
	 */
	private final static UUID UART_Write_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID UART_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID RUNNING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
	private final static UUID RSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	/**
	 * Descriptor handed to enableTXNotification when notifications are switched on for the UART
	 * and RSC characteristics.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/*
	 * RSC Mask
	 */
    private static final byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT        = 0x01; // If the Instantaneous Stride Length field exists the value of the bit is equal to 1, and 0 otherwise
    private static final byte TOTAL_DISTANCE_PRESENT                     = 0x02; // If the Total Distance field exists the value of the bit is equal to 1, and 0 otherwise.
    private static final byte WALKING_OR_RUNNING_STATUS_BITS             = 0x04; // 0 means walking; 1 means running

    private final IBinder mBinder = new LocalBinder();
    


	/**
	 * Overrides the base binder's getService with a covariant return type, so clients bound
	 * through onBind reach this subclass and its command methods without casting.
	 */
	public class LocalBinder extends BluetoothLeService.LocalBinder {
		@Override
		public InnobandProtocolService getService() {
			Log.d(TAG, "InnobandProtocolService::getService()");
			return InnobandProtocolService.this;
		} 
		
	}
    
	/**
	 * Payload of ACTION_INNOBAND_RSC_DATA broadcasts, sent as a Serializable extra under
	 * EXTRA_RSC_DATA. parseReceivedPacket fills mCalories, mStrideLength, mTotalDistance and
	 * mIsRunning, and mDistance keeps its 0.0 default.
	 */
	public class RSCData implements Serializable {

		private static final long serialVersionUID = 1L;
		public double mCalories = 0.0;
		public double mDistance = 0.0;
		public double mStrideLength = 0.0;
		public double mTotalDistance = 0.0;
		public boolean mIsRunning = false;

	}
    
    /**
     * Called synchronously from broadcastUARTData, on the thread running parseReceivedPacket, with
     * the raw notification bytes and the same bytes decoded as UTF-8.
     */
    public interface OnUartReceivedListener
    {
    	void uartDataReceived(BluetoothDevice device, byte[] packet, String packetAsString);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");
		
		// Target services and the name pattern are registered in onCreate, right after
		// super.onCreate(), so the filters are in place as soon as the service exists.
		List<UUID> targetServiceUUIDLists = new ArrayList<UUID>();
		targetServiceUUIDLists.add(UART_SERVICE_UUID);
		targetServiceUUIDLists.add(RUNNING_SPEED_AND_CADENCE_SERVICE_UUID);
		targetServiceUUIDLists.add(BATTERY_SERVICE_UUID);
		setTargetServiceUUIDs(targetServiceUUIDLists);
		
		setTargetPeripheralRegExpName("inno.*");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		
		/* Return the same binder instance instead of creating a new one */
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		
		// Any client unbinding drops the shared listener, so UART packets that arrive afterwards
		// are discarded until some client sets a listener again.
		OnUartReceivedListener = null;
		return super.onUnbind(intent);
		
    }

	/**
	 * Connect and disconnect are only logged. Clients learn that a band is ready from
	 * ACTION_INNOBAND_CONNECT_COMPLETE, which is sent after the matching services are discovered.
	 */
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
		
		// Requires mDeviceList to still hold an entry for this gatt. The device from that entry is
		// the one named in the connect-complete broadcast.
		BluetoothDeviceList.DeviceService service = mDeviceList.findDeviceService(gatt);
		BluetoothDevice device = service.getBluetoothDevice();
		
		broadcastUpdate(ACTION_INNOBAND_CONNECT_COMPLETE, device);
	}


	@Override
	protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(TAG, "onLeScanPeripheral()");
		
		// Fall back to the local name in the scan record when the device has no name
		String dst = device.getName();
		if(dst==null)
		{
			// searchLocalName is tried with true first and then with false. If both return null,
			// dst stays null and the found-device broadcast carries a null name.
			dst = BroadcastParser.searchLocalName(scanRecord, true);		
			if(dst==null)
			{
				dst = BroadcastParser.searchLocalName(scanRecord, false);		
			}
		}
		
		// Broadcast the found device
		broadcastUpdate("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device, dst);
		
		// Broadcast the RSSI of the found device
		broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
	}
	
	
	@Override
	protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
		// Scan results that the base class routes here are logged and not forwarded to clients.
		Log.d(TAG, "onLeScanBroadcast()");
	}


	@Override
	protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "parseReceivedPacket()");
		
		if (characteristic != null) {
			
			// Characteristics are matched by comparing UUID strings without regard to case. A
			// characteristic matching none of the three branches is ignored without any broadcast.
			if(characteristic.getUuid().toString().equalsIgnoreCase(RSC_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
				
				BluetoothDeviceList.DeviceService service = mDeviceList.findDeviceService(gatt);
				BluetoothDevice device = service.getBluetoothDevice();
				
                // RSC measurement fields:
                // Flag: buf[0],
                // Speed: buf[1],buf[2],
                // Cadence: buf[3],
                // Stride Length: buf[4],buf[5] (if present),
                // Distance: buf[6],buf[7],buf[8],buf[9] (if present)
                int FieldPosition = 0;

                RSCData rscDataObj = new RSCData();

                // The flags byte sits at offset 0, and FieldPosition then steps past each field
                // read, so optional fields land at the right offsets. Example: flags 0x03 puts
                // stride length at offsets 4-5 and total distance at 6-9. Flags 0x02 alone puts
                // total distance at 4-7.
                byte flags = characteristic.getValue()[FieldPosition++];
                // Each flag is tested by masking the byte. Example: flags 0x05 gives stride length
                // present, total distance absent and running true.
                boolean isLMPreset = ((flags & INSTANTANEOUS_STRIDE_LENGTH_PRESENT) > 0);
                boolean isTDPreset = ((flags & TOTAL_DISTANCE_PRESENT) > 0);
                boolean isWalkingOrRunning = ((flags & WALKING_OR_RUNNING_STATUS_BITS) > 0);

				// Instantaneous speed, stored as calories
				float calories = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT16,
						FieldPosition);
				FieldPosition += 2; // 2 bytes
				
			    /*
			     * Cadence is read but not used
			     */
				characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8,
						FieldPosition++).intValue(); // Format_UINT8. 1 byte
				
                // The -1 for stride length and the -1.0 for total distance mark an absent field,
                // so receivers can tell a missing value from zero. getIntValue reads multi-byte
                // formats little-endian, so the bytes 0x2C 0x01 read as 300.
                int strideLength = -1;
                if (isLMPreset) {
					strideLength = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT16,
							FieldPosition);

					FieldPosition += 2; // 2 bytes
				}
                float totalDistance = -1.0f;
                if (isTDPreset) {
					totalDistance = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT32,
							FieldPosition);

					FieldPosition += 4; // 4 bytes
				}
				
                rscDataObj.mCalories = calories;
                rscDataObj.mTotalDistance = totalDistance;
                rscDataObj.mStrideLength = strideLength;
                rscDataObj.mIsRunning = isWalkingOrRunning;
                broadcastRSCData(ACTION_INNOBAND_RSC_DATA, device, rscDataObj);

			} else if (characteristic.getUuid().toString().equalsIgnoreCase(UART_TX_CHAR_UUID.toString())) {
				
				BluetoothDeviceList.DeviceService service = mDeviceList.findDeviceService(gatt);
				BluetoothDevice device = service.getBluetoothDevice();
				
				byte[] packet = characteristic.getValue();
				
				broadcastUARTData(ACTION_INNOBAND_UART_DATA, device, packet);
				
			} else if (characteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_CHARACTERISTIC_UUID.toString())) {
				
				BluetoothDeviceList.DeviceService service = mDeviceList.findDeviceService(gatt);
				BluetoothDevice device = service.getBluetoothDevice();

				int battryLevel = characteristic.getValue()[0];
				
				broadcastBatteryLevel(ACTION_INNOBAND_BATTERY_LEVEL, device, battryLevel);
			}
		}
	}

	
	/**
	 * The RSC and battery broadcasts carry the device name and address under shared extra keys, so
	 * a receiver can tell which band sent the data.
	 */
	private void broadcastRSCData(final String action, final BluetoothDevice device, RSCData rscDataObj) {
		Log.d(TAG, "broadcastRSCData");
		
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		
		intent.putExtra(EXTRA_RSC_DATA, rscDataObj);
		
		// Delivered only through LocalBroadcastManager, so only receivers registered with the
		// local manager in this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	
	private void broadcastBatteryLevel(final String action, final BluetoothDevice device, final int level) {
		Log.d(TAG, "broadcastBatteryLevel");
		
		final Intent intent = new Intent(action);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		
		intent.putExtra(EXTRA_BATTERY_LEVEL, level);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	
	/**
	 * UART bytes reach clients by direct callback to the static listener, not as an Intent. If
	 * UTF-8 decoding fails, the string stays empty and the raw bytes are still delivered.
	 */
	private void broadcastUARTData(final String action, final BluetoothDevice device, final byte[] data) {		
        Log.d(TAG, "broadcastUARTData");
		
		if (data != null) {
			String dataAsString ="";
			try {
				dataAsString = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			} 
			// This does not allow multiple clients read UART
			
			if (OnUartReceivedListener != null) {
				OnUartReceivedListener.uartDataReceived(device, data,
						dataAsString);
			}
		} else {
			Log.d(TAG, "data is null");
		}
    }

	/**
	 * Returns false only for an unknown address. True means the request was handed to
	 * enableTXNotification, not that the band accepted it. NotifyRxData is passed through
	 * unchanged.
	 */
	public boolean gettingRSCData(final String address, boolean NotifyRxData)
	{
        Log.d(TAG, "gettingRSCData");
        
        if(!mDeviceList.hasDevice(address)) return false;
        
		enableTXNotification(address, RUNNING_SPEED_AND_CADENCE_SERVICE_UUID.toString(),
				RSC_MEASUREMENT_CHARACTERISTIC_UUID.toString(),
				CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), NotifyRxData);
		
		return true;
	}

	/**
	 * The level is not returned here. It arrives when the battery characteristic reaches
	 * parseReceivedPacket, which broadcasts ACTION_INNOBAND_BATTERY_LEVEL.
	 */
	public boolean readBatteryLevel(String address)
	{
		Log.d(TAG, "readBatteryLevel");
		
        if(!mDeviceList.hasDevice(address)) return false;
        
        // A null at any step of the chained gatt, service and characteristic lookups surfaces as a
        // NullPointerException, which is caught and reported as false.
        try
        {
            BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
            BluetoothGatt gatt = deviceService.getBluetoothGatt();
	        BluetoothGattService service = gatt.getService(BATTERY_SERVICE_UUID);
	        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
	        
	        readCharacteristic(address, characteristic);
        }
		catch(NullPointerException e) {
	        // Battery service or characteristic not found
	        return false;
        }
		
		return true;
	}

	/**
	 * Common send path for the command methods. False means an unknown address or a null payload.
	 * True only means the write was requested; no acknowledgement from the band is awaited.
	 */
	public boolean writeUARTData(String address, byte[] rxByte)
	{
		Log.d(TAG, "writeUARTData");
		
        if(!mDeviceList.hasDevice(address)) return false;
        
        // Only null is refused; an empty array is passed on to writeRXCharacteristic.
        if(rxByte == null ) return false;

		writeRXCharacteristic(address, UART_SERVICE_UUID.toString(), UART_Write_CHAR_UUID.toString(), rxByte);
		
		return true;
	}
	
	public boolean startGettingUARTData(final String address, boolean NotifyRxData)
	{
		Log.d(TAG, "startGettingUARTData");
		
        if(!mDeviceList.hasDevice(address)) return false;
        
		enableTXNotification(address, UART_SERVICE_UUID.toString(),
				UART_TX_CHAR_UUID.toString(),
				CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), NotifyRxData);
		
		return true;
	}
	
	/*
	 * Sends the time as a 7-byte packet
	 * Ex: 14-04-19 23:17:00(year to second)
	 */
	public boolean setTime(String address, int year, int month, int date, int hour, int minute, int seconds)
	{
		// year is two digits, 0 to 99, and each field is sent as one raw byte. Example: 14-04-19
		// 23:17:00 becomes the prefix byte followed by 14, 4, 19, 23, 17 and 0.
		if( year < 0 || year > 99 ) return false;
		if( month < 0 || month > 12 ) return false;
		if( date < 0 || date > 31 ) return false;
		if( hour < 0 || hour > 23 ) return false;
		if( minute < 0 || minute > 59 ) return false;
		if( seconds < 0 || seconds > 59 ) return false;
		
		// Every command packet starts with a single prefix character cast to a byte. The
		// ByteBuffer is sized exactly, so buffer.array() returns just the packet.
		String prefixStr = "F";
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.put((byte)prefixStr.charAt(0));
        buffer.put((byte) year);
        buffer.put((byte)month);
        buffer.put((byte)date);
        buffer.put((byte)hour);
        buffer.put((byte)minute);
        buffer.put((byte)seconds);
        byte[] packet = buffer.array();
        
		return writeUARTData(address, packet );
	}
	
	public boolean setOrientation(String address, boolean flip)
	{
		String prefixStr = "L";
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte)prefixStr.charAt(0));
        // The second byte is one of two fixed codes chosen by flip, so the packet is always 2
        // bytes.
        if(flip) buffer.put((byte)66); else buffer.put((byte)84);
        byte[] packet = buffer.array();
        
		return writeUARTData(address, packet );
	}
	
	public boolean setScrollDirection(String address, boolean isRight)
	{
		String prefixStr = "M";
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte)prefixStr.charAt(0));
        // Same two-byte layout as setOrientation, with the code chosen by isRight.
        if(isRight) buffer.put((byte)82); else buffer.put((byte)76);
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}

	public boolean setTimeFormat(String address, boolean is24Hr) {
		
		String prefixStr = "J";
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte)prefixStr.charAt(0));
        // Same two-byte layout, with the code chosen by is24Hr.
        if(is24Hr) buffer.put((byte)50); else buffer.put((byte)49);
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}

	public boolean getData(String address)
	{
		String prefixStr = "D";
        // A single-byte request. The return value only says whether the write was requested;
        // nothing is read back here.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte)prefixStr.charAt(0));
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}
	
	public boolean getFirmwareVersion(String address)
	{
		String prefixStr = "C";
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte)prefixStr.charAt(0));
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}

	public boolean getDeviceStatus(String address)
	{
		String prefixStr = "A";
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte)prefixStr.charAt(0));
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}
	
	public boolean getBleId(String address)
	{
		String prefixStr = "B";
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte)prefixStr.charAt(0));
        byte[] packet = buffer.array();

		return writeUARTData(address, packet );
	}
	
	public boolean setNickname(final String address, final String name)
	{
		String setName = "E";
		// The name is cut to 11 characters, so the string with its prefix is at most 12
		// characters. It is upper-cased before encoding. Example: "runner" becomes "ERUNNER", 7
		// bytes. Non-ASCII characters can make the UTF-8 packet longer than 12 bytes.
		if(name.length()>11){
			setName = setName + name.substring(0, 11);
		}else{
			setName = setName + name;
		}
		setName = setName.toUpperCase();
		try {
			byte[] packet = setName.getBytes("UTF-8");
			return writeUARTData(address, packet );
		} catch (UnsupportedEncodingException e) {
		} 
		
		return false;

	}
	
	/*
	 * Only validates and formats the fields; nothing is sent and false is always returned
	 */
	public boolean setDate(final String address, int year, int month, int day)
	{
		if( year > 2555 || month <= 0 || month > 12 || day < 0 || day > 31 || (month == 2 && ((year%400==0)||(year%4==0)&&(year%100!=0)) && day > 28) || ((month==2)||(month==4)||(month == 6)||(month == 9)||(month == 11))&& day > 30 ) return false;
		
		String str = null;
		boolean ret = false;
		
		// Years below 2014 are raised to 2014 before formatting, so 2010 yields "YY 14".
		if (year < 2014)
			year = 2014;
		str = String.format("YY %02d", year - 2000);

		if (ret) {
			str = String.format("MM %02d", month);
			ret = false;
			if (ret) {
				str = String.format("DD %02d", day);
			}
		}
		
		return false;
	}
	/*
	 * Sends the date and time as a 7-byte packet
	 * Ex: 14-04-19 23:17:00(year to second)
	 */
	public boolean setDateTime(final String address, int year, int month, int day, int hour, int minute, int seconds)
	{	
		boolean ret = false;
		
		// The leap-year checks use the four-digit year 2000 + year. Example: year 16 gives 2016,
		// so February allows day 29, while year 15 limits February to 28.
		int testyear = 2000 + year;
		
		if( year < 0 || year > 99 ) return false;
		if( month <= 0 || month > 12 ) return false;
		if( day < 0 || day > 31 ) return false;
		if( hour < 0 || hour > 23 ) return false;
		if( minute < 0 || minute > 59 ) return false;
		if( seconds < 0 || seconds > 59 ) return false;
		if( month == 2 && (((testyear%400==0)||(testyear%4==0)&&(testyear%100!=0)) && day > 29)) return false;
		if( month == 2 && !((testyear%400==0)||(testyear%4==0)&&(testyear%100!=0)) && day > 28) return false;
		if( ((month==4)||(month == 6)||(month == 9)||(month == 11))&& day > 30 ) return false;

		// Years 0 to 13 are validated as themselves and then sent as 14.
		if( year < 14 ) year = 14;
		
		// Only the first character of cmd2p, the prefix, is used. The remaining bytes are written
		// directly from the ints, and the same pattern is used by the later commands.
		String cmd2p = String.format("F%c%c%c%c%c%c",(char)year, (char)month, (char)day, (char)hour, (char)minute, (char)seconds);
		byte[] cmd2b = new byte[7];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = (byte) year;
		cmd2b[2] = (byte) month;
		cmd2b[3] = (byte) day;
		cmd2b[4] = (byte) hour;
		cmd2b[5] = (byte) minute;
		cmd2b[6] = (byte) seconds;
		
		ret = writeUARTData(address, cmd2b);
		
		return ret;
	}

	public boolean setScrollSpeed(final String address, int speed)
	{
		boolean ret = false;
		
		// The speed is sent as one raw byte after the prefix. Example: 20 gives a 2-byte packet
		// whose second byte is 20.
		if(speed < 1 || speed > 99) return false;
		
		String cmd2p = String.format("N%c",(char)speed);
		byte[] cmd2b = new byte[2];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = (byte) speed;
		ret = writeUARTData(address, cmd2b);
		
		return ret;
	}
	
	public boolean setLEDIntensity(final String address, int intensity)
	{
		boolean ret = false;
		
		// The intensity, 1 to 15, is sent as the single byte after the prefix.
		if(intensity < 1 || intensity > 15) return false;
		
		String cmd2p = String.format("O%c",(char)intensity);
		byte[] cmd2b = new byte[2];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = (byte) intensity;
		ret = writeUARTData(address, cmd2b);
		
		return ret;
	}
	
	public boolean setLEDPwm(final String address, int value)
	{
		boolean ret = false;
		
		// The value, 0 to 63, is sent as the single byte after the prefix.
		if(value < 0 || value > 63) return false;
		
		String cmd2p = String.format("P%c",(char)value);
		byte[] cmd2b = new byte[2];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = (byte) value;
		ret = writeUARTData(address, cmd2b);
		
		return ret;
	}
	
	public boolean setUnit(String address, boolean isMetric)
	{
		String prefixStr = "K";
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte)prefixStr.charAt(0));
        // Same two-byte layout, with the code chosen by isMetric.
        if(isMetric) buffer.put((byte)83); else buffer.put((byte)75);
        byte[] packet = buffer.array();
        
		return writeUARTData(address, packet );
	}
	
	public boolean setGoalByStep(String address, int steps) {

		boolean ret = false;
		if ((steps < 1) || (steps > 0xffff)) {
			return false;
		}

		// putInt writes big-endian, so temp[3] is the low byte and temp[2] the next one, and the
		// goal goes out low byte first. Example: 10000 = 0x2710 is sent as 0x10 then 0x27. The
		// 0xffff upper bound keeps the value within these two bytes.
		byte temp[] = ByteBuffer.allocate(4).putInt(steps).array();

		String cmd2p = String.format("I%c%c", (char) (temp[3]),
				(char) (temp[2]));
		byte[] cmd2b = new byte[3];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = temp[3];
		cmd2b[2] = temp[2];
		ret = writeUARTData(address, cmd2b);

		return ret;
	}

	public boolean setGoalByCalories(String address, int calories) {
		boolean ret = false;

		if ((calories < 1) || (calories > 0xffff))
			return false;

		// Same little-endian two-byte encoding as the step goal. Example: 500 = 0x01F4 is sent as
		// 0xF4 then 0x01.
		byte temp[] = ByteBuffer.allocate(4).putInt(calories).array();

		String cmd2p = String.format("U%c%c", (char) (temp[3]),
				(char) (temp[2]));
		byte[] cmd2b = new byte[3];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = temp[3];
		cmd2b[2] = temp[2];
		ret = writeUARTData(address, cmd2b);

		return ret;
	}

	public boolean setGoalByDistance(String address, int distance) {

		boolean ret = false;

		if ((distance < 1) || (distance > 0xffff)) {
			return false;
		}

		// Same encoding again. Example: a distance of 300 = 0x012C is sent as 0x2C then 0x01.
		byte temp[] = ByteBuffer.allocate(4).putInt(distance).array();

		String cmd2p = String.format("V%c%c", (char) (temp[3]),
				(char) (temp[2]));
		byte[] cmd2b = new byte[3];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = temp[3];
		cmd2b[2] = temp[2];
		ret = writeUARTData(address, cmd2b);

		return ret;
	}
	
	public boolean setHeight(final String address, int heightInInch)
	{
		boolean ret = false;
		if ((heightInInch < 0) || (heightInInch > 999)) {
			return false;
		}
		// The 0 to 999 range fits in the two low bytes, sent low first. Example: 70 is sent as
		// 0x46 then 0x00.
		byte temp[] = ByteBuffer.allocate(4).putInt(heightInInch).array();

		String cmd2p = String.format("G%c%c", (char) (temp[3]),
				(char) (temp[2]));
		byte[] cmd2b = new byte[3];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = temp[3];
		cmd2b[2] = temp[2];
		ret = writeUARTData(address, cmd2b);

		return ret;
	}
	
	public boolean setWeight(final String address, int weightLbs)
	{
		boolean ret = false;
		if ((weightLbs < 0) || (weightLbs > 999)) {
			return false;
		}
		// The same two-byte encoding as setHeight. Example: 150 is sent as 0x96 then 0x00.
		byte temp[] = ByteBuffer.allocate(4).putInt(weightLbs).array();

		String cmd2p = String.format("H%c%c", (char) (temp[3]),
				(char) (temp[2]));
		byte[] cmd2b = new byte[3];
		cmd2b[0] = (byte) cmd2p.charAt(0);
		cmd2b[1] = temp[3];
		cmd2b[2] = temp[2];
		ret = writeUARTData(address, cmd2b);

		return ret;
	}

	public boolean resetDeviceGobalSettings(String address) {
		String prefixStr = "S";
		// A single-byte command with no arguments.
		ByteBuffer buffer = ByteBuffer.allocate(1);
		buffer.put((byte) prefixStr.charAt(0));
		byte[] packet = buffer.array();

		return writeUARTData(address, packet);
	}

	public boolean setLogInterval(String address, int logInterval) {
		boolean ret = false;
		String str = "T";
		// logInterval has no range check, and the cast keeps only its low 8 bits. Example: 300 is
		// sent as 44.
		byte[] cmd2b = { (byte) str.charAt(0), (byte) logInterval };

		ret = writeUARTData(address, cmd2b);

		return ret;
	}
	
	public boolean setSleep(String address, int start_hr, int start_min, int end_hr, int end_min) {
		boolean ret = false;

		// Hours accept 0 through 24 inclusive, and minutes 0 through 59.
		if ((start_hr < 0) || (start_hr > 24)) {
			return false;
		}
		if ((end_hr < 0) || (end_hr > 24)) {
			return false;
		}
		if ((start_min < 0) || (start_min > 59)) {
			return false;
		}
		if ((end_min < 0) || (end_min > 59)) {
			return false;
		}
		String str = String.format("R%c%c%c%c", start_hr, start_min, end_hr,
				end_min);
		// str is built only for its prefix character, and the four values follow as raw bytes.
		// Example: 22:30 to 6:00 becomes the prefix, 22, 30, 6 and 0.
		byte[] cmd2b = { (byte) str.charAt(0), (byte) start_hr,
				(byte) start_min, (byte) end_hr, (byte) end_min };

		ret = writeUARTData(address, cmd2b);

		return ret;
	}
	
	/*
	 * Make the callback accept UART event
	 */
	public void setOnUartReceivedListener(OnUartReceivedListener listener)
	{
		// Replaces any earlier listener. Passing null stops UART delivery, as onUnbind does.
		OnUartReceivedListener = listener;
	}
	
}
