/*
 * Robolectric tests of GooglePlayConsume, the part that re-delivers goods already paid on Play. It
 * binds the real QuickGameSdkService binder and PlayBillingStandIn, with an SdkServerStandIn's
 * address as server URL. The same RecordingCallback serves as both the game's callback and
 * GooglePlayHelper's listener, so every outcome lands in one list. Tests drive the class through
 * its public calls and through broadcasts of the SDK's intent actions, then wait on the main
 * looper for the expected calls, toasts or bind counts.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.SdkServerStandIn;
import com.torrora.android.sdk.billing.util.Purchase;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.binder.PaymentServiceBinder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayConsumeTest {
    /**
     * Prefix of every SDK intent action used here.
     */
    private static final String SDK = "com.torrora.android.sdk.";

    private final RecordingCallback callback = new RecordingCallback();
    private Activity activity;
    private Application app;
    private PlayBillingStandIn play;
    private SdkServerStandIn server;
    private PaymentServiceBinder binder;
    private GooglePlayConsume consume;

    @Before
    public void setUp() throws Exception {
        // each test is a new app process: GooglePlayConsume starts with no instance
        java.lang.reflect.Field instance = GooglePlayConsume.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        // Registers the billing binder for Play's bind intent, so each billing bind made during
        // the test reaches it.
        play = GooglePlayHelperTest.installPlay(activity);
        server = new SdkServerStandIn();
        QuickGameSDKImpl.getInstance().setServerUrl(server.address());
        QuickGameSDKImpl.getInstance().setPaymentCallback(callback);
        GooglePlayHelper.getInstance().setListener(callback);
        // Robolectric starts no service on bind: hand QuickGameSdkService's binder to the bind intent
        binder = (PaymentServiceBinder) Robolectric.setupService(QuickGameSdkService.class).onBind(null);
        // A bind with this action and component now receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, QuickGameSdkService.class).setAction(SDK + "PAYMENT_SERVICE"),
                new ComponentName(activity, QuickGameSdkService.class), binder);
        consume = GooglePlayConsume.getInstance(activity);
        // A condition that is already true idles the main looper once, so connections and
        // receivers set up by getInstance are in place before a test starts.
        RecordingCallback.await(() -> true);
    }

    @After
    public void tearDown() {
        // Releasing both singletons undoes their binds and receivers, so counts in the next test
        // start fresh.
        consume.release();
        GooglePlayHelper.getInstance().release();
        server.stop();
    }

    /** Goods paid on Play but not yet delivered, as after a crash in the middle of a purchase. */
    private String payOnPlay(String goodsId) throws Exception {
        play.getBuyIntent(3, app.getPackageName(), goodsId, "inapp", "trade-" + goodsId);
        return play.pay().getStringExtra("INAPP_PURCHASE_DATA");
    }

    private void broadcast(String action, String key, String value) {
        // Restricted to this app's package, like the binder's own broadcast.
        activity.sendBroadcast(new Intent(SDK + action).setPackage(app.getPackageName()).putExtra(key, value));
    }

    @Test
    public void startRegistersReceiverAndBindsService() {
        // Right after getInstance: a receiver for VERIFY_GOOGLE_PLAY and one bound connection, the
        // payment service.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(SDK + "VERIFY_GOOGLE_PLAY")));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void releaseUnbindsAndUnregisters() throws Exception {
        consume.verifyGoodsHistory("gem");
        GooglePlayHelper.getInstance().initialize(activity);
        // Three connections: the payment service, the billing bind from verifyGoodsHistory and the
        // one from initialize. Release must undo all three and unregister the receiver.
        RecordingCallback.await(() -> shadowOf(app).getBoundServiceConnections().size() == 3);
        consume.release();
        GooglePlayHelper.getInstance().release();
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SDK + "VERIFY_GOOGLE_PLAY")));
    }

    @Test
    public void remembersEachGoodsOnce() {
        // Nothing is stored at first; ids are kept comma-terminated in first-save order without
        // repeats, so gem, coin, gem gives "gem,coin,".
        assertNull(consume.readGoodsIds());
        consume.saveGoodsId("gem");
        consume.saveGoodsId("coin");
        consume.saveGoodsId("gem");
        assertEquals("gem,coin,", consume.readGoodsIds());
        assertFalse(consume.isNewGoods("coin"));
        assertTrue(consume.isNewGoods("sword"));
    }

    @Test
    public void checkStoredGoodsDeliversPaidGoods() throws Exception {
        // Only coin is paid, so of the stored gem and coin, only coin is delivered. The final
        // consume of token-1 answering 8 shows the purchase was already consumed after delivery.
        payOnPlay("coin");
        consume.saveGoodsId("gem");
        consume.saveGoodsId("coin");
        consume.checkStoredGoods();
        RecordingCallback.await(() -> callback.calls.contains("paySuccess:coin/coin"));
        assertEquals(8, play.consumePurchase(3, app.getPackageName(), "token-1"));
    }

    @Test
    public void verifyGoodsHistoryDeliversOneGoods() throws Exception {
        consume.verifyGoodsHistory("");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()); // no billing setup for ""
        payOnPlay("gem");
        consume.verifyGoodsHistory("gem");
        RecordingCallback.await(() -> !callback.calls.isEmpty());
        // Exactly one callback, paySuccess with the goods id as both order and goods, shows the
        // paid gem was verified and delivered.
        assertEquals(Collections.singletonList("paySuccess:gem/gem"), callback.calls);
    }

    @Test
    public void payOrderLaunchesPurchaseWithOrderNo() throws Exception {
        consume.verifyGoodsHistory("gem"); // the goods the order is for
        GooglePlayHelper.getInstance().initialize(activity);
        RecordingCallback.await(() -> callback.calls.contains("setupSuccess"));
        // An error_data answer to PAY_ORDER must not open the purchase screen; the single idle
        // lets the receiver run before the check.
        broadcast("PAY_ORDER", "error_data", "no order");
        RecordingCallback.await(() -> true);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // The orderNo inside data becomes the developer payload of a purchase for the goods given
        // to verifyGoodsHistory; 10001 is the request code the test expects.
        broadcast("PAY_ORDER", "data", "{\"data\":{\"orderNo\":\"no-1\"}}");
        RecordingCallback.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        GooglePlayHelper.getInstance().onActivityResult(10001, Activity.RESULT_OK, play.pay());
        JSONObject data = new JSONObject(callback.purchase.getPurchaseData());
        assertEquals("gem", data.getString("productId"));
        assertEquals("no-1", data.getString("developerPayload"));
    }

    @Test
    public void verifiedCurrentOrderIsConsumed() throws Exception {
        String orderId = new JSONObject(payOnPlay("gem")).getString("orderId");
        server.stop(); // the goods are found but not delivered
        consume.verifyGoodsHistory("gem");
        // Waiting for the toast makes sure the failed check is over before billing is bound again.
        RecordingCallback.await(() -> ShadowToast.getTextOfLatestToast() != null);
        GooglePlayHelper.getInstance().initialize(activity);

        // An error answer shows its text as a toast; a data answer whose message is
        // orderId@@@payload then leads to consuming the current purchase.
        broadcast("VERIFY_GOOGLE_PLAY", "error_data", "order refused");
        RecordingCallback.await(() -> "order refused".equals(ShadowToast.getTextOfLatestToast()));
        broadcast("VERIFY_GOOGLE_PLAY", "data", "{\"data\":{\"message\":\"" + orderId + "@@@trade-gem\"}}");
        RecordingCallback.await(() -> callback.calls.contains("consumeCurrentSuccess"));
    }

    @Test
    public void verifyOrderBroadcastsServerAnswer() throws Exception {
        String purchaseData = payOnPlay("gem");
        String orderId = new Purchase(purchaseData).getOrderId();
        // Calls the binder directly: the first broadcast carries the server's JSON under data,
        // with message orderId@@@developerPayload.
        binder.verifyGooglePlayOrder(purchaseData, orderId);
        RecordingCallback.await(() -> shadowOf(app).getBroadcastIntents().size() == 1);
        JSONObject answer = new JSONObject(shadowOf(app).getBroadcastIntents().get(0).getStringExtra("data"));
        assertEquals(orderId + "@@@trade-gem", answer.getJSONObject("data").getString("message"));

        // A forged order id gets the server's refusal shown as a toast and reaches no callback.
        binder.verifyGooglePlayOrder(purchaseData, "GPA.forged");
        RecordingCallback.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("order id GPA.forged does not match the purchase", ShadowToast.getTextOfLatestToast());
        assertTrue(callback.calls.isEmpty());
    }
}
