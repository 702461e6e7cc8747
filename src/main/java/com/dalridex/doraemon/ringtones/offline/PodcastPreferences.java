/*
 * Reads the player type from a string resource; PlayerType.valueOf throws IllegalArgumentException
 * when the text names no constant.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.Context;

/**
 * The player's settings, shipped as resources.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getString(R.string.player_type));
    }
}
