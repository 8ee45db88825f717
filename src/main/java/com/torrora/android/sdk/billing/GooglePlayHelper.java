/*
 * Wraps a single IabHelper in a process-wide singleton and turns its setup, inventory, purchase
 * and consume results into PaymentCallback calls. initialize must run first: queryInventory and
 * both consume methods call the helper without checking it, while launchPurchase and
 * onActivityResult return silently when it is null. Every callback returns early when no listener
 * is set, so those results are dropped rather than kept. After release, initialize must be called
 * again before further use.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torrora.android.sdk.billing.util.IabHelper;
import com.torrora.android.sdk.billing.util.IabResult;
import com.torrora.android.sdk.billing.util.Inventory;
import com.torrora.android.sdk.billing.util.Purchase;

public class GooglePlayHelper {
    private PaymentCallback listener = null;
    private IabHelper helper = null;
    private String goodsId = "";

    public static GooglePlayHelper getInstance() {
        // The holder class is loaded only on the first getInstance call, and the JVM's class
        // initialization makes the single construction thread-safe.
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final GooglePlayHelper instance = new GooglePlayHelper();
    }

    public void setListener(PaymentCallback listener) {
        // Holds a single listener: each call replaces the previous one, and null disables all
        // notifications.
        this.listener = listener;
    }

    public void initialize(Activity activity) {
        // Each call builds a new helper in place of the current one; setup finishes asynchronously
        // and reports through onSetupSuccess or onSetupFailed.
        helper = new IabHelper(activity, "");
        helper.enableDebugLogging();

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    helper.logDebug("Overseas.GPHelper", "Setup successful.");

                    if (null == listener) return;
                    listener.onSetupSuccess();
                } else {
                    // oh noes, there was a problem.
                    helper.logDebug("Overseas.GPHelper", "Setup failed.");

                    if (null == listener) return;
                    listener.onSetupFailed(result.getMessage());
                }
            }
        });
    }

    public void queryInventory(String goodsId) {
        helper.logDebug("Overseas.GPHelper", "Querying inventory.");
        helper.logDebug("Overseas.GPHelper", "goodsId is : " + goodsId);
        // The id is kept in a field because the shared queryListener reads it when the
        // asynchronous query finishes.
        this.goodsId = goodsId;
        helper.queryInventoryAsync(queryListener);
    }

    IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            helper.logDebug("Overseas.GPHelper", "Query inventory finished.");

            if (helper == null) return;

            if (result.isFailure()) {
                helper.logDebug("Overseas.GPHelper", "Query inventory was failed:" + result.getMessage());

                if (null == listener) return;
                listener.onQueryFailed(result.getMessage());
                return;
            } else {
                helper.logDebug("Overseas.GPHelper", "Query inventory was successful.");

                helper.logDebug("Overseas.GPHelper", "queryGoodsId is : " + goodsId);
                // getPurchase returns null when the inventory holds no purchase for the id, and
                // that case goes to onInventoryEmpty.
                Purchase purchase = inventory.getPurchase(goodsId);
                if (purchase != null) {
                    helper.logDebug("Overseas.GPHelper", "We have inventory.");

                    if (null == listener) return;
                    listener.onInventoryFound(purchase);
                } else {
                    helper.logDebug("Overseas.GPHelper", "We don't have inventory.");

                    if (null == listener) return;
                    listener.onInventoryEmpty();
                }

            }
        }
    };

    public void launchPurchase(Activity activity, String goodsId, String tradingNo) {
        if (helper == null) return;

        helper.logDebug("Overseas.GPHelper", "launch purchase.");

        // The host activity must pass its result for this request code to onActivityResult below,
        // or the purchase flow never reaches purchaseListener.
        int RC_REQUEST = 10001; // request code for the purchase flow
        // tradingNo is handed to the purchase flow along with the product id.
        helper.launchPurchaseFlow(activity, goodsId, RC_REQUEST, purchaseListener, tradingNo);
    }

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            helper.logDebug("Overseas.GPHelper", "Purchase finished: " + result + ", purchase: " + purchase);

            if (helper == null) return;

            if (result.isFailure()) {
                if (null == listener) return;

                // A user cancel is told apart from other failures by the helper's own response
                // code and reported through onPurchaseCanceled.
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    // 您取消了购买
                    listener.onPurchaseCanceled();
                } else {
                    helper.logDebug("Overseas.GPHelper", "Error purchasing: " + result.getMessage());
                    listener.onPurchaseFailed(result.getMessage());
                }
            } else {
                helper.logDebug("Overseas.GPHelper", "Purchase successful.");

                if (null == listener) return;
                listener.onPurchaseSuccess(purchase);
            }
        }
    };

    /**
     * Both consume methods make the same helper call and differ only in which listener reports
     * back: current uses onConsumeCurrent*, history uses onConsumeHistory*.
     */
    public void consumeCurrentPurchase(Purchase purchase) {
        helper.logDebug("Overseas.GPHelper", "consumeCurrentAsync");

        helper.consumeAsync(purchase, consumeCurrentListener);
    }

    public void consumeHistoryPurchase(Purchase purchase) {
        helper.logDebug("Overseas.GPHelper", "consumeHistoryAsync");

        helper.consumeAsync(purchase, consumeHistoryListener);
    }

    IabHelper.OnConsumeFinishedListener consumeHistoryListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            helper.logDebug("Overseas.GPHelper", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // A null helper means release ran while the consume was pending, so the result is
            // dropped.
            if (helper == null) return;


            if (result.isSuccess()) {
                helper.logDebug("Overseas.GPHelper", "Consumption successful. Provisioning.");

                if (null == listener) return;
                listener.onConsumeHistorySuccess();
            } else {
                helper.logDebug("Overseas.GPHelper", "Error while consuming: " + result.getMessage());

                if (null == listener) return;
                listener.onConsumeHistoryFailed(result.getMessage());
            }
            helper.logDebug("Overseas.GPHelper", "End consumption flow.");
        }
    };

    IabHelper.OnConsumeFinishedListener consumeCurrentListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            helper.logDebug("Overseas.GPHelper", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // As in the history listener, a null helper after release drops the result.
            if (helper == null) return;

            if (result.isSuccess()) {
                helper.logDebug("Overseas.GPHelper", "Consumption successful. Provisioning.");

                if (null == listener) return;
                listener.onConsumeCurrentSuccess();
            } else {
                Log.d("Overseas.GPHelper", "Error while consuming: " + result.getMessage());

                if (null == listener) return;
                listener.onConsumeCurrentFailed(result.getMessage());
            }
            helper.logDebug("Overseas.GPHelper", "End consumption flow.");
        }
    };

    public void release() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a helper there is no pending flow to finish, so the result is ignored.
        if (helper == null) return;

        helper.handleActivityResult(requestCode, resultCode, data);
    }
}
