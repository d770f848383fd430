/*
 * A seek bar whose every constructor replaces the thumb with the seekbar_thumb drawable, with a
 * method to recompute thumb placement on demand.
 */
package com.vellador.aisoylab.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.vellador.aisoylab.R;

public class CustomSeekBar extends AppCompatSeekBar {

    public CustomSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    private void init(Context context){
        Drawable customDrawable = ContextCompat.getDrawable(context,R.drawable.seekbar_thumb);
        setThumb(customDrawable);
    }

    public void updateThumb(){
        // Passing 0,0 as the old size makes the base class redo its thumb and track placement for
        // the current width and height without an actual resize.
        onSizeChanged(getWidth(),getHeight(),0,0);
    }
}
