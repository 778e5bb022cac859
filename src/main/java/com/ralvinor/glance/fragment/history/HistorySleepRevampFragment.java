/*
 * Shows sleep history for one period type, which is fixed when the fragment is created from the
 * TYPE argument. DAY pages through single days in a ViewPager, while WEEK and MONTH scroll stacked
 * bar charts in a horizontal RecyclerView; a bottom panel summarizes the selected period. Every
 * load is a CustomAsyncTask on AsyncTask.SERIAL_EXECUTOR: work() queries ConSleepLogDataManager
 * and post() feeds the result into the page or chart lists. Loading starts from the current time
 * and steps back one period when the user reaches the oldest loaded page or chart. A successful
 * sync, heard only between onResume and onPause, loads forward or reloads the periods it touched.
 * dayDatas with mDayHistoryList, and allSleepDataSession with mwtime, must stay index-aligned with
 * the pages and adapter items they back.
 */
package com.ralvinor.glance.fragment.history;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.adapter.RecycleViewBarChartAdapter;
import com.ralvinor.glance.adapter.SleepDayViewPagerAdapter;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Pair;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.Formatter.ShowNothingValueFormatter;
import com.ralvinor.glance.view.OnePercentageBar;
import com.ralvinor.glance.view.SingleScrollRecycleView;
import com.ralvinor.glance.view.SleepTodayGraph;
import com.github.mikephil.charting.data.BarData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnSyncFinishListener so GlanceApp can report finished syncs to it; onSyncStarted does
 * nothing.
 */
