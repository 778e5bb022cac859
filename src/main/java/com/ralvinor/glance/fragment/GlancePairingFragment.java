/*
 * Runs the band pairing screen. It starts BLE scanning and collects the devices found. When a band
 * reports a button press, or the user has picked one from the list, it asks BleManager to connect.
 * It then moves the UI through the scanning, connecting and connected states. Callbacks arrive
 * through GlanceApp's listener slots, which are set in onResume and cleared in onPause/onStop. Two
 * CountDownTimers restart with each scanning or connecting page: after 22s a tips dialog opens,
 * and after 30s the pairing error dialog opens. Once connected, a 3s delay opens the terms dialog,
 * and its result routes to the next screen or to login.
 */
package com.ralvinor.glance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.LoginActivity;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.RegistrationStepTwoActivity;
import com.ralvinor.glance.dialog.PairingErrorDialog;
import com.ralvinor.glance.dialog.SportTipsDialog;
import com.ralvinor.glance.dialog.TermsDialog;
import com.ralvinor.glance.listener.GlanceButtonReceivedListener;
import com.ralvinor.glance.listener.ScanDeviceResultListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Device;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.ArrayList;

/**
 * Pairing tutor fragment
 *
 */
public class GlancePairingFragment extends MasterFragment implements UpdateConnectionStatusListener, GlanceButtonReceivedListener, ScanDeviceResultListener, VersionRecievedListener {
	/**
	 * Last instance created by newInstance; onDestroy clears it only if it still points at the
	 * instance being destroyed.
	 */
	private static GlancePairingFragment glancePairingFragment = null;
	/**
	 * Drawable per pairing step; the scanning one is passed with asGif true to startAnimator and
	 * played as a frame animation, the others are loaded through Glide.
	 */
	private final int STEP1_SCANNING = (R.drawable.ico_glance_tap);
	private final int STEP1_SCANNING_BG = (R.drawable.connect_bg);
	private final int STEP2_CONNECTING = (R.drawable.connect_glance01);
	private final int STEP3_CONNECTED = (R.drawable.connect_glance01);
	private final int STEP3_CONNECTED_BG = R.drawable.connect_vibrate;
	private ImageView status_image;
	private CustomFontTextView title;
	private CustomFontTextView description;
	private CustomFontTextView skip;
	private CustomFontTextView connect_status;
	private Animation fade_in;
	private Animation fade_out;
	private View disable;
	private View pairing_tutor_bg;
	private Dialog sportTipsDialog;
	/**
	 * Flipped each time openSportDialog shows a tips dialog.
	 */
	private boolean isShowTips1;
	private Handler scanTimerHandler;
	private Runnable scanTimerThread;
	/**
	 * Time of the most recent scan restart, written by checkConnectStatus and the scan timer
	 * runnable.
	 */
	private long mLastStartScanningTime;
	private CustomFontTextView list;
	private AlertDialog listDialog = null;
	/**
	 * Makes the enable-Bluetooth request happen once per start; onStop resets it, so it can be
	 * asked again after returning.
	 */
	private boolean isAskedBluetooth = false;
	/** flag to record user already go to next page */
	private boolean isStopped = false;
	/**
	 * While true, a button state of 1 from any device starts a connect. Opening the list dialog
	 * sets it false, so only the MAC picked there can trigger a connect; Cancel in that dialog
	 * sets it back to true.
	 */
	private boolean isConnectButtonClickedDevice = true;
	/**
	 * MAC picked in the list dialog, or null when none is picked.
	 */
	private String selectedMacAddress = null;
	/**
	 * Parallel lists: the device and its MAC share an index, and the MAC list is the list dialog's
	 * items, so the dialog's 'which' maps straight to a MAC.
	 */
	private ArrayList<Device> awaitingDeviceList = new ArrayList<Device>();
	private ArrayList<String> awaitingDeviceMacAddressList = new ArrayList<String>();
    private Fragment mFragment;
    /**
     * Current UI state; checkConnectStatus compares against it so the connected and scanning pages
     * are not rebuilt when nothing changed.
     */
    private CONNECT_STATUS status = CONNECT_STATUS.SCANNING;
    /**
     * Error dialogs shown since the last reset; at 3 the max-retry dialog is added and the count
     * goes back to 0.
     */
    private int errorPageShowCount = 0;
	/**
	 * Set by onFwIdReceived when an update qualifies; goToNext passes it on and clears it.
	 */
	private boolean isNewFirmwareReady = false;

