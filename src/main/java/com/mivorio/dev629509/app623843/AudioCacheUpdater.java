package com.mivorio.dev629509.app623843;

import android.content.Intent;

import java.io.IOException;

/**
 * Marks a finished download (KEY, the uri) as downloaded in the cache file AUDIO_CACHE_FILENAME,
 * which is not the active one: in its registered map, or else in the file as read, then writes
 * the file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends CacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.read(this, filename);
            }
            cache.setDownloaded(uri, true);
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