public class HistorySleepRevampFragment extends MasterFragment implements
		OnSyncFinishListener {
	/**
	 * Bundle key under which newInstance stores the dataset type's ordinal, read back in
	 * onCreateView.
	 */
	public static final String TYPE = "TYPE";

	// Day only
	private ViewPager pagerForDay;
	/**
	 * Created by initDay on the first day result; its being non-null is what makes later results
	 * add pages instead of building the pager again.
	 */
	private SleepDayViewPagerAdapter mSleepDayViewPagerAdapter;
	/**
	 * One pair per loaded day: the day's start at midnight, that day's sleep record lists, and the
	 * start plus 24 hours. Index 0 is the oldest day, matching pager page 0 and mDayHistoryList
	 * index 0.
	 */
	private ArrayList<Pair<Long, ArrayList<ArrayList<SleepData>>, Long>> dayDatas;
	/**
	 * Receives the first day shown by initDay; the page bookkeeping for later days uses dayDatas.
	 */
	private ArrayList<Pair<Long, ArrayList<ArrayList<SleepData>>, Long>> allSleepDayDataSession = new ArrayList<Pair<Long, ArrayList<ArrayList<SleepData>>, Long>>();
	/**
	 * Chart list behind each pager page, index-aligned with the pages; the pager listener reads
	 * its size and current position to set the arrows.
	 */
	private ArrayList<HistorySleepRevampChartList> mDayHistoryList = new ArrayList<HistorySleepRevampChartList>();

	// Week ,Month only
	private SingleScrollRecycleView recycleSleepWeekMonth;
	private RecycleViewBarChartAdapter mRecycleViewBarChartAdapter;
	/**
	 * Loaded week or month periods in descending start order: index 0 is the newest and the last
	 * entry the oldest, matching the adapter items.
	 */
	private ArrayList<Pair<Long, BarData, Long>> allSleepDataSession = new ArrayList<Pair<Long, BarData, Long>>();
	/**
	 * Start times of the periods in allSleepDataSession, in the same order, so mwtime.get(pos) is
	 * the start of adapter item pos.
	 */
	private ArrayList<Long> mwtime = new ArrayList<Long>();

	// List
	private ImageView arrow_down;
	private ImageView arrow_up;
	/**
	 * Last selected pager page in DAY mode, or last visible chart item after a scroll settles in
	 * WEEK and MONTH; -1 until the user moves. dynamicAddDatas compares it to decide whether a
	 * replaced period needs its summary redrawn.
	 */
	private int lastTimeScrolledPosition = -1;

	// Bottom Layout
	private SleepTodayGraph no_record;
	/**
	 * Last sync info accepted from getLastSyncInfo. It starts as zeros, so the first report whose
	 * first element is positive is acted on.
	 */
	private long[] syncResult = new long[3];

	// Record not found indication
	private CustomFontTextView mNoRecordText;
	/**
	 * Set once any week or month period loads, so a later failed load, such as running past the
	 * oldest record, does not bring up the no-record text.
	 */
	private boolean mIsRecordFound;

	// Async Task
	private AsyncTask initDayTask, initWeekMonthTask, refreshDayTask,
			refreshWeekMonthTask, initBottomTask;
	private TextView sleep_history_awake_duration,
			sleep_history_light_duration, sleep_history_onbed,
			sleep_history_duration, sleep_history_restful_duration_hour,
			sleep_history_restful_duration_min, sleep_history_awake_time,
			sleep_history_light_time, sleep_history_restful_duration_hour_unit,
			sleep_history_restful_duration_unit_min;

	private OnePercentageBar sleep_percentage_bar;
	private TextView sleep_percentage_bar_title;

	/**
	 * Colors for restful, light and awake, in the same order as the labels in sleepStack, both
	 * handed to SimpleBarChartData.cookData.
	 */
	private int[] sleepColors;
	/**
	 * Filled in onCreateView with the restful, light and awake labels.
	 */
	private String[] sleepStack = new String[] { "", "", "" };

	private Context mContext;

	private HistoryFrameRevampFragment.HISTORY_DATASET_TYPE mDataSetType;

	/**
	 * Only the ordinal is stored, so onCreateView must map it back with fromInteger. The argument
	 * bundle is kept by the framework when the fragment is recreated.
	 */
	public static HistorySleepRevampFragment newInstance(
			HistoryFrameRevampFragment.HISTORY_DATASET_TYPE type) {
		Bundle args = new Bundle();
		HistorySleepRevampFragment fragment = new HistorySleepRevampFragment();
		args.putInt(HistorySleepRevampFragment.TYPE, type.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history_revamp_sleep,
				container, false);
		// The host activity; every resource string that the async tasks format later comes from
		// it.
		mContext = getActivity();
		mDataSetType = HistoryFrameRevampFragment.HISTORY_DATASET_TYPE
				.fromInteger(getArguments().getInt(HistorySleepRevampFragment.TYPE));

		pagerForDay = (ViewPager) v.findViewById(R.id.sleep_pager);
		recycleSleepWeekMonth = (SingleScrollRecycleView) v
				.findViewById(R.id.recycle_sleep);

		no_record = (SleepTodayGraph) v.findViewById(R.id.no_record);
		// Stays hidden unless a day load finds nothing and no page exists yet.
		no_record.setVisibility(View.GONE);

		dayDatas = new ArrayList<Pair<Long, ArrayList<ArrayList<SleepData>>, Long>>();

		arrow_up = (ImageView) v.findViewById(R.id.arrow_up);
		arrow_down = (ImageView) v.findViewById(R.id.arrow_down);

		sleep_history_onbed = (TextView) v
				.findViewById(R.id.sleep_history_onbed);
		sleep_history_duration = (TextView) v
				.findViewById(R.id.sleep_history_duration);

		sleep_history_awake_time = (TextView) v
				.findViewById(R.id.sleep_history_awake_time);
		sleep_history_light_time = (TextView) v
				.findViewById(R.id.sleep_history_light_time);
		sleep_history_restful_duration_hour = (TextView) v
				.findViewById(R.id.sleep_history_restful_duration_hour);
		sleep_history_restful_duration_hour_unit = (TextView) v
				.findViewById(R.id.sleep_history_restful_duration_hour_unit);
		sleep_history_restful_duration_min = (TextView) v
				.findViewById(R.id.sleep_history_restful_duration_min);
		sleep_history_restful_duration_unit_min = (TextView) v
				.findViewById(R.id.sleep_history_restful_duration_unit_min);
		sleep_history_awake_duration = (TextView) v
				.findViewById(R.id.sleep_history_awake_duration);
		sleep_history_light_duration = (TextView) v
				.findViewById(R.id.sleep_history_light_duration);
		sleep_percentage_bar_title = (TextView) v
				.findViewById(R.id.sleep_percentage_bar_title);

		mNoRecordText = (CustomFontTextView) v
				.findViewById(R.id.sleepNoRecord);
		// The no-record text stays hidden until a week or month load finds nothing and no period
		// was found before.
		mNoRecordText.setVisibility(View.GONE);
		mIsRecordFound = false;

		sleep_percentage_bar = (OnePercentageBar) v
				.findViewById(R.id.sleep_percentage_bar);

		sleepColors = new int[] {
				getResources().getColor(R.color.barchart_restful),
				getResources().getColor(R.color.barchart_light),
				getResources().getColor(R.color.barchart_awake) };

		sleepStack[0] = mContext.getResources().getString(
				R.string.common_sleep_restful);
		sleepStack[1] = mContext.getResources().getString(
				R.string.common_sleep_light);
		sleepStack[2] = mContext.getResources().getString(
				R.string.common_sleep_awake);

		// Placeholder summary text, shown until AsyncBottom posts real values.
		sleep_history_duration.setText("- "
				+ mContext.getResources().getString(R.string.unit_hr)
				+ " - "
				+ mContext.getResources().getString(R.string.unit_min));
		sleep_history_awake_time
				.setText("-"
						+ mContext.getResources().getString(
								R.string.unit_time_capital_first_letter) + " "
						+ mContext.getResources().getString(
								R.string.common_sleep_awake));
		sleep_history_light_time
				.setText("-"
						+ mContext.getResources().getString(
								R.string.unit_time_capital_first_letter) + " "
						+ mContext.getResources().getString(
								R.string.common_sleep_light));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d("HistorySleepRevampFragment onActivityCreated");
		// While the app uses the light theme, the host is asked to switch to the dark one; the
		// cast requires the fragment to be hosted by MainActivity.
		if (MainActivity.isLightTheme) {
			AppLog.d("switch to dark theme");
			((MainActivity) getActivity()).replaceThemeDissolve();
		}
		// layoutOnly clears the percentage bar without starting a query; the real summary follows
		// once the first period loads.
		initBottom(0l, true);
		// Direction -1 looks back from now for the newest record, which seeds the first page or
		// chart.
		cookDataTask(Calendar.getInstance().getTimeInMillis(), -1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sync results are heard only while the fragment is resumed, because onPause removes the
		// listener.
		GlanceApp.insertOnSyncListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		GlanceApp.removeOnSyncListener(this);
		// Each load still marked RUNNING is cancelled with interruption allowed. The refresh tasks
		// also check isCancelled() themselves and return early.
		if (initDayTask != null
				&& initDayTask.getStatus() == AsyncTask.Status.RUNNING) {
			initDayTask.cancel(true);
		}
		if (initWeekMonthTask != null
				&& initWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING) {
			initWeekMonthTask.cancel(true);
		}

		if (refreshDayTask != null
				&& refreshDayTask.getStatus() == AsyncTask.Status.RUNNING) {
			refreshDayTask.cancel(true);
		}

		if (refreshWeekMonthTask != null
				&& refreshWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING) {
			refreshWeekMonthTask.cancel(true);
		}

		if (initBottomTask != null
				&& initBottomTask.getStatus() == AsyncTask.Status.RUNNING) {
			initBottomTask.cancel(true);
		}
	}

	/**
	 * Starts loading the period next to time. A negative direction finds the newest record by time
	 * and loads its period; any other value finds the earliest, which the sync handling uses to
	 * move forward. Only the same mode's init task is cancelled first, so a newer request replaces
	 * a running one, and the serial executor keeps loads in order.
	 */
	private void cookDataTask(long time, long direction) {
		switch (mDataSetType) {
		case DAY:
			// DAY shows the pager and hides the chart list. WEEK and MONTH do the reverse and also
			// hide the arrows, which only step through a day's chart list.
			recycleSleepWeekMonth.setVisibility(View.GONE);
			pagerForDay.setVisibility(View.VISIBLE);
			if (initDayTask != null
					&& initDayTask.getStatus() == AsyncTask.Status.RUNNING) {
				initDayTask.cancel(true);
			}
			initDayTask = new AsyncCookDayData(getActivity()).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, time, direction);
			break;
		case WEEK:
			recycleSleepWeekMonth.setVisibility(View.VISIBLE);
			pagerForDay.setVisibility(View.GONE);
			arrow_up.setVisibility(View.GONE);
			arrow_down.setVisibility(View.GONE);
			if (initWeekMonthTask != null
					&& initWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING) {
				initWeekMonthTask.cancel(true);
			}
			initWeekMonthTask = new AsyncInitWeekMonth(getActivity())
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time,
							direction);
			break;
		case MONTH:
			recycleSleepWeekMonth.setVisibility(View.VISIBLE);
			pagerForDay.setVisibility(View.GONE);
			arrow_up.setVisibility(View.GONE);
			arrow_down.setVisibility(View.GONE);
			if (initWeekMonthTask != null
					&& initWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING) {
				initWeekMonthTask.cancel(true);
			}
			initWeekMonthTask = new AsyncInitWeekMonth(getActivity())
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time,
							direction);
			break;
		}
	}

	@Override
	public void onSyncFinished(boolean success) {
		// A failed sync changes nothing; a successful one is compared with the stored sync info in
		// syncFinishedRefreshData.
		if (success) {
			syncFinishedRefreshData();
		}
	}

	@Override
	public void onSyncStarted() {

	}

	/**
	 * Builds the pager from the first day result, or shows no_record when datas is null. On
	 * success it creates the adapter, selects the last page, loads the bottom panel and attaches
	 * the page listener that drives backward loading. After this, mSleepDayViewPagerAdapter is
	 * non-null, so callers add further pages instead of calling this again.
	 */
	private void initDay(Pair<Long, ArrayList<ArrayList<SleepData>>, Long> datas) {
		if (datas == null) {
			no_record.setVisibility(View.VISIBLE);
			arrow_down.setVisibility(View.GONE);
			arrow_up.setVisibility(View.GONE);
		} else {
			AppLog.d("refresh: initDay " + datas.toString());
			no_record.setVisibility(View.GONE);
			AppLog.d("HistorySleepRevampChartList go.");
			mSleepDayViewPagerAdapter = new SleepDayViewPagerAdapter();
			pagerForDay.setAdapter(mSleepDayViewPagerAdapter);
			allSleepDayDataSession.add(datas);
			final HistorySleepRevampChartList list = new HistorySleepRevampChartList(
					getActivity(), datas.data, datas.start);
			// mDayHistoryList index 0 mirrors page 0, where addNewDayGraph later inserts each
			// older day.
			mDayHistoryList.add(0, list);
			list.setOnPageSelectedListener(mDayChartPageListener);
			mSleepDayViewPagerAdapter.addView(list.getFrameLayout(), 0);
			mSleepDayViewPagerAdapter.notifyDataSetChanged();
			// The last page holds the newest day loaded.
			pagerForDay.setCurrentItem(mSleepDayViewPagerAdapter.getCount() - 1);
			initBottom(datas.start, false);

			// While fewer than three pages exist, the next older day is requested, counting back
			// from this day's midnight.
			if (mSleepDayViewPagerAdapter.getCount() < 3) {
				cookDataTask(datas.start, -1);
			}

			pagerForDay.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Page 0 is the oldest loaded day, so selecting it asks for the day before. A
					// start of 0 or less leaves nothing earlier to ask from.
					lastTimeScrolledPosition = position;
					if (lastTimeScrolledPosition == 0) {
						if (dayDatas
								.get(lastTimeScrolledPosition).start > 0) {
							cookDataTask(
									dayDatas
											.get(lastTimeScrolledPosition).start,
									-1);
						} else {
							AppLog.d("alr eady end of record ... ");
						}
					}
					// The bottom panel always follows the selected day.
					initBottom(
							dayDatas.get(lastTimeScrolledPosition).start,
							false);
					if (mDayHistoryList != null
							&& mDayHistoryList.size() > position
							&& mDayHistoryList.get(position) != null) {
						// The arrows follow the selected day's inner chart list. With size 3,
						// position 0 shows only down, 1 shows both and 2 shows only up; a list
						// with one entry hides both.
						int size = mDayHistoryList.get(position).getSize();
						int pos = mDayHistoryList.get(position)
								.getCurrentPosition();

						if ((size - 1) > pos) {
							arrow_down.setVisibility(View.VISIBLE);
						} else {
							arrow_down.setVisibility(View.GONE);
						}

						if (1 <= pos) {
							arrow_up.setVisibility(View.VISIBLE);
						} else {
							arrow_up.setVisibility(View.GONE);
						}

						if (size <= 1) {
							arrow_up.setVisibility(View.GONE);
							arrow_down.setVisibility(View.GONE);
						}
					} else {
						// A page without a chart list at its index hides both arrows.
						arrow_up.setVisibility(View.GONE);
						arrow_down.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// A newly built pager starts at the top of its chart list, so down appears only when
			// datas.data holds more than one list, and up stays hidden.
			if (datas.data.size() > 1) {
				arrow_down.setVisibility(View.VISIBLE);
			} else {
				arrow_down.setVisibility(View.GONE);
			}
			arrow_up.setVisibility(View.GONE);
		}

	}

	/** Shows the up and down arrows that the page selected in a day's chart list can use. */
	private final HistorySleepRevampChartList.onPageSelectedListener mDayChartPageListener = new HistorySleepRevampChartList.onPageSelectedListener() {
		@Override
		public void onPageSelected(int position, int total) {
			// With total 4, position 3 hides down and shows up, while position 0 shows down and
			// hides up.
			if ((total - 1) > position) {
				arrow_down.setVisibility(View.VISIBLE);
			} else {
				arrow_down.setVisibility(View.GONE);
			}

			if (1 <= position) {
				arrow_up.setVisibility(View.VISIBLE);
			} else {
				arrow_up.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Prepends a page for an older day. The caller has already put datas at dayDatas index 0, so
	 * dayDatas, mDayHistoryList and the pages stay aligned.
	 */
	private void addNewDayGraph(
			Pair<Long, ArrayList<ArrayList<SleepData>>, Long> datas) {
		arrow_down.setVisibility(View.VISIBLE);
		final HistorySleepRevampChartList list = new HistorySleepRevampChartList(
				getActivity(), datas.data, datas.start);
		mDayHistoryList.add(0, list);
		list.setOnPageSelectedListener(mDayChartPageListener);
		mSleepDayViewPagerAdapter.addView(list.getFrameLayout(), 0);
		mSleepDayViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Places a day found by a forward load by its start time, keeping dayDatas in ascending order.
	 * Example: with held starts [d1, d3], d2 gets index 1 and is inserted, while d3 gets index 1
	 * and replaces that page. If no pager exists yet, the day becomes the first page through
	 * initDay.
	 */
	private void addForwardDayGraph(
			Pair<Long, ArrayList<ArrayList<SleepData>>, Long> datas) {
		if (mSleepDayViewPagerAdapter == null) {
			dayDatas.add(datas);
			initDay(datas);
			return;
		}
		int index = 0;
		// Linear scan for the first held day that is not earlier than the new one.
		while (index < dayDatas.size() && dayDatas.get(index).start < datas.start) {
			index++;
		}
		boolean replace = index < dayDatas.size()
				&& dayDatas.get(index).start.equals(datas.start);
		final HistorySleepRevampChartList list = new HistorySleepRevampChartList(
				getActivity(), datas.data, datas.start);
		list.setOnPageSelectedListener(mDayChartPageListener);
		// Read before the adapter changes, for the replace case below.
		int current = pagerForDay.getCurrentItem();
		if (replace) {
			// A replace swaps the entry in both lists in place and removes the old view first, so
			// the new view takes that index.
			dayDatas.set(index, datas);
			mDayHistoryList.set(index, list);
			mSleepDayViewPagerAdapter.removeView(pagerForDay, index);
		} else {
			dayDatas.add(index, datas);
			mDayHistoryList.add(index, list);
		}
		mSleepDayViewPagerAdapter.addView(list.getFrameLayout(), index);
		mSleepDayViewPagerAdapter.notifyDataSetChanged();
		// removeView re-sets the adapter, which moves the pager to page 0; go back to the page shown.
		if (replace) {
			pagerForDay.setCurrentItem(current, false);
		}
	}

	private void dynamicAddDayDatas(
			Pair<Long, ArrayList<ArrayList<SleepData>>, Long> newPair) {
		AppLog.d("refresh: dynamicAddDayDatas " + newPair.toString());
		if (newPair.start > allSleepDayDataSession.get(0).start) {
			AppLog.d("refresh: add at pos 0");
			allSleepDayDataSession.add(0, newPair);

			HistorySleepRevampChartList list = new HistorySleepRevampChartList(
					getActivity(), newPair.data, newPair.start);
			mDayHistoryList.add(0, list);
			mSleepDayViewPagerAdapter.addView(list.getFrameLayout(), 0);
		} else if (newPair.start >= allSleepDayDataSession.get(
				allSleepDayDataSession.size() - 1).start) {
			for (int i = allSleepDayDataSession.size() - 1; i >= 0; i--) {
				Pair<Long, ArrayList<ArrayList<SleepData>>, Long> targetPair = allSleepDayDataSession
						.get(i);

				if (newPair.start <= targetPair.start) {
					AppLog.d("refresh: newPair>=targetPair.start "
							+ String.valueOf(newPair.start) + ","
							+ String.valueOf(targetPair.start));
					if (newPair.start.equals(targetPair.start)) {
						AppLog.d("refresh: replace at pos i " + i);
						allSleepDayDataSession.set(i, newPair);
						HistorySleepRevampChartList list = new HistorySleepRevampChartList(
								getActivity(), newPair.data, newPair.start);
						mSleepDayViewPagerAdapter.removeView(pagerForDay, i);
						mSleepDayViewPagerAdapter
								.addView(list.getFrameLayout(), i);
						return;
					} else {
						AppLog.d("refresh: add at pos i " + i);
						allSleepDayDataSession.add(0, newPair);
						HistorySleepRevampChartList list = new HistorySleepRevampChartList(
								getActivity(), newPair.data, newPair.start);
						mDayHistoryList.add(i, list);
						mSleepDayViewPagerAdapter
								.addView(list.getFrameLayout(), i);
						return;
					}
				}
			}
		} else {
			AppLog.d("refresh: add at pos size()");
			allSleepDayDataSession.add(allSleepDayDataSession.size(), newPair);
			HistorySleepRevampChartList list = new HistorySleepRevampChartList(
					getActivity(), newPair.data, newPair.start);
			mDayHistoryList.add(list);
			mSleepDayViewPagerAdapter.addView(list.getFrameLayout());

		}
	}

	/**
	 * Builds the chart list around its first week or month period. A null pair or null BarData
	 * returns at once, so the failure paths that pass nulls leave the list as it is. Otherwise it
	 * records the period in allSleepDataSession and mwtime, creates the adapter and scroll
	 * listener, loads the bottom panel and asks for the period before.
	 */
	private void firstTimeInitRecycleView(String title,
			Pair<Long, BarData, Long> mData) {
		if (mData == null || mData.data == null) {
			return;
		}
		no_record.setVisibility(View.GONE);
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<BarData> barDatas = new ArrayList<BarData>();
		titles.add(title);
		barDatas.add(mData.data);
		allSleepDataSession.add(mData);
		mwtime.add(mData.start);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity(), LinearLayoutManager.HORIZONTAL, false);
		// With reverse layout, item 0 (the newest period) sits at the right end, and older periods
		// appended later appear to its left.
		layoutManager.setReverseLayout(true);
		recycleSleepWeekMonth.setLayoutManager(layoutManager);
		mRecycleViewBarChartAdapter = new RecycleViewBarChartAdapter(
				getActivity(), titles, barDatas, false, 10);
		recycleSleepWeekMonth.setAdapter(mRecycleViewBarChartAdapter);

		recycleSleepWeekMonth.setSingleScroll(true);
		recycleSleepWeekMonth.addOnScrollListener(new RecyclerView.OnScrollListener() {
			boolean leftToRight = true;
			int lastdx = 0;

			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Work happens only once a drag or fling settles, so a scroll across several items
				// triggers at most one load and one summary refresh.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int pos = ((LinearLayoutManager) recyclerView
							.getLayoutManager())
							.findLastVisibleItemPosition();
					lastTimeScrolledPosition = pos;
					// The last item is the oldest period held. Reaching it asks for the period
					// before its start, unless that start is 1 or less.
					if (lastTimeScrolledPosition == mRecycleViewBarChartAdapter
							.getItemCount() - 1) {
						if (mwtime.get(mwtime.size() - 1) > 1) {
							cookDataTask(mwtime.get(mwtime.size() - 1), -1);
						} else {
							AppLog.d("already end of record ... ");
						}
					}

					// Shows the summary for the period whose item is last visible.
					if (mwtime.size() > pos) {
						initBottom(mwtime.get(pos), false);
					}

					// Snaps to a whole item in the direction of the last scroll: after a positive
					// dx it goes to the first visible item, after a negative dx to the last
					// visible item.
					if (leftToRight) {
						recyclerView
								.smoothScrollToPosition(((LinearLayoutManager) recyclerView
										.getLayoutManager())
										.findFirstVisibleItemPosition());
					} else {
						recyclerView
								.smoothScrollToPosition(((LinearLayoutManager) recyclerView
										.getLayoutManager())
										.findLastVisibleItemPosition());
					}
				}
			}

			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// A zero dx leaves the last direction unchanged.
				if (dx > 0) {
					leftToRight = true;
				} else if (dx < 0) {
					leftToRight = false;
				}
				lastdx = dx;
			}
		});

		// mwtime's only entry is the start appended above, so the bottom panel shows that period.
		initBottom(mwtime.get(mwtime.size() - 1), false);
		// While fewer than three items exist, the period before is requested at once.
		if (mRecycleViewBarChartAdapter.getItemCount() < 3) {
			cookDataTask(mwtime.get(mwtime.size() - 1), -1);
		}
	}

	/**
	 * Inserts a week or month period into allSleepDataSession, mwtime and the adapter at the same
	 * index, keeping starts in descending order, or replaces the period with an equal start.
	 * Example with starts [30, 20, 10]: 40 goes to index 0; 15 scans from the end, stops at 20
	 * (index 1) and is inserted at 2; 20 replaces index 1; 5 is appended.
	 */
	private void dynamicAddDatas(String title, Pair<Long, BarData, Long> newPair) {
		AppLog.d("refresh: dynamicAddDatas " + newPair.toString());

		// The callers reach this only once the adapter holds items, which were added together with
		// allSleepDataSession entries, so get(0) has an element.
		if (newPair.start > allSleepDataSession.get(0).start) {
			AppLog.d("refresh: add at pos 0");
			allSleepDataSession.add(0, newPair);
			mwtime.add(0, newPair.start);
			mRecycleViewBarChartAdapter.addItem(0, title, newPair.data);
		} else if (newPair.start >= allSleepDataSession.get(
				allSleepDataSession.size() - 1).start) {
			for (int i = allSleepDataSession.size() - 1; i >= 0; i--) {
				Pair<Long, BarData, Long> targetPair = allSleepDataSession
						.get(i);

				if (newPair.start <= targetPair.start) {
					AppLog.d("refresh: newPair>=targetPair.start "
							+ String.valueOf(newPair.start) + ","
							+ String.valueOf(targetPair.start));

					// A replace leaves mwtime unchanged because the start is the same. The summary
					// is redrawn only if the replaced item is the one last scrolled to.
					if (newPair.start.equals(targetPair.start)) {
						AppLog.d("refresh: replace at pos i " + i);
						allSleepDataSession.set(i, newPair);
						mRecycleViewBarChartAdapter.replaceItem(i, title,
								newPair.data);
						AppLog.d("refresh: " + lastTimeScrolledPosition + "=="
								+ i + "?");
						if (lastTimeScrolledPosition == i) {
							initBottom(newPair.start, false);
						}
					} else {
						AppLog.d("refresh: add at pos i " + (i + 1));
						allSleepDataSession.add(i + 1, newPair);
						mwtime.add(i + 1, newPair.start);
						mRecycleViewBarChartAdapter.addItem(i + 1, title,
								newPair.data);
					}
					return;
				}
			}

		} else {
			AppLog.d("refresh: add at pos size()");
			allSleepDataSession.add(allSleepDataSession.size(), newPair);
			mwtime.add(mwtime.size(), newPair.start);

			mRecycleViewBarChartAdapter.addItem(
					mRecycleViewBarChartAdapter.getItemCount(), title,
					newPair.data);

		}
	}

	/**
	 * With layoutOnly, the percentage bar is cleared to zeros and time is ignored. Otherwise any
	 * running summary task is cancelled and a new one loads the summary for time, so only the
	 * latest selection updates the panel.
	 */
	private void initBottom(long time, boolean layoutOnly) {
		if (!layoutOnly) {
			if (initBottomTask != null
					&& initBottomTask.getStatus() == AsyncTask.Status.RUNNING) {
				initBottomTask.cancel(true);
			}
			initBottomTask = new AsyncBottom(getActivity()).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, time);
		} else {
			sleep_percentage_bar.init(false, 0.0f, 0.0f, 0.0f,
					new ShowNothingValueFormatter());
		}

	}

	/**
	 * Acts only when the first element of getLastSyncInfo has grown since the last accepted
	 * report; the second and third elements are then used as the start and end of the synced
	 * range. Only allSleepDataSession is consulted, and only the week and month loads fill it. In
	 * DAY mode it therefore stays empty, and the forward load from result[1] always runs.
	 */
	private void syncFinishedRefreshData() {
		AppLog.d("refresh: syncFinishedRefreshData");
		ConSleepLogDataManager manager = new ConSleepLogDataManager(
				getActivity());
		long[] result = manager.getLastSyncInfo();
		if (result[0] > syncResult[0]) {
			syncResult = result;
			if (allSleepDataSession != null && allSleepDataSession.size() > 0) {
				// When both synced times lie after the newest period's end, only newer periods
				// were touched, so the load goes forward from that end.
				if (syncResult[1] > allSleepDataSession.get(0).end
						&& syncResult[2] > allSleepDataSession.get(0).end) {
					cookDataTask(allSleepDataSession.get(0).end, 1);
				} else {
					// Walks periods from oldest to newest. A range inside one period reloads just
					// that period and stops; otherwise each period whose start or end falls in the
					// range is reloaded at that boundary. Example: for period 100–200, range
					// 150–180 reloads at 150 and range 50–150 reloads at 100.
					for (int i = allSleepDataSession.size() - 1; i >= 0; i--) {
						Pair<Long, BarData, Long> targetPair = allSleepDataSession
								.get(i);
						if (isBetween(targetPair.start, targetPair.end,
								result[1])
								&& isBetween(targetPair.start, targetPair.end,
										result[2])) {
							AppLog.d("refresh: single data");
							AppLog.d("refresh: DataTask "
									+ TimeHelper.convertDebugString(result[1]));
							refreshDataTask(result[1]);
							return;
						} else {
							if (isBetween(result[1], result[2],
									targetPair.start)) {
								AppLog.d("refresh: multi data start");
								refreshDataTask(targetPair.start);
							} else if (isBetween(result[1], result[2],
									targetPair.end)) {
								AppLog.d("refresh: multi data end");
								refreshDataTask(targetPair.end);
							}
						}
					}
					// The range may also reach past the newest period, so a forward load fetches
					// what lies beyond it.
					if (syncResult[2] > allSleepDataSession.get(0).end) {
						cookDataTask(allSleepDataSession.get(0).end, 1);
					}
				}
			} else {
				// Nothing is loaded yet, so the load goes forward from the synced range's start.
				cookDataTask(result[1], 1);
			}
		} else {
			AppLog.d("refresh: nothing changed in sport sync.");
		}
	}

	/**
	 * Reloads by time through the mode's refresh task; in DAY mode a running day refresh is
	 * cancelled first.
	 */
	private void refreshDataTask(long time) {
		switch (mDataSetType) {
		case DAY:
			if (refreshDayTask != null
					&& refreshDayTask.getStatus() == AsyncTask.Status.RUNNING) {
				refreshDayTask.cancel(true);
			}
			refreshDayTask = new AsyncRefreshDay(getActivity())
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time);
			break;
		case WEEK:
		case MONTH:
			// Each call refreshes its own period, so earlier calls stay queued on the serial
			// executor and run in turn.
			refreshWeekMonthTask = new AsyncRefreshWeekMonth(getActivity())
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time);
			break;
		}
	}

	/**
	 * Inclusive on both ends: isBetween(10, 20, 10) and isBetween(10, 20, 20) are true, while
	 * isBetween(10, 20, 21) is false.
	 */
	public boolean isBetween(long start_time, long end_time, long current_time) {
		if (current_time <= end_time && current_time >= start_time) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads one day next to a time in the chosen direction and hands it to the pager on the UI
	 * thread. An AsyncTask instance executes once, so at most one of forwardResult and backResult
	 * is set.
	 */
	private class AsyncCookDayData extends
			CustomAsyncTask<Long, Void, Boolean> {
		private Calendar startTime = Calendar.getInstance();
		private Pair<Long, ArrayList<ArrayList<SleepData>>, Long> forwardResult, backResult;

		public AsyncCookDayData(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean work(Long... time) {
			long lastTime = time[0];
			long direction = time[1];
			ConSleepLogDataManager manager = new ConSleepLogDataManager(
					getActivity());

			long lastestRecord;
			AppLog.d("direction=" + direction);
			AppLog.d("lastTime=" + TimeHelper.convertDebugString(lastTime));
			// A negative direction looks up the newest record end by lastTime; any other value
			// looks up the earliest.
			if (direction < 0) {
				lastestRecord = manager.getLatestRecordEndTimeByTime(lastTime);
			} else {
				lastestRecord = manager
						.getEarliestRecordEndTimeByTime(lastTime);
			}
			AppLog.d("lastestRecord="
					+ TimeHelper.convertDebugString(lastestRecord));
			// A value of 0 or less means no record in that direction; post() then shows no_record
			// only if no page exists yet.
			if (lastestRecord <= 0L) {
				AppLog.d("Gosh. You have no data.");
				return false;
			}

			// The record's end time is cut to local midnight, so the day is the calendar day on
			// which the record ended, and its end is 86400000 ms (24 hours) later.
			startTime.setTimeInMillis(lastestRecord);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);

			ArrayList<ArrayList<SleepData>> temp = manager.getSleepRecords(
					ConSleepLogDataManager.DATA_TYPE.DAY, AppPref.getLastMac(), startTime, true);
			Pair<Long, ArrayList<ArrayList<SleepData>>, Long> result = new Pair<Long, ArrayList<ArrayList<SleepData>>, Long>(
					startTime.getTimeInMillis(), temp,
					startTime.getTimeInMillis() + 86400000L);
			// post() puts a backward day at the front of dayDatas, so index 0 is the oldest day
			// held, and places a forward day by its start. Nothing is added here on this thread.
			if (direction < 0) {
				backResult = result;
			} else {
				forwardResult = result;
			}

			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			if (isSuccess) {
				// A forward result is placed by its start, while a backward result is the oldest
				// so far and goes to index 0.
				if (forwardResult != null) {
					addForwardDayGraph(forwardResult);
					return;
				}
				dayDatas.add(0, backResult);
				if (mSleepDayViewPagerAdapter == null) {
					initDay(dayDatas.get(0));
				} else {
					addNewDayGraph(dayDatas.get(0));
				}
			} else {
				// A failure after pages exist means nothing more was found in that direction, and
				// the screen is left unchanged.
				if (mSleepDayViewPagerAdapter == null) {
					initDay(null);
				}
			}

		}
	}

	/**
	 * Loads the week or month around a record found from a time and direction, then turns its bar
	 * data into one chart item on the UI thread.
	 */
	private class AsyncInitWeekMonth extends
			CustomAsyncTask<Long, Void, Boolean> {

		private Calendar startTime = Calendar.getInstance();
		private Calendar endTime = Calendar.getInstance();
		private ArrayList<SimpleBarChartData> barCharts;

		public AsyncInitWeekMonth(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean work(Long... time) {
			long lastTime = time[0];
			long direction = time[1];
			long lastestRecord;
			AppLog.d("direction=" + direction);
			ConSleepLogDataManager manager = new ConSleepLogDataManager(
					getActivity());
			if (direction < 0) {
				lastestRecord = manager.getLatestRecordEndTimeByTime(lastTime);
			} else {
				lastestRecord = manager
						.getEarliestRecordEndTimeByTime(lastTime);
			}

			if (lastestRecord <= 0L) {
				AppLog.d("Gosh. You have no data.");
				return false;
			}
			// Both calendars start on the record's day: the start at midnight and the end at hour
			// 24, which the lenient Calendar rolls to the next midnight.
			startTime.setTimeInMillis(lastestRecord);
			endTime.setTimeInMillis(lastestRecord);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			endTime.set(Calendar.HOUR_OF_DAY, 24);
			endTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.SECOND, 0);
			endTime.set(Calendar.MILLISECOND, 0);

			switch (mDataSetType) {
			// A week takes TimeHelper's bounds for the record's week in place of the day bounds
			// above.
			case WEEK:
				startTime.setTimeInMillis(TimeHelper
						.getStartOfWeek(lastestRecord));
				endTime.setTimeInMillis(TimeHelper
						.getEndOfWeekWithoutMinusOneMin(lastestRecord));
				barCharts = manager.getSimpleBarChartData(
						ConSleepLogDataManager.DATA_TYPE.WEEK,
						AppPref.getLastMac(), startTime, endTime, true);
				break;
			case MONTH:
				// A month starts on day 1. The end takes the month's last day and, with hour 24
				// still set, lands on the midnight after it.
				startTime.set(Calendar.DATE, startTime.getActualMinimum(Calendar.DATE));
				endTime.set(Calendar.DATE, startTime.getActualMaximum(Calendar.DATE));
				barCharts = manager.getSimpleBarChartData(
						ConSleepLogDataManager.DATA_TYPE.MONTH,
						AppPref.getLastMac(), startTime, endTime, true);
				break;
			}
			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			if (isSuccess) {
				mNoRecordText.setVisibility(View.GONE);
				mIsRecordFound = true;
				String title = "";
				switch (mDataSetType) {
				case WEEK:
					title = TimeHelper.convertWeekFormat(
							startTime.getTimeInMillis(), mContext);
					break;
				case MONTH:
					title = TimeHelper.convertMonthFormat(
							startTime.getTimeInMillis(), mContext);
					break;
				}

				// Month charts use simplified labels.
				boolean needSimplifiedLabel = false;
				if (mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.MONTH) {
					needSimplifiedLabel = true;
				}
				// Builds stacked BarData from the bars using the restful, light and awake labels
				// and colors.
				BarData barData = SimpleBarChartData.cookData(barCharts,
						sleepStack, sleepColors,
						getResources().getColor(R.color.white),
						needSimplifiedLabel);

				// The first loaded period builds the list; later periods are merged by start time.
				if (mRecycleViewBarChartAdapter == null
						|| mRecycleViewBarChartAdapter.getItemCount() <= 0) {
					firstTimeInitRecycleView(title, new Pair<Long, BarData, Long>(
							startTime.getTimeInMillis(), barData,
							endTime.getTimeInMillis()));
				} else {
					dynamicAddDatas(title, new Pair<Long, BarData, Long>(
							startTime.getTimeInMillis(), barData,
							endTime.getTimeInMillis()));
				}
			} else {
				// firstTimeInitRecycleView returns at once for null, so on failure only the
				// no-record text can change.
				if (mRecycleViewBarChartAdapter == null
						|| mRecycleViewBarChartAdapter.getItemCount() <= 0) {
					firstTimeInitRecycleView(null, null);
				}

				// No Record Found.
				if (!mIsRecordFound) {
					mNoRecordText.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Reloads the week or month found by looking backward from the given time and merges it
	 * through dynamicAddDatas, which replaces a held period with the same start. Cancellation and
	 * attachment are checked before each query and UI step, because getResources() throws once the
	 * fragment is detached.
	 */
	private class AsyncRefreshWeekMonth extends
			CustomAsyncTask<Long, Void, Boolean> {

		private Calendar startTime = Calendar.getInstance();
		private Calendar endTime = Calendar.getInstance();
		private ArrayList<SimpleBarChartData> barCharts;

		public AsyncRefreshWeekMonth(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean work(Long... time) {
			if (isCancelled() || !isAdded()) {
				return false;
			}
			long lastTime = time[0];
			ConSleepLogDataManager manager = new ConSleepLogDataManager(
					getActivity());
			long lastestRecord = manager.getLatestRecordEndTimeByTime(lastTime);

			if (lastestRecord <= 0L) {
				AppLog.d("Gosh. You have no data.");
				return false;
			}
			startTime.setTimeInMillis(lastestRecord);
			endTime.setTimeInMillis(lastestRecord);

			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			endTime.set(Calendar.HOUR_OF_DAY, 24);
			endTime.set(Calendar.MINUTE, 0);
			endTime.set(Calendar.SECOND, 0);
			endTime.set(Calendar.MILLISECOND, 0);

			switch (mDataSetType) {
			case WEEK:
				startTime.setTimeInMillis(TimeHelper
						.getStartOfWeek(lastestRecord));
				endTime.setTimeInMillis(TimeHelper
						.getEndOfWeekWithoutMinusOneMin(lastestRecord));
				if (!isCancelled() && isAdded()) {
					barCharts = manager.getSimpleBarChartData(
							ConSleepLogDataManager.DATA_TYPE.WEEK,
							AppPref.getLastMac(), startTime, endTime, true);
				} else {
					return false;
				}
				break;
			case MONTH:
				startTime.set(Calendar.DATE, startTime.getActualMinimum(Calendar.DATE));
				endTime.set(Calendar.DATE, startTime.getActualMaximum(Calendar.DATE));
				if (!isCancelled() && isAdded()) {
					barCharts = manager.getSimpleBarChartData(
							ConSleepLogDataManager.DATA_TYPE.MONTH,
							AppPref.getLastMac(), startTime, endTime, true);
				} else {
					return false;
				}
				break;
			}

			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			if (isCancelled() || !isAdded())
				return;
			if (isSuccess) {
				String title = "";
				switch (mDataSetType) {
				case WEEK:
					title = TimeHelper.convertWeekFormat(
							startTime.getTimeInMillis(), mContext);
					break;
				case MONTH:
					title = TimeHelper.convertMonthFormat(
							startTime.getTimeInMillis(), mContext);
					break;
				}

				boolean needSimplifiedLabel = false;
				if (mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.MONTH) {
					needSimplifiedLabel = true;
				}

				if (isCancelled() || !isAdded())
					return;

				BarData barData = SimpleBarChartData.cookData(barCharts,
						sleepStack, sleepColors,
						getResources().getColor(R.color.white),
						needSimplifiedLabel);

				if (isCancelled() || !isAdded())
					return;

				if (mRecycleViewBarChartAdapter == null
						|| mRecycleViewBarChartAdapter.getItemCount() <= 0) {
					firstTimeInitRecycleView(title, new Pair<Long, BarData, Long>(
							startTime.getTimeInMillis(), barData,
							endTime.getTimeInMillis()));
				} else {
					dynamicAddDatas(title, new Pair<Long, BarData, Long>(
							startTime.getTimeInMillis(), barData,
							endTime.getTimeInMillis()));
				}
			} else {
				if (!isCancelled() && isAdded() && (mRecycleViewBarChartAdapter == null
						|| mRecycleViewBarChartAdapter.getItemCount() <= 0)) {
					firstTimeInitRecycleView(null, null);
				}
			}

		}
	}

	/**
	 * Reloads one day from a time, puts it at dayDatas index 0 and shows it through initDay or
	 * addNewDayGraph, with the same cancellation and isAdded checks as the week and month refresh.
	 */
	private class AsyncRefreshDay extends CustomAsyncTask<Long, Void, Boolean> {
		private Calendar startTime = Calendar.getInstance();

		public AsyncRefreshDay(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean work(Long... time) {
			if (isCancelled() || !isAdded()) {
				return false;
			}
			long lastTime = time[0];
			long direction = time[1];
			ConSleepLogDataManager manager = new ConSleepLogDataManager(
					getActivity());

			long lastestRecord;
			AppLog.d("direction=" + direction);
			if (isCancelled() || !isAdded()) {
				return false;
			}
			if (direction < 0) {
				lastestRecord = manager.getLatestRecordEndTimeByTime(lastTime);
			} else {
				lastestRecord = manager
						.getEarliestRecordEndTimeByTime(lastTime);
			}
			if (lastestRecord <= 0L) {
				AppLog.d("Gosh. You have no data.");
				return false;
			}
			// As in the initial load, the day starts at local midnight of the record's end and
			// ends 24 hours later.
			startTime.setTimeInMillis(lastestRecord);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			if (isCancelled() || !isAdded()) {
				return false;
			}
			ArrayList<ArrayList<SleepData>> temp = manager.getSleepRecords(
					ConSleepLogDataManager.DATA_TYPE.DAY, AppPref.getLastMac(), startTime, true);
			Pair<Long, ArrayList<ArrayList<SleepData>>, Long> result = new Pair<Long, ArrayList<ArrayList<SleepData>>, Long>(
					startTime.getTimeInMillis(), temp,
					startTime.getTimeInMillis() + 86400000L);
			dayDatas.add(0, result);

			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			if (isCancelled() || !isAdded()) {
				return;
			}
			if (isSuccess) {
				if (mSleepDayViewPagerAdapter == null) {
					if (isCancelled() || !isAdded()) {
						return;
					}
					initDay(dayDatas.get(0));
				} else {
					if (isCancelled() || !isAdded()) {
						return;
					}
					addNewDayGraph(dayDatas.get(0));
				}
			} else {
				if (mSleepDayViewPagerAdapter == null && !isCancelled() && isAdded()) {
					initDay(null);
				}
			}

		}
	}

	/**
	 * Loads the summary for the selected period and fills the bottom panel: on-bed time,
	 * durations, counts of awake and light phases, and the percentage bar.
	 */
	private class AsyncBottom extends CustomAsyncTask<Long, Void, Boolean> {
		/**
		 * Per-stage minutes; post() reads indices 0–2 for a day and 3–5 for a week or month, from
		 * the array that getSplitedTotalSleepTimeinMins returns.
		 */
		int[] sleepTimeArray = new int[] { 1, 1, 1 };
		int avgSleepDuration = 0;
		float goal = 0;
		int[] light, awake;
		long latestOnBedTime = 0l;

		public AsyncBottom(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean work(Long... time) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time[0]);
			ConSleepLogDataManager manager = new ConSleepLogDataManager(
					getActivity());
			// goalSleep stays 0 when the profile database is unavailable.
			int goalSleep = 0;
			try {
				goalSleep = ProfileManager.getProfile().getGoalSleep();
			} catch (DBNotAvailableException e) {
				e.printStackTrace();
			}
			// Each mode runs the same queries with its own DATA_TYPE for the calendar built from
			// time; only week and month also fetch an average duration.
			switch (mDataSetType) {
			case DAY:
				latestOnBedTime = manager.getLatestOnBedTime(ConSleepLogDataManager.DATA_TYPE.DAY,
						AppPref.getLastMac(), cal);
				sleepTimeArray = manager.getSplitedTotalSleepTimeinMins(
						ConSleepLogDataManager.DATA_TYPE.DAY, AppPref.getLastMac(), cal);
				awake = manager.getTotalNoOfAwake(ConSleepLogDataManager.DATA_TYPE.DAY,
						AppPref.getLastMac(), cal);
				light = manager.getTotalNoOfLight(ConSleepLogDataManager.DATA_TYPE.DAY,
						AppPref.getLastMac(), cal);
				goal = goalSleep;
				break;
			case WEEK:
				latestOnBedTime = manager.getLatestOnBedTime(ConSleepLogDataManager.DATA_TYPE.WEEK,
						AppPref.getLastMac(), cal);

				avgSleepDuration = manager.getAverageSleepTimeinMins(
						ConSleepLogDataManager.DATA_TYPE.WEEK, AppPref.getLastMac(), cal);
				sleepTimeArray = manager.getSplitedTotalSleepTimeinMins(
						ConSleepLogDataManager.DATA_TYPE.WEEK, AppPref.getLastMac(), cal);
				awake = manager.getTotalNoOfAwake(ConSleepLogDataManager.DATA_TYPE.WEEK,
						AppPref.getLastMac(), cal);
				light = manager.getTotalNoOfLight(ConSleepLogDataManager.DATA_TYPE.WEEK,
						AppPref.getLastMac(), cal);
				goal = goalSleep * 7;
				break;
			case MONTH:
				latestOnBedTime = manager.getLatestOnBedTime(ConSleepLogDataManager.DATA_TYPE.MONTH,
						AppPref.getLastMac(), cal);
				avgSleepDuration = manager.getAverageSleepTimeinMins(
						ConSleepLogDataManager.DATA_TYPE.MONTH, AppPref.getLastMac(), cal);
				sleepTimeArray = manager.getSplitedTotalSleepTimeinMins(
						ConSleepLogDataManager.DATA_TYPE.MONTH, AppPref.getLastMac(), cal);
				awake = manager.getTotalNoOfAwake(ConSleepLogDataManager.DATA_TYPE.MONTH,
						AppPref.getLastMac(), cal);
				light = manager.getTotalNoOfLight(ConSleepLogDataManager.DATA_TYPE.MONTH,
						AppPref.getLastMac(), cal);
				goal = cal.getActualMaximum(Calendar.DATE) * goalSleep;
				break;
			}
			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			// An on-bed time of 0 or less leaves the field blank.
			if (latestOnBedTime > 0) {
				sleep_history_onbed.setText(TimeHelper
						.get24HHmm(latestOnBedTime));
			} else {
				sleep_history_onbed.setText("");
			}
			float total;
			int totalRest, totalLight, totalAwake, totalHrs, totalMinutes;
			// A day shows the sum of its three stages as its duration; a week or month shows
			// avgSleepDuration instead, and awake and light counts come from index 1 rather than
			// 0.
			if (mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY) {
				total = sleepTimeArray[0] + sleepTimeArray[1] + sleepTimeArray[2];
				totalRest = sleepTimeArray[0];
				totalLight = sleepTimeArray[1];
				totalAwake = sleepTimeArray[2];
				// Restful minutes are converted to milliseconds for TimeHelper; for example, 95
				// minutes becomes 5,700,000 ms.
				totalHrs = TimeHelper.getHoursFromMillsec(sleepTimeArray[0] * 60 * 1000);
				totalMinutes = TimeHelper.getMinutesFromMillsec(sleepTimeArray[0] * 60 * 1000);
				sleep_history_duration
						.setText(TimeHelper.getMinutesToHM((int) total, mContext));
				// The plural unit string is used only for counts above 1, so 0 and 1 both take
				// unit_time_capital_first_letter.
				sleep_history_awake_time
						.setText(awake[0]
								+ " "
								+ (awake[0] > 1 ? mContext.getResources()
										.getString(
												R.string.unit_times_capital_first_letter)
										: mContext
												.getResources()
												.getString(
														R.string.unit_time_capital_first_letter))
								+ " "
								+ mContext.getResources().getString(
										R.string.common_sleep_awake));
				sleep_history_light_time
						.setText(light[0]
								+ " "
								+ (light[0] > 1 ? mContext.getResources()
										.getString(
												R.string.unit_times_capital_first_letter)
										: mContext
												.getResources()
												.getString(
														R.string.unit_time_capital_first_letter))
								+ " "
								+ mContext.getResources().getString(
										R.string.common_sleep_light));

				sleep_percentage_bar_title.setText(mContext.getResources()
						.getString(R.string.history_sleep_total_sleep_time));
			} else {

				total = sleepTimeArray[3] + sleepTimeArray[4] + sleepTimeArray[5];
				totalRest = sleepTimeArray[3];
				totalLight = sleepTimeArray[4];
				totalAwake = sleepTimeArray[5];
				totalHrs = TimeHelper.getHoursFromMillsec(totalRest * 60 * 1000);
				totalMinutes = TimeHelper.getMinutesFromMillsec(totalRest * 60 * 1000);

				sleep_history_duration.setText(TimeHelper.getMinutesToHM(
						avgSleepDuration, mContext));
				sleep_history_awake_time
						.setText(awake[1]
								+ " "
								+ (awake[1] > 1 ? mContext.getResources()
										.getString(
												R.string.unit_times_capital_first_letter)
										: mContext
												.getResources()
												.getString(
														R.string.unit_time_capital_first_letter))
								+ " "
								+ mContext.getResources().getString(
										R.string.common_sleep_awake));
				sleep_history_light_time
						.setText(light[1]
								+ " "
								+ (light[1] > 1 ? mContext.getResources()
										.getString(
												R.string.unit_times_capital_first_letter)
										: mContext
												.getResources()
												.getString(
														R.string.unit_time_capital_first_letter))
								+ " "
								+ mContext.getResources().getString(
										R.string.common_sleep_light));

				sleep_percentage_bar_title.setText(mContext.getResources()
						.getString(R.string.history_sleep_average_sleep_time));
			}

			// The hour number and its unit are hidden when restful time is under an hour, leaving
			// only the minutes.
			if (totalHrs > 0) {
				sleep_history_restful_duration_hour.setVisibility(View.VISIBLE);
				sleep_history_restful_duration_hour_unit.setText(" "
						+ mContext.getResources().getString(R.string.unit_hr)
						+ " ");
				sleep_history_restful_duration_hour_unit
						.setVisibility(View.VISIBLE);
				sleep_history_restful_duration_hour.setText(totalHrs + "");
				sleep_history_restful_duration_unit_min.setText(" "
						+ mContext.getResources().getString(R.string.unit_min)
						+ " "
						+ mContext.getResources().getString(
								R.string.common_sleep_restful));
			} else {
				sleep_history_restful_duration_hour.setVisibility(View.GONE);
				sleep_history_restful_duration_hour_unit
						.setVisibility(View.GONE);
				sleep_history_restful_duration_unit_min.setText(" "
						+ mContext.getResources().getString(R.string.unit_min)
						+ " "
						+ mContext.getResources().getString(
								R.string.common_sleep_restful));
			}

			sleep_history_restful_duration_min.setText(totalMinutes + "");

			sleep_history_light_duration
					.setText(TimeHelper.getMinutesToHM(totalLight, mContext)
							+ " "
							+ mContext.getResources().getString(
									R.string.common_sleep_light));
			sleep_history_awake_duration
					.setText(TimeHelper.getMinutesToHM(totalAwake, mContext)
							+ " "
							+ mContext.getResources().getString(
									R.string.common_sleep_awake));
			// Bar segments are given in awake, light, restful order, from the same minute values
			// as the texts above.
			sleep_percentage_bar.init(false, totalAwake, totalLight, totalRest,
					new ShowNothingValueFormatter());
		}
	}
}
