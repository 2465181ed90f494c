/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * Base of the data sets: the entries of one series and its label.
 */
public abstract class DataSet {

    private final ArrayList<Entry> yVals;
    private final String label;

    DataSet(ArrayList<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    /**
     * @return the entries as given, in the same order
     */
    public ArrayList<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }
}
