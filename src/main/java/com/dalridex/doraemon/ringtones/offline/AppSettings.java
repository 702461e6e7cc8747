package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The app's settings, shipped as resources.
 */
final class AppSettings {

    private AppSettings() {
    }

    static int getThemeColor(Context context) {
        return ContextCompat.getColor(context, R.color.theme_color);
    }

    static int getContentId(Context context) {
        return context.getResources().getInteger(R.integer.content_id);
    }

    static int getAdTypeId(Context context) {
        return context.getResources().getInteger(R.integer.ad_type_id);
    }

    static int getAdPlacement(Context context) {
        return context.getResources().getInteger(R.integer.ad_placement);
    }

    static int getAdSpaceId(Context context) {
        return context.getResources().getInteger(R.integer.ad_space_id);
    }

    static int getAdSlotCount(Context context) {
        return context.getResources().getInteger(R.integer.ad_slot_count);
    }
}
