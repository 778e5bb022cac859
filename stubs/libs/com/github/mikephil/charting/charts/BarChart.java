// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws stacked bars scaled from 0 to the left axis maximum (the axis maximum if set, else the
 * data maximum), the left axis labels, the x labels below and the value texts. No legend, grid,
 * touch, zoom or animation: those setters do nothing.
 */
public class BarChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private String mNoDataText = "No chart data available.";
    private int mMaxVisibleValueCount = 100;
    private boolean mDrawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /** Value texts are drawn only while the chart has fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleValueCount = count;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** Never drawn. */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String description) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * density);
        float textHeight = mPaint.getTextSize();
        int entryCount = 0;
        if (mData != null) {
            for (BarDataSet set : mData.getDataSets()) {
                entryCount += set.getEntries().size();
            }
        }
        if (entryCount == 0) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float max = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaxValue() : mData.getYMax();
        if (max <= 0) {
            max = 1;
        }

        // Left axis labels from 0 to max; their widest text sets where the bars start.
        int labelCount = mAxisLeft.needsOffset() ? mAxisLeft.getLabelCount() : 0;
        String[] yLabels = new String[labelCount];
        float gap = mAxisLeft.getXOffset() * density;
        float left = 0;
        YAxisValueFormatter yFormatter = mAxisLeft.getValueFormatter();
        for (int i = 0; i < labelCount; i++) {
            float v = max * i / (labelCount - 1);
            yLabels[i] = yFormatter != null ? yFormatter.getFormattedValue(v, mAxisLeft) : String.valueOf(v);
            left = Math.max(left, mPaint.measureText(yLabels[i]) + gap);
        }
        float top = textHeight;
        float bottom = getHeight() - (mXAxis.isDrawLabelsEnabled() ? textHeight * 1.5f : 0);
        float height = bottom - top;

        mPaint.setColor(mAxisLeft.getTextColor());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < labelCount; i++) {
            canvas.drawText(yLabels[i], left - gap, bottom - height * i / (labelCount - 1) + textHeight / 3, mPaint);
        }

        float slot = (getWidth() - left) / Math.max(1, mData.getXVals().size());
        if (mXAxis.isDrawLabelsEnabled()) {
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < mData.getXVals().size(); i++) {
                String label = mData.getXVals().get(i);
                float x = left + slot * (i + 0.5f);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mPaint.measureText(label) / 2;
                    x = Math.min(Math.max(x, half), getWidth() - half);
                }
                canvas.drawText(label, x, bottom + textHeight * 1.2f, mPaint);
            }
        }

        // Each entry's segments stacked from the bottom, segment k in the set's colour k.
        ValueFormatter valueFormatter = mData.getValueFormatter();
        canvas.save();
        canvas.clipRect(left, 0, getWidth(), bottom);
        for (int d = 0; d < mData.getDataSets().size(); d++) {
            BarDataSet set = mData.getDataSets().get(d);
            for (BarEntry e : set.getEntries()) {
                float x = left + slot * (e.getXIndex() + 0.5f);
                float half = slot * 0.4f;
                float sum = 0;
                float[] vals = e.getVals();
                for (int k = 0; k < vals.length; k++) {
                    float y0 = bottom - sum / max * height;
                    sum += vals[k];
                    mPaint.setColor(set.getColor(k));
                    canvas.drawRect(x - half, bottom - sum / max * height, x + half, y0, mPaint);
                }
                if (valueFormatter != null && entryCount < mMaxVisibleValueCount) {
                    float yTop = bottom - sum / max * height;
                    mPaint.setColor(set.getValueTextColor());
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(valueFormatter.getFormattedValue(e.getVal(), e, d, mViewPortHandler), x,
                            mDrawValueAboveBar ? yTop - textHeight / 3 : yTop + textHeight, mPaint);
                }
            }
        }
        canvas.restore();
    }
}
