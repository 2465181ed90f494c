/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.utils;

/**
 * The y axis labels of a chart. The stand-in draws no labels, so their options are accepted and
 * dropped.
 */
public class YLabels {

    public void setTextColor(int color) {
    }
}
