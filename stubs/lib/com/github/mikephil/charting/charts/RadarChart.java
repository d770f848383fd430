/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.List;

/**
 * Draws the web (spokes and five rings) and the data set's polygon, scaled from the y axis
 * minimum to its maximum (the largest value where none is set), with each spoke labelled by the
 * x axis formatter. animateXY draws the end state at once.
 */
public class RadarChart extends View {
    private static final int RINGS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RadarData data;
    private float webLineWidth = 1f, webLineWidthInner = 1f, minOffset;
    private int webColor = Color.GRAY, webColorInner = Color.GRAY, webAlpha = 150;

    public RadarChart(Context context) { super(context); }
    public RadarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getYAxis() { return yAxis; }
    public Description getDescription() { return description; }
    public RadarData getData() { return data; }
    public void setData(RadarData data) { this.data = data; invalidate(); }
    public void setWebLineWidth(float width) { webLineWidth = width; }
    public void setWebLineWidthInner(float width) { webLineWidthInner = width; }
    public void setWebColor(int color) { webColor = color; }
    public void setWebColorInner(int color) { webColorInner = color; }
    public void setWebAlpha(int alpha) { webAlpha = alpha; }
    public void setMinOffset(float offset) { minOffset = offset; }
    // Markers follow touches, which this stand-in does not track.
    public void setDrawMarkers(boolean draw) { }
    public void animateXY(int durationX, int durationY, Easing.EasingOption x, Easing.EasingOption y) { invalidate(); }

    private float x(float radius, int i, int n) { return getWidth() / 2f + radius * (float) Math.sin(2 * Math.PI * i / n); }
    private float y(float radius, int i, int n) { return getHeight() / 2f - radius * (float) Math.cos(2 * Math.PI * i / n); }

    @Override
    protected void onDraw(Canvas canvas) {
        RadarDataSet set = data == null ? null : data.getDataSet();
        List<RadarEntry> entries = set == null ? null : set.getEntries();
        // With no entries this stub draws nothing, while MPAndroidChart draws its no-data text
        // when no data is set.
        if (entries == null || entries.isEmpty()) return;
        int n = entries.size();
        float density = getResources().getDisplayMetrics().density;
        float radius = Math.min(getWidth(), getHeight()) / 2f - 40 * density - minOffset;
        float min = Float.isNaN(yAxis.getAxisMinimum()) ? 0 : yAxis.getAxisMinimum(), max = min;
        for (RadarEntry e : entries) max = Math.max(max, e.getValue());
        if (!Float.isNaN(yAxis.getAxisMaximum())) max = yAxis.getAxisMaximum();
        float range = max > min ? max - min : 1;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(webColor);
        paint.setAlpha(webAlpha);
        paint.setStrokeWidth(webLineWidth * density);
        for (int i = 0; i < n; i++) canvas.drawLine(getWidth() / 2f, getHeight() / 2f, x(radius, i, n), y(radius, i, n), paint);
        paint.setColor(webColorInner);
        paint.setAlpha(webAlpha);
        paint.setStrokeWidth(webLineWidthInner * density);
        for (int ring = 1; ring <= RINGS; ring++) {
            float r = radius * ring / RINGS;
            for (int i = 0; i < n; i++) canvas.drawLine(x(r, i, n), y(r, i, n), x(r, i + 1, n), y(r, i + 1, n), paint);
        }

        // Entry values and a legend are never drawn here, whatever setDrawValues says;
        // MPAndroidChart draws both by default.
        Path polygon = new Path();
        for (int i = 0; i < n; i++) {
            float r = radius * (entries.get(i).getValue() - min) / range;
            if (i == 0) polygon.moveTo(x(r, i, n), y(r, i, n)); else polygon.lineTo(x(r, i, n), y(r, i, n));
        }
        polygon.close();
        if (set.drawFilledColor() != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.drawFilledColor());
            canvas.drawPath(polygon, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.lineColor());
        paint.setStrokeWidth(set.lineWidth() * density);
        canvas.drawPath(polygon, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(11 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            String label = xAxis.getValueFormatter() == null ? String.valueOf(i) : xAxis.getValueFormatter().getFormattedValue(i, xAxis);
            canvas.drawText(label, x(radius + 20 * density, i, n), y(radius + 20 * density, i, n) + 4 * density, paint);
        }
    }
}
