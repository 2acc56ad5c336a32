/*
 * Drives Audio154857 as a user would, through AppHost: rows are tapped, control-bar buttons and
 * menu items are clicked, the seek bar is touched, and context-menu entries are picked by title.
 * Each action is followed by host.run, so that the intents it starts reach AudioService or the
 * other services. Only then are the service, views, shared preferences, toasts and started
 * activities checked. A fresh screen is launched before each test. Afterwards the screens and
 * services are closed and external storage is set back to removed, since one test mounts it.
 */
package com.mivorio.dev629509.app623843;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Audio154857 screen ("Morning Tones") driven as a user drives it, with AppHost as Android. */
@RunWith(RobolectricTestRunner.class)
public class Audio154857Test {
    private final AppHost host = new AppHost();
    private ActivityController<Audio154857> controller;
    private Audio154857 screen;

    @Before
    public void launch() {
        controller = host.launch(Audio154857.class);
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Row is a child index of the recycler; host.run passes the play request on to AudioService.
     */
    private void tap(int row) {
        rows().getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void contextMenu(int row, int title) {
        // Entries are matched by their shown text against screen.getString(title), so callers need
        // not know the menu's order.
        rows().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.run();
    }

    @Test
    public void itOpensWithItsTracksFromTheArraysAndAsksNoManager() {
        assertEquals("Morning Tones", screen.getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(asList("Sunrise", "Daybreak", "First Light"), titles);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // An UNKNOWN playlist status and no refresh item show that this screen builds its rows
        // from its arrays without a playlist manager.
        assertEquals(PlaylistStatus.UNKNOWN, Audio154857_PlaylistManager.readStatus(screen));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void itsListDropsItsAdapterWhenTheScreenCloses() {
        RecyclerView list = rows();
        // The recycler is fetched before the destroy and kept, so the assertion checks that same
        // view once the screen is gone.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheControlsFollow() {
        tap(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Daybreak", host.audioService.getNowPlayingText());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Daybreak", text(R.id.track_title));
        // TRACK_MS is 2000, and TimeFormat.format(2000) gives 2 seconds and 0 minutes: "0:02".
        assertEquals("0:02", text(R.id.time_total));
        // Advancing the main looper by one second moves playback on, so the current time reads
        // "0:01" and the progress in ms, divided by 1000, is 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals(1, seekBar.getProgress() / 1000);
        // The tapped row's state indicator marks it as the one playing.
        assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStopFromTheControlBarAndTheMenu() {
        tap(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Daybreak", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Sunrise", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop the title resets to "No track", and play then starts Sunrise again.
        assertEquals("No track", text(R.id.track_title));
        click(R.id.play);
        assertEquals("Sunrise", host.audioService.getNowPlayingText());
        // The options-menu stop must leave the service stopped and hide pause, as the control-bar
        // button does.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theSeekBarMovesTheServicesPosition() {
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Three quarters across a 2000 ms bar is about 1500 ms, so progress must pass 1000. A down
        // and an up at the same x make a tap that seeks.
        float x = seekBar.getWidth() * 0.75f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        host.run();
        assertTrue(seekBar.getProgress() > 1000);
        // The service's position must equal the bar's progress exactly, and the shown time is that
        // progress formatted, so 1500 would read "0:01".
        assertEquals(seekBar.getProgress(), host.audioService.getCurrentPosition());
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeAndIconAndReachPreferencesAndTheService() {
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Each click moves the repeat mode one step, ONE_TRACK then ALL_TRACKS then OFF. The
        // arrays hold the icon and toast expected after the same step, and OFF keeps the icon of
        // ALL_TRACKS.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Modes are read from the preferences file named for AudioActivity, under the keys
        // REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev629509.app623843.AudioActivity", 0);
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], host.audioService.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // With shuffle on, its indicator carries the same colour filter as the play button; once
        // shuffle is off the two differ.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Under shuffle, a tapped row must still play the title it showed, which is read before
        // the tap.
        for (int row = 0; row < 3; row++) {
            String shown = ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
            tap(row);
            assertEquals(shown, host.audioService.getNowPlayingText());
        }
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // Only DATE is given, not YEAR, so the year "2024" shown comes from TagTask's fallback to
        // the date key. With no title tag, "Sunrise" comes from the row.
        AppHost.tagAssets(Map.of(METADATA_KEY_ARTIST, "Mivorio Tones", METADATA_KEY_ALBUM, "Morning", METADATA_KEY_DATE, "2024"));
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            shown.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        assertEquals(asList("Sunrise", "Mivorio Tones", "Morning", "2024", "A bright tone to start the day"), shown);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsNotificationSoundReachesSetRingtoneService() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The receiver counts RINGTONE_SET broadcasts: exactly one is expected, and the default
        // notification ringtone must be set afterwards.
        Broadcasts broadcasts = new Broadcasts(host.app, "com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET");
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        assertEquals(1, broadcasts.actions().size());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(broadcasts);
    }

    @Test
    public void shareSendsTheListeningToText() {
        // The items are changed in place through the adapter, so each row brings a different mix
        // of fields to its share text.
        AudioItem daybreak = ((PlaylistAdapter) rows().getAdapter()).getItem(1);
        daybreak.artist = "Mivorio Tones";
        daybreak.year = "2024";
        AudioItem firstLight = ((PlaylistAdapter) rows().getAdapter()).getItem(2);
        firstLight.album = "Morning";
        firstLight.type = AudioItem.TrackType.REMOTE;
        firstLight.url = "http://127.0.0.1/first_light.ogg";
        // With nothing playing, the options-menu share names the app: "Listening to Audio Player".
        shadowOf(screen).clickMenuItem(R.id.share);
        List<String> sent = new ArrayList<>(asList(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)));
        // A row's share text adds the artist and year in brackets, or the album in brackets
        // followed by a REMOTE track's url. A row with none of these gives only its title.
        for (int row = 0; row < 3; row++) {
            contextMenu(row, R.string.audio_context_menu_share);
            sent.add(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
        // Once Sunrise plays, the options-menu share names that track rather than the app.
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        sent.add(share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(asList("Listening to Audio Player", "Listening to Sunrise", "Listening to Daybreak (Mivorio Tones, 2024)",
                "Listening to First Light (Morning) http://127.0.0.1/first_light.ogg", "Listening to Sunrise"), sent);
    }
}
