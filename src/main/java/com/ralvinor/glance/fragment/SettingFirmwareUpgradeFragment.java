/*
 * Runs a firmware upgrade of the connected device as a state machine driven by delayed Handler
 * messages: INIT, an optional WAITING_CONNECT, ENTER_DFU_MODE, WAITING_DFU_CMD_SENT,
 * WAITING_ENTER_DFU_MODE, START_DFU_SERVICE, UPLOADING, then SUCCESS or FAIL. Each state posts the
 * next one after 500 ms. The waiting states poll flags that BLE callbacks set under a shared
 * static lock. Upload progress and errors arrive as local broadcasts and pass through
 * updateProgressBar, which sets the done and success flags that the UPLOADING state reads. onStart
 * chooses the update file and posts INIT, onResume registers listeners and sets BleManager flags,
 * and onStop undoes both and drops any pending state messages.
 */
package com.ralvinor.glance.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.bleframework.GlanceStatus.CalibrationData;
import com.ralvinor.bleframework.GlanceStatus.CalibrationFaceResult;
import com.ralvinor.bleframework.GlanceStatus.DateTime;
import com.ralvinor.bleframework.GlanceStatus.ErrorResponse;
import com.ralvinor.bleframework.GlanceStatus.MpuConfigResult;
import com.ralvinor.bleframework.GlanceStatus.StreamType;
import com.ralvinor.bleframework.GlanceStatus.SupportedStreamModeResult;
import com.ralvinor.bleframework.GlanceStatus.TimeFormat;
import com.ralvinor.bleframework.GlanceStatus.VoltageLogData;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.CustomOnBackPressed;
import com.ralvinor.glance.listener.DevRecievedListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleApiRunnable;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.service.DfuService;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.fwUpgradeHelper;

import java.lang.ref.WeakReference;

