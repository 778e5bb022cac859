/*
 * Backs a RecyclerView of run sessions, one card per ProRunData, each showing a per-minute
 * intensity bar chart, an estimated distance, step count, average speed, time range and a date
 * divider. The constructor queries each session's maximum values from ProRunLogDataManager to find
 * one shared intensity ceiling, which initBarchart uses so every card's chart has the same scale.
 * onBindViewHolder reloads the session's minute records from the database, hands them to
 * cookIntensityData and initBarchart, and runs its own stride model over the same records to get
 * the distance. A card tap starts ProRunDetailActivity through the hosting MainActivity, passing
 * the session index.
 */
package com.ralvinor.glance.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.ProRunDetailActivity;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.Formatter.MyValueFormatter;
import com.ralvinor.glance.view.Formatter.MyYAxisEqualWidthFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProRunRecycleViewAdapter extends RecyclerView.Adapter<ProRunRecycleViewAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<ProRunData> mProRunDatas;
    /**
     * Largest per-session maximum sum found at construction. It stays 0 if the list is empty or
     * every lookup fails, and it is not recomputed if the list changes afterwards.
     */
    private long mMaxIntensity = 0;

    public ProRunRecycleViewAdapter(Context context, ArrayList<ProRunData> list) {
        mContext = context;
        mProRunDatas = list;
        if (mProRunDatas != null && mProRunDatas.size() > 0) {
            for (int i = 0; i < mProRunDatas.size(); i++) {
                ProRunData prorun = mProRunDatas.get(i);
                if (prorun != null) {
                    // sessionIndex is narrowed to int for the query, while the detail intent below
                    // passes the full long value.
                    int session_id = (int) prorun.sessionIndex;
                    ProRunData maxValues = null;
                    try {
                        // A DBNotAvailableException for one session is logged and that session is
                        // skipped, so the ceiling comes only from the sessions that could be read.
                        maxValues = ProRunLogDataManager.getProRunMaxValueBySession(AppPref.getLastMac(), session_id);
                    } catch (DBNotAvailableException e) {
                        AppLog.e("Database is not available");
                    }
                    if (maxValues != null && maxValues.sum > mMaxIntensity) {
                        mMaxIntensity = maxValues.sum;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mProRunDatas.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_prorun_cardview, viewGroup, false);
        final ViewHolder pvh = new ViewHolder(v);
        pvh.setViewHolderClicks(new ViewHolder.ViewHolderClicks() {

            @Override
            public void onCardview(CardView caller) {
                // The position is read at click time rather than captured at creation, because
                // holders are reused for other rows. NO_POSITION means the holder has no current
                // adapter position, and the click is then ignored.
                int position = pvh.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // mContext must be a MainActivity, since the intent is launched through its
                    // modelActivity method. The key SESSION_INDEX carries the long session index.
                    Intent intent = new Intent(mContext, ProRunDetailActivity.class);
                    AppLog.d("session index(" + position + ") = " + mProRunDatas.get(position).sessionIndex);
                    Bundle bundle = new Bundle();
                    bundle.putLong("SESSION_INDEX", mProRunDatas.get(position).sessionIndex);
                    intent.putExtras(bundle);
                    ((MainActivity) mContext).modelActivity(intent);
                }
            }

            @Override
            public void onArrow(ImageView callerImage) {

            }
        });
        return pvh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        ProRunData data = mProRunDatas.get(i);
        AppLog.d(data.toString());
        // Fallback distance: the stride loop first resets it to 0, so this value is shown only
        // when the database read below throws before that reset.
        double totalDistance = data.avgValley * 10.0f;
        try {
            ArrayList<ProRunData> datas = ProRunLogDataManager.getProRunDataBySession(AppPref.getLastMac(), (int) data.sessionIndex);
            initBarchart(viewHolder.chart, cookIntensityData(datas));
            ProRunData lastData = null;
            double K = 4151.0;
            int PEDO_STRIDE_ESTIMATION_Kh = 110;
            // Folds the firmware algorithm version into one number, e.g. major 0 minor 12 gives 12
            // and major 1 minor 0 gives 1000. Exactly 12 selects K 5286, 13 or more selects K
            // 4616, and anything else, including 0, keeps K 4151. Both newer cases use Kh 100
            // instead of 110.
            int glanceAlgVer = GlanceApp.deviceFWALGMajorVer * 1000 + GlanceApp.deviceFWALGMinorVer;
            if (glanceAlgVer > 0 && (glanceAlgVer == 12)) {
                K = 5286.0;
                PEDO_STRIDE_ESTIMATION_Kh = 100;
            }
            if (glanceAlgVer > 0 && (glanceAlgVer >= 13)) {
                K = 4616.0;
                PEDO_STRIDE_ESTIMATION_Kh = 100;
            }
            int intHeight = ProfileManager.getHeightFromProfile();
            double newActLvl, userHeight, stride, dist;
            totalDistance = 0;
            for (ProRunData prorun : datas) {
                // A record that repeats the previous record's startTime is skipped, as in
                // cookIntensityData, so each distinct minute counts once. This relies on
                // duplicates being adjacent in the returned order.
                if (lastData == null || lastData.startTime != prorun.startTime) {
                    if (prorun.cadence > 0) {
                        // With a cadence the sum is divided by 31.25 times the cadence. Without
                        // one the divisor is 1875, the same as for a cadence of 60.
                        newActLvl = prorun.sum / (31.25 * prorun.cadence);
                        newActLvl = Math.sqrt(newActLvl * 16777216.0);
                    } else {
                        newActLvl = prorun.sum / (1000.0 / 32.0 * 60.0);
                        newActLvl = Math.sqrt(newActLvl * 16777216.0);
                    }
                    // The 900 offset is skipped only when the version is exactly 12, since no
                    // other integer lies between 12 and 13.
                    if (!(glanceAlgVer >= 12 && glanceAlgVer < 13)) {
                        newActLvl -= 900.0;
                    }
                    // e.g. intHeight 20000 gives 200, which is clamped to 190, and 12000 gives
                    // 120, which is raised to 140.
                    userHeight = intHeight / 100.0;
                    if (userHeight < 140) {
                        userHeight = 140;
                    } else if (userHeight > 190) {
                        userHeight = 190;
                    }
                    stride = (userHeight - PEDO_STRIDE_ESTIMATION_Kh) * newActLvl;
                    stride /= (100.0 * K);
                    // A non-positive product, as when the 900 offset makes newActLvl negative,
                    // gives stride 0. The lower clamp then lifts it to the minimum, so every
                    // counted minute adds at least that minimum times its steps.
                    if (stride > 0) {
                        stride = Math.sqrt(stride);
                    } else {
                        stride = 0.0;
                    }
                    if (stride < 0.6000000238418579) {
                        stride = 0.6000000238418579;
                    } else if (stride > (intHeight / 100.0 * 1.2000000476837158)) {
                        stride = (intHeight * 1.2000000476837158 / 100.0);
                    }
                    dist = stride * prorun.step;
                    totalDistance += dist;
                }
                lastData = prorun;
            }
        } catch (DBNotAvailableException ex) {
            AppLog.e(ex.toString());
        }
        // Three durations come from the same millisecond span: e.g. 89,600 ms gives min
        // round(1.49)=1, sec round(89.6)=90 and durationInSec 89 by truncation. sec drives the
        // displayed time, durationInSec the speed divisor, and min only whether a speed is shown.
        int min = (int) Math.round((data.endTime * 1.0 - data.startTime * 1.0) / 1000.0 / 60.0);
        int sec = (int) Math.round((data.endTime * 1.0 - data.startTime * 1.0) / 1000.0);
        int durationInSec = (int) ((data.endTime * 1.0 - data.startTime * 1.0) / 1000);
        // Keeps the metre total, because totalDistance is converted to km or miles below while
        // speed is computed from metres.
        double totalDistanceInMeter = totalDistance;
        viewHolder.time.setText(TimeHelper.getSecondsToHHmmss(sec, mContext));
        String strTotalDistance;
        // At most two decimals with trailing zeros dropped, e.g. 1.50 shows as 1.5; exact ties
        // round down.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.HALF_DOWN);
        if (ProfileManager.getUnitMetricFromProfile()) {
            totalDistance /= 1000f;
            strTotalDistance = df.format(totalDistance) + mContext.getString(R.string.unit_km);
        } else {
            totalDistance = ConvertUnit.convertMetertoMile(totalDistance);
            strTotalDistance = df.format(totalDistance) + mContext.getString(R.string.unit_mile);
        }
        viewHolder.distance.setText(strTotalDistance);
        // The singular unit is used for 0 and 1 steps; the plural appears only above 1.
        viewHolder.step.setText(data.step + (data.step > 1 ? mContext.getString(R.string.unit_steps) : mContext.getString(R.string.unit_step)));
        double speed;
        if (!ProfileManager.getUnitMetricFromProfile()) {
            // Metres per minute, converted to feet per minute. When min rounds to 0, for spans
            // under 30 seconds, 0 is shown instead of the formatted speed.
            speed = totalDistanceInMeter / (float) (durationInSec / 60.0f);
            speed = ConvertUnit.convertMetertoFt(speed);
            viewHolder.avg.setText(mContext.getString(R.string.dashboard_prorun_avg) + " " + (min == 0 ? 0 : df.format(speed))
                    + mContext.getString(R.string.unit_ft_pre_min));
        } else {
            speed = totalDistanceInMeter / (float) (durationInSec / 60.0f);
            viewHolder.avg.setText(mContext.getString(R.string.dashboard_prorun_avg) + " " + (min == 0 ? 0 : df.format(speed))
                    + mContext.getString(R.string.unit_m_pre_min));
        }

        viewHolder.range_time.setText(TimeHelper.get24HHmm(data.startTime) + " - " + TimeHelper.get24HHmm(data.endTime));

        // A date divider appears on the first row and wherever a row starts on a different day
        // from the row above, so each date appears once only if the list is grouped by day. Other
        // rows set GONE explicitly because holders are recycled.
        if (i > 0) {
            if (TimeHelper.notSameDayFromLong(mProRunDatas.get(i).startTime, mProRunDatas.get(i - 1).startTime)) {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(TimeHelper.convertDayFormat(mProRunDatas.get(i).startTime, mContext));
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }
        } else {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(TimeHelper.convertDayFormat(mProRunDatas.get(i).startTime, mContext));
        }

    }

    /**
     * Caches one card's views and forwards its clicks to the ViewHolderClicks listener that
     * onCreateViewHolder installs.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface ViewHolderClicks {
            void onCardview(CardView caller);

            void onArrow(ImageView callerImage);
        }

        public TextView title;
        public CardView cv;
        public TextView time;
        public TextView distance;
        public TextView step;
        public TextView avg;
        public TextView range_time;
        public BarChart chart;
        public ViewHolderClicks mListener;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.divider_date);
            cv = (CardView) itemView.findViewById(R.id.item_prorun_cv);
            chart = (BarChart) itemView.findViewById(R.id.item_prorun_chart);
            time = (TextView) itemView.findViewById(R.id.item_prorun_time);
            distance = (TextView) itemView.findViewById(R.id.item_prorun_distance);
            step = (TextView) itemView.findViewById(R.id.item_prorun_step);
            avg = (TextView) itemView.findViewById(R.id.item_prorun_avg);
            range_time = (TextView) itemView.findViewById(R.id.item_prorun_range_time);
            // Only the card registers this holder as its click listener, so in the code shown
            // onClick is reached from the card alone.
            cv.setOnClickListener(this);
        }

        public void setViewHolderClicks(final ViewHolderClicks item) {
            mListener = item;
        }

        @Override
        public void onClick(View v) {
            // mListener must be set before the first click; onCreateViewHolder sets it right after
            // construction.
            if (v instanceof CardView)
                mListener.onCardview((CardView) v);
            else
                mListener.onArrow((ImageView) v);
        }

    }

    /**
     * Turns off touch, zoom, grid lines, axis labels, the right axis and the legend, so the chart
     * is a static picture of the bars.
     */
    private void initBarchart(BarChart barChart1, BarData barData) {
        barChart1.setDoubleTapToZoomEnabled(false);
        barChart1.setTouchEnabled(false);
        barChart1.setDragDecelerationEnabled(false);
        barChart1.setAutoScaleMinMaxEnabled(true);
        barChart1.setDescription("");
        barChart1.setPinchZoom(false);
        barChart1.setDrawBarShadow(false);
        barChart1.setDrawValueAboveBar(false);
        barChart1.getAxisRight().setEnabled(false);
        barChart1.setNoDataText(mContext.getString(R.string.common_dashboard_no_data));

        XAxis xLabels = barChart1.getXAxis();
        xLabels.setDrawGridLines(false);
        xLabels.setDrawLabels(false);
        YAxis leftAxis = barChart1.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setValueFormatter(new MyYAxisEqualWidthFormatter());
        // The ceiling comes from the shared mMaxIntensity. Below 3000 the axis stays at 3000;
        // otherwise it adds 10% headroom, e.g. 5000 gives 5500.
        if (mMaxIntensity < 3000) {
            leftAxis.setAxisMaxValue(3000f);
        } else {
            leftAxis.setAxisMaxValue(mMaxIntensity * 1.1f);
        }
        barChart1.setData(barData);
        barChart1.animateXY(0, 0);

        Legend legend = barChart1.getLegend();
        legend.setEnabled(false);
        xLabels.mLabelWidth = 10;

    }

    /**
     * Builds one bar per distinct startTime in the session's records, each holding that record's
     * sum in a one-element array. It then pads with zero bars at one-minute steps from the last
     * record's time to 30 minutes after the first.
     */
    private BarData cookIntensityData(ArrayList<ProRunData> mProRunDatas) {
        ArrayList<SimpleBarChartData> mSimpleBarChartDatas = new ArrayList<SimpleBarChartData>();

        ProRunData lastData = null;
        float[] sumValue = new float[1];
        sumValue[0] = 0;
        long startTime = 0, endTime = 0;
        for (ProRunData data : mProRunDatas) {
            if (lastData == null || lastData.startTime != data.startTime) {
                if (startTime == 0) {
                    startTime = data.startTime;
                }
                endTime = data.startTime;
                sumValue[0] += (float) data.sum;
                String title = TimeHelper.get24HHmm(data.startTime);
                SimpleBarChartData simpleBarChartData = new SimpleBarChartData(title, sumValue);
                mSimpleBarChartDatas.add(simpleBarChartData);
                // Each bar gets its own array before the next record's sum is added.
                sumValue = new float[1];
                sumValue[0] = 0;
            }
            lastData = data;
        }

        // e.g. a first record at 10:00 and a last at 10:12 add zero bars from 10:12 through 10:30,
        // 19 in all. A session longer than 30 minutes adds none, and an empty list, where both
        // times are 0, adds 31 bars starting at time 0. All padding bars share one zeroed array.
        for (long start = endTime; start <= startTime + 30 * 60 * 1000; start += 60 * 1000) {
            sumValue[0] = 0;
            String title = TimeHelper.get24HHmm(start);
            SimpleBarChartData simpleBarChartData = new SimpleBarChartData(title, sumValue);
            mSimpleBarChartDatas.add(simpleBarChartData);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> xVals = new ArrayList<String>();
        int[] colors = {mContext.getResources().getColor(R.color.barchart_green)};
        for (int i = 0; i < mSimpleBarChartDatas.size(); i++) {
            float[] valSet = mSimpleBarChartDatas.get(i).getValue();
            // Bars are indexed by list position, so their x order is the insertion order above,
            // and all of them sit in the single green data set.
            yVals1.add(new BarEntry(valSet, i));
            xVals.add(mSimpleBarChartDatas.get(i).getName());
        }

        BarDataSet set1 = new BarDataSet(yVals1, "");
        set1.setColors(colors);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueFormatter(new MyValueFormatter());
        return data;
    }

}
