/*
 * Robolectric tests of the live countdown notification service. Entries are written with
 * MainActivityTest.store, MainActivity is launched, and the notification service it starts is then
 * driven by hand from the captured start Intent. Each test begins from PremiumManager.initialize,
 * and the premium tests call grantPremium first. startApp expects IAPSyncService as the first
 * started service before it looks for a second one. Assertions read the posted notification
 * through the shadow NotificationManager and the service's stop state through its shadow, after
 * the main looper has run the work the service posted.
 */
package com.fendefen.countdown.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendefen.countdown.BackgroundReceiver;
import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.MainActivityTest;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Enums;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.tasks.IAPSyncService;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void unpaid() {
        PremiumManager.initialize(app);
    }

    /**
     * Stores an entry, sets its display mode and writes it again with updateAddiction, since
     * MainActivityTest.store takes no mode; the method is static, so it gets the application from
     * RuntimeEnvironment rather than from the app field.
     */
    private static Addiction storeAs(String name, DateTime date, Enums.DisplayMode mode) {
        Addiction a = MainActivityTest.store(name, date);
        a.displayMode = mode;
        new AddictionDatabase(RuntimeEnvironment.getApplication()).updateAddiction(a);
        return a;
    }

    /** Starts the app; returns the live service it started, or null. */
    private ServiceController<NotificationService> startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launch must start IAPSyncService first; reading it here also takes it off the queue,
        // so the next call sees the start that follows.
        assertEquals(IAPSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getNextStartedService gives null when no further service was started, which is what
        // withoutPremiumTheServiceDoesNotStart expects.
        Intent live = shadowOf(app).getNextStartedService();
        if (live == null) return null;
        // The service is built from the captured Intent, created, and sent one start command with
        // flags 0 and start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, live).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper, so its notification is up before a
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Reads the expanded text of the live notification; with none posted, live is null and this
     * throws.
     */
    private String liveText() {
        Notification live = shadowOf(notifications).getNotification(NotifyManager.liveProgressId);
        return live.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void premiumUserSeesTheFiveNearestEntriesUntilHidden() {
        PremiumManager.grantPremium();
        // The extra seconds and minute keep each value at or just above its whole number while the
        // test runs, so Far still reads 3.00 days and Later4 reads 4 days.
        storeAs("Far", DateTime.now().plusDays(3).plusSeconds(30), Enums.DisplayMode.Total_Days);
        storeAs("Near", DateTime.now().plusDays(1).plusHours(2).plusSeconds(30), Enums.DisplayMode.Summary);
        storeAs("Gone", DateTime.now().minusDays(1), Enums.DisplayMode.Summary);
        for (int i = 4; i <= 7; i++) storeAs("Later" + i, DateTime.now().plusDays(i).plusMinutes(1), Enums.DisplayMode.Whole_Days);
        ServiceController<NotificationService> service = startApp();

        String[] lines = liveText().split("\n");
        // Six of the seven entries lie ahead (Gone is a day past), yet the text holds five lines,
        // and the three checked lines go nearest first.
        assertEquals(5, lines.length);
        // Seconds keep running between storing and rendering, so only their two digits are
        // matched; the 30 extra seconds keep the minutes at 00 over that gap.
        assertTrue(lines[0], lines[0].matches("Near: 01d 02h 00m \\d\\ds "));
        assertEquals("Far: 3.00 days", lines[1]);
        assertEquals("Later4: 4 days", lines[2]);

        Notification live = shadowOf(notifications).getNotification(NotifyManager.liveProgressId);
        // The first action's PendingIntent is unwrapped to its Intent and handed straight to
        // BackgroundReceiver, in place of a tap on that action.
        Intent hide = shadowOf(live.actions[0].actionIntent).getSavedIntent();
        new BackgroundReceiver().onReceive(app, hide);
        // The default of true means this passes only if the receiver wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(NotifyManager.statusNotification, true));
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(NotifyManager.liveProgressId));
    }

    @Test
    public void stopsWhenNothingIsUpcomingOrTheSettingIsOff() {
        PremiumManager.grantPremium();
        Addiction soon = storeAs("Soon", DateTime.now().plusHours(1), Enums.DisplayMode.Total_Seconds);
        ServiceController<NotificationService> service = startApp();
        // An entry an hour away keeps the service running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        soon.dateTime = DateTime.now().minusMinutes(1);
        new AddictionDatabase(app).updateAddiction(soon);
        // The only entry is now in the past; one second of main-looper time must be enough for the
        // service to notice, stop itself and remove its notification.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(NotifyManager.liveProgressId));

        storeAs("Later", DateTime.now().plusDays(3), Enums.DisplayMode.Total_Days);
        // A fresh service started without an Intent stops within a second once the setting is
        // written false, even though Later is three days ahead.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(NotifyManager.statusNotification, false).apply();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutPremiumTheServiceDoesNotStart() {
        storeAs("Later", DateTime.now().plusDays(3), Enums.DisplayMode.Total_Days);
        // Without grantPremium the launch still starts IAPSyncService, as startApp checks, but no
        // notification service.
        assertNull(startApp());
    }
}
