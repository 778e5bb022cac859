/*
 * Posture session record: start and end times, session index, device MAC, user and a fixed array
 * of sixteen counts, allocated with each instance.
 */
package com.ralvinor.glance.model;

public class PostureData {
    public long startTime;
    public long endTime;
    public long sessionIndex;
    public String mac;
    public String user;
    public int secondCount [] = new int[16];

    public PostureData() {

    }

    public PostureData(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        String ret;
        ret = "PostureData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", sessionIndex=" + sessionIndex +
                ", mac='" + mac + '\'' +
                ", user='" + user + '\'' +
                ", secondCount=" + secondCount[0];
        // Index 0 is written above without a leading comma; the loop appends indices 1 to 15, so
        // counts 5, 0, …, 2 print as "secondCount=5, 0, …, 2".
        for(int i = 1; i != 16; i++ ) {
            ret += ", " + secondCount[i];
        }
        return ret;
    }
}
