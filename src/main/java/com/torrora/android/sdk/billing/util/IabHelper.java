/*
 * Turns the billing service's calls into a setup, query, buy and consume sequence, and reports
 * each outcome to a listener as an IabResult. startSetup must run first: it binds the service and
 * stores the binder in service, which every later call goes through. Queries and consumes run on
 * the caller's thread and call their listener before returning. A purchase is split in two:
 * launchPurchaseFlow opens the buy screen and stores the request code and listener, and
 * handleActivityResult, which the host activity feeds its result to, finishes it. dispose unbinds
 * and clears that shared state.
 */
package com.torrora.android.sdk.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). Orders are checked by the SDK's
 * server, so no signature is checked here.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes are produced by this helper, never read from the service; 0 and 3 mirror
     * the service's own codes.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call passes version 3 and item type inapp, so only one-time products are
     * queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    private final Context context;
    private boolean debugLog = false;
    /**
     * Set from launchPurchaseFlow until the result or a send failure clears it; queries and
     * consumes set and clear it around one synchronous call.
     */
    private boolean asyncInProgress = false;
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Together with purchaseListener, this describes the one pending purchase that
     * handleActivityResult matches against.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Keeps the application context rather than ctx, so the helper holds no Activity;
     * base64PublicKey is not stored.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging() {
        debugLog = true;
    }

    public void logDebug(String tag, String msg) {
        if (debugLog) Log.d(tag, msg);
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * The listener hears either from onServiceConnected, with the support check's code, or
     * synchronously with code 3 when binding is refused.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug(TAG, "Starting in-app billing setup.");
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (IInAppBillingService) binder;
                // Any code but 0 becomes a failed setup result carrying that same code, with the
                // generic not-supported message.
                int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only service is cleared; serviceConn stays, so dispose still unbinds.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires on current Android, and
        // limits it to Play's package.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            // A refused bind leaves nothing to unbind, so the connection is dropped before
            // reporting, and dispose then skips unbindService.
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Blocks until every page is read, then calls the listener; on a service error the inventory
     * holds the pages read so far. A JSON parse failure becomes code -1002 instead of propagating.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        asyncInProgress = true;
        Inventory inventory = new Inventory();
        IabResult result;
        try {
            result = queryPurchases(inventory);
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        asyncInProgress = false;
        listener.onQueryInventoryFinished(result, inventory);
    }

    /**
     * Each page's INAPP_PURCHASE_DATA_LIST is parsed into Purchases keyed by sku. A non-empty
     * continuation token fetches the next page. Two purchases of one sku keep only the later one.
     */
    private IabResult queryPurchases(Inventory inventory) throws JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE reads as
            // success.
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase purchase = new Purchase(purchaseData);
                inventory.purchases.put(purchase.getSku(), purchase);
            }
            // The first request passed null; a null or "" token here ends the loop.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * extraData travels as the developer payload and comes back inside the purchase JSON. A
     * non-zero response, such as 7 for a sku still owned in the tests, is reported at once with a
     * null purchase, and no state is stored.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // These are stored only once a buy intent exists, so an early failure leaves an earlier
        // pending purchase untouched.
        this.requestCode = requestCode;
        purchaseListener = listener;
        asyncInProgress = true;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Rolls back the pending state so a later result with this request code is ignored.
            purchaseListener = null;
            asyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code or when nothing is pending, leaving the result to
        // the caller. The pending purchase is cleared before the listener runs, so a repeated
        // result is ignored and the listener may start a new purchase.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncInProgress = false;

        // Null data gives -1006; an Intent without RESPONSE_CODE reads as 0.
        int response = data == null ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        IabResult result;
        Purchase purchase = null;
        // Cancellation wins over any response code. For example, resultCode 5 with response 0
        // falls to the next branch and reports -1006, since 0 cannot describe a failure.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response,
                    "Problem purchasing item.");
        } else {
            try {
                // Missing or malformed INAPP_PURCHASE_DATA ends in -1002 with a null purchase.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes by the purchase's token and builds the message from its sku. Any non-zero code,
     * such as 8 for a token already consumed in the tests, is reported as a failure carrying that
     * code.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        asyncInProgress = true;
        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
        asyncInProgress = false;
        listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
    }

    /**
     * Can run more than once: serviceConn is null after the first call, so unbindService is not
     * repeated. A late activity result then finds no listener and is ignored.
     */
    public void dispose() {
        if (serviceConn != null) context.unbindService(serviceConn);
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }
}
