package com.obratix.pikatansikatanlondo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheLoader reads the cache file named by the FILENAME extra from the app's files folder
 * on a worker thread, puts it in AudioCacheService's memory under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE. The file is never
 * deleted here.
 */
public class AudioCacheLoader extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.obratix.pikatansikatanlondo.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(
                "com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE", false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String result = "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.LOADED";
                File file = getFileStreamPath(filename);
                if (!file.exists()) {
                    result = "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                } else {
                    try {
                        // Stored before LOADED goes out, AudioCacheService finds it only there
                        AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
                    } catch (IOException e) {
                        result = "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.ERROR";
                    }
                }
                AudioCacheSaver.finish(AudioCacheLoader.this, new Intent(result)
                        .putExtra("com.obratix.pikatansikatanlondo.extra.FILENAME", filename)
                        .putExtra("com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE", mergeAndDelete), startId);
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
