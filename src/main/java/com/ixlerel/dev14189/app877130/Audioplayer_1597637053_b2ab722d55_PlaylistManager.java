/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * loadPlaylist and savePlaylist wrap Playlist.PlaylistLoader, and expansion builds a new Playlist
 * from the loaded one plus string-array resources through Playlist.PlaylistBuilder. The most
 * recently loaded or expanded playlist lives in a static field shared by all service instances, so
 * expand and save work on whatever that field holds. Every status change is written to
 * SharedPreferences, which lets the static helpers read progress from any context, and a cancel
 * intent is caught on the main thread in onStartCommand.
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

public class Audioplayer_1597637053_b2ab722d55_PlaylistManager extends IntentService {
    /**
     * Holds the loader for the current load or save and is replaced by each call to loadPlaylist
     * or savePlaylist. It is volatile because onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a cancel intent. It is checked after a load returns and before an expansion builds
     * anything.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last value passed to setStatus. Error and not-loaded broadcasts send its name, so it must
     * already describe the failure before those broadcasts go out.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives one service instance: a successful load or expansion sets it,
     * expansion reads it, and ACTION_SAVE writes it out.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Prefix shared by every action and broadcast name; receivers can get it through
     * getActionPrefix to match these actions.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14189.app877130.Audioplayer_1597637053_b2ab722d55.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev14189.app877130.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";
    /**
     * Preferences file name is the prefix without its trailing dot, so "...PlaylistManager."
     * becomes "...PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    public Audioplayer_1597637053_b2ab722d55_PlaylistManager() {
        // IntentService uses this name for its worker thread. The status field starts as UNKNOWN,
        // but nothing is written to preferences until the first setStatus.
        super("Audioplayer_1597637053_b2ab722d55_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets other code install a playlist, so expand and save can run without a load through this
     * service.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in the constructor because it needs the service's Context.
        // Broadcasts sent through it reach only receivers inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so a file write in progress is not
        // marked cancelled. Outside a save, an active load is flagged CANCELLED, and a started or
        // running expansion is cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isLoading()
                || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isStarted()
                || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running job at once instead of waiting behind it on the worker. The intent still goes to
        // super, and onHandleIntent later ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is AlarmManager.INTERVAL_DAY, 24 hours. createLoadIntent always
                // passes 0, which turns the age check off.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, AlarmManager.INTERVAL_DAY);

                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError only adds non-null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                // Checked after loadPlaylist returns, so a cancel that arrived mid-load wins over
                // a finished result. A cancelled load leaves the status at LOADING, and this
                // replaces it with CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getLoadedPlaylist see the new one. The status stays FRESH, as set
                        // by loadPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that was already loaded or set; without one it fails
                // immediately with ERROR_EXPANDING.
                final Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // Each id defaults to 0 when the extra is missing, so callers must supply all four
                // string-array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Worked case: a missing filename is null, so !"".equals(null) is true, and with
                // the flag set savePlaylist is still called. It then rejects the null name and
                // reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the loaded playlist's id and title and copies its
                        // description, cover image, author, options and folder. Only the tracks
                        // come from resources.
                        playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (playlistExpander != null) {
                            String[] resourceFiles = resources.getStringArray(filesResId);
                            String[] englishTitles = resources.getStringArray(titlesResId);
                            String[] englishDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.coverImage = unexpandedPlaylist.coverImage;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.options = unexpandedPlaylist.options;
                            // Asset tracks are found under the playlist's folder.
                            playlistExpander.path = unexpandedPlaylist.folder;

                            expandedPlaylist = playlistExpander.addTracks(resourceFiles, englishTitles, englishDescriptions, trackTypeStrings)
                                    .build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand that arrived while the builder ran, even if
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before loadedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see EXPANDED first,
                    // then the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds. A null playlist or filename makes
                // savePlaylist report ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and passed
     * the age check. Otherwise it returns null, and the status is NOT_FOUND, STALE, ERROR_LOADING,
     * or still LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                         final long maxPlaylistAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age is measured from the time of the
                // request rather than from when reading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A limit of 0 or less accepts any timestamp. With the default of 86,400,000
                    // ms, a file stamped 90,000,000 ms before now is STALE. A timestamp later than
                    // now gives a negative age, which is also STALE when the limit is positive.
                    if (maxPlaylistAge <= 0 || age >=0 && age <= maxPlaylistAge) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. Null or empty input and any IOException fall through to the
     * ERROR_SAVING status and the error broadcast. The new loader replaces playlistLoader, which
     * is why onDestroy checks for SAVING before touching it.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and preferences together so in-process readers and static getStatus
     * callers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences stats =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (stats != null) {
            SharedPreferences.Editor ed = stats.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step of the request runs.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences stats =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (stats != null
                && stats.contains(KEY_STATUS)) {
            playlistManagerStatus = PlaylistStatus.valueOf(
                    stats.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistManagerStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expansion request is in progress, based on the last stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expansion is in progress; an expansion can end in a save when asked to.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service with the load action and filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1597637053_b2ab722d55_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status goes into every error, so receivers can tell which operation failed and
     * how, such as CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets receivers build matching action and broadcast names from the same prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
