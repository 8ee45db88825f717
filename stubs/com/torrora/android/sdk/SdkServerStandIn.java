/*
 * The server starts in the constructor, so a test can read address() at once to point the SDK at
 * it, and stop() shuts the server down without waiting for open exchanges to finish.
 */
package com.torrora.android.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's server: a small HTTP server on loopback, on a free port, that verifies
 * POST /verifyGooglePlayOrder for real. The form's purchaseData must parse, carry the form's
 * orderId and purchaseState 0: then it answers 200 with
 * {"data":{"message":"orderId@@@developerPayload"}}, else 400 with the reason as text.
 */
public class SdkServerStandIn {
    private final HttpServer server;

    public SdkServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verifyGooglePlayOrder", this::verify);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        int status = 400;
        String answer;
        try {
            JSONObject purchase = new JSONObject(String.valueOf(form.get("purchaseData")));
            String orderId = purchase.getString("orderId");
            if (!orderId.equals(form.get("orderId"))) {
                answer = "order id " + form.get("orderId") + " does not match the purchase";
            } else if (purchase.getInt("purchaseState") != 0) {
                answer = "order " + orderId + " is not paid";
            } else {
                status = 200;
                answer = new JSONObject().put("data", new JSONObject()
                        .put("message", orderId + "@@@" + purchase.optString("developerPayload"))).toString();
            }
        } catch (JSONException e) {
            answer = "bad purchase data: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
