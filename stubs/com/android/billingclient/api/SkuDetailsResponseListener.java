// Stand-in for Google Play Billing (not served by Maven Central): only what the app calls.
// It answers unpaid: it connects, holds no purchase, and a purchase flow ends without one.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
