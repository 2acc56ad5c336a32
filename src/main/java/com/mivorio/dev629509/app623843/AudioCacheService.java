/*
 * Keeps one active AudioCacheMap of audio downloads tied to a named cache file, and drives the
 * separate FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services
 * through intents. Their results come back as local broadcasts to four inner receivers, which
 * update the map, the queue of running downloads and the foreground notification, then broadcast
 * their own events to the rest of the app. State shared by these paths includes the active cache,
 * currentFilename, the savingFilename and loadingFilename guards against duplicate work,
 * queuedUris and activeCount. onCreate must run first, because it sets up the broadcast manager
 * and registers the receivers; onDestroy unregisters them and saves any pending changes.
 */
package com.mivorio.dev629509.app623843;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both bound, through onBind, and started, through onStartCommand actions, so a
 * single instance serves direct method calls from bound clients and intents from elsewhere in the
 * app.
 */
public class AudioCacheService extends Service implements CacheConnectionListener {

    /**
     * The registry is static, so maps registered here stay reachable by filename across service
     * instances in the same process. It is created lazily by putCache and is a ConcurrentHashMap,
     * so it cannot hold null keys or values, which is why putCache and getCache check their
     * arguments first. It stays null until the first putCache call with a non-empty name, and
     * getCache returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * A null receiver field means that receiver is not registered. onCreate registers only
     * receivers that are null, and onDestroy unregisters them and resets them to null, so
     * registration and unregistration stay paired.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * An empty value means no cache file has been selected yet. selectCache relies on this to
     * carry the current entries into the first file chosen. Download intents are tagged with this
     * name, so FileDownloaderReceiver can tell whether a result belongs to the active cache.
     */
    private String currentFilename = "";
    /**
     * Holds the name of the file a saver is currently writing. startSaver drops a request for the
     * same name, and a saver result is applied only when its filename matches. All three saver
     * outcomes reset it to an empty string.
     */
    private String savingFilename;
    /**
     * Holds the name of the file a loader is currently reading. startLoader skips a repeat request
     * for the same name, and loader results clear it once they are handled.
     */
    private String loadingFilename;

