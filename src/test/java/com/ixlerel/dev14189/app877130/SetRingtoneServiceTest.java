package com.ixlerel.dev14189.app877130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
    private static final String PREFIX = "com.ixlerel.dev14189.app877130.SetRingtoneService.";
    private static final byte[] SOUND = {1, 2, 3, 4, 5};
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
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
    }

    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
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
        // Packaged assets and a remote file, one sound type each.
        AudioItem[] items = {
                new AudioItem("high_tone.wav", "High", "", AudioItem.Source.ASSET),
                new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3", "Tone", "", AudioItem.Source.REMOTE_FILE),
                new AudioItem("high_tone.wav", "", "", AudioItem.Source.ASSET)};
        byte[][] contents = {tone, SOUND, tone};
        String[] titles = {"High", "Tone", "high_tone.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", run(items[i], folder, types[i]));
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
        assertEquals(PREFIX + "ERROR", run(missing, "audio", RingtoneManager.TYPE_RINGTONE));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        AudioItem live = new AudioItem(url, "Radio", "", AudioItem.Source.LIVE_STREAM);
        assertEquals(PREFIX + "ERROR", run(live, "", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
