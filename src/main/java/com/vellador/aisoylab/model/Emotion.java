/*
 * Pairs a display value with a name and a selection flag that each new instance starts unset.
 */
package com.vellador.aisoylab.model;

/**
 * Model of an Emotion
 */
public class Emotion {
    public String _display;
    public String _name;
    public boolean _selected;

    public Emotion(String display, String name) {
        _display = display;
        _name = name;
        _selected = false;
    }
}
