/*
 * The premium flag lives in a static field mirrored to the default shared preferences under
 * "purchased_" followed by the SKU. initialize must run before grantPremium or revokePremium,
 * which write through prefs. isPremium returns false until initialize has run.
 */
package com.fendefen.countdown.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The premium unlock, kept in the default shared preferences. Only a purchase that the billing
 * client reports grants it.
 */
public class PremiumManager {
    public static final String SKU = "com.fendefen.countdown.premium";
    private static SharedPreferences prefs;
    private static boolean premium;

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Read once here; afterwards the field, not the preferences, answers isPremium.
        premium = prefs.getBoolean(getPreferenceKey(SKU), false);
    }

    public static boolean isPremium() {
        return premium;
    }

    public static String getPreferenceKey(String sku) {
        return "purchased_" + sku;
    }

    public static void grantPremium() {
        setPremium(true);
    }

    public static void revokePremium() {
        setPremium(false);
    }

    private static void setPremium(boolean value) {
        premium = value;
        // apply writes in the background, but the field already holds the new value for readers.
        prefs.edit().putBoolean(getPreferenceKey(SKU), value).apply();
    }
}
