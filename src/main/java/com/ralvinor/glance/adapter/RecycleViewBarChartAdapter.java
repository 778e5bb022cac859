/*
 * Shows one titled bar chart per RecyclerView item, with each item as wide as the display. Every
 * position holds a stack of title and BarData pairs, and currentSelectedStack picks which entry of
 * each stack is drawn, so one setter switches every chart at once. The first constructor wraps
 * each pair in a one-entry stack, while the second adopts stacks that are already built. The add
 * and replace methods edit the parallel lists titles and mBarData together and notify just the
 * affected position. onBindViewHolder restyles the chart through initBarchart on each bind, so
 * setLegendEnabled and setMaxY take effect through the full rebind they request.
 */
package com.ralvinor.glance.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.view.Formatter.MyYAxisEqualWidthFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

import java.util.ArrayList;

public class RecycleViewBarChartAdapter extends RecyclerView.Adapter<RecycleViewBarChartAdapter.ViewHolder> {
    /**
     * Outer index is the item position and inner index is the stack entry. It must keep the same
     * shape as titles, because onBindViewHolder reads both with the same two indexes.
     */
    private ArrayList<ArrayList<BarData>> mBarData;
    private ArrayList<ArrayList<String>> titles;
    private boolean isShowLegend = true;
    private boolean isLightTheme = true;
    private boolean singleData = true;
    private int maxY = 100; //limit y axis max value
    /**
     * Stack entry shown for every item; each item needs an entry at this index to bind.
     */
    private int currentSelectedStack = 0;

