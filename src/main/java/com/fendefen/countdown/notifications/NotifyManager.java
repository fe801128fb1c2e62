/*
 * Schedules the app's alarms through AlarmManager and creates and deletes its notification
 * channels. scheduleEvents reads events from AddictionDatabase and works out each event's next
 * date. It passes that date to scheduleEventNotification, which sets a one-shot or inexact
 * repeating broadcast to EventNotificationPublisher under request codes counted up from
 * EventNotificationBatchStart. The last code used is saved in default SharedPreferences.
 * scheduleGoalNotifications does the same for unreached goals from goalNotificationID, and
 * cancelAlarms rebuilds the PendingIntents from the first code up to the saved one to cancel them.
 * eventNotificationBatchIndex is instance state that only a scheduleEvents run uses.
 */
package com.fendefen.countdown.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.fendefen.countdown.PreferencesActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.EventHelper;
import com.fendefen.countdown.helpers.PendingIntentHelper;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.Event;
import com.fendefen.countdown.models.Goal;
import com.fendefen.countdown.models.ResultCodes;
import com.fendefen.countdown.utils.DurationCalculator;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Schedules event alarms, goal alarms and the daily alarm, and creates and removes the app's notification
 * channels.
 */
public class NotifyManager {

    public static String NotificationRequestCode = "998821";
    public static int EventRequestCode = 99883;
    public static int DailyRequestCode = 99884;
    public static String statusNotification = "statusNotification";

    public static int liveProgressId = 76499;
    public static int permissionRequestCode = 9000;


    public static String StatusChannelID = "76569";
    public static String EventChannelID = "76598";
    public static String DailyChannelID = "76599";

    /**
     * First request code for event alarms; scheduleEvents counts up from here and cancelEvents
     * cancels from here.
     */
    public static int EventNotificationBatchStart = 257;

    /**
     * Fixed request code of the daily broadcast, so scheduling and cancelling both address the
     * same PendingIntent.
     */
    private final int motivationNotificationID = 14148;
    /**
     * First request code for goal alarms; each unreached goal takes the next code upward.
     */
    private final int goalNotificationID = 24148;

    private Context context;
    /**
     * Reset to EventNotificationBatchStart by scheduleEvents and advanced once per
     * scheduleEventNotification call, so during a run it holds the next free code.
     */
    private int eventNotificationBatchIndex;//current event notification batch index

    public NotifyManager(Context context){
        this.context = context;
    }

