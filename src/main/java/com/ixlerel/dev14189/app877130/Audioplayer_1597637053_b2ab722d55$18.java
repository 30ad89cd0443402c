package com.ixlerel.dev14189.app877130;

/**
 * Fallback that shows dialog 2 with only the item's title and url, with every other info field
 * cleared.
 */
final class Audioplayer_1597637053_b2ab722d55$18 implements Runnable {
    final Audioplayer_1597637053_b2ab722d55 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1597637053_b2ab722d55$18(Audioplayer_1597637053_b2ab722d55 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Unlike the trackInfo callback, access$4700 runs here before the info fields are
        // assigned.
        Audioplayer_1597637053_b2ab722d55.access$4500(this.this$0);
        Audioplayer_1597637053_b2ab722d55.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$audioItem.url;
        Audioplayer_1597637053_b2ab722d55.access$4300(this.this$0);
        this.this$0.showingInfo = true;
        this.this$0.showDialog(2);
    }
}
