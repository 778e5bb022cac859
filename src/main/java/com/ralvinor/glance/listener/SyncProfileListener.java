/*
 * Single no-argument callback signalling that a profile sync is done.
 */
package com.ralvinor.glance.listener;

public interface SyncProfileListener {
    void syncProfileDone();
}
