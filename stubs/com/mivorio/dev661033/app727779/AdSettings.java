// Stand-in for the ad network's settings under another name (not rebuilt): its placements are AdConfig's.
package com.mivorio.dev661033.app727779;

public final class AdSettings {

    private AdSettings() {
    }

    public static final class AdPlacement {
        public static final AdConfig.AdPlacement DEFAULT = AdConfig.AdPlacement.DEFAULT;

        private AdPlacement() {
        }
    }
}
