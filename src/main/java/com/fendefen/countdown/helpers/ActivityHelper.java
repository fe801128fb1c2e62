package com.fendefen.countdown.helpers;

import android.app.Activity;

/**
 * Created by a screen for its own helpers; the app's screens need nothing more of it.
 */
public class ActivityHelper {
    public ActivityHelper(Activity activity) {
    }
}
