package com.fendefen.countdown.helpers;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Flags of the app's PendingIntents.
 */
public class PendingIntentHelper {
    /** The flags with FLAG_IMMUTABLE where the system has it. */
    public static int getImmutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
