package com.ixlerel.dev14189.app877130;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download of one file.
 */
public final class Downloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked once the total is set. */
        int getChunkSize();

        /** The response's length, 0 when unknown. */
        void setTotalBytes(long bytes);

        /** Called after every chunk and at the end; true stops the download. */
        boolean onProgress(long totalRead);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into toFile. A failed status or a Content-Type in unacceptableMimeTypes
     * throws IOException before the file is touched. A download that fails or is stopped by the
     * listener leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int chunkSize = listener.getChunkSize();

            boolean complete = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[8192];
                long totalRead = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    totalRead += count;
                    if (totalRead - reported >= chunkSize) {
                        reported = totalRead;
                        stopped = listener.onProgress(totalRead);
                    }
                }
                if (!stopped && totalRead != reported) {
                    stopped = listener.onProgress(totalRead);
                }
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
