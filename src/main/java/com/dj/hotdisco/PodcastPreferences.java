/*
 * Static helper that reads the player type from the default shared preferences; the class cannot
 * be instantiated.
 */
package com.dj.hotdisco;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * The string stored under this key must be a PlayerType constant's exact name. Any other
     * string makes valueOf throw IllegalArgumentException.
     */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The saved player type by name; STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
