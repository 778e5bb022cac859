package com.ralvinor.glance.listener;

import com.ralvinor.glance.fragment.dashboard.DashBoardFrameFragment;

import java.io.Serializable;

/**
 * Tell who am I to the recipient
 */
public interface PagerScrolledToMeListener extends Serializable{
    /**
     * Because the interface extends Serializable, every implementation and its non-transient
     * fields must be serializable too, or writing it throws NotSerializableException.
     */
    void onScrolledToMe(DashBoardFrameFragment.DASHBOARD_TYPE dashboardType);
}
