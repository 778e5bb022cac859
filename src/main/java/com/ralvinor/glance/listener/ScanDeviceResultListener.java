package com.ralvinor.glance.listener;

import com.ralvinor.glance.model.Device;

/**
 * Feedback to the recipients scan result
 */
public interface ScanDeviceResultListener {
    void onScanReceived(Device device);
}
