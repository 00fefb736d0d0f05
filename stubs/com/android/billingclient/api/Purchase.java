// Stand-in for Google Play Billing's Purchase (not served by Maven Central): only what the app calls.
package com.android.billingclient.api;

public class Purchase {
}
