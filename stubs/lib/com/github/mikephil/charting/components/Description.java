/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
