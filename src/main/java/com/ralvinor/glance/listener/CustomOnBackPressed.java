package com.ralvinor.glance.listener;

/**
 * Let Activity can override onBackPressed method
 */
public interface CustomOnBackPressed {
    /**
     * Activity already has a public void onBackPressed(), so an Activity implementing this
     * interface satisfies it with that method or its existing override.
     */
    void onBackPressed();
}
