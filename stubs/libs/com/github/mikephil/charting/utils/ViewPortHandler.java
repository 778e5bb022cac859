// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.utils;

/**
 * Handed to value formatters; the callers' formatters never read it, so it carries nothing.
 */
public class ViewPortHandler {
}
