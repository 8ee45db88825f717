/*
 * Binder through which clients of QuickGameSdkService get an order checked over HTTP.
 * verifyGooglePlayOrder posts the purchase JSON and order id as a form to the server address held
 * by QuickGameSDKImpl, on a new thread. It then reports the answer by a broadcast restricted to
 * this app's package, using read to turn the response stream into text.
 */
package com.torrora.android.sdk.service.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.torrora.android.sdk.QuickGameSDKImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PaymentServiceBinder extends Binder {
    private final Context context;

    public PaymentServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * Has the SDK server verify a Google Play order, off the main thread, and broadcasts its answer
     * to GooglePlayConsume: "data" when it accepts the order, else "error_data" with the reason.
     */
    public void verifyGooglePlayOrder(final String purchaseData, final String orderId) {
        // Each call starts its own thread, so answers to two calls may be broadcast in either
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START");
                intent.setPackage(context.getPackageName());
                try {
                    URL url = new URL(QuickGameSDKImpl.getInstance().getServerUrl() + "/verifyGooglePlayOrder");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Both values are form-encoded: an order id such as GPA.0000-1 goes out
                    // unchanged, while the JSON's braces and quotes are percent-encoded, as {"
                    // becomes %7B%22.
                    String form = "purchaseData=" + URLEncoder.encode(purchaseData, "UTF-8")
                            + "&orderId=" + URLEncoder.encode(orderId, "UTF-8");
                    conn.getOutputStream().write(form.getBytes("UTF-8"));
                    // Only status 200 counts as accepted; any other status sends the error body
                    // under error_data.
                    boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                    // getErrorStream can return null when the server sent no body; read then
                    // yields "".
                    intent.putExtra(ok ? "data" : "error_data", read(ok ? conn.getInputStream() : conn.getErrorStream()));
                    conn.disconnect();
                } catch (IOException e) {
                    // Network failures and an unparsable server URL land here. String.valueOf
                    // turns a null message into the text "null", so the extra is never null.
                    intent.putExtra("error_data", String.valueOf(e.getMessage()));
                }
                // Sent after either outcome, so the receiver hears of failures as well as
                // acceptance.
                context.sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * Copies 1024-byte chunks and decodes once at the end, so a UTF-8 character split between
     * chunks still decodes whole.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
