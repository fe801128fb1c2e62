/* Stand-in for the Play billing client: see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Built from an id and a price; the real class parses JSON.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public static class SkuDetailsResult {
        private final List<SkuDetails> details;

        SkuDetailsResult(List<SkuDetails> details) {
            this.details = details;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return details;
        }
    }
}
