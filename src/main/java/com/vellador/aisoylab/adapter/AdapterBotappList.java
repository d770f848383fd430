/*
 * Backs a RecyclerView with a list of BotappModel. setData replaces the whole list and redraws
 * every row, and addItem appends one row and announces only that insert. onBindViewHolder fills
 * each holder's two text views from the model at that position. A row tap reads the holder's
 * current adapter position at click time and hands it to the listener set by setListener, and
 * callers map it back to a model with getItem. The list passed to setData is kept by reference, so
 * the caller's own changes show up only after a notify call.
 */
package com.vellador.aisoylab.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.model.BotappModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter listing botapps by name and short description; a tap reports the row's
 * position to the listener.
 */
public class AdapterBotappList extends RecyclerView.Adapter<AdapterBotappList.BotappHolder> {

    // Listener
    public interface AdapterBotappListListener {
        void onClickItem(int position);
    }
    /**
     * Optional; while it is null, taps on rows do nothing.
     */
    private AdapterBotappListListener _listener;

    // Data
    private List<BotappModel> _data = new ArrayList<>();

    public void setListener(AdapterBotappListListener listener) { this._listener = listener; }

    /**
     * Keeps the caller's list itself rather than a copy, and redraws all rows; data must not be
     * null, since getItemCount calls size() on it.
     */
    public void setData(List<BotappModel> data) {
        this._data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to whichever list setData last gave, so that list must accept add; the default one
     * is an ArrayList.
     */
    public void addItem(BotappModel item) {
        this._data.add(item);
        // The new row's index is the size after the add minus one: 3 rows become 4, and position 3
        // is announced.
        notifyItemInserted(this._data.size() - 1);
    }

    /**
     * Positions reported by onClickItem are meant to be passed here; a position outside 0 to size
     * minus 1 throws IndexOutOfBoundsException.
     */
    public BotappModel getItem(int position) { return this._data.get(position); }

    /* RecyclerView.Adapter methods */
    @NonNull
    @Override
    public BotappHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // given so the layout's params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_botapp, parent, false);
        return new BotappHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final BotappHolder holder, int position) {
        final BotappModel item = this._data.get(position);
        holder._tvTitle.setText(item.getName());
        holder._tvSubtitle.setText(item.getShortDescription());
        // A new listener is set on every bind and replaces the one left from the holder's previous
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    // The position is read when the tap happens, so a row shifted by a later
                    // insert reports where it is now, not where it was bound.
                    _listener.onClickItem(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this._data.size();
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class BotappHolder extends RecyclerView.ViewHolder {
        final TextView _tvTitle;
        final TextView _tvSubtitle;

        BotappHolder(View itemView) {
            super(itemView);
            _tvTitle = itemView.findViewById(R.id.tvTitle);
            _tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}
