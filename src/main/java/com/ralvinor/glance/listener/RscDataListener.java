/*
 * Single no-argument callback signalling that RSC data was received.
 */
package com.ralvinor.glance.listener;

public interface RscDataListener {
    void onDataRscRecieved();
}
