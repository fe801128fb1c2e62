/*
 * Checks that IAPSyncService sets premium from the purchases the billing stub holds: a purchase in
 * state 0 grants premium and stores the SKU's preference, while state 1 revokes an earlier grant.
 */
package com.fendefen.countdown.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.fendefen.countdown.helpers.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IAPSyncServiceTest {
    @Before
    public void emptyStore() {
        // The stub keeps products and purchases in static fields, so each test empties them before
        // PremiumManager is set up again.
        BillingClient.reset();
        PremiumManager.initialize(RuntimeEnvironment.getApplication());
    }

    private void sync() {
        Robolectric.buildService(IAPSyncService.class).create();
        // The billing stub answers startConnection through a post to the main looper, which idling
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heldPurchaseGrantsPremium() {
        BillingClient.addPurchase(PremiumManager.SKU, 0);
        sync();
        assertTrue(PremiumManager.isPremium());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(PremiumManager.getPreferenceKey(PremiumManager.SKU), false));
    }

    @Test
    public void purchaseNotInThePurchasedStateRevokesPremium() {
        PremiumManager.grantPremium();
        BillingClient.addPurchase(PremiumManager.SKU, 1);
        sync();
        assertFalse(PremiumManager.isPremium());
    }
}
