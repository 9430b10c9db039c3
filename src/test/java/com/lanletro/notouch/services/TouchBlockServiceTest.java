/*
 * Robolectric tests that drive TouchBlockService through start intents, action intents, bubble and
 * button clicks, volume broadcasts and proximity readings, then check windows, wake lock,
 * notification and status broadcasts. One controller is reused across calls within a test and
 * destroyed afterwards. Every status broadcast is collected in order so a test can read the latest
 * one. Each helper that delivers input idles the main looper before returning, so assertions see
 * the finished effects. The last tests exercise the managers directly, without the service.
 */
package com.lanletro.notouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanletro.notouch.managers.OverlayManager;
import com.lanletro.notouch.managers.ProximitySensorManager;
import com.lanletro.notouch.managers.ScreenManager;
import com.lanletro.notouch.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchBlockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, oldest first; lastStatus reads only the final
     * entry.
     */
    private final List<Intent> statuses = new ArrayList<>();
    private ServiceController<TouchBlockService> controller;
    private Sensor proximity;

    @Before
    public void setUp() {
        // Registered before any test starts the service, so the first status broadcast is captured
        // too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { statuses.add(intent); }
        }, new IntentFilter(TouchBlockService.ACTION_STATUS_UPDATE), Context.RECEIVER_NOT_EXPORTED);
        // A proximity sensor with a maximum range of 5 is added to the shadow sensor manager so
        // the service can find one; readings of 0 and 5 in the tests are the covered and the
        // uncovered cases.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager()).addSensor(proximity);
    }

    /** The running flag is static, and other tests' screens read it. */
    @After
    public void tearDown() {
        // Controller stays null in tests that only use the managers.
        if (controller != null) controller.destroy();
    }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    public void startShowsNotificationBubbleAndRunningStatus() {
        start(false, false, true);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("NoTouch Running", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("LOCK NOW", n.actions[0].title);
        assertEquals("STOP", n.actions[1].title);
        assertEquals(1, windows().size());
        assertTrue(lastStatus(TouchBlockService.EXTRA_IS_RUNNING));
        assertFalse(lastStatus(TouchBlockService.EXTRA_IS_LOCKED));

        start(false, false, true); // the service is started again on every toggle
        assertEquals("bubble stacked", 1, windows().size());
    }

    @Test
    public void bubbleTapLocksWithDimWakeLockAndNotification() {
        start(false, true, true);
        // Window 0 is the bubble; clicking it is expected to add the block overlay as window 1.
        windows().get(0).performClick();
        idle();
        assertLocked();
        assertEquals(0xCC000000, ((ColorDrawable) windows().get(1).getBackground()).getColor());

        send(TouchBlockService.ACTION_LOCK); // a second lock changes nothing
        assertEquals(2, windows().size());
        assertLocked();
    }

    @Test
    public void notificationLockNowLocks() {
        start(false, false, true);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        // The LOCK NOW PendingIntent is not fired; its saved intent is handed straight to the
        // service as a new start command.
        controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();
        assertLocked();
    }

    @Test
    public void unlockButtonAndUnlockActionUnlock() {
        start(false, false, true);
        // After locking, the unlock button is expected to be the first child of the overlay at
        // window 1.
        send(TouchBlockService.ACTION_LOCK);
        ((ViewGroup) windows().get(1)).getChildAt(0).performClick();
        idle();
        assertUnlocked();

        send(TouchBlockService.ACTION_LOCK);
        Notification n = notification();
        // Once locked, actions[0] is UNLOCK NOW, since assertLocked allows just that one action.
        controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle();
        assertUnlocked();
    }

    @Test
    public void volumeTriplePressUnlocksWithDebounceAndTwoSecondWindow() throws Exception {
        start(false, false, true);
        send(TouchBlockService.ACTION_LOCK);
        // Each delay counts from the previous press: 0 gives one press, the press 50 ms later is
        // ignored, the one 400 ms after that gives two, a 2500 ms gap restarts at one, then 500 ms
        // gives two and the next 500 ms gives three, which unlocks.
        volumePress(0);
        volumePress(50);   // debounced: not counted
        volumePress(400);  // second
        volumePress(2500); // more than two seconds after the last press: counts from one again
        volumePress(500);
        assertTrue(lastStatus(TouchBlockService.EXTRA_IS_LOCKED));
        volumePress(500);
        assertUnlocked();
    }

    @Test
    public void pocketModeLocksWhenCoveredAndStaysLockedWhenUncovered() {
        start(true, false, true);
        proximityReading(0f);
        assertLocked();
        proximityReading(5f);
        assertLocked();
    }

    @Test
    public void updateSettingsStopsSensorAndVolumeAndAppliesDimWhileLocked() {
        start(true, false, true);
        send(TouchBlockService.ACTION_LOCK);
        PrefsUtils.setPocketModeEnabled(app, false);
        PrefsUtils.setVolumeUnlockEnabled(app, false);
        PrefsUtils.setDimScreenEnabled(app, true);
        send(TouchBlockService.ACTION_UPDATE_SETTINGS);
        // An empty listener list shows the proximity listener was unregistered.
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        assertEquals(0xCC000000, ((ColorDrawable) windows().get(1).getBackground()).getColor());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")));
    }

    @Test
    public void stopAndDestroyReleaseEverything() {
        start(true, false, true);
        send(TouchBlockService.ACTION_LOCK);
        send(TouchBlockService.ACTION_STOP);
        // The controller does not run onDestroy on its own after stopSelf, so it is called
        // explicitly before checking the releases.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        idle();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        // The latest wake lock is the one taken while locked.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(lastStatus(TouchBlockService.EXTRA_IS_RUNNING));
        assertFalse(TouchBlockService.isRunning());
    }

    @Test
    public void stickyRestartTakesSettingsFromPrefs() {
        // Set before the start command because the null intent below carries no extras, so pocket
        // mode can only come from prefs.
        PrefsUtils.setPocketModeEnabled(app, true);
        controller = Robolectric.buildService(TouchBlockService.class).create();
        // A null intent is what the system passes on a sticky restart.
        controller.get().onStartCommand(null, 0, 1);
        idle();
        assertEquals(1, windows().size());
        proximityReading(0f);
        assertLocked();
    }

    // ── Managers' rules ───────────────────────────────────────────────────────

    @Test
    public void managersAreSafeWithNothingShownListeningOrHeld() {
        // Both callbacks are no-ops; the test only needs the calls below to run without throwing
        // while nothing is shown.
        OverlayManager overlay = new OverlayManager(app, () -> {}, () -> {});
        overlay.setDimEnabled(true);
        overlay.hideTouchBlockOverlay();
        overlay.destroyAll();
        assertTrue(windows().isEmpty());
        new ProximitySensorManager(app).stopListening();
        new ScreenManager(app).releaseWakeLock();
    }

    @Test
    public void wakeLockAcquiredTwiceIsFreedByOneRelease() {
        ScreenManager screen = new ScreenManager(app);
        // The second acquire must not leave an extra hold that one release fails to free.
        screen.acquireWakeLock();
        screen.acquireWakeLock();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void start(boolean pocket, boolean dim, boolean volume) {
        // Every start carries all three settings as extras, so each call sets pocket mode, dim and
        // volume unlock.
        Intent intent = new Intent(app, TouchBlockService.class)
                .setAction(TouchBlockService.ACTION_START)
                .putExtra(TouchBlockService.EXTRA_POCKET_MODE, pocket)
                .putExtra(TouchBlockService.EXTRA_DIM_SCREEN, dim)
                .putExtra(TouchBlockService.EXTRA_VOLUME_UNLOCK, volume);
        // The service is built and created only on the first call; later calls reuse it and
        // deliver another start command.
        if (controller == null) controller = Robolectric.buildService(TouchBlockService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        // Any action is delivered as a start command with an intent holding only that action.
        controller.withIntent(new Intent(app, TouchBlockService.class).setAction(action)).startCommand(0, 2);
        idle();
    }

    /** The service times presses by the wall clock, so this waits for real. */
    private void volumePress(long afterMs) throws InterruptedException {
        // Sleeps rather than advancing a fake clock because the service reads real time.
        Thread.sleep(afterMs);
        // Sent app-wide so the service's registered receiver gets it; idle below delivers it on
        // the main looper.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
    }

    private void proximityReading(float distance) {
        // The single value is the distance: 0 means covered, 5 (the maximum range) means
        // uncovered.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{distance}).build());
        idle();
    }

    private void assertLocked() {
        // Locked means two windows: the bubble and the block overlay.
        assertEquals(2, windows().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = notification();
        assertEquals("Touch Lock ACTIVE", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(1, n.actions.length);
        assertEquals("UNLOCK NOW", n.actions[0].title);
        assertTrue(lastStatus(TouchBlockService.EXTRA_IS_LOCKED));
    }

    private void assertUnlocked() {
        assertEquals(1, windows().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("NoTouch Running", notification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertFalse(lastStatus(TouchBlockService.EXTRA_IS_LOCKED));
    }

    /**
     * Reads the notification the service posted under id 1001, which shows the latest state after
     * lock and unlock updates.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
    }

    private boolean lastStatus(String extra) {
        // Throws if no status has been broadcast yet; a missing extra reads as false.
        return statuses.get(statuses.size() - 1).getBooleanExtra(extra, false);
    }

    private List<View> windows() {
        // The shadow window manager lists the views currently added, in the order they were added.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void idle() {
        // Runs all work queued on the main looper, including posted tasks and pending broadcasts,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