	public enum CONNECT_STATUS {
		SCANNING, CONNECTING, CONNECTED
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.fragment_pairing_tutor, container, false);
        mFragment = this;
		disable = V.findViewById(R.id.disable);
		title = (CustomFontTextView) V.findViewById(R.id.title);
		description = (CustomFontTextView) V.findViewById(R.id.description);
		connect_status = (CustomFontTextView) V.findViewById(R.id.connect_status);
		skip = (CustomFontTextView) V.findViewById(R.id.skip);
		list = (CustomFontTextView) V.findViewById(R.id.list);
		// The device list link starts hidden.
		list.setVisibility(View.GONE);
		status_image = (ImageView) V.findViewById(R.id.status_image);
		pairing_tutor_bg = V.findViewById(R.id.pairing_tutor_bg);
		// Animation and scan timer references start empty; onStop, startScanTimer and
		// stopScanTimer rely on null meaning "not running".
		fade_in = null;
		fade_out = null;
		scanTimerThread = null;
		scanTimerHandler = null;
		return V;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The light theme is applied only when hosted in MainActivity.
		if (getActivity() instanceof MainActivity) {
			getHomeActivity().resetToLightTheme();
		}
		awaitingDeviceList = new ArrayList<Device>();
		awaitingDeviceMacAddressList = new ArrayList<String>();
		selectedMacAddress = null;
		// Outside MainActivity the skip link is shown and jumps straight to the terms dialog;
		// inside it the link is hidden.
		if (!(getActivity() instanceof MainActivity)) {
			skip.setVisibility(View.VISIBLE);
			skip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openTerms();
				}
			});
		} else {
			skip.setVisibility(View.GONE);
		}
		list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.pairing_glance_list_dialog_title);
				// Cleared before the dialog shows, so from here on only a button event from the
				// picked MAC can start a connect.
				isConnectButtonClickedDevice = false;
				builder.setItems(awaitingDeviceMacAddressList.toArray(new CharSequence[awaitingDeviceMacAddressList.size()]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedMacAddress = awaitingDeviceMacAddressList.get(which);
					}
				});
				builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isConnectButtonClickedDevice = true;
						selectedMacAddress = null;
					}
				});
				listDialog = builder.create();
				listDialog.show();
			}
		});
		// Scanning starts only when no connection, connect attempt or scan is already under way,
		// so an existing session is not interrupted.
		if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
			BleManager.startScanningPeripheral(true);
		}
		checkConnectStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.d("GlancePairing.onResume()");
		// isStopped is set in onStop, so coming back after a stop with the band connected goes
		// straight to the next page. Without a connection the pairing goes on.
		if (isStopped && BleManager.getConnected()) {
			goToNext();
		}
		// Lists are rebuilt on each resume, so the first device scanned afterwards runs
		// initPressBtnOnGlance again.
		awaitingDeviceList = new ArrayList<Device>();
		awaitingDeviceMacAddressList = new ArrayList<String>();
		selectedMacAddress = null;
		// Button, scan and version slots hold one listener each and are overwritten; connection
		// status listeners are inserted into and removed from a collection.
		GlanceApp.sGlanceButtonReceivedListener = this;
		GlanceApp.insertConnectionStatusListener(this);
		GlanceApp.sScanDeviceResultListener = this;
		GlanceApp.sVersionRecievedListener = this;
		// Brings the page in line with the current Bluetooth state after returning.
		checkConnectStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the tips countdown so no tips dialog opens while paused; the 30s connect timeout
		// keeps running.
		sShowTipsTimer.cancel();
		if (listDialog != null) {
			listDialog.cancel();
			listDialog = null;
		}
		AppLog.d("GlancePairing.onPause()");
		// The version slot is cleared only if it still points here, so another screen that took it
		// over keeps it.
		if (GlanceApp.sVersionRecievedListener == this) {
			GlanceApp.sVersionRecievedListener = null;
		}
	}

	@Override
	public void onStop() {
		AppLog.d("GlancePairing.onStop()");
		stopScanTimer();
		// Locks the same object the animation listeners lock through mFragment; an animation that
		// has been set but not started is removed from the image.
		synchronized (this) {
			if (fade_in != null) {
				if (!fade_in.hasStarted())
					status_image.clearAnimation();
			}
			if (fade_out != null) {
				if (!fade_out.hasStarted())
					status_image.clearAnimation();
			}
		}
		// Lists are dropped here and recreated in onResume.
		awaitingDeviceList = null;
		awaitingDeviceMacAddressList = null;
		selectedMacAddress = null;
		isAskedBluetooth = false;
		GlanceApp.sGlanceButtonReceivedListener = null;
		GlanceApp.removeConnectionStatusListener(this);
		GlanceApp.sScanDeviceResultListener = null;
		// Tells onResume to go straight to the next page if the band connected while this fragment
		// was stopped.
		isStopped = true;
		super.onStop();
	}

	@Override
	public void onConnectionStatusUpdated() {
		// Once the connected page is shown, later status updates are ignored, so the connected
		// animation and the 3s terms handoff run once.
		if (status != CONNECT_STATUS.CONNECTED)
			checkConnectStatus();
	}

	@Override
	public void onButtonStateReceived(String name, String macAddress, int btnState) {
		AppLog.d("jordan see sth onButtonStateReceived(): " + macAddress + ", " + btnState);
		// A pick from the list takes priority: any button state from that MAC connects. Otherwise
		// only state 1 connects, and only while no pick is pending. Example: after picking one
		// band, a state-1 press from another band is ignored.
		if (!isConnectButtonClickedDevice && selectedMacAddress != null && selectedMacAddress.equals(macAddress)) {
			sendConnectSignal(name, macAddress);
			AppPref.setIsFirstTimeParing(true);
		} else {
			switch (btnState) {
			case 1:
				if (isConnectButtonClickedDevice) {
					sendConnectSignal(name, macAddress);
					AppPref.setIsFirstTimeParing(true);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onVersionReceived(String version) {
	}

	@Override
	public void onFwIdReceived(String fwid) {
		AppLog.d("onFwIdReceived: " + fwid);
		// A build number of 0 skips the firmware check.
		if(GlanceApp.deviceFWBuildNumber != 0){
			// Firmware IDs missing from the firmware list only log.
			if(GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID) == null){
				AppLog.d("onFwIdReceived, Firmware update not suppose this FWID:" + GlanceApp.deviceFirmwareID);
			}
			else{
				// An update is flagged only when connected, the device build is in [0, listed
				// build), the last check for this MAC is more than 24h (86,400,000 ms) old and the
				// battery is at least 31. Example: build 12 against listed 15, battery 40, last
				// check two days ago gives true; battery 30 leaves it false.
				if(BleManager.getConnected() && (GlanceApp.deviceFWBuildNumber >= 0 && GlanceApp.deviceFWBuildNumber < GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID).firmwareBuildNumber)){
					int batteryLevel = AppPref.getBattery();
					if(AppPref.getFirmwareCheckTime(AppPref.getLastMac()) + 24 * 60 * 60 * 1000 < System.currentTimeMillis() 
							&& batteryLevel >= 31)	
						isNewFirmwareReady = true;
				}
			}
		}
	}

	@Override
	public void onSendResult(boolean isSuccess, int sId) {
	}

	@Override
	public void onScanReceived(Device d) {
		// A MAC already listed returns early, so each device appears once in the list dialog.
		for (Device device : awaitingDeviceList) {
			if (device.deviceMac.equals(d.deviceMac)) {
				return;
			}
		}
		if (awaitingDeviceList == null) {
			awaitingDeviceList = new ArrayList<Device>();
		}
		if (awaitingDeviceMacAddressList == null) {
			awaitingDeviceMacAddressList = new ArrayList<String>();
		}
		// The first device found switches the page to the press-button prompt and restarts both
		// countdowns.
		if (awaitingDeviceList.size() <= 0) {
			initPressBtnOnGlance();
		}
		// Both lists grow together to keep their indices aligned.
		awaitingDeviceList.add(d);
		awaitingDeviceMacAddressList.add(d.deviceMac);
	}

	/** Use a 5s timer and auto re-start scanning to find if there is devices in scanning process */
	private void startScanTimer() {
		// Any running timer is stopped first, so only one self-reposting chain exists.
		synchronized (this) {
			if (scanTimerHandler == null || scanTimerThread == null) {
				// do nothing.
			} else {
				// restart
				stopScanTimer();
			}
			// Every 5s this restarts the scan (stop then start) while Bluetooth is enabled, then
			// posts itself again as long as the handler field is still set.
			scanTimerThread = new Runnable() {
				@Override
				public void run() {
					// only start scanning when BT is enabled.
					if (BleManager.isEnabledBT()) {
						BleManager.stopScanningPeripheral();
						BleManager.startScanningPeripheral(true);
						mLastStartScanningTime = System.currentTimeMillis();
					}
					synchronized (this) {
						if (scanTimerHandler != null)
							scanTimerHandler.postDelayed(scanTimerThread, 5000L);
					}
				}
			};
			if (scanTimerHandler == null) {
				// new Handler() binds to the looper of the calling thread.
				scanTimerHandler = new Handler();
			}
			scanTimerHandler.postDelayed(scanTimerThread, 5000L);
		}
	}

	private void stopScanTimer() {
		synchronized (this) {
			if (scanTimerHandler == null || scanTimerThread == null) {
				// do no thing. scanTimer has been stopped.
			} else {
				// Nulling the handler also ends the chain, because the runnable reposts only while
				// scanTimerHandler is non-null.
				scanTimerHandler.removeCallbacks(scanTimerThread);
				scanTimerHandler = null;
				scanTimerThread = null;
			}
		}
	}

	private void checkConnectStatus() {
		// With Bluetooth off, the enable request is sent once and the disable overlay covers the
		// page until Bluetooth is on.
		if (BleManager.isEnabledBT()) {
			disable.setVisibility(View.GONE);
			// Priority is connected, then connecting, then scanning. The connected and scanning
			// branches fire only on a change of state, while the connecting branch reruns on every
			// call and restarts its animation and timers each time.
			if ((BleManager.getConnected()) && status != CONNECT_STATUS.CONNECTED) {
				status = CONNECT_STATUS.CONNECTED;
				initConnectedPage();
			} else if (BleManager.getConnecting()) {
				status = CONNECT_STATUS.CONNECTING;
				initPressedConnecting();
			} else if (BleManager.getScanState() && status != CONNECT_STATUS.SCANNING) {
				status = CONNECT_STATUS.SCANNING;
				initPressBtnOnGlance();
				// Returning to scanning restarts the scan and the 5s restart timer.
				BleManager.stopScanningPeripheral();
				BleManager.startScanningPeripheral(true);
				mLastStartScanningTime = System.currentTimeMillis();
				startScanTimer();
			}
		} else {
			if (!isAskedBluetooth) {
				BleManager.requestEnableBT(getActivity());
				isAskedBluetooth = true;
			}
			disable.setVisibility(View.VISIBLE);
		}
	}

	private void initPressBtnOnGlance() {
		if (sportTipsDialog != null && sportTipsDialog.isShowing()) {
			sportTipsDialog.cancel();
		}
		// Scanning image plays as a frame animation; both countdowns restart so 22s and 30s count
		// from this page.
		startAnimator(R.string.pairing_glance_scanning_title, R.string.pairing_glance_scanning_description, R.string.pairing_glance_scanning_status, STEP1_SCANNING, true);
		sShowTipsTimer.cancel();
		sShowTipsTimer.start();
		sConnectTimeoutTimer.cancel();
		sConnectTimeoutTimer.start();
	}

	private void initPressedConnecting() {
		if (sportTipsDialog != null && sportTipsDialog.isShowing()) {
			sportTipsDialog.cancel();
		}
		// Same as the scanning page, with the connecting texts and a Glide-loaded image.
		startAnimator(R.string.pairing_glance_connecting_title, R.string.pairing_glance_connecting_description, R.string.pairing_glance_connecting_status, STEP2_CONNECTING, false);
		sShowTipsTimer.cancel();
		sShowTipsTimer.start();
		sConnectTimeoutTimer.cancel();
		sConnectTimeoutTimer.start();
	}

	private void initConnectedPage() {
		if (sportTipsDialog != null && sportTipsDialog.isShowing()) {
			sportTipsDialog.cancel();
		}
		// Both countdowns are cancelled so no tips or error dialog appears over the connected
		// page.
		sShowTipsTimer.cancel();
		sConnectTimeoutTimer.cancel();
		pairing_tutor_bg.setBackgroundResource(STEP3_CONNECTED_BG);
		startAnimator(R.string.pairing_glance_connected_title, R.string.pairing_glance_connected_description, R.string.pairing_glance_connected_status, STEP3_CONNECTED, false);
		// 3s time out to go to terms dialog.
		Handler h = new Handler();
		Runnable r = new Runnable() {

			@Override
			public void run() {
				openTerms();
			}
		};
		// openTerms checks that the activity exists and is not finishing before it shows anything.
		h.postDelayed(r, 3000);

	}

	private void initError() {
		if (sportTipsDialog != null && sportTipsDialog.isShowing()) {
			sportTipsDialog.cancel();
		}

		try {
			// getResources throws when the fragment is not attached; the catch keeps that from
			// crashing.
			int padding = (int) getResources().getDimension(R.dimen.dp25);
			status_image.setPadding(padding, padding, padding, padding);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		sShowTipsTimer.cancel();
		sConnectTimeoutTimer.cancel();
	}

	private void sendConnectSignal(String name, String address) {
		// Periodic scan restarts and the scan itself stop before a connect is attempted.
		if (BleManager.getScanState()) {
			stopScanTimer();
			PairDeviceManager.stopScanning(null);
		}
		// A connect is sent only when nothing is connected or connecting and the address is
		// non-empty. An existing connection shows the connected page; a connect already in
		// progress or an empty address opens the error dialog.
		if (!BleManager.getConnected() 
				&& !BleManager.getConnecting() 
				&& address != null 
				&& address.length() > 0) {
			if (BleManager.isServiceReady()) {
				// Stop scanning timer
				BleManager.stopScanningTimer();

				// Connect
				if (!BleManager.getConnecting()) {
					BleManager.connect(address);
					// Marked as connecting straight away, so a repeated call does not send a
					// second connect.
					BleManager.setConnecting(true);
					PairDeviceManager.updateActionBarStatus();
				} else {
					AppLog.e("Not connect because:");
					if (BleManager.getConnecting())
						AppLog.e("BleManager.sIsConnecting is true");
					else
						AppLog.e("BleManager.sService.connect return false");
				}
			} else {
				AppLog.e("Not connect because: BleManager.sService is null");
			}
		} else if (BleManager.getConnected()) {
			initConnectedPage();
		} else {
			openErrorDialog();
			AppLog.e("Connection error with address == null or address length <0");
		}
	}

	private void startAnimator(final int titleID, final int descriptionID, final int statusID, final int drawableID, final boolean asGif) {
		// Fresh animations each call. fade_out plays first; when it ends it starts fade_in, whose
		// start swaps the texts and image so the content changes while hidden.
		synchronized (this) {
			fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		}

		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				synchronized (mFragment) {
                    fade_in = null;
                }

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				title.setText(titleID);
				description.setText(descriptionID);
				connect_status.setText(statusID);
				try{
					// With asGif the image resource is started as an AnimationDrawable; otherwise
					// Glide loads it with a cross-fade, and an IllegalArgumentException from the
					// load is logged instead of thrown.
					if (asGif) {
						status_image.setImageResource(drawableID);
						AnimationDrawable d = (AnimationDrawable) status_image.getDrawable();
						d.start();
					} else {
						Glide.with(mFragment)
								.load(drawableID)
								.fitCenter()
								.crossFade()
								.into(status_image);
					}	
				}catch(IllegalArgumentException ex){
					AppLog.e(ex.toString());
				}
			}
		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				synchronized (mFragment) {
					fade_out = null;
					status_image.startAnimation(fade_in);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});
		status_image.startAnimation(fade_out);
	}

	private void openSportDialog() {
		int backgroundRes = R.drawable.sporttips_1_full;
		int textRes = R.string.pairing_glance_tips1;
		// Any open tips dialog is replaced, and a new one is shown only while the activity is
		// alive.
		if (sportTipsDialog != null && sportTipsDialog.isShowing()) {
			sportTipsDialog.cancel();
		}
		if( getActivity() != null && !getActivity().isFinishing() ){        
			sportTipsDialog = new SportTipsDialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog, backgroundRes, textRes);
			sportTipsDialog.show();
			isShowTips1 = !isShowTips1;
			sportTipsDialog.setCancelable(true);
        }
	}

	/**
	 * 30s countdown with unused 1s ticks; the page init methods restart it, so the error dialog
	 * opens 30s after the last scanning or connecting page.
	 */
	private CountDownTimer sConnectTimeoutTimer = new CountDownTimer(30000, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			openErrorDialog();
		}
	};

	private void openErrorDialog() {

		if( getActivity() != null && !getActivity().isFinishing() ){
			// Counts each error dialog shown and stops scanning until the user retries.
			errorPageShowCount++;
			BleManager.stopScanningPeripheral();
			final Dialog dialog = new PairingErrorDialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog, new PairingErrorDialog.OnButtonPressedListener() {

				@Override
				public void onRetryPressed(Dialog dialog) {
					// Retry restarts scanning and the 30s countdown.
					BleManager.startScanningPeripheral(true);
					dialog.cancel();
					sConnectTimeoutTimer.cancel();
					sConnectTimeoutTimer.start();
				}

				@Override
				public void onCancelPressed(Dialog dialog) {
					// Cancel follows the skip route (terms) when the skip link is visible;
					// otherwise it marks the user as old and goes to the next page.
					if (skip != null && skip.getVisibility() == View.VISIBLE) {
						skip.performClick();
					} else {
						AppPref.setIsOldUser(true);
						goToNext();
					}
					dialog.cancel();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			if( getActivity() != null && !getActivity().isFinishing() ) {
				dialog.show();
			}

			// Example: on the third error the count reaches 3 and resets to 0, and a max-retry
			// dialog stacks on the error dialog. Its OK takes the same route as Cancel and closes
			// both.
			if (errorPageShowCount >= 3) {
				errorPageShowCount = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.pairing_glance_max_retry_title);
				builder.setMessage(R.string.pairing_glance_max_retry_content);
				builder.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface mDialog, int which) {
						if (skip != null && skip.getVisibility() == View.VISIBLE) {
							skip.performClick();
						} else {
							AppPref.setIsOldUser(true);
							goToNext();
						}
						dialog.cancel();
						mDialog.cancel();
					}
				});
				if( getActivity() != null && !getActivity().isFinishing() ) {
					builder.show();
				}
			}
		}
		else{
			AppLog.e("openErrorDialog getActivity() == null");
			// Without a usable activity no dialog is shown; scanning is still stopped.
			BleManager.stopScanningPeripheral();
		}
	}

	private void openTerms() {

		if( getActivity() != null && !getActivity().isFinishing() ) {
			 final Dialog dialog = new TermsDialog(getActivity(), R.style.Base_Theme_AppCompat_Dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The dialog cannot be dismissed by the user, so this cancel handler decides the
			// route: agreed terms lead to the next page, otherwise to login.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialoginput) {
					if (AppPref.getFixedIsAgreeTerms()) {
						AppPref.setIsOldUser(true);
						goToNext();
					} else {
						goToLogin();
					}
				}
			});
			// Both countdowns stop so no tips or error dialog covers the terms.
			sShowTipsTimer.cancel();
			sConnectTimeoutTimer.cancel();
			if( getActivity() != null && !getActivity().isFinishing() ) {
				dialog.show();
			}
		}
		else{
			AppLog.e("getActivity null in openTerms()");
			sShowTipsTimer.cancel();
		}
	}

	/**
	 * 22s countdown logging the remaining whole seconds each tick; when it finishes, the tips
	 * dialog opens.
	 */
	private CountDownTimer sShowTipsTimer = new CountDownTimer(22000, 1000) {

		public void onTick(long millisUntilFinished) {
			AppLog.d("sShowTipsTimer tick " + millisUntilFinished / 1000 + "seconds.");
		}

		public void onFinish() {
			openSportDialog();
		}
	};

	public void goToNext() {
		// In MainActivity this switches to the ACTIVITY tab and shows the firmware notice if
		// flagged.
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).tabhostClick(MainActivity.Drawer.ACTIVITY);
			if(isNewFirmwareReady){
				((MainActivity) getActivity()).showNewFirmwareReady();
				isNewFirmwareReady = false;
			}
		} else {
			if (getActivity() != null) {
				Intent intent;
				// Otherwise registration step two opens if it is waiting for pairing, and that
				// flag is consumed. If not, MainActivity opens.
				if (AppPref.getRegistrationStepTwoActivityWaitForPairing()) {
					AppPref.setRegistrationStepTwoActivityWaitForPairing(false);
					intent = new Intent(getActivity(), RegistrationStepTwoActivity.class);
				} else {
					intent = new Intent(getActivity(), MainActivity.class);
				}
				// Task flags plus finish() close this activity, and the firmware flag rides along
				// as an extra.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if(isNewFirmwareReady){
					intent.putExtra("isNewFirmwareReady", true);
					isNewFirmwareReady = false;
				}
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	public void goToLogin() {
		if (getActivity() != null) {
			// Same exit pattern as goToNext, always to the login screen.
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	}
	
	// Fragment life cycle callback
	@Override
	public void onDestroy() {
		// Stops the 30s timeout so it cannot open the error dialog after destruction.
		sConnectTimeoutTimer.cancel();
		if (glancePairingFragment == this) {
			glancePairingFragment = null;
		}
		super.onDestroy();
	}

	/**
	 * Null before the first newInstance call and after that instance is destroyed.
	 */
	public static GlancePairingFragment getLastInstance() {
		return glancePairingFragment;
	}

	/**
	 * Create a new instance and keep it as the last instance.
	 */
	public static GlancePairingFragment newInstance() {
		// Each call replaces the stored instance, so getLastInstance returns the most recent one.
		glancePairingFragment = new GlancePairingFragment();
		return glancePairingFragment;
	}

}
