/*
 * Plain list of network name strings, each row inflated fresh and showing one name. setData and
 * addItem change the list without notifying, so callers refresh the view themselves.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellador.aisoylab.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterWifiList extends BaseAdapter {
    // Data
    private List<String> _data;

    // Context
    private Context _context;

    // Constructors
    public AdapterWifiList(Context c) {
        this._context = c;
        this._data = new ArrayList<>();
    }

    /**
     * Keeps the caller's list, so a later addItem appends into that same list.
     */
    public void setData(List<String> data) { this._data = data; }
    public void addItem(String item) { this._data.add(item); }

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
        // The convert view is ignored and a new row inflated on every call.
        view = inflater.inflate(R.layout.holder_wifi, null);

        // Get the textview to place the info
        final TextView tvTitle = view.findViewById(R.id.tvTitle);
        final String title = this._data.get(i);
        tvTitle.setText(title);

        return view;
    }
}
