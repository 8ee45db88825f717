/*
 * Calls are kept in arrival order so tests can compare the whole sequence with a list, and
 * onPurchaseSuccess also keeps the latest purchase for later consumes and payload checks. await
 * lets tests wait for effects posted to the main looper or produced by background threads such as
 * the binder's HTTP call.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrora.android.sdk.billing.util.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The game's PaymentCallback in tests: records each call as "name" or "name:argument". */
class RecordingCallback implements PaymentCallback {
    /**
     * A copy-on-write list lets await's conditions iterate it without
     * ConcurrentModificationException even if a callback arrives from another thread.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    Purchase purchase;

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus 10 ms sleep gives about five seconds. The condition is
        // checked right after each idle, so a condition that is already true idles exactly once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public void onSetupSuccess() { calls.add("setupSuccess"); }
    public void onSetupFailed(String message) { calls.add("setupFailed:" + message); }
    public void onQueryFailed(String message) { calls.add("queryFailed:" + message); }
    /**
     * Only the sku is recorded, as "inventoryFound:gem".
     */
    public void onInventoryFound(Purchase purchase) { calls.add("inventoryFound:" + purchase.getSku()); }
    public void onInventoryEmpty() { calls.add("inventoryEmpty"); }
    public void onPurchaseSuccess(Purchase purchase) { this.purchase = purchase; calls.add("purchaseSuccess"); }
    public void onPurchaseCanceled() { calls.add("purchaseCanceled"); }
    public void onPurchaseFailed(String message) { calls.add("purchaseFailed:" + message); }
    public void onConsumeCurrentSuccess() { calls.add("consumeCurrentSuccess"); }
    public void onConsumeCurrentFailed(String message) { calls.add("consumeCurrentFailed:" + message); }
    public void onConsumeHistorySuccess() { calls.add("consumeHistorySuccess"); }
    public void onConsumeHistoryFailed(String message) { calls.add("consumeHistoryFailed:" + message); }
    /**
     * Records order id and goods id as "paySuccess:gem/gem"; extra is not recorded.
     */
    public void onPaySuccess(String orderId, String goodsId, String extra) { calls.add("paySuccess:" + orderId + "/" + goodsId); }
}
