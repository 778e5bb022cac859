// Stand-in for the bar-chart library MPAndroidChart 2.x (com.github.mikephil.charting): not served by any reachable registry.
package com.github.mikephil.charting.components;

/**
 * The stand-in chart draws no legend, so these settings are never read.
 */
public class Legend {

    public enum LegendPosition {
        BELOW_CHART_RIGHT, ABOVE_CHART_RIGHT
    }

    public void setEnabled(boolean enabled) {
    }

    public void setPosition(LegendPosition position) {
    }

    public void setFormSize(float size) {
    }

    public void setTextSize(float size) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setTextColor(int color) {
    }
}
