/*
 * Robolectric tests drive the Audio154876 screen through its rows, buttons, options menu and row
 * context menu. AppHost stands in for Android here: it gives the application, the running
 * AudioService and a run() step that finishes queued work. launch() registers a Broadcasts
 * listener for four playlist manager actions before the screen starts. Each test then checks the
 * visible controls against the service state. Every helper that touches the screen calls
 * host.run() afterwards, so service and broadcast effects are in place before an assertion reads
 * them. close() unregisters the listener from the process-wide LocalBroadcastManager before
 * closing the host.
 */
package com.mivorio.dev629509.app623843;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio154876 screen ("Radio and Tones") driven as a user drives it, with AppHost as Android. */
@RunWith(RobolectricTestRunner.class)
public class Audio154876Test {
    /**
     * Package prefix shared by the manager action names and the preferences file name that prefs()
     * reads.
     */
    private static final String APP = "com.mivorio.dev629509.app623843.";
    /**
     * Each manager action is this prefix plus its suffix, for example MANAGER + "ERROR".
     */
    private static final String MANAGER = APP + "Audio154876.PlaylistManager.broadcast.";
    /**
     * PlaylistLoader writes this file and loadSavedList asks the manager to read it back, so both
     * must use the same name.
     */
    private static final String SAVED_FILE = "Audio154876_playlist.json";

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();
    private Broadcasts managerBroadcasts;
    private Audio154876 screen;

    @Before
    public void launch() {
        // The listener is registered before the screen launches, so any manager broadcast sent
        // during start-up is recorded; the first test relies on that record being empty.
        managerBroadcasts = new Broadcasts(host.app, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "ERROR");
        // host.launch returns an ActivityController and get() gives the started activity.
        screen = host.launch(Audio154876.class).get();
    }

    @After
    public void close() {
        // LocalBroadcastManager is one instance per process, so a receiver left registered would
        // keep collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(managerBroadcasts);
        host.close();
    }

