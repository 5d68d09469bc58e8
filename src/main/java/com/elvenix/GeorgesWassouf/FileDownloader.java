/*
 * Downloads one URI per queued intent into a file or a directory, and reports each step through
 * local broadcasts: downloading, progress, downloaded, cancelled and error, each copying the
 * request's extras. Cancel requests are handled at once in onStartCommand on the main thread,
 * while downloads run one at a time in onHandleIntent on the worker thread. The two sides share
 * the volatile fields sourceUri, timestamp, cancelled and reporter. A cancel that matches the
 * running download sets the flags that stop it; a cancel for another URI is remembered in
 * cancelledUris, and that request is skipped when its turn comes.
 */
package com.elvenix.GeorgesWassouf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate and used for every broadcast, including those sent by ProgressReporter on
     * the worker thread.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread
     * after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; cancelling flips its own flag, so the running transfer sees the
     * cancel through onProgress.
     */
    volatile ProgressReporter reporter;
    /**
     * URI and timestamp of the intent onHandleIntent took most recently; onStartCommand compares
     * cancel requests against them.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /** URIs cancelled while still queued; skipped when their turn comes. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when a path is missing or an IOException occurs. When
     * toPath is a directory, the name is guessed from the URI. Throws IllegalArgumentException
     * when no name can be found.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file;
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(target, fileName);
            } else {
                file = target;
            }
            // With overwrite false, an existing file counts as done: nothing is fetched, and the
            // caller reports it as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }
            // Keeps Wi-Fi on for the transfer. The lock is not reference counted, so the single
            // release in finally frees it whatever happened.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String absolutePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                // The absolute TO_PATH lets receivers learn the real file name when toPath was a
                // directory.
                broadcastIntent.setAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                // Stored in the field before the transfer starts so a cancel arriving meanwhile
                // can reach this reporter.
                this.reporter = new ProgressReporter(fromUri, new Intent(intent));
                // The reporter's onProgress result tells the transfer whether to stop.
                DownloadUtil.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.reporter);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
                return null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
            // A transfer stopped by cancel also returns the file here, so the caller checks
            // cancelled before treating this as success.
            return file;
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags any running download as cancelled so it stops at its next progress callback.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        if (this.reporter != null) {
            this.reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and only passes through the queue.
        if ("com.elvenix.GeorgesWassouf.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel stops one download: the ones queued behind it still run.
        this.cancelled = false;
        // Recorded before the cancelledUris check, so cancel requests from this point match this
        // download.
        this.sourceUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.elvenix.GeorgesWassouf.extra.TIMESTAMP", 0L);
        // remove both tests and clears the mark, so one cancel skips only one queued request for
        // that URI.
        if (this.cancelledUris.remove(this.sourceUri)) {
            sendCancelledBroadcast(this.sourceUri, intent);
            return;
        }
        String toPath = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elvenix.GeorgesWassouf.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.elvenix.GeorgesWassouf.extra.OVERWRITE", true);
        if (this.sourceUri != null && toPath != null) {
            File downloaded = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel takes precedence: a stopped download reports cancelled even if a partial file
            // was returned.
            if (this.cancelled) {
                sendCancelledBroadcast(this.sourceUri, intent);
            } else if (downloaded != null) {
                String absolutePath = downloaded.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", this.sourceUri);
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // A missing URI or target path gives an error broadcast instead of a download.
            sendErrorBroadcast(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Example: a download of A with timestamp 100 is running, and a cancel for A with timestamp 90
     * arrives. It is stale, so it falls to the else branch and marks A in cancelledUris, which
     * skips the next queued request for A. A cancel with a null URI stops the current download
     * whatever it is. A timestamp of 0 on either side turns off the stale check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.elvenix.GeorgesWassouf.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.elvenix.GeorgesWassouf.extra.TIMESTAMP", 0L);
                // a cancel request older than the running download is ignored
                boolean notStale = (requestTimestamp == 0 || this.timestamp == 0 || requestTimestamp >= this.timestamp);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && notStale)) {
                    this.cancelled = true;
                    if (this.reporter != null) {
                        this.reporter.cancelled = true;
                    }
                    // The broadcast names the running download's URI, not the requested one, which
                    // matters when fromUri is null.
                    sendCancelledBroadcast(this.sourceUri, intent);
                } else if (fromUri.length() > 0) {
                    this.cancelledUris.add(fromUri);
                }
            }
        }
        // Every intent, cancels included, goes to super and is queued; onHandleIntent drops the
        // cancels when they come up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to DownloadUtil for each download. It broadcasts progress, and through the return of
     * onProgress it carries the cancel flag set from the main thread.
     */
    private final class ProgressReporter implements DownloadUtil.ProgressListener {
        volatile boolean cancelled;
        private Intent intent;
        private long totalBytes;
        private String uri;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // report every 5% of the total size, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5242880 bytes (5 MB), above the floor; 10 MB gives
            // 524288, so the 2 MB floor applies. A total of 0 also yields 2 MB.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!this.cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.elvenix.GeorgesWassouf.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    broadcastIntent.putExtras(this.intent.getExtras());
                }
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.FROM_URI", this.uri);
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.PROGRESS_BYTES", bytes);
                broadcastIntent.putExtra("com.elvenix.GeorgesWassouf.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0: the interval is 2 MB and TOTAL_BYTES is
            // reported as 0.
            this.totalBytes = totalBytes;
        }
    }
}
