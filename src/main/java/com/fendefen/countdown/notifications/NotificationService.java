/*
 * Keeps an ongoing status notification that counts down to the user's soonest upcoming events and
 * refreshes it about once a second. Static helpers decide whether the service may start, then
 * start or stop it. onCreate puts the service in the foreground and builds a runnable that runs on
 * a main-thread Handler. Each run reads every event from the database, works out its next
 * occurrence, formats it by its display mode, sorts by date, keeps the five soonest and posts
 * them. The service stops itself when the status preference is off or no future event is left, and
 * onDestroy removes any pending runs.
 */
package com.fendefen.countdown.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fendefen.countdown.BackgroundReceiver;
import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.EventHelper;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.helpers.PendingIntentHelper;
import com.fendefen.countdown.models.Event;
import com.fendefen.countdown.models.SortedEvent;
import com.fendefen.countdown.models.Summary;

import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationService extends Service {
    AddictionDatabase database;
    /**
     * Rebuilt from scratch on every tick, so it only ever holds the latest snapshot of at most
     * five formatted events.
     */
    List<SortedEvent> sortedEventList = new ArrayList<>();
    /**
     * Per-minute rates shared by all instances; onCreate overwrites both from preferences before
     * any tick reads them in the breaths and heartbeats modes.
     */
    static double breaths = -948;
    static double heartbeats = -948;
    /**
     * Created lazily and reused, so the foreground notification and every later update share the
     * same actions and content intent.
     */
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    SharedPreferences prefs;
    Handler handler;
    Runnable runnable;
    /**
     * Mirrors the status preference; refreshed at the start of every tick so turning the setting
     * off stops the service within about a second.
     */
    private boolean isEnabled;
    
    public static boolean ShouldStart(Context context){
            // All five conditions must hold. The notification-permission check applies only on API
            // 33 and up, and the running check keeps a second start from being issued while an
            // instance is alive.
            return PremiumManager.isPremium()
                    && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotifyManager.statusNotification, true)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || NotificationManagerCompat.from(context).areNotificationsEnabled())
                    && NotifyManager.hasUpcomingEvents(context)
                    && !isServiceRunning(context);
    }
    public static void startService(Context context){
        // Starting is a no-op when ShouldStart fails, so callers can invoke this freely whenever
        // events or settings change.
        if(ShouldStart(context)){
            Intent serviceIntent = new Intent(context, NotificationService.class);
            try {
                // From Android O a foreground-service start is required; it obliges the service to
                // call startForeground shortly after creation, which onCreate does through
                // moveToForeground.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        ContextCompat.startForegroundService(context, serviceIntent);
                }else
                {
                        context.startService(serviceIntent);
                }
            }
            catch (Exception ignored){

            }
        }
    }

    public static void StopService(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled before stopping, so it disappears even if the service is
        // not running or was never in the foreground.
        notificationManager.cancel(NotifyManager.liveProgressId);
        Intent serviceIntent = new Intent(context, NotificationService.class);
        context.stopService(serviceIntent);
    }
    private void clearNotification(){
        notificationManager.cancel(NotifyManager.liveProgressId);
    }
    private void createNotificationBuilder() {
        // The builder is built only once per service instance; later calls reuse it and only
        // content and style are changed per tick.
        if(builder == null){
            Intent intent = new Intent(this, BackgroundReceiver.class);
            intent.setAction("com.fendefen.countdown.BackgroundReceiver");
            // The data URI is part of intent matching, so it keeps this broadcast PendingIntent
            // separate from others aimed at the same receiver with request code 0.
            intent.setData(Uri.parse("//countdown/hideprogress"));
            intent.putExtra(BackgroundReceiver.HideNotificationService, true);

            // The disable action broadcasts to BackgroundReceiver with the hide extra set to true,
            // instead of opening a screen.
            PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntentHelper.getImmutable(0));
            Intent intent2 = new Intent(this, MainActivity.class);
            // Uses liveProgressId as request code and FLAG_UPDATE_CURRENT, so tapping the
            // notification opens MainActivity through one reusable PendingIntent.
            PendingIntent open = PendingIntent.getActivity(this, NotifyManager.liveProgressId, intent2, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
            builder = new NotificationCompat.Builder(this, NotifyManager.StatusChannelID).addAction(R.drawable.ic_toolbar, getString(R.string.notificationStatusDisable), pIntent
            ).setContentIntent(open)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_toolbar);
        }
    }
    /**
     * With decimals the value is formatted to two places in the default locale, so 1.5 gives
     * "1.50". Without decimals the cast truncates toward zero, so 3.99 gives "3".
     */
    private String getRounded(double value, boolean decimals){
        if(decimals){
            return String.format("%.2f", value);
        }
        return "" + (int) value;
    }
    private static boolean isServiceRunning(Context context){
            ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            // Only this class name is compared, so any running instance of NotificationService
            // counts.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;

    }

    private void moveToForeground(){
        // Below Android O this does nothing: no channel is needed and the service is started with
        // a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notificationStatusChannelName);
            // The channel uses low importance, so the per-second updates do not make a sound.
            // Creating a channel that already exists only updates its name and description.
            NotificationChannel channel = new NotificationChannel(NotifyManager.StatusChannelID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notificationStatusChannelDescription));
            notificationManager.createNotificationChannel(channel);
            createNotificationBuilder();
            Notification notification = builder.build();
            try {
                // From API 34 a foreground service type must be given; the special-use type is
                // passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NotifyManager.liveProgressId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                }else{
                    startForeground(NotifyManager.liveProgressId, notification);
                }
            } catch (Exception e) {
            }

        }
    }

    private void refreshEnabled(){
        // If prefs is still null, isEnabled keeps its previous value; onCreate sets prefs first.
        if(prefs != null){
            isEnabled = prefs.getBoolean(NotifyManager.statusNotification, true);
        }
    }

    private String getZeroLabel(long value){
        // Pads to two digits: 5 becomes "05", while 12 and 123 stay unchanged.
        return value >= 10 ? (value + "") : ("0" + value);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * prefs must be set before the rate values are read and before refreshEnabled. The handler is
     * created on the main thread, so every tick, including the database read, runs there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the current thread's Looper, which for onCreate is the
        // main thread.
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        database = new AddictionDatabase(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Stored preferences are floats; the defaults 16 and 70 are used until the user saves
        // other rates.
        breaths = prefs.getFloat("breaths", 16);
        heartbeats = prefs.getFloat("heartbeats", 70);
        refreshEnabled();
        // Must run in onCreate so that the foreground start requested by startService is satisfied
        // quickly.
        moveToForeground();
        runnable = new Runnable() {
            @Override
            public void run() {
               refreshEnabled();
                if(isEnabled){
                    // update every seconds
                    ArrayList<Event> evts = database.getAllEvents();
                    // With no events at all the notification is removed and the service ends, and
                    // no further tick is scheduled.
                    if(evts == null || evts.size() == 0){
                        clearNotification();
                        stopSelf();
                    }else{
                        EventHelper eventHelper = new EventHelper();
                        ZonedDateTime now = ZonedDateTime.now();
                        sortedEventList = new ArrayList<>();
                        for(int i = 0; i<evts.size(); i++)
                        {
                            SortedEvent sorted = new SortedEvent();
                            Event e = evts.get(i);
                            ZonedDateTime to = e.date;
                            // Past dates and every repeating event are moved to their next
                            // occurrence after now. A one-off event still in the future keeps its
                            // stored date.
                            if(to.isBefore(now) || !e.repeatMode.equals("never")){
                                to = eventHelper.getNextRepeatDate(e.repeatMode, e.repeatInterval, e.date , now, e.daysExcluded);
                            }
                            // An event with no future occurrence, such as a one-off that has
                            // passed, is left out of the list entirely.
                            if(to.isBefore(now))
                            {
                                continue;
                            }
                            if (e.displayMode.startsWith("custom:")) {
                                // Must run before the getters below, which read the result this
                                // call leaves inside eventHelper.
                                eventHelper.getCustomSummary(now, to, e.displayMode);
                                String[] lines = {"", "", "", "", "", ""};
                                String[] labels = {"","","","","",""};
                                int count = 0;
                                int countCustom = eventHelper.getCustomTypeCount();
                                // Positions 1 to 6 are checked in order; each enabled position
                                // takes the next biggest custom type, so count gives the 1st, 2nd
                                // and so on.
                                for(int i2 = 1;i2<=6;i2++){
                                    if(eventHelper.isPositionEnabled(i2, countCustom)){
                                        count++;
                                        String type = eventHelper.getNthBiggestCustomType(count);
                                        labels[i2 - 1] = eventHelper.getLabelForCustomType(type, NotificationService.this);
                                        lines[i2 - 1] = eventHelper.getValueForCustomType(type);
                                    }
                                }
                                String result = e.name + ": ";
                                boolean started = false;
                                for(int i2 = 0;i2<lines.length;i2++){
                                    // Leading slots that are empty or "00" are dropped until the
                                    // first shown value. After that every slot is appended, even
                                    // empty ones. Lines {"", "00", "03", "15"} with labels a to d
                                    // give "Name: 03c 15d ".
                                    if((lines[i2].isEmpty() || lines[i2].equals("00")) && !started ){
                                        continue;
                                    }
                                    result += (lines[i2] + labels[i2] + " ");
                                    started = true;
                                }
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("summary")){
                                Summary s = eventHelper.getSummary(now, to);
                                String years = getZeroLabel(s.years);
                                String months = getZeroLabel(s.months);
                                String days = getZeroLabel(s.days);
                                String hours = getZeroLabel(s.hours);
                                String minutes = getZeroLabel(s.minutes);
                                String seconds = getZeroLabel(s.seconds);
                                String result = e.name + ": ";
                                boolean started = false;
                                // Once one unit is shown, every smaller unit is shown too. For 0
                                // years, 0 months, 2 days, 5 hours, 0 minutes and 9 seconds the
                                // text becomes "Name: 02D 05h 00m 09s " with the helper's labels.
                                if(s.years != 0){
                                    started = true;
                                    result += (years + eventHelper.getLabelForCustomType("Y", NotificationService.this) + " ");
                                }
                                if(s.months != 0 || started){
                                    started = true;
                                    result += (months + eventHelper.getLabelForCustomType("M", NotificationService.this)  + " ");
                                }

                                if(s.days != 0 || started){
                                    started = true;
                                    result += (days + eventHelper.getLabelForCustomType("D", NotificationService.this)  + " ");

                                }
                                if(s.hours != 0 || started){
                                    started = true;
                                    result += (hours + eventHelper.getLabelForCustomType("h", NotificationService.this)  + " ");

                                }
                                if(s.minutes != 0 || started){
                                    started = true;
                                    result += (minutes + eventHelper.getLabelForCustomType("m", NotificationService.this)  + " ");

                                }
                                // Seconds are always appended, so an event under a minute away
                                // still shows "Name: 07s ".
                                result += (seconds + eventHelper.getLabelForCustomType("s", NotificationService.this)  + " ");

                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }else if(e.displayMode.equals("justDate")){
                                // Shows the target date with its month name abbreviated in the
                                // device's current locale.
                                String month = to.getMonth().getDisplayName(TextStyle.SHORT, getResources().getConfiguration().locale );
                                String result = e.name + ": " + to.getDayOfMonth() + " " + month + " " + to.getYear();
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }else if(e.displayMode.equals("seconds"))
                            {
                                long seconds = eventHelper.getSecondsBetween(now, to);
                                String result = e.name + ": " + seconds + " " + NotificationService.this.getString(R.string.counterSeconds);
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }else if(e.displayMode.equals("minutes"))
                            {
                                // 90 seconds gives 1.5, shown as "1.50" with decimals or "1"
                                // without.
                                double count = eventHelper.getSecondsBetween(now, to) / 60d;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterMinutes);
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("hours"))
                            {

                                double count = (eventHelper.getSecondsBetween(now, to) / 60d) / 60d;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterHours);
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("days"))
                            {
                                // Seconds divided by 86,400; 172,800 seconds gives 2 days.
                                double count = ((eventHelper.getSecondsBetween(now, to) / 60d) / 60d) / 24d;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterDays);
                                sorted.dateTime = to;
                                sorted.display =result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("weeks"))
                            {
                                double count = (((eventHelper.getSecondsBetween(now, to) / 60d) / 60d) / 24d) / 7d;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterWeeks);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("months"))
                            {
                                // Counts whole and partial days first, then scales them by the
                                // fixed factor on the next line to get months.
                                double count = ((eventHelper.getSecondsBetween(now, to) / 60d) / 60d) / 24d;
                                count = count * 0.03285420944558522;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterMonths);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("years"))
                            {
                                double count = ((eventHelper.getSecondsBetween(now, to) / 60d) / 60d) / 24d;
                                // Divides days by 365.25, so 730.5 days shows as "2.00" or "2".
                                count = count / 365.25;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterYears);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("heartbeats"))
                            {
                                double count = ((eventHelper.getSecondsBetween(now, to) / 60d));
                                // Minutes times the per-minute rate; with the default 70, 120
                                // seconds gives 140 heartbeats.
                                count = count * heartbeats;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " +sCount + " " + NotificationService.this.getString(R.string.counterHeartbeats);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("breaths"))
                            {
                                double count = ((eventHelper.getSecondsBetween(now, to) / 60d));
                                count = count * breaths;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterBreaths);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            else if(e.displayMode.equals("weekdays"))
                            {
                                // The helper's weekday result is divided by 86,400, the same way
                                // seconds are turned into days in the days mode.
                                double count = ((eventHelper.calculateWeekdaysBetween(now, to) / 60d) / 60d) / 24d;
                                String sCount = getRounded(count, e.displayDecimals);
                                String result = e.name + ": " + sCount + " " + NotificationService.this.getString(R.string.counterWeekdays);
                                sorted.dateTime = to;
                                sorted.display = result;
                                sorted.name = e.name;
                            }
                            // Every future event is added, including one whose displayMode matches
                            // none of the branches; its fields then keep SortedEvent's defaults.
                            sortedEventList.add(sorted);
                        }
                        // If every event was skipped as past, the service ends the same way as
                        // when there are no events.
                        if(sortedEventList == null || sortedEventList.size() == 0){
                            clearNotification();
                            stopSelf();
                        }else{
                            // Sorts ascending, so the nearest occurrence comes first; a pair where
                            // either date is null compares as equal.
                            Collections.sort(sortedEventList, new Comparator<SortedEvent>() {
                                public int compare(SortedEvent a, SortedEvent b)
                                {
                                    if (a.getDateTime() == null || b.getDateTime() == null){
                                        return 0;
                                    }
                                    return a.getDateTime().compareTo(b.getDateTime());
                                }
                            });
                            if(sortedEventList.size() > 5){
                                // Removes from the end backwards so that the indexes still to
                                // visit do not shift, keeping only the five soonest.
                                for(int i = sortedEventList.size() - 1; i >= 5; i--){
                                    sortedEventList.remove(i);
                                }
                            }
                            if(isEnabled){
                                String result = "";
                                for(int i = 0; i<sortedEventList.size(); i++)
                                {
                                    result += sortedEventList.get(i).display + "\n";
                                }
                                createNotificationBuilder();
                                builder.setContentTitle(getString(R.string.notificationStatusTitle));
                                builder.setOngoing(true);
                                // The collapsed notification shows only the soonest event; the
                                // expanded big text lists all kept events, one per line.
                                builder.setContentText(sortedEventList.get(0).display);
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.bigText(result);
                                builder.setStyle(bigTextStyle);
                                // Uses the same ID as the foreground notification, so each tick
                                // replaces it in place.
                                notificationManager.notify(NotifyManager.liveProgressId, builder.build());
                                // Re-posting the runnable itself is what keeps the countdown
                                // going; the paths that stop the service never reach this line.
                                handler.postDelayed(this, 1000);
                            }
                        }
                    }

                }else{
                    // The status preference was turned off, so the notification is removed and the
                    // service ends.
                    clearNotification();
                    stopSelf();
                }
            }
        };

    }
    @Override
    public void onDestroy() {
        // Removing the runnable and every pending message stops ticks from running on a destroyed
        // service; both fields are then cleared.
        if(handler != null && runnable != null)
        {
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
            runnable = null;
            handler = null;
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts one run of the runnable straight away on the main thread; later
        // runs reschedule themselves.
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }
}
