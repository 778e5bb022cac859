/*
 * Shows four alarm slots, each a time label and an on/off switch, and writes edited slots to the
 * device when the user saves. setup loads each slot from ProfileManager, using the current time
 * for an empty slot, and fills the rows. It reattaches the switch listeners only when BleManager
 * reports a connection; otherwise the block view is shown. Tapping a time opens
 * TimePickerFragment, whose result comes back through cb, and toggling a switch updates that
 * slot's enable flag and modify time. Save compares each slot with its stored profile copy, stores
 * the changed ones, then sends them through BleManager or marks them dirty while disconnected.
 * While started, the dialog is the app-wide static receiver for get/set alarm results.
 */
package com.ralvinor.glance.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.GetAlarmReceivedListener;
import com.ralvinor.glance.listener.SetAlarmReceivedListener;
import com.ralvinor.glance.listener.updateDialogConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.GlanceAlarmManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.model.Alarm;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class AlarmDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GetAlarmReceivedListener, SetAlarmReceivedListener, updateDialogConnectionStatusListener
{
	/**
	 * Used for the toasts and string lookups in onSetAlarmReceived.
	 */
	private Context mContext;
	/**
	 * Fragment manager the time picker is shown on.
	 */
	private FragmentManager mManager;

	private TextView alarm_time_0;
	private TextView alarm_time_1;
	private TextView alarm_time_2;
	private TextView alarm_time_3;
	private Switch alarm_switch_0;
	private Switch alarm_switch_1;
	private Switch alarm_switch_2;
	private Switch alarm_switch_3;

	private Button save;
	private Button cancel;

	/**
	 * Visible while disconnected and invisible while connected; set by setup and
	 * onConnectionStatusUpdated.
	 */
	private View blockView;

	/**
	 * Working copies of slots 0 to 3, matching the alarm_time_N and alarm_switch_N views; getAlarm
	 * maps an index to one of them, and sendToDeviceIfChanged compares them with the profile.
	 */
	private Alarm alarm0;
	private Alarm alarm1;
	private Alarm alarm2;
	private Alarm alarm3;

	/**
	 * Last picker opened, kept so onStop and onPause can dismiss it.
	 */
	private TimePickerFragment mTimePickerFragment;

	public AlarmDialog(Context context, int theme, FragmentManager fm)
	{
		super(context, theme);
		mContext = context;
		this.mManager = fm;
		// Subscribes to connection status changes, which arrive in onConnectionStatusUpdated.
		BleManager.setUpdateDialogConnectionStatusListener(this);

	}

	/**
	 * Receives the picked time from TimePickerFragment, which holds it in a field: it refers to
	 * this dialog, which cannot be serialized into the fragment's arguments.
	 */
	CallBack cb = new CallBack()
	{

		@Override
		public void onSuccess(Object obj)
		{
			// The index, 0 to 3, selects the row; any other index changes nothing.
			Alarm mAlarm = (Alarm) obj;

			switch (mAlarm.getmIndex())
			{
			case 0:
				alarm_time_0.setText(convertAlarmToString(mAlarm));
				// This fires onCheckedChanged only if the switch listener is attached, which
				// happens only when connected; while disconnected only the views change here.
				alarm_switch_0.setChecked(true);
				setAlarm(mAlarm, mAlarm.getmIndex(), mAlarm.getmEnable());

				break;
			case 1:
				alarm_time_1.setText(convertAlarmToString(mAlarm));
				alarm_switch_1.setChecked(true);
				setAlarm(mAlarm, mAlarm.getmIndex(), mAlarm.getmEnable());

				break;
			case 2:
				alarm_time_2.setText(convertAlarmToString(mAlarm));
				alarm_switch_2.setChecked(true);
				setAlarm(mAlarm, mAlarm.getmIndex(), mAlarm.getmEnable());

				break;
			case 3:
				alarm_time_3.setText(convertAlarmToString(mAlarm));
				alarm_switch_3.setChecked(true);
				setAlarm(mAlarm, mAlarm.getmIndex(), mAlarm.getmEnable());

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_alarm);
		// Full width, content height, centred on screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		blockView = findViewById(R.id.blockview);

		alarm_time_0 = (TextView) findViewById(R.id.alarm_time_0);
		alarm_time_1 = (TextView) findViewById(R.id.alarm_time_1);
		alarm_time_2 = (TextView) findViewById(R.id.alarm_time_2);
		alarm_time_3 = (TextView) findViewById(R.id.alarm_time_3);
		alarm_switch_0 = (Switch) findViewById(R.id.alarm_switch_0);
		alarm_switch_1 = (Switch) findViewById(R.id.alarm_switch_1);
		alarm_switch_2 = (Switch) findViewById(R.id.alarm_switch_2);
		alarm_switch_3 = (Switch) findViewById(R.id.alarm_switch_3);
		cancel = (Button) findViewById(R.id.cancel);
		save = (Button) findViewById(R.id.save);
		setup();

	}

	private void setup()
	{
		alarm_time_0.setOnClickListener(this);
		alarm_time_1.setOnClickListener(this);
		alarm_time_2.setOnClickListener(this);
		alarm_time_3.setOnClickListener(this);
		cancel.setOnClickListener(this);
		save.setOnClickListener(this);

		// Detached so the setChecked calls below do not run onCheckedChanged and stamp a modify
		// time on slots the user never touched.
		alarm_switch_0.setOnCheckedChangeListener(null);
		alarm_switch_1.setOnCheckedChangeListener(null);
		alarm_switch_2.setOnCheckedChangeListener(null);
		alarm_switch_3.setOnCheckedChangeListener(null);
		
		// Seeds any slot the profile has no alarm for; opened at 07:42, an empty slot shows 07:42.
		Calendar mCalender = Calendar.getInstance();
		int hour = mCalender.get(Calendar.HOUR_OF_DAY);
		int min = mCalender.get(Calendar.MINUTE);
		
		// Only the first element of each slot's list is used.
		ArrayList<Alarm> mArrAlarm = ProfileManager.getAlarm(0);
		if (mArrAlarm != null && mArrAlarm.size() > 0)
		{
			this.alarm0 = mArrAlarm.get(0);
		}
		else
		{
			alarm0 = new Alarm();
			alarm0.setmIndex(0);
			alarm0.setmHour(hour);
			alarm0.setmMin(min);
		}
		mArrAlarm = ProfileManager.getAlarm(1);
		if (mArrAlarm != null && mArrAlarm.size() > 0)
		{
			this.alarm1 = mArrAlarm.get(0);
		}
		else
		{
			alarm1 = new Alarm();
			alarm1.setmIndex(1);
			alarm1.setmHour(hour);
			alarm1.setmMin(min);
		}
		mArrAlarm = ProfileManager.getAlarm(2);
		if (mArrAlarm != null && mArrAlarm.size() > 0)
		{
			this.alarm2 = mArrAlarm.get(0);
		}
		else
		{
			
			alarm2 = new Alarm();
			alarm2.setmIndex(2);
			alarm2.setmHour(hour);
			alarm2.setmMin(min);
		}
		mArrAlarm = ProfileManager.getAlarm(3);
		if (mArrAlarm != null && mArrAlarm.size() > 0)
		{
			this.alarm3 = mArrAlarm.get(0);
		}
		else
		{
			
			alarm3 = new Alarm();
			alarm3.setmIndex(3);
			alarm3.setmHour(hour);
			alarm3.setmMin(min);
		}

		// Both branches fill the rows the same way; only the connected branch hides the block view
		// and reattaches the switch listeners, so toggles made while disconnected do not reach the
		// slot objects.
		if (BleManager.getConnected())
		{
			blockView.setVisibility(View.INVISIBLE);
			if (alarm0 != null)
			{
				alarm_time_0.setText(convertAlarmToString(alarm0));
				alarm_switch_0.setChecked(alarm0.getmEnable());
			}
			if (alarm1 != null)
			{
				alarm_time_1.setText(convertAlarmToString(alarm1));
				alarm_switch_1.setChecked(alarm1.getmEnable());
			}
			if (alarm2 != null)
			{
				alarm_time_2.setText(convertAlarmToString(alarm2));
				alarm_switch_2.setChecked(alarm2.getmEnable());
			}
			if (alarm3 != null)
			{
				alarm_time_3.setText(convertAlarmToString(alarm3));
				alarm_switch_3.setChecked(alarm3.getmEnable());
			}

			alarm_switch_0.setOnCheckedChangeListener(this);
			alarm_switch_1.setOnCheckedChangeListener(this);
			alarm_switch_2.setOnCheckedChangeListener(this);
			alarm_switch_3.setOnCheckedChangeListener(this);
		}
		else
		{
			blockView.setVisibility(View.VISIBLE);

			if (alarm0 != null)
			{
				alarm_time_0.setText(convertAlarmToString(alarm0));
				alarm_switch_0.setChecked(alarm0.getmEnable());
			}
			if (alarm1 != null)
			{
				alarm_time_1.setText(convertAlarmToString(alarm1));
				alarm_switch_1.setChecked(alarm1.getmEnable());
			}
			if (alarm2 != null)
			{
				alarm_time_2.setText(convertAlarmToString(alarm2));
				alarm_switch_2.setChecked(alarm2.getmEnable());
			}
			if (alarm3 != null)
			{
				alarm_time_3.setText(convertAlarmToString(alarm3));
				alarm_switch_3.setChecked(alarm3.getmEnable());
			}
		}

	}

	@Override
	public void onGetAlarmReceived(GlanceStatus.ErrorResponse error, GlanceStatus.AlarmResult result)
	{

		if (error == GlanceStatus.ErrorResponse.ERROR_NONE)
		{
			// Device alarms 1 to 4 map to slots 0 to 3.
			this.alarm0 = new Alarm(result.getAlarm1());
			this.alarm1 = new Alarm(result.getAlarm2());
			this.alarm2 = new Alarm(result.getAlarm3());
			this.alarm3 = new Alarm(result.getAlarm4());

			AppLog.d("Alarm 1 User:" + alarm0.toString());
			AppLog.d("Alarm 2 User:" + alarm1.toString());
			AppLog.d("Alarm 3 User:" + alarm2.toString());
			AppLog.d("Alarm 4 User:" + alarm3.toString());

			// setup redraws the rows and also reloads every slot from ProfileManager.
			setup();
		}
	}

	@Override
	public void onSetAlarmReceived(GlanceStatus.ErrorResponse error)
	{

		// Any error other than ERROR_NONE shows the failure toast.
		if (error == GlanceStatus.ErrorResponse.ERROR_NONE)
		{
			Toast.makeText(mContext, mContext.getString(R.string.toast_info_set_alarm_success), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(mContext, mContext.getString(R.string.toast_info_set_alarm_fail), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Records the change only locally; nothing is sent until Save.
		switch (buttonView.getId())
		{
		case R.id.alarm_switch_0:
			alarm0.setmEnable(isChecked);
			setAlarm(alarm0, 0, isChecked);
			break;
		case R.id.alarm_switch_1:
			alarm1.setmEnable(isChecked);
			setAlarm(alarm1, 1, isChecked);
			break;
		case R.id.alarm_switch_2:
			alarm2.setmEnable(isChecked);
			setAlarm(alarm2, 2, isChecked);
			break;
		case R.id.alarm_switch_3:
			alarm3.setmEnable(isChecked);
			setAlarm(alarm3, 3, isChecked);
			break;
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.cancel:
			// Closes without writing anything to the profile or device.
			cancelDialog();
			break;
		case R.id.save:
			// Changed slots are written before the dialog closes.
			sendToDeviceIfChanged();
			cancelDialog();
			break;
		case R.id.alarm_time_0:
			// Passes the slot, the shared callback cb, its index and the current switch state to
			// the picker.
			mTimePickerFragment = TimePickerFragment.newInstance(alarm0, cb, 0, alarm_switch_0.isChecked());
			mTimePickerFragment.show(mManager, "timePicker");
			break;
		case R.id.alarm_time_1:
			mTimePickerFragment = TimePickerFragment.newInstance(alarm1, cb, 1, alarm_switch_1.isChecked());
			mTimePickerFragment.show(mManager, "timePicker");
			break;
		case R.id.alarm_time_2:
			mTimePickerFragment = TimePickerFragment.newInstance(alarm2, cb, 2, alarm_switch_2.isChecked());
			mTimePickerFragment.show(mManager, "timePicker");
			break;
		case R.id.alarm_time_3:
			mTimePickerFragment = TimePickerFragment.newInstance(alarm3, cb, 3, alarm_switch_3.isChecked());
			mTimePickerFragment.show(mManager, "timePicker");
			break;
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// These are static fields, so only one receiver exists at a time and whichever registers
		// last gets the results.
		GlanceApp.sSetAlarmReceivedListener = this;
		GlanceApp.sGetAlarmReceivedListener = this;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mTimePickerFragment != null)
			mTimePickerFragment.dismiss();
		// Cleared only if still pointing at this dialog, so a receiver registered later elsewhere
		// is left in place.
		if (GlanceApp.sSetAlarmReceivedListener == this)
			GlanceApp.sSetAlarmReceivedListener = null;
		if (GlanceApp.sGetAlarmReceivedListener == this)
			GlanceApp.sGetAlarmReceivedListener = null;
	}

	@Override
	public void onConnectionStatusUpdated(int status)
	{
		// 5: connected, 7: disconnected
		if (status == 5)
		{
			// Only reattaches the listeners; setChecked is not called, so the switches keep their
			// current state.
			blockView.setVisibility(View.INVISIBLE);
			alarm_switch_0.setOnCheckedChangeListener(this);
			alarm_switch_1.setOnCheckedChangeListener(this);
			alarm_switch_2.setOnCheckedChangeListener(this);
			alarm_switch_3.setOnCheckedChangeListener(this);

		}
		else if (status == 7)
		{
			blockView.setVisibility(View.VISIBLE);
		}

	}

	/*---------------------------------------------------------
	 * Stamps the alarm's modification time, whether or not it is enabled
	 *----------------------------------------------------------*/
	private void setAlarm(Alarm alarm, int index, boolean isEnable)
	{

		if (alarm == null)
		{
			alarm = new Alarm();
			alarm.setmHour(8);
			alarm.setmMin(00);
			alarm.setmSecond(00);
			alarm.setmEnable(isEnable);
			alarm.setmIndex(index);
		}
		// The modify time is the only change made to a passed-in alarm; its enable flag, time and
		// index stay as the caller set them.
		alarm.setModifyTime(System.currentTimeMillis());

	}

	/**
	 * Static nested class so the framework can recreate the fragment without an outer instance.
	 * All state but the callback therefore goes through the arguments Bundle.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
	{
		/**
		 * Read from the arguments in onCreateDialog and updated in place by onTimeSet.
		 */
		Alarm alarm;
		/**
		 * Not stored in the Bundle, so a fragment the framework recreates has no callback and
		 * onTimeSet skips delivery.
		 */
		private CallBack mCallBack;

		public static TimePickerFragment newInstance(Alarm alarm, CallBack listener, int index, boolean isChecked)
		{
			TimePickerFragment f = new TimePickerFragment();

			Bundle args = new Bundle();
			args.putSerializable("alarm", alarm);
			f.mCallBack = listener;
			args.putInt("index", index);
			args.putBoolean("enable", isChecked);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			alarm = (Alarm) getArguments().getSerializable("alarm");

			// With no alarm, the picker opens at 08:00.
			int hour = alarm == null ? 8 : alarm.getmHour();
			int min = alarm == null ? 00 : alarm.getmMin();

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, min, false);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// Only when no alarm was passed in: builds one for the index from the arguments, with
			// seconds set to zero.
			if (alarm == null)
			{
				alarm = new Alarm();
				alarm.setmIndex(getArguments().getInt("index"));
				alarm.setmSecond(0);
			}
			// Picking a time always enables the alarm. hourOfDay is 24-hour even in 12-hour mode,
			// so choosing 6:30 PM stores hour 18, minute 30.
			alarm.setmEnable(true);
			alarm.setmHour(hourOfDay);
			alarm.setmMin(minute);
			if (mCallBack != null)
				mCallBack.onSuccess(alarm);
		}
	}

	private String convertAlarmToString(Alarm alarm)
	{
		String time = "";
		// Zero-pads hour and minute to two digits: hour 7, minute 5 gives "07:05"; hour 14, minute
		// 30 gives "14:30".
		time += alarm.getmHour() < 10 ? "0" + alarm.getmHour() : alarm.getmHour();
		time += ":";
		time += alarm.getmMin() < 10 ? "0" + alarm.getmMin() : alarm.getmMin();
		return time;
	}

	private void cancelDialog()
	{
		// cancel() rather than dismiss(), so any cancel listener set on this dialog also runs.
		cancel();
	}

	private Alarm getAlarm(int index)
	{
		Alarm alarm = null;
		// An index outside 0 to 3 returns null.
		switch (index)
		{
		case 0:
			alarm = alarm0;
			break;
		case 1:
			alarm = alarm1;
			break;
		case 2:
			alarm = alarm2;
			break;
		case 3:
			alarm = alarm3;
			break;
		}
		return alarm;
	}

	private void sendToDeviceIfChanged()
	{
		boolean isChanged = false;
		for (int i = 0; i < 4; i++)
		{
			Alarm user = getAlarm(i);
			Alarm profile = null;
			ArrayList<Alarm> args = ProfileManager.getAlarm(i);
			if (args != null && args.size() > 0)
				profile = args.get(0);

			// A slot with no stored profile alarm is skipped, so it is never saved from here.
			if (user == null || profile == null)
				continue;
			AppLog.d("Alarm User:" + user.toString() + ", Profile:" + profile.toString());
			// Modify time is not compared, so switching an alarm off and back on counts as
			// unchanged.
			if (user.getmEnable() != profile.getmEnable() || user.getmHour() != profile.getmHour() || user.getmMin() != profile.getmMin() || user.getmSecond() != profile.getmSecond())
			{
				isChanged = true;
				ProfileManager.setAlarmToProfile(user);
				GlanceAlarmManager.setAlarm(user);
			}
		}

		if (isChanged)
		{
			if (BleManager.getConnected() == false)
			{
				// Nothing is sent while disconnected; a dirty flag is stored under the last MAC
				// instead.
				AppPref.setUserDataAlarmDirty(AppPref.getLastMac(), true);
			}
			else
			{
				// Sent once after the loop, not once per changed slot.
				BleManager.setUserDataAlarm();
			}
		}
	}

	/**
	 * Repeats onStop's picker dismissal and listener cleanup, without a superclass call.
	 */
	public void onPause()
	{
		if (mTimePickerFragment != null)
			mTimePickerFragment.dismiss();
		if (GlanceApp.sSetAlarmReceivedListener == this)
			GlanceApp.sSetAlarmReceivedListener = null;
		if (GlanceApp.sGetAlarmReceivedListener == this)
			GlanceApp.sGetAlarmReceivedListener = null;
	}

	/**
	 * Re-registers as the static alarm receiver, as onStart does.
	 */
	public void onResume()
	{
		GlanceApp.sSetAlarmReceivedListener = this;
		GlanceApp.sGetAlarmReceivedListener = this;
	}
}
