/*
 * Wraps SimpleAdapter with one Boolean flag per row, where true means enabled; getView paints a
 * row's dev_name and dev_status text black when its flag is true and light gray when it is false.
 * Every accessor first builds an all-true list if none exists, and enableAll or disableAll rebuild
 * the list sized to the adapter's current row count.
 */
package com.ralvinor.glance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralvinor.glance.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevListAdapter extends SimpleAdapter {

    /**
     * Indexed by row position; getView, getItemEnabled and setEnable read it at that index, so it
     * must hold at least getCount() entries.
     */
    ArrayList<Boolean> mIsDisableArrayList;

    public DevListAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        // The field has no initializer, so it is still null here and every row starts enabled.
        if (mIsDisableArrayList == null) {
            enableAll();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        TextView devName = (TextView) rowView.findViewById(R.id.dev_name);
        if (mIsDisableArrayList == null) {
            enableAll();
        }
        if (devName != null) {
            devName.setTextColor(mIsDisableArrayList.get(position) ? Color.BLACK
                    : Color.LTGRAY);
        }

        TextView devStatus = (TextView) rowView.findViewById(R.id.dev_status);
        if (devStatus != null) {
            devStatus
                    .setTextColor(mIsDisableArrayList.get(position) ? Color.BLACK
                            : Color.LTGRAY);
        }

        return rowView;
    }

    public boolean getItemEnabled(int position) {
        if (mIsDisableArrayList == null) {
            enableAll();
        }
        return mIsDisableArrayList.get(position);
    }

    public void disableAll() {
        if (mIsDisableArrayList == null) {
            mIsDisableArrayList = new ArrayList<Boolean>();
        } else {
            mIsDisableArrayList.clear();
        }

        // getCount() comes from SimpleAdapter's data list, so a list of 3 maps yields the flags
        // [false, false, false].
        for (int i = 0; i != getCount(); i++) {
            mIsDisableArrayList.add(false);
        }
    }

    public void enableAll() {
        if (mIsDisableArrayList == null) {
            mIsDisableArrayList = new ArrayList<Boolean>();
        } else {
            mIsDisableArrayList.clear();
        }

        for (int i = 0; i != getCount(); i++) {
            mIsDisableArrayList.add(true);
        }
    }

    /**
     * Replaces an existing entry, so the position must already fall within the list built by
     * enableAll or disableAll.
     */
    public void setEnable(int position, boolean enable) {
        if (mIsDisableArrayList == null) {
            enableAll();
        }
        mIsDisableArrayList.set(position, enable);
    }
}
