/*
 * Shows a horizontal, reversed list of bar charts where each item covers 30 consecutive days of
 * recorded weight, newest block first. initView walks a Calendar back from now, building 12 blocks
 * of 30 days with a month title each, and hands the parallel title and BarData lists to the
 * adapter. A scroll listener snaps the list to whole items when it goes idle and, once the idle
 * position nears the end, dynamicAddManyData appends 12 more blocks continuing further into the
 * past. Scroll state is saved in onPause and reapplied in onResume.
 */
package com.ralvinor.glance.fragment.history;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.RecycleViewBarChartAdapter;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.Formatter.MyValueFormatter;
import com.ralvinor.glance.view.SingleScrollRecycleView;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Horizontal, reversed list of monthly weight bar charts of the weight recorded for each day. Older
 * months are appended as the user nears the end of the list.
 */
public class HistoryWeightRevampFragment extends MasterFragment {
    /**
     * Argument key under which newInstance stores the dataset type's ordinal; onCreateView turns
     * it back into the enum with fromInteger.
     */
    public static final String TYPE = "TYPE";
    private HistoryFrameRevampFragment.HISTORY_DATASET_TYPE mDataSetType;


    /**
     * Reassigned for each 30-day block, so after a build it holds only the last block created.
     */
    private ArrayList<WeightData> mWeightDatas;
    /**
     * Parallel to mTitles: entry i of each list describes the same chart item, and the adapter
     * receives both in this order.
     */
    private ArrayList<BarData> mBarDatas;
    private ArrayList<String> mTitles;

    private RecycleViewBarChartAdapter mAdapter;
    private SingleScrollRecycleView recycle_weight;

    /**
     * Layout manager state captured in onPause and reapplied in onResume, so returning to the
     * fragment keeps the scroll position.
     */
    private Parcelable recyclerViewState;

