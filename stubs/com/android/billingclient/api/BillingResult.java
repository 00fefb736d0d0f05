// Stand-in for Google Play Billing (not served by Maven Central): only what the app calls.
// It answers unpaid: it connects, holds no purchase, and a purchase flow ends without one.
package com.android.billingclient.api;

public class BillingResult {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
