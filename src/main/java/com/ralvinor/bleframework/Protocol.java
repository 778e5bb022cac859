/*
 * Decodes the packet format shared by the sensor protocols. Checksums are a byte-wise XOR over a
 * range, optionally masked with one byte of a two-byte data key. Readings are two key-masked bytes
 * holding three flag bits and four packed decimal digits. Each reading is turned into a SensorData
 * with a state and a value.
 */
package com.ralvinor.bleframework;

class Protocol {

	/**
	 * Widens a signed byte to 0..255, so (byte)0x88, which is -120, becomes 136; XOR and
	 * comparisons below need this to avoid sign extension.
	 */
	protected int ub(byte b) {
		return (b & 0xff);
	}

	protected boolean verifyChecksum(final byte[] packet, int start, int length, final byte[] dataKey) {
		int checksum = ub(calculateChecksum(packet, start, length));
		// The stored checksum byte sits right after the range and is masked with dataKey[length %
		// 2]; for the 15-byte packets used here that is dataKey[1].
		return (checksum == (ub(packet[start + length]) ^ ub(dataKey[(length % 2)])));
	}
	
	/**
	 * Unmasked variant: checksums bytes 0..length-1 and compares with packet[length].
	 */
	protected boolean verifyChecksum(final byte[] packet, int length) {
		int checksum = ub(calculateChecksum(packet, 0, length));
		return (checksum == ub(packet[length]));
	}

	/**
	 * XOR of every byte in the range, e.g. 0x86 ^ 0x10 = 0x96; a length of zero gives 0.
	 */
	protected byte calculateChecksum(final byte[] packet, int start, int
	length) {
		int checksum = 0;
		for (int i = 0; i < length; i++)
			checksum = checksum ^ ub(packet[start + i]);
		return (byte)checksum;
	}

	/**
	 * Little-endian: offset holds the low byte, so bytes 0x38, 0x67 give 0x6738; the short cast
	 * drops sign extension from the high byte.
	 */
	protected static short decodeServiceUUID(byte[] serviceData, int offset) {
		return (short)((serviceData[offset + 1] << 8) | (serviceData[offset] & 0xff));
	}

	protected SensorData convertTemperature2SensorData(byte[] packet, int start, byte[] dataKey) {
		return convert2SensorData(packet, start, dataKey, true);
	}
	
	protected SensorData convertHumidity2SensorData(byte[] packet, int start, byte[] dataKey) {
		return convert2SensorData(packet, start, dataKey, false);
	}
	
	protected SensorData convert2SensorData(byte[] packet, int start, byte[] dataKey, boolean isTemperature) {
		SensorData sensorData = new SensorData();
		
		// layout (after XOR with the data key):
		// bit 15      negative
		// bit 14      over limit
		// bit 13      below limit
		// bit 12      hundreds
		// bits 11-8   tens
		// bits 7-4    units
		// bits 3-0    tenths
		
		int data = (((ub(packet[start]) ^ ub(dataKey[0])) << 8) |
				(ub(packet[start+1]) ^ ub(dataKey[1])));
		
		int negative = data & 0x8000;
		int overLimit = data & 0x4000;
		int belowLimit = data & 0x2000;
		// Clears the three flag bits so only the four digit fields remain.
		data &= 0x1FFF;
		
		int hundred = (data & 0x1000) >> 12;
		int ten = (data & 0x0F00) >> 8;
		int unit = (data & 0x00F0) >> 4;
		int decimal = (data & 0x000F);
		double decimal1 = ((double)decimal) / 10;
		
		// For a decoded word of 0x1234 the flags are clear and the digits are 1, 2, 3 and 4, so
		// the value is 123.4.
		double temp = hundred * 100 + ten * 10 + unit * 1 + decimal1;
		
		// A negative humidity is not negated; it returns at once as INVALID with value 0.
		if (negative != 0) {
			if (isTemperature)
				temp = -temp;
			else {
				sensorData.setState(SensorData.SensorState.INVALID);
				sensorData.setValue(0);
				return sensorData;
			}
		}
		
		// Both limit bits set marks the reading INVALID, but the decoded value is still stored.
		if (overLimit == 0 && belowLimit == 0)
			sensorData.setState(SensorData.SensorState.NORMAL);
		else if (overLimit != 0 && belowLimit == 0)
			sensorData.setState(SensorData.SensorState.OVERLLIMIT);
		else if (overLimit == 0 && belowLimit != 0)
			sensorData.setState(SensorData.SensorState.BELOWLIMIT);
		else
			sensorData.setState(SensorData.SensorState.INVALID);
		
		sensorData.setValue(temp);
		
		return sensorData;
	}

}
