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
		// Shows the same details dialog as the track-info callback, with only title and location
		// known. The other fields are blanked so values from an earlier track do not remain.
		this.this$0.removeDialog(3);
		Audioplayer_1597657375_4abc47c56b.access$4500(this.this$0);
		Audioplayer_1597657375_4abc47c56b.access$4700(this.this$0);
		this.this$0.detailTitle = this.val$item.title;
		this.this$0.detailArtist = "";
		this.this$0.detailAlbum = "";
		this.this$0.detailGenre = "";
		this.this$0.detailComment = "";
		this.this$0.detailLocation = this.val$item.location;
		Audioplayer_1597657375_4abc47c56b.access$4300(this.this$0);
		this.this$0.showingTrackDetails = true;
		this.this$0.showDialog(2);
	}
}
