/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist with tracks from string-array resources through a PlaylistBuilder and may then
 * save it. SAVE writes currentPlaylist to a named file. Each step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so loadStatus and the is-helpers can read progress
 * from outside the service. A CANCEL intent is handled on the main thread in onStartCommand, which
 * flags the worker's loader and builder.
 */
package com.ixlerel.dev14189.app877130;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager extends IntentService {
    /**
     * Written by the worker through setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker in onHandleIntent. Nothing
     * in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Hold the most recent loader and builder so that onDestroy and a CANCEL intent, both on the
     * main thread, can mark the worker's job cancelled. savePlaylist also replaces loader with the
     * loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    // Permanent store of the currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts stay inside this app's process, and every outcome of LOAD, EXPAND and SAVE
     * goes through this manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        // Action and broadcast names in this class begin with this text, while the extra keys use
        // a shorter prefix without the class name.
        return "com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.";
    }

    public Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager");
    }

    /**
     * This static playlist is shared by every instance and thread without locking, and EXPAND and
     * SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor because the service Context is attached before
        // onCreate, not before construction.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still busy, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Only the state flag is set, so the worker sees it through the loader and
                    // onHandleIntent reports CANCELLED_LOADING after load returns.
                    loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
                }
            }
        }
        // Cancel an expansion that is still busy
        if (builder != null) {
            if (builder.isStarted() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel reaches a job already running on the
            // worker instead of waiting in the queue behind it.
            if ("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the system to stop the service, after which onDestroy runs its own
                // cancel checks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent; a queued CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Indicate start of loading
                setStatus(PlaylistStatus.LOADING);
                // Get Extras from the Intent
                final String fileName = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME");
                // The default, AlarmManager.INTERVAL_DAY, is 24 h. A value of 0 or less
                // turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);
                // Stays null when the file is stale, missing or unreadable, and the null check
                // below then sends PLAYLIST_NOT_LOADED.
                Playlist playList = null;
                // Ensure a filename has been given
                if (fileName != null && !"".equals(fileName)) {
                    // Load the Playlist and set result status
                    playList = loadPlaylist(fileName, maxAge);
                    // If the user bailed on the load, honour their wishes and
                    // discard the loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        // Override whatever status we loaded
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so the status must be set first.
                        // The loaded playlist is dropped here, although loadPlaylist may already
                        // have passed it to AudioService.onPlaylistLoaded.
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    // A null or empty filename ends the request. The error broadcast carries a
                    // FILENAME extra only when the name is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // If we couldn't load the Playlist then notify receiver and bail
                if (playList == null) {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra lets
                    // receivers tell these apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent
                            .setAction("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // Store the Playlist and broadcast the fact that it is ready
                if (playList != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent
                            .setAction("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playList;
                    // Tell everybody there's a newly loaded Playlist available
                    playlistLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", fileName);
                    // Receivers get only the id, and the playlist itself is read through
                    // getCurrentPlaylist.
                    playlistLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else if ("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Extras
                    boolean saveAfterExpanding = false;
                    Playlist playList = null;
                    // A missing resource extra gives id 0, and getStringArray then throws
                    // Resources.NotFoundException out of onHandleIntent.
                    int filesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fname = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this test. The save flag is then read, and
                    // savePlaylist ends with ERROR_SAVING. Only an empty string skips the flag.
                    if (!"".equals(fname)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.ixlerel.dev14189.app877130.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // If the user has asked for the expansion to be cancelled,
                    // report it and skip the expansion
                    if (cancelled) {
                        // Override whatever status we expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This error carries only the source playlist's PLAYLIST_ID and no
                        // filename.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Begin building playlist
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                // Carry over the playlist parameters
                                builder.description = sourcePlaylist.description;
                                builder.coverImage = sourcePlaylist.coverImage;
                                builder.author = sourcePlaylist.author;
                                builder.options = sourcePlaylist.options;
                                // Asset tracks are found under the playlist's folder.
                                builder.path = sourcePlaylist.folder;
                                // Complete the expansion
                                playList = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If the expansion was cancelled, report it and bail
                    if (builder != null && builder.isCancelled()) {
                        // Override whatever status we expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playList != null) {
                        // EXPANDED is set before AudioService is told and before any save, which
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Tell the service that a playlist has been built
                        AudioService.onPlaylistExpanded(playList);
                        // And those watching (dynamic) broadcasts
                        if (playList != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source one before receivers get
                            // PLAYLIST_EXPANDED.
                            currentPlaylist = playList;
                            expandedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Save after expanding if asked
                        if (saveAfterExpanding) {
                            // This takes the same path as the SAVE action, so the loader field is
                            // replaced by the saving loader.
                            savePlaylist(playList, fname);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast has neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a slow read does not add to the file's
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load sets no status here. The status stays LOADING until
                // onHandleIntent sees the cancel and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check whether the Playlist file is stale and bail with status if so
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a file stamped 25 hours
                    // earlier, age is 90,000,000, so STALE is set and null is returned. A negative
                    // age, from a timestamp later than now, is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // Otherwise build the Playlist and set status
                    else {
                        playList = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the service that a playlist has been loaded
                        AudioService.onPlaylistLoaded(playList);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before its superclass IOException, because
                // the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playList;
    }

    private void savePlaylist(Playlist playList, String fileName) {
        // A null playlist or a null or empty filename fails before any loader is made.
        if (playList == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The field is replaced so onDestroy and CANCEL see the saving loader. onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playList);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // The status is set before the broadcast, so receivers that call loadStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast new playlist saved
            broadcastSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // Each change is mirrored to SharedPreferences so that loadStatus can read it from other
        // components, and it is kept after the service stops.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the job takes its
                // next step.
                editor.commit();
            }
        }
    }

    static PlaylistStatus loadStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                "com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            // Without a stored key the result is UNKNOWN. valueOf throws IllegalArgumentException
            // for a stored name that matches no PlaylistStatus.
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        // These helpers read the persisted status and not the field, so they need no running
        // service or reference to it.
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context ctx, final String fileName) {
        // Intent asking the service to load a playlist
        Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.class);
        // Add Extras
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check, so load intents built here never end as
        // STALE.
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(final String fileName) {
        Intent savedIntent = new Intent();
        savedIntent
                .setAction("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tell everybody there's a saved Playlist available
        savedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent
                .setAction("com.ixlerel.dev14189.app877130.Audioplayer_1597658130_0b0a0a0ec1.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tell everybody that there was a problem
        errorIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
