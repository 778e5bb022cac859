package com.ralvinor.glance.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over plain views, one per sleep day. The caller calls notifyDataSetChanged after
 * addView.
 */
public class SleepDayViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();

    /**
     * A view's position is its index in the list, so pages inserted before it move it along; a
     * view no longer held is POSITION_NONE and is dropped.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        }
        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Appends the view and returns its position.
     */
    public int addView(View v) {
        return addView(v, views.size());
    }

    /**
     * Inserts the view at position and returns that position.
     */
    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    /**
     * Removes the page at position. The pager drops the adapter while the list changes and takes
     * it back after, so it rebuilds its pages. Returns the position.
     */
    public int removeView(ViewPager pager, int position) {
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }
}
