/*
 * Stand-in for MPAndroidChart (served only outside the registries used here): the members of the
 * radar chart that FragmentMI and AdapterMiRadarChart call.
 */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
