/*
 * Plays a playlist of audio tracks through a bound AudioService and mirrors the player's state in
 * a control bar, a seek bar and a RecyclerView list, while a bound AudioCacheService holds each
 * track's cache state. A playlist comes either from packaged resource arrays or, when feed tracks
 * exist, from a separate playlist manager service that loads, expands and saves a JSON file and
 * answers through local broadcasts. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so code reaching audioService or
 * cacheService has to handle null. Context-menu actions pass a track through a write-settings and
 * storage permission chain before handing it to SetRingtoneService. A two-dialog flow fetches
 * track metadata in background tasks and then shows it, and shuffle and repeat modes are stored in
 * a private preferences file and pushed to both the local playlist and the service's playlist.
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
 * Acts as the click listener for every transport button and as the playlist adapter's row-click
 * and context-menu callback, so taps and long presses on rows are routed back into this activity.
 */
public class Audioplayer_1597659087_be39c46b3c extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextListener {

    /**
     * Seeds all five feature flags below when an instance is built, so changing it turns the
     * ringtone, notification, alarm and share context items and the share action bar item on or
     * off together.
     */
    private static boolean defaultEnabled = true;

    /* Enable or disable context menu items for setting sounds. */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;

    /* Enable or disable context menu item for sharing sounds. */
    private boolean shareEnabled = defaultEnabled;

    /* Enable or disable share action. */
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so the
        // list can change without touching this class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1597659087_be39c46b3c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the type name and appends a suffix: "Audio" becomes "audio", so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //<editor-fold desc="Save State">
    private static final String LISTINDEX_KEY = "listIndex";
    /**
     * PLAYERSTATE and CURRENTTRACK are written into getPreferences by saveListPosition together
     * with LISTINDEX; the keys from here down go into the instance-state Bundle instead.
     */
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENTTRACK_KEY = "currentTrack";

    /**
     * Holds the Parcelable pendingItem, so a metadata request that was running when the activity
     * was destroyed is started again after recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing and its view exists; onCreate reads it
     * back with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    /**
     * These four flags are restored in onCreate before the playlist logic runs, so the refresh
     * spinner and the refresh menu item survive rotation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    //</editor-fold>

    //<editor-fold desc="Variables">
    int appNameId = -1;
    /**
     * Changed only when the toolbar swatch reports a colour other than -1, and then painted onto
     * the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; playback code
     * compares it with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;

    /**
     * Which ringtone action is waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It survives the round trip through the settings screen and is reset to -1
     * whenever the flow ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position whose track is waiting on a permission, paired with pendingRequestCode; -1
     * means none.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop unbinds but leaves the
     * reference in place.
     */
    private AudioService audioService;
    /**
     * Takes bindService's return value, so it stays false when binding fails; onServiceConnected
     * sets it true again.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects and again after onStop.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    //<editor-fold desc="Data">
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Both are created in onCreate; later code reads playlistView's adapter without a null check,
     * so the layout has to contain the recycler.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;
    //</editor-fold>

    private Toast toast = null;

    //<editor-fold desc="Colors">
    private int activeIconColor = 0xDFFFFFFF;
    /**
     * Starts equal to the active colour; applyThemeColors replaces it with a blend whenever the
     * toolbar theme attribute resolves.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    //</editor-fold>

    //<editor-fold desc="Controls">
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and cached; onStop and playTrack null some of them so the
     * next access looks them up again.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //</editor-fold>

    //<editor-fold desc="Track Info">
    private View trackInfoView;
    /**
     * True while the track info dialog is up; it is saved in the Bundle, cleared by the dialog's
     * OK and cancel handlers, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text, saved on rotation and reapplied by a posted
     * scrollTo.
     */
    int trackInfoScrollY;

    /**
     * Filled by loadTrackMetadata on the UI thread and read by onPrepareDialog; null or empty
     * values hide their section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata is being fetched, or null; it is parcelled into the Bundle so the
     * loading dialog can restart the request after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running metadata request; cancelling the loading dialog cancels it, and so does
     * onDestroy.
     */
    MetadataTask metadataTask;

    /**
     * Compared with a stream URL in needsMetadataRefresh; volatile so a write on one thread is
     * seen on another.
     */
    volatile String lastMetadataHtml;
    //</editor-fold>

    //<editor-fold desc="Playlist Manager">
    /* If true, then the user can load an updated playlist. */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Null until the options menu is built, and stays null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner later and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists with
     * feed tracks.
     */
    private boolean needRefreshAction;
    //</editor-fold>

    //<editor-fold desc="State">
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it stops
     * onStart from binding twice.
     */
    private boolean serviceBinding = false;

    /* Toggled by the blink timer to show or hide the current time. */
    private boolean blinkVisible = false;
    //</editor-fold>

    /* Posts track info updates to the UI thread. */
    private final Handler handler = new Handler();
    /**
     * All receivers use this local manager, so they hear only broadcasts sent inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    /* Initial rotation of screen */
    private int initialRotation = -1;

