/*
 * Runs the pairing screen: it lists nearby devices through a shared DeviceListAdapter, shows the
 * connected device's name and address, and offers scan, sync-now and last-sync display.
 * onActivityCreated calls initView to bind views and then setup. setup runs again on every
 * onResume and every connection status callback, recomputing visibility and enablement from
 * BleManager state each time. Several views and the adapter live in static fields, so they outlive
 * a single instance and point at whichever instance's views were bound last. onResume and onPause
 * register and remove the connection listener, toggle SportLogDataManager.isInPairFragment and
 * clear the device list.
 */
package com.ralvinor.glance.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.DeviceListAdapter;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Device;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;

public class PairFragment extends MasterFragment implements UpdateConnectionStatusListener {
    /**
     * These public static views are reassigned on each initView, so code outside this instance
     * reaches the views of the most recently bound fragment.
     */
    public static Button sScanButton;
    public static LinearLayout sConnectedFrame;
    public static TextView sConnectedDeviceName;
    public static TextView sConnectedDeviceMac;
    private ListView mListDevice;
    /**
     * Created once by setupList and then reused by every later instance and every setupList call.
     */
    public static DeviceListAdapter sDeviceListAdapter;
    public static Button sDisconnectButton;

    public static TextView mSyncNow;
    public static TextView mLastSync;
    /**
     * initView removes every pending callback and message on this handler.
     */
    private Handler scanningHandler = new Handler();

    private ArrayList<Device> deviceList;

    private OnPairingListener mOnPairingListener = null;

    public static PairFragment newInstance() {
        PairFragment fragment = new PairFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_pair, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setup();
    }

    /**
     * Static and null-guarded: it does nothing unless mSyncNow and SportLogDataManager.sContext
     * are both set, and it takes its colors from that context. Enabled uses the green theme color,
     * disabled uses the disabled-sync color.
     */
    public static void enableSyncNow(boolean enabled) {
        if (mSyncNow != null && SportLogDataManager.sContext != null) {
            if (enabled) {
                mSyncNow.setTextColor(SportLogDataManager.sContext.getResources().getColor(R.color.theme_green));
            } else {
                mSyncNow.setTextColor(SportLogDataManager.sContext.getResources().getColor(R.color.sync_disable_bg));
            }
            mSyncNow.setEnabled(enabled);
        }
    }

    private void initView() {
        getHomeActivity().resetToLightTheme();
        // The progress bar is shown here, and setup then decides whether it stays visible.
        getView().findViewById(R.id.fragment_pair_pb).setVisibility(View.VISIBLE);

        sScanButton = (Button) getActivity().findViewById(R.id.btn_scan);
        sConnectedFrame = (LinearLayout) getActivity().findViewById(R.id.connected_device);
        sConnectedDeviceName = (TextView) sConnectedFrame.findViewById(R.id.name);
        sConnectedDeviceMac = (TextView) sConnectedFrame.findViewById(R.id.mac);
        mSyncNow = (TextView) getActivity().findViewById(R.id.sync_now);
        mLastSync = (TextView) getActivity().findViewById(R.id.last_sync);

        sDisconnectButton = (Button) sConnectedFrame.findViewById(R.id.connect);
        sScanButton.setOnClickListener(new PairDeviceManager.OnClickScan());
        // Sync-now is shown only when the old-user flag is set.
        if (!AppPref.getIsOldUser()) {
            mSyncNow.setVisibility(View.GONE);
        } else {
            mSyncNow.setVisibility(View.VISIBLE);
        }
        setupList();

        // Passing null removes every pending callback and message at once.
        scanningHandler.removeCallbacksAndMessages(null);
    }

