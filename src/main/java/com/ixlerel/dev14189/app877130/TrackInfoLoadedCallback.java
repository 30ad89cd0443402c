package com.ixlerel.dev14189.app877130;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

   final Audioplayer_1597659087_be39c46b3c outer;
   final AudioItem item;

   TrackInfoLoadedCallback(Audioplayer_1597659087_be39c46b3c activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

  /**
   * Fills the activity's track-info fields and then shows dialog 2. A null trackInfo leaves
   * artist, album and year empty rather than null.
   */
  @Override public final void onTrackInfoLoaded(TrackInfo trackInfo) {
     outer.removeDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_LOADING_METADATA);
     outer.clearMetadataRequest();
     // Prepare track info for the dialog
     outer.trackInfoTitle = item.title;
     if (trackInfo != null) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
     }
     else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
     }
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.resetTrackInfoScroll();
     // Show the main track information screen
     outer.showingTrackInfo = true;
     // Here removeTrackInfoDialog runs after the fields are filled. TrackInfoFallbackRunnable
     // calls it before filling them.
     outer.removeTrackInfoDialog();
     outer.showDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_TRACK_INFO);
  }
}
