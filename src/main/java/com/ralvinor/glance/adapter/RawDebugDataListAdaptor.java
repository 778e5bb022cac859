/*
 * Lists DebugData records, one item_debug_data_simplified row each, showing the receive time, boot
 * time, build number, firmware id, error code in hex, line number and file name. The constructor
 * sorts the given list in place with DebugDataComparator in the requested order and keeps it, or
 * starts empty on null. addItem, changeList and clearList alter the backing list and notify
 * observers, and none of them re-sorts.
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
import com.ralvinor.glance.comparator.DebugDataComparator;
import com.ralvinor.glance.model.DebugData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RawDebugDataListAdaptor extends BaseAdapter {
    private ArrayList<DebugData> debugDatas;
    private LayoutInflater mInflater;

    public RawDebugDataListAdaptor(Activity activity, ArrayList<DebugData> debugDatas, boolean isAscOrder) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (debugDatas == null) {
            this.debugDatas = new ArrayList<DebugData>();
        } else {
            this.debugDatas = debugDatas;
        }
        Collections.sort(this.debugDatas, new DebugDataComparator(isAscOrder));
    }

    /**
     * Clears the caller's list as well and drops the reference; count and view calls must not
     * follow.
     */
    public void free() {
        if (debugDatas != null) {
            debugDatas.clear();
            debugDatas = null;
        }
    }

    public void addItem(DebugData data) {
        this.debugDatas.add(data);
        notifyDataSetChanged();
    }

    /**
     * Adopts the new list as given, unsorted. Passing null makes getCount fail on the next layout.
     */
    public void changeList(ArrayList<DebugData> debugDatas) {
        this.debugDatas = debugDatas;
        notifyDataSetChanged();
    }

    /**
     * Remove all items from list and have view updated.
     */
    public void clearList() {
        this.debugDatas = new ArrayList<DebugData>();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<DebugData> getData() {
        return debugDatas;
    }

    @Override
    public int getCount() {
        return debugDatas.size();
    }

    @Override
    public DebugData getItem(int i) {
        return debugDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class ViewHolder {
        TextView revTimeStamp;
        TextView bootupTime;
        TextView buildNumber;
        TextView errCode;
        TextView fwid;
        TextView lineNumber;
        TextView fileName;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        DebugData debugData = getItem(i);
        if (view == null) {
            // A row is inflated once with no parent and then reused through its ViewHolder tag.
            view = mInflater.inflate(R.layout.item_debug_data_simplified, null);
            holder = new ViewHolder();

            holder.revTimeStamp = (TextView) view.findViewById(R.id.rec_timestamp);
            holder.bootupTime = (TextView) view.findViewById(R.id.bootup_time);
            holder.buildNumber = (TextView) view.findViewById(R.id.build_number);
            holder.fwid = (TextView) view.findViewById(R.id.fwid);
            holder.errCode = (TextView) view.findViewById(R.id.error_code);
            holder.lineNumber = (TextView) view.findViewById(R.id.line_number);
            holder.fileName = (TextView) view.findViewById(R.id.file_name);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.revTimeStamp.setText(TimeHelper.convertUnixTimeToDefaultString(debugData.revTimeStamp));
        holder.bootupTime.setText("" + debugData.bootupTime);
        holder.buildNumber.setText("" + debugData.builderNumber);
        holder.fwid.setText("" + debugData.FWID);
        // The error code is shown in lowercase hex, e.g. 255 becomes 0xff.
        holder.errCode.setText(String.format("0x%x", debugData.errorCode));
        holder.lineNumber.setText("" + debugData.lineNumber);
        holder.fileName.setText("" + debugData.fileName);

        return view;
    }
}
