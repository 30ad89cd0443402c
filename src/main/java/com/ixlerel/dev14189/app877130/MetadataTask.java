package com.ixlerel.dev14189.app877130;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata in the background and hands the result to the callback on the main
 * thread. A cancelled task calls nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, FileResult> {

    public interface Callback {
        void onMetadataLoaded(FileResult result);
    }

    private static final int[] FILE_KEYS = {
        MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(FileResult result) {
        // AsyncTask calls onCancelled instead once the task is cancelled.
        callback.onMetadataLoaded(result);
    }

    /**
     * Joins the title, artist, album and year that the retriever reads from its data source, the
     * ones present, one per line, into the description. A file with none of them gives the empty
     * result.
     */
    static FileResult readMetadata(MediaMetadataRetriever retriever) {
        final StringBuilder text = new StringBuilder();
        for (int key : FILE_KEYS) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                if (text.length() > 0) {
                    text.append(System.getProperty("line.separator"));
                }
                text.append(value.trim());
            }
        }
        return text.length() > 0 ? new FileResult(text.toString()) : FileResult.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
