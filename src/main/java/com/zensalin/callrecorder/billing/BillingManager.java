package com.zensalin.callrecorder.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.m;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps one billing client per activity; results reach the owning screen only through
 * BillingListener.
 */
public class BillingManager implements k {

    public interface BillingListener {
        void onBillingReady();
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchaseResult(String purchaseToken, g billingResult);
    }
    private final Activity activity;
    private final BillingListener listener;
    private com.android.billingclient.api.c billingClient;
    /**
     * Purchases are cleared only by a successful full query. Update events in a(g, List) append to
     * this list, so it can hold purchases from several updates.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean connected;
    private g lastBillingResult = null;

    private Set<String> consumedTokens;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        com.android.billingclient.api.c.a_2 builder = com.android.billingclient.api.c.g(activity);
        builder.b();
        builder.c(this);
        billingClient = builder.a();

        // onBillingReady and the first query run only if the first connection attempt ends with
        // a() equal to 0.
        connect(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.listener.onBillingReady();
                queryPurchases();
            }
        });
    }

    /**
     * Runs at once while connected. Otherwise a new connection is started and the task runs only
     * if that attempt ends with a() equal to 0; any other result drops the task.
     */
    private void runWhenReady(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    private void processPurchase(Purchase purchase) {
        // Purchases that fail the signature check are dropped and never enter the kept list.
        if (!verifyPurchase(purchase.b(), purchase.e())) {
            return;
        }
        // Only purchases whose c() is 1 are kept.
        if (purchase.c() == 1) {
            purchases.add(purchase);
            if (!purchase.g()) {
                com.android.billingclient.api.a_2.a_3 builder = com.android.billingclient.api.a_2.b();
                builder.b(purchase.d());
                com.android.billingclient.api.a_2 consumeParams = builder.a();
                billingClient.a(consumeParams, new com.android.billingclient.api.b() {
                    @Override
                    public void a(g billingResult) {
                    }
                });
            }
        }
    }

    private void handleQueryResult(Purchase.a_2 result) {
        // The kept list is cleared only for a usable result, so a failed query leaves the last
        // known purchases in place.
        if (billingClient != null && result.c() == 0) {
            purchases.clear();
            a(result.a(), result.b());
        }
    }

    public boolean hasSubscriptions() {
        g responseCode = billingClient.d("subscriptions");
        return responseCode.a() == 0;
    }

    public void consumePurchase(final String purchaseToken) {
        // Each token is sent for consumption at most once per manager instance. It is recorded
        // before the request is made, so a repeat call returns early whatever the outcome.
        if (consumedTokens == null) {
            consumedTokens = new HashSet<String>();
        } else {
            if (consumedTokens.contains(purchaseToken)) {
                return;
            }
        }
        consumedTokens.add(purchaseToken);
        final i consumeListener = new i() {
            @Override
            public void a(g billingResult, String purchaseToken) {
                listener.onPurchaseResult(purchaseToken, billingResult);
            }
        };
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                h.a_2 builder = h.b();
                builder.b(purchaseToken);
                h consumeParams = builder.a();
                billingClient.b(consumeParams, consumeListener);
            }
        });
    }

    public void destroy() {
        // The client is released and nulled only when e() returns true; otherwise the reference is
        // kept.
        if (billingClient != null && billingClient.e()) {
            billingClient.c();
            billingClient = null;
        }
    }

    public g getLastBillingResult() {
        return lastBillingResult;
    }

    public void launchBillingFlow(final SkuDetails details) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                f.a_2 builder = f.e();
                builder.b(details);
                f flowParams = builder.a();
                billingClient.f(activity, flowParams);
            }
        });
    }

    public void querySkuAndPurchase(String sku, final String skuType) {
        List<String> skus = new ArrayList<String>();
        skus.add(sku);
        querySkuDetails(skuType, skus, new m() {
            @Override
            public void a(g billingResult, List<SkuDetails> skuDetailsList) {
                // Only the first returned detail launches the flow. An empty list, or a() other
                // than 0, launches nothing.
                if (billingResult != null && billingResult.a() == 0) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        launchBillingFlow(skuDetailsList.get(0));
                    }
                }
            }
        });
    }

    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.a_2 inApp = billingClient.h("inapp");
                    if (hasSubscriptions()) {
                        Purchase.a_2 subs = billingClient.h("subs");
                        if (subs.c() == 0) {
                            // Subscription purchases are merged into the in-app result only when
                            // both lists are non-null, so one result carries both kinds.
                            if (inApp.b() != null && subs.b() != null) {
                                inApp.b().addAll(subs.b());
                            }
                        }
                    }
                    // Have we been disposed of in the meantime? If so, or bad result code, then quit
                    handleQueryResult(inApp);
                } catch (Exception e) {
                    // The exception is logged and swallowed, and the listener is not called.
                    e.printStackTrace();
                }
            }
        });
    }

    public void querySkuDetails(final String skuType, final List<String> skus, final m detailsListener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                l.a_2 builder = l.c();
                builder.b(skus);
                builder.c(skuType);
                l skuDetailsParams = builder.a();
                billingClient.i(skuDetailsParams, detailsListener);
            }
        });
    }

    private void connect(final Runnable runnable) {
        billingClient.j(new e() {
            @Override
            public void a(g billingResult) {
                // On a() equal to 0, connected is set and the pending task runs. lastBillingResult
                // is stored after that task, for every outcome.
                if (billingResult.a() == 0) {
                    connected = true;
                    // Run any pending runnable
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                lastBillingResult = billingResult;
            }

            @Override
            public void b() {
                // After a disconnect, the next runWhenReady call starts a new connection.
                connected = false;
            }
        });
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // Base64-encoded RSA public key used to verify purchase signatures.
            String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhMZfjVMS6qn1Q0ieTvAIeKZi6E5DqyVBuFWOVBdEnS96MonmddRvFt/Ziz877L8nCEXiNSlsm6rQqn2H/rh8P6+n8ltbeaXLyqd40Ak6T1QBwQ0+o0MsV0sA6xFguflQ/4hP4fLsWS7bzLrOixYKJbWCO9t2DerMGJVN4bGbkklEdGAVCmhm9TfPXtMNktYQuYCPkGR94YsXWX3MZCI6cxFjBsRWM1EAdpK7yki6YPj7vTngwFPXbaM1f8DPbdOjvIaGEG/3qDbN3dhBjFD9rTjoXIJa4pXkBI5RQb8mzfKwl1LYT5PfyboWz19u1jd9ivasHy9ISODjspBNl/OwgwIDAQAB";

            // Use the public key to verify the signature.
            return SignatureVerifier.verify(publicKey, signedData, signature);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void a(g billingResult, List<Purchase> list) {
        if (billingResult == null || billingResult.a() != 0) {
            return;
        }

        // The listener gets the whole kept list, not just this batch.
        for (Purchase purchase : list) {
            processPurchase(purchase);
        }
        listener.onPurchasesUpdated(purchases);
    }
}
