/*
 * Backs an Android list with run records, sorted once at construction by ProRunDataComparator in
 * the direction the caller asks for. The constructor adopts the caller's list, or an empty one for
 * null. addItem, changeList and clearList then edit or replace it without re-sorting, and each
 * calls notifyDataSetChanged. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag. It writes the record's start and end times and five numeric fields into the row.
 */
package com.ralvinor.glance.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.comparator.ProRunDataComparator;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RawProRunDataListAdaptor extends BaseAdapter{
    /**
     * The caller's list instance is kept, so the constructor's in-place sort reorders it for the
     * caller as well.
     */
    private ArrayList<ProRunData> proRunDatas;
    private LayoutInflater mInflater;

    public RawProRunDataListAdaptor(Activity activity, ArrayList<ProRunData> proRunDataList, boolean isAscOrder){
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (proRunDataList == null) {
            this.proRunDatas = new ArrayList<ProRunData>();
        } else {
            this.proRunDatas = proRunDataList;
        }
        Collections.sort(this.proRunDatas, new ProRunDataComparator(isAscOrder));
    }

    /**
     * Clears the shared list object and nulls the field. getCount and getItem read the field
     * without a null check, so this has to be the last call.
     */
    public void free() {
        if (this.proRunDatas != null) {
            this.proRunDatas.clear();
            this.proRunDatas = null;
        }
    }

    /**
     * Replaces the list rather than clearing it, so a list obtained from getData keeps its items.
     */
    public void clearList() {
        this.proRunDatas = new ArrayList<ProRunData>();
        notifyDataSetChanged();
    }

    /**
     * A new row lands at the end regardless of the sort order.
     */
    public void addItem(ProRunData proRunData){
        this.proRunDatas.add(proRunData);
        notifyDataSetChanged();
    }

    /**
     * Taken as given, with no sorting and no null check.
     */
    public void changeList(ArrayList<ProRunData> proRunDataList) {
        this.proRunDatas = proRunDataList;
        notifyDataSetChanged();
    }

    public ArrayList<ProRunData> getData() { return this.proRunDatas;}

    @Override
    public int getCount() {
        return proRunDatas.size();
    }

    @Override public ProRunData getItem(int position) {
        return proRunDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    private class ViewHolder {
        TextView sessionIndex;
        TextView fromTime;
        TextView toTime;
        TextView cadence;
        TextView step;
        TextView sum;
        TextView type;
        TextView avgpeak;
        TextView avgvalley;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProRunData proRun = getItem(position);
        ViewHolder holder;
        // Inflation and lookups run only for a fresh view; a recycled view carries its holder in
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_prorun_data_simplified, null);
            // use tag to store tempView them in memory
            holder = new ViewHolder();
            holder.fromTime = (TextView) convertView.findViewById(R.id.from_time);
            holder.toTime = (TextView) convertView.findViewById(R.id.to_time);
            holder.cadence = (TextView) convertView.findViewById(R.id.cadence);
            holder.step = (TextView) convertView.findViewById(R.id.prorun_step);
            holder.sum = (TextView) convertView.findViewById(R.id.prorun_sum);
            holder.avgpeak = (TextView) convertView.findViewById(R.id.avgpeak);
            holder.avgvalley = (TextView) convertView.findViewById(R.id.avgvalley);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every cell is rewritten on each bind, because a recycled row still shows the previous
        // record's values.
        holder.fromTime.setText(TimeHelper.convertUnixTimeToDefaultString(proRun.startTime));
        holder.toTime.setText(TimeHelper.convertUnixTimeToDefaultClockString(proRun.endTime));
        // Concatenating with "" renders each number as its plain decimal text.
        holder.cadence.setText("" + proRun.cadence);
        holder.step.setText("" + proRun.step);
        holder.sum.setText("" + proRun.sum);
        holder.avgpeak.setText("" + proRun.avgPeak);
        holder.avgvalley.setText("" + proRun.avgValley);

        return convertView;
    }
}
