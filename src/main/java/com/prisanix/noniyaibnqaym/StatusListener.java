package com.prisanix.noniyaibnqaym;

/**
 * Told when the state of a cache item is set.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.State newState);
}
