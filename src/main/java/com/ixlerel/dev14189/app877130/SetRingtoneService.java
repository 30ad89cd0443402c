package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound, as the screens' context menu asks:
 * the track (a packaged asset under AUDIO_FOLDER, or a remote file) is copied into the shared
 * folder for that sound type, added to the media store and made the default for the type.
 * Answers with the local broadcast RINGTONE_SET, or ERROR when nothing was set.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            final AudioItem item = intent.getParcelableExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_ITEM");
            final String folder = intent.getStringExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.AUDIO_FOLDER");
            final int type = intent.getIntExtra("com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_TYPE", -1);
            // A live stream has no file to copy; the screens refuse it before starting the service.
            if (item != null && item.url != null && item.url.length() > 0 && !item.source.isLive()) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    // A track that cannot be read or written, or that the media store refuses.
                    Log.w("SetRingtoneService", "Unable to set " + item.url + ": " + e);
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "com.ixlerel.dev14189.app877130.SetRingtoneService.RINGTONE_SET"
                : "com.ixlerel.dev14189.app877130.SetRingtoneService.ERROR"));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }

        // A remote track downloaded into the players' shared cache is copied from there.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        final String cached = item.isRemote() && cache != null ? cache.getFinalPath(item.url) : "";

        final InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (cached.length() > 0 && new File(cached).exists()) {
            in = new FileInputStream(cached);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        } else {
            return false;
        }

        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.hasTitle() ? item.title : name);
            final int dot = name.lastIndexOf('.');
            final String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(column, true);
            // From Android 10 the media store names the file and hands out a stream to it; before
            // that the file is written in the shared folder and its path added.
            final File file;
            final Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                file = null;
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            final Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                return false;
            }
            boolean copied = false;
            try {
                final OutputStream out = file == null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    copied = true;
                } finally {
                    out.close();
                }
            } finally {
                if (!copied) {
                    getContentResolver().delete(uri, null, null);
                    if (file != null) {
                        file.delete();
                    }
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
