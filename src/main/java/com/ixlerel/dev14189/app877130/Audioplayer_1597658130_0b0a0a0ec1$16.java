package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597658130_0b0a0a0ec1$16 implements FileDownloader.ResultCallback {

    private final Audioplayer_1597658130_0b0a0a0ec1 player;
    private final AudioItem item;

    Audioplayer_1597658130_0b0a0a0ec1$16(Audioplayer_1597658130_0b0a0a0ec1 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(FileResult fileResult) {
        // The result is forwarded together with the item this callback was created for.
        this.player.handleDownloadResult(this.item, fileResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their message, and each one overwrites the last; other codes
        // are dropped.
        if (code == -3 || code == -1) {
            this.player.lastDownloadError = message;
        }
    }
}
