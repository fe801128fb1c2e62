/*
 * Tests home screen widget setup: the configuration activity started for a widget id, the
 * WidgetConfig it saves in AddictionDatabase, and what WidgetProvider renders from that config or,
 * without one, from the preferences. Widgets are created through Robolectric's AppWidgetManager
 * shadow. Entries are seeded with MainActivityTest.store before any screen or provider reads them.
 */
package com.fendefen.countdown;

import static com.fendefen.countdown.GoalActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.models.WidgetConfig;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest {
    /**
     * Starts the configuration screen the way the launcher does, with the configure action and the
     * widget id as an extra.
     */
    private static WidgetConfigurationActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup().get();
    }

    /**
     * Clicks a button that opens an AlertDialog list, picks the item at the given position, and
     * idles so the choice is applied before the next step.
     */
    private static void choose(WidgetConfigurationActivity screen, int button, int item) {
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void newWidgetStoresThePickedConfigAndItsProviderShowsIt() {
        MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        // Trip is stored second, so it is item 1 in the entry list; the extra minute keeps more
        // than 10 whole days left, so its counter reads 10 days.
        Addiction trip = MainActivityTest.store("Trip", DateTime.now().plusDays(10).plusMinutes(1));
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);

        WidgetConfigurationActivity screen = configure(widgetId);
        choose(screen, R.id.btnAddiction, 1);
        // Item 2 of the display modes is Whole Days, and the button then shows the chosen label.
        choose(screen, R.id.btnDisplayMode, 2);
        assertEquals("Whole Days", ((TextView) screen.findViewById(R.id.btnDisplayMode)).getText().toString());
        choose(screen, R.id.btnTextSize, 2);
        screen.findViewById(R.id.swShowName).performClick();
        // Done must return RESULT_OK carrying the same widget id, as a widget configuration
        // activity has to.
        shadowOf(screen).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The saved config holds the picked entry, the display mode and text size index 2.
        WidgetConfig config = new AddictionDatabase(RuntimeEnvironment.getApplication()).getWidgetConfig(widgetId);
        assertEquals(trip.id, config.addictionId);
        assertEquals(Enums.DisplayMode.Whole_Days, config.displayMode);
        assertEquals(2, config.textSize);

        // Calling onUpdate directly renders the widget from the saved config.
        new WidgetProvider().onUpdate(RuntimeEnvironment.getApplication(), manager, new int[]{widgetId});
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals("Trip", ((TextView) widget.findViewById(R.id.tvWidgetName)).getText().toString());
        assertEquals("10 days", ((TextView) widget.findViewById(R.id.tvWidgetCounter)).getText().toString());
    }

    @Test
    public void widgetWithoutConfigShowsTheSettingsChoice() {
        Addiction exam = MainActivityTest.store("Exam", DateTime.now().plusDays(3).plusMinutes(1));
        // No WidgetConfig is saved for this widget, so the widget falls back to the entry named by
        // the widgetAddiction preference.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("widgetAddiction", exam.id).apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(widgetId);
        // Three days and one minute is about 3.0007 days, shown with two decimals as 3.00;
        // String.format takes the default locale's decimal separator.
        assertEquals(String.format("%.2f days", 3.0), ((TextView) widget.findViewById(R.id.tvWidgetCounter)).getText().toString());
    }

    @Test
    public void withoutEntriesTheNoticeShows() {
        // With no entries stored, the screen shows its notice and hides the configuration
        // controls; id 3 is passed without creating a widget.
        WidgetConfigurationActivity screen = configure(3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llNoAddictions).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llConfig).getVisibility());
    }
}
