/*
 * Stores each feature switch as a boolean in one private SharedPreferences file, with a pair of
 * static getter and setter methods per key. Each getter supplies its own default when the key was
 * never written: most are false, while volume unlock and first launch are true. Setters use apply,
 * so a later read in the same process sees the new value at once while the disk write happens in
 * the background.
 */
package com.lanletro.notouch.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Centralized SharedPreferences keys and helpers.
 * All feature settings are persisted here.
 */
public class PrefsUtils {

    private static final String PREF_FILE = "notouch_prefs";

    // Keys
    private static final String KEY_POCKET_MODE     = "pocket_mode";
    private static final String KEY_DIM_SCREEN      = "dim_screen";
    private static final String KEY_AUTO_START      = "auto_start";
    private static final String KEY_VOL_UNLOCK      = "volume_unlock";
    private static final String KEY_FIRST_LAUNCH    = "first_launch";
    private static final String KEY_PREMIUM         = "is_premium";

    /**
     * Opens the preferences file by name on every call; MODE_PRIVATE keeps it readable only by
     * this app.
     */
    private static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    // Pocket Mode
    public static boolean isPocketModeEnabled(Context ctx) {
        return get(ctx).getBoolean(KEY_POCKET_MODE, false);
    }
    /**
     * apply returns before the write reaches disk and reports no error.
     */
    public static void setPocketModeEnabled(Context ctx, boolean v) {
        get(ctx).edit().putBoolean(KEY_POCKET_MODE, v).apply();
    }

    // Dim Screen
    public static boolean isDimScreenEnabled(Context ctx) {
        return get(ctx).getBoolean(KEY_DIM_SCREEN, false);
    }
    public static void setDimScreenEnabled(Context ctx, boolean v) {
        get(ctx).edit().putBoolean(KEY_DIM_SCREEN, v).apply();
    }

    // Auto-Start
    public static boolean isAutoStartEnabled(Context ctx) {
        return get(ctx).getBoolean(KEY_AUTO_START, false);
    }
    public static void setAutoStartEnabled(Context ctx, boolean v) {
        get(ctx).edit().putBoolean(KEY_AUTO_START, v).apply();
    }

    // Volume key unlock
    public static boolean isVolumeUnlockEnabled(Context ctx) {
        // Matches the true default that ACTION_START uses for the volume unlock extra.
        return get(ctx).getBoolean(KEY_VOL_UNLOCK, true); // ON by default
    }
    public static void setVolumeUnlockEnabled(Context ctx, boolean v) {
        get(ctx).edit().putBoolean(KEY_VOL_UNLOCK, v).apply();
    }

    // First launch
    public static boolean isFirstLaunch(Context ctx) {
        // Returns true until setFirstLaunchDone writes false.
        return get(ctx).getBoolean(KEY_FIRST_LAUNCH, true);
    }
    /**
     * Writes false only, and no method here sets the flag back to true.
     */
    public static void setFirstLaunchDone(Context ctx) {
        get(ctx).edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    // Premium flag
    public static boolean isPremium(Context ctx) {
        // A plain boolean that setPremium can overwrite; false until it is written.
        return get(ctx).getBoolean(KEY_PREMIUM, false);
    }
    public static void setPremium(Context ctx, boolean v) {
        get(ctx).edit().putBoolean(KEY_PREMIUM, v).apply();
    }
}
