/*
 * Checks Playlist under Robolectric. The helper builds playlists through
 * Playlist.PlaylistExpander, and the tests then drive advance and previous under each repeat mode
 * and walk a shuffled play order. They also compare playlists and items for sameness, pass an item
 * through a Parcel, and expand an m3u list that a LoopbackServer serves. Track lists are compared
 * as the "url title TYPE" strings that PlaylistManagerTest.tracks returns.
 */
package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist's rules: next and previous under each repeat mode, shuffling, expansion from URLs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context, which every PlaylistExpander here is built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks named "0.ogg", "1.ogg" and so on, starting at index 0; size 3 gives
     * 0.ogg, 1.ogg and 2.ogg.
     */
    private Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".ogg";
            types[i] = "asset";
        }
        // The four arrays are parallel: urls, titles, descriptions and types, as the remote test
        // shows. The file name serves as url, title and description alike.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(files, files, files, types);
        // Repeat mode and start index are set on the expander, so build carries them into the
        // playlist.
        expander.repeatMode = repeatMode;
        expander.currentIndex = 0;
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF there is no wrap: previous fails at index 0, two advances go 0→1→2, and a third
        // fails while leaving the index at 2.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL) && off.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // With ONE_TRACK, a COMPLETED advance succeeds but stays on index 0, while a MANUAL
        // advance still moves on to 1.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and a COMPLETED advance from
        // 2 goes back to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheListAndPlaysEachTrackOnceTheCurrentOneFirst() {
        Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        List<String> before = PlaylistManagerTest.tracks(playlist);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling changes only the play order; the stored track list must come out unchanged.
        playlist.shuffle();
        assertEquals(before, PlaylistManagerTest.tracks(playlist));
        // The walk starts with 5, the current index before shuffling. Under OFF, advance returns
        // false once the shuffled order runs out.
        List<Integer> played = new ArrayList<>(List.of(5));
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        // Twenty distinct indices across twenty plays means every track was played exactly once.
        assertEquals(20, new HashSet<>(played).size());
        assertEquals(20, played.size());
        // The play order must differ from ascending index order.
        assertNotEquals(new ArrayList<>(new TreeSet<>(played)), played);
        // Previous steps back through the shuffled order, from the last play (played.get(19)) to
        // the one before it.
        assertTrue(playlist.previous());
        assertEquals(played.get(18), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void sameMeansTheSameIdForPlaylistsAndTheSameUrlForItems() {
        Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
        Playlist again = playlist(2, Playlist.RepeatMode.OFF);
        // Both playlists are given the same id, although they were built separately.
        playlist.id = again.id = "key";
        // isSameAs holds for equal ids. Matches is false for the separately built copy and true
        // only for the same instance.
        assertTrue(playlist.isSameAs(again) && !playlist.matches(again) && playlist.matches(playlist));
        assertFalse(playlist.isSameAs(null));
        // Items from two equal builds count as the same, and two nulls count as the same.
        assertTrue(AudioItem.areSame(playlist.getItem(0), again.getItem(0)) && AudioItem.areSame(null, null));
        // The empty item is not the same as a real item, nor as another empty item.
        assertFalse(playlist.getItem(0).isSame(AudioItem.empty()) || AudioItem.empty().isSame(AudioItem.empty()));

        Parcel parcel = Parcel.obtain();
        playlist.getItem(1).writeToParcel(parcel, 0);
        // The position is rewound to 0 so that reading starts at the data just written.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(PlaylistManagerTest.tracks(playlist).get(1), item.url + " " + item.title + " " + item.type);
    }

    @Test
    public void aPlaylistUrlIsFetchedAndParsedAndACancelStopsTheFetch() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The list gives "far.ogg" a relative path and a title "Far" from #EXTINF. The
            // absolute URL that follows has no #EXTINF, and the blank line between them is
            // skipped.
            server.serve("/lists/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Far\nfar.ogg\n\nhttp://127.0.0.1:1/near.ogg\n");
            // A "playlist" track is replaced at build time by the entries fetched from its URL.
            Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(
                    new String[] {"a.ogg", server.url("/lists/more.m3u")}, new String[] {"A", "More"},
                    new String[] {"", "From the web"}, new String[] {"asset", "playlist"}).build();
            // Two inputs become three tracks. The relative entry is resolved against the list's
            // URL, and the entry without #EXTINF takes its file name as its title; both entries
            // become REMOTE.
            assertEquals(Arrays.asList("a.ogg A ASSET", server.url("/lists/far.ogg") + " Far REMOTE",
                    "http://127.0.0.1:1/near.ogg near.ogg REMOTE"), PlaylistManagerTest.tracks(playlist));
            // Expanded entries keep the description given for the playlist they came from.
            assertEquals("From the web", playlist.getItem(1).description);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(
                    new String[] {server.url("/slow.pls")}, new String[] {"Slow"}, new String[] {""}, new String[] {"playlist"});
            // The handler cancels the expander while its fetch is being answered, so build returns
            // null.
            server.serve("/slow.pls", "audio/x-scpls", "[playlist]\nFile1=a.ogg\n".getBytes(), exchange -> expander.cancel());
            assertNull(expander.build());
            assertTrue(expander.isCancelled());
        }
    }
}
