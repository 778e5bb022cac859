/*
 * Decodes the iWeather sensor's packets. A security-key packet yields a firmware version and a
 * two-byte data key. That key then unmasks the sensor-data packet found in the advertisement's
 * service data. Both packets are 16 bytes with a checksum at byte 15. The sensor packet is masked
 * with the key, but the key packet is not.
 */
package com.ralvinor.bleframework;

class iWeatherProtocol extends Protocol {
	private static final String TAG = iWeatherProtocol.class.getSimpleName();
	
	/**
	 * The result of key parsing; on failure mValid stays false and mDataKey stays null.
	 */
	class SecurityKeyData {
		int mFirmwareVersion;
		byte[] mDataKey;
		boolean mValid;
	}
	
	/**
	 * Service-data UUID searched for in the scan record, in the byte order of
	 * Protocol.decodeServiceUUID.
	 */
	private static final short SENSOR_SERVICE_UUID = (short)0x6738;
	
	protected static final byte ID_SECURITY_KEY_DATA = (byte)0x88;
	protected static final byte ID_RFC_SENSOR_DATA = (byte)0x86;
	
	/**
	 * Layout: id 0x88 at byte 0, length 16 at byte 1, firmware at byte 2, key bytes at 3 and 13,
	 * checksum at byte 15. The packet must have at least 16 bytes.
	 */
	public SecurityKeyData parseSecurityKeyDataPacket(byte[] packet) {
		SecurityKeyData skd = new SecurityKeyData();
		byte packetId;
		int packetLength;
		
		if (verifyChecksum(packet, 15)) {
			packetId = packet[0];
			packetLength = ub(packet[1]);
			if (packetId == ID_SECURITY_KEY_DATA && packetLength == 16) {
				byte[] dataKey = { packet[3], packet[13] };
				skd.mFirmwareVersion = (int)packet[2];
				skd.mDataKey = dataKey;
				skd.mValid = true;
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		
		return skd;
	}
	
	public WeatherData parseSensorDataBroadcast(final byte[] scanRecord, final byte[] dataKey) {
		WeatherData td = null;
		
		// A result of -1 means the service data is absent, and the method then returns null rather
		// than an invalid WeatherData.
		int offset = BroadcastParser.searchServiceData(scanRecord, SENSOR_SERVICE_UUID);
		if (offset != -1)
			td = parseSensorData(scanRecord, offset, dataKey);
		
		return td;
	}
	
	public WeatherData parseSensorData(final byte[] packet, int start, final byte[] dataKey) {
		WeatherData weatherData = new WeatherData();
		byte packetId;
		int packetLength;
		
		if (dataKey == null) {
			Log.e(TAG, "NULL Data Key");
		} else if (verifyChecksum(packet, start, 15, dataKey)) {
			packetId = packet[start];
			// The id byte is compared as sent, but the length byte must first be unmasked with
			// dataKey[1].
			packetLength = ub(packet[start+1]) ^ ub(dataKey[1]);
			if (packetId == ID_RFC_SENSOR_DATA && packetLength == 16) {
				// Six 2-byte readings at offsets 2 to 13 from start, then the battery byte at
				// offset 14, unmasked with dataKey[0].
				weatherData.setTemperatureCurrent(convertTemperature2SensorData(packet, start+2, dataKey));
				weatherData.setTemperatureMinimum(convertTemperature2SensorData(packet, start+4, dataKey));
				weatherData.setTemperatureMaximum(convertTemperature2SensorData(packet, start+6, dataKey));
				weatherData.setHumidityCurrent(convertHumidity2SensorData(packet, start+8, dataKey));
				weatherData.setHumidityMinimum(convertHumidity2SensorData(packet, start+10, dataKey));
				weatherData.setHumidityMaximum(convertHumidity2SensorData(packet, start+12, dataKey));
				weatherData.setBatteryLevel(ub(packet[start+14]) ^ ub(dataKey[0]));
				weatherData.setValid(true);
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		
		return weatherData;
	}
}
