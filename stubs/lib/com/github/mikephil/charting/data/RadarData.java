/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.data;

public class RadarData {
    private final RadarDataSet dataSet;

    public RadarData(RadarDataSet dataSet) { this.dataSet = dataSet; }
    public RadarDataSet getDataSet() { return dataSet; }
    public void setDrawValues(boolean draw) { dataSet.setDrawValues(draw); }
}
