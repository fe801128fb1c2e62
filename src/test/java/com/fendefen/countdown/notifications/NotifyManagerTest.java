/*
 * Robolectric tests of how NotifyManager schedules event and daily alarms, and of how the two
 * publishers post from those alarms. Entries are stored with MainActivityTest.store. Alarms are
 * set by launching MainActivity, by its activity results, or by calls to NotifyManager. alarmsOf
 * reads the shadow AlarmManager and returns the saved Intents of the alarms aimed at one receiver,
 * and tests pass those Intents to the publishers' onReceive by hand. The event batch string and
 * index kept in the default SharedPreferences tie each alarm to the scheduling pass that made it.
 */
package com.fendefen.countdown.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.MainActivityTest;
import com.fendefen.countdown.R;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotifyManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Every scheduled alarm's Intent must name a component, since getComponent() is dereferenced
     * for each one; alarms for other receivers are filtered out, so a test can count a single
     * kind.
     */
    private List<Intent> alarmsOf(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        return alarms.getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .filter(intent -> intent.getComponent().getClassName().equals(receiver.getName()))
                .collect(Collectors.toList());
    }

    @Test
    public void startSchedulesAnAlarmPerFutureEntryAndCancelClearsThem() {
        MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        MainActivityTest.store("Trip", DateTime.now().plusDays(5));
        MainActivityTest.store("Past", DateTime.now().minusDays(3));
        MainActivityTest.store("Far", DateTime.now().plusYears(2));
        Robolectric.buildActivity(MainActivity.class).setup();

        // Of four entries, only Exam (2 days) and Trip (5 days) get alarms; Past is behind and
        // Far, two years out, gets none, so the count is 2.
        List<Intent> events = alarmsOf(EventNotificationPublisher.class);
        assertEquals(2, events.size());
        // The launch runs one scheduling pass, which leaves the index one past
        // EventNotificationBatchStart; each alarm carries the stored batch string as its batch
        // extra.
        assertEquals(NotifyManager.EventNotificationBatchStart + 1, prefs.getInt("eventNotificationBatchIndex", 0));
        assertEquals(prefs.getString("eventNotificationBatch", null), events.get(0).getStringExtra("batch"));
        // One daily alarm is set by default, and the event channel exists after the launch.
        assertEquals(1, alarmsOf(MotivationNotificationPublisher.class).size());
        assertNotEquals(null, notifications.getNotificationChannel(NotifyManager.EventChannelID));

        NotifyManager manager = new NotifyManager(context);
        // cancelEvents removes every event alarm and stores -1 as the index; because getInt
        // defaults to 0 here, the -1 must have been written.
        manager.cancelEvents();
        assertEquals(0, alarmsOf(EventNotificationPublisher.class).size());
        assertEquals(-1, prefs.getInt("eventNotificationBatchIndex", 0));

        prefs.edit().putBoolean("pref_enableMotivationNotifications", false).apply();
        // Cancelling first clears the daily alarm set at launch, so the zero count shows that
        // scheduling added none while the setting is off.
        manager.cancelDailyNotification();
        manager.scheduleDailyNotification();
        assertEquals(0, alarmsOf(MotivationNotificationPublisher.class).size());
    }

    @Test
    public void alarmsAreSetAnewAfterEachScreensResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no entries the launch sets no event alarm, so the one that appears after the add
        // screen's result shows that the result triggers rescheduling.
        assertEquals(0, alarmsOf(EventNotificationPublisher.class).size());
        MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        shadowOf(main).clickMenuItem(R.id.action_add);
        // The Intent started by the menu click is answered with NEW_ADDICTION, which reaches
        // MainActivity's onActivityResult.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), ResultCodes.NEW_ADDICTION, new Intent());
        assertEquals(1, alarmsOf(EventNotificationPublisher.class).size());

        prefs.edit().putBoolean("pref_enableMotivationNotifications", false).apply();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Even a cancelled settings result is enough for the turned-off preference to be read
        // again and the daily alarm dropped.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, alarmsOf(MotivationNotificationPublisher.class).size());
    }

    @Test
    public void eventAlarmPostsForTheCurrentBatchOnly() {
        MainActivityTest.store("Exam", DateTime.now().plusDays(2));
        new NotifyManager(context).scheduleEvents();
        // The Intent is copied, so the first pass's alarm, with its batch extra, is kept after the
        // second pass replaces it.
        Intent alarm = new Intent(alarmsOf(EventNotificationPublisher.class).get(0));

        new NotifyManager(context).scheduleEvents();
        // The stale alarm posts nothing, because its batch no longer matches the one stored by the
        // second pass.
        new EventNotificationPublisher().onReceive(context, alarm);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The current alarm posts a notification titled with the entry's name, on the event
        // channel, and tapping it opens MainActivity.
        alarm = alarmsOf(EventNotificationPublisher.class).get(0);
        new EventNotificationPublisher().onReceive(context, alarm);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Exam", shadowOf(posted).getContentTitle().toString());
        assertEquals(NotifyManager.EventChannelID, posted.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dailyNotificationListsTheDaysLeftOncePer23Hours() {
        MainActivityTest.store("Exam", DateTime.now().plusDays(5).plusMinutes(1));
        MainActivityTest.store("Trip", DateTime.now().plusDays(1).plusMinutes(1));
        MainActivityTest.store("Past", DateTime.now().minusDays(1));
        // The daily publisher is called directly with an empty Intent; Exam and Trip are listed
        // with whole days left, the extra minute keeping them at 5 and 1 (Trip in the singular),
        // and Past is left out.
        new MotivationNotificationPublisher().onReceive(context, new Intent());
        Notification posted = shadowOf(notifications).getNotification(1147);
        assertEquals("Today", shadowOf(posted).getContentTitle().toString());
        assertEquals(NotifyManager.DailyChannelID, posted.getChannelId());
        assertEquals("Exam: 5 days, Trip: 1 day", shadowOf(posted).getContentText().toString());

        notifications.cancelAll();
        // A second call made straight away posts nothing, even though cancelAll removed the first
        // notification, so the limit does not depend on that notification still being shown.
        new MotivationNotificationPublisher().onReceive(context, new Intent());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The tap Intent carries EXTRA_ACTION set to ACTION_MOTIVATION; launching MainActivity
        // with it shows a dialog whose message repeats the notification's text.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ResultCodes.ACTION_MOTIVATION, open.getStringExtra(ResultCodes.EXTRA_ACTION));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exam: 5 days, Trip: 1 day", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }
}
