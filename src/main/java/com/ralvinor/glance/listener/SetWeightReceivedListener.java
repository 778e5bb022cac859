/*
 * Reports a weight write's send progress and, separately, a success-only response.
 */
package com.ralvinor.glance.listener;

public interface SetWeightReceivedListener {
    void onSendResult(boolean isSuccess, int percentOfCompletion);

    void onResponse(boolean success);
}
