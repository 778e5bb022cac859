/*
 * Single no-argument callback asking a listener to invalidate its sport cache.
 */
package com.ralvinor.glance.listener;

public interface InvalidSportCacheListener {
    void invalidSportCache();
}
