/*
 * Tests an entry's goals screen, reached through the main list's action dialog, where goals are
 * added, edited, deleted and shared through the menu and a dialog that takes a name and a number
 * of days. idle() and openGoals() are shared with the other screen tests. Edit, delete and share
 * act on the row chosen with selectRow, so that must come first. stored reads the saved goal back
 * from AddictionDatabase. Durations are kept in seconds, as days times 86400.
 */
package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Goal;
import com.fendefen.countdown.utils.AppLinks;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoalActivityTest {
    /**
     * Runs everything queued on the main looper. Robolectric keeps posted work pending until this
     * is called.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the entry's goals the way a user does: a tap on the entry, then "Goals". */
    static GoalActivity openGoals() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvEntries);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the action dialog opens the goals screen, while DisplayActivityTest uses item
        // 2 for the display screen.
        actions.getListView().performItemClick(null, 1, 1);
        idle();
        GoalActivity screen = Robolectric.buildActivity(GoalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    /**
     * Fills in the latest dialog and presses its positive button. This dialog is the AppCompat
     * AlertDialog, unlike the platform one the main list uses.
     */
    private static void fillGoalDialog(String name, String days) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etGoalName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etGoalValue)).setText(days);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The list is laid out by hand so that rows exist. The click selects the row that the menu
     * actions then use.
     */
    private static void selectRow(GoalActivity screen, int row) {
        RecyclerView goals = screen.findViewById(R.id.rvGoals);
        goals.measure(0, 0);
        goals.layout(0, 0, 1000, 1000);
        goals.getChildAt(row).performClick();
        idle();
    }

    /**
     * Returns null when the index is past the end of the goal list, so a test can check that a
     * goal was deleted.
     */
    private static Goal stored(String addictionId, int index) {
        AddictionDatabase db = new AddictionDatabase(RuntimeEnvironment.getApplication());
        Addiction a = db.getAddiction(addictionId);
        db.close();
        return index < a.goals.size() ? a.goals.get(index) : null;
    }

    @Test
    public void addEditAndDeleteAGoal() {
        Addiction entry = MainActivityTest.store("Sober", DateTime.now().minusDays(2));
        GoalActivity screen = openGoals();
        shadowOf(screen).clickMenuItem(R.id.action_new);
        fillGoalDialog("Month", "30");
        Goal goal = stored(entry.id, 0);
        assertEquals("Month", goal.name);
        // 30 days is stored as 30 × 86400 = 2,592,000 seconds.
        assertEquals(30L * 86400, goal.duration);
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rvGoals)).getAdapter().getItemCount());

        selectRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        fillGoalDialog("Six weeks", "42.5");
        goal = stored(entry.id, 0);
        assertEquals("Six weeks", goal.name);
        // Fractional days are kept: 42.5 × 86400 = 3,672,000 seconds.
        assertEquals((long) (42.5 * 86400), goal.duration);

        selectRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete asks for confirmation. After the positive button the goal is gone from both the
        // database and the list.
        idle();
        assertNull(stored(entry.id, 0));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvGoals)).getAdapter().getItemCount());
    }

    @Test
    public void durationThatIsNoNumberIsRefused() {
        Addiction entry = MainActivityTest.store("Sober", DateTime.now().minusDays(2));
        GoalActivity screen = openGoals();
        shadowOf(screen).clickMenuItem(R.id.action_new);
        // Text that is not a number is refused with a toast. Nothing is saved, and the dialog
        // stays open with the entered name.
        fillGoalDialog("Month", "a month");
        assertEquals("Please enter a valid day value for your goal", ShadowToast.getTextOfLatestToast());
        assertNull(stored(entry.id, 0));
        assertEquals("Month", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etGoalName)).getText().toString());

        fillGoalDialog("Month", "30");
        selectRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // An empty duration in the edit dialog gives a different message, and the stored 30 days
        // stay unchanged.
        fillGoalDialog("Month", "");
        assertEquals("Please enter a valid duration", ShadowToast.getTextOfLatestToast());
        assertEquals(30L * 86400, stored(entry.id, 0).duration);
    }

    /**
     * Sharing goes through a chooser, and the shared text sits in the wrapped intent's EXTRA_TEXT.
     */
    private static String sharedText(GoalActivity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingAReachedGoalAndOneInProgress() {
        // The entry started 10 days ago, so the 5-day goal is complete and the 20-day goal stands
        // at 10 / 20 = 50.0%.
        MainActivityTest.store("Sober", DateTime.now().minusDays(10));
        GoalActivity screen = openGoals();
        shadowOf(screen).clickMenuItem(R.id.action_new);
        fillGoalDialog("Five", "5");
        shadowOf(screen).clickMenuItem(R.id.action_new);
        fillGoalDialog("Twenty", "20");

        selectRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.action_share);
        assertEquals("I just completed my goal, Five (5 days), in Sober Time! - " + AppLinks.getAppLink(), sharedText(screen));

        selectRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.action_share);
        assertEquals("I have reached 50.0% of my goal, Twenty (20 days), in Sober Time!- " + AppLinks.getAppLink(), sharedText(screen));
    }

    @Test
    public void unknownEntryIsReported() {
        // "gone" is an id that no stored entry has.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoalActivity.class).putExtra("adcID", "gone");
        GoalActivity screen = Robolectric.buildActivity(GoalActivity.class, intent).setup().get();
        // A menu key press, down then up, makes the screen report the missing entry.
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        // ScreenTracker logs under the tag "ScreenTracker", so the screen's event text shows up in
        // Robolectric's captured log for that tag.
        assertTrue(ShadowLog.getLogsForTag("ScreenTracker").stream()
                .anyMatch(log -> log.msg.contains("GoalActivityADCNull Provided ID:gone;")));
    }
}
