/*
 * Privacy settings screen with three switches for ad personalisation and analytics, backed by
 * default SharedPreferences. Two of the switches are mirror images of one flag,
 * personalDataDisabled: each listener writes that flag, the matching gad_rdp value and
 * AdsConfig.nonPersonalizedAds, then refreshSwitches re-reads preferences so both switches agree.
 * The analytics switch stores analyticsDisabled and turns Firebase Analytics collection on or off
 * at once. Premium users see a notice in place of the ad controls.
 */
package com.fendefen.countdown;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fendefen.countdown.helpers.AdsConfig;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.utils.ThemeApplier;

public class DataPrivacyActivity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    LinearLayout noAdsLayout;
    SwitchCompat lessAdsSwitch;
    SwitchCompat moreAdsSwitch;
    SwitchCompat analyticsSwitch;

    /**
     * Missing keys mean both features are enabled. Example: turning the less-ads switch off stores
     * true, and the refresh then checks the more-ads switch, whose listener stores the same true;
     * the next refresh changes nothing, so the chain stops.
     */
    void refreshSwitches() {

        boolean personalDataDisabled = prefs.getBoolean("personalDataDisabled", false);

        lessAdsSwitch.setChecked(!personalDataDisabled);
        moreAdsSwitch.setChecked(personalDataDisabled);

        boolean analyticsDisabled = prefs.getBoolean("analyticsDisabled", false);

        analyticsSwitch.setChecked(!analyticsDisabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate so the activity is created with the chosen theme.
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_privacy);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Data Privacy");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        noAdsLayout = findViewById(R.id.llNoAds);
        lessAdsSwitch = findViewById(R.id.swLessAds);
        moreAdsSwitch = findViewById(R.id.swMoreAds);
        analyticsSwitch = findViewById(R.id.swAnalytics);

        // Runs before any listener is attached, so setting the initial states writes nothing.
        refreshSwitches();

        if(PremiumManager.isPremium()) {

            LinearLayout adsEnabled = findViewById(R.id.llAdsEnabled);
            TextView adsDisabled = findViewById(R.id.tvAdsDisabled);

            adsEnabled.setVisibility(View.GONE);
            adsDisabled.setVisibility(View.VISIBLE);
        }

        noAdsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(DataPrivacyActivity.this, IAPActivity.class);
                startActivity(intent);
            }
        });

        lessAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefsEditor.putBoolean("personalDataDisabled", !isChecked);
                // gad_rdp is 1 exactly when personalisation is turned off and 0 when it is on.
                prefsEditor.putInt("gad_rdp", isChecked ? 0 : 1);
                prefsEditor.apply();
                AdsConfig.nonPersonalizedAds = !isChecked;
                refreshSwitches();
            }
        });

        moreAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefsEditor.putBoolean("personalDataDisabled", isChecked);
                prefsEditor.putInt("gad_rdp", isChecked ? 1 : 0);
                prefsEditor.apply();
                AdsConfig.nonPersonalizedAds = isChecked;
                refreshSwitches();
            }
        });

        analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefsEditor.putBoolean("analyticsDisabled", !isChecked);
                prefsEditor.apply();

                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(DataPrivacyActivity.this);
                // Takes effect in Firebase Analytics immediately, in addition to the stored flag.
                analytics.setAnalyticsCollectionEnabled(isChecked);
                refreshSwitches();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return true;
    }
}
