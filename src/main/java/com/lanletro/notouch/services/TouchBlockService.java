/*
 * Runs as a foreground service that keeps a floating bubble on screen and, when asked, covers the
 * screen with a touch-blocking overlay while holding a wake lock. Commands arrive as intent
 * actions in onStartCommand, sent by the app or by the notification buttons, and the bubble
 * reaches the same lockScreen and unlockScreen methods through the callbacks given to
 * OverlayManager. Only those two methods change isLocked, and each then rebuilds the notification
 * and sends a status broadcast that only this package receives. In pocket mode a covered proximity
 * sensor locks the screen, and three volume changes while locked unlock it. onDestroy undoes the
 * overlay, sensor, wake lock and receiver setup.
 */
package com.lanletro.notouch.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.lanletro.notouch.MainActivity;
import com.lanletro.notouch.R;
import com.lanletro.notouch.managers.OverlayManager;
import com.lanletro.notouch.managers.ProximitySensorManager;
import com.lanletro.notouch.managers.ScreenManager;
import com.lanletro.notouch.utils.PrefsUtils;

/**
 * TouchBlockService — central foreground service.
 *
 * Responsibilities:
 *  1. Show/hide the floating bubble button (via OverlayManager)
 *  2. Lock / unlock the full-screen touch-eating overlay
 *  3. Proximity Sensor integration (pocket mode)
 *  4. Volume key triple-press unlock
 *  5. Foreground notification
 *  6. Status broadcasts within the app package
 *
 * Actions accepted via Intent:
 *   START        — start the service
 *   STOP         — stop the service entirely
 *   LOCK         — lock touches
 *   UNLOCK       — unlock touches
 *   UPDATE_SETTINGS — reload prefs from SharedPrefs
 */
public class TouchBlockService extends Service {

    // ─── Actions ──────────────────────────────────────────────────────────────
    public static final String ACTION_START          = "com.lanletro.notouch.START";
    public static final String ACTION_STOP           = "com.lanletro.notouch.STOP";
    public static final String ACTION_LOCK           = "com.lanletro.notouch.LOCK";
    public static final String ACTION_UNLOCK         = "com.lanletro.notouch.UNLOCK";
    public static final String ACTION_UPDATE_SETTINGS= "com.lanletro.notouch.UPDATE_SETTINGS";
    /**
     * Sent by broadcastStatus, not accepted as a command: onStartCommand has no case for it, so an
     * intent with this action would do nothing.
     */
    public static final String ACTION_STATUS_UPDATE  = "com.lanletro.notouch.STATUS_UPDATE";

    /**
     * Keys of the two booleans carried by the ACTION_STATUS_UPDATE broadcast.
     */
    public static final String EXTRA_IS_LOCKED       = "is_locked";
    public static final String EXTRA_IS_RUNNING      = "is_running";

    // ─── Intent extras ────────────────────────────────────────────────────────
    public static final String EXTRA_POCKET_MODE     = "pocket_mode";
    /**
     * The pocket, dim and volume extras are read only for ACTION_START; action-less starts and
     * ACTION_UPDATE_SETTINGS read PrefsUtils instead.
     */
    public static final String EXTRA_DIM_SCREEN      = "dim_screen";
    public static final String EXTRA_VOLUME_UNLOCK   = "volume_unlock";

    // ─── Notification ─────────────────────────────────────────────────────────
    private static final String CHANNEL_ID = "notouch_channel";
    /**
     * The same id is used by startForeground and updateNotification, so each notify call replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int    NOTIF_ID   = 1001;

    // ─── Volume triple-press ──────────────────────────────────────────────────
    private static final int  VOLUME_COMBO_COUNT  = 3;
    /**
     * The window is measured between consecutive counted presses, not across all three: presses at
     * 0, 1900 and 3800 ms count 1, 2, 3 and unlock, while a gap above 2000 ms restarts the count
     * at 1.
     */
    private static final long VOLUME_COMBO_WINDOW = 2000L; // must press 3x within 2 sec
    /**
     * Volume events less than 300 ms after the last counted one are dropped without counting and
     * without moving either timestamp, so one press that fires several events counts once.
     */
    private static final long VOLUME_DEBOUNCE_MS  = 300L;

