/*
 * Launches Audio154840 through AppHost and checks three paths. The first is the title and rows the
 * screen shows once its playlist manager has sent its not-loaded and expanded broadcasts. The
 * second is a tapped row reaching AudioService, with pause then showing in place of play. The
 * third is the track-info dialog filled from asset tags. The Broadcasts receiver is unregistered
 * before AppHost closes the screens and services.
 */
package com.mivorio.dev629509.app623843;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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

/**
 * The Audio154840 screen from its launcher entry, with AppHost playing Android's part: the list its
 * own manager expands, a row played through AudioService, and track info through its
 * TrackInfoCallback helper.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio154840Test {
    private static final String BROADCAST = "com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.";

    private final AppHost host = new AppHost();
    private Broadcasts broadcasts;
    private Audio154840 screen;

    @Before
    public void open() {
        // The receiver is made before launch: made after it, it would miss the two broadcasts,
        // which are read with no further run once launch returns.
        broadcasts = new Broadcasts(host.app, BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        screen = host.launch(Audio154840.class).get();
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(broadcasts);
        host.close();
    }

    /**
     * Position is a child index of the recycler, so it gives null past the last row shown; the
     * title loop stops on that null.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheRowsItsManagerExpanded() {
        assertEquals("Evening Tones", screen.getTitle().toString());
        assertEquals(asList(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED"), broadcasts.actions());
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.row_title));
        }
        assertEquals(asList("Dusk", "Twilight", "Afterglow"), titles);
    }

    @Test
    public void aTappedRowPlaysAndThePauseButtonShows() {
        // The click starts the service by intent; host.run hands that intent to AudioService
        // before its state is read.
        row(2).performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Afterglow", host.audioService.getNowPlayingText());
        assertEquals(asList(View.VISIBLE, View.GONE), asList(screen.findViewById(R.id.pause).getVisibility(),
                screen.findViewById(R.id.play).getVisibility()));
    }

    @Test
    public void trackInfoShowsTheTagsItsHelperFills() {
        // The tags are set before the menu opens because the track-info task reads them as soon as
        // the entry is picked. No title tag is given, so the dialog's title "Dusk" comes from the
        // row.
        AppHost.tagAssets(Map.of(METADATA_KEY_ARTIST, "Mivorio Tones", METADATA_KEY_ALBUM, "Evenings", METADATA_KEY_GENRE, "Ambient"));
        row(0).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 0 of the long-press menu is track info here; host.run lets the main looper deliver
        // the task's result to the dialog.
        menu.performItemClick(null, 0, 0);
        host.run();

        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(asList("Dusk", "Mivorio Tones", "Evenings", "Ambient", "The sun goes down"),
                asList(text(shown, R.id.title_text), text(shown, R.id.artist_text), text(shown, R.id.album_text),
                        text(shown, R.id.genre_text), text(shown, R.id.description_text)));
        // No year tag is given, so the year heading stays hidden, and this asset track shows no
        // SHOUTcast heading.
        assertEquals(asList(View.VISIBLE, View.GONE, View.GONE), asList(shown.findViewById(R.id.genre_heading)
                .getVisibility(), shown.findViewById(R.id.year_heading).getVisibility(),
                shown.findViewById(R.id.shoutcast_heading).getVisibility()));
    }
}
