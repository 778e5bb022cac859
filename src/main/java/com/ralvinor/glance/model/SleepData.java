/*
 * Holds one sleep interval for a user and device. type stores the ordinal of a
 * GlanceStatus.SleepStatus, so reordering that enum changes what stored values mean.
 */
package com.ralvinor.glance.model;

import com.ralvinor.bleframework.GlanceStatus;

import java.io.Serializable;

public class SleepData implements Serializable {
    public String user;
    public String mac;
    public long startTime;
    public long endTime;
    public int type;
    public long sessionIndex;
    public long maxRms;
    public long avgRms;

    public SleepData(){};
    public SleepData( long startTime, long endTime, GlanceStatus.SleepStatus type){
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type.ordinal();
    };
}
