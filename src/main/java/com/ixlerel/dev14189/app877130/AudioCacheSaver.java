package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the map registered under the FILENAME extra (AudioCacheService.putCache) to that file in
 * the app's files, on the worker thread. AudioCacheService starts it as a foreground service. Each
 * request ends with one local broadcast, SAVED, CANCELLED or ERROR, carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile CancelSignal activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        final CancelSignal task = activeTask;
        if (task != null) {
            task.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so the notification must be posted at once. The
        // "audio_cache" channel is made by AudioCacheService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            answer("ERROR", intent);
            return;
        }
        final CancelSignal task = new CancelSignal();
        activeTask = task;
        try {
            map.saveFile(this, fileName, task);
            answer(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        } finally {
            activeTask = null;
        }
    }

    private void answer(String result, Intent request) {
        final Intent intent = new Intent("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
