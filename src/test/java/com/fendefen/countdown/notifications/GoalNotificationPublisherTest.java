/*
 * Follows a goal from its alarm to its notification and share flow. Goals are stored for entries
 * seeded through MainActivityTest.store, and setting up MainActivity schedules their alarms. The
 * tests fire the saved broadcast intents into GoalNotificationPublisher by hand, then follow the
 * notification's share action through MainActivity into GoalActivity. The second test checks that
 * notifications for different entries keep their own entry and goal ids.
 */
package com.fendefen.countdown.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fendefen.countdown.GoalActivity;
import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.MainActivityTest;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Goal;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoalNotificationPublisherTest {
    /**
     * Stores a goal named after its length, linked to the entry, with its duration in seconds:
     * days × 86400, so 20 days is 1728000.
     */
    private static void addGoal(Context context, Addiction entry, String id, int days) {
        Goal goal = new Goal();
        goal.id = id;
        goal.name = days + " days";
        goal.duration = days * 86400L;
        goal.addictionId = entry.id;
        new AddictionDatabase(context).addGoal(goal);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> goalAlarms(Context context) {
        // Keeps only alarms whose PendingIntent is a broadcast to GoalNotificationPublisher, so
        // other alarms the app schedules are ignored.
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).isBroadcastIntent()
                && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(GoalNotificationPublisher.class.getName()))
                .collect(Collectors.toList());
    }

    @Test
    public void anUnreachedGoalGetsAnAlarmWhoseNotificationSharesTheGoal() {
        Context context = RuntimeEnvironment.getApplication();
        // Started 10 days ago, so the 7-day goal is already reached and only the 20-day goal still
        // lies ahead.
        Addiction entry = MainActivityTest.store("Sober", DateTime.now().minusDays(10));
        addGoal(context, entry, "g7", 7);
        addGoal(context, entry, "g20", 20);
        Robolectric.buildActivity(MainActivity.class).setup();

        List<ShadowAlarmManager.ScheduledAlarm> goalAlarms = goalAlarms(context);
        assertEquals(1, goalAlarms.size());
        ShadowAlarmManager.ScheduledAlarm goalAlarm = goalAlarms.get(0);
        // The alarm fires at the entry start plus 20 days, in epoch milliseconds.
        assertEquals(entry.dateTime.plusDays(20).getMillis(), goalAlarm.triggerAtTime);
        Intent fired = shadowOf(goalAlarm.operation).getSavedIntent();
        assertEquals("g20", fired.getStringExtra("goalID"));

        // Delivering the same intent twice must still leave a single notification.
        new GoalNotificationPublisher().onReceive(context, fired);
        new GoalNotificationPublisher().onReceive(context, fired);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sober", shadowOf(notification).getContentTitle().toString());
        assertEquals("Goal reached: 20 days", shadowOf(notification).getContentText().toString());

        // The first action's intent reopens MainActivity. MainActivity forwards the goal id to
        // GoalActivity, which then starts a share chooser.
        Intent share = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Intent goals = shadowOf(main).getNextStartedActivity();
        assertEquals("g20", goals.getStringExtra("goalToShare"));
        GoalActivity screen = Robolectric.buildActivity(GoalActivity.class, goals).setup().get();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Share your goal's progress", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // With goal notifications disabled, cancelling and rescheduling must leave no alarm
        // holding the earlier PendingIntent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_enableGoalNotifications", false).apply();
        NotifyManager manager = new NotifyManager(context);
        manager.cancelGoalNotifications();
        manager.scheduleGoalNotifications();
        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation == goalAlarm.operation).count());
    }

    @Test
    public void eachGoalNotificationOpensAndSharesItsOwnGoal() {
        Context context = RuntimeEnvironment.getApplication();
        // Two entries with the same start but different goals, so each notification can be told
        // apart by its entry name.
        Addiction sober = MainActivityTest.store("Sober", DateTime.now().minusDays(10));
        Addiction run = MainActivityTest.store("Run", DateTime.now().minusDays(10));
        addGoal(context, sober, "g20", 20);
        addGoal(context, run, "g30", 30);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fires every goal alarm, one per goal not yet reached, which gives two notifications.
        for (ShadowAlarmManager.ScheduledAlarm alarm : goalAlarms(context)) {
            new GoalNotificationPublisher().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        }

        List<Notification> notifications = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, notifications.size());
        for (Notification notification : notifications) {
            boolean isSober = shadowOf(notification).getContentTitle().toString().equals("Sober");
            // The content intent opens the notification's own entry, and its share action carries
            // its own goal id, so the two notifications never swap extras.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(ResultCodes.ACTION_OPEN, open.getStringExtra(ResultCodes.EXTRA_ACTION));
            assertEquals(isSober ? sober.id : run.id, open.getStringExtra("adcID"));
            Intent share = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
            assertEquals(isSober ? "g20" : "g30", share.getStringExtra("goalToShare"));
        }
    }
}
