package com.mivorio.dev629509.app623843;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under EXTRA_FILENAME to that file; broadcasts
 * SAVED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            return "ERROR";
        }
        try {
            cache.write(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
