package com.ixlerel.dev14189.app877130;

/**
 * Passes results on to the activity. On error it only keeps the url.
 */
final class TrackMetadataResultCallback implements FileDownloader.ResultCallback {

   final Audioplayer_1597659087_be39c46b3c outer;
   final AudioItem item;

   TrackMetadataResultCallback(Audioplayer_1597659087_be39c46b3c activity, AudioItem audioItem) {
      outer = activity;
      item = audioItem;
   }

  @Override
  public final void onResult(FileResult result) {
     outer.loadTrackMetadata(item, result);
  }

  @Override
  public final void onError(String url, int errCode) {
     // Only codes -3 and -1 record the url in lastMetadataHtml. Other codes are ignored.
     if (errCode == -3 || errCode == -1) {
        outer.lastMetadataHtml = url;
     }
  }

}
