/*
 * Drives screen B (Audioplayer_1597657375_4abc47c56b) end to end against a local HTTP server that
 * answers the URLs in its track arrays: an RSS feed that grows by one episode per fetch, a status
 * page for the live stream, and the packaged chime WAV for every other path. As in screen A's
 * test, deliver hands recorded service starts to the bound AudioService and AudioCacheService, but
 * here it also runs any other IntentService it finds, so downloads really happen. Work finishing
 * on background threads is awaited by polling a condition while delivering. After each test the
 * screens are destroyed, the server is stopped and the DataSource state is reset, so broadcast
 * receivers, the port and shadow lookups do not carry over into the next test.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Screen B, the updatable playlist, from the launcher: its remote file, live stream and feed are
 * served here on the port its track arrays name, the paths of stubs/media-server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenBTest {

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private final List<ActivityController<Audioplayer_1597657375_4abc47c56b>> screens = new ArrayList<>();
    /**
     * Counts feed fetches; because the feed lists as many episodes as there have been fetches,
     * this also tells how many refreshes ran.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        final byte[] wav;
        // The packaged chime is read once and served as the body of every audio path.
        try (InputStream in = app.getAssets().open("Audioplayer_1597657375_4abc47c56b/playlist_2/chime.wav")) {
            wav = in.readAllBytes();
        }
        // Position 1 of the track files is the remote URL; the server has to listen on its port
        // for the screen's requests to reach it.
        final Uri remote = Uri.parse(app.getResources().getStringArray(R.array.Audioplayer_1597657375_4abc47c56b_track_files)[1]);
        server = bind(remote.getPort());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            String text = null;
            if (path.equals("/feed.xml")) {
                // Each fetch lists one episode more, as a feed that gained one since.
                final StringBuilder rss = new StringBuilder("<rss><channel><title>Feed</title>");
                // The first fetch has n = 1 and lists Episode 1; the second has n = 2 and lists
                // Episodes 1 and 2, each enclosure pointing at /episodeN.wav on the same port.
                for (int i = 1, n = feedRequests.incrementAndGet(); i <= n; i++) {
                    rss.append("<item><title>Episode ").append(i).append("</title><description>Tone</description><enclosure url=\"http://localhost:")
                            .append(remote.getPort()).append("/episode").append(i).append(".wav\" type=\"audio/wav\"/></item>");
                }
                text = rss.append("</channel></rss>").toString();
            } else if (path.equals("/7.html")) {
                // Fields in order: 3 current listeners, online flag 1, peak 5, maximum 32, total 9
                // and bitrate 64, which the live-stream test reads back from the info dialog.
                text = "<html><body>3,1,5,32,9,64,Tone of the hour</body></html>";
            }
            // Text pages are sent as text/html; any other path gets the WAV bytes as audio/wav.
            final byte[] body = text != null ? text.getBytes("UTF-8") : wav;
            exchange.getResponseHeaders().set("Content-Type", text != null ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // Every source reports a 60000 ms duration, shown on screen as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = ScreenHost.bindAudioService(app);
        cache = ScreenHost.bindCacheService(app);
    }

    @After
    public void tearDown() {
        // Stopping the screen unregisters its receivers from the process-wide broadcast manager.
        for (ActivityController<Audioplayer_1597657375_4abc47c56b> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop(0);
        DataSource.reset();
    }

    /** The arrays name a fixed port: another test run on this machine may hold it for a while. */
    private static HttpServer bind(int port) throws Exception {
        // Retries every 100 ms and rethrows the BindException after 601 failed attempts, roughly a
        // minute in total.
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private Audioplayer_1597657375_4abc47c56b open() {
        return open(null);
    }

    private Audioplayer_1597657375_4abc47c56b open(Intent intent) {
        // The controller is recorded before anything else so tearDown destroys the screen even if
        // a later step fails.
        screens.add(Robolectric.buildActivity(Audioplayer_1597657375_4abc47c56b.class, intent).setup());
        final Audioplayer_1597657375_4abc47c56b screen = screens.get(screens.size() - 1).get();
        deliver();
        return screen;
    }

    /** Hands the intents the app started to the services, as the system does. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            // Robolectric lists the bind intents too; they carry no command.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class)) || String.valueOf(intent.getAction()).endsWith("audio.action.START")) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Other starts run synchronously in a freshly built IntentService whose
                // handleIntent works on this thread; a class that cannot be loaded fails the test.
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers until the background work (downloads, metadata) is done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by deliver, about five seconds plus delivery
        // time, after which the condition must hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            deliver();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void select(Audioplayer_1597657375_4abc47c56b screen, int id) {
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        deliver();
    }

    private void choose(Audioplayer_1597657375_4abc47c56b screen, int position, int group) {
        screen.onContextItemSelected(ScreenHost.contextItem(screen, position, group));
        deliver();
    }

    private void click(Audioplayer_1597657375_4abc47c56b screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private static String url(int position) {
        // Reads the URL from the same resource array the screen uses, so the expected values
        // follow the resources.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audioplayer_1597657375_4abc47c56b_track_files)[position];
    }

    @Test
    public void opensTheExpandedFeedAndRefreshesIt() {
        final Audioplayer_1597657375_4abc47c56b screen = open();
        assertEquals("Podcast Player", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Chime", text(ScreenHost.row(screen, 0), R.id.title));
        assertEquals("Live tone", text(ScreenHost.row(screen, 2), R.id.title));
        assertEquals("Episode 1", text(ScreenHost.row(screen, 3), R.id.title));
        // Four rows: chime, remote tone, live tone and Episode 1 from the first feed fetch made
        // while opening.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));

        // The toolbar's own menu: its refresh item shows a spinner while expanded.
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh expands its action view at once; the fetch finishes during deliver,
        // which collapses it again and adds Episode 2.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        // Two fetches, one while opening and one for the refresh.
        assertEquals(2, feedRequests.get());
        assertEquals("Episode 2", text(ScreenHost.row(screen, 4), R.id.title));
        assertFalse(refresh.isActionViewExpanded());

        // The expanded playlist's packaged track plays from the playlist's asset folder.
        ScreenHost.row(screen, 0).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    @Test
    public void downloadsAndPlaysTheRemoteTrackThenDeletesIt() throws Exception {
        final Audioplayer_1597657375_4abc47c56b screen = open();
        // The item in group 11 on row 1 downloads the remote track and plays it; since the
        // download runs in the background, the test waits until playback starts.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 11));
        await(() -> audio.isPlaying());
        assertEquals("Remote tone", audio.getCurrentTitle());
        final File file = new File(cache.getLocalPath(url(1)));
        // The cached file holds the whole body the server sent for that path.
        assertEquals(4044, file.length());

        // The item in group 19 deletes the cached file; deletion is also asynchronous, so the test
        // polls until the file is gone.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 19));
        await(() -> !file.exists());
    }

    @Test
    public void playsTheLiveStreamAndShowsItsStatistics() throws Exception {
        final Audioplayer_1597657375_4abc47c56b screen = open();
        ScreenHost.row(screen, 2).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(url(2), audio.getCurrentItem().url);
        assertEquals("Live tone", text(screen.getWindow().getDecorView(), R.id.track_title));

        // The item in group 6 on the live row opens an info dialog that is filled in once the
        // status page has been fetched.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 6));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).endsWith("Tone of the hour"));
        final String line = System.getProperty("line.separator");
        // The numbers map to the status page: 1 gives on the air, 3 and 9 give the listener line,
        // then peak 5, maximum 32 and bitrate 64.
        assertEquals("Status: on the air" + line + "Listeners: 3 (9 unique)" + line + "Peak listeners: 5" + line
                + "Maximum listeners: 32" + line + "Bitrate: 64 kbps", text(info.getWindow().getDecorView(), R.id.shoutcast_text));

        // A live stream has no file to set as a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The item in group 2 on the live row, with storage mounted and permission granted, is
        // still refused with a toast.
        choose(screen, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheTagsOfThePackagedAndTheRemoteTrack() throws Exception {
        // Every descriptor-based source maps to the single key "packaged asset", so the packaged
        // row's tags are found without knowing its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged asset");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(url(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final Audioplayer_1597657375_4abc47c56b screen = open();
        final String line = System.getProperty("line.separator");
        // A dialog title is the track title, an empty line, then the registered tag: artist for
        // the packaged row, album for the remote one.
        final String[] expected = {"Chime" + line + line + "Bell", "Remote tone" + line + line + "Tones"};
        for (int position = 0; position < expected.length; position++) {
            screen.onContextItemSelected(ScreenHost.contextItem(screen, position, 6));
            final String title = expected[position];
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    && title.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
            // Robolectric prepares a managed dialog only when it creates it: start anew.
            screen.removeDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_TRACK_INFO_ID);
        }

        // Rotated while the manager loads the playlist: the new screen has none yet when the
        // system restores its loading dialog (id 3), which creates and prepares it again.
        final List<Runnable> work = new ArrayList<>();
        // AsyncTasks now queue into work instead of running, so the first screen's tag lookup is
        // held back until after the rotation.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        app.getSharedPreferences(Audioplayer_1597657375_4abc47c56b_PlaylistManager.PREFS, Context.MODE_PRIVATE)
                .edit().putString(Audioplayer_1597657375_4abc47c56b_PlaylistManager.PREFS_STATUS,
                        PlaylistStatus.LOADING.name()).commit();
        screens.get(0).recreate().get().showDialog(Audioplayer_1597657375_4abc47c56b.DIALOG_PROGRESS_ID);
        // The held work runs only once the new screen exists, and the dialog must then show the
        // first row's title.
        work.forEach(Runnable::run);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && expected[0].equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
    }

    @Test
    public void playsPausesStartsOverAndStopsTheRemoteRow() {
        final Audioplayer_1597657375_4abc47c56b screen = open();
        // The item in group 14 on row 1 plays the remote track, whose 60000 ms shows as 1:00.
        choose(screen, 1, 14);
        assertTrue(audio.isPlaying());
        assertEquals("Remote tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        deliver();
        assertEquals(30000, audio.getPosition());

        // Group 16 pauses and group 18 returns the position to 0; group 17 further down stops
        // playback.
        choose(screen, 1, 16);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        choose(screen, 1, 18);
        assertEquals(0, audio.getPosition());
        // Next from the remote row moves to the live tone; prev then returns to the remote row,
        // which play resumes.
        click(screen, R.id.next);
        assertEquals("Live tone", audio.getCurrentTitle());
        click(screen, R.id.prev);
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Remote tone", audio.getCurrentTitle());
        choose(screen, 1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void keepsShuffleAndRepeatAndShares() {
        Audioplayer_1597657375_4abc47c56b screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylistMode());
        click(screen, R.id.indicator_repeat);
        select(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        select(screen, R.id.share);
        // With no track playing, the share text names only the player's title.
        assertEquals("Listening to Audio Player", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 1, 4);
        // The item in group 4 on row 1 shares the remote title followed by its URL.
        assertEquals("Listening to Remote tone " + url(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // A new screen reads the kept modes back from the shared service and shows them checked.
        screen = open();
        final Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void autoPlayTrackPlaysTheFeedEpisodeOnceExpanded() {
        // Position 3 is Episode 1, a row that exists only after the feed has been expanded, so
        // auto-play has to wait for that.
        open(new Intent(app, Audioplayer_1597657375_4abc47c56b.class).putExtra("AutoPlayTrack", 3));
        assertTrue(audio.isPlaying());
        assertEquals("Episode 1", audio.getCurrentTitle());
    }

    @Test
    public void setsTheRemoteTrackAsNotificationSoundOnceStorageIsGrantedAndRefusesTheLiveStream() {
        final Audioplayer_1597657375_4abc47c56b screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The item in group 2 on the remote row first asks for storage permission; once it is
        // granted and the result is passed back, the track becomes the notification sound.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 2));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        deliver();
        // The default notification URI now points at a media row titled with the remote track's
        // name.
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Remote tone", cursor.getString(0));
        }
        // The item in group 3 on the live row is refused with the alarm-sound toast.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 3));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
