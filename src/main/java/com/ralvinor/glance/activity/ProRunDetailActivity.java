/*
 * Shows one run session whose index arrives as a long intent extra: duration, distance, calories,
 * peak step, intensity and speed values, and three per-minute bar charts. onCreate binds the views
 * and, for a non-negative index, starts a background task that reads the per-point rows and a
 * summary row for the last paired device; the task's post step fills the text views and builds the
 * charts. Distance and calories are derived per point from a stride estimate that combines profile
 * height, an activity level computed from the point's sum, and constants chosen by the device
 * algorithm version. Each cook method turns rows into one bar per start time, clears its no-data
 * flag once a value is positive, and pads with zero bars; initBarchart reads that flag to pick the
 * y-axis maximum.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.CaloriesManager;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.Formatter.MyValueFormatter;
import com.ralvinor.glance.view.Formatter.MyYAxisEqualWidthFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProRunDetailActivity extends MasterActivity {
    /**
     * Intent extra key; the caller must put a long, since onCreate reads it with getLongExtra and
     * treats a missing value as -1.
     */
    public static final String SESSION_INDEX = "SESSION_INDEX";
    private TextView prorun_detail_title;
    private TextView duration;
    private TextView distance;
    private TextView calories;
    private TextView pace;
    private TextView intensity;
    private TextView speed;
    private TextView session_time;

    private View back;

    private Context mContext;
    /**
     * Kept so a repeated getData call can cancel a task that is still running before starting a
     * new one.
     */
    private AsyncTask asyncData;

    // 步頻
    private BarChart bar1;
    // 活動強度
    private BarChart bar2;
    // 平均跑速
    private BarChart bar3;
    // 用來判斷圖是否無資料
    private boolean mIsBar1NoData;
    /**
     * These flags start true in onCreate and only the cook methods set them to false, so they must
     * be read after the matching cook method has run, as post does.
     */
    private boolean mIsBar2NoData;
    private boolean mIsBar3NoData;

    /**
     * -1 marks no session; any negative value shows an error toast and no data is loaded.
     */
    private long session_idx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session_idx = getIntent().getLongExtra(SESSION_INDEX, -1L);
        mContext = this;
        setContentView(R.layout.activity_prorun_section_detail);
        getSupportActionBar().hide();
        bar1 = (BarChart) findViewById(R.id.bar1);
        bar2 = (BarChart) findViewById(R.id.bar2);
        bar3 = (BarChart) findViewById(R.id.bar3);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        prorun_detail_title = (TextView) findViewById(R.id.prorun_detail_title);
        duration = (TextView) findViewById(R.id.duration);
        distance = (TextView) findViewById(R.id.distance);
        calories = (TextView) findViewById(R.id.calories);
        pace = (TextView) findViewById(R.id.pace);
        intensity = (TextView) findViewById(R.id.intensity);
        speed = (TextView) findViewById(R.id.speed);
        session_time = (TextView) findViewById(R.id.session_time);


        // Index 0 is accepted; only negative values are rejected.
        if (session_idx <= -1) {
            Toast.makeText(mContext, mContext.getString(R.string.toast_error_session_index_error), Toast.LENGTH_SHORT).show();
        } else {
            getData();
        }

        // The flags are set here after getData has started the task; the cook methods in post are
        // what turn them off.
        mIsBar1NoData = true;
        mIsBar2NoData = true;
        mIsBar3NoData = true;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation to every finish, including the one triggered by the back
        // view.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    private void getData() {

        // Only a task in the RUNNING state is cancelled; a finished task is simply replaced.
        if (asyncData != null && asyncData.getStatus() == AsyncTask.Status.RUNNING) {
            asyncData.cancel(true);
        }
        // The thread pool executor lets this task run alongside other tasks instead of waiting in
        // the serial default queue.
        asyncData = new AsyncData(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AsyncData extends CustomAsyncTask<Void, Void, Boolean> {
        private ArrayList<ProRunData> proRunDataArrayList;
        private ProRunData singleData;

        public AsyncData(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean work(Void... voids) {
            boolean b;
            try {
                proRunDataArrayList = ProRunLogDataManager.getProRunDataBySession(AppPref.getLastMac(), (int) session_idx);
                singleData = ProRunLogDataManager.getProRunSumAttributeBySession(AppPref.getLastMac(), (int) session_idx);
                b = true;
            } catch (DBNotAvailableException ex) {
                AppLog.e(ex.toString());
                b = false;
                // can not access DB
            }
            return b;
        }

        @Override
        protected void post(Boolean cal) {
            if (!cal) {
                return;
            }

            // Start and end times are milliseconds, so the difference is rounded to whole seconds
            // below, e.g. 90500 ms becomes 91 s.
            long totalDuration = singleData.endTime - singleData.startTime;

            prorun_detail_title.setText(TimeHelper.convertDayFormat(singleData.startTime, mContext));
            duration.setText(TimeHelper.getSecondsToHHmmss((int) Math.round(totalDuration / 1000.0), mContext));

            double totalDistance = 0;
            double totalCal = 0;

            long maxPace = 0;
            long maxIntensity = 0;
            long maxSpeed = 0;

            // Stride offset used in the height term; 110 by default, lowered to 100 for algorithm
            // versions 12 and 13 or later.
            int PEDO_STRIDE_ESTIMATION_Kh = 110;

            int intHeight = ProfileManager.getHeightFromProfile();

            // Calories and distance are only computed when rows exist; with none, the calories
            // view keeps its layout text and distance shows 0.
            if(proRunDataArrayList != null && proRunDataArrayList.size() > 0) {

                int sumPace = 0;
                int sumIntensity = 0;
                int sumSpeed = 0;
                ProRunData lastData = null;
                double actLvl;
                // K 預設用 4151 的值
                double K = 4151.0;
                // Combines major and minor firmware algorithm numbers into one value, e.g. major 0
                // and minor 13 give 13.
                int glanceAlgVer = GlanceApp.deviceFWALGMajorVer * 1000 + GlanceApp.deviceFWALGMinorVer;
                // Only exactly 12 uses K 5286; 13 and above use 4616; anything below 12 keeps 4151
                // and the offset 110.
                if(glanceAlgVer > 0 && glanceAlgVer == 12) {
                    K = 5286.0;
                    PEDO_STRIDE_ESTIMATION_Kh = 100;
                }
                else if(glanceAlgVer > 0 && glanceAlgVer >= 13) {
                    K = 4616.0;
                    PEDO_STRIDE_ESTIMATION_Kh = 100;
                }
                double userHeight;
                double stride;
                double dist;

                for (int i = 0; i < proRunDataArrayList.size(); i++) {
                    ProRunData prorun = proRunDataArrayList.get(i);
                    // A row whose start time equals the immediately preceding row's is skipped, so
                    // consecutive duplicates count once while non-adjacent ones still count.
                    if (lastData == null || lastData.startTime != prorun.startTime) {
                        sumPace += prorun.step;
                        sumIntensity += prorun.sum;
                        sumSpeed += prorun.avgValley * 10;
                        if (sumPace > maxPace) {
                            maxPace = sumPace;
                        }

                        if (sumIntensity > maxIntensity) {
                            maxIntensity = sumIntensity;
                        }
                        if (sumSpeed > maxSpeed) {
                            maxSpeed = sumSpeed;
                        }
                        // Because the sums are cleared after every counted row, the three maxima
                        // end up as the largest single-row value, not a running total.
                        sumPace = 0;
                        sumIntensity = 0;
                        sumSpeed = 0;

                        double d = (prorun.endTime - prorun.startTime) / 1000.;
                        // The row's cadence is used as its duration in seconds for the activity
                        // level and the speed below.
                        double dataDuration = prorun.cadence;

                        if (dataDuration > 0.0) {
                            // Activity level is the square root of sum divided by 31.25 times the
                            // duration, scaled by 2^24; a longer duration with the same sum gives
                            // a lower level.
                            actLvl = Math.sqrt(((prorun.sum / (31.25 * (double) dataDuration))) * 16777216.0); //2^24
                        } else {
                            // With no positive duration the divisor falls back to 1875, which is
                            // 31.25 times 60.
                            actLvl = Math.sqrt(((prorun.sum / 1875.0)) * 16777216.0); //2^24
                        }
                        // Every version except exactly 12 lowers the level by 900, so a small
                        // level can turn negative here.
                        if (glanceAlgVer < 12 || glanceAlgVer >= 13) {
                            actLvl = actLvl - 900.0;
                        }

                        // The stored height is divided by 100 and then clamped to between 140 and
                        // 190 before the stride formula.
                        userHeight = ((double) intHeight) / 100.0;
                        if (userHeight < 140.0) {
                            userHeight = 140.0;
                        } else if (userHeight > 190.0) {
                            userHeight = 190.0;
                        }
                        // Worked example: height 170, offset 110, level 5000, K 4151 gives 60 *
                        // 5000 / 415100 = 0.7227, whose square root is a stride of about 0.85.
                        stride = ((userHeight - PEDO_STRIDE_ESTIMATION_Kh) * actLvl / (100.0 * K));
                        // A zero or negative product, for instance from a negative activity level,
                        // gives stride 0, which the next check raises to 0.6.
                        if (stride > 0.0) {
                            stride = Math.sqrt(stride);
                        } else {
                            stride = 0.0;
                        }
                        // The stride is kept between 0.6 and 1.2 times the unclamped height / 100;
                        // with height 170 the cap is 204, so 0.85 stays unchanged.
                        if (stride < 0.6f) { // Fixed 0.6 m
                            stride = 0.6f;
                        } else if (stride > ((double) intHeight / 100.0 * 1.2f)) {
                            stride = ((double) intHeight * 1.2f / 100.0);
                        }

                        // Distance per row is stride times steps, e.g. 0.85 * 150 = 127.5, added
                        // to the total before the per-row value is divided by 1000.
                        dist = (stride * prorun.step);
                        totalDistance += dist;

                        dist = dist / 1000.0;
                        // Speed is distance in thousands over the duration in hours; a zero
                        // duration leaves speed 0 instead of dividing by zero.
                        double ddh = dataDuration / 3600.0;
                        double speedPerHour = 0.0;
                        if (ddh > 0.0) {
                            speedPerHour = ((double) dist) / ddh;
                        }
                        // Calories come from the row's speed and its duration truncated to whole
                        // seconds, and are summed across all counted rows.
                        double calories = CaloriesManager.getProRunCaloriesPerProRunData(speedPerHour, (long)dataDuration);
                        totalCal += calories;
                    }
                    lastData = prorun;
                }

                // The calorie total is rounded to a whole number before display.
                calories.setText(Math.round(totalCal) + " " + mContext.getString(R.string.unit_cal));
            }
            String strTotalDistance;
            // Metric profiles show the total divided by 1000 as km; others convert the same total
            // to miles.
            if (ProfileManager.getUnitMetricFromProfile()) {
                // 公尺為單位轉換成公里為單位
                totalDistance = (totalDistance / 1000.0);
                // The pattern keeps at most two decimals and drops trailing zeros, e.g. 1234.5
                // becomes 1.2345 and prints as 1.23.
                DecimalFormat df = new DecimalFormat("#.##");
                df.setRoundingMode(RoundingMode.HALF_DOWN);
                strTotalDistance = df.format(totalDistance).toString() + " " + ProRunDetailActivity.this.getResources().getString(R.string.unit_km);
            }
            else {
                totalDistance = ConvertUnit.convertMetertoMile(totalDistance);
                DecimalFormat df = new DecimalFormat("#.##");
                df.setRoundingMode(RoundingMode.HALF_DOWN);
                strTotalDistance = df.format(totalDistance).toString() + " " + ProRunDetailActivity.this.getResources().getString(R.string.unit_mile);
            }
            distance.setText(strTotalDistance);

            pace.setText(ProRunDetailActivity.this.getResources().getString(R.string.dashboard_prorun_max) + " " + maxPace);
            intensity.setText(ProRunDetailActivity.this.getResources().getString(R.string.dashboard_prorun_max) + " " + maxIntensity);
            // The metric label shows the peak speed value as it was summed; the imperial branch
            // converts it to feet and rounds first.
            if (ProfileManager.getUnitMetricFromProfile()) {
                speed.setText(ProRunDetailActivity.this.getResources().getString(R.string.dashboard_prorun_max)
                        + " " + maxSpeed + " " + ProRunDetailActivity.this.getResources().getString(R.string.unit_m_pre_min));
            }
            else {
                // maxSpeed is converted here before being passed to the speed chart, so the axis
                // maximum matches the bars that cookSpeedData also converts to feet.
                maxSpeed = (int)Math.round(ConvertUnit.convertMetertoFt(maxSpeed));
                speed.setText(ProRunDetailActivity.this.getResources().getString(R.string.dashboard_prorun_max) + " " + maxSpeed + " " + ProRunDetailActivity.this.getResources().getString(R.string.unit_ft_pre_min));
            }
            // The session time range comes from the summary row, not from the per-point rows.
            session_time.setText(TimeHelper.get24HHmm(singleData.startTime) + " - " + TimeHelper.get24HHmm(singleData.endTime));
            // Each chart gets its cooked data, its no-data flag and its peak value; the cook call
            // runs first in each argument list, so the flag it clears is seen by initBarchart.
            initBarchart(bar1, cookStepData(proRunDataArrayList), mIsBar1NoData, maxPace);
            initBarchart(bar2, cookIntensityData(proRunDataArrayList), mIsBar2NoData, maxIntensity);
            initBarchart(bar3, cookSpeedData(proRunDataArrayList), mIsBar3NoData, maxSpeed);
        }
    }

    /**
     * Builds one bar per row start time holding that row's steps, then pads with zero bars; the
     * two methods below follow the same steps for intensity and speed.
     */
    private BarData cookStepData(ArrayList<ProRunData> mProRunDatas) {
        SimpleBarChartData simpleBarChartData;
        ArrayList<SimpleBarChartData> mSimpleBarChartDatas = new ArrayList<>();
        ProRunData lastData = null;
        // A one-element array is passed to each bar, and a new array is made after each bar so a
        // bar already added is not handed an array the next row writes into.
        float[] sumValue = {0};
        long firstTime = 0;
        long lastTime = 0;
        String title;
        for (ProRunData data : mProRunDatas) {
            // The same consecutive-duplicate rule as in post, so the bars line up with the rows
            // counted for the totals.
            if (lastData == null || lastData.startTime != data.startTime) {
                // firstTime keeps the first counted row's start, while lastTime is overwritten on
                // every counted row and ends at the last one.
                if (firstTime == 0) { // 當 firstTime 等於 0 記當前時間
                    firstTime = data.startTime;
                }
                lastTime = data.startTime; // 後面的時間會蓋掉前面的，所以會取到最後一點的時間
                sumValue[0] += data.step;
                if (sumValue[0] > 0) {
                    mIsBar1NoData = false;
                }

                title = TimeHelper.get24HHmm(data.startTime);
                simpleBarChartData = new SimpleBarChartData(title, sumValue);
                mSimpleBarChartDatas.add(simpleBarChartData);
                sumValue = new float[]{0};
            }
            lastData = data;
        }

        // 補齊資料不夠的時間 (one bar per minute, up to 30 minutes after the first point)
        long tmpIndex = 60000L;
        long t = lastTime;
        // Adds zero bars every minute from the last row's start until 30 minutes after the first,
        // e.g. first at 10:00 and last at 10:12 adds 19 bars, 10:12 through 10:30; with no rows
        // both times are 0 and 31 bars from time 0 are added.
        while (t <= (30 * tmpIndex) + firstTime) {
            sumValue[0] = 0;
            title = TimeHelper.get24HHmm(t);
            simpleBarChartData = new SimpleBarChartData(title, sumValue);
            mSimpleBarChartDatas.add(simpleBarChartData);
            t += tmpIndex;
        }

        // All bars share one green color, with gray used for the value text.
        BarData data = SimpleBarChartData.cookData(mSimpleBarChartDatas, new String[]{}, new int[]{getResources().getColor(R.color.barchart_green)}, getResources().getColor(R.color.common_text_gray), true);
        data.setValueFormatter(new MyValueFormatter());
        return data;
    }

    private BarData cookIntensityData(ArrayList<ProRunData> mProRunDatas) {
        SimpleBarChartData simpleBarChartData;
        ArrayList<SimpleBarChartData> mSimpleBarChartDatas = new ArrayList<>();

        ProRunData lastData = null;
        float[] sumValue = {0};
        long firstTime = 0;
        long lastTime = 0;
        String title;
        for (ProRunData data : mProRunDatas) {
            if ( lastData == null || lastData.startTime != data.startTime) {
                if (firstTime == 0) {
                    firstTime = data.startTime;
                }
                lastTime = data.startTime; // 後面的時間會蓋掉前面的，所以會取到最後一點的時間
                sumValue[0] += data.sum;
                if (sumValue[0] > 0) {
                    mIsBar2NoData = false;
                }

                title = TimeHelper.get24HHmm(data.startTime);
                simpleBarChartData = new SimpleBarChartData(title, sumValue);
                mSimpleBarChartDatas.add(simpleBarChartData);
                sumValue = new float[]{0};
            }
            lastData = data;
        }

        long tmpIndex = 60000L;
        long t = lastTime;
        while (t <= firstTime + (tmpIndex * 30)) {
            sumValue[0] = 0;
            title = TimeHelper.get24HHmm(t);
            simpleBarChartData = new SimpleBarChartData(title, sumValue);
            mSimpleBarChartDatas.add(simpleBarChartData);
            t += tmpIndex;
        }

        BarData data = SimpleBarChartData.cookData(mSimpleBarChartDatas, new String[]{}, new int[]{getResources().getColor(R.color.barchart_green)}, getResources().getColor(R.color.common_text_gray), true);
        data.setValueFormatter(new MyValueFormatter());
        return data;
    }

    private BarData cookSpeedData(ArrayList<ProRunData> mProRunDatas) {
        SimpleBarChartData simpleBarChartData;
        ArrayList<SimpleBarChartData> mSimpleBarChartDatas = new ArrayList<>();

        ProRunData lastData = null;
        float[] sumValue = {0};
        long firstTime = 0;
        long lastTime = 0;
        String title;
        for (ProRunData data : mProRunDatas) {
            if (lastData == null || lastData.startTime != data.startTime) {
                if (firstTime == 0) {
                    firstTime = data.startTime;
                }
                lastTime = data.startTime; // 後面的時間會蓋掉前面的，所以會取到最後一點的時間
                // Speed bars use avgValley times 10, the same scale as maxSpeed in post.
                sumValue[0] += data.avgValley * 10.0F;
                if (!ProfileManager.getUnitMetricFromProfile()) {
                    // For non-metric profiles each bar is converted to feet and rounded, so the
                    // no-data check below tests the converted value.
                    sumValue[0] = Math.round(ConvertUnit.convertMetertoFt(sumValue[0]));
                }
                if (sumValue[0] > 0) {
                    mIsBar3NoData = false;
                }

                title = TimeHelper.get24HHmm(data.startTime);
                simpleBarChartData = new SimpleBarChartData(title, sumValue);
                mSimpleBarChartDatas.add(simpleBarChartData);
                sumValue = new float[]{0};
            }
            lastData = data;
        }

        long tmpIndex = 60000L;
        long t = lastTime;
        while (t <= firstTime + (tmpIndex * 30)) {
            sumValue[0] = 0;
            title = TimeHelper.get24HHmm(t);
            simpleBarChartData = new SimpleBarChartData(title, sumValue);
            mSimpleBarChartDatas.add(simpleBarChartData);
            t += tmpIndex;
        }

        BarData data = SimpleBarChartData.cookData(mSimpleBarChartDatas, new String[]{}, new int[]{getResources().getColor(R.color.barchart_green)}, getResources().getColor(R.color.common_text_gray), true);
        data.setValueFormatter(new MyValueFormatter());
        return data;
    }

    /**
     * Styles a chart with touch, zoom and the right axis off, sets the y-axis maximum from
     * IsNoData and maxY, then attaches the data and hides the legend.
     */
    private void initBarchart(BarChart barChart1, BarData barData, boolean IsNoData, long maxY) {
        {   // // Chart Style // //
            barChart1.setDescription("");

            barChart1.setMaxVisibleValueCount(1440);

            barChart1.setDoubleTapToZoomEnabled(false);
            barChart1.setTouchEnabled(false);

            barChart1.setDragDecelerationEnabled(false);

            barChart1.setAutoScaleMinMaxEnabled(true);

            barChart1.setDescription("");
            barChart1.setPinchZoom(false);

            barChart1.setDrawGridBackground(false);
            barChart1.setDrawBarShadow(false);
            barChart1.setDrawValueAboveBar(false);
            barChart1.getAxisRight().setEnabled(false); // disable right y axis

        }

        barChart1.setNoDataText(mContext.getString(R.string.common_dashboard_no_data));
        {   // // X-Axis Style // //
            XAxis xLabels = barChart1.getXAxis();
            xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
            xLabels.setDrawGridLines(false);
            xLabels.setAvoidFirstLastClipping(true);
            xLabels.setSpaceBetweenLabels(0);
            xLabels.setTextColor(getResources().getColor(R.color.common_text_gray));
        }


        {   // // Y-Axis Style // //
            YAxis leftAxis = barChart1.getAxisLeft();

            // horizontal grid lines
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridLineWidth(0);
            leftAxis.setLabelCount(3, true);
            leftAxis.setValueFormatter(new MyYAxisEqualWidthFormatter());

            leftAxis.setDrawAxisLine(false);
            leftAxis.setTextColor(getResources().getColor(R.color.common_text_gray));

            if (leftAxis.needsOffset()) {
                leftAxis.setXOffset(10f);
            }

            // With no positive value the axis is fixed at 100 so an empty chart still has a scale.
            if (IsNoData) {
                leftAxis.setAxisMaxValue(100.0f);
            } else {
                // round the axis maximum up to the next multiple of 50
                long title = maxY / 50;
                // Rounds the peak up to a multiple of 50, e.g. 120 gives 120 / 50 = 2, remainder
                // 20 raises it to 3, so the maximum is 150; exactly 100 stays 100.
                if (maxY % 50 > 0) {
                    title++;
                }
                leftAxis.setAxisMaxValue(50 * title);
            }
        }
        {   // // Set Legend Style //
            Legend l = barChart1.getLegend();
            l.setPosition(Legend.LegendPosition.BELOW_CHART_RIGHT);
            l.setFormSize(9f);
            l.setTextSize(11f);
            l.setXEntrySpace(4f);
        }

        barChart1.setData(barData);
        barChart1.animateXY(0, 0);

        {
            barChart1.getLegend().setEnabled(false);
        }
    }

    /**
     * Maps an intensity sum to one of 16 color levels by ascending thresholds, e.g. 600 falls in
     * the 501 to 750 band and gets level 3, and anything above 26000 gets level 16.
     */
    private int colorSelector(long sum) {
        int color = 0;

        if (sum <= 250) {
            color = getResources().getColor(R.color.intentsity_level_1);
        } else if (sum <= 500) {
            color = getResources().getColor(R.color.intentsity_level_2);
        } else if (sum <= 750) {
            color = getResources().getColor(R.color.intentsity_level_3);
        } else if (sum <= 1000) {
            color = getResources().getColor(R.color.intentsity_level_4);
        } else if (sum <= 1500) {
            color = getResources().getColor(R.color.intentsity_level_5);
        } else if (sum <= 2000) {
            color = getResources().getColor(R.color.intentsity_level_6);
        } else if (sum <= 3500) {
            color = getResources().getColor(R.color.intentsity_level_7);
        } else if (sum <= 5000) {
            color = getResources().getColor(R.color.intentsity_level_8);
        } else if (sum <= 7000) {
            color = getResources().getColor(R.color.intentsity_level_9);
        } else if (sum <= 9000) {
            color = getResources().getColor(R.color.intentsity_level_10);
        } else if (sum <= 11500) {
            color = getResources().getColor(R.color.intentsity_level_11);
        } else if (sum <= 14000) {
            color = getResources().getColor(R.color.intentsity_level_12);
        } else if (sum <= 17000) {
            color = getResources().getColor(R.color.intentsity_level_13);
        } else if (sum <= 20000) {
            color = getResources().getColor(R.color.intentsity_level_14);
        } else if (sum <= 26000) {
            color = getResources().getColor(R.color.intentsity_level_15);
        } else {
            color = getResources().getColor(R.color.intentsity_level_16);
        }
        return color;
    }

}
