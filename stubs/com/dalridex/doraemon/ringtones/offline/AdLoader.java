/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the screens'
 * ad layout empty.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
