package com.evronor.XnetPro;

import android.app.IntentService;
import android.content.Context;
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
 * Service that downloads a file from a URL and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    // Intent actions
    public static final String ACTION_CANCEL = "com.evronor.XnetPro.FileDownloader.action.CANCEL";

    // Extra keys
    public static final String EXTRA_FROM_URI = "com.evronor.XnetPro.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.evronor.XnetPro.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.evronor.XnetPro.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.evronor.XnetPro.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.evronor.XnetPro.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.evronor.XnetPro.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evronor.XnetPro.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.evronor.XnetPro.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.evronor.XnetPro.extra.OVERWRITE";

    // Actions during download process
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.evronor.XnetPro.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.evronor.XnetPro.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PROGRESS = "com.evronor.XnetPro.FileDownloader.broadcast.PROGRESS";

    // The URL we are currently downloading from, and the timestamp the service received the request.
    // We need to synchronize access, as these can be read/written from different threads.
    private volatile String currentUrl;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    DownloadListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Helper to broadcast progress events.
     */
    final class DownloadListener implements DownloadHelper.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        /**
         * Written from the main thread by onStartCommand and onDestroy, and read on the worker
         * thread during the download, so it is volatile.
         */
        volatile boolean cancelled;
        private long totalBytes;

        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent. The flag is returned so the
            // downloader learns of the cancel.
            if (!this.cancelled) {
                sendBroadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but at least 2 MiB (2097152 bytes). A total of
            // 100,000,000 bytes gives 5,000,000; 10,000,000 gives 2 MiB; an unknown total of 0
            // also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running download see the cancel when the service is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel request is acted on here on the main thread, before the intent reaches the
            // worker queue. This lets it stop a download that onHandleIntent is already running.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Cancel when no URI is given, or when the URI matches the current download
                // and the cancel request is not older than the download request
                if (fromUri == null
                        || (fromUri.length() > 0
                        && fromUri.equals(currentUrl)
                        && (cancelTimestamp == 0
                        || requestTimestamp == 0
                        || cancelTimestamp >= requestTimestamp))) {
                    // Both flags are needed: the service flag is read after downloadFile returns,
                    // and the listener flag is returned from publishProgress during the transfer.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // currentUrl may be null here if no download has started.
                    sendBroadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was acted on in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        boolean overwrite;
        // Get parameters from the intent and error-check them
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without the extra downloads again even if the
        // file exists.
        overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // If we don't have a URL or destination path, we have nothing to do.
        if (currentUrl == null || toPath == null) {
            sendBroadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }


        // Perform the actual file download
        File downloadedFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);


        // Bail out if download was cancelled
        if (cancelled) {

            // This is checked before the success case, so a cancelled download is reported as
            // cancelled and not as downloaded, even if a file was returned.
            sendBroadcastCancelled(currentUrl, intent);
            return;
        }

        // Notify app if download was successful
        if (downloadedFile != null) {
            // A null result sends nothing here, because downloadFile already broadcast the error
            // for an I/O failure.
            sendBroadcastDownloaded(currentUrl, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Download a file from a URL to the given destination path.
     *
     * @param fromUri  URL to download
     * @param toPath   Path to file or directory to download to
     * @param mimetype MIME type expected
     * @return File object on success, null on error
     */
    private File downloadFile(final String fromUri, final String toPath, final String mimetype, final Collection<String> unacceptableTypes, boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        HttpURLConnection conn = null;

        File destFile = new File(toPath);
        // If toPath is an existing directory, a file name is guessed and the file is placed inside
        // that directory.
        if (destFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, guessedFileName);
        }
        // check if cached file exists and overwrite has not been checked, immediately return it
        if (!overwrite && destFile.exists())
            return destFile;

        // Keep the WiFi connection awake while downloading
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wl != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wl.setReferenceCounted(false);
                try {
                    // If acquiring throws UnsupportedOperationException, the download continues
                    // without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException ue) {
                    ue.printStackTrace();
                }
            }

            sendBroadcastDownloading(fromUri, destFile.getAbsolutePath(), originalIntent);

            // The listener gets a copy of the request intent. It is stored in progressListener so
            // that onStartCommand and onDestroy can cancel it.
            DownloadListener downloadListener = new DownloadListener(fromUri, new Intent(originalIntent));
            progressListener = downloadListener;

            conn = DownloadHelper.openConnection(
                    fromUri,
                    mimetype,
                    null,
                    30 * 1000,
                    60 * 1000
            );
            if (conn != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // error broadcast below with this message.
                if (unacceptableTypes != null && DownloadHelper.matchesContentType(conn, unacceptableTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                DownloadHelper.downloadToFile(conn, destFile, downloadListener);
            }
            return destFile;

        } catch (IOException e) {
            e.printStackTrace();
            sendBroadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // This runs on every exit, thrown exceptions included, so a failed download does not
            // leave the lock held.
            if (wl != null && wl.isHeld())
                wl.release();
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    /**
     * Send a broadcast Intent indicating that a download has started.
     *
     * @param fromUri        Source URI
     * @param toPath         Destination path
     * @param originalIntent Original intent of request
     */
    private void sendBroadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so keys set afterwards replace same-named request
        // extras. All other request extras reach the receiver unchanged, as in every broadcast
        // below.
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a broadcast Intent indicating that a download is in progress.
     *
     * @param fromUri        Source URI
     * @param progressBytes  Current number of bytes downloaded
     * @param totalBytes     Total number of bytes to download
     * @param originalIntent Original intent of request
     */
    private void sendBroadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a broadcast Intent indicating that the download was cancelled.
     *
     * @param fromUri        Source URI
     * @param originalIntent Original intent of request
     */
    private void sendBroadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a broadcast Intent indicating download completion.
     *
     * @param fromUri        Source URI
     * @param toPath         Destination path
     * @param originalIntent Original intent of request
     */
    private void sendBroadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendBroadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
