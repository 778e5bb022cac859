/*
 * Holds one sport interval parsed from the server, with times in milliseconds and walk, run and
 * rest totals.
 */
package com.ralvinor.glance.model;

public class ServerSportData {
    public long startTime;
    public long endTime;
    public String mac;
    public int walkCount;
    public double walkDuration;
    public double walkCalories;
    public int runCount;
    public double runDuration;
    public double runCalories;
    public double restDuration;
    public double restCalories;
    public int setTime;
}
