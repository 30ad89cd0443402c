package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597656990_edf82a0720$18
    implements Runnable
{

    final Audioplayer_1597656990_edf82a0720 audioPlayer;
    final AudioItem item;

    Audioplayer_1597656990_edf82a0720$18(Audioplayer_1597656990_edf82a0720 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    /**
     * Used when no metadata is available: every tag field is left empty, but the dialog still
     * shows the item's path and description.
     */
    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1597656990_edf82a0720.access$4500(audioPlayer);
        Audioplayer_1597656990_edf82a0720.access$4700(audioPlayer);
        audioPlayer.trackPath = item.path;
        audioPlayer.trackTitle = "";
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackGenre = "";
        audioPlayer.trackDescription = item.description;
        Audioplayer_1597656990_edf82a0720.access$4300(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
