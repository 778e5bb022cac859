/*
 * Queues commands for one BLE device and sends them one at a time from a polling worker loop.
 * Callers add DeviceCustomCommand entries with AddCustomCommand, and run() calls
 * getUpdateDataInBackground after each returned delay to move a DeviceState machine through send,
 * wait, receive, timeout, connect and disconnect steps for the head of the queue. Replies arrive
 * through receivedData and are checked against the head by matchedCurrentAction, while GATT
 * broadcasts update the connection state that the connect and disconnect steps poll. The queue and
 * the service reference are shared across threads under lockList and lockService. run() binds the
 * service after a 2.5 s pause and tears it down when the loop ends, and deinit blocks until that
 * has happened.
 */
package com.ralvinor.glance.manager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvinor.bleframework.GlanceProtocolService;
import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.bleframework.Log;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Has to run on a thread of its own: run() sleeps between steps and returns only after a pass ends
 * with mContinue false, which the DEVICE_EXIT step or deinit brings about.
 */
public class BleApiRunnable implements Runnable{
	private static final String TAG = "BleApiRunnable";	
	
	/**
	 * Default response window in milliseconds. DEVICE_WAIT_FOR_RESPONSE counts passes against
	 * SendPacketTimeout / DELAY, so 11000 / 100 = 110 and the 111th pass, roughly 11.1 s after the
	 * send, moves the machine to DEVICE_TIMEOUT.
	 */
	private static final int SEND_PACKET_TIMEOUT = 11000; //11sec
	/**
	 * Longer window for the two connection-interval setters: 31000 / 100 gives 310 passes, so the
	 * timeout fires on pass 311, about 31 s after sending.
	 */
	private static final int SEND_PACKET_CONNECTION_INTERVAL_TIMEOUT = 31000; // 31 sec
	
	/**
	 * Limit for both sendPacketFailCount and sentTimeoutCount. Each counter is incremented before
	 * the >= test, so with 0 the first failed send or the first timeout already reaches it (1 >=
	 * 0) and the command is dropped with no retry.
	 */
	private static final int MAX_FAIL_COUNT = 0;
	/**
	 * Base sleep in ms between passes of the loop, and the divisor that turns each millisecond
	 * timeout in this class into a pass count.
	 */
	private static final int DELAY = 100; //100msec
	/**
	 * Pass limit for DEVICE_WAIT_FOR_CONNECT: 50000 / 100 = 500 passes, about 50 s.
	 */
	private static final int STATE_IS_WAITING_FOR_CONNECT_TIMEOUT = 50000;
	/**
	 * Shared by DEVICE_PENDING_FOR_DISCONNECT and DEVICE_WAIT_FOR_DISCONNECT: 10000 / 100 = 100
	 * passes, about 10 s for each.
	 */
	private static final int STATE_IS_WAITING_FOR_DISCONNECT_TIMEOUT = 10000;
	
	/**
	 * Pause in ms at the start of run() before serviceInit binds the protocol service.
	 */
	private static final int DELAY_START_BLEFRAMEWORK_SERVICE = 2500;
	/**
	 * Used as the timeout of commands that skip the response wait; because skipWaitForResponse
	 * sends the machine back to DEVICE_WAIT_FOR_CMD in the same pass, the value is stored in
	 * SendPacketTimeout but no wait counts against it.
	 */
	private static final int DELAY_LOW_CONNECTION_INTERVAL = 125;
	/**
	 * send_packet puts these codes in ret to ask for a state change instead of a response wait;
	 * the worker maps them to DEVICE_PENDING_FOR_DISCONNECT, DEVICE_DISCONNECT, DEVICE_CONNECT and
	 * DEVICE_EXIT and removes the command without calling onReportSendResult. They sit apart from
	 * 0, 11, 12 and STATE_IS_START_SCANNING_FAIL, the other values the worker tests.
	 */
	private static final int GO_TO_STATE_WAITING_FOR_DISCONNECT = 1000;
	private static final int GO_TO_STATE_DISCONNECT = 1001;
	private static final int GO_TO_STATE_CONNECT = 1002;
	private static final int GO_TO_STATE_EXIT = 1003;
	/**
	 * Returned by send_packet when startScanningPeripheral fails before any scan has succeeded and
	 * retries remain; the worker then reports failure and drops the command at once, without
	 * counting it against MAX_FAIL_COUNT or calling onMaxNumberOfSendPacketFail.
	 */
	public static final int STATE_IS_START_SCANNING_FAIL = 1004;
	
	
	private Context mContext;
	/**
	 * Weak handle to the protocol service, set by SetService or by onServiceConnected and cleared
	 * by deinit. Each send_packet branch calls get() and skips the service call when the referent
	 * is gone, which leaves ret at its default of 1.
	 */
	private WeakReference<GlanceProtocolService> mService;
	/**
	 * Current step stored as a DeviceState ordinal and read back through DeviceState.values().
	 * setDeviceState also zeroes waitCounter; init and onDisconnect write the field directly and
	 * zero waitCounter themselves.
	 */
	private int mDeviceState = DeviceState.DEVICE_WAIT_FOR_CMD.ordinal();
	/**
	 * Last state that was logged. It starts at DEVICE_TOTAL, which no transition in this class
	 * sets, so the first pass always differs from it and logs the starting state.
	 */
	private int mPrevDeviceState = DeviceState.DEVICE_TOTAL.ordinal();

	/**
	 * FIFO of pending commands. Index 0 is the command being sent or awaited; it stays there until
	 * removeFirstItem, clearList or a full clear takes it out, so send_packet,
	 * matchedCurrentAction, onReportSendResult and the progress methods all read it as the current
	 * command.
	 */
	private ArrayList<DeviceCustomCommand> customCommandList = new ArrayList<DeviceCustomCommand>();
	/**
	 * Address that send_packet passes to the service for device commands; the scanning and
	 * disconnect calls take none, and DEVICE_COMMAND_CONNECT carries its own address, which is
	 * copied into mConnectingDeviceAddress for the DEVICE_CONNECT step.
	 */
	private String mDeviceAddress = "";
	private String mConnectingDeviceAddress = "";
	/**
	 * Loop flag for run(). SetService and SetDeviceAddress set it again; the DEVICE_EXIT step and
	 * deinit clear it.
	 */
	private boolean mContinue = true;
	/**
	 * Passes spent in DEVICE_WAIT_FOR_RESPONSE. It is reset on each setDeviceState call and by the
	 * update...Progress methods, so a streaming log transfer keeps its window open while data
	 * arrives.
	 */
	private int waitCounter = 0;
	/**
	 * Failed sends for the head command; with MAX_FAIL_COUNT at 0 it returns to 0 in the same pass
	 * that raises it.
	 */
	private int sendPacketFailCount = 0;
	/**
	 * Counts timeouts in DEVICE_TIMEOUT and also serves as the pass counter for
	 * DEVICE_WAIT_FOR_CONNECT, DEVICE_PENDING_FOR_DISCONNECT and DEVICE_WAIT_FOR_DISCONNECT; the
	 * GO_TO_ branch of the send step zeroes it before the machine enters those states.
	 */
	private int sentTimeoutCount = 0;
	/**
	 * lockService guards mService; lockList guards the queue and, in receivedData and the worker,
	 * the state changes tied to it. The send step takes lockList first and lockService second.
	 * deinit sets both to null at the end, so the object is not reused after it.
	 */
	private Object lockService = new Object();
	private Object lockList = new Object();
	/**
	 * Written by the GATT broadcast receiver, by send_packet when a connect starts, and by init
	 * and onDisconnect; the connect, disconnect and exit decisions in send_packet and the waiting
	 * states read it.
	 */
	private ConnectionState mConnectionState = ConnectionState.DEVICE_DISCONNECTED;
	/**
	 * Set by the first successful startScanningPeripheral and cleared only by init; from then on a
	 * failed start is still reported with ret 0.
	 */
	private boolean mIsSuccessScanning = false;
	private boolean mIsThreadFinished = false;
	/**
	 * Failed scan starts counted by isMaxScanningRetry; reset only by init.
	 */
	private int retryStartScanningCount = 0;
	/**
	 * Set when a disconnect command is queued. While it is set AddCustomCommand drops new
	 * commands, matchedCurrentAction accepts any action, and the receive and timeout steps keep
	 * the head queued. It is cleared by a GATT disconnect or status-133 broadcast, by init, or
	 * when DEVICE_WAIT_FOR_DISCONNECT finishes.
	 */
	private boolean mIsDisconnecting = false;
	/**
	 * Set by DEVICE_COMMAND_DISCONNECT_AND_EXIT; when DEVICE_WAIT_FOR_DISCONNECT finishes it
	 * chooses DEVICE_EXIT instead of onDisconnect. init does not clear it.
	 */
	private boolean mIsExit = false;
	/**
	 * Response window in ms for the command now awaited, copied from SendPacketResult.timeout on
	 * each successful send.
	 */
	private int SendPacketTimeout = SEND_PACKET_TIMEOUT;
	
	/**
	 * Called on the worker thread when a failed send or a timeout reaches MAX_FAIL_COUNT; with the
	 * limit at 0 that is every timeout and every failed send other than codes 11, 12 and
	 * STATE_IS_START_SCANNING_FAIL.
	 */
	public interface onDeviceStateMachineListener{
		public void onMaxNumberOfSendPacketFail();
	}
	

