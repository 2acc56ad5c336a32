/*
 * Robolectric tests drive the Audio154896 screen end to end. They cover start-up broadcasts from
 * its playlist manager, the control bar, shuffle and repeat, track info including a station status
 * page served by LoopbackServer, setting a notification sound, and share. open() launches through
 * AppHost and keeps the controller for later recreate or destroy calls. listen() registers
 * Broadcasts listeners and remembers them so close() can unregister each one. The tap, tapRow,
 * menu and contextMenu helpers all end with host.run(). saveList writes a playlist file ahead of
 * open(), and the screen then starts from that file.
 */
package com.mivorio.dev629509.app623843;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio154896 screen driven as a user drives it, from its launcher entry, with AppHost playing
 * Android's part: its expandable list, playback through AudioService, modes, track info, sounds
 * and share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio154896Test {
    /**
     * Prefix of the manager's actions; broadcast names add "broadcast." and the action.
     */
    private static final String MANAGER = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.";
    /**
     * The file the manager saves on first start and that saveList writes ahead of a test.
     */
    private static final String FILE = "Audio154896_playlist.json";

    private final AppHost host = new AppHost();
    /**
     * Each listener made by listen() is kept here so close() can unregister it.
     */
    private final List<Broadcasts> listeners = new ArrayList<>();
    /**
     * Kept so tests can recreate or destroy the screen they opened.
     */
    private ActivityController<Audio154896> controller;
    private Audio154896 screen;

    /** The screen stops, so its receivers leave the process-wide LocalBroadcastManager, as do the tests'. */
    @After
    public void close() {
        for (Broadcasts broadcasts : listeners) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(broadcasts);
        }
        host.close();
    }

    private void open() {
        controller = host.launch(Audio154896.class);
        screen = controller.get();
    }

    private Broadcasts listen(String... actions) {
        Broadcasts broadcasts = new Broadcasts(host.app, actions);
        listeners.add(broadcasts);
        return broadcasts;
    }

    /** The row titles as shown, "> " marking the row whose state icon shows. */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible row_state icon marks the playing row; rows() prefixes its title with "> ".
            boolean marked = row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
            rows.add((marked ? "> " : "") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int position, int titleRes) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        // The long press shows an AlertDialog whose list holds the context menu entries.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their resource text, so a test names a menu entry by its
            // string id.
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(titleRes))) {
                // The clicked entry gets its own view and position, as a real tap on it would.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        host.run();
    }

    /** Saves the screen's list as the manager would, with tags on the first track and the stream at streamUrl. */
    private void saveList(String streamUrl) throws IOException {
        // Builds the screen's list from its resource arrays as the manager expands it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.basePath = "Audio154896/playlist_4";
        expander.ownerClassName = Audio154896.class.getName();
        Playlist list = expander.fromResources(host.app, R.array.Audio154896_track_files,
                R.array.Audio154896_track_titles, R.array.Audio154896_track_descriptions,
                R.array.Audio154896_track_types).build();
        // Album and genre go on the first track, and row 3, the stream, gets the given address
        // before the list is written to FILE.
        list.getItem(0).album = "Tones";
        list.getItem(0).genre = "Ambient";
        list.getItem(3).url = streamUrl;
        new Playlist.PlaylistLoader(list).write(host.app, FILE);
    }

    @Test
    public void opensWithTheRowsOfItsTrackArraysAndAnIdleControlBar() {
        open();

        assertEquals("Tone Collection", screen.getTitle().toString());
        assertEquals(asList("Collection One", "Collection Two", "Collection Three", "Example Radio"), rows());
        assertEquals(asList("No track", "0:00", "0:00"), asList(text(R.id.track_title), text(R.id.time_current),
                text(R.id.time_total)));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void aTappedRowPlaysAndTheControlBarFollows() {
        open();
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // A foreground notification shows the service moved to the foreground once playback began.
        assertNotNull(shadowOf(host.audioService).getLastForegroundNotification());
        assertEquals(asList("Collection One", "> Collection Two", "Collection Three", "Example Radio"), rows());
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals(asList("Collection Two", "0:02"), asList(text(R.id.track_title), text(R.id.time_total)));
        // Advancing the main looper by 1100 ms lets the position updater run; elapsed time then
        // reads "0:01".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndStopReachTheService() {
        open();
        tapRow(0);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));

        tap(R.id.next);
        assertEquals(asList("Collection Two", AudioService.PlaybackState.Playing),
                asList(text(R.id.track_title), host.audioService.getState()));
        tap(R.id.prev);
        assertEquals("Collection One", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void theSeekBarMovesTheServicesPosition() {
        open();
        tapRow(0);
        // Paused first, so the progress changes only from the key presses and not from playback.
        tap(R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right key press moves progress by the bar's key increment; fifteen presses must
        // reach at least 1500 ms.
        for (int i = 0; i < 15; i++) {
            seekBar.onKeyDown(right.getKeyCode(), right);
        }
        host.run();

        assertTrue(seekBar.getProgress() >= 1500);
        // The seek bar's progress becomes the service position exactly.
        assertEquals(seekBar.getProgress(), host.audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModeAndIconAndAreKept() {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object offTint = shuffle.getColorFilter();

        tap(R.id.indicator_repeat);
        // Each tap confirms its new mode with a toast; the first repeat tap gives one-track
        // repeat.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Both modes are saved by name in the same preferences file the other screen's test reads.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev629509.app623843.AudioActivity", 0);
        assertEquals(asList("ONE_TRACK", "SHUFFLE"), asList(prefs.getString("REPEAT_MODE", null),
                prefs.getString("PLAYLIST_MODE", null)));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void aFirstStartExpandsAndSavesTheListAndRefreshExpandsAgain() throws IOException {
        // All three actions are listened for before open(), so the whole start-up sequence is
        // recorded.
        Broadcasts broadcasts = listen(MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED");
        open();
        // With no saved file, the manager reports NOT_LOADED with status NOT_FOUND, then expands
        // the list and saves it.
        assertEquals(asList(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
                MANAGER + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("NOT_FOUND", broadcasts.received.get(0)
                .getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS"));
        // Reading the saved file back shows row 2's url is its plain asset file name.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(host.app, FILE);
        assertEquals("collection_3.ogg", saved.readPlaylist(host.app).getItem(2).url);

        menu(R.id.refresh);
        // Refresh adds two more broadcasts, five in all, and the fourth one is an expand.
        assertEquals(5, broadcasts.actions().size());
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(3).getAction());
        assertEquals(asList("Collection One", "Collection Two", "Collection Three", "Example Radio"), rows());
    }

    @Test
    public void trackInfoShowsTheStationInfoAndAnAssetsTags() throws IOException {
        // The server answers at /7.html with a comma-separated status line. saveList gives row 3
        // the server root as its url, and the server is closed only after the menu action and
        // host.run have fetched the page.
        try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,500,9,128,Band - Song</body></html>")) {
            saveList(server.url("/"));
            open();
            contextMenu(3, R.string.audio_context_menu_track_info);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        View shown = info.getWindow().getDecorView();
        String crlf = System.getProperty("line.separator");
        // Traced from the status line "12,1,40,500,9,128,Band - Song": field 1 gives 12 listeners
        // and field 5 gives 9 unique; field 2 (1) shows as online; fields 3 and 4 give peak 40 and
        // maximum 500; field 6 gives 128 kbps. The song "Band - Song" follows the title after a
        // blank line.
        assertEquals("Example Radio" + crlf + crlf + "Band - Song", text(shown, R.id.title_text));
        assertEquals(String.join(crlf, "Station is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 500", "Bitrate: 128 kbps"), text(shown, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it, so the next one needs a new screen.
        controller.pause().stop().destroy();
        open();

        // Tags are set after the new screen opens but before track info is chosen, and the helper
        // reads them from row 0's asset.
        AppHost.tagAssets(Map.of(METADATA_KEY_TITLE, "First Tone", METADATA_KEY_ARTIST, "Mivorio Tones", METADATA_KEY_DATE, "2024"));
        contextMenu(0, R.string.audio_context_menu_track_info);
        shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(asList("Collection One" + crlf + crlf + "First Tone", "Mivorio Tones", "2024"),
                asList(text(shown, R.id.title_text), text(shown, R.id.artist_text), text(shown, R.id.year_text)));
        // A local asset has no station info, so the shoutcast row stays hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aScreenTurnedWhileAnAssetsTagsAreReadComesBackWithItsList() {
        open();
        List<String> rows = rows();
        // A no-op executor means no AsyncTask ever runs, so the tag-reading task started by track
        // info stays pending while the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android remakes the old screen's managed progress dialog; Robolectric keeps none to remake.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        host.run();
        // The recreated screen shows the same rows as before the pending read.
        assertEquals(rows, rows());
    }

    @Test
    public void setAsNotificationSoundReachesSetRingtoneServiceAndAStreamIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        Broadcasts broadcasts = listen("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET");
        open();

        // Row 0 is an asset, so exactly one RINGTONE_SET broadcast arrives and a default
        // notification sound is now set.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(1, broadcasts.actions().size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Row 3 is a live stream: it is refused with a toast and no further broadcast.
        contextMenu(3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts.actions().size());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        // Row 2 is played first, so the options menu share names "Collection Three".
        tapRow(2);
        menu(R.id.share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Collection Three", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSharedRowGivesItsTagsAndARemoteRowItsUrl() throws IOException {
        // The address is only written into the list; share reads it without contacting a server.
        saveList("http://127.0.0.1:8000/");
        open();

        contextMenu(0, R.string.audio_context_menu_share);
        // Row 0's album and genre from saveList are appended in parentheses.
        assertEquals("Listening to Collection One (Tones, Ambient)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The remote row is shared with its url instead of tags.
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Example Radio http://127.0.0.1:8000/",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReloadedListKeepsTheServicesPlayingTrackSelected() {
        open();
        tapRow(2);
        Playlist before = host.audioService.getPlaylist();

        // Refresh hands the service a new Playlist object, yet current index 2 is kept, so the
        // same track stays current and its row stays marked.
        menu(R.id.refresh);
        assertNotSame(before, host.audioService.getPlaylist());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Collection Three", host.audioService.getNowPlayingText());
        assertEquals(asList("Collection One", "Collection Two", "> Collection Three", "Example Radio"), rows());
    }
}
