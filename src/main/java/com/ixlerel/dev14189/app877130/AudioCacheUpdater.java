/*
 * Records a downloaded audio item in a cache map kept in a file, working on the IntentService
 * worker thread: a SET_DOWNLOADED intent supplies a file name, key and path. The map is loaded
 * from that file, the key's entry is marked downloaded, and the map is saved back. Results go out
 * as local broadcasts (SAVED, CANCELLED or ERROR), and each one carries the request's extras. A
 * CANCEL intent arrives in onStartCommand on the main thread and cancels the CancelSignal stored
 * in activeTask, which was passed to the running load or save.
 */
package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Channel created in onCreate and named by the foreground notification built in
     * onStartCommand.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it while onStartCommand and onDestroy read and
     * cancel it from the main thread.
     */
    private volatile CancelSignal activeTask;
    /**
     * Lets stopForeground run only after startForeground was actually called.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions create none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            nm.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running when the service is torn down.
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every non-null intent, CANCEL included, promotes the service to the foreground
            // before the action is checked. CANCEL then removes it straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // Cancellation must happen here: onHandleIntent handles intents one at a time, so a
            // CANCEL queued there would only run after the current load or save had finished.
            if (action != null && action.equals("com.ixlerel.dev14189.app877130.AudioCacheUpdater.action.CANCEL")) {
                if (activeTask != null) {
                    activeTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass still queues the intent for onHandleIntent, including CANCEL, which is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14189.app877130.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                handleActionSetDownloaded(intent);
            } else if ("com.ixlerel.dev14189.app877130.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // The foreground state is cleared after each handled intent, and the next start intent
        // sets it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Copying the request's extras lets receivers tell which request was cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Also called for requests that lack extras, hence the null check.
        if (intent != null && intent.getExtras() != null) {
            bcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Requires non-empty filename, key and path extras. If any is missing, it sends ERROR and
     * touches no file. Otherwise it loads, updates and saves, in that order.
     */
    private void handleActionSetDownloaded(Intent i) {
        final String filename = i.getStringExtra("com.ixlerel.dev14189.app877130.extra.AUDIO_CACHE_FILENAME");
        if (filename == null || filename.length() <= 0) {
            sendErrorBroadcast(i);
            return;
        }
        final String key = i.getStringExtra("com.ixlerel.dev14189.app877130.extra.KEY");
        if (key == null || key.length() <= 0) {
            sendErrorBroadcast(i);
            return;
        }
        final String path = i.getStringExtra("com.ixlerel.dev14189.app877130.extra.PATH");
        if (path == null || path.length() <= 0) {
            sendErrorBroadcast(i);
            return;
        }
        AudioCacheMap map = new AudioCacheMap();
        // Kept in a field so onStartCommand or onDestroy can cancel the load from another thread;
        // this thread reads the local, which onDestroy cannot set to null.
        final CancelSignal loadTask = new CancelSignal();
        activeTask = loadTask;
        try {
            // A FileNotFoundException means no cache file exists yet, so the freshly built map is
            // updated and saved as the first entry.
            map.checkFile(this, filename, loadTask);
            // A cancel during the load stops before the map is changed or saved.
            if (loadTask.isCancelled()) {
                sendCancelledBroadcast(i);
                activeTask = null;
                return;
            } else {
                activeTask = null;
            }
        } catch (FileNotFoundException e) {
            // no existing cache file; continue
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(i);
            activeTask = null;
            return;
        }
        // The key's entry gets the path, the cached flag and the DOWNLOADED state.
        map.setPath(key, path);
        map.setCached(key, true);
        map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
        if (filename == null || filename.length() <= 0) {
            sendErrorBroadcast(i);
            return;
        }
        // A fresh signal for the save, so only a cancel during the save affects it.
        final CancelSignal saveTask = new CancelSignal();
        activeTask = saveTask;
        try {
            map.saveFile(this, filename, saveTask);
            // SAVED is sent only when the save finishes without being cancelled.
            if (saveTask.isCancelled()) {
                sendCancelledBroadcast(i);
            } else {
                activeTask = null;
                Intent bcast = new Intent();
                bcast.setAction("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (i != null) {
                    bcast.putExtras(i.getExtras());
                }
                broadcastManager.sendBroadcast(bcast);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(i);
        }
    }
}
