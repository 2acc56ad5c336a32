/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can poll it through the static helpers. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field, which EXPAND reads as its source and SAVE writes out, so both need an earlier LOAD,
 * EXPAND or putTransientPlaylist. CANCEL is handled in onStartCommand, which flags the loader and
 * expander that the worker is using.
 */
package com.mivorio.dev629509.app623843;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154840_PlaylistManager extends IntentService {

   /**
    * Static, so it outlives any one service instance. Holds the last loaded or expanded playlist,
    * or one set through putTransientPlaylist.
    */
   private static Playlist transientPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because the worker thread writes them while onStartCommand and
    * onDestroy read them on the main thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
    * life.
    */
   private volatile boolean cancelled;


   public Audio154840_PlaylistManager() {
      super("Audio154840_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request with a max age of 0, which turns the staleness check off so that a
    * saved copy of any age is accepted.
    */
   static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.action.LOAD", null, context, Audio154840_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Reads the status stored by setStatus, not the field, so it works without a service instance.
    * Returns UNKNOWN until any status has been stored.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         current = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return current;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   public static String getPrefix() {
      return "com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.";
   }

   static Playlist getTransientPlaylist() {
      return transientPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.EXPANDING;
   }

   /**
    * Opens the saved file and rejects it as STALE when it is older than maxAgeMillis or stamped in
    * the future. Otherwise it reads the playlist, marks it FRESH and hands it to AudioService.
    * Every unsuccessful path returns null, and the status says which one occurred.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: a max age of 86400000 ms (one day) and a file saved two days ago give an
               // age of 172800000, which exceeds the limit and yields STALE.
               long age = now - this.loader.timestamp;
               // A max age of zero or less accepts a saved playlist of any age.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               } else {
                  Playlist playlist = this.loader.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
                  return playlist;
               }
            } else {
               // A cancelled loader returns null without changing the status, and onHandleIntent
               // then reports the cancellation.
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }
         } catch (FileNotFoundException e) {
            // Records NOT_FOUND and falls through to the final return null.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
      }

      return null;
   }

   /**
    * The filename and id extras are optional. The current status name is always attached, so
    * receivers can tell which failure occurred.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Every status change goes through here, which keeps the field and the stored copy in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a getStatus call made right afterwards sees the new
            // value.
            editor.commit();
         }

      }
   }

   static void putTransientPlaylist(Playlist ply) {
      transientPlaylist = ply;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException from the write each end in
    * ERROR_SAVING plus an error broadcast. Success sets SAVED and broadcasts the filename.
    */
   private void savePlaylist(Playlist ply, String filename) {
      if(ply != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(ply);
         if(this.loader != null) {
            try {
               this.loader.write(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastSaved(filename);
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING the loader is left running. Otherwise, a pending or running
      // loader is marked CANCELLED, and a pending or running expander is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.action.LOAD".equals(action)) {
            // If the age extra is missing, the default is 86400000 ms (one day). A null or empty
            // filename skips loading and reports ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after loading returns, so a cancel that arrives during
               // the load overrides any result and is reported as CANCELLED_LOADING.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is published through the static field before the broadcast
                     // goes out, because the broadcast carries only the id.
                     transientPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // STALE, NOT_FOUND and ERROR_LOADING all reach receivers through the status extra
               // of this not-loaded broadcast.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         } else if("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist expanded = null;
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND builds a new playlist from the source's metadata plus tracks taken from four
            // string-array resources named by id extras.
            Playlist source = transientPlaylist;
            if(source != null) {
               String sourceId = source.id;
               int filesResId = intent.getIntExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME");
               // A save after expansion needs the boolean extra set and a filename that is not
               // empty.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The source's description, author, link and image URL are copied onto the
                        // expander before build, so the expanded playlist keeps them.
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        currentExpander.description = source.description;
                        currentExpander.author = source.author;
                        currentExpander.link = source.link;
                        currentExpander.imageUrl = source.imageUrl;
                        expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancel during expansion overrides the result and is reported with the source
               // id.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourceId);
                  return;
               }

               if(expanded != null) {
                  // On success, the expanded playlist replaces the source in the static field and
                  // is broadcast by id. It is then optionally saved, which moves the status on to
                  // SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     transientPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, sourceId);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
         } else if("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever playlist the static field holds when this intent is handled.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(transientPlaylist, intent.getStringExtra("com.mivorio.dev629509.app623843.PlaylistManager.extra.FILENAME"));
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // CANCEL is acted on here, on the main thread, because onHandleIntent would see it only
         // after the current job finishes. The flags set here are read by the worker thread.
         if("com.mivorio.dev629509.app623843.Audio154840.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      // super still queues the CANCEL intent, but onHandleIntent has no branch for that action and
      // ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
