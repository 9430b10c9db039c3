/*
 * Resolves the launcher activity from the manifest and builds it with the launch intent. It then
 * lets 1800 ms of main looper time pass so the splash hands over, and builds the screen the splash
 * started. Finally it prints that screen's class name and every visible text that is not empty.
 */
package com.lanletro.notouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start (README): launches the manifest's MAIN/LAUNCHER activity under Robolectric as
 * Android does, lets the splash delay pass and prints the screen that opens and its texts. Not a
 * test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Setting the package makes only this app's launcher entry resolve.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        // The class is looked up by name at runtime, hence the unchecked cast, so whichever
        // activity the manifest marks as launcher is the one started.
        Activity splash = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // The next screen is built from the splash's own intent, so it gets the extras and flags
        // the splash set.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first; a hidden view skips its whole subtree. Each TextView with
     * text, buttons included, prints on its own indented line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
