/*
 * Backs an Android list with posture records, one row per record, sorted once when the adapter is
 * built. The constructor adopts the caller's list, or a fresh empty one for null, and sorts it in
 * place with PostureDataComparator in the requested direction. addItem, changeList and clearList
 * later edit or replace that list without sorting it again, and each calls notifyDataSetChanged so
 * the list redraws. getView inflates a row layout only for a fresh view and caches its two time
 * cells and sixteen area cells in a ViewHolder stored as the view's tag. It then refills those
 * cells from the record at that position.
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
import com.ralvinor.glance.comparator.PostureDataComparator;
import com.ralvinor.glance.model.PostureData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RawPostureDataListAdaptor extends BaseAdapter{
    /**
     * Holds the caller's own list instance, not a copy, so the constructor's in-place sort and
     * later addItem calls also change the list the caller holds.
     */
    private ArrayList<PostureData> postureDatas;
    private LayoutInflater mInflater;

    /**
     * Sorting happens only here; isAscOrder goes straight to the comparator, which decides the
     * direction.
     */
    public RawPostureDataListAdaptor(Activity activity, ArrayList<PostureData> postureDataList, boolean isAscOrder){
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (postureDataList == null) {
            this.postureDatas = new ArrayList<PostureData>();
        } else {
            this.postureDatas = postureDataList;
        }
        Collections.sort(postureDatas, new PostureDataComparator(isAscOrder));
    }

    /**
     * Empties the list object and then drops the reference, so a list handed to the constructor or
     * changeList is emptied for its owner too. getCount and getItem read the field without a null
     * check, so this must be the last call on the adapter.
     */
    public void free() {
        if (this.postureDatas != null) {
            this.postureDatas.clear();
            this.postureDatas = null;
        }
    }

    /**
     * Assigns a new empty list instead of clearing the old one, so a list obtained earlier from
     * getData keeps its contents.
     */
    public void clearList() {
        this.postureDatas = new ArrayList<PostureData>();
        notifyDataSetChanged();
    }

    /**
     * Appends at the end without re-sorting, so the new record becomes the last row whatever its
     * times are.
     */
    public void addItem(PostureData postureData){
        this.postureDatas.add(postureData);
        notifyDataSetChanged();
    }

    /**
     * Adopts the given list as is: it is not sorted and null is not replaced, unlike in the
     * constructor.
     */
    public void changeList(ArrayList<PostureData> postureDataList) {
        this.postureDatas = postureDataList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; edits made through it are not announced to the list view
     * until some call to notifyDataSetChanged.
     */
    public ArrayList<PostureData> getData() { return this.postureDatas;}

    @Override
    public int getCount() {
        return postureDatas.size();
    }

    @Override public PostureData getItem(int position) {
        return postureDatas.get(position);
    }

    /**
     * Every position reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's TextViews so findViewById runs once per inflated view rather than on every
     * bind.
     */
    private class ViewHolder {
        TextView fromTime;
        TextView toTime;

        TextView area0;
        TextView area1;
        TextView area2;
        TextView area3;
        TextView area4;
        TextView area5;
        TextView area6;
        TextView area7;
        TextView area8;
        TextView area9;
        TextView area10;
        TextView area11;
        TextView area12;
        TextView area13;
        TextView area14;
        TextView area15;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostureData posture = getItem(position);
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse: inflate, look up the cells
        // once and store the holder in the tag so the else branch can fetch it later.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_posture_data_simplified, null);
            holder = new ViewHolder();
            holder.fromTime = (TextView) convertView.findViewById(R.id.from_time);
            holder.toTime = (TextView) convertView.findViewById(R.id.to_time);
            holder.area0 = (TextView) convertView.findViewById(R.id.area0);
            holder.area1 = (TextView) convertView.findViewById(R.id.area1);
            holder.area2 = (TextView) convertView.findViewById(R.id.area2);
            holder.area3 = (TextView) convertView.findViewById(R.id.area3);
            holder.area4 = (TextView) convertView.findViewById(R.id.area4);
            holder.area5 = (TextView) convertView.findViewById(R.id.area5);
            holder.area6 = (TextView) convertView.findViewById(R.id.area6);
            holder.area7 = (TextView) convertView.findViewById(R.id.area7);
            holder.area8 = (TextView) convertView.findViewById(R.id.area8);
            holder.area9 = (TextView) convertView.findViewById(R.id.area9);
            holder.area10 = (TextView) convertView.findViewById(R.id.area10);
            holder.area11 = (TextView) convertView.findViewById(R.id.area11);
            holder.area12 = (TextView) convertView.findViewById(R.id.area12);
            holder.area13= (TextView) convertView.findViewById(R.id.area13);
            holder.area14 = (TextView) convertView.findViewById(R.id.area14);
            holder.area15 = (TextView) convertView.findViewById(R.id.area15);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A startTime of 0 marks an unset period, so both time cells are blanked. Blanking is
        // needed because a recycled row may still show another record's times.
        if (posture.startTime != 0) {
            holder.fromTime.setText(TimeHelper.convertUnixTimeToDefaultString(posture.startTime));
            // The end time goes through a different TimeHelper formatter from the start time.
            holder.toTime.setText(TimeHelper.convertUnixTimeToDefaultClockString(posture.endTime));
        } else {
            holder.fromTime.setText("");
            holder.toTime.setText("");
        }

        // secondCount must have at least 16 entries; entry k fills cell areak. Concatenating with
        // "" turns each number into decimal text, so 42 becomes "42".
        holder.area0.setText("" + posture.secondCount[0]);
        holder.area1.setText("" + posture.secondCount[1]);
        holder.area2.setText("" + posture.secondCount[2]);
        holder.area3.setText("" + posture.secondCount[3]);
        holder.area4.setText("" + posture.secondCount[4]);
        holder.area5.setText("" + posture.secondCount[5]);
        holder.area6.setText("" + posture.secondCount[6]);
        holder.area7.setText("" + posture.secondCount[7]);
        holder.area8.setText("" + posture.secondCount[8]);
        holder.area9.setText("" + posture.secondCount[9]);
        holder.area10.setText("" + posture.secondCount[10]);
        holder.area11.setText("" + posture.secondCount[11]);
        holder.area12.setText("" + posture.secondCount[12]);
        holder.area13.setText("" + posture.secondCount[13]);
        holder.area14.setText("" + posture.secondCount[14]);
        holder.area15.setText("" + posture.secondCount[15]);

        return convertView;
    }
}
