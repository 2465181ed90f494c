/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The points of one line in a line chart.
 */
public class LineDataSet extends DataSet {

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    // Drawing options: accepted and dropped.

    public void setLineWidth(float width) {
    }

    public void setCircleSize(float size) {
    }
}
