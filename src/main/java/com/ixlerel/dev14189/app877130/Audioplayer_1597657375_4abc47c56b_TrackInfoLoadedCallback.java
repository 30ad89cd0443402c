/*
 * Fills the player's track-info fields for one item from loaded metadata and opens the details
 * dialog, after closing the progress dialog and clearing the pending metadata request. Title and
 * description always come from the item, not from the loaded metadata.
 */
package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597657375_4abc47c56b_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1597657375_4abc47c56b outer;
	final AudioItem item;

	Audioplayer_1597657375_4abc47c56b_TrackInfoLoadedCallback(final Audioplayer_1597657375_4abc47c56b player, final AudioItem item) {
		this.outer = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.outer.removeDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_PROGRESS_ID);
		this.outer.clearMetadataRequest();
		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the details dialog. Artist, album and year are then blank
		// strings, not null.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Only artist, album and year come from trackInfo, so the shoutcast field is blanked in
		// both cases.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		// Runs only after every field holds this item's values, just before the dialog is shown
		// again.
		this.outer.removeTrackInfoDialog();
		this.outer.showDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_TRACK_INFO_ID);
	}
}
