/*
 * Builds outgoing command packets and parses incoming packets for a lantern, each packet starting
 * with a one-byte ID. Most packets carry a length byte and end with a checksum produced or checked
 * by inherited Protocol helpers. The light-level, flashing and Morse commands are instead bare
 * two-byte ID/value pairs. The security-key packet yields a two-byte data key. Sensor and
 * auxiliary packets are then decoded by XOR with that key, alternating dataKey[0] and dataKey[1]
 * by byte position. Parse methods reject a packet by returning false, -1, or a result object left
 * at its defaults.
 */
package com.ralvinor.bleframework;

class LanternProtocol extends Protocol {

	private static final String TAG = LanternProtocol.class.getSimpleName();

	protected static final byte ID_SECURITY_KEY_VERIFICATION = 0x70;
	protected static final byte ID_SECURITY_KEY_VERIFICATION_ACK = (byte) 0xA0;
	protected static final byte ID_TIME_SYNC = 0x71;
	protected static final byte ID_TIME_SYNC_ACK = (byte) 0xA1;
	protected static final byte ID_MAIN_LIGHT_CONTROL = 0x74;
	protected static final byte ID_NIGHT_LIGHT_CONTROL = 0x75;
	protected static final byte ID_MAIN_LIGHT_FLASHING_CONTROL = 0x77;
	protected static final byte ID_MORSE_CODE_PATTERN_CONTROL = 0x76;
	protected static final byte ID_PROXIMITY_ON_OFF_CONTROL = 0x72;
	protected static final byte ID_PROXIMITY_ON_OFF_CONTROL_ACK = (byte) 0xA2;
	protected static final byte ID_LIGHT_AUTO_OFF_CONTROL = 0x73;
	protected static final byte ID_LIGHT_AUTO_OFF_CONTROL_ACK = (byte) 0xA3;
	protected static final byte ID_SYSTEM_STATUS_REQUEST = 0x78;

	protected static final byte ID_RFC_SENSOR_DATA = (byte) 0x8A;
	protected static final byte ID_AUX_DATA = (byte) 0x8B;
	protected static final byte ID_SECURITY_KEY_DATA = (byte) 0x89;

	/**
	 * mValid stays false unless the checksum, ID and length all match. In that case mDataKey holds
	 * the two-byte key later passed to parseSensorData and parseAuxData.
	 */
	class SecurityKeyData {
		int mFirmwareVersion;
		byte[] mDataKey;
		boolean mValid;
	}

	class ProximityStatus {
		boolean mResult;
		boolean mValid;
	}

