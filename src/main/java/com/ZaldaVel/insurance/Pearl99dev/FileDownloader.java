/*
 * Runs file downloads as queued background work and reports each stage as local broadcasts.
 * Download requests pass through onStartCommand to the IntentService queue and are handled one at
 * a time on its worker thread by onHandleIntent, which calls downloadFile. Cancel requests are
 * handled at once in onStartCommand on the main thread and never queued. The two threads share
 * sourceUri, sourceTimestamp, the cancelled flag and the current progressListener, whose own flag
 * is checked on every progress callback. Every broadcast carries the request's extras plus the
 * source address and stage-specific results.
 */
package com.ZaldaVel.insurance.Pearl99dev;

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
 * File downloader implemented using an intent service to download content on
 * a background thread.
 * <p>
 * Supports sending messages to a {@link LocalBroadcastManager} for
 * progress, completion, errors, cancellation
 */
public class FileDownloader extends IntentService {
    /**
     * Address and timestamp of the request now being handled; the worker thread writes them and
     * cancel matching reads them on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long sourceTimestamp;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any command reaches onStartCommand; every send method
     * depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that cancellation can reach the listener of the transfer in
     * progress.
     */
    DownloadProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any in-flight download as cancelled when the service is torn down.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean forThisRequest = true;
                // The timestamp test applies only when both sides carry one; 0 means unset. With a
                // request stamped 1000, a cancel stamped 900 is ignored because it predates that
                // request, while 1000 or later cancels it.
                if(timestamp != 0 && sourceTimestamp != 0)
                    forThisRequest = timestamp >= sourceTimestamp;

                // A cancel with no address stops whatever is running. An empty address never
                // matches, and any other address must equal the current source.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && forThisRequest)) {
                    cancelled = true;
                    if(progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(sourceUri, intent);
                    stopSelf();
                }
                // Cancel intents are consumed here whether or not they matched, so they never
                // queue behind the download they target.
                return START_NOT_STICKY;
            }
        }
        // Any other intent goes to the IntentService queue for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    // Cancel intents are handled by onStartCommand and not queued for onHandleIntent
    private static final String ACTION_CANCEL = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.action.CANCEL";

    // Broadcast will be sent after download completion
    private static final String ACTION_DOWNLOADED = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.broadcast.DOWNLOADED";

    // Broadcast will be sent after download error
    private static final String ACTION_ERROR = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.broadcast.ERROR";

    // Broadcast will be sent when a download starts
    private static final String ACTION_DOWNLOADING = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.broadcast.DOWNLOADING";

    // Broadcast will be sent after download is cancelled
    private static final String ACTION_CANCELLED = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.broadcast.CANCELLED";

    // Broadcast will be sent with partial information during progress
    private static final String ACTION_PROGRESS = "com.ZaldaVel.insurance.Pearl99dev.FileDownloader.broadcast.PROGRESS";

    /**
     * Request extras are copied into every broadcast, so the same keys identify the request on
     * both sides.
     */
    private static final String EXTRA_FROM_URI = "com.ZaldaVel.insurance.Pearl99dev.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ZaldaVel.insurance.Pearl99dev.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ZaldaVel.insurance.Pearl99dev.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.ZaldaVel.insurance.Pearl99dev.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.ZaldaVel.insurance.Pearl99dev.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ZaldaVel.insurance.Pearl99dev.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ZaldaVel.insurance.Pearl99dev.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ZaldaVel.insurance.Pearl99dev.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ZaldaVel.insurance.Pearl99dev.extra.ERROR_MESSAGE";

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        sourceTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default; with false, an existing target is returned without
        // downloading.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so an interrupted transfer reports cancelled rather than
        // downloaded. A null result means an error broadcast has already been sent.
        if(cancelled)
            sendCancelledBroadcast(sourceUri, intent);
        else if(downloaded != null)
            sendDownloadedBroadcast(sourceUri, downloaded.getAbsolutePath(), intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(fromUri == null || toPath == null)
            return null;

        File target = new File(toPath);
        // A directory target gets a file name derived from the source address. An existing file
        // path is used as given.
        if(target.isDirectory()) {
            // Name the file inside the target directory after the source address
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            target = new File(target, filename);
        }

        if(!overwrite && target.exists()) {
            // This is okay, we already have the file cached
            return target;
        }
        // The lock keeps Wi-Fi running for the length of the transfer.
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however many acquires happened.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch(UnsupportedOperationException e) {
                    // When the lock can't be acquired, the download goes ahead without it.
                    e.printStackTrace();
                }
            }
            sendDownloadingBroadcast(fromUri, target.getAbsolutePath(), intent);
            // The listener gets its own copy of the request intent for its progress broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, target, acceptHeader, unacceptableMimeTypes, progressListener);
            return target;
        } catch(IOException e) {
            e.printStackTrace();
            // Only IOException is turned into an error broadcast. An IllegalArgumentException from
            // file naming leaves this method.
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // The release happens on success and on failure alike, but only if the lock is
            // actually held.
            if(lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are checked for null here because a cancel can be built from a bare intent.
        // Copying first lets the explicit address below override the caller's value.
        if(intent != null && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB
        @Override
        public final int getProgressStep() {
            // With 100 MB (104857600) total, 5% is 5242880, so progress is reported every 5 MB.
            // With 10 MB, 5% is 524288, under the floor, so the step is 2097152. An unknown total
            // of 0 also gives 2097152.
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No progress broadcast is sent once cancelled. The returned flag tells the downloader
            // that cancellation was requested.
            if(!cancelled)
                FileDownloader.this.sendProgressBroadcast(fromUri, downloadedBytes, totalBytes, sourceIntent);

            return cancelled;
        }

    }

    private void sendProgressBroadcast(String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcast);
    }

}
