/*
 * Downloads a URL to a local file on the IntentService worker thread, one queued request at a
 * time, and reports each stage as a local broadcast. onHandleIntent reads the request extras and
 * calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock and broadcasts
 * DOWNLOADING. It then streams the body through HttpUtils, with a ProgressBroadcaster emitting
 * PROGRESS. The outcome is then DOWNLOADED or ERROR. Cancel requests are handled at once in
 * onStartCommand on the main thread, setting volatile flags that the worker and the progress
 * callback read. Every broadcast copies the request's extras so receivers can match it to their
 * request.
 */
package com.britero.HolaComoEstas;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles intents one after another on a single worker thread, so these fields
 * describe only the download currently in flight.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread, by a matching cancel or by onDestroy, and read by the worker
     * after downloadFile returns.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * currentUri and currentTimestamp are set by the worker and read by onStartCommand to decide
     * whether a cancel targets the running download.
     */
    private volatile String currentUri;
    ProgressBroadcaster progressBroadcaster;
    private volatile long currentTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;

        if (spec != null && toPath != null) {
            File res = new File(toPath);
            String path;

            if (res.isDirectory()) {
                path = URLUtil.guessFileName(spec, null, null);
                if (path == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                res = new File(res, path);
            }

            // With overwrite false, an existing file is returned without a request or a
            // DOWNLOADING broadcast, and onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && res.exists()) {
                file = res;
            } else {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it. A
                        // failed acquire is only logged, and the download goes on without the
                        // lock.
                        wifiLock.setReferenceCounted(false);
            
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    path = res.getAbsolutePath();

                    Intent downloading = new Intent();
                    downloading.setAction("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        downloading.putExtras(intent.getExtras());
                    }
                    downloading.putExtra("com.britero.HolaComoEstas.extra.FROM_URI", spec);
                    downloading.putExtra("com.britero.HolaComoEstas.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(downloading);

                    // Each download gets a new callback. onStartCommand and onDestroy reach it
                    // through this field to flag cancellation.
                    this.progressBroadcaster = new ProgressBroadcaster(spec, new Intent(intent));
                    if (spec == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                    // A null connection skips the transfer, yet res is still returned as the
                    // result.
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                            // Thrown as an IOException subtype so the catch below turns it into an
                            // ERROR broadcast carrying this message.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpUtils.downloadToFile(connection, res, this.progressBroadcaster);
                    }
                    file = res;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(spec, e.getMessage(), intent);
                } finally {
                    // Done in finally so the lock is dropped on success, I/O failure or any other
                    // exception.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void sendCancelledBroadcast(String uri, Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.britero.HolaComoEstas.FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelled.putExtras(intent.getExtras());
        }
        cancelled.putExtra("com.britero.HolaComoEstas.extra.FROM_URI", uri);
        this.broadcastManager.sendBroadcast(cancelled);
    }

    private void sendErrorBroadcast(String uri, String errorMessage, Intent intent) {
        Intent error = new Intent();
        error.setAction("com.britero.HolaComoEstas.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            error.putExtras(intent.getExtras());
        }
        error.putExtra("com.britero.HolaComoEstas.extra.FROM_URI", uri);
        error.putExtra("com.britero.HolaComoEstas.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        if (this.progressBroadcaster != null) {
            this.progressBroadcaster.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already acted on in onStartCommand, and this queued copy only arrives
        // after earlier downloads finished, so it is dropped.
        if ("com.britero.HolaComoEstas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.currentUri = intent.getStringExtra("com.britero.HolaComoEstas.extra.FROM_URI");
        this.currentTimestamp = intent.getLongExtra("com.britero.HolaComoEstas.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.britero.HolaComoEstas.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.britero.HolaComoEstas.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.britero.HolaComoEstas.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. A missing TIMESTAMP stays 0, which switches off the age
        // check in onStartCommand.
        boolean overwrite = intent.getBooleanExtra("com.britero.HolaComoEstas.extra.OVERWRITE", true);
        if ((this.currentUri != null) && (toPath != null)) {
            File file = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the success broadcast so that a cancelled transfer never reports
            // DOWNLOADED, even if a partial file was returned. CANCELLED went out when the cancel
            // arrived.
            if (this.cancelled) {
                return;
            }

            if (file != null) {
                Intent downloaded = new Intent();
                downloaded.setAction("com.britero.HolaComoEstas.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloaded.putExtras(intent.getExtras());
                }
                downloaded.putExtra("com.britero.HolaComoEstas.extra.FROM_URI", this.currentUri);
                downloaded.putExtra("com.britero.HolaComoEstas.extra.TO_PATH", file.getAbsolutePath());
                this.broadcastManager.sendBroadcast(downloaded);
            }
        } else {
            // currentUri may itself be null here, so the ERROR broadcast can carry a null
            // FROM_URI.
            sendErrorBroadcast(this.currentUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be mid-download, which is why the fields it
        // touches are volatile.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.britero.HolaComoEstas.FileDownloader.action.CANCEL"))) {
                String uri = intent.getStringExtra("com.britero.HolaComoEstas.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.britero.HolaComoEstas.extra.TIMESTAMP", 0L);
                // A cancel request older than the running download does not apply to it
                boolean current = true;
                if ((timestamp != 0L) && (this.currentTimestamp != 0L) && (timestamp < this.currentTimestamp)) {
                    current = false;
                }
                // A cancel without a URI stops whatever is running, and an empty URI never
                // matches. Otherwise the URI must equal the current one and the cancel must not be
                // older: a cancel stamped 100 against a download stamped 200 is ignored.
                if ((uri == null) || ((uri.length() > 0) && (uri.equals(this.currentUri)) && (current))) {
                    this.cancelled = true;
                    if (this.progressBroadcaster != null) {
                        this.progressBroadcaster.cancelled = true;
                    }
                    // CANCELLED carries the running URI but the extras of the cancel intent, not
                    // of the download request.
                    sendCancelledBroadcast(this.currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued, so each one later reaches
        // onHandleIntent, which passes over cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpUtils download callbacks into PROGRESS broadcasts and hands the cancel state back
     * to the download through onProgress.
     */
    final class ProgressBroadcaster implements HttpUtils.DownloadCallback {
        /**
         * Written from other threads, so it is volatile.
         */
        volatile boolean cancelled;
        private String uri;
        private Intent intent;
        private long totalBytes;

        ProgressBroadcaster(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // 5% of the total size, but no less than 2 MiB
        @Override
        public final int getChunkSize() {
            // A 100 MiB total gives 5242880 bytes (5 MiB). A 10 MiB total gives 524288, so 2097152
            // is returned, as it is when the total is 0.
            return Math.max((int)(0.05D * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out; the returned flag tells the
            // caller the transfer was cancelled.
            if (!this.cancelled) {
                Intent progress = new Intent();
                progress.setAction("com.britero.HolaComoEstas.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    progress.putExtras(this.intent.getExtras());
                }
                progress.putExtra("com.britero.HolaComoEstas.extra.FROM_URI", this.uri);
                progress.putExtra("com.britero.HolaComoEstas.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES is the value setTotalBytes last stored, or 0 if it was never called.
                progress.putExtra("com.britero.HolaComoEstas.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
