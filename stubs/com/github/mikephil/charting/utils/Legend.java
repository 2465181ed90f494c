/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.utils;

/**
 * The legend of a chart. The stand-in draws no legend, so its options are accepted and dropped.
 */
public class Legend {

    public void setPosition(LegendPosition position) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }

    public enum LegendPosition {
        RIGHT_OF_CHART_CENTER
    }
}
