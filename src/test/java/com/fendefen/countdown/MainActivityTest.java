/*
 * Checks the main list screen against entries written straight into AddictionDatabase: what it
 * lists on start, what it starts (the sync service, the editor, settings), and how each row
 * renders its heading, counter, filter colour and past-event marker. The static store() helper is
 * how other test classes seed entries too. Its result is only an in-memory copy, so later edits
 * need an explicit updateAddiction before the screen is built.
 */
package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.tasks.IAPSyncService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds an entry with a random UUID id and fixed defaults: Summary display, the entry name as
     * heading, a preset background, and a black filter at 35 opacity. It then writes the entry and
     * closes the database. Callers who need other modes change the returned fields and call
     * updateAddiction.
     */
    public static Addiction store(String name, DateTime dateTime) {
        Addiction a = new Addiction();
        a.id = java.util.UUID.randomUUID().toString();
        a.name = name;
        a.dateTime = dateTime;
        a.displayMode = Enums.DisplayMode.Summary;
        a.headingMode = Enums.HeadingMode.EventName;
        a.backgroundName = "bg_preset_1";
        a.filterColorName = "filter_black";
        a.filterOpacity = 35.0;
        AddictionDatabase db = new AddictionDatabase(RuntimeEnvironment.getApplication());
        db.addAddiction(a);
        db.close();
        return a;
    }

    @Test
    public void startListsStoredEntriesAndAddOpensTheEditor() {
        store("Holiday", DateTime.now().plusDays(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvEntries);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Holiday", ((Addiction) list.getAdapter().getItem(0)).name);
        // Setting up the screen starts IAPSyncService, checked as the next service start recorded.
        assertEquals(IAPSyncService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // The add item opens AddictionActivity with isNew true; the false default given to
        // getBooleanExtra makes a missing extra fail the check.
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddictionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, next.getBooleanExtra("isNew", false));
    }

    /**
     * Reads the text of a TextView inside a row by id; the cast fails if the id names another kind
     * of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachEntryInItsModesAndMarkPastEntriesWhileTheSettingIsOn() {
        // Stored with defaults first, then its modes are changed in memory and written with
        // updateAddiction before MainActivity loads the list.
        Addiction smoking = store("Quit smoking", DateTime.now().minusDays(10));
        smoking.headingMode = Enums.HeadingMode.TextHeading;
        smoking.heading = "Smoke-free";
        smoking.displayMode = Enums.DisplayMode.Total_Hours;
        smoking.filterColorName = "filter_blue";
        smoking.filterOpacity = 70;
        // The extra minute keeps more than 20 whole days left while the test runs, so Whole_Days
        // shows 20 days rather than 19.
        Addiction trip = store("Holiday trip", DateTime.now().plusDays(20).plusMinutes(1));
        trip.headingMode = Enums.HeadingMode.Nothing;
        trip.displayMode = Enums.DisplayMode.Whole_Days;
        AddictionDatabase db = new AddictionDatabase(RuntimeEnvironment.getApplication());
        db.updateAddiction(smoking);
        db.updateAddiction(trip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lvEntries);

        // A null convertView makes getView inflate a fresh row, so each call reflects the
        // adapter's current state; position 0 is the past entry and 1 the future one.
        View past = list.getAdapter().getView(0, null, list);
        View future = list.getAdapter().getView(1, null, list);
        assertEquals("Smoke-free", text(past, R.id.tvEntryHeading));
        // Total_Hours for an entry 10 days in the past gives 10 × 24 = 240, shown with two
        // decimals.
        assertEquals("240.00 hours", text(past, R.id.tvEntryCounter));
        assertEquals(0xB30D2B5C, ((ColorDrawable) past.findViewById(R.id.viewEntryFilter).getBackground()).getColor());
        assertEquals(View.VISIBLE, past.findViewById(R.id.tvEntryPast).getVisibility());
        // HeadingMode.Nothing hides the heading, and a future entry gets no past marker.
        assertEquals(View.GONE, future.findViewById(R.id.tvEntryHeading).getVisibility());
        assertEquals("20 days", text(future, R.id.tvEntryCounter));
        assertEquals(View.GONE, future.findViewById(R.id.tvEntryPast).getVisibility());

        // With the indicator turned off, returning from settings, even with RESULT_CANCELED, makes
        // the list re-read the setting, so a freshly inflated row hides the marker.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(PreferencesActivity.PAST_EVENT_INDICATOR_KEY, false).apply();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        past = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, past.findViewById(R.id.tvEntryPast).getVisibility());
    }
}
