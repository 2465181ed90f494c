/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

/**
 * A line chart that keeps its {@link LineData}.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs, "Line chart");
    }
}
