/*
 * Holds one named bar with its stacked values and turns a list of them into MPAndroidChart
 * BarData. Instances travel in Android Parcels, where the name and float array are written and
 * read back in the same order. cookData makes one stacked entry per item at x index i and builds
 * its x labels. It then applies the colors, stack labels, value text color and value formatter to
 * a single unnamed data set.
 */
package com.ralvinor.glance.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvinor.glance.view.Formatter.MyValueFormatter;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

public class SimpleBarChartData implements Parcelable {

    private String name;
    private float[] value;

    public SimpleBarChartData(String name, float[] value){
        this.name = name;
        this.value = value;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float[] getValue() {
        return value;
    }

    public void setValue(float[] value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeFloatArray(this.value);
    }

    protected SimpleBarChartData(Parcel in) {
        this.name = in.readString();
        this.value = in.createFloatArray();
    }

    public static final Parcelable.Creator<SimpleBarChartData> CREATOR = new Parcelable.Creator<SimpleBarChartData>() {
        @Override
        public SimpleBarChartData createFromParcel(Parcel source) {
            return new SimpleBarChartData(source);
        }

        @Override
        public SimpleBarChartData[] newArray(int size) {
            return new SimpleBarChartData[size];
        }
    };

    /**
     * colorSet and valueString apply to the stack segments in order; basicColor colors the value
     * text.
     */
    public static BarData cookData( ArrayList<SimpleBarChartData> rawDatas,
                                    String[] valueString, int[] colorSet, int basicColor,
                                    boolean needSimpliedLabels){
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < rawDatas.size(); i++) {
            float[] valSet = rawDatas.get(i).getValue();
            BarEntry barEntry = new BarEntry(valSet, i);
            yVals1.add(barEntry);
            // Simplified labels keep names only at the first, middle and last bars, put a dot at
            // the quarter and three-quarter bars, and leave the rest empty, so xVals stays as long
            // as the entries. With 8 bars, half is 4, quarter 2 and percent75 6, so names go at 0,
            // 4 and 7 and dots at 2 and 6. With 7 bars the odd branch gives half 2, quarter 1 and
            // percent75 5.
            if(needSimpliedLabels) {
                int half, quartar, percent75;
                if (rawDatas.size() % 2 == 0) {
                    half = rawDatas.size() / 2;
                } else {
                    half = rawDatas.size() / 2 - 1;
                }
                quartar = rawDatas.size() / 4;
                percent75 = rawDatas.size() * 3 / 4;
                // Names are checked first, so a bar that is both an end or middle and a quarter
                // point shows its name; with 2 bars, quarter is 0 and half is 1, so both bars show
                // names.
                if (i == half || i == 0 || i == rawDatas.size() - 1) {
                    xVals.add(rawDatas.get(i).getName());
                }else if(i == quartar || i == percent75){
                    xVals.add("\u30FB");
                }
                else {
                    xVals.add("");
                }
            }else{
                xVals.add(rawDatas.get(i).getName());
            }
        }

        BarDataSet set1 = new BarDataSet(yVals1, "");

        set1.setColors(colorSet);
        set1.setStackLabels(valueString);
        set1.setValueTextColor(basicColor);
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueFormatter(new MyValueFormatter());
        return data;
    }
}
