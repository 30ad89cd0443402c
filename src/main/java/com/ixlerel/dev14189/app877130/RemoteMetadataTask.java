/*
 * Reads the tags of the url passed as params[0] in doInBackground, using readMetadata from
 * MetadataTask. The retriever is released whether reading succeeds or fails.
 */
package com.ixlerel.dev14189.app877130;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year from its url.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected FileResult doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return FileResult.empty();
        } finally {
            release(retriever);
        }
    }
}
