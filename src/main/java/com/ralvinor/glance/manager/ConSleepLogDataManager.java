/*
 * Turns a calendar date and a device mac into a time range for a day, a week or a month. It asks
 * the sleep database helper for records, sums or start times inside that range and shapes the
 * answers for display, including per-slot hours for a bar chart. Most public methods first work
 * out a start and end time from the Calendar and the DATA_TYPE, then make one or more helper
 * calls. The listener overloads call onFinish synchronously with the same value they return. The
 * only shared state is the helper taken from GlanceApp in the constructor, which stays null when
 * the database was not available. getSimpleBarChartData chains getSleepRecords,
 * prepareDataForBarChart and a labelling pass, and it relies on getSleepRecords moving the
 * Calendar it is given when a backward search finds an earlier period.
 */
package com.ralvinor.glance.manager;

import android.content.Context;
import android.os.CountDownTimer;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manager class deal with sleep data log queries, include:
 *  get sleep data log summary by day/week/month
 *  get a list of detail sleep data by day/week/month
 *  
 */
public class ConSleepLogDataManager {

	/**
	 * Period a query covers. fromInteger maps 0 to 3 in declaration order and any other integer to
	 * ALL, so the constants must keep their positions for integers passed to fromInteger to keep
	 * their meaning.
	 */
	public static enum DATA_TYPE {
		ALL, DAY, WEEK, MONTH;

		public static DATA_TYPE fromInteger(int x) {
			DATA_TYPE type;
			switch (x) {
			case 0:
				type = DATA_TYPE.ALL;
				break;
			case 1:
				type = DATA_TYPE.DAY;
				break;
			case 2:
				type = DATA_TYPE.WEEK;
				break;
			case 3:
				type = DATA_TYPE.MONTH;
				break;
			default:
				type = DATA_TYPE.ALL;
				break;
			}

			return type;
		}
	}

	/**
	 * Kind of a sleep segment. SleepData.type is compared to these ordinals in
	 * prepareDataForBarChart and to the literals 0, 1 and 2 in getSumOfSleep(ArrayList), so
	 * reordering the constants changes which durations land where. fromInteger sends any value
	 * outside 0 to 2 to RESTFUL.
	 */
	public static enum SLEEP_TYPE {
		RESTFUL, LIGHT, AWAKE;

		public static SLEEP_TYPE fromInteger(int x) {
			SLEEP_TYPE type;
			switch (x) {
			case 0:
				type = SLEEP_TYPE.RESTFUL;
				break;
			case 1:
				type = SLEEP_TYPE.LIGHT;
				break;
			case 2:
				type = SLEEP_TYPE.AWAKE;
				break;
			default:
				type = SLEEP_TYPE.RESTFUL;
				break;
			}

			return type;
		}
	}

	private static final int MSG_GET_SLEEP_LOG_DATA_SUCCESS = 1000;
	private static final int MSG_GET_SLEEP_LOG_DATA_FAIL = 1001;
	private static final int MSG_ACK_GET_SLEEP_LOG_DATA_SUCCESS = 1002;
	private static final int MSG_ACK_GET_SLEEP_LOG_DATA_FAIL = 1003;

	/**
	 * Database helper fetched once in the constructor. It is null when GlanceApp reported the
	 * database as unavailable; in that case the null-checked queries fall back to 0, an all-zero
	 * array or an empty list.
	 */
	private ConSleepDataSQLiteHelper helper;

	public Context						sContext;
	public CountDownTimer				sAutoSyncTimer;

	public ConSleepLogDataManager(Context mContext) {

		// The catch covers only the helper lookup. sContext is assigned before that lookup can
		// throw, so the manager is still built and usable in its degraded form.
		try {
			sContext = mContext;
			helper = GlanceApp.get().getConSleepDbHelper();
		} catch (DBNotAvailableException ex) {
			helper = null;
			AppLog.e("ConSleepLogDataManager getting db go wrong" + ex.toString());
		}
	}

	public interface GetLongListener {
		void onFinish(long value);
	}

	public interface GetSumOfSleepListener {
		void onFinish(long[] value);
	}

	public interface GetDetailSleepDataListener {
		void onFinish(ArrayList<SleepData> value);
	}

	public interface GetFirstStartTimeInDbListener {
		void onFinish(long value);
	}

	public long getLastDataEndTime(DATA_TYPE dataType, Calendar cal, String mac) throws DBNotAvailableException {
		return this.getLastDataEndTime(dataType, cal, mac, null);
	}

