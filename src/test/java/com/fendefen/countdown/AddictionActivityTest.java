/*
 * Drives the entry editor under Robolectric the way a user does and checks what it saves in
 * AddictionDatabase. start builds the screen from the same "isNew" and "adcID" extras the app
 * passes, pickDateAndTime answers the date and time dialogs, and stored reads the saved entry back
 * by the id the screen returns. One test walks a new entry section by section with the Next
 * button. The other opens an existing entry, where the sections are already shown, and saves its
 * changes with a single press.
 */
package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddictionActivityTest {
    /**
     * A new entry is started with a null id. setup() takes the screen through create, start and
     * resume, so its views exist before the test touches them.
     */
    private AddictionActivity start(boolean isNew, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddictionActivity.class);
        intent.putExtra("isNew", isNew);
        intent.putExtra("adcID", id);
        return Robolectric.buildActivity(AddictionActivity.class, intent).setup().get();
    }

    /**
     * The month is zero-based, as in DatePickerDialog, so 4 is May: the call with 2030, 4, 17, 8,
     * 45 is later checked against the Joda DateTime 2030-05-17 08:45, whose months start at 1.
     * Idling the main looper lets the dialogs' posted callbacks reach the screen.
     */
    private void pickDateAndTime(AddictionActivity screen, int year, int month, int day, int hour, int minute) {
        screen.findViewById(R.id.tvDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.tvTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
    }

    /**
     * Reads through a separate database handle that is closed right after, so the check sees what
     * was written rather than the screen's own state.
     */
    private Addiction stored(String id) {
        AddictionDatabase db = new AddictionDatabase(RuntimeEnvironment.getApplication());
        Addiction a = db.getAddiction(id);
        db.close();
        return a;
    }

    @Test
    public void newEntryWalkedThroughNextIsStored() {
        // On a new entry only the name section shows at first, and each Next press reveals the
        // following section.
        AddictionActivity screen = start(true, null);
        View next = screen.findViewById(R.id.btnNext);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llName).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llHeading).getVisibility());
        ((EditText) screen.findViewById(R.id.etnewName)).setText("Exam");

        next.performClick();
        EditText heading = screen.findViewById(R.id.etnewHeading);
        // The custom heading field stays hidden until position 1 of the heading spinner is chosen.
        // The selection listener runs only once the looper is idled.
        assertEquals(View.GONE, heading.getVisibility());
        ((Spinner) screen.findViewById(R.id.spnHeading)).setSelection(1);
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(View.VISIBLE, heading.getVisibility());
        heading.setText("Days to go");

        next.performClick();
        ((Spinner) screen.findViewById(R.id.spnDisplayMode)).setSelection(1);
        // Position 1 of the display mode spinner is saved as Total_Days, as the assertion below
        // shows.
        next.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTime).getVisibility());
        pickDateAndTime(screen, 2030, 4, 17, 8, 45);
        next.performClick();

        // The result code tells the caller that an entry was added, and the result intent carries
        // the new id under "adcID".
        assertEquals(ResultCodes.NEW_ADDICTION, shadowOf(screen).getResultCode());
        Addiction a = stored(shadowOf(screen).getResultIntent().getStringExtra("adcID"));
        assertEquals("Exam", a.name);
        assertEquals("Days to go", a.heading);
        assertEquals(Enums.HeadingMode.TextHeading, a.headingMode);
        assertEquals(Enums.DisplayMode.Total_Days, a.displayMode);
        assertEquals(new DateTime(2030, 5, 17, 8, 45), a.dateTime);
        // No filter or background was chosen, so these are the values a new entry gets.
        assertEquals("filter_black", a.filterColorName);
        assertEquals("bg_preset_1", a.backgroundName);
    }

    @Test
    public void editChangesTheEntry() {
        Addiction old = MainActivityTest.store("Exam", new DateTime(2030, 5, 17, 8, 45));
        // Editing shows the time section at once, with the stored name already in the field.
        AddictionActivity screen = start(false, old.id);
        assertEquals("Exam", ((EditText) screen.findViewById(R.id.etnewName)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llTime).getVisibility());
        ((EditText) screen.findViewById(R.id.etnewName)).setText("Final exam");
        ((Spinner) screen.findViewById(R.id.spnHeading)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spnDisplayMode)).setSelection(11);
        pickDateAndTime(screen, 2031, 0, 2, 23, 5);
        // One Next press saves an edited entry. Heading position 2 is saved as Nothing and display
        // mode position 11 as Since.
        screen.findViewById(R.id.btnNext).performClick();

        assertEquals(ResultCodes.EDITED_ADDICTION, shadowOf(screen).getResultCode());
        assertEquals(old.id, shadowOf(screen).getResultIntent().getStringExtra("adcID"));
        Addiction a = stored(old.id);
        assertEquals("Final exam", a.name);
        assertEquals(Enums.HeadingMode.Nothing, a.headingMode);
        assertEquals(Enums.DisplayMode.Since, a.displayMode);
        // Month 0 in the picker comes back as January.
        assertEquals(new DateTime(2031, 1, 2, 23, 5), a.dateTime);
    }
}
