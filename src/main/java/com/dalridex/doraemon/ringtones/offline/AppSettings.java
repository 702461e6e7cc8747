/*
 * Reads fixed app settings from resources: the theme colour, the app name and integer ids for
 * content and ads, each looked up through the context passed in.
 */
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
        // ContextCompat resolves the colour on every API level, using the context's theme where
        // the platform supports it.
        return ContextCompat.getColor(context, R.color.theme_color);
    }

    /** The app's name; the colour it is given is not used. */
    static String getAppTitle(Context context, int color) {
        return context.getString(R.string.app_name);
    }

    static int getContentId(Context context) {
        // Each of these integer getters reads one integer resource and throws if that resource is
        // missing, as Resources.getInteger does.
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
