package com.lanletro.notouch.managers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * OverlayManager — the windows NoTouch lays over other apps: the floating bubble that locks, and
 * the full-screen overlay that eats every touch until its UNLOCK button is pressed.
 */
public class OverlayManager {

    /** How dark the lock overlay makes the screen when dim screen is on. */
    private static final int DIM_COLOR = Color.argb(0xCC, 0, 0, 0);

    private final Context       context;
    private final WindowManager windowManager;
    private final Runnable      onLock;
    private final Runnable      onUnlock;

    private View bubbleView;
    private View blockView;

    public OverlayManager(Context context, Runnable onLock, Runnable onUnlock) {
        this.context  = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.onLock   = onLock;
        this.onUnlock = onUnlock;
    }

    public void showFloatingBubble() {
        if (bubbleView != null) return;
        Button bubble = new Button(context);
        bubble.setText("LOCK");
        bubble.setOnClickListener(v -> onLock.run());
        WindowManager.LayoutParams params = overlayParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(bubble, params);
        bubbleView = bubble;
    }

    public void showTouchBlockOverlay() {
        if (blockView != null) return;
        FrameLayout overlay = new FrameLayout(context);
        // Every touch that misses the UNLOCK button ends here.
        overlay.setOnTouchListener((v, event) -> true);
        Button unlock = new Button(context);
        unlock.setText("UNLOCK");
        unlock.setOnClickListener(v -> onUnlock.run());
        overlay.addView(unlock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        windowManager.addView(overlay, overlayParams(ViewGroup.LayoutParams.MATCH_PARENT));
        blockView = overlay;
    }

    public void hideTouchBlockOverlay() {
        if (blockView == null) return;
        windowManager.removeView(blockView);
        blockView = null;
    }

    public void setDimEnabled(boolean enabled) {
        if (blockView != null) blockView.setBackgroundColor(enabled ? DIM_COLOR : Color.TRANSPARENT);
    }

    public void destroyAll() {
        hideTouchBlockOverlay();
        if (bubbleView == null) return;
        windowManager.removeView(bubbleView);
        bubbleView = null;
    }

    /**
     * Not focusable, so key events, the volume keys among them, still reach the system while a
     * window is shown.
     */
    private static WindowManager.LayoutParams overlayParams(int size) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }
}
