/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

/**
 * One value of a chart, at a position on the x axis.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    /**
     * @param val    the value
     * @param xIndex the index of the entry's label in the chart data's x values
     */
    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