    /**
     * At most one task runs at a time: startCacheStateTask cancels the previous one, and onStop
     * cancels and clears it.
     */
    private CacheStateTask cacheStateTask;

    /* Track to play once the service is connected, or -1. */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If toolbarColor is -1, the active colour is taken from the toolbar theme attribute;
     * otherwise the given colour is used. Playback controls and time texts get the active colour,
     * and the shuffle and repeat indicators get the inactive one. For example, -1 with no theme
     * attribute keeps the current activeIconColor, which starts as 0xDFFFFFFF.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = DeviceUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeIconColor = DeviceUtils.extractColor(DeviceUtils.loadTheme(this, toolbarThemeId));
            }
        } else {
            activeIconColor = toolbarColor;
        }

        // Inactive starts as a copy of active, so when the theme attribute is missing both
        // indicators match the controls.
        inactiveIconColor = activeIconColor;
        int colorThemeResId = DeviceUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorThemeResId != 0) {
            inactiveIconColor = DeviceUtils.blendColor(DeviceUtils.loadTheme(this, colorThemeResId), this.activeIconColor);
        }

        // Every lookup is null-checked because the music controls stub may not have inflated.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour according to the mode.
        final ImageView indicatorShuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
        // A background of -1 leaves the controls bar untouched, while the foreground is passed on
        // as-is, so -1 makes applyThemeColors fall back to the theme.
        if (toolbarBackgroundColor != -1) {
            this.toolbarBackgroundColor = toolbarBackgroundColor;
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the views, restores saved state and then chooses between a feed-backed playlist
     * (loaded or expanded by the manager service) and a packaged one built at once from resources.
     * The order matters: saved flags such as showingTrackInfo have to be read before the playlist
     * branch, because they decide the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1597659087_be39c46b3c_activity_title);

        // Inflates the music controls into the stub; View.NO_ID leaves the inflated root with its
        // own id instead of one taken from the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null)
            indicatorShuffleButton.setOnClickListener(this);
        final ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null)
            indicatorRepeatButton.setOnClickListener(this);

        // Used without a null check, so audio_main has to contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once per instance; it supplies the app label for share text.
        if (appNameId == -1) {
            appNameId = AppLabel.getResId(this);
        }

        // Becomes true when a metadata request was in progress before recreation, and then forces
        // the playlist load below to use a maximum age of 0.
        boolean dataChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastMetadataHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                dataChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            // A restored status text is pushed straight into the title view so the bar does not
            // flash the default text.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Track index to start once both the playlist and the service are ready, or -1;
            // refreshPlaylistView or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistLoad = false;

        // When the manager service is idle, this screen decides how to get its playlist; when it
        // is busy loading or expanding, the broadcast receiver installs the result later.
        if (!Audioplayer_1597659087_be39c46b3c_PlaylistManager.isLoadingOrExpanding(this)) {

            /* Check if we have access to an updatable playlist. */
            playlistExpandable = Playlist.hasFeedTracks(this, R.array.Audioplayer_1597659087_be39c46b3c_track_types, R.array.Audioplayer_1597659087_be39c46b3c_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally accepts a saved file up to one day old (AlarmManager.INTERVAL_DAY,
                // 86,400,000 ms); while track info is showing or a metadata request is pending it
                // passes 0 instead.
                loadPlaylist(!showingTrackInfo && !dataChanged ? AlarmManager.INTERVAL_DAY : 0);
            } else {
                /* Create a "packaged" playlist (i.e. app local assets). */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1597659087_be39c46b3c/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1597659087_be39c46b3c_track_files,
                        R.array.Audioplayer_1597659087_be39c46b3c_track_titles,
                        R.array.Audioplayer_1597659087_be39c46b3c_track_descriptions,
                        R.array.Audioplayer_1597659087_be39c46b3c_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the values restored from
            // the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasFeedTracks(this, R.array.Audioplayer_1597659087_be39c46b3c_track_types, R.array.Audioplayer_1597659087_be39c46b3c_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if an expansion was already running when the activity was created.
            if (Audioplayer_1597659087_be39c46b3c_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            initialRotation = display.getRotation();
        }

        // Resolves icon colours from the theme now; a later toolbar swatch may replace them.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        // Binds the audio service with its START action and player type 0, and the cache service,
        // then registers the receivers. The flags keep a second onStart from binding again while a
        // binding is still in flight.
        super.onStart(); // Always call the superclass method first

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.ixlerel.dev14189.app877130.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores bindService's result so a failed bind leaves the flag false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the binding completes; with no service it shows the idle state, and
        // onServiceConnected refreshes the UI again once connected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // For feed playlists this rereads the manager's stored status: EXPANDED starts a new
        // expansion, and SAVED reloads the file with a one-day maximum age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audioplayer_1597659087_be39c46b3c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    @Override
    public void onPause() {
        // Saves the list scroll position on every pause so restoreListPosition can return to it,
        // and ends the retaining-instance window.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the banner again once the delayed ad load arrives.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        // Saves a feed playlist first (unless the manager is already saving or expanding), then
        // cancels the cache task, unbinds both services and unregisters all receivers. Saving
        // comes first because savePlaylist hands over the current playlist before anything is torn
        // down.
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1597659087_be39c46b3c_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Resetting serviceBinding together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes later code look them up again; in particular, a null
        // trackTitleView makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner because the manager's answer will no longer reach this
        // unregistered receiver.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch before super.onDestroy, so a result arriving late finds
        // pendingItem and the task cleared.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold desc="Save Instance State">
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info fields and the playlist-manager flags; onCreate reads them back, which
     * is why onRestoreInstanceState only calls super.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Written only when non-null, so a missing key restores pendingItem as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastMetadataHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Takes the scroll offset from the live dialog view; if the dialog is not showing, no
        // offset is stored and 0 is restored.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    //</editor-fold>

    //<editor-fold desc="Playlist Manager">
    private void expandPlaylist() {
        // Starts an expansion on the manager service using the application context. A playlist
        // carrying only path, modes and id is stored as the manager's current playlist before
        // startService is called, and the extras pass the resource array ids, the file name and a
        // save-after-expanding flag. The answer arrives as PLAYLIST_EXPANDED or as ERROR with
        // ERROR_EXPANDING.
        final Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1597659087_be39c46b3c_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1597659087_be39c46b3c/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1597659087_be39c46b3c_track_files);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1597659087_be39c46b3c_track_titles);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1597659087_be39c46b3c_track_descriptions);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1597659087_be39c46b3c_track_types);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", "Audioplayer_1597659087_be39c46b3c_playlist.json");
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop collapses
        // it.
        startRefreshAnimation();
    }

    /**
     * Does nothing without the list view. Otherwise it installs an adapter the first time or swaps
     * the playlist into the existing one, restores scroll, reconciles cache state and then serves
     * any pending auto-play. For example, with autoPlayTrack 3: an active service plays track 3; a
     * paused service on the same list is left paused; a paused service on another list plays 3. In
     * every case the request is then dropped.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        boolean sameList = false;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1597659087_be39c46b3c));
        } else {
            final PlaylistAdapter playlistAdapter = ((PlaylistAdapter) playlistView.getAdapter());
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheStateTask();

        // With no service yet, autoPlayTrack and pendingPlaylistLoad are kept so
        // onServiceConnected can act on them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (pendingPlaylistLoad) {
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(0);
                    }
                }

            } else {
                // Neither request is pending, so nothing is cleared.
                return;
            }

            pendingPlaylistLoad = false;
        }
    }

    /**
     * Moves the local index, then looks the item up through the adapter and stops if there is none
     * (no adapter, or a position out of range). It then hands the whole playlist to the service,
     * asks for a fresh start without resume-on-prepare and sends the play action with TRACK_INDEX.
     * playlistView is used without a null check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter playlistAdapter = ((PlaylistAdapter) playlistView.getAdapter());
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the new track's title
            // instead of keeping the old one.
            trackTitleView = null;

            // An unbound service is bound with the same play intent, and onServiceConnected then
            // refreshes the UI; a bound one is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the keep-cached and auto-download
     * settings and, when the audio service is known, with what it is playing. Its activity field
     * has to be set before execute; the result is a Boolean telling whether anything changed, and
     * onPostExecute uses it to redraw the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audioplayer_1597659087_be39c46b3c activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a connected cache service the task does nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {

                // A pinned entry stays pinned only while keepCached is true and its file still
                // exists. A DOWNLOADED entry is pinned under the same condition and is reset to
                // NONE otherwise.
                boolean keepCached = CacheSettings.isKeepCached();
                // Auto-download applies only to QUEUED entries, further down.
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this same playlist;
                    // otherwise an empty item is the comparison target.
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on every item so that cancel(true) from a newer task or from
                        // onStop ends the loop promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemSame = item.isSameAs(current);

                            // Only entries whose cache record is ready are touched; other entries
                            // keep their state.
                            if (activity.cacheService.isCacheReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.cacheFileExists(cacheItem.path))) {
                                        activity.cacheService.setCachePinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        if (keepCached && activity.cacheFileExists(cacheItem.path)) {
                                            activity.cacheService.setCachePinned(uri, true);
                                        } else {
                                            activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the cacheItem fetched above, after the
                                // pin handling.
                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a QUEUED remote track is requested, while
                                // live streams are never downloaded; in this branch the
                                // stale-playback check below is skipped.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(item.url);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item in this list is stale and is set to
                                    // STOPPED.
                                    if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                        if (!(matches && itemSame)) {
                                            activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while sound
                            // plays, or PAUSED. For example, a stream playing item 2 turns item 2
                            // to STREAMING, and any other item marked PLAYING becomes STOPPED.
                            if (matches && itemSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pin and DOWNLOADED rules run; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.isCacheReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.cacheFileExists(cacheItem.path))) {
                                        activity.cacheService.setCachePinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        if (keepCached && activity.cacheFileExists(cacheItem.path)) {
                                            activity.cacheService.setCachePinned(uri, true);
                                        } else {
                                            activity.cacheService.setCacheState(uri, CacheItem.CacheItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws the list only for a task that was not cancelled and made a change, so a
            // superseded task cannot redraw over a newer one.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /* Runs a new CacheStateTask in place of one still running. */
    private void startCacheStateTask() {
        // Each run needs a new AsyncTask instance; cancelling the old one first keeps a single
        // reconciliation running.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
        }
        cacheStateTask = new CacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    /* True if the cached file for the given path exists on disk. */
    private boolean cacheFileExists(String path) {
        // False when the cache service is missing or the path is null or empty; otherwise the path
        // is mapped through getLocalPath before the file is checked.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Asks the manager to load the saved playlist file. `maxAge` is the maximum age in milliseconds,
     * sent as MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.action.LOAD", null, this, Audioplayer_1597659087_be39c46b3c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", "Audioplayer_1597659087_be39c46b3c_playlist.json");
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Stores this screen's playlist as the manager's current playlist and asks it to write the
        // JSON file; the answer, PLAYLIST_SAVED or ERROR with ERROR_SAVING, needs no action here.
        final Intent intent = new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.action.SAVE", null, this, Audioplayer_1597659087_be39c46b3c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.FILENAME", "Audioplayer_1597659087_be39c46b3c_playlist.json");
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track position. If the
     * service's playlist is not the same as this.playlist and does not match the new one, the
     * service is left alone. Otherwise the index is carried over, or rebuilt by finding the
     * service's current item in the new list, first by item and then by URL. For example, a track
     * that was at 4 and is now at 5 sets index 5. The playback state is then copied over.
     */
    private void applyPlaylistToService(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.resetState();

                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(current)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = current.indexOf(item);
                            if (index == -1) {
                                index = current.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one the playlist reports as not selectable, leaves the
                    // new list's own current index unchanged.
                    if (current.isSelectable(index)) {
                        current.setCurrentIndex(index);
                    }
                }

                current.playbackState = audioService.getState();
            }

            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager service's answers: a loaded or expanded playlist replaces the local one
     * and is synced to the service and the list, a missing file triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; a service with no playlist also counts as true.
                boolean currentIsPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Both modes are read before the swap and then stamped onto the new playlist, so
                // loading a file does not change the user's shuffle or repeat choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager service leaves its result in a static holder; a null result changes
                // nothing.
                final Playlist current = Audioplayer_1597659087_be39c46b3c_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list straight back through the manager; its PLAYLIST_SAVED
                    // answer needs no action here.
                    savePlaylist();

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused player on this list keeps the current time shown steadily, so the
                    // blink timer is stopped.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (for example, older than maxAge), so the playlist is
                // fetched anew.
                expandPlaylist();

            } else if ("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving or a full UI refresh; the
                // spinner is stopped even when no playlist came back.
                boolean currentIsPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist current = Audioplayer_1597659087_be39c46b3c_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and PLAYLIST_SAVED gets no action.
                // The STATUS extra has to name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException on any other name.
                final String status = intent.getStringExtra("com.ixlerel.dev14189.app877130.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // Ignore
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            // Ignore
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Shared Preferences">
    private SharedPreferences getActivityPreferences() {
        // A fixed file name shared by every audio screen, holding REPEAT_MODE and PLAYLIST_MODE;
        // list position uses the per-activity getPreferences file instead.
        return getSharedPreferences("com.ixlerel.dev14189.app877130.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from the stored preference to the playlist's mode, then the service's, then OFF.
     * Because loadRepeatModePref supplies "OFF" as the default string, an unset preference already
     * yields OFF, and the fallbacks run only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatModePref();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL; an unset preference already
     * yields SEQUENTIAL through the loader's default string.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = loadPlaylistModePref();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getPlaylistMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Load repeat mode pref
     * @return repeat mode pref, or null
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    /**
     * Load shuffle mode pref
     * @return shuffle mode pref, or null
     */
    private Playlist.ShuffleMode loadPlaylistModePref() {
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            String playlistMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="Helper Methods">
    /**
     * Restore the list view's position, anchored to an item.
     */
    private void restoreListPosition() {
        // Reads the index saved by saveListPosition, defaulting to 0, and scrolls that row into
        // view.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LISTINDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list view's position, anchored to an item.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example with an empty list. It is
            // stored as 0 so restoreListPosition always gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, listIndex);
                    // The playback state name and the current index are stored with the scroll
                    // position only when a playlist exists; commit writes them synchronously.
                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK_KEY, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Options Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always shown in the action bar with its icon, or removed when disabled. Refresh
        // stays only when needRefreshAction is set, and a spinner requested before the menu
        // existed starts now. The base overload receives the inflater, the menu and false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item matching the current modes each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks "on".
        MenuItem submenuShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (submenuShuffleMode != null) {
            SubMenu subMenu = submenuShuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                boolean shuffle = getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem submenuRepeatMode = menu.findItem(R.id.repeat_mode);
        if (submenuRepeatMode != null) {
            SubMenu subMenu = submenuRepeatMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item;

                // Starts from "off" so any repeat mode not listed in the switch leaves the off
                // item checked.
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlaylistPlaying() {
        // True when the service exists and holds a playlist matching this screen's, whether or not
        // sound is playing. It gates controls that act through the service and filters out
        // broadcasts about other lists.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result marks the item as handled here; anything left false is also passed to the
        // base class.
        boolean result = false;

        final int id = item.getItemId();

        String value;

        switch (id) {
            case R.id.refresh:
                // Saves the scroll position before expanding, so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave result false, so the base class also sees them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists; otherwise they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                // Sends the service's stop action; the item counts as handled even without a
                // service.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                // Builds the share text from the service's current title, skipping the no_track
                // placeholder, and appends the item URL when the item has a title. With no service
                // track it uses the playlist's current item, and with nothing at all it uses the
                // app label. For example, title "Song" gives the listening_to text for "Song",
                // followed by a space and the URL.
                value = "";

                String title;

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        value = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasTitle()) {
                        if (value.length() > 0) {
                            value += " ";
                        }
                        value += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    value = getNowPlayingText(playlist.getCurrentItem());
                }

                if (value.length() == 0) {
                    value = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, value);
                startActivity(shareIntent);

                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold desc="Context Menu">
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        // Encodes the action in the group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the playlist position in the item id; onContextItemSelected decodes both. An
        // unselectable position gets no items.
        final Playlist current = playlist;
        if (current != null && current.isSelectable(position)) {
            final AudioItem item = current.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item appears only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the playlist position from the item id and the action from the group id. Besides the
     * groups this menu adds, it also handles groups 11 to 19 (download, playback and cache
     * actions); unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get all values associated with selection
        int position = menuItem.getItemId();

        // Handle item selection
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                AudioItem item;
                String name;
                boolean changed = false;

                Intent intent = null;
                switch (groupId) {
                // When the app can already write system settings it goes straight to the storage
                // permission; otherwise it opens the settings screen first. Both paths record the
                // pending code and position.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    // Shares the selected track's text, falling back to the app label, or shows a
                    // toast when the playlist or the item is missing.
                    if (shareEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                String value = getNowPlayingText(item);
                                if (value.length() == 0) {
                                    value = getString(R.string.listening_to, AppLabel.getText(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, value);
                            } else {
                                Toast.makeText(Audioplayer_1597659087_be39c46b3c.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Audioplayer_1597659087_be39c46b3c.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only remote, non-live tracks qualify. A PLAY intent for AudioService carries the
                // index, player type, playlist id, manager prefix, title and a PendingIntent that
                // reloads the saved playlist; it is wrapped in its own PendingIntent and handed to
                // the cache service, or sent inside a DOWNLOAD intent when it is not bound, to
                // fire once the download finishes.
                case 11: // Download and play
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.source.isLive()) {
                            // Each PendingIntent gets a separate request code from
                            // RequestCodes.next, so the play and load intents are not merged.
                            final int requestCode = RequestCodes.next();

                            final Playlist enqueueTo = playlist;
                            name = item.title;
                            final Intent playIntent = new Intent("com.ixlerel.dev14189.app877130.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);

                            if (enqueueTo != null) {
                                playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_ID", enqueueTo.id);
                            }

                            playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1597659087_be39c46b3c_PlaylistManager.getActionPrefix());

                            if (name != null && !name.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TITLE", name);
                            }

                            final Intent loadIntent = Audioplayer_1597659087_be39c46b3c_PlaylistManager.loadIntent(this, "Audioplayer_1597659087_be39c46b3c_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.url, false, true, playPendingIntent);

                                } else {
                                    final Intent downloadIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY_INTENT", playPendingIntent);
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

                case 12: // Download
                    // Starts a plain download with no auto-play, through the bound service or a
                    // DOWNLOAD intent when it is not bound.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.url);

                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.ixlerel.dev14189.app877130.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case 14: // Play
                    // Both play groups start the chosen track through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pauses only when this list is the service's list and the row is its current
                    // track; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnPrepare(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnPrepare(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Start over
                    // For the current track it seeks to 0 and also resets the stored cache
                    // progress; for any other row it resets only the stored progress, which needs
                    // the cache service. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnPrepare(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete cache
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.url);
                            } else {
                                final Intent deleteIntent = new Intent("com.ixlerel.dev14189.app877130.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) { // Track info
                // Group 6: remembers the item and shows the loading dialog, whose onPrepareDialog
                // starts the metadata task.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_LOADING_METADATA);
                }
            }

            // Every decoded group counts as handled, even when nothing could be done.
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Storage Permission">
    private void requestStoragePermission(int permission, int position) {
        // Records the action and position first, because the dialog listener and
        // onRequestPermissionsResult read them later. If storage access is missing it shows a
        // rationale or requests it directly, using the action code as the request code; if access
        // is granted it sets the sound right away and clears the pending values.
        pendingRequestCode = permission;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals the permission
                                // argument, so the result comes back under the same action code.
                                ActivityCompat.requestPermissions(Audioplayer_1597659087_be39c46b3c.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }

        } else {
            // Maps the action code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            switch (permission) {
                case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the sound for pendingItemIndex when the first result is granted; an
        // empty results array means the request was cancelled. The pending values are cleared
        // afterwards in every case, including unknown codes.
        switch (requestCode) {
            case 1: // RINGTONE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // NOTIFICATION SOUND
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // ALARM SOUND
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    //</editor-fold>

    //<editor-fold desc="Settings Permission">
    private void requestWriteSettingsPermission(final int permission, final int position) {
        // Records the pending action and shows a rationale; OK opens the system's
        // manage-write-settings screen for this package with request code 50, and onActivityResult
        // continues from there. Cancel and dismiss clear the pending values.
        pendingRequestCode = permission;
        pendingItemIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev14189.app877130"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite needs API 23 (M) or later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Already granted during app install for < Build.VERSION_CODES.M
            return true;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Track Info">
    private boolean needsMetadataRefresh(final String uri) {
        // True for a non-null URL that differs from lastMetadataHtml; a null URL gives false.
        return uri != null && !uri.equals(lastMetadataHtml);
    }
    //</editor-fold>

    //<editor-fold desc="Ringtone">
    private void setRingtone(int position, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the position is
        // selectable and the track is not a live stream, and also that a ringtone is asked for
        // only on a phone. It then passes the item, the playlist folder and the type to
        // SetRingtoneService. Each failed check shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isSelectable(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audioplayer_1597659087_be39c46b3c.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Audioplayer_1597659087_be39c46b3c.this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audioplayer_1597659087_be39c46b3c.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        // Supports only the three RingtoneManager types and throws IllegalArgumentException for
        // any other value.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //</editor-fold>

    private String getNowPlayingText(AudioItem item) {
        // Formats "title (artist, album, year)", leaving out empty parts and the parentheses when
        // all three are empty, then appends the URL when the item has a title. An untitled item
        // uses its URL alone. The result is always wrapped in listening_to. For example, "Song"
        // with artist "A" and year "1999" gives "Song (A, 1999)" plus the URL.
        String value = "";
        if (item != null) {
            String artist;
            String title;
            String album;
            String year;
            String label;

            String text = item.title;
            if (text != null && text.length() > 0) {
                artist = item.artist;
                title = item.title;
                album = item.album;
                year = item.year;

                value = title;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    value += " (";
                    if (hasArtist) {
                        value += artist;
                        if (hasAlbum) {
                            value += ", ";
                            value += album;
                        }
                        if (hasYear) {
                            value += ", ";
                            value += year;
                        }
                    } else if (hasAlbum) {
                        value += album;
                        if (hasYear) {
                            value += ", ";
                            value += year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                if (item.hasTitle()) {
                    label = item.url;
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += label;
                }

            } else {
                text = item.url;
                if (text != null && text.length() > 0) {
                    value = item.url;
                }
            }
        }

        // A null item or empty fields still yield the listening_to text with an empty argument,
        // never an empty string.
        value = getString(R.string.listening_to, value);
        return value;
    }

    @Override
    public void onClick(View v) {
        // Play sends the whole playlist with its current index (0 without a playlist). Prev and
        // next go through the service only when it plays this list; otherwise they just move the
        // local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF with a toast for each.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev14189.app877130.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays another list, only the local selection moves and nothing
                // starts playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    //<editor-fold desc="Dialogs">
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the deprecated showDialog, onCreateDialog and onPrepareDialog calls: 2 for
     * track info, 3 for the loading progress.
     */
    static final int DIALOG_LOADING_METADATA = 3;

    /**
     * Callbacks may call this off the UI thread, so the request fields are cleared at once and the
     * dialog work is posted to the handler. With no result, the title alone is shown; otherwise
     * the description is added after a blank line and the listener and bitrate figures fill the
     * stream section. For example, description "X" gives "Song", two line separators, then "X".
     */
    void loadTrackMetadata(final AudioItem item, final FileResult fileResult) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_METADATA);

                    // FileResult.empty() is compared by reference, so only that shared instance
                    // counts as "no data".
                    if (fileResult == null || fileResult == FileResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (fileResult.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + fileResult.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists, one per line, status (online when online is
                        // non-zero), current listeners out of total, peak, maximum and bitrate.
                        final String currentListeners = getString(R.string.metadata_current_listeners, fileResult.currentListeners, fileResult.listenerTotal);
                        final String peakListeners = getString(R.string.metadata_peak_listeners, fileResult.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, fileResult.maxListeners);
                        final String bitrate = getString(R.string.metadata_bitrate, fileResult.bitrate);
                        final String status = getString(fileResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    }

                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    needsMetadataRefresh(item.url);
                }
            });
        }
    }

    /**
     * Forgets the finished metadata request, as loadTrackMetadata does, so that a new one can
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children; both OK and cancel end showingTrackInfo. The loading dialog is
        // indeterminate, and cancelling it cancels a running task and removes the dialog so the
        // next showDialog builds it anew.
        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_LOADING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_METADATA);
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

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView shoutcastText;
        TextView descriptionText;

        View artistHeading;
        View albumHeading;
        View artistLine;
        View albumLine;
        View yearHeading;
        View shoutcastHeading;
        View yearLine;
        View shoutcastLine;
        View descriptionHeading;
        View descriptionLine;

        // Runs every time a managed dialog is shown. Track info copies the stored fields into the
        // view and hides each empty section; the loading dialog starts the matching metadata task
        // for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is true and the view exists, so a dialog the user
            // already closed is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; it happens only when a
                        // description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case DIALOG_LOADING_METADATA:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    if (item.source.isLive()) {
                        // A live stream fetches stream metadata unless its URL equals
                        // lastMetadataHtml, in which case the info is shown at once with an empty
                        // result.
                        if (needsMetadataRefresh(item.url)) {
                            pendingItem = item;
                            StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            loadTrackMetadata(item, FileResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        AssetMetadataCallback callback = new AssetMetadataCallback(this, item);
                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other tracks are fetched by URL with RemoteMetadataTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String uri = item.url;
                                // A dialog restored while the playlist still loads has no
                                // playlist yet: the tracks sit in the screen's asset folder.
                                String folder = playlist != null ? playlist.folder : "Audioplayer_1597659087_be39c46b3c/playlist_4";
                                // A null or empty folder leaves the URL as the path; for example,
                                // folder "f" with "a.mp3" opens "f/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is cleared and a
                                // posted fallback shows the info with an empty result, which also
                                // removes the progress dialog.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Nothing pending, for example a loading dialog shown again after the request
                    // ended, so a posted task clears pendingItem.
                    if (handler != null) {
                        handler.post(new ClearPendingRunnable(this));
                    }
                }
                break;

            default:
                // do nothing
                break;
        }
    }

    /**
     * A static nested class with an explicit activity reference; posted after an asset open fails,
     * it shows track info with an empty result.
     */
    private static class FallbackRunnable implements Runnable {
        private Audioplayer_1597659087_be39c46b3c activity;
        private AudioItem item;

        FallbackRunnable(Audioplayer_1597659087_be39c46b3c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void run() {
            activity.loadTrackMetadata(item, FileResult.empty());
        }
    }

    /**
     * Posted from onPrepareDialog when the loading dialog has nothing to fetch.
     */
    private static class ClearPendingRunnable implements Runnable {
        private Audioplayer_1597659087_be39c46b3c activity;

        ClearPendingRunnable(Audioplayer_1597659087_be39c46b3c activity) {
            this.activity = activity;
        }

        public void run() {
            activity.pendingItem = null;
        }
    }

    /* Receives the result of a live stream metadata request. */
    private static class StreamMetadataCallback implements MetadataTask.Callback {
        private Audioplayer_1597659087_be39c46b3c activity;
        private AudioItem item;

        StreamMetadataCallback(Audioplayer_1597659087_be39c46b3c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(FileResult data) {
            activity.loadTrackMetadata(item, data);
        }
    }

    /* Receives the result of an asset or remote file metadata request. */
    private static class AssetMetadataCallback implements MetadataTask.Callback {
        private Audioplayer_1597659087_be39c46b3c activity;
        private AudioItem item;

        AssetMetadataCallback(Audioplayer_1597659087_be39c46b3c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(FileResult data) {
            activity.loadTrackMetadata(item, data);
        }
    }
    //</editor-fold>

    //<editor-fold desc="ActivityResult">
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the return from the manage-write-settings screen: if writing is now allowed
        // and an action is pending, the storage permission step follows; otherwise the pending
        // action is dropped. super is always called.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //</editor-fold>

    //<editor-fold desc="Recycler Adapter">
    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //</editor-fold>

    //<editor-fold desc="Broadcast Receiver">
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)  {
            final String action = intent.getAction();

            if (!"com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14189.app877130.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback never changes these controls.
            final String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.ixlerel.dev14189.app877130.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14189.app877130.extra.PLAYER_TYPE", 0);

                // The STATE extra has to name a PlaybackState constant; valueOf throws on any
                // other name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title and the pause button, starts the blink and resets
                // the position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        final String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    startBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // A full refresh sets the duration and starts the one-second progress polling.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlink();
                    break;

                case Paused:
                    // Paused shows the play button and stops the blink so the time stays visible.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                    break;

                case Stopped:
                    // Stopped resets the bar, shows play and blinks; a real title is cleared, but
                    // the no_track placeholder is kept.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so the playing-row marker follows the
                // player.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev14189.app877130.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which is set
                    // from the service's duration.
                    final int position = intent.getIntExtra("com.ixlerel.dev14189.app877130.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.ixlerel.dev14189.app877130.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder; a real text arriving while the
                // player is stopped and a real title is shown becomes empty.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);

            } else if (!"com.ixlerel.dev14189.app877130.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev14189.app877130.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message, when present, replaces the title.
                // TRACK_CHANGED gets no action.
                final String value = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Takes the service from the binder's serviceRef and reconciles playlists. A service with an
     * empty list receives this screen's list; a matching one is adopted, so the screen, the
     * adapter and the service share one instance. Any pending auto-play runs afterwards, with
     * autoPlayTrack taking precedence over pendingPlaylistLoad.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this list keeps the current time shown steadily.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audioplayer_1597659087_be39c46b3c.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);
                } else if (Audioplayer_1597659087_be39c46b3c.this.playlist.matches(servicePlaylist)) {
                    Audioplayer_1597659087_be39c46b3c.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(false);

                    PlaylistAdapter playlistAdapter = ((PlaylistAdapter) playlistView.getAdapter());
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play clears both requests so refreshPlaylistView does not play the track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            // The indicators are updated after the service is known, because the mode fallbacks
            // can read from it.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file, merges this screen's own cache file into it and then
            // reconciles cache states with a new task.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audioplayer_1597659087_be39c46b3c_cache.dat");
            startCacheStateTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears the bound flag and the pending load; cacheService keeps its reference until
            // onStop.
            pendingLoad = null;
        }
    };
    //</editor-fold>

    //<editor-fold desc="Timers">
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value to the time view and then flips it, so
        // the time toggles between visible and invisible; nothing happens while the view is not
        // cached.
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text and schedules itself again after
     * 1000 ms while sound plays. It stops when the service is missing, the seek bar was dropped in
     * onStop, or playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Advanced Options">
    private void startRefreshAnimation() {
        // With the menu built it expands the refresh item's action view at once; otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Always clears the deferred-start flag, so a spinner requested before the menu existed
        // will not appear later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    //</editor-fold>

    //<editor-fold desc="Audio Controller">

    /**
     * Update the UI for playback.
     */
    private void updatePlaybackUi() {
        // Enable seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // With the service playing this list, it enables seeking, sets the maximum from the
        // duration, shows the position and total time and starts polling while sound plays. In
        // every other case it disables the bar, resets both times to 0:00, shows the no_track
        // title, blinks and redraws the list.
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String value = audioService.getCurrentTitle();
                        setTrackTitle(value);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));

                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when in response to a UI event
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only changes from touch seek, and only while this list is the service's;
                    // progress set by code just moves the thumb. The listener is installed again
                    // on every refresh.
                    public void onProgressChanged(SeekBar seeker, int seekerPosition, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(seekerPosition);
                            }
                            setCurrentTimeText(TimeFormat.format(seekerPosition));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seeker) {
                    }

                    public void onStopTrackingTouch(SeekBar seeker) {
                    }
                });

                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                // playlistView is used without a null check, as in playTrack.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reset the seek bar and the current time to the start.
     */
    private void resetSeekBar() {
        // Looks the seek bar up again when onStop dropped it; the time text resets even if no bar
        // exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update play pause button visibility
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while sound plays from this list; in every other case the
        // play button shows instead, so exactly one of the two is visible.
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE. The service's playlist
     * gets the same mode but is reshuffled only when it is not equivalent to the local one, or
     * when there is no local list. The mode is then stored and an optional toast is shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diffPlaylist = playlist != null ? !playingPlaylist.isEquivalentTo(playlist) : true;
                if (diffPlaylist) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service, the local playlist, the indicator and the preferences file,
        // so both the player and the next screen start use it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unlisted mode reset the icon and use the inactive colour; SHUFFLE
        // keeps the current icon and uses the active colour.
        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorShuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorShuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK end in the active colour with their own icons; OFF and any
        // other value show the plain repeat icon in the inactive colour.
        ImageView indicatorRepeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeatButton.setColorFilter(DeviceUtils.getColorAttr(this, R.attr.colorPrimary));
                indicatorRepeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorRepeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        // Reuses a single Toast, so a quick second message replaces the first instead of queuing
        // behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looks the view up lazily and caches it; when it is missing, the text is dropped.
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up lazily and caches it; the blink timer toggles this same view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so placeholder checks elsewhere
        // still see the latest title.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startBlink() {
        // Starts only when the time view is cached, and makes it visible at once so the blink
        // begins from a shown state.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>
}
