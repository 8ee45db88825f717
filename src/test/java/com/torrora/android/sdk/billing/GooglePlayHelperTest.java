/*
 * Robolectric tests of GooglePlayHelper's setup, inventory query, purchase and both consume paths,
 * run against PlayBillingStandIn registered for Play's bind intent. The helper is a shared
 * singleton: setUp makes the recorder its listener and tearDown releases it, so each test starts
 * unbound. Purchases go through buy, which launches the flow and feeds the Intent from pay() back
 * as the activity result.
 */
package com.torrora.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
    /**
     * Action and package of the explicit intent IabHelper binds with; installPlay registers
     * against this same pair.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private final RecordingCallback callback = new RecordingCallback();
    private final GooglePlayHelper helper = GooglePlayHelper.getInstance();
    private Activity activity;
    private PlayBillingStandIn play;

    /** Registers Play's billing stand-in for the bind intent, as Android would bind Play's service. */
    static PlayBillingStandIn installPlay(Activity activity) {
        PlayBillingStandIn play = new PlayBillingStandIn(activity);
        // Robolectric hands back the given binder when the app binds an intent equal to this one.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        play = installPlay(activity);
        helper.setListener(callback);
    }

    @After
    public void tearDown() {
        helper.release();
    }

    private void initialize() throws Exception {
        helper.initialize(activity);
        RecordingCallback.await(() -> callback.calls.contains("setupSuccess"));
        // Clearing the setup call lets each test assert only on its own callbacks.
        callback.calls.clear();
    }

    private void buy(String goodsId) throws Exception {
        helper.launchPurchase(activity, goodsId, "trade-" + goodsId);
        // 10001 is the request code the tests expect launchPurchase to use; pay() builds its
        // result from the sku and payload the buy intent stored.
        helper.onActivityResult(10001, Activity.RESULT_OK, play.pay());
    }

    @Test
    public void setupReportsSuccessOrNoBillingService() throws Exception {
        initialize();
        helper.release();

        // bindService now returns false, so the failure arrives synchronously through IabHelper's
        // code-3 result and no await is needed.
        shadowOf(activity.getApplication()).declareActionUnbindable(BIND);
        helper.initialize(activity);
        assertEquals(Collections.singletonList("setupFailed:Billing service unavailable on device."), callback.calls);
    }

    @Test
    public void queryInventoryFindsPaidGoodsOnly() throws Exception {
        initialize();
        helper.queryInventory("gem");
        buy("gem");
        helper.queryInventory("gem");
        // The first query finds nothing, and after buying gem the second finds it. With
        // getPurchases answering 6, the third reports IabHelper's query error text.
        play.purchasesResponse = 6;
        helper.queryInventory("gem");
        assertEquals(Arrays.asList("inventoryEmpty", "purchaseSuccess", "inventoryFound:gem",
                "queryFailed:Error refreshing inventory (querying owned items)."), callback.calls);
    }

    @Test
    public void purchaseOpensPlayAndReportsEachOutcome() throws Exception {
        helper.launchPurchase(activity, "gem", "trade-0"); // before initialize: nothing happens
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        initialize();
        helper.launchPurchase(activity, "gem", "trade-1");
        // The launch reaches the activity, but the purchase is only paid once pay() runs.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        helper.onActivityResult(10001, Activity.RESULT_OK, play.pay());
        JSONObject data = new JSONObject(callback.purchase.getPurchaseData());
        assertEquals("trade-1", data.getString("developerPayload"));
        assertEquals("gem", data.getString("productId"));

        helper.launchPurchase(activity, "gem", "trade-2"); // owned until consumed
        helper.launchPurchase(activity, "coin", "trade-3");
        // Coin's screen was opened; a cancel with null data still reports purchaseCanceled, since
        // RESULT_CANCELED is checked before the data.
        helper.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("purchaseSuccess", "purchaseFailed:Unable to buy item gem", "purchaseCanceled"),
                callback.calls);
    }

    @Test
    public void consumeCurrentPurchaseOnce() throws Exception {
        initialize();
        buy("gem");
        // The second consume of the same token fails with the binder's code 8; afterwards no gem
        // is owned, so the query reports inventoryEmpty.
        helper.consumeCurrentPurchase(callback.purchase);
        helper.consumeCurrentPurchase(callback.purchase);
        assertEquals(Arrays.asList("purchaseSuccess", "consumeCurrentSuccess", "consumeCurrentFailed:Error consuming sku gem"),
                callback.calls);
        helper.queryInventory("gem");
        assertTrue(callback.calls.contains("inventoryEmpty"));
    }

    @Test
    public void consumeHistoryPurchaseOnce() throws Exception {
        initialize();
        buy("gem");
        // Same sequence through the history path, which reports on its own pair of callbacks.
        helper.consumeHistoryPurchase(callback.purchase);
        helper.consumeHistoryPurchase(callback.purchase);
        assertEquals(Arrays.asList("purchaseSuccess", "consumeHistorySuccess", "consumeHistoryFailed:Error consuming sku gem"),
                callback.calls);
    }
}
