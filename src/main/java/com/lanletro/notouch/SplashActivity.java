package com.lanletro.notouch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.lanletro.notouch.utils.PermissionUtils;
import com.lanletro.notouch.utils.PrefsUtils;

/**
 * SplashActivity — entry point for NoTouch.
 *
 * • Shows the splash screen for 1.8 seconds
 * • Checks overlay permission
 * • First launch or missing permission → PermissionActivity; otherwise → MainActivity
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds: 1800 ms is 1.8 seconds.
     */
    private static final long SPLASH_DELAY = 1800L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Skips navigation if the activity is already finishing when the delay ends.
            if (isFinishing()) return;
            boolean firstLaunch = PrefsUtils.isFirstLaunch(this);
            boolean hasPermission = PermissionUtils.hasOverlayPermission(this);
            // A missing overlay permission sends the user to onboarding even after the first
            // launch.
            Intent intent = (firstLaunch || !hasPermission)
                    ? new Intent(this, PermissionActivity.class)
                    : new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }, SPLASH_DELAY);
    }

    /**
     * Back is ignored during the delay so the splash cannot be dismissed early.
     */
    @Override
    public void onBackPressed() {
        // Disable back during splash
    }
}
