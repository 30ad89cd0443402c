package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b_TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1597657375_4abc47c56b outer;
	final AudioItem item;

	Audioplayer_1597657375_4abc47c56b_TrackInfoFallbackRunnable(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.outer = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same details dialog as the track-info callback, with only title and description
		// known. The other fields are blanked so values from an earlier track do not remain.
		this.outer.removeDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_PROGRESS_ID);
		this.outer.clearMetadataRequest();
		this.outer.removeTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_TRACK_INFO_ID);
	}
}
