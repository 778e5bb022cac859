package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Sends framed commands to Glance devices over a UART-style GATT service and turns notifications
 * on or off. Public methods return int status codes: 0 means sent, 2 bad parameters, 3 another
 * command still in flight, 5 unknown address, 6 device entry missing, 7 null command, 9 GATT call
 * failed, 11 disconnecting, 12 disconnected, 13 unsupported protocol version.
 */
public class GlanceProtocolService extends BluetoothLeService{

	private static final UUID UART_SERVICE_UUID = 
			UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
	private static final UUID UART_Write_CHAR_UUID = 
			UUID.fromString("C0001001-8997-4B19-AF71-000000000000"); 
	private static final UUID UART_TX_CHAR_UUID = 
			UUID.fromString("C0001002-8997-4B19-AF71-000000000000");  
	
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = 
			 UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID =
			UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
	
	private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID= 
			UUID.fromString("C0001004-8997-4B19-AF71-000000000000");
	
	private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = 
			UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
	private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID =
			UUID.fromString("C0001003-8997-4B19-AF71-000000000000");
	
	protected final GlanceDeviceList mGlanceDeviceList;
	
    private final MyHandler mHandler;
    
    /**
     * Broadcasts only within this process through LocalBroadcastManager. It then marks the
     * device's pending command as answered, so the next UART command can be sent.
     */
    private void broadcastGetUserDataGoal(final String action, final String extra_data,
			BluetoothDevice device,
			GlanceStatus.UserData3Goal dataResult, GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress() );

		// The result is stored under the key the caller passes, while the error response always
		// uses EXTRA_GET_RESULT.
		intent.putExtra(extra_data, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * Turns notifications on or off for the RSC2 measurement characteristic by way of its Client
	 * Characteristic Configuration descriptor (0x2902). enabled=false turns them off.
	 */
	public int gettingRSCData(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "gettingRSCData");

			// Unlike writeUARTData, this path never checks the Glance device list or the in-flight
			// state, so it can run while a UART command is pending.
			if (!mDeviceList.hasDevice(address)) {
                iRetStatus = 5;

			} else {
				BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            // If no device service is found, the state checks are skipped and the notification
            // call is still attempted.
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address
						, RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID.toString(), RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
	/**
	 * Same flow as gettingRSCData, but for the motion stream characteristic.
	 */
	public int enableGenericMotionStreaming(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "enabling Generic Motion Streaming");

			if (!mDeviceList.hasDevice(address)) {
                Log.e("GlanceProtocolService", "enableGenericMotionStreaming: device not found");
				iRetStatus = 5;
			} else {
                BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address,
						GLANCE_MOTION_STREAM_SERVICE_UUID.toString(),
						GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
	public int readBatteryLevel(String address) {
		int iRetStatus = 0;
    	Log.d("GlanceProtocolService", "readBatteryLevel address:" +address );
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 14;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	// Commands are only sent when the working protocol version is 1 or lower. Higher versions
    	// return 13 without writing.
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
	}

    /**
     * A return of 0 only means the RSSI read was started. The value itself arrives later through
     * the GATT callback.
     */
    public int readRemoteRssi(final String address) {
        synchronized (mDeviceList) {
            int ret = 0;

            Log.d("GlanceProtocolService", "readRemoteRssi");

            if (!mDeviceList.hasDevice(address)) {
                ret = 5;
            } else {
                try {
                    BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
                    // a missing device service ends up in the NullPointerException handler below
                    if (device == null)  {
                        BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
                        boolean result = bluetoothGatt.readRemoteRssi();
                        ret = result ? 0 : 1;
                        return ret;
                    }

                    if (device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                        ret = 12;
                    } else if (device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
                        ret = 11;
                    } else {
                        BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
                        boolean result = bluetoothGatt.readRemoteRssi();
                        ret = result ? 0 : 1;
                    }
                } catch (NullPointerException ne) {
                    ret = 6;
                }
            }

            return ret;
        }
    }

    /**
     * Public entry point. It uses a 10 s response window for each command.
     */
    public int writeUARTData(String address, byte[] cmdByte) {
        return writeUARTData(address, cmdByte, 10000L);
    }

    /**
     * Only one command may be in flight per device. A positive timeout marks the device busy until
     * a response arrives or the timeout passes. A timeout of 0 sends without waiting for a
     * response.
     */
    private int writeUARTData(String address, byte[] cmdByte, long timeout) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "writeUARTData");
				
			if (!mDeviceList.hasDevice(address)) {
                Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
				iRetStatus = 5;
            } else if( cmdByte == null ) {
                Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL");
                iRetStatus = 7;
			} else {
                BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
                if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

                GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
                if (glanceDevice != null) {
                    // A timed-out earlier packet is reported by broadcast before the ready check,
                    // so the caller learns why a stale command stopped blocking.
                    if (glanceDevice.isSentPacketTimeout()) {
                        broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", device.getBluetoothDevice());
                    }

                    if (glanceDevice.isReadyToSentPacket()) {
                    	// With timeout 0 the in-flight state is cleared at once, so the next
                    	// command is not rejected with 3 while waiting for a reply that may never
                    	// come.
                    	if (timeout > 0) {
							glanceDevice.updateUartSentTimeStamp(timeout);
							// Removing before posting keeps at most one pending 1000 message,
							// re-armed for 1 s after each send.
							mHandler.removeMessages(1000);
	                        mHandler.sendEmptyMessageDelayed(1000, 1000L);
                    	} else {
                    		glanceDevice.receivedUartSentResponse();
                    	}
                        // Masking with 0xFF prints the header as unsigned, e.g. -1 shows as 0xff.
                        Log.d("GlanceProtocolService", "Send Packet Header - " + String.format("0x%02x", cmdByte[0] & 0xFF));
                        String data = "Send Data hex values: ";
                        for (int i = 0; i < cmdByte.length; i++) {
                            data += String.format("0x%02x ", cmdByte[i]);
                        }
						Log.d("GlanceProtocolService", data);

						boolean ret = writeRXCharacteristic(address,
								UART_SERVICE_UUID.toString(),
								UART_Write_CHAR_UUID.toString(), cmdByte);
						// A failed write clears the in-flight state again, otherwise the device
						// would stay busy until the timeout even though nothing was sent.
						if (!ret) {
                        	glanceDevice.receivedUartSentResponse();
							iRetStatus = 9;
						}
                    } else {
                        Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS");
                        iRetStatus = 3;
                    }
				} else {
                    iRetStatus = 5;
                }
			}

            return iRetStatus;
        }
	}
    
