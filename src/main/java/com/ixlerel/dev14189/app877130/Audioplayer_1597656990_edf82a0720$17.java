package com.ixlerel.dev14189.app877130;

final class Audioplayer_1597656990_edf82a0720$17
    implements TrackMetadataListener
{

    final Audioplayer_1597656990_edf82a0720 audioPlayer;
    final AudioItem item;

    Audioplayer_1597656990_edf82a0720$17(Audioplayer_1597656990_edf82a0720 audioplayer, AudioItem audioitem)
    {
        audioPlayer = audioplayer;
        item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 for this item. Null metadata leaves title, artist and album
     * empty. Genre is always cleared, and the description comes from the item, not the metadata.
     */
    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1597656990_edf82a0720.access$4500(audioPlayer);
        audioPlayer.trackPath = item.path;
        if (metadata != null)
        {
            audioPlayer.trackTitle = metadata.title;
            audioPlayer.trackArtist = metadata.artist;
            audioPlayer.trackAlbum = metadata.album;
        } else
        {
            audioPlayer.trackTitle = "";
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
        }
        audioPlayer.trackGenre = "";
        audioPlayer.trackDescription = item.description;
        // All track fields are set before showDialog(2), so the dialog shows this item's values.
        Audioplayer_1597656990_edf82a0720.access$4300(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1597656990_edf82a0720.access$4700(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
