package com.fendefen.countdown.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.GoalActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Goal;
import com.fendefen.countdown.utils.DurationCalculator;

/**
 * One row per goal of an entry: its name, days and progress. A tap selects the row.
 */
public class GoalAdapter extends RecyclerView.Adapter<GoalAdapter.GoalViewHolder> {
    public String selectedGoalId;
    private final GoalActivity activity;
    private final Addiction addiction;
    private final DurationCalculator calculator = new DurationCalculator();

    public GoalAdapter(GoalActivity activity, Addiction addiction) {
        this.activity = activity;
        this.addiction = addiction;
    }

    static class GoalViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView daysView;
        final ProgressBar progressView;

        GoalViewHolder(View row) {
            super(row);
            nameView = row.findViewById(R.id.tvGoalName);
            daysView = row.findViewById(R.id.tvGoalDays);
            progressView = row.findViewById(R.id.pbGoal);
        }
    }

    @Override
    public GoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GoalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_goal, parent, false));
    }

    @Override
    public void onBindViewHolder(GoalViewHolder holder, int position) {
        Goal goal = addiction.goals.get(position);
        double percent = Math.max(0, Math.min(100, calculator.getProgressPercent(goal, calculator.getElapsedSeconds(addiction))));
        holder.nameView.setText(goal.name);
        holder.daysView.setText(calculator.round(calculator.toDays(goal.duration)) + " days, " + calculator.round(percent) + "%");
        holder.progressView.setProgress((int) percent);
        holder.itemView.setActivated(goal.id.equals(selectedGoalId));
        holder.itemView.setOnClickListener(v -> {
            selectedGoalId = goal.id;
            notifyDataSetChanged();
            activity.invalidateOptionsMenu();
        });
    }

    @Override
    public int getItemCount() {
        return addiction.goals.size();
    }
}
