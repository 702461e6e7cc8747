package com.dalridex.doraemon.ringtones.offline;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The screen posts task once; it posts itself
 * again until the screen removes it and clears running.
 */
final class BlinkHandler {

    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkHandler(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
