/*
 * Drives the settings screen for a paired device: it shows last sync time, battery and connection
 * status, and lets the user change unit, hour format, wrist arise, auto detect and alarm, start a
 * firmware update or remove the pairing. Values come from ProfileManager, AppPref and the static
 * connection flags of BleManager; setup() enables or greys the controls from those flags and
 * initValue() rewrites the labels. Between onResume and onPause the fragment registers itself in
 * GlanceApp's listener slots and lists, so device replies and sync events call back here and
 * refresh the labels. Each choice dialog saves to the profile 100 ms after OK, then either sends
 * the profile to the device at once or marks it dirty for a later sync.
 */
package com.ralvinor.glance.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.dialog.AlarmDialog;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.SettingListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.util.fwUpgradeHelper;

import java.io.File;
import java.util.ArrayList;

public class SettingFragment extends MasterFragment implements UpdateConnectionStatusListener, SettingListener, VersionRecievedListener, BatteryLevelReceivedListener, OnSyncFinishListener, View.OnClickListener {

    /**
     * Most recently created instance, set by newInstance and cleared in onDestroy only when it
     * still points at the fragment being destroyed.
     */
    private static SettingFragment settingFragmentInstance = null;

    /**
     * Public static flags shared with other classes: onClick raises the time and unit flags before
     * opening a dialog, and the matching set-reply callbacks below lower them.
     */
    public static boolean isSettingTime = false;
    public static boolean isSettingUnit = false;
    public static boolean isSettingLED = false;

    private CustomFontTextView setting_lastsync;
    private CustomFontTextView setting_battery;
    private CustomFontTextView setting_aboutus;
    private CustomFontTextView setting_update;
    private CustomFontTextView setting_unit;
    private CustomFontTextView setting_unit_title;
    private CustomFontTextView setting_hours;
    private CustomFontTextView setting_hours_title;
    private CustomFontTextView setting_wrist;
    private CustomFontTextView setting_wrist_title;
    private CustomFontTextView setting_auto_detect;
    private CustomFontTextView setting_auto_detect_title;
    private CustomFontTextView setting_alarm;
    private LinearLayout setting_dev;

    private CustomFontTextView disconnect;

    /**
     * Working copies of the profile choices; setup() loads them from ProfileManager and each
     * dialog's OK runnable recomputes one from the user's pick before comparing it with the
     * profile.
     */
    private boolean is12HourOn = false;
    private boolean isMetricOn = false;

    private boolean isWristAriseOn = false;
    private boolean isProRunAutoDetectOn = false;
    private int lEDBrightnessLevel = 0;

    private final Handler setTimeHandler = new Handler();
    /**
     * The only handler posted to in this class; all four choice dialogs share it, so an OK in any
     * of them within 100 ms cancels a save still pending from another.
     */
    private final Handler setUnitHandler = new Handler();
    private final Handler setBrightnessHandler = new Handler();

    private TextView mConnectionStatus;
    /**
     * Holds whichever dialog was shown last (choice, firmware warning, date/time or disconnect),
     * so hideDisconnectDialog dismisses any of them, not just the disconnect one.
     */
    private AlertDialog mSettingDialog;
    private ImageView mBattery;
    private ProgressBar mSyncStatusProgressBar;
    private View mRightPadding;
    /**
     * Kept so onResume and onPause can forward the lifecycle to an alarm dialog that is open.
     */
    private AlarmDialog mAlarmDialog = null;

    private onSettingListener onSettingListener = null;

    /**
     * Callback for the host; it fires only when the user confirms the firmware update dialog,
     * after the firmware version request has been sent.
     */
    public interface onSettingListener {
        void onClickSoftwareUpdate();
    }

    public enum SETTING {
        SYNC,
        BATTERY,
        UNIT,
        SET_TIME_FORMAT,
        SET_WRIST_ARISE,
        SET_PRORUN_AUTO_DETECT_ON,
        SET_ALARM,
        ABOUT_US,
        SEPARATE_LINE_1,
        UPDATE,
        DEV;
    }

    public void setOnSettingListener(onSettingListener listener) {
        this.onSettingListener = listener;
    }

    /**
     * Each call replaces the static instance, so getLastInstance returns the newest fragment even
     * if an older one is still alive.
     */
    public static SettingFragment newInstance() {
        settingFragmentInstance = new SettingFragment();
        return settingFragmentInstance;
    }

