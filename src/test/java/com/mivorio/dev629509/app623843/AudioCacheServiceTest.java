/*
 * Drives AudioCacheService through its intents and checks the local broadcasts, started services,
 * cache entries and files that result. Each test builds intents as the screens do. The background
 * services the cache service starts (downloader, saver, loader, updater) are taken from the
 * application's started-service queue by runNext and run synchronously, so their order is checked
 * as they run. A loopback HTTP server supplies the downloaded bytes, and every controller made
 * through create is recorded so that destroy can tear all of them down after each test.
 */
package com.mivorio.dev629509.app623843;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.mivorio.dev629509.app623843.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes are written out in full, so the tests check the exact extra names and the saver's
     * broadcast action.
     */
    private static final String EXTRA = "com.mivorio.dev629509.app623843.extra.";
    private static final String SAVED = "com.mivorio.dev629509.app623843.AudioCache.broadcast.SAVED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered while the test instance is built, before the service exists, so no broadcast sent
     * during a test is missed.
     */
    private final Broadcasts broadcasts = new Broadcasts(app, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
            BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, SAVED);
    /**
     * Field initializers run in textual order, so this list must exist before the next field calls
     * create(), which adds to it; swapping the two would throw a NullPointerException.
     */
    private final List<ServiceController<AudioCacheService>> created = new ArrayList<>();
    private final ServiceController<AudioCacheService> controller = create();
    private final AudioCacheService service = controller.get();

    private ServiceController<AudioCacheService> create() {
        // Each call builds and creates a separate service instance; aSavedCache uses a second one
        // to read back what the first one saved.
        ServiceController<AudioCacheService> created = Robolectric.buildService(AudioCacheService.class).create();
        this.created.add(created);
        return created;
    }

    /** LocalBroadcastManager outlives the test, so the services' receivers must go with it. */
    @After
    public void destroy() {
        for (ServiceController<AudioCacheService> controller : created)
            controller.destroy();
    }

    /** Starts the service with an intent as the screens build it. */
    private void start(String action, String extra, String value) {
        // Start flags 0 and start id 1; onStartCommand runs on the calling thread, so the started
        // services it queues are there when this returns.
        controller.withIntent(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value)).startCommand(0, 1);
    }

    /** Runs the next service the app started, as Android runs an IntentService. */
    private <T extends IntentService> void runNext(Class<T> type) {
        // Takes the oldest intent in the shadow application's started-service queue; asserting its
        // class makes the test fail when services start in another order than expected.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent calls onHandleIntent on this thread, so the work is done when runNext
        // returns rather than on an IntentService worker thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    private List<String> statuses() {
        // Called first for its side effect: it idles the main looper so pending local broadcasts
        // reach the receiver before the list is read.
        broadcasts.actions();
        List<String> statuses = new ArrayList<>();
        // Keeps arrival order and skips broadcasts without a STATUS extra, so the result is the
        // sequence of status changes alone, e.g. QUEUED, DOWNLOADING, DOWNLOADED.
        for (Intent intent : broadcasts.received)
            if (intent.hasExtra(EXTRA + "STATUS"))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    /** Waits for an action that comes back from a background thread (FileDeleteTask). */
    private List<String> await(String action) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round;
        // on timeout it still returns the actions, so the caller's assertion fails instead of the
        // test hanging.
        for (int i = 0; i < 500 && !broadcasts.actions().contains(action); i++)
            Thread.sleep(10);
        return broadcasts.actions();
    }

    @Test
    public void aDownloadIsCachedOnceThenDeleted() throws Exception {
        String url;
        // 3000 zero bytes served as audio/ogg; the download runs inside the try block because the
        // server stops when the block closes.
        try (LoopbackServer server = new LoopbackServer().serve("/track.ogg", "audio/ogg", new byte[3000], null)) {
            url = server.url("/track.ogg");
            // Autoplay target: after a successful download this PendingIntent is expected to be
            // sent, which shows up as a started service with action PLAY.
            Intent play = new Intent("PLAY").setClassName(app, "com.mivorio.dev629509.app623843.AudioService");
            controller.withIntent(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_AUTOPLAY, true)
                    .putExtra(EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)))
                    .startCommand(0, 1);
            runNext(FileDownloader.class);
        }
        // One status per step, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        CacheItem item = service.getItem(url);
        File file = new File(service.getCachePath(item.fileName));
        assertTrue(item.cached);
        assertEquals(3000, file.length());
        // The DOWNLOADED broadcast's TO_PATH must equal the path getCachePath gives for the item's
        // file name.
        assertEquals(file.getPath(), broadcasts.received.get(broadcasts.actions().indexOf(BROADCAST_DOWNLOADED))
                .getStringExtra(EXTRA_TO_PATH));
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());

        // A second download of a cached URL is expected to answer ALREADY_IN_CACHE without
        // starting the downloader or entering the foreground.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        assertTrue(broadcasts.actions().contains(BROADCAST_ALREADY_IN_CACHE));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Deletion finishes on a background thread, so the DELETED broadcast is awaited instead of
        // read at once.
        start(ACTION_DELETE, EXTRA_FROM_URI, url);
        assertTrue(await(BROADCAST_DELETED).contains(BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).cached);
    }

    @Test
    public void aFailedDownloadEndsInErrorAndADisabledCacheDownloadsNothing() throws Exception {
        // The downloader refuses a text/html answer, so the item is expected to end in the ERROR
        // state.
        try (LoopbackServer server = new LoopbackServer().serve("/track.ogg", "text/html", "<html></html>")) {
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, server.url("/track.ogg"));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(server.url("/track.ogg")).state);
        }
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses());
        assertTrue(broadcasts.actions().contains(BROADCAST_ERROR));

        // commit writes synchronously, so the setting is in place before the next start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false).commit();
        // With the cache turned off the request is dropped: no downloader starts, no item is added
        // and no foreground notification appears.
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, "http://127.0.0.1:9/other.ogg");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.containsItem("http://127.0.0.1:9/other.ogg"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceAndMerges() {
        String url = "http://127.0.0.1:9/a.ogg";
        // Three facts are set on one entry so the reload can show that state, the downloaded flag
        // and the position all survive the file.
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        service.setDownloaded(url, true);
        service.setPosition(url, 1234);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved_cache.dat");
        runNext(AudioCacheSaver.class);
        assertTrue(broadcasts.actions().contains(SAVED));
        // Destroying the first service before creating the second leaves the saved file as the
        // only carrier of its entries.
        controller.destroy();
        AudioCacheService.putCache("saved_cache.dat", null); // a new process has no maps registered

        ServiceController<AudioCacheService> next = create();
        // An entry made before the load lets the test show that loading merges into what the new
        // service already holds rather than replacing it.
        next.get().setStatus("http://127.0.0.1:9/b.ogg", CacheItem.CacheState.QUEUED);
        next.withIntent(new Intent(ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "saved_cache.dat")).startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        next.get().selectCache("saved_cache.dat");
        CacheItem item = next.get().getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(1234, item.position);
        assertTrue(next.get().containsItem("http://127.0.0.1:9/b.ogg"));
    }

    @Test
    public void theFirstCacheSelectedKeepsTheEntriesInMemory() {
        // An entry made before any cache is selected is expected to stay after the first cache is
        // selected.
        service.setStatus("http://127.0.0.1:9/c.ogg", CacheItem.CacheState.READY);
        service.selectCache("fresh_cache.dat");
        assertTrue(service.containsItem("http://127.0.0.1:9/c.ogg"));
    }

    @Test
    public void aDownloadFailedAfterASwitchGivesBackItsSlot() {
        // Selecting a cache starts a loader, which is run here so the download started below is
        // the next service in the queue.
        service.selectCache("old_cache.dat");
        runNext(AudioCacheLoader.class);
        String url = "http://127.0.0.1:9/gone.ogg";
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        // The downloader intent is taken now but run only after the switch, so it finishes for a
        // cache that is no longer selected; nothing serves this URL, so it fails.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("new_cache.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        // Delivers whatever the downloader posted to the main thread before the checks.
        shadowOf(getMainLooper()).idle();
        // The failed download must give up its queue slot and the foreground state even though its
        // cache was switched away.
        assertFalse(service.isQueued(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        service.selectCache("first_cache.dat");
        runNext(AudioCacheLoader.class);
        try (LoopbackServer server = new LoopbackServer().serve("/track.ogg", "audio/ogg", new byte[100], null)) {
            String url = server.url("/track.ogg");
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
            Intent download = shadowOf(app).getNextStartedService();
            // Switching while the download is pending is expected to start a saver and then a
            // loader, in that order.
            service.selectCache("second_cache.dat");
            runNext(AudioCacheSaver.class);
            runNext(AudioCacheLoader.class);
            Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
            // Delivers the downloader's broadcasts, which are expected to make the service start
            // an AudioCacheUpdater.
            broadcasts.actions();
            runNext(AudioCacheUpdater.class);
            assertTrue(broadcasts.actions().contains(BROADCAST_DOWNLOADED));
            // The finished download is recorded in the file of the cache it started under, not in
            // the cache now selected.
            assertTrue(AudioCacheMap.read(app, "first_cache.dat").isDownloaded(url));
            assertFalse(service.containsItem(url));
        }
    }
}
