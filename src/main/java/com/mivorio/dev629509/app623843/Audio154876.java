/*
 * Shows one playlist in a RecyclerView above a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives a bound AudioService through direct calls and action intents. In
 * onCreate the playlist is either built at once from resource arrays or requested from
 * Audio154876_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver; that receiver
 * replaces `playlist`, hands it to the service and redraws the list. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both and saves an expandable
 * playlist, so those steps must stay paired. Shuffle and repeat modes are kept in a private
 * SharedPreferences file and pushed to both the local and the service playlist. Context-menu
 * actions (set as ringtone, share, download, track info) carry the row position as the menu item
 * id, and set-as requests park their code and position in pendingRequestCode/pendingRequestIndex
 * across permission prompts.
 */
package com.mivorio.dev629509.app623843;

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
import android.content.res.AssetFileDescriptor;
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
 * Activity that lists the tracks of the Audio154876 playlist and controls their playback.
 */
public class Audio154876 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
// ------------------------------ FIELDS ------------------------------

  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * whether this activity matches "material".
   */
  private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

  /**
   * Holds the last toolbar swatch color from onToolbarSwatchReady; it is written only when that
   * color is not -1.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitleText; it is saved as "StatusText", restored into the title on
   * recreation, and compared with the no_track string to decide whether the title may be
   * overwritten or cleared.
   */
  private String statusText;

  /**
   * Several methods call recyclerView.getAdapter() without a null check, so onCreate must assign
   * this before any click, broadcast or service callback arrives.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only when onCreateOptionsMenu kept the refresh item; while null, showRefreshAction
   * records the request in startProgressWhenReady instead.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu consumes
   * it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps or removes the refresh item; true whenever the
   * playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * May stay null until a load or expand broadcast arrives; most handlers check for null and show
   * error_no_playlist instead.
   */
  private Playlist playlist;
  /**
   * Assigned in onServiceConnected; onStop unbinds without clearing it and onDestroy is where it
   * is set to null.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * audioBound and bindRequested together stop onStart from binding twice; onStop resets both
   * after unbinding.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  /**
   * Tracks the cache service binding; cacheService itself is the field the handlers test.
   */
  private boolean cacheBound;
  /**
   * These feature switches gate both the context-menu entries that are added and the actions
   * onContextItemSelected performs for them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * View references are looked up lazily and cached; onStop drops trackTitleView and seekBar so
   * they are fetched again later.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * Asks for track 0 to be played once the service and list are both ready; onServiceConnected and
   * refreshList clear it after acting.
   */
  private boolean pendingAutoPlay;

  /**
   * Local broadcast manager used for every register and unregister, so broadcasts from the
   * services stay inside this app process.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private CacheConnectionListener cacheSession;
  /**
   * Each receiver field is null while unregistered; onStart registers only when the field is null
   * and onStop nulls it after unregistering.
   */
  private PlaylistManagerReceiver playlistReceiver;

  // Handler for dynamic delay + post action
  private final Handler handler = new Handler();
  /**
   * True while the track info dialog (id 2) is shown; saved with the instance so onPrepareDialog
   * refills it after recreation, and cleared by the dialog's button and cancel listeners.
   */
  boolean showingTrackInfo;

  // Heading text fields
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;

  // Description text field
  String trackInfoDescription;

  // Content view of the track info dialog
  private View trackInfoView;

  // Scroll position for track info description
  int trackInfoScrollY;

  // Toast used to display non-permanent messages
  private Toast toast = null;

  // Color for normal icons
  private int normalIconColor = 0xDFFFFFFF;

  // Color for inactive shuffle and repeat icons
  private int inactiveIconColor = 0xDFFFFFFF;
  /**
   * Item whose info is being fetched for the progress dialog (id 3); it is parcelled into saved
   * state, and its presence makes onCreate request the playlist with a zero max age.
   */
  AudioItem pendingItem;

  // Set-as request waiting for a permission
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, -1 means no set-as request is waiting; both survive the
   * rationale dialog, the system write-settings screen and the runtime permission prompt, and are
   * cleared once a result arrives or the user declines.
   */
  private int pendingRequestIndex = -1;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a recreation
   * for a configuration change.
   */
  private boolean configChanging;

  /**
   * Running metadata task; cancelling the progress dialog or destroying the activity cancels it
   * and drops the reference.
   */
  TrackInfoTask metadataTask;
  /**
   * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
   */
  private PlaylistSyncTask cacheTask;
  /**
   * Uri of the last live stream whose remote info failed to load; hasNewTrackInfo returns false
   * for it so the next request skips the network fetch and shows the basic info.
   */
  volatile String lastBadUrl;

  /**
   * -1 until onCreate resolves it with AppInfo.getAppNameId; used to build the fallback share text.
   */
  int appNameId = -1;

  /**
   * True when the track resource arrays describe a playlist that the manager must expand; saved
   * across recreation and checked in onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * Display rotation captured in onCreate, -1 if no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed by
   * onServiceConnected or refreshList, whichever has both playlist and service first.
   */
  private int autoPlayTrack = -1;

  /**
   * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is distinct from the
   * activity's getPreferences file used for the list scroll position.
   */
  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("com.mivorio.dev629509.app623843.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Receives the AudioService instance after bindService and reconciles the service's playlist
   * with this screen's before any queued autoplay runs.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {

      // We've bound to the service, get its instance from the binder
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      audioBound = true;
      // With audioService now set, updateSeekBar can enable the bar and show the position if the
      // service is playing this playlist.
      updateSeekBar();

      if (audioService != null) {
        // A service left paused on this playlist starts the blinker so the paused state shows in
        // the time text.
        if (isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) blinker.start();
        }
      }

      // Reconciliation needs both lists; if the playlist is still loading, PlaylistManagerReceiver
      // does the hand-over later through syncPlaylistWithService.
      if (playlist != null && audioService != null) {
        // Look for queued assignment by automatic playlist load
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          // A matching service playlist is adopted as-is so the screen and the service share one
          // instance, with its current index and player state; the adapter is pointed at it too.
          if (playlist.isSameAs(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) pa.setPlaylist(currentPlaylist);
          }
        } else {
          // An empty or missing service playlist is replaced by ours, with any pending resume
          // cleared so playback starts from the beginning.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumePending(false);
        }

        // An explicit AutoPlayTrack wins over pendingAutoPlay; both are cleared so a later rebind
        // does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators are redrawn here because the service may now supply modes; getShuffleMode and
      // getRepeatMode still prefer the stored preferences.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName arg0) {
      audioBound = false;
    }
  };

  /**
   * Binding callbacks for AudioCacheService; the data and cache file names must be set before the
   * service is used by this screen.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {

      // We've bound to the service, get its instance from the binder
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.requestMerge("audio_cache.dat");
      cacheService.selectCache("Audio154876_cache.dat");
    }

    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Drops cacheSession along with the binding.
      cacheSession = null;
    }
  };
  /**
   * Each run toggles the current-time view between visible and invisible, producing the blink
   * while paused; stopBlinking stops it and forces the view visible again.
   */
  private BlinkController blinker =
      new BlinkController(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      });
  private boolean blinkVisible = false;

  /**
   * Polls the service once a second and reschedules itself only while the service reports playing,
   * so pausing ends the loop; it also ends when audioService or seekBar is null, which onStop
   * causes by nulling seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // If the Service has stopped, don't bother with this.
      if (audioService == null) return;
      if (seekBar == null) return;

      int currentPosition = audioService.getCurrentPosition();
      // -1 means the service has no position; the bar gets -1 and the time text falls back to
      // "0:00", while a valid position is formatted with TimeFormat.
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        setCurrentTimeText(TimeFormat.format(currentPosition));
      } else {
        seekBar.setProgress(currentPosition);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };
// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface ContextMenuListener ---------------------

  /**
   * Fills the context menu of a playlist row.
   *
   * @param contextMenu        the contextMenu to modify
   * @param position The position of the clicked item.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int position) {
    // The menu is filled only for an index the playlist accepts, so an out-of-range position
    // yields an empty menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        // Each entry encodes the action in its group id and the row position in its item id;
        // onContextItemSelected decodes both, so these numbers must match its switch cases.
        contextMenu.add(6 /* track info */, position,  /* order */0,
            R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires a telephony radio, which hasTelephony reports.
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(1, position,  /* order */0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(2, position,  /* order */0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(3, position,  /* order */0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, position,  /* order */0,
            R.string.audio_context_menu_share);
      }
    }
  }

