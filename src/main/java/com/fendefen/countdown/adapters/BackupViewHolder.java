package com.fendefen.countdown.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.R;

/**
 * A row of the cloud screen: the slot's title, its date and its actions, or a progress bar.
 */
public class BackupViewHolder extends RecyclerView.ViewHolder {
    public View actionsView;
    public View infoView;
    public TextView titleView;
    public View progressView;
    final Button backupButton;
    final Button restoreButton;
    final Button deleteButton;

    public BackupViewHolder(View row) {
        super(row);
        actionsView = row.findViewById(R.id.llActions);
        infoView = row.findViewById(R.id.tvInfo);
        titleView = row.findViewById(R.id.tvTitle);
        progressView = row.findViewById(R.id.pbSlot);
        backupButton = row.findViewById(R.id.btnBackup);
        restoreButton = row.findViewById(R.id.btnRestore);
        deleteButton = row.findViewById(R.id.btnDelete);
    }
}
