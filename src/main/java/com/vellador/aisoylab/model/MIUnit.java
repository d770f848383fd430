package com.vellador.aisoylab.model;

/**
 * Model an MI element (NAME AND VALUE)
 */
public class MIUnit {
    public String _name;
    public float _value;
}
