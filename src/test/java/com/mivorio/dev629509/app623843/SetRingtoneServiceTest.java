/*
 * Starts SetRingtoneService with an audio item, an asset folder and a ringtone type in its extras.
 * The tests check which result broadcasts arrive and the media row and bytes left behind as the
 * default sound. Broadcasts records the RINGTONE_SET and ERROR actions in the order they arrive.
 */
package com.mivorio.dev629509.app623843;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SetRingtoneService started as the screens start it, its result broadcasts received. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for both the extra names and the broadcast actions; each name is this prefix plus a
     * suffix.
     */
    private static final String SERVICE = "com.mivorio.dev629509.app623843.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");

    @After
    public void unregister() {
        // The receiver is dropped after each test so that it does not collect another test's
        // broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcasts);
    }

    /**
     * Asset helper: every asset item here carries the title "Sunrise".
     */
    private void setAs(String file, int type) {
        setAs(new AudioItem(file, "Sunrise", null, AudioItem.TrackType.ASSET), type);
    }

    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio154857/playlist_1")
                .putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so its broadcast has already
        // been recorded when setAs returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void anAssetBecomesTheDefaultAlarmAndAMissingOneIsAnError() throws IOException {
        setAs("morning_1.ogg", RingtoneManager.TYPE_ALARM);
        // The missing asset yields ERROR, and the default alarm stays the one set by the first
        // call.
        setAs("missing.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals(asList(SERVICE + "RINGTONE_SET", SERVICE + "ERROR"), broadcasts.actions());
        // The default alarm URI points at the media row that the service inserted.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (Cursor row = context.getContentResolver().query(alarm, null, null, null, null);
             InputStream copy = context.getContentResolver().openInputStream(alarm);
             InputStream asset = context.getAssets().open("Audio154857/playlist_1/morning_1.ogg")) {
            assertTrue(row.moveToFirst());
            // The row is flagged as an alarm and not as a ringtone, and it is stored under Alarms/
            // with the asset's file name.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals("Alarms/morning_1.ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The stored sound must equal, byte for byte, the asset read from the folder passed in
            // AUDIO_FOLDER.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aRemoteTrackWithAQueryIsNamedAfterItsFile() throws IOException {
        byte[] tone = {1, 2, 3, 4};
        try (LoopbackServer server = new LoopbackServer()) {
            // A null handler means nothing extra happens when the file is fetched.
            server.serve("/tones/chime.ogg", "audio/ogg", tone, null);
            // The URL carries a "?from=list" query, which must not end up in the stored name.
            setAs(new AudioItem(server.url("/tones/chime.ogg?from=list"), "Chime", null, AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_NOTIFICATION);
        }
        // The server is already closed here, so the file was fetched inside setAs.
        assertEquals(asList(SERVICE + "RINGTONE_SET"), broadcasts.actions());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null);
             InputStream copy = context.getContentResolver().openInputStream(sound)) {
            assertTrue(row.moveToFirst());
            // The name comes from the URL's file name, without the query, rather than from the
            // title "Chime".
            assertEquals("chime.ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertArrayEquals(tone, copy.readAllBytes());
        }
    }
}