    public static HistoryWeightRevampFragment newInstance(HistoryFrameRevampFragment.HISTORY_DATASET_TYPE type) {
        Bundle args = new Bundle();
        HistoryWeightRevampFragment fragment = new HistoryWeightRevampFragment();
        args.putInt(TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_revamp_weight, container, false);
        mDataSetType = HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.fromInteger(getArguments().getInt(TYPE));
        recycle_weight = (SingleScrollRecycleView) v.findViewById(R.id.recycle_weight);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d("HistoryWeightRevampFragment onActivityCreated");
        initView();
        getHomeActivity().resetToLightTheme();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (recycle_weight != null) {
            // The recycler view is null until onCreateView runs, hence the check before saving.
            recyclerViewState = recycle_weight.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerViewState != null && recycle_weight != null) {
            recycle_weight.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    private void initView() {
        // Starts at the current moment and steps back one day per entry, so the 12 blocks of 30
        // cover the last 360 days with no gaps.
        Calendar cal = Calendar.getInstance();
        mBarDatas = new ArrayList<>();
        mTitles = new ArrayList<>();
        for (int j = 0; j < 12; j++) {
            mWeightDatas = new ArrayList<>();
            for (int i = 0; i < 30; i++) {
                long t = cal.getTimeInMillis();
                mWeightDatas.add(createDummyData(t));
                cal.add(Calendar.DATE, -1);
            }
            // Title is taken after the block's 30 steps, from the day just before its oldest
            // entry; for example, a block built from March 15 ends with the calendar on February
            // 13 and is titled "February" plus that year.
            mTitles.add(cal.getDisplayName(
                    Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));
            mBarDatas.add(convertWeightToBarData(mWeightDatas));
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        // Reverse layout puts item 0, the newest block, at the right end; higher positions,
        // meaning older blocks, appear further to the left.
        layoutManager.setReverseLayout(true);
        recycle_weight.setLayoutManager(layoutManager);
        mAdapter = new RecycleViewBarChartAdapter(getActivity(), mTitles, mBarDatas, true, 200);
        mAdapter.setLegendEnabled(false);
        recycle_weight.setAdapter(mAdapter);
        recycle_weight.setSingleScroll(true);
        recycle_weight.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastdx = 0;
            boolean leftToRight = true;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos;
                    // The edge used to judge closeness to the end depends on the last scroll
                    // direction: the last visible item when moving with positive dx, the first
                    // visible one otherwise.
                    if (leftToRight) {
                        pos = layoutManager.findLastVisibleItemPosition();
                    }
                    else {
                        pos = layoutManager.findFirstVisibleItemPosition();
                    }
                    AppLog.d("onScrollStateChanged == IDLE POS = " + pos);
                    // Loads more when the idle position lies within the last two items; with 12
                    // items, position 10 or 11 triggers an append of 12 more.
                    if (pos > mAdapter.getItemCount() - 3) {
                        dynamicAddManyData();
                    }
                    // After any append, snapping to the first or last visible item, depending on
                    // direction, leaves exactly one chart item in view.
                    if (leftToRight) {
                        recyclerView.smoothScrollToPosition(
                                ((LinearLayoutManager) recyclerView.getLayoutManager())
                                        .findFirstVisibleItemPosition());
                    }
                    else {
                        recyclerView.smoothScrollToPosition(
                                ((LinearLayoutManager) recyclerView.getLayoutManager())
                                        .findLastVisibleItemPosition());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Direction is judged by the sign of dx; a zero dx keeps the previous direction.
                if (dx > 0) {
                    leftToRight = true;
                }
                else if (dx < 0) {
                    leftToRight = false;
                }
                lastdx = dx;
            }
        });
    }

    private void dynamicAddManyData() {
        Calendar cal = Calendar.getInstance();
        // Skips 30 days for each item already loaded, so the new blocks continue where the last
        // ones ended; with 12 items the calendar moves back 360 days, matching the end of
        // initView's walk.
        cal.add(Calendar.DATE, -30 * mAdapter.getItemCount());
        ArrayList<BarData> datas = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (int j = 0; j < 12; j++) {
            mWeightDatas = new ArrayList<>();
            for (int i = 0; i < 30; i++) {
                long t = cal.getTimeInMillis();
                mWeightDatas.add(createDummyData(t));
                cal.add(Calendar.DATE, -1);
            }
            titles.add(cal.getDisplayName(
                    Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));
            datas.add(convertWeightToBarData(mWeightDatas));
        }
        // Appended after the existing items, which in the reversed layout places them further
        // left.
        mAdapter.addManyItem(titles, datas);
    }

    /**
     * The weight in kg in force at the given time (WeightManager keeps 0.01 kg), stamped with that
     * time and the current user name.
     */
    private WeightData createDummyData(long day) {
        long today = day;
        try {
            return new WeightData(today, WeightManager.getWeight(day) / 100, ProfileManager.getUserName());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            // The day keeps an entry with weight 0 when the database is unavailable, so every
            // block still has 30 bars.
            return new WeightData(today, 0, ProfileManager.getUserName());
        }
    }

    private BarData convertWeightToBarData(ArrayList<WeightData> weights) {
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        // Bar x index i is the day's place in the block, so index 0 is the newest day and later
        // indexes go back in time.
        for (int i = 0; i < weights.size(); i++) {
            // stacked
            float[] valSet = {weights.get(i).weight};
            yVals1.add(new BarEntry(valSet, i));
            xVals.add(TimeHelper.convertCalendarToString(weights.get(i).time));
        }
        BarDataSet set1 = new BarDataSet(yVals1, "");
        // A single data set in the theme colour, with no label, and the legend is disabled in
        // initView.
        set1.setColors(new int[]{getResources().getColor(R.color.theme_green)});

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData mBarData = new BarData(xVals, dataSets);
        mBarData.setValueFormatter(new MyValueFormatter());
        return mBarData;
    }
}
