package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597658130_0b0a0a0ec1$17 implements TrackInfoCallback {

    private final Audioplayer_1597658130_0b0a0a0ec1 player;
    private final AudioItem item;

    Audioplayer_1597658130_0b0a0a0ec1$17(Audioplayer_1597658130_0b0a0a0ec1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.clearPlaybackInfo();
        this.player.path = this.item.path;
        // A null trackInfo leaves artist, album and genre as empty strings rather than the values
        // clearPlaybackInfo left behind.
        if (trackInfo != null) {
            this.player.artist = trackInfo.artist;
            this.player.album = trackInfo.album;
            this.player.genre = trackInfo.genre;
        } else {
            this.player.artist = "";
            this.player.album = "";
            this.player.genre = "";
        }
        // year is always cleared, even when trackInfo is present.
        this.player.year = "";
        this.player.fileName = this.item.fileName;
        // applyTrackInfo runs only after every field above is assigned. infoLoaded is set before
        // prepareDialog and showDialog(2).
        this.player.applyTrackInfo();
        this.player.infoLoaded = true;
        this.player.prepareDialog();
        this.player.showDialog(2);
    }
}