    // ─── State ────────────────────────────────────────────────────────────────
    private static volatile boolean sRunning = false;

    private OverlayManager        overlayManager;
    private ProximitySensorManager proximitySensorManager;
    private ScreenManager         screenManager;

    /**
     * True between a successful lockScreen and the next unlockScreen or onDestroy; it selects the
     * notification's text and buttons and gates the volume counter.
     */
    private boolean isLocked          = false;
    private boolean pocketModeEnabled = false;
    private boolean dimScreenEnabled  = false;
    private boolean volumeUnlockEnabled = false;

    private BroadcastReceiver volumeReceiver;
    private boolean volumeReceiverRegistered = false;
    private int  volumeKeyCount = 0;
    private long lastVolumeKeyTime = 0;
    /**
     * Both timestamps are set to the same instant, and only once an event has passed the debounce
     * check; the debounce compares against lastVolumeCountTime and the combo window against
     * lastVolumeKeyTime.
     */
    private long lastVolumeCountTime = 0;

    /**
     * Used only to post the unlock out of the volume receiver's onReceive.
     */
    private Handler mainHandler;

    /**
     * Static and volatile so other components can ask whether an instance exists without binding
     * to it.
     */
    public static boolean isRunning() { return sRunning; }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate and cleared in onDestroy, so it stays true for the whole life of the
        // instance, locked or not.
        sRunning = true;
        mainHandler = new Handler(Looper.getMainLooper());
        // The bubble's lock and unlock callbacks run the same methods as the LOCK and UNLOCK
        // actions, so both paths share the isLocked guards.
        overlayManager = new OverlayManager(this,
                this::lockScreen,
                this::unlockScreen);

        proximitySensorManager = new ProximitySensorManager(this);
        screenManager          = new ScreenManager(this);
        // The channel must exist before the first startForeground call in onStartCommand, which
        // always runs after onCreate.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, STOP included, using the current lock state so a repeated
        // start keeps the matching notification.
        startForeground(NOTIF_ID, buildNotification(isLocked));

        // A START_STICKY service restarted by the system receives a null intent, so this path
        // rebuilds the settings from saved prefs instead of extras.
        if (intent == null || intent.getAction() == null) {
            // Started without an action — reload settings from prefs
            pocketModeEnabled = PrefsUtils.isPocketModeEnabled(this);
            dimScreenEnabled  = PrefsUtils.isDimScreenEnabled(this);
            volumeUnlockEnabled = PrefsUtils.isVolumeUnlockEnabled(this);
            overlayManager.showFloatingBubble();
            if (pocketModeEnabled) startProximitySensor();
            if (volumeUnlockEnabled) registerVolumeObserver();
            broadcastStatus();
            return START_STICKY;
        }

