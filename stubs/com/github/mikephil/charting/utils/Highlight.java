/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.utils;

/**
 * A highlighted value. The stand-in charts draw no highlights, so there is no way to make one;
 * the type exists for {@code highlightValues(null)}, which clears them.
 */
public final class Highlight {

    private Highlight() {
    }
}
