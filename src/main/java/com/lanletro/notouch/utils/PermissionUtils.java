/*
 * Static helpers that check special permissions and open the system settings screen where the user
 * can grant them. The overlay check uses Settings.canDrawOverlays, and the usage access check asks
 * AppOpsManager for this app's own uid and package. Each request method starts a settings activity
 * aimed at this package and falls back to a broader screen if the first start throws. The combined
 * check tests overlay permission only, so usage access does not affect it.
 */
package com.lanletro.notouch.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Helpers for checking and requesting special permissions:
 *  - SYSTEM_ALERT_WINDOW (overlay) — special Settings screen
 *  - Usage access — special Settings screen
 */
public class PermissionUtils {

    // ─── Overlay permission ──────────────────────────────────────────────────

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns as soon as the settings activity is started; the caller has to check
     * hasOverlayPermission again later to learn the result.
     */
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())
        );
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // Fallback: open app info settings
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // If the overlay screen cannot be opened, the app's details page is opened instead.
            fallback.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(fallback);
        }
    }

    // ─── Usage Stats permission ──────────────────────────────────────────────

    public static boolean hasUsageStatsPermission(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager)
                    context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) return false;
            // checkOpNoThrow returns a mode rather than throwing when access is denied.
            int mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(),
                    context.getPackageName()
            );
            // Only MODE_ALLOWED counts as granted; MODE_IGNORED, MODE_ERRORED or MODE_DEFAULT all
            // give false, as do a missing AppOpsManager and any exception.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    public static void requestUsageStatsPermission(Activity activity) {
        try {
            // Try opening usage access settings for this package
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Retries the same screen without the package data; if that also fails, the request
            // silently does nothing.
            Intent fallback = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            try { activity.startActivity(fallback); } catch (Exception ignored) {}
        }
    }

    // ─── Combined check: are all required permissions granted? ───────────────

    public static boolean hasAllRequiredPermissions(Context context) {
        // Usage access is not part of this check.
        return hasOverlayPermission(context);
    }
}
