/*
 * Drives MainActivity under Robolectric against saved preferences, overlay permission,
 * TouchBlockService status broadcasts, notification permission, premium state and the banner ad.
 * Each test builds a fresh activity with launch(). The status helper sends the service's broadcast
 * and idles the main looper, so the receiver has run before any assertion.
 */
package com.lanletro.notouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lanletro.notouch.services.TouchBlockService;
import com.lanletro.notouch.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantOverlay() {
        // Most tests need overlay permission; the test that checks its absence turns it off again
        // before launching.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void toggleWithoutOverlayOpensPermissionScreenInstead() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch().get();
        // Clears any activity started during launch, so the next check sees only what the click
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_toggle_service).performClick();
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toggleStartsServiceWithSavedSettingsThenStopsIt() {
        // Pocket mode on, volume unlock off and dim left at its default make the start intent
        // carry true, false and false. The asserted fallbacks are the opposite values, so the
        // extras must come from the preferences.
        PrefsUtils.setPocketModeEnabled(app, true);
        PrefsUtils.setVolumeUnlockEnabled(app, false);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btn_toggle_service).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TouchBlockService.ACTION_START, start.getAction());
        assertTrue(start.getBooleanExtra(TouchBlockService.EXTRA_POCKET_MODE, false));
        assertFalse(start.getBooleanExtra(TouchBlockService.EXTRA_DIM_SCREEN, true));
        assertFalse(start.getBooleanExtra(TouchBlockService.EXTRA_VOLUME_UNLOCK, true));
        // The Stop text shows the activity now treats the service as running, so the next click
        // sends ACTION_STOP.
        assertEquals("Stop NoTouch", text(activity, R.id.btn_toggle_service));

        activity.findViewById(R.id.btn_toggle_service).performClick();
        assertEquals(TouchBlockService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals("Start NoTouch", text(activity, R.id.btn_toggle_service));
    }

    @Test
    public void statusBroadcastUpdatesStatusCard() {
        MainActivity activity = launch().get();
        // Not running outranks locked: the third case reads Inactive even though locked is true,
        // and it also resets the toggle to Start.
        status(true, true);
        assertEquals("Touch Lock ACTIVE", text(activity, R.id.tv_service_status));
        status(true, false);
        assertEquals("Service Running — Not Locked", text(activity, R.id.tv_service_status));
        status(false, true);
        assertEquals("Service Inactive", text(activity, R.id.tv_service_status));
        assertEquals("Start NoTouch", text(activity, R.id.btn_toggle_service));
    }

    @Test
    public void switchesSaveSettingsAndUpdateOnlyARunningService() {
        MainActivity activity = launch().get();
        // While the service is not known to be running, a switch only saves its preference and
        // starts no service.
        flip(activity, R.id.switch_pocket_mode);
        assertTrue(PrefsUtils.isPocketModeEnabled(app));
        assertNull(shadowOf(app).getNextStartedService());

        // Once running, three switches are flipped but only two update intents are expected, so
        // one of them saves its preference without notifying the service.
        status(true, false);
        flip(activity, R.id.switch_dim_screen);
        flip(activity, R.id.switch_volume_unlock);
        flip(activity, R.id.switch_auto_start);
        // Each flip inverts a default: dim goes from off to on, volume unlock from on to off, and
        // auto-start from off to on.
        assertTrue(PrefsUtils.isDimScreenEnabled(app));
        assertFalse(PrefsUtils.isVolumeUnlockEnabled(app));
        assertTrue(PrefsUtils.isAutoStartEnabled(app));
        assertEquals(TouchBlockService.ACTION_UPDATE_SETTINGS, shadowOf(app).getNextStartedService().getAction());
        assertEquals(TouchBlockService.ACTION_UPDATE_SETTINGS, shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void asksForNotificationPermissionOnlyWhenNotGranted() {
        // A first launch without the grant asks for POST_NOTIFICATIONS alone; once it is granted,
        // a new launch requests nothing.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(launch().get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void premiumCardOpensPremiumScreenAndShowsPremiumState() {
        MainActivity activity = launch().get();
        assertTrue(text(activity, R.id.tv_premium_label).startsWith("Upgrade to Premium — "));
        activity.findViewById(R.id.card_premium_banner).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Premium state is read at launch, so a new activity is built to see the changed label.
        PrefsUtils.setPremium(app, true);
        assertEquals("Premium Active — Ads Removed. Thank you!",
                text(launch().get(), R.id.tv_premium_label));
    }

    @Test
    public void bannerAdShownOnlyToUnpaidUsers() {
        ActivityController<MainActivity> controller = launch();
        ViewGroup ads = controller.get().findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        controller.pause().stop().destroy();

        PrefsUtils.setPremium(app, true);
        controller = launch();
        // With premium saved, AdManager adds no AdView, so the container stays empty.
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.ad_container)).getChildCount());
        controller.pause().stop().destroy();
    }

    private ActivityController<MainActivity> launch() {
        // setup() runs the launch lifecycle through resume, so the screen is fully built when it
        // is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void status(boolean running, boolean locked) {
        // The intent is limited to this app's package, so only its own receivers get the update.
        app.sendBroadcast(new Intent(TouchBlockService.ACTION_STATUS_UPDATE)
                .setPackage(app.getPackageName())
                .putExtra(TouchBlockService.EXTRA_IS_RUNNING, running)
                .putExtra(TouchBlockService.EXTRA_IS_LOCKED, locked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void flip(MainActivity activity, int id) {
        ((CompoundButton) activity.findViewById(id)).toggle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
