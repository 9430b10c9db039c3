/*
 * Covers the first-run path. SplashActivity waits, then opens PermissionActivity until the
 * first-launch flag is done and overlay permission is granted, and opens MainActivity after that.
 * PermissionActivity sends the user to the overlay and usage-access settings screens, and
 * continues to MainActivity only once overlay is granted.
 */
package com.lanletro.notouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lanletro.notouch.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void splashOpensPermissionScreenUntilOnboardedWithOverlayThenDashboard() {
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay alone is not enough: before first launch is marked done, the splash still opens
        // the permission screen, and after onboarding it still does while overlay is missing.
        assertEquals(PermissionActivity.class.getName(), afterSplash());
        PrefsUtils.setFirstLaunchDone(RuntimeEnvironment.getApplication());
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(PermissionActivity.class.getName(), afterSplash());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(MainActivity.class.getName(), afterSplash());
    }

    @Test
    public void permissionScreenGrantsAndContinuesOnlyWithOverlay() {
        ActivityController<PermissionActivity> controller =
                Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        assertEquals("Not Granted — Required", text(activity, R.id.tv_overlay_status));
        assertFalse(activity.findViewById(R.id.btn_continue).isEnabled());

        activity.findViewById(R.id.btn_grant_overlay).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.lanletro.notouch", overlay.getDataString());
        activity.findViewById(R.id.btn_grant_usage).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_continue).performClick();
        // Without overlay, neither Continue nor Back leaves the screen, and the first-launch flag
        // stays set.
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(PrefsUtils.isFirstLaunch(activity));

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming makes the screen check the permission again, as it would on
        // returning from settings.
        controller.pause().resume();
        assertEquals("Granted", text(activity, R.id.tv_overlay_status));
        activity.findViewById(R.id.btn_continue).performClick();
        assertFalse(PrefsUtils.isFirstLaunch(activity));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With both flags set, an existing MainActivity is brought forward instead of a second one
        // being stacked. The mask ignores any other flags the intent carries.
        int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(reuse, main.getFlags() & reuse);
        assertTrue(activity.isFinishing());
    }

    private static String afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing may start before the delay. 1800 ms of main looper time is enough to pass it,
        // after which the splash is finishing and has started the next screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(PermissionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
