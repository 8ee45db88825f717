package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt: an in-process Binder
 * implementing IInAppBillingService, in memory. It answers unpaid: nothing is owned at first and
 * the purchase screen that getBuyIntent hands back pays nothing; only a test's own call to pay()
 * pays the pending purchase. Owned goods stay owned until they are consumed.
 */
public class PlayBillingStandIn extends Binder implements IInAppBillingService {
    private final Context context;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>(); // by purchase token
    private String pendingSku;
    private String pendingPayload;
    private int orders;
    /** The response code of getPurchases; a test sets another to make the service fail. */
    public int purchasesResponse = 0;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", purchasesResponse);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        bundle.putString("INAPP_CONTINUATION_TOKEN", null);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        pendingSku = sku;
        pendingPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** A test's own call: pays the pending purchase and returns the result Intent Play hands back. */
    public Intent pay() throws JSONException {
        orders++;
        JSONObject purchase = new JSONObject()
                .put("orderId", "GPA.0000-" + orders)
                .put("packageName", context.getPackageName())
                .put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", pendingPayload)
                .put("purchaseToken", "token-" + orders);
        owned.put("token-" + orders, purchase);
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }
}
