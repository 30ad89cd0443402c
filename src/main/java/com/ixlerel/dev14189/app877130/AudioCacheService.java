/*
 * Keeps one in-memory AudioCacheMap of audio files, keyed by source URI and named by a cache file
 * name, and drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services by starting them with explicit intents. Their results come back as local broadcasts to
 * four inner receivers, which update the current map and send the service's own AudioCache
 * broadcasts. Status changes on the adopted map are stamped, rebroadcast and forwarded to an
 * optional listener. Downloads keep the service in the foreground while a count of queued
 * downloads is above zero; when it reaches zero the map is saved if it changed since the last
 * confirmed save. The savingFileName and loadingFileName guards stop the same save or load from
 * starting twice, and the static cachesByName table passes maps between operations by name.
 */
package com.ixlerel.dev14189.app877130;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide table from cache file name to map. It is static, so entries outlive a single
     * service instance. putCache creates it lazily. getCache treats a missing table like a missing
     * entry.
     */
    private static Map<String,AudioCacheMap> cachesByName;

    private NotificationManager notificationManager;
    /**
     * Number of downloads queued through enqueueDownload whose outcome has not yet been counted.
     * It is clamped at zero. Reaching zero triggers flushCurrentCache and stopForeground.
     */
    private int activeDownloads;
    /**
     * Source URIs with a download in flight. The set is dropped to null whenever its last element
     * is removed, so membership must be tested through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every broadcast helper below depends on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once and reused, so progress updates keep replacing the single download notification
     * instead of adding new ones.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Told about every status change after the STATUS_CHANGE broadcast has gone out. When it is
     * null, only the broadcast is sent.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;

    /**
     * Name of the file the current map belongs to. It stays empty until selectCache picks one.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and the downloader receiver compares download
     * tags against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, or empty. startSaver drops a second request for the same name
     * until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty. startLoader drops a repeat request for it, and
     * loader results for any other name do not clear it.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends. The saver receiver starts it and then clears it.
     * startLoader also clears it when it starts that name itself.
     */
    private String queuedFileName = "";

    /**
     * Both are wall-clock milliseconds. Example: a change at 5000 and a save at 4000 make
     * hasChangedSinceSave true; a save confirmed at 6000 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Size handed to every AudioCacheMap built here. It is static so the field initializer below
     * can call it before onCreate.
     */
    static int getDefaultCacheSize() {
            return 1024;
        }


    /**
     * Installed as the status listener of each map the service adopts. Every status change
     * therefore marks the map dirty, becomes a local STATUS_CHANGE broadcast and reaches
     * statusListener.
     */
    private AudioCacheApi.AudioCacheStatusListener cacheStatusForwarder = new AudioCacheApi.AudioCacheStatusListener() {
            @Override
            public final void onStatusChanged(final String key, final CacheItem.CacheItemState state) {
            // Recording the time first is what lets flushCurrentCache and ONLY_IF_CHANGED saves
            // see this change as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
                    intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The state travels as its enum name, so receivers have to map the
                            // string back with valueOf or a name comparison.
                            intent.putExtra("com.ixlerel.dev14189.app877130.extra.STATUS", state.name());
                            intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
        };

    /**
     * Callback from a map when it removes an entry's file. A success becomes a DELETED broadcast
     * of key and path; a failure becomes an ERROR broadcast carrying a formatted message that
     * names the path.
     */
    private AudioCacheMap.CacheEntryDeleteListener deleteListener = new AudioCacheMap.CacheEntryDeleteListener() {
            @Override
            public final void onEntryDeleted(final String key, final String path, final boolean success) {
                            if (success) {
                                broadcastDeleted(key, path);
                                } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                            }
                }
        };

    /**
     * Built when the instance is constructed, before onCreate, so calls never find it null on a
     * fresh service. Its status listener is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    @Override
    public void onCreate() {
            super.onCreate();
            // Stores the application context rather than the service, so the static reference does
            // not keep this service alive.
            CacheSettings.context = getApplicationContext();

            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26. On older versions the channel id given
            // to the builder is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id audio_cache must match the one in getDownloadNotification. Low importance, no
            // badge, lights or vibration, and a hidden lock-screen entry keep download progress
            // quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

        // The field is already set at construction. A new map is built here only when it was
        // cleared or holds the EMPTY sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
                    currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheStatusForwarder;

            // Each receiver is registered only while its field is null. onDestroy unregisters it
            // and nulls the field, so a recreated service registers it once again.
            if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADED");
                    intentFilter.addAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADING");
                    intentFilter.addAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.PROGRESS");
                    intentFilter.addAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.CANCELLED");
                    intentFilter.addAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.ERROR");
                        // LocalBroadcastManager matches an intent only if the filter contains
                        // every category the intent carries, so this lets DEFAULT-tagged intents
                        // through.
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
                    if (downloaderReceiver != null) {
                        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
                    }
            }

            if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.SAVED");
        intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.CANCELLED");
                intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                saverReceiver = new AudioCacheSaverReceiver();
                    if (saverReceiver != null) {
                        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                                // Starting with no save recorded means the first startSaver call
                                // is never blocked by leftover state.
                                savingFileName = "";
                            }
                }

            if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.LOADED");
        intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.CANCELLED");
                intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                loaderReceiver = new AudioCacheLoaderReceiver();
                    if (loaderReceiver != null) {
                        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                                // Same reset for loads, so the first startLoader call is not taken
                                // for a duplicate.
                                loadingFileName = "";
                            }
                }

            if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.SAVED");
        intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.CANCELLED");
                intentFilter.addAction("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                updaterReceiver = new AudioCacheUpdaterReceiver();
                    if (updaterReceiver != null) {
                        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
                    }
                }
        }

    @Override
    public IBinder onBind(Intent intent) {
            // Each bind gets a fresh ServiceBinder around this instance, through which clients
            // call the AudioCacheApi methods directly.
            return new ServiceBinder<AudioCacheService>(this);
        }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startedId) {
            // START_NOT_STICKY, returned below, keeps the system from restarting a killed service
            // with a null intent. Every start request is expected to carry an action.
            final String action = intent.getAction();

            if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.START")) {
                    // nothing to do, the service is just started

            } else if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");

                        // A missing or empty FILENAME falls back to the current file name. If both
                        // are empty, startSaver returns without doing anything.
                        if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.ONLY_IF_CHANGED", false);
                        if(!onlyIfChanged || hasChangedSinceSave()) {
                    saveCache(fileName);
                }

            } else if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");

                        if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);

            } else if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", false);
            // The pending intent rides along with the download and is sent by the downloader
            // receiver after a successful download when AUTOPLAY is true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT");

                        enqueueDownload(uriString, overwrite, autoPlay, pendingIntent);
                } else if (action.equals("com.ixlerel.dev14189.app877130.AudioCache.action.DELETE")) {
            // DELETE reads its key from the FROM_URI extra, the same extra a download uses for the
            // source URI.
            String key = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");
                        deleteCache(key);
                }
            return START_NOT_STICKY;
        }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
        }


    @Override
    public void onLowMemory() {
            super.onLowMemory();
        }

    @Override
    public void onDestroy() {
            // Receivers are removed before the cleanup below, so no late result can touch the
            // fields this method clears.
            if (downloaderReceiver != null) {
                localBroadcastManager.unregisterReceiver(downloaderReceiver);
                    downloaderReceiver = null;
                }

            if (saverReceiver != null) {
                localBroadcastManager.unregisterReceiver(saverReceiver);
                    saverReceiver = null;
                    savingFileName = "";
                }

            if (loaderReceiver != null) {
                localBroadcastManager.unregisterReceiver(loaderReceiver);
                        loaderReceiver = null;
                    loadingFileName = "";
                }

            if (updaterReceiver != null) {
                localBroadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }

            // A save started here cannot update lastSaveTime, because the saver receiver was
            // unregistered just above. The savingFileName reset above also keeps startSaver from
            // skipping it.
            flushCurrentCache();

        // The map may still be held in cachesByName. Detaching both listeners stops it from
        // calling into this destroyed service.
        if (currentCache != null) {
                    currentCache.statusListener = null;
                    currentCache.deleteListener = null;
            }
            currentCache = null;

            super.onDestroy();
        }


    private void startDownloadForeground(Notification notification) {
                // The count goes up before startForeground. Every call reuses the same
                // notification id, so one notification stands for all downloads.
                ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);
        }

    private void flushCurrentCache() {
            // Saves only when something changed since the last confirmed save. An empty
            // currentFileName makes startSaver skip the save.
            if (hasChangedSinceSave()) {
                startSaver(currentFileName, currentCache);
        }
        }

    private void saveCache(String fileName) {
                startSaver(fileName, currentCache);
        }

    private void startSaver(String aFileName, AudioCacheMap cache) {
            // Returns with nothing started for an empty name, a null map, or a name whose save is
            // still running.
            if (aFileName == null || aFileName.length() == 0 || cache == null || aFileName.equals(savingFileName)) {
                    return;
                }

            final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is registered in cachesByName
                // under that name before the saver starts.
                putCache(aFileName, cache);

                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", aFileName);

                // Set before starting, so repeat requests for the same name are dropped until a
                // SAVED, CANCELLED or ERROR result clears it.
                savingFileName = aFileName;

            // ContextCompat calls startForegroundService on API 26 and later and plain
            // startService below that.
            ContextCompat.startForegroundService(this, intent);
        }

    /**
     * Starts the loader as an ordinary service for the named file and records it as loading. A
     * name still loading is ignored, which also keeps queuedFileName set.
     */
    final void startLoader(String aFileName) {
            if (aFileName == null || aFileName.length() == 0 || aFileName.equals(loadingFileName)) {
                    return;
                }

            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", aFileName);

                loadingFileName = aFileName;
                startService(loaderIntent);

            // A queued name that starts here is no longer waiting, so it is cleared.
            if (aFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
        }

    /**
     * An empty key is ignored. A null map removes the name instead of storing null, which
     * ConcurrentHashMap would refuse.
     */
    public static void putCache(String aKey, AudioCacheMap aCache) {
            if (aKey == null || aKey.length() == 0) {
                return;
            }

            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cachesByName == null) {
                return;
            }

        if (aCache != null) {
            cachesByName.put(aKey,aCache);
            } else {
                cachesByName.remove(aKey);
            }
        }

    /**
     * Returns null for an empty key, before any putCache, or for an unregistered name.
     */
    public static AudioCacheMap getCache(String aKey) {
            if (aKey == null || aKey.length() == 0 || cachesByName == null) {
                    return null;
                }
            return cachesByName.get(aKey);
        }

    /**
     * Asks the loader to read the named file with MERGE_AND_DELETE. The loader receiver then folds
     * it into the current map and deletes it. Nothing is started for the current file, or for a
     * name that markNotFound recorded under notfound_ plus the key. aKey must be non-null.
     */
    public final void mergeCache(String aKey) {
            if (aKey.length() > 0) {
            boolean alreadyMarked = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
            alreadyMarked = sharedPreferences.getBoolean("notfound_" + aKey, false);
        }

            if (!alreadyMarked && !aKey.equals(currentFileName)) {
            final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", aKey);
                    loaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
            }
        }

    /**
     * Adopts the map registered under aFileName. When there is none, it adopts a new empty map
     * that is registered at once, optionally seeded from the current entries, and filled later by
     * a loader run. Either way the name becomes currentFileName at the end, which the loader's
     * LOADED result is compared with.
     */
    private void switchCurrentCache(String aFileName, boolean mergeToNewCache) {

            AudioCacheMap newCache = getCache(aFileName);

            if (newCache == null)

            {

            // The listeners are attached before the map is published, so its first status change
            // is already forwarded.
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
                    newCache.statusListener = cacheStatusForwarder;
                        putCache(aFileName, newCache);
                if (mergeToNewCache && currentCache != null) {
                    newCache.merge(currentCache);
                }
                startLoader(aFileName);

            } else

            {
                // Listeners are set again because a registered map may have had them cleared in
                // onDestroy. Merging is skipped when the map is already the current one, so a map
                // is never merged into itself.
                newCache.deleteListener = deleteListener;
                    newCache.statusListener    = cacheStatusForwarder;
                        if (mergeToNewCache && currentCache != null && newCache != currentCache) {
                                newCache.merge(currentCache);
                        }
            }

            currentCache = newCache;
            currentFileName = aFileName;
        }

    /**
     * Example: with current file a and entries present, selectCache of b registers and saves a's
     * map under a, then adopts b's map without a merge. With no current name yet, b takes over the
     * existing entries instead. The same name is a no-op, and aFileName must be non-null.
     */
    public final void selectCache(String aFileName) {
            if (aFileName.length() > 0) {
            if (currentCache != null) {
                            if (aFileName.equals(currentFileName)) {
                    return;
                        }
                        if (currentFileName == null || currentFileName.length() <= 0) {
                    // no previous cache, so take over the current entries
                    switchCurrentCache(aFileName, true);
                    return;
                }
                        putCache(currentFileName, currentCache);
                    saveCache(currentFileName);
            }

                switchCurrentCache(aFileName, false);
        }
        }

    private boolean hasChangedSinceSave() {
            // Strictly greater, so a change stamped in the same millisecond as the save counts as
            // saved.
            return lastChangeTime > lastSaveTime;
        }

    private void addPendingDownload(String fileName) {
            // Created on first use because the set is nulled whenever it empties.
            if (pendingDownloads == null) {
                    pendingDownloads = new ArraySet<String>();
                }

            pendingDownloads.add(fileName);
        }

    final boolean isPendingDownload(String fileName) {
            // False for a null name and for a set that was dropped after emptying.
            return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
        }


    /**
     * Plain download request: no overwrite, no autoplay, no pending intent.
     */
    public final boolean requestDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once with channel audio_cache. It is ongoing and alerts only once, so later progress
     * updates replace the notification silently. Callers set the text and progress on this shared
     * builder before each build.
     */
    private NotificationCompat.Builder getDownloadNotification() {
            if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                            .setOngoing(true)
                        .setShowWhen(false);
            }
            return downloadNotificationBuilder;
        }

    @SuppressWarnings("SameParameterValue")
    public final boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
            // A URI already downloading reports success without starting a second download.
            if (isPendingDownload(fromUri)) {
                    return true;
                }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                    // An existing entry is served from disk only if its file still exists. Without
                    // that file, or with forceOverwrite, the code goes on to a fresh download.
                    if (!forceOverwrite && currentCache.hasEntry(fromUri)) {
                        String    toFilePath = currentCache.getLocalPath(fromUri);
                            if (new File(toFilePath).exists()) {

                        // Marking the entry READY fires the status forwarder, so listeners see the
                        // hit as well as the ALREADY_IN_CACHE broadcast.
                        currentCache.setState(fromUri, CacheItem.CacheItemState.READY);

                        broadcastAlreadyInCache(fromUri, toFilePath);
                        return true;
                    }
                }

                    // Returns false when storage is unavailable, as it does for a null map or an
                    // empty URI.
                    if (CacheSettings.isStorageAvailable()) {

                        currentCache.setState(fromUri,      CacheItem.CacheItemState.QUEUED);
                    // mkdirs makes the cache directory and any missing parents, and does nothing
                    // if it already exists.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The map computes a locked path for the key and stores it on the entry before
                    // the downloader starts.
                    final String lockedFilePath = currentCache.getLockedPath(fromUri);
                        currentCache.setLockedPath(fromUri, lockedFilePath);

                    final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
                            downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", currentCache.getLocalPath(fromUri));
                        downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.ACCEPT_HEADER", "audio/*"); // any audio MIME type
                            downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the cache it was queued for. The downloader
                        // receiver compares this tag with currentFileName to decide whether the
                        // result goes into the current map or to AudioCacheUpdater.
                        downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoPlayIntent != null) {
                            downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }

                    downloaderIntent.putExtra("com.ixlerel.dev14189.app877130.extra.OVERWRITE", forceOverwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("com.ixlerel.dev14189.app877130.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Only a queued download raises activeDownloads, so the early returns above
                    // leave no count behind.
                    startDownloadForeground(getDownloadNotification()
                    .setContentText("")
                    .build());
                    // The foreground notification is already up when the downloader starts.
                    startService(downloaderIntent);
                    // Recorded here so that repeat requests for this URI return early until a
                    // result removes it.
                    addPendingDownload(fromUri);
                        return true;
                }
                }
            return false;
        }

    public final void cancelDownload(String fromUri) {
            // Only QUEUED or DOWNLOADING entries get a cancel request. The state change and the
            // count decrement wait for the downloader's CANCELLED broadcast.
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheItemState currentCacheState = currentCache.getState(fromUri);
            final boolean cancelDownload = currentCacheState == CacheItem.CacheItemState.QUEUED || currentCacheState == CacheItem.CacheItemState.DOWNLOADING;

                if (cancelDownload) {
                    // Cancelling is a separate start command on FileDownloader, matched by URI and
                    // carrying the current cache name as its tag.
                    final Intent downloadServiceIntent = new Intent("com.ixlerel.dev14189.app877130.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                            downloadServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
                            downloadServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TIMESTAMP", System.currentTimeMillis());
                            downloadServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        startService(downloadServiceIntent);
                }
            }
        }

    public final boolean deleteCache(final String key) {
        // Returns true once the entry exists and storage is available, before an asynchronous
        // delete has finished. An empty path still returns true but changes nothing. The entry
        // stays in the map in every case.
        if (currentCache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable() && currentCache.hasEntry(key)) {
            final String path = currentCache.getLocalPath(key);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted through FileDeleteTask, and its result comes
                    // back to onDeleteResult. When the file is already gone, the entry is unpinned
                    // and set READY at once.
                    if (new File(path).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    // Unpinning and resetting the state happen only after a
                                    // successful delete. A failure leaves the entry as it was and
                                    // reports the error.
                                    currentCache.setPinned(key, false);
                                        currentCache.setState(key, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                                    }
                        }
                        })).execute(path);

                } else {
                    currentCache.setPinned(key, false);
                        currentCache.setState(key, CacheItem.CacheItemState.READY);
                    }
            }
            return true;
        }
            return false;
        }

    public final String getCacheDirectory() {

            // This and the delegates below forward to the current map. With no map they return an
            // empty string, CacheItem.empty(), false, or do nothing.
            if (currentCache != null) {
            return currentCache.getDirectory();
        }
            return "";
        }

    public final CacheItem getCacheItem(String key) {

            if (currentCache != null) {
            return currentCache.getItem(key);
        }
            return (CacheItem.empty());
        }

    public final boolean isCacheReady(final String aKey) {
            if (currentCache != null) {
        return currentCache.isReady(aKey);
    }
            return false;
        }

    public final boolean hasCacheEntry(final String aKey) {
            if (currentCache != null) {
                    return currentCache.hasEntry(aKey);
                }
            return false;
        }

    public final void setCachePinned(final String aKey, final boolean pin) {
            if (currentCache != null) {
            currentCache.setPinned(aKey, pin);
        }
        }

    public final void setCacheProgress(final String aKey, final int aProgress) {
            if (currentCache != null) {
            currentCache.setProgress(aKey, aProgress);
        }
        }

    public final void setCacheState(final String aKey, final CacheItem.CacheItemState aNewState) {
            if (currentCache != null) {
            currentCache.setState(aKey, aNewState);
        }
        }

    public final void setCacheProgressState(final String aKey, final int aProgress, final CacheItem.CacheItemState aNewState) {
            if (currentCache != null) {
            currentCache.setProgressState(aKey, aProgress, aNewState);
        }
        }

    public final String getLocalPath(final String aKey) {
            if (currentCache != null) {
            return currentCache.getLocalPath(aKey);
        }
            return "";
        }

    public final String getFinalPath(String aKey) {
            if (currentCache != null) {
            return currentCache.getFinalPath(aKey);
        }
            return "";
        }

        /**
         * Every AudioCache broadcast is sent locally with the DEFAULT category, so receivers need
         * that category in their filters.
         */
        final void broadcastDownloaded(String srcPath, String dstPath) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.DOWNLOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", srcPath);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", dstPath);
            localBroadcastManager.sendBroadcast(intent);
        }

    private void broadcastAlreadyInCache(String srcPath, String dstPath) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", srcPath);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", dstPath);
            localBroadcastManager.sendBroadcast(intent);
        }

        final void broadcastLoaded(String fileName) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(intent);
        }

        final void broadcastCancelled(String filename) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.CANCELLED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }

        final void broadcastDeleted(String srcPath, String dstPath) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.DELETED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", srcPath);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", dstPath);
            localBroadcastManager.sendBroadcast(intent);
        }

        /**
         * A generic error: FILE is empty and no ERROR_MESSAGE extra is included, unlike
         * broadcastErrorMessage below.
         */
        final void broadcastError() {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILE", "");
            localBroadcastManager.sendBroadcast(intent);
        }

        final void broadcastErrorMessage(String file, String errorMessage) {
            Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE", errorMessage);
            intent.putExtra("com.ixlerel.dev14189.app877130.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
        }

    /**
     * Writes notfound_ plus the key as true in the private preferences that mergeCache reads, so
     * that file is never requested for merging again. An empty key is ignored. apply writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String aKey) {
            SharedPreferences     sharedPreferences;
            SharedPreferences.Editor editor;
        if (aKey == null || aKey.length() == 0) {
                return;
            }

        sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + aKey, true);
                        editor.apply();
                    }
        }
        }

    // Hands a downloaded file of another cache over to the updater service, which stores it in that cache
    private static void AddFileToMapUpdater(Context context, Intent forwardedIntent, final String cacheFileName, final String cacheMapKey, final String destinationPath) {
            // Each of the three values is needed, so a missing cache name, key or path returns
            // without starting the updater.
            if (cacheFileName == null || cacheFileName.isEmpty()) return;
            if (cacheMapKey == null || cacheMapKey.isEmpty()) return;
            if (destinationPath == null || destinationPath.isEmpty()) return;

            final Intent updaterServiceIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCacheUpdater.action.SET_DOWNLOADED", null, context.getApplicationContext(), AudioCacheUpdater.class);

            // Every extra from the downloader's broadcast is copied first, then the cache name,
            // key and path are written over them.
            if (forwardedIntent != null) {
                updaterServiceIntent.putExtras(forwardedIntent.getExtras());
            }

            updaterServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.KEY", cacheMapKey);
            updaterServiceIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PATH", destinationPath);

            // Started as a foreground service by the same rule as the saver.
            ContextCompat.startForegroundService(context, updaterServiceIntent);
        }

    /**
     * Routes FileDownloader broadcasts. A result is applied to the current map when its cache tag
     * is currentFileName or the map reports the URI as ready; otherwise the branches ignore it.
     * Downloads tagged for another cache are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
            String action         = intent.getAction();
            String fileName       = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");
                        if (fromPath == null || fromPath.length() == 0) {
                                return;
                            }

                        // DOWNLOADING marks the entry and records the URI as pending, so repeat
                        // enqueue calls for it return early. It is then rebroadcast as the
                        // service's own DOWNLOADING.
                        if (isCurrentFile || currentCache.isReady(fromPath)) {
                String toPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH");

                        currentCache.setState(fromPath, CacheItem.CacheItemState.DOWNLOADING);
                            addPendingDownload(fromPath);

                    Intent downloadingIntent = new Intent();
                                downloadingIntent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.DOWNLOADING");
                                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        downloadingIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromPath);
                                        downloadingIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                        }
                }

            if ("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");

                        if (fromPath != null && fromPath.length() > 0) {

                        if (isCurrentFile || currentCache.isReady(fromPath)) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH");
                                // A finished download is pinned before its state becomes
                                // DOWNLOADED.
                                currentCache.setPinned(fromPath, true);

                        currentCache.setState(fromPath, CacheItem.CacheItemState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", false);

                                if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT");

                                    if (pendingIntent != null) {
                                            try {
                                        // A cancelled pending intent is ignored, so a failed
                                        // autoplay does not stop the bookkeeping below.
                                        pendingIntent.send();
                                            } catch (PendingIntent.CanceledException e) {
                            }
                                }
                        }

                    // Read before the URI is removed from pendingDownloads; after the removal,
                    // isPendingDownload would always be false.
                    boolean cacheStateFinished =  isCurrentFile || isPendingDownload(fromPath);

                            if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;

                                            }
                            }
                            broadcastDownloaded(fromPath, toPath);

                    if (cacheStateFinished) {
                                // Example: with two downloads queued the count goes from 2 to 1
                                // and the service stays in the foreground. The second result takes
                                // it to 0, which saves a changed map and removes the notification.
                                --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushCurrentCache();
                                stopForeground(true);
                            }
                        }
                        }

                    // A result tagged for another cache goes to the updater, which stores it in
                    // that cache. A null or empty tag makes AddFileToMapUpdater return early.
                    if (!isCurrentFile) {
                                final String filePath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH");
                                AddFileToMapUpdater(AudioCacheService.this, intent, fileName, fromPath, filePath);
                        }
                }
                }

            if ("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.PROGRESS".equals(action)) {

            String fromPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");

                    if (fromPath == null || fromPath.length() == 0) {
                            return;
                        }

                    if (!isCurrentFile && !currentCache.isReady(fromPath)) {
                            return;
                        }

                long    progressBytes = intent.getLongExtra("com.ixlerel.dev14189.app877130.extra.PROGRESS_BYTES", 0);
                long    totalBytes    = intent.getLongExtra("com.ixlerel.dev14189.app877130.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH");

                    String fileTitle = "";

                    // The notification text is the last segment of the target path, trying / and
                    // then \. Example: /data/audio/song.mp3 becomes song.mp3; a path with neither
                    // separator is used whole.
                    if (toPath != null) {
                            int sep = toPath.lastIndexOf('/');

                            if (sep < 0) {
                                sep = toPath.lastIndexOf('\\');
                        }

                            fileTitle = (sep >= 0) ? (toPath.substring(sep+1)) : toPath;
                        }

                    // Byte counts are narrowed to int for setProgress. This uses the same
                    // notification id as startForeground, so it replaces the download
                    // notification.
                    Notification progressNotification = getDownloadNotification()
                                .setContentText(fileTitle)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();

                            notificationManager.notify(R.id.audio_download_notification, progressNotification);
                        }

            if ("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");

                if (fromPath == null || fromPath.length() == 0) {
                        return;
                    }

                if (!isCurrentFile && !currentCache.isReady(fromPath)) {
                        return;
                    }

                // The entry is marked CANCELLED whenever the result is accepted. The count changes
                // only for the current cache's downloads or pending URIs.
                currentCache.setState(fromPath, CacheItem.CacheItemState.CANCELLED);


                if (isCurrentFile || isPendingDownload(fromPath)) {

                    if (pendingDownloads != null) {
                    pendingDownloads.remove(fromPath);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                    }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                                activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground(true);
                            }
                        }
                }

            if ("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");

                if (fromPath == null || fromPath.length() == 0) {
                        return;
                    }

                if (!isCurrentFile && !currentCache.isReady(fromPath)) {
                        return;
                    }

                // The entry becomes ERROR. The downloader's message is passed on when present, and
                // a generic error is sent otherwise.
                currentCache.setState(fromPath, CacheItem.CacheItemState.ERROR);

                String errorMessage = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FILE", fromPath);
                        errorIntent.putExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // Same finishing steps as for a cancel: drop the URI from the pending set, count
                // the download as done, and save and leave the foreground at zero.
                if (isCurrentFile || isPendingDownload(fromPath)) {

                    if (pendingDownloads != null) {
                    pendingDownloads.remove(fromPath);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                    }
                    }

                    --activeDownloads;

                    if (activeDownloads <= 0) {
                                activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground(true);
                            }
                        }
                }
            }
        }

    /**
     * Handles saver results for savingFileName only; results for any other name are stale and
     * ignored. Each accepted result clears the guard and starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
                    if (fileName == null || !fileName.equals(savingFileName)) {
                            return;
                        }

                // A confirmed save stamps the time that hasChangedSinceSave compares against. A
                // cancelled or failed save leaves the map counted as changed.
                lastSaveTime = System.currentTimeMillis();

                Intent savedIntent = new Intent();
                            savedIntent.setAction("com.ixlerel.dev14189.app877130.AudioCache.broadcast.SAVED");
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                savedIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(savedIntent);

                savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                            startLoader(queuedFileName);
                            // Cleared even when startLoader skipped the name because that file was
                            // already loading.
                            queuedFileName = "";
                    }
                }

                if ("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
            if (fileName == null || !fileName.equals(savingFileName)) {
                            return;
                }
            broadcastCancelled(fileName);
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                queuedFileName = "";
                }
        }

                if ("com.ixlerel.dev14189.app877130.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
            if (fileName == null || !fileName.equals(savingFileName)) {
                            return;
                }

            broadcastError();
            savingFileName = "";

            if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                queuedFileName = "";
                }
        }
        }
        }

    /**
     * Handles loader results. A merge request folds the loaded map into the current one. A load of
     * the current file adopts the loaded map. Any other loaded name only frees the loading guard.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.MERGE_AND_DELETE", false);

                    if (fileName == null || fileName.length() <= 0) {
                        return;
                    }

                    if (mergeAndDelete) {
            AudioCacheService service = AudioCacheService.this;
                        if (!fileName.equals(service.currentFileName)) {
                    // Reads the map stored under the loaded file's name. If none is stored, the
                    // merge result is dropped and no broadcast is sent.
                    final AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);

                            if (loadedCache != null) {
                        loadedCache.deleteListener = service.deleteListener;
                        loadedCache.statusListener       = service.cacheStatusForwarder;
                        if (loadedCache != service.currentCache && service.currentCache != null) {
                            loadedCache.merge(service.currentCache);
                                }
                                // The merged map replaces the current map and is registered under
                                // the current name, so later lookups and saves use it.
                                service.currentCache = loadedCache;
                                AudioCacheService.putCache(service.currentFileName, service.currentCache);

                    // The merged file is deleted, and the result is ignored. markNotFound then
                    // keeps mergeCache from requesting it again even if the delete failed.
                    final File cacheFile = service.getFileStreamPath(fileName);
                            final String cacheFilePath = cacheFile.getAbsolutePath();

                    if (cacheFile.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onDeleteResult(boolean success) {
                                                // the result is ignored
                                            }
                                        })).execute(cacheFilePath);
                                    }

                            // Remember, so do not try to load again
                    markNotFound(service, fileName);

                                if (fileName != null && fileName.length() > 0 && cachesByName != null) {
                    cachesByName.remove(fileName);
                                    }

                        // Marking a change makes the next flush save the merged entries under the
                        // current file name.
                        lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                                // The current map's entries are merged into the map registered
                                // under this name, which is then adopted. With no map registered,
                                // switchCurrentCache would build an empty one and start another
                                // load.
                                switchCurrentCache(fileName, true);

                                if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                                }

                        lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                } else if (fileName.equals(loadingFileName)) {
                    loadingFileName = "";
                }

                } else if ("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");

                        if ((fileName != null) && fileName.equals(loadingFileName)) {
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            }

            if ("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.MERGE_AND_DELETE", false);

                        // For a merge request a missing file is only remembered. For an ordinary
                        // load an error is broadcast only when it was the load in progress.
                        if (mergeAndDelete) {
                markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                                broadcastError();
                loadingFileName = "";
            }
            }
            }

            if ("com.ixlerel.dev14189.app877130.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.MERGE_AND_DELETE", false);

                        // Merge failures pass silently. Ordinary load failures broadcast a generic
                        // error and release the loading guard.
                        if (!mergeAndDelete) {
                                if ((fileName != null) && fileName.equals(loadingFileName)) {
                                broadcastError();
            loadingFileName = "";
                    }
                    }
            }
        }
        }

    /**
     * Handles results from AudioCacheUpdater for downloads that were handed over to another cache.
     * Only keys still pending change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

            String key = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.KEY");

                        if (key != null && key.length() > 0) {
                String path = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.PATH");

                            // Autoplay is taken from the updater's broadcast extras, and a
                            // cancelled pending intent is ignored.
                            if (intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT");

                                if (pendingIntent != null) {
                                        try {
                                pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                        }
                            }
                        }

                    // pendingDownloads is non-null here whenever this is true, because
                    // isPendingDownload returns false for a null set.
                    boolean cacheUpdateFinished = isPendingDownload(key);

                            if (!cacheUpdateFinished) {
                // A key that is not pending is still reported as downloaded but leaves the count
                // alone.
                broadcastDownloaded(key, path);
                } else {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                        }

                                broadcastDownloaded(key, path);
                    --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                flushCurrentCache();
                stopForeground(true);
                }
                        }
                }
            }

            if ("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

            String key = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.KEY");

                        // A cancelled update sends no broadcast; it only releases the pending key
                        // and counts the download as done.
                        if (key != null && key.length() > 0 && isPendingDownload(key)) {

                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                        }

                            --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                flushCurrentCache();
                stopForeground(true);
                }
                    }
            }

            if ("com.ixlerel.dev14189.app877130.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.KEY");

                        // A failed update is counted like a cancelled one, with no error broadcast
                        // from here.
                        if (key != null && key.length() > 0 && isPendingDownload(key)) {

                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                                }

                            --activeDownloads;

                    if (activeDownloads <= 0) {
                            activeDownloads = 0;
                    flushCurrentCache();
                    stopForeground(true);
                    }
                    }
                }
        }
        }
}
