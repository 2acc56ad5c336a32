/*
 * Binds AudioService the way a screen does, drives it with start intents and checks its state,
 * local broadcasts, foreground notification and MediaPlayer use. Playback runs on Robolectric's
 * shadow MediaPlayer: every source reports 3000 ms of media, and every player created is recorded
 * in players. send runs each command through onStartCommand and then idles the main looper, so
 * state changes and broadcasts are settled before the assertions, and time-based behaviour is
 * tested by advancing the looper clock. The playlist comes from one screen's resource arrays.
 */
package com.mivorio.dev629509.app623843;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService bound and driven by intents as the screens do, its broadcasts received. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "com.mivorio.dev629509.app623843.";
    private static final String STATE_CHANGED = APP + "broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = APP + "broadcast.POSITION_CHANGED";
    private static final String ERROR = APP + "broadcast.ERROR";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, STATE_CHANGED, POSITION_CHANGED, ERROR,
            APP + "broadcast.NOW_PLAYING_TEXT_CHANGED", APP + "broadcast.TRACK_CHANGED");
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsAScreenDoes() {
        // MediaInfo(3000, 0): every data source lasts 3000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records each shadow player in creation order; players.get(1) below is the second player
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(APP + "audio.action.START", null, context, AudioService.class)
                .putExtra(APP + "extra.PLAYER_TYPE", 0);
        // onBind returns a LocalBinder whose serviceRef points back at the service, which the
        // tests then call directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // basePath and ownerClassName are set before fromResources, as the screen sets them for
        // its playlist.
        expander.basePath = "Audio154857/playlist_1";
        expander.ownerClassName = APP + "Audio154857";
        playlist = expander.fromResources(context, R.array.Audio154857_track_files, R.array.Audio154857_track_titles,
                R.array.Audio154857_track_descriptions, R.array.Audio154857_track_types).build();
    }

    @After
    public void destroy() {
        controller.destroy();
        // The receiver is registered with the process-wide LocalBroadcastManager, so it is removed
        // to keep later tests from adding to this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcasts);
    }

    private void send(String action, Intent intent) {
        // Prefixes the short action name, so PLAY becomes the full audio.action.PLAY; idling
        // afterwards runs posted callbacks and broadcasts before the caller checks anything.
        service.onStartCommand(intent.setAction(APP + "audio.action." + action), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, new Intent(context, AudioService.class));
    }

    private void play(int index) {
        // TRACK_INDEX picks the playlist entry; after PAUSE the test sends -1 and expects the
        // current track to resume.
        send("PLAY", new Intent(context, AudioService.class).putExtra(APP + "extra.TRACK_INDEX", index));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        broadcasts.actions();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().equals(action)) {
                // String.valueOf turns an extra of any type into text, so a long position of 1000
                // compares as "1000" and a missing extra as "null".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void anAssetTrackPlaysPausesResumesAndStopsWithItsBroadcastsAndNotification() {
        service.setPlaylist(playlist);
        // Index 1 is the asset track titled Daybreak.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Daybreak", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(asList("Preparing", "Playing"), extras(STATE_CHANGED, APP + "extra.STATE"));
        assertEquals(asList("Daybreak"), extras(APP + "broadcast.NOW_PLAYING_TEXT_CHANGED", APP + "extra.NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Daybreak", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());

        // Advancing the clock by one second is expected to yield position broadcasts at 0 and 1000
        // ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(asList("0", "1000"), extras(POSITION_CHANGED, APP + "extra.SEEK_POSITION"));
        send("PAUSE");
        assertTrue(service.isPaused());
        // Pausing is expected to leave the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        play(-1);
        send("STOP");
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras(STATE_CHANGED, APP + "extra.STATE"));
        // Pause, resume and stop reuse the one MediaPlayer created for the first play.
        assertEquals(1, players.size());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // After STOP the duration reads -1 and there is no current item.
        assertEquals(-1, service.getDuration());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void nextAndTheEndOfTheLastTrackFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        // Each mode is checked from index 2, First Light, the last track; wrapping lands on
        // Sunrise, item 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            play(2);
            send("NEXT");
            assertEquals(mode + " next", mode == Playlist.RepeatMode.ALL_TRACKS ? "Sunrise" : "First Light",
                    service.getNowPlayingText());
            play(2);
            // 3500 ms runs past the 3000 ms duration, so the track completes: OFF stops with empty
            // text, ONE_TRACK replays First Light and ALL_TRACKS moves on to Sunrise.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
            String afterTheEnd = mode == Playlist.RepeatMode.OFF ? "" : mode == Playlist.RepeatMode.ONE_TRACK ? "First Light" : "Sunrise";
            assertEquals(mode + " end", afterTheEnd, service.getNowPlayingText());
            assertEquals(mode != Playlist.RepeatMode.OFF, service.isPlaying());
        }
    }

    @Test
    public void aFailingSourceOrPrepareEndsInError() {
        AudioItem remote = new AudioItem("http://127.0.0.1:9/gone.ogg", "Gone", null, AudioItem.TrackType.REMOTE);
        // The shadow player throws this IOException when the URL is set as its data source, so
        // play(0) fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.url), new IOException("Connection refused"));
        playlist = new Playlist("errors", "Errors", new ArrayList<>(asList(remote, playlist.getItem(0))));
        playlist.folder = "Audio154857/playlist_1";
        service.setPlaylist(playlist);
        play(0);
        // A preparation delay of -1 keeps later players preparing, which leaves room to inject an
        // error during preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        play(1);
        assertTrue(service.isPreparing());
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004, which gives the expected text
        // "MediaPlayer error 1 (-1004)".
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(asList("Gone: Connection refused", "Sunrise: MediaPlayer error 1 (-1004)"),
                extras(ERROR, APP + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnUnknownPlaylistLoadsItThroughItsManagerThenPlays() throws IOException {
        // Writes the playlist to the file that the manager's load intent names.
        new Playlist.PlaylistLoader(playlist).write(context, "Audio154857_playlist.json");
        Intent load = Audio154857_PlaylistManager.createLoadIntent(context, "Audio154857_playlist.json");
        // The service holds no playlist with this id yet, so PLAY is expected to send the load
        // PendingIntent and stay stopped.
        send("PLAY", new Intent(context, AudioService.class).putExtra(APP + "extra.TRACK_INDEX", 2)
                .putExtra(APP + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the manager's load is expected to hand the playlist to the service, which then
        // plays the requested index 2.
        Robolectric.buildIntentService(Audio154857_PlaylistManager.class, started).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("First Light", service.getNowPlayingText());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
