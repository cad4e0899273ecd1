/*
 * Runs each request as a Download on one background thread in arrival order. The main thread keeps
 * a map of unfinished downloads by URI, which cancels look up and which ends the service when it
 * empties. A Download checks its volatile cancelled flag before connecting and between reads. It
 * deletes the partial file on cancel or error, and posts its own removal back to the main thread
 * once its final broadcast is sent.
 */
package com.valleno.ftr;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, so a request waits QUEUED
 * until the one before it ends. It sends ACCEPT_HEADER, refuses UNACCEPTABLE_MIME_TYPES and any
 * answer but 200, and broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES received of TOTAL_BYTES),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each broadcast carries all the request's
 * extras. The CANCEL action stops the download of FROM_URI if it was requested before TIMESTAMP.
 */
public class FileDownloader extends Service {

    /**
     * One request. cancelled is set on the main thread and read on the worker thread, hence
     * volatile.
     */
    private final class Download implements Runnable {

        final Intent request;
        final String uri;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra("com.valleno.ftr.extra.FROM_URI");
        }

        @Override
        public void run() {
            File file = new File(request.getStringExtra("com.valleno.ftr.extra.TO_PATH"));
            String error = null;
            // A cancel that came while the request was queued skips the connection, and the
            // request goes straight to CANCELLED.
            if (!cancelled) {
                send(reply("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADING"));
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    String accept = request.getStringExtra("com.valleno.ftr.extra.ACCEPT_HEADER");
                    if (accept != null) connection.setRequestProperty("Accept", accept);
                    int code = connection.getResponseCode();
                    // The MIME type without parameters such as "; charset=utf-8" ("null" when there is none)
                    String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                    // Compared with the lowercased type, so list entries must be lowercase to
                    // match.
                    ArrayList<String> refused = request.getStringArrayListExtra("com.valleno.ftr.extra.UNACCEPTABLE_MIME_TYPES");
                    // Any answer but 200, for example 206 or 404, is an error even when a body
                    // follows.
                    if (code != HttpURLConnection.HTTP_OK) {
                        error = getString(R.string.cache_download_http_error, uri, code);
                    } else if (refused != null && refused.contains(type)) {
                        error = getString(R.string.cache_download_refused_type, uri, type);
                    } else {
                        copy(connection, file);
                    }
                } catch (IOException e) {
                    error = getString(R.string.cache_download_failed, uri, e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            Intent result;
            // A cancel during copy makes copy return normally, so cancelled is checked here first
            // and wins over the error.
            if (cancelled || error != null) {
                // A part of a file is of no use.
                file.delete();
                result = cancelled ? reply("com.valleno.ftr.FileDownloader.broadcast.CANCELLED")
                        : reply("com.valleno.ftr.FileDownloader.broadcast.ERROR").putExtra("com.valleno.ftr.extra.ERROR_MESSAGE", error);
            } else {
                result = reply("com.valleno.ftr.FileDownloader.broadcast.DOWNLOADED");
            }
            send(result);
            // The map is touched only on the main thread; remove(uri, this) removes only this
            // download, so a newer request for the same URI stays listed.
            main.post(() -> {
                downloads.remove(uri, this);
                if (downloads.isEmpty()) stopSelf();
            });
        }

        private void copy(HttpURLConnection connection, File file) throws IOException {
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first chunk always report; after that, a report goes out at
            // most every 500 ms.
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                // cancelled is checked before each read, so a cancel stops the copy within one
                // buffer.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    // Each PROGRESS redraws a notification, so at most two a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(reply("com.valleno.ftr.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.valleno.ftr.extra.PROGRESS_BYTES", received)
                                .putExtra("com.valleno.ftr.extra.TOTAL_BYTES", total));
                    }
                }
            }
        }

        private Intent reply(String action) {
            // Copying all the request's extras lets receivers match a broadcast to its FROM_URI
            // and TO_PATH.
            return new Intent(action).putExtras(request);
        }
    }

    /**
     * One thread gives the one-at-a-time order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Requests not yet ended, by URI; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.valleno.ftr.extra.FROM_URI");
        if ("com.valleno.ftr.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(uri);
            // A download asked for after the cancel was sent is not the one meant.
            long before = intent.getLongExtra("com.valleno.ftr.extra.TIMESTAMP", Long.MAX_VALUE);
            if (download != null && download.request.getLongExtra("com.valleno.ftr.extra.TIMESTAMP", 0L) <= before) {
                download.cancelled = true;
            }
            // Stops only when nothing is pending; a cancelled running download ends the service
            // later, from its own post.
            if (downloads.isEmpty()) stopSelf();
        } else {
            Download download = new Download(intent);
            // A second request for the same URI replaces the map entry, while the first still runs
            // in the queue; a cancel then reaches only the newer one.
            downloads.put(uri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker, and queued downloads never run, so they send no
        // broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is used only through start intents.
        return null;
    }
}
