package com.fendefen.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fendefen.countdown.notifications.NotificationService;
import com.fendefen.countdown.notifications.NotifyManager;

/**
 * The live notification's own action: hides it by turning the status notification off.
 */
public class BackgroundReceiver extends BroadcastReceiver {
    public static final String HideNotificationService = "hideNotificationService";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(HideNotificationService, false)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(NotifyManager.statusNotification, false).apply();
            NotificationService.StopService(context);
        }
    }
}
