package com.mivorio.dev629509.app623843;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by EXTRA_FILENAME and registers it with
 * AudioCacheService.putCache; broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * EXTRA_FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
