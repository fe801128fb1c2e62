/*
 * Lets the user buy or restore one in-app product through the Play Billing client and shows on a
 * single button whether it is owned. onCreate builds the views, and initBilling then connects;
 * once connected it calls itself again to query the product's price and enable the button, and on
 * failure it hides the button and shows an error. Purchases reach handlePurchase either from the
 * billing listener or from restorePurchases, and a matching product id grants premium through
 * PremiumManager and marks the button as purchased.
 */
package com.fendefen.countdown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.snackbar.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fendefen.countdown.helpers.PremiumManager;
import com.fendefen.countdown.utils.ScreenTracker;
import com.fendefen.countdown.utils.ThemeApplier;

import java.util.ArrayList;
import java.util.List;

public class IAPActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private Toolbar toolbar;
    private ScreenTracker tracker;
    private Button removeAdsButton;
    private TextView removeAdsTitle;
    private TextView removeAdsDescription;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.applyTheme(this);
        setContentView(R.layout.activity_iap);
        tracker = new ScreenTracker(this, "IAPActivity");
        setupToolbar();
        initViews();
        // Called last because its callbacks touch the views that initViews looks up.
        initBilling();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Only a successful result with a non-null list is handled; cancelled or failed flows
        // change nothing.
        if (responseCode == BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.iap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_restore) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.restore);
            builder.setMessage(R.string.iap_restore_dialog);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restorePurchases();
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setInverseBackgroundForced(true);
            builder.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.llIAPContent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        removeAdsButton = (Button) findViewById(R.id.btnRemoveAds);
        removeAdsTitle = (TextView) findViewById(R.id.tvRemoveAdsTitle);
        removeAdsDescription = (TextView) findViewById(R.id.tvRemoveAdsDescription);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This product id literal also appears in the price query and in handlePurchase,
                // and all three must match for a purchase to be recognised.
                purchaseProduct("com.fendefen.countdown.premium");
            }
        });
        // Users who already have premium see the button disabled and marked as purchased before
        // billing even connects, and the price query later leaves it that way.
        if (PremiumManager.isPremium()) {
            markPurchased(removeAdsButton);
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.iap_title);
    }

    private void purchaseProduct(String productId) {
        // "inapp" is the billing library's one-time product type, the same value as SkuType.INAPP.
        BillingFlowParams.Builder params = new BillingFlowParams.Builder()
                .setSku(productId)
                .setType("inapp");
        billingClient.launchBillingFlow(this, params.build());
    }

    private void restorePurchases() {
        // queryPurchases returns owned purchases synchronously, but it needs a connected client;
        // otherwise only the connection error is shown.
        if (billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
            if (purchasesResult.getResponseCode() == BillingResponse.OK) {
                List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                for (Purchase purchase : purchasesList) {
                    handlePurchase(purchase);
                }
            }
        } else {
            showConnectionError();
        }

    }

    private void initBilling() {
        // The client is built once and reused when initBilling runs again.
        if (billingClient == null) {
            billingClient = new BillingClient.Builder(this)
                    .setListener(this)
                    .build();
        }
        // On the first call the client is not ready, so a connection starts; an OK setup calls
        // initBilling again, which now takes the else branch to query the price. A later
        // disconnect does nothing.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {
                    if (billingResponseCode == BillingResponse.OK) {
                        initBilling();
                    } else {
                        // Hides the button only while it is enabled, so an already-premium user
                        // still sees the disabled purchased label.
                        if (removeAdsButton.isEnabled()) {
                            hideButton(removeAdsButton);
                        }
                        showConnectionError();
                        contentLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Nothing to do on disconnect.
                }
            });
        } else {
            List<String> productList = new ArrayList<String>();
            productList.add("com.fendefen.countdown.premium");
            billingClient.querySkuDetailsAsync(SkuType.INAPP, productList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result) {
                    List<SkuDetails> productDetails = result.getSkuDetailsList();
                    // The button is enabled with its localized price only for the matching product
                    // and only when premium is not already held; otherwise it keeps its earlier
                    // state.
                    for (SkuDetails product : productDetails) {
                        if (product.getSku().equals("com.fendefen.countdown.premium") && !PremiumManager.isPremium()) {
                            enableButton(removeAdsButton, product.getPrice());
                        }
                    }
                    // The content is revealed and the spinner removed whether or not the product
                    // was returned.
                    contentLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Purchases of any other product id are ignored.
     */
    private void handlePurchase(Purchase purchases) {
        if (purchases.getSku().equals("com.fendefen.countdown.premium")) {
            PremiumManager.grantPremium();
            markPurchased(removeAdsButton);
        }
    }

    private void markPurchased(Button productButton) {
        // Disabled so that the click listener cannot start another purchase flow.
        productButton.setEnabled(false);
        productButton.setText(R.string.purchased);
    }

    private void enableButton(Button productButton, String price) {
        productButton.setEnabled(true);
        productButton.setText(price);
    }

    private void hideButton(Button productButton) {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        productButton.setVisibility(View.INVISIBLE);
    }

    private void showConnectionError() {
        // The snackbar is anchored to the activity's root view, activity_iap.
        Snackbar.make(findViewById(R.id.activity_iap), R.string.iap_connection_error, Snackbar.LENGTH_LONG).show();
    }

}
