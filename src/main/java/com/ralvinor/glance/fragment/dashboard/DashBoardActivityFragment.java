/*
 * Shows activity totals for the current day, week or month: distance, calories, steps, walk and
 * run time, sleep, a calorie-goal arc and a one-page bar chart. Each change of period, whether
 * from the arguments, the popup menu or a tap on the title, stores the new mode in mActivity_type
 * and restarts two background tasks. AsyncCookData loads the totals and hands them to initData.
 * AsyncInitPager loads chart data into a new BarChartPagerAdapter. Listeners registered in
 * onResume and removed in onPause let sync, live-data, connection and battery callbacks refresh
 * the views while the fragment is in the foreground.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.InvitationActivity;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.OnSyncWithServerListener;
import com.ralvinor.glance.listener.RscDataListener;
import com.ralvinor.glance.listener.RscMotionDataListener;
import com.ralvinor.glance.listener.SyncProfileListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.ProfessionalProfileData;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.ArcSinglePercentage;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DashBoardActivityFragment extends MasterFragment implements OnSyncFinishListener, RscDataListener, RscMotionDataListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener, OnSyncWithServerListener, SyncProfileListener{
	/**
	 * Bundle key under which newInstance stores the period as an enum ordinal, which onCreateView
	 * reads back through fromInteger.
	 */
	public static final String ACTIVITY_FRAGMENT_TYPE = "ACTIVITY_FRAGMENT_TYPE";

	/**
	 * Period the dashboard totals and charts cover. The declaration order DAY, WEEK, MONTH must
	 * match the integers fromInteger accepts and the popup menu item ids 0, 1 and 2.
	 */
	public enum ACTIVITY_TYPE {
		DAY, WEEK, MONTH;
		
		/**
		 * Maps 0, 1 and 2 to DAY, WEEK and MONTH, the reverse of ordinal(). Any other value, for
		 * example 3 or -1, returns null.
		 */
		public static ACTIVITY_TYPE fromInteger(int x) {
	        ACTIVITY_TYPE type;
			switch(x) {		                   
		        case 0:
		            type = DAY;
		            break;
		        case 1:
		            type = WEEK;
		            break;
		        case 2:
		            type = MONTH;
		            break;
		        default:
		        	type = null;
		        	break;
			}
			return type;
		}
	}

	/**
	 * Period currently shown. It is read by initData, by AsyncCookData.post and by the chart
	 * adapter, so changing it also changes how results still in flight are rendered.
	 */
	private ACTIVITY_TYPE mActivity_type;

	private Context mContext;
	private View mRightPadding;
	private TextView mConnectionStatus;
	private ProgressBar mSyncStatusProgressBar;
	private TextView mLastSynced;
	private TextView mMacAddr;
	private ImageView mBattery;
	private ImageView mInvitationEnvelop;

	private TextView total_distance;
	private TextView total_calories;
	private TextView total_step;

	private TextView total_distance_unit;
	private TextView total_calories_unit;
	private TextView total_step_unit;
	private TextView dashboard_activity_type;

	private ViewPager pager;
	private ProgressBar bar_loading;
	private ArcSinglePercentage view_arc;

	private TextView calories_persentage;
	private TextView calories_goal;

	private TextView walk_calories;
	private TextView walk_calories_unit;
	private TextView walk_time;

	private TextView run_calories;
	private TextView run_calories_unit;
	private TextView run_time;

	private TextView rest_calories;
	private TextView rest_time;

	/**
	 * Sleep duration split into hours and minutes. AsyncCookData.post copies it in just before
	 * initData reads it for the sleep row.
	 */
	private int totalMinutes;
	private int totalHrs;

	/**
	 * Maps a motion state code, used as the index, to a label string. The 19 entries cover codes 0
	 * to 18, and several codes share one label; onUpdateMotionState shows no label for codes
	 * outside this range.
	 */
	private int[] mMotionStateNames = new int[] { R.string.motion_rest,
			R.string.motion_rest, R.string.motion_move, R.string.motion_walk,
			R.string.motion_walk, R.string.motion_run, R.string.motion_run,
			R.string.motion_rest, R.string.motion_sleep, R.string.motion_sleep,
			R.string.motion_freestyle, R.string.motion_freestyle,
			R.string.motion_freestyle, R.string.motion_rest,
			R.string.motion_frogstyle, R.string.motion_frogstyle,
			R.string.motion_rest, R.string.motion_basketball,
			R.string.motion_basketball };

	/**
	 * Title for the current period, set together with mActivity_type and written to
	 * dashboard_activity_type when the mode is switched from the menu or by the title tap.
	 */
	private String title = "";

	/**
	 * Most recently started chart-loading task. initViewPager and onPause cancel it if it is still
	 * running, so only one chart load is in progress at a time.
	 */
	private AsyncTask initPagerTask;

	/**
	 * After a sync, hides the progress bar and shows the status and last-sync texts again. It then
	 * reloads both totals and chart and refreshes the last-sync time that the sync has just
	 * updated.
	 */
	@Override
	public void onSyncFinished(boolean success) {
		if (mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.GONE);
		}
		showConnectionSync(true);
		cookData(mActivity_type);
		initViewPager(mActivity_type);
		updateLastSync();
	}

	/**
	 * Hides the connection and last-sync texts while a sync runs. Because they are set INVISIBLE
	 * they keep their space, and the progress bar appears in their place.
	 */
	@Override
	public void onSyncStarted() {
		showConnectionSync(false);
		if (mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives live motion updates while this fragment is registered as
	 * GlanceApp.sRscMotionDataListener, which is only between onResume and onPause.
	 */
	@Override
	public void onMotionDataRscRecieved(int motionState, double mPostureLR,
			double mPostureUD) {
		onUpdateMotionState(motionState, mPostureLR, mPostureUD);
	}

	/**
	 * Looks up the caption through the host activity's view tree rather than this fragment's view.
	 * The update is therefore skipped when the activity or the caption is missing.
	 */
	private void onUpdateMotionState(int motionState, double mPostureLR,
			double mPostureUD) {
		if (getHomeActivity() != null) {
			TextView caption = (TextView) getHomeActivity().findViewById(
					R.id.dashboard_tv_motionstate);
			if (caption != null) {
				// A code of -1, or any code at or past the table size, clears the caption instead
				// of indexing past the array.
				if (motionState != -1 && motionState < mMotionStateNames.length) {
					// Both posture values equal to -1 mean no posture reading, so only the state
					// label is shown, followed by a line break.
					if (mPostureLR == -1 && mPostureUD == -1) {
						caption.setText(getString(mMotionStateNames[motionState])
								+ "\r\n ");
					} else {
						// Shows the up/down value and then the left/right value, each reduced by
						// 46 and truncated to an int. For example, 50.7 becomes 4 and 40.2 becomes
						// -5.
						caption.setText(getString(mMotionStateNames[motionState])
								+ "\r\n "
								+ ((int) (mPostureUD - 46))
								+ ", "
								+ ((int) (mPostureLR - 46)));

					}

				} else {
					caption.setText("");
				}
			}
		}
	}

	/**
	 * A server sync only refreshes the chart. The totals are left as they are.
	 */
	@Override
	public void OnSyncWithServerFinished() {
		initViewPager(mActivity_type);
	}

	/**
	 * Stores the period as its ordinal, so reordering the enum constants would change which period
	 * an existing fragment restores.
	 */
	public static DashBoardActivityFragment newInstance(ACTIVITY_TYPE type) {
		Bundle args = new Bundle();
		args.putInt(ACTIVITY_FRAGMENT_TYPE, type.ordinal());
		DashBoardActivityFragment fragment = new DashBoardActivityFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Calories value seen at the last chart rebuild. onDataRscRecieved uses it to throttle
	 * rebuilds, and both that method and AsyncInitPager.work update it.
	 */
	private double lastTotalCalories = 0;

	/**
	 * Live data always reloads the totals, but the chart is rebuilt only once the stored calories
	 * have risen by at least one since the last rebuild. For example, going from 120.4 to 121.3
	 * does not rebuild; going to 121.5 does, and resets the baseline to 121.5.
	 */
	@Override
	public void onDataRscRecieved() {
		cookData(mActivity_type);
		if (AppPref.getLastCalories() - lastTotalCalories >= 1) {
			lastTotalCalories = AppPref.getLastCalories();
			
			initViewPager(mActivity_type);
		}
	}

	/**
	 * Looks up every view and resets the connection, battery and invitation widgets to their empty
	 * state. onResume and the listeners fill them in later; loading starts in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_dashboard_activity_revamp, container,
						false);
		mContext = getActivity();
		// The period comes from the arguments, so the fragment must be created through
		// newInstance. A missing or unknown value gives null here.
		mActivity_type = ACTIVITY_TYPE.fromInteger(getArguments().getInt(
				ACTIVITY_FRAGMENT_TYPE));

		mSyncStatusProgressBar = (ProgressBar) v
				.findViewById(R.id.dashboard_sync_status_progress_bar);

		view_arc = (ArcSinglePercentage) v.findViewById(R.id.arc);
		pager = (ViewPager) v.findViewById(R.id.dashboard_pager);
		bar_loading = (ProgressBar) v.findViewById(R.id.bar_loading);
		dashboard_activity_type = (TextView) v
				.findViewById(R.id.dashboard_activity_type);
		mMacAddr = ((TextView) v.findViewById(R.id.dashboard_tv_mac));
		mMacAddr.setText("");
		mMacAddr.setVisibility(View.GONE);
		mConnectionStatus = ((TextView) v.findViewById(R.id.dashboard_tv_conn));
		mConnectionStatus.setText("");
		mLastSynced = (TextView) v.findViewById(R.id.dashboard_tv_sync);
		updateLastSync();
		mRightPadding = v.findViewById(R.id.dashboard_padding);
		mRightPadding.setVisibility(View.VISIBLE);
		mBattery = (ImageView) v.findViewById(R.id.dashboard_battery);
		mBattery.setVisibility(View.GONE);
		mInvitationEnvelop = (ImageView) v
				.findViewById(R.id.invitation_envelop);
		mInvitationEnvelop.setVisibility(View.GONE);
		// The envelope opens the invitation screen with a slide-in from the bottom.
		// checkInvitationFromDatabase decides whether the envelope is visible.
		mInvitationEnvelop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), InvitationActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
			}
		});

		total_distance = (TextView) v.findViewById(R.id.total_distance);
		total_calories = (TextView) v.findViewById(R.id.total_calories);
		total_step = (TextView) v.findViewById(R.id.total_step);

		total_distance_unit = (TextView) v
				.findViewById(R.id.total_distance_unit);
		total_calories_unit = (TextView) v.findViewById(R.id.total_calories_unit);
		total_step_unit = (TextView) v.findViewById(R.id.total_step_unit);
		calories_persentage = (TextView) v.findViewById(R.id.calories_persentage);
		calories_goal = (TextView) v.findViewById(R.id.calories_goal);
		walk_calories = (TextView) v.findViewById(R.id.walk_calories);
		walk_calories_unit = (TextView) v.findViewById(R.id.walk_calories_unit);
		walk_time = (TextView) v.findViewById(R.id.walk_time);
		run_calories = (TextView) v.findViewById(R.id.run_calories);
		run_calories_unit = (TextView) v.findViewById(R.id.run_calories_unit);
		run_time = (TextView) v.findViewById(R.id.run_time);
		rest_calories = (TextView) v.findViewById(R.id.rest_calories);
		rest_time = (TextView) v.findViewById(R.id.rest_time);
		
		// Picks the title for the starting period. The title is stored here but is only written to
		// the view when the period changes later.
		switch (mActivity_type) {
		case DAY:
			title = mContext.getResources().getString(
					R.string.dashboard_title_today);
			break;
		case WEEK:
			title = mContext.getResources().getString(
					R.string.dashboard_title_week);
			break;
		case MONTH:
			title = mContext.getResources().getString(
					R.string.dashboard_title_month);
			break;
		default:
			break;
		}
		return v;
	}
	/**
	 * Wires the period title so that each tap fades it out and advances DAY to WEEK, WEEK to MONTH
	 * and MONTH back to DAY. The new title fades in once the data reloads have started.
	 */
	private void refreshLayout()
	{
		final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(500);
		fadeIn.setFillAfter(true);
		fadeOut.setDuration(500);
		fadeOut.setStartTime(0);
		// The mode switch happens when the fade-out ends, so the text never changes while it is
		// visible. Both data loads are restarted for the new period.
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				switch(mActivity_type)
				{
					case DAY:
						mActivity_type =  ACTIVITY_TYPE.WEEK;
						title = mContext.getResources().getString(
						R.string.dashboard_title_week);
						initViewPager(mActivity_type);
						cookData(mActivity_type);
						break;
					case WEEK:
						mActivity_type =  ACTIVITY_TYPE.MONTH;
						title = mContext.getResources().getString(
						R.string.dashboard_title_month);
						initViewPager(mActivity_type);
						cookData(mActivity_type);
						break;
					case MONTH:
						mActivity_type =  ACTIVITY_TYPE.DAY;
						title = mContext.getResources().getString(
						R.string.dashboard_title_today);
						initViewPager(mActivity_type);
						cookData(mActivity_type);
						break;
				}
				dashboard_activity_type.setText(title);

				dashboard_activity_type.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animaton)
			{
			}
		});

		// A tap starts the current fade-out and then calls refreshLayout again. That replaces this
		// listener and builds a fresh pair of animations for the next tap.
		dashboard_activity_type.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				dashboard_activity_type.startAnimation(fadeOut);
				refreshLayout();

			}
		});
	}

	/**
	 * Menu and title wiring need getView(), which is available here. The first data load is also
	 * started from here, and onResume repeats it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppLog.d("DashBoardActivityBarChartFragment onActivityCreated");
		initMenuBtn();
		refreshLayout();
		initViewPager(mActivity_type);
		cookData(mActivity_type);
	}

	/**
	 * Builds the period popup anchored to the period icon. Item ids 0, 1 and 2 match the
	 * fromInteger values, and choosing one sets the mode and title and restarts both loads.
	 */
	private void initMenuBtn() {
		final PopupMenu pum;
		pum = new PopupMenu(getActivity(), getView().findViewById(
				R.id.dashboard_activity_type_iv));
		pum.getMenu()
				.add(0, 0, 0,
						mContext.getResources().getString(
								R.string.dashboard_today));
		pum.getMenu().add(0, 1, 1,
				mContext.getResources().getString(R.string.dashboard_week));
		pum.getMenu().add(0, 2, 2,
				mContext.getResources().getString(R.string.dashboard_month));

		pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 0:
					mActivity_type = ACTIVITY_TYPE.DAY;
					title = mContext.getResources().getString(
							R.string.dashboard_title_today);
					initViewPager(mActivity_type);
					cookData(mActivity_type);
					break;
				case 1:
					mActivity_type = ACTIVITY_TYPE.WEEK;
					title = mContext.getResources().getString(
							R.string.dashboard_title_week);
					initViewPager(mActivity_type);
					cookData(mActivity_type);
					break;
				case 2:
					mActivity_type = ACTIVITY_TYPE.MONTH;
					title = mContext.getResources().getString(
							R.string.dashboard_title_month);
					initViewPager(mActivity_type);
					cookData(mActivity_type);
					break;
				}
				dashboard_activity_type.setText(title);
				// Returns false, so the click is not reported as consumed.
				return false;
			}
		});

		getView().findViewById(R.id.dashboard_activity_type_iv)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Dismissing before showing means a second tap reopens the popup instead
						// of stacking a second one.
						if (pum != null) {
							pum.dismiss();
							pum.show();
						}
					}
				});

	}

	/**
	 * Registers every listener that onPause removes, sets the sync progress bar to match any log
	 * fetch already under way, refreshes the connection and battery widgets, and reloads all data.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		AppLog.d("activity insertOnSyncListener");
		GlanceApp.insertOnSyncListener(this);
		// update sync status progress bar
		if (mSyncStatusProgressBar != null) {
			if (SportLogDataManager.isGettingLogData) {
				mSyncStatusProgressBar.setVisibility(View.VISIBLE);
			} else {
				mSyncStatusProgressBar.setVisibility(View.GONE);
			}
		}
		// The motion listener is a single static slot rather than a list. onPause only clears it
		// if it still points to this fragment.
		GlanceApp.insertRscListener(this);
		GlanceApp.sRscMotionDataListener = this;

		GlanceApp
				.insertConnectionStatusListener(DashBoardActivityFragment.this);
		GlanceApp
				.insertBatteryReceivedListener(DashBoardActivityFragment.this);

		GlanceApp
				.insertOnSyncWithServerListener(DashBoardActivityFragment.this);
		GlanceApp.insertSyncProfileLister(this);
		
		// Shows at most the last five characters of the connected device address. For example, a
		// 17-character address keeps characters 12 to 16, while an address of five or fewer
		// characters is shown whole.
		if (BleManager.getConnected()) {
			if (BleManager.sConnectedDeviceAddress.length() <= 5) {
				mMacAddr.setText(BleManager.sConnectedDeviceAddress);
			} else {
				mMacAddr.setText(BleManager.sConnectedDeviceAddress
						.substring(BleManager.sConnectedDeviceAddress.length()
								- 5));
			}
			mConnectionStatus.setText(R.string.connection_status_connected);
			int batteryStatus = AppPref.getBatteryStatus();
			// The stored battery status is an int compared against the BatteryStatus ordinals. Any
			// status other than the three matched here hides the icon and restores the right
			// padding in its place.
			if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
				mBattery.setImageResource(R.drawable.icon_battery_vlow);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			} else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL
					.ordinal()) {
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
			// Connection states are checked in priority order: connected, then connecting, then
			// scanning. Only when none applies are the address, status and battery icon cleared.
			mConnectionStatus.setText(R.string.connection_status_connecting);
		} else if (BleManager.getScanState()) {
			mConnectionStatus.setText(R.string.connection_status_scanning);
		} else if (!BleManager.getConnected() && !BleManager.getConnecting()
				&& !BleManager.getScanState()) {
			mMacAddr.setText("");
			mConnectionStatus.setText("");
			mBattery.setVisibility(View.GONE);
			mRightPadding.setVisibility(View.VISIBLE);
		}

		// Reloads on every resume, because data may have changed while other screens were in the
		// foreground.
		initViewPager(mActivity_type);
		cookData(mActivity_type);
		checkInvitationFromDatabase();
	}

	/**
	 * Cancels any running loads and unregisters each listener added in onResume, so that no
	 * callback touches these views while the fragment is in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// cancel(true) marks the task cancelled. The isCancelled checks inside work and post then
		// stop it before the next query or before any view update.
		if (initPagerTask != null
				&& initPagerTask.getStatus() == AsyncTask.Status.RUNNING)
			initPagerTask.cancel(true);
		if ( cookingTask != null && cookingTask.getStatus() == AsyncTask.Status.RUNNING )
			cookingTask.cancel(true);
		GlanceApp.removeRscListener(this);
		GlanceApp.removeOnSyncListener(this);
		if (GlanceApp.sRscMotionDataListener == this)
			GlanceApp.sRscMotionDataListener = null;
		GlanceApp
				.removeConnectionStatusListener(DashBoardActivityFragment.this);
		GlanceApp.removeBatteryReceivedListener(DashBoardActivityFragment.this);
		GlanceApp
				.removeOnSyncWithServerListener(DashBoardActivityFragment.this);
		GlanceApp.removeSyncProfileListener(this);
	}

	/**
	 * Same connection display logic as in onResume but without the battery check. Battery changes
	 * arrive separately through onBatteryLevelUpdated.
	 */
	@Override
	public void onConnectionStatusUpdated() {
		if (BleManager.getConnected()) {
			if (BleManager.sConnectedDeviceAddress.length() <= 5) {
				mMacAddr.setText(BleManager.sConnectedDeviceAddress);
			} else {
				mMacAddr.setText(BleManager.sConnectedDeviceAddress
						.substring(BleManager.sConnectedDeviceAddress.length()
								- 5));
			}
			mConnectionStatus.setText(R.string.connection_status_connected);
		} else if (BleManager.getConnecting()) {
			mConnectionStatus.setText(R.string.connection_status_connecting);
		} else if (BleManager.getScanState()) {
			mConnectionStatus.setText(R.string.connection_status_scanning);
		} else if (!BleManager.getConnected() && !BleManager.getConnecting()
				&& !BleManager.getScanState()) {
			mMacAddr.setText("");
			mConnectionStatus.setText("");
			mBattery.setVisibility(View.GONE);
			mRightPadding.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores battery updates unless a device is connected, so a stale event cannot bring back the
	 * icon after a disconnect has cleared it.
	 */
	@Override
	public void onBatteryLevelUpdated(int batteryLevel, GlanceStatus.BatteryStatus status) {
		if (BleManager.getConnected()) {
			if (status == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL) {
				mBattery.setImageResource(R.drawable.icon_battery_vlow);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			} else if (status == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL) {
				mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			} else if (status == GlanceStatus.BatteryStatus.CHARGING_FULL) {
				mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			} else {
				mBattery.setVisibility(View.GONE);
				mRightPadding.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Most recently started totals-loading task. cookData and onPause cancel it if it is still
	 * running.
	 */
	private AsyncTask cookingTask;

	/**
	 * Cancels a still-running totals load before starting one for the requested period. This keeps
	 * an older result for another period from overwriting the new one.
	 */
	private void cookData(ACTIVITY_TYPE type) {
		if ( cookingTask != null && cookingTask.getStatus() == AsyncTask.Status.RUNNING )
		cookingTask.cancel(true);
		cookingTask = (AsyncTask) new AsyncCookData(getActivity(), type).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}
	
	/**
	 * Shows the envelope when at least one inviting professional is stored and hides it when the
	 * list is empty. If the database is unavailable, the current visibility is left as it is.
	 */
	private void checkInvitationFromDatabase()
	{
		try
		{
			ArrayList<ProfessionalProfileData> professionals = ProfileManager.getInvitingProfessional();
			if ( professionals.size() > 0 ) {
				mInvitationEnvelop.setVisibility(View.VISIBLE);
			} else {
				mInvitationEnvelop.setVisibility(View.GONE);
			}
		}
		catch ( DBNotAvailableException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads walk, run, rest and summary totals for the period, and sleep time, in work. It stores
	 * them in its own fields, which post then passes to initData.
	 */
	private class AsyncCookData extends CustomAsyncTask<Void, Void, Long>{

		private SportData walkDatas;
		private SportData runDatas;
		private SportData restDatas;
		private SportData summaryDatas;
		private int[] calories;
		private int sleepHrs;
		private int sleepMinutes;
		/**
		 * Period fixed when the task was created. It chooses the query window, while post and
		 * initData read the fragment's current mode.
		 */
		ACTIVITY_TYPE type;
		public AsyncCookData(Activity activity, ACTIVITY_TYPE type) {
			super(activity);
			this.type = type;
		}
		
		/**
		 * Every database step is preceded by a cancellation and attachment check, so a cancelled
		 * or detached task returns early. The fields it has not reached stay unset.
		 */
		@Override
		protected Long work(Void... params) {
			if ( isCancelled() || ! isAdded() ) {
				return (long) 0;
			}
			AppLog.d("working on cook data in dashboard activity");
			// The default window is today from 00:00 up to 24:00. Calendar resolves 24:00 to 00:00
			// of the next day, giving a one-day span whose end is exclusive.
			Calendar startTime = Calendar.getInstance();
			Calendar endTime = Calendar.getInstance();
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			endTime.set(Calendar.HOUR_OF_DAY, 24);
			endTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.SECOND, 0);
			endTime.set(Calendar.MILLISECOND, 0);
			switch ( type )
			{
				case WEEK:
					startTime.setTimeInMillis(TimeHelper.getStartOfWeek(Calendar.getInstance().getTimeInMillis())) ;
					endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(Calendar.getInstance().getTimeInMillis()));
					break;
				case MONTH:
					// For MONTH the start moves to day 1 at 00:00. The end moves to the last day
					// of the same month at 24:00, which becomes 00:00 on the first of the next
					// month; for April that is May 1.
					startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
					endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					break;
				case DAY:
					break;
				default:
					break;
			}
			// If the database is unavailable, the exception is logged and the fields not yet
			// loaded stay null. post then skips updating the views for WEEK and MONTH.
			try {
				if ( isCancelled() || ! isAdded() ) {
					return (long) 0;
				}
				walkDatas = SportLogDataManager.getSumSportData(
						SportLogDataManager.DATA_TYPE.WALK,
						AppPref
								.getLastMac(), startTime.getTimeInMillis(),
						endTime.getTimeInMillis());
				if ( isCancelled() || ! isAdded() ) {
					return (long) 0;
				}
				runDatas = SportLogDataManager.getSumSportData(
						SportLogDataManager.DATA_TYPE.RUN,
						AppPref
								.getLastMac(), startTime.getTimeInMillis(),
						endTime.getTimeInMillis());

				if ( isCancelled() || ! isAdded() ) {
					return (long) 0;
				}
				restDatas = SportLogDataManager.getSumSportData(
						SportLogDataManager.DATA_TYPE.REST,
						AppPref
								.getLastMac(), startTime.getTimeInMillis(),
						endTime.getTimeInMillis());
				if ( isCancelled() || ! isAdded() ) {
					return (long) 0;
				}
				summaryDatas = SportLogDataManager.getSumSportData(
						SportLogDataManager.DATA_TYPE.SUMMARY,
						AppPref
								.getLastMac(), startTime.getTimeInMillis(),
						endTime.getTimeInMillis());
				
				if ( isCancelled() || ! isAdded() ) {
					return (long) 0;
				}
				// For WEEK and MONTH, or for a day whose rest calories came back as zero, the rest
				// calories are replaced by the third value of the combined calorie totals query.
				if ( type != ACTIVITY_TYPE.DAY || restDatas.calories == 0 ) {
					calories = SportLogDataManager.getTotalSumSportCalories(
							type, AppPref
									.getLastMac(), startTime.getTimeInMillis(),
							endTime.getTimeInMillis());
					restDatas.calories = calories[2];
				}
			}
			
			catch (DBNotAvailableException e) {
				AppLog.d(e.toString());
			}
			
			Calendar date = Calendar.getInstance();

			ConSleepLogDataManager mConLogdata = new ConSleepLogDataManager(
					mContext);
			long totalSleepDuration = 0;
			sleepHrs = 0;
			sleepMinutes = 0;
			// Sleep uses a daily total for DAY but per-period averages for WEEK and MONTH, each
			// taken relative to the current time.
			if ( isCancelled() || ! isAdded() ) {
				return (long) 0;
			}
			switch ( type )
			{
				case WEEK:
					totalSleepDuration = (long) mConLogdata
							.getAverageSleepTimeinMins(
									ConSleepLogDataManager.DATA_TYPE.WEEK,
								AppPref.getLastMac(), Calendar
											.getInstance());
					break;
				case MONTH:
					AppLog.d("History Sleep Month Started");
					totalSleepDuration = (long) mConLogdata
							.getAverageSleepTimeinMins(
									ConSleepLogDataManager.DATA_TYPE.MONTH,
								AppPref.getLastMac(), Calendar
											.getInstance());
					break;
				case DAY:
					totalSleepDuration = (long) mConLogdata
							.getTotalSleepTimeinMins(
									ConSleepLogDataManager.DATA_TYPE.DAY,
								AppPref.getLastMac(), Calendar
											.getInstance());
					break;
				default:
					break;
			}
			// Sleep minutes are converted to milliseconds for the TimeHelper split. For example,
			// 450 minutes becomes 27,000,000 ms. Zero or negative durations leave both parts at 0.
			if (totalSleepDuration > 0) {
				sleepHrs = TimeHelper.getHoursFromMillsec(totalSleepDuration
						* 60 * 1000);
				sleepMinutes = TimeHelper
						.getMinutesFromMillsec(totalSleepDuration * 60 * 1000);
			}
			return (long) 0;
		}

		/**
		 * Runs the update only if the task is still wanted and the fragment is attached. It copies
		 * sleep into the fragment fields before initData, because initData reads them there.
		 */
		@Override
		protected void post(Long data) {
			AppLog.d("post on cook data in dashboard activity");
			if ( isCancelled() || ! isAdded() ) {
				return ;
			}
			// DAY rendering reads live values from AppPref instead of the loaded totals, so
			// missing totals block only WEEK and MONTH.
			if ( mActivity_type != ACTIVITY_TYPE.DAY && ( walkDatas == null || runDatas == null
					|| restDatas == null || summaryDatas == null ) ) {
				return ;
			}
			totalHrs = sleepHrs;
			totalMinutes = sleepMinutes;
			initData(walkDatas,
					runDatas,restDatas,
					summaryDatas);
		}
		
	}

	/**
	 * Fills every summary view and the goal arc. DAY takes the running totals kept in AppPref;
	 * WEEK and MONTH take the loaded SportData sums and scale the goal to the length of the
	 * period.
	 */
	private void initData(SportData walkDatas, SportData runDatas,SportData restDatas,
			SportData summaryDatas) {
		AppLog.d(" init data in dashboard activity");
		float total_calories_value = 0;
		int total_step_value;
		float calories_persentage_value;
		float walk_time_value;
		float run_time_value;
		float walk_calories_value;
		float run_calories_value;
		float rest_calories_value;
		if (mActivity_type == ACTIVITY_TYPE.DAY) {
			Calendar startTime = Calendar.getInstance();
			// Distance is in metres. It is shown in km (divided by 1000) or in miles depending on
			// the profile, rounded down to at most two decimals; for example, 1234.5 m shows as
			// 1.23.
			double totalDistance = AppPref.getWalkDist() + AppPref.getRunDist();
			if ( ProfileManager.getUnitMetricFromProfile() ) {
				totalDistance = totalDistance / 1000;
				// auto generate decimal places
				DecimalFormat df = new DecimalFormat("#.##");
				df.setRoundingMode(RoundingMode.FLOOR);
				total_distance.setText(df.format(totalDistance));		
				total_distance_unit.setText(getHomeActivity().getString(R.string.unit_km));
			} else {
				totalDistance = ConvertUnit.convertMetertoMile(totalDistance);
				DecimalFormat df = new DecimalFormat("#.##");
				df.setRoundingMode(RoundingMode.FLOOR);
				total_distance.setText(df.format(totalDistance));
				total_distance_unit.setText(getHomeActivity().getString(R.string.unit_mile));
			}
			total_calories.setText(((int) AppPref.getLastCalories()) + "");
			total_calories_unit.setText(getHomeActivity().getString(R.string.unit_cal));
			total_step_value = (int) (AppPref.getWalkSteps() + AppPref
					.getRunSteps());
			total_step.setText(total_step_value + "");
			total_step_unit.setText(total_step_value > 1 ? getHomeActivity().getString(R.string.unit_steps) : getHomeActivity().getString(R.string.unit_step));

			// The percentage is capped at 100. For example, 2500 of a 2000 goal gives 1.25, shown
			// as 100. A zero goal gives Infinity, which the cap also turns into 100, or NaN when
			// calories are zero too, which rounds to 0.
			int caloriesGoal = ProfileManager.getGoalFromProfile();
			calories_persentage_value = (float) AppPref.getLastCalories()
					/ caloriesGoal;

			if (calories_persentage_value > 1) {
				calories_persentage_value = 1;
			}

			calories_persentage.setText(Math
					.round(calories_persentage_value * 100)
					+ getHomeActivity().getResources().getString(R.string.unit_percent));
			calories_goal.setText(getHomeActivity().getResources().getString(
					R.string.common_dashboard_of)
					+ " " + caloriesGoal + getHomeActivity().getString(R.string.unit_cal));
			walk_calories.setText(((int) AppPref.getLastCaloriesWalk()) + "");
			walk_calories_unit.setText(R.string.unit_cal);
			walk_time_value = (float) AppPref.getWalkDuration();
			// Durations are in minutes. For example, 135 gives 2 hours and 15 minutes in the
			// hour-and-minute format, while 45 uses the minutes-only format.
			int walkHour = (int) (walk_time_value / 60);
			int walkMin = (int) walk_time_value % 60;
			if (walkHour > 0) {
				walk_time.setText(String.format(getHomeActivity().getString(R.string.unit_hr_min),
						walkHour, walkMin));
			} else {
				walk_time.setText(String.format("%d" + getHomeActivity().getString(R.string.unit_min),
						walkMin));
			}
			run_calories.setText(((int) AppPref.getLastCaloriesRun()) + "");
			run_calories_unit.setText(R.string.unit_cal);
			run_time_value = (int) AppPref.getRunDuration();
			int runHour = (int) (run_time_value / 60);
			int runMin = (int) run_time_value % 60;
			if (runHour > 0) {
				run_time.setText(String.format(
						getHomeActivity().getString(R.string.unit_hr_min), runHour, runMin));
			} else {
				run_time.setText(String.format("%d" + getHomeActivity().getString(R.string.unit_min),
						runMin));
			}
			rest_calories.setText(R.string.common_sleep);
			// Sleep is written here, not in the totals query, using the hour and minute fields set
			// by AsyncCookData.post.
			if (totalHrs > 0) {
				rest_time.setText(String.format(getHomeActivity().getString(R.string.unit_hr_min),
						totalHrs, totalMinutes));
			} else {
				rest_time
						.setText(String.format("%d" + getHomeActivity().getString(R.string.unit_min),
								totalMinutes));
			}
			// Adds walk, run and rest calories from AppPref. The sum is only logged; the displayed
			// total comes from getLastCalories.
			int total_walk_calories = (int) AppPref.getLastCaloriesWalk();
			int total_run_calories = (int) AppPref.getLastCaloriesRun();
			int total_rest_calories = (int) AppPref.getLastCaloriesRest();
			int total_cal = total_walk_calories + total_run_calories
					+ total_rest_calories;
			total_calories_value = total_cal;
			AppLog.d("total_calories_value"+AppPref.getLastCaloriesWalk()+","+AppPref.getLastCaloriesRun()
			+","+AppPref.getLastCaloriesRest());
		} else {
			// Steps and calories are sums across walk, run and rest. Distance comes from the
			// summary totals only.
			walk_time_value = walkDatas.duration;
			walk_calories_value = walkDatas.calories;
			total_step_value = walkDatas.count;
			total_calories_value += walk_calories_value;
			run_time_value = runDatas.duration;
			run_calories_value = runDatas.calories;
			total_step_value += runDatas.count;
			total_calories_value += run_calories_value;
			float duration = restDatas.duration;
			rest_calories_value = restDatas.calories;
			total_calories_value += rest_calories_value;
			float total_distance_value = summaryDatas.distance;

			double totalDistance = (double) total_distance_value;
			if ( ProfileManager.getUnitMetricFromProfile() ) {

				totalDistance = totalDistance / 1000;
				
				// auto generate decimal places
				DecimalFormat df = new DecimalFormat("#.#");
				// Rounds down to one decimal here, while DAY uses two. For example, 12.39 km shows
				// as 12.3.
				df.setRoundingMode(RoundingMode.FLOOR);
				total_distance.setText(df.format(totalDistance));
				
				total_distance_unit.setText(R.string.unit_km);
			} else {
				totalDistance = ConvertUnit.convertMetertoMile(totalDistance);
				DecimalFormat df = new DecimalFormat("#.#");
				df.setRoundingMode(RoundingMode.FLOOR);
				total_distance.setText(df.format(totalDistance));
				total_distance_unit.setText(R.string.unit_mile);
			}
			total_calories.setText(total_calories_value + "");
			total_step.setText(total_step_value + "");
			total_step_unit.setText(total_step_value > 1 ? getHomeActivity().getString(R.string.unit_steps) : getHomeActivity().getString(R.string.unit_step));

			// The goal is multiplied by 7 for WEEK or by the days in the current month for MONTH.
			// For example, 2000 over 30 days gives 60000, and 45000 calories then show 75. Unlike
			// DAY, the value is not capped at 100.
			int caloriesGoal = ProfileManager.getGoalFromProfile();
			int totalGoal = caloriesGoal
					* (mActivity_type == ACTIVITY_TYPE.WEEK ? 7 : Calendar
							.getInstance().getActualMaximum(
									Calendar.DAY_OF_MONTH));

			calories_persentage_value = (float) total_calories_value
					/ totalGoal;

			calories_persentage.setText(Math
					.round(calories_persentage_value * 100.0)
					+ getHomeActivity().getString(R.string.unit_percent));

			calories_goal.setText(totalGoal + getHomeActivity().getString(R.string.unit_cal));

			walk_calories.setText(walk_calories_value + "");
			walk_calories_unit.setText(R.string.unit_cal);		
			int walkHour = (int) (walk_time_value / 60);
			int walkMin = (int) walk_time_value % 60;
			if (walkHour > 0) {
				walk_time.setText(String.format(getHomeActivity().getString(R.string.unit_hr_min),
						walkHour, walkMin));
			} else {
				walk_time.setText(String.format("%d" + getHomeActivity().getString(R.string.unit_min),
						walkMin));
			}

			run_calories.setText(run_calories_value + "");
			run_calories_unit.setText(R.string.unit_cal);
			
			int runHour = (int) (run_time_value / 60);
			int runMin = (int) run_time_value % 60;
			if (runHour > 0) {
				run_time.setText(String.format(
						getHomeActivity().getString(R.string.unit_hr_min), runHour, runMin));
			} else {
				run_time.setText(String.format("%d" + getHomeActivity().getString(R.string.unit_min),
						runMin));
			}
			// Sleep is always shown in the hour-and-minute format here, even when the hours are
			// zero.
			rest_calories.setText(R.string.common_sleep);
			rest_time.setText(String.format(getHomeActivity().getString(R.string.unit_hr_min),
					totalHrs, totalMinutes));
		}
		// The arc receives the same fraction as the percentage text: capped at 1 for DAY, uncapped
		// otherwise.
		view_arc.updatePercentage(calories_persentage_value);
		view_arc.setIsSleepArc(false);
	}

	/**
	 * Loads bar chart data for the period in work and installs a new one-page adapter in post. It
	 * also records the calories baseline that onDataRscRecieved compares against.
	 */
	private class AsyncInitPager extends CustomAsyncTask<Void, Void, Long>{

		private ArrayList<SimpleBarChartData> barCharts;
		private Calendar startTime = Calendar.getInstance();
		private Calendar endTime = Calendar.getInstance();
		private ACTIVITY_TYPE type;
		
		public AsyncInitPager(Activity activity, ACTIVITY_TYPE type) {
			super(activity);
			this.type = type;
		}

		@Override
		protected void onPreExecute()
		{
		}
		/**
		 * Uses the same day, week or month window rules as AsyncCookData.work. A cancelled or
		 * detached task returns before doing any query.
		 */
		@Override
		protected Long work(Void... params) {
			if ( isCancelled() || ! isAdded() ) {
				return (long) 0;
			}
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			endTime.set(Calendar.HOUR_OF_DAY, 24);
			endTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.SECOND, 0);
			endTime.set(Calendar.MILLISECOND, 0);
			switch ( type )
			{
				case WEEK:
					startTime.setTimeInMillis(TimeHelper.getStartOfWeek(Calendar.getInstance().getTimeInMillis())) ;
					endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(Calendar.getInstance().getTimeInMillis()));
					break;
				case MONTH:
					startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
					endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					break;
				case DAY:
					break;
				default:
					break;
			}
			if ( isCancelled() || ! isAdded() ) {
				return (long) 0;
			}
			this.barCharts = SportLogDataManager
					.getSimpleBarChartData(
							AppPref.getLastMac(),
							startTime, endTime, type);
			AppLog.d("barCharts.size() = " + this.barCharts.size());
			// Saving the calories value at chart-build time means the next live update rebuilds
			// the chart only after at least one more calorie has been counted.
			lastTotalCalories = AppPref.getLastCalories();
			return (long) 0;
		}

		@Override
		protected void post(Long data) {
			if ( isCancelled() || ! isAdded() ) {
				return ;
			}
			// A new adapter is created on every load, so the chart page is rebuilt from the latest
			// data rather than updated in place.
			PagerAdapter adapter = new BarChartPagerAdapter(
					getChildFragmentManager(), barCharts,
					getResources().getString(R.string.dashboard_calories));
			pager.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} 
		
	}
	
	/**
	 * Cancels a still-running chart load and starts a new one for the given period, so the last
	 * call decides which chart is shown.
	 */
	private void initViewPager( ACTIVITY_TYPE type ) {
		AppLog.d("init pager in dashboard activity");
		if (initPagerTask != null
				&& initPagerTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			initPagerTask.cancel(true);
		}
		initPagerTask = new AsyncInitPager(getActivity(), type).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Wraps the chart data in a single page showing DashBoardActivityBarChartFragment. The page is
	 * recreated on every data change instead of being reused.
	 */
	public class BarChartPagerAdapter extends FragmentStatePagerAdapter {
		ArrayList<SimpleBarChartData> calories;
		String title;

		public BarChartPagerAdapter(FragmentManager fm,
				ArrayList<SimpleBarChartData> calories, String title) {
			super(fm);
			this.calories = calories;
			this.title = title;
		}

		@Override
		public int getCount() {
			return 1;
		}

		/**
		 * Builds the page with the fragment's current mode, not the period the data was loaded
		 * for.
		 */
		@Override
		public Fragment getItem(int pos) {
			AppLog.d("get item form adapter");
			return DashBoardActivityBarChartFragment.newInstance(calories,
					title, mActivity_type);
		}

		/**
		 * POSITION_NONE makes the pager drop and recreate the page whenever notifyDataSetChanged
		 * is called.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Returning null keeps no saved page state, so a restored pager cannot bring back an old
		 * chart in place of the new data.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Shows the last sync time for the last used device with its label. A stored time of zero
	 * means no sync is recorded and clears the text.
	 */
	public void updateLastSync() {
		if (mLastSynced != null) {
			String lastSyncTime = "";
			if (AppPref.getLastSyncTime(AppPref.getLastMac()) != 0) {
				long longLastSync = AppPref.getLastSyncTime(AppPref.getLastMac());
				lastSyncTime = getString(R.string.common_dashboard_last_sync)
						+ TimeHelper.convertLastSyncFormat(longLastSync);
				mLastSynced.setText(lastSyncTime);
			} else {
				mLastSynced.setText(lastSyncTime);
			}
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the status and last-sync texts keep their layout space
	 * while a sync is running.
	 */
	public void showConnectionSync(boolean isShow) {
		if (mConnectionStatus != null) {
			mConnectionStatus.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}
		if (mLastSynced != null) {
			mLastSynced.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A finished profile sync may have changed the stored invitations, so the envelope visibility
	 * is checked again.
	 */
	@Override
	public void syncProfileDone() {
		checkInvitationFromDatabase();
	}
}