    /**
     * Notifications on the UART TX characteristic carry the device's replies, so this must be
     * enabled before command responses can be received.
     */
    public int startGettingUARTData(String address, boolean enabled) {
		synchronized (mDeviceList) {
			int iRetStatus = 0;

			Log.d("GlanceProtocolService", "startGettingUARTData");

			if (!mDeviceList.hasDevice(address)) {
                iRetStatus = 5;

			} else {
				BluetoothDeviceList.DeviceService device = mDeviceList.findDeviceService(address);
            if (device != null) {
				if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED ) {
                    iRetStatus = 12;
                    return iRetStatus;
				}
                if ( device.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING ) {
                    iRetStatus = 11;
                    return iRetStatus;
				}
            }

				boolean ret = enableTXNotification(address, UART_SERVICE_UUID.toString(), UART_TX_CHAR_UUID.toString(),
						CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enabled);
				if (!ret) {
					iRetStatus = 9;
				}
			}
			return iRetStatus;
		}
	}
	
    public int getDateTime(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 16;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }    
    
    public int setTimeFormat(String address, boolean is24Hours) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 56;
    	if(is24Hours == true)
    		cmdByte[1] = 0x01;
    	else
    		cmdByte[1] = 0x00;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }
    
    public int getTimeFormat(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 57;
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
    	return iRetStatus;
    }
    
    public int getLOGData(String address, int intNoOfSeqNum){
    	int iRetStatus = 0;
    	// Only 0..9 is accepted here, although the packet carries a 16-bit field like
    	// getLOGDataInternal.
    	if( intNoOfSeqNum < 0 || intNoOfSeqNum > 9 ) {
    		 iRetStatus = 2;
    	}else {
    		byte[] cmdByte = new byte [3];
    		cmdByte[0] = 17 ;
    		cmdByte[1] = (byte) (intNoOfSeqNum & 0xFF );
    		cmdByte[2] = (byte) (( intNoOfSeqNum >> 8 ) & 0xFF );
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
			} else {
				GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
				if (glanceDevice != null) {
					// The log-request flag is set before the write and is not cleared here if
					// writeUARTData returns an error.
					glanceDevice.setRequestGetLogData();
					iRetStatus = writeUARTData(address, cmdByte );
				} else {
					iRetStatus = 6;
                }
            }
        }
    	return iRetStatus;
    }
    
    private int getLOGDataInternal(String address, int seqNo){
    	Log.d("GlanceProtocolService", "getLOGDataInternal address=" + address);
    	int iRetStatus = 0;
    	GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
    	if (glanceDevice == null) {
    		Log.e("GlanceProtocolService", "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
    		iRetStatus = 5;
    		return iRetStatus;
    	}
    	if( seqNo < 0 || seqNo > 65535 ) {
    		iRetStatus = 2;
    	}else {
    		byte[] cmdByte = new byte [3];
    		cmdByte[0] = 17 ;
    		// Sequence number goes out little-endian, e.g. 300 gives 0x2C then 0x01. The 0..65535
    		// check keeps it within two bytes.
    		cmdByte[1] = (byte) (seqNo & 0xFF );
    		cmdByte[2] = (byte) (( seqNo >> 8 ) & 0xFF );
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
			} else {
                // Clears the in-flight state before writing. Without this, writeUARTData would
                // reject the follow-up with 3 while the previous log request is still counted as
                // in flight.
                glanceDevice.receivedUartSentResponse();
				iRetStatus = writeUARTData(address, cmdByte);
                // Re-stamps the 10 s response window after the write, whatever status
                // writeUARTData returned, and re-arms the 1 s check.
                glanceDevice.updateUartSentTimeStamp(10000L);
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 1000L);

            }
        }
    	return iRetStatus;
    }
    
    public int getFirmwareVersions(String address) {
		int iRetStatus = 0;
		
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 1;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int executeFactoryReset(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 3;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int executeShipmentMode(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 4;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int executeDFUMode(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 13;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            // no response timeout for the DFU command
            iRetStatus = writeUARTData(address, cmdByte, 0L);
        }
        return iRetStatus;
    }

    public int getBLEID(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	// -1 is sent as the byte 0xFF.
    	cmdByte[0] = -1;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int getStepCount(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 41;
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public boolean setDate(String address, int year, int month, int day) {
		boolean bRetStatus = false;
		if (year > 2555 || month <= 0 || month > 12 || day < 0 || day > 31
				|| (((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) && month == 2 && day > 28)
				|| ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && day > 30)) {
			return bRetStatus;
		}

		if( year < 2014 ) {
			year = 2014;
		}
    	String strYear = String.format("YY %02d", year - 2000);

        boolean bRet = false;

        if( bRet ) {
        	strYear = String.format("MM %02d", month );

            if( bRet ) {
            	strYear = String.format("DD %02d", day );
            }
        }

		return bRetStatus;
	}
    
    /********************************************
     * set date and time to firmware
     * 
     * @param year from 2016 to 2271
     * @param month from 1 to 12
     * @param day from 0 to 31
     * @param hour from 0 to 23
     * @param minute from 0 to 59
     * @param seconds from 0-59
     * return 0, no error
     * return 2, parameters errors
     * return 5, invalid device address
     * return 9, failed to send 
     * return 13, command not supported by the current protocol version
     *********************************************/
    public int setDateTime(String address, int year, int month, int day, int hour, int minute, int seconds) {
		int iRetStatus = 0;
		
		if( year < 2016 || year > 2271 ) { 
    		iRetStatus = 2; 
    		//year error    		
    	} else if( month <= 0 || month > 12 ) {   		
    		//month error
    		iRetStatus = 2; 
    	} else if( day < 0 || day > 31 ) {
    		//day error
    		iRetStatus = 2; 
    	} else if( hour < 0 || hour > 23 ) {
    		//hour error
    		iRetStatus = 2; 
    	} else if( minute < 0 || minute > 59){ 
    		//minute error 
    		iRetStatus = 2; 
    	} else if( seconds < 0 || seconds > 59 ){ 
    		//seconds error 
    		iRetStatus = 2; 
    	} else if( (month == 2
				&& (((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) ? day > 29 : day > 28))
				|| ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && day > 30)) {
    		iRetStatus = 2;
    	} else {
    		byte[] cmdByte = new byte[7];
    		cmdByte[0] = 15 ;
    		// Year is sent as an offset from 2016, so the 2016..2271 range maps to 0..255 in one
    		// byte, e.g. 2020 gives 4.
    		cmdByte[1] = (byte) (year - 2016 ); 
    		cmdByte[2] = (byte) month;
    		cmdByte[3] = (byte) day; 
    		cmdByte[4] = (byte) hour; 
    		cmdByte[5] = (byte) minute; 
    		cmdByte[6] = (byte) seconds;
    		
            int protocolVersion = getCurrentWorkingProtocolVersion( address );
            if( 1 < protocolVersion ) {
                iRetStatus = 13;
            } else {
                iRetStatus = writeUARTData(address, cmdByte); 
            }
        }
    	return iRetStatus;
    }
    
    public int setOLEDIntensity(String address, int intIntensity) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 60;
    	// Accepts intensity levels 1 to 3 only.
    	if( intIntensity < 1 || intIntensity >= 4 ) {
    		iRetStatus = 2;
    	}else {    	 
	    	cmdByte[1] = (byte) (intIntensity & 0xFF);	    	
	    	
	    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
	    	if( 1 < protocolVersion ) {
	    		iRetStatus = 13;
	    	} else {
	    		iRetStatus = writeUARTData(address, cmdByte );
	    	}
    	}
        return iRetStatus;
    }
    
    public int getOLEDIntensity(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 61;
    
    	int protocolVersion = getCurrentWorkingProtocolVersion( address );
    	if( 1 < protocolVersion ) {
    		iRetStatus = 13;
    	} else {
    		iRetStatus = writeUARTData(address, cmdByte );
    	}
        return iRetStatus;
    }
    
    public int setUnitOfMeasure(String address, int intMetricType) {
    	int iRetStatus = 0;
		byte[] cmdByte = new byte[2];
    	cmdByte[0] = 58;    	
    	// Accepts 0 or 1 only.
    	if( intMetricType < 0 || intMetricType >= 2 ) {
    		iRetStatus = 2;
    	}else {
    		cmdByte[1] = (byte) (intMetricType & 0xFF );
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    public int getUnitOfMeasure(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 59;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int setGoalByCalories(String address, int calories) {
		int iRetStatus = 0;
    	if( calories < 1 || calories > 65535 ) {
    		iRetStatus = 	2;
    	}else {
    		byte[] cmdByte = new byte[3];
    		// ByteBuffer is big-endian, so the low 16 bits sit in indexes 3 and 2. They are sent
    		// low byte first, e.g. 300 (0x012C) becomes 0x2C then 0x01. The range check keeps the
    		// value within these two bytes.
    		byte[] int_data = ByteBuffer.allocate(4).putInt(calories).array(); 
    		cmdByte[0] = 64;    		
    		cmdByte[1] = int_data[3];
    		cmdByte[2] = int_data[2];
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    public int getGoalByCalories(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 65;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    /* set height in cm */
    public int setHeight(String address, int heightInCM) {
		int iRetStatus = 0;
    	if( heightInCM < 1 || heightInCM > 65535 ) {
    		iRetStatus = 	2;
    	}else {
    		byte[] cmdByte = new byte[3];
    		// Same little-endian packing as setGoalByCalories, e.g. 170 cm gives 0xAA then 0x00.
    		byte[] int_data = ByteBuffer.allocate(4).putInt(heightInCM).array(); 
    		cmdByte[0] = 54;
    		cmdByte[1] = int_data[3];
    		cmdByte[2] = int_data[2];
        	
        	int protocolVersion = getCurrentWorkingProtocolVersion( address );
        	if( 1 < protocolVersion ) {
        		iRetStatus = 13;
        	} else {
        		iRetStatus = writeUARTData(address, cmdByte );
        	}
        }
        return iRetStatus;
    }
    
    /* get height in cm */
    public int getHeight(String address) {
		int iRetStatus = 0;
		byte[] cmdByte = new byte[1];
    	cmdByte[0] = 55;
        
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }
    
    public int getPstorageLogInfo(String address) {
    	int iRetStatus = 0;
        
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = 42;
    	
        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            iRetStatus = writeUARTData(address, cmdByte); 
        }
        return iRetStatus;
    }

    private int getPstorageLogInfoInternal(String address) {
        Log.d("GlanceProtocolService", "getPstorageLogInfoInternal address=" + address);
        int iRetStatus = 0;
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice == null) {
            Log.e("GlanceProtocolService", "getPstorageLogInfoInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            iRetStatus = 5;
            return iRetStatus;
        }
        byte[] cmdByte = new byte[1];
        cmdByte[0] = 42;

        int protocolVersion = getCurrentWorkingProtocolVersion( address );
        if( 1 < protocolVersion ) {
            iRetStatus = 13;
        } else {
            // Same order as getLOGDataInternal: clear the busy state, write, then restart the 10 s
            // window and the 1 s check.
            glanceDevice.receivedUartSentResponse();
            iRetStatus = writeUARTData(address, cmdByte);
            glanceDevice.updateUartSentTimeStamp(10000L);
            mHandler.removeMessages(1000);
            mHandler.sendEmptyMessageDelayed(1000, 1000L);

        }
        return iRetStatus;
    }

}