	/**
	 * Steps of the worker's machine. DEVICE_SEND_PACKET, DEVICE_WAIT_FOR_RESPONSE and then
	 * DEVICE_RECEIVE_PACKET or DEVICE_TIMEOUT form the normal command cycle; the connect and
	 * disconnect states are reached from send_packet's GO_TO_ codes and from each other.
	 * DEVICE_TOTAL has no case of its own and is sent back to DEVICE_WAIT_FOR_CMD by the default
	 * branch.
	 */
	public enum DeviceState {	
		DEVICE_WAIT_FOR_CMD,
		DEVICE_SEND_PACKET,
		DEVICE_RECEIVE_PACKET,
		DEVICE_WAIT_FOR_RESPONSE,
		DEVICE_TIMEOUT,
		DEVICE_CONNECT,
		DEVICE_WAIT_FOR_CONNECT,
		DEVICE_PENDING_FOR_DISCONNECT,
		DEVICE_DISCONNECT,
		DEVICE_WAIT_FOR_DISCONNECT,
		DEVICE_EXIT,
		DEVICE_TOTAL,
	}
	
	/**
	 * DEVICE_CONNECTING is set by the GATT-connected broadcast or by a CONNECT command;
	 * DEVICE_CONNECTED only by the GLANCE_CONNECT_COMPLETE broadcast; DEVICE_DISCONNECTED by the
	 * disconnect broadcasts, init and onDisconnect.
	 */
	public enum ConnectionState {
		DEVICE_CONNECTING,
		DEVICE_CONNECTED,
		DEVICE_DISCONNECTED
	}
	
	/**
	 * One queued request. It is an inner class, so callers create it through an instance, as in
	 * runnable.new DeviceCustomCommand(). Which fields matter depends on deviceSendCommandState:
	 * mValue for face calibration, bootup, is-caled, MPU mode and posture mount; mValue with
	 * mValue2 for pstor reads; the six date fields for SET_DATETIME; mString for the device name;
	 * mDeviceAddress for CONNECT; and the three object fields for the matching user-data setters.
	 */
	public class DeviceCustomCommand{
		public DeviceSendCommandState deviceSendCommandState = null;
		public String mDeviceAddress = "";
		public String mString = "";
		public int mValue = -1;
		public int mValue2 = -1;
		public int mYear = -1;
		public int mMonth = -1;
		public int mDay = -1;
		public int mHour = -1;
		public int mMinute = -1;
		public int mSecond = -1;
		public boolean keepScanning = true;
		public GlanceStatus.AlarmResult mAlarm = null;
		public GlanceStatus.UserData2Profile mUserData2Profile = null;
		public GlanceStatus.UserData3Goal mUserData3Goal = null;
	}
	

	/**
	 * Command kinds. send_packet, matchedCurrentAction and onReportSendResult each branch on this
	 * value; a value without a send_packet branch, such as DEVICE_COMMAND_TOTAL, leaves ret at 1
	 * and is dropped as a failed send.
	 */
	public enum DeviceSendCommandState{	
		DEVICE_COMMAND_ENABLE_AUTOWALK,
		DEVICE_COMMAND_DISABLE_AUTOWALK,
		DEVICE_COMMAND_GET_AUTOWALK,
		DEVICE_COMMAND_ENABLE_BROWNOUT,
		DEVICE_COMMAND_DISABLE_BROWNOUT,
		DEVICE_COMMAND_GET_BROWNOUT,
		DEVICE_COMMAND_FACTORY_RESET,
		DEVICE_COMMAND_ENTER_DFU,
		DEVICE_COMMAND_GET_VOLTAGE_LOG,
		DEVICE_COMMAND_GET_TX_POWER,
		DEVICE_COMMAND_SET_PEDO_POWER_MODE,
		DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE,
		DEVICE_COMMAND_SET_STREAM_6X_167_8G_POWER_MODE,
		DEVICE_COMMAND_SET_STREAM_6X_125_16G_POWER_MODE,
		DEVICE_COMMAND_GET_POWER_MODE,
		DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL,
		DEVICE_COMMAND_LOW_CONNECTION_INTERVAL,
		DEVICE_COMMAND_GET_CONNECTION_INTERVAL,
		DEVICE_COMMAND_GET_STEP_COUNT,
		DEVICE_COMMAND_GET_LOG_DATA,
		DEVICE_COMMAND_GET_FIRMWARE_VERSION,
		DEVICE_COMMAND_GET_SLEEP_LOG_DATA,
		DEVICE_COMMAND_SET_DATETIME,
		DEVICE_COMMAND_GET_DATETIME,
		DEVICE_COMMAND_ACK_GET_LOG_DATA,
		DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA,
		DEVICE_COMMAND_SHIPMENT_MODE,	
		DEVICE_COMMAND_GET_LP_CALIBRATION_DATA,
		DEVICE_COMMAND_GET_FIFO_CALIBRATION_DATA,
		DEVICE_COMMAND_FINISH_CALIBRATION,
		DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N,
		DEVICE_COMMAND_GET_PSTOR_DATA,
		DEVICE_COMMAND_GET_RSSI,
		DEVICE_COMMAND_ENABLE_UART,
		DEVICE_COMMAND_DISABLE_UART,
		DEVICE_COMMAND_ENABLE_RSCP,
		DEVICE_COMMAND_DISABLE_RSCP,
		DEVICE_COMMAND_ENABLE_STREAMING,
		DEVICE_COMMAND_DISABLE_STREAMING,
		DEVICE_COMMAND_GET_BATTERY_LEVEL,
		DEVICE_COMMAND_START_SCANNING,
		DEVICE_COMMAND_STOP_SCANNING,
		DEVICE_COMMAND_CONNECT,
		DEVICE_COMMAND_DISCONNECT,
		DEVICE_COMMAND_DISCONNECT_AND_EXIT,
		DEVICE_COMMAND_GET_BLE_ID,
		DEVICE_COMMAND_SET_DEVICE_NAME,
		DEVICE_COMMAND_GET_DEVICE_NAME,
		DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO,
		DEVICE_COMMAND_SET_BOOTUP,
		DEVICE_COMMAND_SET_ISCALED,
		DEVICE_COMMAND_RESET_COLD_BOOT_COUNT,
		DEVICE_COMMAND_GET_COLD_BOOT_COUNT,
		DEVICE_COMMAND_REQ_PROTOCOL_VERSION,
		DEVICE_COMMAND_GET_PRORUN_LOG_DATA,
		DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA,
		DEVICE_COMMAND_GET_DEBUG_LOG_DATA,
		DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA,
		DEVICE_COMMAND_GET_POSTURE_LOG_DATA,
		DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA,
		DEVICE_COMMAND_SET_APP_CONN_FINISH_ON,
		DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF,
		DEVICE_COMMAND_GET_FIRMWARE_ID,
		DEVICE_COMMAND_GET_MPU_MODE,
		DEVICE_COMMAND_SET_MPU_MODE,
		DEVICE_COMMAND_GET_SPI_WHOAMI,
		DEVICE_COMMAND_GET_USER_DATA_ALARM,
		DEVICE_COMMAND_SET_USER_DATA_ALARM,
		DEVICE_COMMAND_GET_USER_DATA_PROFILE,
		DEVICE_COMMAND_SET_USER_DATA_PROFILE,
		DEVICE_COMMAND_GET_USER_DATA_GOAL,
		DEVICE_COMMAND_SET_USER_DATA_GOAL,
		DEVICE_COMMAND_GET_NOR_FLASH_DATA_SIZE,
		DEVICE_COMMAND_GET_NOR_FLASH_DATA,
		DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE,
		DEVICE_COMMAND_GET_MPU_CONFIG,
		DEVICE_COMMAND_RESET_STATIONARY_COUNT,
		DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP,
		DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE,
		DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE,
		DEVICE_COMMAND_GET_EXACT_VOLTAGE,
		DEVICE_COMMAND_GET_MPU_Z_AXIS,
		DEVICE_COMMAND_GET_CAN_READ_JEDEC,
		DEVICE_COMMAND_TOTAL	
	}
	
	/**
	 * Outcome of one send_packet call. ret 0 means sent, a GO_TO_ code asks for a state change,
	 * 11, 12 or STATE_IS_START_SCANNING_FAIL drop the command at once, and any other value goes
	 * through the failure count. timeout is the response window in ms, and skipWaitForResponse
	 * finishes the command right after a ret of 0.
	 */
	public class SendPacketResult{
		public int ret;
		public int timeout;
		public boolean skipWaitForResponse;
	}
	
	/**
	 * Result of isNoNeedToWaitForResponse: result is true for fire-and-forget commands, and delay
	 * is 125 ms by default and 10 ms for the scan, connect and disconnect commands.
	 */
	private class NoNeedToWaitForResponseStatus{
		public boolean result = false;
		public int delay = 125;
	}
	
