/*
 * Single no-argument callback signalling that the connection status has changed.
 */
package com.ralvinor.glance.listener;

public interface UpdateConnectionStatusListener {
    void onConnectionStatusUpdated();
}
