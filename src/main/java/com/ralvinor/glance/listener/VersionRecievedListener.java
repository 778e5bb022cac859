/*
 * Callbacks passing a version string, an fid string, and send progress.
 */
package com.ralvinor.glance.listener;

public interface VersionRecievedListener {
    void onVersionReceived(String version);

    void onFwIdReceived(String fid);
    void onSendResult(boolean isSuccess, int percentOfCompletion);
}
