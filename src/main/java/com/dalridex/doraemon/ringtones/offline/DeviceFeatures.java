package com.dalridex.doraemon.ringtones.offline;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What the device lets the app do.
 */
final class DeviceFeatures {

    private DeviceFeatures() {
    }

    /**
     * True where the device has no wallpaper, or its user may not change it.
     */
    static boolean isWallpaperDisabled() {
        WallpaperManager wallpapers = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (!wallpapers.isWallpaperSupported() || !wallpapers.isSetWallpaperAllowed());
    }
}
