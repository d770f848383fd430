/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** Holds the caller's entry list itself, and how the polygon is drawn. */
public class RadarDataSet {
    private final List<RadarEntry> entries;
    private final String label;
    int color = 0xFF000000, fillColor = 0xFF888888, fillAlpha = 85;
    float lineWidth = 1f;
    boolean drawFilled, drawValues = true;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<RadarEntry> getEntries() { return entries; }
    /** The fill colour with its alpha, or 0 when the polygon is not filled. */
    public int drawFilledColor() { return drawFilled ? (fillColor & 0xFFFFFF) | (fillAlpha << 24) : 0; }
    public int lineColor() { return color; }
    public float lineWidth() { return lineWidth; }
    public String getLabel() { return label; }
    public void clear() { entries.clear(); }
    public void setColor(int color) { this.color = color; }
    public void setFillColor(int color) { this.fillColor = color; }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public void setFillAlpha(int alpha) { this.fillAlpha = alpha; }
    public void setLineWidth(float width) { this.lineWidth = width; }
    public void setDrawValues(boolean draw) { this.drawValues = draw; }
    // Highlighting follows touches, which this stand-in does not track.
    public void setDrawHighlightCircleEnabled(boolean enabled) { }
    public void setDrawHighlightIndicators(boolean enabled) { }
    public void setHighlightCircleInnerRadius(float radius) { }
    public void setHighlightCircleOuterRadius(float radius) { }
}
