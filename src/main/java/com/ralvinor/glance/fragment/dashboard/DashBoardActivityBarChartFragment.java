/*
 * Draws one stacked bar chart of either activity values (walk, run, activity) or sleep values
 * (restful, light, awake). The series, title and range type arrive through fragment arguments.
 * Both factories write the same four keys: the range enum as an ordinal, plus a flag naming the
 * enum to decode it with. onCreateView reads them back, styles the title and calls initBarchart.
 * initBarchart configures axes and legend, then calls cookData, which turns each item into a
 * three-part stacked entry and records the largest stack total. The y-axis ceiling is chosen from
 * that total, so it must be read only after cookData has run.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.fragment.dashboard.DashBoardActivityFragment.ACTIVITY_TYPE;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ConSleepLogDataManager.DATA_TYPE;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.view.Formatter.MyValueFormatter;
import com.ralvinor.glance.view.Formatter.MyYAxisEqualWidthFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

public class DashBoardActivityBarChartFragment extends MasterFragment{

	/**
	 * Argument keys written by both factories and read back in onCreateView.
	 */
	public static final String BAR_CHART_DATA = "BAR_CHART_DATA";
	public static final String BAR_CHART_TITLE = "BAR_CHART_TITLE";
	public static final String BAR_CHART_DATETYPE = "BAR_CHART_DATETYPE";
	public static final String BAR_CHART_IS_ACTIVITY = "BAR_CHART_IS_ACTIVITY";

	private ArrayList<SimpleBarChartData> mSimpleBarChartDatas;
	private String title;
	private TextView title_tv;
	private ACTIVITY_TYPE mDateType;
	/**
	 * Only one of mDateType and mSleepDateType is set, chosen by isActivity; the other stays null.
	 */
	private DATA_TYPE mSleepDateType;
    private BarChart barChart1;
    /**
     * Largest three-part stack total found by the most recent cookData call.
     */
    private float maxVal;
	private boolean isActivity = true;
    /**
     * Set by cookData when any stack total exceeds 200, which tells initBarchart to scale the axis
     * from maxVal instead of using 200.
     */
    private boolean isYAxisExtended = false;

	public static DashBoardActivityBarChartFragment newInstance(
			ArrayList<SimpleBarChartData> simpleBarChartDatas, String title, ACTIVITY_TYPE dateType) {
		Bundle args = new Bundle();
		args.putSerializable(DashBoardActivityBarChartFragment.BAR_CHART_DATA, simpleBarChartDatas);
		args.putString(DashBoardActivityBarChartFragment.BAR_CHART_TITLE, title);
		// The range is stored as an ordinal, and onCreateView decodes it with
		// ACTIVITY_TYPE.fromInteger because the flag below is true.
		args.putInt(DashBoardActivityBarChartFragment.BAR_CHART_DATETYPE, dateType.ordinal());
		args.putBoolean(DashBoardActivityBarChartFragment.BAR_CHART_IS_ACTIVITY, true);
		DashBoardActivityBarChartFragment fragment = new DashBoardActivityBarChartFragment();
		fragment.setArguments(args);
		return fragment;

	}
	public static DashBoardActivityBarChartFragment newInstanceSleep(
			ArrayList<SimpleBarChartData> simpleBarChartDatas, String title, DATA_TYPE dateType) {
		Bundle args = new Bundle();
		args.putSerializable(DashBoardActivityBarChartFragment.BAR_CHART_DATA, simpleBarChartDatas);
		args.putString(DashBoardActivityBarChartFragment.BAR_CHART_TITLE, title);
		// Same keys as newInstance, but the ordinal belongs to DATA_TYPE and the flag is false, so
		// onCreateView decodes it as a sleep range.
		args.putInt(DashBoardActivityBarChartFragment.BAR_CHART_DATETYPE, dateType.ordinal());
		args.putBoolean(DashBoardActivityBarChartFragment.BAR_CHART_IS_ACTIVITY, false);
		DashBoardActivityBarChartFragment fragment = new DashBoardActivityBarChartFragment();
		fragment.setArguments(args);
		return fragment;

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.item_revamp_common_barchart, container, false);
		barChart1=(BarChart)v.findViewById(R.id.barChart1);
		title_tv=(TextView)v.findViewById(R.id.title);
		// The list must be non-null, because initBarchart and cookData both call size() on it.
		mSimpleBarChartDatas=(ArrayList<SimpleBarChartData>) getArguments().getSerializable(DashBoardActivityBarChartFragment.BAR_CHART_DATA);
		title=getArguments().getString(DashBoardActivityBarChartFragment.BAR_CHART_TITLE);
		isActivity = getArguments().getBoolean(DashBoardActivityBarChartFragment.BAR_CHART_IS_ACTIVITY);
		if (isActivity) {
			mDateType=ACTIVITY_TYPE.fromInteger(getArguments().getInt(DashBoardActivityBarChartFragment.BAR_CHART_DATETYPE));
		} else{
			mSleepDateType = ConSleepLogDataManager.DATA_TYPE.fromInteger(getArguments().getInt(DashBoardActivityBarChartFragment.BAR_CHART_DATETYPE));
		}
		// Cleared before initBarchart so a rebuilt view starts from the default ceiling; cookData
		// sets it again only if the new data needs it.
		isYAxisExtended = false;
		title_tv.setText(title);
		// Both branches left-align the title; only the colour differs, green for activity and gray
		// for sleep.
		if (isActivity) {
			LinearLayout.LayoutParams titleLinearLayout = (LinearLayout.LayoutParams) title_tv.getLayoutParams();
			titleLinearLayout.gravity = Gravity.LEFT;
			title_tv.setLayoutParams(titleLinearLayout);
			title_tv.setTextColor(getResources().getColor(R.color.theme_green));
		} else{
			LinearLayout.LayoutParams titleLinearLayout = (LinearLayout.LayoutParams) title_tv.getLayoutParams();
			titleLinearLayout.gravity = Gravity.LEFT;
			title_tv.setLayoutParams(titleLinearLayout);
			title_tv.setTextColor(getResources().getColor(R.color.common_text_gray));
		}
		initBarchart();
		barChart1.notifyDataSetChanged();
		barChart1.invalidate();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d("DashBoardActivityBarChartFragment onActivityCreated");

	}

	private void initBarchart() {
		barChart1.setDescription("");
		barChart1.setMaxVisibleValueCount(366);
		barChart1.setDoubleTapToZoomEnabled(false);
		// With touch disabled, the chart is display-only.
		barChart1.setTouchEnabled(false);
		barChart1.setDragDecelerationEnabled(false);
		barChart1.setAutoScaleMinMaxEnabled(true);
		barChart1.setPinchZoom(false);
		barChart1.setDrawGridBackground(false);
		barChart1.setDrawBarShadow(false);
		barChart1.setDrawValueAboveBar(false);
		barChart1.getAxisRight().setEnabled(false);

		barChart1.setNoDataText(this.getActivity().getResources().getString(R.string.common_dashboard_no_data));
		XAxis xLabels = barChart1.getXAxis();
		xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
		xLabels.setDrawGridLines(false);
		xLabels.setAvoidFirstLastClipping(true);

		// Label spacing is set to 0 only for activity DAY and MONTH and for sleep MONTH; every
		// other range keeps the chart's default spacing.
		if (isActivity && mDateType != null && (mDateType == ACTIVITY_TYPE.DAY || mDateType == ACTIVITY_TYPE.MONTH)) {
			xLabels.setSpaceBetweenLabels(0);
		} else if(!isActivity && mSleepDateType!=null&&mSleepDateType==DATA_TYPE.MONTH){
			xLabels.setSpaceBetweenLabels(0);
		}
		YAxis leftAxis = barChart1.getAxisLeft();
		leftAxis.setDrawGridLines(true);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setLabelCount(3, true);
		leftAxis.setValueFormatter(new MyYAxisEqualWidthFormatter(5));
		if (leftAxis.needsOffset()) {
			leftAxis.setXOffset(10);
		}
		if (mSimpleBarChartDatas.size() <= 0){
			leftAxis.setAxisMaxValue(100);
		}
		Legend legend = barChart1.getLegend();
		legend.setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
		legend.setFormSize(9f);
		legend.setTextSize(11f);
		legend.setXEntrySpace(4f);
		
		
		// Sleep charts draw axis and legend text in white, activity charts in gray.
		if (!isActivity){
			xLabels.setTextColor(getResources().getColor(R.color.white));
			leftAxis.setTextColor(getResources().getColor(R.color.white));
			legend.setTextColor(getResources().getColor(R.color.white));
		} else{
			xLabels.setTextColor(getResources().getColor(R.color.common_text_gray));
			leftAxis.setTextColor(getResources().getColor(R.color.common_text_gray));
			legend.setTextColor(getResources().getColor(R.color.common_text_gray));
		} 

		// Must come before the branch below, because cookData sets maxVal and isYAxisExtended. For
		// example, totals 150, 250 and 180 give maxVal 250 and an axis maximum of 275, while
		// totals all at or below 200 keep it at 200.
		BarData data = cookData(mSimpleBarChartDatas);
		if (isActivity){
			if (!isYAxisExtended){
				leftAxis.setAxisMaxValue(200);
			} else {
				// 10% headroom to prevent the tallest bar from touching the upper bound.
				leftAxis.setAxisMaxValue(maxVal * 1.1f);
			}
		} else{
			// Sleep charts always use a fixed maximum of 10, whatever the data holds.
			leftAxis.setAxisMaxValue(10f);
		}
		barChart1.setData(data);

		// Zero durations show the data at once, without visible animation.
		barChart1.animateXY(0, 0);

	}

	/**
	 * Builds one stacked entry per item, with its x index equal to its list position and the item
	 * name as its x label. It also recomputes maxVal from zero.
	 */
	private BarData cookData(ArrayList<SimpleBarChartData> simpleBarChartDatas) {
		ArrayList<BarEntry> yVals1=new ArrayList<BarEntry>();
		ArrayList<String> xVals=new ArrayList<String>();
		maxVal = 0;
		for (int i = 0; i < simpleBarChartDatas.size(); i++) {
			// Each value array needs at least three elements. Only the first three are summed, and
			// they line up in order with the three colours and stack labels below.
			float[] valSet = simpleBarChartDatas.get(i).getValue();
			yVals1.add(new BarEntry(valSet, i));
			// Example: {80, 90, 40} sums to 210, which is above 200, so the chart switches to the
			// maxVal-based ceiling, here 231.
			float totalVal = valSet[0] + valSet[1] + valSet[2];
			if (totalVal > maxVal){
				maxVal = totalVal;
			}
			if (totalVal > 200){
				isYAxisExtended = true;
			}
			AppLog.d("yVals1.add(new BarEntry(new float[]{" +
			valSet[0] + "," + valSet[1] + "," + valSet[2]);
			xVals.add(simpleBarChartDatas.get(i).getName());
			AppLog.d("xVals.add("+ simpleBarChartDatas.get(i).getName()+")");
		}
		BarDataSet set1 = new BarDataSet
				(yVals1, "");
		// Colour order follows stack order: index 0 is walk or restful, 1 is run or light, and 2
		// is activity or awake.
		int[] colArrayAct = {
				getResources().getColor(R.color.barchart_walk),
				getResources().getColor(R.color.barchart_run),
				getResources().getColor(R.color.barchart_activity)
		};
		int[] colArraySleep = {
				getResources().getColor(R.color.barchart_restful),
				getResources().getColor(R.color.barchart_light),
				getResources().getColor(R.color.barchart_awake)
		};
		set1.setColors(isActivity?colArrayAct:colArraySleep);
		String[] stackerLabels = {
				getResources().getString(R.string.common_activity_walk),
				getResources().getString(R.string.common_activity_run),
				getResources().getString(R.string.common_activity_activity)
		};
		String[] stackerLabelsSleep = {
				getResources().getString(R.string.common_sleep_restful),
				getResources().getString(R.string.common_sleep_light),
				getResources().getString(R.string.common_sleep_awake)
		};
		
		set1.setStackLabels(!isActivity?stackerLabelsSleep:stackerLabels);
		// Only sleep charts change the value text colour; activity charts keep the data set's
		// default.
		if (!isActivity)
			set1.setValueTextColor(getResources().getColor(R.color.white));
	
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();

		dataSets.add(set1);

		// One data set carries every stack, and MyValueFormatter formats the values drawn inside
		// the bars.
		BarData data=new BarData(xVals,dataSets);
		data.setValueFormatter(new MyValueFormatter());
		return data;
	}
}
