/*
 * Shows the premium screen and runs a purchase through BillingManager, which reports back through
 * the BillingCallback methods. The billing connection starts in onCreate and is released in
 * onDestroy. Each callback posts its work with runOnUiThread, so views are touched on the main
 * thread whichever thread BillingManager calls from. Success and restore store the premium flag in
 * PrefsUtils, which both updatePremiumStatus and MainActivity read.
 */
package com.lanletro.notouch;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanletro.notouch.managers.BillingManager;
import com.lanletro.notouch.utils.PrefsUtils;
import com.google.android.material.button.MaterialButton;

/**
 * PremiumActivity — Upgrade / subscription screen.
 */
public class PremiumActivity extends AppCompatActivity
        implements BillingManager.BillingCallback {

    private BillingManager  billingManager;
    private MaterialButton  btnSubscribe;
    private TextView        tvStatus;
    private TextView        tvPrice;
    private View            cardAlreadyPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);

        btnSubscribe       = findViewById(R.id.btn_subscribe);
        tvStatus           = findViewById(R.id.tv_premium_status);
        tvPrice            = findViewById(R.id.tv_price);
        cardAlreadyPremium = findViewById(R.id.card_already_premium);

        billingManager = new BillingManager(this, this);
        billingManager.startConnection();

        btnSubscribe.setOnClickListener(v ->
                billingManager.launchBillingFlow(this));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Shows the stored flag first. The purchase and restore callbacks call this again once the
        // flag changes.
        updatePremiumStatus();
    }

    private void updatePremiumStatus() {
        // Exactly one of the premium card and the subscribe button is visible at a time.
        if (PrefsUtils.isPremium(this)) {
            cardAlreadyPremium.setVisibility(View.VISIBLE);
            btnSubscribe.setVisibility(View.GONE);
        } else {
            cardAlreadyPremium.setVisibility(View.GONE);
            btnSubscribe.setVisibility(View.VISIBLE);
        }
    }

    // ── BillingCallback ───────────────────────────────────────────────────────

    @Override
    public void onProductDetailsLoaded(String formattedPrice) {
        runOnUiThread(() -> {
            // The formatted price is shown as given with " / year" appended, and the button is
            // enabled once a price exists.
            tvPrice.setText(formattedPrice + " / year");
            btnSubscribe.setEnabled(true);
        });
    }

    @Override
    public void onPurchaseSuccess() {
        runOnUiThread(() -> {
            // The flag is stored before updatePremiumStatus, so the view swap reads the new value.
            PrefsUtils.setPremium(this, true);
            updatePremiumStatus();
            tvStatus.setText("You are now a Premium member!");
            tvStatus.setTextColor(getResources().getColor(R.color.primary, getTheme()));
        });
    }

    @Override
    public void onPurchaseFailed(String message) {
        runOnUiThread(() -> {
            tvStatus.setText("Purchase failed: " + message);
            tvStatus.setTextColor(getResources().getColor(R.color.error, getTheme()));
        });
    }

    @Override
    public void onPremiumRestored() {
        runOnUiThread(() -> {
            // Restore stores the flag and swaps the views but leaves tvStatus unchanged, unlike a
            // new purchase.
            PrefsUtils.setPremium(this, true);
            updatePremiumStatus();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        if (billingManager != null) billingManager.destroy();
    }
}
