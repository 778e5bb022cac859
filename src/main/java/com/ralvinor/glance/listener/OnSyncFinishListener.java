/*
 * Brackets a sync with a start callback and a finish callback carrying success.
 */
package com.ralvinor.glance.listener;

public interface OnSyncFinishListener {
    void onSyncStarted();
    void onSyncFinished(boolean isSuccess);
}
