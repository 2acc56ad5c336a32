/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The current playlist is kept in a static
 * field. A successful load or expand stores it there, and expand and save read it back, so EXPAND
 * and SAVE act on whatever the last load or expand produced. Every status change is written both
 * to a field and to shared preferences, so other components can poll it through readStatus and the
 * is... helpers. A CANCEL intent is caught in onStartCommand on the main thread, which lets it
 * flag work already running on the worker thread.
 */
package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev629509.app623843.Playlist.PlaylistExpander;
import com.mivorio.dev629509.app623843.Playlist.PlaylistLoader;
import com.mivorio.dev629509.app623843.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154884_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
	 * its name, and onDestroy checks it. These fields are volatile because onStartCommand and
	 * onDestroy read them on the main thread while onHandleIntent writes them on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;	
	private LocalBroadcastManager broadcaster;
	
	private static final String PACKAGE_NAME = "com.mivorio.dev629509.app623843";	
	/**
	 * Name of the shared-preferences file that holds the status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio154884" + ".PlaylistManager";
	private static final String ACTION_BASE = PACKAGE_NAME + ".Audio154884" + ".PlaylistManager.";
	/**
	 * Extras use a prefix without the Audio154884 segment that actions and broadcasts carry.
	 */
	private static final String EXTRA_BASE = PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * Exposes the prefix shared by the action and broadcast names, for callers matching them.
	 */
	public static String getPrefix() {
		return ACTION_BASE;
	}
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
	 * maxAge is above zero; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio154884_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio154884_PlaylistManager() {
		super("Audio154884_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper even when no service instance is alive, and they report the last status
	 * written.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus pls = Audio154884_PlaylistManager.readStatus(cw);
		return (pls == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = Audio154884_PlaylistManager.readStatus(cw);
		return (pls == PlaylistStatus.LOADING
				|| pls == PlaylistStatus.EXPANDING);
	}	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = Audio154884_PlaylistManager.readStatus(cw);
		return (pls == PlaylistStatus.SAVING
				|| pls == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a LOAD or
		// EXPAND already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone, so destroying the service does not mark a
		// save's loader cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first; loadPlaylist then replaces it with FRESH, STALE,
				// NOT_FOUND or ERROR_LOADING, or leaves it when the open is cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with no extra the limit is 86400000 ms, so a file saved 25 hours ago is
				// STALE; createLoadIntent passes 0, which accepts any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is not broadcast as loaded; the expander is checked too because a
					// cancel stops whichever worker is set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null) {
						if (pl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							Audio154884_PlaylistManager.currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell the outcomes apart by this status name, which
						// loadPlaylist set.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// the playlist to expand is handed over through a static field
				Playlist pl = Audio154884_PlaylistManager.currentPlaylist;
				if (pl != null) {
					final String plId = pl.id;
					// A missing resource id extra reads as 0.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expanding started skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources r = getResources();
						if (r != null) {
							// Kept in the field so a CANCEL or onDestroy on the main thread can
							// call cancel on it while addTracks runs.
							expander = new PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] filenames = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.author = pl.author;
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.link = pl.link;
								
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancelled flag wins over a built result, so a cancel
					// during addTracks reports CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist makes later SAVE requests write the
							// expanded version.
							Audio154884_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Runs on this worker thread right after expanding, so it finishes before
						// any queued intent is handled.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist; currentPlaylist may be null if nothing
				// was loaded yet, which ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = Audio154884_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader stored in the loader field, replacing any loader a previous
	 * load left there. A null playlist, a null or empty filename, and an IOException from write
	 * all fall through to ERROR_SAVING and an error broadcast; only a completed write returns
	 * early with SAVED.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return; 
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it parses the stored enum
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			final String statusStr = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * Updates the field before persisting. Every broadcast that carries a status reads the field,
	 * so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		putStatus(KEY_STATUS, status_);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, which is why each caller runs setStatus first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void putStatus(final String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus returns the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only on a fresh, successful read; every other path returns null, with
	 * the status saying why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before open, so the age excludes the time spent opening the
				// file.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 172800000 ms before now, age
					// is 172800000, over the limit, so the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// the saved playlist is too old to be used
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}
				// When open is cancelled, pl stays null and the status stays LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return pl;
	}
}
