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

/**
 * Lists raw sleep records: time range, type, average and maximum RMS, and session index.
 */
public class RawSleepDataListAdaptor extends BaseAdapter{
    private ArrayList<SleepData> sportDatas;
    private LayoutInflater mInflater;

    /**
     * Null becomes an empty list. The caller's list is sorted in place, always with
     * SleepDataComparator(false); callers cannot choose the order.
     */
    public RawSleepDataListAdaptor(Activity activity, ArrayList<SleepData> sportDatas){
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (sportDatas == null) {
            this.sportDatas = new ArrayList<SleepData>();
        } else {
            this.sportDatas = sportDatas;
        }
        Collections.sort(this.sportDatas, new SleepDataComparator(false));
    }

    /**
     * Clears the held list, which may be the caller's, then drops it; the list-reading methods
     * must not run afterwards.
     */
    public void free() {
        if (this.sportDatas != null) {
            this.sportDatas.clear();
            this.sportDatas = null;
        }
    }

    public void clearList() {
        this.sportDatas = new ArrayList<SleepData>();
        notifyDataSetChanged();
    }

    public void addItem(SleepData sportData){
        this.sportDatas.add(sportData);
        notifyDataSetChanged();
    }

    /**
     * The new list is shown as given, not sorted like the constructor's, and must be non-null
     * since getCount reads it.
     */
    public void changeList(ArrayList<SleepData> sleepDatas) {
        this.sportDatas = sleepDatas;
        notifyDataSetChanged();
    }

    public ArrayList<SleepData> getData() { return this.sportDatas;}

    @Override
    public int getCount() {
        return sportDatas.size();
    }

    @Override public SleepData getItem(int position) {
        return sportDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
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
        SleepData sport = getItem(position);
        ViewHolder holder;
        // Views are looked up once per inflated row and reused through the tag.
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

        holder.fromTime.setText(TimeHelper.convertUnixTimeToDefaultString(sport.startTime));
        holder.toTime.setText(TimeHelper.convertUnixTimeToDefaultClockString(sport.endTime));
        // Values are concatenated to text; an int passed to setText would be taken as a resource
        // id.
        holder.sleepType.setText("" + sport.type);
        holder.avgRms.setText("" + sport.avgRms);
        holder.maxRms.setText("" + sport.maxRms);
        holder.sessionIndex.setText("" + sport.sessionIndex);

        return convertView;
    }
}