    private void setup() {
        setupList();
        // Connected: the scan list is hidden, the connected device's name and address are shown,
        // and connecting from the adapter is disabled.
        if (BleManager.getConnected()) {
            mListDevice.setVisibility(View.INVISIBLE);
            sConnectedFrame.setVisibility(View.VISIBLE);
            sConnectedDeviceName.setText(BleManager.sConnectedDeviceName);
            sConnectedDeviceMac.setText(BleManager.sConnectedDeviceAddress);
            // Clicking the connected frame passes the current address and name to
            // DeviceConnectOnClick.
            sConnectedFrame.setOnClickListener(new DeviceListAdapter.DeviceConnectOnClick(BleManager.sConnectedDeviceAddress, BleManager.sConnectedDeviceName));
            sDisconnectButton.setText(getActivity().getString(R.string.connection_status_disconnected));
            sDeviceListAdapter.disableConnect();
        } else {
            mListDevice.setVisibility(View.VISIBLE);
            sConnectedFrame.setVisibility(View.INVISIBLE);
            sDeviceListAdapter.enableConnect();
        }

        mSyncNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SportLogDataManager.startGetLogData(true, 0L);
            }
        });

        enableSyncNow(BleManager.getConnected());

        // A stored time of 0 means no sync was recorded for the last MAC, and the label is left
        // unchanged. Otherwise the profile's 12-hour setting picks the time format.
        if (AppPref.getLastSyncTime(AppPref.getLastMac()) != 0L) {
            if (!ProfileManager.get12HFromProfile()) {
                mLastSync.setText(getActivity().getString(R.string.setting_title_last_sync) + TimeHelper.convertUnixTimeToDefaultString(AppPref.getLastSyncTime(AppPref.getLastMac())));
            } else {
                mLastSync.setText(getActivity().getString(R.string.setting_title_last_sync) + TimeHelper.convertUnixTimeToDefaultString12Hr(AppPref.getLastSyncTime(AppPref.getLastMac())));
            }
        }

        // The disconnect button is hidden on every setup pass, whatever the connection state.
        sDisconnectButton.setVisibility(View.GONE);
        // The condition reduces to "not connected and connecting". For example, connecting=true
        // and connected=false shows the progress bar, while connected=true hides it.
        if (!BleManager.getConnected() && (BleManager.getConnected() || BleManager.getConnecting())) {
            getView().findViewById(R.id.fragment_pair_pb).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.fragment_pair_pb).setVisibility(View.GONE);
        }

        // Scanning is only available while nothing is connected. The label shows "stop" while a
        // scan is running and "scan" otherwise.
        sScanButton.setEnabled(!BleManager.getConnected());
        sScanButton.setText(BleManager.getScanState() ? getActivity().getString(R.string.pairing_stop) : getActivity().getString(R.string.pairing_scan));

    }

    private void setupList() {
        mListDevice = (ListView) getActivity().findViewById(R.id.list_device);

        // Lazily created, so the adapter and its contents carry over to later instances of the
        // fragment.
        if (sDeviceListAdapter == null) {
            sDeviceListAdapter = new DeviceListAdapter(getActivity());
        }

        mListDevice.setAdapter(sDeviceListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlanceApp.insertConnectionStatusListener(this);
        setup();
        SportLogDataManager.isInPairFragment = true;
        if (sDeviceListAdapter != null) {
            sDeviceListAdapter.clearList();
        }
        // A scan that is already running is stopped and started again after the list has been
        // cleared.
        if (BleManager.getScanState()) {
            BleManager.stopScanningPeripheral();
            BleManager.startScanningPeripheral(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GlanceApp.removeConnectionStatusListener(this);
        // Cleared here so the shared flag is set only while this screen is resumed.
        SportLogDataManager.isInPairFragment = false;
        if (sDeviceListAdapter != null) {
            sDeviceListAdapter.clearList();
        }
    }

    @Override
    public void onConnectionStatusUpdated() {
        AppLog.d("onConnectionStatusUpdated");
        setup();
    }

    public void setOnPairingListener(OnPairingListener listener) {
        mOnPairingListener = listener;
    }

    public interface OnPairingListener {
        void onClickPairFinish();
        void onClickPairSkip();
    }
}
