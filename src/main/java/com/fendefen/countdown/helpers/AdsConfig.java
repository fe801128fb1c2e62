package com.fendefen.countdown.helpers;

/**
 * Ad settings that apply at once: the data privacy screen sets whether ads are personalised.
 */
public class AdsConfig {
    public static boolean nonPersonalizedAds;
}
