/*
 * Wraps the Play BillingClient. It connects on construction, runs work once a connection exists,
 * and reports signature-checked purchases to a BillingListener. Full queries and live updates both
 * go through onPurchasesUpdated, which keeps purchased entries in the shared purchases list,
 * acknowledges them, and passes the whole list to the listener. Every public request goes through
 * runWhenReady, which relies on the connected flag set by connect's callbacks. A token set makes
 * sure each purchase token is sent for consumption at most once per manager.
 */
package com.zensalin.callrecorder.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks into the owning screen: readiness after the first successful connection, the
     * accumulated purchase list, and the result of each consume request.
     */
    public interface BillingListener {
        void onBillingReady();
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchaseResult(String purchaseToken, BillingResult billingResult);
    }
    private final Activity activity;
    private final BillingListener listener;
    private BillingClient billingClient;
    /**
     * Purchases are cleared only by a successful full query. Update events in onPurchasesUpdated append to
     * this list, so it can hold purchases from several updates.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Set true only by a setup result with code 0, and false by a service disconnect.
     */
    private boolean connected;
    /**
     * Stays null until the first setup callback arrives; after that it holds the most recent setup
     * result, whether it succeeded or failed.
     */
    private BillingResult lastBillingResult = null;

    /**
     * Created on the first consume call. A token is added before its request is sent, so a consume
     * that fails is not retried by the same manager.
     */
    private Set<String> consumedTokens;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // The billing library requires pending purchases to be enabled before build().
        builder.enablePendingPurchases();
        // Registering this object sends live purchase updates to onPurchasesUpdated below.
        builder.setListener(this);
        billingClient = builder.build();

        // onBillingReady and the first query run only if the first connection attempt ends with
        // response code 0.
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
     * if that attempt ends with response code 0; any other result drops the task.
     */
    private void runWhenReady(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    private void processPurchase(Purchase purchase) {
        // A purchase that fails signature verification is dropped: it is neither stored nor
        // acknowledged.
        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        // Only purchases whose state is 1 (purchased) are kept.
        if (purchase.getPurchaseState() == 1) {
            purchases.add(purchase);
            // The acknowledgement is sent once and its result is ignored.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams consumeParams = builder.build();
                billingClient.acknowledgePurchase(consumeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
        }
    }

    private void handleQueryResult(Purchase.PurchasesResult result) {
        // Clearing first means a full query replaces whatever earlier updates appended. For
        // example, two update events followed by a successful query leave only the query's
        // verified purchases in the list.
        if (billingClient != null && result.getResponseCode() == 0) {
            purchases.clear();
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        }
    }

    public boolean hasSubscriptions() {
        // The check is synchronous against the current client; code 0 means subscriptions are
        // supported.
        BillingResult responseCode = billingClient.isFeatureSupported("subscriptions");
        return responseCode.getResponseCode() == 0;
    }

    public void consumePurchase(final String purchaseToken) {
        // For example, consuming token A twice returns early on the second call, and no second
        // request or result callback happens.
        if (consumedTokens == null) {
            consumedTokens = new HashSet<String>();
        } else {
            if (consumedTokens.contains(purchaseToken)) {
                return;
            }
        }
        consumedTokens.add(purchaseToken);
        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Forwards the token given by the callback along with the result, on whatever
                // thread the library calls back on.
                listener.onPurchaseResult(purchaseToken, billingResult);
            }
        };
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                ConsumeParams consumeParams = builder.build();
                billingClient.consumeAsync(consumeParams, consumeListener);
            }
        });
    }

    public void destroy() {
        // The client is released and nulled only when isReady() returns true; otherwise the reference is
        // kept.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public BillingResult getLastBillingResult() {
        return lastBillingResult;
    }

    public void launchBillingFlow(final SkuDetails details) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(details);
                BillingFlowParams flowParams = builder.build();
                // Uses the activity passed at construction to host the purchase screen.
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public void querySkuAndPurchase(String sku, final String skuType) {
        // The single id is wrapped in a list because the details query takes a list.
        List<String> skus = new ArrayList<String>();
        skus.add(sku);
        querySkuDetails(skuType, skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Only the first returned detail launches the flow. An empty list, or a response
                // code other than 0, launches nothing.
                if (billingResult != null && billingResult.getResponseCode() == 0) {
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
                    // A synchronous query made on the thread that runs the task.
                    Purchase.PurchasesResult inApp = billingClient.queryPurchases("inapp");
                    if (hasSubscriptions()) {
                        Purchase.PurchasesResult subs = billingClient.queryPurchases("subs");
                        if (subs.getResponseCode() == 0) {
                            // Subscriptions are merged into the in-app result only when their
                            // query returned 0 and both lists exist; otherwise the in-app result
                            // is used alone.
                            if (inApp.getPurchasesList() != null && subs.getPurchasesList() != null) {
                                inApp.getPurchasesList().addAll(subs.getPurchasesList());
                            }
                        }
                    }
                    // Have we been disposed of in the meantime? If so, or bad result code, then quit
                    handleQueryResult(inApp);
                } catch (Exception e) {
                    // Any exception during the query is printed and swallowed, so the listener
                    // receives no update for that attempt.
                    e.printStackTrace();
                }
            }
        });
    }

    public void querySkuDetails(final String skuType, final List<String> skus, final SkuDetailsResponseListener detailsListener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skus);
                builder.setType(skuType);
                SkuDetailsParams skuDetailsParams = builder.build();
                billingClient.querySkuDetailsAsync(skuDetailsParams, detailsListener);
            }
        });
    }

    /**
     * Each call starts a new connection attempt with its own task, so several pending requests can
     * each trigger one.
     */
    private void connect(final Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On response code 0, connected is set and the pending task runs. lastBillingResult
                // is stored after that task, for every outcome.
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    // Run any pending runnable
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                lastBillingResult = billingResult;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; the next request made through runWhenReady
                // reconnects.
                connected = false;
            }
        });
    }

    /**
     * Returns false when the verifier rejects the key spec (IOException) or when any of the inputs
     * is empty.
     */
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
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A null result or a non-zero code ends here, so the listener is not told anything for
        // that event.
        if (billingResult == null || billingResult.getResponseCode() != 0) {
            return;
        }

        // Each purchase in this batch is processed, but the listener then receives the whole
        // accumulated list, not just this batch.
        for (Purchase purchase : list) {
            processPurchase(purchase);
        }
        listener.onPurchasesUpdated(purchases);
    }
}
