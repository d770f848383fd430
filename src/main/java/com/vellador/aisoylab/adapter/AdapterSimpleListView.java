/*
 * Single-choice list of strings. Each row is inflated fresh and shaded gray when its position
 * equals the checked index, and white otherwise. The setters do not notify, so callers refresh the
 * list themselves after changing data or the checked position.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellador.aisoylab.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterSimpleListView extends BaseAdapter {
    // Data
    private List<String> _data;
    /**
     * Starts at 0, so the first row shows as checked; it is never bounds-checked against the data.
     */
    private int _itemChecked;

    // View
    private Context _context;

    // Constructors
    public AdapterSimpleListView(Context context) {
        this._context = context;
        this._itemChecked = 0;
        this._data = new ArrayList<>();
    }

    // Getters
    public int getItemCheckedPos() { return this._itemChecked; }
    /**
     * Throws IndexOutOfBoundsException when the list is empty or the checked index lies outside
     * it.
     */
    public String getItemChecked() { return this._data.get(this._itemChecked); }

    // Setters
    public void setItemChecked(int p) { this._itemChecked = p; }
    /**
     * Keeps the caller's list itself, and calls no notifyDataSetChanged.
     */
    public void setData(List<String> data) { this._data = data; }

    /* BaseAdapter methods */
    @Override
    public int getCount() {
        return this._data.size();
    }

    @Override
    public String getItem(int i) {
        return this._data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        // The convert view is ignored; both background branches below run on a freshly inflated
        // row, so no stale color carries over.
        view = inflater.inflate(R.layout.holder_simple_string, null);

        // Get the textview to place the info
        final TextView tvTitle = view.findViewById(R.id.tvTitle);
        final String title = this._data.get(i);
        tvTitle.setText(title);

        // For mark selected items
        if (i == this._itemChecked) {
            int color = ContextCompat.getColor(this._context, R.color.darker_gray);
            view.setBackgroundColor(color);
        } else {
            int color = ContextCompat.getColor(this._context, R.color.white);
            view.setBackgroundColor(color);
        }

        return view;
    }
}
