package com.ralvinor.glance.listener;

/**
 * Single no-argument callback, onUpdate, that passes no data to the listener.
 */
public interface UpdateDateListener {
    void onUpdate();
}
