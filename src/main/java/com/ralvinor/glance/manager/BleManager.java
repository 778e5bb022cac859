/*
 * Central static hub between the app and the BLE protocol layer: it starts a worker
 * (BleApiRunnable) on its own thread, queues device commands to it, and turns the framework's
 * local broadcasts into updates for managers, preferences and GlanceApp listeners. init must run
 * first, because it stores the Context and registers both receivers from a callback posted 2000 ms
 * later. Commands travel as DeviceCustomCommand objects through addApiCommand into the current
 * worker. Replies come back as broadcasts: receivedData hands a listed subset to the worker before
 * the long action chain in mBluetoothServiceBroadcastReceiver dispatches every action. The
 * connection flags, the worker reference and the dialog listener are shared state guarded by
 * mApiRunnableLock, and deInit reverses the receiver registration.
 */
package com.ralvinor.glance.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceMotionStreamRawData;
import com.ralvinor.bleframework.GlanceProtocolService;
import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.fragment.DevFragment;
import com.ralvinor.glance.fragment.SettingFragment;
import com.ralvinor.glance.listener.updateDialogConnectionStatusListener;
import com.ralvinor.glance.model.Alarm;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;

/**
 * Every member is static, so the whole process shares one BLE session state; resetting or
 * replacing fields here affects every screen that reads them.
 */
public class BleManager {

    /**
     * Set by init and used by isBLESupported, getBluetoothAdapter and the receiver registration;
     * those calls dereference it, so they fail before init has run.
     */
    private static Context mContext;
    /**
     * Cached adapter from init; when null, startScanningPeripheral and stopScanningPeripheral
     * quietly do nothing.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Read by the scanning-timer callback to decide whether a scan restart is still wanted;
     * written through setScanState.
     */
    private static boolean sIsScanStarted;
    private static boolean sIsConnected;
    private static boolean sIsConnecting;
    /**
     * Cleared by init, by resetStates and by the delayed session-replacement callback; it is
     * otherwise changed only through setStopSyncByDev.
     */
    private static boolean sIsStopSyncDataByDev;
    private static boolean sIsInFirmwareUpgradeMode;
    private static boolean sIsSkipRscp;
    private static boolean sIsGettingUART;
    private static boolean sIsGettingRsc;
    /**
     * True from the end of init until deInit; the ACTION_SERVICE_CONNECTED branch only starts
     * scanning while it is set, and resetStates leaves it untouched.
     */
    private static boolean sIsInit;
    /**
     * Public and written outside this class; resetStates sets it back to null, and the device-name
     * responses pass it to the settings listener as it stands.
     */
    public static String sConnectedDeviceName;
    /**
     * Compared against the address carried by ACTION_RSSI, so signal readings from other devices
     * are not forwarded; resetStates nulls it.
     */
    public static String sConnectedDeviceAddress;
    /**
     * -1 means no protocol version has been received for the current link: it is set to -1 on
     * reset, on GATT disconnect and on connect complete, and replaced only by a successful
     * protocol-version response.
     */
    private static int mCurrentProtocolVersion;
    /**
     * Wall-clock milliseconds of the last recordConnectionTime call; it stays 0 until the first
     * call, and it is read and written without the lock.
     */
    private static long mConnectTime;

    /**
     * Protocol service instance assigned elsewhere; isServiceReady and the Bluetooth state
     * receiver test it for null before use.
     */
    public static GlanceProtocolService sService = null;
    /**
     * Current worker that receives every queued command; it is replaced inside the delayed
     * callbacks from init, so callers must re-read it under mApiRunnableLock rather than keep a
     * copy.
     */
    private static BleApiRunnable mBleApiRunnable = null;
    /**
     * Keeps the previous worker reachable between init and the delayed kill, because
     * mBleApiRunnable is overwritten by then; the kill callback nulls it whether or not deinit was
     * needed.
     */
    private static BleApiRunnable mBleApiRunnableLastSession = null;
    /**
     * Handler and callback pairs are kept so a later init or deInit can cancel a delayed start
     * that has not fired yet.
     */
    private static Handler mKillLastSessionHandler = null;
    private static Handler mStartSessionHandler = null;
    private static Runnable mKillLastSessionRunnable = null;
    private static Runnable mRunnableStartApiRunnable = null;
    /**
     * Thread that runs mBleApiRunnable; a new one is started for every session replacement.
     */
    private static Thread mThread = null;
    /**
     * One-shot restart timer for scanning; see startScanningTimer.
     */
    private static Handler mScanningTimerHandler = null;
    private static Runnable mScanningTimerRunnable = null;
    /**
     * Monitor for the state flags, the worker reference, the listener and the timer fields; Java
     * monitors are reentrant, so a method holding it may call others that take it again.
     */
    private static Object mApiRunnableLock = new Object();
    /**
     * Dialog callback that receives integer status codes from the receiver; it is cleared by init
     * and read under the lock before each call.
     */
    public static updateDialogConnectionStatusListener sUpdateDialogConnectionStatusReceivedListener;

    /**
     * Clears the connection and sync flags and forgets the connected device and protocol version;
     * unlike init it does not touch sIsInit, the listener or the worker, so it is fit for a
     * mid-session reset.
     */
    public static void resetStates()
    {
        synchronized(mApiRunnableLock)
        {
            sIsScanStarted = false;
            sIsConnected = false;
            sIsConnecting = false;
            sIsStopSyncDataByDev = false;
            sIsInFirmwareUpgradeMode = false;
            sIsSkipRscp = false;
            sIsGettingUART = false;
            sIsGettingRsc = false;

            sConnectedDeviceAddress = null;
            sConnectedDeviceName = null;

            mCurrentProtocolVersion = -1;
        }
    }

    /**
     * All of these paired setters and getters take mApiRunnableLock so the worker thread and the
     * main thread see each flag's latest value.
     */
    public static void setScanState( boolean isStart )
    {
        synchronized(mApiRunnableLock)
        {
            sIsScanStarted = isStart;
        }
    }

