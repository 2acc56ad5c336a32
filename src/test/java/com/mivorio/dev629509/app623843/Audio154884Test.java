/*
 * Robolectric tests launch the Audio154884 screen through AppHost and check three things: its rows
 * come from its own playlist manager's expand step, a tapped row plays through AudioService, and
 * the long-press track info dialog shows tags read by its helper. There is no shared set-up: each
 * test launches the screen itself. Only the first test registers a Broadcasts listener, so close()
 * unregisters it only when it exists. Tags for assets are set on AppHost before the launch, and
 * host.run() follows each action so asserts see the finished work.
 */
package com.mivorio.dev629509.app623843;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Audio154884 screen from its launcher entry, with AppHost playing Android's part: its list
 * expanded by its own manager, playback, and track info through its TrackInfoCallback helper.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio154884Test {
    /**
     * Prefix of the manager's actions; the broadcast names add "broadcast." and the action.
     */
    private static final String MANAGER = "com.mivorio.dev629509.app623843.Audio154884.PlaylistManager.";

    private final AppHost host = new AppHost();
    private Broadcasts broadcasts;
    private Audio154884 screen;

    @After
    public void close() {
        // Only the start-up test registers a listener; in the others the field stays null.
        if (broadcasts != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(broadcasts);
        }
        host.close();
    }

    /**
     * The recycler is looked up again on each call, so it always reads the current screen.
     */
    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(text(list().getChildAt(i), R.id.row_title));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheRowsItsManagerExpanded() {
        // Registered before launch so the start-up broadcasts are recorded in the order they
        // arrive.
        broadcasts = new Broadcasts(host.app, MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED");
        screen = host.launch(Audio154884.class).get();

        // NOT_LOADED followed by EXPANDED shows that no saved list was found and the list was
        // expanded from resources instead.
        assertEquals(asList(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED"),
                broadcasts.actions());
        assertEquals("Night Tones", screen.getTitle().toString());
        assertEquals(asList("Midnight", "Starlight", "Moonrise"), rows());
    }

    @Test
    public void aTappedRowPlaysThroughAudioService() {
        screen = host.launch(Audio154884.class).get();
        // performClick on row 2 runs at once; host.run then lets the service reach Playing.
        list().getChildAt(2).performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // The title is read from the decor view, which holds the control bar.
        assertEquals("Moonrise", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE);
    }

    @Test
    public void trackInfoShowsTheTagsItsHelperFilled() {
        // Tags are registered before launch, so the helper that reads an asset's tags finds these
        // values.
        AppHost.tagAssets(Map.of(METADATA_KEY_ARTIST, "Mivorio Tones", METADATA_KEY_ALBUM, "Night", METADATA_KEY_GENRE, "Ambient"));
        screen = host.launch(Audio154884.class).get();
        // A long press shows an AlertDialog list; the track info entry is picked by position 0.
        list().getChildAt(0).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, 0, 0); // the first entry is "track info"
        host.run();

        // The latest dialog is now the info dialog, not the menu it came from.
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(asList("Midnight", "Mivorio Tones", "Night", "Ambient", "night_1.ogg"),
                asList(text(shown, R.id.title_text), text(shown, R.id.artist_text), text(shown, R.id.album_text),
                        text(shown, R.id.genre_text), text(shown, R.id.url_text)));
        // Rows without a value stay hidden; genre and url, hidden in the layout, show.
        List<Integer> shows = new ArrayList<>();
        // Year, description and shoutcast have no value for this track, so their headings stay
        // hidden. Genre and url headings, hidden in the layout, become visible because this track
        // has a value for each.
        for (int heading : new int[] {R.id.year_heading, R.id.description_heading, R.id.shoutcast_heading,
                R.id.genre_heading, R.id.url_heading}) {
            shows.add(shown.findViewById(heading).getVisibility());
        }
        assertEquals(asList(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), shows);
    }
}
