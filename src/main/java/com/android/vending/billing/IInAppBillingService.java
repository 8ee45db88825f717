package com.android.vending.billing;

import android.os.Bundle;

/**
 * Google Play's in-app billing API, version 3: the calls this library makes.
 */
public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
