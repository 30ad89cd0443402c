/*
 * Opens the packaged asset's descriptor in a MediaMetadataRetriever and returns what readMetadata
 * makes of it, or FileResult.empty() when the retriever throws.
 */
package com.ixlerel.dev14189.app877130;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a packaged asset's title, artist, album and year. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected FileResult doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's byte range is read, from its start offset for its length, since a
            // packaged asset's descriptor can cover more than the asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return FileResult.empty();
        } finally {
            // The finally block releases the retriever and closes the descriptor on both paths, so
            // callers must not reuse the descriptor.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
