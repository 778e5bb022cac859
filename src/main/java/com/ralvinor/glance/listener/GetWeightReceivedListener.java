/*
 * Callback fired when a weight reply arrives, with no value or error passed.
 */
package com.ralvinor.glance.listener;

public interface GetWeightReceivedListener {
    void onWeightReceived();
}
