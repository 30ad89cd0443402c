/*
 * Runs playlist commands one at a time on the IntentService worker thread: load a playlist file,
 * expand the current playlist with tracks taken from resource string arrays, or save it. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, so the static readers
 * can report progress to other components. Results go out as local broadcasts whose action is
 * getActionPrefix() plus a suffix, and error broadcasts carry the status name. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the running loader and builder so
 * the worker sees the cancellation once its call returns. The static currentPlaylist is replaced
 * after a successful load or expansion.
 */
package com.ixlerel.dev14189.app877130;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in a background thread
 * after a call to {@link #onHandleIntent}.
 * Commands are received as {@link Intent Intents} whose action is {@link #getActionPrefix()}
 * followed by "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL".
 * <p>User feedback is sent hereafter from this service using an {@link Intent} and {@link
 * LocalBroadcastManager} with the actions "broadcast.PLAYLIST_LOADED",
 * "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"
 * and "broadcast.ERROR".
 */
public class Audioplayer_1597659087_be39c46b3c_PlaylistManager extends IntentService {

	/**
	 * Set only to true, by onStartCommand on the main thread, and read by the worker thread.
	 */
	volatile private boolean cancelled;
	/**
	 * Last value given to setStatus. The error and not-loaded broadcasts read it, so each caller
	 * sets the status before it broadcasts.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread builds with it.
	 */
	volatile private Playlist.PlaylistBuilder builder;
	/**
	 * The save path reuses this field too, so it holds whichever loader ran last.
	 */
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Static, so it is shared across service instances and with the static getter and setter.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1597659087_be39c46b3c_PlaylistManager() {
		super("Audioplayer_1597659087_be39c46b3c_PlaylistManager");
	}

	/**
	 * Sets the current(ly internal, {@link AudioService} managed) playlist.
	 * 
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1597659087_be39c46b3c_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns the current(ly internal, {@link AudioService} managed) playlist.
	 * 
	 * @return current(ly internal, {@link AudioService} managed) playlist
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this instance, so it must be set before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load (unless saving) and a running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
		}
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Checked here rather than in onHandleIntent, which would see the intent only after
			// the running job finishes. The intent is still queued by super, and onHandleIntent
			// then ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				// Note that we cancel loading and building here!
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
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

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				// Stored before the extras are read, so isLoadingOrExpanding already reports true
				// during the load.
				setStatus(PlaylistStatus.LOADING);

				// NOTE: maxAgeMillis == 0L -> force load it always i.e. even if
				// stale!
				final String filename = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME");
				// The default, AlarmManager.INTERVAL_DAY, is 24 hours. Zero or a negative value
				// turns the age check off, as loadIntent does.
				final long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS",
						AlarmManager.INTERVAL_DAY);
				// A null filename also lands here, and the error broadcast then has no FILENAME
				// extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A playlist returned by the loader is dropped if any of these cancel flags is
					// set.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// If playlist not null loading was successful
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// When no playlist is returned, the status (STALE, NOT_FOUND or
						// ERROR_LOADING) is the only hint of the cause.
						notLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call from elsewhere cannot
				// change the playlist in the middle of the expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
					Playlist playlist = null;
					final String currentPlaylistId = current.id;

					// These four ids default to 0 when the extra is absent, so callers must supply
					// all of them.
					final int filesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. For example, with the flag true and no
					// FILENAME extra, savePlaylist is called and reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(
							"com.ixlerel.dev14189.app877130.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before this point skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Kept in the field, not a local, so a CANCEL or onDestroy can stop it
							// during addTracks and build.
							builder = new Playlist.PlaylistBuilder(current.id, current.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.description = current.description;
								builder.coverImage = current.coverImage;
								builder.author = current.author;
								builder.options = current.options;
								// Asset tracks are found under the playlist's folder.
								builder.path = current.folder;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If the builder was cancelled, any playlist it returned is ignored.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is switched to it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Switched only after AudioService has been handed the expanded
							// playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpand) {
							// Saving changes the status again, to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// current playlist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				// Setting SAVING first also keeps onDestroy from flagging the loader while the
				// save runs.
				setStatus(PlaylistStatus.SAVING);

				final Playlist current = currentPlaylist;
				final String filename = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME");
				savePlaylist(current, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// See onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the result is FRESH. Otherwise it returns null and leaves
	 * status at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING after a cancel, which the caller
	 * turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// error or cancelled: it gets reported to user
					// hereafter using broadcast!
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less disables the check, and a timestamp in the
					// future counts as stale. Example: with the day default of 86,400,000 ms and a
					// file written 25 hours ago, age is 90,000,000, which exceeds the limit, so
					// the status is STALE.
					final boolean isOlderThan = (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis));
					if (isOlderThan) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before the caller stores the playlist as
						// currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Does not touch currentPlaylist. A null playlist, or a null or empty filename, yields
	 * ERROR_SAVING with no attempt to write.
	 */
	private void savePlaylist(final Playlist current, final String filename) {
		if (current == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(current);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so in-process broadcasts and readStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences activityPrefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (activityPrefs != null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the worker thread
				// moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences activityPrefs = activity.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (activityPrefs != null) {
			final String STATUS_KEY = "STATUS";
			if (activityPrefs.contains(STATUS_KEY)) {
				String statusName = activityPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	/**
	 * The persisted status outlives the service, so this and the next helpers report the last
	 * stored step even when no job is running.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		boolean result = false;

		final PlaylistStatus status = readStatus(activity);
		result = status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		boolean result = false;

		final PlaylistStatus status = readStatus(activity);
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		boolean result = false;

		final PlaylistStatus status = readStatus(activity);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * Creates an intent for this service to load the given playlist file, with a maximum age
	 * of zero so that it is always loaded, even if stale.
	 * 
	 * @see LocalBroadcastManager
	 */
	static Intent loadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the intent.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1597659087_be39c46b3c_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", filename);
		// NOTE: maxAgeMillis =0 means always load also if stale i.e.
		// "force load".
		loadIntent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Unlike error broadcasts, this one carries no STATUS extra.
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status field, so callers set status before calling.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The trailing dot is stripped when this prefix is used as the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.";
	}
}
