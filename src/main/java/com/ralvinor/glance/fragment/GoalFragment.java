/*
 * Shows the goal settings screen as four tabs (activity, calories, sleep, weight), where only the
 * selected tab's panel is visible and filled from ProfileManager by initValue. Tapping a value
 * opens a GoalDialog or a TimePickerFragment, whose callback range-checks the result, saves it in
 * ProfileManager and redraws the page. Step, calories and main-goal changes go out through
 * BleManager.setUserDataProfile(), and walk and run goals through BleManager.setUserDataGoal();
 * when no device is connected, the matching dirty flag is set in AppPref instead. A status strip
 * shows connection, battery and sync state, driven by GlanceApp listeners that are registered in
 * onResume and removed in onPause.
 */
package com.ralvinor.glance.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.bleframework.GlanceStatus.ErrorResponse;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.dialog.GoalDialog;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.GetUserDataReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.SettingListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

/**
 * Implements many listener interfaces, but only the user-data, battery, connection and sync
 * callbacks and the click handler do any work; the settings and version callbacks are left empty.
 */
public class GoalFragment extends MasterFragment implements UpdateConnectionStatusListener, SettingListener,
		VersionRecievedListener, BatteryLevelReceivedListener, OnSyncFinishListener, OnClickListener, GetUserDataReceivedListener {
	/**
	 * One value per tab; both switchPage and initValue switch on it, and SLEEP is the only page
	 * that asks for the dark theme.
	 */
	public enum PAGE {
		ACTIVITY,
		CALORIES,
		SLEEP,
		WEIGHT
	};
	/**
	 * The page currently shown, starting at ACTIVITY; onCreateView reapplies it, and initValue
	 * reads it so that only that page's views are filled.
	 */
	PAGE mCurrentPage = PAGE.ACTIVITY;

	/**
	 * Tab containers; each routes its click to this fragment's onClick, which maps the view id to
	 * a PAGE.
	 */
	View goal_activity_tab;
	View goal_calories_tab;
	View goal_sleep_tab;
	View goal_weight_tab;

	/**
	 * Content panels, one per tab; switchPage makes exactly one of them VISIBLE and sets the other
	 * three to GONE.
	 */
	LinearLayout goal_layout;
	LinearLayout goal_calories_layout;
	LinearLayout sleep_layout;
	LinearLayout weight_layout;

	TextView activity_goal_step;
	TextView activity_goal_walk_min;
	TextView activity_goal_walk_distance;
	TextView activity_goal_run_min;
	TextView activity_goal_run_distance;
	TextView calories_goal_score;
	TextView sleep_goal_duration;
	TextView current_wight_title;
	TextView current_wight;
	TextView weight_goal;

	/**
	 * Main-goal markers: each one's selected state is true when
	 * ProfileManager.getMainGoalFromProfile() equals that goal's code (calories 0, steps 1, walk
	 * distance 2, walk minutes 3, run distance 4, run minutes 5).
	 */
	ImageView activity_goal_step_maingoal;
	ImageView activity_goal_walk_min_maingoal;
	ImageView activity_goal_walk_distance_maingoal;
	ImageView activity_goal_run_min_maingoal;
	ImageView activity_goal_run_distance_maingoal;
	ImageView calories_goal_score_maingoal;
	ImageView sleep_goal_duration_maingoal;
	ImageView weight_goal_maingoal;

	ImageView goal_activity_tab_image;
	ImageView goal_calories_tab_image;
	ImageView goal_sleep_tab_image;
	ImageView goal_weight_tab_image;

	TextView goal_activity_tab_text;
	TextView goal_calories_tab_text;
	TextView goal_sleep_tab_text;
	TextView goal_weight_tab_text;

	/**
	 * Status strip views; mRightPadding is shown exactly when mBattery is hidden, so the two take
	 * turns in the same space.
	 */
	private TextView mConnectionStatus;
	private View mRightPadding;
	private ImageView mBattery;
	private ProgressBar mSyncStatusProgressBar;

	/**
	 * Holds the picker most recently opened by OnClickEditTime.
	 */
	private TimePickerFragment mTimePickerFragment;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_goal_revamp, container, false);

		goal_activity_tab = v.findViewById(R.id.goal_activity_tab);
		goal_calories_tab = v.findViewById(R.id.goal_calories_tab);
		goal_sleep_tab = v.findViewById(R.id.goal_sleep_tab);
		goal_weight_tab = v.findViewById(R.id.goal_weight_tab);

		goal_activity_tab.setOnClickListener(this);
		goal_calories_tab.setOnClickListener(this);
		goal_sleep_tab.setOnClickListener(this);
		goal_weight_tab.setOnClickListener(this);

		goal_layout = (LinearLayout) v.findViewById(R.id.goal_layout);
		goal_calories_layout = (LinearLayout) v.findViewById(R.id.goal_calories_layout);
		sleep_layout = (LinearLayout) v.findViewById(R.id.sleep_layout);
		weight_layout = (LinearLayout) v.findViewById(R.id.weight_layout);

		activity_goal_step = (TextView) v.findViewById(R.id.activity_goal_step);
		activity_goal_walk_min = (TextView) v.findViewById(R.id.activity_goal_walk_min);
		activity_goal_walk_distance = (TextView) v.findViewById(R.id.activity_goal_walk_distance);
		activity_goal_run_min = (TextView) v.findViewById(R.id.activity_goal_run_min);
		activity_goal_run_distance = (TextView) v.findViewById(R.id.activity_goal_run_distance);
		calories_goal_score = (TextView) v.findViewById(R.id.calories_goal_score);
		sleep_goal_duration = (TextView) v.findViewById(R.id.sleep_goal_duration);
		current_wight_title = (TextView) v.findViewById(R.id.current_wight_title);
		current_wight = (TextView) v.findViewById(R.id.current_wight);
		weight_goal = (TextView) v.findViewById(R.id.weight_goal);

		activity_goal_step_maingoal = (ImageView) v.findViewById(R.id.activity_goal_step_maingoal);
		activity_goal_walk_min_maingoal = (ImageView) v.findViewById(R.id.activity_goal_walk_min_maingoal);
		activity_goal_walk_distance_maingoal = (ImageView) v.findViewById(R.id.activity_goal_walk_distance_maingoal);
		activity_goal_run_min_maingoal = (ImageView) v.findViewById(R.id.activity_goal_run_min_maingoal);
		activity_goal_run_distance_maingoal = (ImageView) v.findViewById(R.id.activity_goal_run_distance_maingoal);
		calories_goal_score_maingoal = (ImageView) v.findViewById(R.id.calories_goal_score_maingoal);
		sleep_goal_duration_maingoal = (ImageView) v.findViewById(R.id.sleep_goal_duration_maingoal);
		weight_goal_maingoal = (ImageView) v.findViewById(R.id.weight_goal_maingoal);

		goal_activity_tab_image = (ImageView) v.findViewById(R.id.goal_activity_tab_image);
		goal_calories_tab_image = (ImageView) v.findViewById(R.id.goal_calories_tab_image);
		goal_sleep_tab_image = (ImageView) v.findViewById(R.id.goal_sleep_tab_image);
		goal_weight_tab_image = (ImageView) v.findViewById(R.id.goal_weight_tab_image);

		goal_activity_tab_text = (TextView) v.findViewById(R.id.goal_activity_tab_text);
		goal_calories_tab_text = (TextView) v.findViewById(R.id.goal_calories_tab_text);
		goal_sleep_tab_text = (TextView) v.findViewById(R.id.goal_sleep_tab_text);
		goal_weight_tab_text = (TextView) v.findViewById(R.id.goal_weight_tab_text);

		mConnectionStatus = (TextView) v.findViewById(R.id.goal_tv_conn);
		// The strip starts with empty status text and no battery icon; onResume and the listener
		// callbacks fill it in later.
		mConnectionStatus.setText("");
		mRightPadding = v.findViewById(R.id.goal_padding);
		mRightPadding.setVisibility(View.VISIBLE);
		mBattery = (ImageView) v.findViewById(R.id.goal_battery);
		mBattery.setVisibility(View.GONE);
		mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.goal_sync_status_progress_bar);

		// Must run after every view field above is bound, because switchPage touches the tab views
		// and then calls initValue, which writes into the page views.
		switchPage(mCurrentPage);

		return v;
	}

	private void setup() {
		getHomeActivity().resetToLightTheme();
	}

	public static GoalFragment newInstance() {
		return new GoalFragment();
	}

	/**
	 * The settings and version callbacks from here through onSendResult are required by the
	 * implemented interfaces; this screen does nothing with them.
	 */
	@Override
	public void onSetDeviceNameReceived(ErrorResponse result, String deviceName) {

	}

	@Override
	public void onSetTimeFormatReceived(ErrorResponse result) {

	}

	@Override
	public void onGetTimeFormatReceived(ErrorResponse result, GlanceStatus.TimeFormat value) {

	}

	@Override
	public void onSetBrightnessReceived(ErrorResponse result) {

	}

	@Override
	public void onSetTimeReceived(ErrorResponse result) {

	}

	@Override
	public void onSetUnitReceived(ErrorResponse result) {

	}

	@Override
	public void onGetUnitReceived(ErrorResponse result, GlanceStatus.UnitOfMeasure value) {

	}

	@Override
	public void onVersionReceived(String version) {

	}

	@Override
	public void onFwIdReceived(String fwid) {

	}

	@Override
	public void onSetWristAriseReceived(ErrorResponse result) {

	}

	@Override
	public void onGetWristAriseReceived(ErrorResponse result, int value) {

	}

	@Override
	public void onSetProRunAutoDetectReceived(ErrorResponse result) {

	}

	@Override
	public void onGetProRunAutoDetectReceived(ErrorResponse result, int value) {

	}

	@Override
	public void onSendResult(boolean success, int ret) {

	}

	/**
	 * A profile read from the device redraws the current page only on ERROR_NONE; on any error,
	 * the values already shown stay in place.
	 */
	@Override
	public void onGetUserDataProfileReceived(ErrorResponse error) {
		if (error == ErrorResponse.ERROR_NONE) {
			initValue();
		}
	}

	/**
	 * Same handling as for the profile: a goal read redraws the page only when it completes
	 * without error.
	 */
	@Override
	public void onGetUserDataGoalReceived(ErrorResponse error) {
		if (error == ErrorResponse.ERROR_NONE) {
			initValue();
		}
	}

	@Override
	public void onClick(View v) {
		// Tab ids switch the page; main-goal ids each store their own code. A marker that is
		// already the main goal is a no-op, so nothing is saved or sent again.
		switch (v.getId()) {
		case R.id.goal_activity_tab:
			switchPage(PAGE.ACTIVITY);

			break;

		case R.id.goal_calories_tab:
			switchPage(PAGE.CALORIES);

			break;

		case R.id.goal_sleep_tab:
			switchPage(PAGE.SLEEP);

			break;

		case R.id.goal_weight_tab:
			switchPage(PAGE.WEIGHT);

			break;

		// Calories uses code 0. The profile is updated before setMainGoalToDevice runs, so the
		// data sent or marked dirty already holds the new code, and initValue then re-selects the
		// markers.
		case R.id.calories_goal_score_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 0) {
				ProfileManager.setMainGoalToProfile(0);
				setMainGoalToDevice(0);
				initValue();
			}
			break;
		case R.id.activity_goal_step_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 1) {
				ProfileManager.setMainGoalToProfile(1);
				setMainGoalToDevice(1);
				initValue();
			}
			break;
		case R.id.activity_goal_walk_min_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 3) {
				ProfileManager.setMainGoalToProfile(3);
				setMainGoalToDevice(3);
				initValue();
			}
			break;
		case R.id.activity_goal_walk_distance_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 2) {
				ProfileManager.setMainGoalToProfile(2);
				setMainGoalToDevice(2);
				initValue();
			}
			break;
		case R.id.activity_goal_run_min_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 5) {
				ProfileManager.setMainGoalToProfile(5);
				setMainGoalToDevice(5);
				initValue();
			}
			break;
		case R.id.activity_goal_run_distance_maingoal:
			if (ProfileManager.getMainGoalFromProfile() != 4) {
				ProfileManager.setMainGoalToProfile(4);
				setMainGoalToDevice(4);
				initValue();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the whole user-data profile when connected; otherwise it flags the profile dirty for
	 * the MAC from AppPref.getLastMac(). The main goal goes through the profile channel, as the
	 * step and calories goals do.
	 */
	private void setMainGoalToDevice(int mainGoal) {
		if (!BleManager.getConnected()) {
			AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
		} else {
			BleManager.setUserDataProfile();
		}
	}

	/**
	 * Records the page, makes the theme match it, highlights the selected tab and shows its panel,
	 * then calls initValue so the panel that just became visible is filled.
	 */
	private void switchPage(PAGE page) {
		mCurrentPage = page;
		switch (page) {
		case ACTIVITY:
			getHomeActivity();
			// ACTIVITY, CALORIES and WEIGHT need the light theme, so the theme is swapped only
			// when MainActivity reports it is not light. The tabs are then reset to the light
			// background before the selection colors below are applied.
			if (!MainActivity.isLightTheme) {
				AppLog.d("switch to light theme");
				getHomeActivity().replaceThemeDissolve();
				goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			}
			goal_activity_tab_image.setSelected(true);
			goal_calories_tab_image.setSelected(false);
			goal_sleep_tab_image.setSelected(false);
			goal_weight_tab_image.setSelected(false);

			// The selected tab gets a green background with white text, and the others get the
			// default background with green text. For example, choosing CALORIES turns only
			// goal_calories_tab green.
			goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));

			goal_activity_tab_text.setTextColor(getActivity().getResources().getColor(R.color.white));
			goal_calories_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_sleep_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_weight_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));

			goal_layout.setVisibility(View.VISIBLE);
			goal_calories_layout.setVisibility(View.GONE);
			sleep_layout.setVisibility(View.GONE);
			weight_layout.setVisibility(View.GONE);
			break;

		case CALORIES:
			getHomeActivity();
			if (!MainActivity.isLightTheme) {
				AppLog.d("switch to light theme");
				getHomeActivity().replaceThemeDissolve();
				goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			}
			goal_activity_tab_image.setSelected(false);
			goal_calories_tab_image.setSelected(true);
			goal_sleep_tab_image.setSelected(false);
			goal_weight_tab_image.setSelected(false);

			goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));

			goal_activity_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_calories_tab_text.setTextColor(getActivity().getResources().getColor(R.color.white));
			goal_sleep_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_weight_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));

			goal_layout.setVisibility(View.GONE);
			goal_calories_layout.setVisibility(View.VISIBLE);
			sleep_layout.setVisibility(View.GONE);
			weight_layout.setVisibility(View.GONE);
			break;

		case SLEEP:
			getHomeActivity();
			// SLEEP asks for the dark theme, so the test is reversed. Unlike the other pages, tab
			// backgrounds are set only inside this branch, to the dark background, and no tab is
			// given the green selection fill.
			if (MainActivity.isLightTheme) {
				AppLog.d("switch to dark theme");
				getHomeActivity().replaceThemeDissolve();

				goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_dark_background));
				goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_dark_background));
				goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_dark_background));
				goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_dark_background));
			}
			goal_activity_tab_image.setSelected(false);
			goal_calories_tab_image.setSelected(false);
			goal_sleep_tab_image.setSelected(true);
			goal_weight_tab_image.setSelected(false);

			goal_activity_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_calories_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			// On the dark page, the selected tab's text is shown in dark green rather than white.
			goal_sleep_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_dark_green));
			goal_weight_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));

			goal_layout.setVisibility(View.GONE);
			goal_calories_layout.setVisibility(View.GONE);
			sleep_layout.setVisibility(View.VISIBLE);
			weight_layout.setVisibility(View.GONE);

			break;

		case WEIGHT:
			getHomeActivity();
			if (!MainActivity.isLightTheme) {
				AppLog.d("switch to light theme");
				getHomeActivity().replaceThemeDissolve();
				goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
				goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			}
			goal_activity_tab_image.setSelected(false);
			goal_calories_tab_image.setSelected(false);
			goal_sleep_tab_image.setSelected(false);
			goal_weight_tab_image.setSelected(true);

			goal_activity_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_calories_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_sleep_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.goal_background));
			goal_weight_tab.setBackgroundColor(getActivity().getResources().getColor(R.color.common_text_green));

			goal_activity_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_calories_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_sleep_tab_text.setTextColor(getActivity().getResources().getColor(R.color.common_text_green));
			goal_weight_tab_text.setTextColor(getActivity().getResources().getColor(R.color.white));

			goal_layout.setVisibility(View.GONE);
			goal_calories_layout.setVisibility(View.GONE);
			sleep_layout.setVisibility(View.GONE);
			weight_layout.setVisibility(View.VISIBLE);
		default:
			break;
		}
		// Runs on every page switch, so each tab is filled freshly from the profile whenever it is
		// shown.
		initValue();
	}

	/**
	 * Fills only the views of mCurrentPage and attaches new click listeners to them. Because every
	 * saving callback calls initValue again, the listeners are rebuilt and the next dialog opens
	 * at the newly saved value.
	 */
	private void initValue() {
		// Skips the redraw when the fragment is detached or its activity is finishing, since the
		// getActivity() string lookups below would otherwise run against no host.
		if (getActivity() == null || getActivity().isFinishing())
			return;
		// Only the current page's views are filled.
		switch (mCurrentPage) {
		case ACTIVITY:
			// The step goal is shown as a bare number with no unit string.
			activity_goal_step.setText(ProfileManager.getStepGoalFromProfile() + "");
			activity_goal_step.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, ProfileManager.getStepGoalFromProfile(),
							new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							// Accepts 1 to 60000 (60 * 1000) and ignores a value equal to the
							// stored goal. For example, 0 or 60001 is dropped, and 8000 replaces a
							// stored 10000.
							if (value >= 1 && value <= 60 * 1000 && ProfileManager.getStepGoalFromProfile() != value) {
								// Before the new step goal is stored, the preference read by
								// AppPref's request-step-goal-from-device setting is set to false.
								AppPref.setRequestStepGoalFromDevice(false);
								ProfileManager.setStepGoalToProfile(value);
								initValue();

								// The step goal belongs to the profile channel, so it uses
								// setUserDataProfile or the profile dirty flag, not the goal ones.
								if (!BleManager.getConnected()) {
									AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
								} else {
									AppLog.d("BleManager.setStepGoal():" + value);
									BleManager.setUserDataProfile();
								}
							}
						}
					});
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					// The host is checked again at tap time, because the activity may have started
					// finishing after this listener was attached.
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			activity_goal_walk_min.setText(ProfileManager.getWalkDurationGoalFromProfile() + getActivity().getString(R.string.unit_min));
			activity_goal_walk_min.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, ProfileManager.getWalkDurationGoalFromProfile(),
							new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							// Walk minutes use the same 1 to 60000 range and equality check, but
							// go through the goal channel (setUserDataGoal or the goal dirty
							// flag).
							if (value >= 1 && value <= 60 * 1000
									&& ProfileManager.getWalkDurationGoalFromProfile() != value) {
								ProfileManager.setWalkDurationGoalFromProfile(value);
								initValue();

								if (!BleManager.getConnected()) {
									AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
								} else {
									BleManager.setUserDataGoal();
								}
							}
						}
					});
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			// In metric mode the stored distance is shown as-is with the meter unit. Otherwise it
			// is converted to miles, rounded to hundredths and printed with two decimals; if the
			// conversion yields 3.10686, Math.round(310.686) gives 311, shown as "3.11".
			if (ProfileManager.getUnitMetricFromProfile()) {
				activity_goal_walk_distance.setText(ProfileManager.getWalkDistanceGoalFromProfile()
						+ getActivity().getString(R.string.unit_meter));
			} else {
				activity_goal_walk_distance
				.setText(String.format("%.2f", (double) ((double) Math.round(ConvertUnit
						.convertMetertoMile(ProfileManager.getWalkDistanceGoalFromProfile()) * 100) / 100))
						+ getActivity().getString(R.string.unit_mil));
			}
			activity_goal_walk_distance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In imperial mode the dialog starts at the distance in miles times 100,
					// rounded to an int. A conversion result of 3.10686 therefore opens the dialog
					// at 311.
					int goal = ProfileManager.getWalkDistanceGoalFromProfile();
					if (!ProfileManager.getUnitMetricFromProfile()) {
						goal = (int) Math.round(ConvertUnit.convertMetertoMile(goal) * 100);
					}
					// The trailing argument tells GoalDialog whether the profile is in imperial
					// mode, matching the scaled starting value passed above.
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, goal, new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							// In imperial mode the entered number is converted back with
							// convertMiletoKM and multiplied by 10 before it is range-checked and
							// stored.
							if (!ProfileManager.getUnitMetricFromProfile()) {
								value = (int) (ConvertUnit.convertMiletoKM(value) * 10);
							}
							// The range and equality check applies to the value after conversion,
							// so an imperial entry is tested in stored units.
							if (value >= 1 && value <= 60 * 1000 && ProfileManager.getWalkDistanceGoalFromProfile() != value) {
								ProfileManager.setWalkDistanceGoalFromProfile(value);
								initValue();

								if (!BleManager.getConnected()) {
									AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
								} else {
									BleManager.setUserDataGoal();
								}
							}
						}
					}, !ProfileManager.getUnitMetricFromProfile());
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			// Run minutes mirror the walk-minutes path: the same display, range check and goal
			// channel, but a separate profile field.
			activity_goal_run_min.setText(ProfileManager.getRunDurationGoalFromProfile() + getActivity().getString(R.string.unit_min));
			activity_goal_run_min.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, ProfileManager.getRunDurationGoalFromProfile(),
							new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							if (value >= 1 && value <= 60 * 1000
									&& ProfileManager.getRunDurationGoalFromProfile() != value) {
								ProfileManager.setRunDurationGoalFromProfile(value);
								initValue();

								if (!BleManager.getConnected()) {
									AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
								} else {
									BleManager.setUserDataGoal();
								}
							}
						}
					});
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			// Run distance uses the same metric/imperial display and hundredths rounding as walk
			// distance.
			if (ProfileManager.getUnitMetricFromProfile()) {
				activity_goal_run_distance.setText(ProfileManager.getRunDistanceGoalFromProfile() + getActivity().getString(R.string.unit_meter));
			} else {
				activity_goal_run_distance.setText(String.format("%.2f",
						(double) ((double) Math.round(ConvertUnit.convertMetertoMile(ProfileManager.getRunDistanceGoalFromProfile()) * 100)) / 100)
						+ getActivity().getString(R.string.unit_mil));
			}
			activity_goal_run_distance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// As for walk distance, the dialog opens at miles times 100 in imperial mode
					// and converts the result back through convertMiletoKM times 10.
					int goal = ProfileManager.getRunDistanceGoalFromProfile();
					if (!ProfileManager.getUnitMetricFromProfile()) {
						goal = (int) Math.round(ConvertUnit.convertMetertoMile(goal) * 100);
					}
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, goal, new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							if (!ProfileManager.getUnitMetricFromProfile()) {
								value = (int) (ConvertUnit.convertMiletoKM(value) * 10);
							}
							// The range check and goal-channel send are the same as for walk
							// distance, applied to the run-distance field.
							if (value >= 1 && value <= 60 * 1000 && ProfileManager.getRunDistanceGoalFromProfile() != value) {
								ProfileManager.setRunDistanceGoalFromProfile(value);
								initValue();

								if (!BleManager.getConnected()) {
									AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
								} else {
									BleManager.setUserDataGoal();
								}
							}
						}
					}, !ProfileManager.getUnitMetricFromProfile());
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			// Each activity marker is selected when its code is the stored main goal, and clicks
			// go to this.onClick, which handles the code change.
			activity_goal_step_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 1);
			activity_goal_step_maingoal.setOnClickListener(this);

			activity_goal_walk_min_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 3);
			activity_goal_walk_min_maingoal.setOnClickListener(this);

			activity_goal_walk_distance_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 2);
			activity_goal_walk_distance_maingoal.setOnClickListener(this);

			activity_goal_run_min_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 5);
			activity_goal_run_min_maingoal.setOnClickListener(this);

			activity_goal_run_distance_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 4);
			activity_goal_run_distance_maingoal.setOnClickListener(this);

			break;

		case CALORIES:
			// The value shown here comes from getGoalFromProfile and is saved with
			// setCaloriesGoalToProfile; the calories goal travels on the profile channel, like the
			// step goal.
			calories_goal_score.setText(ProfileManager.getGoalFromProfile() + "");
			calories_goal_score.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, ProfileManager.getGoalFromProfile(),
							new CallBack() {
						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							// Same 1 to 60000 range and equality check as the other numeric goals.
							if (value >= 1 && value <= 60 * 1000 && ProfileManager.getGoalFromProfile() != value) {
								ProfileManager.setCaloriesGoalToProfile(value);
								initValue();

								if (!BleManager.getConnected()) {
									AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
								} else {
									BleManager.setUserDataProfile();
								}
							}
						}
					});
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});

			// Calories is main-goal code 0, so this marker is selected only when that code is
			// stored.
			calories_goal_score_maingoal.setSelected(ProfileManager.getMainGoalFromProfile() == 0);
			calories_goal_score_maingoal.setOnClickListener(this);

			break;

		case SLEEP:

			try {
				ProfileManager.getProfile().getSleepStart();
				ProfileManager.getProfile().getSleepEnd();
			} catch (DBNotAvailableException e1) {
				e1.printStackTrace();
			}

			// Falls back to 0 minutes when the profile database is unavailable, so the text and
			// picker still get a value.
			int goalSleep = 0;
			try {
				goalSleep = ProfileManager.getProfile().getGoalSleep();
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			}
			sleep_goal_duration.setText(TimeHelper.getMinutesToHHmm(goalSleep) + "");
			// OnClickEditTime captures goalSleep now; because the callback calls initValue, a new
			// listener holding the updated minutes replaces this one after each change.
			sleep_goal_duration.setOnClickListener(new OnClickEditTime(goalSleep, new CallBack() {
				@Override
				public void onSuccess(Object o) {
					int sleepTime = ((Integer) o).intValue();

					try {
						// setGoalSleep returns a profile that is passed back to setProfile. This
						// path sends nothing to the device and sets no dirty flag.
						ProfileManager.setProfile(ProfileManager.getProfile().setGoalSleep(sleepTime));
					} catch (DBNotAvailableException e2) {
						e2.printStackTrace();
					}

					initValue();
				}
			}));
			// The sleep marker is always shown unselected and the weight marker always selected;
			// neither depends on the stored main-goal code.
			sleep_goal_duration_maingoal.setSelected(false);
			break;

		case WEIGHT:
			try {
				// Weight is read in hundredths of a kilogram and rounded to a whole unit. For
				// example, 7050 becomes Math.round(70.5) = 71 and is shown as "71" with the kg
				// unit.
				double weight = WeightManager.getWeight();
				if (ProfileManager.getUnitMetricFromProfile()) {
					current_wight.setText((int) Math.round(weight / 100) + getActivity().getString(R.string.unit_kg));
				} else {
					current_wight.setText((int) Math.round(ConvertUnit.convertKGtoLBS(weight) / 100)
							+ getActivity().getString(R.string.unit_lbs));
				}

			} catch (DBNotAvailableException e1) {
				e1.printStackTrace();
			}

			// The weight goal is also stored in hundredths of a kilogram; a stored 7000 is shown
			// as 70 kg, or converted to pounds and rounded in imperial mode.
			if (ProfileManager.getUnitMetricFromProfile()) {
				weight_goal.setText((int) Math.round(ProfileManager.getWeightGoalFromProfile() / 100.0)
						+ getActivity().getString(R.string.unit_kg));
			} else {
				weight_goal.setText((int) Math.round(ConvertUnit.convertKGtoLBS((double) ProfileManager.getWeightGoalFromProfile() / 100))
						+ getActivity().getString(R.string.unit_lbs));
			}
			weight_goal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog opens at the goal in whole kilograms, or in pounds when imperial,
					// rounded to an int.
					double goal = ((double) ProfileManager.getWeightGoalFromProfile()) / 100;
					if (!ProfileManager.getUnitMetricFromProfile()) {
						goal = ConvertUnit.convertKGtoLBS(goal);
					}
					Dialog goalDialog = new GoalDialog(getHomeActivity(), R.style.DialogSlideAnim, (int) Math.round(goal),
							new CallBack() {

						@Override
						public void onSuccess(Object o) {
							int value = (int) o;
							// The entry is scaled back to hundredths of a kilogram. In metric, 70
							// becomes 7000; in imperial, the pounds are converted to kilograms
							// first and then multiplied by 100.
							if (!ProfileManager.getUnitMetricFromProfile()) {
								value = (int) Math.round(ConvertUnit.convertLBStoKG(value) * 100);
							} else {
								value = value * 100;
							}

							// Only the 1 to 60000 range is checked, so metric entries above 600 kg
							// are dropped. The goal is saved to the profile only; this callback
							// neither writes to the device nor sets a dirty flag.
							if (value >= 1 && value <= 60 * 1000) {
								ProfileManager.setWeightGoalToProfile(value);
								initValue();
							}
						}
					});
					goalDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					if (getActivity() == null || getActivity().isFinishing())
						return;
					goalDialog.show();
				}
			});
			weight_goal_maingoal.setSelected(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Computes a sleep span in minutes and wraps past midnight. For example, start 1380 (23:00)
	 * and end 420 (07:00) give 1440 - 1380 + 420 = 480, while start 60 and end 420 give 360. The
	 * total goes to setGoalSleep on the profile returned by getProfile.
	 */
	private void calculateTotalDuration(int start, int end) {
		int totalDuration = 0;

		if (end < start) {
			totalDuration = 24 * 60 - start + end;
		} else {
			totalDuration = end - start;
		}

		try {
			ProfileManager.getProfile().setGoalSleep(totalDuration);
		} catch (DBNotAvailableException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Time picker whose arguments carry the start value in minutes, while the callback is held in
	 * a field. Only the minutes come back when the dialog fragment is re-created.
	 */
	public static class TimePickerFragment extends DialogFragment implements OnTimeSetListener {
		private CallBack mCallBack;

		/**
		 * The callback is stored in a field rather than in the Bundle, because only the minutes
		 * can be put into the arguments.
		 */
		public static TimePickerFragment newInstance(int minutes, CallBack callback) {
			TimePickerFragment fragment = new TimePickerFragment();
			Bundle b = new Bundle();
			fragment.mCallBack = callback;
			b.putInt("minutes", minutes);
			fragment.setArguments(b);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Split the given minutes into hours and minutes for the picker.
			int hours = (int) Math.round(Math.floor(getArguments().getInt("minutes") / 60));
			// For 90 minutes this gives hours 1 and minutes 30; for 1439 it gives 23 and 59, which
			// fits the picker's 24-hour range.
			int minutes = getArguments().getInt("minutes") - (hours * 60);

			// Create a new instance of TimePickerDialog and return it.
			return new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, hours, minutes,
					true);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// After re-creation the field is null, so a chosen time is dropped instead of
			// throwing. Otherwise the picked time goes back as minutes, for example 7:30 becomes
			// 450.
			CallBack cb = mCallBack;
			if (cb != null) {
				cb.onSuccess(hourOfDay * 60 + minute);
			}
		}
	}

	/**
	 * Click listener for the sleep goal that opens a TimePickerFragment at the minutes captured
	 * when the listener was built.
	 */
	private class OnClickEditTime implements OnClickListener {
		private CallBack cb;
		private int minutes;

		public OnClickEditTime(int minutes, CallBack cb) {
			this.cb = cb;
			this.minutes = minutes;
		}

		@Override
		public void onClick(View v) {
			// A new picker is built on every click and shown through the child fragment manager
			// under the tag "timePicker", which ties it to this fragment's lifetime.
			mTimePickerFragment = TimePickerFragment.newInstance(minutes, cb);
			mTimePickerFragment.show(getChildFragmentManager(), "timePicker");
		}
	}

	@Override
	public void onBatteryLevelUpdated(int batteryLevel, GlanceStatus.BatteryStatus batteryStatus) {

		// Battery updates are ignored while disconnected. The three recognized statuses each show
		// an icon and hide the padding; any other status hides the icon and brings back the
		// padding.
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
	public void onConnectionStatusUpdated() {
		// Checks the states in priority order: connected, then connecting, then scanning. The last
		// branch is the idle case, which clears the text and also hides the battery icon.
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

	@Override
	public void onSyncFinished(boolean success) {
		// The null checks let the sync callbacks run before onCreateView has bound the views.
		// While a sync runs, the progress bar replaces the status text, and here the text returns.
		if (mConnectionStatus != null)
			mConnectionStatus.setVisibility(View.VISIBLE);
		if (mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSyncStarted() {
		// Hides the status text as INVISIBLE rather than GONE, so the strip keeps its layout while
		// the progress bar is showing.
		if (mConnectionStatus != null)
			mConnectionStatus.setVisibility(View.INVISIBLE);
		if (mSyncStatusProgressBar != null) {
			mSyncStatusProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// GlanceApp holds a single user-data listener slot, so it is cleared only if it still
		// points here and never wipes a listener that another screen registered.
		if (GlanceApp.sGetUserDataReceivedListener == this) {
			GlanceApp.sGetUserDataReceivedListener = null;
		}
		// Removal here matches the inserts in onResume, so callbacks do not reach this fragment
		// while it is paused.
		GlanceApp.removeOnSyncListener(this);
		GlanceApp.removeConnectionStatusListener(this);
		GlanceApp.removeBatteryReceivedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Claims the single user-data slot and adds this fragment to the sync, connection and
		// battery listener lists.
		GlanceApp.sGetUserDataReceivedListener = this;
		GlanceApp.insertOnSyncListener(this);
		GlanceApp.insertConnectionStatusListener(this);
		GlanceApp.insertBatteryReceivedListener(this);

		if (mSyncStatusProgressBar != null) {
			// The sync indicator is rebuilt from SportLogDataManager.isGettingLogData, because a
			// sync may have started or ended while the listeners were removed in onPause.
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
			// The battery state is read from AppPref as a stored enum ordinal and compared with
			// the BatteryStatus ordinals, giving the same icon choices as onBatteryLevelUpdated.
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
			// The connecting, scanning and idle branches repeat onConnectionStatusUpdated, so the
			// strip is right as soon as the fragment resumes.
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