	/**
	 * Finds the end of the period that starts at cal by asking for the first record start in the
	 * following period. cal itself is not changed, because the shift is made on the copy named
	 * added. For example, DAY with cal on 3 March searches 4 March from 00:00:00 to 23:59:59. ALL
	 * adds nothing, so it passes straight through to the 0-to-0 range of getFirstDataStartTime.
	 */
	public long getLastDataEndTime(DATA_TYPE dataType, Calendar cal, String mac, final GetLongListener listener) throws DBNotAvailableException {
		// To find last data end time, find startTime of next record to mark as end time of last record
		AppLog.d("getLastDataEndTime before add one day: " + TimeHelper.convertCalendarToString(cal));

		// Transform to be one day/week/month later
		Calendar added = Calendar.getInstance();
		// Copies the instant so the caller's Calendar keeps its value.
		added.setTime(cal.getTime());
		switch (dataType) {
		case DAY:
			added.add(Calendar.DAY_OF_YEAR, 1); // add one day
			break;
		case WEEK:
			added.add(Calendar.DAY_OF_YEAR, 7); // add one week
			break;
		case MONTH:
			// Calendar month arithmetic clamps the day, so 31 January becomes the last day of
			// February. That is harmless here, because getFirstDataStartTime then spans the whole
			// month containing that date.
			added.add(Calendar.MONTH, 1); // add one month
			break;
		}
		AppLog.d("getLastDataEndTime after add one day/one week/or one month: " + TimeHelper.convertCalendarToString(added));

		return this.getFirstDataStartTime(dataType, added, mac, listener);
	}

	public long getFirstDataStartTime(DATA_TYPE dataType, Calendar cal, String mac) throws DBNotAvailableException {
		return this.getFirstDataStartTime(dataType, cal, mac, null);
	}

	/**
	 * Derives startTime and endTime from cal for the chosen period, passes them with mac to
	 * helper.getFirstDataStartTime, and hands the result to listener, if one is given, before
	 * returning it. With no helper the result is 0. ALL leaves both bounds at 0, so the helper
	 * receives a 0-to-0 range.
	 */
	public long getFirstDataStartTime(DATA_TYPE dataType, Calendar cal, String mac, final GetLongListener listener) throws DBNotAvailableException {
		long startTime = 0, endTime = 0;
		Calendar today = Calendar.getInstance(TimeZone.getDefault());

		switch (dataType) {
		case DAY:
			// get start and end time for today
			today.setTime(cal.getTime());
			// Only hour, minute and second are cleared. The millisecond field keeps whatever cal
			// held, so startTime may be up to 999 ms after midnight and endTime up to 999 ms after
			// 23:59:59.
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTimeInMillis();

			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();
			break;
		case WEEK: {
			// get start of week and end of week date, week starts on monday and ends on sunday
			today.setTime(cal.getTime());
			// With Monday as the first day, setting DAY_OF_WEEK to MONDAY resolves within the
			// Monday-to-Sunday week that contains cal. Example: a Wednesday cal gives Monday
			// 00:00:00 two days earlier and, at the SUNDAY set below, Sunday 23:59:59 four days
			// later.
			today.setFirstDayOfWeek(Calendar.MONDAY);
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			// The result is discarded. The get call makes Calendar compute its fields from the
			// values just set before DAY_OF_WEEK is changed.
			today.get(Calendar.DAY_OF_MONTH);
			today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTimeInMillis();

			today.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // sunday ending this week
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();

			AppLog.d("find week sleep data from " + startTime + " to " + endTime);
		}
			break;
		case MONTH:
			// get start of month and end of month date
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMinimum(Calendar.DAY_OF_MONTH));
			startTime = today.getTimeInMillis();

			// The end bound is rebuilt from cal, not from the start-of-month value, and then moved
			// to the month's last day: 30 in April, and 28 or 29 in February depending on the
			// year.
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
			endTime = today.getTimeInMillis();

			AppLog.d("find month sleep data from " + startTime + " to " + endTime);
			break;
		case ALL:
			break;
		}

		if (helper != null) {
			AppLog.d("Finding first data start time from " + TimeHelper.convertToCompleteString(startTime) + " to "
					+ TimeHelper.convertToCompleteString(endTime));
		}
		// Both the log above and the query are skipped when helper is null. The listener is still
		// called, with 0.
		long result = (helper != null) ? helper.getFirstDataStartTime(startTime, endTime, mac) : 0;
		if (listener != null) {
			listener.onFinish(result);
		}

