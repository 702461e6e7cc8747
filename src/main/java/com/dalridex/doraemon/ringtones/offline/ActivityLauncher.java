package com.dalridex.doraemon.ringtones.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens the app opens from another screen.
 */
final class ActivityLauncher {

    private ActivityLauncher() {
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