        // An unknown action matches no case and only refreshes the foreground notification above.
        switch (intent.getAction()) {
            case ACTION_START:
                pocketModeEnabled  = intent.getBooleanExtra(EXTRA_POCKET_MODE, false);
                dimScreenEnabled   = intent.getBooleanExtra(EXTRA_DIM_SCREEN,  false);
                // Defaults to true, matching the default of PrefsUtils.isVolumeUnlockEnabled.
                volumeUnlockEnabled= intent.getBooleanExtra(EXTRA_VOLUME_UNLOCK, true);
                overlayManager.showFloatingBubble();
                if (pocketModeEnabled) startProximitySensor();
                if (volumeUnlockEnabled) registerVolumeObserver();
                broadcastStatus();
                break;

            case ACTION_UPDATE_SETTINGS:
                pocketModeEnabled   = PrefsUtils.isPocketModeEnabled(this);
                dimScreenEnabled    = PrefsUtils.isDimScreenEnabled(this);
                volumeUnlockEnabled = PrefsUtils.isVolumeUnlockEnabled(this);
                // Each feature is switched both on and off here, unlike ACTION_START, which only
                // turns features on.
                if (pocketModeEnabled) startProximitySensor();
                else proximitySensorManager.stopListening();
                if (volumeUnlockEnabled) registerVolumeObserver();
                else unregisterVolumeObserver();
                // While unlocked the new dim setting is stored only; lockScreen applies it at the
                // next lock.
                if (isLocked) overlayManager.setDimEnabled(dimScreenEnabled);
                break;

            case ACTION_LOCK:
                lockScreen();
                break;

            case ACTION_UNLOCK:
                unlockScreen();
                break;

            case ACTION_STOP:
                // Leads to onDestroy, which does the cleanup.
                stopSelf();
                break;
        }

