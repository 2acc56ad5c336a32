/*
 * Checks the background tasks that load station status and track tags. RemoteInfoTask reads a
 * status page from a LoopbackServer. AssetInfoTask and MetadataTask read tags that the tests
 * register with ShadowMediaMetadataRetriever. Every listener callback is appended to one heard
 * list, so the tests check the order and count of results after the main looper is idled.
 */
package com.mivorio.dev629509.app623843;

import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds ShoutcastInfo results, "url code" strings for load errors, and TrackMetadata or null
     * from the tag tasks.
     */
    private final List<Object> heard = new ArrayList<>();
    private final ShoutcastInfoLoader.ItemLoadListener stationListener = new ShoutcastInfoLoader.ItemLoadListener() {
        @Override
        public void onItemLoaded(ShoutcastInfo info) {
            heard.add(info);
        }

        @Override
        public void onLoadError(String url, int code) {
            heard.add(url + " " + code);
        }
    };
    /**
     * The tag callback appends whatever it receives, including null.
     */
    private final MetadataCallback tagListener = heard::add;

    /** The background work runs in execute; the result reaches the listener when the main looper runs. */
    @Before
    public void runBackgroundWorkInline() {
        // With this executor, the background work runs inside execute on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void stationInfoComesFromTheStatusPage() throws Exception {
        // The task is given the server's root URL, while the page is served at /7.html.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,500,9,128,Band, The - Song, Live</body></html>")) {
            new RemoteInfoTask(stationListener).execute(server.url("/"));
        }
        // Nothing is heard yet although the server is closed: the fetch ran inside execute, and
        // the result waits on the paused main looper.
        assertTrue(heard.isEmpty());
        shadowOf(getMainLooper()).idle();
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(1, heard.size());
        // The first six numbers fill the fields in order: 12 current, 1 status, 40 peak, 500 max,
        // 9 unique listeners and a bitrate of 128.
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // Everything after the sixth comma becomes the title, with its own commas kept.
        assertEquals("Band, The - Song, Live", info.getTitle());
    }

    @Test
    public void aFailedStationIsReportedThenEndsEmptyAndACancelledTaskIsSilent() throws Exception {
        String url;
        // The page has no numbers, so it cannot be parsed.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "<html><body>It works!</body></html>")) {
            url = server.url("/");
            // The page loads but does not parse, which gives error -3 and then the empty info.
            new RemoteInfoTask(stationListener).execute(url);
            // Cancelling after the inline run suppresses its callbacks, so this task adds nothing
            // to heard.
            new RemoteInfoTask(stationListener).execute(url).cancel(true);
        }
        // The server is closed now, so the fetch fails, which gives error -1 and then the empty
        // info.
        new RemoteInfoTask(stationListener).execute(url);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(url + " -3", ShoutcastInfo.empty(), url + " -1", ShoutcastInfo.empty()), heard);
        // ShoutcastInfo.empty() hands out one shared instance.
        assertSame(ShoutcastInfo.empty(), heard.get(1));
    }

    @Test
    public void tagsOfAnAssetAndAUrlReachTheListenerAndNoTagsGiveNull() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio154857/playlist_1/morning_1.ogg");
        // The tags are keyed by the asset's descriptor, offset and length, so they attach to this
        // asset only.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "Mivorio Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_DATE, "2024");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_GENRE, "Ambient");
        String url = "http://127.0.0.1/remote.ogg";
        // Only artist and year are set for the URL; its other fields stay null. The year comes
        // from METADATA_KEY_YEAR here, while the asset's year comes from METADATA_KEY_DATE.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote Band");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");

        new AssetInfoTask(tagListener).execute(asset);
        new MetadataTask(tagListener).execute(url);
        // A path with no tags registered makes the listener receive null.
        new MetadataTask(tagListener).execute(RuntimeEnvironment.getApplication().getFilesDir() + "/untagged.ogg");
        // The three results are delivered in the order the tasks were executed.
        shadowOf(getMainLooper()).idle();

        TrackMetadata fromAsset = (TrackMetadata) heard.get(0);
        TrackMetadata fromUrl = (TrackMetadata) heard.get(1);
        assertEquals(Arrays.asList("Sunrise", "Mivorio Tones", "Morning", "2024", "Ambient"),
                Arrays.asList(fromAsset.title, fromAsset.artist, fromAsset.album, fromAsset.year, fromAsset.genre));
        assertEquals(Arrays.asList(null, "Remote Band", null, "1999", null),
                Arrays.asList(fromUrl.title, fromUrl.artist, fromUrl.album, fromUrl.year, fromUrl.genre));
        assertEquals(3, heard.size());
        assertNull(heard.get(2));
    }
}
