/*
 * Parses BLE advertising payloads, which are a run of records, each made of a length byte, a type
 * byte and length-1 bytes of data. getBroadcastParser walks the whole payload once. It collects
 * local names, the first UUID of each 16-, 32- and 128-bit UUID record, service data keyed by its
 * 16-bit UUID, and manufacturer data into one instance read through getters. Each static search
 * method rescans the payload for a single record type. Every scan stops at a zero length or at a
 * record whose declared length runs past the end of the array, so a payload padded with zeros ends
 * cleanly.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothUuid;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

class BroadcastParser {
	private static final int DATATYPE_FLAGS = 0x01;
	private static final int DATATYPE_UUID = 0x03;
	private static final int DATATYPE_SHORTEN_LOCALNAME = 0x08;
	private static final int DATATYPE_COMPLETE_LOCALNAME = 0x09;
	/**
	 * Service data record; its data starts with a 16-bit UUID followed by the payload.
	 */
	private static final int DATATYPE_SERVICE_DATA = 0x16;
	/**
	 * Matches only where the type byte is masked with 0xff, because as a signed byte it reads -1.
	 */
	private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
	
	
    //16-bit UUID record
	/** Incomplete List of 16-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    /** Complete List of 16-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    
    //32-bit UUID records
    /** Incomplete List of 32-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    /** Complete List of 32-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    
    //128-bit UUID records
    /** Incomplete List of 128-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    /** Complete List of 128-bit Service Class UUIDs */
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
        	
	/**
	 * Each field is null when the payload held no record of that kind.
	 */
	private String mShortName;
	private String mLongName;
	private byte[] mManufacturerData;
	private List<ParcelUuid> mServiceUUIDList;
	/**
	 * Holds the raw 128-bit UUID bytes; mServiceUUIDList holds the same UUIDs converted, in the
	 * same order.
	 */
	private List<ByteBuffer> mService128BitUUIDList;
	private List<ByteBuffer> mService32BitUUIDList;
	private List<ByteBuffer> mService16BitUUIDList;
	/**
	 * ByteBuffer keys compare by remaining content, so two wraps of the same two UUID bytes reach
	 * the same entry.
	 */
	private Map<ByteBuffer, byte[]> mServiceDataMap;
	
	public BroadcastParser(String shortname, String longname,
							List<ByteBuffer> service128BitUUIDList,
							List<ByteBuffer> service32BitUUIDList,
							List<ByteBuffer> service16BitUUIDList,
							List<ParcelUuid> serviceUUIDList,
							Map<ByteBuffer, byte[]> serviceDataMap,
							byte[] manufacturerData) {
		mShortName = shortname;
		mLongName = longname;
		mService128BitUUIDList = service128BitUUIDList;
		mService32BitUUIDList = service32BitUUIDList;
		mService16BitUUIDList = service16BitUUIDList;
		mServiceUUIDList = serviceUUIDList;
		mServiceDataMap = serviceDataMap;
		// The array is copied, so later changes to the caller's array do not affect this instance;
		// an empty array is stored as null.
		if(manufacturerData == null || manufacturerData.length<=0) {
			mManufacturerData = null;
		} else {
			if(mManufacturerData == null) mManufacturerData = new byte[manufacturerData.length];
			System.arraycopy(manufacturerData, 0, mManufacturerData, 0, manufacturerData.length);
		}
	}
	
	public String getShortName() { return mShortName; }
	public String getLongName() { return mLongName; }
	public List<ByteBuffer> getService128BitUUIDList() { return mService128BitUUIDList; }
	public List<ParcelUuid> getServiceUUIDList() { return mServiceUUIDList; }
	public List<ByteBuffer> getService32BitUUIDList() { return mService32BitUUIDList; }
	public List<ByteBuffer> getService16BitUUIDList() { return mService16BitUUIDList; }
	public Map<ByteBuffer, byte[]> getServiceData() { return mServiceDataMap; }
	public byte[] getManufacturerData() { return mManufacturerData; }
	
	/**
	 * Returns null when no name, UUID or service data record was found; manufacturer data alone
	 * does not produce an instance.
	 */
	public static BroadcastParser getBroadcastParser(byte[] data) {
		BroadcastParser ret = null;
		int eirLength;
		int eirDataType;
		String shortName=null;;
		String longName=null;;
		byte[] manufacturerData=null;;
		List<ParcelUuid> serviceUUIDList=null;;
		List<ByteBuffer> service128BitUUIDList=null;;
		List<ByteBuffer> service32BitUUIDList=null;;
		List<ByteBuffer> service16BitUUIDList=null;;

		Map<ByteBuffer, byte[]> serviceDataMap=null;;
		
		// i points at a record's length byte; after ++i it points at the type byte, and adding
		// eirLength then lands on the next length byte. For bytes 02 01 06 03 03 0D 18: the first
		// record has length 2 and type 0x01 at index 1, and i moves to 3. The next has length 3
		// and type 0x03, with UUID bytes at 5 and 6, and i becomes 7, which ends the loop.
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i] & 0xff;
			
			// i + eirLength is the index of the record's last byte, so a record that would end
			// past the array stops the scan rather than being read partially.
			if(eirLength == 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i] & 0xff;
			
			switch(eirDataType) {
				case MANUFACTURER_SPECIFIC_DATA: {
					// Keeps every byte after the type byte; a later manufacturer record replaces
					// an earlier one.
					manufacturerData = extractBytes(data, i+1, eirLength - 1);
					
					String msg = "";
					// Builds a hex dump used only for the log line, one entry per byte.
					for(int m=0; m!= eirLength-1; m++) {
						msg += String.format("%x, ", manufacturerData[m]);
					}
					Log.d("Tessa", "Manufacturer Specific Data:" + msg);
					
				}break;
				
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
				{
					// Needs the type byte plus two UUID bytes. Only the first UUID in the record
					// is kept, and any further UUIDs in the same record are skipped.
					if(eirLength < 3) break;
					byte[] retData = extractBytes(data, i+1, 2);
					ByteBuffer byteBuffer = ByteBuffer.wrap(retData);
					if(service16BitUUIDList==null) service16BitUUIDList = new ArrayList<ByteBuffer>();
					service16BitUUIDList.add(byteBuffer);
				}break;
				
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
				{
					// Needs the type byte plus four bytes; as above, only the first 32-bit UUID of
					// the record is kept.
					if(eirLength < 5) break;
					byte[] retData = extractBytes(data, i+1, 4);
					ByteBuffer byteBuffer = ByteBuffer.wrap(retData);
					if(service32BitUUIDList==null) service32BitUUIDList = new ArrayList<ByteBuffer>();
					service32BitUUIDList.add(byteBuffer);
				}break;
				
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE: 
				{
					// Needs the type byte plus 16 bytes. The same bytes go into both lists, raw
					// and as a ParcelUuid, so the two lists always stay the same length.
					if(eirLength < 17) break;
					byte[] uuidBytes = extractBytes(data, i+1, 16);
					ByteBuffer byteBuffer = ByteBuffer.wrap(uuidBytes);
					ParcelUuid parcelUuid = BluetoothUuid.parseUuidFrom(uuidBytes);		
					if(service128BitUUIDList==null) service128BitUUIDList = new ArrayList<ByteBuffer>();
					service128BitUUIDList.add(byteBuffer);
					
					if(serviceUUIDList==null) serviceUUIDList = new ArrayList<ParcelUuid>();
					serviceUUIDList.add(parcelUuid);
				} break;
				
				case DATATYPE_SERVICE_DATA: {
					// 16-bit service UUID followed by its payload
					if(eirLength < 3) break;
					byte[] uuidBytes = extractBytes(data, i+1, 2);
					
					// eirLength counts the type byte and the two UUID bytes, so the payload is
					// eirLength-3 bytes starting after them; a record of length exactly 3 gives an
					// empty payload. A repeated UUID replaces the earlier payload in the map.
					byte[] payload = extractBytes(data, i+3, eirLength-3);
					
					ByteBuffer byteBufferKey = ByteBuffer.wrap(uuidBytes);
					if(serviceDataMap==null) {
						serviceDataMap = new HashMap<ByteBuffer, byte[]>();
					}
					serviceDataMap.put(byteBufferKey, payload);
					
				}break;
				
				case DATATYPE_SHORTEN_LOCALNAME: 
				{
					// Decodes the eirLength-1 bytes after the type byte as ASCII; a later record
					// of the same name type overwrites an earlier one.
					shortName = EncodingUtils.getAsciiString(data, i+1, eirLength-1);
				}break;
				
				case DATATYPE_COMPLETE_LOCALNAME: 
				{
					longName = EncodingUtils.getAsciiString(data, i+1, eirLength-1);
				}break;
				
				default:
					break;
			}
		}
		
		if(shortName!=null || longName!=null ||
			service128BitUUIDList!=null || service32BitUUIDList!=null || 
			service16BitUUIDList!=null || serviceUUIDList!=null || serviceDataMap!=null) 
		{
			ret = new BroadcastParser(shortName, longName, 
										service128BitUUIDList,
										service32BitUUIDList,
										service16BitUUIDList,
										serviceUUIDList,
										serviceDataMap,
										manufacturerData);
			
		}			
		
		return ret;
	}
	
    // little-endian 16-bit UUID
    private static short decodeServiceUUID(byte[] data, int index) {
    	// The low byte is masked; the high byte is shifted unmasked, and the cast to short drops
    	// the sign bits that this produces. Bytes 0x0D, 0x18 give 0x180D, and bytes 0x00, 0x80
    	// give 0x8000.
    	return (short) ((data[index] & 0xff) | (data[index+1]<<8));
    }
    
    
	/**
	 * Returns the payload offset, just past the UUID, of the last service data record whose UUID
	 * matches, or -1. Length and type bytes are read signed here, so a length byte of 0x80 or more
	 * reads as negative and ends the scan.
	 */
	public static int searchServiceData(byte[] data, short uuid) {
		int eirLength, eirDataType; 
		int serviceDataOffset = -1;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i];
			
			if(eirLength <= 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i];
			
			switch(eirDataType) {
				case DATATYPE_SERVICE_DATA: {
					if(eirLength < 3) break;
					short serviceUUID = decodeServiceUUID(data, i+1);
					if(serviceUUID == uuid) {
						serviceDataOffset = i+3;
					}
					
				}break;
				
				default:
					break;
			}
		}
		return serviceDataOffset;
	}
    
	/**
	 * Returns the first UUID of the last 128-bit UUID record that holds at least 16 bytes, or null
	 * when there is none.
	 */
	public static UUID searchUUID(byte[] data) {
		int eirLength, eirDataType; 
		UUID uuid = null;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i];
			
			if(eirLength <= 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i];
			
			switch(eirDataType) {
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE: {
					if(eirLength < 17) break;
					byte[] uuidBytes = extractBytes(data, i+1, 16);
					
					ParcelUuid machineUuid = BluetoothUuid.parseUuidFrom(uuidBytes);
					uuid = machineUuid.getUuid();
					
				}break;
				
				default:
					break;
			}
		}
		return uuid;
	}
	
	/**
	 * Becomes true once any 128-bit UUID record is seen, whatever its length, and the scan still
	 * runs to the end.
	 */
	public static boolean isAdvertising128bitsUUID(byte[] data) {
		int eirLength, eirDataType; 
		boolean isAdvertising128bitsUUID = false;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i];
			
			if(eirLength <= 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i];
			
			switch(eirDataType) {
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
				case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL: {
					isAdvertising128bitsUUID = true;
				}
				
				default:
					break;
			}
		}
		
		return isAdvertising128bitsUUID;
	}
	
	/**
	 * Returns the raw bytes of the first UUID in the last 16- or 32-bit UUID record, so the result
	 * is 2 or 4 bytes long, or null.
	 */
	public static byte[] searchUUIDBinary(byte[] data) {
		int eirLength, eirDataType; 
		byte[] retData = null;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i];
			
			if(eirLength <= 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i];
			
			switch(eirDataType) {
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
				{
					if(eirLength < 3) break;
					retData = extractBytes(data, i+1, 2);
				}break;
				
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
				case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
				{
					if(eirLength < 5) break;
					retData = extractBytes(data, i+1, 4);
				}break;
				
				default:
					break;
			}
		}
		return retData;
	}
	
	/**
	 * Returns the record of the requested name type that comes first; records of the other name
	 * type are ignored.
	 */
	public static String searchLocalName(byte[] data, boolean isShortenName) {
		int eirLength, eirDataType; 
		String ret = null;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i];
			
			if(eirLength <= 0 || i + eirLength >= data.length)
				break;
			
			++i;
			eirDataType = data[i];
			
			switch(eirDataType) {
				case DATATYPE_SHORTEN_LOCALNAME: {
					if(isShortenName) {
						ret = EncodingUtils.getAsciiString(data, i+1, eirLength-1);
						// Setting i to the array length ends the for loop after this record,
						// because the following i += eirLength keeps it past the end.
						i = data.length;
					}
					
				}break;
				
				case DATATYPE_COMPLETE_LOCALNAME: {
					if(!isShortenName) {
						ret = EncodingUtils.getAsciiString(data, i+1, eirLength-1);
						i = data.length;
					}
				}break;
				
				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * Masks length and type as getBroadcastParser does, so the 0xFF type matches; the last
	 * manufacturer record wins.
	 */
	public static byte[] searchManufacturerData(byte[] data) {
		int eirLength, eirDataType; 
		byte[] manufacturerData = null;
		
		for(int i=0; i< data.length; i+= eirLength) {
			eirLength = data[i] & 0xff;
			
			if(eirLength == 0 || i + eirLength >= data.length) {
				break;
			}
			
			eirDataType = data[++i] & 0xff;

			switch(eirDataType) {
				case MANUFACTURER_SPECIFIC_DATA: {
					manufacturerData = extractBytes(data, i+1, eirLength - 1);
					
					String msg = "";
					for(int m=0; m!= eirLength-1; m++) {
						msg += String.format("%x, ", manufacturerData[m]);
					}
					Log.d("Tessa", "Manufacturer Specific Data:" + msg);
				}break;
				
				default:
					break;
			}
		}
		return manufacturerData;
	}
	
	/**
	 * Each caller checks the record length first, so start and length stay within the array; a
	 * range past the end would make arraycopy throw.
	 */
	private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(scanRecord, start, bytes, 0, length); 
		return bytes;
	}
}
