package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the services that load, save and update the download cache's index files: each
 * request is handled on the worker thread, and its result goes back to AudioCacheService as the
 * local broadcast "...&lt;name&gt;.broadcast.&lt;result&gt;" carrying the request's extras, or CANCELLED
 * when the service was stopped before the request was done.
 */
abstract class CacheFileService extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    private final String broadcastPrefix;
    private final boolean foreground;
    private volatile boolean stopped;

    /** foreground: the service is started with startForegroundService. */
    CacheFileService(String name, boolean foreground) {
        super(name);
        broadcastPrefix = "com.mivorio.dev629509.app623843." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the request; returns the result's name (LOADED, SAVED, ERROR ...). */
    abstract String handle(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // AudioCacheService, which starts these services, has made the "audio_cache" channel.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = handle(intent);
        Intent broadcast = new Intent(broadcastPrefix + (stopped ? "CANCELLED" : result));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
