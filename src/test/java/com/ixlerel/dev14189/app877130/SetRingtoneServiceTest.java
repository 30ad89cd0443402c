/*
 * Tests the ringtone-setting intent service directly and screen A's path into it, under
 * Robolectric. setUp starts a loopback HTTP server that serves a five-byte sound, and registers a
 * local-broadcast receiver that records the action of each result the service sends. run builds
 * the service intent, calls onHandleIntent by hand, drains the main looper and takes the newest
 * recorded action. The screen tests bind both services through ScreenHost before building the
 * activity. tearDown stops the server and clears the shared cache entry so one test's cache map
 * cannot reach the next.
 */
package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and result action is this prefix plus a suffix, so it has to match the names
     * SetRingtoneService uses.
     */
    private static final String PREFIX = "com.ixlerel.dev14189.app877130.SetRingtoneService.";
    /**
     * Body of /tone.mp3; the remote item's copied file is compared to it byte for byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};
    /**
     * Actions in arrival order; run removes the last one, so a run that produces no broadcast
     * throws from remove instead of returning.
     */
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Stays null unless openScreenA ran, which is how tearDown knows whether there is an activity
     * and services to destroy.
     */
    private ActivityController<Audioplayer_1597659087_be39c46b3c> screenA;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // A fixed content length of 5 is sent before the body, matching SOUND.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        // One receiver covers both outcomes, success and error, so every run call sees exactly
        // what the service answered.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Storing null under the cache key removes the map the first test puts there.
        AudioCacheService.putCache("audio_cache.dat", null);
        if (screenA != null) {
            // The activity is torn down first, then the services it was bound to.
            screenA.pause().stop().destroy();
            audio.onDestroy();
            cache.onDestroy();
        }
    }

    /**
     * Returns the action of the last result broadcast for one item, folder and sound type.
     */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy is finished before the looper is
        // idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so without this idle the
        // receiver would not have recorded the answer yet.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.remove(answers.size() - 1);
    }

    @Test
    public void eachTypeCopiesTheTrackAndMakesItTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String folder = "Audioplayer_1597659087_be39c46b3c/playlist_4";
        byte[] tone;
        try (InputStream in = context.getAssets().open(folder + "/high_tone.wav")) {
            tone = in.readAllBytes();
        }
        // A remote file with a downloaded copy in the shared cache: its server is not asked.
        String cachedUrl = "http://127.0.0.1:1/cached.wav";
        File copy = new File(context.getFilesDir(), "cached.wav");
        Files.write(copy.toPath(), new byte[]{9, 8, 7});
        // A cache map marking the URL as downloaded and pointing at the local copy; the URL's port
        // 1 has no server, so success proves the copy was used.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(cachedUrl, copy.getPath());
        map.setCached(cachedUrl, true);
        // Stored under the same key that tearDown clears.
        AudioCacheService.putCache("audio_cache.dat", map);
        // Packaged assets and remote files, each sound type.
        AudioItem[] items = {
                new AudioItem("high_tone.wav", "High", "", AudioItem.Source.ASSET),
                new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", "Tone", "", AudioItem.Source.REMOTE_FILE),
                new AudioItem("high_tone.wav", "", "", AudioItem.Source.ASSET),
                new AudioItem(cachedUrl, "Cached", "", AudioItem.Source.REMOTE_FILE)};
        // Expected file bytes per item: asset bytes for both asset items, SOUND for the served
        // file, and {9, 8, 7} for the cached copy.
        byte[][] contents = {tone, SOUND, tone, {9, 8, 7}};
        // An empty item title falls back to the file name: item 2 has title "" and is expected as
        // "high_tone.wav".
        String[] titles = {"High", "Tone", "high_tone.wav", "Cached"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE};
        // Each type goes to its own external folder, e.g. TYPE_NOTIFICATION to the notifications
        // directory.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", run(items[i], folder, types[i]));
            // The new default for the type is read back and looked up in MediaStore for its file
            // path and title.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                File file = new File(cursor.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertArrayEquals(contents[i], Files.readAllBytes(file.toPath()));
                assertEquals(titles[i], cursor.getString(1));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedOrALiveStreamGivesError() {
        Context context = RuntimeEnvironment.getApplication();
        AudioItem missing = new AudioItem("missing.mp3", "", "", AudioItem.Source.ASSET);
        // An asset that does not exist cannot be copied and gives ERROR.
        assertEquals(PREFIX + "ERROR", run(missing, "audio", RingtoneManager.TYPE_RINGTONE));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        AudioItem live = new AudioItem(url, "Radio", "", AudioItem.Source.LIVE_STREAM);
        // The live stream is refused even though its URL is served.
        assertEquals(PREFIX + "ERROR", run(live, "", RingtoneManager.TYPE_ALARM));
        // A failed run leaves the defaults unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    /** Opens screen A with both services bound, as the system would. */
    private Audioplayer_1597659087_be39c46b3c openScreenA() {
        Application app = RuntimeEnvironment.getApplication();
        // External storage must be mounted for the screen's ringtone flow to reach the copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = ScreenHost.bindAudioService(app);
        cache = ScreenHost.bindCacheService(app);
        // setup takes the activity through create, start and resume; the idle then runs what it
        // posted.
        screenA = Robolectric.buildActivity(Audioplayer_1597659087_be39c46b3c.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screenA.get();
    }
    @Test
    public void screenAGetsWriteSettingsFromTheSettingsScreenThenSetsTheRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        Audioplayer_1597659087_be39c46b3c screen = openScreenA();

        // Without the write-settings right the dialog leads to the settings screen.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Denying the write-settings op makes the screen ask for it first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0's group-1 context item, the one this test follows to the ringtone default.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // It comes back granted: the flow goes on and the service sets the ringtone.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning RESULT_OK with the op now allowed lets the screen go on and start the service.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent started;
        // Bind intents are recorded as started too, so intents are skipped until the one for
        // SetRingtoneService.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        // Robolectric does not run started services, so the intent is handled by hand as the
        // system would.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "RINGTONE_SET", answers.get(answers.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // "Low tone" is the title of row 0 in screen A's packaged playlist.
            assertEquals("Low tone", cursor.getString(0));
        }
    }

    @Test
    public void screenARefusesALiveStreamWithItsToast() {
        Application app = RuntimeEnvironment.getApplication();
        Audioplayer_1597659087_be39c46b3c screen = openScreenA();
        // Replaces the playlist with a single live track; the broadcast then makes the screen
        // reload its rows.
        Audioplayer_1597659087_be39c46b3c_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audioplayer_1597659087_be39c46b3c.class.getName(), "Audio Player")
                .addTracks(new String[]{"http://127.0.0.1/live"}, new String[]{"Radio"}, new String[]{""}, new String[]{"live"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ixlerel.dev14189.app877130.Audioplayer_1597659087_be39c46b3c.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm item, as the toast text shows.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 3));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        Intent started;
        // Drains every started intent to check none went to SetRingtoneService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }
}