        // Asks the system to recreate the service after it is killed, which goes through the
        // null-intent branch above.
        return START_STICKY;
    }

    // ─── Lock / Unlock ────────────────────────────────────────────────────────

    private void lockScreen() {
        // Locking twice returns early, so the wake lock is acquired once per lock and the
        // notification and broadcast are not repeated.
        if (isLocked) return;
        isLocked = true;
        overlayManager.showTouchBlockOverlay();
        overlayManager.setDimEnabled(dimScreenEnabled);
        // The wake lock is held only while locked and is released in unlockScreen and onDestroy.
        screenManager.acquireWakeLock();
        updateNotification(true);
        broadcastStatus();
    }

    private void unlockScreen() {
        if (!isLocked) return;
        isLocked = false;
        overlayManager.hideTouchBlockOverlay();
        overlayManager.setDimEnabled(false);
        screenManager.releaseWakeLock();
        updateNotification(false);
        broadcastStatus();
        // The 80 ms vibration runs only on a real unlock, since the guard above returns early when
        // already unlocked.
        vibrate(80);
    }

    // ─── Notification ─────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "NoTouch Service",
                NotificationManager.IMPORTANCE_LOW   // LOW = no sound, no heads-up
        );
        channel.setDescription("Touch block overlay service");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    /**
     * Builds a notification for the given lock state; tapping its body opens MainActivity, and
     * FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top.
     */
    private Notification buildNotification(boolean locked) {
        // Intent to open MainActivity
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 to 3 give each action its own PendingIntent, and FLAG_IMMUTABLE states
        // the mutability that API 31 and later require.
        PendingIntent pendingOpen = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Intent to unlock
        Intent unlockIntent = new Intent(this, TouchBlockService.class)
                .setAction(ACTION_UNLOCK);
        PendingIntent pendingUnlock = PendingIntent.getService(
                this, 1, unlockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Intent to stop service
        Intent stopIntent = new Intent(this, TouchBlockService.class)
                .setAction(ACTION_STOP);
        PendingIntent pendingStop = PendingIntent.getService(
                this, 2, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = locked ? "Touch Lock ACTIVE" : "NoTouch Running";
        String text  = locked
                ? "All touches blocked. Tap UNLOCK to disable."
                : "Floating button active. Tap it to lock touches.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notouch_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingOpen)
                .setOngoing(true)          // cannot be swiped away
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSilent(true);

        // A locked notification offers only UNLOCK NOW; an unlocked one offers LOCK NOW and STOP,
        // so STOP is not offered while touches are blocked.
        if (locked) {
            builder.addAction(0, "UNLOCK NOW", pendingUnlock);
        } else {
            // Action to lock
            Intent lockIntent = new Intent(this, TouchBlockService.class)
                    .setAction(ACTION_LOCK);
            PendingIntent pendingLock = PendingIntent.getService(
                    this, 3, lockIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, "LOCK NOW", pendingLock);
            builder.addAction(0, "STOP", pendingStop);
        }

        return builder.build();
    }

    private void updateNotification(boolean locked) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Rebuilds all PendingIntents and posts under NOTIF_ID, replacing the one shown by
        // startForeground.
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(locked));
    }

    // ─── Proximity Sensor ────────────────────────────────────────────────────

    private final ProximitySensorManager.ProximityCallback proximityCallback =
            new ProximitySensorManager.ProximityCallback() {
                @Override
                public void onCovered() {
                    // Phone went in pocket → lock automatically
                    if (pocketModeEnabled && !isLocked) lockScreen();
                }
                @Override
                public void onUncovered() {
                    // User pulled phone out — do NOT auto-unlock (force stays active)
                    // They must deliberately press UNLOCK button or triple-tap volume
                }
            };

    private void startProximitySensor() {
        // ACTION_START and ACTION_UPDATE_SETTINGS can both call this repeatedly, so registration
        // is skipped when already registered or when the device has no proximity sensor.
        if (proximitySensorManager.isAvailable() && !proximitySensorManager.isRegistered()) {
            proximitySensorManager.startListening(proximityCallback);
        }
    }

    // ─── Volume Key Unlock ────────────────────────────────────────────────────

    private void registerVolumeObserver() {
        // Prevents a second receiver, which would double-count each volume event.
        if (volumeReceiverRegistered) return;
        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Events while unlocked are ignored without touching the counters, so presses made
                // before locking do not count toward an unlock.
                if (!isLocked || !volumeUnlockEnabled) return;
                long now = System.currentTimeMillis();
                // Debounce
                if (now - lastVolumeCountTime < VOLUME_DEBOUNCE_MS) return;
                lastVolumeCountTime = now;
                // Count rapid presses
                if (now - lastVolumeKeyTime <= VOLUME_COMBO_WINDOW) {
                    volumeKeyCount++;
                } else {
                    volumeKeyCount = 1;
                }
                lastVolumeKeyTime = now;
                // The count resets to 0 before the unlock, so the next lock starts counting from
                // scratch.
                if (volumeKeyCount >= VOLUME_COMBO_COUNT) {
                    volumeKeyCount = 0;
                    // Posting to the main looper runs the unlock after onReceive has returned.
                    mainHandler.post(() -> unlockScreen());
                }
            }
        };
        // Listens for the volume-change broadcast instead of key events, so the receiver counts
        // changes of the volume level.
        IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
        volumeReceiverRegistered = true;
    }

    private void unregisterVolumeObserver() {
        if (volumeReceiverRegistered && volumeReceiver != null) {
            // Any exception from unregistering is ignored, and the fields below are cleared either
            // way so a later register starts fresh.
            try { unregisterReceiver(volumeReceiver); } catch (Exception ignored) {}
            volumeReceiver = null;
            volumeReceiverRegistered = false;
        }
    }

    // ─── Broadcast status ────────────────────────────────────────────────────

    private void broadcastStatus() {
        Intent intent = new Intent(ACTION_STATUS_UPDATE);
        intent.putExtra(EXTRA_IS_RUNNING, sRunning);
        intent.putExtra(EXTRA_IS_LOCKED,  isLocked);
        // Limits delivery to receivers inside this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ─── Utility ─────────────────────────────────────────────────────────────

    private void vibrate(long ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        // VibrationEffect exists from API 26; older versions use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(ms);
        }
    }

    // ─── onDestroy ───────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        sRunning = false;
        // Cleared before broadcastStatus so the final broadcast reports both not running and not
        // locked.
        isLocked = false;
        if (overlayManager != null) overlayManager.destroyAll();
        if (proximitySensorManager != null) proximitySensorManager.stopListening();
        if (screenManager != null) screenManager.releaseWakeLock();
        unregisterVolumeObserver();
        // Sent after sRunning is set false, so listeners learn the service has stopped.
        broadcastStatus();
        super.onDestroy();
    }

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
