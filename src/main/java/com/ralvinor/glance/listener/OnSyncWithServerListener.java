/*
 * Single no-argument callback signalling that a server sync has finished.
 */
package com.ralvinor.glance.listener;

public interface OnSyncWithServerListener {
    void OnSyncWithServerFinished();
}
