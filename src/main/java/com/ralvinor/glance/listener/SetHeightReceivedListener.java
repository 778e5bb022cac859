/*
 * Reports a height write's send progress and, separately, a success-only response.
 */
package com.ralvinor.glance.listener;

public interface SetHeightReceivedListener {
    void onResponse(boolean success);

    void onSendResult(boolean isSuccess, int percentOfCompletion);
}