    /**
     * Polled by the scanning-timer callback together with getConnecting and getConnected.
     */
    public static boolean getScanState()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsScanStarted;
        }
    }

    public static void setConnected( boolean isConnected )
    {
        synchronized(mApiRunnableLock)
        {
            sIsConnected = isConnected;
        }
    }

    public static boolean getConnected()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsConnected;
        }
    }

    public static void setConnecting( boolean isConnecting )
    {
        synchronized(mApiRunnableLock)
        {
            sIsConnecting = isConnecting;
        }
    }

    public static boolean getConnecting()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsConnecting;
        }
    }

    /**
     * Logs every change before storing it, which leaves a trace of who paused sync in the log.
     */
    public static void setStopSyncByDev( boolean isStopSync )
    {
        AppLog.d( "setStopSyncByDev: " + isStopSync );
        synchronized(mApiRunnableLock)
        {
            sIsStopSyncDataByDev = isStopSync;
        }
    }

    public static boolean getStopSyncByDev()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsStopSyncDataByDev;
        }
    }

    public static void setFirmwareUpgradeState( boolean isFwUpgrade )
    {
        synchronized(mApiRunnableLock)
        {
            sIsInFirmwareUpgradeMode = isFwUpgrade;
        }
    }

    public static boolean getFirmwareUpgradeState()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsInFirmwareUpgradeMode;
        }
    }

    public static void setSkipRSCP( boolean isSkipRscp )
    {
        synchronized(mApiRunnableLock)
        {
            sIsSkipRscp = isSkipRscp;
        }
    }

    public static boolean getSkipRSCP()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsSkipRscp;
        }
    }

    public static void setGettingUARTState( boolean isGettingUart )
    {
        synchronized(mApiRunnableLock)
        {
            sIsGettingUART = isGettingUart;
        }
    }

    public static boolean getGettingUARTState()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsGettingUART;
        }
    }

    public static void setGettingRSCPState( boolean isGettingRscp )
    {
        synchronized(mApiRunnableLock)
        {
            sIsGettingRsc = isGettingRscp;
        }
    }

    public static boolean getGettingRSCPState()
    {
        synchronized(mApiRunnableLock)
        {
            return sIsGettingRsc;
        }
    }

    /**
     * Replaces the dialog listener under the lock, since the receiver reads it inside the same
     * lock before invoking it.
     */
    public static void setUpdateDialogConnectionStatusListener( updateDialogConnectionStatusListener listener )
    {
        synchronized(mApiRunnableLock)
        {
            sUpdateDialogConnectionStatusReceivedListener = listener;
        }
    }

    /**
     * -1 means no version has been reported for this connection yet; see the field comment.
     */
    public static int getCurrentProtocolVersion()
    {
        synchronized(mApiRunnableLock)
        {
            return mCurrentProtocolVersion;
        }
    }

    public static void setCurrentProtocolVersion( int protocolVersion )
    {
        synchronized(mApiRunnableLock)
        {
            mCurrentProtocolVersion = protocolVersion;
        }
    }

    /**
     * Stores System.currentTimeMillis(), so getConnectTime returns epoch milliseconds, for example
     * a value near 1.7e12, and 0 before the first call.
     */
    public static void recordConnectionTime()
    {
        mConnectTime = System.currentTimeMillis();
    }

    public static long getConnectTime()
    {
        return mConnectTime;
    }

    /**
     * Sets up a session: it stores the Context, clears the flags and listener, checks BLE support,
     * then posts a callback 2000 ms later that re-registers both receivers and starts a fresh
     * BleApiRunnable thread. If the previous worker is still running, that callback first deinits
     * it. The Handler is created without a Looper argument, so init must run on a thread that has
     * one, and the callback runs on that same thread.
     */
    public static void init( Context context )
    {
        mContext = context;

        synchronized(mApiRunnableLock)
        {
            sIsScanStarted = false;
            sIsConnected = false;
            sIsConnecting = false;
            sIsStopSyncDataByDev = false;
            sIsInFirmwareUpgradeMode = false;
            sIsSkipRscp = false;
            sIsGettingUART = false;
            sIsGettingRsc = false;

            sUpdateDialogConnectionStatusReceivedListener = null;

            // A missing BLE feature only shows a toast; init carries on, so callers cannot rely on
            // a failed check to stop the session.
            if (isBLESupported() == false) {

                Toast.makeText(context, context.getString(R.string.toast_error_ble_not_support), Toast.LENGTH_SHORT).show();
            }
            // A null adapter is logged and toasted but not fatal; scanning methods later skip
            // their work because of the null test on this field.
            mBluetoothAdapter = getBluetoothAdapter();

            if (mBluetoothAdapter == null) {
                AppLog.e("Cannot get Bluetooth Adapter");
                Toast.makeText(context, context.getString(R.string.toast_error_ble_not_support), Toast.LENGTH_SHORT).show();
            }

            AppLog.e("new mBleApiRunnable()");

            // A worker whose thread has not finished belongs to an earlier init; it must be shut
            // down before a new one is started so two workers never consume broadcasts at once.
            if (mBleApiRunnable != null && !mBleApiRunnable.isThreadFinished()) {

                AppLog.d("Last BleApiRunnable thread is still alive");
                // Cancels a kill still pending from an earlier init, so repeated init calls within
                // two seconds collapse into one replacement.
                if (mKillLastSessionHandler != null && mKillLastSessionRunnable != null) {
                    mKillLastSessionHandler.removeCallbacks(mKillLastSessionRunnable);
                }
                // Saved because the callback below overwrites mBleApiRunnable; without this
                // reference the old worker could not be deinitialized.
                mBleApiRunnableLastSession = mBleApiRunnable;

                //byebye 2 second later
                mKillLastSessionRunnable = new Runnable() {

                    @Override
                    public void run() {

                        AppLog.d("Going to kill Last BleApiRunnable thread");

                        // The worker may have finished on its own during the wait, in which case
                        // deinit is skipped.
                        if (mBleApiRunnableLastSession != null && !mBleApiRunnableLastSession.isThreadFinished()) {
                            AppLog.d("Kill Last BleApiRunnable thread");
                            //before leaving deinit first
                            mBleApiRunnableLastSession.deinit();
                        }

                        //set to null regardless
                        mBleApiRunnableLastSession = null;

                        // Cleared again because the old worker may have changed these flags during
                        // the two-second wait.
                        synchronized(mApiRunnableLock) {
                            sIsScanStarted = false;
                            sIsConnected = false;
                            sIsConnecting = false;
                            sIsStopSyncDataByDev = false;
                            sIsInFirmwareUpgradeMode = false;
                            sIsSkipRscp = false;
                            sIsGettingUART = false;
                            sIsGettingRsc = false;
                        }

                        // Unregistering first keeps the receiver from being registered twice when
                        // init is called again.
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBluetoothServiceBroadcastReceiver);

                        // Context.unregisterReceiver throws IllegalArgumentException for a
                        // receiver that is not registered, which is the normal case on the first
                        // init, so the exception is logged and ignored.
                        try {
                            AppLog.d("BleManager.Init(), try to unregister mBluethoothStateReceiver first");

                            if (mContext != null && mBluethoothStateReceiver != null) {
                                mContext.unregisterReceiver(mBluethoothStateReceiver);
                            }
                        } catch (Exception ignore) {
                            AppLog.e(ignore.toString());
                        }

                        // Local broadcasts from the protocol layer and the worker arrive here,
                        // filtered by makeGattUpdateIntentFilter.
                        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBluetoothServiceBroadcastReceiver, BleManager.makeGattUpdateIntentFilter());

                        // Adapter on/off changes are system broadcasts, so this receiver is
                        // registered on the Context rather than through LocalBroadcastManager.
                        mContext.registerReceiver(mBluethoothStateReceiver, bluetoothStateIntentFilter());

                        // The worker is created and published under the lock so addApiCommand sees
                        // either the old or the new instance, never a half-built one.
                        synchronized(mApiRunnableLock) {
                            mBleApiRunnable = new BleApiRunnable(mContext);
                            mThread = new Thread(mBleApiRunnable);
                            mThread.start();
                        }
                    }
                };

                // Posted to the calling thread's Looper; with a 2000 ms delay, a call at t=0
                // replaces the worker at about t=2000 ms.
                mKillLastSessionHandler = new Handler();
                mKillLastSessionHandler.postDelayed(mKillLastSessionRunnable, 2000);

            } else {

                // A first init, or one whose earlier worker has stopped, takes this branch; any
                // start still pending from a previous call is cancelled so only one worker thread
                // is created.
                if (mStartSessionHandler != null && mRunnableStartApiRunnable != null) {
                    mStartSessionHandler.removeCallbacks(mRunnableStartApiRunnable);
                }

                // Same registration and start steps as the kill path, without shutting down a
                // previous worker.
                mRunnableStartApiRunnable = new Runnable() {

                    @Override
                    public void run() {

                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBluetoothServiceBroadcastReceiver);

                        try {
                            AppLog.d("BleManager.Init(), try to unregister mBluethoothStateReceiver first");

                            if (mContext != null && mBluethoothStateReceiver != null) {
                                mContext.unregisterReceiver(mBluethoothStateReceiver);
                            }
                        } catch (Exception ignore) {
                            AppLog.e(ignore.toString());
                        }

                        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBluetoothServiceBroadcastReceiver, BleManager.makeGattUpdateIntentFilter());
                        mContext.registerReceiver(mBluethoothStateReceiver, bluetoothStateIntentFilter());

                        synchronized(mApiRunnableLock) {
                            mBleApiRunnable = new BleApiRunnable(mContext);
                            mThread = new Thread(mBleApiRunnable);
                            mThread.start();
                        }
                    }
                };

                // Posted on the calling thread, so the receivers are registered and the worker
                // started on that thread after the delay.
                mStartSessionHandler = new Handler();
                mStartSessionHandler.postDelayed(mRunnableStartApiRunnable, 2000);
            }

            sIsStopSyncDataByDev = false;
            sIsSkipRscp = false;
            sIsInFirmwareUpgradeMode = false;

            // Set at once, although the worker starts two seconds later; commands queued in
            // between go to the old worker if there is one and are dropped when mBleApiRunnable is
            // null.
            sIsInit = true;
        }
    }

    /**
     * Checks the system feature flag through mContext, so it requires init to have stored a
     * Context.
     */
    public static boolean isBLESupported() {
        return(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));

    }

    /**
     * Reads the adapter through the BluetoothManager system service using mContext; init caches
     * the result in mBluetoothAdapter.
     */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Uses the platform default adapter, not the cached one, so it works before init; when the
     * adapter is off it starts the system enable dialog and the answer comes back to the
     * activity's onActivityResult.
     */
    public static void requestEnableBT(Activity activity) {

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {

            AppLog.e("Error, Could not find bluetooth function");
            Toast.makeText(activity, activity.getString(R.string.toast_error_could_not_find_bt_function), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {

            Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // request code passed back to onActivityResult()
            int REQUEST_ENABLE_BT = 1;
            activity.startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
        }
    }

    /**
     * True when the device has any Bluetooth adapter at all.
     */
    public static boolean haveBT()
    {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null);
    }

    /**
     * The adapter is dereferenced without a null test, so callers need haveBT() to be true first.
     */
    public static boolean isEnabledBT()
    {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Ready means a service object exists and reports itself initialized; the Bluetooth state
     * receiver uses this to decide whether to initialize before scanning.
     */
    static public boolean isServiceReady()
    {
        return (sService != null && sService.isInitialized() == true);
    }

    /**
     * Ends the session: cancels any delayed start or kill, queues a stop-scan command, marks the
     * link disconnected and unregisters both receivers. The worker thread is not stopped and
     * mBleApiRunnable is kept. A deInit within two seconds of init cancels the pending start, so
     * no new worker is created.
     */
    public static void deInit()
    {
        AppLog.d("BleManager.deInit()");
        synchronized(mApiRunnableLock) {

            sIsInit = false;

            // Removing the pending callback matters: otherwise it would re-register the receivers
            // after deInit.
            if(mKillLastSessionHandler != null && mKillLastSessionRunnable != null )
            {
                mKillLastSessionHandler.removeCallbacks(mKillLastSessionRunnable);
                mKillLastSessionHandler = null;
            }

            if(mStartSessionHandler != null && mRunnableStartApiRunnable != null )
            {
                mStartSessionHandler.removeCallbacks(mRunnableStartApiRunnable);
                mStartSessionHandler = null;
            }

            // Called while holding the lock; stopScanningPeripheral reaches addApiCommand, which
            // takes the same monitor again without blocking.
            stopScanningPeripheral();

            sIsConnected = false;

            // A null Context means init never ran, so there are no receivers to unregister.
            if(mContext == null)
            {
                return;
            }

            // Unregistering is wrapped because the receiver may not be registered yet, as when
            // deInit follows init by less than two seconds.
            try {
                AppLog.d("BleManager.deInit(), unregister mBluetoothServiceBroadcastReceiver");
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBluetoothServiceBroadcastReceiver);
            } catch (Exception ignore) {
                AppLog.e("Ignore this exception");
                AppLog.e(ignore.toString());
            }

            try {
                AppLog.d("BleManager.deInit(), unregister mBluethoothStateReceiver");

                if (mContext != null && mBluethoothStateReceiver != null) {
                    mContext.unregisterReceiver(mBluethoothStateReceiver);
                }
            } catch (Exception e) {
                AppLog.e(e.toString());
            }
        }

        AppLog.d("end of BleManager.deInit()");
    }

    /**
     * Receives every action in makeGattUpdateIntentFilter on the main thread, where
     * LocalBroadcastManager delivers. It pulls the device name and address, lets receivedData pass
     * listed replies to the worker, then walks one long if-else chain by action string. Most
     * replies follow one pattern: read the result extra, toast if the device is busy, notify the
     * matching GlanceApp listener when set, then log success or failure.
     */
    public static final BroadcastReceiver mBluetoothServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The two scanning actions carry no device extras, so these empty strings are what
            // they log.
            String deviceName = "";
            String deviceAddress = "";

            if(action.equals("com.ralvinor.bleframework.ACTION_SCANNING_DEVICE"))
            {
                //do nothing
            }
            else if(action.equals("com.ralvinor.bleframework.ACTION_SCANNING_STOPPED"))
            {
                //do nothing
            }
            else
            {
                // Absent extras come back as null, so a broadcast without an address leaves
                // deviceAddress null for the branches below.
                deviceName = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME");
                deviceAddress = intent.getStringExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS");
            }

            AppLog.i("Received Action - " + action + " from " + deviceName);

            // The worker gets the action before the UI and managers react to it, so its command
            // queue can move on first.
            BleManager.receivedData(action);

            // A GATT connection alone changes nothing here; the app waits for
            // GLANCE_CONNECT_COMPLETE before treating the device as connected.
            if (action.equals("com.ralvinor.bleframework.ACTION_GATT_CONNECTED")) {

                //do nothing till we received ACTION_GLANCE_CONNECT_COMPLETE

            } else if (action.equals("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED")) {

                // Firmware data cached on GlanceApp belongs to the link that just dropped, so it
                // is zeroed before listeners and managers are told about the disconnect.
                GlanceApp.deviceFWBuildNumber = 0;
                GlanceApp.deviceFWMinorVer = 0;
                GlanceApp.deviceFWMajorVer = 0;
                GlanceApp.deviceFirmwareID = "";

                BleManager.setCurrentProtocolVersion( -1 );

                synchronized(mApiRunnableLock) {

                    if (sUpdateDialogConnectionStatusReceivedListener != null) {
                        // Passes status code 7 to the dialog listener under the lock, so a
                        // listener set or cleared concurrently is seen consistently.
                        sUpdateDialogConnectionStatusReceivedListener.onConnectionStatusUpdated(7);
                    }
                }

                PairDeviceManager.onDisconnected(intent);

                if (GlanceApp.sRscMotionDataListener != null) {
                }

                ProfileManager.handleDeviceDisconnect();

            } else if (action.equals("com.ralvinor.bleframework.ACTION_FOUND_DEVICE")) {

                // Defaults apply when the scan result lacks an extra: false for DFU mode, 0xff for
                // boot mode and 112 for button state.
                boolean isDfuMode = intent.getBooleanExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE", false);
                int bootMode = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT", 0xff);
                int buttonState = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE", 112);

                byte[] macAddr = intent.getByteArrayExtra("com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR");

                AppLog.d("DevFragment ACTION_FOUND_DEVICE isDfuMode=" + isDfuMode + ", deviceName=" + deviceName + ", deviceAddress=" + deviceAddress);
                AppLog.d("ACTION_FOUND_DEVICE bootMode=" + bootMode);
                AppLog.d("ACTION_FOUND_DEVICE buttonState=" + buttonState + " deviceAddress="+deviceAddress);

                // Every found device, DFU or not, reports its button state to the listener first.
                if (GlanceApp.sGlanceButtonReceivedListener != null) {

                    GlanceApp.sGlanceButtonReceivedListener.onButtonStateReceived(deviceName, deviceAddress, buttonState);
                }

                // Builds the MAC as lowercase hex with no separators; masking with 0xff stops sign
                // extension, so bytes {0x0A, -1} give "0aff" rather than a negative number.
                if( macAddr != null )
                {
                    String macAddr_str = "";
                    for (int ii=0; ii < macAddr.length; ii++) {

                        macAddr_str = macAddr_str + String.format("%02x", macAddr[ii]&0xff);
                    }

                    AppLog.d("ACTION_FOUND_DEVICE macAddr str=" + macAddr_str + ", macAddr=" + macAddr_str);
                }

                // Devices in DFU mode go to the developer listener for firmware work; all others
                // go to PairDeviceManager for normal pairing.
                if(isDfuMode)
                {
                    if (GlanceApp.sDevRecievedListener != null) {
                        GlanceApp.sDevRecievedListener.onFoundDfuDevice( deviceName, deviceAddress);
                    }
                }
                else
                {
                    PairDeviceManager.onFoundDevice(intent);
                }

            } else if (action.equals("com.ralvinor.bleframework.ACTION_SCANNING_DEVICE")) {

                // Scanning started: code 2 goes to the dialog listener, then PairDeviceManager is
                // told.
                synchronized(mApiRunnableLock) {

                    if (sUpdateDialogConnectionStatusReceivedListener != null) {
                        sUpdateDialogConnectionStatusReceivedListener.onConnectionStatusUpdated(2);
                    }
                }

                PairDeviceManager.onScanningStarted(intent);

            } else if (action.equals("com.ralvinor.bleframework.ACTION_SCANNING_STOPPED"))
            {

                // Scanning stopped: code 3 goes to the dialog listener, then PairDeviceManager is
                // told.
                synchronized(mApiRunnableLock) {

                    if (sUpdateDialogConnectionStatusReceivedListener != null) {
                        sUpdateDialogConnectionStatusReceivedListener.onConnectionStatusUpdated(3);
                    }
                }

                PairDeviceManager.onScanningStopped( intent );

            } else if (action.equals("com.ralvinor.bleframework.DEVICE_DOES_NOT_SUPPORT_UART")) {

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE")) {

                // The point where the device counts as fully connected: the worker learns the
                // address, the dialog listener gets code 5, the protocol version is cleared for a
                // fresh query and PairDeviceManager finishes pairing.
                AppLog.d("ACTION_GLANCE_CONNECT_COMPLETE deviceName=" + deviceName + ", deviceAddresss=" + deviceAddress);

                synchronized(mApiRunnableLock) {

                    // Skipped when no worker exists yet, for example during the two seconds after
                    // the first init.
                    if( mBleApiRunnable != null )
                        mBleApiRunnable.SetDeviceAddress(deviceAddress);

                    if (sUpdateDialogConnectionStatusReceivedListener != null) {
                        sUpdateDialogConnectionStatusReceivedListener.onConnectionStatusUpdated(5);
                    }

                    BleManager.setCurrentProtocolVersion( -1 );
                }

                PairDeviceManager.onCompletelyConnected( intent );

            } else if (action.equals("com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2")) {

                // Each RSC sample is saved to preferences before GlanceApp is notified, so
                // listeners reading preferences see the new values.
                AppLog.d("RSC Data");

                GlanceProtocolService.RSCData2 rscData;
                rscData = (GlanceProtocolService.RSCData2) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_RSC_DATA2");

                AppPref.saveActivityDetailData( rscData );

                GlanceApp.triggerAllRscFinished();

                if (GlanceApp.sRscMotionDataListener != null) {
                    // The motion value enum goes out as its ordinal, so listeners depend on the
                    // enum's declaration order.
                    GlanceApp.sRscMotionDataListener.onMotionDataRscRecieved(rscData.mMotionValue.ordinal(), rscData.mPostureLR, rscData.mPostureUD);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE")) {

                // The battery reply only checks for a busy error here; the values themselves are
                // read by BatteryManager from the same intent.
                GlanceStatus.ErrorResponse level = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, level );

                AppLog.d("Battery Level");

                BatteryManager.onReceiveBatteryStatus( intent );

            } else if (action.equals("com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM")) {

                AppLog.d("Received Motion Stream Data");

                // Only RAW streams are logged; other stream types are received and then ignored.
                GlanceStatus.StreamType streamType = (GlanceStatus.StreamType) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_MOTION_STREAM_TYPE");

                AppLog.d("StreamType:" + streamType);

                if (streamType == GlanceStatus.StreamType.RAW) {

                    GlanceMotionStreamRawData mData = (GlanceMotionStreamRawData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_MOTION_STREAM_DATA");

                    String str = "Motion Stream Raw Data hex values: ";
                    for (int ii = 0; ii < mData.getRawData().length; ii++) {
                        // Each boxed Byte is formatted with %02x, and the Formatter adds 256 to
                        // negative bytes, so -1 logs as "0xff " and 10 as "0x0a ".
                        str += String.format("0x%02x ", (Byte) mData.getRawData()[ii]);
                    }
                    AppLog.d(str);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE")) {

                // On success all seven version fields go into GlanceApp statics before the version
                // listener runs, so the listener can read them; on failure the cached values stay
                // as they were.
                GlanceStatus.FirmwareVersion mData = (GlanceStatus.FirmwareVersion) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_FW_VER");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get Firmware Version:" + mData.toString());

                    GlanceApp.deviceFWMajorVer = mData.getFirmwareMajorVersion();
                    GlanceApp.deviceFWMinorVer = mData.getFirmwareMinorVersion();
                    GlanceApp.deviceFWBuildNumber = mData.getBuildNumber();
                    GlanceApp.deviceFWALGMajorVer = mData.getAlgorithmMajorNumber();
                    GlanceApp.deviceFWALGMinorVer = mData.getAlgorithmMinorNumber();
                    GlanceApp.deviceFWBootMajorVer = mData.getBootloaderMajorNumber();
                    GlanceApp.deviceFWBootMinorVer = mData.getBootLoaderMinorNumber();

                    if (GlanceApp.sVersionRecievedListener != null) {

                        GlanceApp.sVersionRecievedListener.onVersionReceived(mData.toString());
                    }

                } else {

                    AppLog.d("Get Firmware Version: Fail");

                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE")) {

                // The BLE ID is only logged as hex bytes, in the same byte-by-byte form as the
                // motion stream dump.
                GlanceStatus.BLEID mbleId = (GlanceStatus.BLEID) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_BLE_ID");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    String str = "Data hex values: ";
                    for (int ii = 0; ii < mbleId.getByte().length; ii++) {

                        str += String.format("0x%02x ", (Byte) mbleId.getByte()[ii]);
                    }
                    AppLog.d("Get BLIE ID/Mac address: " + str);

                } else {

                    AppLog.d("Get BLIE ID/Mac address: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE")) {

                // The developer listener gets the result whatever it is; only the log line depends
                // on success.
                GlanceStatus.ErrorResponse result = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );
                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onExecuteShipmentModeReceived(result);
                }

                if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Shipment Mode: Success");

                } else {

                    AppLog.d("Shipment Mode: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE")) {

                // The same reply has two consumers: while SettingFragment.isSettingTime is true
                // the settings listener gets it, otherwise DateTimeManager handles it as part of
                // its own sync.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );
                if( SettingFragment.isSettingTime )
                {
                    if (GlanceApp.sSettingListener != null) {
                        GlanceApp.sSettingListener.onSetTimeReceived( success );
                    }
                }
                else
                {
                    DateTimeManager.onReceivedSetDateTimeResponse( intent );
                }
            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE")) {

                // Busy toast first, then DateTimeManager reads the time from the intent itself.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );
                DateTimeManager.onReceivedGetDateTimeResponse( intent );

            } else if( action.equals("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE") ) {

                // Sport log transfer progress, defaulting to 0, goes to the worker under the lock;
                // this branch assumes a worker exists.
                int progress = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA",0);

                AppLog.d("Device Response: Get  Log Data  progress=" + progress );

                synchronized( mApiRunnableLock ) {

                    mBleApiRunnable.updateLogDataProgress(progress);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE")) {

                // SportLogDataManager reads the log payload from the intent; only the busy check
                // happens here.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                SportLogDataManager.onReceiveLogDataResponse( intent );

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE")) {

                // The listener gets the stored sConnectedDeviceName, not the name that was sent,
                // so it sees whatever the field holds when the reply arrives.
                GlanceStatus.ErrorResponse name = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT");
                ToastErrorIfDeviceBusy( context, action, name );

                if (name == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Set Device Name: Success " + sConnectedDeviceName);

                } else {

                    AppLog.d("Set Device Name: Fail ");

                }

                if (GlanceApp.sSettingListener != null) {

                    GlanceApp.sSettingListener.onSetDeviceNameReceived(name, sConnectedDeviceName);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE")) {

                // The name read from the device is only logged; it is not stored.
                GlanceStatus.DeviceName mData = (GlanceStatus.DeviceName) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GLANCE_NAME");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get Device Name: " + mData.getString());

                } else {

                    AppLog.d("Get Device Name: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE")) {

                // Acknowledgement for a sport log fetch; SportLogDataManager reads the intent to
                // continue its retrieval sequence.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                AppLog.d("GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE");

                SportLogDataManager.onReceiveLogDataGetAck( intent );

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT")) {

                // A command timeout is passed to the worker, then any sport log retrieval in
                // progress is ended so it does not wait for data that is not coming.
                AppLog.d("Send Command Timeout");

                synchronized( mApiRunnableLock )
                {
                    mBleApiRunnable.receivedTimeout();
                }

                SportLogDataManager.endGetLogData();

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE")) {

                // Acknowledgement for a sleep log fetch; SleepLogDataManager continues from the
                // intent.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                AppLog.d("Device Response: Set Ack Get Sleep Log Data");

                SleepLogDataManager.onReceiveSleepLogDataGetAck( intent );

            } else if (action.equals("com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE")) {
                // Sleep log progress, defaulting to 0, is passed to the worker under the lock in
                // the same way as sport log progress.
                int progress = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA", 0);
                AppLog.d("Device Response: Get Sleep Log Data  progress=" + progress);

                synchronized (mApiRunnableLock) {

                    mBleApiRunnable.updateSleepLogDataProgress(progress);
                }

            } else if (action.equals("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE")) {

                // SleepLogDataManager parses the sleep payload from the intent after the busy
                // check.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                SleepLogDataManager.onReceiveSleepData( intent );

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE");

                // A valid answer holds four pointers, sent-log start and end then current-log
                // start and end, logged as four-digit hex, so 18 prints as 0x0012; any other
                // length is logged as a failure.
                int[] infoResult = (int[]) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_HEIGHT");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {


                    if( infoResult.length == 4 ) {

                        AppLog.d(String.format( "Device Response:  Get Pstorage Log Info: Start Pointer of Sent Log:0x%04x,  End Pointer of Sent Log:0x%04x ", infoResult[0], infoResult[1] ));
                        AppLog.d(String.format( "Device Response:  Get Pstorage Log Info: Start Pointer of Current Log:0x%04x,  End Pointer of Current Log:0x%04x ", infoResult[2], infoResult[3] ));
                    }

                    else {

                        AppLog.d("Device Response:  Get Pstorage Log Info: Fail, Reason: Integer Array size not equal to four");
                    }

                } else {

                    AppLog.d("Device Response:  Get Pstorage Log Info: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED")) {

                // The connected device lacks the expected service; a disconnect is queued only
                // while a connection attempt is in progress, and the user is told by toast.
                AppLog.d("Device Response: ACTION_GLANCE_SERVICE_NOT_MATCHED");

                if( sIsConnecting ) {
                    BleManager.disconnect();
                }

                if (mContext != null ) {
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_service_uuid_not_matched), Toast.LENGTH_SHORT).show();
                }

            } else if (action.equals(BleApiRunnable.ACTION_SERVICE_CONNECTED)) {

                // Sent by the worker once it has bound the service; scanning starts only while
                // sIsInit is set, so a deInit that came first suppresses the scan.
                AppLog.d("BleApiRunnable sends ACTION_SERVICE_CONNECTED");

                synchronized (mApiRunnableLock) {

                    if (sIsInit) {

                        PairDeviceManager.startScanning(null);
                    }
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE")) {

                // Result of enabling or disabling auto-walk; the developer listener sees every
                // outcome, including failures.
                AppLog.d("Device Response: GLANCE_SET_AUTOWALK_RESPONSE");

                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetAutoWalkReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Set AutoWalk: Success");

                } else {

                    AppLog.d("Device Response: Set AutoWalk: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_GET_AUTOWALK_RESPONSE");

                // A missing extra gives -1, so listeners can tell "no value" from real states.
                int enable = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_AUTOWALK",-1);
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetAutoWalkReceived(errorResponse, enable);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get AutoWalk: " + enable );

                } else {

                    AppLog.d("Device Response: Get AutoWalk: Fail:" + errorResponse);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE")) {

                // Result of the brown-out enable or disable commands, handled like the auto-walk
                // reply.
                AppLog.d("Device Response: GLANCE_SET_BROWNOUT_RESPONSE");

                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetBrownOutReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Set BrownOut: Success");

                } else {

                    AppLog.d("Device Response: Set BrownOut: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_GET_BROWNOUT_RESPONSE");

                // Brown-out state read from the device; -1 when the extra is absent.
                int enable = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_BROUNOUT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetBrownOutReceived(errorResponse, enable);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get BrownOut: " + enable );

                } else {

                    AppLog.d("Device Response: Get BrownOut: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE")) {

                // Brightness replies go to both the developer and the settings listener, since
                // either screen may have sent the command.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetBrightnessReceived(result);
                }

                if (GlanceApp.sSettingListener != null) {

                    GlanceApp.sSettingListener.onSetBrightnessReceived(result);
                }

                if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Set screen brightness: Success");

                } else {

                    AppLog.d("Set screen brightness: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE")) {

                // Brightness level read from the device, -1 if absent; the level is passed on
                // along with the result.
                int result = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetBrightnessReceived(errorResponse, result);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get screen brightness: " + result );

                } else {

                    AppLog.d("Get screen brightness: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_FACTORY_RESET_RESPONSE");

                // The factory reset outcome goes to the developer listener; a failure is logged
                // with its error code.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onFactoryResetReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Factory Reset: Success");

                } else {

                    AppLog.d("Device Response: Factory Reset: Fail, Error Code: " + errorResponse);
                }

            } else if (action.equals("com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE")) {

                // The voltage log object goes to the listener together with the result, even when
                // the result is an error.
                GlanceStatus.VoltageLogData voltagelogData = (GlanceStatus.VoltageLogData) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA");
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetVoltageLogReceived(errorResponse,voltagelogData);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Voltage Log: Success");

                } else {

                    AppLog.d("Device Response: Voltage Log: Fail, Error Code: " + errorResponse);
                }

            } else if (action.equals("com.ralvinor.bleframework.ACTION_RSSI")) {

                // -999 marks a missing RSSI extra; readings whose address differs from
                // sConnectedDeviceAddress are dropped, so scan-time RSSI from other devices does
                // not reach the listener.
                int rssi = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_RSSI", -999 );

                AppLog.d("Device RSSI: " + rssi + ",deviceAddress:" + deviceAddress);

                if (GlanceApp.sDevRecievedListener != null && deviceAddress.equals( BleManager.sConnectedDeviceAddress ) ) {

                    GlanceApp.sDevRecievedListener.onRssiReceived(rssi);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE")) {

                // Power mode set result, forwarded and logged like the other set replies.
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetPowerModeReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Set power mode: Success");

                } else {

                    AppLog.d("Set power mode: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE")) {

                // Power mode read from the device, -1 when absent.
                int powerMode = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_POWER_MODE",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetPowerModeReceived(errorResponse, powerMode);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get power mode: " + powerMode);


                } else {

                    AppLog.d("Get power mode: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE")) {

                // Transmit power as the device reports it, logged in dBm; -1 when the extra is
                // absent.
                int txPower = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_TXPOWER",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetTxPowerReceived(errorResponse, txPower);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get TX Power: " + txPower + " dBm");

                } else {

                    AppLog.d("Device Response: Get TX Power: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE")) {

                // This reply carries an integer result and a separate error response; both go to
                // the listener.
                int result = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetConnectionIntervalReceived(errorResponse, result);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Set Connection Interval, Result: " + result);

                } else {

                    AppLog.d("Device Response: Set Connection Interval: Fail");

                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE")) {

                // Connection interval read from the device, -1 when absent, as the worker received
                // it.
                int interval = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetConnectionIntervalReceived(errorResponse, interval);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get Connection Interval: " + interval );

                } else {

                    AppLog.d("Device Response: Get Connection Interval: Fail" );
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE")) {

                // Step count read from the device, -1 when absent; a failure is logged at error
                // level.
                int STEP_COUNT = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_STEP_COUNT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetStepCountReceived(errorResponse, STEP_COUNT);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get Step Count: " + STEP_COUNT );

                } else {

                    AppLog.e("Device Response: Get Step Count: Fail" );
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE")) {
                // Result of ending calibration; the integer result and the error response both go
                // to the developer listener.
                int result = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION",-1);
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if(GlanceApp.sDevRecievedListener != null){

                    GlanceApp.sDevRecievedListener.onGetFinishCalibrationReceived(errorResponse,result);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Finish Calibration Result: " + result );

                } else {

                    AppLog.e("Device Response: Finish Calibration Result: Fail" );
                }
            }else if(action.equals("com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE")){
                // Result for one calibrated face; its toString is logged only on success, since
                // the object may be unusable on failure.
                GlanceStatus.CalibrationFaceResult result = (GlanceStatus.CalibrationFaceResult)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if(GlanceApp.sDevRecievedListener != null){

                    GlanceApp.sDevRecievedListener.onGetCalibrateFaceNReceived(errorResponse,result);
                }

                if(errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE){
                    AppLog.d("Device Response: Operate Calibration for Face: " + result.toString());
                }else{
                    AppLog.e("Device Response: Operate Calibration for Face: Fail" );
                }

            }else if(action.equals("com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE")){
                // On success, uncalibrated data also shows a toast with the offsets and scales,
                // for example "IsCal=NO,offsetXYZ=1,2,3,ScaleXYZ=4,5,6".
                GlanceStatus.CalibrationData calibrationData = (GlanceStatus.CalibrationData)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_LP_CALIBRATION_DATA");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if(GlanceApp.sDevRecievedListener != null){

                    GlanceApp.sDevRecievedListener.onGetLPCalibrationDataReceived(errorResponse,calibrationData);
                }

                if(errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE){
                    AppLog.d("Device Response: Get Calibration: "+calibrationData.toString());

                    if( !calibrationData.isCalibrated() ) {

                        String output = String.format("IsCal=NO,offsetXYZ=%d,%d,%d,ScaleXYZ=%d,%d,%d",
                                calibrationData.getOffsetX(),
                                calibrationData.getOffsetY(),
                                calibrationData.getOffsetZ(),
                                calibrationData.getScaleX(),
                                calibrationData.getScaleY(),
                                calibrationData.getScaleZ());

                        Toast.makeText(context, output, Toast.LENGTH_SHORT).show();
                    }

                }else{
                    AppLog.e("Device Response: Get Calibration: Fail");
                }

            }else if(action.equals("com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE")){
                // Same handling as the LP calibration reply, with a "FIFO, " prefix on the toast
                // so the two sources can be told apart.
                GlanceStatus.CalibrationData calibrationData = (GlanceStatus.CalibrationData)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_FIFO_CALIBRATION_DATA");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if(GlanceApp.sDevRecievedListener != null){

                    GlanceApp.sDevRecievedListener.onGetFIFOCalibrationDataReceived(errorResponse,calibrationData);
                }

                if(errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE){
                    AppLog.d("Device Response: Get FIFO Calibration: "+calibrationData.toString());

                    if( !calibrationData.isCalibrated() ) {

                        String output = String.format("FIFO, IsCal=NO,offsetXYZ=%d,%d,%d,ScaleXYZ=%d,%d,%d",
                                calibrationData.getOffsetX(),
                                calibrationData.getOffsetY(),
                                calibrationData.getOffsetZ(),
                                calibrationData.getScaleX(),
                                calibrationData.getScaleY(),
                                calibrationData.getScaleZ());

                        Toast.makeText(context, output, Toast.LENGTH_SHORT).show();
                    }

                }else{
                    AppLog.e("Device Response: Get FIFO Calibration: Fail");
                }

            }else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE")){
                // The raw int array goes to the listener first; on success each value is logged
                // with %02x, so 5 prints as "0x05, " and 300 as "0x12c, ".
                int[] result = (int[]) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");

                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if(GlanceApp.sDevRecievedListener != null){
                    GlanceApp.sDevRecievedListener.onGetPstorDataReceived(errorResponse,result);
                }

                if(errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE){
                    String hexValue = "";

                    for(int ii = 0; ii < result.length; ii++){
                        hexValue += String.format("0x%02x, ", result[ii]);
                    }

                    AppLog.d("Device Response: Get Pstorage Data: "+hexValue);
                }else{
                    AppLog.e("Device Response: Get Pstorage Data: Fail");
                }
            }else if(action.equals("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133")){
                // This connection status is treated as a lost link: a disconnect command is queued
                // and PairDeviceManager runs its disconnect handling with this intent.
                AppLog.d("Device Response: ACTION_GATT_CONNECTION_STATUS_133");
                BleManager.disconnect();
                PairDeviceManager.onDisconnected(intent);

                if (GlanceApp.sRscMotionDataListener != null) {
                }

            }else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE")) {
                // Boot-up mode set result for the developer listener.
                AppLog.d("Device Response: GLANCE_SET_BOOTUP_MODE_RESPONSE");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {
                    GlanceApp.sDevRecievedListener.onSetBootupModeReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {
                    AppLog.d("Device Response: Set Bootup Mode: Success");
                } else {
                    AppLog.d("Device Response: Set Bootup Mode: Fail");
                }
            }else if(action.equals("com.ralvinor.bleframework.ACTION_GATT_SCANNING_FAIL")){
                // Scan error codes are read only on Lollipop and later, where the ScanCallback
                // constants exist; older platforms just log the action.
                AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int scanErrorCode = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_SCAN_ERR_CODE",-1);
                    AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL scanErrorCode=" + scanErrorCode);

                    // Already-started and feature-unsupported errors are left alone; registration
                    // failure and internal error retry the scan through PairDeviceManager until
                    // the worker reports its retry limit.
                    if(scanErrorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED){
                        AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL SCAN_FAILED_ALREADY_STARTED");

                        //do nothing
                    }
                    else if(scanErrorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED){
                        AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");

                        if( mBleApiRunnable != null && !mBleApiRunnable.isMaxScanningRetry())
                        {
                            PairDeviceManager.onStartScanningCalled( false, 1004 );
                        }
                    }
                    else if(scanErrorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED){
                        AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL SCAN_FAILED_FEATURE_UNSUPPORTED");

                        //do nothing
                    }
                    else if(scanErrorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR){
                        AppLog.d("Device Response: ACTION_GATT_SCANNING_FAIL SCAN_FAILED_INTERNAL_ERROR");

                        if( mBleApiRunnable != null && !mBleApiRunnable.isMaxScanningRetry())
                        {
                            PairDeviceManager.onStartScanningCalled( false, 1004 );
                        }
                    }
                }

            }else if (action.equals("com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE")) {

                // DFU entry result for the developer listener; unlike most branches it logs no
                // success or failure line.
                AppLog.d("Device Response: GLANCE_DFU_MODE_RESPONSE");
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onExecuteDFUModeReceived(errorResponse);
                }

            }else if (action.equals("com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE");

                // Cold boot counter reset result, forwarded and logged.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onResetColdBootCountReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Reset cold boot count: Success");

                } else {

                    AppLog.d("Reset cold boot count: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_GET_COLD_BOOT_COUNT_RESPONSE");

                // Cold boot count read from the device, -1 when absent.
                int count = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetColdBootCountReceived(errorResponse,count);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get Cold Boot Count: " + count );

                } else {

                    AppLog.d("Get Cold Boot Count: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE")) {

                AppLog.d("Device Response: GLANCE_SET_ISCALED_RESPONSE");

                // Result of setting the calibrated flag on the device.
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetIsCaledReceived(errorResponse);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Set IsCaled: Success");

                } else {

                    AppLog.d("Set IsCaled: Fail");
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE")){

                AppLog.d("Device Response: GLANCE_PROTOCOL_VER_RESPONSE");

                // The version is stored only on success, so after a failed query
                // getCurrentProtocolVersion still returns -1 from the connect-complete reset.
                int ver = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_PROTOCOL_VER",-1);
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Get Protocol Version: Success, Ver="+ ver );

                    BleManager.setCurrentProtocolVersion( ver );

                } else {

                    AppLog.d("Get Protocol Version: Fail, Error Code=" + errorResponse);
                }

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE")) {

                // Acknowledgement for a ProRun log fetch; ProRunLogDataManager takes the sequence
                // from here.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                AppLog.d("Device Response: Set Ack Get ProRun Log Data");

                ProRunLogDataManager.onReceiveProRunLogDataGetAck( intent );

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE")) {

                // Acknowledgement for a posture log fetch; PostureLogDataManager continues from
                // the intent.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_ACK_GET_POSTURE_LOG_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                AppLog.d("Device Response: Set Ack Get Posture Log Data");

                PostureLogDataManager.onReceivePostureLogDataGetAck( intent );

            } else if( action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE") ) {

                // ProRun progress, defaulting to 0, goes to the worker under the lock.
                int progress = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA",0);

                AppLog.d("Device Response: Get ProRun Log Data  progress=" + progress );

                synchronized( mApiRunnableLock ) {

                    mBleApiRunnable.updateProRunLogDataProgress(progress);
                }
            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE")) {

                // ProRunLogDataManager parses the ProRun payload from the intent.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                ProRunLogDataManager.onReceiveProRunData(intent);

            } else if( action.equals("com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE") ) {

                // Posture log progress, defaulting to 0, goes to the worker under the lock.
                int progress = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_POSTURE_LOG_PROGRESS_DATA",0);

                AppLog.d("Device Response: Get Posture Log Data  progress=" + progress );

                synchronized( mApiRunnableLock ) {

                    mBleApiRunnable.updatePostureLogDataProgress(progress);
                }
            } else if (action.equals("com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE")) {

                // Clearing the debug log is confirmed to DebugLogDataManager after the busy check.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                AppLog.d("Device Response: Clear Debug Data");

                DebugLogDataManager.onReceiveDebugLogDataClear( intent );

            } else if( action.equals("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE") ) {

                // Debug log progress, defaulting to 0, goes to the worker under the lock.
                int progress = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA",0);

                AppLog.d("Device Response: Get Debug Log Data Progress=" + progress );

                synchronized( mApiRunnableLock ) {

                    mBleApiRunnable.updateDebugLogDataProgress(progress);
                }
            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE")) {

                // DebugLogDataManager parses the debug log payload from the intent.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                DebugLogDataManager.onReceiveDebugLogData( intent );

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE")) {

                // PostureLogDataManager parses the posture payload from the intent.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                PostureLogDataManager.onReceivePostureData(intent);

            } else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE")) {

                // Only the busy check runs for this reply; nothing else reacts to it.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE")) {
                // A successful gender write records in preferences that gender should be requested
                // from the device.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Set gender: Success");
                    AppPref.setRequestGenderFromDevice(true);
                }else{
                    AppLog.d("Set gender: Fail");
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE")) {
                // ProfileManager gets the reply in both outcomes, so it can finish its own request
                // flow on failure as well.
                int gender = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GENDER", -1);
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
                    AppLog.d("Get gender: " + gender);
                    ProfileManager.onGetGenderResponseReceived(intent);
                }else{
                    AppLog.d("Get gender: Fail");
                    ProfileManager.onGetGenderResponseReceived(intent);
                }
            }

            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE")) {
                // On success the ID string is cached in GlanceApp.deviceFirmwareID, then the
                // version and developer listeners are told.
                GlanceStatus.ByteArrayResult mData = (GlanceStatus.ByteArrayResult) intent.getSerializableExtra( "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT" );
                GlanceStatus.ErrorResponse errorResponse = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get Firmware ID: " + mData.getString() );
                    GlanceApp.deviceFirmwareID = mData.getString();

                    if (GlanceApp.sVersionRecievedListener != null && mData != null ) {

                        GlanceApp.sVersionRecievedListener.onFwIdReceived(mData.getString());
                    }

                    if (GlanceApp.sDevRecievedListener != null && mData != null ) {

                        GlanceApp.sDevRecievedListener.onGetFirmwareIDReceived();
                    }

                } else {

                    AppLog.d("Device Response: Get Firmware ID: Fail");

                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE")) {

                // Activity goal write result; it is only logged.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Set Activity Goal: Success");
                }

                else {
                    AppLog.d("Device Response: Set Activity Goal: Fail");
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE")) {
                // The goal arrives as an int array; on success its first two entries are logged.
                int ACTIVITY_GOAL[] = (int[]) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL");
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get Activity Goal: " + ACTIVITY_GOAL[0] + "," + ACTIVITY_GOAL[1]);

                    // set Activity Goal to profile whenever ACTIVITY_GOAL_RESPONSE received.
                    if (ACTIVITY_GOAL != null && ACTIVITY_GOAL.length == 2) {
                        // Only a two-element array is copied into the profile.
                        ProfileManager.updateActivityGoalFromDevice(ACTIVITY_GOAL);
                    }

                }
                else {
                    AppLog.d("Device Response: Get Activity Goal: Fail");
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE")) {

                // MPU mode write result, forwarded to the developer listener and logged.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );
                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onSetMPUModeReceived(success);
                }
                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Set MPU Mode: Success");

                }

                else {
                    AppLog.d("Device Response: Set MPU Mode: Fail");
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE")) {

                // MPU mode defaults to 0 when absent; on success the same value is also saved as
                // the profile's main goal.
                int MPU_MODE = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT",0);
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );
                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetMPUModeReceived(success,MPU_MODE);
                }
                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get MPU Mode: " + MPU_MODE);
                    ProfileManager.setMainGoalToProfile(MPU_MODE);
                }

                else {
                    AppLog.d("Device Response: Get MPU Mode: Fail");
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE")) {

                // SPI WHOAMI register value, -1 when absent, for the developer listener.
                int WHOAMI = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT",-1);
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );
                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetSPIWhoamiReceived(success,WHOAMI);
                }
                if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get SPI Whoami: " + WHOAMI);
                }

                else {
                    AppLog.d("Device Response: Get SPI Whoami: Fail");
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE")) {

                // On success the alarm set goes both to GlanceAlarmManager and into the profile;
                // failures are only logged.
                GlanceStatus.AlarmResult mAlarm = (GlanceStatus.AlarmResult) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT");
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppLog.d("Device Response: Get User Data Alarm: Success");

                    GlanceAlarmManager.onGetAlarmResponse(success, mAlarm);

                    ProfileManager.setAlarm(success,mAlarm);
                }
                else {
                    AppLog.d("Device Response: Get User Data Alarm: Fail, Error Code: " + success);
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE")) {

                // A successful write clears the alarm dirty flag for the last known MAC, so the
                // alarms are not pushed again.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppPref.setUserDataAlarmDirty(AppPref.getLastMac(), false);

                    AppLog.d("Device Response: Set User Data Alarm: Success");
                }
                else {
                    AppLog.d("Device Response: Set User Data Alarm: Fail, Error Code: " + success);
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE")) {

                // Applies the device's stored profile to the app. Integer fields become profile
                // booleans: unit 1 means metric, time format 0 means 12-hour, view-watch 1 enables
                // wrist raise and auto-detect 1 enables ProRun detection.
                GlanceStatus.UserData2Profile mUserData2Profile = (GlanceStatus.UserData2Profile) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT");
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppLog.d("Device Response: Get User Data Profile: Success");

                    // An unavailable weight database only skips the weight; the remaining fields
                    // are still applied.
                    try {
                        WeightManager.setWeight( mUserData2Profile.getWeight() );
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                    }

                    ProfileManager.setHeightGoalToProfile( mUserData2Profile.getHeight() );
                    ProfileManager.setAgeGoalToProfile( mUserData2Profile.getAge() );
                    ProfileManager.setGenderToProfile( mUserData2Profile.getGender() );
                    ProfileManager.setUnitMetricToProfile(mUserData2Profile.getUnit() == 1);
                    ProfileManager.set12HToProfile(mUserData2Profile.getTimeFormat() == 0 );
                    ProfileManager.setIsEnableWristAriseToProfile(mUserData2Profile.getViewWatch() == 1);

                    ProfileManager.setProRunAutoDetectOnToProfile(mUserData2Profile.getAutoDetectProrun() == 1);

                    ProfileManager.setMainGoalToProfile(mUserData2Profile.getMainGoal());
                    ProfileManager.setCaloriesGoalToProfile(mUserData2Profile.getCaloriesGoal());
                    ProfileManager.setStepGoalToProfile(mUserData2Profile.getStepGoal());
                    if (GlanceApp.sSettingListener != null && mUserData2Profile != null) {
                        GlanceApp.sSettingListener.onGetProRunAutoDetectReceived(success,mUserData2Profile.getAutoDetectProrun());
                        // Time format 1 maps to 24-hour and anything else to 12-hour; unit 1 maps
                        // to UNIT_UK and anything else to UNIT_US, mirroring the encoding in
                        // setUserDataProfile.
                        GlanceApp.sSettingListener.onGetTimeFormatReceived(success, mUserData2Profile.getTimeFormat() == 1 ? GlanceStatus.TimeFormat.TIME_FORMAT_24_HR : GlanceStatus.TimeFormat.TIME_FORMAT_12_HR);
                        GlanceApp.sSettingListener.onGetWristAriseReceived(success,mUserData2Profile.getViewWatch());
                        GlanceApp.sSettingListener.onGetUnitReceived(success, mUserData2Profile.getUnit() == 1 ? GlanceStatus.UnitOfMeasure.UNIT_UK : GlanceStatus.UnitOfMeasure.UNIT_US);
                    }
                    // Listeners waiting for a user-data refresh are told after the profile has
                    // been updated.
                    if (GlanceApp.sGetUserDataReceivedListener != null) {

                        GlanceApp.sGetUserDataReceivedListener.onGetUserDataProfileReceived(success);
                    }

                }
                else {
                    AppLog.d("Device Response: Get User Data Profile: Fail, Error Code: " + success);
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE")) {

                // Success clears the profile dirty flag for the last MAC and confirms the unit,
                // time format, wrist raise and ProRun settings together, since one profile write
                // carries all four.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppLog.d("Device Response: Set User Data Profile: Success");

                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), false);

                    if (GlanceApp.sSettingListener != null) {
                        GlanceApp.sSettingListener.onSetUnitReceived(success);
                        GlanceApp.sSettingListener.onSetTimeFormatReceived(success);
                        GlanceApp.sSettingListener.onSetWristAriseReceived(success);
                        GlanceApp.sSettingListener.onSetProRunAutoDetectReceived(success);
                    }
                }
                else {
                    AppLog.d("Device Response: Set User Data Profile: Fail, Error Code: " + success);
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE")) {

                // On success the four walk and run goals are copied into the profile before the
                // user-data listener is notified.
                GlanceStatus.UserData3Goal mUserData3Goal = (GlanceStatus.UserData3Goal) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT");
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppLog.d("Device Response: Get User Data Goal: Success");

                    ProfileManager.setWalkDistanceGoalFromProfile(mUserData3Goal.getWalkDistanceGoal());
                    ProfileManager.setWalkDurationGoalFromProfile(mUserData3Goal.getWalkDurationGoal());
                    ProfileManager.setRunDistanceGoalFromProfile(mUserData3Goal.getRunDistanceGoal());
                    ProfileManager.setRunDurationGoalFromProfile(mUserData3Goal.getRunDurationGoal());

                    if (GlanceApp.sGetUserDataReceivedListener != null) {
                        GlanceApp.sGetUserDataReceivedListener.onGetUserDataGoalReceived(success);
                    }

                }
                else {
                    AppLog.d("Device Response: Get User Data Goal: Fail, Error Code: " + success);
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE")) {

                // Success clears the goal dirty flag for the last MAC so the goals are not
                // re-sent.
                GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT");
                ToastErrorIfDeviceBusy( context, action, success );

                if ( success == GlanceStatus.ErrorResponse.ERROR_NONE ) {

                    AppPref.setUserDataGoalDirty(AppPref.getLastMac(), false);

                    AppLog.d("Device Response: Set User Data Goal: Success");
                }
                else {
                    AppLog.d("Device Response: Set User Data Goal: Fail, Error Code: " + success);
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE")) {

                // The size extra uses the action string as its key; -1 when absent.
                int result = intent.getIntExtra("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if (GlanceApp.sDevRecievedListener != null) {

                    GlanceApp.sDevRecievedListener.onGetNorFlashDataSizeReceived(errorResponse, result);
                }

                if (errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    AppLog.d("Device Response: Get Nor Flash Data Size: " + result );

                } else {

                    AppLog.d("Device Response: Get Nor Flash Data Size: Fail" );
                }

            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE")) {

                // The listener hears about NOR flash data only on success; other results are
                // dropped after the busy check.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_NOR_FLASH_DATA_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {

                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetNorFlashDataReceived(result);
                    }

                }

            }else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE"))
            {
                // Both ERROR_NONE and ERROR_COMMAND_NOT_SUPPORTED reach the listener, so it can
                // tell old firmware apart from a failure; any other result is dropped.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                GlanceStatus.SupportedStreamModeResult dataResult = (GlanceStatus.SupportedStreamModeResult)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_SUPPORTED_STREAM_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {

                        AppLog.d("Device Response: Get Supported Stream Mode, ERROR_NONE" );

                    }
                    if (result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED) {

                        AppLog.d("Device Response: Get Supported Stream Mode, ERROR_COMMAND_NOT_SUPPORTED" );

                    }
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetSupportedStreamModeReceived(result,dataResult);
                        AppLog.d("Device Response: Get Supported Stream Mode");
                    }

                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE")) {
                // Same forwarding rule as the supported-stream-mode reply: success or
                // not-supported reach the listener.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                GlanceStatus.MpuConfigResult dataResult = (GlanceStatus.MpuConfigResult)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_MPU_CONFIG_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetMpuConfigReceived(result,dataResult);
                        AppLog.d("Device Response: Get Mpu Config");
                    }

                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE")) {
                // Stationary count reset result, forwarded on success or not-supported.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_RESET_STATIONARY_COUNT_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onResetStationaryCountReceived(result);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE")) {

                // Timestamp of the stored NOR flash data, forwarded on success or not-supported.
                GlanceStatus.DateTime dataResult = (GlanceStatus.DateTime)intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_DATETIME");
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetNorFlashTimestampReceived(result,dataResult);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE")) {

                // Posture mount mode write result, forwarded on success or not-supported.
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_POSTURE_MOUNT_MODE_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onSetPostureMountMode(result);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE")) {

                // Posture mount mode read from the device, -1 when absent.
                int mode = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_POSTURE_MOUNT_MODE_RESULT",-1);
                GlanceStatus.ErrorResponse result= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, result );

                if((result == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( result == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetPostureMountMode(result,mode);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE")) {

                // Exact voltage reading, -1 when absent, forwarded on success or not-supported.
                int result= intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_EXACT_VOLTAGE_RESULT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if((errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( errorResponse == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetExactVoltage(errorResponse,result);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE")) {

                // MPU Z-axis reading, -1 when absent, forwarded on success or not-supported.
                int result= intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_MPU_Z_AXIS_RESULT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if((errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( errorResponse == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetMPUZAxis(errorResponse,result);
                    }
                }
            }
            else if (action.equals("com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE")) {

                // JEDEC read capability, -1 when absent, forwarded on success or not-supported.
                int result= intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GET_CAN_READ_JEDEC_RESULT",-1);
                GlanceStatus.ErrorResponse errorResponse= (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
                ToastErrorIfDeviceBusy( context, action, errorResponse );

                if((errorResponse == GlanceStatus.ErrorResponse.ERROR_NONE ) || ( errorResponse == GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED))
                {
                    if (GlanceApp.sDevRecievedListener != null) {

                        GlanceApp.sDevRecievedListener.onGetCanReadJedec(errorResponse,result);
                    }
                }
            }
        }
    };

    /**
     * The wrappers from here down only queue a command on the worker and return; the reply arrives
     * later in the broadcast receiver above, and with no worker the command is discarded.
     */
    public static void getConnectionInterval()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_CONNECTION_INTERVAL);
    }

    public static void getPowerMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_POWER_MODE);
    }

    public static void getRssi()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_RSSI);
    }

    /**
     * Any value other than the two stream modes, null included, selects the pedometer power mode.
     */
    public static void setStreamingMode(DevFragment.POWERMODE pm)
    {
        BleApiRunnable.DeviceSendCommandState setmode = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_PEDO_POWER_MODE;
        if(pm == DevFragment.POWERMODE.MODE_6X_32){
            setmode = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_32_POWER_MODE;
        }else if(pm == DevFragment.POWERMODE.MODE_6X_125_16G){
            setmode = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_STREAM_6X_125_16G_POWER_MODE;
        }

        addApiCommand(setmode);
    }

    public static void setConnectionInterval( boolean high )
    {
        addApiCommand(high?BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_HIGH_CONNECTION_INTERVAL:BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_LOW_CONNECTION_INTERVAL);
    }

    public static void getFirmwareVersions()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_VERSION);
    }

    /**
     * Fills the date and time fields directly on a custom command and queues it; it checks for a
     * worker but does not take mApiRunnableLock.
     */
    public static void setDateTime( int year, int month, int day, int hour, int minute, int second )
    {
        if( mBleApiRunnable != null ) {

            BleApiRunnable.DeviceCustomCommand devCustCom = mBleApiRunnable.new DeviceCustomCommand();

            devCustCom.deviceSendCommandState = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_DATETIME;
            devCustCom.mYear=year;
            devCustCom.mMonth=month;
            devCustCom.mDay=day;
            devCustCom.mHour=hour;
            devCustCom.mMinute=minute;
            devCustCom.mSecond=second;

            mBleApiRunnable.AddCustomCommand( devCustCom );
        }
    }

    /**
     * Queued like setDateTime; the reply is handled by DateTimeManager in the receiver.
     */
    public static void getDateTime( )
    {
        if( mBleApiRunnable != null ) {

            BleApiRunnable.DeviceCustomCommand devCustCom = mBleApiRunnable.new DeviceCustomCommand();

            devCustCom.deviceSendCommandState = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_DATETIME;

            mBleApiRunnable.AddCustomCommand( devCustCom );
        }
    }

    public static void getSleepLogData( )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_SLEEP_LOG_DATA );
    }

    public static void ackGetLogData( )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_LOG_DATA );
    }

    public static void getLOGData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_LOG_DATA);
    }

    public static void ackGetSleepLogData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_SLEEP_LOG_DATA);
    }

    public static void setEnableAutoWalk()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENABLE_AUTOWALK);
    }

    public static void setDisableAutoWalk()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISABLE_AUTOWALK);
    }

    public static void getAutoWalk()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_AUTOWALK);
    }

    public static void setEnableBrownOut()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENABLE_BROWNOUT);
    }

    public static void setDisableBrownOut()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISABLE_BROWNOUT);
    }

    public static void getBrownOut()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_BROWNOUT);
    }

    public static void getVoltageLog()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_VOLTAGE_LOG);
    }

    public static void executeShipmentMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SHIPMENT_MODE);
    }

    public static void executeDFUMode() {

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENTER_DFU);
    }

    public static void getLPCalibrationData() {

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_LP_CALIBRATION_DATA);

    }

    public static void getFIFOCalibrationData() {

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_FIFO_CALIBRATION_DATA);

    }

    public static void finishCalibration(){ addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_FINISH_CALIBRATION);}

    /**
     * The face number is carried in the command's mValue.
     */
    public static void executeCalibrationFaceN(int faceNo){  addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_EXECUTE_CALIBRATION_FACE_N,new Integer(faceNo) );}

    /**
     * The page and offset travel as a two-element array, which addApiCommand splits into mValue
     * and mValue2.
     */
    public static void getPstorData(int pageNo, int offSet){addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_PSTOR_DATA, new int[]{pageNo, offSet} );}

    public static void enableUartData( boolean enable )
    {
        addApiCommand(enable?BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENABLE_UART:BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISABLE_UART);
    }

    public static void enableRSCData( boolean enable )
    {
        addApiCommand(enable?BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENABLE_RSCP:BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISABLE_RSCP);
    }

    public static void enableStreaming( boolean enable )
    {
        addApiCommand( enable ? BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ENABLE_STREAMING : BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISABLE_STREAMING );
    }

    public static void getBatteryLevel( )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_BATTERY_LEVEL);
    }

    /**
     * Queues a scan only when the adapter exists, is in STATE_ON and a worker is running;
     * otherwise the request is dropped silently.
     */
    public static void startScanningPeripheral(boolean keepScanning )
    {
        AppLog.d( "BleApiRunnable addApiCommand startScanningPeripheral keepScanning=" + keepScanning );

        synchronized(mApiRunnableLock)
        {
            if (mBluetoothAdapter != null)
            {
                int btState = mBluetoothAdapter.getState();

                if (mBleApiRunnable != null  && btState == BluetoothAdapter.STATE_ON)
                {
                    BleApiRunnable.DeviceCustomCommand devCustCom = mBleApiRunnable.new DeviceCustomCommand();

                    devCustCom.deviceSendCommandState = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_START_SCANNING;
                    devCustCom.keepScanning = keepScanning;

                    mBleApiRunnable.AddCustomCommand(devCustCom);
                }
            }
        }
    }

    /**
     * Skipped unless the adapter is on; the lock is taken later inside addApiCommand.
     */
    public static void stopScanningPeripheral()
    {
        AppLog.d( "BleApiRunnable addApiCommand DEVICE_COMMAND_STOP_SCANNING" );

        if (mBluetoothAdapter != null)
        {
            int btState = mBluetoothAdapter.getState();

            if( btState == BluetoothAdapter.STATE_ON )
                addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_STOP_SCANNING);
        }
    }

    /**
     * Queues a connect to the given address; with no worker the request is dropped.
     */
    public static void connect( String deviceAddress )
    {
        AppLog.d( "BleApiRunnable addApiCommand DEVICE_COMMAND_CONNECT address=" + deviceAddress );

        synchronized(mApiRunnableLock)
        {
            if (mBleApiRunnable != null) {

                BleApiRunnable.DeviceCustomCommand devCustCom = mBleApiRunnable.new DeviceCustomCommand();

                devCustCom.deviceSendCommandState = BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_CONNECT;
                devCustCom.mDeviceAddress = deviceAddress;

                mBleApiRunnable.AddCustomCommand(devCustCom);
            }
        }
    }

    public static void disconnect()
    {
        AppLog.d( "BleApiRunnable addApiCommand DEVICE_COMMAND_DISCONNECT" );

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT);
    }

    /**
     * Queues the command that disconnects and ends the worker's session, as opposed to disconnect,
     * which keeps the worker.
     */
    public static void disconnectAndExit()
    {
        AppLog.d( "BleApiRunnable addApiCommand DEVICE_COMMAND_DISCONNECT_AND_EXIT" );

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_DISCONNECT_AND_EXIT);
    }

    public static void getBLEID()
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_BLE_ID );
    }

    public static void resetDeviceGobalSettings()
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_FACTORY_RESET );
    }

    /**
     * The name travels in the command's mString.
     */
    public static void setDeviceName( String deviceNmae )
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_DEVICE_NAME, deviceNmae );
    }

    public static void getDeviceName( )
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_DEVICE_NAME );
    }

    public static void getPstorageLogInfo()
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_PSTORAGE_LOG_INFO );
    }

    public static void setBootupMode(int bootupMode)
    {
        addApiCommand( BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_BOOTUP, new Integer(bootupMode) );
    }

    public static void resetColdBootCount()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_RESET_COLD_BOOT_COUNT);
    }

    public static void getColdBootCount()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_COLD_BOOT_COUNT);
    }

    public static void reqProtocolVersion()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_REQ_PROTOCOL_VERSION);
    }

    public static void getProRunLogData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_PRORUN_LOG_DATA);
    }

    public static void ackGetProRunLogData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_PRORUN_LOG_DATA);
    }

    public static void getDebugLogData() {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_DEBUG_LOG_DATA);
    }

    public static void clearDebugLogData() {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_CLEAR_DEBUG_LOG_DATA);
    }

    public static void getPostureLogData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_LOG_DATA);
    }

    public static void ackGetPostureLogData()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_ACK_GET_POSTURE_LOG_DATA);
    }
    public static void setAppConnFinishOn()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_ON);
    }

    public static void setAppConnFinishOff()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_APP_CONN_FINISH_OFF);
    }

    public static void getFirmwareID()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_FIRMWARE_ID);
    }

    public static void getMPUMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_MODE);
    }

    public static void setMPUMode( int value )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_MPU_MODE,new Integer(value));
    }

    public static void getSPIWhoami() { addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_SPI_WHOAMI);  }

    /**
     * Queues the same command as getMPUMode.
     */
    public static void UserData2ProfilegetMPUMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_MODE);
    }

    /**
     * Queues the same command as setMPUMode, with the value in mValue.
     */
    public static void rmsetMPUMode( int value )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_MPU_MODE,new Integer(value));
    }

    /**
     * Builds the device alarm table from the profile: for slots 0 to 3 the first alarm in each
     * list is copied in, and a null or empty list leaves that slot as the new AlarmResult holds
     * it.
     */
    public static void setUserDataAlarm()
    {
        GlanceStatus UserDataAlarm = new GlanceStatus();
        GlanceStatus.AlarmResult mAlarm = UserDataAlarm.new AlarmResult();

        for (int jj=0; jj<4; jj++) {

            ArrayList<Alarm> AlarmArray = ProfileManager.getAlarm(jj);

            if ( AlarmArray != null && AlarmArray.size() > 0 )
            {
                Alarm mAlarmtmp = AlarmArray.get(0);

                mAlarm.getAlarmByIndex(jj).setHour(mAlarmtmp.getmHour());
                mAlarm.getAlarmByIndex(jj).setMin(mAlarmtmp.getmMin());
                mAlarm.getAlarmByIndex(jj).setSecond(mAlarmtmp.getmSecond());
                mAlarm.getAlarmByIndex(jj).setEnable(mAlarmtmp.getmEnable());
            }
        }

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_ALARM,mAlarm);
    }

    /**
     * Collects the profile into the device's encoding: booleans become 1 or 0, screen brightness
     * is fixed at 3, and 7500 stands in for the weight when the weight database is unavailable.
     */
    public static void setUserDataProfile()
    {
        GlanceStatus mUserDataProfile = new GlanceStatus();
        GlanceStatus.UserData2Profile mUserData2Profile = mUserDataProfile.new UserData2Profile();

        try {
            mUserData2Profile.setWeight(WeightManager.getWeight());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            mUserData2Profile.setWeight(7500);
        }

        mUserData2Profile.setHeight(ProfileManager.getHeightFromProfile());
        mUserData2Profile.setAge(ProfileManager.getAgeFromProfile());
        mUserData2Profile.setGender(ProfileManager.getGenderFromProfile()?1:0);
        mUserData2Profile.setUnit(ProfileManager.getUnitMetricFromProfile()?1:0);
        // A 12-hour profile sends 0 and a 24-hour one sends 1, which is the inverse of the
        // 1-means-24-hour test used when decoding the same field.
        mUserData2Profile.setTimeFormat((ProfileManager.get12HFromProfile() == true) ? 0 : 1);
        mUserData2Profile.setViewWatch(ProfileManager.getIsEnableWristAriseFromProfile()?1:0);
        mUserData2Profile.setOledBrightness(3);
        mUserData2Profile.setAutoDetectProrun(ProfileManager.getProRunAutoDetectOnFromProfile()?1:0);
        mUserData2Profile.setMainGoal(ProfileManager.getMainGoalFromProfile());
        mUserData2Profile.setCaloriesGoal(ProfileManager.getGoalFromProfile());
        mUserData2Profile.setStepGoal(ProfileManager.getStepGoalFromProfile());

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_PROFILE, mUserData2Profile );
    }

    /**
     * Copies the walk and run distance and duration goals from the profile into the goal record
     * the device stores.
     */
    public static void setUserDataGoal()
    {
        GlanceStatus mUserDataGoal = new GlanceStatus();
        GlanceStatus.UserData3Goal mUserData3Goal = mUserDataGoal.new UserData3Goal();

        mUserData3Goal.setWalkDistanceGoal(ProfileManager.getWalkDistanceGoalFromProfile());
        mUserData3Goal.setWalkDurationGoal(ProfileManager.getWalkDurationGoalFromProfile());
        mUserData3Goal.setRunDistanceGoal(ProfileManager.getRunDistanceGoalFromProfile());
        mUserData3Goal.setRunDurationGoal(ProfileManager.getRunDurationGoalFromProfile());

        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_USER_DATA_GOAL, mUserData3Goal );
    }

    public static void getNorFlashDataSize( )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA_SIZE );
    }

    public static void getNorFlashData( )
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_DATA );
    }

    public static void getSupportedStreamMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_SUPPORTED_STREAM_MODE );
    }

    public static void getMpuConfig()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_CONFIG);
    }

    public static void resetStationaryCount()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_RESET_STATIONARY_COUNT);
    }

    public static void getNorFlashTimestamp()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_NOR_FLASH_TIMESTAMP);
    }

    public static void setPostureMountMode(int value)
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_SET_POSTURE_MOUNT_MODE,Integer.valueOf(value));
    }

    public static void getPostureMountMode()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_POSTURE_MOUNT_MODE);
    }

    public static void getExactVoltage()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_EXACT_VOLTAGE);
    }

    public static void getMPUZ_Axis()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_MPU_Z_AXIS);
    }

    public static void getCanReadJedec()
    {
        addApiCommand(BleApiRunnable.DeviceSendCommandState.DEVICE_COMMAND_GET_CAN_READ_JEDEC);
    }

    /**
     * Queues a command that carries no payload.
     */
    private static void addApiCommand( BleApiRunnable.DeviceSendCommandState dev )
    {
        addApiCommand( dev, null );
    }

    /**
     * Wraps the command state and an optional payload in a DeviceCustomCommand under the lock;
     * with no worker the call returns without queuing.
     */
    private static void addApiCommand( BleApiRunnable.DeviceSendCommandState dev, Object objectValue )
    {
        synchronized(mApiRunnableLock)
        {
            if (mBleApiRunnable != null)
            {
                BleApiRunnable.DeviceCustomCommand mCC = mBleApiRunnable.new DeviceCustomCommand();

                mCC.deviceSendCommandState = dev;

                // The payload is routed by runtime type: Integer to mValue, int[] to mValue and
                // mValue2, String to mString, and the three user-data types to their own fields. Any
                // other type is ignored and the command is queued without it. Objects are stored by
                // reference, so a caller that changes one after queueing changes what is sent.
                if( objectValue != null && objectValue instanceof Integer )
                {
                    Integer value = (Integer) objectValue;
                    mCC.mValue = value.intValue();
                }
                else if( objectValue instanceof int[] ){
                    // An int[] payload must hold at least two elements, or these reads throw
                    // ArrayIndexOutOfBoundsException.
                    mCC.mValue = ((int[]) objectValue)[0];
                    mCC.mValue2 = ((int[]) objectValue)[1];
                }

                else if( objectValue != null && objectValue instanceof String ){

                    String strVal = (String) objectValue;
                    mCC.mString = strVal;
                }

                else if( objectValue != null && objectValue instanceof GlanceStatus.AlarmResult ){

                    GlanceStatus.AlarmResult alarmResult = (GlanceStatus.AlarmResult)objectValue;
                    mCC.mAlarm = alarmResult;
                }
                else if( objectValue != null && objectValue instanceof GlanceStatus.UserData2Profile ){

                    GlanceStatus.UserData2Profile userData2Profile = (GlanceStatus.UserData2Profile)objectValue;
                    mCC.mUserData2Profile = userData2Profile;
                }
                else if( objectValue != null && objectValue instanceof GlanceStatus.UserData3Goal ){

                    GlanceStatus.UserData3Goal userData3Goal = (GlanceStatus.UserData3Goal)objectValue;
                    mCC.mUserData3Goal = userData3Goal;
                }


                mBleApiRunnable.AddCustomCommand(mCC);
            }
        }
    }

    /**
     * Passes the worker only the listed reply actions; scan, connect, found-device, RSC and the
     * sport or sleep log progress actions are not forwarded, so a new reply the worker must see
     * has to be added to this list as well as to the intent filter.
     */
    private static void receivedData( String action )
    {
        synchronized(mApiRunnableLock)
        {
            if (mBleApiRunnable != null )
            {
                if( (action.equals("com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE"))   ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE"))   ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE"))      ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE"))      ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE"))     ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE"))     ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE"))     ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE"))     ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE"))    ||
                    (action.equals("com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE"))   ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE"))        ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE"))        ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE"))      ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_UNIT"))      ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE"))      ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE"))     ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE"))   ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ALARM_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_ALARM_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE"))  ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE"))    ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE")) ||
                    (action.equals("com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE"))
                        )
                {
                    mBleApiRunnable.receivedData( action );
                }
            }
        }
    }

    /**
     * Arms a one-shot, 10000 ms timer on the calling thread, replacing any pending one; the
     * callback does not re-arm itself, so a later restart needs another call here.
     */
    public static void startScanningTimer()
    {
        AppLog.d("Robin startScanningTimer");

        synchronized(mApiRunnableLock)
        {
            if( mScanningTimerHandler != null && mScanningTimerRunnable != null )
            {
                mScanningTimerHandler.removeCallbacks(mScanningTimerRunnable);
                mScanningTimerHandler = null;
            }

            // restart the scan after 10 seconds if still scanning and not connected
            mScanningTimerRunnable = new Runnable() {

                @Override
                public void run() {

                    AppLog.d("Robin start scanning restart threadd");

                    // Started at t=0 and still scanning with no connection at t=10000 ms, the scan
                    // is stopped and started again with keepScanning true.
                    if( BleManager.getScanState() && !BleManager.getConnecting() && !BleManager.getConnected() ) {

                        AppLog.d("Robin restart scanning");

                        BleManager.stopScanningPeripheral();
                        BleManager.startScanningPeripheral(true);

                    }
                }
            };

            mScanningTimerHandler = new Handler();
            mScanningTimerHandler.postDelayed(mScanningTimerRunnable, 10000);
        }
    }

    /**
     * Cancels a pending restart; the runnable is kept, and only the handler is cleared.
     */
    public static void stopScanningTimer()
    {
        AppLog.d("Robin stopScanningTimer()");

        synchronized(mApiRunnableLock)
        {
            if( mScanningTimerHandler != null && mScanningTimerRunnable != null )
            {
                AppLog.d("Robin the scanning timer");

                mScanningTimerHandler.removeCallbacks(mScanningTimerRunnable);
                mScanningTimerHandler = null;
            }
        }
    }

    /**
     * Shows a long toast and an error log only for ERROR_DEVICE_BUSY, formatted as "<action>:
     * ERROR_DEVICE_BUSY"; a null context or null result returns at once, so branches can call it
     * without checks.
     */
    private static void ToastErrorIfDeviceBusy( Context context, String action, GlanceStatus.ErrorResponse result )
    {
        if(context == null || result == null)
        {
            return;
        }

        if( result == GlanceStatus.ErrorResponse.ERROR_DEVICE_BUSY )
        {
            String errStr = action + ": " + result;
            Toast.makeText(context, errStr, Toast.LENGTH_LONG).show();
            AppLog.e(errStr);
        }
    }

    /**
     * The actions that reach mBluetoothServiceBroadcastReceiver; an action missing here is never
     * delivered, even if the if-chain has a branch for it.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_RSSI");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_FOUND_DEVICE");
        intentFilter.addAction("com.ralvinor.bleframework.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_SCANNING_DEVICE");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_SCANNING_STOPPED");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_SCANNING_FAIL");
        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE");
        intentFilter.addAction("com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_FIFO_CALIBRATION_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_POSTURE_LOG_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.GLANCE_GET_POSTURE_LOGDATA_PROGRESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_POSTURE_LOG_DATA_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE");

        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_SIZE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_DATA_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_SUPPORTED_STREAM_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_MPU_CONFIG_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_RESET_STATIONARY_COUNT_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_NOR_FLASH_TIMESTAMP_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_POSTURE_MOUNT_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_POSTURE_MOUNT_MODE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_EXACT_VOLTAGE_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_MPU_Z_AXIS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_CAN_READ_JEDEC_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE");
        intentFilter.addAction("com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE");

        // The worker's own service-connected signal shares this receiver, which is how scanning
        // starts once the service is bound.
        intentFilter.addAction(BleApiRunnable.ACTION_SERVICE_CONNECTED);

        return intentFilter;
    }

    /**
     * Listens for system adapter state changes only.
     */
    private static IntentFilter bluetoothStateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Reacts to the system adapter turning on or off; the intermediate turning-on and turning-off
     * states fall through both tests and are ignored.
     */
    private static BroadcastReceiver mBluethoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // ERROR is the default, so a broadcast without a state matches neither branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                AppLog.d("bluetoooth ACTION_STATE_CHANGED state: " + state );

                if( state == BluetoothAdapter.STATE_ON )
                {
                    AppLog.d("ACTION_STATE_CHANGED BluetoothAdapter.STATE_ON");

                    // A ready service scans at once; otherwise an existing service is initialized
                    // first, and scanning is requested in both cases.
                    if( isServiceReady() )
                    {
                        PairDeviceManager.startScanning(null );

                    }else{

                        if( BleManager.sService != null ) {

                            BleManager.sService.initialize();
                        }

                        PairDeviceManager.startScanning( null );
                    }

                }else if( state == BluetoothAdapter.STATE_OFF )
                {
                    AppLog.d("ACTION_STATE_CHANGED BluetoothAdapter.STATE_OFF");

                    // With the radio off, PairDeviceManager stops scanning and connection
                    // attempts.
                    PairDeviceManager.disableScanningAndConnect( null );
                }
            }
        }
    };
}
