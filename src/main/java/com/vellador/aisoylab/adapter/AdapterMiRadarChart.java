/*
 * Turns a list of strings into radar-chart data for MPAndroidChart. fillData parses each string
 * into the model at its index, copies each item's name into the title array and its value into a
 * RadarEntry, then rebuilds the styled data set and RadarData over those entries. The constructor
 * runs the same setup over an empty entry list, so getData has an object to return before any
 * fill. Callers read getTitles for the axis labels and getMinValue/getMaxValue for the axis range.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.model.VelladorMIModel;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds MPAndroidChart radar data from an VelladorMIModel with the default vector size.
 */
public class AdapterMiRadarChart {

    private VelladorMIModel _model;
    private String[] _titles;
    /**
     * A single list instance, handed to every RadarDataSet built here; fillData clears it and
     * refills it.
     */
    private List<RadarEntry> _entries;
    private RadarDataSet _dataSet;
    private RadarData _radarData;
    private Context _context;

    public AdapterMiRadarChart(Context context) {
        this._context = context;
        this._model = new VelladorMIModel(VelladorMIModel.DEFAULT_MI_VECTOR_SIZE);
        // fillData writes _titles[i] for every i below the model's getSizeVector(), so that size
        // must not exceed this array's length.
        this._titles = new String[VelladorMIModel.DEFAULT_MI_VECTOR_SIZE];
        this._entries = new ArrayList<>();

        this.setupDataSet();
    }

    /**
     * Each call creates a new data set and a new RadarData, replacing both fields, so a RadarData
     * fetched earlier from getData keeps pointing at the old objects.
     */
    private void setupDataSet() {
        this._dataSet = new RadarDataSet(
                this._entries, this._context.getString(R.string.mi_graphic_description)
        );

        this._dataSet.setColor(
                ContextCompat.getColor(this._context, R.color.colorPrimaryDark)
        );
        this._dataSet.setFillColor(ContextCompat.getColor(this._context, R.color.colorPrimary));
        this._dataSet.setDrawFilled(true);
        // MPAndroidChart fill alpha runs from 0 to 255, so 100 gives a translucent fill.
        this._dataSet.setFillAlpha(100);
        this._dataSet.setLineWidth(2f);

        this._dataSet.setDrawValues(false);

        this._dataSet.setDrawHighlightCircleEnabled(false);
        this._dataSet.setDrawHighlightIndicators(false);
        // With the highlight circle disabled above, these radii only matter if it is turned back
        // on.
        this._dataSet.setHighlightCircleInnerRadius(12f);
        this._dataSet.setHighlightCircleOuterRadius(18f);

        this._radarData = new RadarData(this._dataSet);
        this._radarData.setDrawValues(false);
    }

    /**
     * data must hold at least getSizeVector() strings, or data.get throws
     * IndexOutOfBoundsException; extra strings are ignored.
     */
    public void fillData(List<String> data) {
        this._entries.clear();
        this._dataSet.clear();

        for (int i = 0; i < this._model.getSizeVector(); ++ i) {
            this._model.addItem(data.get(i), i);
            this._titles[i] = this._model.getItem(i)._name;

            this._entries.add( new RadarEntry(this._model.getItem(i)._value) );
        }
        // Rebuilding is required for the chart to get a RadarData over the refilled entries.
        this.setupDataSet();
    }

    // Getters
    public float getMinValue() { return this._model.getMinValue(); }
    /**
     * Pads the top of the range by 10 above the largest value: a model maximum of 90 gives 100.
     */
    public float getMaxValue() { return this._model.getMaxValue() + 10f; }

    public RadarData getData() { return this._radarData; }
    public String[] getTitles() { return this._titles; }
}
