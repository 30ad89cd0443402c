/*
 * Shows the track info dialog using only the item's own title and description, after closing the
 * loading dialog, clearing the metadata request and removing any earlier track info dialog.
 */
package com.ixlerel.dev14189.app877130;

final class TrackInfoFallbackRunnable implements Runnable {

   final Audioplayer_1597659087_be39c46b3c outer;
   final AudioItem item;

   TrackInfoFallbackRunnable(Audioplayer_1597659087_be39c46b3c activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
     outer.removeDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_LOADING_METADATA);
     outer.clearMetadataRequest();
     outer.removeTrackInfoDialog();
     // Prepare track info for the dialog
     outer.trackInfoTitle = item.title;
     // The other fields are blanked so values from an earlier track do not show.
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = item.description;
     outer.resetTrackInfoScroll();
     // Show the main track information screen
     outer.showingTrackInfo = true;
     outer.showDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_TRACK_INFO);
   }
}
