package com.mivorio.dev629509.app623843;

/**
 * Marks the side of a connection to the download cache: AudioCacheService implements it, and the
 * screens keep a reference of this type while they are connected.
 */
public interface CacheConnectionListener {
}
