package com.lanletro.notouch.managers;

import android.content.Context;
import android.os.PowerManager;

/**
 * ScreenManager — keeps the screen on while touches are locked.
 */
public class ScreenManager {

    private final PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation") // SCREEN_BRIGHT_WAKE_LOCK is the one that keeps the screen on.
    public ScreenManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NoTouch:TouchLock");
        // Not counted: acquiring twice still holds one lock, one release frees it, and releasing
        // when none is held does nothing.
        wakeLock.setReferenceCounted(false);
    }

    public void acquireWakeLock() {
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        wakeLock.release();
    }
}
