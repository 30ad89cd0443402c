package com.ixlerel.dev14189.app877130;

/**
 * Forwards a download result for the captured audio item to the player.
 */
final class Audioplayer_1597637053_b2ab722d55$16 implements FileDownloader.ResultCallback {
    final Audioplayer_1597637053_b2ab722d55 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1597637053_b2ab722d55$16(Audioplayer_1597637053_b2ab722d55 player, AudioItem audioItem) {
        this.this$0 = player;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onDownloadResult(FileResult fileResult) {
        Audioplayer_1597637053_b2ab722d55.access$2900(this.this$0, this.val$audioItem, fileResult);
    }

    @Override
    public final void onDownloadStatus(String url, int state) {
        // Only states -3 and -1 overwrite failedDownloadUrl. All other states leave it unchanged.
        if (state == -3 || state == -1) {
            this.this$0.failedDownloadUrl = url;
        }
    }
}
