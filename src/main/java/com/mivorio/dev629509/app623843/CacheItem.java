package com.mivorio.dev629509.app623843;

/**
 * One entry of the download cache: the state of a track's download or playback, its download
 * progress, whether its file is kept in the cache, that file's name in the cache folder and the
 * saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    public int progress;
    public int position;

    /** A fresh item that is in no cache. */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
