package com.ralvinor.bleframework;

import android.util.Log;
import java.nio.ByteBuffer;

/**
 * Each command builds a byte packet whose first byte is the opcode and writes it with
 * writeUARTData. Out-of-range arguments return 2 before anything is sent. Multi-byte numbers are
 * sent low byte first.
 */
public class GlanceProtocolService extends BluetoothLeService {

	protected final GlanceDeviceList mGlanceDeviceList;
	private final MyHandler mHandler;

    public int setWeight(String address, int weightInKG) {
        if(weightInKG < 1 || weightInKG > 65535) {
            return 2;
        }
        // putInt is big-endian, so data[3] is the low byte and data[2] the next one. The weight
        // goes out little-endian in two bytes: 70 kg gives 0x34 0x46 0x00, and 300 kg gives 0x34
        // 0x2C 0x01.
        byte[] data = ByteBuffer.allocate(4).putInt(weightInKG).array();
        byte[] cmdByte = {0x34, data[3],data[2]};
        // Every command here is written only while the working protocol version is at most 1.
        // Above that, it returns 13 without sending anything.
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);

        return retV;
    }

    public int getWeight(String address) {
        byte[] cmdByte = {0x35};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);
        return retV;
    }

    public int resetDeviceGobalSettings(String address) {
        String resetCommand = "S";
        // Sends the single byte of the character 'S'.
        byte[] cmdByte = {(byte)resetCommand.charAt(0)};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
            13 : writeUARTData(address, cmdByte);
        return retV;
    }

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

    public int getPowerMode(String address) {
        byte[] cmdByte = {0x08};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
                13 : writeUARTData(address, cmdByte);
        return retV;
    }

    public int getTxPower(String address) {
        // 40 is decimal, which is 0x28, unlike the hex opcodes elsewhere.
        byte[] cmdByte = {40};
        int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
                13 : writeUARTData(address, cmdByte);
        return retV;
    }

	public int ackGetLogData(String address) {
		int retV = 5;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice != null) {
			// The stored timestamp must hold at least four bytes. 10 is returned when none is
			// stored, and 5 when the address is unknown.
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
        if(year < 0 || year > 99 || month <=0 || month > 12 || day < 0 || day > 31 || hours < 0 || hours > 23 || mins < 0 || mins > 59) {
            return 2;
        }

		// Rejects 29 February in non-leap years by the Gregorian rule applied to 2016+year. Year
		// 84 is 2100, which is divisible by 100 but not by 400, so day 29 returns 2.
		if((month == 2) && ((((2016+year) % 4) != 0) || ((((2016+year) % 100) == 0) && (((2016+year) % 400) != 0))) && (day > 28)) {
			return 2;
		} else if((month == 2) && (day > 29)) {
			return 2;
		} else if(((month == 4) || (month == 6) || (month == 9) || (month == 11)) && (day > 30)) {
			return 2;
		}

		// Year 0..99 covers 2016 to 2115. Each field is sent as one byte after opcode 0x12, the
		// same opcode the timestamp acknowledgement uses.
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
        return 13;
    }

    public int getDeviceName(String address) {
        return 13;
    }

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
				// The request flag is set before the write, so it is already in place when the
				// reply can arrive. The version is checked before the device lookup, so an unknown
				// address on a newer protocol returns 13, not 6.
				glanceDevice.setRequestGetSleepLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	private int getSleepLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getSleepLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
		}

		if((sequenceNo < 0) || (sequenceNo > 65535)) {
			return 2;
		}

		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x13;
		// sequenceNo goes out little-endian: 300 becomes 0x2C 0x01.
		cmdByte[1] = (byte)(sequenceNo & 0xFF);
		cmdByte[2] = (byte)((sequenceNo >> 8) & 0xFF);

		// The 1 is only a marker that the protocol version allows sending; it is replaced by the
		// result of the write.
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : 1;
		if(retV != 13) {
			// Order matters here. The pending-response state is cleared before the write, and the
			// send time is refreshed after it. Any queued message 1000 is then dropped, so exactly
			// one is pending, due in 1000 ms.
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

	public int ackGetSleepLogData(String address) {
		Log.d("GlanceProtocolService", "ackGetSleepLogData address:" + address);
		int retV = 5;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice != null) {
			// Same rules as the timestamp form of ackGetLogData, but with opcode 0x14 and the
			// sleep acknowledgement timestamp.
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

	public int getAutoWalk(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);
		byte[] cmdByte = {0x22};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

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

	public int getBrownOut(String address) {
		Log.d("GlanceProtocolService", "getBrownOut address:" + address);
		byte[] cmdByte = {0x26};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int getVoltageLog(String address) {
		return 13;
	}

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

	public int getConnectionInterval(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);
		byte[] cmdByte = {0x0A};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int executeFinishCalibration(String address) {
		Log.d("GlanceProtocolService", "executeFinishCalibration address:" + address);
		byte[] cmdByte = {0x06};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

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

	public int getLPCalibrationData(String address) {
		Log.d("GlanceProtocolService", "getCalibrationData address:" + address);
		byte[] cmdByte = {0x17};
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int getFIFOCalibrationData(String address) {
		Log.d("GlanceProtocolService", "getCalibrationData address:" + address);
		byte[] cmdByte = {0x19};
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int GetPstorValue(String address, int pageNumber, int offset) {
		Log.d("GlanceProtocolService", "GetPstorValue address:" + address);
		byte[] cmdByte = new byte[3];
		// Page 0..31 and offset 0..63 each fit in one byte.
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

	public int setBootupMode(String address, int mode) {
		if(mode < -1 || mode > 1) {
			return 2;
		}
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x20;
		// -1 is sent as 0xFF.
		cmdByte[1] = (byte)(mode & 0xFF);

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

    public int setClubHeadSpeed(String address, int clubHeadSpeed, int unitType) {
        return 13;
    }

	public int setSecondoryDisplay(String address, int displayType, Object displayText) {
		byte[] cmdByte = null;
		// A display type given the wrong kind of displayText matches no branch and falls through
		// to the final return of 2.
		if((displayType == 0x00 || displayType == 0x04) && displayText instanceof byte[]) {
			byte[] tempText = (byte[])displayText;
			int textLength = tempText.length;
			// 18 text bytes plus the opcode and type bytes keep the packet at 20 bytes at most.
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
			// Speed is sent in tenths, truncated, as its low 16 bits in little-endian order. For
			// example, 12.34f becomes 123 and is sent as 0x7B 0x00.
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
			int valueInt = 0;
			String unitString = "";
			for(int i = 0; i != distanceInString.length(); i++) {
				if(Character.isLetter(distanceInString.charAt(i))) {
					// Only the number before the first letter is parsed. "12.5km" gives 125 (0x7D
					// 0x00) and the unit "km". With no letter at all, the value stays 0 and the
					// unit stays empty. A text that starts with a letter leaves nothing to parse,
					// so parseFloat throws.
					valueInt = (int) (Float.parseFloat(distanceInString.substring(0, i)) * 10);
					unitString = distanceInString.substring(i);
					break;
				}
			}
			if(valueInt > 9999) {
				return 2;
			}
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
			// The packet is the opcode, the type, two value bytes, up to three unit characters and
			// a closing 0, so it is at most 8 bytes.
			cmdByte[unitString.length()+4] = 0;

		} else if (displayType == 0x07) {
			int tempo = (Integer) displayText;
			if(tempo > 9999) {
				return 2;
			}
			// The tempo is split into decimal pairs, not into bytes: 1234 is sent as 12 then 34.
			int MSB = tempo/100;
			int LSB = tempo % 100;

			cmdByte = new byte[4];
			cmdByte[0] = 0x18;
			cmdByte[1] = (byte)displayType;
			cmdByte[2] = (byte)MSB;
			cmdByte[3] = (byte)LSB;

		} else {
			return 2;
		}
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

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
		// Only the low 8 bits of index are sent, so 256 goes out as 0.
		cmdByte[5] = (byte)(index & 0xFF);
		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int getAlarm(String address, int index) {
		Log.d("GlanceProtocolService", "getAlarm address:" + address);
		byte[] cmdByte = {0x43, (byte)(index & 0xFF)};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int resetColdBootCount(String address) {
		Log.d("GlanceProtocolService", "resetColdBootCount:" + address);
		byte[] cmdByte = {0x23};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

	public int getColdBootCount(String address) {
		Log.d("GlanceProtocolService", "getColdBootCount:" + address);
		byte[] cmdByte = {0x24};

		int retV = (1 < getCurrentWorkingProtocolVersion(address)) ?
				13 : writeUARTData(address, cmdByte);
		return retV;
	}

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

	public int requestProtocolVersion(String address){
        Log.d("GlanceProtocolService", "requestProtocolVersion:" + address);
        byte[] cmdByte = {0x00};
        int retV = 0;
        // Unlike the other commands, this one is also sent when the version is above 1. It is
        // refused with 8 only when the version is below 1.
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
				// The flag is set before the write, as in getSleepLogData; the version is also
				// checked before the device lookup.
				glanceDevice.setRequestGetProRunLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	private int getProRunLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getProRunLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getProRunLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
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
			// Same send sequence as the sleep log transfer: clear the response state, write,
			// refresh the send time, then reschedule message 1000.
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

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
				// The flag is set before the write, as in getSleepLogData; the version is also
				// checked before the device lookup.
				glanceDevice.setRequestGetPostureLogData();
				retV = writeUARTData(address, cmdByte);
			}
		}
		return retV;
	}

	private int getPostureLOGDataInternal(String address, int sequenceNo) {
		Log.d("GlanceProtocolService", "getPostureLOGDataInternal address="+address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if(glanceDevice == null) {
			Log.e("GlanceProtocolService", "getPostureLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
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
			// Same send sequence as the sleep log transfer: clear the response state, write,
			// refresh the send time, then reschedule message 1000.
			glanceDevice.receivedUartSentResponse();
			retV = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000L);
		}

		return retV;
	}

}
