/*
 * Adds a banner ad to a given container for users whose saved premium flag is off, and passes the
 * host's lifecycle calls on to it. initialize starts the Mobile Ads SDK at most once per process,
 * guarded by a static flag. loadBannerInto creates the banner, and resumeBanner, pauseBanner and
 * destroyBanner do nothing until a banner exists.
 */
package com.lanletro.notouch.managers;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.lanletro.notouch.utils.PrefsUtils;

/**
 * AdManager — the dashboard's banner ad, which premium users do not get.
 */
public class AdManager {

    /** Google's published test banner unit. */
    private static final String BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    private static boolean initialized = false;

    private final Context context;
    private AdView banner;

    public static void initialize(Context context) {
        if (initialized) return;
        initialized = true;
        MobileAds.initialize(context);
    }

    public AdManager(Context context) {
        this.context = context;
    }

    public void loadBannerInto(ViewGroup container) {
        // Premium users get no AdView at all, so banner stays null and the three lifecycle methods
        // do nothing.
        if (PrefsUtils.isPremium(context)) return;
        banner = new AdView(context);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(BANNER_UNIT_ID);
        container.addView(banner);
        banner.loadAd(new AdRequest.Builder().build());
    }

    public void resumeBanner() {
        if (banner != null) banner.resume();
    }

    public void pauseBanner() {
        if (banner != null) banner.pause();
    }

    public void destroyBanner() {
        if (banner != null) banner.destroy();
    }
}
