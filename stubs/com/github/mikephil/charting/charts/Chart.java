/*
 * Stand-in for MPAndroidChart (old API), written for this app. It keeps the data it is given
 * and draws only a placeholder, not a chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Legend;

/**
 * Base of the charts: a View that keeps its data and draws a light grey box with either the
 * no-data text or a short label. Options that only affect drawing are accepted and dropped.
 *
 * @param <T> the kind of data the chart shows
 */
public abstract class Chart<T> extends View {

    private final String placeholderLabel;
    private final Legend legend = new Legend();
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private T data;
    private String noDataText = "No chart data available";
    private OnChartValueSelectedListener selectionListener;

    /**
     * @param placeholderLabel drawn in place of the chart while it has data
     */
    Chart(Context context, AttributeSet attrs, String placeholderLabel) {
        super(context, attrs);
        this.placeholderLabel = placeholderLabel;
        backgroundPaint.setColor(Color.rgb(235, 235, 235));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /**
     * @return the data last set, or null if none was set or the chart was cleared
     */
    public T getData() {
        return data;
    }

    /**
     * Drops the data, so the chart shows the no-data text.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    /**
     * The chart itself never calls the listener: nothing is drawn to tap on. It is kept so a
     * selection can be made by handing an entry to it.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /**
     * @return the listener last set, or null
     */
    public OnChartValueSelectedListener getOnChartValueSelectedListener() {
        return selectionListener;
    }

    public Legend getLegend() {
        return legend;
    }

    // Drawing options: accepted and dropped.

    public void setDescription(String description) {
    }

    public void setValueTextColor(int color) {
    }

    public void setUnit(String unit) {
    }

    public void setDrawYValues(boolean enabled) {
    }

    public void setDrawLegend(boolean enabled) {
    }

    /**
     * No highlight is drawn, so this does nothing.
     */
    public void highlightValues(Highlight[] highlights) {
    }

    /**
     * There is no animation; the chart is already shown in full.
     */
    public void animateX(int durationMillis) {
    }

    /**
     * There is no animation; the chart is already shown in full.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        String text = data == null ? noDataText : placeholderLabel;
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
