package com.alrilio.newchristmassong2017;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences
{
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * The stored PlayerType name; STREAM when none, or an unknown one, is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try
        {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return PlayerType.STREAM;
        }
    }
}
