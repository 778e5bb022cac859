package com.ralvinor.glance.listener;

import android.support.v4.view.ViewPager;

/**
 * Remembers the last selected page of the pager it is added to.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    private int mCurrentPage = 0;

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }
}
