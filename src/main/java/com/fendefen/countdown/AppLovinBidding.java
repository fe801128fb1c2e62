/*
 * Loads and shows one AppLovin MAX interstitial ad, kept in static state shared across the app.
 * init sets the consent flag and starts the SDK, and its completion callback marks the SDK ready
 * and starts the first load. loadAd builds the interstitial and its listener once, then requests
 * an ad. The listener retries failed loads with a growing delay and reloads after an ad is hidden
 * or fails to display. showAd shows an ad only when isReady reports one is loaded; otherwise it
 * starts a load.
 */
package com.fendefen.countdown;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.fendefen.countdown.helpers.GDPRHelper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.TimeUnit;

public class AppLovinBidding {
    private static MaxInterstitialAd interstitial;
    /**
     * Stays false until SDK initialization completes; until then loadAd does nothing, so no load
     * can start early.
     */
    private static boolean appLovingReady = false;
    /**
     * Guards against a second request while one is in flight; the listener's load callbacks clear
     * it.
     */
    private static boolean isLoadingAd = false;
    /**
     * Counts consecutive load failures; a successful load resets it to zero.
     */
    private static int retryAttempt = 0;

    /**
     * Returns null when no Flutter engine is attached, so callers must check before use.
     */
    private static MethodChannel getUIChannel() {
        if (MainActivity.engine != null)
            return new MethodChannel(MainActivity.engine.getDartExecutor().getBinaryMessenger(),
                    BuildConfig.APPLICATION_ID + "/ui");
        return null;
    }

    public static void init(Activity context){
        AdSettings.setDataProcessingOptions(new String[] {});
        AppLovinPrivacySettings.setHasUserConsent(GDPRHelper.getInstance().hasConsent(), context);
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                appLovingReady = true;
                loadAd(context);
            }
        });
    }

    public static void loadAd(Activity context){
        if (!appLovingReady) return;
        if (isLoadingAd) return;
        if (interstitial == null) {
            interstitial = new MaxInterstitialAd("YOUR_AD_UNIT_ID", context);
            interstitial.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    isLoadingAd = false;
                    retryAttempt = 0;
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    isLoadingAd = false;
                    retryAttempt++;
                    // Exponential backoff, capped at 64 seconds
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadAd(context);
                        }
                    }, delayMillis);
                }

                @Override public void onAdDisplayed(MaxAd ad) {  }
                @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    isLoadingAd = false;
                    loadAd(context);
                }
                @Override public void onAdClicked(MaxAd ad) {  }
                @Override public void onAdHidden(MaxAd ad) {
                    loadAd(context);
                }
            });
        }
        // Set before the request so that calls made while it is pending return early.
        isLoadingAd = true;
        interstitial.loadAd();
    }

    public static boolean showAd(Activity context){
        if (isReady()) {
            interstitial.showAd();
            return true;
        }else {
            if(!isLoadingAd) {
                loadAd(context);
            }
        }
        return false;
    }

    public static boolean isReady() {
        // False before init finishes or before the first loadAd creates the interstitial.
        return appLovingReady && interstitial != null && interstitial.isReady();
    }
}
