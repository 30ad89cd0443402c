/*
 * Closes the activity's metadata loading dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.ixlerel.dev14189.app877130;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

   final Audioplayer_1597659087_be39c46b3c outer;

   TrackInfoErrorRunnable(Audioplayer_1597659087_be39c46b3c activity) {
      outer = activity;
   }

   @Override
   public final void run() {
     outer.removeDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_LOADING_METADATA);
     Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