    private PendingIntent getDailyIntent(){
        Intent intent = new Intent(context, MotivationNotificationPublisher.class);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this code before a new one is
        // made.
        return PendingIntent.getBroadcast(context, motivationNotificationID, intent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
    }

    //check if there are events to schedule
    public static boolean hasUpcomingEvents(Context context){
        AddictionDatabase database = new AddictionDatabase(context);
        EventHelper eventHelper = new EventHelper();
        int count = 0;

        ArrayList<Event> events = database.getAllEvents();

        //count events that are still upcoming
        for(int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // A repeating event whose date has passed is measured by its next repeat date from
            // EventHelper; a past "never" event keeps its old date and is not counted.
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime eventDate = event.date;

            if(eventDate.isBefore(now) && !event.repeatMode.equals("never")) {
                eventDate = eventHelper.getNextRepeatDate(event.repeatMode, event.repeatInterval, event.date, now, event.daysExcluded);
            }

            if(eventDate.isAfter(now))
                count++;
        }

        // True as soon as one event lies after now; an empty event list gives false.
        return count > 0;
    }

    //schedule a notification for specific date with interval and repeat mode support
    private void scheduleEventNotification(String id, int batch, AlarmManager alarmManager, ZonedDateTime alarmTime, String repeatMode, int repeatInterval, String batchId) {
        Intent notificationIntent = new Intent(context, EventNotificationPublisher.class);
        Calendar calendar;

        // The publisher receives the event id, the request code of this alarm and the UUID of the
        // scheduling run.
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("code", batch);
        notificationIntent.putExtra("batch", batchId);

        // The request code is the batch number, so each alarm of a run gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras if the code is reused.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, batch, notificationIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        // The date fields are copied into a Calendar in the device's default time zone, so
        // alarmTime's own zone is not applied; MONTH is zero-based, hence the minus one, and
        // milliseconds keep the current value.
        calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, alarmTime.getYear());
        calendar.set(Calendar.MONTH, alarmTime.getMonthValue() - 1);
        calendar.set(Calendar.DATE, alarmTime.getDayOfMonth());

        calendar.set(Calendar.HOUR_OF_DAY, alarmTime.getHour());
        calendar.set(Calendar.MINUTE, alarmTime.getMinute());
        calendar.set(Calendar.SECOND, alarmTime.getSecond());

        // Repeat period in days, or -1 for modes not listed. For example, hourly 12 gives 0.5 and
        // weekly 5 gives 35.
        double alarmInterval = -1;

        if(repeatMode.equals("hourly")) {
            alarmInterval = (double)repeatInterval / 24;
        } else if(repeatMode.equals("daily")) {
            alarmInterval = repeatInterval;
        } else if(repeatMode.equals("weekly")) {
            alarmInterval = repeatInterval * 7;
        }

        // Never, yearly and monthly events, and any period of 30 days or more (weekly 5 gives 35),
        // get a one-shot alarm; shorter periods get a repeating alarm.
        if(repeatMode.equals("never") || repeatMode.equals("yearly") || repeatMode.equals("monthly") || alarmInterval >= 30) {
            try {
                // Exceptions are swallowed, so a failed alarm is skipped silently while its code
                // is still used up.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } catch (Exception e) {
            }
        } else {
            // The 60L keeps the interval arithmetic in long. For example, daily with interval 2
            // gives 172,800,000 ms; a mode matching no branch sets no alarm.
            if(repeatMode.equals("hourly"))
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60L * 60 * 1000 * repeatInterval, pendingIntent);
            else if(repeatMode.equals("daily")) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60L * 60 * 1000 * 24 * repeatInterval, pendingIntent);
            } else if(repeatMode.equals("weekly")) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60L * 60 * 1000 * 24 * 7 * repeatInterval, pendingIntent);
            }
        }

        // Advanced whether or not an alarm was set, so the codes used form one unbroken range.
        eventNotificationBatchIndex++;
    }

    //cancel daily alarm notification
    public void cancelDailyNotification(){
        // Cancels both the alarm and the PendingIntent; any exception is ignored.
        PendingIntent intent = getDailyIntent();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try{
            alarmManager.cancel(intent);
            intent.cancel();
        }catch(Exception e){ }
    }

    //cancel custom event alarm notification
    public void cancelEvents(){
        cancelAlarms(EventNotificationPublisher.class, EventNotificationBatchStart, "eventNotificationBatchIndex");
    }

    //cancel the alarms to the receiver on the request codes from firstCode up to the highest code stored under indexKey
    private void cancelAlarms(Class<?> receiver, int firstCode, String indexKey){
        // Intent matching ignores extras, so a bare Intent to the same receiver with the same
        // request code finds the PendingIntent that was scheduled with extras.
        int flag = PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int maxReqID = preferences.getInt(indexKey, -1);

        // -1 means no alarms were recorded.
        if(maxReqID == -1) {
            return;
        }

        PendingIntent pendingIntent;
        Intent notificationIntent;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The upper bound is inclusive. For example, a stored 259 with firstCode 257 cancels codes
        // 257, 258 and 259.
        for(int i = firstCode; i <= maxReqID; i++) {
            notificationIntent = new Intent(context, receiver);
            // With FLAG_UPDATE_CURRENT, getBroadcast creates the PendingIntent if none exists, so
            // every code in the range is cancelled whether its alarm is still pending or not.
            pendingIntent = PendingIntent.getBroadcast(context, i, notificationIntent, flag);

            try {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            } catch (Exception e) {
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Reset so a second call does nothing until the alarms are scheduled again.
        editor.putInt(indexKey, -1);
        editor.apply();
    }

    //cancel goal alarm notifications
    public void cancelGoalNotifications(){
        cancelAlarms(GoalNotificationPublisher.class, goalNotificationID, "goalNotificationIndex");
    }

    //schedule a one-shot notification for each goal not yet reached, at the entry's date plus the goal's duration
    public void scheduleGoalNotifications(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Goal notifications default to enabled when the preference was never set.
        if(!preferences.getBoolean(PreferencesActivity.GOAL_NOTIFICATIONS_KEY, true)) {
            return;
        }

        AddictionDatabase database = new AddictionDatabase(context);
        DurationCalculator calculator = new DurationCalculator();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int code = goalNotificationID;

        for(Addiction entry : database.getAddictions()) {
            // Each listed entry is loaded again by id, and the goals are read from the reloaded
            // object.
            Addiction addiction = database.getAddiction(entry.id);

            for(Goal goal : addiction.goals) {
                // Completed goals are skipped and use up no request code.
                if(calculator.isCompleted(goal, addiction))
                    continue;

                Intent intent = new Intent(context, GoalNotificationPublisher.class);
                intent.putExtra("title", addiction.name);
                intent.putExtra("content", context.getString(R.string.goalNotificationContent, goal.name));
                intent.putExtra(ResultCodes.EXTRA_CATEGORY_ID, addiction.id);
                intent.putExtra("adcID", addiction.id);
                intent.putExtra("goalID", goal.id);
                intent.putExtra(ResultCodes.EXTRA_LAST_SHARED, goal.id);
                intent.putExtra("id", code);

                // Each goal has its own request code, so goal alarms do not replace one another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
                try {
                    // goal.duration is counted in seconds from the entry's start. For example,
                    // 86400 fires one day after addiction.dateTime.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, addiction.dateTime.getMillis() + goal.duration * 1000, pendingIntent);
                } catch (Exception e) {
                }
                code++;
            }
        }
        database.close();

        // Stores the last code used. With no goal scheduled, this is goalNotificationID - 1, so
        // the cancel loop from goalNotificationID runs zero times.
        preferences.edit().putInt("goalNotificationIndex", code - 1).apply();
    }

    //create main notification channels for all notifications
    public void createChannels(){
        // Notification channels exist only from Android O (API 26); on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel eventsChannel, dailyNotificationsChannel;

            eventsChannel = new NotificationChannel(EventChannelID, context.getString(R.string.notificationEventsChannelName), NotificationManager.IMPORTANCE_HIGH);
            eventsChannel.setDescription(context.getString(R.string.notificationEventsChannelDescription));
            dailyNotificationsChannel = new NotificationChannel(DailyChannelID, context.getString(R.string.notificationDailyChannelName), NotificationManager.IMPORTANCE_HIGH);
            dailyNotificationsChannel.setDescription(context.getString(R.string.notificationDailyChannelDescription));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                notificationManager.createNotificationChannel(eventsChannel);
                notificationManager.createNotificationChannel(dailyNotificationsChannel);
            } catch (Exception e) {
            }
        }
    }

    //remove main notification channels
    public void deleteChannels(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                notificationManager.deleteNotificationChannel(EventChannelID);
                notificationManager.deleteNotificationChannel(DailyChannelID);
                // The status channel is deleted here as well, although createChannels does not
                // create it.
                notificationManager.deleteNotificationChannel(StatusChannelID);
            } catch (Exception e) {
            }
        }
    }

    //launch application notification settings
    public void openNotificationSettings(Context context) {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // Before Android O, open the app details screen instead
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // The activity is started from the context passed in, not from the stored field.
        context.startActivity(intent);
    }

    //schedule daily repeating notification
    public void scheduleDailyNotification(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isEnabled = preferences.getBoolean(PreferencesActivity.MOTIVATION_NOTIFICATIONS_KEY, true);
        // Without stored values, the daily alarm defaults to 06:00.
        int hour = preferences.getInt("dailyNotificationHour", 6);
        int minute = preferences.getInt("dailyNotificationMinute", 0);

        if(isEnabled) {
            PendingIntent intent = getDailyIntent();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Calendar calendar = Calendar.getInstance();
            Calendar currentCalendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);

            // A time that has already passed today moves to tomorrow. For example, 06:00 set at
            // 09:30 first fires at 06:00 the next day.
            if (calendar.before(currentCalendar)) {
                calendar.add(Calendar.DATE, 1);
            }

            try {
                // Repeats every 86,400,000 ms, which fits in an int. Inexact repeating lets the
                // system shift delivery, and a disabled preference leaves any existing alarm in
                // place.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24 * 60 * 60 * 1000, intent);
            } catch (Exception e) {
            }
        }
    }

    //schedule event notifications
    public void scheduleEvents(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isEnabled = preferences.getBoolean("eventNotifications", true);

        if(!isEnabled) {
            return;
        }

        // Each run numbers its alarms again from the first event code.
        eventNotificationBatchIndex = EventNotificationBatchStart;
        AddictionDatabase database = new AddictionDatabase(context);
        // One UUID marks every alarm of this run and is saved under eventNotificationBatch.
        String batchId = UUID.randomUUID().toString();

        ArrayList<Event> events;
        ZonedDateTime currentDate = ZonedDateTime.now();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        events = database.getAllEvents();

        // A null list returns before anything is written, so the stored batch and index stay as
        // they were.
        if(events == null)
            return;

        EventHelper eventHelper = new EventHelper();

        //schedule notification for each event
        for(int i = 0; i < events.size(); i++) {
            Event evt = events.get(i);

            // Future events within one year get an alarm at their own date with any repeat mode;
            // later events and one dated exactly now get none.
            if(evt.date.isAfter(currentDate) && !evt.date.isAfter(currentDate.plusYears(1))) {
                scheduleEventNotification(evt.id, eventNotificationBatchIndex, alarmManager, evt.date, evt.repeatMode, evt.repeatInterval, batchId);
            } else if(evt.date.isBefore(currentDate) && !evt.repeatMode.equals("never")) {
                if(evt.repeatMode.equals("yearly")) {
                    ZonedDateTime nextDate = eventHelper.getNextRepeatDate(evt.repeatMode, evt.repeatInterval, evt.date, currentDate, evt.daysExcluded);
                    scheduleEventNotification(evt.id, eventNotificationBatchIndex, alarmManager, nextDate, evt.repeatMode, evt.repeatInterval, batchId);
                } else if(evt.repeatMode.equals("monthly")) {
                    ZonedDateTime nextDate = eventHelper.getNextRepeatDate(evt.repeatMode, evt.repeatInterval, evt.date, currentDate, evt.daysExcluded);

                    // Monthly events get three one-shot alarms at successive repeat dates, using
                    // three request codes.
                    for(int j = 0; j < 3; j++) {
                        scheduleEventNotification(evt.id, eventNotificationBatchIndex, alarmManager, nextDate, evt.repeatMode, evt.repeatInterval, batchId);
                        nextDate = eventHelper.getNextRepeatDate(evt.repeatMode, evt.repeatInterval, nextDate, currentDate, evt.daysExcluded);
                    }
                } else if(evt.repeatMode.equals("weekly") || evt.repeatMode.equals("daily")) {
                    ZonedDateTime nextDate = eventHelper.getNextRepeatDate(evt.repeatMode, evt.repeatInterval, evt.date, currentDate, evt.daysExcluded);
                    scheduleEventNotification(evt.id, eventNotificationBatchIndex, alarmManager, nextDate, evt.repeatMode, evt.repeatInterval,  batchId);
                } else if(evt.repeatMode.equals("hourly") && evt.repeatInterval >= 12) {
                    ZonedDateTime nextDate = eventHelper.getNextRepeatDate(evt.repeatMode, evt.repeatInterval, evt.date, currentDate, evt.daysExcluded);
                    scheduleEventNotification(evt.id, eventNotificationBatchIndex, alarmManager, nextDate, evt.repeatMode, evt.repeatInterval,  batchId);
                }
            }
        }

        // The index pointed at the next free code, so stepping back gives the last code used.
        eventNotificationBatchIndex--;

        // With nothing scheduled, the index is 256 here and becomes -1, which cancelAlarms treats
        // as nothing to cancel.
        if(eventNotificationBatchIndex < EventNotificationBatchStart)
            eventNotificationBatchIndex = -1;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("eventNotificationBatch", batchId);
        editor.putInt("eventNotificationBatchIndex", eventNotificationBatchIndex);
        editor.apply();
    }

    //start live event notification service
    public void startLiveNotification(Context context){
        // The service is started with the application context of the caller's context.
        Context appContext = context.getApplicationContext();
        NotificationService.startService(appContext);
    }

}
