/*
 * Lists the player's audio sources; STREAM is the only one.
 */
package com.dj.hotdisco;

/**
 * How the player gets its audio. The PLAYER_TYPE extra of the player intents carries the
 * ordinal (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
