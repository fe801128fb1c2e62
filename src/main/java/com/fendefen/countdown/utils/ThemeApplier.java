package com.fendefen.countdown.utils;

import android.app.Activity;

import com.fendefen.countdown.R;

/**
 * Sets the app's theme on a screen before its views are inflated.
 */
public class ThemeApplier {
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
