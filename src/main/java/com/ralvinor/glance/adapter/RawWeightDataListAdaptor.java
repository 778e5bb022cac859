/*
 * Backs an Android list with weight records in the order they are supplied; unlike the other list
 * adapters here it never sorts. The constructor adopts the caller's list, or an empty one for
 * null. addItem appends and clearList swaps in a new empty list, each followed by
 * notifyDataSetChanged. getView reuses rows through a ViewHolder kept in the tag and shows each
 * record's time and weight.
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
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;

public class RawWeightDataListAdaptor extends BaseAdapter{
    /**
     * Shared with the caller rather than copied; rows appear in list order.
     */
    private ArrayList<WeightData> weightDatas;
    private LayoutInflater mInflater;

    public RawWeightDataListAdaptor(Activity activity, ArrayList<WeightData> weightDatas){
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (weightDatas == null) {
            this.weightDatas = new ArrayList<WeightData>();
        } else {
            this.weightDatas = weightDatas;
        }
    }

    /**
     * A fresh list is assigned, so a list obtained earlier from getData keeps its items.
     */
    public void clearList() {
        this.weightDatas = new ArrayList<WeightData>();
        notifyDataSetChanged();
    }

    /**
     * Appends at the end, so it becomes the last row.
     */
    public void addItem(WeightData weightData){
        this.weightDatas.add(weightData);
        notifyDataSetChanged();
    }

    public ArrayList<WeightData> getData() { return this.weightDatas;}

    @Override
    public int getCount() {
        return weightDatas.size();
    }

    @Override public WeightData getItem(int position) {
        return weightDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private class ViewHolder {
        TextView time;
        TextView weight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeightData weightData = getItem(position);
        ViewHolder holder;
        // Inflate and look up cells only for a fresh view; a recycled one already has its holder
        // in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_weight_data, null);
            // use tag to store tempView them in memory
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.weight = (TextView) convertView.findViewById(R.id.weight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both cells are rewritten on every bind, so a recycled row never keeps the previous
        // record's values.
        holder.time.setText(TimeHelper.convertUnixTimeToDefaultString(weightData.time));
        holder.weight.setText("" + weightData.weight);

        return convertView;
    }
}
