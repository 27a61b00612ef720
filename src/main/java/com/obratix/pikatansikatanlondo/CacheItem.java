package com.obratix.pikatansikatanlondo;

/**
 * CacheItem is the cache record of one audio URI: its download and playback state, whether its
 * file is complete, the file's path and the resume position.
 */
public class CacheItem {

    /**
     * The states of a cache item. They are stored and broadcast by name.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The key of the item, the audio URI (not a path)
     */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    /**
     * True when the download is complete and the file is kept
     */
    public boolean cached;

    /**
     * The path of the cached file, or empty
     */
    public String filePath = "";

    /**
     * The resume position
     */
    public int progress;

    /**
     * Returns a new item with the default values
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
