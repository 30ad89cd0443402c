package com.ixlerel.dev14189.app877130;

/**
 * Receives the stream metadata result for one item and passes it on to the player.
 */
final class Audioplayer_1597656990_edf82a0720$16
    implements StreamMetadataTask.ResultCallback
{

    final Audioplayer_1597656990_edf82a0720 audioPlayer;
    final AudioItem item;

    Audioplayer_1597656990_edf82a0720$16(Audioplayer_1597656990_edf82a0720 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(FileResult fileresult)
    {
        Audioplayer_1597656990_edf82a0720.access$2900(audioPlayer, item, fileresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the message in lastErrorMessage. -2 and any other code are dropped
        // without trace.
        switch(i)
        {
            case -2: 
            default:
                return;

            case -1: 
            case -3: 
                audioPlayer.lastErrorMessage = s;
                return;
        }
    }
}
