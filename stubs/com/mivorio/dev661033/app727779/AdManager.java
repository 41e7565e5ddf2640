// Stand-in for the ad network, which is not rebuilt: it loads and shows no ad, and leaves the ad layout empty.
package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Each method taking a layout passes it to the three-argument loadAd, whose body is empty, so the
 * layout stays untouched; the lifecycle methods are empty too.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Context context, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void loadAd(Context context, LinearLayout layout) {
        loadAd(context, layout, AdConfig.AdPlacement.DEFAULT);
    }

    public static void load(Context context, LinearLayout layout) {
        loadAd(context, layout, AdConfig.AdPlacement.DEFAULT);
    }

    public static void loadAds(Context context, LinearLayout layout, AdConfig.AdPlacement placement) {
        loadAd(context, layout, placement);
    }

    public static void showAd(Context context, LinearLayout layout, AdConfig.AdPlacement placement) {
        loadAd(context, layout, placement);
    }

    public static void loadBanner(Context context, LinearLayout layout) {
        loadAd(context, layout, AdConfig.AdPlacement.BANNER);
    }

    public static void showBanner(Context context, LinearLayout layout) {
        loadAd(context, layout, AdConfig.AdPlacement.BANNER);
    }

    public static void loadContentAd(Context context, LinearLayout layout) {
        loadAd(context, layout, AdConfig.AdPlacement.CONTENT);
    }

    public static void resume() {
    }

    public static void onRestart() {
    }

    public static void onActivityRestart() {
    }

    public static void refresh() {
    }

    public static void reset() {
    }

    public static void resetAds() {
    }
}
