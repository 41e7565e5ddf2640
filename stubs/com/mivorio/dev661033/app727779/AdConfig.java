// Stand-in for the ad network's settings (not rebuilt): the places an ad may go.
package com.mivorio.dev661033.app727779;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        DEFAULT, CONTENT, BANNER, position
    }
}