/** SettingFirmwareUpgradeFragment */
public class SettingFirmwareUpgradeFragment extends MasterFragment implements DevRecievedListener,
		UpdateConnectionStatusListener, CustomOnBackPressed {

	// timeout related
	private final static int FIRMWARE_UPGRADE_STATEMACHINE_TIMEOUT = 1000 * 60;
	/**
	 * Poll limit for the waiting states, counted in state-machine ticks rather than milliseconds:
	 * 60000 / 500 = 120 ticks, and at one tick per 500 ms delay that is about 60 seconds.
	 */
	private final static int FIRMWARE_UPGRADE_TIMEOUT = FIRMWARE_UPGRADE_STATEMACHINE_TIMEOUT / 500;
	/**
	 * Poll limit for the UPLOADING state: 1000 * 60 * 20 / 500 = 2400 ticks of 500 ms, about 20
	 * minutes. Each progress broadcast resets the counter, so this limit is the time allowed
	 * without any progress.
	 */
	private final static int FIRMWARE_UPGRADE_UPLOADING_TIMEOUT = 1000 * 60 * 20 / 500;
	/**
	 * Delay in milliseconds between one state and the next, and between two polls of the same
	 * state. The two timeouts above are divided by this tick.
	 */
	private final static int SWITCH_MODE_STATEMACHINE_DELAY = 500;
	private final static int START_DFU_DELAY = 2000;

	// state machine related
	private final static int MSG_STATE_FIRMWARE_UPGRADE_INIT = 1000;
	/**
	 * Message what codes, one per state. MyHandler.handleMessage switches on them, and each state
	 * schedules its successor by posting the matching code.
	 */
	private final static int MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT = 1001;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_ENTER_DFU_MODE = 1002;
	private final static int MSG_STATE_FIRMWARE_WAITING_DFU_CMD_SENT = 1003;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_WAITING_ENTER_DFU_MODE = 1004;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_START_DFU_SERVICE = 1005;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_UPLOADING = 1006;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_SUCCESS = 1007;
	private final static int MSG_STATE_FIRMWARE_UPGRADE_FAIL = 1008;

	/**
	 * Static, so every instance shares it. It guards the flags that BLE callbacks write (DFU
	 * command result, found DFU device, connection change) against the handler states that read
	 * them.
	 */
	private static Object mLock = new Object(); // lock object

	private View mRootView = null;
	private View mDevFimrwareUpgradeView = null;
	/**
	 * Tick counter for whichever state is currently polling. Each transition resets it, and so
	 * does every upload progress broadcast.
	 */
	private int mStateLoopCount = 0;
	private TextView mTvUploadStatus = null;
	private TextView mTvDevieName = null;
	private TextView mTvDevieAddress = null;
	private ProgressBar mProgressBar;
	/**
	 * Filled by onFoundDfuDevice, and only for an advertiser whose address equals
	 * mTargetDeviceAddress. INIT clears both fields to "" so that WAITING_ENTER_DFU_MODE cannot
	 * match a result from an earlier run.
	 */
	private String mDfuDeviceName = "";
	private String mDfuDeviceAddress = "";
	/**
	 * Address of the device that was connected when INIT ran. It is the only address accepted as
	 * the DFU target.
	 */
	private String mTargetDeviceAddress = "";
	/**
	 * Path from fwUpgradeHelper.getUpdateFile, set in onStart. A null or empty value means no
	 * update file, and the upgrade is not started.
	 */
	private String mDfuZipFile = "";
	/**
	 * Set by onExecuteDFUModeReceived only on ERROR_NONE. ENTER_DFU_MODE clears it before sending,
	 * and WAITING_DFU_CMD_SENT clears it again once consumed.
	 */
	private boolean mIsSuccessSendDfuCmd = false;
	/**
	 * Written by updateProgressBar: done and success on -6, done and not success on -7 or any
	 * error broadcast. UPLOADING polls mIsDfuDone to leave its loop.
	 */
	private boolean mIsDfuDone = false;
	private boolean mIsDfuSuccess = false;
	/**
	 * True from INIT until SUCCESS, FAIL or onStop. onBackPressed reads it.
	 */
	private boolean mIsFirmwareUpgrading = false;
	/**
	 * Set by INIT when the link is down. onConnectionStatusUpdated clears it and advances to
	 * ENTER_DFU_MODE as soon as BleManager reports a connection.
	 */
	private boolean mIsWaitForDoeConnectToStartDFU = false;
	/**
	 * Last result of the DFU-mode command. ENTER_DFU_MODE resets it to ERROR_UNKNOWN so that
	 * WAITING_DFU_CMD_SENT only reacts to a reply to the current command.
	 */
	private ErrorResponse mDfuCmdErrorCode;

	/**
	 * onStatusChange receives the negative DFU state codes handled in updateProgressBar, plus -7
	 * after an error broadcast. onUploadProgressChange receives every other progress value.
	 */
	public interface onFirmwareUpgradeListener {
		public void onStatusChange(int statusCode);
		public void onClickBack();
		public void onUploadProgressChange(int progress);
	}
	private onFirmwareUpgradeListener onFirmwareUpgradeListener = null;

	/**
	 * Optional. Every call site checks for null, so passing null just stops the notifications.
	 */
	public void setOnFirmwareUpgradeListener(onFirmwareUpgradeListener listener) {
		onFirmwareUpgradeListener = listener;
	}

	/**
	 * New instance
	 * 
	 * @return A new instance of fragment SettingFirmwareUpgradeFragment.
	 */
	public static SettingFirmwareUpgradeFragment newInstance() {
		// Takes no arguments. The firmware file and target device are worked out later from
		// GlanceApp and BleManager in onStart and INIT.
		SettingFirmwareUpgradeFragment fragment = new SettingFirmwareUpgradeFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout, but keeps only the inner root view in mRootView. That view is the
		// one whose keep-screen-on flag onResume and onStop toggle.
		View rootView = inflater.inflate(
				R.layout.fragment_setting_firmware_upgrade, container, false);
		mRootView = rootView
				.findViewById(R.id.fragment_setting_firmware_upgrade_root);
		initFirmwareUpgradeView(mRootView);
		updateBleApiRunnable();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setup only switches the home activity to the light theme.
		setup();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppLog.d("SettingFirmwareUpgradeFragment onStart() mDfuZipFile="+ GlanceApp.deviceFirmwareID);
		// When not connected, mDfuZipFile keeps its earlier value. On a first start that value is
		// "", so the file-not-found message below is shown instead of the no-connected-device
		// message.
		if(BleManager.getConnected()){
			if(GlanceApp.deviceFirmwareID != null){
				mDfuZipFile = fwUpgradeHelper.getUpdateFile(getHomeActivity(), GlanceApp.deviceFirmwareID);
			}else{
				mDfuZipFile = null;
			}
		}
		
		
		// Three outcomes: no file shows file-not-found, a connected device gets INIT posted after
		// 1 s, and otherwise no-connected-device is shown. Both error paths reset the progress
		// bar.
		if ((mDfuZipFile == null) || (mDfuZipFile.length() <= 0)) {
			setTextViewValue(mTvUploadStatus,
					R.string.dev_upgrade_upload_status,
					getResources().getString(
							R.string.dev_upgrade_error_file_not_found));
			enableBackButton(true);
		} else if (BleManager.getConnected()) {

			// Removing any queued INIT first means a repeated onStart within that one second still
			// starts the state machine only once.
			mHandler.removeMessages(MSG_STATE_FIRMWARE_UPGRADE_INIT);
			mHandler.sendEmptyMessageDelayed(MSG_STATE_FIRMWARE_UPGRADE_INIT,
					1000);
		} else {
			setTextViewValue(mTvUploadStatus,
					R.string.dev_upgrade_upload_status,
					getResources().getString(
							R.string.dev_upgrade_error_no_connected_device));
			enableBackButton(true);
		}
	}

	private void setup() {
		getHomeActivity().resetToLightTheme();
	}

	/**
	 * The DevRecievedListener callbacks that this screen does not use are left empty. Only
	 * onExecuteDFUModeReceived and onFoundDfuDevice feed the state machine.
	 */
	@Override
	public void onSetAutoWalkReceived(ErrorResponse result) {
	}

	@Override
	public void onGetAutoWalkReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onSetBrownOutReceived(ErrorResponse result) {
	}

	@Override
	public void onGetBrownOutReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onFactoryResetReceived(ErrorResponse result) {
	}

	@Override
	public void onGetVoltageLogReceived(ErrorResponse result,
			VoltageLogData voltagelogData) {
	}

	@Override
	public void onRssiReceived(int rssi) {
	}

	@Override
	public void onSetPowerModeReceived(ErrorResponse result) {
	}

	@Override
	public void onGetPowerModeReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onGetTxPowerReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onSetConnectionIntervalReceived(ErrorResponse result, int value) {
		
	}

	@Override
	public void onGetConnectionIntervalReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onGetStepCountReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onSetTimeFormatReceived(ErrorResponse result) {
	}

	@Override
	public void onGetTimeFormatReceived(ErrorResponse result,
			TimeFormat timeFormat) {
	}

	@Override
	public void onSetBrightnessReceived(ErrorResponse result) {
	}

	@Override
	public void onGetBrightnessReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onGetFinishCalibrationReceived(ErrorResponse result,
			int calibrationResult) {
	}

	@Override
	public void onGetCalibrateFaceNReceived(ErrorResponse result,
			CalibrationFaceResult calibrationFaceResult) {
	}

	@Override
	public void onGetLPCalibrationDataReceived(ErrorResponse result,
			CalibrationData LPCalibrationData) {
		
	}
	@Override
	public void onGetFIFOCalibrationDataReceived(ErrorResponse result,
			CalibrationData LPCalibrationData) {
		
	}

	@Override
	public void onGetPstorDataReceived(ErrorResponse result, int[] pstorData) {
	}

	@Override
	public void onSetBootupModeReceived(ErrorResponse result) {
	}

	@Override
	public void onExecuteDFUModeReceived(GlanceStatus.ErrorResponse result) {
		// Runs under mLock so that WAITING_DFU_CMD_SENT sees the flag and the error code together.
		// The flag is only ever raised here, while the error code is stored for any result, which
		// lets the state detect ERROR_LOW_BATTERY.
		synchronized (mLock) {
			AppLog.d("SettingFirmwareUpgradeFragment onExecuteDFUModeReceived result:"+(result == ErrorResponse.ERROR_NONE));
			if(result == ErrorResponse.ERROR_NONE){
				mIsSuccessSendDfuCmd = true;
			}
			mDfuCmdErrorCode = result;
		}
	}

	@Override
	public void onExecuteShipmentModeReceived(GlanceStatus.ErrorResponse result) {
	}
	
	@Override
	public void onFoundDfuDevice(String dfuDeviceName, String dfuDeviceAddress) {
		synchronized (mLock) {
			AppLog.d("SettingFirmwareUpgradeFragment onFoundDfuDevice deviceName=" + dfuDeviceName + 
					", deviceAddress=" + dfuDeviceAddress);
			
			// Advertisers at any other address are logged and ignored. On a match the name and
			// address are stored and scanning is stopped; WAITING_ENTER_DFU_MODE notices the match
			// on its next poll.
			if( dfuDeviceAddress.equals(mTargetDeviceAddress) ){
				mDfuDeviceName = dfuDeviceName;
				mDfuDeviceAddress = dfuDeviceAddress;
				PairDeviceManager.stopScanning(null);
			}
		}
	}

	@Override
	public void onUartDataReceived(Object value, StreamType streamType) {
	}

	@Override
	public void onGetColdBootCountReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onResetColdBootCountReceived(ErrorResponse result) {
	}

	@Override
	public void onSetIsCaledReceived(ErrorResponse result) {
	}

	@Override
	public void onSetMPUModeReceived(ErrorResponse result) {
	}

	@Override
	public void onGetMPUModeReceived(ErrorResponse result, int calibrationResult) {
	}

	@Override
	public void onGetSPIWhoamiReceived(ErrorResponse result, int value) {
	}

	@Override
	public void onGetSupportedStreamModeReceived(ErrorResponse result,
			SupportedStreamModeResult calibrationResult) {
	}

	@Override
	public void onGetMpuConfigReceived(ErrorResponse result,
			MpuConfigResult mpuConfigResult) {
	}

	@Override
	public void onGetFirmwareIDReceived() {
	}

	@Override
	public void onGetNorFlashDataSizeReceived(ErrorResponse result, int dataSize) {
	}

	@Override
	public void onGetNorFlashDataReceived(ErrorResponse result) {
	}

	@Override
	public void onResetStationaryCountReceived(ErrorResponse result) {
	}

	@Override
	public void onGetNorFlashTimestampReceived(ErrorResponse success,
			DateTime datetime) {
	}

	@Override
	public void onSetPostureMountMode(ErrorResponse success) {
	}

	@Override
	public void onGetPostureMountMode(ErrorResponse success, int mode) {
	}

	@Override
	public void onGetExactVoltage(ErrorResponse success, int voltageStatus) {
	}

	@Override
	public void onGetMPUZAxis(ErrorResponse success, int MPUZAxis) {
	}

	@Override
	public void onGetCanReadJedec(ErrorResponse success, int canReadJedec) {
	}

	@Override
	public void onBackPressed() {
		// While an upgrade is running this only logs the skipped key, and at other times it does
		// nothing.
		if (mIsFirmwareUpgrading) {
			AppLog.d("SettingFirmwareUpgradeFragment  skip back key due to Firmware Upgrading");
		}
	}

	/**
	 * 
	 * onConnectionStatusUpdated
	 * 
	 */
	@Override
	public void onConnectionStatusUpdated() {
		// Runs under mLock. The only reaction is when INIT is waiting for a link: once connected,
		// the WAITING_CONNECT poll is cancelled and ENTER_DFU_MODE follows after 500 ms. Other
		// connection changes, such as the disconnect issued in WAITING_DFU_CMD_SENT, do not move
		// the state machine.
		synchronized (mLock) {
			updateBleApiRunnable();
			AppLog.d("SettingFirmwareUpgradeFragment onConnectionStatusUpdated mIsWaitForDoeConnectToStartDFU="
					+ mIsWaitForDoeConnectToStartDFU);
			if (mIsWaitForDoeConnectToStartDFU) {
				if (BleManager.getConnected()) {
					mIsWaitForDoeConnectToStartDFU = false;
					mStateLoopCount = 0;
					mHandler.removeMessages(MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT);
					mHandler.sendEmptyMessageDelayed(
							MSG_STATE_FIRMWARE_UPGRADE_ENTER_DFU_MODE, SWITCH_MODE_STATEMACHINE_DELAY);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mRootView != null) {
			// Keeps the screen awake while the upgrade screen is visible. onStop turns it off
			// again.
			mRootView.setKeepScreenOn(true);
		}

		// Skip-RSCP and stop-sync stay set for the whole upgrade. SUCCESS, FAIL and onStop clear
		// them.
		BleManager.setSkipRSCP(true);
		AppLog.d("SettingFirmwareUpgradeFragment onResume");
		
		// Makes this fragment the global device-response listener, a connection-status listener
		// and the back-press handler. onStop removes each one, and clears the two single slots
		// only if they still point here.
		GlanceApp.sDevRecievedListener = this;
		GlanceApp.insertConnectionStatusListener(this);
		GlanceApp.sCustomOnBackPressedListener = this;
		if (BleManager.isServiceReady() && BleManager.getConnected()) {
			// If RSCP data is being fetched, stop it and clear the getting state so that
			// notifications do not compete with the upgrade traffic.
			if (BleManager.getGettingRSCPState()) {
				BleManager.setGettingRSCPState(false);
				AppLog.d("SettingFirmwareUpgradeFragment start GettingRSCData(false):, mdeviceAddress: " + AppPref.getLastMac());
				BleManager.enableRSCData(false);
			}
		}
		if (getActivity() != null) {
			AppLog.d("SettingFirmwareUpgradeFragment mDfuUpdateReceiver mDfuUpdateReceiver");
			// Subscribes to the three DFU broadcasts in makeDfuUpdateIntentFilter. Each
			// registration here is paired with the unregister call in onStop.
			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(mDfuUpdateReceiver,
							makeDfuUpdateIntentFilter());
		}

		BleManager.setStopSyncByDev(true);
		AppLog.d("SettingFirmwareUpgradeFragment onResume sIsStopSyncDataByDev="
				+ BleManager.getStopSyncByDev());

	}

	/**
	 * onStop
	 * 
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (mRootView != null) {
			mRootView.setKeepScreenOn(false);
		}

		AppLog.d("SettingFirmwareUpgradeFragment onStop");
		// Cleared only if still pointing to this fragment, so a listener that another screen
		// registered meanwhile is kept.
		if (GlanceApp.sDevRecievedListener == this) {
			GlanceApp.sDevRecievedListener = null;
		}
		GlanceApp.removeConnectionStatusListener(this);
		if (GlanceApp.sCustomOnBackPressedListener == this) {
			GlanceApp.sCustomOnBackPressedListener = null;
		}
		BleManager.setStopSyncByDev(false);
		AppLog.d("SettingFirmwareUpgradeFragment sIsStopSyncDataByDev="
				+ BleManager.getStopSyncByDev());

		// Drops every pending state message, so the state machine halts here and SUCCESS or FAIL
		// will not run; their cleanup is done here. Only a later onStart posts INIT again.
		mHandler.removeCallbacksAndMessages(null);
		BleManager.setSkipRSCP(false);
		mIsFirmwareUpgrading = false;
		BleManager.setFirmwareUpgradeState(false);
		// Any exception from unregistering is logged and swallowed, so onStop always completes.
		try {
			if (getActivity() != null) {
				AppLog.d("SettingFirmwareUpgradeFragment unregisterReceiver mDfuUpdateReceiver");
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(mDfuUpdateReceiver);
			}
		} catch (Exception ex) {
			AppLog.e(ex.toString());
		}
	}

	/**
	 * Only logs when a connection is present, and changes no state.
	 */
	private void updateBleApiRunnable() {
		if (BleManager.getConnected()) {
			AppLog.d("SettingFirmwareUpgradeFragment updateBleApiRunnable connected");
		}
	}

	/**
	 * onSendResult
	 * 
	 */
	@Override
	public void onSendResult(final BleApiRunnable.DeviceSendCommandState cmd,
			final boolean isSendSuccess, final int result) {
		// Hops to the UI thread, but the switch has only a default branch, so no command result
		// triggers any action. With no activity attached, nothing is posted.
		AppLog.d("SettingFirmwareUpgradeFragment onSendResult cmd=" + cmd
				+ ", success=" + isSendSuccess + ", ret=" + result);

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// values()[cmd.ordinal()] yields cmd itself.
					switch (BleApiRunnable.DeviceSendCommandState.values()[cmd
							.ordinal()]) {
					default:
						break;
					}
				}
			});
		}
	}

	private void initFirmwareUpgradeView(View view) {
		// The views are looked up by id inside the inner root view. Every later use goes through
		// null checks in setTextViewValue or on mProgressBar.
		mTvUploadStatus = (TextView) view
				.findViewById(R.id.textViewSettingFirmwareUpgradeUploadStatus);
		mTvDevieName = (TextView) view
				.findViewById(R.id.textViewSettingFirmwareUpgradeDeviceName);
		mTvDevieAddress = (TextView) view
				.findViewById(R.id.textViewSettingFirmwareUpgradeDeviceAddress);

		mProgressBar = (ProgressBar) view
				.findViewById(R.id.uploadProgressBarSettingFirmwareUpgrade);
	}

	private void enableBackButton(boolean isEnable) {
		// Resets the progress bar to determinate at zero. It is called when the upgrade cannot
		// start, after a finish or an abort, in FAIL, and after each DFU error broadcast.
		if (mProgressBar != null) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(0);
		}

	}

	/**
	 * Error broadcasts arrive with error true and progress carrying the error code; progress
	 * broadcasts arrive with error false. part and total are only logged.
	 */
	public void updateProgressBar(int progress, int errorType, int part,
			int total, boolean error) {
		AppLog.d("SettingFirmwareUpgradeFragment updateProgressBar progress:"
				+ progress + ", part:" + part + ", total:" + total
				+ ", error:" + error);
		if (error) {
			// Marks the upload as done and failed, so that the UPLOADING poll stops waiting on its
			// next tick.
			mIsDfuDone = true;
			mIsDfuSuccess = false;
			if (mProgressBar != null) {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(progress);
			}
			// error types: 0 other, 1 communication state, 2 communication, 3 remote DFU
			if (errorType == 1) {
				// Error types 1 and 2 decode the same number through different tables. For
				// example, code 8 with type 1 gives "GATT CONN TIMEOUT", while code 8 with type 2
				// gives "GATT INSUF AUTHORIZATION".
				String errorMsg = parseConnectionError(progress);
				AppLog.e("ERROR_TYPE_COMMUNICATION_STATE errorMsg=" + errorMsg);
			} else if (errorType == 2) {
				String errorMsg = parse(progress);
				AppLog.e("ERROR_TYPE_COMMUNICATION errorMsg=" + errorMsg);
			} else if (errorType == 0) {
				// Codes 4097 to 4111 are logged by name here. Any other type-0 code falls through
				// to parse, so 4096 is logged as "ERROR_TYPE_OTHER errorMsg=DFU DEVICE
				// DISCONNECTED".
				if (progress == 4097) {
					AppLog.e("ERROR_FILE_NOT_FOUND");
				} else if (progress == 4098) {
					AppLog.e("ERROR_FILE_ERROR");
				} else if (progress == 4099) {
					AppLog.e("ERROR_FILE_INVALID");
				} else if (progress == 4100) {
					AppLog.e("ERROR_FILE_IO_EXCEPTION");
				} else if (progress == 4101) {
					AppLog.e("ERROR_SERVICE_DISCOVERY_NOT_STARTED");
				} else if (progress == 4103) {
					AppLog.e("ERROR_CHARACTERISTICS_NOT_FOUND");
				} else if (progress == 4102) {
					AppLog.e("ERROR_SERVICE_NOT_FOUND");
				} else if (progress == 4104) {
					AppLog.e("ERROR_INVALID_RESPONSE");
				} else if (progress == 4105) {
					AppLog.e("ERROR_FILE_TYPE_UNSUPPORTED");
				} else if (progress == 4106) {
					AppLog.e("ERROR_BLUETOOTH_DISABLED");
				} else if (progress == 4107) {
					AppLog.e("ERROR_INIT_PACKET_REQUIRED");
				} else if (progress == 4108) {
					AppLog.e("ERROR_FILE_SIZE_INVALID");
				} else if (progress == 4109) {
					AppLog.e("ERROR_REFRESH_NOT_READY");
				} else if (progress == 4111) {
					AppLog.e("ERROR_REFRESH_EXCEPTION");
				} else if (progress == 4110) {
					AppLog.e("ERROR_NOT_YET_BOND");
				} else {
					String errorMsg = parse(progress);
					AppLog.e("ERROR_TYPE_OTHER errorMsg=" + errorMsg);
				}
			} else if (errorType == 3) {
				String errorMsg = parse(progress);
				AppLog.e("ERROR_TYPE_DFU_REMOTE errorMsg=" + errorMsg);
			} else {
				AppLog.e("OTHER ERROR");
			}
			// Whatever the error type, the user sees the general error string and the listener
			// gets -7, the same code as an aborted upgrade.
			setTextViewValue(mTvUploadStatus,
					R.string.dev_upgrade_upload_status,
					getResources().getString(R.string.dev_upgrade_error_general));
			updateStatus(-7);
		} else {
			// negative values are DFU states, others are upload progress
			switch (progress) {
			// Completed: both done flags are raised, so the UPLOADING state posts the next state
			// on its next tick, and the bar is then reset by enableBackButton.
			case -6:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(false);
				}
				mIsDfuDone = true;
				mIsDfuSuccess = true;

				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status,
						getResources().getString(
								R.string.dev_upgrade_status_finished));

				enableBackButton(true);
				break;
			// Codes -5, -4, -2, -1 and -3 all take the same form: forward the code, spin the bar
			// indeterminately and show the matching status text. None of them touches the done
			// flags, so UPLOADING keeps polling.
			case -5:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(true);
				}
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status, getResources()
								.getString(R.string.dfu_status_disconnecting));
				break;
			case -4:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(true);
				}
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status,
						getResources().getString(
								R.string.dfu_status_validating));
				break;
			case -2:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(true);
				}
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status,
						getResources()
								.getString(R.string.dev_upgrade_status_uploading)
								+ "...");
				break;
			case -1:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(true);
				}
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status,
						getResources().getString(R.string.dfu_status_connecting));
				break;
			case -3:
				updateStatus(progress);
				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(true);
				}
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status, getResources()
								.getString(R.string.dfu_status_switching_to_dfu));
				break;
			// Aborted: marked done and not successful, which also ends the UPLOADING poll.
			case -7:
				updateStatus(progress);
				setTextViewValue(mTvUploadStatus,
						R.string.dev_upgrade_upload_status,
						getResources().getString(
								R.string.dfu_status_aborted));
				mIsDfuDone = true;
				mIsDfuSuccess = false;
				enableBackButton(true);
				break;
			default:

				// Any value not matched above, normally a percentage, goes to the listener and the
				// bar. For example, progress 42 sets the bar to 42 and reports 42.
				if (onFirmwareUpgradeListener != null) {
					onFirmwareUpgradeListener.onUploadProgressChange(progress);
				}

				if (mProgressBar != null) {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setProgress(progress);
				}
				break;
			}
		}
	}

	/**
	 * Maps a connection status code to a label for the log only. Codes not listed give "UNKNOWN
	 * (n)", so 300 yields "UNKNOWN (300)".
	 */
	private static String parseConnectionError(final int error) {
		String str;
		switch (error) {
		case 0:
			str = "SUCCESS";
			break;

		case 1:
			str = "GATT CONN L2C FAILURE";
			break;

		case 34:
			str = "GATT CONN LMP TIMEOUT";
			break;

		case 62:
			str = "GATT CONN FAIL ESTABLISH";
			break;

		case 19:
			str = "GATT CONN TERMINATE PEER USER";
			break;

		case 22:
			str = "GATT CONN TERMINATE LOCAL HOST";
			break;

		case 8:
			str = "GATT CONN TIMEOUT";
			break;

		case 256:
			str = "GATT CONN CANCEL ";
			break;

		case 133:
			str = "GATT ERROR";
			break;

		default:
			str = "UNKNOWN (" + error + ")";
		}

		return str;
	}

	/**
	 * Maps GATT and DFU error codes to log labels. Codes not listed, such as 4104, get "UNKNOWN
	 * (n)" unless the remote-DFU check in the default branch matches.
	 */
	private static String parse(final int error) {
		String str;

		switch (error) {
		case 1: {
			str = "GATT INVALID HANDLE";
			break;
		}
		case 2: {
			str = "GATT READ NOT PERMIT";
			break;
		}
		case 3: {
			str = "GATT WRITE NOT PERMIT";
			break;
		}
		case 4: {
			str = "GATT INVALID PDU";
			break;
		}
		case 5: {
			str = "GATT INSUF AUTHENTICATION";
			break;
		}
		case 6: {
			str = "GATT REQ NOT SUPPORTED";
			break;
		}
		case 7: {
			str = "GATT INVALID OFFSET";
			break;
		}
		case 8: {
			str = "GATT INSUF AUTHORIZATION";
			break;
		}
		case 9: {
			str = "GATT PREPARE Q FULL";
			break;
		}
		case 10: {
			str = "GATT NOT FOUND";
			break;
		}
		case 11: {
			str = "GATT NOT LONG";
			break;
		}
		case 12: {
			str = "GATT INSUF KEY SIZE";
			break;
		}
		case 13: {
			str = "GATT INVALID ATTR LEN";
			break;
		}
		case 14: {
			str = "GATT ERR UNLIKELY";
			break;
		}
		case 15: {
			str = "GATT INSUF ENCRYPTION";
			break;
		}
		case 16: {
			str = "GATT UNSUPPORT GRP TYPE";
			break;
		}
		case 17: {
			str = "GATT INSUF RESOURCE";
			break;
		}
		case 128: {
			str = "GATT NO RESOURCES";
			break;
		}
		case 129: {
			str = "GATT INTERNAL ERROR";
			break;
		}
		case 130: {
			str = "GATT WRONG STATE";
			break;
		}
		case 131: {
			str = "GATT DB FULL";
			break;
		}
		case 132: {
			str = "GATT BUSY";
			break;
		}
		case 133: {
			str = "GATT ERROR";
			break;
		}
		case 134: {
			str = "GATT CMD STARTED";
			break;
		}
		case 135: {
			str = "GATT ILLEGAL PARAMETER";
			break;
		}
		case 136: {
			str = "GATT PENDING";
			break;
		}
		case 137: {
			str = "GATT AUTH FAIL";
			break;
		}
		case 138: {
			str = "GATT MORE";
			break;
		}
		case 139: {
			str = "GATT INVALID CFG";
			break;
		}
		case 140: {
			str = "GATT SERVICE STARTED";
			break;
		}
		case 141: {
			str = "GATT ENCRYPTED NO MITM";
			break;
		}
		case 142: {
			str = "GATT NOT ENCRYPTED";
			break;
		}
		case 143: {
			str = "GATT CONGESTED";
			break;
		}
		case 253: {
			str = "GATT CCCD CFG ERROR";
			break;
		}
		case 254: {
			str = "GATT PROCEDURE IN PROGRESS";
			break;
		}
		case 255: {
			str = "GATT VALUE OUT OF RANGE";
			break;
		}
		case 257: {
			str = "TOO MANY OPEN CONNECTIONS";
			break;
		}
		case 4096: {
			str = "DFU DEVICE DISCONNECTED";
			break;
		}
		case 4097: {
			str = "DFU FILE NOT FOUND";
			break;
		}
		case 4098: {
			str = "DFU FILE ERROR";
			break;
		}
		case 4099: {
			str = "DFU NOT A VALID HEX FILE";
			break;
		}
		case 4100: {
			str = "DFU IO EXCEPTION";
			break;
		}
		case 4101: {
			str = "DFU SERVICE DISCOVERY NOT STARTED";
			break;
		}
		case 4102: {
			str = "DFU SERVICE NOT FOUND";
			break;
		}
		case 4103: {
			str = "DFU CHARACTERISTICS NOT FOUND";
			break;
		}
		case 4105: {
			str = "DFU FILE TYPE NOT SUPPORTED";
			break;
		}
		case 4106: {
			str = "BLUETOOTH ADAPTER DISABLED";
			break;
		}
		case 4107: {
			str = "INIT PACKET REQUIRED";
			break;
		}
		case 4108: {
			str = "DFU FILE NOT WORD ALIGNED";
			break;
		}
		default:
			str = "UNKNOWN (" + error + ")";
			// remote DFU errors carry the 0x2000 flag
			if ((error & 0x2000) > 0) {
				// The flag is masked off and the rest picked from the remote table. For example,
				// 8197 = 0x2000 | 5 gives "REMOTE DFU INVALID CRC ERROR", while 8193 reduces to 1,
				// which is not listed, and stays "UNKNOWN (8193)".
				switch (error & ~0x2000) {
				case 2:
					str = "REMOTE DFU INVALID STATE";
					break;
				case 3:
					str = "REMOTE DFU NOT SUPPORTED";
					break;
				case 4:
					str = "REMOTE DFU DATA SIZE EXCEEDS LIMIT";
					break;
				case 5:
					str = "REMOTE DFU INVALID CRC ERROR";
					break;
				case 6:
					str = "REMOTE DFU OPERATION FAILED";
					break;
				default:
					break;
				}
			}
			break;
		}

		return str;
	}

	private void updateStatus(int status) {
		// Forwards the status code to the listener, if one is set. Used for both the negative
		// state codes and the -7 error report.
		if (onFirmwareUpgradeListener != null) {
			onFirmwareUpgradeListener.onStatusChange(status);
		}	
	}

	/**
	 * 
	 * setTextViewValue(TextView tv, int string_id, String value)
	 * 
	 * @param tv
	 *            - TextView object for displaying string value.
	 * @param string_id
	 *            - Resource ID of the label string.
	 * @param value
	 *            - Text appended after the label.
	 * 
	 */
	private void setTextViewValue(TextView tv, int string_id, String value) {
		// Builds "label value" with a single space between. With an empty value, as INIT passes
		// for name and address, the text is the label plus a trailing space.
		String text = getResources().getString(string_id);
		text += " " + value;
		if (tv != null) {
			tv.setText(text);
		}
	}

	/**
	 * A static nested class that holds the fragment through a WeakReference, so that delayed state
	 * messages do not keep a discarded fragment alive. Once the fragment has been collected,
	 * arriving messages are ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<SettingFirmwareUpgradeFragment> mSettingFirmwareUpgradeFragment;

		/** contructor */
		public MyHandler(SettingFirmwareUpgradeFragment infoFragment) {
			mSettingFirmwareUpgradeFragment = new WeakReference<SettingFirmwareUpgradeFragment>(
					infoFragment);
		}

		/** handleMessage */
		@Override
		public void handleMessage(Message msg) {
			SettingFirmwareUpgradeFragment infoFragment = mSettingFirmwareUpgradeFragment
					.get();
			if (infoFragment != null) {
				// Every state runs under the same lock as the BLE callbacks, so a state never
				// reads half of an update that a callback is writing.
				synchronized (mLock) {
				switch (msg.what) {
				case MSG_STATE_FIRMWARE_UPGRADE_INIT:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_INIT BleManager.sIsConnected="
							+ BleManager.getConnected());
					
					// Set here and cleared by the SUCCESS and FAIL states and onStop. onBackPressed
					// reads it.
					infoFragment.mIsFirmwareUpgrading = true;
					
					infoFragment.mStateLoopCount = 0;
					infoFragment.mIsDfuDone = false;
					infoFragment.mIsDfuSuccess = false;
					infoFragment.mDfuDeviceName = "";
					infoFragment.mDfuDeviceAddress = "";

					// Captures the connected device's address as the target. onFoundDfuDevice and
					// WAITING_ENTER_DFU_MODE accept only this address.
					infoFragment.mTargetDeviceAddress = BleManager.sConnectedDeviceAddress;
					
					infoFragment.setTextViewValue(infoFragment.mTvDevieName,
							R.string.dev_upgrade_device_name, "");
					infoFragment.setTextViewValue(
							infoFragment.mTvDevieAddress,
							R.string.dev_upgrade_device_address, "");
					infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
							R.string.dev_upgrade_upload_status, infoFragment
									.getResources().getString(
											R.string.dev_upgrade_status_preparing));

					// INIT runs 1 s after onStart checked the link, so the connection may have
					// dropped meanwhile. In that case the machine polls WAITING_CONNECT until
					// onConnectionStatusUpdated advances it.
					if ( !BleManager.getConnected() ) {
						infoFragment.mIsWaitForDoeConnectToStartDFU = true;
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT,
								SWITCH_MODE_STATEMACHINE_DELAY);
					} else {
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_ENTER_DFU_MODE,
								SWITCH_MODE_STATEMACHINE_DELAY);
					}
					break;
				case MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT");
					// Polls up to 120 ticks, about 60 s. Reaching the limit shows the timeout text
					// and posts FAIL.
					infoFragment.mStateLoopCount++;
					if (infoFragment.mStateLoopCount < FIRMWARE_UPGRADE_TIMEOUT) {
						
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_WAITING_CONNECT,
								SWITCH_MODE_STATEMACHINE_DELAY);
					} else {
						infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
								R.string.dev_upgrade_upload_status, infoFragment
										.getResources().getString(
												R.string.dev_upgrade_status_timeout));
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_FAIL,
								SWITCH_MODE_STATEMACHINE_DELAY);
					}
					break;
				case MSG_STATE_FIRMWARE_UPGRADE_ENTER_DFU_MODE:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_ENTER_DFU_MODE");
					
					// Both results are cleared before the command is sent, so a reply from an
					// earlier attempt cannot be taken for this one.
					infoFragment.mIsSuccessSendDfuCmd = false;
					infoFragment.mDfuCmdErrorCode = ErrorResponse.ERROR_UNKNOWN;
					// The reply arrives asynchronously through onExecuteDFUModeReceived, which the
					// next state polls.
					BleManager.executeDFUMode();
					infoFragment.mStateLoopCount = 0;
					infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
							R.string.dev_upgrade_upload_status, infoFragment
									.getResources().getString(
											R.string.dev_upgrade_status_entering_dfu_mode));
					infoFragment.mHandler.sendEmptyMessageDelayed(
							MSG_STATE_FIRMWARE_WAITING_DFU_CMD_SENT, SWITCH_MODE_STATEMACHINE_DELAY);
					break;
				case MSG_STATE_FIRMWARE_WAITING_DFU_CMD_SENT:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_WAITING_DFU_CMD_SENT");
					// On success the link is dropped, which lets the device come back as a DFU
					// advertiser, and the scan wait begins. A low-battery reply fails at once. Any
					// other result, including other error codes, keeps polling until the 120-tick
					// limit.
					if (infoFragment.mIsSuccessSendDfuCmd) {
						BleManager.disconnect();
						infoFragment.mIsSuccessSendDfuCmd = false;
						infoFragment.mStateLoopCount = 0;
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_WAITING_ENTER_DFU_MODE, SWITCH_MODE_STATEMACHINE_DELAY);
						infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
								R.string.dev_upgrade_upload_status, infoFragment
										.getResources().getString(
												R.string.dev_upgrade_status_scanning_device));
					} else if (infoFragment.mDfuCmdErrorCode == ErrorResponse.ERROR_LOW_BATTERY) {
						infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
								R.string.dev_upgrade_upload_status, infoFragment
										.getResources().getString(
												R.string.dev_upgrade_status_lowbattery));
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_FAIL,
								SWITCH_MODE_STATEMACHINE_DELAY);
					} else {
						infoFragment.mStateLoopCount++;
						if (infoFragment.mStateLoopCount < FIRMWARE_UPGRADE_TIMEOUT) {
							infoFragment.mHandler.sendEmptyMessageDelayed(
									MSG_STATE_FIRMWARE_WAITING_DFU_CMD_SENT,
									SWITCH_MODE_STATEMACHINE_DELAY);
						} else {
							infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
									R.string.dev_upgrade_upload_status, infoFragment
											.getResources().getString(
													R.string.dev_upgrade_status_timeout));
							infoFragment.mHandler.sendEmptyMessageDelayed(
									MSG_STATE_FIRMWARE_UPGRADE_FAIL,
									SWITCH_MODE_STATEMACHINE_DELAY);
						}
					}
					break;
				case MSG_STATE_FIRMWARE_UPGRADE_WAITING_ENTER_DFU_MODE:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_WAITING_ENTER_DFU_MODE "
							+ "fragment.mDfuDeviceAddress="+infoFragment.mDfuDeviceAddress+",fragment.mTargetDeviceAddress="+infoFragment.mTargetDeviceAddress);
					
					// Both addresses hold "" only before INIT sets the target, so this matches
					// only after onFoundDfuDevice has stored an advertiser at the target address.
					// The found name and address are then shown.
					if (infoFragment.mDfuDeviceAddress.equals(infoFragment.mTargetDeviceAddress)) {
						infoFragment.setTextViewValue(
								infoFragment.mTvDevieName,
								R.string.dev_upgrade_device_name,
								infoFragment.mDfuDeviceName);
						infoFragment.setTextViewValue(
								infoFragment.mTvDevieAddress,
								R.string.dev_upgrade_device_address,
								infoFragment.mDfuDeviceAddress);
						infoFragment.mStateLoopCount = 0;
						infoFragment.mHandler.sendEmptyMessageDelayed(
								MSG_STATE_FIRMWARE_UPGRADE_START_DFU_SERVICE,
								SWITCH_MODE_STATEMACHINE_DELAY);
					} else {
						infoFragment.mStateLoopCount++;
						if (infoFragment.mStateLoopCount < FIRMWARE_UPGRADE_TIMEOUT) {
							infoFragment.mHandler.sendEmptyMessageDelayed(
									MSG_STATE_FIRMWARE_UPGRADE_WAITING_ENTER_DFU_MODE,
									SWITCH_MODE_STATEMACHINE_DELAY);
						} else {
							infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
									R.string.dev_upgrade_upload_status, infoFragment
											.getResources().getString(
													R.string.dev_upgrade_status_timeout));
							infoFragment.mHandler.sendEmptyMessageDelayed(
									MSG_STATE_FIRMWARE_UPGRADE_FAIL,
									SWITCH_MODE_STATEMACHINE_DELAY);
						}
					}
					break;
				case MSG_STATE_FIRMWARE_UPGRADE_START_DFU_SERVICE:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_START_DFU_SERVICE");
					
					
					// init firmware upgrade's files and parameters
					final Intent service = new Intent(infoFragment.getHomeActivity(), DfuService.class);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS",
							infoFragment.mDfuDeviceAddress);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME",
							infoFragment.mDfuDeviceName);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE",
							"application/zip");
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE",
							0);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH",
							infoFragment.mDfuZipFile);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", (Parcelable) null);

					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH",
							(String) null);
					service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_URI", (Parcelable) null);
					// From here on, progress and errors come back as local broadcasts to
					// mDfuUpdateReceiver. This state only watches the flags that those broadcasts
					// set.
					infoFragment.getHomeActivity().startService(service);
					
					infoFragment.mStateLoopCount = 0;
					infoFragment.mHandler.sendEmptyMessageDelayed(
							MSG_STATE_FIRMWARE_UPGRADE_UPLOADING,
							SWITCH_MODE_STATEMACHINE_DELAY);
					break;
				case MSG_STATE_FIRMWARE_UPGRADE_UPLOADING:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_UPLOADING");
					// Once updateProgressBar has marked the upload done, the counter is reset and
					// the next state is posted after 500 ms. Otherwise polling continues, up to
					// 2400 ticks counted since the last progress broadcast.
					if (infoFragment.mIsDfuDone) {
						infoFragment.mStateLoopCount = 0;
						if (infoFragment.mIsDfuSuccess) {
							infoFragment.mHandler
									.sendEmptyMessageDelayed(
											MSG_STATE_FIRMWARE_UPGRADE_SUCCESS,
											SWITCH_MODE_STATEMACHINE_DELAY);
							break;
						} else {
							infoFragment.mHandler
									.sendEmptyMessageDelayed(
											MSG_STATE_FIRMWARE_UPGRADE_SUCCESS,
											SWITCH_MODE_STATEMACHINE_DELAY);
						}
					}
					else{
						infoFragment.mStateLoopCount++;
						 if (infoFragment.mStateLoopCount < FIRMWARE_UPGRADE_UPLOADING_TIMEOUT) {
								infoFragment.mHandler.sendEmptyMessageDelayed(
										MSG_STATE_FIRMWARE_UPGRADE_UPLOADING,
										SWITCH_MODE_STATEMACHINE_DELAY);
						 }else{
							 	infoFragment.setTextViewValue(infoFragment.mTvUploadStatus,
										R.string.dev_upgrade_upload_status, infoFragment
												.getResources().getString(
														R.string.dev_upgrade_status_timeout));
								infoFragment.mHandler.sendEmptyMessageDelayed(
										MSG_STATE_FIRMWARE_UPGRADE_FAIL,
										SWITCH_MODE_STATEMACHINE_DELAY);
						 }
						
					}
					break;
				// Undoes what onResume and INIT set: skip-RSCP, stop-sync and the upgrade flags.
				// It also restarts pairing scans. The status text was already set by
				// updateProgressBar.
				case MSG_STATE_FIRMWARE_UPGRADE_SUCCESS:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_SUCCESS");
					BleManager.setSkipRSCP(false);
					BleManager.setStopSyncByDev(false);
					PairDeviceManager.startScanning(null);
					infoFragment.mIsFirmwareUpgrading = false;
					BleManager.setFirmwareUpgradeState(false);
					break;
				// Performs the same cleanup as SUCCESS, then resets the progress bar.
				case MSG_STATE_FIRMWARE_UPGRADE_FAIL:
					AppLog.d("SettingFirmwareUpgradeFragment handleMessage MSG_STATE_FIRMWARE_UPGRADE_FAIL");
					BleManager.setSkipRSCP(false);
					BleManager.setStopSyncByDev(false);
					PairDeviceManager.startScanning(null);
					infoFragment.mIsFirmwareUpgrading = false;
					BleManager.setFirmwareUpgradeState(false);
					
					infoFragment.enableBackButton(true);
					break;
				default:
					break;
				}
			}
			}
		}
	}
	/**
	 * Created together with the fragment and bound to it weakly. Every state transition and every
	 * onStart or onConnectionStatusUpdated kick-off posts to it.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Progress broadcasts feed updateProgressBar as non-errors and restart the upload
			// timeout. Error broadcasts take the error path and reset the bar. Log broadcasts are
			// only written to the app log.
			final String action = intent.getAction();
			AppLog.d("SettingFirmwareUpgradeFragment mDfuUpdateReceiver action:"
					+ action);
			if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
				// Missing extras default to progress 0, part 1 and total 1.
				final int progress = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				final int part = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
				final int totalParts = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

				AppLog.d("SettingFirmwareUpgradeFragment progress:" + progress);
				AppLog.d("SettingFirmwareUpgradeFragment currentPart:" + part);
				AppLog.d("SettingFirmwareUpgradeFragment totalParts:" + totalParts);

				updateProgressBar(progress, 0, part, totalParts, false);
				// Resetting the tick counter makes the UPLOADING limit of 2400 ticks measure time
				// without progress, rather than the total upload time.
				mStateLoopCount = 0;
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
				final int error = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
				final int errorType = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE",
						0);
				AppLog.d("SettingFirmwareUpgradeFragment BROADCAST_ERROR:" + error
						+ ", errorType:" + errorType);
				// The error code travels in the progress argument, with the error flag set.
				updateProgressBar(error, errorType, 0, 0, true);
				enableBackButton(true);
			} else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
				final String strLog = intent
						.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
				AppLog.d("SettingFirmwareUpgradeFragment mDfuUpdateReceiver strLog:"
						+ strLog);
			}

		}
	};

	private static IntentFilter makeDfuUpdateIntentFilter() {
		// The actions here must match the strings tested in mDfuUpdateReceiver. An action added to
		// only one of the two places is either never delivered or silently ignored.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
		return intentFilter;
	}

}
