/*
 * Runs the playlist managers of two screens, Audio154840 and Audio154896, as intent services and
 * checks their broadcasts, the playlist held in memory and the status they keep. Each intent is
 * handled synchronously, so a save or expand finishes before the load that reads its file. The
 * tests pair operations: expand, save and load in one flow; save followed by loads of a fresh, a
 * stale and a missing file; and a cancel that comes before a load.
 */
package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LOAD, EXPAND, SAVE and CANCEL through the managers, started by intent as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix across managers, while actions and broadcasts carry each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev629509.app623843.PlaylistManager.extra.";
    private static final String PM40 = "com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.";
    private static final String PM96 = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The playlist's items as "url title type" lines. */
    static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Gives lines such as "evening_1.ogg Dusk ASSET", compared as a whole list so that
            // order counts.
            tracks.add(item.url + " " + item.title + " " + item.type);
        }
        return tracks;
    }

    /** The empty starting playlist a screen hands its manager before EXPAND. */
    private Playlist startingPlaylist(String basePath, String owner) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.basePath = basePath;
        expander.ownerClassName = owner;
        // No tracks are added, so the playlist holds only its base path and owner until EXPAND
        // fills it.
        return expander.build();
    }

    @Test
    public void expandFetchesThePlaylistEntryAndSavesAFileThatLoadReadsBack() {
        Broadcasts broadcasts = new Broadcasts(context, PM40 + "broadcast.PLAYLIST_EXPANDED",
                PM40 + "broadcast.PLAYLIST_SAVED", PM40 + "broadcast.PLAYLIST_LOADED");
        Playlist source = startingPlaylist("Audio154840/playlist_3", "com.mivorio.dev629509.app623843.Audio154840");
        source.author = "Evening author";
        // The manager expands the playlist held in memory, so it is put there first; the author
        // set here is checked after the load to show it survives the saved file.
        Audio154840_PlaylistManager.putTransientPlaylist(source);
        Intent expand = new Intent(PM40 + "action.EXPAND", null, context, Audio154840_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio154840_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio154840_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio154840_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio154840_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio154840_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes this one intent expand and then write the file, which gives
        // both the EXPANDED and the SAVED broadcasts.
        Robolectric.buildIntentService(Audio154840_PlaylistManager.class, expand).create().handleIntent();

        Playlist expanded = Audio154840_PlaylistManager.getTransientPlaylist();
        assertEquals(Arrays.asList("evening_1.ogg Dusk ASSET", "evening_2.ogg Twilight ASSET",
                "evening_3.ogg Afterglow ASSET"), tracks(expanded));
        assertEquals("Audio154840/playlist_3", expanded.folder);
        assertEquals("A playlist of more tones", expanded.getItem(2).description);

        // Clearing the in-memory playlist means the loaded result can only come from the file.
        Audio154840_PlaylistManager.putTransientPlaylist(null);
        Intent load = Audio154840_PlaylistManager.newLoadIntent(context, "Audio154840_playlist.json");
        Robolectric.buildIntentService(Audio154840_PlaylistManager.class, load).create().handleIntent();

        assertEquals(Arrays.asList(PM40 + "broadcast.PLAYLIST_EXPANDED", PM40 + "broadcast.PLAYLIST_SAVED",
                PM40 + "broadcast.PLAYLIST_LOADED"), broadcasts.actions());
        Playlist loaded = Audio154840_PlaylistManager.getTransientPlaylist();
        assertEquals(tracks(expanded), tracks(loaded));
        // The loaded playlist's id is the owner class name, and the LOADED broadcast carries the
        // same id.
        assertEquals("com.mivorio.dev629509.app623843.Audio154840", loaded.id);
        assertEquals(loaded.id, broadcasts.received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio154840/playlist_3", loaded.folder);
        assertEquals("Evening author", loaded.author);
        assertEquals(PlaylistStatus.FRESH, Audio154840_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadTellsAFreshFileFromAStaleOrMissingOne() throws Exception {
        Broadcasts broadcasts = new Broadcasts(context, Audio154896_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio154896_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio154896_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // The type strings asset and stream become track types; the second is checked as a live
        // stream after loading.
        Playlist saved = new Playlist.PlaylistExpander(context)
                .addTracks(new String[] {"a.ogg", "http://127.0.0.1:1/live"}, new String[] {"A", "Live"},
                        new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        // Repeat, shuffle and current index are set so the round trip can show that all three are
        // kept.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        Audio154896_PlaylistManager.setPlaylist(saved);
        Intent save = new Intent(Audio154896_PlaylistManager.ACTION_SAVE, null, context, Audio154896_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "saved.json");
        Robolectric.buildIntentService(Audio154896_PlaylistManager.class, save).create().handleIntent();

        Audio154896_PlaylistManager.setPlaylist(null);
        load(Audio154896_PlaylistManager.createLoadIntent(context, "saved.json"));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given to the next load, so
        // that load reports STALE.
        Thread.sleep(5);
        load(Audio154896_PlaylistManager.createLoadIntent(context, "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // A file that was never written ends in NOT_LOADED with NOT_FOUND.
        load(Audio154896_PlaylistManager.createLoadIntent(context, "missing.json"));

        assertEquals(Arrays.asList(Audio154896_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio154896_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio154896_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio154896_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED), broadcasts.actions());
        // Received entries 2 and 3 belong to the stale and missing loads; entry 1 is the fresh
        // load.
        assertEquals("STALE", broadcasts.received.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        // The playlist from the fresh load is still held after the two failed loads.
        Playlist loaded = Audio154896_PlaylistManager.getPlaylist();
        assertEquals(tracks(saved), tracks(loaded));
        assertTrue(loaded.getItem(1).type.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
    }

    private void load(Intent intent) {
        Robolectric.buildIntentService(Audio154896_PlaylistManager.class, intent).create().handleIntent();
    }

    @Test
    public void aCancelEndsTheLoadInTheCancelledStatus() {
        Broadcasts broadcasts = new Broadcasts(context, Audio154896_PlaylistManager.BROADCAST_ERROR,
                Audio154896_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        IntentServiceController<Audio154896_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio154896_PlaylistManager.class, Audio154896_PlaylistManager.createLoadIntent(context, "missing.json")).create();
        // CANCEL reaches the service before the queued load is handled, so the load ends in ERROR
        // with CANCELLED_LOADING and sends no NOT_LOADED broadcast.
        controller.get().onStartCommand(new Intent(Audio154896_PlaylistManager.ACTION_CANCEL), 0, 1);
        controller.handleIntent();

        assertEquals(Arrays.asList(Audio154896_PlaylistManager.BROADCAST_ERROR), broadcasts.actions());
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        // readStatus still reports the cancelled status after the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio154896_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
