/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.components;

public class Description {
    // The stand-in chart draws no description.
    public void setEnabled(boolean enabled) { }
}
