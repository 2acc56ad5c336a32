package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type saved under "player_type", STREAM when none is. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
