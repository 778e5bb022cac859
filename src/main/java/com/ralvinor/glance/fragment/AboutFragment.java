/*
 * Shows the app version, the connected device's firmware details, its MAC address, the connection
 * state and a battery icon on an about screen. onCreateView binds the status views, then
 * onActivityCreated runs setup, which binds the remaining views and asks for firmware data over
 * BLE through getFirmware. Replies arrive later through onVersionReceived and onFwIdReceived. A
 * failed send reaches onSendResult and brings up a retry button that calls getFirmware again. The
 * fragment registers as a listener in onResume and is removed in onPause, so sync, connection and
 * battery callbacks update it only while it is resumed.
 */
package com.ralvinor.glance.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

import java.util.regex.Pattern;

/**
 * Every listener callback writes straight to the view fields, so each handler relies on
 * onCreateView or setup having bound them first.
 */
@SuppressWarnings("ResourceType")
public class AboutFragment extends MasterFragment
        implements VersionRecievedListener, OnSyncFinishListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener {
    private TextView mCurrentVersion;
    private TextView mFirmwareVersion;
    private TextView mMacAddress;
    private TextView mFirmwareId;
    private FrameLayout mRetryFrame;
    private Button mRetryButton;
    private ProgressBar mSyncStatusProgressBar;
    private TextView mConnectionStatus;
    private ImageView mBattery;
    /**
     * Takes the battery icon's place: every branch that shows mBattery hides this view, and every
     * branch that hides mBattery shows it.
     */
    private View mRightPadding;

    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        mConnectionStatus = (TextView) view.findViewById(R.id.about_tv_conn);
        // Starts empty until onResume or onConnectionStatusUpdated writes a status string.
        mConnectionStatus.setText("");

        mRightPadding = view.findViewById(R.id.about_padding);
        mRightPadding.setVisibility(View.VISIBLE);

        mBattery = (ImageView) view.findViewById(R.id.about_battery_icon);
        // Hidden until onResume or onBatteryLevelUpdated applies a known battery state.
        mBattery.setVisibility(View.GONE);

        mSyncStatusProgressBar = (ProgressBar) view.findViewById(R.id.about_sync_status_progress_bar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setup finds views through the activity, which only works once the fragment's layout is
        // attached to the activity's hierarchy, as it is by this callback.
        setup();
    }

    private void setup() {
        getHomeActivity().resetToLightTheme();

        // These views are looked up on getActivity() rather than on the inflated view, so the
        // lookups depend on the fragment layout already being attached.
        mCurrentVersion = (TextView) getActivity().findViewById(R.id.current_version);
        mFirmwareVersion = (TextView) getActivity().findViewById(R.id.firmware_version);
        mMacAddress = (TextView) getActivity().findViewById(R.id.mac_address);
        mFirmwareId = (TextView) getActivity().findViewById(R.id.firmware_id);
        mRetryFrame = (FrameLayout) getActivity().findViewById(R.id.retry_frame);
        mRetryButton = (Button) getActivity().findViewById(R.id.retry);
        // getFirmware hides the retry frame in its connected and disconnected branches but not
        // when the service is not ready, so hiding it here covers that case too.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFirmware();
                mRetryFrame.setVisibility(View.GONE);
            }
        });

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mCurrentVersion.setText(pInfo.versionName);
        // The firmware request goes out as soon as the views are bound.
        getFirmware();
    }

    private void getFirmware() {
        // When the service is not ready, this only logs and leaves every view's visibility as it
        // was.
        if (!BleManager.isServiceReady()) {
            AppLog.e("Error About Fragment getFirmware Ble sService null");
        } else if (BleManager.getConnected()) {
            mFirmwareVersion.setVisibility(View.VISIBLE);
            mMacAddress.setVisibility(View.VISIBLE);
            mFirmwareId.setVisibility(View.VISIBLE);
            mRetryFrame.setVisibility(View.GONE);
            BleManager.getFirmwareVersions();
            BleManager.getFirmwareID();
        } else {
            // INVISIBLE rather than GONE, so the layout keeps the space for these fields.
            mFirmwareVersion.setVisibility(View.INVISIBLE);
            mMacAddress.setVisibility(View.INVISIBLE);
            mFirmwareId.setVisibility(View.INVISIBLE);
            mRetryFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVersionReceived(String incomeVersion) {
        mFirmwareVersion.setVisibility(View.VISIBLE);
        mMacAddress.setVisibility(View.VISIBLE);
        mRetryFrame.setVisibility(View.GONE);

        String[] versions = incomeVersion.split(Pattern.quote(","));
        String finalVersion = "";
        for (String version : versions) {
            finalVersion += version + "\n";
        }

        // Four lines are built from values held in static GlanceApp fields: firmware major.minor,
        // build number, algorithm major.minor and boot major.minor. For example, firmware major 2
        // and minor 7 produce the firmware label followed by "2.7".
        mFirmwareVersion.setText(getResources().getString(R.string.setting_about_fw_version) + GlanceApp.deviceFWMajorVer + "." + GlanceApp.deviceFWMinorVer + "\n"
                + getResources().getString(R.string.setting_about_build_number) + GlanceApp.deviceFWBuildNumber + "\n"
                + getResources().getString(R.string.setting_about_alg_version) + GlanceApp.deviceFWALGMajorVer + "." + GlanceApp.deviceFWALGMinorVer + "\n"
                + getResources().getString(R.string.setting_about_boot_version) + GlanceApp.deviceFWBootMajorVer + "." + GlanceApp.deviceFWBootMinorVer + "\n");
        // The address shown is the last MAC saved in preferences.
        mMacAddress.setText(AppPref.getLastMac());
    }

    @Override
    public void onFwIdReceived(String fwid) {
        mFirmwareId.setVisibility(View.VISIBLE);
        // The received ID is appended to the localized label without any parsing.
        mFirmwareId.setText(getActivity().getString(R.string.setting_about_fw_id) + fwid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A single static slot rather than a list, so this assignment replaces whatever listener
        // held it before.
        GlanceApp.sVersionRecievedListener = this;
        GlanceApp.insertOnSyncListener(this);
        GlanceApp.insertConnectionStatusListener(this);
        GlanceApp.insertBatteryReceivedListener(this);

        // Sync start and finish callbacks are missed while the fragment is paused, so on resume
        // the shared flag decides whether the progress bar or the status text is visible.
        if (mSyncStatusProgressBar != null) {
            if (SportLogDataManager.isGettingLogData) {
                mSyncStatusProgressBar.setVisibility(View.VISIBLE);
                mConnectionStatus.setVisibility(View.INVISIBLE);
            } else {
                mSyncStatusProgressBar.setVisibility(View.GONE);
                mConnectionStatus.setVisibility(View.VISIBLE);
            }
        }

        if (BleManager.getConnected()) {
            mConnectionStatus.setText(R.string.connection_status_connected);
            // Preferences store the battery status as an enum ordinal, so it is compared against
            // ordinals. A stored value equal to CHARGING_FULL.ordinal() selects the full icon, and
            // any value outside the three handled states hides the icon.
            int batteryStatus = AppPref.getBatteryStatus();
            if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }
        } else if (BleManager.getConnecting()) {
            // Connecting and scanning change only the text and leave the battery icon as it was.
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            // Idle: the status text is cleared and the battery icon is swapped back for the
            // padding.
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slot is cleared only if it still points here, so a fragment that registered after
        // this one keeps its registration.
        if (GlanceApp.sVersionRecievedListener == this) {
            GlanceApp.sVersionRecievedListener = null;
        }
        GlanceApp.removeOnSyncListener(this);
        GlanceApp.removeConnectionStatusListener(this);
        GlanceApp.removeBatteryReceivedListener(this);
    }

    @Override
    public void onSendResult(boolean success, int ret) {
        // A return code of 0 means the request was sent and a reply is expected. Any other code
        // switches to the retry UI.
        if (ret == 0) {
            AppLog.d("Set Firmware version request success, wait for device reply");
        } else if (getHomeActivity() != null) {
            // Posted through runOnUiThread so the view changes run on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The views may not be bound when this runs, so the retry UI is shown only
                    // when both are present.
                    if (mRetryFrame != null && mFirmwareVersion != null) {
                        mRetryFrame.setVisibility(View.VISIBLE);
                        mFirmwareVersion.setVisibility(View.INVISIBLE);
                        mFirmwareId.setVisibility(View.INVISIBLE);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_error_get_fw_ver_timeout), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        AppLog.e("Error mRetryFrame and mFirmwareVersion is null in onFinish on countDownTimer in AboutFragment");
                    }
                }
            });
        }
    }

    @Override
    public void onBatteryLevelUpdated(int batteryLevel, GlanceStatus.BatteryStatus batteryStatus) {
        // Battery updates are ignored while no device is connected. The status arrives as an enum
        // here, unlike the ordinal that onResume reads from preferences.
        if (BleManager.getConnected()) {
            if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSyncFinished(boolean success) {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.VISIBLE);
        }
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSyncStarted() {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.INVISIBLE);
        }
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnectionStatusUpdated() {
        // Same state order as onResume, but the connected branch sets only the text. The battery
        // icon waits for the next battery callback or resume.
        if (BleManager.getConnected()) {
            mConnectionStatus.setText(R.string.connection_status_connected);
        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }
}
