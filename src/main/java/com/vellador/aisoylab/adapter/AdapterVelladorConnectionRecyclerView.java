/*
 * RecyclerView adapter for a list of connections, kept unique by IP, with entries lacking an IP
 * dropped. Each row shows the name and the IP, and a tap hands that model to the listener. Each
 * mutator sends a matching notification: an insert at the end, a range removal, or a full data
 * change.
 */
package com.vellador.aisoylab.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellador.aisoylab.R;
import com.vellador.aisoylab.holder.VelladorConnectionRVHolder;
import com.vellador.aisoylab.model.VelladorConnectionModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdapterVelladorConnectionRecyclerView extends RecyclerView.Adapter<VelladorConnectionRVHolder> {
    // Data
    private List<VelladorConnectionModel> data = new ArrayList<>();

    // Listener
    public interface VelladorConnectionRVAdapterListener {
        // Adapter listener methods
        void onItemClick(VelladorConnectionModel model);
    }
    /**
     * Called on every row tap; it is set only through the constructor.
     */
    private VelladorConnectionRVAdapterListener listener;

    // View
    private Context context;

    public AdapterVelladorConnectionRecyclerView(VelladorConnectionRVAdapterListener listener) {
        this.listener = listener;
    }

    public void addItem(@NonNull VelladorConnectionModel model) {
        String ip = model.getIp();
        if (TextUtils.isEmpty(ip)) return;

        for (VelladorConnectionModel m: data) {
            if (ip.equals(m.getIp()))
                return;
        }

        // Add item
        data.add(model);
        // The new item is always appended, so its position is size - 1.
        notifyItemInserted(data.size() - 1);
    }

    public VelladorConnectionModel getItem(int position) { return data.get(position); }

    public void clearItems() {
        // The size is captured before clearing, because the range notification needs the old
        // count; an empty list sends no notification.
        int n = data.size();

        if (n > 0) {
            data.clear();
            notifyItemRangeRemoved(0, n);
        }
    }

    /**
     * Removes every entry with this name, not just the first; notifies only when at least one was
     * removed.
     */
    public void removeItemsWithName(@NonNull String name) {
        Iterator<VelladorConnectionModel> iterator = data.iterator();
        boolean listChanged = false;

        while(iterator.hasNext()) {
            if (name.equals(iterator.next().getName())) {
                iterator.remove();
                listChanged = true;
            }
        }

        if (listChanged) {
            // Removed entries may be scattered, so a single full refresh replaces per-position
            // notifications.
            notifyDataSetChanged();
        }
    }

    /* RecyclerView.Adapter methods */
    @NonNull
    @Override
    public VelladorConnectionRVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.holder_home_screen, parent, false
        );

        return new VelladorConnectionRVHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VelladorConnectionRVHolder holder, int position) {
        final VelladorConnectionModel item = data.get(position);

        holder._tvName.setText(item.getName());
        holder._tvIp.setText(item.getIp());

        // The listener is set anew on each bind and captures the item bound at that moment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
