package com.ixlerel.dev14189.app877130;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a playlist through MediaPlayer. The player screens bind to it, hand
 * it their playlist and send it the play, pause, stop, prev and next actions; it reports through
 * local broadcasts and shows a foreground notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.ixlerel.dev14189.app877130.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /** Position in ms the next prepared track starts at; used once, then 0. */
    public int startPosition;
    /** When set, a track prepared while paused (prev/next) plays at once instead of staying paused. */
    private boolean resumeOnPrepare;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean playWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Bound for the local copies of downloaded remote files. */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A PLAY for a playlist the service does not hold yet waits here until it is loaded. */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    /** Drops the waiting PLAY when the playlist's manager reports that it could not load it. */
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.unregisterReceiver(this);
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);

        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            final String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download and play: the playlist is loaded by its manager first, whose hook
                // hands it here.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                final String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                if (title != null) {
                    broadcastNowPlayingText(title);
                }
                final String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
                if (managerPrefix != null) {
                    final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcasts.unregisterReceiver(notLoadedReceiver);
                    broadcasts.registerReceiver(notLoadedReceiver, filter);
                }
                final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        broadcasts.unregisterReceiver(notLoadedReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Starts the PLAY waiting for this playlist, or takes it in place of the matching playlist
     * being played, keeping the current track.
     */
    private void takePlaylist(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            broadcasts.unregisterReceiver(notLoadedReceiver);
            playlist = loaded;
            play(pendingTrack);
        } else if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            if (currentItem != null && loaded.isSelectable(loaded.indexOf(currentItem))) {
                loaded.setCurrentIndex(loaded.indexOf(currentItem));
            }
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    /**
     * Plays the playlist's track at `index`. The paused current track is resumed instead.
     */
    private void play(int index) {
        if (playlist != null && index == -1 && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            // Nothing selected: the first track in play order.
            index = playlist.currentIndex();
        }
        if (playlist == null || !playlist.isSelectable(index)) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getCurrentItem();
        if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item, true);
        }
    }

    /**
     * After prev or next: prepares the playlist's new current track, playing it unless the
     * service was paused (and resumeOnPrepare is off). A stopped service only reports the change.
     */
    private void changeTrack() {
        final AudioItem item = playlist.getCurrentItem();
        if (state == PlaybackState.Stopped) {
            broadcasts.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack(item, state != PlaybackState.Paused || resumeOnPrepare);
        }
    }

    private void startTrack(AudioItem item, boolean play) {
        releasePlayer();
        currentItem = item;
        playWhenPrepared = play;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcasts.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText(getCurrentTitle());
        try {
            streaming = false;
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded remote file plays from its local copy.
                final String cached = item.source.isLive() || cacheService == null ? "" : cacheService.getFinalPath(item.url);
                streaming = cached.length() == 0 || !new File(cached).exists();
                player.setDataSource(streaming ? item.url : cached);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (playWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The repeat mode decides: the same track again, the next one, or none.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem(), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        final String title = getCurrentTitle();
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcasts.sendBroadcast(intent);
        updateNotification();
    }

    /**
     * Foreground with a notification while preparing or playing; the notification stays, not in
     * the foreground, while paused and goes away on stop.
     */
    private void updateNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (state == PlaybackState.Stopped || state == PlaybackState.Paused) {
            stopForeground(state == PlaybackState.Stopped);
            if (state == PlaybackState.Stopped) {
                manager.cancel(NOTIFICATION_ID);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist's id is the class name of the screen that made it.
        final Intent screen = new Intent().setClassName(this, playlist != null ? playlist.id : "");
        screen.putExtra("fromNotification", true);
        screen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(playlist != null ? playlist.title : null)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused);
        if (state == PlaybackState.Paused) {
            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void broadcastNowPlayingText(String text) {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcasts.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcasts.sendBroadcast(intent);
    }

    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Position in ms of the prepared track, -1 when none.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms of the prepared track, -1 when none or unknown (a live stream).
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcasts.sendBroadcast(intent);
        } else if (state == PlaybackState.Preparing) {
            startPosition = position;
        }
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getPlaylistMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True unless a track is paused: a play request then starts at once. A paused service waits
     * for its track to be resumed.
     */
    public boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /**
     * True while the current track comes from the network rather than a local file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
