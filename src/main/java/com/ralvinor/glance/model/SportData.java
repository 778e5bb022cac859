/*
 * Holds one sport interval: its times, step count, duration, calories and distance, plus the
 * owning user, device MAC and a type code. The six-argument constructor sets only the times and
 * measurements, so user, mac and type keep their defaults until set through the public fields.
 */
package com.ralvinor.glance.model;

public class SportData {
    public String user;
    public String mac;
    public long startTime;
    public long endTime;
    public float duration;
    public float calories;
    public int count;
    public float distance;
    public int type;
    

    public SportData(){}
    public SportData(long startTime, long endTime, int count, float duration, float calories, float distance) {
        this.count = count;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.calories = calories;
        this.distance = distance;
    }

    public SportData(SportData sportData) {
        this.count = sportData.count;
        this.startTime = sportData.startTime;
        this.endTime = sportData.endTime;
        this.duration = sportData.duration;
        this.calories = sportData.calories;
    }
}
