package com.ixlerel.dev14189.app877130;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, 7.html on the stream's host and port. Its body
 * reads "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * (status 1 = on the air). No answer or a page of another shape gives the empty result.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    private static final int TIMEOUT_MS = 5000;

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected FileResult doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(params[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Such servers send the audio stream itself, not the page, to a player's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return FileResult.empty();
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return FileResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static FileResult parse(String html) {
        // The song title comes last and may hold commas itself.
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return FileResult.empty();
        }
        try {
            final FileResult result = new FileResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.listenerTotal = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return FileResult.empty();
        }
    }
}
