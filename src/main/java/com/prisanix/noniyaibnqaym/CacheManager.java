package com.prisanix.noniyaibnqaym;

/**
 * Read access to the audio cache by item key (the file's URL).
 */
public interface CacheManager {

    /**
     * The remembered play position of the item in milliseconds.
     */
    int getIndex(String key);

    CacheItem.State getState(String key);
}
