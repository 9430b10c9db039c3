/*
 * Checks BootReceiver under Robolectric. A boot broadcast must start TouchBlockService with no
 * action, and only when auto-start is saved on and overlay permission is granted.
 */
package com.lanletro.notouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanletro.notouch.services.TouchBlockService;
import com.lanletro.notouch.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsServiceWithoutActionWhenAutoStartOnAndOverlayGranted() {
        PrefsUtils.setAutoStartEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = boot();
        assertEquals(TouchBlockService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());
    }

    @Test
    public void bootStartsNothingWithAutoStartOffOrOverlayMissing() {
        // Auto-start is left at its default here, which this test expects to be off, so the first
        // boot must start nothing even with overlay granted.
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(boot());
        PrefsUtils.setAutoStartEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(boot());
    }

    /**
     * Sends the boot broadcast, runs the main looper so the receiver has run, and returns the next
     * started service intent, or null if none was started.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
