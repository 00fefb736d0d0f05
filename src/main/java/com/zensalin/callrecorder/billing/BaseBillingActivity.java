/*
 * Base activity that owns a BillingManager for its whole lifetime and turns the purchases it
 * reports into a license state. The manager is built in onCreate, asked for purchases again in
 * onResume once a connection has succeeded, and released in onDestroy. Each reported purchase of
 * the pro product is checked against the order list from LicenseHelper. Matching purchases are
 * consumed; the rest are handed to the app and mark the user as pro. The stored version code then
 * decides whether a license is written and whether the app restarts.
 */
package com.zensalin.callrecorder.billing;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.zensalin.callrecorder.BaseFragmentActivity;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.utils.DeviceUtils;
import com.zensalin.callrecorder.utils.LicenseHelper;
import com.zensalin.callrecorder.utils.LicenseUtils;

import java.util.List;

public abstract class BaseBillingActivity extends BaseFragmentActivity implements BillingManager.BillingListener {

    private BillingManager billingManager;

    /**
     * Empty default callbacks, so subclasses only override the ones they need.
     */
    @Override
    public void onBillingReady() {

    }

    @Override
    public void onPurchaseResult(String purchaseToken, BillingResult billingResult) {

    }

    // Consumes the purchase when its id is listed for this app's package; returns true in that case.
    private boolean hasOwnedPurchase(List<ProductConfig> configs, Purchase purchase) {
        if (purchase != null && configs != null && configs.size() > 0) {
            for (ProductConfig cfg : configs) {
                try {
                    if (cfg.packageName != null && cfg.packageName.equals(getPackageName())) {
                        if (cfg.skus != null && cfg.skus.size() > 0) {
                            for (String sku : cfg.skus) {
                                if (sku.equals(purchase.getOrderId())) {
                                    grantPurchase(purchase);
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Consumption goes through the manager, which ignores a token it has already been asked to
     * consume.
     */
    protected void grantPurchase(Purchase purchase) {
        if (purchase != null) {
            billingManager.consumePurchase(purchase.getPurchaseToken());
        }
    }

    /**
     * Only the in-app product id is used; the purchase screen opens only after its details come
     * back.
     */
    public void purchaseProVersion() {
        billingManager.querySkuAndPurchase("call_recorder_lite_pro", "inapp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor starts connecting at once, so onBillingReady and the first purchase
        // report arrive later and asynchronously.
        billingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            // The manager only ends the connection when the client reports itself ready.
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases are re-queried on resume only after a connection attempt has finished with
        // response code 0. Until the first attempt completes, the stored result is null and nothing
        // runs.
        if (billingManager != null && billingManager.getLastBillingResult() != null) {
            if (billingManager.getLastBillingResult().getResponseCode() == 0) {
                billingManager.queryPurchases();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        boolean pro = false;
        if (purchases != null) {
            // The order list is fetched once per update and shared by every purchase in the loop.
            List<ProductConfig> configs = LicenseHelper.getRefundedOrders();
            for (Purchase purchase : purchases) {
                // A pro purchase found in the order list is consumed instead, so it neither
                // reaches the app nor sets pro.
                if ("call_recorder_lite_pro".equals(purchase.getSku()) && (!hasOwnedPurchase(configs, purchase))) {
                    CallRecorderApp.getInstance().handlePurchase(purchase);
                    pro = true;
                }
            }
        }
        int result = ProVersionChecker.getVersionCode();
        // A license is written unless the code is 2, or the code is 1 and pro is already true, or
        // the code is at most 0 with no pro purchase. For example, code 0 with pro true writes a
        // pro license and restarts; code 1 with pro false writes a non-pro license without
        // restarting; code 0 with pro false does nothing.
        if (result != 2 && (result != 1 || !pro) && (result > 0 || pro)) {
            LicenseUtils.createLicense(this, pro);
            if (result <= 0) {
                DeviceUtils.restartApp(this);
            }
        }
    }
}