	/**
	 * Binding callbacks for serviceInit. On connect the service is published in the static
	 * BleManager.sService, mirrored into mService, given UART and log listeners, initialized, and
	 * announced with a local ACTION_SERVICE_CONNECTED broadcast.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			AppLog.d("onServiceConnected");
			// BleManager.sService is static and shared beyond this class; serviceDestroy and
			// onServiceDisconnected set it back to null.
			BleManager.sService = ((GlanceProtocolService.LocalBinder) rawBinder).getService();
			AppLog.e("mServiceConnection BleManager.sService=" + BleManager.sService);
			// deinit sets lockService to null, and synchronizing on null throws, so a connection
			// that completes after deinit leaves mService alone.
			if(lockService != null){
				synchronized (lockService) {
					mService = new WeakReference<GlanceProtocolService>(BleManager.sService);
				}
			}
			// UART data goes straight to GlanceApp.sDevRecievedListener, outside the command queue
			// and the state machine.
			BleManager.sService.setOnUartReceivedListener(new GlanceProtocolService.OnUartReceivedListener() {
				
				@Override
				public void uartDataReceived(BluetoothDevice device, Object
                obj, GlanceStatus.StreamType type) {
					
					if(GlanceApp.sDevRecievedListener != null)
					{
						GlanceApp.sDevRecievedListener.onUartDataReceived(obj, type);
					}
				}
			});
			
			// A failed initialize is only logged; the listeners stay in place and the broadcast
			// below is still sent.
			if (!BleManager.sService.initialize()) {
				AppLog.e("Cannot use bluetooth service");
			}else{
				AppLog.d("BleManager sService initialize success");
			}
		
			// Routes the framework's log calls into AppLog: w drops the tag, the others prefix it,
			// and the exception variant appends ex.toString().
			BleManager.sService.setOnLogListener(new Log.onLogListener(){

				@Override
				public void w(String TAG, String msg) {
					AppLog.w(msg);
				}

				@Override
				public void v(String TAG, String msg) {
					AppLog.v(TAG + ":" + msg);
				}

				@Override
				public void i(String TAG, String msg) {
					AppLog.i(TAG + ":" + msg);
				}

				@Override
				public void e(String TAG, String msg) {
					AppLog.e(TAG + ":" + msg);
				}

				@Override
				public void e(String TAG, String msg, Exception ex) {
					AppLog.e(TAG + ":" + msg + " " + ex.toString());					
				}

				@Override
				public void d(String TAG, String msg) {
					AppLog.d(TAG + ":" + msg);					
				}				
				
			});
			
			// Sent last, once the listeners are set and initialize has run.
			final Intent intent = new Intent(ACTION_SERVICE_CONNECTED);	
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}

		// Clears the static reference and its log listener; mService is left as it is, so the send
		// branches go on calling get() on it.
		public void onServiceDisconnected(ComponentName classname) {
			AppLog.d("onServiceDisconnected");
			if(BleManager.sService != null){
				BleManager.sService.setOnLogListener(null);
			}
			BleManager.sService = null;
		}
	};

	/**
	 * Action of the local broadcast sent from onServiceConnected.
	 */
	public static String ACTION_SERVICE_CONNECTED = "com.glance.ACTION_SERVICE_CONNECTED";
	
	/**
	 * Keeps mConnectionState in step with the framework's GATT broadcasts; registered in the
	 * constructor with makeGattUpdateIntentFilter and unregistered in serviceDestroy.
	 */
	private final BroadcastReceiver mBluetoothServiceBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The name extra is read only for the log line; for the two scanning actions an empty
			// name is used without reading the extra.
			final String deviceName = action.equals("com.ralvinor.bleframework.ACTION_SCANNING_DEVICE") ||
					action.equals("com.ralvinor.bleframework.ACTION_SCANNING_STOPPED") ? "" : intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME");
			AppLog.i("BleApiRunnable Received Action - " + action + " from " + deviceName);			
			
