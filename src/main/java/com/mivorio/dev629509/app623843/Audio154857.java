/*
 * Runs a playlist screen that hands playback to a bound AudioService through start-service intents
 * carrying a track index. The list is either built at once from resource arrays or, when
 * expandable, loaded and expanded by the playlist manager; PlaylistManagerReceiver adopts each new
 * list and syncs it into the audio service. AudioServiceReceiver maps the service's state,
 * position and title broadcasts onto the seek bar, times, title and play/pause buttons, but only
 * while the service holds this screen's list. Shuffle and repeat modes persist in shared
 * preferences. Context-menu entries set ringtones after permission steps, share, drive the cache
 * and open a track-info dialog.
 */
package com.mivorio.dev629509.app623843;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
  * Audio player screen showing a playlist handled by an audio service.
  * Entries in the list can also be set as ringtone, notification or alarm sound on the device.
  */
public class Audio154857 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Resource id of the app name, looked up once in onCreate while it still holds -1. The share
     * actions use it to build the fallback "listening to" message when no track text is available.
     */
    int appNameId = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether this screen runs under the
     * "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Request code (REQUEST_CODE_MAKE_RINGTONE, _NOTIFICATION or _ALARM) of a ringtone request
     * that is waiting on a permission step, or -1. It and pendingTrackIndex are set together, and
     * both are reset after every dialog answer, failed settings return or permission result.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a ringtone, notification or alarm sound, or
     * -1 when nothing is pending. onActivityResult resumes the request only when both pending
     * fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast: created on the first message, then given new text and
     * shown again for later ones.
     */
    private Toast toast = null;
    /**
     * Accent tint for the play, pause, previous and next buttons, the title and time texts, and an
     * active shuffle or repeat icon. applyThemeColors overwrites the starting value with the
     * toolbar theme's text colour or the colour passed in.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors derives it from the accent
     * through ThemeUtils.getIconColor, or keeps the accent itself when the toolbar theme attribute
     * can't be resolved.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Background of the music-controls bar, stored by onToolbarSwatchReady whenever the swatch
     * colour is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while this is false.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService has been called and not yet undone. onStart binds only when neither
     * this nor audioBound is set, and onStop unbinds when either is set and then clears both, so
     * each start makes one binding.
     */
    private boolean bindPending = false;
    /**
     * Audio service taken from the LocalBinder in onServiceConnected and dropped in onDestroy.
     * Every use checks it for null, as clicks, menu actions and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder on connection. While it is null, the context menu starts
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Feature switches for the context menu: each one gates both adding its entry in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled  = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options menu's share item is pinned to the action bar with its own icon; when
     * false the item is removed.
     */
    private boolean shareInActionBar = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new title may overwrite it, and
     * onSaveInstanceState stores it under StatusText.
     */
    private String statusText;
    /**
     * View of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved with the instance state and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These strings are the info dialog's content: onPrepareDialog shows each section only when
     * its string is non-empty, and all of them round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is underway, set from the context menu before the progress dialog
     * opens and cleared when the lookup ends or is cancelled. onSaveInstanceState stores it, and
     * onCreate treats its presence as a track-info restore.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. Cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL for which live-stream lookups are skipped: isNewSource returns false for it and the
     * dialog shows empty station info instead. Being volatile, a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays need the playlist manager to expand them. When true the list comes
     * from the saved playlist file or an expansion, onRestart reloads it and onStop saves it; when
     * false onCreate builds it straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready. Each check in
     * refreshList or onServiceConnected clears it whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while registered with localBroadcastManager: onStart
     * registers and assigns it, onStop unregisters and nulls it, so repeated starts never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, kept only while needRefreshAction is set;
     * showRefreshAction puts a spinner into it as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshActionPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible, cleared by its OK button or cancel.
     * onPrepareDialog fills the dialog only while this is set, and a true value restored in
     * onCreate makes the playlist file load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the adapter shows. It can be replaced by the manager's loaded or expanded list, or
     * by the service's own instance when both describe the same list, so that index and state
     * changes are shared.
     */
    private Playlist playlist;
    private CacheConnectionListener cacheSession;
    /**
     * The views below are looked up lazily on first use; onStop nulls seekBar and trackTitleView
     * so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility phase of the current-time text, flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it (track-info results,
     * load and error tasks) run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service connects or the list refreshes and then reset to -1, and it takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Created once per activity, so bindService and unbindService always receive the same
     * connection object.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();
    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Blinks the current time while paused. Since blinkOn starts false, the first tick hides the
     * text and later ticks alternate; resetStatusBlink stops the controller and leaves the text
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the shared "listening to" text: the title, then whichever of artist, album and year
     * are present in parentheses, then the URL for remote items. For example title Song, artist
     * Band, no album and year 1999 give "Song (Band, 1999)". With no title only the URL is used,
     * and with neither the format string gets an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackDescription = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                trackDescription += " (";
                if (hasArtist) {
                    trackDescription += artist;
                    if (hasAlbum) {
                        trackDescription += ", " + album;
                    }
                    if (hasYear) {
                        trackDescription += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackDescription += year;
                        }
                    }
                }
                trackDescription += ")";
            }
            // The URL is appended here only for titled items; untitled items get it from the else
            // branch instead.
            if (item.isRemote()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription = trackDescription + item.url;
            }
        } else {
            // Untitled items fall back to the URL, so the description is empty only for a null
            // item or one with neither title nor URL.
            if (item != null && item.url != null && item.url.length() > 0) {
                trackDescription = item.url;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Storage-permission step of setting a sound; callers reach it once writing system settings is
     * allowed. The request is stored in the pending fields first so the rationale dialog or the
     * system prompt can finish it later through onRequestPermissionsResult.
     */
    private void setPendingRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the app's own dialog explains the need
            // first; OK then requests the permission with the stored code, while cancel or
            // dismissal forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio154857.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The permission result arrives in onRequestPermissionsResult, which reads the
                // track index back from pendingTrackIndex and then clears both pending fields.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Only request codes 1, 2 and 3 lead to setAsRingtone; the trackIndex argument
            // carries the playlist index of the chosen track, not a RingtoneManager type.
            switch (pendingRequestCode) {
                case REQUEST_CODE_MAKE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_MAKE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_MAKE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path too, so a later settings return can't repeat the
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as its maximum-age
     * extra. PlaylistManagerReceiver adopts the list on the LOADED broadcast and falls back to
     * expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.action.LOAD", null, Audio154857.this, Audio154857_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154857_playlist.json");
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows station info or plain item info in the track-info dialog. The lookup state is cleared
     * at once, while removing the progress dialog, filling the fields and showing dialog 2 are
     * posted to uiHandler, so this can be called from any thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String icyMetadata;
                    // Without station info the dialog shows only the item's title and description,
                    // as artist, album and year are blanked below. The empty case is recognised by
                    // reference against what ShoutcastInfo.empty() returns.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        icyMetadata = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // A station title goes under the item title after a blank line: item title
                        // Radio with station title Live News gives "Radio", two line separators,
                        // then "Live News".
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + sep + sep + info.getTitle() : item.title;
                        // The station text lists online or offline status (status 0 means
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        icyMetadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = icyMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.url);
                }
            });
        }
    }

    /**
     * The track-info helpers' hook for a station-info result: the screen's own showTrackInfo.
     */
    static void showTrackInfo(Audio154857 owner, AudioItem item, ShoutcastInfo info) {
        // Lets the track-info helpers deliver a result to a given screen through its private
        // showTrackInfo.
        owner.showTrackInfo(item, info);
    }

    /**
     * The track-info helpers' first step once a lookup has ended: the task and the pending item
     * are cleared, as showTrackInfo does.
     */
    static void clearLoadingState(Audio154857 owner) {
        owner.infoTask = null;
        owner.pendingItem = null;
    }

    /**
     * The track-info helpers' step after the fields are set: the dialog opens scrolled to the top,
     * as in showTrackInfo. onPrepareDialog fills the dialog's views from the fields.
     */
    static void updateTrackInfoViews(Audio154857 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers' step that readies dialog 2 apart from its fields. The screen does
     * nothing there: showDialog(DIALOG_TRACK_INFO) creates the dialog and its view the first time
     * (onCreateDialog) and fills it from the fields each time (onPrepareDialog).
     */
    static void prepareTrackInfo(Audio154857 owner) {
    }

    /**
     * Shows the shuffle mode on its indicator. SEQUENTIAL restores the shuffle drawable in the
     * inactive icon colour; SHUFFLE keeps the current drawable and switches to the accent colour;
     * any other mode gets the plain drawable in the icon colour and returns before the shared tint
     * below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, the service's playlist, the indicator and
     * the PLAYLIST_MODE preference, then shows message if it is non-empty; the options menu passes
     * null, so no toast appears there. SHUFFLE reorders the lists at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // the service's list is only shuffled here when it wasn't already shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.matches(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name and read back by loadShuffleMode through valueOf; commit
        // writes the value before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode on its indicator: OFF uses the plain repeat drawable in the icon
     * colour, ONE_TRACK the repeat-one drawable and ALL_TRACKS the plain drawable, both of these
     * ending with the accent tint applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the screen's playlist, the indicator and the
     * REPEAT_MODE preference, in that order, then shows message when it is non-empty. The service
     * is told even when it holds another screen's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds a two-button dialog in which OK and cancel share one listener, so every listener
     * passed here switches on the button code; the cancel listener covers back presses and other
     * cancels that click neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. playing only counts while the service plays this
     * screen's playlist, so playback started elsewhere leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and a file exists at
     * the path the service builds for it; CacheSyncTask uses it to keep or drop cached states.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A source counts as new when it is non-null and differs from lastBadUrl; the info lookup
     * skips the remote fetch for a source that is not new.
     */
    private boolean isNewSource(String sourceUri) {
        return sourceUri != null && !sourceUri.equals(lastBadUrl);
    }

    /**
     * Write-settings step of setting a sound. The request is stored, then OK opens the system
     * settings screen for this package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult
     * resumes with setPendingRingtone if writing was allowed there; cancel forgets the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev629509.app623843"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
     * service holds a list that neither matches the screen's playlist nor is the same as loaded,
     * the service is left alone. Otherwise, if the lists don't match, loaded's current index is
     * taken from the service; the playback state is copied whenever the service has a list, and
     * loaded becomes the service's playlist with resume position 0.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in loaded,
                    // first as an item and then by URL. For example index 4 while the service
                    // plays what is loaded position 6 gives 6.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside loaded leaves loaded's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps audio-service broadcasts onto the controls. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so playback started from another list doesn't
     * alter this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.STATE");
                intent.getIntExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, as
                // Enum.valueOf rejects anything else, null included.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped zeroes progress, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // zeroes the seek bar and time before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole progress area; updateProgressUi also schedules
                    // progressUpdater, which then runs once a second while playback lasts.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // Paused shows play and starts blinking the current time; the other states
                    // stop the blink through resetStatusBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Every state change redraws the list so its rows can reflect the new state.
                // recyclerView is already set, since onCreate runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the seek bar and the formatted time, so it is in
                // the same units as getDuration, which sets the seek bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev629509.app623843.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, other text is blanked
                // unless the title already reads no_track, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev629509.app623843.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev629509.app623843.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message extra
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev629509.app623843.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED adopts the manager's current playlist with the stored
     * modes, syncs it into the service, shows it, saves it and refreshes the progress area.
     * NOT_LOADED falls back to expanding from resources. EXPANDED adopts the list the same way
     * without saving and hides the spinner; an ERROR whose status is ERROR_EXPANDING hides it too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is connected and has
                // no list or the same list as the old playlist, in which case the new instance is
                // handed to the service as well.
                boolean isSameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from the preferences, so the user's stored choice is put onto the
                // loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio154857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Asks the manager to save the list now that its modes are applied.
                    savePlaylist();
                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateProgressUi();
                    // Blinking resumes when the service is paused on this list, as a state
                    // broadcast may have been missed while the list was loading.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio154857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is handled here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the cache service from the binder, then asks it to merge the shared cache file before
     * selecting this screen's own cache file; both calls run in that order on every connection.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.selectCache("Audio154857_cache.dat");
        }

        /**
         * Clears the bound flag and the cache session; audioCacheService keeps its last reference.
         */
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        /**
         * On connection the service is stored, the controls refreshed and blinking resumed if it
         * is paused on this list; then the playlists are reconciled and pending autoplay runs. An
         * explicit track index wins over autoPlayPending, which plays track 0.
         */
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioBound = true;
            updateProgressUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // An empty service takes the screen's list, with resume position 0 and no
                    // pending resume.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                } else {
                    // When the service already holds the same list, the screen adopts the
                    // service's instance and gives it to the adapter, so both see one current
                    // index and state. A different non-empty list stays in the service untouched.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Autoplay runs here only when the screen already has a playlist; otherwise
                // refreshList tries it once the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed with or without a playlist, from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Only the bound flag is cleared; audioService keeps its reference until onDestroy.
         */
        @Override public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    }

    /**
     * Recomputes accentColor and iconColor and tints the controls. A tintColor of -1 means no
     * colour was given, so the accent becomes the toolbar theme's text colour, keeping the
     * previous accent if that theme can't be resolved; any other value is used as given.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            accentColor = tintColor;
        }
        iconColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
        }
        // Transport buttons, title and times take the accent; the shuffle and repeat indicators
        // take the icon colour until updateShuffleIcon or updateRepeatIcon retints an active one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Hands one playlist item, its folder and the RingtoneManager type to SetRingtoneService. Each
     * refusal shows a long toast: no mounted external storage, no playlist, an index without an
     * item, a live stream, or a ringtone on a device without a phone radio, where notification and
     * alarm sounds are still allowed. SetRingtoneReceiver is registered for that service's
     * RINGTONE_SET and ERROR actions.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio154857.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio154857.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio154857.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio154857.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio154857.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio154857.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time view on first use and skips the update when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index through the service. The screen's playlist moves its current index
     * first, and the item is fetched through the adapter, which shows the same playlist; without
     * an item or a connected service nothing else happens. The service then receives the playlist
     * and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePending(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not bound yet, the play intent itself is used to bind, and bindPending
                // stops onStart from binding a second time.
                if (!audioBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the literal in lower case plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws, so callers pass
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * statusText is set before the view lookup, so the no_track comparisons see the latest title
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays and then save under the
     * playlist file name. A playlist carrying the base path, the current modes and this class name
     * is handed over through the static setCurrentPlaylist before the service starts, and the
     * spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154857_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio154857.this);
        expander.basePath = "Audio154857/playlist_1";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio154857_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154857_track_files);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154857_track_titles);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154857_track_descriptions);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154857_track_types);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154857_playlist.json");
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this screen as click and
     * context-menu listener, later calls swap the playlist into it, and the saved scroll position
     * is restored. Pending autoplay is then tried once and consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio154857));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay fires only while the service is preparing, or paused on a different
                // playlist. For example a launch with AutoPlayTrack 3 while the service is paused
                // on another list plays track 3, while a service paused on this same list keeps
                // its place.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * getPreferences file that keeps the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev629509.app623843.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. loadRepeatMode supplies OFF as the default, so the fallbacks
     * to the playlist, the service and OFF are reached only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored names must be RepeatMode constant names, as written by setRepeatMode;
            // Enum.valueOf rejects anything else.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's state and current index. Nothing is written before the layout manager exists.
     */
    private void saveListPosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service is connected and its playlist is the same as this screen's; most
     * control updates, button actions and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so the result
     * stays true; from there Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as a phone.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the
        // check.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Puts a spinner into the refresh item; before the menu exists the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Removes the spinner and forgets any pending request, so a later menu creation shows none.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshActionPending = false;
    }

    /**
     * Rebuilds the progress area from the service. The seek bar is looked up each time, as onStop
     * clears it. Without a service playing this list, everything resets to zero and no_track and
     * the list is redrawn. Otherwise the bar gets the duration as maximum and the current
     * position, the times are formatted, progressUpdater is scheduled while playing, and user
     * drags become seeks.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            // Before a track is loaded the bar stays at 0 with its previous maximum.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text is written only when no real title is shown yet, so a
                // message already in the title survives the refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getCurrentPosition();
                String label;
                // -1 from the service means no known position or duration; both then show 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    label = TimeFormat.format(currentPos);
                } else {
                    seekBar.setProgress(0);
                    label = "0:00";
                }
                setCurrentTimeText(label);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    label = TimeFormat.format(duration);
                } else {
                    label = "0:00";
                }
                setTotalTimeText(label);
                if (audioService.isPlaying()) {
                    // One post is enough, as progressUpdater reposts itself while playback
                    // continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this screen's playlist; the time text
                    // follows the thumb either way. setProgress calls from code report fromUser
                    // false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the screen's playlist to the playlist file: the list goes through the manager's static
     * setCurrentPlaylist before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.action.SAVE", null, Audio154857.this, Audio154857_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154857_playlist.json");
        Audio154857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the current time visible; does nothing until the time view has
     * been looked up.
     */
    private void resetStatusBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and current time to the service's position and reposts itself after 1000
     * ms while the service plays; it stops once playback stops or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormat.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio154857_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen counts as reachable only under the material theme, as reported by the
     * shared theme checker.
     */
    @Override protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed and a request is
     * pending, it continues to the storage-permission step; otherwise the pending request is
     * dropped. Every result also reaches the base class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setPendingRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio154857_activity_title);
        // Inflates the music controls into the stub; View.NO_ID keeps the id set in the controls
        // layout instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport and indicator buttons all route to onClick; buttons missing from the
        // layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Marked fixed-size so adapter changes don't make the RecyclerView resize itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info, title and refresh state saved by onSaveInstanceState under the same
        // keys; restoringTrackInfo also turns true when a lookup was interrupted.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen leaves the launch's autoplay track alone, as it was taken before.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track starts off unrequested; only an explicit AutoPlayTrack index
        // asks for playback here.
        autoPlayPending = false;
        if (!Audio154857_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable check only runs while the playlist manager is neither loading nor
            // expanding; otherwise the saved flag or the manager's state decides it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio154857_track_types, R.array.Audio154857_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is reused for up to a day unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four track resource arrays
                // with the stored modes and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.basePath = "Audio154857/playlist_1";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio154857_track_files,
                        R.array.Audio154857_track_titles, R.array.Audio154857_track_descriptions,
                        R.array.Audio154857_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, a fresh screen works out expandability itself and a
            // recreated one keeps the restored flags. The spinner shows only for an expansion, not
            // a load.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio154857_track_types, R.array.Audio154857_track_files);
            }
            if (Audio154857_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies others.
        applyThemeColors(-1);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play gives the service this screen's playlist and starts its current track, or track 0
        // without a playlist; nothing happens before the service connects.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio154857.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service when it plays this list; otherwise they
            // only move the screen's selection and redraw the rows, with a toast when there is no
            // playlist.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other position starts
     * that track.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist position and its group id the action, which
     * onContextItemSelected reads back. An invalid position gives no entries; a position without
     * an item still offers the enabled sound and share actions under a generic header.
     */
    @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Offered only on devices with a phone radio, matching the check in setAsRingtone.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled){
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles context actions by group, with the playlist position in the item id. NO_POSITION and
     * unknown groups go to the base class; every handled group returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The lookup starts in onPrepareDialog for the progress dialog, which
                            // reads pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep getService from returning an earlier
                            // PendingIntent holding an earlier track's extras, since extras don't
                            // count when PendingIntents are matched.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            // The play intent carries track, player type, playlist id, manager
                            // prefix, title and a PendingIntent for reloading the playlist file;
                            // it becomes the download's autoplay PendingIntent.
                            Intent actionIntent = new Intent("com.mivorio.dev629509.app623843.audio.action.PLAY", null, Audio154857.this, AudioService.class);
                            actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", id);
                            actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_ID", playlist.id);
                            }
                            actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_MANAGER_PREFIX", Audio154857_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.TITLE", title);
                            }
                            Intent listIntent = Audio154857_PlaylistManager.createLoadIntent(Audio154857.this, "Audio154857_playlist.json");
                            actionIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(Audio154857.this, requestCode, actionIntent, 0);

                            if (playIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts the service with the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD", null, Audio154857.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY_INTENT", playIntent);
                                    Audio154857.this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio154857.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD", null, Audio154857.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", false);
                                Audio154857.this.startService(cacheIntent);
                            } else {
                                audioCacheService.startDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_TRACK_NOW:
                case MENU_GROUP_PLAY_STREAM_NOW:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the chosen row is the current item
                        // of the list the service holds; the service's resume is cleared first.
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlayingThisItem) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio154857.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlayingThisItem) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio154857.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        // Rewinding the current item seeks to 0 and zeroes its cached position;
                        // another item only has its cached position zeroed, which needs the cache
                        // service. The rows redraw only when something changed.
                        boolean positionCleared = false;
                        boolean isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlayingThisItem) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(id), 0);
                            }
                            positionCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(id), 0);
                            positionCleared = true;
                        }
                        if (positionCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DELETE", null, Audio154857.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
                                Audio154857.this.startService(cacheIntent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Each sound entry first needs permission to write system settings, then storage
                // permission in setPendingRingtone; the request code says which sound type to set.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setPendingRingtone(REQUEST_CODE_MAKE_RINGTONE, id);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_MAKE_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setPendingRingtone(REQUEST_CODE_MAKE_NOTIFICATION, id);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_MAKE_NOTIFICATION, id);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setPendingRingtone(REQUEST_CODE_MAKE_ALARM, id);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_MAKE_ALARM, id);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        // Shares the row's description as plain text; the app-name text is used
                        // only when describeTrack returns an empty string.
                        int trackIndex = id;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String title = describeTrack(audioItem);
                                String message = title.length() != 0 ? title : getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Refresh stays in the menu only for expandable playlists, and a spinner requested earlier is
     * applied now that the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Creates the two managed dialogs; the framework calls this once per id and reuses the dialog
     * until removeDialog, calling onPrepareDialog before each show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog so
                    // the next request builds a fresh one; without a running task the dialog just
                    // closes.
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // Inflated only here, once per dialog, so onPrepareDialog refills the same views
                // on every show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo, so a recreated
                                // screen no longer expects it and onPrepareDialog leaves its views
                                // alone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;

        switch (id) {
            // The current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so it can be restored when the expanded list
                // is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With a loaded track the text is "listening to" plus the now-playing text, with
                // the URL appended for remote items; otherwise the screen's current item is
                // described. For example now-playing text Song on a remote stream gives the
                // formatted line, a space and the URL.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                // The app name is the fallback when nothing else produced text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report false, so the item is also passed to
                // super.onOptionsItemSelected.
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop is sent whenever the service is connected, whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Audio154857.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                processed = false;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and clears the flag set during configuration changes.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each show: dialog 2 from the trackInfo fields, dialog 3 by
     * starting the lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set; a dialog restored
                // after being closed keeps its old text.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title. Each section below shows its
                        // heading, divider and text only when its field is non-empty, and hides
                        // all three otherwise.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the text;
                            // trackInfoScrollY brings back a saved offset after recreation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks a loader by source: live streams fetch remote info unless the URL matches
                // lastBadUrl, assets read their file descriptor, and other items read metadata
                // from the URL.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewSource(item.url)) {
                            pendingItem = item;
                            AudioItemLoadCallback cb = new AudioItemLoadCallback(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(cb);
                            infoTask = task;
                            task.execute(item.url);
                        } else {
                            // A URL equal to lastBadUrl shows the item with empty station info
                            // instead of fetching.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        AudioTrackInfoCallback cb = new AudioTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            infoTask = task;
                            try {
                                // Asset paths get the playlist folder as prefix when one is set:
                                // folder songs and URL a.mp3 open songs/a.mp3.
                                String url = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException ex) {
                                // If the asset can't be opened, the lookup state is cleared and an
                                // AudioTrackLoadTask for the item is posted to uiHandler.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new AudioTrackLoadTask(Audio154857.this, item));
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(cb);
                            infoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item an AudioTrackErrorTask is posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new AudioTrackErrorTask(Audio154857.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    // Any mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission answer for a pending request: a grant sets the sound for
     * pendingTrackIndex with the matching RingtoneManager type; a denial or empty result does
     * nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_MAKE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the playlist index here, passed as the first
                    // argument of setAsRingtone.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_MAKE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_MAKE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist after the banner reset: a manager status of EXPANDED
     * reruns the expansion and SAVED reloads the file with the same maximum age onCreate uses; any
     * other status changes nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio154857_PlaylistManager.readStatus(Audio154857.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
                return;
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back under the same keys. The
     * info scroll offset is read live from the view while the dialog is showing; otherwise the key
     * is left out and onCreate's default of 0 applies.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only during a lookup, so its presence tells onCreate a lookup was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action unless a binding exists or is pending,
     * registers the three local receivers once each, and refreshes the controls. Before the
     * connection completes that refresh shows the idle state; onServiceConnected refreshes again.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindPending) {
            bindPending = true;
            String action = "com.mivorio.dev629509.app623843.audio.action.START";
            Intent intent = new Intent(action, null, Audio154857.this, AudioService.class);
            intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev629509.app623843.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev629509.app623843.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev629509.app623843.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev629509.app623843.Audio154857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds, unregisters every receiver and drops cached views so the next
     * onStart begins clean. Hiding the spinner also clears refreshActionPending.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio154857_PlaylistManager.isSavingOrExpanding(Audio154857.this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound || bindPending) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Colours the controls bar with the swatch when one exists (RGB not -1), then retints the
     * controls from the title colour, where -1 selects the theme's colours.
     */
    @Override protected void onToolbarSwatchReady(int RGB, int titleRGB) {
        if (RGB != -1) {
            controlsBackgroundColor = RGB;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(titleRGB);
    }

    /**
     * Cancels any info lookup and drops the service reference before the base class tears down.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
      * Context menu groups.
      */
    private static final int MENU_GROUP_RINGTONE               = 1;
    private static final int MENU_GROUP_NOTIFICATION           = 2;
    private static final int MENU_GROUP_ALARM                  = 3;
    private static final int MENU_GROUP_SHARE                  = 4;
    /**
     * Group ids name the action of a context-menu entry; the entry's item id carries the playlist
     * position.
     */
    private static final int MENU_GROUP_SHOW_TRACK_INFO        = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY         = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD         = 12;
    private static final int MENU_GROUP_CACHE_CANCEL           = 13;
    private static final int MENU_GROUP_PLAY_TRACK_NOW         = 14;
    private static final int MENU_GROUP_PLAY_STREAM_NOW        = 15;
    private static final int MENU_GROUP_PAUSE                  = 16;
    private static final int MENU_GROUP_STOP                   = 17;
    private static final int MENU_GROUP_REWIND                 = 18;
    private static final int MENU_GROUP_CACHE_DELETE           = 19;

    /**
     * These three codes serve both as permission request codes and as the cases setPendingRingtone
     * dispatches on.
     */
    private static final int REQUEST_CODE_MAKE_RINGTONE     = 1;
    private static final int REQUEST_CODE_MAKE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_MAKE_ALARM        = 3;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS    = 50;

    /**
     * Dialog ids for showDialog: 2 is the info dialog, 3 the progress dialog shown while info
     * loads; other ids go to the base class.
     */
    private static final int DIALOG_TRACK_INFO         = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * what the service is playing, off the UI thread. The activity field must be set before
     * execute, as doInBackground dereferences it. It returns whether any record changed, and
     * onPostExecute redraws the list on the UI thread only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio154857 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // reuseCache decides whether existing files count; allowDownload whether queued
                // items start downloading.
                boolean reuseCache = CachePrefs.isCacheEnabled();
                boolean allowDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentItem is compared against
                    // AudioItem.empty(), and the later play-state step also requires
                    // playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached loses that mark when reuse is off or its
                                // file is gone.
                                if (cacheItem.cached) {
                                    boolean keepFile = reuseCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = reuseCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (keepFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not a live stream; PLAYING or STREAMING
                                // records other than the service's current item become STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item of this playlist takes the live state: STREAMING or
                            // PLAYING while the service plays, PAUSED while it is paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepFile = reuseCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!keepFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = reuseCache && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (keepFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Redraws only when a record changed and the task was not cancelled.
         */
        @Override protected final void onPostExecute(Object value) {
            Boolean updated = (Boolean) value;
            if (isCancelled()) {
                return;
            }
            if (updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
