/*
 * Stand-in for the Play billing client (its early API), which Maven Central does not serve. It
 * answers unpaid: connecting succeeds, but the store knows no product and holds no purchase until
 * a test's own call adds one (addProduct, addPurchase). A billing flow completes only for a known
 * product that the store holds a purchase of in the purchased state, and returns only those.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static boolean serviceAvailable = true;

    /** For tests only: the store offers this product at this price. */
    public static void addProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** For tests only: the store holds a purchase of this product in this state (0 = purchased). */
    public static void addPurchase(String sku, int purchaseState) {
        purchases.add(new Purchase(sku, purchaseState));
    }

    /** For tests only: whether connecting to the store succeeds. */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** For tests only: an empty store that can be reached. */
    public static void reset() {
        products.clear();
        purchases.clear();
        serviceAvailable = true;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = serviceAvailable;
            stateListener.onBillingSetupFinished(ready ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int response = BillingResponse.ITEM_UNAVAILABLE;
        List<Purchase> bought = new ArrayList<>();
        if (products.containsKey(params.getSku())) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(params.getSku()) && purchase.getPurchaseState() == 0) bought.add(purchase);
            }
            response = bought.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK;
        }
        final int code = response;
        handler.post(() -> listener.onPurchasesUpdated(code, code == BillingResponse.OK ? bought : null));
        return response;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ready ? BillingResponse.OK : BillingResponse.SERVICE_UNAVAILABLE,
                new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) details.add(new SkuDetails(sku, products.get(sku)));
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(details)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
