/*
 * Holds the two text views of one robot connection row, found once by id, so a RecyclerView
 * adapter can fill them on each reuse.
 */
package com.vellador.aisoylab.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.R;

/**
 * ViewHolder of a robot connection row
 */
public class VelladorConnectionRVHolder extends RecyclerView.ViewHolder {
    public TextView _tvName;
    public TextView _tvIp;

    public VelladorConnectionRVHolder(View itemView) {
        super(itemView);
        _tvName = itemView.findViewById(R.id.tvName);
        _tvIp = itemView.findViewById(R.id.tvIp);
    }
}
