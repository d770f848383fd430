/*
 * Stores a fixed-size vector of named float values parsed from "name:value" strings, tracking the
 * smallest and largest value added.
 */
package com.vellador.aisoylab.model;

/**
 * Model of the MI algorithm vector
 */
public class VelladorMIModel {

    public static int DEFAULT_MI_VECTOR_SIZE = 8;
    private MIUnit[] _data;
    private int _sizeVector;
    private float _maxValue;
    private float _minValue;

    public VelladorMIModel(int sizeVector) {
        _data = new MIUnit[sizeVector];
        _sizeVector = sizeVector;
        // Extreme starting values make the first added value both the max and the min.
        _maxValue = -Float.MAX_VALUE;
        _minValue = Float.MAX_VALUE;
    }

    public void addItem(String data, int pos) {
        // Needs a colon: "alpha:0.5" yields name "alpha: 0.5" and value 0.5; pos must lie inside
        // the array.
        String[] aux = data.split(":");
        MIUnit unit = new MIUnit();
        unit._name = aux[0] + ": " + aux[1];
        unit._value = Float.parseFloat(aux[1]);

        if (unit._value > _maxValue) {
            _maxValue = unit._value;
        }
        if (unit._value < _minValue) {
            _minValue = unit._value;
        }
        _data[pos] = unit;
    }

    public float getMinValue() {
        return _minValue;
    }

    public float getMaxValue() {
        return _maxValue;
    }

    public MIUnit[] getData() {
        return _data;
    }

    public int getSizeVector() {
        return _sizeVector;
    }

    /**
     * Null outside the vector and for any slot not yet filled by addItem.
     */
    public MIUnit getItem(int i) {
        if (i < 0 || i >= _sizeVector)
            return null;
        return _data[i];
    }


}
