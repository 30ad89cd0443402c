/*
 * Runs file downloads on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast carrying the request's extras plus the source URI:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the request, and
 * download resolves the target file, holds a Wi-Fi lock and passes a ProgressTracker to
 * Downloader. Cancel requests are seen on the main thread in onStartCommand and set volatile
 * flags. The worker reads those flags through ProgressTracker.onProgress and again after download
 * returns. fromUri and timestamp record the running request so that a cancel can be matched
 * against it.
 */
package com.ixlerel.dev14189.app877130;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Tracker of the download in progress, kept so a cancel arriving on the main thread can flag
     * it; replaced for every download.
     */
    volatile ProgressTracker progressTracker;
    /**
     * URI and timestamp of the request being handled, written by the worker and compared against
     * incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate; every broadcast below goes through it and stays inside this app's
     * process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both before super lets a running download stop at its next progress callback
        // when the service is torn down.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev14189.app877130.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev14189.app877130.extra.TIMESTAMP", 0L);
                // A cancel is stale only when both timestamps are set and the cancel is older:
                // with a running timestamp of 2000, a cancel of 1500 is ignored, while 0 or 2500
                // is accepted.
                final boolean timestampValid = !(cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);
                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the running request's.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampValid)) {
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    // CANCELLED goes out at once with the running URI, which is null if no
                    // download has started; onHandleIntent sends one more if download later
                    // returns with the flag set.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is still queued for onHandleIntent by the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand alone.
        if ("com.ixlerel.dev14189.app877130.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields rather than locals so onStartCommand can match cancel requests against
        // the running download.
        fromUri = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev14189.app877130.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev14189.app877130.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev14189.app877130.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting stays on unless the request turns it off.
        final boolean overwriteFile = intent.getBooleanExtra("com.ixlerel.dev14189.app877130.extra.OVERWRITE", true);

        // Both source and destination are required; the error broadcast carries a localized
        // message.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteFile, intent);
        // Cancellation wins over success, so a flag set during the download suppresses DOWNLOADED
        // even if a file came back; a null file means an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            String absolutePath = toFile.getAbsolutePath();

            final Intent outIntent = new Intent();
            outIntent.setAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADED");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                outIntent.putExtras(intent.getExtras());
            }
            outIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
            outIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", absolutePath);
            localBroadcast.sendBroadcast(outIntent);
        }
    }

    /**
     * Download a file from the provided URI, saving to the provided destination.
     * If the destination is an existing directory, a filename is guessed from the source URI.
     * If the destination is an existing file, it is returned as is unless overwriteFile is set.
     * <p>Note that this will block until the file is fully downloaded.
     * You should create a detached thread from which to run this code.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteFile, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // An existing directory gets a file name guessed from the URI and the file is placed
        // inside it.
        if(toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // Thrown outside the try below, so no ERROR broadcast is sent and the exception leaves
            // onHandleIntent.
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwriting off, an existing file counts as done: there is no DOWNLOADING broadcast
        // and no network access, and the caller reports DOWNLOADED.
        if(!overwriteFile && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi active during the transfer and is released in the finally block.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release below frees it however often
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring throws this exception, the download still proceeds without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String toFilePath = toFile.getAbsolutePath();

            // DOWNLOADING is sent before any bytes move, with the resolved absolute path.
            Intent outIntent = new Intent();
            outIntent.setAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.DOWNLOADING");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                outIntent.putExtras(sourceIntent.getExtras());
            }
            outIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
            outIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TO_PATH", toFilePath);
            localBroadcast.sendBroadcast(outIntent);

            // A fresh tracker holding its own copy of the request intent; publishing it in the
            // field lets a cancel reach this download.
            progressTracker = new ProgressTracker(fromUri, new Intent(sourceIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Releases only a held lock, which also covers a failed acquire.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev14189.app877130.extra.ERROR_MESSAGE", message);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Progress listener handed to Downloader that turns each report into a PROGRESS broadcast and
     * answers with the cancel flag.
     */
    final class ProgressTracker implements Downloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        /**
         * Set from the service's main-thread paths and read in onProgress on the worker thread.
         */
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB: a 100 MiB file gives 5,242,880 bytes,
            // while a 10 MiB file or an unset total of 0 gives 2,097,152.
            return Math.max((int)(totalBytes*.05), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long totalRead) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev14189.app877130.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev14189.app877130.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.ixlerel.dev14189.app877130.extra.PROGRESS_BYTES", totalRead);
                progressIntent.putExtra("com.ixlerel.dev14189.app877130.extra.TOTAL_BYTES", totalBytes);
                localBroadcast.sendBroadcast(progressIntent);
            }
            // Returning true tells the caller that a cancel has been requested.
            return cancelled;
        }
    }

    /**
     * Receives a request's result, or the url and the negative code of its failure.
     */
    public interface ResultCallback {
        void onResult(FileResult result);

        void onError(String url, int code);
    }
}
