package com.ixlerel.dev14189.app877130;

/**
 * Receives a track's tags, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