// --------------------- Interface ItemClickListener ---------------------

  /**
   * Handle a click on an item in the RecyclerView. We play the clicked track.
   *
   * @param position The position of the clicked item.
   */
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrackAt(position);

    // Values for the analytics event
    eventName();
    getActivityTitleForAnalytics();
  }

// ------------------------ CANONICAL METHODS ------------------------

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio154876_activity_title);
  }

// -------------------------- OTHER METHODS --------------------------

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the parent screen can be reached, passing "material".
    return parentChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the system write-settings screen; since that screen
    // returns no useful result code, canWriteSettings is checked again and, if granted, the parked
    // request continues with the storage-permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
          requestSetAsPermission(pendingRequestCode, pendingRequestIndex);
        }
      } else {
        // Denial at the settings screen abandons the parked set-as request.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play always gives our playlist to the service and starts the track at the playlist's
        // current index, or index 0 when there is no playlist; e.g. current index 4 sends
        // TRACK_INDEX 4.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
        startService(intent);
        // Values for the analytics event
        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service; otherwise
      // only the local cursor moves and the list is redrawn to show the new current row.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button flips between two states, while the repeat button cycles OFF,
      // ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * This method handles the selection of a context menu item.
   *
   * @param item the selected MenuItem
   * @return true
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position set in onCreateContextMenu; -1 marks items that
    // are not ours, which go to the superclass.
    int menuItemIndex = item.getItemId();
    if (menuItemIndex == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1: // set as ringtone
        if (ringtoneEnabled) {
          // Changing system sounds needs the write-settings permission first; without it the user
          // is sent to the system screen, and onActivityResult resumes the request from there.
          if (canWriteSettings()) {
            requestSetAsPermission(1, menuItemIndex);
          } else {
            requestWriteSettingsPermission(1, menuItemIndex);
          }
        }
        break;
      case 2: // set as notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSetAsPermission(2, menuItemIndex);
          } else {
            requestWriteSettingsPermission(2, menuItemIndex);
          }
        }
        break;
      case 3: // set as alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSetAsPermission(3, menuItemIndex);
          } else {
            requestWriteSettingsPermission(3, menuItemIndex);
          }
        }
        break;
      case 4: // share
        if (shareEnabled) {
          // Share text comes from the track description; a null item or missing playlist leaves it
          // empty and only a toast is shown, with no share intent.
          String textToShare = "";
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              textToShare = buildTrackDescription(audioItem);
              // If the built description is empty, the text falls back to listening_to with the
              // app name.
              if (textToShare.length() == 0) {
                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (textToShare.length() > 0) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
          }
        }
        break;
      case 12: // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemIndex);
          // Downloads are offered for downloadable, non-live items; the bound cache service queues
          // directly, otherwise a DOWNLOAD intent starts the service with AUTOPLAY false.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            Intent intent;
            if (cacheService != null) {
              cacheService.startDownload(audioItem.url);
            } else {
              intent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 11: // play once downloaded
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Builds a PLAY intent for AudioService with the row index, playlist id, manager
            // prefix and title, to be fired by the cache service once the download finishes.
            int contextMenuItemRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String audioTitle = audioItem.title;
            Intent playFromIntent = new Intent("com.mivorio.dev629509.app623843.audio.action.PLAY",
                null, this, AudioService.class);
            playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX",
                menuItemIndex);
            playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_MANAGER_PREFIX",
                Audio154876_PlaylistManager.getPrefsPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.TITLE", audioTitle);
            }

            // Intent for Audio154876's PlaylistManager to load the playlist
            Intent loadPlaylistIntent = Audio154876_PlaylistManager.createLoadIntent(this,
                "Audio154876_playlist.json");

            // Each PendingIntent takes a fresh code from RequestCodes.next(), because getService
            // returns the existing PendingIntent when both request code and intent match, which
            // would replace an earlier request's extras.
            PendingIntent loadPlaylistPendingIntent =
                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
            playFromIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_LOAD_INTENT",
                loadPlaylistPendingIntent);

            PendingIntent onDownloadedPendingIntent =
                PendingIntent.getService(this, contextMenuItemRequestCode,
                    playFromIntent, 0);

            // Download proceeds only if the PendingIntent was created; otherwise a toast says the
            // audio service could not be started.
            if (onDownloadedPendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true,
                    onDownloadedPendingIntent);
              } else {
                Intent intent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY_INTENT",
                    onDownloadedPendingIntent);
                startService(intent);
              }
              // Values for the analytics event
              eventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 19: // delete download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemIndex);
          if (audioItem != null) {
            // Deleting works whether or not the cache service is bound, falling back to a DELETE
            // intent.
            if (cacheService != null) {
              cacheService.deleteDownload(audioItem.url);
            } else {
              Intent intent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
        }
        break;
      case 13: // cancel download
        // Cancelling a download needs the bound cache service; without it nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem elem = playlist.getItem(menuItemIndex);
          if (elem != null) {
            cacheService.cancelDownload(elem.url);
          }
        }
        break;
      case 14:
      case 15: // play
        // Groups 14 and 15 both play the row.
        playTrackAt(menuItemIndex);
        // Values for the analytics event
        eventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing, so choosing them on another row is ignored.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(menuItemIndex)) {
          audioService.resumePosition = 0;
          audioService.setResumePending(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(menuItemIndex)) {
          audioService.resumePosition = 0;
          audioService.setResumePending(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18: // seek to beginning
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          // For the current track the service seeks to 0; in every case a bound cache service also
          // stores position 0 for the track key, and the list is redrawn only when something
          // changed.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
            }
            refresh = true;
          } else if (cacheService != null) {
            cacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
            refresh = true;
          }

          if (refresh) {
            // Refresh the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      case 6: // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemIndex);
          if (audioItem != null) {
            // The item is parked for onPrepareDialog, which starts the info fetch when the
            // progress dialog (id 3) is prepared.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group consumes the selection, including cases whose guards did nothing.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio154876_activity_title);

    // Inflate the music_controls layout
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) stub.setVisibility(View.GONE);
    }

    // Retrieve the play button
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    // Retrieve the pause button
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    // Install the prev / next listeners
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // The recycler is required by this layout; the code does not check it for null.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

    boolean trackInfoPending = false;
    // Restores track info fields, status text and refresh flags; the dialogs themselves are
    // recreated by the framework and refilled in onPrepareDialog.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A parcelled pending item means a track-info fetch was running before recreation.
      if (pendingItem != null) trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitleText(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      // The intent may request a track to start once playback is possible; a recreated screen
      // leaves it alone, as it was taken before.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // pendingAutoPlay always starts false on creation; only autoPlayTrack can request playback
    // from the launching intent.
    pendingAutoPlay = false;

    // When the manager is idle, an expandable playlist is requested from it, while a plain one is
    // built at once from the four resource arrays and shown.
    if (!Audio154876_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio154876_track_types, R.array.Audio154876_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A track info dialog showing or pending forces max age 0, so any saved playlist is
        // reloaded; otherwise a saved copy up to 86400000 ms (24 hours) old is accepted.
        long maxAgeMillis = (showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
        requestPlaylistLoad(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.basePath = "Audio154876/playlist_2";
        Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
            R.array.Audio154876_track_files, R.array.Audio154876_track_titles,
            R.array.Audio154876_track_descriptions, R.array.Audio154876_track_types);
        filledExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClassName = getClass().getName();
        // The built playlist uses AUTOMATIC load mode with the stored shuffle and repeat modes and
        // is keyed by this class name.
        playlist = filledExpander.build();
        refreshList();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the playlist; on a fresh start
      // the expandable flag is recomputed, on recreation the saved flags stand, and the spinner is
      // shown while expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio154876_track_types, R.array.Audio154876_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio154876_PlaylistManager.isExpanding(this)) showRefreshAction();
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBanner.load(this, layout);

    Display display = ((WindowManager) getSystemService
    (Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // -1 asks applyThemeColors to derive the icon color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Creates the track info dialog and the progress dialog shown while the info loads.
   *
   * @param id the dialog identifier
   * @return the newly created dialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 3 is the progress dialog shown while track info loads; dialog 2 shows the loaded
    // info.
    switch (id) {
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the running fetch, forgets the item and
            // removes the dialog so it is rebuilt fresh next time; with no task running, cancel
            // does nothing extra.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position; both listeners clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When the share action is wanted it is forced into the toolbar with the share icon; otherwise
    // it is removed from the menu.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a refresh started before the
    // menu existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the content ad when the delayed ad load fires.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBanner.load(this, adLayout);
  }

  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean consumed = false;
    // This option only shows the no_current_track toast.
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
    } else if (id == R.id.refresh) {
      // The scroll position is saved before expanding so restoreListIndex can return there when
      // the new list arrives.
      saveListState();
      expandPlaylist();
      // Values for the analytics event
      eventName();
      getActivityTitleForAnalytics();
      consumed = true;
    } else if (id == R.id.repeat_mode_all) {
      // Repeat choices are consumed only when a playlist exists; the shuffle choices never set
      // consumed and so also reach the superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
    } else if (id == R.id.share) {
      // Share text prefers the service's now-playing text (ignoring the no_track placeholder) plus
      // the uri of a remote item, then the playlist's current item, then listening_to with the app
      // name.
      String textToShare = "";
      if (audioService != null && audioService.isTrackLoaded()) {
        String npText = audioService.getNowPlayingText();
        if (npText != null && npText.length() > 0 &&
            !npText.equals(getString(R.string.no_track))) {
          textToShare = getString(R.string.listening_to, npText);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (textToShare.length() > 0) textToShare += ' ';
          textToShare += audioItem.url;
        }
      } else if (playlist != null) {
        int currentTrack = playlist.getCurrentIndex();
        if (currentTrack != -1) {
          textToShare = buildTrackDescription(playlist.getCurrentItem());
        }
      }
      if (textToShare.length() == 0) {
        textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
      }
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
      startActivity(shareIntent);
      consumed = true;
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      consumed = true;
    }
    // Unconsumed items, and the shuffle items, go to the superclass.
    return consumed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves scroll position, player state and current track index to the activity preferences each
    // time the screen pauses.
    saveListState();
    configChanging = false;
  }

  /**
   * Fills in the track info dialog, or starts loading the info of the selected track
   * while the progress dialog is shown.
   *
   * @param id     the dialog identifier
   * @param dialog the dialog instance
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled from the trackInfo fields only while showingTrackInfo is set and its
    // content view exists.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          // An empty or missing title shows track_has_no_title.
          CharSequence title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title);
          text.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, rule and text when its value is empty, so a live stream
        // with only status info shows just title and stream status.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so it runs after the new
            // text is laid out, when the ScrollView has content to scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                                }
                              }
              );
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
        // Dialog 3 starts the fetch for pendingItem; without an item, a posted task removes the
        // dialog.
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          // Live streams fetch remote station info unless their uri failed before, in which case
          // the basic item info is shown at once.
          if (audioItem.type.isLiveStream()) {
            if (hasNewTrackInfo(audioItem.url)) {
              pendingItem = audioItem;
              ShoutcastInfoLoader.ItemLoadListener callback =
                  new AudioScreenItemLoadCallback(this, audioItem);
              RemoteInfoTask task = new RemoteInfoTask(callback);
              metadataTask = task;
              task.execute(new String[]{audioItem.url});
            } else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = audioItem;
            MetadataCallback callback = new AudioScreenTrackInfoCallback(this, audioItem);
            // Asset tracks are read through an AssetFileDescriptor, with the playlist's
            // folder prefixed; e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              metadataTask = task;
              try {
                String path = audioItem.url;
                String assetFolder = playlist != null ? playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  path = assetFolder + '/' + path;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;

                if (handler != null) {
                  handler.post(new AudioScreenTrackLoadTask(this, audioItem));
                }
              }
            } else {
              // Other tracks pass their uri to a MetadataTask; its callback shows basic info on
              // both success and failure.
              MetadataTask task = new MetadataTask(callback);
              metadataTask = task;
              task.execute(new String[]{audioItem.url});
            }
          }
        } else {
          if (handler != null) handler.post(new AudioScreenTrackErrorTask(this));
        }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio item that matches the current shuffle mode and repeat mode each time the
    // menu opens; repeat defaults to the off item.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(checkedId);
        if (item != null) item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
        }
        item = subMenu.findItem(checkedId);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handle the user response.
   *
   * @param requestCode  the request code identifying the permissions being requested
   * @param permissions  permissions[0] is the permission being requested
   * @param grantResults grantResults[0] is a flag indicating whether the permission
   *                     was granted
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The parked request is cleared after every result, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return from the background an expandable playlist is refreshed: EXPANDED status triggers
    // a new expand, SAVED triggers a load accepting a copy up to 24 hours old.
    if (playlistExpandable) {
      AdBanner.reset();
      PlaylistStatus status = Audio154876_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the coming recreation as a configuration change; onPause resets it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a fetch is pending, so its absence after restore means
    // no fetch to resume.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read only while it is shown; otherwise the last stored
    // trackInfoScrollY is dropped from the saved state.
    if (showingTrackInfo && trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds at most once per start; BIND_AUTO_CREATE creates the service if needed, and
    // onServiceConnected finishes the setup.
    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev629509.app623843.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Register to receive messages from AudioService
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev629509.app623843.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev629509.app623843.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Register to receive messages from SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev629509.app623843.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Register to receive messages from our PlaylistManager
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Refreshes the controls for the current service state; before binding completes this shows
    // the no-track state.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Audio154876_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again.
    if (audioBound || bindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these views makes later calls fetch them again, and a null seekBar ends
    // progressUpdater's loop.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  // -------------------------- OVERRIDE METHODS --------------------------

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int itemIconColor) {
    // -1 means no swatch color; icon colors are still refreshed from itemIconColor.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null) view.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(itemIconColor);
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does nothing.
  }

  /**
   * Sets the layout of this screen.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


// ------------------------ GETTERS ------------------------

  private boolean canWriteSettings() {
    // Before Android M the write-settings permission is granted at install, so only M and later
    // ask Settings.System.canWrite.
    return Build.VERSION.SDK_INT <
        Build.VERSION_CODES.M ||
        Settings.System.canWrite(this);
  }

  /**
   * Yields "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label string; any other type throws
   * IllegalArgumentException, so callers pass only ringtone, alarm or notification.
   */
  private String getSetTypeLabel(int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resourceId);
  }

  /**
   * Stored preference wins; since the preference read falls back to OFF when the key is missing,
   * the playlist and service fallbacks apply only if getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences sharedPreferences = getPrefs(this);
    // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; the
    // default covers a missing key.
    return sharedPreferences != null ? Playlist.RepeatMode.valueOf(
        sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences sharedPreferences = getPrefs(this);
    // Same rule as loadRepeatMode, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
    return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(
        sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

// --------------------------- METHODS ---------------------------

  private void requestSetAsPermission(int requestCode, int menuItemIndex) {
    // The request is parked first so onRequestPermissionsResult can finish it; the permission
    // request code equals the set-as code, 1 ringtone, 2 notification, 3 alarm.
    pendingRequestCode = requestCode;
    pendingRequestIndex = menuItemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the dialog explains first; only its positive button
      // issues the runtime request, other choices and cancel drop the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Audio154876.this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                } else {
                  pendingRequestCode = -1;
                  pendingRequestIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Storage already granted: apply the sound type now and clear the parked request.
    switch (requestCode) {
      case 1:
        setAsRingtoneType(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtoneType(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtoneType(menuItemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }

  /**
   * Parks the request and explains why write-settings access is needed; the positive button opens
   * the system screen for this package with request code 50, which onActivityResult handles.
   */
  private void requestWriteSettingsPermission(int requestCode, int menuItemIndex) {
    pendingRequestCode = requestCode;
    pendingRequestIndex = menuItemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev629509.app623843"));
              startActivityForResult(intent, 50);
            } else {
              pendingRequestCode = -1;
              pendingRequestIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same listener is passed for both buttons and tells them apart by its which argument; the
    // cancel listener covers dismissal without a button.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the last one;
   * null or empty messages are ignored.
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
   * Shuffling the local list and the service list separately; the service list is shuffled only
   * when it does not hold the same items as ours, so a list holding our items is not shuffled a
   * second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.matches(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getPrefs(this);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes the preference synchronously, so getShuffleMode sees the new value at
        // once.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      // The service gets the repeat mode through its setter, while our playlist's field is set
      // directly; the preference is then stored for future launches.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getPrefs(this);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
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
   * SEQUENTIAL shows the shuffle icon in inactiveIconColor, which applyThemeColors sets to the
   * theme's inactive color, while SHUFFLE uses normalIconColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveIconColor;
          break;
        case SHUFFLE:
          color = normalIconColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
      // ALL_TRACKS the repeat icon, both in the normal color applied after the switch.
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveIconColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalIconColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalIconColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when playback is on and the service is playing this playlist; otherwise
    // play shows.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, the item exists, it is not a live stream
   * and, for ringtones, that the device has telephony; then SetRingtoneService does the work and
   * reports through local broadcasts.
   */
  private void setAsRingtoneType(int menuItemIndex, int type) {
    boolean hasExternalStorage = isExternalStorageMounted();
    if (!hasExternalStorage) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem audioItem = playlist.isValidIndex(menuItemIndex) ?
          playlist.getItem(menuItemIndex) : null;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void applyThemeColors(int itemIconColor) {
    // -1 derives the normal icon color from the toolbar theme; if the theme resolves to 0, the
    // current normalIconColor is kept.
    if (itemIconColor == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        itemIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
        normalIconColor = itemIconColor;
      }
    } else {
      normalIconColor = itemIconColor;
    }

    // The inactive color starts equal to the normal color and is derived from the toolbar theme
    // when one resolves; shuffle and repeat start tinted with it, other controls with the normal
    // color.
    inactiveIconColor = normalIconColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveIconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeResId),
          normalIconColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
        imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
        imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView view = (TextView) findViewById(R.id.track_title);
    if (view != null) view.setTextColor(normalIconColor);

    view = (TextView) findViewById(R.id.time_current);
    if (view != null) view.setTextColor(normalIconColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
        imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
        imageView.setColorFilter(normalIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
        imageView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
        imageView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

    view = (TextView) findViewById(R.id.time_total);
    if (view != null) view.setTextColor(normalIconColor);
  }

  /**
   * Builds "title (album, artist, year)" from the non-empty parts; e.g. title "Song" with only
   * artist "Band" gives "Song (Band)", and a remote item appends a space and its uri; the result
   * is always wrapped in listening_to.
   */
  private String buildTrackDescription(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      CharSequence titleCS = audioItem.title;
      if (titleCS != null && titleCS.length() > 0) {
        String title = titleCS.toString();
        CharSequence albumCS = audioItem.album;
        CharSequence artistCS = audioItem.artist;
        CharSequence yearCS = audioItem.year;

        boolean hasAlbum = albumCS != null && albumCS.length() > 0;
        boolean hasArtist = artistCS != null && artistCS.length() > 0;
        boolean hasYear = yearCS != null && yearCS.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += albumCS.toString();
            if (hasArtist) {
              details += ", " + artistCS.toString();
            }
            if (hasYear) {
              details += ", " + yearCS.toString();
            }
          } else if (hasArtist) {
            details += artistCS.toString();
            if (hasYear) {
              details += ", " + yearCS.toString();
            }
          } else if (hasYear) {
            details += yearCS.toString();
          }
          details += ')';
          title = details;
        }

        description = audioItem.isRemote() ?
            ((title.length() > 0 ? title + ' ' : title) + audioItem.url) : title;
      } else {
        // With no title, the description is the uri, or empty if there is none.
        String url = audioItem.url;
        if (url != null && url.length() > 0) description = audioItem.url;
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Asks the manager to load the saved playlist file; a copy older than maxAgeMillis is not used,
   * and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.action.LOAD", null,
        this, Audio154876_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME",
        "Audio154876_playlist.json");
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Gives the manager an empty playlist carrying this screen's cache folder, load mode, modes and
   * key, then asks it to expand the resource arrays into it and save the result; the spinner stays
   * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio154876_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.basePath = "Audio154876/playlist_2";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Playlist emptyPlaylist = expander.build();
    Audio154876_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio154876_track_files);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio154876_track_titles);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio154876_track_descriptions);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio154876_track_types);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME",
        "Audio154876_playlist.json");
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * False for a null uri and for the uri that last failed, so failed streams are not queried
   * again.
   */
  private boolean hasNewTrackInfo(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * A missing TelephonyManager is treated as having telephony; otherwise any phone type other than
   * PHONE_TYPE_NONE counts.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * True when the service's playlist matches ours; the receivers and controls use this to ignore
   * playback of other playlists.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * A cached file counts only when the cache service is bound, the name is non-empty and the file
   * exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Scrolls back to the first item index saved by saveListState, or 0 if none was saved.
   */
  private void restoreListIndex() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist cursor always moves; playback starts only if the adapter has an item at the index
   * and the service is set.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping trackTitleView lets updateSeekBar replace the title with the new now-playing
      // text.
      trackTitleView = null;
      // If not bound, the same PLAY intent is used to bind, and onServiceConnected refreshes the
      // controls later.
      if (!audioBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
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

  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updateSeekBar() {
    // The bar is fetched fresh every time because onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Active path: enable the bar, take max and position from the service, fill title and times,
      // and start the one-second updater while playing.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only if it has no view yet, no text, or still shows no_track, so
          // a custom status text survives.
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set each time; only user drags seek the service, and only when it
        // plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Otherwise the controls show the idle state: disabled bar, zero times, play button and
      // no_track title, and the list is redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Starts the refresh action's progress now if the menu item exists, or remembers the request
   * until the menu is created.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      // Show it once the menu has been created
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Stops the blinker and leaves the current-time view visible; it does nothing until that view
   * has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hands the newly loaded playlist to the audio service, keeping the service's current
   * track selected when the service was playing a matching playlist.
   */
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Without a service or a new list nothing happens; a service with no playlist simply receives
    // the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.isLoggingEnabled();
        // When the service holds a different instance that matches the new list, its current track
        // is carried over: its own index is kept if it still points at the service's current item,
        // else that item is looked up in the new list by identity, then by uri; e.g. an item that
        // moved from 3 to 5 leaves the new list at 5.
        if (!currentPlaylist.matches(playlist)) {
          // A service playing a non-matching playlist keeps it; the new list is not handed over.
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int audioServiceCurrentIndex = currentPlaylist.getCurrentIndex();
          if (audioServiceCurrentIndex == -1 || !AudioItem.areSame(
              currentPlaylist.getItem(audioServiceCurrentIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            // The list has changed, so find the current item index
            if (currentTrack != null) {
              audioServiceCurrentIndex = newPlaylist.indexOf(currentTrack);
              if (audioServiceCurrentIndex == -1) {
                audioServiceCurrentIndex = newPlaylist.indexOfUrl(currentTrack.url);
              }
            } else {
              audioServiceCurrentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(audioServiceCurrentIndex)) {
            newPlaylist.setCurrentIndex(audioServiceCurrentIndex);
          }
        }
        // The new list takes the service's playback state before the service receives it, with
        // resumePosition reset.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

// ------------------------ LISTENER METHODS ------------------------

  private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
    // ShoutcastInfo.empty() is compared by reference; real station info appends the song title
    // after a blank line and builds status, listener, peak, max and bitrate lines.
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = (shoutcastInfo.getTitle().length() > 0) ?
          (audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle()) :
          audioItem.title;
      String status = getString(shoutcastInfo.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline);
      trackInfoShoutcast = status + lineSeparator +
          getString(R.string.metadata_current_listeners,
              shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
          lineSeparator +
          getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
          lineSeparator +
          getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are always empty here, so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * The task and pending item are cleared immediately; the dialog swap is posted to the handler
   * created with the activity, so callbacks from any thread change dialogs on that handler's
   * thread.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog is shown, with its scroll reset
          // to the top.
          removeDialog(3);
          setTrackInfo(audioItem, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewTrackInfo(audioItem.url);
        }
      });
    }
  }

  /**
   * Shows the station info of item on owner, as owner's own showTrackInfo does.
   */
  static void showTrackInfo(Audio154876 owner, AudioItem item, ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  /**
   * Forgets the finished fetch: its task and pending item, as showTrackInfo does first.
   */
  static void clearLoadingState(Audio154876 owner) {
    owner.metadataTask = null;
    owner.pendingItem = null;
  }

  /**
   * After the fields are filled and before the dialog shows: its scroll goes back to the top.
   */
  static void updateTrackInfoViews(Audio154876 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * Dialog 2 needs nothing else beforehand: showDialog(2) creates it (onCreateDialog) and fills it
   * from the fields (onPrepareDialog), which is all showTrackInfo relies on.
   */
  static void prepareTrackInfo(Audio154876 owner) {
  }

  /**
   * Publishes our playlist through the manager's static current playlist before starting SAVE,
   * since the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.action.SAVE", null,
        this, Audio154876_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME",
        "Audio154876_playlist.json");
    Audio154876_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      // First call creates the adapter with this activity as click, context-menu and item
      // listener; later calls only swap the playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio154876));
    } else {
      PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
      if (pa != null) pa.setPlaylist(playlist);
    }

    restoreListIndex();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // True when our playlist matches the service's; autoplay runs when the service is stopped,
        // or paused on a different playlist, so playback of this playlist is not restarted.
        boolean currentPlaylistIsSame = playlist.isSameAs(currentPlaylist);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentPlaylistIsSame)) {
          playTrackAt(autoPlayTrack);
        }
        // autoPlayTrack is consumed even when the conditions blocked playback.
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        Playlist currentPlaylist = audioService.getPlaylist();
        boolean currentPlaylistIsSame = playlist.isSameAs(currentPlaylist);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentPlaylistIsSame)) {
          playTrackAt(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

// -------------------------- INNER CLASSES --------------------------

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Results of SetRingtoneService need no handling here.
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String extra;
      int seekPosition;
      // Broadcasts are ignored while the service plays another playlist.
      if (!isPlayingThisPlaylist()) return;
      if ("com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED".equals(action)) {
        extra = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.STATE");
        intent.getIntExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing or unknown value throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
        switch (state) {
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            // Playing and Preparing stop the blinker, Paused starts it, and Stopped resets the bar
            // and clears a real track title.
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) blinker.start();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Preparing:
            if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
        }
        // The list is redrawn after every state change so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          seekPosition = intent.getIntExtra("com.mivorio.dev629509.app623843.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        extra = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while the service is stopped and a real title is shown, the
        // title is cleared instead of updated.
        if (extra == null || extra.length() == 0) {
          extra = getString(R.string.no_track);
        }
        else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          extra = "";
        }
        setTrackTitleText(extra);
      } else if ("com.mivorio.dev629509.app623843.broadcast.ERROR".equals(action)) {
        // Service error messages replace the track title; a broadcast without a message changes
        // nothing.
        extra = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.ERROR_MESSAGE");
        if (extra != null) {
          setTrackTitleText(extra);
        }
      }
    }
  }

  /**
   * Remote station info callback; failure records the uri in lastBadUrl so later requests skip
   * the fetch, and both outcomes end in showTrackInfo.
   */
  private class AudioScreenItemLoadCallback
      implements ShoutcastInfoLoader.ItemLoadListener {
    final Audio154876 activity;
    final AudioItem audioItem;

    AudioScreenItemLoadCallback(Audio154876 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
    }

    @Override
    public void onLoadError(String url, int code) {
      activity.lastBadUrl = audioItem.url;
    }

    @Override
    public void onItemLoaded(ShoutcastInfo info) {
      activity.showTrackInfo(audioItem, info);
    }
  }

  /**
   * Metadata results are not used; both outcomes show the item's own info with empty station data.
   */
  private class AudioScreenTrackInfoCallback implements MetadataCallback {
    final Audio154876 activity;
    final AudioItem audioItem;

    AudioScreenTrackInfoCallback(Audio154876 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
      activity.showTrackInfo(audioItem, ShoutcastInfo.empty());
    }
  }

  /**
   * Posted when an asset cannot be opened, so the info dialog still shows the item's basic fields.
   */
  private class AudioScreenTrackLoadTask implements Runnable {
    final Audio154876 activity;
    final AudioItem audioItem;

    AudioScreenTrackLoadTask(Audio154876 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
    }

    @Override
    public void run() {
      activity.showTrackInfo(audioItem, ShoutcastInfo.empty());
    }
  }

  /**
   * Posted when the progress dialog has no item to load; it just removes the dialog.
   */
  private class AudioScreenTrackErrorTask implements Runnable {
    final Audio154876 activity;

    AudioScreenTrackErrorTask(Audio154876 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // PlaylistManager has loaded a playlist from storage.
      if ("com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or one
        // matching the old one, so it receives the loaded list afterwards.
        boolean audioServicePlaylistIsSame =
            audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist));

        // Modes are read before the swap so the user's stored choices override those saved in the
        // loaded file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist audioItems = Audio154876_PlaylistManager.getCurrentPlaylist();
        if (audioItems != null) {
          // Update our playlist from the file we just loaded
          playlist = audioItems;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the possibly changed playlist for future runs
          savePlaylist();

          if (audioServicePlaylistIsSame) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          // After the controls are refreshed, a service paused on this playlist starts the
          // blinker.
          updateSeekBar();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
              }
            }
          }
        }
      }
      // The saved playlist could not be loaded
      else if ("com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed or stale load falls back to expanding from the resource arrays, which also
        // saves the result.
        expandPlaylist();
      }
      // PlaylistManager has expanded and saved the playlist.
      else if ("com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same hand-over as PLAYLIST_LOADED without the extra save, since the manager saves after
        // expanding; the spinner is hidden even if no playlist was delivered.
        boolean audioServicePlaylistIsSame =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist audioItems = Audio154876_PlaylistManager.getCurrentPlaylist();
        if (audioItems != null) {
          // Update our playlist from the expanded one
          playlist = audioItems;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (audioServicePlaylistIsSame) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev629509.app623843.Audio154876.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusCodeString = intent.getStringExtra(
            "com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS");
        if (statusCodeString != null) {
          // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by
          // hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's entries with files on disk and with
   * playback; `activity` must be set before execute, and onPostExecute redraws the list when any
   * entry changed.
   */
  final class PlaylistSyncTask extends AsyncTask {
    Audio154876 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean updateList = false;
      Playlist p = activity.playlist;
      if (p != null && activity.cacheService != null) {
        // Get values from CachePrefs
        boolean cachingEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        // If we are connected to an audio service, get the current playlist and current track
        if (activity.audioService != null) {
          // This will be true if the playlist is the service's current playlist
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Outside the service's playlist, AudioItem.empty() stands in for the current item so no
          // row counts as current.
          AudioItem currentItem = isCurrentPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrentTrack = item.isSame(currentItem);
              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  // A cached entry whose file is gone or whose caching is off loses its cached
                  // flag; a DOWNLOADED entry becomes cached if the file exists, else returns to
                  // NONE.
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(uri, false);
                    updateList = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updateList = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, QUEUED downloadable non-live items are queued again;
                // PLAYING or STREAMING entries that are not the service's current track become
                // STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.url);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updateList = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri,
                        CacheItem.CacheState.PLAYING);
                  }
                  updateList = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updateList = true;
                }
              }
            }
          }
        } else {
          // Nothing is playing, so only check the cached files
          int n = activity.playlist.size();
          // Without a service only the cache flags are checked, using the same file rules as
          // above.
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                updateList = true;
              }
            }
          }
        }
      }

      // Result tells onPostExecute whether to redraw; it is false when there is no playlist or no
      // bound cache service.
      return Boolean.valueOf(updateList);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object o) {
      boolean  updateList = ((Boolean) o).booleanValue();
      // No redraw after cancellation or when the recycler is gone.
      if (!isCancelled() && updateList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
