/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras. setDefault picks the public folder and MediaStore
 * flag for the type, gets the source stream from open, copies it with copy and registers it
 * through insert. It then makes the new MediaStore entry the system default. Any IOException or
 * RuntimeException along the way is caught in onHandleIntent and becomes the ERROR broadcast, so
 * each intent gets exactly one broadcast back.
 */
package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset in the
 * playlist's folder, a file or a URL) to the public Ringtones, Notifications or Alarms folder of
 * the external storage, registers it in the MediaStore as that kind of sound (through the
 * MediaStore itself from Android 10) and makes it the default, then broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and both broadcast actions share this prefix, so a receiver must filter on the
     * full action strings.
     */
    private static final String PREFIX = "com.mivorio.dev629509.app623843.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ constant. When the extra is missing, TYPE_RINGTONE is used.
     * Any other value throws in setDefault and ends in ERROR.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = BROADCAST_RINGTONE_SET;
        // Catching RuntimeException as well covers a missing item extra (a null dereference in
        // setDefault), an unsupported type and a refused system setting. Each of these still
        // produces the ERROR broadcast.
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setDefault(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, because a broadcast only
        // matches filters that hold all of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setDefault(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type selects both the public folder and the MediaStore column set to true. For
        // example, TYPE_ALARM writes to Alarms with IS_ALARM.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else {
            throw new IllegalArgumentException("Ringtone type " + type);
        }
        // The copy keeps the source's last path segment as its name; a url ending in
        // /tones/bell.mp3 gives bell.mp3. The MIME type guess is also based on this name.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName goes by the extension and returns null for an unknown one, so
        // this column may be stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        Uri uri;
        // The source is opened before anything is written, so a missing asset or an unreachable
        // URL fails before any file or MediaStore row exists.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the public folder and gives it to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Places the entry in the type's public folder, for example Ringtones/ for
                // TYPE_RINGTONE.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // On Q and later the row is inserted before the copy, because the MediaStore
                // creates the file and returns the URI to write into.
                uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                // Before Q the order is reversed: the file is written by path first and registered
                // afterwards through its DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // FileOutputStream truncates, so an existing file of the same name is overwritten.
                File file = new File(dir, name);
                // isDirectory is checked first because mkdirs returns false for a folder that
                // already exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or the external audio table from the
                // file's path.
                uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        }
        // This runs after the try block, so the source stream is already closed. Setting a system
        // default needs the WRITE_SETTINGS permission. Without it a SecurityException is thrown,
        // which onHandleIntent turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * ContentResolver.insert signals refusal by returning null, not by throwing. Turning that into
     * an IOException sends ERROR instead of passing a null URI on.
     */
    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("The MediaStore refused " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
        // callers' try-with-resources blocks close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // folder is only used here; for items that are not assets it is ignored.
            return getAssets().open(AudioService.assetPath(folder, item.url));
        }
        if (URLUtil.isNetworkUrl(item.url)) {
            return new URL(item.url).openStream();
        }
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
