/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.utils;

/**
 * Ready-made colour lists for data sets.
 */
public final class ColorTemplate {

    /**
     * Six clearly different colours: red, orange, yellow, green, blue and purple.
     */
    public static final int[] COLORFUL_COLORS = {
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA
    };

    private ColorTemplate() {
    }
}
