/*
 * Backs an Android list with sleep records, sorted at construction by SleepDataComparator with a
 * fixed false argument, so callers cannot choose the direction. The constructor adopts the
 * caller's list, or an empty one for null. addItem, changeList and clearList edit or replace it
 * without sorting again, and each calls notifyDataSetChanged. getView reuses recycled rows through
 * a ViewHolder tag and fills in the start and end times, type, average and maximum rms, and
 * session index.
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
import com.ralvinor.glance.comparator.SleepDataComparator;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RawSleepDataListAdaptor extends BaseAdapter{
    private ArrayList<SleepData> sleepDatas;
    private LayoutInflater mInflater;

    /**
     * Unlike the posture and run adapters there is no order flag here; the false passed to the
     * comparator fixes the order.
     */
    public RawSleepDataListAdaptor(Activity activity, ArrayList<SleepData> sleepDatas){
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (sleepDatas == null) {
            this.sleepDatas = new ArrayList<SleepData>();
        } else {
            this.sleepDatas = sleepDatas;
        }
        // Sorts the caller's list in place, since its instance is kept rather than copied.
        Collections.sort(this.sleepDatas, new SleepDataComparator(false));
    }

    /**
     * Empties the shared list and nulls the field. Later getCount or getItem calls would then
     * dereference null, so call this last.
     */
    public void free() {
        if (this.sleepDatas != null) {
            this.sleepDatas.clear();
            this.sleepDatas = null;
        }
    }

    /**
     * Assigns a fresh list, so a list previously returned by getData is left intact.
     */
    public void clearList() {
        this.sleepDatas = new ArrayList<SleepData>();
        notifyDataSetChanged();
    }

    /**
     * Appends without sorting.
     */
    public void addItem(SleepData sleepData){
        this.sleepDatas.add(sleepData);
        notifyDataSetChanged();
    }

    /**
     * Used as given: not sorted and not checked for null.
     */
    public void changeList(ArrayList<SleepData> sleepDatas) {
        this.sleepDatas = sleepDatas;
        notifyDataSetChanged();
    }

    public ArrayList<SleepData> getData() { return this.sleepDatas;}

    @Override
    public int getCount() {
        return sleepDatas.size();
    }

    @Override public SleepData getItem(int position) {
        return sleepDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private class ViewHolder {
        TextView sessionIndex;
        TextView fromTime;
        TextView toTime;
        TextView avgRms;
        TextView maxRms;
        TextView sleepType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SleepData sleep = getItem(position);
        ViewHolder holder;
        // Only a fresh view is inflated and searched; recycled views bring their holder in the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sleep_data, null);
            // use tag to store tempView them in memory
            holder = new ViewHolder();
            holder.fromTime = (TextView) convertView.findViewById(R.id.from_time);
            holder.toTime = (TextView) convertView.findViewById(R.id.to_time);
            holder.sleepType = (TextView) convertView.findViewById(R.id.sleep_type);
            holder.avgRms = (TextView) convertView.findViewById(R.id.avg_rms);
            holder.maxRms = (TextView) convertView.findViewById(R.id.max_rms);
            holder.sessionIndex = (TextView) convertView.findViewById(R.id.session_idx);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All six cells are set on every bind so a recycled row shows nothing from its previous
        // record.
        holder.fromTime.setText(TimeHelper.convertUnixTimeToDefaultString(sleep.startTime));
        holder.toTime.setText(TimeHelper.convertUnixTimeToDefaultClockString(sleep.endTime));
        holder.sleepType.setText("" + sleep.type);
        holder.avgRms.setText("" + sleep.avgRms);
        holder.maxRms.setText("" + sleep.maxRms);
        holder.sessionIndex.setText("" + sleep.sessionIndex);

        return convertView;
    }
}
