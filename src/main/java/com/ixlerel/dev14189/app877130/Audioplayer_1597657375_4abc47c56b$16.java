package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b$16 implements FileDownloader.ResultCallback {
	final Audioplayer_1597657375_4abc47c56b this$0;
	final AudioItem val$item;

	Audioplayer_1597657375_4abc47c56b$16(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onError(final String localPath, final int errorCode) {
		// Only error codes -3 and -1 record localPath as lastBadHtml. Every other code is
		// ignored here.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = localPath;
		}
	}

	@Override
	public final void onResult(final FileResult fileResult) {
		this.this$0.onTrackInfoReady(this.val$item, fileResult);
	}
}
