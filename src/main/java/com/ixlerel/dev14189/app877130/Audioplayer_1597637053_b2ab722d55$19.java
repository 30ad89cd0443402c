package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

/**
 * Must run on the main thread, since it removes dialog 3 and shows a Toast.
 */
final class Audioplayer_1597637053_b2ab722d55$19 implements Runnable {
    final Audioplayer_1597637053_b2ab722d55 this$0;

    Audioplayer_1597637053_b2ab722d55$19(Audioplayer_1597637053_b2ab722d55 player) {
        this.this$0 = player;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