		return result;
	}

	/**
	 * This function returns a long array of Sum of restful, light and awake times with length of 4
	 * 
	 * @param dataType
	 * @param realStartTime
	 * @param realEndTime
	 * @param cal
	 * @param mac
	 * @return a long array of Sum of restful, light and awake times with length of 4
	 * @throws DBNotAvailableException
	 */
	@Deprecated
	public long[] getSumOfSleep(DATA_TYPE dataType, long realStartTime, long realEndTime, Calendar cal, String mac) throws DBNotAvailableException {
		return this.getSumOfSleep(dataType, realStartTime, realEndTime, cal, mac, null);
	}

	/**
	 * realStartTime and realEndTime, when greater than 0, each replace their own computed bound,
	 * so a caller can give one exact edge and let the period supply the other. Returns the
	 * helper's array, or {0, 0, 0, 0} without a helper.
	 */
	@Deprecated
	public long[] getSumOfSleep(DATA_TYPE dataType, long realStartTime, long realEndTime, Calendar cal, String mac, final GetSumOfSleepListener listener) throws DBNotAvailableException {
		// check start time and end time according to type
		long startTime = 0, endTime = 0;
		Calendar today = Calendar.getInstance();

		switch (dataType) {
		case DAY:
			// get start and end time for today
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTimeInMillis();

			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();
			break;
		case WEEK: {
			// get start of week and end of week date, week starts on monday and ends on sunday
			today.setTime(cal.getTime());
			today.setFirstDayOfWeek(Calendar.MONDAY);
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			today.get(Calendar.DAY_OF_MONTH);
			today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTimeInMillis();

			today.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // sunday ending this week
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();
		}
			break;
		case MONTH:
			// get start of month and end of month date
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMinimum(Calendar.DAY_OF_MONTH));
			startTime = today.getTimeInMillis();

			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
			endTime = today.getTimeInMillis();
			break;
		case ALL:
			break;
		}

		long[] result = new long[] { 0, 0, 0, 0 };
		if (helper != null) {
			// Each bound is chosen separately. For example, realStartTime 0 with realEndTime 5000
			// queries from the computed period start up to 5000.
			result = helper.getSumOfSleep((realStartTime > 0) ? realStartTime : startTime, (realEndTime > 0) ? realEndTime : endTime, mac);
		}

		if (listener != null) {
			listener.onFinish(result);
		}

		return result;
	}

	/**
	 * Sums the durations of an in-memory list by type: index 1 is restful (type 0), index 2 light
	 * (type 1), index 3 awake (type 2), and index 0 is the total of the three. Other types are
	 * ignored, and an empty list gives all zeros. Values are in the units of startTime and
	 * endTime. Example: a restful segment from 0 to 600000 and an awake segment from 600000 to
	 * 720000 give {720000, 600000, 0, 120000}. datas must not be null.
	 */
	public long[] getSumOfSleep(ArrayList<SleepData> datas) {
		long[] result = new long[4];
		for (SleepData data : datas) {
			switch (data.type) {
			case 0:
				result[1] += data.endTime - data.startTime;
				break;
			case 1:
				result[2] += data.endTime - data.startTime;
				break;
			case 2:
				result[3] += data.endTime - data.startTime;
				break;
			}
		}
		result[0] = result[1] + result[2] + result[3];
		return result;
	}

	public ArrayList<SleepData> getDetailSleepData(DATA_TYPE dataType, long realStartTime, long realEndTime, Calendar cal, String mac) throws DBNotAvailableException {
		return this.getDetailSleepData(dataType, realStartTime, realEndTime, cal, mac, null);
	}

	/**
	 * Builds the same kind of period range as getSumOfSleep and returns helper.getSleepData for
	 * mac over it. Each bound is overridden by realStartTime or realEndTime when that value is
	 * greater than 0. Without a helper it returns a new empty list. The listener, if given,
	 * receives the same list that is returned.
	 */
	public ArrayList<SleepData> getDetailSleepData(DATA_TYPE dataType, long realStartTime, long realEndTime, Calendar cal, String mac, final GetDetailSleepDataListener listener)
			throws DBNotAvailableException {
		// check start time and end time according to type
		long startTime = 0, endTime = 0;
		Calendar today = Calendar.getInstance();

		switch (dataType) {
		case DAY:
			// get start and end time for today
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			startTime = today.getTimeInMillis();

			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();
			break;
		case WEEK:
			// get start of week and end of week date, week starts on monday and ends on sunday
			today.setTime(cal.getTime());
			today.setFirstDayOfWeek(Calendar.MONDAY);
			today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.add(Calendar.DAY_OF_YEAR, 7); // express monday of
			// next week
			startTime = today.getTimeInMillis();

			today.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // this
			// is
			// next
			// week's
			// sunday
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			endTime = today.getTimeInMillis();

			AppLog.d("find week sleep data from " + startTime + " to " + endTime);
			break;
		case MONTH:
			// get start of month and end of month date
			today.setTime(cal.getTime());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMinimum(Calendar.DAY_OF_MONTH));
			startTime = today.getTimeInMillis();

			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
			endTime = today.getTimeInMillis();
			break;
		case ALL:
			break;
		}

		ArrayList<SleepData> result = new ArrayList<SleepData>();
		if (helper != null) {
			result = helper.getSleepData(mac, (realStartTime > 0) ? realStartTime : startTime, (realEndTime > 0) ? realEndTime : endTime, true);
		}

		if (listener != null) {
			listener.onFinish(result);
		}

		return result;
	}

	public long getFirstStartTimeInDb(String mac) throws DBNotAvailableException {
		return this.getFirstStartTimeInDb(mac, null);
	}

	/**
	 * Returns helper.getEarliestDataTime for mac, or 0 without a helper. The listener receives the
	 * same value.
	 */
	public long getFirstStartTimeInDb(String mac, final GetFirstStartTimeInDbListener listener) throws DBNotAvailableException {
		long result = 0;

		if (helper != null) {
			result = helper.getEarliestDataTime(mac);
		}

		if (listener != null) {
			listener.onFinish(result);
		}

		return result;
	}

	/**
	 * Returns six values in the minutes the helper reports. Indices 0 to 2 are the restful, light
	 * and awake totals over the period; indices 3 to 5 are those totals divided by the number of
	 * sleep days in the period and rounded. Example: 420 restful minutes over 3 sleep days gives
	 * totalTime[3] = 140.
	 */
	public int[] getSplitedTotalSleepTimeinMins(DATA_TYPE type, String mac, Calendar calender) {
		int[] totalTime = { 0, 0, 0, 0, 0, 0 };
		// DAY and ALL both use the default window, from the start of calender's day to exactly
		// 86400000 ms later. WEEK and MONTH replace it with TimeHelper period bounds. The methods
		// below repeat this same range selection.
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}

		totalTime[0] = helper.getSplitedTotalSleepTimeInMins(
				SLEEP_TYPE.RESTFUL, mac, startTime, endTime);
		totalTime[1] = helper.getSplitedTotalSleepTimeInMins(SLEEP_TYPE.LIGHT,
				mac, startTime, endTime);
		totalTime[2] = helper.getSplitedTotalSleepTimeInMins(SLEEP_TYPE.AWAKE,
				mac, startTime, endTime);

		int noOfSleepDay = helper.getSleepDay(mac, startTime, endTime);
		// A count of 0 becomes 1 so the divisions below stay defined. With no sleep days, the
		// averages then equal the totals.
		if (noOfSleepDay == 0) {
			noOfSleepDay = 1;
		}
		
		// Float division followed by rounding gives the nearest whole minute: 100 / 3 = 33.33
		// becomes 33, and 101 / 2 = 50.5 becomes 51.
		totalTime[3] = Math.round(totalTime[0] / (float)noOfSleepDay);
		totalTime[4] = Math.round(totalTime[1] / (float)noOfSleepDay);
		totalTime[5] = Math.round(totalTime[2] / (float)noOfSleepDay);
		return totalTime;
	}

	/**
	 * Same period selection as getSplitedTotalSleepTimeinMins, but returns only the restful total
	 * from the helper, without averaging.
	 */
	public int getTotalResfulTimeinMins(DATA_TYPE type, String mac, Calendar calender) {
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}

		return helper.getSplitedTotalSleepTimeInMins(
				SLEEP_TYPE.RESTFUL, mac, startTime, endTime);
	}

	/**
	 * Returns helper.getLatestOnBedTime for mac within the period chosen from type and calender.
	 */
	public long getLatestOnBedTime(DATA_TYPE type, String mac, Calendar calender) {
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}
		return helper.getLatestOnBedTime(mac, startTime, endTime);
	}

	/**
	 * Returns helper.getTotalSleepTimeInMins for the period. No per-day division is done here.
	 */
	public int getTotalSleepTimeinMins(DATA_TYPE type, String mac, Calendar calender) {
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}
		return helper.getTotalSleepTimeInMins(mac, startTime, endTime);
	}

	/**
	 * Passes the period to helper.getAverageSleepTimeInMins. Any averaging happens in the helper,
	 * not through getSleepDay here.
	 */
	public int getAverageSleepTimeinMins(DATA_TYPE type, String mac, Calendar calender) {
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}
		return helper.getAverageSleepTimeInMins(mac, startTime, endTime);
	}

	/**
	 * Returns {count, per-day average}. Index 0 is what helper.getTotalNoOfSleepType gives for
	 * AWAKE in the period; index 1 is that count divided by the sleep-day count (0 treated as 1)
	 * and rounded. Example: 9 over 4 sleep days gives {9, 2}, since 2.25 rounds to 2.
	 */
	public int[] getTotalNoOfAwake(DATA_TYPE type, String mac, Calendar calender) {
		int[] noOfAwake = { 0,0 };

		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}
		
		noOfAwake[0] = helper.getTotalNoOfSleepType(SLEEP_TYPE.AWAKE, mac, startTime, endTime);
		
		int noOfSleepDay = helper.getSleepDay(mac, startTime, endTime);
		if (noOfSleepDay == 0) {
			noOfSleepDay = 1;
		}
		noOfAwake[1] = Math.round(noOfAwake[0] / (float)noOfSleepDay);
		return noOfAwake;
	}

	/**
	 * Same steps as getTotalNoOfAwake but for LIGHT. Example: 7 over 2 sleep days gives {7, 4},
	 * because 3.5 rounds up.
	 */
	public int[] getTotalNoOfLight(DATA_TYPE type, String mac, Calendar calender) {
		int[] noOfLight = { 0,0 };

		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}
		noOfLight[0] = helper.getTotalNoOfSleepType(SLEEP_TYPE.LIGHT, mac, startTime, endTime);
		
		int noOfSleepDay = helper.getSleepDay(mac, startTime, endTime);
		if (noOfSleepDay == 0) {
			noOfSleepDay = 1;
		}
		noOfLight[1] = Math.round(noOfLight[0] / (float)noOfSleepDay);
		
		return noOfLight;
	}
	
	/**
	 * Forward-only lookup that never changes calender.
	 */
	public ArrayList<ArrayList<SleepData>> getSleepRecords(DATA_TYPE type, String mac, Calendar calender) {
		return getSleepRecords(type, mac, calender, false);
	}

	/**
	 * Returns helper.getSleepRecords for mac over the period of calender. When that list is empty
	 * and isBackwardSearch is true, it calls getLatestRecordEndTimeByTime(startTime). If that
	 * returns a value above 0, it moves calender to that instant and queries again for the period
	 * containing it, so callers must expect calender to change. The fallback lookup uses
	 * AppPref.getLastMac(), while both queries use the mac argument.
	 */
	public ArrayList<ArrayList<SleepData>> getSleepRecords(DATA_TYPE type, String mac, Calendar calender, boolean isBackwardSearch) {
		ArrayList<ArrayList<SleepData>> result = new ArrayList<ArrayList<SleepData>>();
		long startTime = TimeHelper.getStartOfDay(calender);
		long endTime = TimeHelper.getStartOfDay(calender)
				+ 86400000L;

		if (type == DATA_TYPE.WEEK) {
			startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
					.getTimeInMillis());
		} else if (type == DATA_TYPE.MONTH) {
			startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
			endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
		}

		result = helper.getSleepRecords(mac, startTime, endTime);
		// Nothing in this period: fall back to the period of the latest earlier record
		if (result.size() == 0 && isBackwardSearch) {
			// The returned instant is used only when it is above 0. With no helper it is 0, and
			// the empty result stands.
			long closedRecordEndTime = getLatestRecordEndTimeByTime(startTime);
			if (closedRecordEndTime > 0) {
				calender.setTimeInMillis(closedRecordEndTime);
				// ALL matches none of these branches, so the second query repeats the first range
				// even though calender has been moved.
				if (type == DATA_TYPE.DAY) {
					startTime = TimeHelper.getStartOfDay(calender);
					endTime = TimeHelper.getStartOfDay(calender)
							+ 86400000L;
				} else if (type == DATA_TYPE.WEEK) {
					startTime = TimeHelper.getStartOfWeek(calender.getTimeInMillis());
					endTime = TimeHelper.getEndOfWeekWithoutMinusOneMin(calender
							.getTimeInMillis());

				} else if (type == DATA_TYPE.MONTH) {
					startTime = TimeHelper.getStartOfMonth(calender.getTimeInMillis());
					endTime = TimeHelper.getEndOfMonth(calender.getTimeInMillis());
				}
				result = helper.getSleepRecords(mac, startTime, endTime);
			}
		}

		return result;
	}
	
	/**
	 * Forward-only overload that never moves startTimeCalendar.
	 */
	public ArrayList<SimpleBarChartData> getSimpleBarChartData(DATA_TYPE type, String mac, Calendar startTimeCalendar, Calendar endTimeCalendar) {
		return getSimpleBarChartData(type, mac, startTimeCalendar, endTimeCalendar, false);
	}
	
	// Fill in data for each slot of bar chart
	public ArrayList<SimpleBarChartData> getSimpleBarChartData(DATA_TYPE type, String mac, Calendar startTimeCalendar, Calendar endTimeCalendar, boolean isBackwardSearch) {
		// For WEEK and MONTH, returns one bar per day: 7 for WEEK, or the month's day count for
		// MONTH. Each bar starts as a zero placeholder named after its day and is replaced by the
		// bar from prepareDataForBarChart whose name matches, ignoring case. Both Calendars may be
		// changed: after a backward search they are reset to the bounds of the period that was
		// found, so the caller can read which period is shown.
		ArrayList<SimpleBarChartData> result = new ArrayList<SimpleBarChartData>();
		// Get raw data from database; a backward search may move startTimeCalendar to an earlier period
		long requestedStart = startTimeCalendar.getTimeInMillis();
		ArrayList<ArrayList<SleepData>> records = getSleepRecords(type, mac, startTimeCalendar, isBackwardSearch);
		// getSleepRecords moves startTimeCalendar only when the backward search found an earlier
		// record. An unchanged time therefore means the requested period and the caller's
		// endTimeCalendar are kept. Example: a WEEK request for an empty week, whose latest
		// earlier record ends on a Thursday two weeks back, resets both Calendars to that
		// Thursday's week bounds from TimeHelper.
		if (startTimeCalendar.getTimeInMillis() != requestedStart) {
			long found = startTimeCalendar.getTimeInMillis();
			if (type == DATA_TYPE.WEEK) {
				startTimeCalendar.setTimeInMillis(TimeHelper.getStartOfWeek(found));
				endTimeCalendar.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(found));
			} else if (type == DATA_TYPE.MONTH) {
				startTimeCalendar.setTimeInMillis(TimeHelper.getStartOfMonth(found));
				endTimeCalendar.setTimeInMillis(TimeHelper.getEndOfMonth(found));
			} else {
				// DAY and ALL take the day window: start of day plus 86400000 ms.
				startTimeCalendar.setTimeInMillis(TimeHelper.getStartOfDay(startTimeCalendar));
				endTimeCalendar.setTimeInMillis(startTimeCalendar.getTimeInMillis() + 86400000L);
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTimeCalendar.getTimeInMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long skip = 86400000L;
		// Every placeholder is constructed with this same array object.
		float[] emptyDuration = new float[] { 0, 0, 0 };
		int expectLenResult = 0;
		String name = null;

		// Build empty result according to the amount of days of week/month
		if (type == DATA_TYPE.WEEK) {
			expectLenResult = 7;
		} else if (type == DATA_TYPE.MONTH) {
			// Read after cal is set to the start, so the count belongs to the start's month, e.g.
			// 29 for February in a leap year.
			expectLenResult = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		if (expectLenResult > 0) {
			for (int i = 0; i < expectLenResult; i++) {
				if (type == DATA_TYPE.WEEK) {
					// Get day of week
					if (Locale.getDefault().getLanguage().equals("zh")) {
						name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
								Locale.CHINESE);
					} else {
						name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
								Locale.US);
					}
				} else {
					// Get date of month
					name = TimeHelper.convertCalendarToString(cal);
				}
				// For MONTH the name comes from TimeHelper.convertCalendarToString, the same call
				// prepareDataForBarChart uses for MONTH bars. Matching therefore depends on both
				// producing the same string for the same day.
				result.add(new SimpleBarChartData(name, emptyDuration));
				cal.setTimeInMillis(cal.getTimeInMillis() + skip);
			}
		}

		// Prepare bars from the raw data
		ArrayList<SimpleBarChartData> barData = prepareDataForBarChart(records,
				startTimeCalendar.getTimeInMillis(),
				endTimeCalendar.getTimeInMillis(),
				type
				);

		// Compare data by name of each SimpleBarChartData and override result
		if (barData != null && barData.size() > 0) {
			// The records were read before the placeholders were built, so after a backward
			// search both the placeholders and the start and end given to prepareDataForBarChart
			// cover the earlier period.
			for (int i = 0; i < barData.size(); i++) {
				SimpleBarChartData bar = barData.get(i);
				if (bar != null) {
					String barName = bar.getName();
					// Each bar replaces the first placeholder with the same name and then stops.
					// Bars with no matching name are dropped, so the result length stays at
					// expectLenResult.
					for (int j = 0; j < expectLenResult; j++) {
						SimpleBarChartData data = result.get(j);
						if (data != null) {
							name = data.getName();
							if (name.compareToIgnoreCase(barName) == 0) {
								result.set(j, bar);
								break;
							}
						}
					}
				}
			}
		}
		
		// The month view relabels every bar, whether it holds data or is a placeholder, because
		// the day-by-day names were needed only for matching.
		if (type == DATA_TYPE.MONTH && result != null &&  result.size() > 0) {
			// Construct day name for month view for specific dates
			cal.setTimeInMillis(startTimeCalendar.getTimeInMillis());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			// Label the first day, day 14 and the last day with a date, mark day 7 and day 22, leave the rest blank
			for (int i = 0; i < result.size(); i++) {
				SimpleBarChartData bar = result.get(i);
				if (bar != null) {
					long startTime = startTimeCalendar.getTimeInMillis();
					long endTime = endTimeCalendar.getTimeInMillis();
					// currentTime is the start plus i whole days, so (currentTime - startTime) /
					// 86400000 is just i. Example for a 30-day month: i = 0 and i = 14 get "01"
					// and "15" with the short month name, i = 7 and i = 22 get the marker, and i =
					// 29 gets "30" when start plus 30 days reaches endTime. The rest get "".
					long currentTime = skip * i + startTime;
					
					if (Locale.getDefault().getLanguage().equals("zh")) {
						if(currentTime == startTime) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
						} else if (((currentTime - startTime)/86400000L == 7) ||
								((currentTime - startTime)/86400000L == 22)) {
							name = "\u30fb";
						} else if ((currentTime - startTime)/86400000L == 14) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
						} else if ((currentTime + 86400000L) >= endTime) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.CHINESE));
						} else {
							name = "";
						}
					} else {
						if(currentTime == startTime) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
						} else if (((currentTime - startTime)/86400000L == 7) ||
								((currentTime - startTime)/86400000L == 22)) {
							name = "\u30fb";
						} else if ((currentTime - startTime)/86400000L == 14) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
						} else if ((currentTime + 86400000L) >= endTime) {
							name = String.format("%02d %s", cal.get(Calendar.DAY_OF_MONTH), cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US));
						} else {
							name = "";
						}
					}		
					bar.setName(name);
				}
				cal.setTimeInMillis(cal.getTimeInMillis() + skip);
			}
		}

		return result;
	}

	// Process sql query result arraylist to fit in each bar of view
	private ArrayList<SimpleBarChartData> prepareDataForBarChart(ArrayList<ArrayList<SleepData>> datas2D, long startTime, long endTime, DATA_TYPE type) {
		// Flattens the record lists, then walks slots from the last one (endTime - skip) back to
		// startTime and records from the last one back, so it relies on records being in ascending
		// time order. A record goes into the current slot if its endTime is after the slot start,
		// or if it shares the sessionIndex of the record just added. The first record that fails
		// both tests closes the slot. Each session is therefore summed into the slot where its
		// latest record ends. Bars are inserted at index 0, which gives ascending order.
		ArrayList<SimpleBarChartData> result = new ArrayList<SimpleBarChartData>();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		ArrayList<SleepData> rawDatas = new ArrayList<SleepData>();
		
		// Added all elements in 2d to 1D
		for (int i = 0; i < datas2D.size(); i++) {
			rawDatas.addAll(datas2D.get(i));
		}
		
		long skip = 0;
		if (type == DATA_TYPE.DAY) {
			skip = 3600000L;
		} else {
			skip = 86400000L;
		}
		
		long firstSlotEnd = cal.getTimeInMillis() + skip;
		long slotTime = 0;
		// default last index to process data in data array
		int lastIndex = rawDatas.size() - 1;
		long currentSession = -1;
		// loop function to put data into corresponding slot
		// goes from last time to first element
		for (slotTime = endTime - skip; slotTime >= startTime; slotTime -= skip) {
			float[] sleepDuration = new float[3];
			cal.setTimeInMillis(slotTime);
			// set when data is put in slot correctly
			boolean isDataReady = false;
			
			// already sorted array, start to find data from last
			// element
			// loop process by sleep type -> combine data from different
			// session
			
			for (int i = lastIndex; i >= 0; i--) {
				
				// While a slot is being filled, an earlier record of the same session is taken
				// even if it ended long before slotTime. currentSession is reset to -1 whenever a
				// slot closes.
				if(rawDatas.get(i).endTime > slotTime || currentSession == rawDatas.get(i).sessionIndex) {
					currentSession = rawDatas.get(i).sessionIndex;
					// This element fall into this time slot, sum it with
					// previous data of same type if necessary
					if (rawDatas.get(i).type == SLEEP_TYPE.RESTFUL.ordinal()) { 											// restful
						sleepDuration[0] += getSleepDataDuration(rawDatas.get(i)); 											// Value in minutes
					}
					if (rawDatas.get(i).type == SLEEP_TYPE.LIGHT.ordinal()) { 												// light
						sleepDuration[1] += getSleepDataDuration(rawDatas.get(i)); 											// Value in minutes
					}
					if (rawDatas.get(i).type == SLEEP_TYPE.AWAKE.ordinal()) { 												// awake
						sleepDuration[2] += getSleepDataDuration(rawDatas.get(i)); // Value in minutes
					}
				} else {
					// this element belongs to an earlier slot, put sum in
					// time slot and move onto next slot
					isDataReady = true;
					currentSession = -1;
					// next slot resumes from this element
					lastIndex = i; 				// update lastIndex

					for (int j = 0; j < 3; j++) {
						// Converts minutes to hours, so 90 minutes become 1.5.
						sleepDuration[j] = sleepDuration[j] / 60; // Value in hours
					}

					switch (type) {
					case DAY:
						// DAY bars are named by the slot's hour, e.g. "2" for the 02:00 slot.
						result.add(0, new SimpleBarChartData(cal.get(Calendar.HOUR_OF_DAY) + "", sleepDuration));
						break;
					case WEEK:
						if (Locale.getDefault().getLanguage().equals("zh")) {
							result.add(0, new SimpleBarChartData(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.CHINESE), sleepDuration));
						} else {
							result.add(0, new SimpleBarChartData(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), sleepDuration));
						}
						break;
					case MONTH:
						result.add(0, new SimpleBarChartData(TimeHelper.convertCalendarToString(cal), sleepDuration));
						break;
					}
					break;
				}
			}
			// Reached when the inner loop ran out of records without meeting an earlier one, or
			// when lastIndex was already -1. The slot keeps what it gathered, and lastIndex = -1
			// turns every earlier slot into a zero bar.
			if (!isDataReady) {
				// all remaining elements are used up, nothing left for earlier slots
				currentSession = -1;
				lastIndex = -1;
				for (int j = 0; j < 3; j++) {
					sleepDuration[j] = sleepDuration[j] / 60; // Value in hours
				}

				switch (type) {
				case DAY:
					result.add(0, new SimpleBarChartData(cal.get(Calendar.HOUR_OF_DAY) + "", sleepDuration));
					break;
				case WEEK:
					if (Locale.getDefault().getLanguage().equals("zh")) {
						result.add(0, new SimpleBarChartData(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.CHINESE), sleepDuration));
					} else {
						result.add(0, new SimpleBarChartData(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), sleepDuration));
					}
					break;
				case MONTH:
					result.add(0, new SimpleBarChartData(TimeHelper.convertCalendarToString(cal), sleepDuration));
					break;
				}
			}
		}

		return result;
	}
	
	// Function to change period of a sleep session into duration in minutes
	private float getSleepDataDuration(SleepData data) {
		// Treats startTime and endTime as milliseconds: 5400000 ms gives 5400000 / 1000 / 60 =
		// 90.0 minutes. Float division keeps fractions, such as 0.5 minute for 30000 ms.
		return (((float)(data.endTime-data.startTime))/1000)/60;
	}

	/**
	 * This lookup and the two below take the mac from AppPref.getLastMac() rather than a
	 * parameter, and return 0 without a helper.
	 */
	public long getFirstRecordStartTime() {
		return (helper != null) ? helper.getFirstRecordStartTime(AppPref.getLastMac()) : 0;
	}

	/**
	 * getSleepRecords calls this with the start of an empty period when it searches backward.
	 */
	public long getLatestRecordEndTimeByTime(long endTime) {
		return (helper != null) ? helper.getLatestRecordEndTimeByTime(AppPref.getLastMac(), endTime) : 0;
	}

	public long getEarliestRecordEndTimeByTime(long endTime) {
		return (helper != null) ? helper.getEarliestRecordEndTimeByTime(AppPref.getLastMac(), endTime) : 0;
	}

	/**
	 * Returns {last sync time, last sleep start, last sleep end} as stored in AppPref for the last
	 * mac, or three zeros when there is no last mac. The three locals serve only as the initial
	 * zeros.
	 */
	public long[] getLastSyncInfo() {
		long lastSleepSyncTime = 0, lastSleepStartTime = 0, lastSleepEndTime = 0;
		long result[] = { lastSleepSyncTime, lastSleepStartTime, lastSleepEndTime };
		
		String lastMac = AppPref.getLastMac();
		if (lastMac != null) {
			result[0] = AppPref.getLastSleepSyncTime(AppPref.getLastMac());
			result[1] = AppPref.getLastSleepStartTime(AppPref.getLastMac());
			result[2] = AppPref.getLastSleepEndTime(AppPref.getLastMac());
		}
		return result;
	}
	
	/**
	 * Returns helper.getSleepDay with 0 raised to 1, so callers can divide by it without a zero
	 * check. The average methods above apply the same rule inline.
	 */
	public int getSleepDay(String mac, long startTime, long endTime) {
		int noOfSleepDay = helper.getSleepDay(mac, startTime, endTime);
		if (noOfSleepDay == 0) {
			noOfSleepDay = 1;
		}
		
		return noOfSleepDay;
	}	
}
