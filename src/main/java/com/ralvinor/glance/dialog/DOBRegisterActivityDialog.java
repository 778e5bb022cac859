/*
 * Builds and shows a date-of-birth picker inside its own constructor, prefilled from a TextView
 * whose text reads "Month day year". On Set, the date is stored in the registration profile in the
 * English pattern "MMMM dd yyyy" and shown in the TextView in the same pattern, with Chinese month
 * names when the default language is zh. The age is then sent to the device only when it is
 * between 5 and 98.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DOBRegisterActivityDialog{

	
	
	public DOBRegisterActivityDialog(Context mContext,final TextView tv)
	{
		// No dialog is built for a null context or a finishing Activity.
		if(mContext==null)return;
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		final DatePicker picker = new DatePicker(mContext);
		
		
		// Before API 21, uses spinners instead of the calendar view.
		if (Build.VERSION.SDK_INT < 21) {
			picker.setCalendarViewShown(false);
			picker.setSpinnersShown(true);
		}
		// Prefills only when the text splits into exactly three parts; "March 05 1990" sets year
		// 1990, day 5 and month index month-1. A month result of 0 falls to January. Non-numeric
		// day or year parts make parseInt throw.
		String[] dobs = tv.getText().toString().split(" ");
		if(dobs.length==3){
			int month = TimeHelper.convertMonthFullNameToInt(dobs[0]);
			picker.updateDate(Integer.parseInt(dobs[2]), month==0 ? 0: month-1, Integer.parseInt(dobs[1]));	
		}
		
		
		
		builder.setTitle(mContext.getString(R.string.dialog_dob_select_bday));
		
		builder.setView(picker);
		
		builder.setNegativeButton(mContext.getString(R.string.dialog_common_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		builder.setPositiveButton(mContext.getString(R.string.dialog_common_set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				int day = picker.getDayOfMonth();
				int month = picker.getMonth();
				int year = picker.getYear();

				Calendar calendar = Calendar.getInstance();
				// The month is zero-based, as DatePicker returns it; the time of day stays at the
				// current time.
				calendar.set(year, month, day);

				Date bodDate = calendar.getTime();

				SimpleDateFormat parserYYYY = new SimpleDateFormat("MMMM dd yyyy", Locale.ENGLISH);
				String bod = parserYYYY.format(bodDate);
				ProfileManager.setRegProfile(ProfileManager.getRegProfile().setDob(bod));
				
				
				// The profile always gets the English form; only the displayed text follows the
				// locale.
				String locale = Locale.getDefault().getLanguage();
				if (locale.equals("zh"))
					parserYYYY = new SimpleDateFormat("MMMM dd yyyy", Locale.CHINESE);
				String bods = parserYYYY.format(bodDate);

				tv.setText(bods);
				
				int age = TimeHelper.getAge(year, month, day);
				// Outside the range, the DOB is still saved and shown, but no age is sent to the
				// device.
				if (age < 5 || age >= 99)
					return;
				ProfileManager.setAgeToDevice(age, false);
				
			}
		});

		// The builder is shown only for an Activity context that is not finishing; any other
		// context gets no dialog.
		if(mContext!=null){
			if(mContext instanceof Activity)
			{
				if (((Activity) mContext).isFinishing())return;
				builder.show();
			}
		}
	}


}
