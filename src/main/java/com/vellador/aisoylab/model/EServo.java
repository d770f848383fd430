package com.vellador.aisoylab.model;

/**
 * Enum of Supported Servos Name
 */
public enum EServo {
    h,
    el,
    eb,
    v,
    none
}
