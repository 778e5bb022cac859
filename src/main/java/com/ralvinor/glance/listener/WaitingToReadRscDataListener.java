/*
 * Single no-argument callback signalling readiness to get RSC data.
 */
package com.ralvinor.glance.listener;

public interface WaitingToReadRscDataListener {
    void onReadyToGetRsc();
}
