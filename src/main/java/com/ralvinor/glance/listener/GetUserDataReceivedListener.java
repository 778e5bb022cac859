/*
 * Callbacks for the two user-data replies, profile and goal, each reporting only its error status.
 */
package com.ralvinor.glance.listener;

import com.ralvinor.bleframework.GlanceStatus;

public interface GetUserDataReceivedListener {
    void onGetUserDataProfileReceived(final GlanceStatus.ErrorResponse errorResponse);

    void onGetUserDataGoalReceived(final GlanceStatus.ErrorResponse errorResponse);
}
