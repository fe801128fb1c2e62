/*
 * Exercises the settings screen opened from the main menu. The tests cover switches and the widget
 * spinner writing their preference keys, and the app password, which is stored only when both
 * fields agree and then guards MainActivity. They also cover the theme dialog. Every check reads
 * the application's default SharedPreferences, the same store the screen writes, and some steps
 * need the main looper idled before their effects show.
 */
package com.fendefen.countdown;

import static com.fendefen.countdown.GoalActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * The application's default preferences; the keys read here are the ones the screen is
     * expected to write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Opens settings through the main screen's menu, so the screen receives the intent
     * MainActivity actually sends.
     */
    private PreferencesActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String snackbar(PreferencesActivity screen) {
        // Advances the main looper by one second so a pending snackbar is shown before its text
        // view is looked up.
        shadowOf(screen.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void switchesAndWidgetChoicesWriteTheirKeys() {
        // With exactly one entry stored, its id is the one the widget settings save under
        // widgetAddiction.
        Addiction exam = MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        PreferencesActivity screen = open();
        ((SwitchCompat) screen.findViewById(R.id.swGoalNotifications)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.swMotivationNotification)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.swPastEventIndicator)).setChecked(false);
        assertFalse(prefs.getBoolean("pref_enableGoalNotifications", true));
        assertFalse(prefs.getBoolean("pref_enableMotivationNotifications", true));
        assertFalse(prefs.getBoolean("pastEventIndicator", true));

        ((Spinner) screen.findViewById(R.id.spnWidgetDisplayMode)).setSelection(8);
        // The spinner's selection is delivered through the main looper, so the label at index 8,
        // Total Seconds, is only saved and the warning only shown after idling.
        idle();
        assertEquals("Total Seconds", prefs.getString("widgetDisplayMode", null));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvWidgetWarning).getVisibility());
        assertEquals(exam.id, prefs.getString("widgetAddiction", null));
    }

    @Test
    public void passwordIsStoredOnlyWhenBothFieldsMatch() {
        PreferencesActivity screen = open();
        SwitchCompat lock = screen.findViewById(R.id.swEnablePassword);
        EditText password = screen.findViewById(R.id.etPassword);
        EditText confirm = screen.findViewById(R.id.etPasswordConfirm);
        // Checking the switch with blank fields is refused: the switch flips back off and a
        // snackbar explains why.
        lock.setChecked(true);
        assertFalse(lock.isChecked());
        assertEquals("The password cannot be blank.", snackbar(screen));

        password.setText("1234");
        confirm.setText("1243");
        // Fields that differ in their last two digits are refused too, and the flag stays unset.
        lock.setChecked(true);
        assertFalse(prefs.getBoolean("pref_enablePassword", false));
        assertEquals("The passwords do not match.", snackbar(screen));

        password.setText("1234");
        confirm.setText("1234");
        // Matching fields enable the lock and store the password exactly as typed.
        lock.setChecked(true);
        assertTrue(prefs.getBoolean("pref_enablePassword", false));
        assertEquals("1234", prefs.getString("prefPassword", ""));

        // A launch asking MainActivity to open entry a1 while the lock is on keeps the list
        // invisible and starts no screen until the password is given.
        Intent open = new Intent(screen, MainActivity.class).putExtra(ResultCodes.EXTRA_ACTION, ResultCodes.ACTION_OPEN).putExtra("adcID", "a1");
        MainActivity locked = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.llEntries).getVisibility());
        assertNull(shadowOf(locked).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("0000");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows a toast and asks again with a new dialog, which is why the latest
        // dialog is fetched again.
        idle();
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(again).getView()).setText("1234");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the right password, the list appears and the pending open action runs, starting
        // GoalActivity.
        idle();
        assertEquals(View.VISIBLE, locked.findViewById(R.id.llEntries).getVisibility());
        assertEquals(GoalActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());

        // Turning the lock off clears the flag and overwrites the stored password with an empty
        // string.
        lock.setChecked(false);
        assertFalse(prefs.getBoolean("pref_enablePassword", true));
        assertEquals("", prefs.getString("prefPassword", null));
    }

    @Test
    public void choosingAThemeStoresItAndReturnsThemeChanged() {
        PreferencesActivity screen = open();
        screen.findViewById(R.id.btnTheme).performClick();
        ListView themes = ShadowDialog.getLatestDialog().findViewById(R.id.lvTheme);
        // populateItems creates the dialog list's child views so item 2 exists and can be clicked.
        shadowOf(themes).populateItems();
        themes.getChildAt(2).performClick();
        // Picking a theme stores its index, sets THEME_CHANGED as the result and finishes the
        // screen at once.
        assertEquals(2, prefs.getInt("ColorThemeID", 0));
        assertEquals(ResultCodes.THEME_CHANGED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
