package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

final class Audioplayer_1597657375_4abc47c56b$19 implements Runnable {
	final Audioplayer_1597657375_4abc47c56b this$0;

	Audioplayer_1597657375_4abc47c56b$19(final Audioplayer_1597657375_4abc47c56b player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is closed first. The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
