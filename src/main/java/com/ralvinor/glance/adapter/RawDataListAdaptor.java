/*
 * Feeds a list widget with SportDataAllType summaries, one inflated item_sport_data row per record
 * showing the start and end times, walk, run and rest figures and the total distance. The
 * constructor keeps the given list itself after sorting it in place with
 * SportDataAllTypeComparator(false), and a null list becomes an empty one. addItem appends without
 * re-sorting and clearList swaps in a new empty list; both notify observers so the view refreshes.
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
import com.ralvinor.glance.comparator.SportDataAllTypeComparator;
import com.ralvinor.glance.model.SportDataAllType;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RawDataListAdaptor extends BaseAdapter {
    private ArrayList<SportDataAllType> sportDatas;
    private LayoutInflater mInflater;

    public RawDataListAdaptor(Activity activity, ArrayList<SportDataAllType> sportDatas) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (sportDatas == null) {
            this.sportDatas = new ArrayList<SportDataAllType>();
        } else {
            this.sportDatas = sportDatas;
        }
        Collections.sort(this.sportDatas, new SportDataAllTypeComparator(false));
    }

    /**
     * Empties the list the adapter shares with its caller and drops the reference. getCount and
     * getView must not run afterwards, because they use the list directly.
     */
    public void free() {
        if (sportDatas != null) {
            sportDatas.clear();
            sportDatas = null;
        }
    }

    /**
     * Replaces the list rather than clearing it, so a list passed in earlier or returned by
     * getData keeps its items.
     */
    public void clearList() {
        sportDatas = new ArrayList<SportDataAllType>();
        notifyDataSetChanged();
    }

    public void addItem(SportDataAllType sportData) {
        sportDatas.add(sportData);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so changes made through it appear on the next refresh.
     */
    public ArrayList<SportDataAllType> getData() {
        return sportDatas;
    }

    @Override
    public int getCount() {
        return sportDatas.size();
    }

    @Override
    public SportDataAllType getItem(int i) {
        return sportDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    private class ViewHolder {
        TextView fromTime;
        TextView toTime;
        TextView walkCount;
        TextView walkDuration;
        TextView walkCalories;
        TextView runCount;
        TextView runDuration;
        TextView runCalories;
        TextView restDuration;
        TextView restCalories;
        TextView totalDistance;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        SportDataAllType data = getItem(i);
        // A row is inflated once and its views cached in a ViewHolder tag; a recycled row reuses
        // the tag, and all of its fields are rewritten below.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_sport_data, null);
            holder = new ViewHolder();

            holder.fromTime = (TextView) view.findViewById(R.id.from_time);
            holder.toTime = (TextView) view.findViewById(R.id.to_time);
            holder.walkCount = (TextView) view.findViewById(R.id.walk_count);
            holder.walkDuration = (TextView) view.findViewById(R.id.walk_duration);
            holder.walkCalories = (TextView) view.findViewById(R.id.walk_calories);
            holder.runCount = (TextView) view.findViewById(R.id.run_count);
            holder.runDuration = (TextView) view.findViewById(R.id.run_duration);
            holder.runCalories = (TextView) view.findViewById(R.id.run_calories);
            holder.restDuration = (TextView) view.findViewById(R.id.rest_duration);
            holder.restCalories = (TextView) view.findViewById(R.id.rest_calories);
            holder.totalDistance = (TextView) view.findViewById(R.id.total_distance);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The start time uses the full default date string, while the end time uses only the clock
        // form.
        holder.fromTime.setText(TimeHelper.convertUnixTimeToDefaultString(data.startTime));
        holder.toTime.setText(TimeHelper.convertUnixTimeToDefaultClockString(data.endTime));
        holder.walkCount.setText("" + data.walkCount);
        holder.walkDuration.setText("" + data.walkDuration);
        holder.walkCalories.setText("" + data.walkCalories);
        holder.runCount.setText("" + data.runCount);
        holder.runDuration.setText("" + data.runDuration);
        holder.runCalories.setText("" + data.runCalories);
        holder.restDuration.setText("" + data.restDuration);
        holder.restCalories.setText("" + data.restCalories);
        holder.totalDistance.setText("" + data.totalDistance);

        return view;
    }
}
