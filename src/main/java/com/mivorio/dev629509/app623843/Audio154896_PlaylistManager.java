package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio154896_PlaylistManager extends IntentService {

    /**
     * An Action used to start service to load a playlist
     */
    public static final String ACTION_LOAD
            = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.LOAD";

    /**
     * An Action used to start service to expand the current playlist
     */
    public static final String ACTION_EXPAND
            = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.EXPAND";

    /**
     * An Action used to start service to save a playlist
     */
    public static final String ACTION_SAVE
            = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.SAVE";

    /** An Action used to start service to cancel the current loading or expanding */
    public static final String ACTION_CANCEL
            = "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.CANCEL";

    /** Intent used to broadcast that a playlist has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent used to broadcast that a playlist has been expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent used to broadcast that a playlist has been saved */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent used to broadcast that a playlist has not been loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent used to broadcast an error or status of something other than previous actions */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.ERROR";

    /** A Playlist filename intent parameter indicating the filename of a playlist */
    private static final String FILENAME_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME";

    /** A Playlist ID intent parameter indicating the ID of a playlist */
    private static final String PLAYLIST_ID_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.PLAYLIST_ID";

    /** A Loader Status intent parameter */
    private static final String STATUS_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS";

    /** The maximum age intent parameter in milliseconds */
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The files resource Id intent parameter indicating the resource Id of a StringArray of
     *  PlaylistEntry filenames
     */
    private static final String FILES_RES_ID_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.FILES_RES_ID";

    /** The titles resource Id intent parameter indicating the resource Id of a StringArray of
     *  PlaylistEntry titles
     */
    private static final String TITLES_RES_ID_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.TITLES_RES_ID";

    /** The descriptions resource Id intent parameter indicating the resource Id of a StringArray
     *  of PlaylistEntry descriptions
     */
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The track types resource Id intent parameter indicating the resource Id of a StringArray
     *  of PlaylistEntry track types
     */
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** A save after expanding intent parameter indicating that an expanded
     *  playlist should be saved. This only applies to expanded playlists.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcaster */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /** Current Playlist status, initially unknown */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Indicates a request for the service to stop loading the current playlist should the
     *  current playlist be in a loading state; or, stop expanding the current playlist should the
     *  current playlist be in an expanding state. This is a one-way flag. An object of the
     *  Audio154896_PlaylistManager class has to be destroyed and a new one constructed
     *  if you want to set this back to false.
     */
    private volatile boolean cancelled;

    public Audio154896_PlaylistManager() {
        super("Audio154896_PlaylistManager");
    }

    /**
     * A max age of 0 means the file is loaded however old it is.
     */
    static Intent createLoadIntent(final Context context, final String playlistModFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio154896_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistModFile);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /** Current Playlist. This can be an expanded or loaded playlist.
     *  An expanded playlist will only be set when the expansion operation completed
     *  uninterrupted by cancellation or failure.
     *  The current playlist can be a loaded playlist if an uninterrupted expansion
     *  operation never occurs after a load operation.
     */
    private static Playlist playlist;

    /** Loader used to read and write playlist files. */
   private volatile Playlist.PlaylistLoader playlistIo;

    /** Expander used to expand the current playlist from string array resources. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the persisted status, so it reflects the last value written, even by a previous
     * instance of the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Write loader status to preferences */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = (prefs == null) ? null : prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously, so a readStatus called right after this sees the new
            // value.
            editor.commit();
        }
    }

    /** Sets the current playlist upon which other methods of the PlaylistManager will operate.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio154896_PlaylistManager.playlist = playlist;
    }

    /**
     * Sets the status of this object and the preference state
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field and the preference are both written. The field serves broadcasts from this
        // instance, while the preference serves the static readers below, which have no instance.
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** The preference key to get the current status */
    public static final String STATUS_KEY = "STATUS";

    /** Read the loader status from preferences */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws if the stored string is not a PlaylistStatus name.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    private void savePlaylist(Playlist playlist, final String playlistModFile) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without any
        // attempt to write.
        if (playlist == null || playlistModFile == null || "".equals(playlistModFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistModFile, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            playlistIo = new Playlist.PlaylistLoader( playlist);
            if( playlistIo == null )
                return;

            try {
                playlistIo.write(this, playlistModFile);
                // SAVED is set only after write returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistModFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistModFile, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (SAVING) is left alone so a save in progress is not cut off.
        // Only loads that are pending or running are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isPending() || playlistIo.isRunning())
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error. The status
     * records which case occurred, except after an early return on cancel, where the status stays
     * at LOADING.
     */
    private Playlist loadPlaylist(final String playlistModFile, final long playlistMaxAgeMillisecs) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();

        if( playlistIo == null )
            return null;

        try {
            // The time is taken before opening, so the age below is measured from when the request
            // started, not after the file was read.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistIo.open( this, playlistModFile);

            if (playlistIo.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistIo.isCancelled() || playlistIo.hasFailed())
                return playlist;


            final long ageMillisecs = currentTimeMillis - playlistIo.timestamp;
            // A max age of 0 or less turns the staleness check off. createLoadIntent always passes
            // 0.
            if (playlistMaxAgeMillisecs > 0L) {
                // A negative age means the file's timestamp is in the future, which is also
                // treated as stale. For example, with the 86400000 ms (24 h) default, a file
                // written 25 h ago gives 90000000 > 86400000, so the result is STALE.
                if (ageMillisecs < 0L || ageMillisecs > playlistMaxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = playlistIo.readPlaylist( this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException error) {
            error.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole time this request
                // is handled.
                setStatus(PlaylistStatus.LOADING);
                final String playlistModFile = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is absent, the default is 86400000 ms, which is 24 hours.
                final long playlistMaxAgeMillisecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                if (playlistModFile == null || "".equals(playlistModFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistModFile, null);
                    return;
                }

                final Playlist loadedPlaylist =
                        loadPlaylist(playlistModFile, playlistMaxAgeMillisecs);

                // Cancellation is checked after the load, so a load that completes while a cancel
                // arrives is still reported as cancelled.
                if (cancelled ||
                   (playlistIo != null && playlistIo.isCancelled()) ||
                   (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistModFile, null);
                } else if (loadedPlaylist == null) {
                    // Reached for a stale, missing or unreadable file. The broadcast carries the
                    // status that explains why.
                    broadcastPlaylistNotLoaded(this, playlistModFile);
                } else
                    broadcastPlaylistLoaded(this, playlistModFile, loadedPlaylist);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = playlist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;
                Playlist expandedPlaylist = null;

                // These extras default to 0, and resource id 0 is not a valid id, so
                // getStringArray throws unless all four are supplied.
                int playlistEntriesStringArrayId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int playlistEntryTitlesStringArrayId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int playlistEntryDescriptionsStringArrayId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int playlistEntryTypesStringArrayId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                final String playlistModFilename = intent.getStringExtra(FILENAME_EXTRA);

                // An empty filename forces saveAfterExpanding to false. A null filename does not,
                // and it is later rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ("".equals(playlistModFilename) )
                                ? false
                                : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] playlistEntryFilenames =
                                    resources.getStringArray(playlistEntriesStringArrayId);

                            String[] playlistEntryTitles =
                                    resources.getStringArray(playlistEntryTitlesStringArrayId);

                            String[] playlistEntryDescriptions =
                                    resources.getStringArray(playlistEntryDescriptionsStringArrayId);

                            String[] playlistEntryTypes =
                                    resources.getStringArray(playlistEntryTypesStringArrayId);

                            // The header fields of the source playlist are copied onto the
                            // expander so the expanded playlist keeps them.
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = currentPlaylist.author;
                            currentExpander.link = currentPlaylist.link;
                            currentExpander.description = currentPlaylist.description;
                            currentExpander.imageUrl = currentPlaylist.imageUrl;

                            expandedPlaylist = currentExpander.addTracks(playlistEntryFilenames,
                                    playlistEntryTitles,
                                    playlistEntryDescriptions,
                                    playlistEntryTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation takes precedence over a result, so a finished expansion that was
                // cancelled is not published or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(this, playlistId, expandedPlaylist);
                    // The save runs only after the expanded broadcast, so receivers learn of the
                    // expansion even if the save then fails.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, playlistModFilename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistModFile = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current at this moment, loaded or expanded.
                savePlaylist(playlist, playlistModFile);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Cancel is handled here, on the main thread, rather than in onHandleIntent, because
     * onHandleIntent runs one intent at a time on the worker thread and would only see the cancel
     * after the current load or expand had finished. Setting the flags here lets the running work
     * notice it mid-way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // One-way flag: nothing ever resets it, so every later load or expand handled by
                // this instance reports a cancellation.
                cancelled = true;
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where it is a no-op. Passing every
        // intent on keeps the start bookkeeping of IntentService intact.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final Context ctx, final String filename,
                                         final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before the broadcast is sent, so receivers calling
        // getPlaylist see the new playlist.
        setPlaylist(playlist);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Context ctx,
                 @SuppressWarnings("UnusedParameters") final String filename,
                 final Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for a load: the expanded playlist becomes current before listeners are
        // told.
        setPlaylist(expandedPlaylist);
        if (expandedPlaylist != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is sent along, so callers must call setStatus before broadcasting an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio154896_PlaylistManager.STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final Context ctx, final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /** @return  The current playlist which may be loaded, expanded, or null */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return The name prefix of the playlist manager.
     */
    public static String getPrefsName() {
        return "com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