	public SecurityKeyData parseSecurityKeyDataPacket(byte[] values) {
		SecurityKeyData securityKeyData = new SecurityKeyData();
		if (verifyChecksum(values, 16)) {
			byte id = values[0];
			// The length byte is masked to 0..255 so that an unsigned value can be compared with
			// 17.
			int len = values[1] & 0xff;
			if (id == ID_SECURITY_KEY_DATA && len == 17) {
				// Only two bytes of the packet form the key: index 3 becomes dataKey[0] and index
				// 13 becomes dataKey[1].
				byte[] dataKey = new byte[2];
				dataKey[0] = values[3];
				dataKey[1] = values[13];
				// values[2] is widened as a signed byte, so the version lies in -128..127.
				securityKeyData.mFirmwareVersion = values[2];
				securityKeyData.mDataKey = dataKey;
				securityKeyData.mValid = true;
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		return securityKeyData;
	}

	public byte[] createSecurityVerificationPacket(byte[] key) {
		byte[] securityVerification = new byte[6];
		securityVerification[0] = ID_SECURITY_KEY_VERIFICATION;
		securityVerification[1] = 6;
		securityVerification[2] = key[0];
		securityVerification[3] = key[1];
		securityVerification[4] = 0;
		// The checksum occupies the last byte and is computed from the bytes already written, so
		// every other byte must be set before this call.
		securityVerification[5] = calculateChecksum(securityVerification, 0, 5);
		return securityVerification;
	}

	public boolean parseSecurityVerificationAckPacket(byte[] values) {
		if (verifyChecksum(values, 3)) {
			byte id = values[0];
			int len = values[1] & 0xff;
			if (id == ID_SECURITY_KEY_VERIFICATION_ACK && len == 4) {
				// Only a status byte of exactly 1 counts as accepted; any other value, or a
				// checksum, ID or length mismatch, gives false.
				if (values[2] == 1) {
					return true;
				}
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		return false;
	}

	public byte[] createTimeSynchronizationPacket(int hour, int minute, int second) {
		byte[] timeSync = new byte[6];
		Log.i(TAG, "Create time sync packet - " + hour + ":" + minute + ":" + second);
		timeSync[0] = ID_TIME_SYNC;
		timeSync[1] = 6;
		// Each field is cast to a byte, keeping only its low 8 bits; hour 14, minute 5, second 30
		// become bytes 14, 5, 30.
		timeSync[2] = (byte) hour;
		timeSync[3] = (byte) minute;
		timeSync[4] = (byte) second;
		timeSync[5] = calculateChecksum(timeSync, 0, 5);
		return timeSync;
	}

	public boolean parseTimeSynchronizationAckPacket(byte[] values) {
		if (verifyChecksum(values, 3)) {
			byte id = values[0];
			int len = values[1] & 0xff;
			if (id == ID_TIME_SYNC_ACK && len == 4) {
				if (values[2] == 1) {
					return true;
				}
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		return false;
	}

	public byte[] createMainLightControlPacket(int setting) {
		byte[] mainLight = new byte[2];
		mainLight[0] = ID_MAIN_LIGHT_CONTROL;
		// Only the low 8 bits of setting are sent, so 300 goes out as 44. No length byte or
		// checksum is added.
		mainLight[1] = (byte) setting;
		return mainLight;
	}

	public byte[] createNightLightControlPacket(int setting) {
		byte[] mainLight = new byte[2];
		mainLight[0] = ID_NIGHT_LIGHT_CONTROL;
		mainLight[1] = (byte) setting;
		return mainLight;
	}

	public WeatherData parseSensorData(byte[] values, byte[] dataKey) {
		WeatherData weatherData = new WeatherData();
		Log.d(TAG, "Parse Sensor Data ");
		if (dataKey == null) {
			Log.e(TAG, "NULL Data Key");
		} else {
			if (verifyChecksum(values, 0, 16, dataKey)) {
				byte id = values[0];
				// Unlike the ID, the length byte arrives XOR-masked with dataKey[1]. It must be
				// unmasked before the comparison with 17.
				int len = ub(values[1]) ^ ub(dataKey[1]);
				if (id == ID_RFC_SENSOR_DATA && len == 17) {
					// Fields sit at fixed offsets: temperatures at 2, 4 and 6, humidities at 8, 10
					// and 12, each two bytes wide. Battery is at 14 and noise at 15, one byte
					// each.
					weatherData.setTemperatureCurrent(convertTemperature2SensorData(values, 2, dataKey));
					weatherData.setTemperatureMinimum(convertTemperature2SensorData(values, 4, dataKey));
					weatherData.setTemperatureMaximum(convertTemperature2SensorData(values, 6, dataKey));
					weatherData.setHumidityCurrent(convertHumidity2SensorData(values, 8, dataKey));
					weatherData.setHumidityMinimum(convertHumidity2SensorData(values, 10, dataKey));
					weatherData.setHumidityMaximum(convertHumidity2SensorData(values, 12, dataKey));
					weatherData.setBatteryLevel(ub(values[14]) ^ ub(dataKey[0]));
					weatherData.setNoiseLevel(ub(values[15]) ^ ub(dataKey[1]));
					weatherData.setValid(true);
				}
			} else {
				Log.e(TAG, "Checksum error");
			}
		}

		return weatherData;
	}

	public LanternStatus parseAuxData(byte[] values, byte[] dataKey) {
		LanternStatus lanternStatus = new LanternStatus();
		Log.d(TAG, "Parse Aux Data ");
		if (dataKey == null) {
			Log.e(TAG, "NULL Data Key");
		} else {
			if (verifyChecksum(values, 0, 16, dataKey)) {
				byte id = values[0];
				int len = ub(values[1]) ^ ub(dataKey[1]);
				if (id == ID_AUX_DATA && len == 17) {
					// Any nonzero decoded byte means true.
					lanternStatus.setKeyAuthenticated((ub(values[2]) ^ ub(dataKey[0])) == 0 ? false : true);
					lanternStatus.setLightState(ub(values[3]) ^ ub(dataKey[1]));
					lanternStatus.setLightBrightness(ub(values[4]) ^ ub(dataKey[0]));
					lanternStatus.setProximityOn((ub(values[5]) ^ ub(dataKey[1])) == 0 ? false : true);
					// LightAutoOff is an inner class of LanternStatus, so it is created through
					// the lanternStatus instance it belongs to.
					LanternStatus.LightAutoOff lightAutoOff = lanternStatus.new LightAutoOff();
					lightAutoOff.setTargetOffHour(ub(values[6]) ^ ub(dataKey[0]));
					lightAutoOff.setTargetOffMinute(ub(values[7]) ^ ub(dataKey[1]));
					lightAutoOff.setLightAutoOffOption(ub(values[8]) ^ ub(dataKey[0]));
					lanternStatus.setLightAutoOff(lightAutoOff);
					lanternStatus.setLightFlashFrequency(ub(values[9]) ^ ub(dataKey[1]));
					lanternStatus.setSensorTemperature(convert2Temperature(values, 10, dataKey));
					lanternStatus.setSensorPressure(convert2Pressure(values, 12, dataKey));
				}
			} else {
				Log.e(TAG, "Checksum error");
			}
		}

		return lanternStatus;
	}

	private double convert2Temperature(byte[] values, int start, byte[] dataKey) {
		double dataDouble = 0;
		// The high byte is unmasked with dataKey[0] and the low byte with dataKey[1], then the
		// result is divided by 10. For example, decoded bytes 0x01 and 0x0F give 271, which yields
		// 27.1.
		int dataInt = (ub(values[start]) ^ ub(dataKey[0])) << 8;
		dataInt |= ub(values[start + 1]) ^ ub(dataKey[1]);
		dataDouble = dataInt / 10.0;
		return dataDouble;
	}

	private double convert2Pressure(byte[] values, int start, byte[] dataKey) {
		double dataDouble = 0;
		int dataInt;
		int dataValue;
		// Four bytes are read big-endian, unmasked with key[0], key[1], key[0] and key[1] in turn.
		// For example, decoded bytes 00 01 86 A0 give 100000, which is returned as a whole number.
		dataInt = (ub(values[start]) ^ ub(dataKey[0])) << 24;
		dataValue = (ub(values[start + 1]) ^ ub(dataKey[1])) << 16;
		dataInt |= dataValue;
		dataValue = (ub(values[start + 2]) ^ ub(dataKey[0])) << 8;
		dataInt |= dataValue;
		dataValue = ub(values[start + 3]) ^ ub(dataKey[1]);
		dataInt |= dataValue;
		dataDouble = dataInt;
		return dataDouble;
	}

	public byte[] createMorseCodePatternControlPacket(LanternProtocolService.MorseCodePattern required) {
		byte[] morseControl = new byte[2];
		// A pattern matching none of the six cases, including null, is sent as 0.
		byte data = 0;
		if (required == LanternProtocolService.MorseCodePattern.START)
			data = 42;
		else if (required == LanternProtocolService.MorseCodePattern.MAIN_LIGHT_KEEP_ON)
			data = 43;
		else if (required == LanternProtocolService.MorseCodePattern.MAIN_LIGHT_KEEP_OFF)
			data = 44;
		else if (required == LanternProtocolService.MorseCodePattern.SHORT_FLASH_MAIN_LIGHT)
			data = 45;
		else if (required == LanternProtocolService.MorseCodePattern.LONG_FLASH_MAIN_LIGHT)
			data = 46;
		else if (required == LanternProtocolService.MorseCodePattern.END)
			data = 47;
		morseControl[0] = ID_MORSE_CODE_PATTERN_CONTROL;
		morseControl[1] = data;
		return morseControl;
	}

	public byte[] createMainLightFlashingControlPacket(int setting) {
		byte[] mainLight = new byte[2];
		mainLight[0] = ID_MAIN_LIGHT_FLASHING_CONTROL;
		mainLight[1] = (byte) setting;
		return mainLight;
	}

	public byte[] createProximityOnOffControlPacket(boolean required) {
		byte[] proximity = new byte[4];
		proximity[0] = ID_PROXIMITY_ON_OFF_CONTROL;
		proximity[1] = 4;
		proximity[2] = (byte) (required ? 1 : 0);
		proximity[3] = calculateChecksum(proximity, 0, 3);
		return proximity;
	}

	public ProximityStatus parseProximityOnOffControlAckPacket(byte[] values) {
		ProximityStatus proximityStatus = new ProximityStatus();
		// Unlike the other parsers, this compares the checksum directly with values[3] and logs
		// nothing on a mismatch.
		if (calculateChecksum(values, 0, 3) == values[3]) {
			byte id = values[0];
			int len = values[1] & 0xff;
			// mValid becomes true whenever the checksum matches, even if the ID or length is
			// wrong. In that case mResult keeps its default of false.
			proximityStatus.mValid = true;
			if (id == ID_PROXIMITY_ON_OFF_CONTROL_ACK && len == 4) {
				if (values[2] == 0)
					proximityStatus.mResult = false;
				else
					proximityStatus.mResult = true;
			}
		}
		return proximityStatus;
	}

	public byte[] createSystemStatusRequestPacket(boolean auxData, boolean rfcData) {
		byte[] systemStatusRequest = new byte[4];
		systemStatusRequest[0] = ID_SYSTEM_STATUS_REQUEST;
		systemStatusRequest[1] = 4;
		// Request codes are: both aux and RFC data give 2, RFC data only gives 1, and aux data
		// only or neither gives 0.
		if (auxData && rfcData)
			systemStatusRequest[2] = 2;
		else if (!auxData && rfcData)
			systemStatusRequest[2] = 1;
		else if (auxData && !rfcData)
			systemStatusRequest[2] = 0;
		else
			systemStatusRequest[2] = 0;
		systemStatusRequest[3] = calculateChecksum(systemStatusRequest, 0, 3);
		return systemStatusRequest;
	}

	public byte[] createLightAutoOffControlPacket(LanternStatus.LightAutoOff lightAutoOff) {
		byte[] lightAutoOffControl = new byte[7];
		lightAutoOffControl[0] = ID_LIGHT_AUTO_OFF_CONTROL;
		lightAutoOffControl[1] = 7;
		lightAutoOffControl[2] = (byte) lightAutoOff.getTargetOffHour();
		lightAutoOffControl[3] = (byte) lightAutoOff.getTargetOffMinute();
		// An option matching none of the three values, including null, leaves byte 4 at its array
		// default of 0, the same byte as DISABLE.
		if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.DISABLE)
			lightAutoOffControl[4] = 0;
		else if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.ONE_SHOOT)
			lightAutoOffControl[4] = 1;
		else if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.EVERY_DAY)
			lightAutoOffControl[4] = 2;
		// Byte 5 is fixed at 0 and is included in the checksum computed over the first six bytes.
		lightAutoOffControl[5] = 0;
		lightAutoOffControl[6] = calculateChecksum(lightAutoOffControl, 0, 6);
		return lightAutoOffControl;
	}

	public int parseLightAutoOffControlAckPacket(byte[] values) {
		if (verifyChecksum(values, 3)) {
			byte id = values[0];
			int len = values[1] & 0xff;
			if (id == ID_LIGHT_AUTO_OFF_CONTROL_ACK && len == 4) {
				// The status byte is returned sign-extended, so values 0..127 come back unchanged.
				// The method returns -1 when the checksum, ID or length does not match.
				return values[2];
			}
		} else {
			Log.e(TAG, "Checksum error");
		}
		return -1;
	}
}
