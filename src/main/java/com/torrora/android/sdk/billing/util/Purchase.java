/*
 * Parses one purchase JSON string and keeps the raw text, which getPurchaseData returns unchanged
 * for server verification. It reads orderId, sku from productId, and token from purchaseToken.
 * optString turns each missing field into an empty string, so only text that isn't valid JSON
 * makes the constructor throw.
 */
package com.torrora.android.sdk.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String purchaseData;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String purchaseData) throws JSONException {
        this.purchaseData = purchaseData;
        JSONObject json = new JSONObject(purchaseData);
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    @Override
    public String toString() {
        return "Purchase: " + purchaseData;
    }
}
