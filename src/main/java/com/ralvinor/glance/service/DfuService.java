package com.ralvinor.glance.service;

import android.app.Activity;

import com.ralvinor.glance.activity.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * This subclass inherits the DfuBaseService so that the DFU notification
 * opens NotificationActivity.
 */
public class    DfuService extends DfuBaseService
{
    /**
     * The DFU library calls this to choose which activity its progress notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return NotificationActivity.class;
    }
}