    private Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public BarChart barChart1;
        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            barChart1 = (BarChart) itemView.findViewById(R.id.barChart1);
        }
    }

    /**
     * title must have at least as many entries as barData. For example, titles [T1, T2] with data
     * [D1, D2] become [[T1], [T2]] and [[D1], [D2]]. Only entry 0 exists in each stack, so the
     * selected stack starts at 0.
     */
    public RecycleViewBarChartAdapter(Context ctx, ArrayList<String> title, ArrayList<BarData> barData, boolean isLightTheme, int maxY) {
        ArrayList<ArrayList<BarData>> a = new ArrayList<ArrayList<BarData>>();
        ArrayList<ArrayList<String>> b = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < barData.size(); i++) {
            a.add(new ArrayList<BarData>(barData.subList(i, i + 1)));
            b.add(new ArrayList<String>(title.subList(i, i + 1)));
        }
        mContext = ctx;
        titles = b;
        mBarData = a;
        this.isLightTheme = isLightTheme;
        this.maxY = maxY;
        this.singleData = true;
        this.currentSelectedStack = 0;
    }

    /**
     * Adopts the caller's outer lists directly, so later additions grow the caller's lists too.
     * selectedStack is stored without the 0 to 3 check that setCurrentSelectedStack applies.
     */
    public RecycleViewBarChartAdapter(Context ctx, ArrayList<ArrayList<String>> title, ArrayList<ArrayList<BarData>> barData, boolean isLightTheme, int maxY, int selectedStack) {
        mContext = ctx;
        titles = title;
        mBarData = barData;
        this.isLightTheme = isLightTheme;
        this.maxY = maxY;
        this.singleData = false;
        this.currentSelectedStack = selectedStack;
    }

    /**
     * Appends the new item after the current last one.
     */
    public void addItem(String title, BarData barData) {
        addItem(mBarData.size(), title, barData);
    }

    /**
     * Wraps the pair in a one-entry stack, so this item binds only while currentSelectedStack is
     * 0. pos follows ArrayList.add, from 0 to size.
     */
    public void addItem(int pos, String title, BarData barData) {
        ArrayList<String> t = new ArrayList<String>();
        ArrayList<BarData> b = new ArrayList<BarData>();
        t.add(title);
        b.add(barData);
        titles.add(pos, t);
        mBarData.add(pos, b);
        notifyItemInserted(pos);
    }

    /**
     * Uses the same one-entry wrapping as addItem; notifyItemChanged rebinds only this position.
     */
    public void replaceItem(int pos, String title, BarData barData) {
        ArrayList<String> t = new ArrayList<String>();
        ArrayList<BarData> b = new ArrayList<BarData>();
        t.add(title);
        b.add(barData);
        titles.set(pos, t);
        mBarData.set(pos, b);
        notifyItemChanged(pos);
    }

    /**
     * Sizes must match; on mismatch nothing is added and only a log line records it. The pairs
     * are appended in order: with [A], adding B and C gives [A, B, C].
     */
    public void addManyItem(ArrayList<String> titles, ArrayList<BarData> bardatas) {
        if (titles.size() == bardatas.size()) {
            for (int i=0; i< titles.size(); i++) {
                addItem(titles.get(i), bardatas.get(i));
            }
            AppLog.d("additem to adapter success.");
        } else {
            AppLog.d("additem to adapter failed,title.size != datas.size");
        }
    }

    public void addItemStack(ArrayList<String> title, ArrayList<BarData> barData) {
        addItemStack(mBarData.size(), title, barData);
    }

    /**
     * On a size mismatch nothing is inserted and only a log line is written. The given lists
     * themselves are stored, not copies.
     */
    public void addItemStack(int pos, ArrayList<String> title, ArrayList<BarData> barData){
        if (title.size() == barData.size()) {
            titles.add(pos, title);
            mBarData.add(pos, barData);
            notifyItemInserted(pos);
            AppLog.d("addItemStack to adapter success.");
        } else {
            AppLog.d("addItemStack to adapter failed, stack's size not match");
        }
    }

    /**
     * Outer sizes are checked here, and each inner pair again in addItemStack. A mismatched pair
     * is skipped while the remaining stacks are still added.
     */
    public void addManyItemStack(ArrayList<ArrayList<String>> title, ArrayList<ArrayList<BarData>> barData) {
        if (title.size() == barData.size()) {
            for (int i=0; i<title.size();i++) {
                addItemStack(title.get(i), barData.get(i));
            }
        } else {
            AppLog.d("addManyItemStack to adapter failed, title and bardata not match");
        }
    }

    /**
     * Same size check as addItemStack. On success the whole stack at pos is replaced and only that
     * item rebinds.
     */
    public void replaceItemStack(int pos, ArrayList<String> title, ArrayList<BarData> barData) {
        if (title.size() == barData.size()) {
            titles.set(pos, title);
            mBarData.set(pos, barData);
            notifyItemChanged(pos);
            AppLog.d("replaceItemStack to adapter success.");
        } else {
            AppLog.d("replaceItemStack to adapter failed, stack's size not match");
        }
    }

    /**
     * Accepts only 0 to 3 and silently ignores any other value. A full rebind follows because
     * every visible chart switches to the new entry.
     */
    public void setCurrentSelectedStack(int i) {
        if (i >= 0 && i <= 3) {
            this.currentSelectedStack = i;
            notifyDataSetChanged();
        }
    }

    public int getCurrentSelectedStack() {
        return this.currentSelectedStack;
    }

    @Override
    public int getItemCount() {
        return mBarData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Each item is as wide as the default display and fills the parent's height, so one chart
     * spans the screen width.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v =  LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_revamp_common_barchart,
                viewGroup,
                false);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        v.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));
        ViewHolder pvh = new ViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // Both lookups use the same stack index, so the title and the chart come from the same
        // entry. An item whose stack has no entry at currentSelectedStack throws
        // IndexOutOfBoundsException here.
        String t = titles.get(i).get(currentSelectedStack);
        BarData data = mBarData.get(i).get(currentSelectedStack);
        AppLog.d(data.toString());
        holder.title.setText(t);
        // Styling is reapplied before setData on every bind, so a recycled chart picks up the
        // current legend, maxY and theme.
        initBarchart(holder.barChart1, data);
        holder.barChart1.setData(data);
        holder.barChart1.animateXY(0, 0);
        // The title colour follows the theme here, while axis and legend colours are set inside
        // initBarchart.
        if (this.isLightTheme) {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.common_text_green));
        } else {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

    public void setLegendEnabled(Boolean flag){
        this.isShowLegend = flag;
        notifyDataSetChanged();
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
        notifyDataSetChanged();
    }

    private void initBarchart(BarChart barChart, BarData barData) {
        barChart.setDescription("");
        barChart.setMaxVisibleValueCount(366);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setTouchEnabled(false);
        barChart.setDragDecelerationEnabled(false);
        barChart.setAutoScaleMinMaxEnabled(true);
        barChart.setDescription("");
        barChart.setPinchZoom(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.setNoDataText(mContext.getString(R.string.common_history_no_records));

        XAxis xLabels = barChart.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
        xLabels.setDrawGridLines(false);
        //keep the first and last labels from being clipped
        xLabels.setAvoidFirstLastClipping(true);
        xLabels.setSpaceBetweenLabels(0);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        // Exactly three left-axis labels, spread evenly between the axis minimum and maximum.
        leftAxis.setLabelCount(3, true);
        leftAxis.setValueFormatter(new MyYAxisEqualWidthFormatter());
        leftAxis.setDrawAxisLine(false);
        if (leftAxis.needsOffset()) {
            leftAxis.setXOffset(2f);
        }

        // The axis top is maxY unless the data reaches it, in which case the top is 10% above the
        // peak. With maxY 100, a peak of 60 gives 100, a peak of 100 gives 110, and a peak of 200
        // gives 220.
        if (barData.getYMax() < this.maxY) {
            leftAxis.setAxisMaxValue(this.maxY);
        } else {
            leftAxis.setAxisMaxValue(barData.getYMax() * 1.1f);
        }

        Legend l = barChart.getLegend();
        // Visibility comes from setLegendEnabled and is applied again on each bind.
        l.setEnabled(this.isShowLegend);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // The dark theme uses white text for the x labels, left axis and legend; the light theme
        // uses gray.
        if (!this.isLightTheme) {
            xLabels.setTextColor(mContext.getResources().getColor(R.color.white));
            leftAxis.setTextColor(mContext.getResources().getColor(R.color.white));
            l.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            xLabels.setTextColor(mContext.getResources().getColor(R.color.common_text_gray));
            leftAxis.setTextColor(mContext.getResources().getColor(R.color.common_text_gray));
            l.setTextColor(mContext.getResources().getColor(R.color.common_text_gray));
        }
    }
}
