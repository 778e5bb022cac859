/*
 * Single no-argument callback requesting a day check.
 */
package com.ralvinor.glance.listener;

public interface checkDayChangeListener {
    void onRequestCheckDay();
}
