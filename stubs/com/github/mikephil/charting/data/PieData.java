/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * What a pie chart shows: the slice labels and the one data set of slices.
 */
public class PieData {

    private final ArrayList<String> xVals;
    private final PieDataSet dataSet;

    /**
     * @param xVals   the slice labels, one per x index
     * @param dataSet the slices
     */
    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
