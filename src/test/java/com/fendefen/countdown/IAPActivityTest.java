/*
 * Drives the premium purchase screen through its billing states. Each test seeds BillingClient
 * with products, purchases or an unavailable service, opens the screen from the main menu, then
 * checks the buy button's label and enabled state and PremiumManager's premium flag. Seeding
 * always comes before open(), because open() already runs the work the screen queued while it was
 * set up.
 */
package com.fendefen.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.fendefen.countdown.helpers.PremiumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IAPActivityTest {
    /**
     * Resets BillingClient's static store and re-initializes PremiumManager with the application
     * before each test, so each test begins from only what it seeds itself.
     */
    @Before
    public void emptyStore() {
        BillingClient.reset();
        PremiumManager.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the screen the way a user does: clicking the premium menu item on a set-up
     * MainActivity records a started intent, and that intent builds the purchase screen, so the
     * menu's target is tested too.
     */
    private IAPActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_premium);
        IAPActivity screen = Robolectric.buildActivity(IAPActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs everything queued on the main looper, so work the screen posted during setup has
        // finished before the caller asserts.
        shadowOf(screen.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void unpaidStoreOffersNoPrice() {
        // With nothing seeded the content is still shown, but the button keeps its default Buy
        // label and clicking it leaves the user non-premium.
        IAPActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llIAPContent).getVisibility());
        Button buy = screen.findViewById(R.id.btnRemoveAds);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertFalse(PremiumManager.isPremium());
    }

    @Test
    public void buyingACompletedPurchaseUnlocksPremium() {
        // The seeded price string is what the button must show before the click.
        BillingClient.addProduct(PremiumManager.SKU, "2,99 €");
        BillingClient.addPurchase(PremiumManager.SKU, 0);
        IAPActivity screen = open();
        Button buy = screen.findViewById(R.id.btnRemoveAds);
        assertEquals("2,99 €", buy.getText().toString());
        buy.performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("Purchased", buy.getText().toString());
        assertFalse(buy.isEnabled());
        assertTrue(PremiumManager.isPremium());
    }

    @Test
    public void restoreAppliesAHeldPurchase() {
        // Only a purchase is seeded, with no product, so the unlock can only come from the restore
        // path.
        BillingClient.addPurchase(PremiumManager.SKU, 0);
        IAPActivity screen = open();
        // The restore item asks for confirmation first, and only the dialog's positive button
        // starts the restore.
        shadowOf(screen).clickMenuItem(R.id.action_restore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("Purchased", ((Button) screen.findViewById(R.id.btnRemoveAds)).getText().toString());
        assertTrue(PremiumManager.isPremium());
    }

    @Test
    public void failedConnectionShowsTheError() {
        // With the service unavailable, the connection error appears in a snackbar and the buy
        // button stays disabled.
        BillingClient.setServiceAvailable(false);
        IAPActivity screen = open();
        TextView snack = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Could not connect to the store.", snack.getText().toString());
        assertFalse(screen.findViewById(R.id.btnRemoveAds).isEnabled());
    }
}
