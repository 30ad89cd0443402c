/*
 * Runs one load request at a time on the IntentService worker. Each request reads the saved cache
 * map from the named file, registers it unless cancelled, and answers with a local broadcast.
 * activeTask lets onDestroy cancel the read in progress.
 */
package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the map saved under the FILENAME extra in the app's files and registers it under that
 * name (AudioCacheService.putCache), on the worker thread. Each request ends with one local
 * broadcast, LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * It is volatile because onDestroy reads it on the main thread while onHandleIntent sets it on
     * the worker; it is null between requests.
     */
    private volatile CancelSignal activeTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
        // A missing or empty name answers ERROR at once, before any map or signal is made.
        if (fileName == null || fileName.length() == 0) {
            answer("ERROR", intent);
            return;
        }
        final AudioCacheMap map = new AudioCacheMap();
        final CancelSignal task = new CancelSignal();
        activeTask = task;
        try {
            map.checkFile(this, fileName, task);
            // checkFile returns normally when cancelled and leaves the map empty, so this check
            // keeps that empty map from being registered.
            if (task.isCancelled()) {
                answer("CANCELLED", intent);
            } else {
                AudioCacheService.putCache(fileName, map);
                answer("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            answer("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        } finally {
            // It is cleared on every path so that a later onDestroy does not cancel a finished
            // signal.
            activeTask = null;
        }
    }

    private void answer(String result, Intent request) {
        final Intent intent = new Intent("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match FILENAME and
        // MERGE_AND_DELETE to their request; the action is the fixed prefix plus the result, as in
        // "...broadcast.LOADED".
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
