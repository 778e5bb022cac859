/*
 * Shows pro run history as a horizontal bar chart with one page per week or month, and below it a
 * list of the runs in the page the user settled on. onActivityCreated starts AsyncInitWeekMonth,
 * whose post step builds the chart through initBarChart the first time and adds or replaces pages
 * through dynamicAddDatas afterwards. allProRunDataSession and the chart adapter are kept in step,
 * one period per adapter position, newest at position 0. Scrolling to the oldest page loads the
 * period before it, and a successful sync, heard only between onResume and onPause, reloads
 * affected periods through AsyncRefresh or loads newer ones.
 */
package com.ralvinor.glance.fragment.history;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.ProRunRecycleViewAdapter;
import com.ralvinor.glance.adapter.RecycleViewBarChartAdapter;
import com.ralvinor.glance.fragment.history.HistoryFrameRevampFragment.HISTORY_DATASET_TYPE;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Pair;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.SingleScrollRecycleView;
import com.github.mikephil.charting.data.BarData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment of History showing pro run data per week or month, loading
 * further periods as the chart is scrolled.
 */
public class HistoryProRunRevampFragment extends MasterFragment implements
		OnSyncFinishListener {

	/**
	 * Bundle key holding the ordinal of the HISTORY_DATASET_TYPE given to newInstance;
	 * onCreateView turns it back into the enum with fromInteger.
	 */
	public static final String TYPE = "TYPE";

	/**
	 * chart_recycleView holds one chart page per loaded period; list_recycleView lists the runs of
	 * a single period.
	 */
	private SingleScrollRecycleView chart_recycleView, list_recycleView;
	/**
	 * Stays null until the first period loads, and the async tasks test it (null or empty) to
	 * choose between initBarChart and dynamicAddDatas.
	 */
	private RecycleViewBarChartAdapter mAdapter;
	private CustomFontTextView toggle_dataset;
	private CHART_TYPE chart_type = CHART_TYPE.STEP;

	/**
	 * Each Pair is period start millis, the runs in that period, and period end millis. Index i
	 * matches adapter position i, and dynamicAddDatas keeps starts in descending order, so index 0
	 * is the newest period.
	 */
	private ArrayList<Pair<Long, ArrayList<ProRunData>, Long>> allProRunDataSession = new ArrayList<Pair<Long, ArrayList<ProRunData>, Long>>();
	/**
	 * Adapter position found when scrolling last stopped; dynamicAddDatas compares it with a
	 * replaced position to decide whether the bottom list must be rebuilt.
	 */
	private int lastTimeScrolledPosition = 0;
	private HISTORY_DATASET_TYPE mDataSetType;
	/**
	 * Held so onPause can cancel it while it is running.
	 */
	private AsyncTask asyncRefreshTask;
	/**
	 * Only one load is tracked; cookDataTask cancels a running one before starting the next.
	 */
	private AsyncTask initWeekMonthTask;
	/**
	 * Replaced from ProRunLogDataManager in onCreateView and again in syncFinishedRefreshData,
	 * which acts only when a newer first element arrives.
	 */
	private long[] syncResult = new long[3]; // lastUpdatingTime, data start,
												// data end

	private CustomFontTextView mNoRecordText;
	/**
	 * Set once any load succeeds and never cleared, so a later failed load (such as one past the
	 * oldest record) does not bring back the no-record text.
	 */
	private boolean mIsRecordFound;

	public static HistoryProRunRevampFragment newInstance(HISTORY_DATASET_TYPE type) {
		Bundle args = new Bundle();

		HistoryProRunRevampFragment fragment = new HistoryProRunRevampFragment();
		args.putInt(TYPE, type.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.fragment_history_revamp_prorun, container, false);

		// getArguments is non-null only when the fragment was made through newInstance, which this
		// line relies on.
		mDataSetType = HISTORY_DATASET_TYPE.fromInteger(getArguments().getInt(TYPE));

		// INSTANCE
		chart_recycleView = (SingleScrollRecycleView) v.findViewById(R.id.chart_recycleView);
		list_recycleView = (SingleScrollRecycleView) v.findViewById(R.id.list_recycleView);
		toggle_dataset = (CustomFontTextView) v.findViewById(R.id.toggle_dataset);
		
		// NO RECORD
		mNoRecordText = (CustomFontTextView)v.findViewById(R.id.textNoProRun);
		// The text stays hidden until AsyncInitWeekMonth reports that no record was found and
		// nothing had loaded before.
		mNoRecordText.setVisibility(View.GONE);
		mIsRecordFound = false;

		// INITIAL DATA SYNC
		syncResult = ProRunLogDataManager.getLastSyncInfo();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d("HistoryProRunRevampFragment onActivityCreated");
		getHomeActivity().resetToLightTheme();
		// Direction -1 from the current time makes the first page the period of the latest record
		// up to now.
		cookDataTask(Calendar.getInstance().getTimeInMillis(), -1l);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so sync callbacks arrive only while the fragment
		// is resumed.
		GlanceApp.insertOnSyncListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		GlanceApp.removeOnSyncListener(this);
		
		// Cancelling lets work and post see isCancelled() and stop before touching views of a
		// paused fragment.
		if ((asyncRefreshTask != null)
				&& (asyncRefreshTask.getStatus() == AsyncTask.Status.RUNNING)) {
			asyncRefreshTask.cancel(true);
			asyncRefreshTask = null;
		}

		if ((initWeekMonthTask != null)
				&& (initWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING)) {
			initWeekMonthTask.cancel(true);
			initWeekMonthTask = null;
		}
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished(boolean success) {

		// A failed sync leaves the loaded periods as they are.
		if (success) {
			syncFinishedRefreshData();
		}
	}
	
	// MAIN PART
	private void cookDataTask(long time, long direction) {

		// A running load is dropped, so only the most recent request adds a page.
		if ((initWeekMonthTask != null)
				&& (initWeekMonthTask.getStatus() == AsyncTask.Status.RUNNING)) {
			initWeekMonthTask.cancel(true);
			initWeekMonthTask = null;
		}

		// Both cases start the same task; AsyncInitWeekMonth reads mDataSetType itself to pick
		// week or month bounds, and direction is passed through as its second parameter.
		switch (mDataSetType) {
			case MONTH:
				initWeekMonthTask = new AsyncInitWeekMonth(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,time, direction);
				break;
			case WEEK:
			default:
				initWeekMonthTask = new AsyncInitWeekMonth(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,time, direction);
		}
	}

	/**
	 * Called once, when the adapter does not exist yet: builds the adapter with a single page, the
	 * scroll listener that loads older periods, the stack toggle and the bottom list.
	 */
	private void initBarChart(String title,
			Pair<Long, ArrayList<ProRunData>, Long> mData) {
		AppLog.d("refresh: initBarChart " + mData.toString());

		allProRunDataSession.add(mData);

		// get four set of SimpleBarChartData
		ArrayList<ArrayList<SimpleBarChartData>> fourSetBarChart = fromProRunToHistoryProRun(
				mData.start, mData.data,
				mDataSetType == HISTORY_DATASET_TYPE.MONTH);

		// The adapter takes a list of pages, each a list of four stacks; here there is one page
		// whose four stacks share the period title.
		ArrayList<ArrayList<String>> titles = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<BarData>> barDatas = new ArrayList<ArrayList<BarData>>();
		ArrayList<String> tempT = new ArrayList<String>();
		ArrayList<BarData> tempB = new ArrayList<BarData>();

		boolean needSimplifiedLabel = false;
		
		if (mDataSetType == HISTORY_DATASET_TYPE.MONTH)
			needSimplifiedLabel = true;

		// Stack indices 0 to 3 follow the order fromProRunToHistoryProRun returns (steps,
		// intensity, speed, distance) and the labels in setDataSetName.
		for (int i = 0; i < 4; i++) {// 4 stacks
			tempT.add(title);
			tempB.add(SimpleBarChartData.cookData(fourSetBarChart.get(i),
					new String[] { "" }, new int[] { getResources().getColor(
							R.color.barchart_activity) }, getResources()
							.getColor(R.color.common_text_gray),
							needSimplifiedLabel));
		}

		titles.add(tempT);
		barDatas.add(tempB);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getActivity(), LinearLayoutManager.HORIZONTAL, false);
		// Reversed layout puts position 0, the newest period, at the right, so older periods
		// extend to the left and the last position is the leftmost page.
		layoutManager.setReverseLayout(true);
		chart_recycleView.setLayoutManager(layoutManager);
		mAdapter = new RecycleViewBarChartAdapter(getActivity(), titles,
				barDatas, true, 50, 0);
		mAdapter.setLegendEnabled(false);
		chart_recycleView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		chart_recycleView.setSingleScroll(true);
		RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
			int lastdx = 0;
			boolean leftToRight = true;

			@Override
			public void onScrollStateChanged(RecyclerView mRecyclerView,
					int newState) {
				super.onScrollStateChanged(mRecyclerView, newState);
				// Paging and loading happen only once scrolling has settled, not on every scroll
				// step.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {

					LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView
							.getLayoutManager();
					int pos = layoutManager.findLastVisibleItemPosition();
					lastTimeScrolledPosition = pos;

					// Reaching the oldest loaded page requests the period before it; one second
					// before its start falls in the previous day, so the lookup starts before this
					// period. A start of zero or less stops further loading.
					if (lastTimeScrolledPosition == mAdapter.getItemCount() - 1) {// on the leftmost
						if ((Long) allProRunDataSession
								.get(allProRunDataSession.size() - 1).start > 0) {
							cookDataTask((Long) allProRunDataSession.get(allProRunDataSession.size() - 1).start - DateUtils.SECOND_IN_MILLIS, -1);
						} else {
							AppLog.d("already end of record ... ");
						}
					}

					// Rebuilds the bottom list only when pos indexes a loaded period.
					if (allProRunDataSession.size() > pos)
						initBottomRecycleView(allProRunDataSession.get(pos).data);

					// Once scrolling stops, the chart snaps to a whole page. leftToRight comes
					// from the sign of the last non-zero onScrolled dx.
					if (leftToRight) {
						// The first visible position is the lower adapter position, i.e. the newer
						// of two partly visible pages.
						mRecyclerView.smoothScrollToPosition(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());
					} else {
						mRecyclerView.smoothScrollToPosition(((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition());
					}
				}

			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dx > 0) {
					leftToRight = true;
				} else if (dx < 0) {
					leftToRight = false;
				}
				lastdx = dx;
			}
		};

		chart_recycleView.addOnScrollListener(listener);
		// With a single page this is position 0, the page now shown.
		lastTimeScrolledPosition = mAdapter.getItemCount() - 1;

		setDataSetName();
		// Each tap moves to the next stack, 0 to 1 to 2 to 3 and back to 0, and relabels the
		// toggle.
		toggle_dataset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int c = mAdapter.getCurrentSelectedStack();
				switch (c) {
				case 0:
					mAdapter.setCurrentSelectedStack(1);
					break;
				case 1:
					mAdapter.setCurrentSelectedStack(2);
					break;
				case 2:
					mAdapter.setCurrentSelectedStack(3);
					break;
				case 3:
					mAdapter.setCurrentSelectedStack(0);
					break;
				}
				setDataSetName();

			}
		});

		// The bottom list starts with the runs of the first loaded period.
		initBottomRecycleView(allProRunDataSession.get(0).data);

		// With one page there is nothing to scroll to, so the scroll trigger never fires; the
		// previous period is requested at once from this period's start.
		if (mAdapter.getItemCount() < 2) {// data is barely seen
			cookDataTask(
					allProRunDataSession.get(allProRunDataSession.size() - 1).start,
					-1);
		}
	}

	/**
	 * Adds a period into allProRunDataSession and the adapter at the same position, keeping starts
	 * descending; a period whose start equals a loaded one replaces it instead.
	 */
	private void dynamicAddDatas(String title,
			Pair<Long, ArrayList<ProRunData>, Long> newPair) {

		AppLog.d("refresh: dynamicAddDatas " + newPair.toString());

		ArrayList<ArrayList<SimpleBarChartData>> fourSetBarChart = fromProRunToHistoryProRun(
				newPair.start, newPair.data, mDataSetType == HISTORY_DATASET_TYPE.MONTH);
		ArrayList<String> tempT = new ArrayList<String>();
		ArrayList<BarData> tempB = new ArrayList<BarData>();

		// Stacks are built as in initBarChart but with theme_green bars, black text and simplified
		// labels for both period types.
		for (int i = 0; i < 4; i++) {// 4 stacks
			tempT.add(title);
			tempB.add(SimpleBarChartData.cookData(fourSetBarChart.get(i),
					new String[] { "" }, new int[] { getResources().getColor(
							R.color.theme_green) }, getResources().getColor(
							R.color.black), true));
		}

		// Newer than every loaded period: becomes position 0.
		if (newPair.start > allProRunDataSession.get(0).start) {// will insert to 0
			AppLog.d("refresh: add at pos 0");
			allProRunDataSession.add(0, newPair);
			mAdapter.addItemStack(0, tempT, tempB);
		} else if (newPair.start >= allProRunDataSession
				.get(allProRunDataSession.size() - 1).start) {// can merge

			// Walks from the oldest period toward the newest and stops at the first whose start is
			// not below the new one. Example: starts [300, 200, 100] and new 150 skip 100, stop at
			// 200 (i = 1), and insert at 2, giving [300, 200, 150, 100].
			for (int i = allProRunDataSession.size() - 1; i >= 0; i--) {
				Pair<Long, ArrayList<ProRunData>, Long> targetPair = allProRunDataSession
						.get(i);
				if (newPair.start <= targetPair.start) {
					AppLog.d("refresh: newPair>=targetPair.start "
							+ String.valueOf(newPair.start) + ","
							+ String.valueOf(targetPair.start));
					if (newPair.start.equals(targetPair.start)) {
						AppLog.d("refresh: replace at pos i " + i);
						allProRunDataSession.set(i, newPair);
						mAdapter.replaceItemStack(i, tempT, tempB);

						AppLog.d("refresh: " + lastTimeScrolledPosition + "=="
								+ i + "?");
						// Only when the replaced page is the one last settled on does the bottom
						// list need the new runs.
						if (lastTimeScrolledPosition == i)
							initBottomRecycleView(allProRunDataSession.get(i).data);

						return;
					} else {
						AppLog.d("refresh: add at pos i " + i);
						allProRunDataSession.add(i + 1, newPair);
						mAdapter.addItemStack(i + 1, tempT, tempB);
						return;
					}
				} else {
					continue;
				}
			}
		} else {// no match, insert
			AppLog.d("refresh: add at pos size()");
			// Older than every loaded period: appended as the leftmost page.
			allProRunDataSession.add(allProRunDataSession.size(), newPair);
			mAdapter.addItemStack(mAdapter.getItemCount(), tempT, tempB);
		}
	}

	private void setDataSetName() {
		// Indices match the stack order built in initBarChart and cycled by the toggle.
		int c = mAdapter.getCurrentSelectedStack();

		switch (c) {
		case 0:
			toggle_dataset.setText(getActivity().getResources().getText(
					R.string.common_history_step));
			break;
		case 1:
			toggle_dataset.setText(getActivity().getResources().getText(
					R.string.common_history_intensity));
			break;
		case 2:
			toggle_dataset.setText(getActivity().getResources().getText(
					R.string.common_history_speed));
			break;
		case 3:
			toggle_dataset.setText(getActivity().getResources().getText(
					R.string.common_history_distance));
			break;
		}
	}

	// BELOW BOTTOM SEGMENT

	private void initBottomRecycleView(ArrayList<ProRunData> mProRunDatas) {

		// Makes a new vertical layout manager and adapter on each call rather than updating the
		// old ones; the list shows one period's runs.
		AppLog.d("refresh initBottomRecycleView, size = " + mProRunDatas.size());
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		list_recycleView.setLayoutManager(llm);
		// Unlike the chart, the list scrolls freely instead of by whole pages.
		list_recycleView.setSingleScroll(false);
		ProRunRecycleViewAdapter adapter = new ProRunRecycleViewAdapter(
				getActivity(), mProRunDatas);
		list_recycleView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void syncFinishedRefreshData() {
		AppLog.d("refresh: syncFinishedRefreshData");
		long[] result = ProRunLogDataManager.getLastSyncInfo();

		// A first element equal to or older than the stored one means no new sync, and nothing is
		// reloaded.
		if (result[0] > syncResult[0]) {// check for anything changed
			syncResult = result;

			if ((allProRunDataSession != null)
					&& (allProRunDataSession.size() > 0)) {

				// allProRunDataSession.get(0) is the newest loaded period. If either end of the
				// synced range is at or before its end, already loaded periods may have changed
				// and are refreshed in place, and a range reaching past it also builds the next
				// period forward. Otherwise the sync only added data after it, so the
				// next period is built forward from its end (direction 1).
				if ((syncResult[1] <= allProRunDataSession.get(0).end)
						|| (syncResult[2] <= allProRunDataSession.get(0).end)) {
					// If one period contains both ends of the synced range, only that period is
					// reloaded and the method returns. Otherwise each period with its start or end
					// inside the range is reloaded from that time; for example a range from mid B
					// to mid C, with C newer, reloads B by its end and C by its start.
					for (int i = allProRunDataSession.size() - 1; i >= 0; i--) {
						Pair<Long, ArrayList<ProRunData>, Long> targetPair = allProRunDataSession
								.get(i);

						if (isBetween(targetPair.start, targetPair.end,
								result[1])
								&& isBetween(targetPair.start, targetPair.end,
										result[2])) {
							AppLog.d("refresh: single data");
							AppLog.d("refresh: DataTask "
									+ TimeHelper
											.convertCalendarToString(result[1]));
							refreshDataTask(result[1]);
							return;
						} else {
							if (isBetween(result[1], result[2], targetPair.start)) {
								AppLog.d("refresh: multi data start");
								refreshDataTask(targetPair.start);
							} else if (isBetween(result[1], result[2],
									targetPair.end)) {
								AppLog.d("refresh: multi data end");
								refreshDataTask(targetPair.end);
							}
						}

					}
					// A range that reaches past the newest period's end also loads the next period
					// forward from that end.
					if (syncResult[2] > allProRunDataSession.get(0).end) {
						cookDataTask(allProRunDataSession.get(0).end, 1);
					}
				} else {
					cookDataTask(allProRunDataSession.get(0).end, 1);
					return;
				}
			} else {
				// Nothing is loaded yet, so loading moves forward from the start of the synced
				// range.
				cookDataTask(syncResult[1], 1);
				return;
			}
		} else {
			AppLog.d("refresh: nothing changed in prorun sync.");
		}
	}

	/**
	 * The time may be any instant in the period; AsyncRefresh moves it to the period start, so
	 * passing a period's start or end reloads that whole period.
	 */
	private void refreshDataTask(long time) {

		// Queues a reload of the period containing time. Refreshes run one after another on the
		// serial executor.
		asyncRefreshTask = new AsyncRefresh(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time);

	}
	
	
	// MAIN TOOL
	private ArrayList<ArrayList<SimpleBarChartData>> fromProRunToHistoryProRun(
			long timeForSizeZere, ArrayList<ProRunData> rawDatas, boolean isMonth) {

		// The log line is all this does; an empty list still goes on to produce a zero bar for
		// each day.
		if (rawDatas.size() <= 0) {
			AppLog.d("Cannot find anything in prorun data, return null");
		}

		// 24 × 60 minutes, i.e. 86,400,000 ms, the step between daily bars.
		long oneday = 24 * 60 * DateUtils.MINUTE_IN_MILLIS;

		ArrayList<ArrayList<SimpleBarChartData>> result = new ArrayList<ArrayList<SimpleBarChartData>>();

		ArrayList<SimpleBarChartData> steps = new ArrayList<SimpleBarChartData>();
		ArrayList<SimpleBarChartData> intensity = new ArrayList<SimpleBarChartData>();
		ArrayList<SimpleBarChartData> speed = new ArrayList<SimpleBarChartData>();
		ArrayList<SimpleBarChartData> distance = new ArrayList<SimpleBarChartData>();

		// Midnight at the start of the given day.
		Calendar cal_start = Calendar.getInstance();
		cal_start.setTimeInMillis(timeForSizeZere);
		cal_start.set(Calendar.HOUR_OF_DAY, 0);
		cal_start.set(Calendar.MINUTE, 0);
		cal_start.set(Calendar.SECOND, 0);
		cal_start.set(Calendar.MILLISECOND, 0);
		long startTime = cal_start.getTimeInMillis();

		Calendar cal_end = Calendar.getInstance();
		cal_end.setTimeInMillis(startTime);
		// Hour 24 on a lenient Calendar rolls over to midnight at the start of the next day.
		cal_end.set(Calendar.HOUR_OF_DAY, 24);
		cal_end.set(Calendar.MINUTE, 0);
		cal_end.set(Calendar.SECOND, 0);
		cal_end.set(Calendar.MILLISECOND, 0);
		long endTime;

		if (isMonth) {
			cal_start.set(Calendar.DAY_OF_MONTH,
					cal_start.getActualMinimum(Calendar.DAY_OF_MONTH));
			startTime = cal_start.getTimeInMillis();
			cal_end.set(Calendar.DAY_OF_MONTH,
					cal_start.getActualMaximum(Calendar.DAY_OF_MONTH));
			endTime = cal_end.getTimeInMillis();
		} else {
			cal_start.setTimeInMillis(TimeHelper.getStartOfWeek(cal_start
					.getTimeInMillis()));
			startTime = cal_start.getTimeInMillis();
			cal_end.setTimeInMillis(TimeHelper
					.getEndOfWeekWithoutMinusOneMin(cal_end.getTimeInMillis()));
			endTime = cal_end.getTimeInMillis();
		}

		// number of days covered by the period
		int diff = (int) ((endTime - startTime) / (oneday));
		// Bar i covers startTime + (i-1) days up to startTime + i days. A day with no runs still
		// gets a bar whose four values are all zero.
		for (int i = 1; i <= diff; i++) {
			int count = 0;
			float valueStep = 0, valueIntensity = 0, valueSpeed = 0, valueDistance = 0;
			float totalDuration = 0;

			for (ProRunData data : rawDatas) {
				// The lower bound is inclusive and the upper exclusive, so a record starting
				// exactly at a day boundary is counted only in the later day.
				if ((data.startTime >= startTime + ((i - 1) * oneday))
						&& (data.startTime < startTime + (i * oneday))) {
					count++;

					// Summed run time in ms, later turned into minutes to average intensity and
					// speed.
					totalDuration += (data.endTime - data.startTime);

					valueStep += data.step;
					valueIntensity += data.sum;
					valueSpeed += data.avgValley * 10L;
					valueDistance += data.avgValley * 10L;
				}
			}

			String title = "";

			if (isMonth) {
				// cal_start stays put on the first pass and then moves on one day each pass, so
				// bar i is labelled with the date of startTime + (i-1) days.
				cal_start.add(Calendar.DAY_OF_MONTH, i == 1 ? 0 : 1);
				title = TimeHelper.convertCalendarToString(cal_start);
			} else {
				cal_start.add(Calendar.DAY_OF_MONTH, i == 1 ? 0 : 1);
				title = cal_start.getDisplayName(Calendar.DAY_OF_WEEK,
						Calendar.SHORT, Locale.US);

				// Week days are labelled in short US English names, or short Chinese names when
				// the device language is zh.
				if (Locale.getDefault().getLanguage().equals("zh")) {
					title = cal_start.getDisplayName(Calendar.DAY_OF_WEEK,
							Calendar.SHORT, Locale.CHINESE);
				}
			}

			// Speed is converted from metres to feet and rounded when the profile is not metric;
			// distance is left unconverted here.
			if (!ProfileManager.getUnitMetricFromProfile())
				valueSpeed = Math.round(ConvertUnit
						.convertMetertoFt(valueSpeed)) / 1;

			// Total run time rounded to whole minutes, e.g. 90,000 ms is 1.5 and rounds to 2.
			// Intensity and speed are per-minute averages over that total, and a day under half a
			// minute yields 0 instead of dividing by zero.
			int minutes = (int) Math.round(totalDuration * 1.0 / 1000 / 60);
			steps.add(new SimpleBarChartData(title,
					new float[] { valueStep }));
			intensity.add(new SimpleBarChartData(title,
					new float[] { minutes == 0 ? 0 : valueIntensity / minutes }));
			speed.add(new SimpleBarChartData(title,
					new float[] { minutes == 0 ? 0 : valueSpeed / minutes }));
			distance.add(new SimpleBarChartData(title,
					new float[] { valueDistance }));
		}

		result.add(steps);
		result.add(intensity);
		result.add(speed);
		result.add(distance);

		return result;
	}

	/**
	 * Inclusive at both ends, so a time equal to a period's start or end counts as inside it.
	 */
	public boolean isBetween(long start, long end, long target) {
		return (target <= end && target >= start);
	}

	/**
	 * Maps indices 0 to 3 to chart kinds in the same order as the stacks; fromInteger returns STEP
	 * for any other value, and toRescId gives each kind's title string.
	 */
	public enum CHART_TYPE {
		STEP, INTENSITY, SPEED, DISTANCE;
		public static CHART_TYPE fromInteger(int x) {
			switch (x) {
			case 0:
				return STEP;

			case 1:
				return INTENSITY;

			case 2:
				return SPEED;

			case 3:
				return DISTANCE;

			default:
				return STEP;
			}
		}

		public int toRescId() {
			switch (this) {
			case STEP:
			default:
				return R.string.common_history_title_step;

			case INTENSITY:
				return R.string.common_history_title_intensity;

			case SPEED:
				return R.string.common_history_title_speed;

			case DISTANCE:
				return R.string.common_history_title_distance;

			}

		}
	}
	
	
	/**
	 * Reloads the period containing a given time from the database and hands it to
	 * dynamicAddDatas, or to initBarChart when no chart exists yet. startTime is set in work and
	 * read again in post.
	 */
	private class AsyncRefresh extends CustomAsyncTask<Long, Void, Boolean> {

		private Calendar startTime = Calendar.getInstance();
		private ArrayList<ProRunData> mProRunDatas;
		private int[] proRunSessionCount;

		public AsyncRefresh(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean work(Long... time) {
			// Stops before any database work if cancelled or the fragment is no longer attached.
			if (isCancelled() || !isAdded()) {
				return false;
			}

			long lastTime = time[0];
			AppLog.d("refresh: DataTask " + TimeHelper.convertCalendarToString(lastTime));

			// Truncates to midnight; for WEEK getStartOfWeek then replaces the value outright,
			// while MONTH moves the midnight back to the first of the month.
			startTime.setTimeInMillis(lastTime);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);

			switch (mDataSetType) {
				case WEEK:
					startTime.setTimeInMillis(TimeHelper.getStartOfWeek(lastTime));
					break;
				
				case MONTH:
					startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
					break;
					
				default:
					break;
			}

			AppLog.d("refresh: DataTask " + TimeHelper.convertCalendarToString(startTime));

			mProRunDatas = new ArrayList<ProRunData>();

			try {
				if (isCancelled() || !isAdded()) {
					return false;
				}

				// Each int of the returned array is passed to getProRunSumAttributeBySession to
				// fetch one run; the array is read from last to first. A null array leaves the
				// list empty and still counts as success, so an empty period gets a page of zero
				// bars.
				proRunSessionCount = ProRunLogDataManager
						.getProRunSessionCount(
								AppPref.getLastMac(),
								startTime,
								(mDataSetType == HISTORY_DATASET_TYPE.MONTH));

				if (proRunSessionCount != null) {
					if (isCancelled() || !isAdded()) {
						return false;
					}

					for (int i = proRunSessionCount.length - 1; i >= 0; i--) {
						mProRunDatas.add(ProRunLogDataManager
								.getProRunSumAttributeBySession(
										AppPref.getLastMac(),
										proRunSessionCount[i]));
					}
				}
			} catch (DBNotAvailableException ex) {
				// A database that is not available ends the task with false, and post then changes
				// nothing.
				AppLog.e(ex.toString());
				return false; // error caught, stop the operation
			}
			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {

			if (isSuccess) {
				String title = "";
				// The end is getEndOfWeek of the start for WEEK, or for MONTH the last day of the
				// month with the start's time of day.
				Calendar endTime = Calendar.getInstance();
				switch (mDataSetType) {
				case WEEK:
					endTime.setTimeInMillis(startTime.getTimeInMillis());
					endTime.setTimeInMillis(TimeHelper
							.getEndOfWeek(endTime.getTimeInMillis()));
					title = TimeHelper.convertWeekFormat(
							startTime.getTimeInMillis(),
							HistoryProRunRevampFragment.this.getActivity());
					break;

				case MONTH:
					endTime.setTimeInMillis(startTime.getTimeInMillis());
					endTime.set(Calendar.DAY_OF_MONTH,
							endTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					title = TimeHelper.convertMonthFormat(
							startTime.getTimeInMillis(),
							HistoryProRunRevampFragment.this.getActivity());
					break;
				}

				// Checked again because cancellation or detachment may have happened while work
				// ran, and the steps below touch views.
				if (isCancelled() || !isAdded()) {
					return;
				}

				if ((mAdapter != null) && (mAdapter.getItemCount() > 0)) {
					dynamicAddDatas(
							title,
							new Pair<Long, ArrayList<ProRunData>, Long>(
									startTime.getTimeInMillis(), mProRunDatas,
									endTime.getTimeInMillis()));
				} else {
					initBarChart(
							title,
							new Pair<Long, ArrayList<ProRunData>, Long>(
									startTime.getTimeInMillis(), mProRunDatas,
									endTime.getTimeInMillis()));
				}
			}
		}
	}
	
	/**
	 * Loads the period that holds a record near the time in the first parameter. A second
	 * parameter below zero asks for the latest record end by that time, any other value the
	 * earliest; a result of zero or less means no record and the task fails.
	 */
	private class AsyncInitWeekMonth extends
			CustomAsyncTask<Long, Void, Boolean> {

		private Calendar startTime = Calendar.getInstance();
		private int[] proRunSessionCount;
		private ArrayList<ProRunData> mProRunDatas;

		public AsyncInitWeekMonth(Activity activity) {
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
			long direction = time[1];// latest=-1;

			AppLog.d("direction=" + direction);

			long lastestRecord;

			if (direction < 0) {// latest
				lastestRecord = ProRunLogDataManager
						.getLatestRecordEndTimeByTime(lastTime);
			} else {
				lastestRecord = ProRunLogDataManager
						.getEarliestRecordEndTimeByTime(lastTime);
			}

			// post then shows the no-record text only if nothing has loaded yet.
			if (lastestRecord <= 0) {
				AppLog.d("Gosh. You have no data.");
				return false;
			}

			startTime.setTimeInMillis(lastestRecord);
			startTime.set(Calendar.HOUR_OF_DAY, 0);
			startTime.set(Calendar.MINUTE, 0);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);

			// The period starts at getStartOfWeek of the record time for WEEK, or at midnight on
			// the first of the month for MONTH.
			switch (mDataSetType) {
			case WEEK:
				startTime.add(Calendar.WEEK_OF_YEAR, -1);
				startTime.setTimeInMillis(TimeHelper
						.getStartOfWeek(lastestRecord));
				break;

			case MONTH:
				startTime.set(Calendar.DAY_OF_MONTH,
						startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
				break;
			}

			mProRunDatas = new ArrayList<ProRunData>();

			try {
				if (isCancelled() || !isAdded()) {
					return false;
				}

				proRunSessionCount = ProRunLogDataManager
						.getProRunSessionCount(
								AppPref.getLastMac(),
								startTime,
								(mDataSetType == HISTORY_DATASET_TYPE.MONTH));

				if (isCancelled() || !isAdded()) {
					return false;
				}

				// Same fetch as in AsyncRefresh: each int names one run to read, last to first,
				// and null leaves the period empty but successful.
				if (proRunSessionCount != null) {
					for (int i = proRunSessionCount.length - 1; i >= 0; i--) {
						mProRunDatas.add(ProRunLogDataManager
								.getProRunSumAttributeBySession(
										AppPref.getLastMac(),
										proRunSessionCount[i]));
					}
				}
			} catch (DBNotAvailableException ex) {
				AppLog.e(ex.toString());
				return false; // error caught, stop the operation
			}
			return true;
		}

		@Override
		protected void post(Boolean isSuccess) {
			
			if (isSuccess) {
				
				// Any successful load hides the no-record text and sets mIsRecordFound for good.
				mNoRecordText.setVisibility(View.GONE);
				mIsRecordFound = true;
				
				String title = "";
				Calendar endTime = Calendar.getInstance();
				switch (mDataSetType) {
				case WEEK:
					endTime.setTimeInMillis(startTime.getTimeInMillis());
					endTime.setTimeInMillis(TimeHelper
							.getEndOfWeek(endTime.getTimeInMillis()));
					title = TimeHelper.convertWeekFormat(
							startTime.getTimeInMillis(),
							HistoryProRunRevampFragment.this.getActivity());
					break;
				case MONTH:
					endTime.setTimeInMillis(startTime.getTimeInMillis());
					endTime.set(Calendar.DAY_OF_MONTH,
							endTime.getActualMaximum(Calendar.DAY_OF_MONTH));
					title = TimeHelper.convertMonthFormat(
							startTime.getTimeInMillis(),
							HistoryProRunRevampFragment.this.getActivity());
					break;
				}

				if (isCancelled() || !isAdded()) {
					return;
				}

				// Later loads, such as older periods reached by scrolling or newer ones after a
				// sync, go into the existing chart.
				if ((mAdapter != null) && (mAdapter.getItemCount() > 0)) {
					dynamicAddDatas(
							title,
							new Pair<Long, ArrayList<ProRunData>, Long>(
									startTime.getTimeInMillis(), mProRunDatas,
									endTime.getTimeInMillis()));
				} else {
					initBarChart(
							title,
							new Pair<Long, ArrayList<ProRunData>, Long>(
									startTime.getTimeInMillis(), mProRunDatas,
									endTime.getTimeInMillis()));
				}

			} else {
				AppLog.d("things go nasty in prorun history.");
				
				// The text appears only if no load has succeeded yet; a failed load of an older
				// period leaves loaded pages on screen.
				if (!mIsRecordFound)
					mNoRecordText.setVisibility(View.VISIBLE);
			}

		}

	}

}
