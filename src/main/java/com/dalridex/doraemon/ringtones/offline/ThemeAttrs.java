package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads attributes of the current theme, such as the toolbar's theme and its text colours.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id the attribute points at, or 0 when the theme doesn't set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour of the attribute, or -1 when the theme doesn't set it.
     */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the primary colour where the theme has none.
     */
    static int getSecondaryTextColor(Context context, int primaryColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
