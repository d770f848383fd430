/*
 * Caches the image view of one emotion item, found once by id when the holder is created, so an
 * adapter can bind it on reuse.
 */
package com.vellador.aisoylab.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.R;

/**
 * ViewHolder of an emotion item
 */
public class VelladorEmotionHolder extends RecyclerView.ViewHolder {
    public ImageView _imgView;

    public VelladorEmotionHolder(View itemView) {
        super(itemView);
        _imgView = itemView.findViewById(R.id.ivEmotion);
    }
}
