/*
 * Holds, in one eagerly created instance, the game's PaymentCallback and the SDK server's address.
 * The game sets both, and other code reads them through getInstance.
 */
package com.torrora.android.sdk;

import com.torrora.android.sdk.billing.PaymentCallback;

public class QuickGameSDKImpl {
    private static final QuickGameSDKImpl instance = new QuickGameSDKImpl();

    private PaymentCallback paymentCallback;
    /**
     * PaymentServiceBinder appends "/verifyGooglePlayOrder" to this value, so a null here gives
     * "null/verifyGooglePlayOrder", which fails to parse as a URL and is reported as error_data.
     */
    private String serverUrl;

    public static QuickGameSDKImpl getInstance() {
        return instance;
    }

    public PaymentCallback getPaymentCallback() {
        return paymentCallback;
    }

    public void setPaymentCallback(PaymentCallback paymentCallback) {
        this.paymentCallback = paymentCallback;
    }

    /** The SDK server's address, such as https://sdk.example.com; set by the game. */
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
