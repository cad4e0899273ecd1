/*
 * Reads the player type setting, falling back to STREAM when none is stored.
 */
package com.valleno.ftr;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // The stored text must be a PlayerType name; valueOf throws IllegalArgumentException for
        // any other.
        return PlayerType.valueOf(name);
    }
}
