/*
 * Callback a game implements to hear billing outcomes: setup, inventory query, purchase,
 * consumption of the current purchase or of an earlier one, and a delivered payment carrying order
 * id, goods id and extra.
 */
package com.torrora.android.sdk.billing;

import com.torrora.android.sdk.billing.util.Purchase;

public interface PaymentCallback {
    void onSetupSuccess();

    void onSetupFailed(String message);

    void onQueryFailed(String message);

    void onInventoryFound(Purchase purchase);

    void onInventoryEmpty();

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseCanceled();

    void onPurchaseFailed(String message);

    void onConsumeCurrentSuccess();

    void onConsumeCurrentFailed(String message);

    void onConsumeHistorySuccess();

    void onConsumeHistoryFailed(String message);

    void onPaySuccess(String orderId, String goodsId, String extra);
}
