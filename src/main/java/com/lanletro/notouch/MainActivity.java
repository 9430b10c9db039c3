/*
 * Runs the dashboard that starts and stops TouchBlockService and edits the settings the service
 * reads. Switch states are restored from PrefsUtils in onCreate, and each change is written back.
 * While isServiceRunning is true, changes to pocket mode, dim screen and volume unlock are also
 * pushed to the service with ACTION_UPDATE_SETTINGS. The running flag is read from
 * TouchBlockService.isRunning() on each resume. After that, the button handler and the status
 * broadcasts received between onResume and onPause keep it current. Overlay permission is checked
 * on resume and before starting, and PermissionActivity is opened when it is missing.
 */
package com.lanletro.notouch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanletro.notouch.managers.AdManager;
import com.lanletro.notouch.services.TouchBlockService;
import com.lanletro.notouch.utils.PermissionUtils;
import com.lanletro.notouch.utils.PrefsUtils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * MainActivity — Main dashboard for NoTouch.
 *
 * Features:
 * • Toggle touch-lock service on/off
 * • Pocket mode toggle
 * • Dim screen toggle
 * • Auto-start toggle
 * • Volume unlock toggle
 * • Premium upgrade card
 * • Banner ad
 * • Live status indicator
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the POST_NOTIFICATIONS runtime request.
     */
    private static final int REQ_NOTIFICATION = 301;

    // ── Views ─────────────────────────────────────────────────────────────────
    private View                 rootView;
    private MaterialButton       btnToggleService;
    private SwitchMaterial       switchPocketMode;
    private SwitchMaterial       switchDimScreen;
    private SwitchMaterial       switchAutoStart;
    private SwitchMaterial       switchVolumeUnlock;
    private TextView             tvServiceStatus;
    private MaterialCardView     cardStatus;
    private MaterialCardView     cardPremiumBanner;
    private TextView             tvPremiumLabel;
    private ViewGroup            adContainer;

    // ── State ─────────────────────────────────────────────────────────────────
    private boolean    isServiceRunning  = false;

    /**
     * Created in onCreate and owns the banner for the activity's whole life: it loads in onCreate,
     * resumes and pauses with the activity, and is destroyed in onDestroy.
     */
    private AdManager  adManager;
    /**
     * Keeps onResume from registering the receiver twice and lets onPause unregister only what was
     * registered. It stays false when onResume returned early because overlay permission is
     * missing.
     */
    private boolean    receiverRegistered = false;

    /** Listens for real-time lock/unlock + running-state broadcasts from the service. */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (TouchBlockService.ACTION_STATUS_UPDATE.equals(intent.getAction())) {
                // Both extras default to false, so a status broadcast without them shows the
                // service as inactive.
                boolean isLocked  = intent.getBooleanExtra(TouchBlockService.EXTRA_IS_LOCKED,  false);
                boolean isRunning = intent.getBooleanExtra(TouchBlockService.EXTRA_IS_RUNNING, false);
                updateStatusUI(isRunning, isLocked);
            }
        }
    };

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Ads are initialized before the instance that later loads the banner is created.
        AdManager.initialize(this);
        adManager = new AdManager(this);

        // Order matters: views must be bound before switches are set. Restoring before listeners
        // are attached keeps the initial setChecked calls from writing prefs back or sending
        // intents to the service.
        bindViews();
        restoreSettings();
        setupListeners();
        requestNotificationPermission();
        loadBannerAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resynced from the service's static state on every resume, so a start or stop that
        // happened while the activity was away is reflected here.
        isServiceRunning = TouchBlockService.isRunning();
        updateServiceButtonUI(isServiceRunning);
        // Re-read on every resume so a purchase made in PremiumActivity shows on return.
        updatePremiumUI();
        adManager.resumeBanner();

        // Without overlay permission the permission screen opens and the status receiver is not
        // registered. This method runs again when the dashboard returns to the foreground.
        if (!PermissionUtils.hasOverlayPermission(this)) {
            startActivity(new Intent(this, PermissionActivity.class));
            return;
        }

        // Register real-time status receiver
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(TouchBlockService.ACTION_STATUS_UPDATE);
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps don't reach it. Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(statusReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        adManager.pauseBanner();
        if (receiverRegistered) {
            // Any exception from unregistering is swallowed. The flag is reset either way, so the
            // next onResume registers again.
            try { unregisterReceiver(statusReceiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) adManager.destroyBanner();
    }

    // ── Private – View binding ────────────────────────────────────────────────

    private void bindViews() {
        // cardPremiumBanner and tvPremiumLabel are null-checked where they are used; the other
        // views are used without checks.
        rootView           = findViewById(R.id.root_view);
        btnToggleService   = findViewById(R.id.btn_toggle_service);
        switchPocketMode   = findViewById(R.id.switch_pocket_mode);
        switchDimScreen    = findViewById(R.id.switch_dim_screen);
        switchAutoStart    = findViewById(R.id.switch_auto_start);
        switchVolumeUnlock = findViewById(R.id.switch_volume_unlock);
        tvServiceStatus    = findViewById(R.id.tv_service_status);
        cardStatus         = findViewById(R.id.card_status);
        cardPremiumBanner  = findViewById(R.id.card_premium_banner);
        tvPremiumLabel     = findViewById(R.id.tv_premium_label);
        adContainer        = findViewById(R.id.ad_container);
    }

    private void restoreSettings() {
        switchPocketMode.setChecked(PrefsUtils.isPocketModeEnabled(this));
        switchDimScreen.setChecked(PrefsUtils.isDimScreenEnabled(this));
        switchAutoStart.setChecked(PrefsUtils.isAutoStartEnabled(this));
        switchVolumeUnlock.setChecked(PrefsUtils.isVolumeUnlockEnabled(this));
    }

    private void setupListeners() {
        btnToggleService.setOnClickListener(v -> {
            // Permission is rechecked on every tap because the user can revoke it while the
            // dashboard is open. Without it the service is never started.
            if (!PermissionUtils.hasOverlayPermission(this)) {
                Snackbar.make(rootView, "Overlay permission required", Snackbar.LENGTH_SHORT).show();
                startActivity(new Intent(this, PermissionActivity.class));
                return;
            }
            toggleService();
        });

        switchPocketMode.setOnCheckedChangeListener((btn, checked) -> {
            PrefsUtils.setPocketModeEnabled(this, checked);
            // Settings are pushed only to a running service. When the service is stopped,
            // startTouchBlockService reads the stored value into the start intent's extras
            // instead.
            if (isServiceRunning) sendServiceIntent(TouchBlockService.ACTION_UPDATE_SETTINGS);
        });

        switchDimScreen.setOnCheckedChangeListener((btn, checked) -> {
            PrefsUtils.setDimScreenEnabled(this, checked);
            if (isServiceRunning) sendServiceIntent(TouchBlockService.ACTION_UPDATE_SETTINGS);
        });

        // Auto-start only changes the stored preference and sends nothing to the service.
        switchAutoStart.setOnCheckedChangeListener((btn, checked) ->
                PrefsUtils.setAutoStartEnabled(this, checked));

        switchVolumeUnlock.setOnCheckedChangeListener((btn, checked) -> {
            PrefsUtils.setVolumeUnlockEnabled(this, checked);
            if (isServiceRunning) sendServiceIntent(TouchBlockService.ACTION_UPDATE_SETTINGS);
        });

        if (cardPremiumBanner != null) {
            cardPremiumBanner.setOnClickListener(v ->
                    startActivity(new Intent(this, PremiumActivity.class)));
        }
    }

    // ── Private – Service ────────────────────────────────────────────────────

    private void toggleService() {
        // Decides from the cached flag rather than querying the service. onResume and status
        // broadcasts keep that flag in step.
        if (isServiceRunning) stopTouchBlockService();
        else startTouchBlockService();
    }

    private void startTouchBlockService() {
        Intent intent = new Intent(this, TouchBlockService.class);
        intent.setAction(TouchBlockService.ACTION_START);
        // The current prefs travel as extras, so the service starts with the settings shown on the
        // switches.
        intent.putExtra(TouchBlockService.EXTRA_POCKET_MODE,   PrefsUtils.isPocketModeEnabled(this));
        intent.putExtra(TouchBlockService.EXTRA_DIM_SCREEN,    PrefsUtils.isDimScreenEnabled(this));
        intent.putExtra(TouchBlockService.EXTRA_VOLUME_UNLOCK, PrefsUtils.isVolumeUnlockEnabled(this));

        // ContextCompat uses startForegroundService on API 26+ and plain startService on older
        // versions.
        ContextCompat.startForegroundService(this, intent);
        // The UI switches to running-but-unlocked at once, without waiting for a broadcast. A
        // later ACTION_STATUS_UPDATE overwrites this state.
        isServiceRunning = true;
        updateServiceButtonUI(true);
        updateStatusUI(true, false);

        Snackbar.make(rootView,
                "NoTouch started — floating bubble is active",
                Snackbar.LENGTH_SHORT).show();
    }

    private void stopTouchBlockService() {
        // Stop is delivered as the ACTION_STOP intent rather than stopService, and the UI is
        // marked stopped right away.
        sendServiceIntent(TouchBlockService.ACTION_STOP);
        isServiceRunning = false;
        updateServiceButtonUI(false);
        updateStatusUI(false, false);
    }

    private void sendServiceIntent(String action) {
        Intent intent = new Intent(this, TouchBlockService.class);
        intent.setAction(action);
        // startService also creates the service if it isn't running, which is why settings updates
        // are sent only while isServiceRunning is true.
        startService(intent);
    }

    // ── Private – UI updates ──────────────────────────────────────────────────

    private void updateServiceButtonUI(boolean running) {
        // Also sets the shared flag, so every UI update path leaves isServiceRunning matching what
        // the button shows.
        isServiceRunning = running;

        if (running) {
            btnToggleService.setText("Stop NoTouch");
            btnToggleService.setBackgroundColor(
                    getResources().getColor(R.color.error, getTheme()));
        } else {
            btnToggleService.setText("Start NoTouch");
            btnToggleService.setBackgroundColor(
                    getResources().getColor(R.color.primary, getTheme()));
        }
    }

    /**
     * Update the status card text and colour:
     *   - primary colour + "Service Running — Not Locked"  when running but unlocked
     *   - error colour   + "Touch Lock ACTIVE"             when locked
     *   - muted colours  + "Service Inactive"              when stopped
     */
    private void updateStatusUI(boolean running, boolean locked) {
        isServiceRunning = running;

        int textColorRes, borderColorRes;
        String statusText;

        // Branches are checked in order, so not running wins over locked: (running=false,
        // locked=true) shows "Service Inactive".
        if (!running) {
            statusText      = "Service Inactive";
            textColorRes    = R.color.text_secondary;
            borderColorRes  = R.color.surface_variant;
        } else if (locked) {
            statusText      = "Touch Lock ACTIVE";
            textColorRes    = R.color.error;
            borderColorRes  = R.color.error;
        } else {
            statusText      = "Service Running — Not Locked";
            textColorRes    = R.color.primary;
            borderColorRes  = R.color.primary;
        }

        tvServiceStatus.setText(statusText);
        tvServiceStatus.setTextColor(getResources().getColor(textColorRes, getTheme()));
        cardStatus.setStrokeColor(getResources().getColor(borderColorRes, getTheme()));

        // Ends by updating the button, so the card, the button and the flag always agree after a
        // broadcast.
        updateServiceButtonUI(running);
    }

    private void updatePremiumUI() {
        if (cardPremiumBanner == null || tvPremiumLabel == null) return;
        // Only the premium branch sets the card's stroke colour; the other branch changes just the
        // label text.
        if (PrefsUtils.isPremium(this)) {
            tvPremiumLabel.setText("Premium Active — Ads Removed. Thank you!");
            cardPremiumBanner.setStrokeColor(
                    getResources().getColor(R.color.primary, getTheme()));
        } else {
            tvPremiumLabel.setText("Upgrade to Premium — Remove Ads + Priority Support");
        }
    }

    /**
     * Called once from onCreate; pausing, resuming and destroying the banner are handled in the
     * lifecycle methods.
     */
    private void loadBannerAd() { adManager.loadBannerInto(adContainer); }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions. It is also requested only while not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTIFICATION);
            }
        }
    }
}
