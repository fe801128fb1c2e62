package com.fendefen.countdown.utils;

import com.fendefen.countdown.BuildConfig;

/**
 * Links to the app that can be shared.
 */
public class AppLinks {
    public static String getAppLink() {
        return "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    }
}
