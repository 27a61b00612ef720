package com.obratix.pikatansikatanlondo;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheMap holds the cache items of one cache file, keyed by audio URI. It is thread-safe:
 * the listener is called after the lock is released.
 * <p>
 * The .dat file is written with a DataOutputStream: int version (1), int count, then for each
 * item UTF key, UTF state name, boolean cached, int progress, UTF filePath.
 */
public class AudioCacheMap {

    /**
     * Receives the result of deleting the file of a URI
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean allSuccessful);
    }

    /**
     * A shared empty cache, never to be changed
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Guards the reading and writing of every cache file
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Told about every change of an item, or null
     */
    volatile StatusListener statusListener;

    volatile FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item's completed flag; the file itself is not checked
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns a copy of the item, or an empty item for an unknown key
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Returns the item's file path, or "" for an unknown key
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /*
     * The setters create a missing item and tell the listener when anything changed.
     */

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.state == state) {
                return;
            }
            obtain(key).state = state;
        }
        changed(key);
    }

    public void setCompleted(String key, boolean cached) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.cached == cached) {
                return;
            }
            obtain(key).cached = cached;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.progress == progress) {
                return;
            }
            obtain(key).progress = progress;
        }
        changed(key);
    }

    public void setFilePath(String key, String path) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null && item.filePath.equals(path)) {
                return;
            }
            obtain(key).filePath = path;
        }
        changed(key);
    }

    /**
     * Copies every item of other into this cache, other winning on the same key. No listener is
     * told.
     */
    public void merge(AudioCacheMap other) {
        if (other == this) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.fileName, item);
            }
        }
    }

    /**
     * Returns the absolute path of the folder of the cached files
     */
    public String getFolder() {
        return CacheSettings.getCacheFolder();
    }

    /**
     * Returns the cache folder plus the SHA-1 of the URI and the URI's extension when it is at
     * most 5 characters long. The same URI always gives the same path.
     */
    public String getDefaultFilePath(String uri) {
        StringBuilder path = new StringBuilder(getFolder()).append('/');
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"))) {
                path.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0 && name.length() - dot <= 5) {
            path.append(name.substring(dot));
        }
        return path.toString();
    }

    /**
     * Writes the cache to a temporary file that then replaces the file
     */
    public void writeTo(File file) throws IOException {
        synchronized (FILE_LOCK) {
            File tmp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tmp)))) {
                synchronized (this) {
                    out.writeInt(1);
                    out.writeInt(items.size());
                    for (CacheItem item : items.values()) {
                        out.writeUTF(item.fileName);
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.cached);
                        out.writeInt(item.progress);
                        out.writeUTF(item.filePath);
                    }
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        }
    }

    /**
     * Reads a cache without listeners from the file. An unknown state reads as NONE, and
     * DOWNLOADING as QUEUED because the downloads do not survive a restart.
     *
     * @throws IOException on a missing file, a wrong version or a short file
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        synchronized (FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)))) {
                if (in.readInt() != 1) {
                    throw new IOException("Unknown cache file version in " + file);
                }
                AudioCacheMap cache = new AudioCacheMap(null);
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = cache.obtain(in.readUTF());
                    try {
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                    if (item.state == CacheItem.CacheState.DOWNLOADING) {
                        item.state = CacheItem.CacheState.QUEUED;
                    }
                    item.cached = in.readBoolean();
                    item.progress = in.readInt();
                    item.filePath = in.readUTF();
                }
                return cache;
            }
        }
    }

    /**
     * Returns the item of the key, adding a new one if missing. Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.cached = item.cached;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }
}
