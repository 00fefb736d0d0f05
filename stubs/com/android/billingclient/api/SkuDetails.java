// Stand-in for Google Play Billing (not served by Maven Central): only what the app calls.
// It answers unpaid: it connects, holds no purchase, and a purchase flow ends without one.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