    /**
     * Returns null before the first newInstance call or after that instance has been destroyed.
     */
    public static SettingFragment getLastInstance() {
        return settingFragmentInstance;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Binds every row view and sets the fragment as the shared click handler; values and
        // enabled states are filled in later by initValue and setup, once the activity exists.
        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        setting_lastsync = (CustomFontTextView) v.findViewById(R.id.setting_lastsync);
        setting_battery = (CustomFontTextView) v.findViewById(R.id.setting_battery);

        setting_aboutus = (CustomFontTextView) v.findViewById(R.id.setting_aboutus);
        setting_update = (CustomFontTextView) v.findViewById(R.id.setting_update);

        setting_unit = (CustomFontTextView) v.findViewById(R.id.setting_unit);
        setting_unit_title = (CustomFontTextView) v.findViewById(R.id.setting_unit_title);

        setting_hours = (CustomFontTextView) v.findViewById(R.id.setting_hours);
        setting_hours_title = (CustomFontTextView) v.findViewById(R.id.setting_hours_title);

        setting_wrist = (CustomFontTextView) v.findViewById(R.id.setting_wrist);
        setting_wrist_title = (CustomFontTextView) v.findViewById(R.id.setting_wrist_title);
        setting_auto_detect = (CustomFontTextView) v.findViewById(R.id.setting_auto_detect);
        setting_auto_detect_title = (CustomFontTextView) v.findViewById(R.id.setting_auto_detect_title);

        setting_alarm = (CustomFontTextView) v.findViewById(R.id.setting_alarm);
        setting_dev = (LinearLayout) v.findViewById(R.id.setting_dev);

        disconnect = (CustomFontTextView) v.findViewById(R.id.disconnect);

        // The developer row is always hidden here, so its click case in onClick is reachable only
        // if other code makes it visible.
        setting_dev.setVisibility(View.GONE);

        setting_aboutus.setOnClickListener(this);
        setting_update.setOnClickListener(this);
        setting_unit.setOnClickListener(this);
        setting_hours.setOnClickListener(this);
        setting_wrist.setOnClickListener(this);
        setting_auto_detect.setOnClickListener(this);
        setting_alarm.setOnClickListener(this);
        setting_dev.setOnClickListener(this);
        disconnect.setOnClickListener(this);

        // Starts with no dialog, so hideDisconnectDialog has nothing to dismiss until a dialog is
        // shown.
        mSettingDialog = null;
        mConnectionStatus = (TextView) v.findViewById(R.id.setting_tv_conn);
        mConnectionStatus.setText("");
        mRightPadding = v.findViewById(R.id.setting_padding);
        mRightPadding.setVisibility(View.VISIBLE);
        // The battery icon stays hidden until a connected battery status is known; the right
        // padding view stands in its place to keep the status text aligned.
        mBattery = (ImageView) v.findViewById(R.id.setting_battery_icon);
        mBattery.setVisibility(View.GONE);

        mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.setting_sync_status_progress_bar);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // initValue runs before setup, and setup calls initValue again, so the labels are written
        // twice on first display.
        initValue();
        setup();
    }

    private void initValue() {
        //-- battery level
        String batteryStatus = "";
        // A battery label is built only while connected and once AppPref reports a battery
        // reading. The stored status is an int compared against enum ordinals, and a value that
        // matches none of the four leaves the label empty.
        if (BleManager.getConnected() && AppPref.getBatteryUpdated()) {
            if (AppPref.getBatteryStatus() == GlanceStatus.BatteryStatus.NOT_CHARGING.ordinal()) {
                // Only the not-charging state shows a number, for example 57 plus the percent
                // unit; the charging, full and low states show fixed text instead of the level.
                batteryStatus = String.valueOf(AppPref.getBattery()) + getActivity().getString(R.string.unit_percent);
            } else if (AppPref.getBatteryStatus() == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()) {
                batteryStatus = this.getResources().getString(R.string.setting_battery_full_charge);
            } else if (AppPref.getBatteryStatus() == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()) {
                batteryStatus = this.getResources().getString(R.string.setting_battery_charging);
            } else if (AppPref.getBatteryStatus() == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
                batteryStatus = this.getResources().getString(R.string.setting_battery_low);
            }
        } else {
            // Not Yet Retrieved
            batteryStatus = "- " + getActivity().getString(R.string.unit_percent);
        }

        String lastSyncTime = "";
        // A stored sync time of 0 for the last MAC means no sync has been recorded, and the label
        // is left empty.
        if (AppPref.getLastSyncTime(AppPref.getLastMac()) != 0) {
            long longLastSync = AppPref.getLastSyncTime(AppPref.getLastMac());
            lastSyncTime = TimeHelper.convertLastSyncFormat(longLastSync);
        }

        setting_lastsync.setText(lastSyncTime);
        setting_battery.setText(batteryStatus);

        // Each label reflects the stored profile, not the working booleans, so it shows only what
        // was actually saved.
        setting_unit.setText(ProfileManager.getUnitMetricFromProfile() ? getActivity().getString(R.string.unit_metric) : getActivity().getString(R.string.unit_imperial));

        setting_hours.setText(ProfileManager.get12HFromProfile() ? getActivity().getString(R.string.setting_12h) : getActivity().getString(R.string.setting_24h));
        setting_wrist.setText(ProfileManager.getIsEnableWristAriseFromProfile() ? getActivity().getString(R.string.setting_enable) : getActivity().getString(R.string.setting_disable));
        setting_auto_detect.setText(ProfileManager.getProRunAutoDetectOnFromProfile() ? getActivity().getString(R.string.setting_enable) : getActivity().getString(R.string.setting_disable));
    }

    private void setup() {

        // setup runs on every onResume and connection change, so the theme reset and profile
        // reload happen each time too.
        getHomeActivity().resetToLightTheme();

        isMetricOn = ProfileManager.getUnitMetricFromProfile();
        is12HourOn = ProfileManager.get12HFromProfile();
        isWristAriseOn = ProfileManager.getIsEnableWristAriseFromProfile();
        isProRunAutoDetectOn = ProfileManager.getProRunAutoDetectOnFromProfile();

        initValue();

        ArrayList<String> pairedDevices = AppPref.getPairedDevices();
        if (BleManager.getConnected()) {
            // Operator precedence makes this (build number set and minor version set) or a
            // non-empty firmware ID; for example build 0 with ID "x" still enables the update row.
            // onVersionReceived and onFwIdReceived use the same test.
            if (GlanceApp.deviceFWBuildNumber != 0 && GlanceApp.deviceFWMinorVer != 0 || GlanceApp.deviceFirmwareID.length() != 0) {
                setting_update.setEnabled(true);
                setting_update.setTextColor(getResources().getColor(R.color.common_text_light));
            }
            // While connected every device setting row is enabled and drawn light; the else branch
            // greys and disables the same rows, including the update row.
            setting_unit.setEnabled(true);
            setting_unit.setTextColor(getResources().getColor(R.color.common_text_light));
            setting_unit_title.setTextColor(getResources().getColor(R.color.common_text_light));

            setting_hours.setEnabled(true);
            setting_hours.setTextColor(getResources().getColor(R.color.common_text_light));
            setting_hours_title.setTextColor(getResources().getColor(R.color.common_text_light));

            setting_wrist.setEnabled(true);
            setting_wrist.setTextColor(getResources().getColor(R.color.common_text_light));
            setting_wrist_title.setTextColor(getResources().getColor(R.color.common_text_light));

            setting_auto_detect.setEnabled(true);
            setting_auto_detect.setTextColor(getResources().getColor(R.color.common_text_light));
            setting_auto_detect_title.setTextColor(getResources().getColor(R.color.common_text_light));

            setting_alarm.setEnabled(true);
            setting_alarm.setTextColor(getResources().getColor(R.color.common_text_light));
        } else {

            setting_update.setEnabled(false);
            setting_update.setTextColor(getResources().getColor(R.color.common_text_gray));

            setting_unit.setEnabled(false);
            setting_unit.setTextColor(getResources().getColor(R.color.common_text_gray));
            setting_unit_title.setTextColor(getResources().getColor(R.color.common_text_gray));

            setting_hours.setEnabled(false);
            setting_hours.setTextColor(getResources().getColor(R.color.common_text_gray));
            setting_hours_title.setTextColor(getResources().getColor(R.color.common_text_gray));

            setting_wrist.setEnabled(false);
            setting_wrist.setTextColor(getResources().getColor(R.color.common_text_gray));
            setting_wrist_title.setTextColor(getResources().getColor(R.color.common_text_gray));

            setting_auto_detect.setEnabled(false);
            setting_auto_detect.setTextColor(getResources().getColor(R.color.common_text_gray));
            setting_auto_detect_title.setTextColor(getResources().getColor(R.color.common_text_gray));

            setting_alarm.setEnabled(false);
            setting_alarm.setTextColor(getResources().getColor(R.color.common_text_gray));

        }

        // disconnect
        if (BleManager.getConnected()) {
            // This replaces the fragment's own click handler on the disconnect row, so its clicks
            // open the removal dialog and never reach onClick.
            disconnect.setEnabled(true);
            disconnect.setVisibility(View.VISIBLE);

            disconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    showDisconnectDialog();
                }
            });
        } else if (BleManager.getConnecting()) {
            // While connecting, the row is only disabled; its visibility and listener are left as
            // they were.
            disconnect.setEnabled(false);
        } else if (pairedDevices.size() > 0) {// no Connected no connecting
            disconnect.setEnabled(true);
            disconnect.setVisibility(View.VISIBLE);

            disconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    showDisconnectDialog();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An alarm dialog left open across a pause is resumed along with the fragment.
        if (mAlarmDialog != null) {
            mAlarmDialog.onResume();
        }

        // Registration order matters only in that it must come before setup and the status checks,
        // so events arriving during this refresh are not lost; onPause undoes each registration.
        GlanceApp.insertOnSyncListener(this);
        GlanceApp.sUpdateConnectionStatusListener = this;
        GlanceApp.insertConnectionStatusListener(this);
        GlanceApp.sSettingListener = this;
        GlanceApp.sVersionRecievedListener = this;
        GlanceApp.insertBatteryReceivedListener(this);

        setup();

        // The sync progress bar and the status text share one spot: exactly one of them is
        // visible, picked from SportLogDataManager.isGettingLogData.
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

            // Battery icon comes from the stored status ordinal: low, charging and full each show
            // an icon and hide the padding, and any other value, including not charging, hides the
            // icon and restores the padding.
            final int batteryStatus = AppPref.getBatteryStatus();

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
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAlarmDialog != null) {
            mAlarmDialog.onPause();
        }
        // The single-slot listeners are cleared only if they still point at this fragment, so a
        // fragment that took the slot since onResume keeps it.
        GlanceApp.removeOnSyncListener(this);
        if (GlanceApp.sUpdateConnectionStatusListener == this) {
            GlanceApp.sUpdateConnectionStatusListener = null;
        }
        GlanceApp.removeConnectionStatusListener(this);
        if (GlanceApp.sSettingListener == this) {
            GlanceApp.sSettingListener = null;
        }
        if (GlanceApp.sVersionRecievedListener == this) {
            GlanceApp.sVersionRecievedListener = null;
        }
        GlanceApp.removeBatteryReceivedListener(this);
        // Dismisses whatever dialog is in mSettingDialog, so no choice or disconnect dialog
        // outlives the pause.
        hideDisconnectDialog();
    }

    @Override
    public void onDestroy() {
        // Another fragment created later by newInstance keeps its static reference; only a
        // self-reference is cleared.
        if (settingFragmentInstance == this) {
            settingFragmentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSendResult(final boolean bSuccess, final int errCode) {

    }

    @Override
    public void onConnectionStatusUpdated() {
        // setup refreshes enabled states first; the disconnect row is then re-enabled and only the
        // connecting branch disables it again.
        setup();

        disconnect.setEnabled(true);

        if (BleManager.getConnected()) {
            mConnectionStatus.setText(R.string.connection_status_connected);
            // Once connected or connecting, a pending removal dialog is dismissed so the user must
            // reopen it against the new state.
            hideDisconnectDialog();
        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);
            disconnect.setEnabled(false);
            hideDisconnectDialog();
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSetTimeFormatReceived(final GlanceStatus.ErrorResponse result) {
        AppLog.d("SettingFragment onSetTimeFormatReceived");
        // When not attached to the home activity the method returns early and isSettingTime stays
        // raised.
        if (getHomeActivity() == null) {
            AppLog.d("DevFragment onSetTimeFormatReceived getHomeActivity() is null");
            return;
        }
        isSettingTime = false;
    }

    @Override
    public void onGetTimeFormatReceived(final GlanceStatus.ErrorResponse result, final GlanceStatus.TimeFormat value) {
        AppLog.d("SettingFragment onGetTimeFormatReceived value=" + value.toString());
        // The profile is updated only on a successful reply, and the labels are refreshed either
        // way.
        if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {
            ProfileManager.set12HToProfile(value == GlanceStatus.TimeFormat.TIME_FORMAT_12_HR);
        }
        initValue();
    }

    @Override
    public void onSetDeviceNameReceived(GlanceStatus.ErrorResponse result, String deviceName) {
        AppLog.d("Setting Fragment onSetDeviceNameReceived");
    }

    @Override
    public void onSetBrightnessReceived(GlanceStatus.ErrorResponse result) {
        if (getHomeActivity() == null) {
            AppLog.d("SettingFragment onSetBrightNessReceived getHomeActivity() is null");
            return;
        }
        AppLog.d("SettingFragment onSetBrightNessReceived");
        // The activity-wide progress bar is hidden whatever the result; a failure also shows a
        // toast with the error text followed by the result's name.
        getActivity().findViewById(R.id.progress_bar).setVisibility(View.GONE);

        if (result != GlanceStatus.ErrorResponse.ERROR_NONE) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_error) + result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSetTimeReceived(final GlanceStatus.ErrorResponse result) {
        if (getHomeActivity() == null) {
            AppLog.d("SettingFragment onSetTimeReceived getHomeActivity() is null");
            return;
        }
        // Clears the flag raised by the date/time picker once the device answers, whatever the
        // result.
        isSettingTime = false;
        AppLog.d("SettingFragment onSetTimeReceived");
    }

    @Override
    public void onSetUnitReceived(final GlanceStatus.ErrorResponse result) {
        AppLog.d("SettingFragment onSetUnitReceived");
        if (getHomeActivity() == null) {
            AppLog.d("DevFragment onSetUnitReceived getHomeActivity() is null");
            return;
        }
        // Clears the flag that onClick raised when the unit dialog opened; it stays raised if the
        // fragment is not attached.
        isSettingUnit = false;
    }

    @Override
    public void onGetUnitReceived(final GlanceStatus.ErrorResponse result, final GlanceStatus.UnitOfMeasure value) {
        AppLog.d("SettingFragment onGetTimeFormatReceived value=" + value.toString());
        if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {
            // The profile stores metric as true only when the device reports UNIT_UK; any other
            // unit stores false.
            ProfileManager.setUnitMetricToProfile(value == GlanceStatus.UnitOfMeasure.UNIT_UK);
        }
        initValue();
    }

    @Override
    public void onVersionReceived(String version) {
        // Only enables the update row; it never disables it, so a reply that fails the test leaves
        // the row as setup left it.
        if (GlanceApp.deviceFWBuildNumber != 0 && GlanceApp.deviceFWMinorVer != 0 || GlanceApp.deviceFirmwareID.length() != 0) {
            setting_update.setEnabled(true);
            setting_update.setTextColor(getResources().getColor(R.color.common_text_light));
        }
    }

    @Override
    public void onFwIdReceived(String fwid)
    {
        if (GlanceApp.deviceFWBuildNumber != 0 && GlanceApp.deviceFWMinorVer != 0 || GlanceApp.deviceFirmwareID.length() != 0) {
            setting_update.setEnabled(true);
            setting_update.setTextColor(getResources().getColor(R.color.common_text_light));
        }
    }

    @Override
    public void onSetWristAriseReceived(final GlanceStatus.ErrorResponse result) {
        AppLog.d("SettingFragment onSetWristAriseReceived");
        if (getHomeActivity() == null) {
            AppLog.d("SettingFragment onSetWristAriseReceived getHomeActivity() is null");
            return;
        }
        // This reply lowers isSettingTime rather than a wrist-specific flag.
        isSettingTime = false;
    }

    @Override
    public void onGetWristAriseReceived(final GlanceStatus.ErrorResponse result, final int value) {
        AppLog.d("SettingFragment onGetWristAriseReceived value=" + value);
        if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {
            // A value of 1 is stored as enabled and any other value as disabled, and only when the
            // reply reports no error.
            AppPref.setWristArise(value == 1);
        }
        initValue();
    }

    @Override
    public void onSetProRunAutoDetectReceived(final GlanceStatus.ErrorResponse result) {
        AppLog.d("0x9f SettingFragment onSetProRunAutoDetectReceived");
        // Only logs; no flag or label is changed on this reply.
        if (getHomeActivity() == null) {
            AppLog.d("SettingFragment onSetProRunAutoDetectReceived getHomeActivity() is null");
        }
    }

    @Override
    public void onGetProRunAutoDetectReceived(final GlanceStatus.ErrorResponse result, final int value) {
        AppLog.d("0x9f SettingFragment onGetProRunAutoDetectReceived value=" + value);
        if (result == GlanceStatus.ErrorResponse.ERROR_NONE) {
            // Same mapping as wrist arise: 1 enables, anything else disables, written only on a
            // successful reply before the labels are refreshed.
            AppPref.setProRunAutoDetect(value == 1);
        }
        initValue();
    }

    @Override
    public void onBatteryLevelUpdated(int batteryLevel, final GlanceStatus.BatteryStatus batteryStatus) {
        // The label is rebuilt from AppPref, while the icon below uses the status passed in;
        // nothing changes on the icon when not connected.
        initValue();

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
    public void onSyncFinished(final boolean success) {
        // Null checks cover a sync ending before onCreateView has bound the views.
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.VISIBLE);
        }

        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSyncStarted() {
        // Refreshes the last-sync label, then swaps the status text for the progress bar until
        // onSyncFinished swaps them back.
        initValue();

        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(View.INVISIBLE);
        }

        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The disconnect row has no case here because setup gives it its own listener; the
        // developer row case routes through the activity's drawer.
        switch (v.getId()) {
            case R.id.setting_aboutus:
                getHomeActivity().onNavigationDrawerItemSelected(MainActivity.Drawer.ABOUT.ordinal());
                break;
            case R.id.setting_update:
                showUpdateConfirmDialog();
                break;
            case R.id.setting_unit:
                // The flag goes up before the dialog shows and is lowered only by
                // onSetUnitReceived, so cancelling the dialog leaves it raised.
                isSettingUnit = true;
                showUnitDialog();
                break;
            case R.id.setting_hours:
                isSettingTime = true;
                showTimeFormetDialog();
                break;
            case R.id.setting_wrist:
                // Wrist arise
                showWristAriseDialog();
                break;
            case R.id.setting_auto_detect:
                showProRunAutoDetectOnDialog();
                break;
            case R.id.setting_alarm:
                showAlarmDialog();
                break;
            case R.id.setting_dev:
                getHomeActivity().onNavigationDrawerItemSelected(MainActivity.Drawer.DEV.ordinal());
                break;
            default:
                break;
        }
    }

    private int unitDialogSelected = 0;

    private void showUnitDialog() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            // List index 1 is metric and 0 imperial; a metric profile preselects the second entry.
            unitDialogSelected = ProfileManager.getUnitMetricFromProfile() ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final CharSequence[] array = {getActivity().getString(R.string.dialog_unit_msg1), getActivity().getString(R.string.dialog_unit_msg2)};
            builder.setTitle(R.string.dialog_unit_title);
            // A tap only records the index; nothing is saved until OK.
            builder.setSingleChoiceItems(array, unitDialogSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.d("selected: " + which);
                    unitDialogSelected = which;
                }
            });

            builder.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Removing earlier callbacks makes repeated OK presses within 100 ms collapse
                    // to the last one.
                    setUnitHandler.removeCallbacksAndMessages(null);
                    setUnitHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Any index of 1 or more means metric. Example: profile metric, user
                            // picks 0, isMetricOn becomes false, differs from the profile and is
                            // saved; picking 1 again changes nothing.
                            isMetricOn = (unitDialogSelected < 1) ? false : true;
                            if (ProfileManager.getUnitMetricFromProfile() != isMetricOn) {
                                try {
                                    // If the database is unavailable the error is logged and the
                                    // code still goes on to send or mark the profile and refresh
                                    // the labels.
                                    ProfileManager.setProfile(ProfileManager.getProfile().setIsMetric(isMetricOn));
                                } catch (DBNotAvailableException e) {
                                    AppLog.e(e.toString());
                                }
                                // When disconnected, the profile for the last MAC is marked dirty
                                // so a later sync sends it; when connected it is pushed to the
                                // device now.
                                if (!BleManager.getConnected()) { // set flag to go ahead an sync
                                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                } else {
                                    // for set userprofile
                                    BleManager.setUserDataProfile();
                                }
                                initValue();
                            }
                        }
                    }, 100);
                }
            });

            builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });

            mSettingDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    private int timeformatSelected = 0;

    private void showTimeFormetDialog() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The mapping runs opposite to the unit dialog: index 0 is 12-hour and 1 is 24-hour,
            // so a 12-hour profile preselects the first entry.
            timeformatSelected = ProfileManager.get12HFromProfile() ? 0 : 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final CharSequence[] array = {getActivity().getString(R.string.setting_12h), getActivity().getString(R.string.setting_24h)};
            builder.setTitle(R.string.dialog_hourformat_title);
            builder.setSingleChoiceItems(array, timeformatSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.d("selected: " + which);
                    timeformatSelected = which;
                }
            });

            builder.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    setUnitHandler.removeCallbacksAndMessages(null);
                    setUnitHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Index 0 means 12-hour on; for example picking 1 on a 12-hour profile
                            // sets false, which differs, so the profile is updated.
                            is12HourOn = (timeformatSelected < 1) ? true : false;
                            if (ProfileManager.get12HFromProfile() != is12HourOn) {
                                // update profile
                                try {
                                    ProfileManager.setProfile(ProfileManager.getProfile().setIs12H(is12HourOn));
                                } catch (DBNotAvailableException e) {
                                    AppLog.e(e.toString());
                                }
                                if (!BleManager.getConnected()) { // set flag to go ahead an sync
                                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                } else {
                                    // for set userprofile
                                    BleManager.setUserDataProfile();
                                }
                                initValue();
                            }
                        }
                    }, 100);
                }
            });

            builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });

            mSettingDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    /**
     * Scans every key of the bundled firmware map; a true result is what lets the last branch of
     * showUpdateConfirmDialog read the entry for deviceFirmwareID.
     */
    private boolean validateDeviceFirmwareID() {

        boolean result = false;
        // The key match is case-sensitive, like the map lookup. An empty key list returns false.
        for (Object key : GlanceApp.firmwareVersionList.keySet()) {
            if (((String) key).equals(GlanceApp.deviceFirmwareID)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean firmwareFileExist() {
        boolean isValid = false;
        if (getActivity() != null) {
            // The path comes from fwUpgradeHelper for the device's firmware ID; the file must
            // exist and hold at least one byte, and the answer is false when the fragment is
            // detached.
            String filePath = fwUpgradeHelper.getUpdateFile(getActivity(), GlanceApp.deviceFirmwareID);
            File file = new File(filePath);
            if (file.exists() && file.length() > 0) {
                isValid = true;
            }
        }
        return isValid;
    }

    private void showUpdateConfirmDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            long batteryLevel = AppPref.getBattery();

            // The copy step runs before the checks below, so the file test sees whatever it placed
            // on disk.
            GlanceApp.copyFirmwareIfNewer(getActivity().getApplicationContext());
            // Any of the three failures leads to a warning: missing device firmware ID, no bundled
            // entry for that ID, or no firmware file on disk.
            if ((GlanceApp.deviceFirmwareID.length() <= 0) || !validateDeviceFirmwareID() || !firmwareFileExist()) {
                String title = getActivity().getResources().getString(R.string.setting_dfu_title_warning);
                String msg = "";
                String buttonCaption = getActivity().getResources().getString(R.string.devfragment_api_ok);

                // The message is chosen in the same order as the checks; if none applies the
                // string stays empty and no dialog is shown.
                if (GlanceApp.deviceFirmwareID.length() == 0) {
                    msg = getActivity().getResources().getString(R.string.setting_dfu_unknown_device_firmware_id);
                } else if (GlanceApp.firmwareVersionList == null) {
                    msg = getActivity().getResources().getString(R.string.setting_dfu_unknown_embedded_firmware_id);
                } else if (GlanceApp.firmwareVersionList.size() == 0) {
                    msg = getActivity().getResources().getString(R.string.setting_dfu_unknown_embedded_firmware_id);
                } else if (!validateDeviceFirmwareID()) {
                    msg = getActivity().getResources().getString(R.string.setting_dfu_not_match_firmware_id);
                } else if (!firmwareFileExist()) {
                    msg = getActivity().getResources().getString(R.string.setting_dfu_unknown_embedded_firmware_id);
                }

                if (msg.length() > 0) {
                    mSettingDialog = new AlertDialog.Builder(getActivity()).create();
                    mSettingDialog.setTitle(title);
                    mSettingDialog.setMessage(msg);
                    mSettingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonCaption, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mSettingDialog.show();
                    }
                }
            } else if (batteryLevel < 32) {
                String title = getActivity().getResources().getString(R.string.setting_dfu_title_warning);
                String msg = getActivity().getResources().getString(R.string.dev_upgrade_warning_lowbattery);
                String buttonCaption = getActivity().getResources().getString(R.string.devfragment_api_ok);

                mSettingDialog = new AlertDialog.Builder(getActivity()).create();
                mSettingDialog.setTitle(title);
                mSettingDialog.setMessage(msg);
                mSettingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonCaption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (getActivity() != null && !getActivity().isFinishing()) {
                    mSettingDialog.show();
                }
            } else {
                int deviceVersion = GlanceApp.deviceFWBuildNumber;
                int fwVersion = GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID).firmwareBuildNumber;
                AppLog.d("showUpdateConfirmDialog deviceVersion=" + deviceVersion + ", fwVersion=" + fwVersion);

                // An update is offered when the device build is known and not above the bundled
                // build, so equal builds are still offered. Example: device 120 with bundled 120
                // offers an update; device build 0 falls to the up-to-date message.
                if (deviceVersion > 0 && deviceVersion <= fwVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_firmware_upgrade_title);
                    // The message shows the bundled version as major.minor and build, read from
                    // the same map entry as fwVersion.
                    builder.setMessage(getActivity().getString(R.string.dialog_firmware_upgrade_msg) + " v" + GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID).firmwareMajorVer + "." +
                            GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID).firmwareMinorVer + " b" + GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID).firmwareBuildNumber);

                    builder.setNegativeButton(R.string.dialog_common_cancel, null);
                    builder.setPositiveButton(R.string.dialog_firmware_upgrade_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Toast.makeText(getActivity(), getActivity().getString(R.string.dialog_firmware_upgrade_update), Toast.LENGTH_SHORT).show();

                            // The confirm button sends a firmware version request and then hands
                            // the update itself to the host listener; with no listener set only
                            // the request and toast happen.
                            BleManager.getFirmwareVersions();

                            if (onSettingListener != null) {
                                onSettingListener.onClickSoftwareUpdate();
                            }
                        }
                    });

                    mSettingDialog = builder.create();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mSettingDialog.show();
                    }
                } else {
                    String title = getActivity().getResources().getString(R.string.setting_dfu_title_warning);
                    String msg = getActivity().getResources().getString(R.string.setting_dfu_up_to_date);
                    String buttonCaption = getActivity().getResources().getString(R.string.devfragment_api_ok);

                    mSettingDialog = new AlertDialog.Builder(getActivity()).create();
                    mSettingDialog.setTitle(title);
                    mSettingDialog.setMessage(msg);
                    mSettingDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonCaption, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mSettingDialog.show();
                    }
                }
            }
        }
    }

    private void dateTimePicker() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            final View dialogView = View.inflate(getActivity(), R.layout.datetime_picker, null);
            mSettingDialog = new AlertDialog.Builder(getActivity()).create();

            dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                    TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                    // DatePicker months start at 0, so 1 is added; for example March reads as 2
                    // and is sent as 3. Seconds are always sent as 0.
                    BleManager.setDateTime(datePicker.getYear(), datePicker.getMonth() + 1,
                            datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute(), 0);
                    mSettingDialog.dismiss();
                    // The activity-wide progress bar stays up and isSettingTime is raised until
                    // the device answers.
                    getActivity().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    isSettingTime = true;
                }
            });

            mSettingDialog.setView(dialogView);
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    private int isEnableWristArise = 0;

    private void showWristAriseDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Index 0 is enable and 1 is disable, so an enabled profile preselects the first
            // entry.
            isEnableWristArise = ProfileManager.getIsEnableWristAriseFromProfile() ? 0 : 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final CharSequence[] array = {getActivity().getString(R.string.setting_enable), getActivity().getString(R.string.setting_disable)};
            builder.setTitle(R.string.dialog_handwrist_title);
            builder.setSingleChoiceItems(array, isEnableWristArise, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.d("showWristAriseDialog onClick selected: " + which);
                    isEnableWristArise = which;
                }
            });

            builder.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    setUnitHandler.removeCallbacksAndMessages(null);
                    setUnitHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Index 0 turns wrist arise on and any other index off; the profile is
                            // written only if this differs from the stored value.
                            isWristAriseOn = (isEnableWristArise < 1) ? true : false;
                            if (ProfileManager.getIsEnableWristAriseFromProfile() != isWristAriseOn) {
                                // update profile
                                try {
                                    ProfileManager.setProfile(ProfileManager.getProfile().setisEnableWristArise(isWristAriseOn));
                                } catch (DBNotAvailableException e) {
                                    AppLog.e(e.toString());
                                }
                                if (!BleManager.getConnected()) { // set flag to go ahead an sync
                                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                } else {
                                    // for set userprofile
                                    BleManager.setUserDataProfile();
                                }
                                initValue();
                            }
                        }
                    }, 100);
                }
            });

            builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });

            mSettingDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    private int isEnableProRunAutoDetect = 0;

    private void showProRunAutoDetectOnDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Same layout as the wrist arise dialog: index 0 enable, 1 disable.
            isEnableProRunAutoDetect = ProfileManager.getProRunAutoDetectOnFromProfile() ? 0 : 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final CharSequence[] array = {getActivity().getString(R.string.setting_enable), getActivity().getString(R.string.setting_disable)};
            // The dialog title copies the text of the row's title view instead of a fixed string.
            builder.setTitle(setting_auto_detect_title.getText());
            builder.setSingleChoiceItems(array, isEnableProRunAutoDetect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.d("0x9f showProRunAutoDetectOnDialog onClick selected: " + which);
                    isEnableProRunAutoDetect = which;
                }
            });

            builder.setPositiveButton(getActivity().getString(R.string.dialog_common_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    setUnitHandler.removeCallbacksAndMessages(null);
                    setUnitHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Index 0 turns auto detect on; a change is saved, then either sent
                            // now or marked dirty, as in the other dialogs.
                            isProRunAutoDetectOn = (isEnableProRunAutoDetect < 1) ? true : false;
                            if (ProfileManager.getProRunAutoDetectOnFromProfile() != isProRunAutoDetectOn) {
                                // update profile
                                try {
                                    ProfileManager.setProfile(ProfileManager.getProfile().setIsProRunAutoDetectOn(isProRunAutoDetectOn));
                                } catch (DBNotAvailableException e) {
                                    AppLog.e(e.toString());
                                }
                                if (!BleManager.getConnected()) { // set flag to go ahead an sync
                                    AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
                                } else {
                                    // for set userprofile
                                    BleManager.setUserDataProfile();
                                }
                                initValue();
                            }
                        }
                    }, 100);
                }
            });

            builder.setNegativeButton(getActivity().getString(R.string.dialog_common_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });

            mSettingDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    private void showDisconnectDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.setting_remove_glance);

            builder.setNegativeButton(R.string.dialog_common_no, null);
            builder.setPositiveButton(R.string.dialog_common_yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Removal is skipped entirely while connecting; the dialog closes and nothing
                    // changes.
                    if (!BleManager.getConnecting()) {
                        // Steps run in this order: drop the pairing, mark every user profile
                        // dirty, clear the profile's MAC, empty the static pair list, move to the
                        // activity tab, and only then disconnect if a link is still up.
                        PairDeviceManager.removePairedDevice();

                        AppPref.setAllUserProfileDirty(true);
                        ProfileManager.setMacToProfile("");

                        PairFragment.sDeviceListAdapter.clearList();

                        // The tab switch is skipped if the fragment has been detached while the
                        // dialog was open.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).tabhostClick(MainActivity.Drawer.ACTIVITY);
                        }

                        if (BleManager.getConnected()) {
                            BleManager.disconnect();
                        }
                    }
                }
            });

            mSettingDialog = builder.create();
            if (getActivity() != null && !getActivity().isFinishing()) {
                mSettingDialog.show();
            }
        }
    }

    private void hideDisconnectDialog() {
        // The field is cleared only if the dialog was showing; a dismissed dialog stays referenced
        // until another one replaces it.
        if (mSettingDialog != null && mSettingDialog.isShowing()) {
            mSettingDialog.dismiss();
            mSettingDialog = null;
        }
    }

    private void showAlarmDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A new alarm dialog is built on each click with the child fragment manager, and the
            // latest one is kept so lifecycle calls reach it.
            mAlarmDialog = new AlarmDialog(
                    getActivity(),
                    R.style.DialogSlideAnimDark,
                    getChildFragmentManager()
            );

            if (getActivity() != null && !getActivity().isFinishing()) {
                mAlarmDialog.show();
            }
        }
    }

}
