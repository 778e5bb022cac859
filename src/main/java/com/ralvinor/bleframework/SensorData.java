package com.ralvinor.bleframework;

import java.io.Serializable;

/**
 * One temperature or humidity reading of WeatherData and whether it lies within the sensor's limits.
 */
public class SensorData implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SensorState {
        NORMAL, OVERLLIMIT, BELOWLIMIT, INVALID
    }

    private double mValue;
    private SensorState mState;

    public double getValue() {
        return mValue;
    }

    protected void setValue(double value) {
        mValue = value;
    }

    public SensorState getState() {
        return mState;
    }

    protected void setState(SensorState state) {
        mState = state;
    }
}
