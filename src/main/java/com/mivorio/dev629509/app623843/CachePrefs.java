package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The download cache's settings in the app's default preferences: whether tracks are cached and
 * whether queued tracks are downloaded by themselves (both on unless set off), and the folder of
 * the cached files. AudioCacheService hands it the application context when it is created; until
 * then both settings read as on and there is no folder.
 */
public final class CachePrefs {

    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    private static volatile Context appContext;

    private CachePrefs() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isCacheEnabled() {
        return isEnabled(KEY_CACHE_ENABLED);
    }

    public static boolean isAutoDownloadEnabled() {
        return isEnabled(KEY_AUTO_DOWNLOAD);
    }

    private static boolean isEnabled(String key) {
        Context context = appContext;
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }

    /** The folder in the app's files that holds the cached tracks; "" before the service starts. */
    static String getCacheFolder() {
        Context context = appContext;
        return context != null ? new File(context.getFilesDir(), "audio_cache").getPath() : "";
    }
}