    /**
     * Holds the URIs whose downloads this service started or saw begin. The set is null whenever
     * it is empty, because every removal site resets it to null after the last element leaves.
     * isQueued reads it to drop duplicate download requests.
     */
    private Set<String> queuedUris;
    /**
     * Counts foreground starts that have not yet been released. download() adds one for each
     * download it starts, and each finished, cancelled or failed download that releases removes
     * one. For example, two downloads raise it to 2. The first DOWNLOADED event lowers it to 1 and
     * the notification stays. The second lowers it to 0, which triggers saveIfActive and
     * stopForeground(true).
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call posts the same notification id, so all running downloads share a single
     * notification while the counter tracks how many are still open.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private long lastSavedTime;
    /**
     * Records the wall-clock time at which the running save started. It is copied into
     * lastSavedTime only when the matching SAVED broadcast arrives, so a save that is cancelled or
     * fails leaves hasPendingChanges true.
     */
    private long savingTime;
    private long lastActivityTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells the platform to call onRebind, rather than onBind, when clients
        // bind again after all of them have unbound.
        return true;
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    public void onCreate() {
        // The order matters here. The preferences come first, and the broadcast manager must exist
        // before any receiver is registered or any broadcast helper runs.
        super.onCreate();
        CachePrefs.init(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward. The channel id "audio_cache" must
        // match the id used in getNotificationBuilder. The channel is low importance, hidden on
        // the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // A null cache and the shared AudioCacheMap.EMPTY instance are treated the same way:
        // either one is replaced with a new map built from cacheSize() and deleteListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // Status changes the map reports now pass through broadcastStatusListener, which stamps
        // lastActivityTime and broadcasts them.
        cache.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev629509.app623843.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev629509.app623843.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Setting an empty string instead of leaving null gives startSaver's equals check
                // a defined value from the start.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered before the cache is set to null, so a late broadcast can
        // never reach handlers that call cache methods without a null check.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfActive means the final save starts even if an
            // earlier save of the same file is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveIfActive reads currentFilename and the active cache, so it must run before the cache
        // is set to null below.
        saveIfActive();

        if (cache != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // listeners are detached to keep callbacks from reaching a destroyed service.
            cache.statusListener = null;
            cache.deleteResultListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled by one branch below. An unknown action falls through and does
        // nothing.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do, but it could start the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // A missing or empty filename falls back to currentFilename. If both are empty,
            // startSaver returns without saving anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when there are pending
            // changes. For example, lastActivityTime 5000 against lastSavedTime 4000 saves, while
            // equal values skip the save. Without the flag, a save is always requested.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                requestSave(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader itself ignores empty names and names that are already loading.
            startLoader(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download() is not used on this path.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(fromUri);
        }

        // START_NOT_STICKY asks the platform not to recreate the service after killing it, so
        // pending start intents are not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Called for EXTRA_ONLY_IF_CHANGED saves and by saveIfActive. Equal times count as saved.
     */
    private boolean hasPendingChanges() {
        // Both values are wall-clock times. lastActivityTime is set on each status change or load,
        // and lastSavedTime is set when a save finishes, to the time that save started.
        return lastActivityTime > lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, so settings applied by one caller, such as
        // content text or progress, stay on it until the next caller changes them.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Stamping lastActivityTime first makes hasPendingChanges true, so the next conditional save
     * writes this change out. The change is then broadcast and forwarded to the optional
     * statusListener.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    private StatusListener statusListener;

    /**
     * This setter and the three after it forward to the active map and do nothing once onDestroy
     * has set it to null.
     */
    public void setDownloadProgress(String uri, int downloadProgress) {
        if (cache != null) {
            cache.setDownloadProgress(uri, downloadProgress);
        }
    }

    public void setProgressAndStatus(String uri, int downloadProgress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, downloadProgress, status);
        }
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    void startLoader(String filename) {
        // Three cases do nothing: a null name, an empty name, and a name already being loaded.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // loadingFilename is set before the loader service starts, so an identical request
            // arriving before the result is dropped.
            loadingFilename = filename;
            startService(intent);

            // clear older request
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Holds a file to load once the running save ends. Each of the three saver outcomes passes it
     * to startLoader when it is non-empty, then clears it.
     */
    private String pendingFilename = "";

    public void selectCache(String filename) {
        // There are three cases. Selecting the current name does nothing. If no file was selected
        // yet, the map switches with autoSave, so existing entries carry into the new file.
        // Otherwise the outgoing file is registered and saved first, and the switch then starts
        // without merging. For example, going from "a" to "b" saves "a" and then switches to "b"
        // without merging.
        if (filename.length() > 0) {

            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                persistCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    public void requestMerge(String filename) {
        // The load carries the merge flag, so its LOADED result is handled by mergeLoadedCache.
        // Files already marked not found and the current file are skipped. loadingFilename is left
        // unchanged, so a merge never blocks a normal load.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.mivorio.dev629509.app623843.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void putCache(String filename, AudioCacheMap cache) {
        // A null cache removes the entry. An empty or null filename is ignored in every case.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty or null name, and for any name when the registry does not
        // exist yet.
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        AudioCacheMap result = null;
        if (cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        }
        return result;
    }

    /**
     * This size is passed to every AudioCacheMap the service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    public String getCacheFolder() {
        // Returns an empty string when no map is active.
        return cache != null ? cache.getFolder() : "";
    }


    /**
     * Stores "notfound_" plus the filename as true in the private "AudioCacheService" preferences.
     * apply() writes the change in the background. isNotFound reads the same key and defaults to
     * false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Set in onCreate. Every broadcast sent or received by this service goes through this
     * in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Registers the current cache under its filename and saves it.
     */
    private void persistCurrentCache() {
        // Registering the outgoing map keeps it reachable by getCache after the switch, so
        // selecting the file again reuses it. The map is registered here even when startSaver
        // returns early because the same file is already being saved.
        putCache(currentFilename, cache);
        requestSave(currentFilename);
    }

    private void requestSave(String filename) {
        // Always saves the active map, under whatever name is passed in. An explicit
        // ACTION_SAVE_CACHE filename can therefore differ from currentFilename.
        startSaver(filename, cache);
    }

    /**
     * Makes filename the active cache. A registered map is reused, and its listeners are pointed
     * back at this service. Otherwise a new map, holding the current entries when autoSave is set,
     * is installed and filled asynchronously by AudioCacheLoader. currentFilename is set last in
     * both cases.
     */
    private void switchCache(String filename, boolean autoSave) {

        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The new map is registered before the load starts, so later getCache calls return
            // the same instance while the load is running.
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            // autoSave is true only when no file was selected before, or when a load for the
            // current file arrives. In those cases the entries collected so far are copied into
            // the new map rather than lost.
            if (autoSave && oldCache != null) {
                cache.merge(oldCache);
            }
            cache.statusListener = broadcastStatusListener;
            putCache(filename, cache);

            startLoader(filename);
        } else {
            newCache.deleteResultListener = deleteListener;
            newCache.statusListener = broadcastStatusListener;
            // The merge is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if (autoSave && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Takes over a cache loaded for merging, then deletes its file and forgets it.
     */
    private boolean mergeLoadedCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            // If no map is registered under the name, the method returns false and the LOADED
            // handler sends no broadcast.
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                loadedCache.deleteResultListener = deleteListener;
                loadedCache.statusListener = broadcastStatusListener;
                if (loadedCache != cache && cache != null) {
                    // The loaded map receives the active entries and then becomes the active map,
                    // registered under the current name rather than the merged file's name.
                    loadedCache.merge(cache);
                }
                cache = loadedCache;
                putCache(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // the result of deleting the merged file is ignored
                        }
                    }).execute(absolutePath);
                }
                // Flagging the file and removing it from the registry stops requestMerge from
                // loading it again.
                markNotFound(this, filename);
                if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports deletions started by the map: a DELETED broadcast on success, or an error broadcast
     * with the formatted path on failure.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean status) {
            if (status) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each instance starts with a fresh map. onCreate keeps it unless it is the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);

    private void saveIfActive() {
        // Runs when the last download ends and from onDestroy. It does nothing unless there are
        // pending changes and a file is selected.
        if (hasPendingChanges()) {
            if (currentFilename != null && currentFilename.length() > 0) {
                startSaver(currentFilename, cache);
            }
        }
    }

    // Starts AudioCacheSaver to write the given cache to the given file
    private void startSaver(String filename, AudioCacheMap cache) {
        // A request is dropped when there is nothing to write or the same file is already being
        // saved. For example, while "a" is saving, a second request for "a" returns here, but a
        // request for "b" starts and replaces savingFilename, so the later SAVED broadcast for "a"
        // no longer matches.
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registering the map first means getCache(filename) returns this map while the save runs.
        putCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        savingTime = System.currentTimeMillis();
        // ContextCompat starts the saver with startForegroundService on API 26 and later, and with
        // plain startService before that.
        ContextCompat.startForegroundService(this, intent);
    }

    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true in three cases: the URI is already queued, its file already exists while
        // overwrite is off, or a download was started. It returns false when there is no map, the
        // URI is empty, or caching is disabled. A downloaded entry whose file is missing falls
        // through and is downloaded again.
        if (isQueued(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String file = cache.getFilePath(fromUri);
                if (new File(file).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, file);
                    return true;
                }
            }

            if (CachePrefs.isCacheEnabled()) {
                // Each started download raises activeCount exactly once. The download receivers
                // lower it again when that download ends.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File folder = new File(cache.getFolder());
                // The result of mkdirs is ignored. It is false when the folder already exists, and
                // the download still proceeds in that case.
                folder.mkdirs();

                // The target name is stored in the map before the intent is built, so getFilePath
                // below returns the new path.
                String toPath = cache.createFileName(fromUri);
                cache.setFileName(fromUri, toPath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev629509.app623843.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The active cache name travels with the download so its broadcasts can be matched
                // to the cache that started it, even after a later switch.
                downloadIntent.putExtra("com.mivorio.dev629509.app623843.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
                unacceptableContentTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.mivorio.dev629509.app623843.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableContentTypes);
                startService(downloadIntent);

                // The URI is marked queued only after the service start, so a repeat request made
                // after this point returns early at isQueued.
                addQueued(fromUri);

                return true;
            }
        }

        return false;
    }

    private void broadcastStatusChanged(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    boolean isQueued(String uri) {
        // Null-safe: returns false for a null URI or an empty queue.
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    private void addQueued(String uri) {
        if (queuedUris == null) {
            // The set is created on first use and becomes null again when it empties.
            queuedUris = new ArraySet<String>();
        }
        queuedUris.add(uri);
    }

    public boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public void cancelDownload(String uri) {
        // Only QUEUED and DOWNLOADING entries get a cancel request. The queue and activeCount
        // change later, when the downloader's CANCELLED broadcast arrives.
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev629509.app623843.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev629509.app623843.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public boolean deleteDownload(final String uri) {
        // Returns false when there is no map, the URI is empty, caching is disabled, or the entry
        // is not downloaded. Otherwise it returns true before any deletion finishes. An existing
        // file is deleted by a FileDeleteTask, whose callback resets the entry and broadcasts
        // DELETED or an error. A missing file has its entry reset at once with no broadcast, and
        // an empty path changes nothing.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }

        if (!cache.isDownloaded(uri)) {
            return false;
        }

        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public CacheItem getItem(String uri) {
        // These getters return empty defaults (an empty item, false or an empty string) when no
        // map is active.
        return cache != null ? cache.getItem(uri) : CacheItem.emptyItem();
    }

    public boolean containsItem(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    public boolean isDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    public String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public String getCachePath(String fileName) {
        // Joins the active cache folder with the given name.
        return new File(getCacheFolder(), fileName).getPath();
    }

    public void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
        }
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast with an empty EXTRA_FILE and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast that carries both a readable message and the URI it concerns.
     */
    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        // This action string has no public constant, unlike the other broadcasts sent here.
        intent.setAction("com.mivorio.dev629509.app623843.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the active one. The URI and path arrive in the KEY and
     * PATH extras. SAVED fires autoplay and broadcasts DOWNLOADED. In all three outcomes, a URI
     * still queued here is removed and its foreground slot is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay goes through the PendingIntent supplied by the original caller. A
                    // cancelled PendingIntent is skipped without error.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);


                        // Releases this download's foreground slot. At zero, the counter is
                        // clamped, pending changes are saved and the notification is removed.
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfActive();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfActive();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfActive();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent is true when the download was tagged with the
     * active cache file. Events for other files still update the active map when it contains the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));


            if ("com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Queuing on DOWNLOADING keeps isQueued true for this URI, so download()
                        // calls for it return early until the download ends.
                        addQueued(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev629509.app623843.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // A download releases a foreground slot only if it belonged to the active
                        // file or was queued here. For example, a download tagged "b" while "a" is
                        // current, present in the map but not queued, broadcasts DOWNLOADED but
                        // leaves activeCount unchanged.
                        boolean release = isCurrent;
                        if (!release) {
                            release = isQueued(fromUri);
                        }

                        // Unlike CANCELLED and ERROR, DOWNLOADED removes the URI from the queue
                        // whether or not it releases a slot.
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (release) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfActive();
                                stopForeground(true);
                            }
                        }
                    }


                    // the download belongs to another cache file, so update that file
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed for the updater to record the download in
                        // the other cache file. If any is empty, that file is not updated.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev629509.app623843.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied over, including the autoplay flag
                                // and PendingIntent. The filename, KEY and PATH are then set
                                // explicitly, because AudioCacheUpdaterReceiver reads KEY and
                                // PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev629509.app623843.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev629509.app623843.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev629509.app623843.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returning here stops the later action checks from running for a DOWNLOADED
                // event.
                return;
            }

            if ("com.mivorio.dev629509.app623843.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Reduces the path to its last segment. For example, "/data/x/song.mp3"
                        // has its last '/' at index 7, so substring(8) gives "song.mp3". The
                        // backslash is tried only when there is no '/', and a path with neither
                        // separator is shown whole.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int posn = fileName.lastIndexOf('/');
                            if (posn < 0) {
                                posn = fileName.lastIndexOf('\\');
                            }
                            if (posn >= 0) {
                                ++posn;
                                fileName = fileName.substring(posn);
                            }
                        }

                        // The notification shows the byte counts cast to int as its progress
                        // maximum and current value. The shared builder keeps these values until
                        // they are changed again.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                    return;
                }
            }

            if ("com.mivorio.dev629509.app623843.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // The status is updated only for entries the active map knows about. The
                        // queue and counter release below follows the same rule as for DOWNLOADED.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    boolean release = isCurrent;
                    if (!release) {
                        release = isQueued(fromUri);
                    }
                    if (release) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfActive();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev629509.app623843.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty downloader message is sent in EXTRA_FILE with no URI.
                        // Without a message, the generic broadcastError is used instead.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    boolean release = isCurrent;
                    if (!release) {
                        release = isQueued(fromUri);
                    }
                    if (release) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfActive();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED event with the merge flag goes to
     * mergeLoadedCache. A LOADED event for the current file installs it with switchCache. A LOADED
     * event for any other file only clears loadingFilename, with no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev629509.app623843.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoadedCache(filename)) {
                            // Stamping activity means the merged entries count as unsaved, so the
                            // next conditional save writes them out.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If the loader registered a different map under this name, the active
                        // entries are merged into it before it becomes active. If the registered
                        // map is already active, only its listeners are reset.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is reported only when it is for the load currently in progress.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.mivorio.dev629509.app623843.extra.MERGE_AND_DELETE", false)) {
                    // remember it so the merge is not requested again
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For a normal load, a missing file is reported as a generic error, and only when
                // it is the load in progress.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev629509.app623843.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Applies a saver result only when it names the file being saved, so results from superseded
     * saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime becomes the time this save started, so a status change made
                    // while it ran still counts for hasPendingChanges().
                    lastSavedTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev629509.app623843.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load deferred in pendingFilename starts only once the save has ended,
                    // whether the save succeeded, was cancelled or failed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * These action strings are the ones onStartCommand accepts.
     */
    public static final String ACTION_START = "com.mivorio.dev629509.app623843.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev629509.app623843.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev629509.app623843.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.mivorio.dev629509.app623843.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev629509.app623843.AudioCache.action.DELETE";

    /**
     * These broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach
     * only receivers registered in this process.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev629509.app623843.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev629509.app623843.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev629509.app623843.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev629509.app623843.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev629509.app623843.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev629509.app623843.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev629509.app623843.AudioCache.broadcast.ERROR";

    /**
     * These extra keys are shared by the intents this service sends and the broadcasts it
     * receives.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev629509.app623843.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev629509.app623843.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_STATUS = "com.mivorio.dev629509.app623843.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev629509.app623843.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev629509.app623843.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev629509.app623843.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev629509.app623843.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev629509.app623843.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_OVERWRITE = "com.mivorio.dev629509.app623843.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev629509.app623843.extra.TIMESTAMP";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev629509.app623843.extra.ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev629509.app623843.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev629509.app623843.extra.TOTAL_BYTES";

}
