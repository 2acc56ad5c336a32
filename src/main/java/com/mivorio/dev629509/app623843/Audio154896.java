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

public class Audio154896 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; only isParentReachable asks it whether the current theme is a
	 * material one.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Created in onCreate with a LinearLayoutManager; saveListPosition and restoreListPosition use
	 * that manager to keep the scroll position across visits.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private static boolean enabled = true;
	/**
	 * Always holds the last text given to setTrackTitle, even when the title view is missing, so
	 * it can be saved under "StatusText" and compared against the no_track placeholder before the
	 * title is overwritten.
	 */
	private String statusText; // track status or name if not playing
	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it once and the share
	 * actions use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row it applies to, kept while
	 * the permission flow waits on dialogs, the settings screen or the permission result; -1 in
	 * both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM; // set in onStart method
	private Toast toast = null;
	/**
	 * Default ARGB colours until applyThemeColors runs; textColor tints the main controls and the
	 * active shuffle or repeat state, iconTint the inactive one.
	 */
	private int textColor = 0xdfffffff; // with transparency
	private int iconTint = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, serviceBinding as soon as bindService is
	 * called; onStart tests both so it doesn't bind twice while a connection is still on its way,
	 * and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int toolbarColor;

	/**
	 * Receives the AudioService instance once binding completes and reconciles it with this
	 * screen's playlist and pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			/*
			 * We've bound to AudioService, cast the IBinder and get
			 * AudioService instance
			 */
			LocalBinder binder = (LocalBinder) rawBinder;
			// The binder hands the service out through a reference; the null checks that follow
			// cover the case where it yields no service.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the control bar now that the service can be asked for position, duration
			// and state.
			updateSeekBar();
			// A service paused on this playlist makes the elapsed time blink, the same signal
			// AudioServiceReceiver gives on a Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list or an empty one is given this screen's list with playback
				// starting from the beginning and no pending resume.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList; // replace whatever we generated in
					audioService.resumePosition = 0; // onCreate with real playlist
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// The launch intent's autoplay track is consumed exactly once here: with
				// AutoPlayTrack=2, playTrackAt(2) runs and the field returns to -1, so a later
				// reconnection does not restart it.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Done after the service is known because the resolve methods fall back to the
			// service's modes when no saved mode can be read.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean cacheBound = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			/*
			 * We've bound to AudioCacheService, cast the IBinder and get
			 * AudioCacheService instance
			 */
			LocalBinder binder = (LocalBinder) rawBinder;
			// Selects the cache file named after this screen, "Audio154896_cache.dat", after
			// asking for "audio_cache.dat" to be merged in.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestMerge("audio_cache.dat");
			cacheService.selectCache(("Audio154896" + "_cache.dat"));
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The session belongs to the connection, so it is dropped with it.
			cacheSession = null;
		}
	};
	private AudioCacheService cacheService;
	private CacheConnectionListener cacheSession;
	/**
	 * Each run toggles the elapsed-time view between visible and invisible; blinkVisible holds the
	 * state the next run applies, and stopBlinking forces the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Feature switches: the context menu only adds the ringtone, notification, alarm and share
	 * entries whose flag is true, and showShareAction decides whether the options menu keeps its
	 * share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the activity's
	 * thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when there is none;
	 * onServiceConnected or refreshTrackList plays it and resets it.
	 */
	private int pendingAutoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean autoPlayFirst;
	/**
	 * Polls the service once a second while it is playing and re-posts itself through the seek
	 * bar; once the service stops playing the chain ends until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			position = audioService.getCurrentPosition();
			// -1 means the service has no position, shown as "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * Volatile so a value written by a load-error callback is seen by the thread that later reads
	 * it in isNewUrl; saved in instance state under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	int trackInfoScrollY;
	/**
	 * The item whose information is being fetched and the task doing it; both are cleared when the
	 * fetch ends, fails or is cancelled, and pendingItem is saved as a parcelable so a recreated
	 * screen can restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private CacheSyncTask cacheTask;
	/**
	 * True while dialog 2 is up; the dialog's OK and cancel handlers clear it and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the playlist comes from the playlist manager service, which makes onStop save it
	 * and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Texts shown by dialog 2, written by showTrackInfo or the metadata callback and kept in the
	 * saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * refreshNeeded decides whether the options menu keeps its refresh item; progressPending
	 * records a spinner request that arrived before that menu item existed.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private MenuItem refreshItem;

	/**
	 * Builds the share text: the title, then album, artist and genre in parentheses joined by ", "
	 * with empty parts skipped, then the URL for remote tracks. Example: title "Song", no album,
	 * artist "Band", genre "Rock", remote URL U gives "Song (Band, Rock) U". With no title only
	 * the URL is used, or an empty string if that is missing too, and a null track gives an empty
	 * description; the result is passed through the listening_to format.
	 */
	private String describeTrack(AudioItem track) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasGenre;
		String description = "";
		if (track != null) {
			description = track.title;
			if (description != null && description.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String genre = track.genre;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasArtist || hasGenre) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasGenre) {
							description += ", " + genre;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasGenre) {
							description += ", " + genre;
						}
					} else {
						if (hasGenre) {
							description += genre;
						}
					}
					description += ")";
				}
				// Remote tracks get their URL appended after a space so the recipient can reach
				// the stream.
				if (track.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += track.url;
				}
			} else {
				description = track.url;
				if (description != null && description.length() > 0) {
					description = track.url;
				} else {
					description = "";
				}
			}
		}
		return (getString(R.string.listening_to, description));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission;
		// if the permission is now granted the storage step runs with the stored code and row,
		// otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control-bar clicks: play, pause and stop are sent to the service as action intents, previous
	 * and next move either the service or only the local selection, and the indicators cycle the
	 * shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id;
		id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// The service is given this screen's list before the play intent, so the index extra
			// refers to the same list; without a playlist index 0 is sent.
			audioService.setPlaylist(this.playlist);
			audioService.resumePosition = 0;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves to the neighbouring track itself;
			// otherwise only the local selection moves and the list is redrawn, with no playback
			// started.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			playlist.previous();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Two-state toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
			// each with a toast.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			// Three-state cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position;
	 * onContextItemSelected switches on the group and reads the row back from the item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem track;
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		track = playlist.getItem(position);
		// The track-info entry is added only when the row has an item; otherwise the header falls
		// back to a generic title.
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio, the same condition setAsSound checks again
		// before setting a ringtone.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int menuItemIndex = item.getItemId();
		// Item id -1 can't name a row, so such items are left to the base class.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case 1: // set ringtone
			if (ringtoneEnabled) {
				// Groups 1 to 3 reuse their group id as request code: with write-settings access
				// the storage step runs at once, otherwise the write-settings confirmation comes
				// first and onActivityResult resumes with the same code and row.
				if (canWriteSettings()) {
					requestStoragePermission(1, menuItemIndex);
				} else {
					requestWriteSettingsPermission(1, menuItemIndex);
				}
			}
			return true;

		case 2: // set notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, menuItemIndex);
				} else {
					requestWriteSettingsPermission(2, menuItemIndex);
				}
			}
			return true;

		case 3: // set alarm
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, menuItemIndex);
				} else {
					requestWriteSettingsPermission(3, menuItemIndex);
				}
			}
			return true;

		case 4: // share
			if (shareEnabled) {
				AudioItem track;
				if (playlist != null) {
					track = playlist.getItem(menuItemIndex);
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
				// A missing row item gives an error toast and no share; a description that comes
				// out empty falls back to the app name.
				if (track != null) {
					String description = describeTrack(track);
					if (description.length() == 0) {
						description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					}
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return true;
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		case 6: // show track info
			if (playlist == null) {
				return true; // went missing
			}
			AudioItem track = playlist.getItem(menuItemIndex);
			if (track == null) {
				return true; // went missing
			}
			// Dialog 3 is the progress dialog; its onPrepareDialog reads pendingItem and starts
			// the fetch.
			pendingItem = track;
			showDialog(3);
			return true;

		// Download then play: the play request is wrapped in a PendingIntent and handed to the
		// cache service, which can send it once the download completes.
		case 11: // download then play
			if (playlist == null) {
				return true; // went missing
			}
			track = playlist.getItem(menuItemIndex);
			if (track == null) {
				return true; // went missing
			}
			// Tracks that can't be downloaded and live streams, which have no end to wait for, are
			// left untouched.
			if (!track.isDownloadable()) {
				return true;
			}
			if (track.type.isLiveStream()) {
				return true; // don't wait for streams to download
			}
			// The two PendingIntents get separate codes from RequestCodes.next(); Android matches
			// PendingIntents by component, action and request code, so equal codes could make one
			// replace the other.
			int requestCode = RequestCodes.next(); // PendingIntent
			Playlist currentPlaylist = this.playlist;
			String title = track.title;

			// Create explicit intent for AudioService
			Intent serviceIntent = new Intent(
					"com.mivorio.dev629509.app623843.audio.action.PLAY",
					null,
					this,
					AudioService.class
			);
			serviceIntent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", menuItemIndex);
			serviceIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null) {
				serviceIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			// The play request carries the row, player type 0, the playlist id, the manager's
			// preferences name, the title when non-empty, and a PendingIntent that loads
			// "Audio154896_playlist.json" through the playlist manager.
			serviceIntent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYLIST_MANAGER_PREFIX",
					Audio154896_PlaylistManager.getPrefsName());

			if (title != null && !title.isEmpty()) {
				serviceIntent.putExtra("com.mivorio.dev629509.app623843.extra.TITLE", title);
			}

			Intent pmIntent = Audio154896_PlaylistManager.createLoadIntent(this, "Audio154896_playlist.json");
			serviceIntent.putExtra(
					"com.mivorio.dev629509.app623843.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0)
			);

			// Pass the serviceIntent in a PendingIntent so the AudioCacheService can start playback
			PendingIntent playNowIntent = PendingIntent.getService(
					this,
					requestCode,
					serviceIntent,
					0
			);
			if (playNowIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			} else {
				// A bound cache service is called directly; otherwise the same request goes out as
				// a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent attached.
				if (cacheService != null) {
					cacheService.download(track.url, false, true, playNowIntent);
				} else {
					intent = new Intent(
							"com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", track.url);
					intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY_INTENT", playNowIntent);
					startService(intent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		case 12: // download
			if (playlist == null) {
				return true; // went missing
			}
			track = playlist.getItem(menuItemIndex);
			if (track == null) {
				return true; // went missing
			}
			if (!track.isDownloadable()) {
				return true;
			}
			if (track.type.isLiveStream()) {
				return true; // don't wait for streams to download
			}
			// Download only: the bound service is asked directly, or a DOWNLOAD intent with
			// AUTOPLAY false is started.
			if (cacheService != null) {
				cacheService.startDownload(track.url);
			} else {
				intent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", track.url);
				intent.putExtra("com.mivorio.dev629509.app623843.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // cancel download
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist == null || cacheService == null) {
				return true;
			}
			track = playlist.getItem(menuItemIndex);
			if (track != null) {
				cacheService.cancelDownload(track.url);
			}
			return true;

		case 16: // pause or resume if current track
			if (audioService == null) {
				return true;
			}
			if (playlist == null) {
				return true; // went missing
			}
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; other rows do nothing.
			if (playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(menuItemIndex)) {
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case 17: // stop if current track
			if (audioService == null) {
				return true;
			}
			if (playlist == null) {
				return true; // went missing
			}
			if (playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(menuItemIndex)) {
					audioService.resumePosition = 0;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case 18: // rewind to start
			if (audioService == null) {
				return true; // went missing
			}
			if (playlist == null) {
				return true; // went missing
			}
			boolean refreshDisplay = false;
			// For the track the service is playing, playback seeks to 0 and the cache's stored
			// position is reset; for any other row only the cache position is reset, which needs a
			// bound cache service. The list is redrawn only when something changed.
			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
				audioService.resumePosition = 0;
				audioService.setResumePending(false);
				audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
				}
				refreshDisplay = true;
			} else if (cacheService != null) {
				cacheService.setPosition(playlist.getUrl(menuItemIndex), 0);
				refreshDisplay = true;
			}
			if (refreshDisplay) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return true;

		case 19: // remove cache file
			if (playlist == null) {
				return true; // went missing
			}
			track = playlist.getItem(menuItemIndex);
			if (track == null) {
				return true; // went missing
			}
			// Deletes the downloaded file through the bound service, or through a DELETE intent
			// when the service is not bound.
			if (cacheService != null) {
				cacheService.deleteDownload(track.url);
			} else {
				intent = new Intent("com.mivorio.dev629509.app623843.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev629509.app623843.extra.FROM_URI", track.url);
				startService(intent);
			}
			return true;

		// Groups 14 and 15 both start playback of the row.
		case 14:
		case 15: // play
			playTrackAt(menuItemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the control panel and list, restores the track-info and menu state saved by
	 * onSaveInstanceState, then chooses how the playlist is obtained. When the playlist manager is
	 * idle, an expandable playlist is loaded from its saved file and a plain one is built at once
	 * from the resource arrays; when the manager is busy, this only records whether a refresh item
	 * is needed and shows the spinner during an expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio154896_activity_title);
		// The stub is inflated with music_controls so the control buttons below can be found; if
		// inflation returns nothing the stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View panel = controls.inflate();
			if (panel == null) {
				controls.setVisibility(View.GONE); // can't find layout
			}
		}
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
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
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
		// Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean hasPendingItem = false;
		// Restores the dialog texts, the pending info item and the menu flags that
		// onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				hasPendingItem = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		// A recreated screen leaves the launch's autoplay track alone, as it was taken before.
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh launch, with -1 meaning no autoplay.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is loading or expanding its result will arrive by broadcast, so no
		// second request is started.
		if (!Audio154896_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio154896_track_types,
					R.array.Audio154896_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits an int before widening
				// to long; a saved playlist older than that is not reused.
				long maxAgeMillis = (1000 * 60 * 60 * 24);
				// reload right away while restoring the track info dialog
				loadPlaylist(!showingTrackInfo && !hasPendingItem ? maxAgeMillis : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the track arrays under
				// base path "Audio154896/playlist_4" with the saved shuffle and repeat modes, then
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.basePath = "Audio154896/playlist_4";
				expander = expander.fromResources(this, R.array.Audio154896_track_files,
						R.array.Audio154896_track_titles, R.array.Audio154896_track_descriptions,
						R.array.Audio154896_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// After recreation playlistExpandable was already restored, so it is recomputed only
			// on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio154896_track_types,
						R.array.Audio154896_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio154896_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Makes the volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 tells applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track information in a view kept in trackInfoView for onPrepareDialog to
	 * fill; dialog 3 is an indeterminate progress dialog whose cancel stops the running task and
	 * removes the dialog so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case 3: // get track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true); // cancel the task before
						pendingTask = null; // calling removeDialog
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed; the refresh item is kept only when
	 * refreshNeeded, and a spinner requested before the menu existed is shown now that the item
	 * can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops a running information fetch and drops the service reference before the activity
		// goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text while it has a track loaded, ignoring the
	 * no_track placeholder and adding the URL of remote items; otherwise it describes the local
	 * current track, and any empty result falls back to the app name. Refresh saves the scroll
	 * position and re-expands the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.share:
			String description = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0
						&& !track.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.url;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						description = describeTrack(playlist.getCurrentItem());
					}
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a loaded playlist; without one the item goes on to
			// the base class.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the scroll position here covers every way of leaving the screen.
		saveListPosition(); // this means we don't have to do it in onStop
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		String title;
		TextView textView;
		View heading;
		TextView text;
		// Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
		// fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or missing title shows track_has_no_title.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					title = getString(R.string.track_has_no_title);
				} else {
					title = trackInfoTitle;
				}
				textView.setText(title);
			}
			heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section has a heading, a divider line and a text; all three are shown
			// when the value is non-empty and hidden otherwise. The same pattern repeats for
			// album, year, station info and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// restore the previous scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Scrolling is posted so it runs after the dialog has laid out its text;
					// scrolling earlier would be clamped to the unmeasured content.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // getting track info
			final AudioItem track = pendingItem;
			// With no pending item there is nothing to fetch, so the progress dialog is removed in
			// a posted runnable, after this prepare call has finished.
			if (track == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// Live streams get station information instead of file metadata.
			if (track.type.isLiveStream()) {
				// A URL whose previous query failed is not queried again; the dialog opens with
				// empty station info instead.
				if (isNewUrl(track.url)) {
					pendingItem = track;
					ShoutcastInfoLoader.ItemLoadListener listener = new ShoutcastInfoLoader.ItemLoadListener() {
						@Override
						public void onItemLoaded(ShoutcastInfo result) {
							showTrackInfo(track, result);
						}

						@Override
						public void onLoadError(String url, int code) {
							// Remembering the failing URL makes the next request for it skip the
							// query.
							lastBadUrl = track.url;
						}
					};
					RemoteInfoTask task = new RemoteInfoTask(listener);
					pendingTask = task;
					task.execute(track.url);
				} else {
					showTrackInfo(track, ShoutcastInfo.empty());
				}
				break;
			}
			pendingItem = track;
			// Metadata results are applied on the handler's thread: the progress dialog goes, the
			// info fields are filled, and dialog 2 is shown.
			MetadataCallback listener = new MetadataCallback() {
				@Override
				public void onTrackInfo(final TrackMetadata metadata) {
					// A null result is handled exactly like a failed fetch.
					if (metadata == null) {
						onMetadataFailed();
						return;
					}
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								String crlf = System.getProperty("line.separator");
								// A non-empty file title follows the track title after a blank
								// line; otherwise the track title stands alone.
								trackInfoTitle = (metadata.title != null && metadata.title.length() > 0)
										? track.title + crlf + crlf + metadata.title
										: track.title;
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
								trackInfoShoutcast = "";
								trackInfoDescription = track.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}

				public void onMetadataFailed() {
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			};
			// Asset tracks are read through the asset manager, so the fetch gets a file descriptor
			// instead of a URL.
			if (track.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				pendingTask = task;
				try {
					String assetName = track.url;
					// A non-empty playlist folder prefixes the asset name: folder "music" and URL
					// "a.mp3" open "music/a.mp3".
					String subfolder = playlist != null ? playlist.folder : null;
					if (subfolder != null) {
						if (!"".equals(subfolder)) {
							assetName = subfolder + "/" + assetName;
						}
					}
					AssetFileDescriptor afd = getAssets().openFd(assetName);
					task.execute(afd);
				} catch (IOException x) {
					x.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			// Any other track's metadata is read from its URL.
			MetadataTask task = new MetadataTask(listener);
			pendingTask = task;
			task.execute(track.url);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the resolved modes; unknown repeat
	 * modes leave the OFF entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int subMenuItemIndex = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(subMenuItemIndex);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int subMenuItemIndex = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					subMenuItemIndex = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subMenuItemIndex = R.id.repeat_mode_single;
					break;
				case OFF:
					break;
				default:
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(subMenuItemIndex);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 are the ones requestStoragePermission used, one per sound type; a grant
		// applies the stored row, and the pending request is cleared afterwards whatever the
		// outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is re-read on return: an EXPANDED status expands again, a SAVED
		// one reloads a file no older than 86,400,000 ms (one day); other statuses change nothing.
		if (playlistExpandable) {
			AdBanner.reset();
			PlaylistStatus status = Audio154896_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View scrollView;
		// The info item is saved only while a fetch is pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while the dialog is up;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the service unless bound or binding, registers the audio,
	 * ringtone and playlist receivers if they are not registered yet, and refreshes the control
	 * bar.
	 */
	@Override
	public void onStart() {
		IntentFilter filter;
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			// Bind to LocalService
			serviceBinding = true;
			// The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
			// creates the service if it isn't running.
			Intent intent = new Intent("com.mivorio.dev629509.app623843.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when their field is null; onStop unregisters them and nulls
		// the fields, so each start and stop pair registers each receiver once.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev629509.app623843.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev629509.app623843.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev629509.app623843.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters all receivers and drops the cached title and seek bar views
	 * so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio154896_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also when only serviceBinding is set releases a bind whose connection had not
		// arrived yet.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no toolbar colour; the text colour is applied in any case, and -1 there makes
		// applyThemeColors read the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int textId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(textId);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access needs no user grant; from API 23
		// Settings.System.canWrite reports it.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		// No telephony manager is treated as having a phone, so the ringtone entry stays
		// available.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true; // this *shouldn't* happen
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Second step of the sound flow: records the code and row, then asks for
	 * WRITE_EXTERNAL_STORAGE if it is missing, showing the rationale dialog first when the
	 * platform asks for one. The answer arrives in onRequestPermissionsResult under the same code;
	 * with the permission already held the sound is set at once and the pending request cleared.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request uses pendingRequestCode as it stands when the button
								// is clicked.
								ActivityCompat.requestPermissions(Audio154896.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step of the sound flow: after confirmation the system's write-settings page for this
	 * package opens with request code 50, and onActivityResult continues with the stored code and
	 * row; declining or cancelling drops them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev629509.app623843"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value; dismissing by
	 * back or touch outside goes to onCancel instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the previous one instead
	 * of queueing behind it; null or empty messages are ignored.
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
	 * Asks the playlist manager to load "Audio154896_playlist.json" if it is no older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and 0 passes the age limit on unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.LOAD",
				null,
				this,
				Audio154896_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154896_playlist.json");
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.SAVE",
				null,
				this,
				Audio154896_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154896_playlist.json");
		// The playlist goes into the manager's static slot before the SAVE request for the same
		// file name that loadPlaylist uses is started.
		Audio154896_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clears the pending fetch, then on the handler's thread replaces the progress dialog with
	 * dialog 2. Without station info only the track title is shown; otherwise the station title
	 * follows after a blank line and the station section lists online or offline (any non-zero
	 * status counts as online), current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are blanked since streams don't carry them here.
	 */
	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcast;
					removeDialog(3);
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = track.title;
						shoutcast = "";
					} else {
						String crlf = System.getProperty("line.separator");
						if (info.getTitle().length() > 0) {
							trackInfoTitle = track.title + crlf + crlf + info.getTitle();
						} else {
							trackInfoTitle = track.title;
						}
						int status = info.status;
						shoutcast = getString((status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast += crlf;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						shoutcast += crlf;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += crlf;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += crlf;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					Audio154896.this.trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(track.url);
				}
			});
		}
	}

	/**
	 * The hooks of the track-info helpers (Audio154896ItemLoadCallback, TrackInfoCallback and
	 * TrackLoadTask). This one shows the station info, as the screen's own listener does.
	 */
	static void showTrackInfo(Audio154896 owner, AudioItem track, ShoutcastInfo info) {
		owner.showTrackInfo(track, info);
	}

	/**
	 * Clears the loading state: no task or item is pending any more.
	 */
	static void clearLoadingState(Audio154896 owner) {
		owner.pendingTask = null;
		owner.pendingItem = null;
	}

	/**
	 * The info views are filled by onPrepareDialog(2) from the fields; here the dialog is set to
	 * open at its top.
	 */
	static void updateTrackInfoViews(Audio154896 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Prepares the info dialog. The screen's own code has no step here (onCreateDialog makes
	 * dialog 2, onPrepareDialog fills it), so nothing is done.
	 */
	static void prepareTrackInfo(Audio154896 owner) {
	}

	/**
	 * Swaps a spinner into the refresh item when it exists; otherwise progressPending makes
	 * onCreateOptionsMenu show it once the menu is built.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any spinner request still waiting for the menu.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE names written by
	 * applyRepeatMode and applyShuffleMode.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev629509.app623843.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; the playlist, then the service, then OFF are used only when
	 * readSavedRepeatMode returns null, which happens only when no preferences are available.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as resolveRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getAppPrefs();
		if (prefs == null) {
			return null;
		}
		// A missing key yields OFF; Enum.valueOf throws IllegalArgumentException if the stored
		// text is not a RepeatMode constant name.
		String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		return Playlist.RepeatMode.valueOf(name);
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		if (prefs == null) {
			return null;
		}
		// A missing key yields SEQUENTIAL, and a stored text that isn't a ShuffleMode name makes
		// valueOf throw.
		String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		return Playlist.ShuffleMode.valueOf(name);
	}

	/**
	 * Creates the adapter the first time, with this activity handling row clicks and context
	 * menus, and afterwards only swaps its playlist; then restores the scroll position and handles
	 * autoplay once both playlist and service are present.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(
					new PlaylistAdapter(
							this,
							this, // listener for clicks on track items
							this,
							playlist,
							R.layout.audio_list_row_audio154896
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// Autoplay starts only when the service is stopped or paused on a different list, so
		// playback already on this list is not restarted. Example: AutoPlayTrack=3 while the
		// service is paused on this same list plays nothing, yet the request is still reset to -1.
		if (pendingAutoPlayTrack >= 0) {
			boolean isSamePlaylist =
					playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isSamePlaylist)) {
				playTrackAt(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean isSamePlaylist =
					playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isSamePlaylist)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and commits the
	 * preference synchronously; clicks pass a toast message, menu choices pass null.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = repeatMode.name();
				editor.putString("REPEAT_MODE", name);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Active repeat modes are tinted with textColor, OFF with iconTint; ONE_TRACK uses the
	 * repeat-one icon and the other modes the plain repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null) {
			return;
		}
		int drawableId = -1;
		int colorFilter = -1;
		switch (repeatMode) {
		case ALL_TRACKS:
			drawableId = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			colorFilter = textColor;
			break;
		case ONE_TRACK:
			drawableId = R.drawable.ic_repeat_one_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			colorFilter = textColor;
			break;
		case OFF:
			drawableId = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			colorFilter = iconTint;
			break;
		default:
			drawableId = R.drawable.ic_repeat_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shuffling makes a new order of play, so it runs only when switching to SHUFFLE. Turning shuffle off
	 * just changes the mode.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list takes the mode too; on SHUFFLE it is reshuffled separately only when
		// there is no local list or it doesn't match the local one.
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylists =
						(playlist == null) || !serviceList.matches(playlist);
				if (differentPlaylists) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", name);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
	 * anything else reset to the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null) {
			return;
		}
		int drawableId = -1;
		int colorFilter = -1;
		switch (shuffleMode) {
		case SEQUENTIAL:
			drawableId = R.drawable.ic_shuffle_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			colorFilter = iconTint;
			break;
		case SHUFFLE:
			colorFilter = textColor;
			break;
		default:
			drawableId = R.drawable.ic_shuffle_black_24dp;
			indicator.setImageDrawable(getResources().getDrawable(drawableId));
			indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			return;
		}
		indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Picks textColor from the caller or, for -1, from the toolbar theme when that attribute
	 * resolves, derives iconTint from the theme (or uses textColor when there is none), then tints
	 * the playback buttons and times with textColor and both mode indicators with iconTint;
	 * updateShuffleIcon and updateRepeatIcon later re-tint the indicators to match the modes.
	 */
	private void applyThemeColors(int fetchedColor) {
		if (fetchedColor == -1) {
			// not set by caller
			int backgroundThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (backgroundThemeResourceId != 0) {
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, backgroundThemeResourceId));
			}
		} else {
			textColor = fetchedColor;
		}
		iconTint = textColor;
		int backgroundThemeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (backgroundThemeResourceId != 0) {
			iconTint = ThemeUtils.getIconColor(
					ThemeUtils.createThemedContext(this, backgroundThemeResourceId), textColor);
		}
		ImageView button;
		button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}
	}

	/**
	 * Scrolls to the row stored by saveListPosition in this activity's own preferences, row 0 when
	 * none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (trackLayoutManager != null) {
			// NO_POSITION, when no row is completely visible or the list is empty, is stored as 0;
			// the playlist's playback state and current index are stored alongside when a playlist
			// exists.
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this screen's, whether or not it is
	 * actually playing; false without service or playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean currentList;
		if (audioService == null || playlist == null) {
			currentList = false;
		} else {
			currentList = playlist.isSameAs(audioService.getPlaylist());
		}
		return currentList;
	}

	/**
	 * False without a bound cache service or a non-empty file name; otherwise checks the file at
	 * the path the cache service derives from that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the track it plays
	 * selected. Callers store the new list in the playlist field first, so this.playlist is
	 * newPlaylist here. A service holding an unrelated list (neither matching nor isSameAs the new
	 * one) is left alone; a service holding no list just receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.isLoggingEnabled();
			if (!currentPlaylist.matches(this.playlist)) {
				if (!currentPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// keep the track that is playing selected in the new list
				int playingIndex = currentPlaylist.getCurrentIndex();
				// The service's own index is trusted only if it points at the item the service is
				// playing; otherwise that item is looked up in the new list, first as an item and
				// then by URL. Example: playing item X, the service index is stale, X sits at row
				// 6 of the new list, so row 6 becomes current; if X isn't found the new list's
				// index is left as it was.
				if (playingIndex == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
					AudioItem playingTrack = audioService.getCurrentItem();
					if (playingTrack != null) {
						playingIndex = newPlaylist.indexOf(playingTrack);
						if (playingIndex == -1) {
							playingIndex = newPlaylist.indexOfUrl(playingTrack.url);
						}
					} else {
						playingIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(playingIndex)) {
					newPlaylist.setCurrentIndex(playingIndex);
				}
			}
			// The new list takes over the service's playback state so its rows show the right
			// status.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * Sets a row as ringtone, notification or alarm sound through SetRingtoneService, which needs
	 * mounted external storage. The row is re-read because the list may have changed since the
	 * index was stored, and live streams, and ringtones on devices without a phone, are refused
	 * with a toast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		Intent intent;
		if (isStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem track = null;
			if (playlist.isValidIndex(trackIndex)) {
				track = playlist.getItem(trackIndex); // in case track was no longer
				// there when pendingTrackIndex
				// was taken
			}
			if (track == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (track.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show(); // can't set live streams
												   // as sounds
				return;
			}
			if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		} else {
			Toast
					.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Moves the local selection even without a service, then needs both an adapter item at that
	 * row and a service to start playback. The title view is dropped so updateSeekBar shows the
	 * new track's text; without a binding the same play intent is used to bind, and
	 * onServiceConnected then refreshes the bar.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track;
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		} else {
			track = null;
		}
		if (track == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setResumePending(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev629509.app623843.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Looks the seek bar up again on each call, since onStop drops it. When the service doesn't
	 * hold this playlist the bar is reset to an idle state with no_track, both times at "0:00" and
	 * the row icons redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) { // this playlist isn't playing
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged(); // scrubs icons
			}
			return;
		}
		seekBar.setEnabled(true);
		// With a track loaded the bar's maximum is the duration and its progress the current
		// position, -1 for either showing "0:00"; the once-a-second updater starts only while
		// playing.
		if (audioService.isTrackLoaded()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when none is shown yet or only the placeholder is, so a
			// status or error text already shown stays.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position;
			String time;
			position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormat.format(position);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTime(time);
			position = audioService.getDuration();
			if (position == -1) {
				time = "0:00";
			} else {
				time = TimeFormat.format(position);
			}
			setTotalTime(time);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position,
										  boolean fromUser) {
				// Only user drags seek, and only when the service still holds this playlist;
				// otherwise only the time text follows the thumb.
				if (!fromUser) {
					return;
				}
				if (audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(position);
					}
					setCurrentTime(TimeFormat.format(position));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Play or pause visibility follows the service's playing state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the screen's list
	 * and is reconciled with the service, a list that could not be loaded is expanded from
	 * resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist playlist;
			String action = intent.getAction();
			if ("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the playlist field changes, since afterwards isSameAs would compare
				// against the new list; true also when the service holds no list yet.
				boolean isPlayingCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Audio154896.this.playlist));
				// The user's saved modes override whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				playlist = Audio154896_PlaylistManager.getPlaylist();
				if (playlist != null) {
					Audio154896.this.playlist = playlist;
					Audio154896.this.playlist.repeatMode = repeatMode;
					Audio154896.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio154896.this.playlist);
					refreshTrackList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					// Writes the freshly loaded list back to the playlist file.
					savePlaylist();
					if (isPlayingCurrentList) {
						audioService.setPlaylist(Audio154896.this.playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar(); // display current playlist status
					// A service paused on this list makes the elapsed time blink again after the
					// reload.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving, because the expand request already
				// asked the manager to save the result.
				boolean isPlayingCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Audio154896.this.playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				playlist = Audio154896_PlaylistManager.getPlaylist();
				if (playlist != null) {
					Audio154896.this.playlist = playlist;
					Audio154896.this.playlist.repeatMode = repeatMode;
					Audio154896.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio154896.this.playlist);
					refreshTrackList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (isPlayingCurrentList) {
						audioService.setPlaylist(Audio154896.this.playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when the manager delivered no list.
				Audio154896.this.hideRefreshItem();
			} else if ("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once saved
			} else if ("com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString;
				statusString = intent.getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus constant name or valueOf throws;
					// only ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						Audio154896.this.hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction;
			intentAction = intent.getAction();
			if (!"com.mivorio.dev629509.app623843.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.mivorio.dev629509.app623843.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static String getEventName() {
		// Lower-cases "Audio_event", giving "audio_event".
		return ("Audio" + "_event").toLowerCase();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Audio154896_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Audio");
	}

	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	protected boolean isParentReachable() {
		// Up navigation is offered only while the theme checker reports a material theme.
		return(themeChecker.hasTheme(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the service's playback state, returning a Boolean that tells onPostExecute whether the list
	 * must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio154896 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			int listPosition;
			String url;
			Boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			if (activity.playlist == null || activity.cacheService == null) {
				return changed;
			}
			boolean allowCache = CachePrefs.isCacheEnabled();
			boolean allowQueue = CachePrefs.isAutoDownloadEnabled();
			boolean serviceAvailable = activity.audioService != null;
			AudioItem currentItem = null;
			boolean playlistIsActive = false;
			if (serviceAvailable) {
				playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// isCurrentTrack is only used together with playlistIsActive, so when the service
				// holds another list no row counts as current.
				currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
			}
			int count = activity.playlist.size();
			for (listPosition = 0; listPosition < count; listPosition++) {
				// Checked on each row so cancel(true) from onStop ends the pass early.
				if (isCancelled()) {
					break;
				}
				AudioItem track = activity.playlist.getItem(listPosition);
				if (track == null) {
					continue;
				}
				url = track.url;
				boolean isCurrentTrack = serviceAvailable && track.isSame(currentItem);
				if (activity.cacheService.containsItem(url)) {
					CacheItem cacheItem = activity.cacheService.getItem(url);
					// A record marked cached whose file is gone, or whose file can't be used
					// because caching is off, is marked not downloaded.
					if (cacheItem.cached) {
						boolean fileExists = allowCache && activity.cachedFileExists(cacheItem.fileName);
						if (!fileExists) {
							activity.cacheService.setDownloaded(url, false);
							changed = true;
						}
					} else {
						// is already cached to phone
						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A DOWNLOADED record not yet marked cached is marked cached if its
							// file exists, otherwise reset to NONE.
							boolean fileExists = allowCache && activity.cachedFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.cacheService.setDownloaded(url, true);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
					if (serviceAvailable) {
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued downloads are started only when auto-download is enabled and the
						// track is downloadable and not a live stream.
						if (allowQueue && cacheState == CacheItem.CacheState.QUEUED) {
							if (track.isDownloadable()) {
								if (!track.type.isLiveStream()) {
									activity.cacheService.startDownload(track.url);
								}
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) {
							// remove playing status from tracks that aren't current
							if (!playlistIsActive || !isCurrentTrack) {
								// A PLAYING or STREAMING mark left on a row that isn't the
								// service's current track becomes STOPPED.
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
				}
				// The current track's mark follows the service: STREAMING or PLAYING while
				// playing, PAUSED while paused, unchanged when stopped.
				if (playlistIsActive && isCurrentTrack) {
					// set cache status on current track
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
						} else {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
						}
						changed = true;
					} else {
						if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			return (changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed;
			// doInBackground returns a Boolean on every path, so the cast holds.
			changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						// scrubs icons
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts in the control bar while the service holds this playlist:
	 * state changes switch buttons, blinking and title, position changes move the bar, now-playing
	 * and error texts go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction;
			intentAction = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return; // prevents onscreen status and track text from getting
				// messed up while another playlist is playing
			}
			if ("com.mivorio.dev629509.app623843.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName;
				stateName = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.STATE");
				intent.getIntExtra("com.mivorio.dev629509.app623843.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Stopped resets bar and time, shows the play button and clears the title unless
				// it already shows the placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(""); // clears status when playing stops
					}
					break;
				// While preparing, the pause button is shown so the user can interrupt buffering.
				case Preparing: // initializing, buffering
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText()); // show name of track
														 // we're playing
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A full updateSeekBar also restarts the once-a-second progress updater.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the elapsed time until the next state
				// change stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their playing icons follow.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // changes the list icon
				}
			} else if ("com.mivorio.dev629509.app623843.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The seek bar is missing between onStop and the next updateSeekBar; position
				// broadcasts arriving then are dropped.
				if (seekBar == null) {
					return;
				}
				int position;
				position = intent.getIntExtra("com.mivorio.dev629509.app623843.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else if ("com.mivorio.dev629509.app623843.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = ""; // prevents metadata on a stream that is
						// finished playing from overwriting playlist current
						// track
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev629509.app623843.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// nothing to update here
			} else if ("com.mivorio.dev629509.app623843.broadcast.ERROR".equals(intentAction)) {
				String message;
				message = intent.getStringExtra("com.mivorio.dev629509.app623843.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Puts an empty playlist carrying the base path, the current modes and this class name into
	 * the manager's static slot, then asks the manager to expand the resource arrays into it and
	 * save the result to "Audio154896_playlist.json". The spinner shows until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev629509.app623843.Audio154896.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio154896_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.basePath = "Audio154896/playlist_4";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio154896_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio154896_track_files);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio154896_track_titles);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio154896_track_descriptions);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio154896_track_types);
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", "Audio154896_playlist.json");
		intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Stopping leaves the elapsed time visible even if the blink ended in its hidden phase;
	 * nothing happens before the time view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The flag is ANDed with isPlayingCurrentPlaylist, so the pause button shows only for this
	 * playlist; exactly one of the two buttons is visible after each call, for each button found.
	 */
	private void updatePlayPauseButtons(boolean playingCurrentPlaylist) {
		playingCurrentPlaylist = playingCurrentPlaylist && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewUrl(String url) {
		// A null URL counts as not new, so it is never queried.
		return (url != null && !url.equals(lastBadUrl));
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view can't be found, so the text survives into the
		// saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Looked up lazily by setTotalTime; unlike the title view and seek bar it is kept across
	 * onStop.
	 */
	private TextView totalTimeView;
}
