package com.dalridex.doraemon.ringtones.offline;

import android.app.Application;

/**
 * The application object. Code without a context of its own, such as the asset provider's
 * messages, reaches the app's resources through getInstance().
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
