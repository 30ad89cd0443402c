/*
 * Tests screen A's track info dialog, from a row's context item through the metadata task to the
 * dialog text. setUp binds both services before each test; open builds the activity and hands
 * AudioService's action intents to the service by hand, and load swaps in a one-track playlist the
 * way the playlist manager announces it. askTrackInfo sends a fake group-6 menu item whose id is
 * the row position, and trackInfo polls the main looper until the info dialog shows. Metadata
 * comes from Robolectric's retriever shadow, keyed by URL or by a name given to asset file
 * descriptors.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Screen A's track info dialog, from the row's context menu through the metadata tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog puts a blank line between the title and the tags and one separator between tags,
     * using the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Null when a test never opened the screen, so tearDown only destroys an activity that exists.
     */
    private ActivityController<Audioplayer_1597659087_be39c46b3c> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = ScreenHost.bindAudioService(app);
        cache = ScreenHost.bindCacheService(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        // Clears the file-descriptor transform the asset tests install.
        DataSource.reset();
    }

    private Audioplayer_1597659087_be39c46b3c open() {
        controller = Robolectric.buildActivity(Audioplayer_1597659087_be39c46b3c.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Only intents with an action go to AudioService; bind intents, recorded as started with
        // no action, are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        // Runs what the service's start commands posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Replaces the screen's playlist with one track of the given type, as its manager does. */
    private void load(String url, String type) {
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                Audioplayer_1597659087_be39c46b3c.class.getName(), "Audio Player")
                .addTracks(new String[]{url}, new String[]{"Track"}, new String[]{""}, new String[]{type}).build());
        // The same broadcast the manager sends when a playlist is loaded, so the screen rebuilds
        // its rows from it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void askTrackInfo(Audioplayer_1597659087_be39c46b3c screen, int position) {
        // The row position travels as the menu item's id.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Waits for the metadata task and returns the track info dialog's views. */
    private static View trackInfo() throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 seconds, since the metadata task works off the main
        // thread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the info dialog apart from the progress dialog shown
            // while the task runs.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void packagedAssetShowsItsTagsUnderTheTitle() throws Exception {
        // Every asset file descriptor maps to the key "packaged asset", the key the metadata below
        // is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged asset");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        final Audioplayer_1597659087_be39c46b3c screen = open();
        // Row 1 of the packaged playlist is "Middle tone".
        askTrackInfo(screen, 1);
        final View info = trackInfo();
        assertEquals("Middle tone" + NL + NL + "Tone" + NL + "Generator", text(info, R.id.title_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void loadingDialogRestoredWhileThePlaylistLoadsShowsTheAssetTags() throws Exception {
        final List<Runnable> work = new ArrayList<>();
        // Task work is queued in the list instead of run, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged asset");
        ShadowMediaMetadataRetriever.addMetadata("packaged asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        askTrackInfo(open(), 1);
        // Rotated while the manager loads the playlist: the new screen has none yet when the
        // system restores its loading dialog (id 3), which creates and prepares it again.
        app.getSharedPreferences("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Shows the loading dialog on the new screen as the system would on restore.
        controller.recreate().get().showDialog(Audioplayer_1597659087_be39c46b3c.DIALOG_LOADING_METADATA);
        work.forEach(Runnable::run);
        assertEquals("Middle tone" + NL + NL + "Tone", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void streamThatAnswersNothingShowsTheTitleAlone() throws Exception {
        final int closedPort;
        // Binding then closing the socket yields a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Audioplayer_1597659087_be39c46b3c screen = open();
        load("http://127.0.0.1:" + closedPort + "/live", "live");
        askTrackInfo(screen, 0);
        final View info = trackInfo();
        assertEquals("Track", text(info, R.id.title_text));
        // With no answer from the stream, the stream info view stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The URL serves as the retriever shadow's key for the album and year below.
        final String url = "http://127.0.0.1:8/episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Audioplayer_1597659087_be39c46b3c screen = open();
        load(url, "remote");
        askTrackInfo(screen, 0);
        // Tags follow the title in order: album "Record", then year "1999".
        assertEquals("Track" + NL + NL + "Record" + NL + "1999", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The task's work waits until the progress dialog is cancelled.
        final List<Runnable> work = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        final Audioplayer_1597659087_be39c46b3c screen = open();
        askTrackInfo(screen, 2);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Kept before cancelling, since cancelling clears the screen's field.
        final MetadataTask task = screen.metadataTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        // The held work runs only after the cancel.
        work.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // No info dialog opened: the latest dialog is still the dismissed progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
