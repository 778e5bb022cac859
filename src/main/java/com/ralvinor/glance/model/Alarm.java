/*
 * Serializable holder for one alarm's time, on/off flag and slot index, plus an owning user and a
 * modification time that only the setters fill. The second constructor copies the five alarm
 * fields from a GlanceStatus.Alarm and leaves user null and modifyTime 0. Accessors read and write
 * the fields directly, with no range checks.
 */
package com.ralvinor.glance.model;

import com.ralvinor.bleframework.GlanceStatus;

import java.io.Serializable;

/**
 * One band alarm as the app stores it (alarmdata table) and passes it between screens.
 */
public class Alarm implements Serializable {
    private int mHour;
    private int mMin;
    private int mSecond;
    private boolean mEnable;
    private int mIndex;
    private String user;
    /**
     * Holds whatever the caller sets; nothing in this class stamps it.
     */
    private long modifyTime;

    /**
     * Leaves every field at its default: 0, false or null.
     */
    public Alarm() {
    }

    public Alarm(GlanceStatus.Alarm alarm) {
        this.mHour = alarm.getHour();
        this.mMin = alarm.getMin();
        this.mSecond = alarm.getSecond();
        this.mEnable = alarm.getEnable();
        this.mIndex = alarm.getIndex();
    }

    public int getmHour() {
        return mHour;
    }

    public void setmHour(int mHour) {
        this.mHour = mHour;
    }

    public int getmMin() {
        return mMin;
    }

    public void setmMin(int mMin) {
        this.mMin = mMin;
    }

    public int getmSecond() {
        return mSecond;
    }

    public void setmSecond(int mSecond) {
        this.mSecond = mSecond;
    }

    public boolean getmEnable() {
        return mEnable;
    }

    public void setmEnable(boolean mEnable) {
        this.mEnable = mEnable;
    }

    public int getmIndex() {
        return mIndex;
    }

    public void setmIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * user is printed in quotes, so a null user shows as user='null'.
     */
    @Override
    public String toString() {
        return "Alarm{" +
                "hour=" + mHour +
                ", min=" + mMin +
                ", second=" + mSecond +
                ", enable=" + mEnable +
                ", index=" + mIndex +
                ", user='" + user + '\'' +
                ", modifyTime=" + modifyTime +
                '}';
    }
}
