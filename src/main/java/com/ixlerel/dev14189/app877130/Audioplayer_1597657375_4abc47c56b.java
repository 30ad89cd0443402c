/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and mirrors the service's state in a
 * control bar with play, pause, seek, shuffle and repeat. When the resource arrays contain feed
 * tracks, the playlist comes from a playlist manager service that loads, expands and saves a JSON
 * file and reports back through local broadcasts; otherwise it is built directly from the arrays.
 * onStart binds both services and registers three receivers, and onStop saves, cancels, unbinds
 * and unregisters. When the audio service connects, the screen's playlist and the service's
 * playlist are reconciled before any scheduled or pending track is played. Long-press entries can
 * set a track as ringtone, notification or alarm sound through a chain of write-settings and
 * storage permission requests, fetch track metadata into a dialog, or share text.
 */
package com.ixlerel.dev14189.app877130;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and serves as both the item-click and
 * the context-menu listener of the playlist adapter; updatePlaylistView passes it in all three
 * roles.
 */
public class Audioplayer_1597657375_4abc47c56b extends AndromoActivity
								implements View.OnClickListener,
								PlaylistAdapter.PlaylistItemClickListener,
								PlaylistAdapter.PlaylistContextListener {
	private static boolean debug = true;

	/**
	 * Static helper shared by every instance of this screen; isParentReachable queries it with
	 * this activity and a fixed key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	// Dialogs
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Ids for showDialog. The progress dialog starts a metadata fetch in onPrepareDialog, and the
	 * fetch result then opens the track info dialog.
	 */
	static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * Resource id of the app label, looked up once in onCreate and used in the fallback share text
	 * that names the app.
	 */
	int appNameId = -1;

	// context menu groups
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	/**
	 * Download, playback and cache groups below are handled in onContextItemSelected;
	 * onCreatePlaylistContextMenu does not add them.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NOW = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET_PROGRESS = 18;
	private static final int DELETE_CACHE = 19;
	
	/**
	 * Storage permission request codes; the code that comes back in onRequestPermissionsResult
	 * selects which sound type gets set.
	 */
	private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int ALARM_PERMISSIONS_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
	
	/**
	 * Request code and track position held across the permission dialogs and the write-settings
	 * screen. -1 means nothing is pending, and both fields are reset together after each outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Playlist shown in the list. It is null until it is built from resources or delivered by the
	 * playlist manager, so callers check it before use.
	 */
	private Playlist playlist;

	/**
	 * These switches gate both the context menu entries and the handling of a selected entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * True when the resource arrays contain feed tracks. In that case the playlist goes through
	 * the playlist manager, is refreshed on restart and is saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started as soon as both a playlist and a bound service exist;
	 * onServiceConnected or updatePlaylistView consumes it.
	 */
	private boolean playPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// use it to remember the scroll position of the track info scrollview
	int trackInfoScrollY;	
	private boolean retaining;

	private int rotation = -1;	

	// (-1 --> nothing, >= 0 --> index of track in the actual playlist)
	private int autoPlayTrack = -1;

	/**
	 * Folder of this screen's tracks. It is given to the playlist builders and used to resolve
	 * asset urls in onPrepareDialog while no playlist is loaded yet.
	 */
	private static final String PLAYLIST_FOLDER = "Audioplayer_1597657375_4abc47c56b/playlist_2";

	/**
	 * Name of the file that the playlist manager loads and saves the expanded playlist in.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1597657375_4abc47c56b_playlist.json";	
	/**
	 * Cache database that the cache service selects on connection; SAVED_AUDIO_CACHE_DATABASE is
	 * merged into it each time the cache service connects.
	 */
	private static final String AUDIO_CACHE_DATABASE = "audio_cache.dat";	
	private static final String SAVED_AUDIO_CACHE_DATABASE = "Audioplayer_1597657375_4abc47c56b_cache.dat";	

	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	 * survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Kept so the refresh item's action view can be expanded or collapsed to show progress. It is
	 * null when the menu has no refresh item or has not been created yet.
	 */
	private MenuItem refreshItem;

	/**
	 * Tint for the control icons and texts. This starting value stays when no toolbar theme
	 * attribute resolves and no swatch text color arrives.
	 */
	private int toolbarColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state, blended from the toolbar
	 * theme in applyToolbarColors.
	 */
	private int toolbarDimColor = -536870913;

	/**
	 * Service objects taken from the binders on connection. audioService is cleared in onDestroy
	 * and audioCacheService in onStop, so both can be null at almost any point.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Receivers registered on the local broadcast manager in onStart and removed and nulled in
	 * onStop, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// set to true if MP service is bound
	private boolean audioServiceBound = false;
	/**
	 * Set from bindService's return value in onStart, before the connection arrives. A failed bind
	 * leaves it false, so the next onStart tries again.
	 */
	private boolean cacheBound;
	/**
	 * Stops onStart from binding the audio service again while a bind request is outstanding;
	 * onStop clears it.
	 */
	private boolean bindingInProgress = false;

	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * True while the track info dialog is meant to be open. It is saved across recreation and
	 * picks the age limit that onCreate passes to loadPlaylistFile.
	 */
	boolean showingTrackInfo;
	/**
	 * The running metadata fetch, or null. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	MetadataTask metadataTask;
    
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation. Several checks compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * One toast object is reused for every showToast call, and its text is replaced each time.
	 */
	private Toast toast = null;

	/**
	 * Flips on each BlinkTimer tick, toggling the current-time view between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Updates the seek bar once a second while the service plays, reposting itself each time; see
	 * onCreate for how the loop ends.
	 */
	private Runnable progressRunnable;
	private BlinkTimer blinkTimer;

	/**
	 * Background color of the music controls, taken from onToolbarSwatchReady.
	 */
	private int toolbarSwatch;

	/**
	 * Created together with the activity on the main thread, so runnables posted to it run there
	 * even when metadata callbacks call in from elsewhere.
	 */
	private final Handler handler = new Handler();

	/**
	 * At most one sync task runs at a time: startCacheSyncTask cancels the previous one before
	 * replacing it, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheApi;

	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then starts the
	 * refresh progress. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Texts for the track info dialog. onTrackInfoReady fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog reads them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
	 * its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Track whose metadata is being fetched. The progress dialog's prepare step starts the fetch
	 * for it, and a non-null value saved across recreation makes onCreate treat a fetch as still
	 * underway.
	 */
	AudioItem pendingItem;
	/**
	 * Url of the last live stream whose metadata fetch came back empty; isNewTrackInfo compares
	 * against it. volatile makes writes to it visible across threads.
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Returns "audio_event": the activity type in lower case followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1597657375_4abc47c56b_activity_title);
	}	

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Wires the control bar and the list, builds the blink and progress runnables and restores
	 * saved state. It then obtains the playlist in one of three ways: built directly from the
	 * resource arrays, loaded from the playlist file when feed tracks exist, or left to a playlist
	 * manager that is already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1597657375_4abc47c56b_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady later looks the controls up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			// Inflate ViewStub before get view
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// A button is looked up only when its field is still null. All controls share this
		// activity as click listener, and onClick tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Setup recyclerView layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Each tick flips the visibility of the current-time view. startBlink starts the timer,
		// and the Paused state and a paused service on connection stop it.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrent != null) {
					if (blinkOn) {
						timeCurrent.setVisibility(View.VISIBLE);
					} else {
						timeCurrent.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});

		// Polls the service position. A position of -1 sets the bar to -1 and shows 0:00. The
		// runnable reposts itself only while isPlaying is true, so the loop ends on pause or stop
		// and refreshPlaybackUi has to start it again.
		progressRunnable =	new Runnable() {
			@Override
			public void run() {
				if(audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormat.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};

		// Resolved only once for each instance.
		if (appNameId == -1) {
			appNameId = AppLabel.getResId(this);
		}
		
		// True when a metadata fetch was underway before recreation; it changes the age limit
		// passed to loadPlaylistFile below.
		boolean gettingTrackInfo = false;

		// Restores what onSaveInstanceState wrote, so the key names here must match the ones used
		// there.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if(pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text goes back on the title at once, before any service connection
			// updates it.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A caller can ask for a track to start by its index, or leave -1. Whichever of
		// onServiceConnected and updatePlaylistView first finds both a playlist and the service
		// consumes the request.
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		playPending = false;
		
		// While the playlist manager is already loading or expanding, this screen waits for its
		// broadcast rather than starting another load.
		boolean usePlaylistManager = Audioplayer_1597657375_4abc47c56b_PlaylistManager.isLoadingOrExpanding(this);
		
		if(!usePlaylistManager) {
			// hasFeedTracks inspects the track type and file arrays. With feed tracks the playlist
			// comes from the saved file; without them it is built synchronously below.
			playlistExpandable = Playlist.hasFeedTracks(this, R.array.Audioplayer_1597657375_4abc47c56b_track_types, R.array.Audioplayer_1597657375_4abc47c56b_track_files);
		
			if(playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day, AlarmManager.INTERVAL_DAY. 0 is passed
				// instead while a track-info dialog is shown or its metadata is still being
				// fetched after recreation.
				loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0L : AlarmManager.INTERVAL_DAY);
			} else {
				// The four parallel resource arrays give each track's file, title, description and
				// type, and the saved shuffle and repeat modes are applied to the built playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_FOLDER;
				builder = builder.withResources(this,
						R.array.Audioplayer_1597657375_4abc47c56b_track_files,
						R.array.Audioplayer_1597657375_4abc47c56b_track_titles,
						R.array.Audioplayer_1597657375_4abc47c56b_track_descriptions,
						R.array.Audioplayer_1597657375_4abc47c56b_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();
				
				updatePlaylistView();
			}
		} else {
			// The flags are computed only on a fresh start; after recreation the saved values
			// stand.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasFeedTracks(this, R.array.Audioplayer_1597657375_4abc47c56b_track_types, R.array.Audioplayer_1597657375_4abc47c56b_track_files);
			}
			
			// While the manager is expanding, the refresh action shows progress. Before the menu
			// exists, showRefreshAction only records the request.
			if(Audioplayer_1597657375_4abc47c56b_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}			
		}

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
		
		// -1 means there is no swatch text color yet, so the toolbar color comes from the toolbar
		// theme attribute.
		applyToolbarColors(-1);
	}
	
	/**
	 * The base activity calls this with a swatch color. A color of -1 leaves the controls'
	 * background as it is, and textColor, which may itself be -1, decides how applyToolbarColors
	 * gets its tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color != -1) {
			toolbarSwatch = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(textColor);
	}
	
	/**
	 * Sets toolbarColor from the given color, or for -1 from the theme that toolbar_theme resolves
	 * to. toolbarDimColor starts equal to it and is blended with that theme when the theme
	 * resolves. Play, pause, prev, next, the title and both time texts get the full color; shuffle
	 * and repeat get the dim one.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int theme = DeviceUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarColor = DeviceUtils.extractColor(DeviceUtils.loadTheme(this, theme));
			}
		} else {
			toolbarColor = color;
		}
		// When no theme resolves, the dim color stays equal to the main color.
		toolbarDimColor = toolbarColor;
		
		int theme = DeviceUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarDimColor = DeviceUtils.blendColor(DeviceUtils.loadTheme(this, theme), toolbarColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}
	}

	/**
	 * Runs when the bind completes. It takes the service object from the binder, brings the
	 * controls up to date and then reconciles playlists. A non-empty service playlist that matches
	 * ours is adopted, so both sides share one object; an empty or missing one is replaced by
	 * ours; a non-matching one is left as it is.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			refreshPlaybackUi();

			// When the service is paused on this list, the current time stops blinking.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// use any current playlist in audioService
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adopting the service's instance makes the shown list follow the service's
				// current index and state.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;

						// already playing, don't restart from previous start position
						audioService.startPosition = 0;

						// already playing, don't try to play in onStart
						audioService.setResumeOnPrepare(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// else set audioService to use our current playlist
					audioService.setPlaylist(playlist);

					// don't lose previously saved position
					audioService.startPosition = 0;
					
					// don't try to play in onStart because we have to reconcile first
					audioService.setResumeOnPrepare(false);
				}
				
				// A requested track takes precedence over a pending play of track 0, and both
				// flags are cleared after a single start.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					
					// so this is done last 
					playPending = false;
				} else if(playPending) {
					playTrack(0);

					// so this is done last 
					playPending = false;
				}
			}
			
			// update with loaded playlist
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Selects the cache database, merges the saved one into it and then starts a sync pass that
	 * aligns cache states with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache(AUDIO_CACHE_DATABASE);

			//source database to merge is in assets
			audioCacheService.mergeCache(SAVED_AUDIO_CACHE_DATABASE);
			startCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Re-creates what onStop released. Each step is guarded by its field so repeated starts do
	 * nothing twice, and the controls are refreshed from any service state already known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// bind to Service
		if (!audioServiceBound && !bindingInProgress) {
			// The flag is set before bindService so a second onStart during the bind does not bind
			// again. The bind intent carries the START action and player type 0.
			bindingInProgress = true;

			Intent audioIntent = new Intent("com.ixlerel.dev14189.app877130.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service reports state, now-playing text, position, track changes and errors on these
		// actions.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14189.app877130.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev14189.app877130.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev14189.app877130.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev14189.app877130.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev14189.app877130.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev14189.app877130.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager results: loaded, not loaded, saved, expanded and error.
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}			
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * On return from the stopped state, an expandable playlist is brought up to date from the
	 * manager's last status: EXPANDED triggers a fresh expand, and SAVED reloads the file with a
	 * one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Audioplayer_1597657375_4abc47c56b_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				requestExpandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(AlarmManager.INTERVAL_DAY);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		retaining = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The playlist is saved first, unless the manager is already saving or expanding. Then the
	 * sync task, both bindings and all three receivers are released, and the cached title and seek
	 * bar views are dropped so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if(playlistExpandable && !Audioplayer_1597657375_4abc47c56b_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindingInProgress is cleared as well, so the next onStart binds again.
		if(audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// With trackTitle null, the next refreshPlaybackUi replaces the title with the service's
		// current title.
		trackTitle = null;
		seekBar = null;
		// Collapses the refresh progress and clears the recorded start request.
		hideRefreshAction();
	}

	/**
	 * Cancels any metadata fetch and drops the references to the pending item and the service
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

    /**
     * Marks that a configuration change is keeping this instance's data; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back: the track info dialog state and texts, the pending
	 * metadata item, the status text, and the refresh and expandable flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is in progress; onCreate takes its presence as a fetch to
		// resume.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read and saved only while the dialog is open. Otherwise none is
		// saved and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);		

		outState.putString("StatusText", statusText);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
	 * afterwards. A playlist built without the arrays, carrying this screen's folder, modes and
	 * id, is first handed over as the manager's current playlist. The receiver then handles the
	 * manager's PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shows meanwhile.
	 */
	private void requestExpandPlaylist() {
		// (re)load playlist with resources
		Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1597657375_4abc47c56b_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_FOLDER;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		
		Audioplayer_1597657375_4abc47c56b_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids, not contents, are passed, so the manager reads the four arrays itself.
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1597657375_4abc47c56b_track_files);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1597657375_4abc47c56b_track_titles);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597657375_4abc47c56b_track_descriptions);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1597657375_4abc47c56b_track_types);

		// specify name of file to save playlist in
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// must opt in to saving
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshAction();
	}

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the scroll position, starts a cache sync and, with the service present, starts
     * a scheduled or pending track.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
			return;
        }

        if(recyclerView.getAdapter() == null) {
			// This activity is passed as the context, the item-click listener and the context-menu
			// listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1597657375_4abc47c56b));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
        
        restoreListIndex(); 
        startCacheSyncTask();

        if (playlist != null && audioService != null) {
        	// A scheduled track plays unless the service is paused on this same list. It is
        	// consumed either way so it cannot fire twice.
        	if (autoPlayTrack >= 0) {
        		// we have a scheduled track to start from the start --> always starts this track
        		boolean sameList = playlist.matches(audioService.getPlaylist());        		
        		// Worked case: if the service is paused on a different list, sameList is false and
        		// the scheduled track plays; if it is paused on this list, the track does not
        		// play.
        		if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else if(!playPending) {
        		// With nothing scheduled or pending, the method returns without touching
        		// playPending.
        		return;
        	} else {
        		boolean sameList = playlist.matches(audioService.getPlaylist());
        		
        		// don't overwrite a user request to play the current song
        		if (audioService.isActive() || (audioService.isPaused() && !sameList)) {
        			playTrack(0);
        		}
        	}
        	playPending = false;
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track from the start.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Moves the playlist to the position, gives the service the whole playlist and sends a play
	 * intent carrying the index. If the service is not bound, it is bound with the same intent,
	 * and the UI update waits for onServiceConnected. No intent is sent when the adapter has no
	 * item at the position or the service is absent.
	 */
	private void playTrack(int position) {
		PlaylistAdapter adapter;
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// this plays from the start
			audioService.startPosition = 0;

			// don't rely on playTrack to automatically start playing
			audioService.setResumeOnPrepare(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next refresh take the new track's title.
			trackTitle = null;

			if (!audioServiceBound) {
				// not bound to AudioService? so, bind it and then it will play
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// already bound to AudioService? so, show "playing" UI for current track
			refreshPlaybackUi();
		}
	}

	/**
	 * Shuffle and repeat modes are kept in this named file, apart from the activity's own
	 * preferences, which hold the list index.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev14189.app877130.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and to our playlist, updates the icon, stores the mode and
	 * shows the optional text; a null or empty text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String repeatText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if(playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);

		// save in prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (repeatText != null && repeatText.length() > 0) {
			showToast(repeatText);
		}
	}

	/**
	 * Sets the mode on the shown playlist and on the service's playlist, reorders the shown one
	 * for SHUFFLE, updates the icon, stores the mode and shows the optional text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String shuffleText) {
		if(playlist != null) {    				
			playlist.shuffleMode = shuffle;
			
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			
			// don't shuffle again if the service playlist already shares the order of ours
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.isEquivalentTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffle);

		// save in prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (shuffleText != null && shuffleText.length() > 0) {
			showToast(shuffleText);
		}
	}

	/**
	 * The stored preference wins. getSavedRepeatMode defaults to OFF and returns null only when
	 * getPrefs returns null, so only then do the playlist and service fallbacks apply.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException when the stored name is not a constant of the enum.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row that savePlaybackState stored, or to the top when
	 * nothing is stored.
	 */
	private void restoreListIndex() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the list position, plus the playlist's playback state name and current index, in the
	 * activity's own preferences. Nothing is stored without a layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is completely visible, for example an empty list. It is
			// stored as 0 so restoreListIndex scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
							editor.putString("playerState", playlist.playbackState.name());
							editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Pins share as an always-visible action. The refresh item is kept only when needed and
	 * remembered so progress can be shown on it, and a refresh requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Each time the menu opens, checks the submenu entries that match the current shuffle and
	 * repeat modes; a repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// prepare shuffle submenu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu sub = item.getSubMenu();
			if(sub != null) {
				
				int itemId = R.id.shuffle_mode_on;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}

				item = sub.findItem(itemId);
				if(item != null) {
					item.setChecked(true);	
				}
			}
		}
		
		// prepare repeat submenu
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu sub = item.getSubMenu();
			if(sub != null) {

				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = sub.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Items marked handled return true; everything else, including the shuffle entries, goes on to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		switch(item.getItemId()) {
		// Only shows a message that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	

			handled = true;
			break;

		// The list position is saved before the expand, so updatePlaylistView can restore it when
		// the new playlist arrives.
		case R.id.refresh:
			// let's explicitly save position in list and current playlist
			savePlaybackState();
			
			// request another expand
			requestExpandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;	
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;	
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;	
			} else {
				handled = false;
			}
			break;

		// The text comes from the service's current track when it has one, otherwise from the
		// playlist's current item, and otherwise it names the app. Example: service title "Song"
		// on an item with a title gives the listening_to text for "Song", then a space and the
		// item's url.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getCurrentTitle();
				// The no_track placeholder is never shared as a title, and the url is appended
				// only when the item has a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasTitle()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				}
			} else if (playlist != null && playlist.currentIndex() != -1) {
				text = getListeningToText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {			 
				text = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);
			handled = true;
			break;
		}		

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}

			handled = true;
			break;
			
		}
		
		if(handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both objects exist and the service's playlist matches the shown one; much of
	 * the UI handling depends on it.
	 */
	private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null) ? (playlist.matches(audioService.getPlaylist())) : false;
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service plays the list shown
	 * here; broadcasts about other lists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.ixlerel.dev14189.app877130.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.STATE");
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Playing and Preparing both show the pause button and start blinking. Preparing
				// also resets the bar and time to zero and takes the title from the service.
				case Playing:
					refreshPlaybackUi();

					setPlayControlsVisible(true);
					startBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					setPlayControlsVisible(true);
					startBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Paused:
					setPlayControlsVisible(false);

					if (blinkTimer != null) {
						blinkTimer.stop();
					}
					break;
				// The seek bar field may be null here, so it is looked up again. The title is
				// cleared unless it already shows no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					setPlayControlsVisible(false);
					startBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// tell the adapter to refresh everything
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev14189.app877130.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int from = intent.getIntExtra("com.ixlerel.dev14189.app877130.extra.SEEK_POSITION", 0);
					seekBar.setProgress(from);
					setCurrentTime(TimeFormat.format(from));
				}
			} else if ("com.ixlerel.dev14189.app877130.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, which matches the
				// Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev14189.app877130.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the long-press menu for a selectable row. Each item carries the row position as its
	 * id and a group naming the action. Track info appears only when the playlist returns an item,
	 * and ringtone only on devices with telephony.
	 */
	@Override
	public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isSelectable(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				String labelTrackInfo = getString(R.string.audio_context_menu_track_info);
				
				menu.add(TRACK_INFO, position, 0, labelTrackInfo);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				String label = getString(R.string.audio_context_menu_ringtone);
				menu.add(RINGTONE, position, 0, label);
			}
	
			if (notificationEnabled) {
				String label = getString(R.string.audio_context_menu_notification_sound);
				menu.add(NOTIFICATION_SOUND, position, 0, label);
			}

			if (alarmEnabled) {
				String label = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(ALARM_SOUND, position, 0, label);
			}

			if (shareEnabled) {
				String label = getString(R.string.audio_context_menu_share);
				menu.add(SHARE, position, 0, label);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id is the position of the track in the playlist
		int position = item.getItemId();
		// -1 is not a track position, so the base class handles the item.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// The progress dialog's prepare step reads pendingItem and starts the fetch
					// for it.
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
			break;

		case RINGTONE:
			if (ringtoneEnabled) {
				// With write-settings access, the storage permission is checked next. Without it,
				// the system settings screen is requested first, and onActivityResult resumes the
				// chain.
				if (canWriteSettings()) {
					requestStoragePermission(RINGTONE_PERMISSIONS_REQUEST, position);
				} else {
					requestWriteSettings(RINGTONE_PERMISSIONS_REQUEST, position);
				}
			}
			break;
		case NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
				} else {
					requestWriteSettings(NOTIFICATION_PERMISSIONS_REQUEST, position);
				}
			}
			break;
		case ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(ALARM_PERMISSIONS_REQUEST, position);
				} else {
					requestWriteSettings(ALARM_PERMISSIONS_REQUEST, position);
				}
			}
			break;
		case SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = getListeningToText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);

					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Only for remote, non-live items. A play intent for this track and playlist is wrapped in
		// a PendingIntent, together with a second PendingIntent that loads the playlist file. The
		// cache service receives it with the download request, either directly or, when not bound,
		// through a DOWNLOAD intent with autoplay set.
		case DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
					int requestCode = RequestCodes.next();

					Playlist enqueueTo = playlist;
					String enqueueTitle = audioItem.title;
					Intent requestIntent = new Intent("com.ixlerel.dev14189.app877130.audio.action.PLAY", null, this, AudioService.class);
					requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX", position);
					requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);
					if (enqueueTo != null) {
						requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_ID", enqueueTo.id);
					}
					requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1597657375_4abc47c56b_PlaylistManager.getActionPrefix());
					if (enqueueTitle != null && !enqueueTitle.isEmpty()) {
						requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TITLE", enqueueTitle);
					}

					Intent resultIntent = Audioplayer_1597657375_4abc47c56b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

					PendingIntent loadEnqueue = PendingIntent.getService(this, RequestCodes.next(), resultIntent,	0);
					requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_LOAD_INTENT", loadEnqueue);

					// download the media and play it when done
					PendingIntent enqueue = PendingIntent.getService(this, requestCode, requestIntent, 0);
					if (enqueue != null) {
						if(audioCacheService != null) {
							// download and play when done
							audioCacheService.enqueueDownload(audioItem.url, false, true, enqueue);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", audioItem.url);

							// download and play when done
							downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT", enqueue);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues the file without playing it, and only for remote, non-live items.
		case DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
					if (audioCacheService != null) {

						audioCacheService.requestDownload(audioItem.url);

					} else {
						Intent requestIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", audioItem.url);

						// download but don't play when done
						requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY",
								false);

						startService(requestIntent);
					}
				}
			}
			break;
			
		case CANCEL_DOWNLOAD:
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case PLAY:
		case PLAY_NOW:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop are ignored unless the service plays this list and the row is selectable.
		case PAUSE:
			if(audioService != null && playlist != null) {
				boolean play = playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position);
				if(play) {
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);

					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			break;

		case STOP:
			if(audioService != null && playlist != null) {
				boolean play = playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position);
				if(play) {
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);
					
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			break;

		// On the playing list, the service seeks to 0 and the cached progress is cleared.
		// Otherwise only the cached progress is cleared, and only when the cache service is bound.
		// The list redraws only if something was reset.
		case RESET_PROGRESS:
			if(audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(position)) {
					audioService.startPosition = 0;
					audioService.setResumeOnPrepare(false);

					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setCacheProgress(playlist.uriAt(position), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setCacheProgress(playlist.uriAt(position), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Deletes through the bound cache service, or through a DELETE intent when the service is
		// not bound.
		case DELETE_CACHE:
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.url);
						
					} else {
						Intent requestIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						requestIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", audioItem.url);
						
						startService(requestIntent);
					}
				}
			}
			break;

		// Groups not listed here go to the base class.
		default:
			return super.onContextItemSelected(item);
		}

		// Every listed group consumes the selection, even when its checks skipped the action.
		return true;
	}
	
	/**
	 * Records the request and position. If storage write is already granted, the sound is set at
	 * once; otherwise the permission is requested, first through an explanation dialog when the
	 * system says one should be shown. The pending pair is cleared after an immediate set, on
	 * decline or cancel of the dialog, and in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int request, int position) {
		
		// save for later if needed
		pendingRequestCode = request;
		pendingItemIndex = position;

		// check
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode is used because the answer arrives
							// later; it holds the same request.
							ActivityCompat.requestPermissions(Audioplayer_1597657375_4abc47c56b.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				        default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
				            break;
				        }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
			
		} else {
			// already has permission!
			switch(request) {
			case RINGTONE_PERMISSIONS_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSIONS_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSIONS_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
		new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, positive)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}
	
	/**
	 * For the three sound requests, a granted first permission sets the sound for the stored
	 * position, and a denial does nothing. The pending state is cleared after every result,
	 * including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
		switch (request) {
		case RINGTONE_PERMISSIONS_REQUEST:
		case NOTIFICATION_PERMISSIONS_REQUEST:
		case ALARM_PERMISSIONS_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grants.length > 0
					&& grants[0] == PackageManager.PERMISSION_GRANTED) {
				
				switch(request) {
				case RINGTONE_PERMISSIONS_REQUEST:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSIONS_REQUEST:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSIONS_REQUEST:
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(request, permissions, grants);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Shows an explanation dialog. OK opens the system screen for this app's write-settings access
	 * with WRITE_SETTINGS_PERMISSIONS_REQUEST, and onActivityResult continues with the stored
	 * request.
	 */
	private void requestWriteSettings(final int request, int position) {

		pendingRequestCode = request;
		pendingItemIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev14189.app877130"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
	           @Override
               public void onCancel(DialogInterface dialog) {
	        	    pendingRequestCode = -1;
					pendingItemIndex = -1;
               }
          }
		);
	}
		
	/**
	 * Below API 23 there is no runtime grant for writing settings, so the method reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Completes a metadata fetch. It clears the request, then on the handler's thread closes the
	 * progress dialog, fills the dialog texts and opens the track info dialog scrolled to the top.
	 * A null or empty result keeps only the item title. Otherwise the description follows the
	 * title after a blank line, and a status block lists the online state, listener counts and
	 * bitrate. Artist, album and year are always cleared.
	 */
	void onTrackInfoReady(final AudioItem item, final FileResult result) {
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);

					if (result == null || result == FileResult.empty()) {
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");
						
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Any nonzero online value selects the online text.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
											+ lineSeparator
											+ getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerTotal)
											+ lineSeparator
											+ getString(R.string.metadata_peak_listeners, result.peakListeners)
											+ lineSeparator
											+ getString(R.string.metadata_max_listeners, result.maxListeners)
											+ lineSeparator
											+ getString(R.string.metadata_bitrate, result.bitrate)
											;
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);
				}
			});
		}
	}

	/**
	 * Forgets the finished metadata request, as onTrackInfoReady does, so that a new one can
	 * start.
	 */
	void clearMetadataRequest() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Newly filled track info is shown from its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog built for an earlier track, so that showDialog builds it anew.
	 */
	void removeTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * A null url never counts as new, and neither does a url equal to the last stream with empty
	 * metadata. Example: with lastBadHtml "x", url "x" gives false and url "y" gives true.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Builds the two managed dialogs: the track info dialog, whose OK and cancel both clear
	 * showingTrackInfo, and an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;	
						}
					})
					.create();
			break;

		case DIALOG_PROGRESS_ID:
			dialog = new ProgressDialog(this);
			ProgressDialog progress = (ProgressDialog) dialog;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling while a fetch runs cancels the fetch and removes the dialog, so the next
			// showDialog builds a new one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						
						pendingItem = null;

						removeDialog(DIALOG_PROGRESS_ID);
					}
				}
			});

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs before each showing. For track info it fills the views and hides the heading, rule and
	 * text of every empty section. For progress it starts the fetch that suits the pending item:
	 * stream metadata for live sources, asset metadata for bundled files and remote metadata
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO_ID:
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(tv != null) {
				if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
					tv.setText(getString(R.string.track_has_no_title));
				} else {
					tv.setText(trackInfoTitle);
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if(line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if(textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(sv != null) {
						// The scroll is posted so it runs after layout has measured the new text;
						// trackInfoScrollY is the restored offset, or 0 for fresh info.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}	
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(textView != null) {
					textView.setVisibility(View.GONE);
				}
			}	
			break;
		case DIALOG_PROGRESS_ID:
			final AudioItem item = pendingItem;
			// Without an item, the progress dialog closes itself; the removal is posted so it runs
			// after this preparation finishes.
			if(item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_ID);
						}
					});
				}
			} else {
				if (item.source.isLive()) {
					// A stream whose last fetch came back empty is answered at once with an empty
					// result, and no new fetch starts.
					if(isNewTrackInfo(item.url)) {
						pendingItem = item;
						
						StreamMetadataTask.Callback callback = new OnStreamMetadataRetrieved(item);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						metadataTask = task;
						task.execute(new String[]{item.url});
					} else {
						onTrackInfoReady(item, FileResult.empty());
					}
				} else {
					pendingItem = item;

					OnMetadataRetrieved callback = new OnMetadataRetrieved(item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
						try {
							String url = item.url;

							// Asset urls are relative to the playlist's audio folder when one is
							// set. For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
							// A dialog restored while the playlist still loads has no playlist
							// yet: the tracks sit in the screen's folder.
							String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							// openFd fails for assets that are missing or stored compressed; the
							// catch closes the dialog and shows a message.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch(IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS_ID);
										Toast.makeText(Audioplayer_1597657375_4abc47c56b.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						metadataTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			break;
		default:
			break;	
		}
	}
	
	/**
	 * Records whether the stream gave metadata. A real result clears lastBadHtml; a null or empty
	 * one stores the url so that isNewTrackInfo skips the stream next time.
	 */
	private class OnStreamMetadataRetrieved implements StreamMetadataTask.Callback {

		AudioItem item;
		
		OnStreamMetadataRetrieved(AudioItem trackItem) {
			item = trackItem;
		}
		
		@Override
		public void onMetadataLoaded(FileResult result) {
			if(result != null && result != FileResult.empty()) {
				lastBadHtml = null;
			} else {
				lastBadHtml = item.url;
			}
			
			onTrackInfoReady(item, result);
		}

		public void onMetadataCancelled() {
		}
	}

	/**
	 * Passes file metadata straight to onTrackInfoReady and leaves lastBadHtml unchanged.
	 */
	private class OnMetadataRetrieved implements MetadataTask.Callback {
		
		AudioItem item;
		
		OnMetadataRetrieved(AudioItem trackItem) {
			item = trackItem;
		}
		
		@Override
		public void onMetadataLoaded(FileResult result) {
			onTrackInfoReady(item, result);
		}

		public void onMetadataCancelled() {
		}
	}
	
    /**
     * Overridden with an empty body, so the base class version does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Back from the write-settings screen, the grant is checked directly rather than through
	 * resultCode. On success the stored request continues to the storage permission; otherwise the
	 * pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case WRITE_SETTINGS_PERMISSIONS_REQUEST:
			if (canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When there is no TelephonyManager, telephony counts as present; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) ? true : (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks that storage is mounted, that the position is selectable, that the item is not live
	 * and, for ringtones, that the device has telephony. A failed check shows a toast, most of
	 * which name the sound type. The work then goes to SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
	   	if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();

			return;
	   	}
		
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isSelectable(position)) {
				item = playlist.getItem(position);
			}
			if(item != null) {
				if (item.source.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.ixlerel.dev14189.app877130.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}
	
	/**
	 * Any type other than the three RingtoneManager types throws; setRingtone, its only caller
	 * here, passes only those.
	 */
	private String getRingtoneLabel(int type) {
		String label = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}
	
	/**
	 * Builds the body of the listening_to message. A null item, or one with neither a title nor a
	 * url, gives the message with empty text.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";
		// With no title the url is used instead. A full example: title "Intro", album "Live",
		// artist "Band" becomes "Intro (Live, Band)", then a space and the url.
		if (item == null
				|| item.title == null
				|| item.title.length() == 0) {
			if (item != null && item.url != null && item.url.length() > 0) {
				// use url for title if none available
				text = item.url;
			}
		} else {
			// title
			text = item.title;

			// album (artist, year)
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			// The album leads when present, followed by the artist and the year. Without an album
			// the artist leads, and a year on its own stands alone; for example, an artist "Band"
			// alone gives " (Band)".
			if (hasAlbum || hasArtist || hasYear) {
				text += " (";

				if (hasAlbum) {
					text += album;

					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasArtist) {
					text += artist;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}

				text += ")";
			}

			// url
			if (item.hasTitle()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.url;
			}
		}

		// canned message
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Dispatches control bar taps by view id. Play hands the shown playlist to the service and
	 * starts its current index, or 0 without a playlist. Prev and next go to the service when it
	 * plays this list; otherwise they only move the shown playlist's cursor and redraw. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// use the playlist we're browsing
					audioService.setPlaylist(playlist);

					// this plays from the start
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex()
									: 0);
					intent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);

					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeat = getRepeatMode();
				switch(repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));	
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress or, when the menu is not built yet,
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}	
	}
	
	/**
	 * The recorded request is cleared whether or not the item exists.
	 */
	private void hideRefreshAction() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Recomputes the control bar. When the service is missing or plays another list, the bar is
	 * disabled and zeroed, the title shows no_track and the time blinks. Otherwise the bar's
	 * maximum is the track duration, the position and times come from the service, polling starts
	 * while it plays, and a seek listener is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrent()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayControlsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				startBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second polling loop that progressRunnable then keeps
						// going.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    
					@Override    
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
						// Only drags by the user seek, and only while this list is current;
						// setProgress calls from the polling loop report fromUser as false and are
						// ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}    
					@Override    
					public void onStartTrackingTouch(SeekBar seekBar) {
					}    
					@Override    
					public void onStopTrackingTouch(SeekBar seekBar) {
					}    
				});

				setPlayControlsVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved file, passing maxAge in milliseconds as the age
	 * limit. The receiver handles PLAYLIST_LOADED, and on PLAYLIST_NOT_LOADED it requests an
	 * expand.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.action.LOAD", null, this, Audioplayer_1597657375_4abc47c56b_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);	
	}	
	
	/**
	 * Hands the shown playlist to the manager as its current one, then asks the manager to write
	 * it to the playlist file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.action.SAVE", null, this, Audioplayer_1597657375_4abc47c56b_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		Audioplayer_1597657375_4abc47c56b_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	// hands a freshly loaded playlist to the audio service, keeping the current track where possible
	private void reconcilePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist object that matches the new one, the current
		// track is carried over. The service's index is used if it still points at the playing
		// item; otherwise the item is searched in the new list, first by item and then by url. A
		// non-selectable index leaves the new list's own index, and a service playlist that
		// matches neither returns early.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.resetState();

				if (!audioPlaylist.isSame(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}

					int index = audioPlaylist.currentIndex();
					if (index == -1
							|| !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isSelectable(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Handles playlist manager results. A loaded or expanded list replaces the shown one, keeps
	 * the current shuffle and repeat modes, is reconciled with the service and shown; a loaded
	 * list is also saved again and refreshes the controls. A failed load falls back to an expand,
	 * and an expand error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingCurrent = false;
				// playingCurrent is computed against the old playlist, before the swap, and a
				// service with no playlist counts as well.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {					
					playingCurrent = true;
				}
				
				// The modes are read before the playlist changes, so getRepeatMode's fallbacks,
				// when used, see the old list.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1597657375_4abc47c56b_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					reconcilePlaylist(playlist);
				
					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				
					savePlaylistFile();
				
					if (playingCurrent) {
						// replace audioService playlist --> revert to new repeat and shuffle
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				
					refreshPlaybackUi();
				
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestExpandPlaylist();
			} else if("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {	
				boolean playingCurrent = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {					
					playingCurrent = true;
				}
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist expandedPlaylist = Audioplayer_1597657375_4abc47c56b_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					reconcilePlaylist(playlist);
				
					updatePlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				
					if (playingCurrent) {
						// replace audioService playlist --> revert to new repeat and shuffle
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshAction();
			} else if("com.ixlerel.dev14189.app877130.Audioplayer_1597657375_4abc47c56b.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * SHUFFLE only recolors the current drawable with the full tint; SEQUENTIAL and any other
	 * value reset the drawable and dim it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {

			switch (shuffle) {
			case SHUFFLE:
				ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain drawable and
	 * differ only in tint, full versus dim.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {

			switch (repeat) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(DeviceUtils.getColorAttr(this, R.attr.colorPrimary));
				iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				iv.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * These setters find their view lazily and cache it; a missing view is ignored.
	 */
	private void setTotalTime(String text) {
		if(timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if(timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so it always holds the last requested
	 * text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if(trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitle != null) {
			trackTitle.setText(text);	
		}
	}

	/**
	 * Does nothing until setCurrentTime has found timeCurrent; the time view starts out visible.
	 */
	private void startBlink() {
		if(blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows and play hides only when playing is true and the service plays the shown list;
	 * in every other case play shows.
	 */
	private void setPlayControlsVisible(boolean playing) {
		boolean isPlayingCurrent = playing && isPlayingCurrent();
				
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Runs a new CacheSyncTask in place of one still running.
	private void startCacheSyncTask() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task object is created each time, since an AsyncTask instance can execute only
		// once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Returns false when the cache service is missing or the key is empty; otherwise checks that a
	 * file exists at the cache service's local path for that key.
	 */
	private boolean isCachedFilePresent(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getLocalPath(key)).exists();
	}

	/**
	 * Walks the shown playlist in the background and aligns each cached entry's state with the
	 * settings and with playback. It returns whether anything changed, and onPostExecute redraws
	 * the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's fields directly.
		 */
		Audioplayer_1597657375_4abc47c56b activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// keepCached decides whether downloaded files stay pinned, and startQueued whether
				// queued entries start downloading now.
				final boolean keepCached = CacheSettings.isKeepCached();
				final boolean startQueued = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					final boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// With another list playing, rows are compared with AudioItem.empty(), so no
					// row should match as current.
					AudioItem current = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.isSameAs(current);

							if (activity.audioCacheService.isCacheReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry stays pinned only when keepCached is true and
								// the file is still present. A downloaded entry is
								// pinned under the same test, otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!(keepCached && activity.isCachedFilePresent(cacheItem.path))) {
										activity.audioCacheService.setCachePinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setCachePinned(uri, true);
									} else {
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheItemState cacheItemState = cacheItem.state;
								if (startQueued && cacheItemState == CacheItem.CacheItemState.QUEUED) {
									// need to perform download, not just set state
									if (item.isRemote() && !item.source.isLive()) {
										activity.audioCacheService.requestDownload(item.url);
									}
								} else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING)
										&& (!playingCurrent || !isCurrent)) {
									// A row still marked playing or streaming that is not the
									// service's current track is marked stopped.
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the service: streaming or playing
							// while it plays, paused while paused. In any other state the row is
							// left unchanged and changed is not set.
							if (playingCurrent && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service only pinning is checked. A pinned entry loses its pin
					// unless it is kept and its file is present; a downloaded entry gains a pin
					// under the same test or drops to NONE.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;

							if (activity.audioCacheService.isCacheReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setCachePinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setCachePinned(uri, true);
									} else {
										activity.audioCacheService.setCacheState(uri, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground; the list redraws only when something changed and
			// the task was not cancelled.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
