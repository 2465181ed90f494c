/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * What a line chart shows: the x axis labels and one data set per line.
 */
public class LineData {

    private final ArrayList<String> xVals;
    private final ArrayList<LineDataSet> dataSets;

    /**
     * @param xVals    the x axis labels, one per x index
     * @param dataSets the lines
     */
    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }

    public ArrayList<LineDataSet> getDataSets() {
        return dataSets;
    }
}
