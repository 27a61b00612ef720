package com.obratix.pikatansikatanlondo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps track of the audio cache and interacts with
 * FileDownloader to get the files downloaded.  The service also sends local
 * broadcasts to keep listeners updated accordingly.
 * <p>
 * Files currently being downloaded keep the service in the foreground with a
 * download notification.
 * <p>
 * Downloads are started by calling 'downloadAudio' with an URI to download.
 * Once the file is downloaded a DOWNLOADED broadcast is sent.
 */
public class AudioCacheService extends Service
        implements AudioCacheController {

    /**
     * The time the cache was last modified inside this service
     */
    private long lastChangeTime;

    /**
     * The filename of the cache being saved, or empty if none
     */
    private java.lang.String savingFile;

    /**
     * The filename for the currently being loaded cache
     */
    private java.lang.String loadingFile;

    /**
     * The filename of the pending file, or empty if none
     */
    private java.lang.String pendingFile = "";

    /**
     * The start time of the last completed save
     */
    private long lastSaveTime;

    /**
     * The start time of the save in flight
     */
    private long saveStartTime;

    /**
     * The local listener when the cache status changes
     */
    private StatusListener controllerListener;

    /**
     * Shows the download progress notification
     */
    private NotificationManager notificationManager;

    /**
     * Keeps note of the number of active downloads while they are being
     * downloaded and the notification is visible
     */
    private int activeDownloads;

    /**
     * The pending downloads, or null if none
     *
     * @see #addPendingDownload
     */
    private Set<java.lang.String> pendingDownloads;

    /**
     * Sends and receives the local broadcasts of this service
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the result of deleting files of the cache
     */
    private AudioCacheMap.FileDeleteListener cacheCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean allSuccessful) {
            // Relays the cache's delete result: DELETED when all files were removed, otherwise an
            // ERROR with a message.
            if (allSuccessful) {
                broadcastDeleted(uri, path);
            } else {
                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The cache for the currently being processed file
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Map of all cache objects in memory, the key is the cache filename and
     * the value is the cache object for the file
     *
     * @see #getCache
     * @see #putCache
     */
    private static Map<java.lang.String, AudioCacheMap> audioCaches = null;

    /**
     * Stores the cache for the given filename in memory, or removes it when the cache is null
     *
     * @param file  the filename
     * @param cache the cache, or null
     */
    public static void putCache(String file, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the entry. The static map is
        // created on the first valid put, lives as long as the process and outlives service
        // instances.
        if (file == null || file.length() <= 0) {
            return;
        }
        //noinspection ConstantConditions
        if (AudioCacheService.audioCaches == null) {
            AudioCacheService.audioCaches = new ConcurrentHashMap<java.lang.String, AudioCacheMap>();
        }
        //noinspection ConstantConditions
        if (AudioCacheService.audioCaches == null) {
            return;
        }
        if (cache != null) {
            AudioCacheService.audioCaches.put(file, cache);
        } else {
            AudioCacheService.audioCaches.remove(file);
        }
    }

    /**
     * Returns the cache for the given filename, or null if none found
     *
     * @param key the filename
     * @return the cache for the filename, or null
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null for an empty key and before any cache has been put.
        if (key == null || key.length() <= 0) {
            return null;
        }
        if (AudioCacheService.audioCaches != null) {
            return AudioCacheService.audioCaches.get(key);
        }
        return null;
    }

    /**
     * The filename of the current cache
     */
    private String currentFile = "";

    /**
     * Receives the FileDownloader broadcasts
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles cache saver events
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles cache loader events
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * AudioCacheUpdater broadcast receiver handles update responses
     * and errors
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The status callback for changes to file status, the callback records
     * the time of change for saving and then sends a STATUS_CHANGE broadcast.
     */
    private StatusListener statusCallback = new StatusListener() {
        // Every status change moves lastChangeTime, which makes isChangedSinceSave true until the
        // next SAVED result. The state travels as its enum name.
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState newState) {
            // Mark cache as changed and notify listeners
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent broadcastIntent = new Intent();
            broadcastIntent
                    .setAction(
                            "com.obratix.pikatansikatanlondo.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(
                    Intent.CATEGORY_DEFAULT);
            broadcastIntent
                    .putExtra(
                            "com.obratix.pikatansikatanlondo.extra.STATUS",
                            newState.name());
            broadcastIntent
                    .putExtra(
                            "com.obratix.pikatansikatanlondo.extra.FILE",
                            filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Send to local listener
            if (controllerListener != null) {
                controllerListener.onStatusChanged(filename,
                        newState);
            }
        }
    };

    /**
     * Binder provides a reference to the controller
     *
     * @return the IBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * This and the two setters below do nothing while no cache exists.
     */
    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    public final void setProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    public final void setCompleted(String filename, boolean completed) {
        if (cache != null) {
            cache.setCompleted(filename, completed);
        }
    }

    /**
     * Makes newFilename current. With no cache for it in memory, a new empty cache (with
     * keepCurrentItems, the current one) is registered and the file is loaded in the
     * background. An in-memory cache gets this service's listeners back. It absorbs the previous
     * cache only when keepCurrentItems is true and the two are different objects.
     */
    private void setCurrentFile(String newFilename, boolean keepCurrentItems) {
        // Get a cache for the filename
        AudioCacheMap storedCache = getCache(newFilename);
        if (storedCache == null) {
            // Create a new cache
            if (!keepCurrentItems || this.cache == null) {
                this.cache = new AudioCacheMap(cacheCallback);
            }
            this.cache.statusListener = statusCallback;
            // Registered before the loader starts, so getCache finds this object for the name
            // while loading is in progress.
            AudioCacheService.putCache(newFilename, this.cache);

            // Get the cache from disk
            startLoader(newFilename);

        } else {
            storedCache.deleteListener = cacheCallback;
            storedCache.statusListener = statusCallback;

            // Copy over the items from the current cache
            if (keepCurrentItems && this.cache != null
                    && storedCache != this.cache) {
                // Both are in memory at this point, consolidate them
                storedCache.merge(this.cache);
            }
            this.cache = storedCache;
        }

        // Set the filename
        currentFile = newFilename;
    }

    /**
     * Switches the current cache file. newFilename must not be null. An empty name or the current
     * name changes nothing.
     */
    public final void switchFile(String newFilename) {
        String oldFilename;
        if (newFilename.length() <= 0) {
            return;
        }
        if (cache != null) {
            // Check for a new filename
            if (newFilename.equals(currentFile)) {
                return;
            }

            // The old cache is kept in the static map so a later switch back reuses it without
            // loading. It is saved at once because the next setCurrentFile replaces the cache
            // field.
            oldFilename = currentFile;
            // A cache with no file name yet, such as the one built in onCreate, is merged into the
            // cache of the new file instead of being saved under an empty name.
            if (oldFilename == null || oldFilename.length() <= 0) {
                // Force a file load when the current cache does not have a filename set
                setCurrentFile(newFilename, true);
                return;
            }

            // Keep the old cache in memory for a later switch back
            AudioCacheService.putCache(oldFilename, cache);

            // Save the current cache right away
            saveCache(oldFilename);
        }

        // Set the new filename but do not add items that are in the old cache
        // to the new cache since the old cache is kept in the static cache memory list
        setCurrentFile(newFilename, false);
    }

    /**
     * Saves the current cache to disk under the given filename.
     *
     * @param cacheFile the cache filename to save the cache
     */
    private void saveCache(java.lang.String cacheFile) {
        startSaving(cacheFile, cache);
    }

    /**
     * Starts the AudioCacheSaver for the cache unless that file is already being saved
     *
     * @param filename  the filename
     * @param inCache - the cache to save
     */
    private void startSaving(String filename, AudioCacheMap inCache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        //noinspection ConstantConditions
        if (inCache == null) {
            return;
        }

        // Stop possible double save
        if (!filename.equals(savingFile)) {
            // savingFile holds the one file whose save is in flight. A second request for the same
            // name is dropped until a SAVED, CANCELLED or ERROR result for it clears savingFile,
            // even if the cache changed in between. A request for a different name replaces
            // savingFile.
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The cache is placed in the static map under the file name before the saver starts,
            // so getCache(filename) returns this object while the save runs.
            AudioCacheService.putCache(filename, inCache);

            serviceIntent.putExtra("com.obratix.pikatansikatanlondo.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android 8.0 and later AudioCacheSaver has to
            // call startForeground soon after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Stop possible double load
        if (!filename.equals(loadingFile)) {
            // Reads the cache from disk and update the current cache
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.obratix.pikatansikatanlondo.extra.FILENAME", filename);

            // loadingFile blocks a second load of the same name until a LOADED result for the
            // current file, a CANCELLED, FILE_NOT_FOUND or ERROR result clears it.
            loadingFile = filename;
            startService(serviceIntent);

            // The pending file is being loaded now
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Save the cache to disk if there is a change since the last save
     */
    private void saveIfChanged() {
        // Saves under currentFile. If currentFile is empty, startSaving does nothing.
        if (isChangedSinceSave()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Loads a cache into memory and merges with the current one, then removes the file
     *
     * @param filename the cache filename
     */
    public final void loadAndMerge(java.lang.String filename) {
        // filename must not be null. The current file is never merged into itself, and a name
        // flagged by markNotFound is skipped.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            //noinspection ConstantConditions
            if (prefs != null) {
                notFound = prefs.getBoolean(
                        "notfound_" + filename,
                        false);
            }
        }

        // if file is current file do not merge
        if (!notFound && !filename.equals(currentFile)) {
            // The loader is asked to merge and delete. AudioCacheLoaderReceiver then performs the
            // merge when the LOADED result arrives.
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.obratix.pikatansikatanlondo.extra.FILENAME",
                    filename);
            loadIntent.putExtra("com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE",
                    true);
            startService(loadIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);

        // Get notification services
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //noinspection ConstantConditions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // "audio_cache" must match the channel id used in getNotificationBuilder. Low
            // importance posts without sound, and VISIBILITY_SECRET hides the notification on a
            // secure lock screen.
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(
                    notificationChannel);
        }

        // Create a cache holder
        //noinspection ConstantConditions
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // A cache that is still null or the shared AudioCacheMap.EMPTY instance is replaced.
            // Listeners are then attached to an object owned by this service, never to the shared
            // empty one.
            cache = new AudioCacheMap(
                    cacheCallback);
        }
        cache.statusListener = statusCallback;

        // Register for download events
        // To keep track of items in the cache
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.FileDownloader.broadcast.PROGRESS");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.FileDownloader.broadcast.CANCELLED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.FileDownloader.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            // Listen for download events and relay broadcasts for the front-end
            downloaderReceiver = new FileDownloaderReceiver();

            //noinspection ConstantConditions
            if (downloaderReceiver != null) {
                broadcastManager
                        .registerReceiver(downloaderReceiver,
                                intentFilter);
            }
        }

        // Create saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.SAVED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            //noinspection ConstantConditions
            if (saverReceiver != null) {
                broadcastManager
                        .registerReceiver(saverReceiver,
                                intentFilter);
                // savingFile starts as "" rather than null so the equals checks in the saver
                // receiver and startSaving compare against a value.
                savingFile = "";
            }
        }

        // Create loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction(
                    "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.LOADED");
            intentFilter
                    .addAction(
                    "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            //noinspection ConstantConditions
            if (loaderReceiver != null) {
                broadcastManager
                        .registerReceiver(loaderReceiver,
                                intentFilter);
                // loadingFile starts as "" for the same reason as savingFile.
                loadingFile = "";
            }
        }

        // Create updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.SAVED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter
                    .addAction(
                            "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            //noinspection ConstantConditions
            if (updaterReceiver != null) {
                broadcastManager
                        .registerReceiver(updaterReceiver,
                                intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, so this instance does not receive
     * the SAVED, CANCELLED or ERROR result of that last save. savingFile and loadingFile are reset
     * to "" so that a later instance does not ignore requests for those names.
     */
    @Override
    public void onDestroy() {
        // Finish receivers
        if (downloaderReceiver != null) {
            broadcastManager
                    .unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager
                    .unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager
                    .unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager
                    .unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Ensure that the cache is saved when closing the service
        saveIfChanged();

        // Release the callbacks of the cache
        if (cache != null) {
            // The cache object may stay reachable through the static audioCaches map after this
            // service is gone. Clearing its listeners keeps it from calling into this destroyed
            // instance. setCurrentFile and the merge path in the loader receiver attach fresh
            // listeners when the object is reused.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        String action = serviceIntent.getAction();
        // Every start intent must carry an action, because a null action throws here. Unknown
        // actions are ignored.
        if (action.equals("com.obratix.pikatansikatanlondo.AudioCache.action.START")) {
            // Nothing to do, the service is started
        } else if (action.equals("com.obratix.pikatansikatanlondo.AudioCache.action.SAVE_CACHE")) {
            String filename = serviceIntent.getStringExtra(
                    "com.obratix.pikatansikatanlondo.extra.FILENAME");
            // An empty FILENAME falls back to the current file. When both are empty, startSaving
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyChanged = serviceIntent
                    .getBooleanExtra(
                            "com.obratix.pikatansikatanlondo.extra.ONLY_IF_CHANGED",
                            false);

            // With ONLY_IF_CHANGED, the save runs only if a status change is newer than the start
            // of the last save that gave a SAVED result.
            if (!onlyChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action
                .equals("com.obratix.pikatansikatanlondo.AudioCache.action.LOAD_CACHE")) {
            // Load cache on the current file
            String filename = serviceIntent.getStringExtra(
                    "com.obratix.pikatansikatanlondo.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader ignores an empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            startLoader(filename);

        } else if (action
                .equals("com.obratix.pikatansikatanlondo.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action
                .equals("com.obratix.pikatansikatanlondo.AudioCache.action.DOWNLOAD")) {
            java.lang.String uri = serviceIntent
                    .getStringExtra(
                            "com.obratix.pikatansikatanlondo.extra.FROM_URI");
            boolean overwrite = serviceIntent
                    .getBooleanExtra(
                            "com.obratix.pikatansikatanlondo.extra.OVERWRITE",
                            false);
            boolean autoPlay = serviceIntent
                    .getBooleanExtra(
                            "com.obratix.pikatansikatanlondo.extra.AUTOPLAY",
                            false);
            PendingIntent autoPlayIntent = serviceIntent
                    .getParcelableExtra(
                            "com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT");

            // The OVERWRITE extra arrives as forceDownload. It only skips the already-in-cache
            // check below; the downloader itself is always told not to overwrite.
            downloadAudio(uri, overwrite, autoPlay, autoPlayIntent);

        } else if (action
                .equals("com.obratix.pikatansikatanlondo.AudioCache.action.DELETE")) {
            java.lang.String uri = serviceIntent
                    .getStringExtra(
                            "com.obratix.pikatansikatanlondo.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until the next
        // explicit start.
        return android.app.Service.START_NOT_STICKY;
    }

    /**
     * FileDownloader broadcast receiver listens for:
     * - FileDownloader.DOWNLOADED
     * - FileDownloader.DOWNLOADING
     * - FileDownloader.PROGRESS
     * - FileDownloader.CANCELLED
     * - FileDownloader.ERROR
     * <p>
     * PROGRESS updates the download notification.  The other actions update the
     * status of the cache item, relay local broadcasts and keep track of the
     * active downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();

            // Verify that this is relevant for this cache
            String originFile = intent.getStringExtra(
                    "com.obratix.pikatansikatanlondo.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFile at the time downloadAudio ran. Broadcasts
            // from downloads started under another file are still handled when the current cache
            // tracks the URI.
            boolean thisFile = (originFile != null && originFile.equals(currentFile));

            if ("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                java.lang.String fromUri = intent
                        .getStringExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cache.isTracked(fromUri)) {
                        String toPath = intent
                                .getStringExtra(
                                        "com.obratix.pikatansikatanlondo.extra.TO_PATH");
                        // The URI enters the pending set here too. ArraySet keeps one entry, so a
                        // URI already added by downloadAudio is not duplicated.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Add this download as a pending download
                        addPendingDownload(fromUri);

                        // Send out a local broadcast to notify anyone registered to receive
                        // about a downloading event for the URI
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(
                                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.obratix.pikatansikatanlondo.extra.FROM_URI",
                                        fromUri);
                        broadcastIntent
                                .putExtra(
                                        "com.obratix.pikatansikatanlondo.extra.TO_PATH",
                                        toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                java.lang.String fromUri = intent
                        .getStringExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (thisFile || cache.isTracked(fromUri)) {
                    String toPath = intent
                            .getStringExtra(
                                    "com.obratix.pikatansikatanlondo.extra.TO_PATH");

                    cache.setCompleted(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Start autoplay if requested for this download
                    boolean autoPlayWhenDone = intent
                            .getBooleanExtra(
                                    "com.obratix.pikatansikatanlondo.extra.AUTOPLAY",
                                    false);
                    if (autoPlayWhenDone) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra(
                                        "com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelEx) {
                                // ignore errors
                            }
                        }
                    }

                    // Track this task so we know when all downloads have been finished|cancelled
                    boolean trackActive = thisFile;
                    // A download whose origin file is not the current one lowers activeDownloads
                    // only while its URI is still pending. A URI that has already left the pending
                    // set, for example through another result broadcast, does not lower the count
                    // a second time.
                    if (!thisFile) {
                        if (isPending(fromUri)) {
                            trackActive = true;
                        }
                    }
                    // Remove active download
                    if (pendingDownloads != null) {
                        // Keep this removal after trackActive is decided above. Once the URI is
                        // out of the pending set, isPending returns false, and a download from
                        // another cache file would no longer lower activeDownloads. Unlike the
                        // CANCELLED and ERROR branches, the URI is dropped from the pending set
                        // here even when trackActive is false.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Broadcast downloaded
                    broadcastDownloaded(fromUri, toPath);

                    // Track that this download has completed and leave the foreground if all downloads finished
                    if (trackActive) {
                        activeDownloads--;
                        // The count is clamped at zero. When it reaches zero, the cache is saved
                        // if changed and the foreground state ends with the notification removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Update the cache file the download was started from when it is not the current file
                boolean updateOriginFile = (!thisFile);
                // When the download began under another cache file, the current cache is not that
                // file's record. The key and path are handed to AudioCacheUpdater with the
                // original file name so it can update that file. This runs even when the URI is
                // also tracked in the current cache, so both paths may act on the same broadcast.
                if (updateOriginFile) {
                    String toPath = intent
                            .getStringExtra(
                                    "com.obratix.pikatansikatanlondo.extra.TO_PATH");
                    if ((originFile != null && !originFile.isEmpty())
                            && (fromUri != null && !fromUri.isEmpty())
                            && (toPath != null && !toPath.isEmpty())) {
                        Intent updaterIntent = new Intent("com.obratix.pikatansikatanlondo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
                        // first and the three explicit extras then overwrite any of the same name.
                        // AudioCacheUpdaterReceiver reads AUTOPLAY, AUTOPLAY_INTENT, KEY and PATH
                        // back from the SAVED result.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.obratix.pikatansikatanlondo.extra.AUDIO_CACHE_FILENAME", originFile);
                        updaterIntent.putExtra("com.obratix.pikatansikatanlondo.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.obratix.pikatansikatanlondo.extra.PATH", toPath);

                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }
            if ("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                java.lang.String fromUri = intent
                        .getStringExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cache.isTracked(fromUri)) {
                        long progressBytes = intent
                                .getLongExtra(
                                        "com.obratix.pikatansikatanlondo.extra.PROGRESS_BYTES",
                                        0);
                        long totalBytes = intent
                                .getLongExtra(
                                        "com.obratix.pikatansikatanlondo.extra.TOTAL_BYTES",
                                        0);
                        String toPath = intent
                                .getStringExtra(
                                        "com.obratix.pikatansikatanlondo.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Only the last path segment is shown. For example,
                            // "/data/cache/song.mp3" gives "song.mp3" and "C:\a\b.ogg" gives
                            // "b.ogg". A path with neither separator is shown whole, and a null
                            // path shows "".
                            int separatorIndex =
                                    toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {

                                separatorIndex = toPath.lastIndexOf(
                                        '\\');
                            }
                            if (separatorIndex >= 0) {
                                filename = toPath.substring(separatorIndex + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // The shared builder is reused for every update. The casts hold only for
                        // sizes up to 2147483647 bytes; larger counts wrap to a different int.
                        // With a total of 0, both values reach setProgress as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(
                                        filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                java.lang.String fromUri = intent
                        .getStringExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Track this task so we know when all downloads have been finished|cancelled
                        boolean trackActive = thisFile;
                        if (!thisFile) {
                            if (isPending(fromUri)) {
                                trackActive = true;
                            }
                        }

                        if (trackActive) {
                            // Remove active download
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.FileDownloader.broadcast.ERROR".equals(action)) {
                java.lang.String fromUri = intent
                        .getStringExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // Send out a local broadcast to notify anyone registered to receive about this error
                        String errorMessage = intent
                                .getStringExtra(
                                        "com.obratix.pikatansikatanlondo.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // In this broadcast the FILE extra carries the error message, not a
                            // file or URI. broadcastFileError instead sends the message in
                            // ERROR_MESSAGE and the URI in FILE.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(
                                            "com.obratix.pikatansikatanlondo.AudioCache.broadcast.ERROR");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra(
                                            "com.obratix.pikatansikatanlondo.extra.FILE",
                                            errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // Track this task so we know when all downloads have been finished|cancelled
                        boolean trackActive = thisFile;
                        if (!thisFile) {
                            if (isPending(fromUri)) {
                                trackActive = true;
                            }
                        }

                        if (trackActive) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the URI for download with the FileDownloader.  Returns true when the
     * download is already pending, the file is already in the cache or the
     * download was started, otherwise false.
     */
    public final boolean downloadAudio(String uri,
                                 boolean forceDownload,
                                 boolean autoPlayAfterDownload,
                                 PendingIntent autoPlayPendingIntent) {
        // An already pending URI returns before activeDownloads is raised. A repeated request
        // therefore adds no second count that its single result broadcast could not release.
        if (isPending(uri)) {
            return true;
        }
        //noinspection ConstantConditions
        if (cache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }

        // A cached URI whose file no longer exists on disk falls through and is downloaded again.
        if (!forceDownload && cache.isCached(uri)) {
            String savePath =
                    cache.getFilePath(uri);
            File file = new File(savePath);
            if (file.exists()) {
                // File already exists
                cache.setStatus(uri, CacheItem.CacheState.READY);

                // Send out a local broadcast to notify anyone registered to receive
                // that the file with the URI already exists in the cache
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction(
                                "com.obratix.pikatansikatanlondo.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra(
                                "com.obratix.pikatansikatanlondo.extra.FROM_URI",
                                uri);
                broadcastIntent
                        .putExtra(
                                "com.obratix.pikatansikatanlondo.extra.TO_PATH",
                                savePath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // The file is already in the cache
                return true;
            }
        }
        // With caching disabled the call returns false and no download starts.
        if (CacheSettings.isCacheEnabled()) {
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            String cacheFolder = cache.getFolder();
            File cacheFolderFile = new File(cacheFolder);
            if (!cacheFolderFile.exists()) {
                cacheFolderFile.mkdirs();
            }
            // Create a cache output file based on the URI
            String defaultSavePath =
                    cache.getDefaultFilePath(uri);
            // The path is recorded before the intent is built, so TO_PATH reads back the same
            // default path.
            cache.setFilePath(uri, defaultSavePath);

            Intent downloadIntent = new Intent(this,
                    FileDownloader.class);
            downloadIntent
                    .putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", uri);
            downloadIntent
                    .putExtra("com.obratix.pikatansikatanlondo.extra.TO_PATH", cache
                            .getFilePath(uri));

            downloadIntent
                    .putExtra(
                            "com.obratix.pikatansikatanlondo.extra.ACCEPT_HEADER",
                            "audio/*");

            // Start playing once the file has completed downloading
            downloadIntent
                    .putExtra(
                            "com.obratix.pikatansikatanlondo.extra.AUTOPLAY",
                            autoPlayAfterDownload);

            // Add current filename to tell downloads of this cache from downloads of another cache
            downloadIntent.putExtra("com.obratix.pikatansikatanlondo.extra.AUDIO_CACHE_FILENAME",
                    currentFile);

            downloadIntent
                    .putExtra(
                            "com.obratix.pikatansikatanlondo.extra.TIMESTAMP",
                            System.currentTimeMillis());

            // The auto play pending intent is passed on to the downloaded broadcast
            if (autoPlayPendingIntent != null) {
                downloadIntent
                        .putExtra(
                                "com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT",
                                autoPlayPendingIntent);
            }

            // Do not overwrite existing files
            downloadIntent
                    .putExtra("com.obratix.pikatansikatanlondo.extra.OVERWRITE",
                            false);

            // text/html is passed to the downloader as an unacceptable response type for this
            // audio request.
            final java.util.ArrayList<java.lang.String> unacceptableMimeTypes = new java.util.ArrayList<java.lang.String>();
            unacceptableMimeTypes
                    .add("text/html");
            downloadIntent
                    .putStringArrayListExtra(
                            "com.obratix.pikatansikatanlondo.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

            // Show the download notification and keep the service in the foreground
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;

            startForeground(
                    R.id.audio_download_notification,
                    notification);

            startService(downloadIntent);

            // Remember this currently active download
            addPendingDownload(uri);
            return true;
        }
        return false;
    }

    /**
     * Plain download: no forced re-download and no autoplay.
     */
    public final boolean queueDownload(String uri) {
        return downloadAudio(uri, false, false, null);
    }

    /**
     * Calling cancelDownload on a QUEUED or DOWNLOADING file asks the FileDownloader
     * to stop the download of the URI.  The CANCELLED broadcast of the FileDownloader
     * is handled by the FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri == null || uri.length() <= 0) {
                return;
            }
            CacheItem.CacheState status = cache.getStatus(
                    uri);
            // Only QUEUED or DOWNLOADING items are cancelled. The state change to CANCELLED
            // happens when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver,
            // not here.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                // Make the file downloader broadcast a cancel message and then perform the state
                // change in the FileDownloaderReceiver
                Intent cancelDownloadIntent = new Intent(
                        "com.obratix.pikatansikatanlondo.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelDownloadIntent.putExtra("com.obratix.pikatansikatanlondo.extra.FROM_URI", uri);

                cancelDownloadIntent
                        .putExtra(
                                "com.obratix.pikatansikatanlondo.extra.TIMESTAMP",
                                System.currentTimeMillis());

                cancelDownloadIntent
                        .putExtra(
                        "com.obratix.pikatansikatanlondo.extra.AUDIO_CACHE_FILENAME",
                                currentFile);
                startService(cancelDownloadIntent);
            }
        }
    }

    /**
     * Deletes the cached file for the URI. See the return rules at the isCached check below.
     */
    public final boolean deleteCache(final String uri) {
        if (cache == null) {
            // Service not initialized
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }

        if (CacheSettings.isCacheEnabled()) {

            boolean mightFileExist = cache.isCached(uri);
            // Returns true whenever the URI is cached, including when the recorded path is empty
            // and nothing is done. Returns false when caching is disabled, the URI is empty or no
            // cache exists.
            if (mightFileExist) {
                final String filePath = cache.getFilePath(
                        uri);
                if (filePath != null && filePath.length() > 0) {
                    // Delete the file on a background thread and update the item after the delete completes
                    File filePathFile = new File(filePath);
                    if (filePathFile.exists()) {
                        final AudioCacheMap deletingCache = cache;
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean deleteSuccessful) {
                                        // The callback reads the cache field when the delete
                                        // finishes, so it updates whichever cache is current at
                                        // that time, or the one it started with once onDestroy
                                        // has cleared the field. The item stays tracked: it is
                                        // only reset to not completed and READY.
                                        if (deleteSuccessful) {
                                            AudioCacheMap current = cache != null ? cache : deletingCache;
                                            current.setCompleted(uri,
                                                    false);
                                            current.setStatus(uri,
                                                    CacheItem.CacheState.READY);
                                            // Send a broadcast to
                                            // deleted file with URI and filePath
                                            broadcastDeleted(uri, filePath);

                                        } else {
                                            // Unable to delete file keep the existing cache item,
                                            // but notify errors
                                            broadcastFileError(uri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                        task.execute(filePath);
                        return true;
                    } else {
                        // A recorded path whose file is already gone is reset immediately, with no
                        // DELETED broadcast.
                        cache.setCompleted(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cache item for the URI, or an empty item when there is no cache
     *
     * @return the cache item
     */
    public final CacheItem getItem(
            String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when no cache exists.
     */
    public final boolean isTracked(java.lang.String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    /**
     * Returns true if the file is in the cache, or false if not
     *
     * @param uri the URI
     * @return true if the file exists in the cache and false if not
     */
    public final boolean isCached(java.lang.String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns the cached file path for the URI, or an empty string when there is no cache
     *
     * @param uri the URI
     * @return the file path
     */
    public final java.lang.String getFilePath(java.lang.String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Returns true if the cache has been changed since the last save, or false if not
     *
     * @return true if the cache was changed after it was last saved
     */
    private boolean isChangedSinceSave() {
        // Both values are System.currentTimeMillis() readings. lastSaveTime moves only when a
        // SAVED result arrives for the file being saved, and lastChangeTime moves on every status
        // change and after a load.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder notificationBuilder = null;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Values set on it, such as progress, stay for later notifications
        // unless they are set again. The channel id must match the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    // Set the notification category.
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            // Set the small icon resource, which will be used to represent
                            // the notification in the status bar.
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends a broadcast for LOADED
     *
     * @param filename the filename that has been loaded
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME",
                        filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast for DELETED
     *
     * @param uri      the URI of the deleted file
     * @param filePath the path of the deleted file
     */
    final void broadcastDeleted(String uri, java.lang.String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FROM_URI",
                        uri);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.TO_PATH",
                        filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast for DOWNLOADED
     *
     * @param uri      the URI that was downloaded
     * @param filePath the path of the downloaded file
     */
    final void broadcastDownloaded(String uri, java.lang.String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FROM_URI",
                        uri);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.TO_PATH",
                        filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast for CANCELLED
     *
     * @param filename the filename that was cancelled
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME",
                        filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast for ERROR without a file
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.ERROR");
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILE",
                        "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Adds a pending download to the pending downloads set,
     * creating the set if none exists.
     *
     * @param uri the URI of the new pending download
     */
    private void addPendingDownload(java.lang.String uri) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null whenever it becomes empty, so a null set means
            // no pending downloads.
            pendingDownloads = new ArraySet<java.lang.String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns true if the URI is a known pending download, or false if not
     *
     * @param uri the URI
     * @return true if the URI is pending, or false
     */
    final boolean isPending(java.lang.String uri) {
        //noinspection ConstantConditions
        return (this.pendingDownloads != null &&
                uri != null &&
                this.pendingDownloads.contains(uri));
    }

    /**
     * AudioCacheUpdater broadcast receiver manages the active downloads
     * <p>
     * Actions handled:
     * - Receives SAVED, ERROR, CANCELLED
     * - SAVED starts autoplay if requested and broadcasts DOWNLOADED
     * - all of them finish the pending download of the key
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            // Autoplay for downloads that finished under another cache file is started here, after
            // AudioCacheUpdater has stored the path.
            if (
                    "com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                java.lang.String key = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent
                            .getStringExtra(
                                    "com.obratix.pikatansikatanlondo.extra.PATH");

                    boolean autoPlay = intent
                            .getBooleanExtra(
                                    "com.obratix.pikatansikatanlondo.extra.AUTOPLAY",
                                    false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent
                                .getParcelableExtra(
                                        "com.obratix.pikatansikatanlondo.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore canceled pending intent errors
                            }
                        }
                    }

                    // Broadcast downloaded broadcast when pending and reduce active download count
                    if (isPending(key)) {
                        // Only a pending key lowers activeDownloads, so each download started by
                        // this service releases its count once. A key that is not pending gets the
                        // DOWNLOADED broadcast only.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);

                        // Same zero clamp and final save as in FileDownloaderReceiver.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not a pending download, only broadcast downloaded
                        broadcastDownloaded(key, filePath);
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                java.lang.String key = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    // Finish the pending download and reduce active download count
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                java.lang.String key = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    // Finish the pending download and reduce active download count
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaver broadcast receiver handles the results of saving
     * <p>
     * Actions handled:
     * - Receives SAVED, ERROR, CANCELLED for the file being saved
     * - relays the result and then loads the pending file, if any
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if ("com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                // Results for any name other than savingFile are ignored, including results that
                // arrive after onDestroy reset savingFile.
                if (filename != null && filename.equals(savingFile)) {
                    // Remember when the save of this file started
                    lastSaveTime = saveStartTime;
                    // Send out a local broadcast that the cache was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(
                                    "com.obratix.pikatansikatanlondo.AudioCache.broadcast.SAVED");
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(
                                    "com.obratix.pikatansikatanlondo.extra.FILENAME",
                                    filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A pending file waits for the running save to finish and is loaded
                    // afterwards, whatever the save result.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Remembers that the cache file with the given name was not found or was merged
     *
     * @param context  the context
     * @param filename the cache filename
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * AudioCacheLoader broadcast receiver handles the results of loading
     * <p>
     * Actions handled:
     * - Receives LOADED, CANCELLED, FILE_NOT_FOUND, ERROR
     * - LOADED with MERGE_AND_DELETE merges the loaded cache into the current one
     *   and deletes its file
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if ("com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent
                            .getBooleanExtra(
                                    "com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE",
                                    false);
                    // A LOADED result without MERGE_AND_DELETE is handled only for the current
                    // file. setCurrentFile(filename, true) picks up the cache kept in memory for
                    // that name and merges the previous current cache into it when they are
                    // different objects. LOADED results for other names leave loadingFile set.
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and delete its file

                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap loadedCache = getCache(
                                        filename);
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = cacheCallback;
                                    loadedCache.statusListener = statusCallback;

                                    // The merge goes into the loaded cache, not the other way
                                    // round. The loaded object then becomes the current cache, so
                                    // items of both end up in one object. When both references are
                                    // already the same object, nothing is merged.
                                    if (loadedCache != cache) {
                                        if (cache != null) {
                                            // Add the current cache into the loaded cache
                                            loadedCache.merge(cache);
                                        }
                                    }
                                    // Use the merged cache as the current cache
                                    cache = loadedCache;

                                    // Store it under the current filename
                                    putCache(currentFile,
                                                    cache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs only when that file exists
                                    // and its result is ignored.
                                    File loadFile = getFileStreamPath(filename);
                                    final String filePath = loadFile.getAbsolutePath();
                                    if (loadFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public final void onDeleteFinished(boolean deleteSuccessful) {
                                                        // Nothing to do after the merged file is deleted
                                                    }
                                                }
                                            );
                                        task.execute(filePath);
                                    }

                                    // Mark absent
                                    markNotFound(AudioCacheService.this, filename);

                                    // Marking the name as not found makes loadAndMerge skip this
                                    // file from now on. Nothing in this class clears the flag.
                                    if (filename != null && filename.length() > 0) {
                                        if (audioCaches != null) {
                                            // After the merge the loaded cache lives only under
                                            // currentFile.
                                            audioCaches.remove(filename);
                                        }
                                    }

                                    // merged stays false when the loaded file is the current
                                    // file or no cache for it is in memory. In those cases neither
                                    // lastChangeTime nor a LOADED broadcast is produced.
                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // Mark cache as changed and notify listeners
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        }
                    } else if (filename.equals(currentFile)) {
                        // Get a cache for the filename
                        setCurrentFile(filename, true);
                        // pendingFile is also cleared here, so the saver receiver does not load
                        // this file a second time.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Mark cache as changed and notify listeners
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if (
                    "com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE",
                                false);
                // With MERGE_AND_DELETE, a missing file is only flagged so loadAndMerge skips it
                // from now on. No error broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.obratix.pikatansikatanlondo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                java.lang.String filename = intent.getStringExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra(
                                "com.obratix.pikatansikatanlondo.extra.MERGE_AND_DELETE",
                                false);
                // Errors of a merge load are dropped without a broadcast, and loadingFile is left
                // as it is.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sends a broadcast for ERROR aka unable to delete file or file errors
     *
     * @param fileUri      the URI returned error
     * @param errorMessage the digestible error message
     */
    final void broadcastFileError(String fileUri,
                                  java.lang.String errorMessage) {
        // Unlike the downloader error relay, the message goes in ERROR_MESSAGE and the URI in
        // FILE.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                        "com.obratix.pikatansikatanlondo.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.ERROR_MESSAGE",
                        errorMessage);
        broadcastIntent.putExtra(
                        "com.obratix.pikatansikatanlondo.extra.FILE",
                        fileUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
