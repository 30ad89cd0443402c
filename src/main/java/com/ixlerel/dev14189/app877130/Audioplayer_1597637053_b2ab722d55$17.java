package com.ixlerel.dev14189.app877130;

/**
 * Fills the player's info fields for one track, then removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1597637053_b2ab722d55$17 implements TrackInfoCallback {
    final Audioplayer_1597637053_b2ab722d55 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1597637053_b2ab722d55$17(Audioplayer_1597637053_b2ab722d55 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1597637053_b2ab722d55.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        // A null trackInfo clears artist, album and year so no values from an earlier track
        // remain. Title and url always come from the audio item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$audioItem.url;
        Audioplayer_1597637053_b2ab722d55.access$4300(this.this$0);
        this.this$0.showingInfo = true;
        Audioplayer_1597637053_b2ab722d55.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
