package com.fendefen.countdown.utils;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/**
 * Follows the fragments of a screen for its navigation drawer. The app's screens have no drawer,
 * so there is nothing to set up.
 */
public class DrawerHelper extends FragmentManager.FragmentLifecycleCallbacks {
    public DrawerHelper(Activity activity) {
    }

    public void setup() {
    }
}
