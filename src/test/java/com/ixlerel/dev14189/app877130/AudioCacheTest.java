/*
 * Exercises the download and cache services under Robolectric against a local HTTP server with
 * three sources: a song, an HTML page with an .mp3 name, and a slow file whose second half waits
 * on a latch. One recorder collects every local broadcast from the downloader, the cache service,
 * the loader and the updater, and the tests poll that list while idling the main looper. Services
 * that the app starts are taken from the app's started-service queue and run by hand. This lets
 * each test decide when a download, load or save actually happens. Bound cache services are
 * destroyed after each test.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * FD and AC build on this prefix to form the broadcast names, and every extra key in the tests
     * starts with it.
     */
    private static final String PREFIX = "com.ixlerel.dev14189.app877130.";
    private static final String FD = PREFIX + "FileDownloader.broadcast.";
    private static final String AC = PREFIX + "AudioCache.broadcast.";
    /**
     * setUp fills it with 7, so a file of zeros written by a test differs from a real download and
     * can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so the polling code can iterate over it while the receiver adds to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    /**
     * slowStarted opens once the first 3 MiB of /slow.mp3 is flushed. slowRelease lets the handler
     * send the rest, and the handler waits at most 10 s for it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Each bound cache service's controller, kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor, so a slow handler blocked on its latch does not hold up requests for
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is sent so the downloader can report 100000 as TOTAL_BYTES.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // The text/html type is what the tests' unacceptable-type list refuses. A length of 0
            // makes the server send the body chunked.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        // 6 MiB, of which the second half is only sent once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 6 << 20 is 6291456 bytes announced, and only 3 << 20 of them are written before the
            // wait.
            exchange.sendResponseHeaders(200, 6 << 20);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[3 << 20]);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // the client hung up
            }
            // The exchange is closed even when the client dropped the connection during the second
            // write.
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(AC + action);
        }
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        // An IntentFilter with no categories rejects intents that carry one, so the default
        // category is added to match broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: services and the recorder leave it here.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Releases a slow handler that is still waiting, so it ends instead of sitting out its 10
        // s.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * True when some recorded broadcast has this action and a FROM_URI extra equal to fromUri.
     * Calling equals on fromUri also copes with an extra that is absent.
     */
    private boolean got(String action, String fromUri) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action) && fromUri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    /** Bounded wait that lets broadcasts and AsyncTask results reach the main thread. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about 10 s, idling the main looper each round so queued
        // broadcasts and task results get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        // The failure message lists every action received, which shows how far the flow got.
        assertTrue(String.valueOf(actions()), condition.getAsBoolean());
    }

    /** Starts an IntentService as the system does; its worker thread handles the intent. */
    private static <T extends IntentService> T start(Class<T> type, Intent intent) {
        // create() runs onCreate only, so onStartCommand with start id 1 is what queues the intent
        // for the worker thread.
        T service = Robolectric.buildIntentService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** The next intent the app started for the given service. */
    private Intent started(Class<?> type) {
        Intent intent;
        do {
            // Each call takes the next intent from the queue, so intents meant for other services
            // are skipped and dropped.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        services.add(controller);
        // onBind is called directly, and the binder's serviceRef gives back the service instance
        // without a service connection.
        return (AudioCacheService) ((ServiceBinder) controller.create().get().onBind(new Intent())).serviceRef.get();
    }

    @Test
    public void fileDownloaderDownloadsAndRefusesHtml() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        File page = new File(app.getFilesDir(), "page.mp3");
        // Passed as an ArrayList extra, so a response of type text/html is refused.
        ArrayList<String> unacceptable = new ArrayList<String>(Arrays.asList("text/html"));
        // A folder as the target: the file takes its name from the source.
        start(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(PREFIX + "extra.TO_PATH", app.getFilesDir().getPath()).putExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        waitFor(() -> actions().contains(FD + "DOWNLOADED"));
        // Exactly three broadcasts arrive in this order. The PROGRESS broadcast, at index 1,
        // carries the total size from the response length.
        assertEquals(Arrays.asList(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED"), actions());
        assertEquals(SONG.length, received.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));

        received.clear();
        // Here the target is a file path instead of a folder, and the refused page must leave no
        // file behind.
        start(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url("/page.mp3"))
                .putExtra(PREFIX + "extra.TO_PATH", page.getPath()).putExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        waitFor(() -> actions().contains(FD + "ERROR"));
        assertFalse(page.exists());

        received.clear();
        // A request without FROM_URI still ends in the downloader's ERROR broadcast.
        start(FileDownloader.class, new Intent(app, FileDownloader.class));
        waitFor(() -> actions().contains(FD + "ERROR"));
    }

    @Test
    public void serviceDownloadsPinsReportsCachedAndDeletes() throws Exception {
        AudioCacheService service = bind();
        String song = url("/song.mp3");
        assertTrue(service.enqueueDownload(song, false, false, null));
        // The item stays QUEUED until the test hands the started FileDownloader intent to a real
        // downloader.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getCacheItem(song).state);
        start(FileDownloader.class, started(FileDownloader.class));
        waitFor(() -> got(AC + "DOWNLOADED", song));
        CacheItem item = service.getCacheItem(song);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        // A plain enqueue ends with the item pinned, and the file is named after the source's last
        // path segment inside the cache directory.
        assertTrue(item.pinned);
        File file = new File(service.getLocalPath(song));
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // A second enqueue of a downloaded source starts no downloader. It answers
        // ALREADY_IN_CACHE, marks the item READY and leaves the foreground.
        assertTrue(service.enqueueDownload(song, false, false, null));
        waitFor(() -> got(AC + "ALREADY_IN_CACHE", song));
        assertEquals(CacheItem.CacheItemState.READY, service.getCacheItem(song).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Forced: the cached file is downloaded again.
        Files.write(file.toPath(), new byte[1]);
        received.clear();
        assertTrue(service.enqueueDownload(song, true, false, null));
        start(FileDownloader.class, started(FileDownloader.class));
        waitFor(() -> got(AC + "DOWNLOADED", song));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        // Deleting removes the file and unpins the item, and the DELETED broadcast carries the
        // source as FROM_URI.
        assertTrue(service.deleteCache(song));
        waitFor(() -> got(AC + "DELETED", song));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(song).pinned);

        // A failed download reports its source and the downloader's message.
        String page = url("/page.mp3");
        service.enqueueDownload(page, false, false, null);
        start(FileDownloader.class, started(FileDownloader.class));
        waitFor(() -> actions().contains(AC + "ERROR"));
        // The cache service's ERROR broadcast names the source in FILE and passes on the
        // downloader's message, which mentions the refused type.
        Intent error = received.get(actions().indexOf(AC + "ERROR"));
        assertEquals(page, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void serviceCancelsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String slow = url("/slow.mp3");
        service.enqueueDownload(slow, false, false, null);
        FileDownloader downloader = start(FileDownloader.class, started(FileDownloader.class));
        // The cancel must reach a transfer in progress: half the file has been sent, and the
        // service already reports DOWNLOADING.
        waitFor(() -> slowStarted.getCount() == 0 && service.getCacheItem(slow).state == CacheItem.CacheItemState.DOWNLOADING);

        // A cancel for another source is ignored, by the worker too.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", "other"), 0, 2);
        service.cancelDownload(slow);
        // cancelDownload starts another FileDownloader intent, which is handed to the same
        // downloader with start id 3.
        downloader.onStartCommand(started(FileDownloader.class), 0, 3);
        // Lets the server send the second half, so the worker is not left waiting on a stalled
        // read.
        slowRelease.countDown();
        // A later request shows when the worker has also handled the cancel intents.
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", "marker"), 0, 4);
        waitFor(() -> got(FD + "ERROR", "marker"));
        assertFalse(got(FD + "ERROR", slow) || got(FD + "ERROR", "other"));
        assertFalse(got(FD + "DOWNLOADED", slow));
        assertTrue(got(FD + "CANCELLED", slow));
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(slow).state);
        // A cancelled download leaves no partial file in the cache directory.
        assertFalse(new File(service.getCacheDirectory(), "slow.mp3").exists());
    }

    @Test
    public void updaterAndServiceSelectMergeSaveAndLoadMaps() throws Exception {
        String old = "http://example.invalid/old.mp3";
        String fresh = "http://example.invalid/new.mp3";
        Intent set = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        start(AudioCacheUpdater.class, new Intent(set));
        // SET_DOWNLOADED with no cache file name gives the updater's ERROR broadcast.
        waitFor(() -> actions().contains(PREFIX + "AudioCacheUpdater.broadcast.ERROR"));
        received.clear();
        set.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "old.dat").putExtra(PREFIX + "extra.KEY", old);
        start(AudioCacheUpdater.class, new Intent(set));
        // A file name and key without a PATH still fail. The same intent, once it also holds PATH,
        // saves.
        waitFor(() -> actions().contains(PREFIX + "AudioCacheUpdater.broadcast.ERROR"));
        start(AudioCacheUpdater.class, set.putExtra(PREFIX + "extra.PATH", "/cache/old.mp3"));
        waitFor(() -> actions().contains(PREFIX + "AudioCacheUpdater.broadcast.SAVED"));

        AudioCacheService service = bind();
        service.setCacheState(fresh, CacheItem.CacheItemState.PAUSED);
        // The entry set before selectCache is expected to survive the select, even though new.dat
        // does not exist yet and its load reports ERROR.
        service.selectCache("new.dat");
        start(AudioCacheLoader.class, started(AudioCacheLoader.class));
        // No file yet: the selected cache keeps the entries made before.
        waitFor(() -> actions().contains(AC + "ERROR"));
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getCacheItem(fresh).state);

        service.mergeCache("old.dat");
        start(AudioCacheLoader.class, started(AudioCacheLoader.class));
        // The merge is expected to load old.dat's entries and then delete old.dat, so the test
        // waits for both.
        waitFor(() -> actions().contains(AC + "LOADED") && !app.getFileStreamPath("old.dat").exists());
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(old).state);
        // getFinalPath returns the PATH the updater stored for the key.
        assertEquals("/cache/old.mp3", service.getFinalPath(old));
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getCacheItem(fresh).state);

        // SAVE_CACHE starts an AudioCacheSaver, which the test runs by hand to write new.dat.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        start(AudioCacheSaver.class, started(AudioCacheSaver.class));
        waitFor(() -> actions().contains(AC + "SAVED"));
        // Removed from the list as well, so tearDown does not destroy this service a second time.
        services.remove(0).destroy();

        received.clear();
        // Clears the in-memory map for new.dat, so the next select has to read the saved file
        // back.
        AudioCacheService.putCache("new.dat", null);
        AudioCacheService loaded = bind();
        loaded.selectCache("new.dat");
        start(AudioCacheLoader.class, started(AudioCacheLoader.class));
        waitFor(() -> actions().contains(AC + "LOADED"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, loaded.getCacheItem(old).state);
        assertEquals("/cache/old.mp3", loaded.getLocalPath(old));
        assertEquals(CacheItem.CacheItemState.PAUSED, loaded.getCacheItem(fresh).state);

        // A load of a cache other than the current one can be asked for again once it is done.
        received.clear();
        AudioCacheService other = bind();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "new.dat");
        other.onStartCommand(load, 0, 1);
        start(AudioCacheLoader.class, started(AudioCacheLoader.class));
        waitFor(() -> actions().contains(PREFIX + "AudioCacheLoader.broadcast.LOADED"));
        other.onStartCommand(load, 0, 2);
        // After the first LOAD_CACHE has finished, the same request must start AudioCacheLoader
        // again instead of being ignored.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
