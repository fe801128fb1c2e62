/*
 * Shows and manages the goals of one addiction record, found by the "adcID" extra of the launching
 * intent. onCreate loads the record, builds the toolbar and list, and, when a "goalToShare" extra
 * matches one of its goals, opens the share chooser for that goal at once. The add, edit and
 * delete dialogs each write through the database, reload the addiction, rebuild the adapter with
 * updateGoalList and then call saveChanges, so the list follows the reloaded record. The adapter's
 * selectedGoalId decides which menu actions are shown and which goal they act on. Sharing relies
 * on the calculator that updateGoalList creates.
 */
package com.fendefen.countdown;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fendefen.countdown.adapters.GoalAdapter;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.utils.AppLinks;
import com.fendefen.countdown.utils.BackgroundHelper;
import com.fendefen.countdown.utils.DurationCalculator;
import com.fendefen.countdown.utils.ScreenTracker;
import com.fendefen.countdown.utils.ThemeApplier;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Goal;

import java.util.List;
import java.util.UUID;

public class GoalActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AddictionDatabase database;
    private Addiction addiction;
    private RecyclerView goalsView;
    private RecyclerView.LayoutManager layoutManager;
    private DurationCalculator calculator;
    private GoalAdapter adapter;
    private ScreenTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and before any layout is inflated, so whatever theme it sets
        // is in place when the views are built.
        ThemeApplier.applyTheme(this);

        super.onCreate(savedInstanceState);

        database = new AddictionDatabase(this);

        Bundle bundle = getIntent().getExtras();
        String adcID = (String) bundle.get("adcID");

        // Yields null for an ID with no stored record; that case skips the whole screen setup and
        // only reports diagnostics in the else branch.
        addiction = database.getAddiction(adcID);

        // Created up front so that a missing addiction can be reported as well
        tracker = new ScreenTracker(this, "GoalActivity");

        if(addiction != null) {

            // Holds a goal id when the activity is opened to share a goal; it is matched against
            // the loaded goals after the list is built.
            String reference = (String) bundle.get("goalToShare");

            setContentView(R.layout.activity_goal);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(addiction.name + " " + getString(R.string.goals));

            goalsView = findViewById(R.id.rvGoals);

            // Lets RecyclerView skip measuring itself again when item contents change.
            goalsView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            goalsView.setLayoutManager(layoutManager);

            // Must run before the sharing loop below, because it creates the calculator that
            // shareGoal reads.
            updateGoalList();

            if(reference != null && addiction != null){
                // Linear scan by id: the first goal whose id matches is shared and the loop stops,
                // and with no match nothing is shared.
                for(int a = 0; a < addiction.goals.size(); a++){
                    if(addiction.goals.get(a).id.equals(reference)){
                        shareFromNotification(addiction.goals.get(a));
                        break;
                    }
                }
            }

        } else {
            // Builds a diagnostic line such as "Provided ID:x;Available IDs:a;b;", writing
            // "nulladdiction;" for each null entry in the stored list.
            String message = "Provided ID:"+adcID+";Available IDs:";
            List<Addiction> allADCs = database.getAddictions();
            for(Addiction addiction : allADCs){
                if(addiction != null){
                    message += addiction.id + ";";
                } else {
                    message += "nulladdiction;";
                }
            }
            tracker.trackEvent("GoalActivityADCNull", message);
        }

        // Set in both branches, so the background appears even when the addiction was not found.
        BackgroundHelper.setBackground(this, R.drawable.bg_mountain_road, 40.0);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An unknown ID leaves no entry and no goal list, so there is no menu to show.
        if(adapter == null) {
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.goal, menu);

        // True only when the adapter has a non-null, non-empty selected goal id; it controls the
        // edit and delete items, and other items keep the visibility given by the menu resource.
        // updateGoalList calls invalidateOptionsMenu, so this check runs again after each rebuild.
        boolean listContainsItems = false;

        if(adapter.selectedGoalId != null && !adapter.selectedGoalId.equals("")){
            listContainsItems = true;
        }

        for(int a = 0; a < menu.size(); a++) {

            MenuItem currentItem = menu.getItem(a);

            switch (currentItem.getItemId()) {

                case R.id.action_delete:
                    currentItem.setVisible(listContainsItems);
                    break;
                case R.id.action_edit:
                    currentItem.setVisible(listContainsItems);
                    break;

            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_new) {
            // An empty preset opens the new-goal dialog with a blank name field.
            addGoal("");
        } else if(id == R.id.action_delete){

            if(adapter.selectedGoalId != null && !adapter.selectedGoalId.equals("")) {
                confirmDeleteGoal(adapter.selectedGoalId);
            }

        } else if(id == R.id.action_edit){

            if(adapter.selectedGoalId != null && !adapter.selectedGoalId.equals("")) {
                editGoal(adapter.selectedGoalId);
            }

        } else if(id == R.id.action_share){

            if(adapter.selectedGoalId != null && !adapter.selectedGoalId.equals("")) {
                shareFromRow(database.getGoal(adapter.selectedGoalId));
            }

        }

        // Every item, handled here or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);

    }

    public void editGoal(final String goalID){

        final Goal goal = database.getGoal(goalID);

        // Stored durations are seconds; dividing by 60, 60 and 24 gives days, and the round-trip
        // through 10000 keeps four decimals. For example, 100000 s becomes 1.1574074 days and is
        // shown as 1.1574, while 129600 s shows as 1.5.
        double duration = Math.round(((double) goal.duration/60/60/24) * 10000) / (double) 10000;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Editing " + goal.name);

        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_edit_goal, null);
        final EditText goalName = v.findViewById(R.id.etGoalName);
        final EditText goalValue = v.findViewById(R.id.etGoalValue);

        goalName.setText(goal.name);
        goalValue.setText(""+duration);

        builder.setView(v);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String name = goalName.getText().toString();
                String value = goalValue.getText().toString();

                double goalDuration = 0;

                // Blank fields and unparsable numbers both clear this flag; the days-to-seconds
                // conversion below still runs, but its result is stored only when the flag is
                // true.
                Boolean isValid = true;

                if(name.trim().equals("") || value.trim().equals("")){
                    isValid = false;
                }

                try {
                    goalDuration = Double.parseDouble(value);
                } catch(NumberFormatException e) {
                    isValid = false;
                }

                goalDuration = goalDuration * 24 * 60 * 60;

                if(isValid){

                    goal.name = name;
                    // The cast drops any fraction of a second. For example, 1.5 days gives
                    // 129600.0 and stores 129600, while 0.00001 days gives 0.864 and stores 0.
                    goal.duration = (long) goalDuration;

                    database.updateGoal(goal);

                    // Reloaded so that the rebuilt adapter sees the updated goal list rather than
                    // the stale copy held here.
                    addiction = database.getAddiction(addiction.id);

                    updateGoalList();
                    // Persists only after the in-memory update and the list rebuild.
                    database.saveChanges();

                } else {
                    Toast.makeText(GoalActivity.this, "Please enter a valid duration", Toast.LENGTH_LONG).show();
                }


            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Opens the new-goal dialog. When the day value fails to parse, the dialog is shown again with
     * the typed name kept, so the user can retry without retyping it.
     */
    private void addGoal(final String nameToPreset){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.newGoal));

        LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_edit_goal, null);
        final EditText goalName = v.findViewById(R.id.etGoalName);
        final EditText goalValue = v.findViewById(R.id.etGoalValue);

        goalName.setText(nameToPreset);

        builder.setView(v);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String name = goalName.getText().toString();
                String value = goalValue.getText().toString();

                double goalDuration = 0;

                try {
                    goalDuration = Double.parseDouble(value);
                } catch(Exception e) {
                    Toast.makeText(GoalActivity.this, "Please enter a valid day value for your goal", Toast.LENGTH_LONG).show();
                    addGoal(name);
                    return;
                }

                Goal goal = new Goal();
                // Days are converted to whole seconds, the same unit that editGoal reads back. For
                // example, 2 days stores 172800.
                goal.duration = (long) (goalDuration * 24 * 60 * 60);
                goal.name = name;
                goal.addictionId = addiction.id;
                // A random UUID gives each new goal its own id, which the adapter selection and
                // the "goalToShare" extra match against.
                goal.id = UUID.randomUUID().toString();

                database.addGoal(goal);

                addiction = database.getAddiction(addiction.id);

                updateGoalList();
                database.saveChanges();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Each call builds a fresh calculator and adapter from the current addiction. It then
     * invalidates the options menu, so edit and delete visibility is worked out again against the
     * new adapter.
     */
    private void updateGoalList(){
        calculator = new DurationCalculator();
        adapter = new GoalAdapter(this, addiction);
        goalsView.setAdapter(adapter);

        invalidateOptionsMenu();
    }

    private void confirmDeleteGoal(final String goalID){

        // Fetched only to put the goal's name in the confirmation message.
        Goal goal = database.getGoal(goalID);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Confirm));
        builder.setMessage(getString(R.string.areYouSureYouWantToRemove) + goal.name + "?");
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                database.deleteGoal(goalID);

                addiction = database.getAddiction(addiction.id);

                updateGoalList();
                database.saveChanges();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Shares a goal in the same way as shareFromRow; the two differ only in the label sent with
     * the tracked event.
     */
    public void shareFromNotification(Goal goal){
        shareGoal(goal);
        tracker.trackEvent("GoalShare", "Notification");
    }

    public void shareFromRow(Goal goal){
        shareGoal(goal);
        tracker.trackEvent("GoalShare", "Row");
    }

    private void shareGoal(Goal goal){

        // Elapsed seconds for the addiction, the base for the progress percentage below.
        long duration = calculator.getElapsedSeconds(addiction);

        // The goal's seconds are converted to days, rounded by the calculator and cast to int. For
        // example, a 7-day goal gives " (7 days)", 1 gives " (1 day)", and 0 or less leaves the
        // suffix empty.
        int goalDays = (int) calculator.round(calculator.toDays(goal.duration));

        String days = "";

        if(goalDays > 1){
            days = " (" + goalDays + " days)";
        } else if(goalDays == 1){
            days = " (" + goalDays + " day)";
        }

        String shareHeader = "Share your goal";
        String shareText = "I just completed my goal, " + goal.name + days + ", in Sober Time! ";

        // The completion wording is the default, and it is replaced by a progress percentage only
        // when the goal is not yet completed.
        if(!calculator.isCompleted(goal, addiction)){
            shareHeader = "Share your goal's progress";
            shareText = "I have reached " + calculator.round(calculator.getProgressPercent(goal, duration)) + "% of my goal, " + goal.name + days + ", in Sober Time!";
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Clears the chosen share target from this task when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Sober Time goal");
        share.putExtra(Intent.EXTRA_TEXT, shareText + "- " + AppLinks.getAppLink());

        // The chooser asks for a target each time, with the header as its title.
        startActivity(Intent.createChooser(share, shareHeader));

    }

}
