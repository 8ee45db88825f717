/*
 * Recovers Google Play purchases that were never consumed, has the SDK's payment service verify
 * them, and relays the SDK's payment broadcasts. getInstance registers a receiver for three SDK
 * actions and binds the payment service. The receiver turns each broadcast into a Message, which
 * the handler routes by action (what) and by payload kind (arg1). checkStoredGoods and
 * verifyGoodsHistory set up an IabHelper, query the inventory, keep the found purchase in
 * currentPurchase and pass it to the bound service for verification. When a verification broadcast
 * returns an order id equal to currentPurchase's, the handler consumes that purchase; goods ids
 * are kept in an app-private comma-separated file so later launches can recheck them.
 */
package com.torrora.android.sdk.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.billing.util.IabHelper;
import com.torrora.android.sdk.billing.util.IabResult;
import com.torrora.android.sdk.billing.util.Inventory;
import com.torrora.android.sdk.billing.util.Purchase;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.binder.PaymentServiceBinder;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * All state is static, so every caller of getInstance shares one activity, helper, receiver,
 * binder and current purchase.
 */
public class GooglePlayConsume {
    private static GooglePlayConsume instance;

    /**
     * Set only by the constructor, so it stays the activity passed to the first getInstance call;
     * later calls with another activity do not replace it.
     */
    private static Activity activity;
    /**
     * Shared by the inventory checks, the purchase launch in the handler and consumeListener; each
     * checkStoredGoods or verifyGoodsHistory call overwrites it.
     */
    private static String goodsId = "";
    private static String logTag = "GPConsume";
    private static PaymentReceiver receiver;
    /**
     * Null until onServiceConnected runs; the inventory callbacks call it without a check, so they
     * rely on the binding having completed first.
     */
    private static PaymentServiceBinder serviceBinder;
    /**
     * Replaced by a fresh IabHelper on each checkStoredGoods or verifyGoodsHistory call, and
     * disposed and cleared by release.
     */
    private static IabHelper helper;
    /**
     * The last purchase found by an inventory query; the handler consumes it only when a verified
     * order id equals its order id.
     */
    private static Purchase currentPurchase;

    /**
     * The receiver is registered only once, but bindService runs on every call, including calls
     * that return the existing instance.
     */
    public static GooglePlayConsume getInstance(Activity activity) {
        if (instance == null) {
            instance = new GooglePlayConsume(activity);
        }
        registerReceiver();
        bindService();
        return instance;
    }

    private GooglePlayConsume(Activity activity) {
        Log.d(logTag, "GooglePlayConsume");
        GooglePlayConsume.activity = activity;
    }

    /**
     * The explicit intent targets QuickGameSdkService, and BIND_AUTO_CREATE starts it if needed;
     * the binder arrives later, asynchronously, through serviceConnection.
     */
    private static void bindService() {
        Log.d(logTag, "bindService");
        Intent intent = new Intent(activity, QuickGameSdkService.class);
        intent.setAction("com.torrora.android.sdk.PAYMENT_SERVICE");
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The direct cast requires the service to run in this process and to return a
            // PaymentServiceBinder from its bind.
            serviceBinder = (PaymentServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(logTag, "onServiceDisconnected:" + name);
        }
    };

    private static class PaymentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            Bundle bundle = intent.getExtras();

            // obtainMessage sets this handler as the target, so sendToTarget delivers the message
            // to handleMessage on the handler's looper thread.
            Message msg = handler.obtainMessage();

            // The action checks are independent. An action that matches none of them leaves what
            // at 0, and handleMessage drops it through its default case.
            if ("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START".equals(action)) {
                msg.what = GOOGLEPAY_HISTORY;
            }

            if ("com.torrora.android.sdk.PAY_ORDER".equals(action)) {
                msg.what = PAY_GOTOPAY;
            }

            if ("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY".equals(action)) msg.what = GOOGLEPAY_LOAD;

            // The order of these checks matters because later matches override arg1 and obj; a
            // bundle holding both error_data and data ends as DATA_NEXT. A DATA_ORDER message has
            // no case in the handler.
            if (bundle.containsKey("result")) {
                msg.arg1 = DATA_ORDER;
            }

            if (bundle.containsKey("error_data")) {
                msg.arg1 = DATA_ERROR;
                msg.obj = bundle.getString("error_data");
            }

            if (bundle.containsKey("data")) {
                msg.arg1 = DATA_NEXT;
                msg.obj = bundle.getString("data");
            }

