package com.fendefen.countdown.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.CloudActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.models.BackupSlot;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * A row per backup slot; its buttons ask CloudActivity to back up to, restore from or delete the
 * slot, numbered from 1.
 */
public class BackupAdapter extends RecyclerView.Adapter<BackupViewHolder> {
    private final CloudActivity activity;
    private final ArrayList<BackupSlot> backups;

    public BackupAdapter(CloudActivity activity, ArrayList<BackupSlot> backups) {
        this.activity = activity;
        this.backups = backups;
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_backup, parent, false));
    }

    @Override
    public void onBindViewHolder(BackupViewHolder holder, int position) {
        BackupSlot backup = backups.get(position);
        int slot = position + 1;
        holder.titleView.setText("#" + slot);
        ((TextView) holder.infoView).setText(backup.isUsed
                ? DateFormat.getDateTimeInstance().format(backup.timestamp.toDate()) : "");
        holder.restoreButton.setVisibility(backup.isUsed ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(backup.isUsed ? View.VISIBLE : View.GONE);
        holder.backupButton.setOnClickListener(v -> activity.confirmBackup(slot, holder));
        holder.restoreButton.setOnClickListener(v -> activity.confirmRestore(slot, holder));
        holder.deleteButton.setOnClickListener(v -> activity.confirmDelete(slot, holder));
    }

    @Override
    public int getItemCount() {
        return backups.size();
    }
}
