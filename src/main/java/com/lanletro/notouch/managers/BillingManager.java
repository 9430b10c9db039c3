/*
 * Sells and restores one yearly subscription, identified by PREMIUM_PRODUCT_ID, and reports
 * outcomes through BillingCallback. startConnection must come first: once setup succeeds it
 * queries the product's details, which launchBillingFlow needs, and the user's current
 * subscriptions. Purchase results arrive in onPurchasesUpdated, which acknowledges premium
 * purchases and reports success. Setup, query and purchase errors all go to onPurchaseFailed, and
 * destroy ends the connection.
 */
package com.lanletro.notouch.managers;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * BillingManager — the yearly premium subscription through Google Play Billing.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The Play product id that both the details query and isPremium match against.
     */
    public static final String PREMIUM_PRODUCT_ID = "notouch_premium_yearly";

    public interface BillingCallback {
        void onProductDetailsLoaded(String formattedPrice);
        void onPurchaseSuccess();
        void onPurchaseFailed(String message);
        void onPremiumRestored();
    }

    private final BillingClient   billingClient;
    private final BillingCallback callback;
    /**
     * Set only by a successful details query; until then launchBillingFlow refuses to start a
     * purchase.
     */
    private ProductDetails        productDetails;

    public BillingManager(Context context, BillingCallback callback) {
        this.callback = callback;
        // The manager itself is the purchases listener, so every flow launched through this client
        // reports back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // On a failed setup neither query runs, so productDetails stays null and every
                // later launchBillingFlow call reports the not-loaded message.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onPurchaseFailed(result.getDebugMessage());
                    return;
                }
                loadProductDetails();
                restorePurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    public void launchBillingFlow(Activity activity) {
        // Reached when the details query has not finished or has failed; the caller gets a message
        // instead of a purchase screen.
        if (productDetails == null) {
            callback.onPurchaseFailed("Subscription details are not loaded yet");
            return;
        }
        // Failures to launch reach onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(productDetails.getSubscriptionOfferDetails()
                                        .get(0).getOfferToken())
                                .build()))
                .build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Example: a list holding another product, a pending premium purchase and a purchased
        // premium one yields exactly one onPurchaseSuccess, for the last.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (!isPremium(purchase)) continue;
                // The acknowledgement's result is dropped, and success is reported without waiting
                // for it.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> {});
                }
                // Called once per matching purchase, so a list with two premium purchases reports
                // success twice.
                callback.onPurchaseSuccess();
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            callback.onPurchaseFailed("Cancelled");
        } else {
            // An OK result with a null list also lands here and reports the result's debug
            // message.
            callback.onPurchaseFailed(result.getDebugMessage());
        }
    }

    public void destroy() {
        billingClient.endConnection();
    }

    private void loadProductDetails() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (result, list) -> {
            // An OK answer with no products counts as a failure too, with whatever debug message
            // the result carries.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()) {
                callback.onPurchaseFailed(result.getDebugMessage());
                return;
            }
            productDetails = list.get(0);
            // The price passed on is the first pricing phase of the first offer, already formatted
            // by Play, for example "$4.99".
            callback.onProductDetailsLoaded(productDetails.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        });
    }

    private void restorePurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            // Each PURCHASED premium subscription triggers onPremiumRestored; pending purchases
            // and other products are skipped.
            for (Purchase purchase : purchases) {
                if (isPremium(purchase)) callback.onPremiumRestored();
            }
        });
    }

    /**
     * A pending purchase of the premium product fails the state check, and a purchased one of any
     * other product fails the product check.
     */
    private static boolean isPremium(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getProducts().contains(PREMIUM_PRODUCT_ID);
    }
}
