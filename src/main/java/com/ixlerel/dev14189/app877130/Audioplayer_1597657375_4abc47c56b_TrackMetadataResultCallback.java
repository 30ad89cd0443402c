/*
 * Receives the outcome of downloading one track's metadata. A result is handed with that track to
 * the player's onTrackInfoReady, while an error at most records the failed url on the player.
 */
package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b_TrackMetadataResultCallback implements FileDownloader.ResultCallback {
	final Audioplayer_1597657375_4abc47c56b outer;
	final AudioItem item;

	Audioplayer_1597657375_4abc47c56b_TrackMetadataResultCallback(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.outer = player;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 record url as lastBadHtml. Every other code is
		// ignored here.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(final FileResult fileResult) {
		// The item given at construction tells the player which track this result belongs to.
		this.outer.onTrackInfoReady(this.item, fileResult);
	}
}