			// A GATT connection alone counts as DEVICE_CONNECTING; DEVICE_CONNECTED waits for
			// GLANCE_CONNECT_COMPLETE, which DEVICE_WAIT_FOR_CONNECT,
			// DEVICE_PENDING_FOR_DISCONNECT and the disconnect commands look for.
			if (action.equals("com.ralvinor.bleframework.ACTION_GATT_CONNECTED")) {		
				setConnectionState(ConnectionState.DEVICE_CONNECTING);
			}else if(action.equals("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED")||
					action.equals("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133")){
				// A disconnect, or a status-133 report, lifts mIsDisconnecting so AddCustomCommand
				// accepts commands again, even if the worker is still in a disconnect step.
				mIsDisconnecting = false;
				setConnectionState(ConnectionState.DEVICE_DISCONNECTED);
			}else if(action.equals("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE")) {
				setConnectionState(ConnectionState.DEVICE_CONNECTED);
			}
		}
	};
	
	private onDeviceStateMachineListener onDeviceStateMachineListener = null;
	/**
	 * Replaces any earlier listener; passing null stops the notifications.
	 */
	public void setOnDeviceStateMachineListener(onDeviceStateMachineListener listener){
		onDeviceStateMachineListener = listener;
	}
	
	/**
	 * Registers the GATT receiver at once and resets the machine, but the service is bound later,
	 * from run().
	 */
	public BleApiRunnable(Context context){
		mContext = context;
		// Register for broadcast messages
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mBluetoothServiceBroadcastReceiver, makeGattUpdateIntentFilter());
		init();
	}
	
	/**
	 * Also sets mContinue, so a loop that is still running keeps going after a new service is
	 * supplied.
	 */
	public void SetService(GlanceProtocolService service){
		synchronized (lockService) {
			mService = new WeakReference<GlanceProtocolService>(service);
		}
		mContinue = true;
	}
	
	/**
	 * Changes the address used by commands sent after this point; the field is written without a
	 * lock and the call also re-arms mContinue.
	 */
	public void SetDeviceAddress(String deviceAddress){
		mDeviceAddress = deviceAddress;
		mContinue = true;
	}
	
	/**
	 * Empties the queue except STOP_SCANNING entries, walking from the end so remove(ii) never
	 * shifts an entry not yet visited. For example [GET_STEP_COUNT, STOP_SCANNING,
	 * GET_BATTERY_LEVEL] becomes [STOP_SCANNING]. The head is removed too, even if it is in
	 * flight. It takes no lock itself; AddCustomCommand calls it while holding lockList.
	 */
	public void clearList(){
		AppLog.d("BleApiRunnable clearList");
		if(customCommandList.size() > 0){
			for(int ii = customCommandList.size() - 1; ii >= 0; ii--){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(ii);
				AppLog.d("BleApiRunnable clearList deviceCustomCommand=" + deviceCustomCommand);
				if(deviceCustomCommand.deviceSendCommandState != DeviceSendCommandState.DEVICE_COMMAND_STOP_SCANNING){
					AppLog.d("BleApiRunnable clearList removed:" + ii);
					customCommandList.remove(ii);
				}
			}
		}
	}
	
	/**
	 * Appends a command unless a disconnect is pending, in which case it is logged and dropped. A
	 * DISCONNECT or DISCONNECT_AND_EXIT sets mIsDisconnecting and trims the queue with clearList
	 * before being appended, so [GET_LOG_DATA, STOP_SCANNING] plus DISCONNECT gives
	 * [STOP_SCANNING, DISCONNECT]; a second disconnect queued before the flag clears is dropped.
	 */
	public void AddCustomCommand(DeviceCustomCommand deviceCustomCommand){
		AppLog.d("BleApiRunnable AddCustomCommand " +  deviceCustomCommand.deviceSendCommandState);
		if(mIsDisconnecting){
			AppLog.d("BleApiRunnable ignore " +  deviceCustomCommand.deviceSendCommandState + " because it is in mIsDisconnecting state ");
		}else{
			synchronized (lockList) {
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT_AND_EXIT ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT){
					mIsDisconnecting = true;
					clearList();
				}
				customCommandList.add(deviceCustomCommand);
			}
		}
	}
	

	/**
	 * Worker body: waits DELAY_START_BLEFRAMEWORK_SERVICE, binds the service, then runs one
	 * machine step per pass and sleeps for the delay that step returns. An interrupt during the
	 * first sleep skips serviceInit, since the bind call sits in the same try block. After the
	 * loop it unbinds, empties the queue and sets mIsThreadFinished, which deinit waits for.
	 */
	public void run() {
		AppLog.d("BleApiRunnable startrun");
		mIsThreadFinished = false;
		
		try {
			Thread.sleep(DELAY_START_BLEFRAMEWORK_SERVICE);
			serviceInit();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Overwritten by the first step before it is used.
		int delay = 100;
		// A do-while, so at least one step runs even if mContinue was cleared before the loop
		// began.
		do{	
			delay = getUpdateDataInBackground();
			
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(mContinue);
		
		AppLog.d("BleApiRunnable exit");
		serviceDestroy();
		synchronized (lockList) {
			customCommandList.clear();
		}
		// Set last, after teardown, so deinit can go on to drop the queue and the locks.
		mIsThreadFinished = true;
	}
	
	/**
	 * Shared reset used by the constructor and deinit. It clears the queue under lockList and
	 * resets the state, the connection state and the scan bookkeeping; mIsExit,
	 * sendPacketFailCount, sentTimeoutCount and SendPacketTimeout keep their values.
	 */
	private void init(){
		synchronized (lockList) {
			customCommandList.clear();
		}
		mContinue = true;
		mDeviceState = DeviceState.DEVICE_WAIT_FOR_CMD.ordinal();
		setConnectionState(ConnectionState.DEVICE_DISCONNECTED);
		waitCounter = 0;
		mIsSuccessScanning = false;
		retryStartScanningCount = 0;
		mIsDisconnecting = false;
	}

	/**
	 * Stops the worker and blocks the caller, polling every 10 ms, until run() has finished its
	 * teardown, then drops the queue and both locks. mIsThreadFinished starts false, so this must
	 * only be called while run() is executing on another thread or after it has ended; the object
	 * is not usable afterwards.
	 */
	public void deinit(){
		AppLog.d("BleApiRunnable deinit()");
		// init empties the queue and returns the machine to DEVICE_WAIT_FOR_CMD before the loop
		// flag is cleared.
		init();
		mContinue = false;
		synchronized (lockService) {
			mService = null;
		}
		
		mDeviceAddress = "";
		while(!mIsThreadFinished){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// The queue is dropped under lockList, then both lock objects are released for good.
		synchronized (lockList) {
			customCommandList = null;
		}
		lockList = null;
		lockService = null;
	}
	
	public boolean isThreadFinished(){
		return mIsThreadFinished;
	}
	
	/**
	 * Resets the machine after a disconnect. Unlike clearList it empties the whole queue,
	 * STOP_SCANNING entries included. The worker calls it when DEVICE_WAIT_FOR_DISCONNECT ends
	 * without an exit request.
	 */
	public void onDisconnect(){
		AppLog.d("BleApiRunnable onDisconnect()");
		synchronized (lockList) {
			customCommandList.clear();
			mDeviceState = DeviceState.DEVICE_WAIT_FOR_CMD.ordinal();
			waitCounter = 0;
			setConnectionState(ConnectionState.DEVICE_DISCONNECTED);
		}
	}
	
	private void setConnectionState(ConnectionState connectionState){
		mConnectionState = connectionState;
	}
	
	/**
	 * Entry point for framework response actions. The action completes the head command only while
	 * the machine is in DEVICE_WAIT_FOR_RESPONSE and matchedCurrentAction accepts it; otherwise it
	 * is ignored, so a reply that comes after its command timed out is dropped unless the new head
	 * waits for the same action.
	 */
	public void receivedData(String action){
		AppLog.d("BleApiRunnable receivedData()");
		synchronized (lockList) {
			
			if(mDeviceState == DeviceState.DEVICE_WAIT_FOR_RESPONSE.ordinal() && matchedCurrentAction(action)){
				setDeviceState(DeviceState.DEVICE_RECEIVE_PACKET.ordinal());
			}else{
				AppLog.d("BleApiRunnable ignore receivedData mDeviceState=" + mDeviceState + ", action=" + action);
			}
		}
	}
	
	/**
	 * Forces DEVICE_TIMEOUT from whatever state the machine is in, without taking lockList; the
	 * next pass counts it, reports failure with ret 4 and drops the head unless a disconnect is
	 * pending.
	 */
	public void receivedTimeout(){
		AppLog.d("BleApiRunnable receivedTimeout()");
		setDeviceState(DeviceState.DEVICE_TIMEOUT.ordinal());
	}
	
	/**
	 * One step of the machine, run on the worker thread. It logs state changes, acts on the
	 * current state, and returns how long run() sleeps before the next step: DELAY in general,
	 * 1000 ms after a counted send failure.
	 */
	private int getUpdateDataInBackground(){
		int delay = DELAY;
		if(mDeviceState != mPrevDeviceState){
			AppLog.d("BleApiRunnable mDeviceState:" + DeviceState.values()[mDeviceState]);
			
			if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_WAIT_FOR_CMD){
				AppLog.d("BleApiRunnable State(0)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_RECEIVE_PACKET){
				AppLog.d("BleApiRunnable State(3)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_WAIT_FOR_RESPONSE){
				AppLog.d("BleApiRunnable State(4)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_TIMEOUT){
				AppLog.d("BleApiRunnable State(5)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_PENDING_FOR_DISCONNECT){
				AppLog.d("BleApiRunnable State(6)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_DISCONNECT){
				AppLog.d("BleApiRunnable State(7)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_EXIT){
				AppLog.d("BleApiRunnable State(11)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_WAIT_FOR_DISCONNECT){
				AppLog.d("BleApiRunnable State(8)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_CONNECT){
				AppLog.d("BleApiRunnable State(9)");
				
			}else if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_WAIT_FOR_CONNECT){
				AppLog.d("BleApiRunnable State(10)");
				
			}
			mPrevDeviceState = mDeviceState;
		}
		
		// DEVICE_SEND_PACKET is logged on every pass rather than only on entry.
		if(DeviceState.values()[mDeviceState] == DeviceState.DEVICE_SEND_PACKET){
			AppLog.d("BleApiRunnable State(1)");
		}
		
		switch(DeviceState.values()[mDeviceState]){
			// A non-empty queue only moves the machine to DEVICE_SEND_PACKET here; the send itself
			// happens on the next pass, about DELAY ms later.
			case DEVICE_WAIT_FOR_CMD:
				synchronized (lockList) {
					if(customCommandList.size() > 0){
						setDeviceState(DeviceState.DEVICE_SEND_PACKET.ordinal());
					}
				}
				delay = DELAY;
				break;
			case DEVICE_SEND_PACKET:
				// Both locks are held across send_packet and its handling: lockList so the head
				// cannot change between sending and reporting, lockService so mService is not
				// replaced during the call. Code that needs both must take them in this same
				// order.
				synchronized (lockList) {					
					synchronized (lockService) {
						SendPacketResult sendPacketResult =  send_packet();
						AppLog.d("BleApiRunnable mDeviceState:" + DeviceState.values()[mDeviceState]);
						
						// Sent. The result is reported before any removal because
						// onReportSendResult reads the head. Commands that await a reply now wait
						// in DEVICE_WAIT_FOR_RESPONSE; fire-and-forget ones return straight to
						// DEVICE_WAIT_FOR_CMD and the head is removed. Listeners therefore hear
						// success at send time, not when the reply arrives.
						if(sendPacketResult.ret == 0){
							SendPacketTimeout = sendPacketResult.timeout;
							setDeviceState(DeviceState.DEVICE_WAIT_FOR_RESPONSE.ordinal());
							AppLog.d("BleApiRunnable success DEVICE_SEND_PACKET");
							onReportSendResult(true, sendPacketResult.ret);
							sendPacketFailCount = 0;
							if(sendPacketResult.skipWaitForResponse){
								setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
								sendPacketFailCount = 0;
								sentTimeoutCount = 0;
								removeFirstItem();
							}
						}else if(sendPacketResult.ret == GO_TO_STATE_WAITING_FOR_DISCONNECT ||
								sendPacketResult.ret == GO_TO_STATE_DISCONNECT ||
								sendPacketResult.ret == GO_TO_STATE_CONNECT ||
								sendPacketResult.ret == GO_TO_STATE_EXIT){
							// State-change codes: the command is consumed here with no
							// onReportSendResult call, and the connect or disconnect steps take
							// over on the next pass.
							if(sendPacketResult.ret == GO_TO_STATE_WAITING_FOR_DISCONNECT){
								AppLog.d("BleApiRunnable ret == GO_TO_STATE_WAITING_FOR_DISCONNECT");
								setDeviceState(DeviceState.DEVICE_PENDING_FOR_DISCONNECT.ordinal());
							}else if(sendPacketResult.ret == GO_TO_STATE_DISCONNECT){
								AppLog.d("BleApiRunnable ret == GO_TO_STATE_DISCONNECT");
								setDeviceState(DeviceState.DEVICE_DISCONNECT.ordinal());
							}else if(sendPacketResult.ret == GO_TO_STATE_EXIT){
								AppLog.d("BleApiRunnable ret == GO_TO_STATE_EXIT");
								setDeviceState(DeviceState.DEVICE_EXIT.ordinal());
							}else{
								AppLog.d("BleApiRunnable ret == GO_TO_STATE_CONNECT");
								setDeviceState(DeviceState.DEVICE_CONNECT.ordinal());
							}
							delay = DELAY;
							sendPacketFailCount = 0;
							sentTimeoutCount = 0;
							removeFirstItem();
						}else if(sendPacketResult.ret == 12 ||
								sendPacketResult.ret == 11 ||
								sendPacketResult.ret == STATE_IS_START_SCANNING_FAIL){
							// Codes 11, 12 and STATE_IS_START_SCANNING_FAIL end the command at
							// once with a failure report, but without onMaxNumberOfSendPacketFail.
							setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
							sendPacketFailCount = 0;
							sentTimeoutCount = 0;
							onReportSendResult(false, sendPacketResult.ret);
							removeFirstItem();
						}else{
							// Any other ret, including the default 1 left when the service is gone
							// or the command has no branch, counts as a failure. With
							// MAX_FAIL_COUNT at 0 the count goes from 0 to 1 and 1 >= 0 holds, so
							// the listener is told, failure is reported, the head is dropped, and
							// the next step waits 1000 ms instead of DELAY.
							delay = 1000;
							sendPacketFailCount++;
							AppLog.d("BleApiRunnable retry=" + sendPacketFailCount + " DEVICE_SEND_PACKET");
							if(sendPacketFailCount >= MAX_FAIL_COUNT){
								setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
								sendPacketFailCount = 0;
								sentTimeoutCount = 0;
								if(onDeviceStateMachineListener != null){
									onDeviceStateMachineListener.onMaxNumberOfSendPacketFail();
								}
								onReportSendResult(false, sendPacketResult.ret);
								removeFirstItem();
							}
						}
					}
				}
				break;
			case DEVICE_RECEIVE_PACKET:
				// Reached through receivedData. The head is removed unless a disconnect is
				// pending; in that case it stays queued and is sent again from
				// DEVICE_WAIT_FOR_CMD.
				sendPacketFailCount = 0;
				sentTimeoutCount = 0;
				setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
				if(mIsDisconnecting == false){
					removeFirstItem();
				}
				break;
			case DEVICE_WAIT_FOR_RESPONSE:
				// With the default window the check is waitCounter > 110, true on the 111th pass;
				// with the connection-interval window it is > 310. The update...Progress methods
				// reset waitCounter, so long log transfers stay in this state while data keeps
				// coming.
				waitCounter++;
				if(waitCounter > SendPacketTimeout/DELAY){
					setDeviceState(DeviceState.DEVICE_TIMEOUT.ordinal());
				}
				break;
			case DEVICE_TIMEOUT:
				// Runs once per timeout, whether it came from the pass count above or from
				// receivedTimeout.
				synchronized (lockList) {
					sentTimeoutCount++;
					AppLog.d("BleApiRunnable retry=" + sentTimeoutCount + " DEVICE_TIMEOUT");
					// The list is null only after deinit.
					if(customCommandList != null && customCommandList.size() > 0){
						DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
						// A user-data setter that timed out is flagged dirty in AppPref, keyed by
						// AppPref.getLastMac() rather than by mDeviceAddress.
						if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_ALARM){
							AppPref.setUserDataAlarmDirty(AppPref.getLastMac(), true);
						}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_PROFILE){
							AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
						}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_GOAL){
							AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
						}
					}
					
					// With MAX_FAIL_COUNT at 0 this holds after every increment, so each timeout
					// notifies the listener, reports failure with ret 4 and, unless a disconnect
					// is pending, drops the head.
					if(sentTimeoutCount >= MAX_FAIL_COUNT){
						sentTimeoutCount = 0;
						if(onDeviceStateMachineListener != null){
							onDeviceStateMachineListener.onMaxNumberOfSendPacketFail();
						}
						onReportSendResult(false, 4);
						if(mIsDisconnecting == false){
							removeFirstItem();
						}
					}
					setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
				}
				break;
			case DEVICE_CONNECT:
				// Calls connect with the address captured by send_packet and records the time in
				// BleManager. If the service reference is empty the state is kept and the call is
				// tried again on the next pass.
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_CONNECT");
					mService.get().connect(mConnectingDeviceAddress);
					BleManager.recordConnectionTime();
					setDeviceState(DeviceState.DEVICE_WAIT_FOR_CONNECT.ordinal());
				}
				break;
			case DEVICE_WAIT_FOR_CONNECT:
				// Ends after 500 passes, or once the connection state is CONNECTED or
				// DISCONNECTED. send_packet set CONNECTING before entering, so the wait does not
				// end on a stale DISCONNECTED. The outcome is not reported from here.
				sentTimeoutCount++;
				AppLog.d("BleApiRunnable  DEVICE_WAIT_FOR_CONNECT " + sentTimeoutCount + ","+ mConnectionState);
				if (sentTimeoutCount >= STATE_IS_WAITING_FOR_CONNECT_TIMEOUT/DELAY ||
						mConnectionState == ConnectionState.DEVICE_CONNECTED ||
						mConnectionState == ConnectionState.DEVICE_DISCONNECTED){
					AppLog.d("BleApiRunnable send_packet DEVICE_WAIT_FOR_CONNECT");
					sentTimeoutCount = 0;
					setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());
				}
				break;
			case DEVICE_PENDING_FOR_DISCONNECT:
				// Used when a disconnect is asked for mid-connect: waits until the link reports
				// CONNECTED, or for 100 passes, then disconnects. A DISCONNECTED state does not
				// end this wait early; only CONNECTED or the pass limit does.
				sentTimeoutCount++;
				AppLog.d("BleApiRunnable  DEVICE_PENDING_FOR_DISCONNECT " + sentTimeoutCount + ","+ mConnectionState);
				if (sentTimeoutCount >= STATE_IS_WAITING_FOR_DISCONNECT_TIMEOUT/DELAY ||
						mConnectionState == ConnectionState.DEVICE_CONNECTED){
					AppLog.d("BleApiRunnable send_packet DEVICE_PENDING_FOR_DISCONNECT");
					sentTimeoutCount = 0;
					setDeviceState(DeviceState.DEVICE_DISCONNECT.ordinal());
				}
				break;
			case DEVICE_DISCONNECT:
				// Marks the sync as stopped by the device in BleManager before asking the service
				// to disconnect; with an empty service reference the state is kept and retried on
				// the next pass.
				if(mService.get() != null){
					BleManager.setStopSyncByDev(true);
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISCONNECT");
					mService.get().disconnect();
					setDeviceState(DeviceState.DEVICE_WAIT_FOR_DISCONNECT.ordinal());
				}
				break;
			case DEVICE_WAIT_FOR_DISCONNECT:
				// Ends after 100 passes or on DISCONNECTED. An exit request then leads to
				// DEVICE_EXIT; otherwise onDisconnect empties the queue and returns to
				// DEVICE_WAIT_FOR_CMD. mIsDisconnecting is cleared either way, so new commands are
				// accepted again.
				sentTimeoutCount++;
				AppLog.d("BleApiRunnable  DEVICE_WAIT_FOR_DISCONNECT " + sentTimeoutCount + ","+ mConnectionState);
				if (sentTimeoutCount >= STATE_IS_WAITING_FOR_DISCONNECT_TIMEOUT/DELAY ||
						mConnectionState == ConnectionState.DEVICE_DISCONNECTED){
					
					if(mIsExit){
						setDeviceState(DeviceState.DEVICE_EXIT.ordinal());
					}else{
						onDisconnect();
					}
					mIsDisconnecting = false;
				}
				break;
			case DEVICE_EXIT:
				// The state stays DEVICE_EXIT; run() leaves its loop after this pass's sleep and
				// tears the service down.
				AppLog.d("BleApiRunnable  DEVICE_EXIT");
				mContinue = false;
				break;
			default:
				// Only DEVICE_TOTAL reaches here, since each other state has its own case.
				setDeviceState(DeviceState.DEVICE_WAIT_FOR_CMD.ordinal());	
		}
		return delay;
	}
	
	/**
	 * Zeroing waitCounter on each transition gives every DEVICE_WAIT_FOR_RESPONSE a fresh window.
	 * No lock is taken here.
	 */
	private void setDeviceState(int deviceState){
		mDeviceState = deviceState;
		waitCounter = 0;
	}
	
	/**
	 * Inspects the head command under lockList. result is true for twelve command kinds: each one
	 * that send_packet marks with skipWaitForResponse except DISCONNECT_AND_EXIT. The delay is 10
	 * ms for scanning, connect and disconnect and 125 ms otherwise; an empty queue gives false and
	 * 125.
	 */
	private NoNeedToWaitForResponseStatus isNoNeedToWaitForResponse(){
		NoNeedToWaitForResponseStatus status = new NoNeedToWaitForResponseStatus();
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_ENABLE_UART||
						deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_DISABLE_UART||
						deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_ENABLE_RSCP||
						deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_DISABLE_RSCP||
						deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_ENABLE_STREAMING||
						deviceCustomCommand.deviceSendCommandState ==  DeviceSendCommandState.DEVICE_COMMAND_DISABLE_STREAMING||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_RSSI ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SHIPMENT_MODE ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_START_SCANNING ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_STOP_SCANNING ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_CONNECT ||
						deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT){
					AppLog.d("BleApiRunnable " + deviceCustomCommand.deviceSendCommandState +  " isNoNeedToWaitForResponse, handle next cmd without wait for response");
					status.result = true;
					if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_START_SCANNING ||
							deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_STOP_SCANNING || 
							deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_CONNECT ||
							deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT){
						status.delay = 10;
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Sends the head command through the service and describes the outcome; the head is not
	 * removed here. The worker calls it with lockList and lockService held. The defaults are ret
	 * 1, an 11 s window and a response wait, so an empty queue, a null mService, an empty
	 * reference or a kind with no branch all come back as a plain failure.
	 */
	private SendPacketResult send_packet(){
		SendPacketResult sendPacketResult = new SendPacketResult();
		sendPacketResult.ret = 1;
		sendPacketResult.timeout = SEND_PACKET_TIMEOUT;
		sendPacketResult.skipWaitForResponse = false;
		
		if((mService != null) &&
				(customCommandList.size() > 0)){
			DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
			
			AppLog.d("BleApiRunnable DEVICE_PROBE_CUSTOM_COMMAND:" + deviceCustomCommand.deviceSendCommandState);
			// Each branch below checks the weak reference, calls one service method, and keeps the
			// service's return value as ret; a few also change timeout or skipWaitForResponse.
			if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_AUTOWALK){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENABLE_AUTOWALK");
					// The AUTOWALK and BROWNOUT setters pass 1 to enable and 0 to disable.
					sendPacketResult.ret = mService.get().setAutoWalk(mDeviceAddress, 1);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_AUTOWALK){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISABLE_AUTOWALK");
					sendPacketResult.ret = mService.get().setAutoWalk(mDeviceAddress, 0);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_AUTOWALK){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_AUTOWALK");
					sendPacketResult.ret = mService.get().getAutoWalk(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_BROWNOUT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENABLE_BROWNOUT");
					sendPacketResult.ret = mService.get().setBrownOut(mDeviceAddress, 1);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_BROWNOUT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISABLE_BROWNOUT");
					sendPacketResult.ret = mService.get().setBrownOut(mDeviceAddress, 0);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BROWNOUT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_BROWNOUT");
					sendPacketResult.ret = mService.get().getBrownOut(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_FACTORY_RESET){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_FACTORY_RESET");
					sendPacketResult.ret = mService.get().executeFactoryReset(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENTER_DFU){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENTER_DFU");
					sendPacketResult.ret = mService.get().executeDFUMode(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_VOLTAGE_LOG){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_VOLTAGE_LOG");
					sendPacketResult.ret = mService.get().getVoltageLog(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_TX_POWER){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_TX_POWER");
					sendPacketResult.ret = mService.get().getTxPower(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_PEDO_POWER_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_PEDO_POWER_MODE");
					// Power-mode commands map to setPowerMode values: PEDO 0, 6X_32 1, 6X_167_8G
					// 2, 6X_125_16G 3.
					sendPacketResult.ret = mService.get().setPowerMode(mDeviceAddress, 0);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE");
					sendPacketResult.ret = mService.get().setPowerMode(mDeviceAddress, 1);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_167_8G_POWER_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_STREAM_POWER_MODE");
					sendPacketResult.ret = mService.get().setPowerMode(mDeviceAddress, 2);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_125_16G_POWER_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_STREAM_POWER_MODE");
					sendPacketResult.ret = mService.get().setPowerMode(mDeviceAddress, 3);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POWER_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_POWER_MODE");
					sendPacketResult.ret = mService.get().getPowerMode(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL");
					// HIGH passes 2 and LOW passes 1; both widen the response window to
					// SEND_PACKET_CONNECTION_INTERVAL_TIMEOUT.
					sendPacketResult.ret = mService.get().setConnectionInterval(mDeviceAddress, 2);
					sendPacketResult.timeout = SEND_PACKET_CONNECTION_INTERVAL_TIMEOUT;
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_LOW_CONNECTION_INTERVAL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_LOW_CONNECTION_INTERVAL");
					sendPacketResult.ret = mService.get().setConnectionInterval(mDeviceAddress, 1);
					sendPacketResult.timeout = SEND_PACKET_CONNECTION_INTERVAL_TIMEOUT;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_CONNECTION_INTERVAL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_CONNECTION_INTERVAL");
					sendPacketResult.ret = mService.get().getConnectionInterval(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_STEP_COUNT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_STEP_COUNT");
					sendPacketResult.ret = mService.get().getStepCount(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_VERSION){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_FIRMWARE_VERSION");
					sendPacketResult.ret = mService.get().getFirmwareVersions(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SLEEP_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_SLEEP_LOG_DATA");
					sendPacketResult.ret = mService.get().getSleepLogData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_DATETIME){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_DATETIME");
					sendPacketResult.ret = mService.get().setDateTime(mDeviceAddress, 
							deviceCustomCommand.mYear, deviceCustomCommand.mMonth, deviceCustomCommand.mDay,
							deviceCustomCommand.mHour, deviceCustomCommand.mMinute, deviceCustomCommand.mSecond);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DATETIME){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_DATETIME");
					sendPacketResult.ret = mService.get().getDateTime(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ACK_GET_LOG_DATA");
					sendPacketResult.ret = mService.get().ackGetLogData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_LOG_DATA");
					// getLOGData is called with 0 as its second argument.
					sendPacketResult.ret = mService.get().getLOGData(mDeviceAddress, 0);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA");
					sendPacketResult.ret = mService.get().ackGetSleepLogData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SHIPMENT_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SHIPMENT_MODE");
					sendPacketResult.ret = mService.get().executeShipmentMode(mDeviceAddress);
					
					// Shipment mode, the RSSI read and the UART, RSC and streaming toggles below
					// are fire-and-forget: a ret of 0 finishes them without waiting for a reply.
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_LP_CALIBRATION_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_CALIBRATION_DATA");
					sendPacketResult.ret = mService.get().getLPCalibrationData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIFO_CALIBRATION_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_CALIBRATION_DATA");
					sendPacketResult.ret = mService.get().getFIFOCalibrationData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_FINISH_CALIBRATION){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_FINISH_CALIBRATION");
					sendPacketResult.ret = mService.get().executeFinishCalibration(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N");
					sendPacketResult.ret = mService.get().executeCalibrateFaceN(mDeviceAddress, deviceCustomCommand.mValue);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PSTOR_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_PSTOR_DATA");
					// Pstor reads pass both mValue and mValue2 from the command.
					sendPacketResult.ret = mService.get().GetPstorValue(mDeviceAddress, deviceCustomCommand.mValue, deviceCustomCommand.mValue2);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_RSSI){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_RSSI");
					sendPacketResult.ret = mService.get().readRemoteRssi(mDeviceAddress);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_UART){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENABLE_UART");
					sendPacketResult.ret = mService.get().startGettingUARTData(mDeviceAddress, true);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_UART){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISABLE_UART");
					sendPacketResult.ret = mService.get().startGettingUARTData(mDeviceAddress, false);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_RSCP){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENABLE_RSCP");
					sendPacketResult.ret = mService.get().gettingRSCData(mDeviceAddress, true);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_RSCP){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISABLE_RSCP");
					sendPacketResult.ret = mService.get().gettingRSCData(mDeviceAddress, false);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_STREAMING){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ENABLE_STREAMING");
					sendPacketResult.ret = mService.get().enableGenericMotionStreaming(mDeviceAddress, true);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_STREAMING){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISABLE_STREAMING");
					sendPacketResult.ret = mService.get().enableGenericMotionStreaming(mDeviceAddress, false);
					sendPacketResult.timeout = DELAY_LOW_CONNECTION_INTERVAL; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BATTERY_LEVEL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_BATTERY_LEVEL");
					sendPacketResult.ret = mService.get().readBatteryLevel(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_START_SCANNING){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_START_SCANNING");
					// A successful start, an earlier success or exhausted retries all give ret 0;
					// || stops at the first true term, so isMaxScanningRetry only counts attempts
					// when the call failed and no scan has yet succeeded. With five straight
					// failures the counter goes from 0 to 5 and each returns
					// STATE_IS_START_SCANNING_FAIL; the sixth failure finds 5 >= 5 and is reported
					// as ret 0.
					boolean result = mService.get().startScanningPeripheral(true);
					AppLog.d("BleApiRunnable startScanningPeripheral result=" + result + ", mIsSuccessScanning=" + mIsSuccessScanning);
					if(	result  ||	mIsSuccessScanning ||	isMaxScanningRetry() ){
						sendPacketResult.ret = 0;
					}else{
						sendPacketResult.ret = STATE_IS_START_SCANNING_FAIL;
					}
					if(result){
						if(mIsSuccessScanning == false){
							mIsSuccessScanning = true;
						}
					}
					sendPacketResult.timeout = 10; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_STOP_SCANNING){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_STOP_SCANNING");
					// Stopping is reported as ret 0 whatever the service does.
					mService.get().stopScanningPeripheral();
					sendPacketResult.ret = 0;
					sendPacketResult.timeout = 10; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_CONNECT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_CONNECT address:" + deviceCustomCommand.mDeviceAddress);
					// A connect starts only from DISCONNECTED. Otherwise ret stays 1, the worker
					// treats it as a failed send, and onReportSendResult calls
					// PairDeviceManager.onConnectCalled(false, 1). Setting CONNECTING here lets
					// DEVICE_WAIT_FOR_CONNECT wait for a real state change.
					if(mConnectionState == ConnectionState.DEVICE_DISCONNECTED){
						setConnectionState(ConnectionState.DEVICE_CONNECTING);
						mConnectingDeviceAddress = deviceCustomCommand.mDeviceAddress;
						sendPacketResult.ret = GO_TO_STATE_CONNECT;
					}
					sendPacketResult.timeout = 10; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISCONNECT");
					// Mid-connect (CONNECTING) the disconnect first waits in
					// DEVICE_PENDING_FOR_DISCONNECT; from CONNECTED or DISCONNECTED it goes
					// straight to DEVICE_DISCONNECT.
					if(mConnectionState != ConnectionState.DEVICE_DISCONNECTED &&
							mConnectionState != ConnectionState.DEVICE_CONNECTED ){
						sendPacketResult.ret = GO_TO_STATE_WAITING_FOR_DISCONNECT;
					}else{
						sendPacketResult.ret = GO_TO_STATE_DISCONNECT;
					}
					
					sendPacketResult.timeout = 10; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT_AND_EXIT){
				if(mService.get() != null){
					
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_DISCONNECT_AND_EXIT mConnectionState=" + mConnectionState);
					// mIsExit makes the disconnect path end in DEVICE_EXIT. DISCONNECTED exits
					// now, CONNECTED disconnects first, and CONNECTING waits for the link before
					// disconnecting.
					mIsExit = true;
					if(mConnectionState == ConnectionState.DEVICE_DISCONNECTED ){
						sendPacketResult.ret = GO_TO_STATE_EXIT;
					}else if(mConnectionState == ConnectionState.DEVICE_CONNECTED){
						sendPacketResult.ret = GO_TO_STATE_DISCONNECT;
					}else{
						sendPacketResult.ret = GO_TO_STATE_WAITING_FOR_DISCONNECT;
					}
					
					sendPacketResult.timeout = 10; 
					sendPacketResult.skipWaitForResponse = true;
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BLE_ID){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_BLE_ID");
					sendPacketResult.ret = mService.get().getBLEID(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_DEVICE_NAME){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_DEVICE_NAME");
					sendPacketResult.ret = mService.get().setDeviceName(mDeviceAddress,deviceCustomCommand.mString);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DEVICE_NAME){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_DEVICE_NAME");
					sendPacketResult.ret = mService.get().getDeviceName(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO");
					sendPacketResult.ret = mService.get().getPstorageLogInfo(mDeviceAddress);
				}	
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_BOOTUP){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_BOOTUP");
					sendPacketResult.ret = mService.get().setBootupMode(mDeviceAddress, deviceCustomCommand.mValue);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_RESET_COLD_BOOT_COUNT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_RESET_COLD_BOOT_COUNT");
					sendPacketResult.ret = mService.get().resetColdBootCount(mDeviceAddress);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_COLD_BOOT_COUNT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_COLD_BOOT_COUNT");
					sendPacketResult.ret = mService.get().getColdBootCount(mDeviceAddress);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_ISCALED){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_ISCALED");
					// Any mValue other than 0 means true.
					sendPacketResult.ret = mService.get().setIsCaled(mDeviceAddress,deviceCustomCommand.mValue != 0 ? true : false);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_REQ_PROTOCOL_VERSION){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_REQ_PROTOCOL_VERSION");
					sendPacketResult.ret = mService.get().requestProtocolVersion(mDeviceAddress);
					// This command and the two SET_APP_CONN_FINISH commands zero sentTimeoutCount
					// as they are sent.
					sentTimeoutCount = 0;
				}		
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PRORUN_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_PRORUN_LOG_DATA");
					sendPacketResult.ret = mService.get().getProRunLogData(mDeviceAddress);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA");
					sendPacketResult.ret = mService.get().ackGetProRunLogData(mDeviceAddress);
				}		
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DEBUG_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_DEBUG_LOG_DATA");
					sendPacketResult.ret = mService.get().getDebugLogData(mDeviceAddress);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA");
					sendPacketResult.ret = mService.get().clearDebugLOGData(mDeviceAddress);
				}		
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_POSTURE_LOG_DATA");
					sendPacketResult.ret = mService.get().getPostureLogData(mDeviceAddress);
				}	
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA");
					sendPacketResult.ret = mService.get().ackGetPostureLogData(mDeviceAddress);
				}		
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_ON){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_APP_CONN_FINISH_ON");
					sendPacketResult.ret = mService.get().setAppConnectFinsih(mDeviceAddress, 1);
					sentTimeoutCount = 0;
				}		
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF");
					sendPacketResult.ret = mService.get().setAppConnectFinsih(mDeviceAddress, 0);
					sentTimeoutCount = 0;
				}		
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_ID){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet DEVICE_COMMAND_GET_FIRMWARE_ID");
					sendPacketResult.ret = mService.get().getFirmwareId(mDeviceAddress);
				}	
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_MPU_MODE ");
					sendPacketResult.ret = mService.get().getMPUMode(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_MPU_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_SET_MPU_MODE " + deviceCustomCommand.mValue);
					sendPacketResult.ret = mService.get().setMPUMode(mDeviceAddress, deviceCustomCommand.mValue);
				}	
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SPI_WHOAMI){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_SPI_WHOAMI");
					sendPacketResult.ret = mService.get().getSPIWhoami(mDeviceAddress);
				}	
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_ALARM){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_USER_DATA_ALARM");
					sendPacketResult.ret = mService.get().getUserDataAlarm(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_ALARM){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_SET_USER_DATA_ALARM");
					sendPacketResult.ret = mService.get().setUserDataAlarm(mDeviceAddress, deviceCustomCommand.mAlarm);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_PROFILE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_USER_DATA_PROFILE");
					sendPacketResult.ret = mService.get().getUserDataProfile(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_PROFILE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_SET_USER_DATA_PROFILE");
					sendPacketResult.ret = mService.get().setUserDataProfile(mDeviceAddress, deviceCustomCommand.mUserData2Profile);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_GOAL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_USER_DATA_GOAL");
					sendPacketResult.ret = mService.get().getUserDataGoal(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_GOAL){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_SET_USER_DATA_GOAL");
					sendPacketResult.ret = mService.get().setUserDataGoal(mDeviceAddress, deviceCustomCommand.mUserData3Goal);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA_SIZE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE");
					sendPacketResult.ret = mService.get().getNorFlashDataSize(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_NOR_FLASH_DATA");
					sendPacketResult.ret = mService.get().getNorFlashData(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE");
					sendPacketResult.ret = mService.get().getSupportedStreamMode(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_CONFIG){
				if(mService.get() != null){
					AppLog.d("BleApiRunanble send_packet x DEVICE_COMMAND_GET_MPU_CONFIG");
					sendPacketResult.ret = mService.get().getMpuConfig(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_RESET_STATIONARY_COUNT){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet  x DEVICE_COMMAND_RESET_STATIONARY_COUNT");
					sendPacketResult.ret = mService.get().resetStationaryCount(mDeviceAddress);
				}
			}else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP");
					sendPacketResult.ret = mService.get().getNorFlashTimestamp(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE");
					sendPacketResult.ret = mService.get().setPostureMountMode(mDeviceAddress, deviceCustomCommand.mValue);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE");
					sendPacketResult.ret = mService.get().getPostureMountMode(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_EXACT_VOLTAGE){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_EXACT_VOLTAGE");
					sendPacketResult.ret = mService.get().getExactVoltage(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_Z_AXIS){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_MPU_Z_AXIS");
					sendPacketResult.ret = mService.get().getMPUZ_Axis(mDeviceAddress);
				}
			}
			else if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_CAN_READ_JEDEC){
				if(mService.get() != null){
					AppLog.d("BleApiRunnable send_packet x DEVICE_COMMAND_GET_CAN_READ_JEDEC");
					sendPacketResult.ret = mService.get().getCanReadJedec(mDeviceAddress);
				}
			}
		}
		return sendPacketResult;
	}
	
	/**
	 * Removes whatever is at index 0 when called; an empty queue is left as is.
	 */
	private void removeFirstItem(){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				customCommandList.remove(0);	
			}
		}
	}
	
	/**
	 * Passes a send outcome for the head command on: many kinds go to
	 * GlanceApp.sDevRecievedListener with the kind, success and ret; log transfers, pairing,
	 * battery and firmware-version kinds go to their static manager callbacks; the rest have no
	 * receiver. It reads the head without taking lockList, so it must run while the caller holds
	 * it and before removeFirstItem. The worker calls it on ret 0 at send time and on failures,
	 * never on GO_TO_ codes or replies.
	 */
	private void onReportSendResult(boolean success, int ret){
		
		if(customCommandList.size() > 0){	
			DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
			AppLog.d("BleApiRunnable onReportSendResult " + deviceCustomCommand.deviceSendCommandState + ", success=" + success + ", ret=" + ret);
			
			// values()[ordinal()] yields the same constant, so this is a plain switch on the kind.
			switch(DeviceSendCommandState.values()[deviceCustomCommand.deviceSendCommandState.ordinal()]){
				case DEVICE_COMMAND_ENABLE_AUTOWALK:
				case DEVICE_COMMAND_DISABLE_AUTOWALK:
				case DEVICE_COMMAND_GET_AUTOWALK:
				case DEVICE_COMMAND_ENABLE_BROWNOUT:
				case DEVICE_COMMAND_DISABLE_BROWNOUT:
				case DEVICE_COMMAND_GET_BROWNOUT:
				case DEVICE_COMMAND_FACTORY_RESET:
				case DEVICE_COMMAND_ENTER_DFU:
				case DEVICE_COMMAND_GET_VOLTAGE_LOG:
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_GET_TX_POWER:
					break;
				case DEVICE_COMMAND_SET_PEDO_POWER_MODE:
					break;
				case DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE:
					break;
				case DEVICE_COMMAND_SET_STREAM_6X_167_8G_POWER_MODE:
					break;
				case DEVICE_COMMAND_SET_STREAM_6X_125_16G_POWER_MODE:
					break;
				case DEVICE_COMMAND_GET_POWER_MODE:
					break;
				case DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL:
					break;
				case DEVICE_COMMAND_LOW_CONNECTION_INTERVAL:
					break;
				case DEVICE_COMMAND_GET_CONNECTION_INTERVAL:
					break;
				case DEVICE_COMMAND_GET_STEP_COUNT:
					break;
				// Firmware-version results go to a separate listener,
				// GlanceApp.sVersionRecievedListener.
				case DEVICE_COMMAND_GET_FIRMWARE_VERSION:	
					if (GlanceApp.sVersionRecievedListener != null)
						GlanceApp.sVersionRecievedListener.onSendResult(success, ret);
					break;
				case DEVICE_COMMAND_GET_SLEEP_LOG_DATA:
					SleepLogDataManager.onGetSleepLogDataReportSendResult(success, ret);
					break;
				case DEVICE_COMMAND_SET_DATETIME:
					break;
				case DEVICE_COMMAND_GET_DATETIME:
					break;
				case DEVICE_COMMAND_ACK_GET_LOG_DATA:
					SportLogDataManager.onAckGetLogDataReportSendResult(success, ret);
					break;
				case DEVICE_COMMAND_GET_LOG_DATA:
					SportLogDataManager.onGetLogDataReportSendResult(success, ret);
					break;
				case DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA:
					SleepLogDataManager.onAckGetSleepLogDataReportSendResult(success, ret);
					break;
				case DEVICE_COMMAND_SHIPMENT_MODE:
				case DEVICE_COMMAND_GET_LP_CALIBRATION_DATA:
				case DEVICE_COMMAND_GET_FIFO_CALIBRATION_DATA:
				case DEVICE_COMMAND_FINISH_CALIBRATION:
				case DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N:
				case DEVICE_COMMAND_GET_PSTOR_DATA:
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO:
					break;
				case DEVICE_COMMAND_GET_RSSI:
					break;	
				case DEVICE_COMMAND_ENABLE_UART:
					PairDeviceManager.onEnableUartData(success, ret);
					break;	
				case DEVICE_COMMAND_DISABLE_UART:
					PairDeviceManager.onDisableUartData(success, ret);
					break;	
				case DEVICE_COMMAND_ENABLE_RSCP:
					PairDeviceManager.onEnableRSCData(success, ret);
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;	
				// Disabling RSC notifies SportLogDataManager and PairDeviceManager before the
				// general listener.
				case DEVICE_COMMAND_DISABLE_RSCP:
					SportLogDataManager.onDisableRSCData(success, ret);
					PairDeviceManager.onDisableRSCData(success, ret);
					
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;	
				case DEVICE_COMMAND_ENABLE_STREAMING:
				case DEVICE_COMMAND_DISABLE_STREAMING:
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;	
				case DEVICE_COMMAND_GET_BATTERY_LEVEL:
					BatteryManager.onRequestBatteryLevel(success, ret);
					break;	
				// Receives 0 on a start, an earlier success or exhausted retries, and
				// STATE_IS_START_SCANNING_FAIL on a failed try.
				case DEVICE_COMMAND_START_SCANNING:	
					PairDeviceManager.onStartScanningCalled(success, ret);
					break;	
				case DEVICE_COMMAND_STOP_SCANNING:
					break;	
				// Reached only when send_packet could not start the connect, so always with
				// success false and ret 1; a started connect leaves through a GO_TO_ code and is
				// not reported here.
				case DEVICE_COMMAND_CONNECT:	
					PairDeviceManager.onConnectCalled(success, ret);
					break;	
				case DEVICE_COMMAND_DISCONNECT:	
					break;	
				case DEVICE_COMMAND_DISCONNECT_AND_EXIT:	
					break;	
				case DEVICE_COMMAND_GET_BLE_ID:	
					break;	
				case DEVICE_COMMAND_SET_DEVICE_NAME:	
					break;	
				case DEVICE_COMMAND_GET_DEVICE_NAME:	
					break;	
				case DEVICE_COMMAND_SET_BOOTUP:	
				case DEVICE_COMMAND_SET_ISCALED:
				case DEVICE_COMMAND_RESET_COLD_BOOT_COUNT:	
				case DEVICE_COMMAND_GET_COLD_BOOT_COUNT:	
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;		
				case DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA:	
					ProRunLogDataManager.onAckGetProRunLogDataReportSendResult(success, ret);
					break;		
				case DEVICE_COMMAND_GET_PRORUN_LOG_DATA:	
					ProRunLogDataManager.onGetProRunLogDataReportSendResult(success, ret);
					break;		
				case DEVICE_COMMAND_GET_DEBUG_LOG_DATA:	
					DebugLogDataManager.onGetDebugLogDataReportSendResult(success, ret);
					break;		
				case DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA:	
					DebugLogDataManager.onClearDebugLogDataReportSendResult(success, ret);
					break;		
				case DEVICE_COMMAND_GET_POSTURE_LOG_DATA:	
					PostureLogDataManager.onGetPostureLogDataReportSendResult(success, ret);
					break;		
				case DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA:	
					PostureLogDataManager.onAckGetPostureLogDataReportSendResult(success, ret);
					break;
				case DEVICE_COMMAND_SET_APP_CONN_FINISH_ON:
					break;
				case DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF:
					break;
				case DEVICE_COMMAND_GET_FIRMWARE_ID:
					break;
				case DEVICE_COMMAND_GET_MPU_MODE:
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_SET_MPU_MODE:
					if(GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_GET_SPI_WHOAMI:
					if (GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_RESET_STATIONARY_COUNT:
					if (GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				case DEVICE_COMMAND_GET_NOR_FLASH_DATA_SIZE:
				case DEVICE_COMMAND_GET_NOR_FLASH_DATA:
				case DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE:
				case DEVICE_COMMAND_GET_MPU_CONFIG:
				case DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP:
				case DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE:
				case DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE:
				case DEVICE_COMMAND_GET_EXACT_VOLTAGE:
				case DEVICE_COMMAND_GET_MPU_Z_AXIS:
				case DEVICE_COMMAND_GET_CAN_READ_JEDEC:
					if (GlanceApp.sDevRecievedListener != null)
						GlanceApp.sDevRecievedListener.onSendResult(deviceCustomCommand.deviceSendCommandState, success, ret);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Called while a log transfer streams in. If the head is GET_LOG_DATA, waitCounter returns to
	 * 0 and the 11 s window restarts; any other head is left alone.
	 */
	public void updateLogDataProgress(int progress){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_LOG_DATA){
					waitCounter = 0;
				}
			}
		}	
	}

	/**
	 * Same window restart as updateLogDataProgress, for a GET_SLEEP_LOG_DATA head.
	 */
	public void updateSleepLogDataProgress(int progress){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SLEEP_LOG_DATA){
					waitCounter = 0;
				}
			}
		}
	}
	
	/**
	 * Same window restart as updateLogDataProgress, for a GET_PRORUN_LOG_DATA head.
	 */
	public void updateProRunLogDataProgress(int progress){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PRORUN_LOG_DATA){
					waitCounter = 0;
				}
			}
		}
	}
	
	/**
	 * Same window restart as updateLogDataProgress, for a GET_POSTURE_LOG_DATA head.
	 */
	public void updatePostureLogDataProgress(int progress){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_LOG_DATA){
					waitCounter = 0;
				}
			}
		}
	}
	
	/**
	 * Same window restart as updateLogDataProgress, for a GET_DEBUG_LOG_DATA head.
	 */
	public void updateDebugLogDataProgress(int progress){
		synchronized (lockList) {
			if(customCommandList.size() > 0){
				DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
				if(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DEBUG_LOG_DATA){
					waitCounter = 0;
				}
			}
		}	
	}
	
	/**
	 * Binds GlanceProtocolService with BIND_AUTO_CREATE; the service reaches this object later
	 * through mServiceConnection.onServiceConnected. run() calls it once, after its start-up
	 * pause.
	 */
	public void serviceInit() {
		AppLog.d("serviceInit()");
		Intent bindIntent = new Intent(mContext, GlanceProtocolService.class);
		mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Runs the full teardown only while BleManager reports the service ready. Otherwise only the
	 * broadcast receiver registered in the constructor and the binding are released.
	 */
	public void serviceDestroy(){
		AppLog.d("BleApiRunnable.serviceDestroy()");
		// The ready branch also detaches the UART listener, disconnects and closes the service,
		// stops it, and resets BleManager's scan and connection flags.
		if(BleManager.isServiceReady() && mContext != null){
		
			try{
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBluetoothServiceBroadcastReceiver);
			}catch(final Exception ignore){
				AppLog.e("Ignore this exception");
				AppLog.e(ignore.toString());
			}
	
			// The UART listener is removed before disconnect and close.
			BleManager.sService.setOnUartReceivedListener(null);
			BleManager.sService.disconnect();
			BleManager.sService.close();
			// If unbindService throws IllegalArgumentException, as Android does for a connection
			// that is not bound, stopSelf in the same try is skipped.
			try{
				mContext.unbindService(mServiceConnection);
				BleManager.sService.stopSelf();
				
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			// The static service and the BleManager flags are cleared even when unbinding failed.
			BleManager.sService = null;
			BleManager.setScanState(false);
			BleManager.setConnected(false);
			BleManager.setConnecting(false);
			AppLog.d("BleApiRunnable end of serviceDestroy()");
		}else{
			AppLog.d("BleApiRunnable.serviceDestroy(), service is not ready");
			if(mContext != null){
				try{
					LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBluetoothServiceBroadcastReceiver);
				}catch(final Exception ignore){
					AppLog.e(ignore.toString());
				}
				try{
					mContext.unbindService(mServiceConnection);
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The four connection actions that the GATT receiver's onReceive reacts to.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133");
		intentFilter.addAction("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE");
		return intentFilter;
	}
	
	/**
	 * Decides whether a response action finishes the head command. It is true when the action is
	 * the head's expected reply, when it is GLANCE_COMMAND_SEND_TIMEOUT, or when a disconnect is
	 * pending; an empty queue or any other action gives false. It reads the list without a lock;
	 * receivedData holds lockList around the call.
	 */
	private boolean matchedCurrentAction(String action){
		boolean result = true;
		if(customCommandList.size() > 0){
			DeviceCustomCommand deviceCustomCommand = customCommandList.get(0);
			
			// One clause per awaited command kind; some kinds share a reply, such as the four
			// power-mode setters or the two SET_APP_CONN_FINISH commands. Example: a
			// GET_STEP_COUNT head with GLANCE_GET_BATTERY_LEVEL_RESPONSE matches no clause, so the
			// result is false unless a disconnect is pending.
			if(((deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_AUTOWALK ||
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_AUTOWALK) && action.equals("com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_AUTOWALK && action.equals("com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE")) ||
				
				((deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENABLE_BROWNOUT ||
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_DISABLE_BROWNOUT) && action.equals("com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BROWNOUT && action.equals("com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_FACTORY_RESET && action.equals("com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE")) || 
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_VOLTAGE_LOG && action.equals("com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_TX_POWER && action.equals("com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE")) ||
				
				((deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_PEDO_POWER_MODE || 
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE || 
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_125_16G_POWER_MODE || 
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_167_8G_POWER_MODE) && action.equals("com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POWER_MODE && action.equals("com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE")) ||
				
				((deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL || 
				deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_LOW_CONNECTION_INTERVAL) && action.equals("com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_CONNECTION_INTERVAL && action.equals("com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_STEP_COUNT && action.equals("com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_VERSION && action.equals("com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SLEEP_LOG_DATA && action.equals("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_DATETIME && action.equals("com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DATETIME && action.equals("com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE"))||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE"))||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SHIPMENT_MODE && action.equals("com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_LP_CALIBRATION_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIFO_CALIBRATION_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_FINISH_CALIBRATION && action.equals("com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N && action.equals("com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PSTOR_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BATTERY_LEVEL && action.equals("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PSTOR_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_BLE_ID && action.equals("com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_DEVICE_NAME && action.equals("com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DEVICE_NAME && action.equals("com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO && action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_BOOTUP && action.equals("com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ENTER_DFU && action.equals("com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_RESET_COLD_BOOT_COUNT && action.equals("com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_COLD_BOOT_COUNT && action.equals("com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_ISCALED && action.equals("com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_REQ_PROTOCOL_VERSION && action.equals("com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_PRORUN_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_DEBUG_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA && action.equals("com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_ON && action.equals("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF && action.equals("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE")) ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_ID && action.equals("com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE")) ||
				
				// a send timeout ends the wait for any pending command
				action.equals("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT") ||
				
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_MODE && action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_MPU_MODE && action.equals("com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SPI_WHOAMI && action.equals("com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_ALARM && action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_ALARM && action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_PROFILE && action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_PROFILE && action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_USER_DATA_GOAL && action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_GOAL && action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA_SIZE && action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA && action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE && action.equals("com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_CONFIG && action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_RESET_STATIONARY_COUNT && action.equals("com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP && action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE && action.equals("com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE && action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_EXACT_VOLTAGE && action.equals("com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_Z_AXIS && action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE")) ||
				(deviceCustomCommand.deviceSendCommandState == DeviceSendCommandState.DEVICE_COMMAND_GET_CAN_READ_JEDEC && action.equals("com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE"))
				){
				AppLog.d("BleApiRunnable matchedCurrentAction Action - " + action + ", deviceSendCommandState:" + deviceCustomCommand.deviceSendCommandState);
			}else if(mIsDisconnecting){
				AppLog.d("BleApiRunnable matchedCurrentAction mIsDisconnecting=" + mIsDisconnecting);
			}else{
				AppLog.d("BleApiRunnable not matchedCurrentAction Action - " + action + ", deviceSendCommandState:" + deviceCustomCommand.deviceSendCommandState);
				AppLog.d("BleApiRunnable not matchedCurrentAction Action - " + action);
				result = false;
			}
		}else{
			AppLog.d("BleApiRunnable not matchedCurrentAction Action - " + action);
			result = false;
		}
		return result;
	}
	
	/**
	 * Counts a failed scan start and reports whether five have already been counted: calls one to
	 * five raise retryStartScanningCount to 5 and return false, and from the sixth call on it
	 * stays at 5 and returns true until init resets it.
	 */
	public boolean isMaxScanningRetry(){
		AppLog.d("isMaxScanningRetry retryStartScanningCount=" + retryStartScanningCount);
		boolean result = false;
		if(retryStartScanningCount >= 5){
			result = true;
		}else{
			retryStartScanningCount++;
		}
		return result;
	}
}
