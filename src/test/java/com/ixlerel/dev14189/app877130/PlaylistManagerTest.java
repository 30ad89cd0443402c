/*
 * Drives the playlist manager services under Robolectric by calling their worker method directly
 * with intents, then reads back each request's local broadcasts as compact "ACTION STATUS;"
 * strings. A local HttpServer serves a two-item RSS feed so EXPAND can fetch feed tracks. Two
 * latches let a test hold that response open while it sends CANCEL. Screen A's manager is
 * subclassed so EXPAND reads its string arrays from the static arrays field. The last test checks
 * Playlist's advance, previous, lookup and shuffle rules with no service involved.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Joined with names such as FILENAME, STATUS or FILES_RES_ID to build extra keys; the same
     * prefix is used with every manager below.
     */
    private static final String EXTRA = "com.ixlerel.dev14189.app877130.PlaylistManager.extra.";
    /**
     * run appends "action." and listen appends "broadcast." to this prefix to build screen A's
     * intent actions.
     */
    private static final String A = "com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.";
    /**
     * Only the first item has a description, so the expanded playlist shows "First" at index 1 and
     * no description check is made at index 2.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
            + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
            + "<item><title>Ep 2</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>";

    /** Arrays for EXPAND: ids 1 to 4 are files, titles, descriptions, types. */
    static String[][] arrays;

    /** Screen A's manager reading the test's arrays instead of a screen's. */
    public static class ArraysManager extends Audioplayer_1597659087_be39c46b3c_PlaylistManager {
        /**
         * Keeps the base assets, metrics and configuration so that only getStringArray changes.
         */
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Resource ids 1 to 4, passed as the *_RES_ID extras in the expand test, map
                    // onto arrays[0] to arrays[3].
                    return arrays[id - 1];
                }
            };
        }
    }

    /**
     * Filled by every receiver that listen registers and drained by broadcasts().
     */
    private final List<Intent> received = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * A zero count makes the handler's await return at once; the cancel part of the test swaps in
     * a count of one to hold the response.
     */
    private CountDownLatch feedGate = new CountDownLatch(0);
    /**
     * Two fetches bring this to zero: the first EXPAND fetches once (2 to 1), and the cancel run's
     * fetch reaches 0 and releases the test's await.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(2);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through
        // getAddress().getPort() to build the feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // Counted down before waiting, so the test learns that the request has arrived while
            // the response is still held.
            feedRequested.countDown();
            try {
                // The await's result is ignored, so a gate that never opens still lets the
                // response go out after ten seconds.
                feedGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, which is what the body write sends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Each test gets its own server from setUp, so this one is stopped with no delay.
        server.stop(0);
    }

    /**
     * Registers a receiver for the five broadcast actions under one manager's prefix; each prefix
     * used in a test gets its own receiver.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // LocalBroadcastManager delivers on the main looper, which is why broadcasts() idles that
        // looper before reading.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one request on the service's worker path and returns "ACTION STATUS" of each broadcast. */
    private String run(IntentService service, String prefix, String action, String filename, long maxAge) throws Exception {
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A negative maxAge leaves MAX_AGE_MILLISECS off; the stale-file case passes 0 and gets
        // PLAYLIST_LOADED where the same file without the extra gave STALE.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return run(service, intent);
    }

    private String run(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so reflection is used; invoke dispatches
        // to the subclass and runs the request synchronously on the test thread.
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        return broadcasts();
    }

    /**
     * A corrupt file is an ERROR_LOADING; EXPAND with screen A's packaged tracks hands the
     * expanded playlist (set as the manager's current one by the caller) to the playing
     * AudioService; after CANCEL, EXPAND reports the cancel alone.
     */
    private void failsExpandsAndCancels(IntentService service, String prefix, Playlist current) throws Exception {
        // A JSON object holding only a timestamp counts as a corrupt playlist, and LOAD reports it
        // through PLAYLIST_NOT_LOADED.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":1}".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", run(service, prefix, "LOAD", "bad.json", -1));
        // EXPAND passes its result to a playing AudioService, so one is created and given the
        // manager's current playlist first.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(current);
        Intent expand = new Intent(prefix + "action.EXPAND");
        // Screen A's packaged arrays are used for every manager that this helper exercises.
        int[] arrayIds = {R.array.Audioplayer_1597659087_be39c46b3c_track_files, R.array.Audioplayer_1597659087_be39c46b3c_track_titles,
                R.array.Audioplayer_1597659087_be39c46b3c_track_descriptions, R.array.Audioplayer_1597659087_be39c46b3c_track_types};
        for (int i = 0; i < 4; i++) {
            expand.putExtra(EXTRA + new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", arrayIds[i]);
        }
        // Gives no FILENAME or save flag, so only PLAYLIST_EXPANDED is expected.
        assertEquals("PLAYLIST_EXPANDED;", run(service, expand));
        // The audio service's own playlist now carries the packaged tracks.
        assertEquals("Low tone", audio.getPlaylist().getItem(0).title);
        audio.onDestroy();
        // CANCEL goes through onStartCommand rather than the worker path; afterwards EXPAND, even
        // with no arrays or filename, yields only the cancel error.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        assertEquals("ERROR CANCELLED_EXPANDING;", run(service, prefix, "EXPAND", null, -1));
    }

    private String broadcasts() {
        // Delivers any pending local broadcasts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder result = new StringBuilder();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the text after the last dot: "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "STALE" becomes "PLAYLIST_NOT_LOADED STALE;".
            result.append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                result.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            result.append(';');
        }
        // Clearing makes each call report only the broadcasts since the previous call.
        received.clear();
        return result.toString();
    }

    private static Playlist playlist(String id) {
        // Three tracks of type asset, remote and live at indexes 0, 1 and 2, with empty
        // descriptions.
        return new Playlist.PlaylistBuilder(id, "Title")
                .addTracks(new String[]{"a.mp3", "http://h/b.mp3", "http://h/live"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"asset", "remote", "live"}).build();
    }

    /**
     * Rewrites the saved file's timestamp to now minus millis; a negative millis puts it in the
     * future.
     */
    private void age(String filename, long millis) throws Exception {
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // For example, 25 * 3600000 = 90,000,000 ms, which dates the file 25 hours back.
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void screenAManagerSavesLoadsExpandsAndCancels() throws Exception {
        listen(A);
        ArraysManager manager = Robolectric.buildService(ArraysManager.class).create().get();
        Playlist saved = playlist("list");
        // Index 1 must survive the save and load round trip, as asserted after LOAD.
        saved.setCurrentIndex(1);
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(saved);

        assertEquals("PLAYLIST_SAVED;", run(manager, A, "SAVE", "a.json", -1));
        // Cleared so that LOAD has to install a new instance, which isSame then tells apart from
        // the saved one.
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED;", run(manager, A, "LOAD", "a.json", -1));
        Playlist loaded = Audioplayer_1597659087_be39c46b3c_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEquivalentTo(saved) && !loaded.isSame(saved));
        assertEquals(1, loaded.currentIndex());
        assertTrue(loaded.getItem(2).source.isLive() && loaded.getItem(1).isRemote() && loaded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597659087_be39c46b3c_PlaylistManager.readStatus(app));

        age("a.json", 25 * 3600000L);
        // Without MAX_AGE_MILLISECS, a file dated 25 hours back is reported STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(manager, A, "LOAD", "a.json", -1));
        assertEquals("PLAYLIST_LOADED;", run(manager, A, "LOAD", "a.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(manager, A, "LOAD", "missing.json", -1));
        // A null filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING;", run(manager, A, "LOAD", null, -1));
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":1}".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", run(manager, A, "LOAD", "bad.json", -1));

        // EXPAND: an asset and a feed served on this machine; saved afterwards.
        String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // Rows follow ids 1 to 4: files, titles, descriptions, types; the "feed" entry points at
        // this machine's server.
        arrays = new String[][]{{"intro.mp3", feedUrl}, {"Intro", "Feed"}, {"", ""}, {"asset", "feed"}};
        // Starts from an empty playlist with id "list", so every track comes from the expansion.
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "T").build());
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(Audioplayer_1597659087_be39c46b3c_PlaylistManager.getCurrentPlaylist());
        Intent expand = new Intent(A + "action.EXPAND");
        for (int i = 0; i < 4; i++) {
            // i + 1 pairs with id - 1 in ArraysManager.getStringArray.
            expand.putExtra(EXTRA + new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", i + 1);
        }
        expand.putExtra(EXTRA + "FILENAME", "e.json");
        // With this flag the manager also writes e.json, so SAVED follows EXPANDED in one request.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", broadcasts());
        Playlist expanded = Audioplayer_1597659087_be39c46b3c_PlaylistManager.getCurrentPlaylist();
        // One asset plus two feed items gives 3 tracks, with the feed items at indexes 1 and 2.
        assertEquals(3, expanded.size());
        assertEquals("http://h/1.mp3", expanded.uriAt(1));
        assertEquals("First", expanded.getItem(1).description);
        assertEquals("Ep 2", expanded.getItem(2).title);
        // The audio service receives the very object the manager holds, not a copy.
        assertTrue(audio.getPlaylist().isSame(expanded));
        audio.onDestroy();
        assertTrue(new File(app.getFilesDir(), "e.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1597659087_be39c46b3c_PlaylistManager.readStatus(app));

        // CANCEL while the feed is being fetched.
        feedGate = new CountDownLatch(1);
        // Runs on a separate thread so that the test thread can send CANCEL while the fetch is
        // blocked on feedGate.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Returns once the second fetch arrives; the first EXPAND used up the other count.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        assertTrue(Audioplayer_1597659087_be39c46b3c_PlaylistManager.isExpanding(app));
        // CANCEL is sent before the gate opens, so it lands while the fetch is still in progress.
        manager.onStartCommand(new Intent(A + "action.CANCEL"), 0, 2);
        feedGate.countDown();
        worker.join(10000);
        // The cancelled run reports only the cancel error, with no EXPANDED or SAVED.
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
        assertFalse(Audioplayer_1597659087_be39c46b3c_PlaylistManager.isExpanding(app));
        // The cancel still holds for a later EXPAND request.
        assertEquals("ERROR CANCELLED_EXPANDING;", run(manager, A, "EXPAND", null, -1));
    }

    @Test
    public void otherManagersSaveAndLoad() throws Exception {
        // These managers expose their prefix through getActionPrefix; the last one uses getPrefix.
        String b2ab = Audioplayer_1597637053_b2ab722d55_PlaylistManager.getActionPrefix();
        listen(b2ab);
        Audioplayer_1597637053_b2ab722d55_PlaylistManager.setLoadedPlaylist(playlist("b"));
        IntentService service = Robolectric.buildService(Audioplayer_1597637053_b2ab722d55_PlaylistManager.class).create().get();
        assertEquals("PLAYLIST_SAVED;", run(service, b2ab, "SAVE", "b.json", -1));
        assertEquals("PLAYLIST_LOADED;", run(service, b2ab, "LOAD", "b.json", -1));
        assertEquals("b", Audioplayer_1597637053_b2ab722d55_PlaylistManager.getLoadedPlaylist().id);
        // Sets a fresh playlist, which the helper then hands to the audio service.
        Audioplayer_1597637053_b2ab722d55_PlaylistManager.setLoadedPlaylist(playlist("b"));
        failsExpandsAndCancels(service, b2ab, Audioplayer_1597637053_b2ab722d55_PlaylistManager.getLoadedPlaylist());

        String abc = Audioplayer_1597657375_4abc47c56b_PlaylistManager.getActionPrefix();
        listen(abc);
        Audioplayer_1597657375_4abc47c56b_PlaylistManager.setCurrentPlaylist(playlist("c"));
        service = Robolectric.buildService(Audioplayer_1597657375_4abc47c56b_PlaylistManager.class).create().get();
        assertEquals("PLAYLIST_SAVED;", run(service, abc, "SAVE", "c.json", -1));
        age("c.json", 25 * 3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(service, abc, "LOAD", "c.json", -1));
        failsExpandsAndCancels(service, abc, Audioplayer_1597657375_4abc47c56b_PlaylistManager.getCurrentPlaylist());

        String edf = Audioplayer_1597656990_edf82a0720_PlaylistManager.getActionPrefix();
        listen(edf);
        Audioplayer_1597656990_edf82a0720_PlaylistManager.setCurrentPlaylist(playlist("d"));
        service = Robolectric.buildService(Audioplayer_1597656990_edf82a0720_PlaylistManager.class).create().get();
        assertEquals("PLAYLIST_SAVED;", run(service, edf, "SAVE", "d.json", -1));
        // A timestamp one hour in the future is also reported STALE, and readStatus agrees.
        age("d.json", -3600000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(service, edf, "LOAD", "d.json", -1));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1597656990_edf82a0720_PlaylistManager.readStatus(app));
        failsExpandsAndCancels(service, edf, Audioplayer_1597656990_edf82a0720_PlaylistManager.getCurrentPlaylist());

        String b0a = Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.getPrefix();
        listen(b0a);
        service = Robolectric.buildService(Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.class).create().get();
        // A new manager reports NOT_FOUND for a file that was never written.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(service, b0a, "LOAD", "none.json", -1));
        Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, SAVE fails with an ERROR broadcast carrying ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING;", run(service, b0a, "SAVE", "e.json", -1));
        Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.setCurrentPlaylist(playlist("e"));
        failsExpandsAndCancels(service, b0a, Audioplayer_1597658130_0b0a0a0ec1_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist("rules");
        // A new playlist moves to index 0 on a MANUAL advance.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        p.setCurrentIndex(2);
        // With repeat off, COMPLETED on the last track returns false and stays on index 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on COMPLETED and returns true, while MANUAL still moves 0 to 1.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.currentIndex());
        p.setCurrentIndex(0);
        // previous at index 0 returns false under ONE_TRACK.
        assertFalse(p.previous());

        assertEquals(1, p.indexOf("http://h/b.mp3"));
        assertEquals(2, p.indexOf(p.getItem(2)));
        assertEquals(-1, p.indexOf("nope"));
        // Index 5 is out of range and gives null; index 3, one past the last track, is not
        // selectable.
        assertNull(p.uriAt(5));
        assertFalse(p.isSelectable(3));
        // One screen's packaged types include feed tracks while screen A's do not.
        assertTrue(Playlist.hasFeedTracks(app, R.array.Audioplayer_1597657375_4abc47c56b_track_types,
                R.array.Audioplayer_1597657375_4abc47c56b_track_files));
        assertFalse(Playlist.hasFeedTracks(app, R.array.Audioplayer_1597659087_be39c46b3c_track_types,
                R.array.Audioplayer_1597659087_be39c46b3c_track_files));

        // SHUFFLE visits every track once per round, in the order shuffle made, and another
        // instance of the same playlist takes that order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffle();
        Playlist copy = playlist("rules");
        // Before its own shuffle the copy differs from the shuffled p; after it, the two match, so
        // the shuffle order carries over.
        assertFalse(copy.isEquivalentTo(p));
        copy.shuffle();
        assertTrue(copy.isEquivalentTo(p));
        // -1 puts the playlist before the first shuffled position, so three COMPLETED advances
        // cover the whole round.
        p.setCurrentIndex(-1);
        boolean[] seen = new boolean[3];
        int[] first = new int[3];
        for (int i = 0; i < 3; i++) {
            assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
            first[i] = p.currentIndex();
            seen[first[i]] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        // With repeat off, a fourth COMPLETED ends the round and returns false.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.previous());
        // previous steps back through the shuffled order, landing on the second track visited
        // rather than on the index below.
        assertEquals(first[1], p.currentIndex());
    }
}
