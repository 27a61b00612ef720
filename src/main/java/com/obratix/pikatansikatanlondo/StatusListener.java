package com.obratix.pikatansikatanlondo;

/**
 * Listens for changes to the items of an AudioCacheMap.
 */
public interface StatusListener {

    /**
     * Called after an item changed
     *
     * @param filename the URI of the item
     * @param newState the item's state
     */
    void onStatusChanged(String filename, CacheItem.CacheState newState);
}
