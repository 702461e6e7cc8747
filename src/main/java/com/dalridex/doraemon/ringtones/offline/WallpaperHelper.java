package com.dalridex.doraemon.ringtones.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * How the galleries set a wallpaper: through the "Set as" chooser, and where no app takes the
 * image, through the system's wallpaper picker.
 */
final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * The galleries use the "Set as" (ATTACH_DATA) chooser even below API 9.
     */
    static boolean usesChooser() {
        return true;
    }

    /**
     * Whether a wallpaper picker is there for when no app takes the image.
     */
    static boolean hasFallbackHandler() {
        return AndromoApplication.getInstance().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_SET_WALLPAPER), 0) != null;
    }

    static void openFallbackHandler(Activity activity) {
        ActivityLauncher.launch(activity, new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
