package com.fendefen.countdown.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class GoalNotificationPublisherTest {
    private static void publish(Context context, Goal goal, int id) {
        Intent intent = new Intent(context, GoalNotificationPublisher.class)
                .putExtra("title", "Goal reached").putExtra("content", goal.name)
                .putExtra(ResultCodes.EXTRA_CATEGORY_ID, "goals").putExtra("adcID", goal.addictionId)
                .putExtra("goalID", goal.id).putExtra(ResultCodes.EXTRA_LAST_SHARED, goal.id).putExtra("id", id);
        new GoalNotificationPublisher().onReceive(context, intent);
    }

    @Test
    public void postedOnceAndItsShareActionSharesTheGoal() {
        Context context = RuntimeEnvironment.getApplication();
        Addiction entry = MainActivityTest.store("Sober", DateTime.now().minusDays(10));
        Goal goal = new Goal();
        goal.id = "g1";
        goal.name = "Week";
        goal.duration = 7 * 86400;
        goal.addictionId = entry.id;
        new AddictionDatabase(context).addGoal(goal);

        publish(context, goal, 1);
        publish(context, goal, 2);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(ResultCodes.ACTION_OPEN, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(ResultCodes.EXTRA_ACTION));

        Intent share = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Intent goals = shadowOf(main).getNextStartedActivity();
        assertEquals("g1", goals.getStringExtra("goalToShare"));
        GoalActivity screen = Robolectric.buildActivity(GoalActivity.class, goals).setup().get();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Share your goal", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }
}
