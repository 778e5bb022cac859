/*
 * Static helpers that convert epoch milliseconds and Calendar objects into period boundaries
 * (hour, day, week, month), same-period checks, durations and display strings for charts and sync
 * labels. Boundary methods build a Calendar through convertUnixTimeToCalendar, clear or fill the
 * smaller fields and read the millis back. The label methods (convertDayFormat, convertWeekFormat,
 * convertMonthFormat, convertLastSyncFormat) combine the period checks with the pattern formatters
 * to pick between a resource string, a weekday name and a dated string. Several methods change the
 * Calendar passed in, so callers should pass a copy when they still need the original value.
 */
package com.ralvinor.glance.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeHelper {

	/**
	 * Total months from before to latest: twelve per year of difference plus the signed
	 * month-field difference, which is negative when latest's month is earlier in the year.
	 * Example: latest in February of year Y+1 and before in November of year Y gives 12 + (1 - 10)
	 * = 3.
	 */
	public static int getMonthDiff(Calendar latest, Calendar before) {

		int yearDiff = latest.get(Calendar.YEAR) - before.get(Calendar.YEAR);
		int finalMonthDiff = yearDiff * 12;

		int monthDiff;
		if(latest.get(Calendar.MONTH) == before.get(Calendar.MONTH)) {

			monthDiff = 0;

		} else if(latest.get(Calendar.MONTH) > before.get(Calendar.MONTH)) {

			monthDiff = latest.get(Calendar.MONTH) - before.get(Calendar.MONTH);

		} else {

			monthDiff = latest.get(Calendar.MONTH) - before.get(Calendar.MONTH);

		}

		return finalMonthDiff + monthDiff;

	}

	/**
	 * Returns the first millisecond of the month that contains time, using the calendar from
	 * convertUnixTimeToCalendar.
	 */
	public static long getStartOfMonth(long time) {

		Calendar calendar = convertUnixTimeToCalendar(time);

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();

	}

	/**
	 * Fills the last day of the month and 23:59:59.999, then adds one millisecond, so the result
	 * is the first instant of the next month and works as an exclusive upper bound.
	 */
	public static long getEndOfMonth(long time) {

		Calendar calendar = convertUnixTimeToCalendar(time);

		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar.getTimeInMillis() + 1;

	}

	/**
	 * Builds two default-locale calendars and defers to the Calendar overload, which compares year
	 * and day of year.
	 */
	public static boolean notSameDay(long day1, long day2) {

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(day1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(day2);
		return notSameDay(c1, c2);
	}

	/**
	 * Weeks here always start on Monday whatever the locale. The calendar is first set to its own
	 * year, month and day, and then DAY_OF_WEEK is set to MONDAY, which moves the date to the
	 * Monday of the same Monday-based week. A Sunday therefore moves back six days, not forward
	 * one.
	 */
	public static long getStartOfWeek(long time) {
		Calendar calendar = convertUnixTimeToCalendar(time);

		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Last millisecond of the Monday-based week, one less than getEndOfWeekWithoutMinusOneMin.
	 */
	public static long getEndOfWeek(long time) {

		// 7 days in milliseconds
		return getStartOfWeek(time) + 604800000 - 1;
	}

	/**
	 * Exclusive end of the week: the Monday 00:00 of the next week, seven fixed days after
	 * getStartOfWeek.
	 */
	public static long getEndOfWeekWithoutMinusOneMin(long time) {

		// 7 days in milliseconds
		return getStartOfWeek(time) + 604800000;
	}



	public static boolean notSameDayFromLong(long l1, long l2) {

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(l1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(l2);
		return notSameDay(c1, c2);
	}

	/**
	 * True when the two calendars differ in year or day of year; each calendar is read in its own
	 * time zone.
	 */
	public static boolean notSameDay(Calendar c1, Calendar c2) {

		int year1 = c1.get(Calendar.YEAR);
		int day1 = c1.get(Calendar.DAY_OF_YEAR);
		int year2 = c2.get(Calendar.YEAR);
		int day2 = c2.get(Calendar.DAY_OF_YEAR);
		return (year1 != year2) || (day1 != day2);
	}

	/**
	 * Uses WEEK_OF_YEAR, which follows each calendar's own first-day-of-week and minimal-days
	 * settings, not the Monday rule used by isSameWeek.
	 */
	public static boolean notSameWeek(Calendar c1, Calendar c2) {

		int year1 = c1.get(Calendar.YEAR);
		int week1 = c1.get(Calendar.WEEK_OF_YEAR);
		int year2 = c2.get(Calendar.YEAR);
		int week2 = c2.get(Calendar.WEEK_OF_YEAR);
		return (year1 != year2) || (week1 != week2);
	}

	public static boolean notSameMonth(Calendar c1, Calendar c2) {

		int year1 = c1.get(Calendar.YEAR);
		int month1 = c1.get(Calendar.MONTH);
		int year2 = c2.get(Calendar.YEAR);
		int month2 = c2.get(Calendar.MONTH);
		return (year1 != year2) || (month1 != month2);
	}

	/**
	 * Requires year, day of month and day of year to all match.
	 */
	public static boolean isSameDay(Calendar c1, Calendar c2) {
		int year1 = c1.get(Calendar.YEAR);
		int day1 = c1.get(Calendar.DAY_OF_MONTH);
		int day_of_year1 = c1.get(Calendar.DAY_OF_YEAR);
		int year2 = c2.get(Calendar.YEAR);
		int day2 = c2.get(Calendar.DAY_OF_MONTH);
		int day_of_year2 = c2.get(Calendar.DAY_OF_YEAR);
		return (year1 == year2) && (day1 == day2) && (day_of_year1 == day_of_year2);
	}

	public static boolean isSameDayFromLong(long l1, long l2) {

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(l1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(l2);
		return isSameDay(c1, c2);
	}

	/**
	 * Two calendars are in the same week when their Monday-based week starts are equal.
	 */
	public static boolean isSameWeek(Calendar c1, Calendar c2) {

		return getStartOfWeek(c1.getTimeInMillis()) == getStartOfWeek(c2.getTimeInMillis());
	}

	/**
	 * Subtracting one millisecond from the start of c2's week lands on the Sunday before it.
	 * Taking that moment's week start gives the previous Monday, which is then compared with c1's
	 * week start.
	 */
	public static boolean isLastWeek(Calendar c1, Calendar c2) {

		return getStartOfWeek(c1.getTimeInMillis()) == getStartOfWeek(getStartOfWeek(c2.getTimeInMillis()) - 1);
	}

	public static boolean isSameMonth(Calendar c1, Calendar c2) {
		int year1 = c1.get(Calendar.YEAR);
		int month1 = c1.get(Calendar.MONTH);
		int year2 = c2.get(Calendar.YEAR);
		int month2 = c2.get(Calendar.MONTH);
		return (year1 == year2) && (month1 == month2);
	}

	/**
	 * Moves c2 back one month in place before reading it, so the caller's calendar is changed.
	 * Example: c2 in January of year Y becomes December of Y-1, and c1 matches only if it is in
	 * that December.
	 */
	public static boolean isLastMonth(Calendar c1, Calendar c2) {
		int year1 = c1.get(Calendar.YEAR);
		int month1 = c1.get(Calendar.MONTH);

		c2.add(Calendar.MONTH, -1);

		int year2 = c2.get(Calendar.YEAR);
		int month2 = c2.get(Calendar.MONTH);
		return (year1 == year2) && (month1 == month2);
	}

	/**
	 * Whole days between the two instants, using fixed 86,400,000 ms days and truncating toward
	 * zero: 36 hours gives 1 and -36 hours gives -1.
	 */
	public static int getDateDifference(Calendar greaterCalendar, Calendar smallerCalendar) {

		return (int) ((greaterCalendar.getTimeInMillis() - smallerCalendar.getTimeInMillis()) / (24 * 3600 * 1000));

	}

	/**
	 * Convert UNIX time (milliseconds format) to a date time string with default format as "yyyy-MM-dd HH:mm:ss", 24-hr format
	 * @param timemills
	 * @return "yyyy-MM-dd HH:mm:ss"
	 */
	public static String convertUnixTimeToDefaultString(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MM-dd HH:mm:ss");
	}


	/**
	 * Convert UNIX time (milliseconds format) to a date time string with default format as "yyyy-MM-dd hh:mm:ss a", 12-hr format
	 * @param timemills
	 * @return "yyyy-MM-dd hh:mm:ss a"
	 */
	public static String convertUnixTimeToDefaultString12Hr(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MM-dd hh:mm:ss a");
	}

	public static String convertDebugString(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MM-dd HH:mm:ss SSS");
	}

	public static String convertUnixTimeToyyyyMMddEEE(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MM-dd EEE");
	}
	
	public static String convertUnixTimeToyyyyMMMMddEEE(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MMMM-dd EEE");
	}

	/**
	 * Convert UNIX time (milliseconds format) to a date time string with default string format as "HH:mm:ss"
	 * @param timemills
	 * @return "HH:mm:ss"
	 */
	public static String convertUnixTimeToDefaultClockString(long timemills) {
		return convertUnixTimeToString(timemills, "HH:mm:ss");
	}

	/**
	 * Convert UNIX time (milliseconds format) to a date time string with default string format as "yyyy-MM-dd HH:mm"
	 * @param timemills
	 * @return "yyyy-MM-dd HH:mm"
	 */
	public static String convertUnixTimeToDefaultStringWithoutSecond(long timemills) {
		return convertUnixTimeToString(timemills, "yyyy-MM-dd HH:mm");
	}

	public static String convertUnixTimeToDefaultClockStringWithoutSecond(long timemills) {
		return convertUnixTimeToString(timemills, "HH:mm");
	}

	public static String convertUnixTimeToDefaultClockStringWithoutSecond12Hr(long timemills) {
		return convertUnixTimeToString(timemills, "hh:mm a");
	}

	public static String convertUnixTimeToEEEE(long timemills) {
		return convertUnixTimeToString(timemills, "EEEE");
	}

	public static String convertUnixTimeToEEE(long timemills) {
		return convertUnixTimeToString(timemills, "EEE");
	}






	/**
	 * Formats time with pattern, using Chinese symbols when the default language is "zh" and
	 * English symbols otherwise. A new SimpleDateFormat is created per call, so no formatter is
	 * shared between threads.
	 */
	public static String convertUnixTimeToString(long timemills, String pattern) {

		Date df = new Date(timemills);

		// Both locale values are logged at error level on every call.
		Log.e("Date Locale : ", Locale.getDefault().toString());
		Log.e("Date LocaleLan : ", Locale.getDefault().getLanguage());

		String s;

		if (Locale.getDefault().getLanguage().equals("zh")) {
			// In Chinese, "d MMM" (compared ignoring case) uses the LONG date style instead of the
			// pattern and keeps the text from index 5 on.
			if (pattern.equalsIgnoreCase("d MMM")) {
				String dateStr = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.CHINESE).format(df);
				s = dateStr.substring(5, dateStr.length());
			} else {
				s = new SimpleDateFormat(pattern, Locale.CHINESE).format(df);
			}

		} else {
			s = new SimpleDateFormat(pattern, Locale.ENGLISH).format(df);
		}

		return s;
	}

	public static Date convertUnixTimeToDate(long timemills) {

		return new Date(timemills);

	}



	/**
	 * Creates a calendar in the default time zone with English locale data, or Chinese when the
	 * default language is "zh". The locale can affect week-related fields such as the first day of
	 * the week.
	 */
	public static Calendar convertUnixTimeToCalendar(long timemills) {

		Log.e("Date TimeToCalendar : ", Long.toString(timemills));

		Calendar calendar;

		calendar = Calendar.getInstance(Locale.ENGLISH);

		if (Locale.getDefault().getLanguage().equals("zh")) {

			calendar = Calendar.getInstance(Locale.CHINESE);

		}

		Log.e("Date TimeToCal loc : ", Locale.getDefault().toString());

		calendar.setTimeInMillis(timemills);
		return calendar;
	}

	/**
	 * Treats timemills as a duration from midnight and writes its hours and minutes onto today's
	 * calendar; seconds and milliseconds keep the current clock's values. Example: 5,400,000 ms
	 * gives hour 1 and minute 30.
	 */
	public static Calendar convertlongToCalendarHHmm(long timemills) {

		long hourConstant = 3600000;
		long minuteConstant = 60000;
		// Integer division of the long values already floors for non-negative input, so Math.floor
		// and Math.round leave the result unchanged.
		int hour = (int) Math.round(Math.floor(timemills / hourConstant));
		long minutes = (int) Math.round(Math.floor((timemills - hour * hourConstant) / minuteConstant));

		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, (int) minutes);

		return cal;
	}

	public static long convertCalendarToUnix(Calendar calendar) {

		return calendar.getTimeInMillis();
	}

	/**
	 * The "MM/dd" formatters below use the default locale and time zone, not the Chinese/English
	 * choice made in convertUnixTimeToString.
	 */
	public static String convertCalendarToString(long c) {

		SimpleDateFormat format = new SimpleDateFormat("MM/dd");
		Date date = new Date(c);
		return format.format(date);
	}

	public static String convertCalendarToString(Calendar c) {

		SimpleDateFormat format = new SimpleDateFormat("MM/dd");
		return format.format(c.getTime());
	}

	public static String convertToCompleteString(long d) {

		SimpleDateFormat format = new SimpleDateFormat("MM/dd,HH:mm:ss");
		return format.format(new Date(d));
	}

	public static String convertToCompleteString(Calendar c) {

		SimpleDateFormat format = new SimpleDateFormat("MM/dd,HH:mm:ss");
		return format.format(c.getTime());
	}

	/**
	 * Month name always in English, such as "March", whatever the default language is.
	 */
	public static String convertToFullLengthMonth(Calendar c) {

		return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
	}

	public static String getYYYYMMDD(long c) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		return format.format(new Date(c));
	}

	public static String getYYYYMMDD(Calendar c) {

		return getYYYYMMDD(c.getTimeInMillis());
	}

	public static String getMMMMYYYY(Calendar c) {

		return getMMMMYYYY(c.getTimeInMillis());
	}

	public static String getMMMMYYYY(long c) {

		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
		return format.format(new Date(c));
	}

	/**
	 * Midnight of the current day in the default time zone.
	 */
	public static long getStartOfToday() {
		long now = System.currentTimeMillis();

		Calendar cal = convertUnixTimeToCalendar(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return TimeHelper.convertCalendarToUnix(cal);
	}

	public static long getStartOfHour(long time) {
		Calendar cal = convertUnixTimeToCalendar(time);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return TimeHelper.convertCalendarToUnix(cal);
	}

	/**
	 * Start of the hour after the one that contains time: the truncated hour plus a fixed
	 * 3,600,000 ms.
	 */
	public static long getEndOfHour(long time) {
		long hourMillis = 1000 * 60 * 60;

		Calendar cal = convertUnixTimeToCalendar(time);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return TimeHelper.convertCalendarToUnix(cal) + hourMillis;
	}

	/**
	 * Midnight today plus 24 fixed hours, which normally equals the start of tomorrow and serves
	 * as an exclusive bound.
	 */
	public static long getEndOfToday() {
		// milliSec * sec * min * hr
		long multiply24 = 1000 * 60 * 60 * 24;
		long now = System.currentTimeMillis();

		Calendar cal = convertUnixTimeToCalendar(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return TimeHelper.convertCalendarToUnix(cal) + multiply24;
	}

	/**
	 * Truncates the passed calendar itself to midnight, so the caller's object is changed. It logs
	 * the date and time before and after.
	 */
	public static long getStartOfDay(Calendar cal) {
		AppLog.d("getStartOfDay before: " + convertCalendarToString(cal) + " " + get24HHmm(cal));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);


		AppLog.d("getStartOfDay after: " + convertCalendarToString(cal) + " " + get24HHmm(cal));

		return TimeHelper.convertCalendarToUnix(cal);
	}

	/**
	 * Changes cal to its own midnight and returns that instant plus 24 hours, an exclusive end of
	 * the day.
	 */
	public static long getEndOfDay(Calendar cal) {

		// milliSec * sec * min * hr

		long multiply24 = 1000 * 60 * 60 * 24;

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return TimeHelper.convertCalendarToUnix(cal) + multiply24;
	}

	/**
	 * Rounds to the nearest minute, with halves rounded up: 90,000 ms gives 2.
	 */
	public static int convertMillsecToMinutes(long input) {

		return (int) Math.round(input / 60000.0);

	}

	/**
	 * Rounds to whole minutes first and then keeps the part below an hour. Example: 5,430,000 ms
	 * is 90.5 minutes, which rounds to 91 and gives 31 here and 1 from getHoursFromMillsec.
	 */
	public static int getMinutesFromMillsec(long input) {

		int minutes = (int) Math.round(input / 60000.0);

		return minutes % 60;

	}

	public static int getHoursFromMillsec(long input) {

		int minutes = (int) Math.round(input / 60000.0);

		return minutes / 60;

	}

	/**
	 * Adds one minute only when the 12-hour HOUR field and MINUTE are both non-zero. The calendar
	 * is changed in place and the same object is returned.
	 */
	public static Calendar incrementCalendar(Calendar calendar) {

		if (calendar.get(Calendar.HOUR) != 0 && calendar.get(Calendar.MINUTE) != 0) {
			calendar.add(Calendar.MINUTE, 1);
		}
		return calendar;
	}

	public static String get24HHmm(long m) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(m);
		return get24HHmm(c);
	}

	public static String get24HHmm(Calendar c) {

		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(c.getTime());
	}

	/**
	 * Accepts English month names ignoring case, or the digit form followed by the Chinese month
	 * character, and returns 1 to 12. Anything else, including "Jan", is logged and yields 0.
	 */
	public static int convertMonthFullNameToInt(String month) {

		int i;
		if (month.equalsIgnoreCase("january") || month.equals("1月"))
			i = 1;
		else if (month.equalsIgnoreCase("february") || month.equals("2月"))
			i = 2;
		else if (month.equalsIgnoreCase("march") || month.equals("3月"))
			i = 3;
		else if (month.equalsIgnoreCase("april") || month.equals("4月"))
			i = 4;
		else if (month.equalsIgnoreCase("may") || month.equals("5月"))
			i = 5;
		else if (month.equalsIgnoreCase("june") || month.equals("6月"))
			i = 6;
		else if (month.equalsIgnoreCase("july") || month.equals("7月"))
			i = 7;
		else if (month.equalsIgnoreCase("august") || month.equals("8月"))
			i = 8;
		else if (month.equalsIgnoreCase("september") || month.equals("9月"))
			i = 9;
		else if (month.equalsIgnoreCase("october") || month.equals("10月"))
			i = 10;
		else if (month.equalsIgnoreCase("november") || month.equals("11月"))
			i = 11;
		else if (month.equalsIgnoreCase("december") || month.equals("12月"))
			i = 12;
		else {
			AppLog.d("No matching string in convertMonthFullNameToInt");
			i = 0;
		}

		return i;
	}

	/**
	 * month is zero-based as in Calendar.set. The age is the year difference, reduced by one when
	 * this year's month and day are still before the birth month and day. A result below zero,
	 * such as for a future birth date, becomes 0.
	 */
	public static int getAge(final int year, final int month, final int day) {
		GregorianCalendar cal = new GregorianCalendar();

		int y, m, d;

		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(year, month, day);
		int a = y - cal.get(Calendar.YEAR);
		if ((m < cal.get(Calendar.MONTH)) || ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
			--a;
		}
		if (a < 0)
			a = 0;
		return a;
	}

	/**
	 * Unit labels come from string resources. Negative input keeps the all-zero default.
	 */
	public static String getSecondsToHHmmss(long seconds, Context context) {
		String unitHr = context.getResources().getString(R.string.unit_hr);
		String unitMin = context.getResources().getString(R.string.unit_min);
		String unitSec = context.getResources().getString(R.string.unit_sec);

		String result = "00" + unitHr + " 00" + unitMin + " 00" + unitSec;

		if (seconds >= 0) {

			// Example: 3725 seconds gives hour 1, remainder 125, minute 2 and then 5 seconds.
			int hour = (int) Math.floor((seconds / 60.0) / 60.0);
			long remainder = seconds - (hour * 60 * 60);
			int minute = (int) Math.floor(remainder / 60.0);
			remainder = seconds - (hour * 60 * 60) - (minute * 60);

			// Leading zero units are dropped. Hours are not padded, but minutes and seconds are
			// padded to two digits once a larger unit is shown.
			if (hour > 0) {
				result = String.format("%d" + unitHr + " %02d" + unitMin + " %02d" + unitSec, hour, minute, remainder);
			} else if (minute > 0) {
				result = String.format("%02d" + unitMin + " %02d" + unitSec, minute, remainder);
			} else {
				result = String.format("%02d" + unitSec, remainder);
			}
		}

		return result;
	}

	/**
	 * Returns the given minutes in the format "hh:mm"
	 * 
	 * @param mins
	 *            minutes
	 * @return string format
	 */
	public static String getMinutesToHHmm(int mins) {

		String s;

		// Negative input gives "00:00". Otherwise each part is padded to two digits: 125 gives
		// "02:05" and 6000 gives "100:00".
		if (mins < 0) {
			s = "00:00";
		} else {
			String h = "" + (int) Math.floor(mins * 1.0 / 60);
			String m = "" + (mins % 60);

			if (h.length() <= 1)
				h = "0" + h;
			if (m.length() <= 1)
				m = "0" + m;

			s = h + ":" + m;
		}

		return s;

	}

	/**
	 * Example: 125 gives "2", the hour unit, then "5" and the minute unit, while 45 gives only
	 * "45" and the minute unit. Negative input gives "00" with the minute unit.
	 */
	public static String getMinutesToHM(int mins, Context context) {

		String s;

		if (mins < 0) {
			s = "00" + " " + context.getResources().getString(R.string.unit_min);
		} else {
			int hour_int = (int) Math.floor(mins * 1.0 / 60);
			int min_int = mins % 60;
			String hour_str = (hour_int + " " + context.getResources().getString(R.string.unit_hr) + " ");
			String min_str = (min_int + " " + context.getResources().getString(R.string.unit_min));
			s = hour_int > 0 ? hour_str + min_str : min_str;
		}



		return s;

	}

	/**
	 * Picks a chart label: the "today" string for the current day, the full weekday name within
	 * the current Monday-based week, otherwise "d MMM yyyy".
	 */
	public static String convertDayFormat(long timemills, Context context) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timemills);

		Calendar cal2 = Calendar.getInstance();

		Calendar cal3 = Calendar.getInstance();
		Calendar cal4 = Calendar.getInstance();
		cal3.setTimeInMillis(TimeHelper.getStartOfWeek(cal1.getTimeInMillis()));
		cal4.setTimeInMillis(TimeHelper.getStartOfWeek(Calendar.getInstance().getTimeInMillis()));

		String string;

		if (isSameDay(cal1, cal2)) {
			string = context.getResources().getString(R.string.chart_time_title_today);
		} else if (isSameDay(cal3, cal4)) { // this week
			string = TimeHelper.convertUnixTimeToEEEE(timemills);
		} else {
			string = TimeHelper.convertUnixTimeToString(timemills, "d MMM yyyy");
		}

		return string;
	}

	/**
	 * Returns the "this week" string only when timemills falls on the same calendar day as the
	 * current week's Monday. Otherwise it builds the week's date range.
	 */
	public static String convertWeekFormat(long timemills, Context context) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timemills);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(TimeHelper.getStartOfWeek(Calendar.getInstance().getTimeInMillis()));

		String string;

		if (isSameDay(cal1, cal2)) {
			string = context.getResources().getString(R.string.chart_time_title_this_week);
		} else {
			Calendar calWeek1 = Calendar.getInstance();
			Calendar calWeek2 = Calendar.getInstance();

			calWeek1.setTimeInMillis(TimeHelper.getStartOfWeek(cal1.getTimeInMillis()));
			calWeek2.setTimeInMillis(TimeHelper.getEndOfWeek(cal1.getTimeInMillis()));
			// A week within one month prints the start day alone before the full end date; a week
			// that crosses months prints a day and month on both sides.
			if (isSameMonth(calWeek1, calWeek2)) {
				string = TimeHelper.convertUnixTimeToString(calWeek1.getTimeInMillis(), "d") + "-"
						+ TimeHelper.convertUnixTimeToString(calWeek2.getTimeInMillis(), "d MMM yyyy");
			} else {
				string = TimeHelper.convertUnixTimeToString(calWeek1.getTimeInMillis(), "d MMM") + "-"
						+ TimeHelper.convertUnixTimeToString(calWeek2.getTimeInMillis(), "d MMM yyyy");
			}


		}

		return string;
	}

	/**
	 * cal2 is local to this method, so the month shift done by isLastMonth affects nothing outside
	 * it.
	 */
	public static String convertMonthFormat(long timemills, Context context) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timemills);

		Calendar cal2 = Calendar.getInstance();

		String string;
		if (isSameMonth(cal1, cal2)) {
			string = context.getResources().getString(R.string.chart_time_title_this_month);
		} else if (isLastMonth(cal1, cal2)) {
			string = context.getResources().getString(R.string.chart_time_title_last_month);
		} else {
			string = TimeHelper.convertUnixTimeToString(timemills, "MMM yyyy");
		}

		return string;
	}

	/**
	 * Today shows the clock time, in 12- or 24-hour form according to
	 * ProfileManager.get12HFromProfile(). The current Monday-based week shows the weekday name,
	 * and anything older shows "d MMM".
	 */
	public static String convertLastSyncFormat(long timemills) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(timemills);

		Calendar cal2 = Calendar.getInstance();

		String string;
		if (isSameDay(cal1, cal2)) {
			if (!ProfileManager.get12HFromProfile()) {
				string = TimeHelper.convertUnixTimeToDefaultClockStringWithoutSecond(timemills);
			} else {
				string = TimeHelper.convertUnixTimeToDefaultClockStringWithoutSecond12Hr(timemills);
			}

		} else if (isSameWeek(cal1, cal2)) {
			string = TimeHelper.convertUnixTimeToEEEE(timemills);
		} else {
			string = TimeHelper.convertUnixTimeToString(timemills, "d MMM");
		}

		return string;
	}

	/**
	 * Fixed-length days rounded to the nearest whole number, negative when to is before from: 36
	 * hours gives 2, because Math.round rounds 1.5 up.
	 */
	public static long daysDiff(long from, long to) {
		return Math.round((double) (to - from)
				/ (double) (DateUtils.DAY_IN_MILLIS));
	}

}
