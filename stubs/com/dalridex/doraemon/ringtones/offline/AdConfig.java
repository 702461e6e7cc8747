/*
 * Stand-in for the ad service's settings, which is not rebuilt here: only the placement that the
 * screens name.
 */
package com.dalridex.doraemon.ringtones.offline;

public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
