/*
 * Hosts the app's main screen: a single content container whose fragment is swapped whenever a
 * bottom tab, a navigation drawer entry or a handler message picks a Drawer value, whose ordinal
 * is the position passed to onNavigationDrawerItemSelected. While resumed, the activity puts
 * itself into GlanceApp's static listener slots and lists to receive sync, connection, alarm and
 * firmware-version callbacks, and takes them back out in onPause. At creation it queues a parse of
 * a local firmware JSON file into GlanceApp.firmwareVersionList. Version callbacks compare the
 * device's build number with that list and may raise a non-cancelable upgrade dialog, at most once
 * a day per last device address.
 */
package com.ralvinor.glance.activity;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.DeviceListAdapter;
import com.ralvinor.glance.fragment.AboutFragment;
import com.ralvinor.glance.fragment.DebugDataFragment;
import com.ralvinor.glance.fragment.DevFragment;
import com.ralvinor.glance.fragment.GlancePairingFragment;
import com.ralvinor.glance.fragment.GoalFragment;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.fragment.PostureDataFragment;
import com.ralvinor.glance.fragment.ProRunDataFragment;
import com.ralvinor.glance.fragment.ProfileFragment;
import com.ralvinor.glance.fragment.SettingFirmwareUpgradeFragment;
import com.ralvinor.glance.fragment.SettingFragment;
import com.ralvinor.glance.fragment.SleepDataFragment;
import com.ralvinor.glance.fragment.SportDataFragment;
import com.ralvinor.glance.fragment.WeightDataFragment;
import com.ralvinor.glance.fragment.dashboard.DashBoardFrameFragment;
import com.ralvinor.glance.fragment.history.HistoryFrameRevampFragment;
import com.ralvinor.glance.listener.GetAlarmReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.OnSyncWithServerListener;
import com.ralvinor.glance.listener.SetAlarmReceivedListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.FileHelper;
import com.ralvinor.glance.util.TimeHelper;
import com.squareup.picasso.PicassoTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends MasterActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		OnSyncFinishListener, VersionRecievedListener,
		UpdateConnectionStatusListener, GetAlarmReceivedListener,
		SetAlarmReceivedListener, ComponentCallbacks2,
		OnSyncWithServerListener {

	private DrawerLayout drawer;
	/**
	 * Tab whose screen is shown; set only by initTabHost and tabhostClick, so drawer or handler
	 * selections leave it unchanged. The login-sync message handler reads it to decide whether to
	 * hide the progress bar.
	 */
	private Drawer mCurrentDrawer;

	private FrameLayout container;
	private ImageView custom_action_bar_bg;
	private TextView mActionBarTitle;
	private ImageView mToggle;
	private ImageView mBackGround;
	private View custom_tab_host;
	private View custom_connect_bar;
	private LinearLayout dashboard;
	private LinearLayout history;
	private LinearLayout goal;
	private LinearLayout glance;
	private LinearLayout me;

	private ProgressBar mSyncStatusProgressBar;

	/**
	 * Makes Bluetooth enabling be requested once per start cycle: set in onResume after the
	 * request and cleared in onStop.
	 */
	private boolean isRequested = false;

	public boolean isTutorMode = false; // Check this value before checking
										// firmware update

	public enum Drawer {
		/**
		 * The ordinal of each constant is the position number used by
		 * onNavigationDrawerItemSelected and by the navigation drawer, so reordering or inserting
		 * constants changes which screen each position opens.
		 */
		NAME, ACTIVITY, PAIRING, GOAL, HISTORY, ACHIEVEMENT, ALBUM, GETGLANCE, ABOUT, SPORT_DATA, SLEEP_DATA, DEV, WEIGHT_DATA, PROFILE, SETTING, SOFTWARE_UPDATE, PRORUN_DATA, POSTURE_DATA, DEBUG_DATA
	}

	/**
	 * Replaces the content only when the requested tab differs from mCurrentDrawer, so tapping the
	 * current tab again keeps its fragment. Tab highlighting and closing the drawer happen in
	 * every case; any value other than the five tab types clears all five highlights.
	 */
	public void tabhostClick(Drawer type) {
		switch (type) {
		case ACTIVITY:
			if (mCurrentDrawer != Drawer.ACTIVITY) {
				onNavigationDrawerItemSelected(Drawer.ACTIVITY.ordinal());
				mCurrentDrawer = Drawer.ACTIVITY;
			}
			break;

		case HISTORY:
			if (mCurrentDrawer != Drawer.HISTORY) {
				onNavigationDrawerItemSelected(Drawer.HISTORY.ordinal());
				mCurrentDrawer = Drawer.HISTORY;
			}
			break;

		case GOAL:
			if (mCurrentDrawer != Drawer.GOAL) {
				onNavigationDrawerItemSelected(Drawer.GOAL.ordinal());
				mCurrentDrawer = Drawer.GOAL;
			}
			break;

		case PAIRING:
			if (mCurrentDrawer != Drawer.PAIRING) {
				onNavigationDrawerItemSelected(Drawer.PAIRING.ordinal());
				mCurrentDrawer = Drawer.PAIRING;
			}
			break;

		case PROFILE:
			if (mCurrentDrawer != Drawer.PROFILE) {
				onNavigationDrawerItemSelected(Drawer.PROFILE.ordinal());
				mCurrentDrawer = Drawer.PROFILE;
			}
			break;

		default:
			break;
		}
		// At most one tab view is selected afterwards, the one matching type.
		dashboard.setSelected(type == Drawer.ACTIVITY);
		history.setSelected(type == Drawer.HISTORY);
		goal.setSelected(type == Drawer.GOAL);
		glance.setSelected(type == Drawer.PAIRING);
		me.setSelected(type == Drawer.PROFILE);
		drawer.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onSyncFinished(boolean success) {
		// The sync spinner is hidden whether the sync succeeded or not.
		mSyncStatusProgressBar.setVisibility(View.INVISIBLE);

		AppLog.d("onSyncFinished Start");
		// Do not update the text if the sync is failed, and use the previous
		// sync time.
		if (!success) {
			AppLog.d("onSyncFinished() not success, not updating last sync time");
			return;
		} else {
			AppLog.d("onSyncFinished() success, updating last sync time");
		}

		// Sync is success, now update the time
		TextView lastSyncTime = (TextView) findViewById(R.id.last_sync);
		if (lastSyncTime != null) {
			AppLog.d("Last sync time textview found, update last sync time");
			AppLog.d("LastMac:" + AppPref.getLastMac());
			AppLog.d("Last syncTime unix:"
					+ AppPref.getLastSyncTime(AppPref.getLastMac()));
			AppLog.d("Last syncTime string:"
					+ TimeHelper
							.convertUnixTimeToDefaultString(AppPref
									.getLastSyncTime(AppPref.getLastMac())));
			lastSyncTime.setText(getString(R.string.common_dashboard_last_sync)
					+ TimeHelper.convertUnixTimeToDefaultString(AppPref
							.getLastSyncTime(AppPref.getLastMac())));
		}

		AppLog.d("onSyncFinished End");
	}

	@Override
	public void onSyncStarted() {
		AppLog.d("onSyncStarted()");
		mSyncStatusProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Position of the last valid drawer selection; stays -1 until onNavigationDrawerItemSelected
	 * receives one within range.
	 */
	private int currentPosition = -1;
	/**
	 * Kept so both version callbacks can see whether an upgrade dialog is already on screen and
	 * skip another check.
	 */
	private Dialog firmwareUpdateDialog;

	@Override
	public void onVersionReceived(String inComeversion) {
		AppLog.d("onVersionReceived: " + inComeversion);

		// A showing dialog means the user has not answered yet, so no further check is made until
		// it is dismissed.
		if (firmwareUpdateDialog != null && firmwareUpdateDialog.isShowing()) {
			// Popup is shown, so dont bother
			// Stop it.
			return;
		}

		// No check happens until the device's firmware ID is known and has an entry in the list
		// loaded by updateFirmwareBuild.
		if ((GlanceApp.deviceFirmwareID != null)
				&& (GlanceApp.deviceFirmwareID.length() != 0)) {

			if ((GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID)) == null) {
				AppLog.d("onVersionReceived, Firmware update not suppose this FWID:"
						+ GlanceApp.deviceFirmwareID);
				return;
			}

			if ((BleManager.getConnected()) == false) {
				// Not connected, DO NOT check firmware
				// Stop it.
				return;
			}

			if (isTutorMode) {
				// Tutor mode, DO NOT check firmware.
				// Stop it.
				return;
			}

			// The incoming text is a comma-separated set of fields; each field containing
			// "buildNumber:" gives the device build as the text after that 12-character label. For
			// example "buildNumber:57" yields 57, and with a list build of 60 the device counts as
			// outdated. The text after the label must be a plain integer or parseInt throws.
			final String[] versions = inComeversion
					.split(Pattern.quote(","));
			for (String s : versions) {
				int start;
				start = s.indexOf("buildNumber:");
				if (start > -1) {
					int buildNumber = Integer
							.parseInt(s.substring(start + 12));

					AppLog.d("buildNumber = " + buildNumber);
					if ((buildNumber >= 0)
							&& (buildNumber < GlanceApp.firmwareVersionList
									.get(GlanceApp.deviceFirmwareID)
									.firmwareBuildNumber)) {
						int batteryLevel = AppPref.getBattery();
						// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day: the dialog is offered
						// only if the last check time stored for the last device address is more
						// than a day old and the stored battery reading is at least 32. The check
						// time is saved only when the dialog is shown.
						if (((AppPref.getFirmwareCheckTime(AppPref
								.getLastMac()) + 24 * 60 * 60 * 1000) < System
								.currentTimeMillis())
								&& (batteryLevel >= 32)) {
							showFirmwareUpdateDialog();
							AppPref.setFirmwareCheckTime(AppPref.getLastMac(),
									System.currentTimeMillis());
						}
					}
				}
			}
		}
	}

	@Override
	public void onFwIdReceived(String fwid) {
		AppLog.d("onFwIdReceived: " + fwid);
		if (firmwareUpdateDialog != null && firmwareUpdateDialog.isShowing()) {
			// Popup is shown, so dont bother
			// Stop it.
			return;
		}

		// A stored build number of 0 is treated as not yet received.
		if (GlanceApp.deviceFWBuildNumber == 0) {
			// Build number not known yet, do nothing.
			return;
		}

		if ((GlanceApp.firmwareVersionList.get(GlanceApp.deviceFirmwareID)) == null) {
			AppLog.d("onFwIdReceived, Firmware update not suppose this FWID:"
					+ GlanceApp.deviceFirmwareID);
			return;
		}

		if ((BleManager.getConnected()) == false) {
			// Not connected, DO NOT check firmware
			// Stop it.
			return;
		}

		if (isTutorMode) {
			// Tutor mode, DO NOT check firmware.
			// Stop it.
			return;
		}

		AppLog.d("buildNumber = " + GlanceApp.deviceFWBuildNumber);
		if ((GlanceApp.deviceFWBuildNumber >= 0)
				&& (GlanceApp.deviceFWBuildNumber < GlanceApp.firmwareVersionList
						.get(GlanceApp.deviceFirmwareID)
						.firmwareBuildNumber)) {
			int batteryLevel = AppPref.getBattery();
			if (((AppPref.getFirmwareCheckTime(AppPref.getLastMac())
					+ 24 * 60 * 60 * 1000) < System.currentTimeMillis())
					&& (batteryLevel >= 32)) {
				showFirmwareUpdateDialog();
				AppPref.setFirmwareCheckTime(AppPref.getLastMac(),
						System.currentTimeMillis());
			}
		}
	}

	@Override
	public void onSendResult(boolean success, int ret) {
		AppLog.d("onSendResult: " + ret);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared adapter is created here only when absent and is freed and nulled in
		// onDestroy, so each fresh creation after a destroy gets a new one.
		AppPref.setIsShowLogin(false);
		// Create DeviceListAdapter if not yet before any actions
		if (PairFragment.sDeviceListAdapter == null) {
			PairFragment.sDeviceListAdapter = new DeviceListAdapter(this);
		}

		// Hides the support action bar; the layout's own title, toggle and tab bar views stand in
		// for it.
		restoreActionBar();
		setContentView(R.layout.activity_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// The drawer fragment must be attached to the drawer layout before lockTheDrawer is called
		// further down.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawer);
		mSyncStatusProgressBar = (ProgressBar) findViewById(R.id.sync_status_progress_bar);

		mBackGround = (ImageView) findViewById(R.id.activity_main_background);
		mToggle = (ImageView) findViewById(R.id.drawer_toggle);
		custom_action_bar_bg = (ImageView) findViewById(R.id.custom_action_bar_bg);
		mActionBarTitle = (TextView) findViewById(R.id.custom_actionbar_title);

		custom_tab_host = findViewById(R.id.custom_action_bar);
		custom_connect_bar = findViewById(R.id.custom_connection_bar);
		if (custom_connect_bar != null) {
			custom_connect_bar.setVisibility(View.GONE);
		}
		container = (FrameLayout) findViewById(R.id.container);
		// The tab views are looked up inside custom_action_bar, so the layout must contain that
		// view or the lookups fail.
		dashboard = (LinearLayout) custom_tab_host
				.findViewById(R.id.tabhost_dashboard);
		history = (LinearLayout) custom_tab_host
				.findViewById(R.id.tabhost_history);
		goal = (LinearLayout) custom_tab_host.findViewById(R.id.tabhost_goal);
		glance = (LinearLayout) custom_tab_host
				.findViewById(R.id.tabhost_glance);
		me = (LinearLayout) custom_tab_host.findViewById(R.id.tabhost_me);

		setupActionBar();
		// The views start in the light look, so with the flag already true resetToLightTheme
		// returns without touching drawables.
		isLightTheme = true;
		resetToLightTheme();
		// Only queues the firmware list parse; the list is empty or from an earlier load until the
		// posted task runs.
		updateFirmwareBuild();
		initTabHost();

		if (mNavigationDrawerFragment != null) {
			mNavigationDrawerFragment.lockTheDrawer();
		}

		final Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// A launching intent can ask for the upgrade dialog; it is shown in onResume and the
			// flag is then cleared by showNewFirmwareReady.
			isNewFirmwareReady = bundle.getBoolean("isNewFirmwareReady", false);
		}
	}

	/**
	 * The dashboard tab starts highlighted and mCurrentDrawer is set to ACTIVITY without a
	 * fragment transaction, so a first tap on the dashboard tab does not reload it.
	 */
	private void initTabHost() {
		dashboard.setSelected(true);
		mCurrentDrawer = Drawer.ACTIVITY;
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Highlights are set here and again in tabhostClick; both produce the same single
				// selected tab.
				dashboard.setSelected((v.getId() == R.id.tabhost_dashboard
						? true : false));
				history.setSelected((v.getId() == R.id.tabhost_history
						? true : false));
				goal.setSelected((v.getId() == R.id.tabhost_goal
						? true : false));
				glance.setSelected((v.getId() == R.id.tabhost_glance
						? true : false));
				me.setSelected((v.getId() == R.id.tabhost_me
						? true : false));

				switch (v.getId()) {
				case R.id.tabhost_dashboard:
					tabhostClick(Drawer.ACTIVITY);
					break;

				case R.id.tabhost_history:
					tabhostClick(Drawer.HISTORY);
					break;

				case R.id.tabhost_goal:
					tabhostClick(Drawer.GOAL);
					break;

				case R.id.tabhost_glance:
					tabhostClick(Drawer.PAIRING);
					break;

				case R.id.tabhost_me:
					tabhostClick(Drawer.PROFILE);
					break;

				default:
					break;
				}
			}

		};
		dashboard.setOnClickListener(listener);
		history.setOnClickListener(listener);
		goal.setOnClickListener(listener);
		glance.setOnClickListener(listener);
		me.setOnClickListener(listener);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		if (position < Drawer.values().length) {
			currentPosition = position;
			switch (Drawer.values()[position]) {
			case ACTIVITY:
				fragmentTransaction.replace(R.id.container,
						DashBoardFrameFragment.newInstance());

				break;

			case HISTORY:
				fragmentTransaction
						.replace(
								R.id.container,
								HistoryFrameRevampFragment
										.newInstance(HistoryFrameRevampFragment.HISTORY_TYPE.ACTIVITY));

				break;

			case GOAL:
				GoalFragment goalFragment = GoalFragment.newInstance();
				fragmentTransaction.replace(R.id.container, goalFragment);
				break;

			// With no stored paired devices the pairing screen is shown; otherwise the settings
			// screen, whose software-update action goes through mHandler, which then opens
			// SOFTWARE_UPDATE.
			case PAIRING: {
				ArrayList<String> pairedDevices = AppPref
						.getPairedDevices();
				if ((pairedDevices == null) || (pairedDevices.size() <= 0)) {
					GlancePairingFragment glancePairingFragment = GlancePairingFragment
							.newInstance();
					fragmentTransaction.replace(R.id.container,
							glancePairingFragment);
				} else {
					SettingFragment settingFragment = SettingFragment
							.newInstance();
					fragmentTransaction.replace(R.id.container, settingFragment);
					settingFragment
							.setOnSettingListener(new SettingFragment.onSettingListener() {

								@Override
								public void onClickSoftwareUpdate() {
									mHandler.sendEmptyMessage(HANDLER_PROCESS_SOFTWARE_UPDATE);
								}
							});

				}
			}
				break;

			case PROFILE:
				ProfileFragment profileFragment = ProfileFragment
						.newInstance();
				fragmentTransaction.replace(R.id.container, profileFragment);
				profileFragment
						.setOnProfileListener(new ProfileFragment.OnProfileListener() {

							@Override
							public void onClickSkipProfile() {

							}

							@Override
							public void onClickSaveProfile() {

							}
						});
				break;

			case GETGLANCE: {
				PairFragment mPairFragment = PairFragment.newInstance();
				fragmentTransaction.replace(R.id.container, mPairFragment);
				mPairFragment
						.setOnPairingListener(new PairFragment.OnPairingListener() {

							@Override
							public void onClickPairSkip() {

							}

							@Override
							public void onClickPairFinish() {

							}
						});
			}
				break;

			case ABOUT:
				fragmentTransaction.replace(R.id.container,
						AboutFragment.newInstance());
				break;

			case SPORT_DATA:
				fragmentTransaction.replace(R.id.container,
						SportDataFragment.newInstance());
				break;

			case DEBUG_DATA:
				fragmentTransaction.replace(R.id.container,
						DebugDataFragment.newInstance());
				break;

			case SLEEP_DATA:
				fragmentTransaction.replace(R.id.container,
						SleepDataFragment.newInstance());
				break;

			case WEIGHT_DATA:
				fragmentTransaction.replace(R.id.container,
						WeightDataFragment.newInstance());
				break;

			case PRORUN_DATA:
				fragmentTransaction.replace(R.id.container,
						ProRunDataFragment.newInstance());
				break;

			case POSTURE_DATA:
				fragmentTransaction.replace(R.id.container,
						PostureDataFragment.newInstance());
				break;

			case DEV:
				fragmentTransaction.replace(R.id.container,
						DevFragment.newInstance());
				break;

			// The software-update request is posted through mHandler instead of calling
			// onNavigationDrawerItemSelected directly, so the new transaction is built later from
			// the message queue rather than inside the fragment's callback.
			case SETTING:
				final SettingFragment settingFragment = SettingFragment
						.newInstance();
				fragmentTransaction.replace(R.id.container, settingFragment);
				settingFragment
						.setOnSettingListener(new SettingFragment.onSettingListener() {

							@Override
							public void onClickSoftwareUpdate() {
								mHandler.sendEmptyMessage(HANDLER_PROCESS_SOFTWARE_UPDATE);
							}
						});

				break;

			case SOFTWARE_UPDATE:
				final SettingFirmwareUpgradeFragment settingFirmwareUpgradeFragment= SettingFirmwareUpgradeFragment.newInstance();
				fragmentTransaction
						.replace(R.id.container, settingFirmwareUpgradeFragment);
				// The upgrade screen's callbacks only log; status and upload progress do not
				// change anything in this activity.
				settingFirmwareUpgradeFragment
						.setOnFirmwareUpgradeListener(new SettingFirmwareUpgradeFragment.onFirmwareUpgradeListener() {

							@Override
							public void onClickBack() {
								AppLog.d("SettingFirmwareUpgradeFragment onClickBack()");
							}

							@Override
							public void onStatusChange(int current_status) {
								AppLog.d("SettingFirmwareUpgradeFragment onStatusChange() status="
										+ current_status);
							}

							@Override
							public void onUploadProgressChange(int precent) {
								AppLog.d("SettingFirmwareUpgradeFragment onUploadProgressChange() precent="
										+ precent);
							}
						});
				
				
				break;

			}

		}// end of if

		// When the drawer is open and the target is not one of the data or software-update
		// screens, the commit waits for onDrawerClosed; for those screens, or with the drawer
		// closed, it is committed at once.
		if (drawer != null && mNavigationDrawerFragment.isDrawerOpen() && (Drawer.values()[position] != Drawer.SOFTWARE_UPDATE) && (Drawer.values()[position] != Drawer.SPORT_DATA) && (Drawer.values()[position] != Drawer.DEBUG_DATA)
				&& (Drawer.values()[position] != Drawer.SLEEP_DATA) && (Drawer.values()[position] != Drawer.DEV) && (Drawer.values()[position] != Drawer.WEIGHT_DATA)
				&& (Drawer.values()[position] != Drawer.PRORUN_DATA)&& (Drawer.values()[position] != Drawer.POSTURE_DATA)) {
			// The listener set here replaces any earlier drawer listener; after committing on
			// close it runs the drawer fragment's setUp again on the same drawer layout.
			drawer.setDrawerListener(new DrawerLayout.DrawerListener() {

				@Override
				public void onDrawerClosed(View drawerView) {
					fragmentTransaction.commit();
					mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
							drawer);
				}

				@Override
				public void onDrawerOpened(View drawerView) {

				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {

				}

				@Override
				public void onDrawerStateChanged(int newState) {

				}
			});

		} else {
			fragmentTransaction.commit();
		}

	}// end of onNavigationDrawerItemSelected

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer open the menu is left to the superclass; otherwise the main menu is
		// inflated and the action bar is hidden again.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.d("onStart MainActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A sync that began after login keeps the full-screen progress bar visible when returning;
		// it is hidden by the HANDLER_PROCESS_LOGIN_SYNC_SERVER_DONE message.
		if (AppPref.getIsSyncingAfterLogin()) {
			showProgressBar(true);
		}

		// The sync spinner mirrors whether log data is still being fetched, since onSyncStarted or
		// onSyncFinished may have fired while this activity was not registered.
		if (SportLogDataManager.isGettingLogData) {
			mSyncStatusProgressBar.setVisibility(View.VISIBLE);
		} else {
			mSyncStatusProgressBar.setVisibility(View.INVISIBLE);
		}

		GlanceApp.insertOnSyncListener(this);
		GlanceApp.sVersionRecievedListener = this;
		GlanceApp.insertConnectionStatusListener(this);

		GlanceApp.insertOnSyncWithServerListener(this);

		// The pairing manager is given this activity before it refreshes the action-bar status,
		// and loses it again in onPause.
		PairDeviceManager.activity = this;
		PairDeviceManager.updateActionBarStatus();
		if (!isRequested) {
			BleManager.requestEnableBT(this);
			isRequested = true;
		}

		GlanceApp.sGetAlarmReceivedListener = this;
		GlanceApp.sSetAlarmReceivedListener = this;

		// Shows the upgrade dialog requested by the launching intent without the one-day or
		// battery checks used by the version callbacks.
		if (isNewFirmwareReady == true) {
			showNewFirmwareReady();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isRequested = false;
	}

	/**
	 * Static, holding the activity only through a WeakReference, so queued messages do not keep a
	 * finished activity alive; messages arriving after it is collected are dropped.
	 */
	static private class MyHandler extends Handler {
		private final WeakReference<MainActivity> mMainActivity;

		public MyHandler(MainActivity activity) {
			this.mMainActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity mainActivity = mMainActivity.get();
			if (mainActivity != null) {
				switch (msg.what) {
				case HANDLER_PROCESS_SOFTWARE_UPDATE: {
					mainActivity.onNavigationDrawerItemSelected(Drawer.SOFTWARE_UPDATE
							.ordinal());
				}
					break;

				case HANDLER_PROCESS_LOGIN_SYNC_SERVER_DONE: {
					// The full-screen progress bar is hidden only if the dashboard tab is the
					// current one; on other tabs it stays as it is.
					if (mainActivity.mCurrentDrawer == Drawer.ACTIVITY) {
						mainActivity.showProgressBar(false);
					}
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Private message codes for mHandler.what; only their difference from each other matters.
	 */
	private final static int HANDLER_PROCESS_SOFTWARE_UPDATE = 1000;
	private final static int HANDLER_PROCESS_LOGIN_SYNC_SERVER_DONE = 1001;

	/**
	 * Created along with the activity, so messages are handled on the thread that built the
	 * activity.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onPause() {
		super.onPause();
		GlanceApp.removeOnSyncListener(this);
		GlanceApp.removeOnSyncWithServerListener(this);
		// Static slots are cleared only if they still point to this activity, so a listener
		// another screen registered meanwhile is left in place.
		if (PairDeviceManager.activity == this) {
			PairDeviceManager.activity = null;
		}
		if (GlanceApp.sVersionRecievedListener == this) {
			GlanceApp.sVersionRecievedListener = null;
		}
		GlanceApp.removeConnectionStatusListener(this);
		if (GlanceApp.sGetAlarmReceivedListener == this) {
			GlanceApp.sGetAlarmReceivedListener = null;
		}
		if (GlanceApp.sSetAlarmReceivedListener == this) {
			GlanceApp.sSetAlarmReceivedListener = null;
		}
	}

	/**
	 * Acts only when the dark look is active: each TransitionDrawable is returned to its first
	 * layer, the title turns theme green, and the flag becomes true.
	 */
	public void resetToLightTheme() {
		if (!isLightTheme) {
			((TransitionDrawable) mToggle.getDrawable()).resetTransition();
			((TransitionDrawable) mBackGround.getDrawable()).resetTransition();
			((TransitionDrawable) custom_action_bar_bg.getDrawable())
					.resetTransition();
			mActionBarTitle.setTextColor(getResources().getColor(
					R.color.theme_green));
			isLightTheme = true;
		}
	}

	/**
	 * Both branches run the same drawable switches and differ only in the title colours; the flag
	 * is flipped afterwards, so each call toggles between light and dark.
	 */
	public void replaceThemeDissolve() {
		if (isLightTheme) {
			AppLog.d("Its light theme, switch to dark");
			switchDrawableColor(R.id.activity_main_background);
			switchDrawableColor(R.id.drawer_toggle);
			switchDrawableColor(R.id.custom_action_bar_bg);

			switchTextColor(R.id.custom_actionbar_title, R.color.theme_green,
					R.color.white);
		} else {
			AppLog.d("Its dark theme, switch to light");
			switchDrawableColor(R.id.activity_main_background);
			switchDrawableColor(R.id.drawer_toggle);
			switchDrawableColor(R.id.custom_action_bar_bg);
			switchTextColor(R.id.custom_actionbar_title, R.color.white,
					R.color.theme_green);
		}
		isLightTheme = !isLightTheme;
	}

	public void reInitDrawer() {
		mNavigationDrawerFragment.updateUserName();
	}

	@Override
	public void onBackPressed() {
		// A registered custom back listener takes all back presses; otherwise the About screen
		// returns to Settings, and any other screen uses default back handling.
		if (GlanceApp.sCustomOnBackPressedListener != null) {
			GlanceApp.sCustomOnBackPressedListener.onBackPressed();
		} else if (Drawer.values()[currentPosition] == Drawer.ABOUT) {
			onNavigationDrawerItemSelected(Drawer.SETTING.ordinal());
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (PairFragment.sDeviceListAdapter != null) {
			PairFragment.sDeviceListAdapter.free();
			PairFragment.sDeviceListAdapter = null;
		}
	}

	/**
	 * The view is looked up again on each call since it may not be present, and a missing view
	 * leaves the call with no effect.
	 */
	public void showProgressBar(boolean isShow) {
		if (findViewById(R.id.progress_bar) != null) {
			findViewById(R.id.progress_bar).setVisibility(
					isShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Showing or hiding the horizontal bar frame also resets its progress to 0, so each new run
	 * starts counting from zero.
	 */
	public void showProgressBarHori(boolean isShow) {
		if (findViewById(R.id.progress_bar) != null) {
			findViewById(R.id.progress_bar_hori_frame).setVisibility(
					isShow ? View.VISIBLE : View.GONE);
		}
		if (findViewById(R.id.progress_bar_hori) != null) {
			((ProgressBar) findViewById(R.id.progress_bar_hori)).setProgress(0);
		}
	}

	public void setProgressBarHoriMax(int max) {
		if (findViewById(R.id.progress_bar_hori) != null) {
			((ProgressBar) findViewById(R.id.progress_bar_hori)).setMax(max);
		}
	}

	/**
	 * Advances the horizontal bar by one step; with the maximum set through setProgressBarHoriMax,
	 * for example to 10, ten calls fill it.
	 */
	public void updateProgressBarHori() {
		if (findViewById(R.id.progress_bar_hori) != null) {
			((ProgressBar) findViewById(R.id.progress_bar_hori))
					.incrementProgressBy(1);
		}
	}

	public void lockTheDrawer() {
		if (this.mNavigationDrawerFragment != null) {
			this.mNavigationDrawerFragment.lockTheDrawer();
		}
	}

	public void unLockTheDrawer() {
	}

	@Override
	public void onConnectionStatusUpdated() {
	}

	@Override
	public void onTrimMemory(int level) {
		// Any trim level clears the whole Picasso image cache.
		AppLog.e("onTrimMemory level: " + level);
		AppLog.e("SYSTEM RUNNING LOW MEMORY, CLEARING CACHE.");
		PicassoTools.clearCache(GlanceApp.get().getPicasso());
	}

	/**
	 * The task is posted to a Handler built on the calling thread, so parsing runs after onCreate
	 * returns and on that same thread.
	 */
	private void updateFirmwareBuild() {
		Handler h = new Handler();
		final Context activity = this;

		h.post(new Runnable() {

			@Override
			public void run() {

				try {

					// Reads fwinfo_v2.json from the app's own data directory, built from the
					// package name.
					String filePath = "/data/data/" + activity.getPackageName()
							+ "/fwinfo_v2.json";
					JSONObject json = FileHelper.loadJSONFromData(filePath);
					JSONArray parray = json.optJSONArray("firmware_list");

					// A new map replaces the old one only when the file has a firmware_list array;
					// otherwise the previous list is kept.
					if (parray != null) {
						GlanceApp.firmwareVersionList = new HashMap<String, GlanceApp.firmwareVersion>();
						String firmware_id;

						// Each entry is keyed by firmware_id, so a repeated ID keeps the last
						// entry. Build, major and minor numbers are read as strings under
						// firmware_info.firmware and parsed; update_file sits directly under
						// firmware_info.
						for (int i = 0; i != parray.length(); i++) {
							JSONObject jsonObject = parray.getJSONObject(i);
							firmware_id = jsonObject.getString("firmware_id");
							GlanceApp.firmwareVersion fw_ver = new GlanceApp.firmwareVersion();
							fw_ver.firmwareBuildNumber = Integer
									.parseInt(jsonObject
											.getJSONObject("firmware_info")
											.getJSONObject("firmware")
											.getString("build_number"));
							fw_ver.firmwareMajorVer = Integer
									.parseInt(jsonObject
											.getJSONObject("firmware_info")
											.getJSONObject("firmware")
											.getString("major_version"));
							fw_ver.firmwareMinorVer = Integer
									.parseInt(jsonObject
											.getJSONObject("firmware_info")
											.getJSONObject("firmware")
											.getString("minor_version"));
							fw_ver.updateFileName = jsonObject
									.getJSONObject("firmware_info").getString(
											"update_file");
							GlanceApp.firmwareVersionList.put(firmware_id,
									fw_ver);

							AppLog.d("updateFirmwareBuild,firmwareBuildNumber = "
									+ fw_ver.firmwareBuildNumber);

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.e(e.toString());
				}
			}
		});

	}

	/**
	 * Builds a dialog that back presses cannot dismiss: update now opens the software update
	 * screen, later only closes it. It is stored in firmwareUpdateDialog so the version callbacks
	 * can skip while it shows, and it is not shown if the activity is finishing.
	 */
	private void showFirmwareUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_upgrade_title);
		builder.setMessage(R.string.dialog_upgrade_msg);

		// set the alert dialog button
		builder.setPositiveButton(R.string.dialog_upgrade_update_now,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onNavigationDrawerItemSelected(Drawer.SOFTWARE_UPDATE
								.ordinal());

					}
				});

		builder.setNegativeButton(R.string.dialog_upgrade_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.setCancelable(false);

		// create the alert dialog
		firmwareUpdateDialog = builder.create();
		if (!MainActivity.this.isFinishing()) {
			firmwareUpdateDialog.show();
		}
	}

	@Override
	public void onGetAlarmReceived(GlanceStatus.ErrorResponse error, GlanceStatus.AlarmResult result) {

	}

	@Override
	public void onSetAlarmReceived(GlanceStatus.ErrorResponse result) {

	}

	/**
	 * Takes the alarm listener slot back after another screen has used it, since onResume sets it
	 * only when the activity resumes.
	 */
	public void notifySetGetAlarmReceivedListener() {
		GlanceApp.sGetAlarmReceivedListener = this;
	}

	public void notifySetSetAlarmReceivedListener() {
		GlanceApp.sSetAlarmReceivedListener = this;
	}

	/**
	 * The check time is stored for the last device address, so the version callbacks will not
	 * offer the dialog again within a day.
	 */
	public void showNewFirmwareReady() {
		showFirmwareUpdateDialog();
		this.isNewFirmwareReady = false;
		AppPref.setFirmwareCheckTime(AppPref.getLastMac(),
				System.currentTimeMillis());
	}

	private boolean isNewFirmwareReady = false;

	@Override
	public void OnSyncWithServerFinished() {
		mHandler.sendEmptyMessage(HANDLER_PROCESS_LOGIN_SYNC_SERVER_DONE);
	}

}
