package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class of Android 16 in its methods, and
 * SDK 35 lacks it: this empty one lets the shadow load.
 */
public final class WallpaperDescription {
}
