package com.ixlerel.dev14189.app877130;

import android.content.Intent;
import android.os.IBinder;

/**
 * Minimal placeholder so that Playlist and the playlist managers compile; the audio developer
 * owns this file and replaces it with the playback service.
 */
public class AudioService extends android.app.Service {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
