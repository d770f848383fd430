/*
 * Grid adapter for emotions. It builds Emotion items from two parallel string-array resources, one
 * of emoticons and one of names, and finds each cell's drawable by the name "<name>_emotion".
 * Selection has two phases: selectNextEmotion marks a pending cell (accent color),
 * emotionSettedCorrectly promotes it to current (primary color), and selectEmotion sets the
 * current cell directly by name. setItemSize fixes each cell at a third of the given width and a
 * quarter of the height.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.model.Emotion;

import java.util.ArrayList;
import java.util.List;

public class AdapterVelladorEmotions extends BaseAdapter {
    public static final String TAG = "com.vellador.aisoylab.adapter.AdapterVelladorEmotions";

    // Data
    private List<Emotion> _data;

    // View
    private Context _context;
    /**
     * Stays 0x0 until setItemSize runs, so cells laid out before that have zero size.
     */
    private Point _sizeItems;

    // Selected Item
    private int _itemSelected;
    /**
     * -1 means no pending selection; _itemSelected uses the same sentinel.
     */
    private int _nextItemSelected;

    public AdapterVelladorEmotions(Context context, Rect sizeContainer) {
        this._context = context;
        this._itemSelected = -1;
        this._nextItemSelected = -1;
        this._sizeItems = new Point(0 ,0);

        // Get the resources, to load the informations
        final String[] emotions = context.getResources().getStringArray(R.array.vellador_emotions_emoticons);
        final String[] names = context.getResources().getStringArray(R.array.vellador_emotions_name);

        this._data = new ArrayList<>();
        // The names array drives the loop, so the emoticons array must be at least as long, or
        // emotions[i] throws.
        for(int i = 0; i < names.length; ++i)
            this._data.add(new Emotion(emotions[i], names[i]));
    }

    // Methods
    public void selectEmotion(String emotion) {
        // Takes the first matching name; an unknown name leaves the current selection unchanged.
        for (int i=0; i<_data.size(); ++i) {
            if (this._data.get(i)._name.equals(emotion)) {
                this._itemSelected = i;
                break;
            }
        }
    }

    public int getCurrentItemSelected() { return this._itemSelected; }
    /**
     * Not bounds-checked; the index is only compared with positions in getView.
     */
    public void selectNextEmotion(int index) { this._nextItemSelected = index; }

    public void setItemSize(Point p) {
        // Integer division, e.g. 900x1200 gives 300x300 cells for a 3-column, 4-row grid.
        this._sizeItems = new Point(p.x / 3, p.y / 4);
    }

    public void emotionSettedCorrectly() {
        // If nothing is pending, this clears the current selection to -1.
        this._itemSelected = this._nextItemSelected;
        this._nextItemSelected = -1;
    }

    /* BaseAdapter methods */
    @Override
    public int getCount() {
        return this._data.size();
    }

    @Override
    public Emotion getItem(int i) {
        return this._data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Create the holder
        LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        view = inflater.inflate(R.layout.holder_emotion, null);

        // Set the size of the item in the grid view
        view.setLayoutParams(new AbsListView.LayoutParams(
                this._sizeItems.x,this._sizeItems.y
        ));

        // Load the emotion information in the view
        ImageView iv = view.findViewById(R.id.ivEmotion);
        final String imageSrc = this._data.get(i)._name + "_emotion";
        // getIdentifier returns 0 when no drawable of that name exists.
        final int resID = this._context.getResources().getIdentifier(
                imageSrc, "drawable", this._context.getPackageName()
        );
        iv.setImageResource(resID);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // If is selected, update the style
        if (this._itemSelected == i) {
            int color = ContextCompat.getColor(this._context, R.color.colorPrimary);
            iv.setBackgroundColor(color);
        }
        // If is waiting for select, show a different color
        if (this._nextItemSelected == i) {
            iv.setBackgroundColor(ContextCompat.getColor(this._context, R.color.colorAccent));
        }

        return view;
    }
}
