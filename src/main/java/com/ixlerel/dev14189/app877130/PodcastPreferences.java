package com.ixlerel.dev14189.app877130;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, stored in the default shared preferences.
 */
public final class PodcastPreferences {

    /** Holds the name of a PlaybackMode. */
    public static final String PLAYBACK_MODE_KEY = "playback_mode";

    private PodcastPreferences() {
    }

    /** The playback mode setting, STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE_KEY, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(name);
    }
}
