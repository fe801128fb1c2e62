/* Stand-in for the Play billing client: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    /**
     * Built from a product id and a state, whereas the real Purchase is built from purchase JSON
     * and a signature.
     */
    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    /** 0 when the product is purchased. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
