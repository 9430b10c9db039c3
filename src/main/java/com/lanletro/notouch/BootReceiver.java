package com.lanletro.notouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lanletro.notouch.services.TouchBlockService;
import com.lanletro.notouch.utils.PermissionUtils;
import com.lanletro.notouch.utils.PrefsUtils;

/**
 * BootReceiver — starts NoTouch after the device boots when auto-start is on. The service is
 * started without an action, so it takes its settings from the saved preferences.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!PrefsUtils.isAutoStartEnabled(context)
                || !PermissionUtils.hasOverlayPermission(context)) return;
        ContextCompat.startForegroundService(context, new Intent(context, TouchBlockService.class));
    }
}
