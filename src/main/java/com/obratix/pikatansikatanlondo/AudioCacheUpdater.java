package com.obratix.pikatansikatanlondo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheUpdater records a finished download (action SET_DOWNLOADED, extras KEY and PATH) in
 * the cache file named by AUDIO_CACHE_FILENAME, in memory or else on disk, and saves that file.
 * It replies SAVED, CANCELLED (no such cache) or ERROR with the incoming extras. It is started as
 * a foreground service.
 */
public class AudioCacheUpdater extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AudioCacheSaver.goForeground(this, 2);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String name = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.KEY");
                File file = getFileStreamPath(name);
                String result = "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.SAVED";
                try {
                    AudioCacheMap cache = AudioCacheService.getCache(name);
                    if (cache == null && file.exists()) {
                        cache = AudioCacheMap.readFrom(file);
                    }
                    if (cache == null) {
                        result = "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.CANCELLED";
                    } else {
                        cache.setFilePath(key, intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.PATH"));
                        cache.setCompleted(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        cache.writeTo(file);
                    }
                } catch (IOException e) {
                    result = "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.ERROR";
                }
                AudioCacheSaver.finish(AudioCacheUpdater.this, new Intent(result)
                        .putExtras(intent), startId);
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
}
