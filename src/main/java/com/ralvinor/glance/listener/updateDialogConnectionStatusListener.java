/*
 * Defines int connection status codes and a callback that receives the new code. Values run from 0
 * through 7, plus UNKNOWN at 255, and DISCONNECTING is 6 while DISCONNECTED is 7.
 */
package com.ralvinor.glance.listener;

public interface updateDialogConnectionStatusListener {
    int CONN_STATUS_IDLE = 0;
    int CONN_STATUS_START_SCANNING = 1;
    int CONN_STATUS_SCANNING = 2;
    int CONN_STATUS_STOP_SCANNING = 3;
    int CONN_STATUS_CONNECTING = 4;
    int CONN_STATUS_CONNECTED = 5;
    int CONN_STATUS_DISCONNECTED = 7;
    int CONN_STATUS_DISCONNECTING = 6;
    int CONN_STATUS_UNKNOWN = 255;
    void onConnectionStatusUpdated(int newStatus);
}
