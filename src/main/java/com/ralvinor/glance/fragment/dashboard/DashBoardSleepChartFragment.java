/*
 * Draws a sleep graph from a list of SleepData passed in the fragment arguments. newInstance
 * stores the list as a Serializable, onCreateView reads it back and finds the SleepTodayGraph, and
 * onActivityCreated calls initView, which hands the list to the graph's init. Two helpers scan the
 * list for its earliest start time and its latest end time.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.view.SleepTodayGraph;

import java.util.ArrayList;

public class DashBoardSleepChartFragment extends MasterFragment {
    private Context mContext;
    private SleepTodayGraph sleepchart;
    private ArrayList<SleepData> datas;
    public static final String SLEEP_DATA = "SLEEP_DATA";

    private ImageView arrow_up, arrow_down;

    public static DashBoardSleepChartFragment newInstance(ArrayList<SleepData> datas) {
        Bundle args = new Bundle();
        args.putSerializable(SLEEP_DATA, datas);
        DashBoardSleepChartFragment fragment = new DashBoardSleepChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sleepChartView = inflater.inflate(R.layout.fragment_dashboard_sleep_chart, container, false);
        mContext = getActivity();
        sleepchart = (SleepTodayGraph) sleepChartView.findViewById(R.id.sleepchart);
        // The cast is unchecked; if nothing is stored under SLEEP_DATA, datas is null and initView
        // draws nothing.
        datas = (ArrayList<SleepData>) getArguments().getSerializable(SLEEP_DATA);
        return sleepChartView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d("DashBoardSleepChartFragment onActivityCreated");
        mContext = getActivity();
        initView();
    }

    public void initView() {
        if (datas != null) {
            startTimeFinder(datas);
            endTimeFinder(datas);
            AppLog.d("rawdata.size()=" + datas.size());
            sleepchart.init(datas);
        }
    }

    /**
     * Keeps the largest endTime, starting from 0, so an empty list or one with no positive end
     * time gives 0; ends of 5, 9 and 7 give 9.
     */
    private  long endTimeFinder(ArrayList<SleepData> datas) {
        long result = 0;
        for (SleepData sleepData : datas) {
            if (sleepData.endTime > result)
                result = sleepData.endTime;
        }
        return result;
    }

    /**
     * Seeds the minimum with the first start time rather than 0, since 0 would beat any positive
     * start; starts of 8, 3 and 6 give 3, and an empty list gives 0.
     */
    private long startTimeFinder(ArrayList<SleepData> datas) {
        if (datas.size() < 1)
            return 0;
        else {
            long result = datas.get(0).startTime;
            for (SleepData sleepData : datas) {
                if (sleepData.startTime < result)
                    result = sleepData.startTime;
            }
            return result;
        }
    }

}
