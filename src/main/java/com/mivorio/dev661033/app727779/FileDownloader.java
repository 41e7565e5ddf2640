/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent records the current URI and start timestamp, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands a DownloadProgressListener
 * to Downloader. Cancel intents are handled on the main thread in onStartCommand, where they are
 * matched against that recorded URI and timestamp. A match sets cancelRequested and the listener's
 * cancelled flag; onProgress returns that flag to Downloader. Every broadcast copies the extras of
 * the request that caused it, so receivers can tell which download it concerns.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on its worker thread and reports
 * progress, completion, cancellation and errors through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Intents with this action are acted on immediately in onStartCommand and then dropped when
     * they reach onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app727779.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app727779.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app727779.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app727779.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app727779.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app727779.extra.OVERWRITE";
    /**
     * Lets a cancel request be compared with the start time of the download in progress.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app727779.extra.TIMESTAMP";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app727779.FileDownloader.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app727779.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app727779.extra.TOTAL_BYTES";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand reads them on the main thread.
     */
    private volatile String currentUri;
    private volatile long startTimestamp;
    private volatile boolean cancelRequested;

    LocalBroadcastManager localBroadcast;
    /**
     * Replaced for each download in downloadFile; cancellation and onDestroy set its cancelled
     * flag.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // From here on, the running listener's onProgress returns true and onHandleIntent takes
        // the cancelled branch.
        cancelRequested = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // If the download started at 1000, a cancel stamped 900 is ignored as stale while
                // 1000 or later applies; a 0 on either side skips the check.
                boolean timestampValid = (timestamp == 0 || startTimestamp == 0 || timestamp >= startTimestamp);

                // A cancel with no URI stops whatever is running and an empty URI stops nothing;
                // any other URI must equal the current one with a valid timestamp.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
                    cancelRequested = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents are still passed to the superclass, so they are queued as well and reach
        // the early return in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        startTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing target file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri != null && toPath != null) {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first because downloadFile can still return a file after a
            // cancel; in that case only the cancelled broadcast is sent.
            if (cancelRequested) {
                broadcastCancelled(currentUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing URI or target path is reported as an error; the URI in that broadcast may
            // be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extraParams) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // When the target is a directory, a file name guessed from the URL is appended to it.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false and the file already present, nothing is downloaded or
            // broadcast here, and onHandleIntent reports the existing file as downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock lock = null;
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (lock != null) {
                        // Turning off reference counting means the single release in the finally
                        // block frees the lock.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String filename = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, filename, extraParams);

                    // The listener gets its own copy of the request intent so its progress
                    // broadcasts carry the same extras.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(extraParams));

                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached only if Downloader.download returns without throwing IOException.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After an IOException, result stays null, so onHandleIntent sends no
                    // downloaded broadcast.
                    broadcastError(fromUri, e.getMessage(), extraParams);
                } finally {
                    // Runs on both success and failure, so the lock is never kept after the
                    // download attempt.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }

        return result;
    }

    /**
     * Broadcasts download progress and tells the downloader whether the download was cancelled.
     */
    final class DownloadProgressListener implements Downloader.DownloadListener2 {
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Takes 5% of the total size with a floor of 2097152 bytes: 100 MiB gives 5 MiB, 10
            // MiB gives the floor, and a total of 0 also gives the floor.
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long numBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, numBytes, totalBytes, originalIntent);
            }
            // The return value tells Downloader whether the download was cancelled; once it has
            // been, no further progress is broadcast.
            return cancelled;
        }
    }

    private void broadcastCancelled(String fromUri, Intent extraParams) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the EXTRA_FROM_URI written next replaces any
        // value of the same key.
        if (extraParams != null) intent.putExtras(extraParams.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent extraParams) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extraParams != null) intent.putExtras(extraParams.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message comes from IOException.getMessage for download failures and may therefore be
        // null.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent extraParams) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extraParams != null) intent.putExtras(extraParams.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // The total stays 0 until Downloader calls setTotalBytes.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent extraParams) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extraParams != null) intent.putExtras(extraParams.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent extraParams) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extraParams != null) intent.putExtras(extraParams.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcast.sendBroadcast(intent);
    }
}
