/*
 * Holds one interval's walk, run and cycle counts and durations, plus calories, rest duration and
 * total distance. Every field is public. The getters and setters only read and write fields, with
 * no checks, and exist only for the counts, durations and times.
 */
package com.ralvinor.glance.model;

public class SportDataAllType {

    /**
     * These four fields, like cycleCalories and restCalories, have no accessors and are reached
     * only as fields.
     */
    public float walkCalories;
    public float restDuration;
    public float runCalories;
    public float totalDistance;

    public int getWalkCount() {
        return walkCount;
    }

    public void setWalkCount(int walkCount) {
        this.walkCount = walkCount;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public float getWalkDuration() {
        return walkDuration;
    }

    public void setWalkDuration(float walkDuration) {
        this.walkDuration = walkDuration;
    }

    public float getRunDuration() {
        return runDuration;
    }

    public void setRunDuration(float runDuration) {
        this.runDuration = runDuration;
    }

    public float getCycleDuration() {
        return cycleDuration;
    }

    public void setCycleDuration(float cycleDuration) {
        this.cycleDuration = cycleDuration;
    }

    public int walkCount;
    public int runCount;
    public int cycleCount;
    public float cycleCalories;
    public long startTime;
    public long endTime;
    public float walkDuration;
    public float runDuration;
    public float cycleDuration;
    public float restCalories;

    /**
     * Leaves every value at 0 so the fields can be filled one by one.
     */
    public SportDataAllType() {}

    /**
     * Sets the times, the three counts and durations, and restCalories. walkCalories, runCalories,
     * cycleCalories, restDuration and totalDistance stay 0 until written directly.
     */
    public SportDataAllType(long startTime, long endTime, int walkCount, int runCount, int cycleCount, float walkDuration, float runDuration, float cycleDuration, float restCalories) {
        this.walkCount = walkCount;
        this.runCount = runCount;
        this.cycleCount = cycleCount;
        this.startTime = startTime;
        this.endTime = endTime;
        this.walkDuration = walkDuration;
        this.runDuration = runDuration;
        this.cycleDuration = cycleDuration;
        this.restCalories = restCalories;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
