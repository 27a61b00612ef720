package com.obratix.pikatansikatanlondo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and
 * sends local broadcasts DOWNLOADING, PROGRESS and exactly one of DOWNLOADED, CANCELLED or ERROR
 * per request, each carrying the request's extras. The file is written as TO_PATH.part and
 * renamed when complete, so an existing TO_PATH is a complete download.
 * <p>
 * The CANCEL action drops a queued URI or stops the running one; an unknown URI sends nothing.
 */
public class FileDownloader extends Service {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * The requests waiting for the worker. Its lock also guards current and cancelCurrent.
     */
    private final List<Intent> queue = new ArrayList<>();

    /**
     * The request being downloaded, or null
     */
    private Intent current;

    /**
     * Set to stop the current download
     */
    private volatile boolean cancelCurrent;

    /**
     * The requests without a terminal broadcast yet, used on the main thread only
     */
    private int openRequests;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.obratix.pikatansikatanlondo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI"));
        } else {
            final Intent request = intent;
            openRequests++;
            synchronized (queue) {
                queue.add(request);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (queue) {
                        // A request cancelled while queued is gone already
                        if (!queue.remove(request)) {
                            return;
                        }
                        current = request;
                        cancelCurrent = false;
                    }
                    Intent result = download(request);
                    synchronized (queue) {
                        current = null;
                    }
                    finish(result);
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Drops the queued request of the URI with CANCELLED, or flags the running one
     */
    private void cancel(String uri) {
        Intent dropped = null;
        synchronized (queue) {
            for (Intent request : queue) {
                if (uri.equals(request.getStringExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI"))) {
                    dropped = request;
                    break;
                }
            }
            if (dropped != null) {
                queue.remove(dropped);
            } else if (current != null && uri.equals(current.getStringExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI"))) {
                cancelCurrent = true;
            }
        }
        if (dropped != null) {
            finish(broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.CANCELLED", dropped));
        }
    }

    /**
     * Sends the terminal broadcast and stops the service when no request is left
     */
    private void finish(Intent result) {
        send(result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (--openRequests == 0) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * Downloads the request on the worker thread and returns its terminal broadcast
     */
    private Intent download(Intent request) {
        File to = new File(request.getStringExtra("com.obratix.pikatansikatanlondo.extra.TO_PATH"));
        if (to.exists() && !request.getBooleanExtra("com.obratix.pikatansikatanlondo.extra.OVERWRITE", false)) {
            return broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADED", request);
        }
        send(broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADING", request));
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request.getStringExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI"));
            // Redirects are followed by hand, so http and https may redirect to each other
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("com.obratix.pikatansikatanlondo.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                String location = connection.getHeaderField("Location");
                if (connection.getResponseCode() / 100 != 3 || location == null || redirects == 5) {
                    break;
                }
                connection.disconnect();
                url = new URL(url, location);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.obratix.pikatansikatanlondo.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelCurrent && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.uptimeMillis() >= nextProgress) {
                        nextProgress = SystemClock.uptimeMillis() + 500;
                        send(broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.PROGRESS", request)
                                .putExtra("com.obratix.pikatansikatanlondo.extra.PROGRESS_BYTES", done)
                                .putExtra("com.obratix.pikatansikatanlondo.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelCurrent) {
                part.delete();
                return broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.CANCELLED", request);
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to rename " + part);
            }
            return broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            return broadcast("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.ERROR", request)
                    .putExtra("com.obratix.pikatansikatanlondo.extra.ERROR_MESSAGE",
                            "Unable to download " + request.getStringExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI") + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a FileDownloader broadcast carrying all extras of the request
     */
    private static Intent broadcast(String action, Intent request) {
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
