/*
 * Drives screen A (Audioplayer_1597659087_be39c46b3c) through Robolectric and checks its effect on
 * AudioService and AudioCacheService instances: toolbar and rows, transport controls and seek bar,
 * shuffle and repeat kept across screens, sharing, auto-play from an intent extra, and cache
 * actions on a remote row. Robolectric only records started-service intents, so after each action
 * the test calls deliver, which passes each recorded intent to the matching service's
 * onStartCommand and idles the main looper so posted updates and broadcasts reach the screen. The
 * services are bound once in setUp and shared by every screen a test opens; tearDown destroys
 * those screens before the services.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Screen A from the launcher, with AudioService and AudioCacheService bound as the system would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenATest {

    /**
     * Package prefix used to build the app's intent actions and extra names.
     */
    private static final String PREFIX = "com.ixlerel.dev14189.app877130.";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /** Started-service intents for a service other than the two bound ones, kept undelivered. */
    private final List<Intent> otherStarts = new ArrayList<Intent>();
    /**
     * Every screen a test opens, so tearDown can take each through pause, stop and destroy.
     */
    private final List<ActivityController<Audioplayer_1597659087_be39c46b3c>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every packaged tone "lasts" 90 s for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // The helper returns the bound service instances, so assertions read playback and cache
        // state straight from them.
        audio = ScreenHost.bindAudioService(app);
        cache = ScreenHost.bindCacheService(app);
    }

    /** Closes the screens and services, which unregister their receivers from the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Screens go first so they unregister and unbind before the services are destroyed.
        for (ActivityController<Audioplayer_1597659087_be39c46b3c> screen : screens) {
            screen.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
    }

    private Audioplayer_1597659087_be39c46b3c open(Intent intent) {
        // setup runs create, start and resume; deliver then hands the services whatever those
        // steps started.
        final ActivityController<Audioplayer_1597659087_be39c46b3c> screen = Robolectric.buildActivity(Audioplayer_1597659087_be39c46b3c.class, intent).setup();
        screens.add(screen);
        deliver();
        return screen.get();
    }

    /** Hands the intents the app started to the bound services, as the system does, and runs what they post. */
    private void deliver() {
        // Idling first lets the screen run its posted work before the started-service queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop also picks up starts
        // made while handling an earlier intent and ends once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (intent.filterEquals(new Intent(app, AudioCacheService.class)) || (PREFIX + "audio.action.START").equals(intent.getAction())) {
                // The screen's bind intents, which Robolectric lists too: binding starts nothing.
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Starts for other services, such as FileDownloader, are recorded instead of run,
                // so tests can inspect them through lastStart.
                otherStarts.add(intent);
            }
            // Idling after each intent lets a service's broadcasts reach the screen before the
            // next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches from the end so the most recent start for that service wins; returns null when
     * there was none.
     */
    private Intent lastStart(Class<?> service) {
        for (int i = otherStarts.size() - 1; i >= 0; i--) {
            if (otherStarts.get(i).getComponent().getClassName().equals(service.getName())) {
                return otherStarts.get(i);
            }
        }
        return null;
    }

    private static String text(Audioplayer_1597659087_be39c46b3c screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audioplayer_1597659087_be39c46b3c screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Audioplayer_1597659087_be39c46b3c screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void select(Audioplayer_1597659087_be39c46b3c screen, Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        deliver();
    }

    private static Menu optionsMenu(Audioplayer_1597659087_be39c46b3c screen) {
        // MenuBuilder stands in for the framework's menu; create and then prepare follow the
        // framework's order, so prepare can set the checked states the tests read.
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }
    private String sharedText(Audioplayer_1597659087_be39c46b3c screen) {
        // getNextStartedActivity consumes the intent, so each call reads the next share that was
        // started.
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleRowsAndNoTrack() {
        final Audioplayer_1597659087_be39c46b3c screen = open(null);
        assertEquals("Audio Player", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Middle tone", ((TextView) ScreenHost.row(screen, 1).findViewById(R.id.title)).getText().toString());
        assertEquals("An 880 Hz tone", ((TextView) ScreenHost.row(screen, 2).findViewById(R.id.description)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // With no track loaded the total time reads 0:00.
        assertEquals("0:00", text(screen, R.id.time_total));
    }

    @Test
    public void rowPlaysAndControlsDriveTheService() {
        final Audioplayer_1597659087_be39c46b3c screen = open(null);
        ScreenHost.row(screen, 1).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Middle tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // The 90000 ms the shadow player reports is shown as 1:30.
        assertEquals("1:30", text(screen, R.id.time_total));

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        // Calls the listener with fromUser true, as a drag would; 65000 ms is then shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        deliver();
        assertEquals(65000, audio.getPosition());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play));

        // Next moves to the following row and prev returns to the previous one, and the title on
        // screen follows the service.
        click(screen, R.id.next);
        assertEquals("High tone", audio.getCurrentTitle());
        assertEquals("High tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Middle tone", text(screen, R.id.track_title));
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());

        // Stop from the options menu resets the seek bar to 0 and shows play again.
        select(screen, optionsMenu(screen), R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() {
        Audioplayer_1597659087_be39c46b3c screen = open(null);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylistMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        select(screen, optionsMenu(screen), R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A second screen reads the modes back from the shared service, so its menu shows them
        // checked.
        screen = open(null);
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        select(screen, menu, R.id.shuffle_mode_off);
        select(screen, menu, R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        // A third screen confirms that turning both modes off was kept as well.
        menu = optionsMenu(open(null));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void sharesFromMenuAndRowAndGoesToCurrentTrack() {
        final Audioplayer_1597659087_be39c46b3c screen = open(null);
        select(screen, optionsMenu(screen), R.id.share);
        // With no track playing, the share text names only the player's title.
        assertEquals("Listening to Audio Player", sharedText(screen));

        ScreenHost.row(screen, 0).performClick();
        deliver();
        select(screen, optionsMenu(screen), R.id.share);
        // Once row 0 has been played, the share text adds that track's title and file name.
        assertEquals("Listening to Low tone low_tone.wav", sharedText(screen));

        // A packaged track offers sharing but no cache actions.
        assertNull(ScreenHost.contextItem(screen, 2, 11));
        // The context item in group 4 on row 2 shares that row's track even though a different
        // track was played.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 4));
        assertEquals("Listening to High tone high_tone.wav", sharedText(screen));

        select(screen, optionsMenu(screen), R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnOpen() {
        // AutoPlayTrack holds a row position; 2 is the high tone, which plays as soon as the
        // screen opens.
        final Audioplayer_1597659087_be39c46b3c screen = open(new Intent(app, Audioplayer_1597659087_be39c46b3c.class).putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertEquals("High tone", audio.getCurrentTitle());
        assertEquals("High tone", text(screen, R.id.track_title));
    }

    @Test
    public void cacheActionsOnARemoteRowReachTheCacheService() {
        final Audioplayer_1597659087_be39c46b3c screen = open(null);
        final String url = "http://localhost/episode.mp3";
        // Builds a one-track playlist with a remote URL, makes it the manager's current playlist
        // and sends the loaded broadcast so the screen rebinds its rows to it.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1597659087_be39c46b3c.class.getName(), "Audio Player");
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(builder
                .addTracks(new String[]{url}, new String[]{"Episode"}, new String[]{""}, new String[]{"remote"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        deliver();

        // The item in group 12 on row 0 leaves the URL QUEUED in the cache service, and a
        // FileDownloader start carrying the URL as FROM_URI is recorded.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 12));
        deliver();
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getCacheItem(url).state);
        assertEquals(url, lastStart(FileDownloader.class).getStringExtra(PREFIX + "extra.FROM_URI"));

        // The item in group 13 leads to a CANCEL start for FileDownloader, and the row still
        // offers an item in group 19 afterwards.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 13));
        deliver();
        assertEquals(PREFIX + "FileDownloader.action.CANCEL", lastStart(FileDownloader.class).getAction());
        assertNotNull(ScreenHost.contextItem(screen, 0, 19));
    }
}
