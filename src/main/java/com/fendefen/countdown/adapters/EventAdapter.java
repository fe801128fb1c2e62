package com.fendefen.countdown.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.OrderActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.models.Addiction;

import java.util.ArrayList;

/**
 * The entries of the Organize screen in their current order; a drag moves one.
 */
public class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {
    public ArrayList<Addiction> items;

    public EventAdapter(OrderActivity activity, ArrayList<Addiction> items) {
        this.items = items;
    }

    public void onItemMove(int from, int to) {
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    /** The dragged row is highlighted while it moves. */
    public void onItemSelected(EventViewHolder holder) {
        holder.itemView.setActivated(true);
    }

    public void onItemClear(EventViewHolder holder) {
        holder.itemView.setActivated(false);
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
