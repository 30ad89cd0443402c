package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b$17 implements TrackInfoCallback {
	final Audioplayer_1597657375_4abc47c56b this$0;
	final AudioItem val$item;

	Audioplayer_1597657375_4abc47c56b$17(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the details are filled in and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.clearPlaybackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo still opens the details dialog. Artist, album and year are then blank
		// strings, not null.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.applyTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareDialog();
		this.this$0.showDialog(2);
	}
}