    @Test
    public void opensWithTheRowsOfItsTrackArraysAndAsksNoManager() {
        assertEquals("Radio and Tones", screen.getTitle().toString());
        assertEquals(asList("Low Hum", "High Hum", "Remote Tone"), rows());
        // Before anything plays, the control bar shows the placeholder title and zero for both
        // elapsed and total time.
        assertEquals(asList("No track", "0:00", "0:00"), asList(text(R.id.track_title), text(R.id.time_current),
                text(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // No manager action at all shows the rows came straight from the screen's resource arrays,
        // with no load or expand.
        assertTrue(managerBroadcasts.actions().isEmpty());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        // Clicking row 0 starts playback; click() runs the host afterwards so the service is
        // already playing when the asserts read it.
        click(rowView(0));

        assertTrue(host.audioService.isPlaying());
        assertEquals("Low Hum", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(asList("Low Hum", "0:00", "0:02"), asList(text(R.id.track_title), text(R.id.time_current),
                text(R.id.time_total)));
        // The row_state icon marks the row that is playing.
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aScreenLaunchedToPlayATrackAndTurnedKeepsTheTrackPlayedSince() {
        // A second launch carries the "AutoPlayTrack" extra with index 0, which plays track 0
        // without a tap; screen is reassigned so the helpers read this activity.
        ActivityController<Audio154876> controller = host.launch(Audio154876.class, new Intent().putExtra("AutoPlayTrack", 0));
        screen = controller.get();
        assertEquals("Low Hum", host.audioService.getCurrentItem().title);
        click(rowView(1));
        // recreate() rebuilds the activity as a configuration change does. The service still
        // holding "High Hum" afterwards shows the launch intent's index 0 was not applied again.
        controller.recreate();
        host.run();
        assertEquals("High Hum", host.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseNextPreviousAndStopReachTheService() {
        click(rowView(0));
        // Pausing swaps the visible button back to play, while the service keeps the current item.
        click(screen.findViewById(R.id.pause));
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // next moves from "Low Hum" to "High Hum" and prev returns to it; after prev the service
        // is playing, not paused.
        click(screen.findViewById(R.id.next));
        assertEquals("High Hum", host.audioService.getCurrentItem().title);
        assertEquals("High Hum", text(R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Low Hum", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());

        // Stop is an options menu item, so it is clicked through the activity shadow rather than a
        // view.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        // After stop the title falls back to "No track" and elapsed time to zero.
        assertEquals(asList("No track", "0:00"), asList(text(R.id.track_title), text(R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theSeekBarMovesTheServicePosition() {
        click(rowView(0));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, so progress values are
        // positions in milliseconds.
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());

        // The listener is called directly with fromUser set to true, as a drag would call it. A
        // progress of 1500 ms becomes the service position and is shown as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesIconsPreferencesAndServicePlaylist() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The color filter of the initial sequential mode; after two toggles the icon must have
        // this tint again.
        Object sequentialTint = shuffle.getColorFilter();
        click(shuffle);
        // The shuffle mode is saved by name under "PLAYLIST_MODE" in the preferences file prefs()
        // reads.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        click(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(sequentialTint, shuffle.getColorFilter());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        List<Object> seen = new ArrayList<>();
        // Three taps cycle repeat through ONE_TRACK, ALL_TRACKS and OFF. Each step records the
        // saved preference, the service mode and the icon's resource, so any of the three that
        // falls out of step with the others fails the test.
        for (int i = 0; i < 3; i++) {
            click(repeat);
            seen.add(asList(prefs("REPEAT_MODE"), host.audioService.getRepeatMode().name(),
                    shadowOf(repeat.getDrawable()).getCreatedFromResId()));
        }
        assertEquals(asList(asList("ONE_TRACK", "ONE_TRACK", R.drawable.ic_repeat_one_black_24dp),
                asList("ALL_TRACKS", "ALL_TRACKS", R.drawable.ic_repeat_black_24dp),
                asList("OFF", "OFF", R.drawable.ic_repeat_black_24dp)), seen);
    }

    @Test
    public void aListHandedOverAgainKeepsThePlayingTrackAndAnotherPlayingListStays() throws Exception {
        // The service's starting list is written to the file before any track plays.
        new Playlist.PlaylistLoader(host.audioService.getPlaylist()).write(host.app, SAVED_FILE);
        click(rowView(1));
        Playlist played = host.audioService.getPlaylist();

        // Loading the file gives the service a new Playlist object. Current index 1 is carried
        // over from the list that was playing, so "High Hum" stays current and its row stays
        // marked.
        loadSavedList();
        Playlist handedOver = host.audioService.getPlaylist();
        assertNotSame(played, handedOver);
        assertEquals(1, handedOver.getCurrentIndex());
        assertEquals("High Hum", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, rowView(1).findViewById(R.id.row_state).getVisibility());

        // Builds the list of another screen, Audio154857, from its own resource arrays with a
        // different owner class, then plays it through the service's play action.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.basePath = "Audio154857/playlist_1";
        expander.ownerClassName = APP + "Audio154857";
        Playlist other = expander.fromResources(host.app, R.array.Audio154857_track_files,
                R.array.Audio154857_track_titles, R.array.Audio154857_track_descriptions,
                R.array.Audio154857_track_types).build();
        host.audioService.setPlaylist(other);
        host.app.startService(new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class));
        host.run();
        // Loading this screen's saved file while the other screen's list plays leaves that list in
        // the service, still playing.
        loadSavedList();
        assertSame(other, host.audioService.getPlaylist());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void trackInfoOfTheRemoteTrackShowsItsOwnInfoAndNotItsTags() {
        // Artist and title tags are registered for the remote track's address. The dialog must
        // show the row's own title and description instead and keep the artist and shoutcast rows
        // hidden.
        String url = "http://media.example.com/audio/tone.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");

        // Row 2 is the remote track.
        chooseFromRowMenu(2, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tone from the web",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsNotificationSoundReachesSetRingtoneService() {
        // Both permissions and mounted external storage are set up so the set-as-sound path can
        // write the file and change the setting.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        chooseFromRowMenu(0, "Set as notification sound");
        // The default notification sound URI is queried for its media row. That row must carry row
        // 0's file name and be flagged as a notification sound.
        try (Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(
                host.app, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("hum_low.ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        click(rowView(0));
        // Share from the options menu names the playing track. Share from a remote row's context
        // menu also appends its address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Hum", sharedText());
        chooseFromRowMenu(2, "Share");
        assertEquals("Listening to Remote Tone http://media.example.com/audio/tone.ogg", sharedText());
    }

    /**
     * Starts the manager's load intent for the saved file, then runs the host so the service holds
     * the loaded list before the caller asserts.
     */
    private void loadSavedList() {
        host.app.startService(Audio154876_PlaylistManager.createLoadIntent(host.app, SAVED_FILE));
        host.run();
    }

    /** Builds the row's context menu as a long press does, and picks the entry with that title. */
    private void chooseFromRowMenu(int row, String title) {
        // A ContextMenuBuilder filled through createContextMenu gets the same entries a long press
        // would create.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(row).createContextMenu(menu);
        // Every entry whose title matches is selected; if none matches, nothing is selected and
        // the caller's assertions fail.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    private String sharedText() {
        // Reads the next activity the screen started; if none was started the result is null and
        // the action check fails.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String prefs(String key) {
        // Mode 0 is MODE_PRIVATE; the file name is the package prefix plus "AudioActivity".
        return host.app.getSharedPreferences(APP + "AudioActivity", 0).getString(key, null);
    }

    private void click(View view) {
        // performClick runs the click listener at once; host.run then finishes the work it queued.
        view.performClick();
        host.run();
    }

    private View rowView(int position) {
        // getChildAt counts only laid-out children, so the position matches the adapter position
        // only while the list is unscrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Collects the titles of the laid-out rows in display order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
