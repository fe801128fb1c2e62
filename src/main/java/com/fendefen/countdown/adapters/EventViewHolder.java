package com.fendefen.countdown.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.R;

/**
 * A row of the Organize list: the entry's name.
 */
public class EventViewHolder extends RecyclerView.ViewHolder {
    final TextView nameView;

    public EventViewHolder(View row) {
        super(row);
        nameView = row.findViewById(R.id.tvEventName);
    }
}
