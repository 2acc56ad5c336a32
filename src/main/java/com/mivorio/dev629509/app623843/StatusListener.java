package com.mivorio.dev629509.app623843;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
