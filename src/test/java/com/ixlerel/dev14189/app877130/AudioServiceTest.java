/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer. Three remote tracks of 60000 ms
 * each are registered as media, and a playlist is built from them. Commands go straight to
 * onStartCommand, as the screens' intents would, and the main looper is idled after each one.
 * Every local broadcast of state, now-playing text, position, track change or error is recorded as
 * a short string, so a test can compare a whole sequence. Virtual time is advanced to play through
 * tracks. The last test checks TimeFormat and BlinkTimer.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.ixlerel.dev14189.app877130.";
    /**
     * The activity class the playback notification opens. MANAGER is the prefix of that screen's
     * playlist-manager broadcasts.
     */
    private static final String SCREEN = PREFIX + "Audioplayer_1597659087_be39c46b3c";
    private static final String MANAGER = SCREEN + ".PlaylistManager.";

    private AudioService service;
    private Playlist playlist;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener in setUp.
     */
    private ShadowMediaPlayer lastPlayer;
    /** Received broadcasts as "ACTION" or "ACTION=extra". */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                // Of the extras in this list that the intent carries, the last one wins.
                // String.valueOf turns a state into its enum name, e.g. "Preparing".
                final String[] keys = {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"};
                String value = null;
                for (String key : keys) {
                    if (intent.hasExtra(PREFIX + "extra." + key)) {
                        value = String.valueOf(intent.getExtras().get(PREFIX + "extra." + key));
                    }
                }
                events.add(value != null ? action + "=" + value : action);
            }
        }, filter);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);

        final String[] files = new String[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            // MediaInfo(60000, 0) gives each track a 60000 ms duration and no preparation delay,
            // so prepare finishes as soon as the looper is idled.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        playlist = new Playlist.PlaylistBuilder(SCREEN, "Test")
                .addTracks(files, new String[]{"T0", "T1", "T2"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"})
                .build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        final Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // Start id 0. The idle afterwards lets preparation, completion callbacks and broadcasts
        // run before the test checks anything.
        service.onStartCommand(intent, 0, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // Clears the events, so each test sees only what follows the start of playback.
        events.clear();
    }

    @Test
    public void playsTheGivenTrackInTheForeground() {
        // With no track selected, the first one plays.
        play(-1);
        assertEquals("T0", service.getCurrentTitle());

        send(service.getPlayAction(), 1);

        // Switching tracks while one is playing gives exactly this sequence.
        assertEquals("[STATE_CHANGED=Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED=T1, STATE_CHANGED=Playing]", events.toString());
        assertTrue(lastPlayer.isReallyPlaying());
        assertEquals("http://127.0.0.1/track1.mp3", service.getCurrentItem().url);
        assertEquals(1, playlist.currentIndex());
        assertEquals(60000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must open SCREEN and flag that it came from the
        // notification.
        final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        play(0);
        // Advancing virtual time by 5000 ms moves the playing position to at least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        final int position = service.getPosition();
        assertTrue(position >= 5000);

        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED=Paused, STATE_CHANGED=Playing]", events.toString());
        assertEquals(position, service.getPosition());

        send(service.getStopAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After stop, getPosition reports -1 and the service has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        play(2);
        send(service.getNextAction(), 0);
        // With repeat off, next on the last track does nothing and sends no broadcast.
        assertEquals("repeat off: no track after the last", "[]", events.toString());
        send(service.getPrevAction(), 0);
        assertEquals(1, playlist.currentIndex());
        assertEquals("T1", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK does not hold next back: from T1 it still moves on to T2.
        send(service.getNextAction(), 0);
        assertEquals("T2", service.getCurrentTitle());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways, T2 to T0 with next and T0 back to T2 with previous.
        send(service.getNextAction(), 0);
        assertEquals("T0", service.getCurrentTitle());
        send(service.getPrevAction(), 0);
        assertEquals("T2", service.getCurrentTitle());

        // A paused service moves to the new track and stays paused.
        send(service.getPauseAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("T0", service.getCurrentTitle());
        assertTrue(service.isPaused());

        // After shuffling, three nexts must visit three different titles, and the service must
        // stay on the playlist's current item.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<String> heard = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), 0);
            heard.add(service.getCurrentTitle());
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
        }
        assertEquals(3, heard.size());
    }

    @Test
    public void seeks() {
        play(0);
        service.seekTo(30000);
        idle();
        // A seek is reported as one POSITION_CHANGED broadcast carrying the new position in
        // milliseconds.
        assertEquals("[POSITION_CHANGED=30000]", events.toString());
        assertEquals(30000, service.getPosition());
    }

    @Test
    public void movesOnAtTheEndOfATrackAsRepeatSays() {
        play(1);
        // 60000 ms is exactly one track length, so T1 ends and, with repeat off, T2 starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals("T2", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays T2 when it ends. Once repeat is OFF, the end of the last track stops
        // playback and clears the current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals("T2", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void playsTheLocalCopyOfADownloadedFile() throws IOException {
        final File local = File.createTempFile("track0", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioCacheMap cache = new AudioCacheMap();
        // A cache map that marks track0 as cached at the temp file. The map is stored, selected in
        // a fresh cache service, and then removed from the static store.
        cache.setPath("http://127.0.0.1/track0.mp3", local.getPath());
        cache.setCached("http://127.0.0.1/track0.mp3", true);
        AudioCacheService.putCache("audio_service_test.dat", cache);
        final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService cacheService = cacheController.get();
        cacheService.selectCache("audio_service_test.dat");
        AudioCacheService.putCache("audio_service_test.dat", null);
        // A later bind to AudioCacheService returns this binder. The AudioService below is created
        // after that, and the idle lets its connection arrive.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cacheService.onBind(null));
        final ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        idle();

        play(0);
        assertEquals(DataSource.toDataSource(local.getPath()), lastPlayer.getDataSource());
        // The cached track0 plays from the temp file and is not streaming, while track1, which has
        // no local copy, streams.
        assertFalse(service.isStreaming());
        play(1);
        assertTrue(service.isStreaming());
        controller.destroy();
        cacheController.destroy();
    }

    @Test
    public void aTrackThatFailsToPrepareGivesError() {
        // setDataSource throws for track0, which must give the error text "Unable to play T0" and
        // the Stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/track0.mp3"), new IOException("gone"));
        send(service.getPlayAction(), 0);
        assertTrue(events.toString(), events.contains("ERROR=Unable to play T0"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // An error reported while preparing asynchronously.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/track1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, -1));
        play(1);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("[STATE_CHANGED=Stopped, ERROR=Unable to play T1]", events.toString());
    }

    @Test
    public void playWaitsForItsPlaylistToBeLoaded() {
        service.setPlaylist(null);
        final Intent load = new Intent("load");
        final Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", SCREEN);
        intent.putExtra(PREFIX + "extra.TITLE", "T2");
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER);
        // With no playlist loaded, PLAY carries the playlist id, the track title, the manager
        // prefix and a PendingIntent that asks for the playlist to be loaded.
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 0);
        idle();
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // While waiting, the service sends the load intent and shows only the title from the
        // intent.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED=T2]", events.toString());

        // Handing over the playlist lets the waiting PLAY go on, and track 2 plays.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertTrue(service.getPlaylist() == playlist);
        assertEquals("T2", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        // A playlist its manager cannot load gives an error, and the PLAY no longer waits.
        service.setPlaylist(null);
        service.onStartCommand(intent, 0, 0);
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // A PLAYLIST_NOT_LOADED broadcast from the manager ends the wait with "No playlist". A
        // playlist that arrives later is then not adopted.
        broadcasts.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertTrue(events.toString(), events.contains("ERROR=No playlist"));
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertNull(service.getPlaylist());
    }

    @Test
    public void timeFormatAndBlinkTimer() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        // 3723000 ms is 3723 s, which is 62 minutes and 3 seconds, because the minutes do not roll
        // over into hours.
        assertEquals("62:03", TimeFormat.format(3723000));

        final int[] ticks = {0};
        final BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The timer ticks twice in 1000 ms of virtual time. After stop, another second adds no
        // ticks.
        assertEquals(2, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