            msg.sendToTarget();
        }
    }

    /**
     * Values for Message.what, naming which broadcast action produced the message.
     */
    private static final int PAY_GOTOPAY = 1;
    private static final int GOOGLEPAY_LOAD = 2;
    private static final int GOOGLEPAY_HISTORY = 3;

    /**
     * Values for Message.arg1, naming which bundle key carried the payload.
     */
    private static final int DATA_ORDER = 1;
    private static final int DATA_ERROR = 2;
    private static final int DATA_NEXT = 3;

    @SuppressLint("HandlerLeak")
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_GOTOPAY:
                    switch (msg.arg1) {
                        case DATA_ERROR:
                            Log.d(logTag, "MSG_PAYMENT error_data:" + msg.obj.toString());
                            break;
                        case DATA_NEXT:
                            try {
                                Log.d(logTag, "get orderId successful.");
                                // Expects a payload like {"data":{"orderNo":"N1"}}, which launches
                                // a purchase of the shared goodsId with order number N1; a missing
                                // key throws, and the exception is only printed.
                                JSONObject dataJson = new JSONObject((String) msg.obj);
                                JSONObject data = dataJson.getJSONObject("data");
                                String orderNo = data.getString("orderNo");

                                GooglePlayHelper.getInstance().launchPurchase(activity, goodsId, orderNo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case GOOGLEPAY_HISTORY:
                    switch (msg.arg1) {
                        case DATA_NEXT:
                            Log.d(logTag, "verify history google play order successful");
                            try {
                                JSONObject dataJson = new JSONObject((String) msg.obj);
                                // The message holds the order id followed by "@@@"; for example
                                // "ID1@@@rest" yields "ID1". Without "@@@", indexOf returns -1 and
                                // substring throws, and the catch below handles it.
                                String orderInfo = dataJson.getJSONObject("data").getString("message");
                                String orderId = orderInfo.substring(0, orderInfo.indexOf("@@@"));

                                if (!TextUtils.isEmpty(orderId)) {
                                    if (currentPurchase != null && currentPurchase.getOrderId().equals(orderId)) {
                                        Log.d(logTag, "consume");
                                        // History consumption uses this class's helper and
                                        // consumeListener, which notifies the SDK payment callback
                                        // on success.
                                        helper.consumeAsync(currentPurchase, consumeListener);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(logTag, "verify history google play order Exception.");
                            }
                            break;
                        case DATA_ERROR:
                            // The error text from the service is shown to the user as well as
                            // logged.
                            showToast(msg.obj.toString());
                            Log.e(logTag, "消耗历史商品失败" + msg.obj.toString());
                            break;
                        default:
                            break;
                    }
                    break;
                case GOOGLEPAY_LOAD:
                    switch (msg.arg1) {
                        case DATA_NEXT:
                            Log.d(logTag, "verify current google play order successful.");
                            try {
                                JSONObject dataJson = new JSONObject((String) msg.obj);
                                String orderInfo = dataJson.getJSONObject("data").getString("message");
                                String orderId = orderInfo.substring(0, orderInfo.indexOf("@@@"));

                                if (!TextUtils.isEmpty(orderId)) {
                                    if (currentPurchase != null && currentPurchase.getOrderId().equals(orderId)) {
                                        Log.d(logTag, "consume");
                                        // Unlike the history case, this goes through
                                        // GooglePlayHelper's own helper and consume listener, so
                                        // consumeListener here is not invoked.
                                        GooglePlayHelper.getInstance().consumeCurrentPurchase(currentPurchase);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case DATA_ERROR:
                            showToast(msg.obj.toString());
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static void registerReceiver() {
        Log.d(logTag, "registerReceiver");
        // The null check keeps repeated getInstance calls from registering twice. On Android 13
        // (TIRAMISU) and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY");
            filter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START");
            filter.addAction("com.torrora.android.sdk.PAY_ORDER");
            receiver = new PaymentReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        }
    }

    private void unregisterReceiver() {
        Log.d(logTag, "unRegisterReceiver");
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            // Clearing the field lets a later getInstance register the receiver again.
            receiver = null;
        }
    }

    /**
     * Only logs the purchase outcome and reports nothing to any caller.
     */
    static IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            helper.logDebug(logTag, "Purchase finished: " + result
                    + ", purchase: " + purchase);

            if (helper == null) {
                return;
            }
            if (result.isFailure()) {
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    // 您取消了购买

                } else {
                    helper.logDebug(logTag, "Error purchasing: " + result.getMessage());
                }
            } else {
                helper.logDebug(logTag, "Purchase successful.");
            }
        }
    };

    /**
     * On success, reports to the SDK payment callback if one is set, passing goodsId as both of
     * the first two arguments; a failure is only logged.
     */
    static IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            if (result.isSuccess()) {
                Log.d(logTag, "消耗成功");
                if (QuickGameSDKImpl.getInstance().getPaymentCallback() != null) {
                    QuickGameSDKImpl.getInstance().getPaymentCallback().onPaySuccess(goodsId, goodsId, "");
                }
            } else {
                Log.e(logTag, "xxxx" + result.getMessage());
            }
        }
    };

    /**
     * result of the load of history purchase goods
     */
    IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            //消耗历史购买商品
            if (result.isSuccess() == true && inventory.hasPurchase(goodsId) == true
                    ) {
                Log.d(logTag, "有历史商品" + goodsId);
                currentPurchase = inventory
                        .getPurchase(goodsId);
                // The verification result comes back as a broadcast, and the handler then consumes
                // currentPurchase if the order ids match.
                serviceBinder.verifyGooglePlayOrder(currentPurchase.getPurchaseData(), currentPurchase.getOrderId());
            } else {
                Log.e(logTag, "没有历史商品" + goodsId);
                Log.e(logTag, "result" + result.getMessage());

            }

        }
    };

    /**
     * Forwards the result so this class's IabHelper can finish a flow it started; when no helper
     * has been created, this does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult" + requestCode);
        if (helper != null) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private static void showToast(String msgToast) {
        Toast.makeText(activity, msgToast, Toast.LENGTH_LONG).show();
    }

    /**
     * readGoodsIds is read up to three times here; a null result (no file, or a read error) ends
     * the check before any helper is created.
     */
    public void checkStoredGoods() {
        Log.e(logTag, "商品ID：" + readGoodsIds());
        if (readGoodsIds() == null) {
            return;
        }
        // String.split drops trailing empty strings, so the stored text "a,b," gives the two ids a
        // and b.
        final String[] goodsIds = readGoodsIds().split("[,]");
        helper =
                new IabHelper(activity, "");
        helper.enableDebugLogging();
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() == false) {


                } else {
                    try {
                        // The query is skipped when the helper already has an async operation
                        // running; an IllegalStateException from the helper is caught and logged.
                        if (!helper.isAsyncInProgress()) {
                            Log.d(logTag, "processfalse");
                            helper
                                    .queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                                        @Override
                                        public void onQueryInventoryFinished(
                                                IabResult result,
                                                Inventory inventory) {
                                            // 消耗历史未消耗的商品
                                            if (result.isSuccess() == true) {
                                                // Each id found overwrites goodsId and
                                                // currentPurchase. With several unconsumed
                                                // purchases, only the one stored last can match when
                                                // verification results arrive.
                                                for (int i = 0; i < goodsIds.length; i++) {
                                                    goodsId = goodsIds[i];
                                                    if (inventory.hasPurchase(goodsId) == true
                                                            ) {
                                                        Log.d(logTag, "有历史商品" + goodsId);
                                                        currentPurchase = inventory
                                                                .getPurchase(goodsId);
                                                        serviceBinder.verifyGooglePlayOrder(currentPurchase.getPurchaseData(), currentPurchase.getOrderId());

                                                    } else {
                                                        Log.e(logTag, "没有历史商品" + goodsId);
                                                        Log.e(logTag, "result" + result.getMessage());

                                                    }
                                                }
                                            }
                                        }
                                    });

                        }
                    } catch (IllegalStateException e) {
                        Log.e(logTag, "Error" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The id is stored in the shared field before the empty check, so an empty id still overwrites
     * it before returning.
     */
    public void verifyGoodsHistory(final String goodsId) {
        Log.e(logTag, "商品ID：" + goodsId);

        GooglePlayConsume.goodsId = goodsId;
        if ("".equals(goodsId)) return;

        helper =
                new IabHelper(activity, "");
        helper.enableDebugLogging();
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // If setup fails, nothing is queried and nothing is reported.
                if (result.isSuccess() == false) {

                } else {
                    // 消耗历史未消耗的商品
                    helper
                            .queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                                @Override
                                public void onQueryInventoryFinished(
                                        IabResult result,
                                        Inventory inventory) {
                                    //消耗历史购买商品
                                    if (result.isSuccess() == true
                                            && inventory
                                            .hasPurchase(goodsId) == true
                                            ) {
                                        Log.d(logTag, "有历史商品" + goodsId);
                                        currentPurchase = inventory
                                                .getPurchase(goodsId);
                                        serviceBinder.verifyGooglePlayOrder(currentPurchase.getPurchaseData(), currentPurchase.getOrderId());
                                    } else {
                                        Log.e(logTag, "没有历史商品" + goodsId);
                                        Log.e(logTag, "result" + result.getMessage());

                                    }

                                }
                            });
                }
            }
        });

    }

    /**
     * Unbinding runs only once a binder has connected. The static activity and instance remain, so
     * a later getInstance reuses them and rebinds.
     */
    public void release() {
        unregisterReceiver();
        if (serviceBinder != null) {
            activity.unbindService(serviceConnection);
        }
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks, decoded with the platform default charset. It
     * returns null when the file is missing or unreadable, and an empty string for an empty file.
     */
    public String readGoodsIds() {
        StringBuilder sb = null;
        FileInputStream fis;
        try {
            fis = activity.openFileInput("goodsIds.txt");
            sb = new StringBuilder();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = fis.read(buf)) != -1) {
                sb.append(new String(buf, 0, len));
            }

            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    public boolean isNewGoods(String goodsId) {
        try {
            Log.d(logTag, "readGoodsId" + readGoodsIds());
            // A null from readGoodsIds throws a NullPointerException here, which the catch turns
            // into a true result. The match is a plain substring test on the stored text; for
            // example, stored "a,b," gives false for "b".
            if (readGoodsIds().contains(goodsId)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void saveGoodsId(String goodsId) {
        // Each new id is appended with a trailing comma, so saving a and then b leaves "a,b,".
        // MODE_APPEND creates the file if it is missing.
        if (goodsId == null || !isNewGoods(goodsId)) return;
        try {
            FileOutputStream fos = activity.openFileOutput("goodsIds.txt", Context
                    .MODE_APPEND);
            fos.write((goodsId + ",").getBytes());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
