/*
 * Checks the data privacy screen opened from the main menu. Its switches write their choices
 * straight to the default preferences and to the ad and analytics settings, and its ad section
 * depends on premium. The two ad switches work as a pair, so turning one off turns the other on.
 */
package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.fendefen.countdown.helpers.AdsConfig;
import com.fendefen.countdown.helpers.PremiumManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataPrivacyActivityTest {
    /**
     * Built from the intent the main screen starts for the menu item, like the other screen tests.
     */
    private DataPrivacyActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_data_privacy);
        return Robolectric.buildActivity(DataPrivacyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void switchesWriteTheirChoices() {
        DataPrivacyActivity screen = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        SwitchCompat less = screen.findViewById(R.id.swLessAds);
        SwitchCompat more = screen.findViewById(R.id.swMoreAds);
        assertTrue(less.isChecked());
        assertFalse(more.isChecked());

        // Turning "less ads" off sets personalDataDisabled, writes 1 under gad_rdp, switches ads
        // to non-personalized and turns "more ads" on.
        less.setChecked(false);
        assertTrue(prefs.getBoolean("personalDataDisabled", false));
        assertEquals(1, prefs.getInt("gad_rdp", 0));
        assertTrue(AdsConfig.nonPersonalizedAds);
        assertTrue(more.isChecked());

        // Turning "more ads" off reverses each of those values and turns "less ads" back on.
        more.setChecked(false);
        assertFalse(prefs.getBoolean("personalDataDisabled", true));
        assertEquals(0, prefs.getInt("gad_rdp", 1));
        assertFalse(AdsConfig.nonPersonalizedAds);
        assertTrue(less.isChecked());

        ((SwitchCompat) screen.findViewById(R.id.swAnalytics)).setChecked(false);
        // Turning analytics off is saved and also disables collection in FirebaseAnalytics.
        assertTrue(prefs.getBoolean("analyticsDisabled", false));
        assertFalse(FirebaseAnalytics.getInstance(screen).isAnalyticsCollectionEnabled());
        // Without premium the ad settings section stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llAdsEnabled).getVisibility());
    }

    @Test
    public void premiumUserSeesTheAdsDisabledNotice() {
        // The manager is initialized with the application before premium is granted. The screen is
        // opened afterwards, so it sees the granted state.
        PremiumManager.initialize(RuntimeEnvironment.getApplication());
        PremiumManager.grantPremium();
        DataPrivacyActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.llAdsEnabled).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvAdsDisabled).getVisibility());
    }
}
