package com.ixlerel.dev14189.app877130;

/**
 * A track's tags, as handed to a TrackInfoCallback.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
