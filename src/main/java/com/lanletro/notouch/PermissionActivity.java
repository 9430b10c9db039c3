/*
 * Shows whether overlay and usage-stats access are granted and sends the user to grant each one
 * through PermissionUtils. refreshUI runs on every resume, so coming back from a settings screen
 * updates labels and buttons. Only overlay access gates progress: Continue is enabled, and back
 * allowed, only once it is granted. Continue then marks first launch done and opens MainActivity.
 */
package com.lanletro.notouch;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanletro.notouch.utils.PermissionUtils;
import com.lanletro.notouch.utils.PrefsUtils;
import com.google.android.material.button.MaterialButton;

/**
 * PermissionActivity — Onboarding flow for Android permissions.
 *
 * Requires:
 *   - overlay permission
 *   - usage stats permission (optional)
 */
public class PermissionActivity extends AppCompatActivity {

    private TextView tvOverlayStatus;
    private TextView tvUsageStatus;
    private MaterialButton btnGrantOverlay;
    private MaterialButton btnGrantUsage;
    private MaterialButton btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);

        tvOverlayStatus = findViewById(R.id.tv_overlay_status);
        tvUsageStatus   = findViewById(R.id.tv_usage_status);
        btnGrantOverlay = findViewById(R.id.btn_grant_overlay);
        btnGrantUsage   = findViewById(R.id.btn_grant_usage);
        btnContinue     = findViewById(R.id.btn_continue);

        // These buttons only hand off to PermissionUtils. The outcome is picked up by refreshUI in
        // onResume when the user comes back.
        btnGrantOverlay.setOnClickListener(v ->
                PermissionUtils.requestOverlayPermission(this));

        btnGrantUsage.setOnClickListener(v ->
                PermissionUtils.requestUsageStatsPermission(this));

        btnContinue.setOnClickListener(v -> {
            // The grant is read again at the moment of the click, matching the gate refreshUI
            // applies to the button.
            if (PermissionUtils.hasOverlayPermission(this)) {
                // Marks onboarding done only after overlay access is granted. SplashActivity's
                // isFirstLaunch check then sends later starts straight to the dashboard while the
                // permission still holds.
                PrefsUtils.setFirstLaunchDone(this);
                // A dashboard that opened this screen is brought back instead of a second one.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // Finishing removes this screen, so pressing back from the dashboard doesn't
                // return here.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    private void refreshUI() {
        boolean hasOverlay = PermissionUtils.hasOverlayPermission(this);
        boolean hasUsage   = PermissionUtils.hasUsageStatsPermission(this);

        // Overlay status
        tvOverlayStatus.setText(hasOverlay ? "Granted" : "Not Granted — Required");
        tvOverlayStatus.setTextColor(
                getResources().getColor(
                        hasOverlay ? R.color.primary : R.color.error, getTheme()));
        btnGrantOverlay.setText(hasOverlay ? "Granted" : "Grant Permission");
        btnGrantOverlay.setEnabled(!hasOverlay);
        // Granted buttons are disabled and faded to 0.5 alpha. Continue uses the inverse, full
        // opacity only when overlay access is granted.
        btnGrantOverlay.setAlpha(hasOverlay ? 0.5f : 1f);

        // Usage stats status
        tvUsageStatus.setText(hasUsage ? "Granted" : "Not Granted (optional)");
        tvUsageStatus.setTextColor(
                getResources().getColor(
                        hasUsage ? R.color.primary : R.color.text_secondary, getTheme()));
        btnGrantUsage.setText(hasUsage ? "Granted" : "Grant Permission");
        btnGrantUsage.setEnabled(!hasUsage);
        btnGrantUsage.setAlpha(hasUsage ? 0.5f : 1f);

        // Enable Continue only when overlay is granted
        btnContinue.setEnabled(hasOverlay);
        btnContinue.setAlpha(hasOverlay ? 1f : 0.5f);
    }

    /* Block back navigation until overlay permission is granted */
    @Override
    public void onBackPressed() {
        // Back does nothing without overlay access, so the user can't leave onboarding for a
        // MainActivity whose onResume would reopen this screen.
        if (!PermissionUtils.hasOverlayPermission(this)) return;
        super.onBackPressed();
    }
}
