package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597658130_0b0a0a0ec1$18 implements Runnable {

    private final Audioplayer_1597658130_0b0a0a0ec1 player;
    private final AudioItem item;

    Audioplayer_1597658130_0b0a0a0ec1$18(Audioplayer_1597658130_0b0a0a0ec1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearPlaybackInfo();
        // Here prepareDialog runs before the fields are filled, whereas in $17 it runs after
        // applyTrackInfo.
        this.player.prepareDialog();
        this.player.path = this.item.path;
        // Without track info, artist, album, genre and year are all blanked, while path and
        // fileName still come from the item.
        this.player.artist = "";
        this.player.album = "";
        this.player.genre = "";
        this.player.year = "";
        this.player.fileName = this.item.fileName;
        this.player.applyTrackInfo();
        this.player.infoLoaded = true;
        this.player.showDialog(2);
    }
}
