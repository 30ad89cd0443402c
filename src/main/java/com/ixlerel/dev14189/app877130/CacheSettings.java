package com.ixlerel.dev14189.app877130;

import android.content.Context;

import java.io.File;

/**
 * The cache settings: keep-cached and auto-download are read from the "CacheSettings" preferences
 * (both on by default), and the storage is the audio_cache directory in the app's files.
 * AudioCacheService hands in the application context when it is created.
 */
public final class CacheSettings {
    static volatile Context context;

    private CacheSettings() {
    }

    public static boolean isKeepCached() {
        return getSetting("keep_cached");
    }

    public static boolean isAutoDownload() {
        return getSetting("auto_download");
    }

    /**
     * True when the cache directory exists or can be made.
     */
    public static boolean isStorageAvailable() {
        final File directory = getDirectory();
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    static File getDirectory() {
        final Context appContext = context;
        return appContext != null ? new File(appContext.getFilesDir(), "audio_cache") : null;
    }

    private static boolean getSetting(String key) {
        final Context appContext = context;
        return appContext == null || appContext.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE).getBoolean(key, true);
    }
}
