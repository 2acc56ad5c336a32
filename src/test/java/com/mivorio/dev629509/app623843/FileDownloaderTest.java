/*
 * Runs FileDownloader synchronously against a loopback HTTP server and checks the order of its
 * local broadcasts, their extras and the file it leaves behind. Every request names the same
 * output file in the cache directory and rejects text/html. The cancel test sends ACTION_CANCEL
 * from the server's request handler, so the cancel arrives while the download is in progress.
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.mivorio.dev629509.app623843.FileDownloader.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.mivorio.dev629509.app623843.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same target for every test; the error and cancel tests assert that it does not exist
     * afterwards.
     */
    private final File out = new File(context.getCacheDir(), "track.mp3");
    private final Broadcasts broadcasts = new Broadcasts(context, BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
            BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);

    private Intent request(String uri) {
        // Responses whose type is in UNACCEPTABLE_MIME_TYPES are expected to end in ERROR instead
        // of being saved.
        return new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", out.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "audio/mpeg", body, null)) {
            Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"))).create().handleIntent();
        }
        // A single PROGRESS broadcast is expected for these 20000 bytes, and it carries the full
        // count.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), broadcasts.actions());
        assertEquals(20000L, broadcasts.received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(out.getAbsolutePath(), broadcasts.received.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void anUnacceptableTypeEndsInError() throws Exception {
        // The charset parameter does not stop the type from matching text/html.
        try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "text/html; charset=utf-8", "<html></html>")) {
            Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"))).create().handleIntent();
        }
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_ERROR), broadcasts.actions());
        assertFalse(out.exists());
    }

    @Test
    public void aCancelDuringTheDownloadEndsInCancelled() throws Exception {
        // The server starts with no paths so its URL can go into the controller's intent before
        // the handler, which needs the controller, is registered.
        try (LoopbackServer server = new LoopbackServer()) {
            String uri = server.url("/track.mp3");
            IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, request(uri)).create();
            // The hook runs on the server's thread when the request arrives, before headers or
            // body go out, so the cancel lands mid-download.
            server.serve("/track.mp3", "audio/mpeg", new byte[5000], exchange ->
                    controller.get().onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", uri), 0, 2));
            controller.handleIntent();
        }
        assertTrue(broadcasts.actions().contains(BROADCAST_CANCELLED));
        assertFalse(broadcasts.actions().contains(BROADCAST_DOWNLOADED));
        assertFalse(out.exists());
    }
}
