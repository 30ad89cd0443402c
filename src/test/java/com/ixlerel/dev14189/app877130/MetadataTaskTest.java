/*
 * Exercises the three metadata tasks, each of which reports one FileResult through a
 * MetadataTask.Callback: StreamMetadataTask reads a status page over HTTP, AssetMetadataTask reads
 * tags through a file descriptor, and RemoteMetadataTask reads tags for a URL. A test executes a
 * task, then run waits for the background work and idles the main looper, where the result is
 * handed over into the one-slot delivered array. Tags come from Robolectric's
 * ShadowMediaMetadataRetriever, keyed by data source, and HTTP answers come from a local
 * HttpServer that serve starts and stopServer stops after each test.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Descriptions join tag values with the platform line separator, so expected strings are built
     * with the same separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * One-element array so the lambda can store the result; it stays null until a callback
     * arrives.
     */
    private final FileResult[] delivered = new FileResult[1];
    private final MetadataTask.Callback callback = result -> delivered[0] = result;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Port 0 lets the system pick a free port. Only a request for /7.html gets the given status;
     * any other path gets 404 with the same body.
     */
    private String serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            int code = exchange.getRequestURI().getPath().equals("/7.html") ? status : 404;
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * get waits for the background work, but the result reaches the callback through the main
     * looper, so it must be idled before delivered is read.
     */
    private FileResult run(MetadataTask<?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return delivered[0];
    }

    /**
     * Writes 64 zero bytes to a temp file and wraps the whole file in a descriptor; the shadow
     * retriever only needs it to identify a data source.
     */
    private AssetFileDescriptor tempFd() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Left open: closing a ParcelFileDescriptor here needs --add-opens java.base/java.io.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
            }
        };
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception {
        // The six comma-separated numbers map in order to current listeners, online flag, peak,
        // maximum, total and bitrate; everything after the sixth comma, commas included, becomes
        // the description.
        String url = serve(200, "<html><body>12,1,40,100,35,128,Band - Song, live</body></html>");
        StreamMetadataTask task = new StreamMetadataTask(callback);
        task.execute(url);
        FileResult result = run(task);
        assertEquals("Band - Song, live", result.getDescription());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(35, result.listenerTotal);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void streamWithoutAnswerOrWithBadPageGivesEmptyResult() throws Exception {
        // Opening and closing a ServerSocket yields a port nothing listens on, so the connection
        // is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StreamMetadataTask task = new StreamMetadataTask(callback);
        task.execute("http://127.0.0.1:" + closedPort + "/");
        // assertSame: a failure yields the shared FileResult.empty() instance, not merely an equal
        // one.
        assertSame(FileResult.empty(), run(task));

        // Cleared so the first run's result cannot satisfy the second assertion.
        delivered[0] = null;
        task = new StreamMetadataTask(callback);
        // A page without the numeric fields is treated as a failure as well.
        task.execute(serve(200, "<html><body>Server busy</body></html>"));
        assertSame(FileResult.empty(), run(task));
    }

    @Test
    public void assetMetadataBecomesTheDescription() throws Exception {
        AssetFileDescriptor fd = tempFd();
        // The shadow looks metadata up by descriptor, offset and length, so the source must be
        // built from the same descriptor the task receives.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetMetadataTask task = new AssetMetadataTask(callback);
        task.execute(fd);
        // Title, artist, album and year appear in that order, one per line.
        assertEquals("Song" + NL + "Band" + NL + "Record" + NL + "1999", run(task).getDescription());
    }

    @Test
    public void remoteMetadataKeepsPresentFieldsAndFailureGivesEmptyResult() throws Exception {
        // No server is contacted: the shadow retriever answers for this URL from the metadata
        // registered here.
        String url = "http://127.0.0.1:8/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RemoteMetadataTask task = new RemoteMetadataTask(callback);
        task.execute(url);
        // Only artist and year were registered, and the missing title and album leave no empty
        // lines.
        assertEquals("Band" + NL + "1999", run(task).getDescription());

        String missing = "http://127.0.0.1:8/missing.mp3";
        // The shadow throws for this source, and the task turns that into the empty result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        task = new RemoteMetadataTask(callback);
        task.execute(missing);
        assertSame(FileResult.empty(), run(task));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        AssetFileDescriptor fd = tempFd();
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        AssetMetadataTask task = new AssetMetadataTask(callback);
        // Runs the work at once; its result waits on the main looper when the screen cancels.
        task.executeOnExecutor(Runnable::run, fd);
        // The work has already finished but its result is still queued on the main looper;
        // cancelling now must keep the callback from running when the looper is idled.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered[0]);
    }
}
