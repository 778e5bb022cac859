/*
 * Drives Bluetooth scanning, connecting, pairing and disconnecting through static calls into
 * BleManager, AppPref and the pair screen's list adapter. Result callbacks such as
 * onEnableUartData and onConnectCalled pack their return code into a Message for a main-looper
 * handler, which runs the follow-up work on the UI thread. onFoundDevice connects on its own to a
 * remembered device, onCompletelyConnected then turns on UART data, and the UART success path
 * stores the MAC and starts the sync requests. onDisconnected resets state and, with the app in
 * the foreground, scans again after two seconds. The static activity field must be set before
 * action bar and scan button updates can happen.
 */
package com.ralvinor.glance.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.DeviceListAdapter;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.model.Device;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.ArrayList;

public class PairDeviceManager {
	
	/**
	 * Message codes that tag each posted callback so the handler's switch can tell them apart.
	 */
	private static final int HANDLER_ON_ENABLE_UART_DATA = 2001;
	private static final int HANDLER_ON_DISABLE_UART_DATA = 2002;
	private static final int HANDLER_ENABLE_RSCDATA = 2003;
	private static final int HANDLER_DISABLE_RSCDATA = 2004;
	private static final int HANDLER_CONNECT = 2005;
	private static final int HANDLER_START_SCANNING = 2006;

	/**
	 * Bound to the main looper, so callbacks arriving on any thread run their UI and BleManager
	 * follow-up work on the UI thread; the nested class is static, so it holds no outer instance.
	 */
	private static final MyHandler mHandler = new MyHandler(Looper.getMainLooper());
	private static class MyHandler extends Handler {
		
