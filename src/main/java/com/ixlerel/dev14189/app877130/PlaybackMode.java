package com.ixlerel.dev14189.app877130;

/**
 * How the player screens play remote tracks.
 */
public enum PlaybackMode {
    /** Remote tracks play while they download. */
    STREAM
}
