/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four resource string
 * arrays, and SAVE writes the current playlist to a file. Intents are handled one at a time in
 * onHandleIntent, while CANCEL is caught earlier in onStartCommand so it can flag the loader and
 * builder already in flight. Each step records a PlaylistStatus in SharedPreferences through
 * setStatus, which the static readers use from other components, and reports its outcome as a
 * local broadcast. The static currentPlaylist is shared: loading and expanding replace it,
 * expanding and saving read it.
 */
package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597656990_edf82a0720_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, but extras use the shorter EXTRA_PREFIX, so
	 * senders and receivers must use these constants rather than build the strings themselves.
	 */
	private final static String _ACTION_PREFIX = "com.ixlerel.dev14189.app877130.Audioplayer_1597656990_edf82a0720.PlaylistManager.";
	public final static String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";
	private final static String EXTRA_PREFIX = "com.ixlerel.dev14189.app877130.PlaylistManager.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Holds only the status, stored under PREF_KEY_STATUS as the enum constant's name.
	 */
	public final static String PREF_NAME = "com.ixlerel.dev14189.app877130.Audioplayer_1597656990_edf82a0720.PlaylistManager";
	public final static String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader, expander and cancelled are written by onStartCommand and onDestroy on the main
	 * thread and polled by the worker thread in onHandleIntent; volatile makes those writes
	 * visible across the two.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1597656990_edf82a0720_PlaylistManager() {
		super("Audioplayer_1597656990_edf82a0720_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save under way is left running so the file write is not marked cancelled; loads and
		// expansions still in progress are flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 1000*60*60*24 = 86,400,000 ms; createLoadIntent always
				// sends 0, which accepts any age.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// The result is reported only if nothing was cancelled during the load;
					// otherwise it is dropped and CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						}
						else {
							// The broadcast carries the status loadPlaylist set, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastNotLoaded(filename);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once so the whole step works on one object even if
				// another caller replaces it meanwhile.
				final Playlist playlist_original = currentPlaylist;
				if (playlist_original != null) {
					String playlistId = playlist_original.id;
					// Callers must pass all four array ids, since each one is looked up with
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the filename is not empty; a null filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist playlist;

					// A cancel that arrived before building starts ends the step here without
					// touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_original.id);
						playlist = null;
						return;
					}
					else if (playlist_original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks runs so a CANCEL or onDestroy
							// can stop it mid-build; the new playlist keeps the original's id,
							// title, description, cover, author and options.
							expander = new Playlist.PlaylistBuilder(playlist_original.id, playlist_original.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist_original.description;
								builder.coverImage = playlist_original.coverImage;
								builder.author = playlist_original.author;
								builder.options = playlist_original.options;
								// Asset tracks are found under the playlist's folder.
								builder.path = playlist_original.folder;

								playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}


					// Checked before the result, so a cancel during building wins even when build
					// still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);

						broadcastExpanded(playlist);
						// Saving runs after the EXPANDED broadcast, so SAVED or a save error
						// always follows it.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file loaded and is young enough. Sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, except when the loader ends cancelled, where the caller's LOADING is kept.
	 */
	private Playlist loadPlaylist(String filename, final long max_age_millisecs) {
		Playlist playlist = null;
		// A new loader per call, kept in the field so cancellation from the main thread reaches
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the time spent reading does not count toward the
				// file's age.
				final long loaded_at = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader ends cancelled neither branch runs, leaving the caller's LOADING
				// in place.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = loaded_at - loader.timestamp;
					// A max age of 0 or less accepts any age. A negative age, meaning the file's
					// timestamp is later than loaded_at, counts as stale. With the one-day default,
					// a file saved 2 hours ago is fresh and one saved 25 hours ago is stale.
					if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist reaches AudioService; currentPlaylist is set later
						// in broadcastLoaded, and only if the load was not cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// The else branch covers a null playlist and a null or empty filename alike, each ending
		// in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this loader while status is SAVING and leaves
			// it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Each change updates the field that broadcasts report and writes it to preferences, so other
	 * components reading readStatus see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, as before the first request.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading here, and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597656990_edf82a0720_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 makes loadPlaylist accept a file of any age, so such loads are never reported
		// as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so a receiver calling getCurrentPlaylist gets the playlist this
		// broadcast announces.
		currentPlaylist = playlist;
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Filename and playlist id are added only when not null, so receivers must allow either to be
	 * absent; the status always comes from the last setStatus.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	public static String getActionPrefix() {
		return _ACTION_PREFIX;
	}

}