        public MyHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
            // A missing "ret" reads as -1, so a message without data is treated as a failure.
            int ret = bundle.getInt("ret", -1);
            switch(msg.what) {
            // Only the UART state flag depends on ret; everything after the if/else runs even when
            // enabling failed.
            case HANDLER_ON_ENABLE_UART_DATA:
            	if(ret == 0) {
                	BleManager.setGettingUARTState(true);
                }
	            else {
	            	AppLog.e("Error, startGettingUARTData fail with code:" + ret);
	            }
            	
            	Handler handler = new Handler();
        		// The last MAC is stored first because every dirty flag and check below is keyed
        		// by AppPref.getLastMac().
        		AppPref.setLastMac(BleManager.sConnectedDeviceAddress);
        		ProfileManager.setMacToProfile(BleManager.sConnectedDeviceAddress);
        		addPairedDevice(BleManager.sConnectedDeviceAddress);
        		
				GlanceApp.triggerAllConnectionStatusUpdate();
				updateActionBarStatus();
				PairFragment.enableSyncNow(true);
				AppLog.d("HANDLER_ON_ENABLE_UART_DATA BleManager.sIsStopSyncDataByDev="+BleManager.getStopSyncByDev());
        		if(BleManager.isServiceReady()) {
        			BleManager.reqProtocolVersion();
        			
            		// The connection-finished command goes out once, on the first pairing, and
            		// only when the service is ready; the flag is then cleared so later connects
            		// skip it.
            		if(AppPref.getIsFirstTimeParing()) {
            			BleManager.setAppConnFinishOn();
            			AppPref.setIsFirstTimeParing(false);
            		}
            	}
            	
            	// When the device has not asked to stop syncing, the app refreshes everything: it
            	// marks this MAC's profile, goal and alarm as dirty, starts RSC data, asks for
            	// battery and firmware info, then pushes the dirty user data.
            	if(!BleManager.getStopSyncByDev()) {
	            	if(BleManager.isServiceReady()) {
	            		// Clears the global profile-dirty flag and the height, weight and gender
	            		// request flags before this device's own flags are set below.
	            		AppPref.setAllUserProfileDirty(false);
						AppPref.setRequestHeightFromDevice(false);
						AppPref.setRequestWeightFromDevice(false);
						AppPref.setRequestGenderFromDevice(false);
	            		
	            		AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
    	            	AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
    	            	AppPref.setUserDataAlarmDirty(AppPref.getLastMac(), true);
    	            	
    	            	BleManager.enableRSCData(true);
    	            	AppPref.setBatteryUpdated(false);
    	            	BatteryManager.requestBatteryLevel();

	            		BleManager.getFirmwareVersions();
	            		BleManager.getFirmwareID();
	            		// Each push needs both its dirty flag for the last MAC and a live
	            		// connection; if the link dropped meanwhile, that push is skipped.
	            		if(AppPref.getUserDataAlarmDirty(AppPref.getLastMac())) 
							if(BleManager.getConnected())
								BleManager.setUserDataAlarm();
		        		if(AppPref.getUserDataProfileDirty(AppPref.getLastMac())) 
							if(BleManager.getConnected())
								BleManager.setUserDataProfile();
		        		if(AppPref.getUserDataGoalDirty(AppPref.getLastMac())) 
							if(BleManager.getConnected())
								BleManager.setUserDataGoal();
		        		
		        		//To read low power sensor calibration data from device
		        		BleManager.getLPCalibrationData();
	            	}
	        		
	        		// request current watch time
	        		DateTimeManager.getWatchTime();
	        		// Log data sync starts inside this branch even when the service was not ready
	        		// for the requests above.
	        		SportLogDataManager.startGetLogData(false, 0);
				}else{
					// With sync stopped by the device, only firmware versions and ID are read.
					if(BleManager.isServiceReady()) {
						BleManager.getFirmwareVersions();
	            		BleManager.getFirmwareID();
	            	}
				}
            	break;
	        // The RSC result only updates the getting-RSC flag; a failure is logged and nothing
	        // else changes.
	        case HANDLER_ENABLE_RSCDATA:
	            	if(ret == 0) {
	            		AppLog.d("start rsc data success in endGetLogData");
		            	BleManager.setGettingRSCPState(true);
		            	
	            	}
	            	else {
	            		AppLog.d("start rsc data in endGetLogData fail with code:" + ret);
	            	}
            	break;
            // On success the connect buttons in the list are disabled; on failure the connecting
            // flag is cleared and scanning starts again so the device can be found anew.
            case HANDLER_CONNECT:
            	if(ret == 0) {
            		AppLog.d("HANDLER_CONNECT success");
            		updateActionBarStatus();
            		if(PairFragment.sDeviceListAdapter != null) {
	        			PairFragment.sDeviceListAdapter.disableConnect();
	        		}
            	}
            	else {
            		AppLog.d("HANDLER_CONNECT fail");
            		
            		BleManager.setConnecting(false);
            		BleManager.startScanningPeripheral(true);
            	}
            	break;
            // A started scan arms the scanning timer; a failed start shows a toast when an
            // activity is set and then retries.
            case HANDLER_START_SCANNING:
            	if(ret == 0) {
            		AppLog.d("HANDLER_START_SCANNING success");
            		BleManager.startScanningTimer();
            	}
            	else {
            		AppLog.d("HANDLER_START_SCANNING fail");
            		if(activity!=null)
            			Toast.makeText(activity, activity.getString(R.string.toast_error_start_scan_fail), Toast.LENGTH_SHORT).show();
            		
            		BleManager.startScanningPeripheral(true);
            	}
            	break;
            }
        }
    }
	
	/**
	 * Host activity used for findViewById, strings and toasts; while it is null, action bar
	 * updates are only logged and scan button lookups return no view.
	 */
	public static Activity activity;
	
	 /**
	  * Same as resetBleStatusAction(true), which also stops an active scan.
	  */
	 public static void resetBleStatusAction()
	 {
		resetBleStatusAction(true);
	 }
	
	 /**
	  * Tears down in order: stop the scan only when withSop is true, turn off UART (sending the
	  * command only while connected), turn off RSC, then disconnect and clear the connected and
	  * connecting flags.
	  */
	 public static void resetBleStatusAction(boolean withSop)
	 {
		if(BleManager.getScanState() && withSop) {
			BleManager.stopScanningPeripheral();
			BleManager.setScanState(false);
		}
		if(BleManager.getGettingUARTState()) {
			BleManager.setGettingUARTState(false);
			AppLog.d("start GettingUARTData(false): 379, mdeviceAddress: " + AppPref.getLastMac());
			
			if(BleManager.getConnected()) 
				BleManager.enableUartData(false);
		}			

		if(BleManager.getGettingRSCPState()) {
        	BleManager.setGettingRSCPState(false);
        	AppLog.d("start GettingRSCData(false): 389, mdeviceAddress: " + AppPref.getLastMac());
        	BleManager.enableRSCData(false);
        }
		if(BleManager.getConnected()) {
			BleManager.disconnect();
			BleManager.setConnected(false);
		}
		if(BleManager.getConnecting())
			BleManager.setConnecting(false);
	 }
	
	/**
	 * Scanning starts only when all five checks pass: not scanning, not connected, an adapter
	 * present, the service ready and Bluetooth on. A non-null view must be a Button, because it is
	 * cast.
	 */
	public static void startScanning(View view) {
		AppLog.d("startScanning");
		if(!BleManager.getScanState() && !BleManager.getConnected() 
				&& BleManager.haveBT() && BleManager.isServiceReady() && BleManager.isEnabledBT()) {
			if(view != null)
			((Button) view).setText(R.string.pairing_stop);
			
			BleManager.startScanningPeripheral(true);
			BleManager.setScanState(true);
			
			// Starts a fresh result list: old entries are cleared, connect stays disabled while
			// scanning, and found devices may be added.
			if(PairFragment.sDeviceListAdapter != null) {
				PairFragment.sDeviceListAdapter.clearList();
				PairFragment.sDeviceListAdapter.disableConnect();
			
				PairFragment.sDeviceListAdapter.enableAddItem();
			}
			updateActionBarStatus();
			GlanceApp.triggerAllConnectionStatusUpdate();
		}
		else {
			// Logs each reason that blocked the scan so a failed start can be traced.
			AppLog.e("Not Start Scanning because");
			
			if(BleManager.getScanState()) {
				AppLog.e("BleManager.sIsScanStarted is true");
			}
			
			if(BleManager.getConnected()) {
				AppLog.e("BleManager.IsConnected is true");
			}
			
			if(!BleManager.haveBT()) {
				AppLog.e("Bluetooth Adaptor cannot be found");
			}
			
			if(!BleManager.isServiceReady()) {
				AppLog.e("BleManager.sService == null");
			}
		}
	}
	
	/**
	 * Stops without any precondition check and enables connecting from the list again.
	 */
	public static void stopScanning(View view) {
		AppLog.d("stopScanning");
		
		if(view != null)
		((Button) view).setText(R.string.pairing_scan);
		
		BleManager.stopScanningPeripheral();
		BleManager.setScanState(false);
		
		if(PairFragment.sDeviceListAdapter != null) {
			PairFragment.sDeviceListAdapter.enableConnect();
			PairFragment.sDeviceListAdapter.enableAddItem();
		}
		
		updateActionBarStatus();
		GlanceApp.triggerAllConnectionStatusUpdate();
	}
	
	/**
	 * Like stopScanning, but it also disables the button, empties the list and blocks new items,
	 * so neither scanning nor connecting is offered.
	 */
	public static void disableScanningAndConnect(View view) {
		if(view != null) {
			((Button) view).setText(R.string.pairing_scan);
			((Button) view).setEnabled(false);
		}
		BleManager.stopScanningPeripheral();
		BleManager.setScanState(false);
		
		if(PairFragment.sDeviceListAdapter != null) {
			PairFragment.sDeviceListAdapter.disableConnect();
			PairFragment.sDeviceListAdapter.clearList();
			PairFragment.sDeviceListAdapter.disableAddItem();
		}
		
		updateActionBarStatus();
		GlanceApp.triggerAllConnectionStatusUpdate();
	}
	
	/**
	 * Handles the scan-started event by setting the scan flag and refreshing the listeners.
	 */
	public static void onScanningStarted(Intent intent) {
		AppLog.d("Scanning device");
		BleManager.setScanState(true);
		
		GlanceApp.triggerAllConnectionStatusUpdate();
	}
	
	public static void onScanningStopped(Intent intent) {
		AppLog.d("Scanning stopped");
		BleManager.setScanState(false);
		if(PairFragment.sScanButton != null) {
			// Resets the label with a literal string, while startScanning and stopScanning use
			// string resources.
			PairFragment.sScanButton.setText("Scan");
		}
		
		if(PairFragment.sDeviceListAdapter != null) {
			PairFragment.sDeviceListAdapter.enableConnect();
		}
		
		GlanceApp.triggerAllConnectionStatusUpdate();
	}
	
	/**
	 * Stops any running scan through the activity's scan button, cancels the connect timeout, and
	 * records the address and name from the intent extras. Then it enables UART data, whose result
	 * comes back through onEnableUartData to the handler.
	 */
	public static void onCompletelyConnected(Intent intent) {
		AppLog.d("Completely connected");
		if(BleManager.getScanState()) {
			View view = null;
			if(activity != null && activity.findViewById(R.id.btn_scan) != null) {
				view = activity.findViewById(R.id.btn_scan);
			}
			
			stopScanning(view);
		}
		
		DeviceListAdapter.sConnectTimeoutTimer.cancel();
		BleManager.setConnecting(false);
		BleManager.setConnected(true);
		BleManager.sConnectedDeviceAddress = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS");
        BleManager.sConnectedDeviceName = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME");

		BleManager.enableUartData(true);

		GlanceApp.triggerAllConnectionStatusUpdate();
	}
	
	/**
	 * RSC data is requested only when the service is ready and the app is connected, not already
	 * receiving, not told to skip RSC and not stopped by the device.
	 */
	public static void getRscAction() {
		if(BleManager.isServiceReady() && BleManager.getConnected() && 
				!BleManager.getGettingRSCPState() && !BleManager.getSkipRSCP() && !BleManager.getStopSyncByDev()) {
			BleManager.enableRSCData(true);
		}
		else {
			AppLog.e("getRscAction not carry out because:");
			
			if(!BleManager.isServiceReady()) {
				AppLog.e("BleManager.sService == null");
			}
			
			if(!BleManager.getConnected()) {
				AppLog.e("BleManager.sIsConnected is false");
			}
			
			if(BleManager.getGettingRSCPState()) {
				AppLog.e("BleManager.sIsGettingRsc");
			}
			
			if(BleManager.getSkipRSCP()) {
				AppLog.e("BleManager.sIsSkipRscp");
			}
		}
	}
	
	/**
	 * Sends the connection-interval request with false, only when the service is ready and the
	 * device has not stopped syncing.
	 */
	private static void setLowSpeedConnectionInterval()
	{
		if(BleManager.isServiceReady())
		{
			AppLog.d("setLowSpeedConnectionInterval BleManager.sIsStopSyncDataByDev="+BleManager.getStopSyncByDev());
			
			if(!BleManager.getStopSyncByDev())
			{
				BleManager.setConnectionInterval(false);
			}
		}
	}
	
	/**
	 * Stops the battery timer and resets BLE state, then closes the service connection before
	 * anything is rebuilt.
	 */
	public static void onDisconnected(Intent intent) {

		AppLog.d("Device disconnected");
		
		BatteryManager.stopTimer();

		BleManager.resetStates();
		
        if(BleManager.isServiceReady()) {
        	BleManager.sService.close();
        	BleManager.setGettingUARTState(false);
        	if(GlanceApp.get().isAppInForeground()) {
        		View view = null;
        		if(activity != null && activity.findViewById(R.id.btn_scan) != null) {
    				view = activity.findViewById(R.id.btn_scan);
    			}
        		// The anonymous Runnable can only capture an effectively final local, so the
        		// looked-up view is copied here.
        		final View finalView = view;
        		// new Handler() binds to the calling thread's looper, so this method must run on a
        		// looper thread such as the main thread.
        		Handler h = new Handler();
    			Runnable r = new Runnable() {
    			    @Override
    			    public void run() {
    			        startScanning(finalView);
    			    }
    			};
    			
    			// restart scanning after 2s
    			h.postDelayed(r, 2000);
        	}
        	else {
    			AppLog.d("Not start scanning becasue:");
    			AppLog.d("App is in background");
        	}
       } 
        
        GlanceApp.triggerAllConnectionStatusUpdate();
        
		updateActionBarStatus();
		// Log data retrieval and the Sync Now control are shut down on every disconnect, whether
		// or not scanning restarts.
		SportLogDataManager.endGetLogData();
		PairFragment.enableSyncNow(false);
	}
	
	/**
	 * Entries are filtered by boot mode, which defaults to 0xFF when the extra is missing. Values
	 * 0 and 0xFF count as normal mode; any other value, such as 1, keeps the device out of the
	 * list and away from the listener.
	 */
	public static void onFoundDevice(Intent intent) {
    	String deviceName = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME");
    	String deviceAddress = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS");
    	int bootMode = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT", 0xFF);
        
    	Device device = new Device();

		AppLog.d("Target Device found, name:" + deviceName + ", address: " + deviceAddress);
		device.deviceName = deviceName;
		device.deviceMac = deviceAddress;

		if(PairFragment.sDeviceListAdapter != null) {
			if(bootMode==0 || bootMode==0xFF){// when not in boot mode
				AppLog.d("Add Item!!!");
				PairFragment.sDeviceListAdapter.addItem(device);
			}
		}
		else {
			AppLog.e("PairFragment.sDeviceListAdapter is null!!!");
		}
		
		if(bootMode==0 || bootMode==0xFF){// when not in boot mode
			AppLog.d("Add Item!!!");
			
			if(GlanceApp.sScanDeviceResultListener != null) {
				GlanceApp.sScanDeviceResultListener.onScanReceived(device);
        	}
		}
		

		// 0x0FF equals 0xFF. A paired device in normal mode is connected to at once, unless a
		// post-login sync is running, in which case the method returns without stopping the scan.
		if(containPairedDevice(deviceAddress) && (bootMode==0 || bootMode==0x0FF)) {
			if(AppPref.getIsSyncingAfterLogin())
				return;
			
			BleManager.stopScanningTimer();
			BleManager.stopScanningPeripheral();
			
			BleManager.setScanState(false);
			
			// Records the device as the last clicked one so the adapter's connect timeout and UI
			// refer to the same device.
			if(PairFragment.sDeviceListAdapter != null) {
				PairFragment.sDeviceListAdapter.setLastClickedDeviceMac(deviceAddress);
				PairFragment.sDeviceListAdapter.setLastClickedDeviceName(deviceName);
			}
			
            if(BleManager.isServiceReady()) {
            	AppLog.d("BleManager sIsConnecting=" + (BleManager.getConnecting() ? "true" : "false") + ", sIsConnected=" + (BleManager.getConnected() ? "true" : "false"));
            	// This guard stops a duplicate connect when several scan results for the paired
            	// device arrive before the connecting flag takes effect.
            	if(!BleManager.getConnecting() && !BleManager.getConnected()) {
            		BleManager.connect(deviceAddress);
        			BleManager.setConnecting(true);
        			
        			updateActionBarStatus();
        			
        			// The timeout is started only after connect is requested;
        			// onCompletelyConnected cancels it.
        			DeviceListAdapter.sConnectTimeoutTimer.start();
            	}
            }
		}
	}

	/**
	 * Keeps at most one paired MAC. If the stored list is [A] and A is added, nothing changes. If
	 * it is [A, B] and A is added, it becomes [A]. If it is [B] and A is added, it becomes [A]. A
	 * null stored list is treated as empty.
	 */
	public static void addPairedDevice(String macAddress) {
		ArrayList<String> pairedDevices = AppPref.getPairedDevices();
		
		if(pairedDevices == null) {
			pairedDevices = new ArrayList<String>();
		}
		
		if(containPairedDevice(macAddress)) {
			if(pairedDevices.size() <= 1) {
				return;
			}
			else {
				pairedDevices.clear();
			}
		}
		else {
			pairedDevices.clear();
		}

		pairedDevices.add(macAddress);
		AppLog.d("PairedDevice add:" + macAddress);
		AppPref.savePairedDevices(pairedDevices);
		pairedDevices.clear();
	}

	/**
	 * Saves an empty list in place of the stored one; does nothing when no list is stored.
	 */
	public static void removePairedDevice() {
		if(AppPref.getPairedDevices() != null) {
			ArrayList<String> pairedDevices = AppPref.getPairedDevices();
			pairedDevices.clear();
	
			AppPref.savePairedDevices(pairedDevices);
		}
	}
	
	/**
	 * Removes the MAC if it is there and saves the list in either case.
	 */
	public static void removePairedDevice(String macAddress) {
		if(AppPref.getPairedDevices() != null) {
			ArrayList<String> pairedDevices = AppPref.getPairedDevices();
			if(pairedDevices.contains(macAddress)) {
				AppLog.d("PairedDevice remove:" + macAddress);
				pairedDevices.remove(macAddress);
			}
	
			AppPref.savePairedDevices(pairedDevices);
		}
	}
	
	/**
	 * Returns false when no list is stored.
	 */
	public static boolean containPairedDevice(String macAddress) {
		boolean result = false;
		
		if(AppPref.getPairedDevices() != null) {
			ArrayList<String> pairedDevices = AppPref.getPairedDevices();
			result = pairedDevices.contains(macAddress); 
		}
		
		return result;
	}
	
	/**
	 * Shows one of four states, checked in order: connected (status, MAC, name and battery),
	 * connecting, scanning and disconnected. The last three clear the other fields, except that
	 * connecting leaves the MAC and name unchanged.
	 */
	public static void updateActionBarStatus() {
		if(activity == null) {
			AppLog.e("Error, updateActionBarStatus activity null, not going to update action bar");
		}
		else {
			try {
				if(BleManager.getConnected()) {
					((TextView)activity.findViewById(R.id.action_bar_connection_status)).setText(activity.getResources().getString(R.string.connection_status_connected));
					((TextView)activity.findViewById(R.id.action_bar_connected_device_mac)).setText(AppPref.getLastMac());
					
					if(!TextUtils.isEmpty(BleManager.sConnectedDeviceName)) {
						((TextView)activity.findViewById(R.id.action_bar_connected_device_name)).setText(BleManager.sConnectedDeviceName);
					}
					else {
						((TextView)activity.findViewById(R.id.action_bar_connected_device_name)).setText("");
					}
					
					// A stored battery of 0 is shown as "-" with the percent unit, so 0 reads as
					// unknown rather than empty.
					if(AppPref.getBattery() != 0)
						((TextView)activity.findViewById(R.id.action_bar_battery)).setText(AppPref.getBattery() + activity.getString(R.string.unit_percent));	
					else
						((TextView)activity.findViewById(R.id.action_bar_battery)).setText("-" + activity.getString(R.string.unit_percent));
				}
				else {
					if(BleManager.getConnecting()) {
						((TextView)activity.findViewById(R.id.action_bar_connection_status)).setText(activity.getResources().getString(R.string.connection_status_connecting));
						((TextView)activity.findViewById(R.id.action_bar_battery)).setText("");
					}
					else {
						if(BleManager.getScanState()) {
							((TextView)activity.findViewById(R.id.action_bar_connection_status)).setText(activity.getResources().getString(R.string.connection_status_scanning));
							((TextView)activity.findViewById(R.id.action_bar_connected_device_mac)).setText("");
							((TextView)activity.findViewById(R.id.action_bar_connected_device_name)).setText("");
							((TextView)activity.findViewById(R.id.action_bar_battery)).setText("");
						}
						else {
							((TextView)activity.findViewById(R.id.action_bar_connection_status)).setText(activity.getResources().getString(R.string.connection_status_disconnected));
							((TextView)activity.findViewById(R.id.action_bar_connected_device_mac)).setText("");
							((TextView)activity.findViewById(R.id.action_bar_connected_device_name)).setText("");	
							((TextView)activity.findViewById(R.id.action_bar_battery)).setText("");
						}
					}
				}
			} 
			catch (NullPointerException e) {
				// A missing action bar view in the current layout makes findViewById return null;
				// the exception is caught here so a partial update does not crash the caller.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Packs the result for the handler, which reads only "ret"; "success" is stored but not used
	 * there.
	 */
	public static void onEnableUartData(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_ON_ENABLE_UART_DATA);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	public static void onDisableUartData(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_ON_DISABLE_UART_DATA);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	public static void onEnableRSCData(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_ENABLE_RSCDATA);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	public static void onDisableRSCData(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_DISABLE_RSCDATA);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	public static void onConnectCalled(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_CONNECT);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	public static void onStartScanningCalled(boolean success, int ret) {
		Message sendMsg = mHandler.obtainMessage(HANDLER_START_SCANNING);
		Bundle bundle = new Bundle();
		bundle.putBoolean("success", success);
		bundle.putInt("ret", ret);
		sendMsg.setData(bundle);
		mHandler.sendMessage(sendMsg);
	}
	
	
	/**
	 * Toggles between starting and stopping a scan; while connected, a click does nothing.
	 */
	public static class OnClickScan implements View.OnClickListener
	{

		@Override
		public void onClick(View view) {
			AppLog.d("Scan onclick");
			if(BleManager.isServiceReady()) {				
				if(!BleManager.getConnected()) {					
					if(!BleManager.getScanState()) {
						startScanning(view);
					}
					else {
						stopScanning(view);
					}
				}
			}
			else {
				AppLog.e("Bluetooth service null");
			}
		}	
	}
}
