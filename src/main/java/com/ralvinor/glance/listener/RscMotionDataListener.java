/*
 * Callback passing an int motion value, plus stride length and ground contact time as doubles.
 */
package com.ralvinor.glance.listener;

public interface RscMotionDataListener {
    void onMotionDataRscRecieved(int motion, double runningStrideLengh, double groundContactTime);
}
