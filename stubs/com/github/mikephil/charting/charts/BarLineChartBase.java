/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

/**
 * Base of charts drawn on x and y axes. The grid and border options are accepted and dropped.
 *
 * @param <T> the kind of data the chart shows
 */
public abstract class BarLineChartBase<T> extends Chart<T> {

    private final XLabels xLabels = new XLabels();
    private final YLabels yLabels = new YLabels();

    BarLineChartBase(Context context, AttributeSet attrs, String placeholderLabel) {
        super(context, attrs, placeholderLabel);
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    // Drawing options: accepted and dropped.

    public void setGridWidth(float width) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawVerticalGrid(boolean enabled) {
    }

    public void setDrawBorder(boolean enabled) {
    }

    public void setBorderPositions(BorderPosition[] positions) {
    }

    /**
     * A side of the chart a border can be drawn on.
     */
    public enum BorderPosition {
        BOTTOM, LEFT, TOP, RIGHT
    }
}
