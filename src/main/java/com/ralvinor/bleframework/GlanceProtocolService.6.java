package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/*
 * Broadcast helper methods that package device details and a result into an Intent
 * and send it through LocalBroadcastManager.
 */
public class GlanceProtocolService extends BluetoothLeService {
	
	/* GlanceUartBroadcast STARTS from here */
	
	private void broadcastGetAckLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		// Sends the log-data acknowledgement, then calls receivedUartSentResponse. device must be
		// non-null because its name and address are read first. A null name from getName is put
		// into the intent as is.
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// The result goes under a key specific to this acknowledgement. Receivers do not find it
		// under EXTRA_GET_RESULT.
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		// LocalBroadcastManager only queues the intent for the main thread, so this call can run
		// before any receiver has handled the broadcast.
		receivedUartSentResponse(device);
	}
	
	
	/**
	 * The timeout notice carries only the device name and address. It has no result extra and does
	 * not call receivedUartSentResponse.
	 */
	private void broadcastPacketSendTimeout(final String action, final BluetoothDevice device) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
		
	private void broadcastGetSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.SleepLogData glanceSleepLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA", (GlanceStatus.SleepLogData)glanceSleepLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}	
	
	/**
	 * Sleep log progress does not call receivedUartSentResponse, unlike the sleep log data
	 * broadcast. The progress travels as a plain int next to the status under EXTRA_GET_RESULT.
	 */
	private void broadcastSleepLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA", (int)progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastGetAckSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// The status goes under EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT, not EXTRA_GET_RESULT.
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	private void broadcastGetDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.DebugLogData glanceDebugLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA", (GlanceStatus.DebugLogData)glanceDebugLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}	

	
	/**
	 * Debug log progress has the same shape as sleep progress: an int progress value plus
	 * EXTRA_GET_RESULT, without receivedUartSentResponse.
	 */
	private void broadcastDebugLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA", (int)progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	private void broadcastClearDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// The clear result has its own key and no EXTRA_GET_RESULT is added.
		intent.putExtra("com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);		
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	private void broadcastGetProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ProRunLogData proRunLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA", (GlanceStatus.ProRunLogData)proRunLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}	

	
	private void broadcastGetPostureLogData(final String action, final BluetoothDevice device, final GlanceStatus.PostureLogData postureLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// The posture log payload is stored under a key ending in
		// GLANCE_GET_POSTURE_LOG_DATA_RESULT, not an EXTRA_ name. Receivers must read that exact
		// string.
		intent.putExtra("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESULT", (GlanceStatus.PostureLogData)postureLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}	


	/**
	 * This posture progress broadcast also calls receivedUartSentResponse. The sleep, debug and
	 * ProRun progress broadcasts do not.
	 */
	private void broadcastPostureLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_POSTURE_LOG_PROGRESS_DATA", (int)progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	private void broadcastGetAckPostureLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// This acknowledgement key reads SET_ACK_GET_POSTURE, not the GET_ACK pattern used for the
		// sleep and ProRun acknowledgements. Receivers must match it exactly.
		intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}


	/**
	 * ProRun progress, like sleep and debug progress, ends without receivedUartSentResponse.
	 */
	private void broadcastProRunLogProgressData(final String action, final BluetoothDevice device, final int progressData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA", (int)progressData);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastGetAckProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// The status goes under EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT, not EXTRA_GET_RESULT.
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT", (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	
	/**
	 * This is a generic reply for setter commands, and the caller chooses the result key. No
	 * EXTRA_GET_RESULT is added, so the sender and its receivers must agree on EXTRA_RESULT_VALUE.
	 */
	private void broadcastSetter(final String action, final String EXTRA_RESULT_VALUE, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {		
		final Intent intent = new Intent(action);		
		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_RESULT_VALUE, (GlanceStatus.ErrorResponse)success);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * This is a generic integer reply. The value goes under the caller's key and the status under
	 * EXTRA_GET_RESULT.
	 */
	private void broadcastGetInteger(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int integer, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, integer);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	private void broadcastGetIntegerArray(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int[] integerArray, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		// LocalBroadcastManager hands the same Intent to receivers in-process without parceling,
		// so they read this very array object. Changing it after the call changes what they see.
		intent.putExtra(EXTRA_DATA, (int[])integerArray);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		receivedUartSentResponse(device);
	}
	

	private void broadcastGetVoltageLogData(final String action, final BluetoothDevice device, final GlanceStatus.VoltageLogData voltageLogData, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send device details
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA", (GlanceStatus.VoltageLogData)voltageLogData);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		
		receivedUartSentResponse(device);
	}
	
	/**
	 * The calibration, alarm, battery, byte-array, stream-mode, MPU and user-data replies below
	 * all follow one pattern. The payload goes under the caller's key, the status under
	 * EXTRA_GET_RESULT, and then receivedUartSentResponse is called.
	 */
	private void broadcastCalibrationFaceResult(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.CalibrationFaceResult calibrationFaceResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.CalibrationFaceResult) calibrationFaceResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse) result);
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);

		receivedUartSentResponse(device);
	}

	private void broadcastGetCalibrationData(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.CalibrationData calibrationdata, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.CalibrationData) calibrationdata);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse) result);
		LocalBroadcastManager.getInstance(this). sendBroadcast(intent);

		receivedUartSentResponse(device);
	}

	private void broadcastGetAlarm(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.AlarmResult alarm, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.AlarmResult)alarm);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	private void broadcastGetBatteryLevel(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.BatteryResult batteryResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.BatteryResult)batteryResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	private void broadcastByteArray(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.ByteArrayResult byteArrayResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, (GlanceStatus.ByteArrayResult)byteArrayResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}

	/* for device scan result */
	private void broadcastScanResult(final String action, final BluetoothDevice device, final String localName, final boolean isDfuMode, final int ordinal, final int buttonState, final byte[] mac_addr,int protocol_ver) {
		// Scan results are dropped while the service is unbound. The bound check and the send both
		// run while holding mIsBoundLock.
		synchronized (mIsBoundLock) {
	    	if (mIsBound == false) {
	    		Log.i("GlanceProtocolService", "broadcastUpdate skip due to service is unbind, action:" + action);
	    		return;
	    	}
		
			final Intent intent = new Intent(action);		
		
			// Send device details
			String name = device.getName();
			// getName can return null when the device's name is not known yet. The name passed in
			// as localName is used instead, and it may itself be null.
			if (name == null) {
				name = localName;
			}
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", name);
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
			intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE", isDfuMode);
		    
		    // ordinal is stored as a plain int under the boot-mode key, so receivers get a number,
		    // not an enum.
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT", ordinal);
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE" , buttonState);
		    
		    // The MAC extra is added only for exactly six bytes. Otherwise it is absent, and
		    // getByteArrayExtra on the receiving side returns null.
		    if (mac_addr!=null && mac_addr.length==6)
		    	intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR",mac_addr);

		    // The protocol version is always added, even when the MAC extra is left out.
		    intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION",protocol_ver);	// share the protocol version to upper layer

		    // Post the broadcast
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	/**
	 * The NOR flash data size goes in as an int under the caller's key, with the status under
	 * EXTRA_GET_RESULT.
	 */
	private void broadcastGetNorFlashDataSize(final String action, final String EXTRA_DATA, final BluetoothDevice device, final int dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
		
	/**
	 * dataResult is put through the putExtra overload chosen by its static type, so
	 * GlanceStatus.SupportedStreamModeResult has to match one of those overloads.
	 */
	private void broadcastGetSupportedStreamMode(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.SupportedStreamModeResult dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	private void broadcastGetMpuConfig(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.MpuConfigResult dataResult, final GlanceStatus.ErrorResponse result) {
		final Intent intent = new Intent(action);

		// Send data
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	/**
	 * This alarm reply has the same extras as broadcastGetAlarm. Only the action and key passed by
	 * the caller tell the two apart.
	 */
	private void broadcastGetUserDataAlarm(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.AlarmResult dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
	
	private void broadcastGetUserDataProfile(final String action, final String EXTRA_DATA, final BluetoothDevice device, final GlanceStatus.UserData2Profile dataResult, final GlanceStatus.ErrorResponse result) {		
		final Intent intent = new Intent(action);		
		
		// Send data				
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(EXTRA_DATA, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", (GlanceStatus.ErrorResponse)result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		receivedUartSentResponse(device);
	}
		
	/* GlanceUartBroadcast -- ENDS HERE */	
}
