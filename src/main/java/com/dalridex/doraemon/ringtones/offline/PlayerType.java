package com.dalridex.doraemon.ringtones.offline;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    STREAM
}
