package com.fendefen.countdown.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Reports the screens a user opens and the events on them to the log.
 */
public class ScreenTracker {
    private static final String TAG = "ScreenTracker";
    private final String screen;

    public ScreenTracker(Activity activity, String screen) {
        this.screen = screen;
        Log.i(TAG, "screen " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, screen + ": " + category + " " + action);
    }
}
