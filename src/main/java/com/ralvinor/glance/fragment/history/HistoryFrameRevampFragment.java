/*
 * Shows a history screen with four tabs (activity, sleep, pro run, weight) and a period choice
 * (day, week, month), and swaps a child fragment into the history container whenever either choice
 * changes. The tab comes from the arguments. initContainer is the one path that rebuilds the
 * child, the tab underline, the period label and the popup menu. The period is shared state that
 * the fade toggle, the popup menu and initContainer all write. A header shows connection text, a
 * battery icon and a sync spinner, driven by app-wide listeners that are added in onResume and
 * removed in onPause.
 */
package com.ralvinor.glance.fragment.history;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

public class HistoryFrameRevampFragment extends MasterFragment implements
		View.OnClickListener, OnSyncFinishListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener {

	public static String HISTORY_TYPE_VALUE = "HISTORY_TYPE_VALUE";

	/**
	 * Stores the type by its ordinal, so the order of the enum constants must keep matching
	 * fromInteger; for example, WEIGHT is stored as 3 and read back as WEIGHT.
	 */
	public static HistoryFrameRevampFragment newInstance(HISTORY_TYPE type) {
		Bundle args = new Bundle();
		HistoryFrameRevampFragment fragment = new HistoryFrameRevampFragment();
		args.putInt(HISTORY_TYPE_VALUE, type.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	public enum HISTORY_TYPE {
		ACTIVITY, SLEEP, PRORUN, WEIGHT;

		/**
		 * Maps 0 to 3 back to the constants in declaration order and returns null for any other
		 * value.
		 */
		public static HISTORY_TYPE fromInteger(int x) {
			switch (x) {
			case 0:
				return ACTIVITY;
			case 1:
				return SLEEP;
			case 2:
				return PRORUN;
			case 3:
				return WEIGHT;
			}
			return null;
		}
	}

	public enum HISTORY_DATASET_TYPE {
		DAY, WEEK, MONTH;

		/**
		 * Reverses the ordinal for 0 to 2 and returns null otherwise; the popup menu item ids 0, 1
		 * and 2 use the same numbering.
		 */
		public static HISTORY_DATASET_TYPE fromInteger(int x) {
			switch (x) {
			case 0:
				return DAY;
			case 1:
				return WEEK;
			case 2:
				return MONTH;
			}
			return null;
		}

		/**
		 * Gives the string resource for the period label; because of the default branch, any case
		 * not listed falls back to the month title.
		 */
		public int toRescId() {
			switch (this) {
			case DAY:
				return R.string.common_title_day;

			case WEEK:
				return R.string.common_title_week;

			case MONTH:
			default:
				return R.string.common_title_month;
			}
		}
	}

	/**
	 * The current tab; onCreateView overwrites this starting value from the arguments, and
	 * initContainer sets it after each switch.
	 */
	private HISTORY_TYPE mHistory_type = HISTORY_TYPE.ACTIVITY;
	/**
	 * The current period, written by the fade toggle, the popup menu and initContainer;
	 * initContainer may change it again to a period the selected tab supports, so read it after
	 * that call.
	 */
	private HISTORY_DATASET_TYPE mDataSetType = HISTORY_DATASET_TYPE.DAY;

	private TextView toggle_type_activity, toggle_type_sleep,
			toggle_type_prorun, toggle_type_weight, toggle_day;
	private View selected_activity, selected_sleep, selected_prorun,
			selected_weight;

	private ImageView toggle_day_iv_true;

	private View seperator1, seperator2, seperator3;

	/**
	 * Records which palette the header shows now, so switchToLight recolors only on a real change;
	 * starting true means the first light tab recolors nothing and the first sleep tab does.
	 */
	private boolean isLightTheme = true;

	//---------------------- ui configurations ----------------------
	
	// for update connection status
	private TextView mConnectionStatus;
	
	// for update battery status
	private ImageView mBattery;
	
	// for hide padding
	private View mRightPadding;
	
	// for sync progress bar
	private ProgressBar mSyncStatusProgressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are found here, but handlers that need getView, such as the popup anchor, are
		// wired later in onActivityCreated.
		View v = inflater.inflate(R.layout.fragment_history_revamp_frame,
				container, false);
		
		mHistory_type = HISTORY_TYPE.fromInteger(getArguments().getInt(
				HISTORY_TYPE_VALUE));

		toggle_day = (TextView) v.findViewById(R.id.toggle_day);

		toggle_type_activity = (TextView) v
				.findViewById(R.id.toggle_type_activity);
		toggle_type_activity.setOnClickListener(this);
		toggle_type_sleep = (TextView) v.findViewById(R.id.toggle_type_sleep);
		toggle_type_sleep.setOnClickListener(this);
		toggle_type_prorun = (TextView) v.findViewById(R.id.toggle_type_prorun);
		toggle_type_prorun.setOnClickListener(this);
		toggle_type_weight = (TextView) v
				.findViewById(R.id.toggle_type_weight);
		toggle_type_weight.setOnClickListener(this);

		toggle_day_iv_true = (ImageView) v.findViewById(R.id.toggle_day_iv_true);

		selected_activity = v.findViewById(R.id.selected_activity);
		selected_sleep = v.findViewById(R.id.selected_sleep);
		selected_prorun = v.findViewById(R.id.selected_prorun);
		selected_weight = v.findViewById(R.id.selected_weight);

		
		seperator1 = v.findViewById(R.id.history_seperator1);
		seperator2 = v.findViewById(R.id.history_seperator2);
		seperator3 = v.findViewById(R.id.history_seperator3);
		
		mConnectionStatus = (TextView) v.findViewById(R.id.history_tv_conn);
		// The connection text starts empty and the battery icon hidden, with the padding shown in
		// its place; onResume fills them in from the current connection state.
		mConnectionStatus.setText("");
		
		mRightPadding = v.findViewById(R.id.history_padding);
		mRightPadding.setVisibility(View.VISIBLE);
		mBattery = (ImageView) v.findViewById(R.id.history_battery);
		mBattery.setVisibility(View.GONE);
		
		mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.history_sync_status_progress_bar);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d("HistoryFrameRevampFragment onActivityCreated");

		getHomeActivity().resetToLightTheme();
		
		// initContainer stores the type it is given in mHistory_type and rebuilds the popup menu,
		// so the screen opens on the type from the arguments with the current dataset type, which
		// is DAY on first creation.
		initContainer(mHistory_type);

		// Both wiring steps look up views through getView, which returns the view made in
		// onCreateView from this point on.
		initToggleDay();
		initMenuBtn();

	}

	private void initToggleDay() {

		// A click fades the label out; when the fade-out ends, its handler moves to the next
		// period and rebuilds the child, then the label fades back in with the new text; fillAfter
		// keeps the label fully opaque once the fade-in ends.
		final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

		fadeIn.setDuration(500);
		fadeIn.setFillAfter(true);
		fadeOut.setDuration(500);
		fadeOut.setStartTime(0);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// cycle day -> week -> month -> day
				switch (mDataSetType) {
				case DAY:
					mDataSetType = HISTORY_DATASET_TYPE.WEEK;
					break;
				case WEEK:
					mDataSetType = HISTORY_DATASET_TYPE.MONTH;
					break;
				case MONTH:
					mDataSetType = HISTORY_DATASET_TYPE.DAY;
					break;
				}

				// initContainer can override the value just cycled: on pro run, MONTH cycles to
				// DAY and is then raised to WEEK; on weight, every step is forced back to MONTH,
				// so the label never leaves month.
				initContainer(mHistory_type);

				toggle_day.setText(mDataSetType.toRescId());

				toggle_day.startAnimation(fadeIn);

			}

		});

		toggle_day.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle_day.startAnimation(fadeOut);
			}
		});

	}

	private void initMenuBtn() {
		// Builds a new menu for the current tab on each call; initContainer calls this after every
		// switch, so the listed periods match the tab.
		final PopupMenu pum = new PopupMenu(getActivity(), getView()
				.findViewById(R.id.toggle_day_iv));

		// Item ids equal the period ordinals; pro run offers only week and month and weight only
		// month, which are the periods initContainer allows for those tabs.
		switch (mHistory_type) {
		case ACTIVITY:
			pum.getMenu().add(
					0,
					0,
					0,
					getActivity().getResources().getString(
							R.string.common_history_title_day));
			pum.getMenu().add(
					0,
					1,
					1,
					getActivity().getResources().getString(
							R.string.common_history_title_week));
			pum.getMenu().add(
					0,
					2,
					2,
					getActivity().getResources().getString(
							R.string.common_history_title_month));
			break;
		case SLEEP:
			pum.getMenu().add(
					0,
					0,
					0,
					getActivity().getResources().getString(
							R.string.common_history_title_day));
			pum.getMenu().add(
					0,
					1,
					1,
					getActivity().getResources().getString(
							R.string.common_history_title_week));
			pum.getMenu().add(
					0,
					2,
					2,
					getActivity().getResources().getString(
							R.string.common_history_title_month));
			break;
		case PRORUN:
			pum.getMenu().add(
					0,
					1,
					1,
					getActivity().getResources().getString(
							R.string.common_history_title_week));
			pum.getMenu().add(
					0,
					2,
					2,
					getActivity().getResources().getString(
							R.string.common_history_title_month));
			break;
		case WEIGHT:
			pum.getMenu().add(
					0,
					2,
					2,
					getActivity().getResources().getString(
							R.string.common_history_title_month));
			break;
		}

		pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// An id outside 0 to 2 leaves the period unchanged, but the label and the child
				// are still rebuilt below.
				switch (item.getItemId()) {
				case 0:
					mDataSetType = HISTORY_DATASET_TYPE.DAY;
					break;
				case 1:
					mDataSetType = HISTORY_DATASET_TYPE.WEEK;
					break;
				case 2:
					mDataSetType = HISTORY_DATASET_TYPE.MONTH;
					break;
				}
				toggle_day.setText(mDataSetType.toRescId());

				initContainer(mHistory_type);

				return false;
			}
		});

		// The click handler is replaced on each rebuild, so it always shows the newest menu;
		// dismissing first closes any menu already open before showing it again.
		getView().findViewById(R.id.toggle_day_iv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (pum != null) {
							pum.dismiss();
							pum.show();
						}
					}
				});
	}

	/**
	 * Replaces the child with one for the given type and the current period, moves the underline
	 * to the selected tab and recolors the header through switchToLight, then commits.
	 */
	private void initContainer(HISTORY_TYPE type) {
		// Uses the child fragment manager, so the swapped history fragments are nested inside this
		// fragment rather than the activity.
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		switch (type) {
		case ACTIVITY:
			switchToLight(true);
			fragmentTransaction.replace(R.id.history_container,
					HistoryActivityRevampFragment.newInstance(mDataSetType));
			selected_activity.setVisibility(View.VISIBLE);
			selected_sleep.setVisibility(View.INVISIBLE);
			selected_prorun.setVisibility(View.INVISIBLE);
			selected_weight.setVisibility(View.INVISIBLE);
			break;
		case SLEEP:
			// Sleep is the only tab that asks for the dark palette.
			switchToLight(false);
			fragmentTransaction.replace(R.id.history_container,
					HistorySleepRevampFragment.newInstance(mDataSetType));
			selected_activity.setVisibility(View.INVISIBLE);
			selected_sleep.setVisibility(View.VISIBLE);
			selected_prorun.setVisibility(View.INVISIBLE);
			selected_weight.setVisibility(View.INVISIBLE);
			break;
		case PRORUN:
			switchToLight(true);
			// pro run history has no day view
			if (mDataSetType == HISTORY_DATASET_TYPE.DAY) {
				mDataSetType = HISTORY_DATASET_TYPE.WEEK;
			}
			fragmentTransaction.replace(R.id.history_container,
					HistoryProRunRevampFragment.newInstance(mDataSetType));
			selected_activity.setVisibility(View.INVISIBLE);
			selected_sleep.setVisibility(View.INVISIBLE);
			selected_prorun.setVisibility(View.VISIBLE);
			selected_weight.setVisibility(View.INVISIBLE);
			break;
		case WEIGHT:
			switchToLight(true);
			// weight history is only shown per month
			mDataSetType = HISTORY_DATASET_TYPE.MONTH;
			// The weight child always gets MONTH directly, whatever the period was before.
			fragmentTransaction.replace(R.id.history_container,
					HistoryWeightRevampFragment
							.newInstance(HISTORY_DATASET_TYPE.MONTH));
			selected_activity.setVisibility(View.INVISIBLE);
			selected_sleep.setVisibility(View.INVISIBLE);
			selected_prorun.setVisibility(View.INVISIBLE);
			selected_weight.setVisibility(View.VISIBLE);
			break;
		}
		// Stored after the switch so that the menu rebuild below reads the new tab; the label uses
		// the period as it may have been adjusted, for example WEEK after choosing pro run while
		// on DAY.
		mHistory_type = type;
		toggle_day.setText(mDataSetType.toRescId());
		fragmentTransaction.commit();
		// Must run after mHistory_type is set, because the menu contents depend on it.
		initMenuBtn();
	}

	@Override
	public void onClick(View v) {
		// Tapping the tab already shown still rebuilds the child with the current period.
		switch (v.getId()) {
		case R.id.toggle_type_activity:
			initContainer(HISTORY_TYPE.ACTIVITY);
			break;
		case R.id.toggle_type_sleep:
			initContainer(HISTORY_TYPE.SLEEP);
			break;
		case R.id.toggle_type_prorun:
			initContainer(HISTORY_TYPE.PRORUN);
			break;
		case R.id.toggle_type_weight:
			initContainer(HISTORY_TYPE.WEIGHT);
			break;

		}

	}

	/**
	 * Recolors the toggle texts, the underlines and the separators, passing white with dark green
	 * for the dark palette or white with theme green for the light one; each branch runs only when
	 * the palette changes, so repeated calls with the same value do nothing.
	 */
	private void switchToLight(boolean isLight) {
		if (!isLight && isLightTheme) {
			switchTextColor(R.id.toggle_day, R.color.white,R.color.common_text_dark_green);
			switchTextColor(R.id.toggle_type_activity, R.color.white,R.color.common_text_dark_green);
			switchTextColor(R.id.toggle_type_sleep, R.color.white,R.color.common_text_dark_green);
			switchTextColor(R.id.toggle_type_prorun, R.color.white,R.color.common_text_dark_green);
			switchTextColor(R.id.toggle_type_weight, R.color.white,R.color.common_text_dark_green);

			selected_activity.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));
			selected_sleep.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));
			selected_prorun.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));
			selected_weight.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));

			seperator1.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));
			seperator2.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));
			seperator3.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.common_text_dark_green));

			isLightTheme = false;
		}
		if (isLight && !isLightTheme) {
			switchTextColor(R.id.toggle_day, R.color.white, R.color.theme_green);
			switchTextColor(R.id.toggle_type_activity, R.color.white, R.color.theme_green);
			switchTextColor(R.id.toggle_type_sleep, R.color.white,R.color.theme_green);
			switchTextColor(R.id.toggle_type_prorun, R.color.white,R.color.theme_green);
			switchTextColor(R.id.toggle_type_weight, R.color.white,R.color.theme_green);

			selected_activity.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));
			selected_sleep.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));
			selected_prorun.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));
			selected_weight.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));

			seperator1.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));
			seperator2.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));
			seperator3.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.theme_green));

			// Only the return to the light palette sets the menu icon image.
			toggle_day_iv_true.setImageResource(R.drawable.btn_menu_t);

			isLightTheme = true;
		}

	}


	@Override
	public void onBatteryLevelUpdated(int batteryLevel,
			GlanceStatus.BatteryStatus batteryStatus) {
		// Battery updates are ignored while disconnected; the icon and the right padding take
		// turns, so showing an icon hides the padding and any other status restores it.
		if (BleManager.getConnected()) {
			if(batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL){
				mBattery.setImageResource(R.drawable.icon_battery_vlow);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else if(batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL){
				mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else if(batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL){
				mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else {
				mBattery.setVisibility(View.GONE);
				mRightPadding.setVisibility(View.VISIBLE);
			}	
		}		
	}
	
	@Override
	public void onSyncFinished(boolean success) {
		// When a sync ends, the spinner gives way to the connection text, the reverse of
		// onSyncStarted; the null checks let either callback run even if the views are not set.
		if(mConnectionStatus != null) {
			mConnectionStatus.setVisibility(View.VISIBLE);
		}
		if(mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSyncStarted() {
		if(mConnectionStatus != null) {
			mConnectionStatus.setVisibility(View.INVISIBLE);
		}
		if(mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.VISIBLE);
		}
	}	
	
	@Override
	public void onConnectionStatusUpdated() {
		// The checks run in priority order, so connected wins over connecting, and connecting wins
		// over scanning; only the last case hides the battery icon and restores the padding, while
		// connecting and scanning leave the battery views as they were.
		if(BleManager.getConnected()) {
			mConnectionStatus.setText(R.string.connection_status_connected);
			
		}
		else if(BleManager.getConnecting()) {
			mConnectionStatus.setText(R.string.connection_status_connecting);
		}
		else if(BleManager.getScanState()) {
			mConnectionStatus.setText(R.string.connection_status_scanning);
		}
		else if(!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
			mConnectionStatus.setText("");
			mBattery.setVisibility(View.GONE);
			mRightPadding.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed here and added back in onResume, so header callbacks arrive only
		// while the fragment is resumed.
		GlanceApp.removeOnSyncListener(this);
		GlanceApp.removeConnectionStatusListener(this);
		GlanceApp.removeBatteryReceivedListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GlanceApp.insertOnSyncListener(this);
		GlanceApp.insertConnectionStatusListener(this);
		GlanceApp.insertBatteryReceivedListener(this);

		// Sync events that fired while paused were not received, so the spinner and text are
		// restored from the shared flag instead.
		if(mSyncStatusProgressBar != null){
			if(SportLogDataManager.isGettingLogData) {
				mSyncStatusProgressBar.setVisibility(View.VISIBLE);
				mConnectionStatus.setVisibility(View.INVISIBLE);
			}
			else {
				mSyncStatusProgressBar.setVisibility(View.GONE);
				mConnectionStatus.setVisibility(View.VISIBLE);
			}	
		}
	
		if(BleManager.getConnected()) {
			mConnectionStatus.setText(R.string.connection_status_connected);
			// The saved battery status is an int compared against enum ordinals, so its values
			// must follow the BatteryStatus constant order; this repeats the logic of
			// onBatteryLevelUpdated for updates that arrived while paused.
			int batteryStatus = AppPref.getBatteryStatus();
			if(batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()){
				mBattery.setImageResource(R.drawable.icon_battery_vlow);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else if(batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()){
				mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else if(batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()){
				mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
				mBattery.setVisibility(View.VISIBLE);
				mRightPadding.setVisibility(View.GONE);
			}
			else {
				mBattery.setVisibility(View.GONE);	
				mRightPadding.setVisibility(View.VISIBLE);
			}
		}
		else if(BleManager.getConnecting()) {
			mConnectionStatus.setText(R.string.connection_status_connecting);
		}
		else if(BleManager.getScanState()) {
			mConnectionStatus.setText(R.string.connection_status_scanning);
		}
		else if(!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
			mConnectionStatus.setText("");
			mBattery.setVisibility(View.GONE);	
			mRightPadding.setVisibility(View.VISIBLE);
		}
	}
	
}
