package com.obratix.pikatansikatanlondo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheSaver writes the in-memory cache of the FILENAME extra to that file in the app's
 * files folder on a worker thread and broadcasts SAVED, CANCELLED (no such cache in memory) or
 * ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        goForeground(this, 1);
        final String filename = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.FILENAME");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result = "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.SAVED";
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    result = "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.CANCELLED";
                } else {
                    try {
                        cache.writeTo(getFileStreamPath(filename));
                    } catch (IOException e) {
                        result = "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.ERROR";
                    }
                }
                finish(AudioCacheSaver.this, new Intent(result)
                        .putExtra("com.obratix.pikatansikatanlondo.extra.FILENAME", filename), startId);
            }
        });
        return START_NOT_STICKY;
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

    /**
     * Puts the service in the foreground with a notification on the "audio_cache" channel, which
     * AudioCacheService's onCreate creates. The saver uses id 1 and the updater id 2, apart from
     * the download notification.
     */
    static void goForeground(Service service, int id) {
        String name = service.getString(R.string.audio_manager_notification_channel);
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * On the main thread, sends the local broadcast and then leaves the foreground and stops the
     * service for the start
     */
    static void finish(final Service service, final Intent broadcast, final int startId) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
                service.stopForeground(true);
                service.stopSelf(startId);
            }
        });
    }
}
