/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/**
 * A pie chart that keeps its {@link PieData}. The pie options are accepted and dropped.
 */
public class PieChart extends Chart<PieData> {

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs, "Pie chart");
    }

    // Drawing options: accepted and dropped.

    public void setHoleColor(int color) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    public void setDrawXValues(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
    }

    public void setRotationAngle(float angle) {
    }

    public void setRotationEnabled(boolean enabled) {
    }
}
