/*
 * Pairs a servo identifier string with its position value; both fields stay public and mutable.
 */
package com.vellador.aisoylab.model;

/**
 * Model of Servo
 */
public class BasicServo {
    public String _id;
    public double _value;

    public BasicServo(String id, double value) {
        _id = id;
        _value = value;
    }
}
