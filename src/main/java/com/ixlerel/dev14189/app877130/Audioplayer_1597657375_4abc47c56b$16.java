package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b$16 implements FileFetcher.Listener {
	final Audioplayer_1597657375_4abc47c56b this$0;
	final AudioItem val$item;

	Audioplayer_1597657375_4abc47c56b$16(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onError(final String localPath, final int errorCode) {
		// Only error codes -3 and -1 record localPath as lastFailedPath. Every other code is
		// ignored here.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastFailedPath = localPath;
		}
	}

	@Override
	public final void onResult(final FileResult fileResult) {
		Audioplayer_1597657375_4abc47c56b.access$2900(this.this$0, this.val$item, fileResult);
	}
}
