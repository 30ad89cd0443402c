package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b$17 implements TrackInfoCallback {
	final Audioplayer_1597657375_4abc47c56b this$0;
	final AudioItem val$item;

	Audioplayer_1597657375_4abc47c56b$17(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the details are filled in and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1597657375_4abc47c56b.access$4500(this.this$0);
		this.this$0.detailTitle = this.val$item.title;
		// A null trackInfo still opens the details dialog. Artist, album and genre are then blank
		// strings, not null.
		if (trackInfo != null) {
			this.this$0.detailArtist = trackInfo.artist;
			this.this$0.detailAlbum = trackInfo.album;
			this.this$0.detailGenre = trackInfo.genre;
		}
		else {
			this.this$0.detailArtist = "";
			this.this$0.detailAlbum = "";
			this.this$0.detailGenre = "";
		}
		this.this$0.detailComment = "";
		this.this$0.detailLocation = this.val$item.location;
		Audioplayer_1597657375_4abc47c56b.access$4300(this.this$0);
		this.this$0.showingTrackDetails = true;
		Audioplayer_1597657375_4abc47c56b.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
