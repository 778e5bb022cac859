/*
 * Holds one server interval's total calories and distance, with times in milliseconds.
 */
package com.ralvinor.glance.model;

public class ServerSportSummary {
    public long startTime;
    public long endTime;
    public String mac;
    public int setTime;
    public double totalCalories;
    public double totalDistance;
}
