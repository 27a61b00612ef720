package com.obratix.pikatansikatanlondo;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The settings of the audio cache. The app has no setting screen for them, so caching and the
 * re-queueing of queued downloads are always on.
 */
public final class CacheSettings {

    private static volatile String cacheFolder;

    private CacheSettings() {
    }

    /**
     * Records the cache folder: the app's external music folder, or files/audio when there is no
     * external storage. Must run before the first download.
     */
    public static void init(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (folder == null) {
            folder = new File(context.getFilesDir(), "audio");
        }
        cacheFolder = folder.getAbsolutePath();
    }

    /**
     * Returns the absolute path of the cache folder, or null before init
     */
    public static String getCacheFolder() {
        return cacheFolder;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isQueuedDownloadEnabled() {
        return true;
    }
}
