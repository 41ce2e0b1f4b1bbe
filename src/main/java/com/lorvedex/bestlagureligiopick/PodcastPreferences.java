package com.lorvedex.bestlagureligiopick;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The preferred player type; {@link PlayerType#STREAM} unless another is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
