package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b$18 implements Runnable {
	final Audioplayer_1597657375_4abc47c56b this$0;
	final AudioItem val$item;

	Audioplayer_1597657375_4abc47c56b$18(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.this$0 = player;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Shows the same details dialog as the track-info callback, with only title and description
		// known. The other fields are blanked so values from an earlier track do not remain.
		this.this$0.removeDialog(3);
		this.this$0.clearPlaybackInfo();
		this.this$0.prepareDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.applyTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
