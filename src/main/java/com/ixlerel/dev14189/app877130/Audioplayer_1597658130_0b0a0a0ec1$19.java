package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

final class Audioplayer_1597658130_0b0a0a0ec1$19 implements Runnable {

    private final Audioplayer_1597658130_0b0a0a0ec1 player;

    Audioplayer_1597658130_0b0a0a0ec1$19(Audioplayer_1597658130_0b0a0a0ec1 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The player's fields are left as they were.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
