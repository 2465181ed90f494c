/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The slices of a pie chart and the colours they take.
 */
public class PieDataSet extends DataSet {

    private ArrayList<Integer> colors = new ArrayList<>(Collections.singletonList(Color.GRAY));

    public PieDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * Drawing option: accepted and dropped.
     */
    public void setSliceSpace(float degrees) {
    }

    /**
     * Sets the colours the slices take in turn. A copy of the list is kept.
     */
    public void setColors(ArrayList<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    /**
     * @return the colour for the slice at index: the colours set take turns, so index modulo
     *         their count picks one. Until colours are set, every slice is grey.
     */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
