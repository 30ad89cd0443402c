/*
 * Runs on the player when a track's details cannot be loaded. It closes the progress dialog and
 * then shows a long toast saying the track info is unavailable.
 */
package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

final class Audioplayer_1597657375_4abc47c56b_TrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity that owns the dialog and is the toast's context.
	 */
	final Audioplayer_1597657375_4abc47c56b outer;

	Audioplayer_1597657375_4abc47c56b_TrackInfoErrorRunnable(final Audioplayer_1597657375_4abc47c56b player) {
		this.outer = player;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_PROGRESS_ID);
		// Dialog 3 is closed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
