/*
 * Callback fired when a height reply arrives; it carries no value or error.
 */
package com.ralvinor.glance.listener;

public interface GetHeightReceivedListener {
    void onHeightReceived();
}
