// Stand-in for the ad network's loader (not rebuilt): hands on to AdManager, which shows no ad.
package com.mivorio.dev661033.app727779;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Context context, LinearLayout layout, AdConfig.AdPlacement placement) {
        AdManager.loadAd(context, layout, placement);
    }
}
