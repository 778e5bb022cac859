/*
 * Walk or run session record: times, step, cadence, sum, average peak and valley, session index,
 * device MAC, user and an int type. Both constructors leave the unset fields at zero or null, and
 * toString prints every instance field.
 */
package com.ralvinor.glance.model;

public class ProRunData {
    public long startTime;
    public long endTime;
    public long step;
    public long cadence;
    public long sum;
    public long avgPeak;
    public long avgValley;
    public long sessionIndex;
    public String mac;
    public String user;
    public int type;

    /**
     * WALK and RUN are the distinct single-bit values 1 and 2, declared as long, while the type
     * field is an int.
     */
    public static long WALK = 0x1;
    public static long RUN = 0x2;

    public ProRunData() {

    }

    public ProRunData(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "ProRunData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", step=" + step +
                ", cadence=" + cadence +
                ", sum=" + sum +
                ", avgPeak=" + avgPeak +
                ", avgValley=" + avgValley +
                ", sessionIndex=" + sessionIndex +
                ", type=" + type +
                ", mac='" + mac + '\'' +
                ", user='" + user + '\'' +
                '}';
    }
}
