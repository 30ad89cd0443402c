package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

final class Audioplayer_1597656990_edf82a0720$19
    implements Runnable
{

    final Audioplayer_1597656990_edf82a0720 audioPlayer;

    Audioplayer_1597656990_edf82a0720$19(Audioplayer_1597656990_edf82a0720 audioplayer)
    {
        audioPlayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay open
        // behind the message.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
