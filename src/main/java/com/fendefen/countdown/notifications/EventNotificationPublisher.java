/*
 * On each alarm broadcast, compares the intent's batch extra with the batch stored in the default
 * preferences, loads the entry named by the id extra, and posts a notification with its name and
 * date that opens MainActivity. The code extra is both the PendingIntent request code and the
 * notification id, so an alarm that reuses a code replaces the earlier notification.
 */
package com.fendefen.countdown.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fendefen.countdown.MainActivity;
import com.fendefen.countdown.R;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.PendingIntentHelper;
import com.fendefen.countdown.models.Addiction;

import java.text.DateFormat;

/**
 * The alarm of an event that NotifyManager scheduled: posts the event's notification, unless the
 * alarm belongs to an older batch than the one last scheduled.
 */
public class EventNotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to an empty string if no batch was ever stored. An intent without a batch
        // extra gives null, which never matches.
        String batch = PreferenceManager.getDefaultSharedPreferences(context).getString("eventNotificationBatch", "");
        if (!batch.equals(intent.getStringExtra("batch"))) {
            return;
        }
        AddictionDatabase database = new AddictionDatabase(context);
        Addiction addiction = database.getAddiction(intent.getStringExtra("id"));
        // Closed straight after the read; the notification uses only the loaded object.
        database.close();
        // The entry may have been deleted since the alarm was scheduled.
        if (addiction == null) {
            return;
        }
        int code = intent.getIntExtra("code", 0);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code
        // instead of making a new one.
        PendingIntent open = PendingIntent.getActivity(context, code, new Intent(context, MainActivity.class),
                PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        // Set with NotificationCompat.Builder's setContentText below, the date is formatted in the
        // default locale and time zone.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotifyManager.EventChannelID)
                .setSmallIcon(R.drawable.ic_toolbar)
                .setContentTitle(addiction.name)
                .setContentText(DateFormat.getDateTimeInstance().format(addiction.dateTime.toDate()))
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(code, builder.build());
    }
}
