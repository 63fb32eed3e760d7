package uk.dralarix.charles.stanley;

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
 * Downloads a file from a URL. Can be cancelled by sending the following Intent:
 * <p/>
 * Intent i = new Intent();<BR>
 * i.setAction("com.example.player.FileDownloader.action.CANCEL");<BR>
 * i.putExtra("com.example.player.extra.FROM_URI", "http://...");<BR>
 * i.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());<BR>
 * startService(i);<BR>
 * <pre>
 * </pre>
 * NOTE: If the FROM_URI extra is null, the current download will be
 * cancelled.<br/>
 * <br/>
 * NOTE: If the TIMESTAMP extra is supplied, the FileDownloader will only cancel
 * a request that was started at or before the supplied timestamp.
 */
public class FileDownloader extends IntentService {
    /**
     * These fields are volatile because onStartCommand writes them on the main thread, while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile boolean cancelled;

    /**
     * This is the URI of the request being handled. A CANCEL intent must match it to take effect.
     */
    private volatile String fromUri;

    /**
     * This is the TIMESTAMP extra of the current request. A value of 0 means none was supplied,
     * which turns off the age check for cancels.
     */
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    ProgressTracker listener;

    /**
     * Creates a new {@link FileDownloader}.
     */
    public FileDownloader() {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    /**
     * Tries to download a file.
     *
     * @param fromUri               the URI to download the file from.
     * @param toPath                the path to save the file to. If a directory is supplied,
     *                              a filename will be guessed from the URL.
     * @param acceptHeader          the value of the Accept header to use.
     * @param unacceptableMimeTypes a list of unacceptable MIME types. If the server returns
     *                              content with one of these MIME types, the download fails.
     * @param overwrite             if the file exists already, this tells the method
     *                              whether to overwrite it or not.
     * @param originalIntent        the original Intent (used for broadcasting).
     * @return A {@link File} pointing to the downloaded file. Null if the
     * file could not be downloaded.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;

        // If the URI or the path is null, nothing is attempted and null is returned.
        if ((fromUri != null) && (toPath != null)) {
            File f = new File(toPath);

            // A directory target gets a filename guessed from the URL. If none can be guessed, an
            // IllegalArgumentException is thrown; it is not an IOException, so it escapes this
            // method.
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    f = new File(f, filename);
                }
                else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When overwrite is false and the file already exists, no request is made and the
            // existing file is returned as a success.
            if (overwrite || !f.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wfl != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however it was acquired.
                        wfl.setReferenceCounted(false);
                        try {
                            wfl.acquire();
                        }
                        catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    // The broadcast copies the caller's extras first, so the URI and absolute path
                    // added after them override any extras with the same names.
                    String toPathFixed = f.getAbsolutePath();
                    Intent i = new Intent();
                    i.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    if (originalIntent != null) {
                        i.putExtras(originalIntent.getExtras());
                    }

                    i.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.player.extra.TO_PATH", toPathFixed);
                    broadcastManager.sendBroadcast(i);
                    listener = new ProgressTracker(fromUri, new Intent(originalIntent));

                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }

                    HttpURLConnection c = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

                    if (c != null) {
                        // A null list skips the content-type check. A match is raised as
                        // FileNotFoundException, so it takes the same error-broadcast path as I/O
                        // failures.
                        if ((unacceptableMimeTypes == null)
                                || !HttpHelper.hasUnacceptableType(c, unacceptableMimeTypes)) {
                            HttpHelper.download(c, f, listener);
                        }
                        else {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    result = f;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                }
                finally {
                    // isHeld prevents releasing a lock whose acquire failed.
                    if ((wfl != null) && wfl.isHeld()) {
                        wfl.release();
                    }
                }
            }
            else {
                result = f;
            }
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.example.player.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }

        i.putExtra("com.example.player.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction("com.example.player.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            i.putExtras(originalIntent);
        }

        i.putExtra("com.example.player.extra.FROM_URI", fromUri);
        i.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks any running transfer as cancelled, so onHandleIntent reports
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;

        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // A CANCEL is handled in onStartCommand; it requests no download.
        if ("com.example.player.FileDownloader.action.CANCEL".equals(originalIntent.getAction())) {
            return;
        }

        // These are stored in fields so onStartCommand can match CANCEL intents against the
        // running request.
        fromUri = originalIntent.getStringExtra("com.example.player.extra.FROM_URI");
        timestamp = originalIntent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
        // A cancel ends only the request it matched; the queued ones after it still run.
        cancelled = false;

        String toPath = originalIntent.getStringExtra("com.example.player.extra.TO_PATH");
        String acceptHeader = originalIntent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = originalIntent
                .getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = originalIntent.getBooleanExtra("com.example.player.extra.OVERWRITE", true);

        if ((fromUri != null) && (toPath != null)) {
            File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    originalIntent);
            // Cancellation is checked first, so a transfer cancelled partway is reported as
            // cancelled even when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, originalIntent);
            }
            else if (f != null) {
                // Succeeded, so broadcast an Intent to tell listening
                // Activities that a file was downloaded.
                String toPathFixed = f.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra("com.example.player.extra.FROM_URI", fromUri);
                i.putExtra("com.example.player.extra.TO_PATH", toPathFixed);
                broadcastManager.sendBroadcast(i);
            }
        }
        else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((action != null) && action.equals("com.example.player.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                long t = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0L);
                // A cancel is ignored only when both timestamps are non-zero and the cancel is
                // older than the current request. For example, a cancel at 1000 against a request
                // at 1500 is ignored. A cancel at 1500 against a request at 1000, or any cancel
                // where either value is 0, applies.
                boolean cancelEvenIfOlder = !((t != 0) && (timestamp != 0) && (t < timestamp));

                // Determine if this cancellation applies to the item we're
                // currently processing.
                if ((cancelFromUri == null)
                        || ((cancelFromUri.length() > 0) && cancelFromUri.equals(this.fromUri)
                        && cancelEvenIfOlder)) {
                    // The tracker keeps its own flag, which is read during the transfer, so both
                    // must be set.
                    cancelled = true;

                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs bandwidth monitoring & provides feedback during downloads.
     */
    final class ProgressTracker implements HttpHelper.ProgressCallback {
        boolean cancelled;
        private String url;
        private Intent originalIntent;

        /**
         * This stays 0 until setTotalBytes is called; bufferSize then returns the minimum.
         */
        private long totalBytes;

        ProgressTracker(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a total of 104,857,600 bytes gives 5,242,880, which is above the minimum. A
         * total of 10,485,760 bytes gives 524,288, so the 2,097,152 minimum is used.
         */
        @Override
        public final int bufferSize() {
            // Return 5% of total bytes, but limit to min. 2MB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        /**
         * Progress is broadcast only while not cancelled. The returned flag reports the
         * cancellation to the caller.
         */
        @Override
        public final boolean onProgress(long total) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.example.player.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }

                i.putExtra("com.example.player.extra.FROM_URI", this.url);
                i.putExtra("com.example.player.extra.PROGRESS_BYTES", total);
                i.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(i);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
