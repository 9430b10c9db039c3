/*
 * Tests PremiumActivity and BillingManager under Robolectric, where billing setup fails and the
 * screen shows that failure. The activity's BillingCallback methods are called directly to check
 * how the screen reacts. onPurchasesUpdated is fed hand-built results to check which callbacks
 * each one produces.
 */
package com.lanletro.notouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanletro.notouch.managers.BillingManager;
import com.lanletro.notouch.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void unpaidScreenOffersSubscriptionAndTellsWhyBillingFailed() {
        PremiumActivity activity = launch();
        View subscribe = activity.findViewById(R.id.btn_subscribe);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertFalse(subscribe.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.card_already_premium).getVisibility());
        // Setup fails here, so the status shows the library's message after the "Purchase failed:
        // " prefix and subscribing stays disabled.
        assertEquals("Purchase failed: Billing service unavailable on device.", status(activity));

        // The click ends in BillingManager's not-loaded message, shown with the same prefix, and
        // premium stays unset.
        subscribe.performClick();
        assertEquals("Purchase failed: Subscription details are not loaded yet", status(activity));
        assertFalse(PrefsUtils.isPremium(activity));

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedPremiumShowsAlreadyPremiumCard() {
        PrefsUtils.setPremium(RuntimeEnvironment.getApplication(), true);
        PremiumActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_already_premium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_subscribe).getVisibility());
    }

    @Test
    public void billingCallbacksUpdateScreen() {
        PremiumActivity activity = launch();
        // Once a price is known, the activity appends " / year" to Play's formatted price and
        // enables subscribing.
        activity.onProductDetailsLoaded("$4.99");
        assertEquals("$4.99 / year", ((TextView) activity.findViewById(R.id.tv_price)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_subscribe).isEnabled());
        // Success saves premium and switches to the premium card without a relaunch.
        activity.onPurchaseSuccess();
        assertEquals("You are now a Premium member!", status(activity));
        assertTrue(PrefsUtils.isPremium(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_already_premium).getVisibility());
    }

    @Test
    public void purchaseResultsReachTheCallback() throws Exception {
        List<String> calls = new ArrayList<>();
        BillingManager billing = new BillingManager(RuntimeEnvironment.getApplication(),
                new BillingManager.BillingCallback() {
                    public void onProductDetailsLoaded(String price) { calls.add("price " + price); }
                    public void onPurchaseSuccess() { calls.add("success"); }
                    public void onPurchaseFailed(String message) { calls.add("failed " + message); }
                    public void onPremiumRestored() { calls.add("restored"); }
                });
        // Cancel and error results come with a null list. In the OK list, only the purchased
        // premium entry (state 0) brings success; the other product and the pending premium entry
        // (state 4) bring nothing.
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, ""), null);
        billing.onPurchasesUpdated(result(BillingResponseCode.ERROR, "Broken"), null);
        billing.onPurchasesUpdated(result(BillingResponseCode.OK, ""), List.of(
                purchase("other_product", 0), purchase(BillingManager.PREMIUM_PRODUCT_ID, 4),
                purchase(BillingManager.PREMIUM_PRODUCT_ID, 0)));
        assertEquals(List.of("failed Cancelled", "failed Broken", "success"), calls);
        // Ends the billing client connection opened in the constructor.
        billing.destroy();
    }

    private static PremiumActivity launch() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Idles the main looper so the billing setup result and its callbacks reach the screen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String status(PremiumActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_premium_status)).getText().toString();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** purchaseState in Play's purchase data: 0 purchased, 4 pending. */
    private static Purchase purchase(String product, int state) throws Exception {
        // Builds a Purchase from JSON purchase data with an empty signature. Because acknowledged
        // is false, onPurchasesUpdated tries to acknowledge the purchased entry.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "");
    }
}
