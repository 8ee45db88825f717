/*
 * Exposes PaymentServiceBinder to binding clients; onBind builds one around the service's own
 * context.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrora.android.sdk.service.binder.PaymentServiceBinder;

public class QuickGameSdkService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new PaymentServiceBinder(this);
    }
}
