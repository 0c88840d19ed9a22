/*
 * Runs playlist work as an IntentService: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving it, one queued intent at a time on the worker thread.
 * The result of each step goes into a static current playlist shared by all callers, and is
 * reported through LocalBroadcastManager. Progress is recorded by setStatus, which also writes the
 * status name into private SharedPreferences so other components can poll it through getStatus and
 * the is* helpers. CANCEL is handled on the main thread in onStartCommand by cancelling whatever
 * the loader and expander fields hold, and the worker checks for this after each long step. EXPAND
 * and SAVE act on the current playlist, so it must have been set by a LOAD or by
 * setCurrentPlaylist.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76612_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and caller. LOAD and EXPAND replace it on success,
    * setCurrentPlaylist replaces it directly, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because it is assigned on the worker thread and read by onStartCommand and onDestroy
    * on the main thread. savePlaylist reuses this field as well.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set by CANCEL in onStartCommand and not reset in this class, so it holds for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
   /**
    * Mirrors the last value written to SharedPreferences by setStatus, and is sent as the STATUS
    * extra in broadcasts.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio76612_PlaylistManager() {
      super("Radio76612_PlaylistManager");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null intent is ignored. Each branch sets a status first and ends with exactly one
      // broadcast, except EXPAND with saving, which also gets the save broadcast.
      if(intent != null) {
         String action = intent.getAction();
         if("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
            // Defaults to 24 hours (86400000 ms) when the extra is absent. A value of 0, as
            // createLoadIntent sends, turns off the age check in loadPlaylist.
            long maxAge = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Checked after loadPlaylist returns, so a cancel that arrived during the load
               // discards even a successfully read playlist.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent i = new Intent();
                     i.setAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     i.addCategory("android.intent.category.DEFAULT");
                     // Assigned before the broadcast goes out, so receivers calling
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                     i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(i);
                  }

                  return;
               }

               // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               Intent broadcast = new Intent();
               broadcast.setAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
               broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(broadcast);
               return;
            }

            // Reached when the filename is missing or empty. A null filename is left out of the
            // error broadcast.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }

         if("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Takes a local snapshot, so a concurrent setCurrentPlaylist cannot change the
            // playlist during expansion.
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               // A missing extra gives 0, and getStringArray rejects 0 with
               // Resources.NotFoundException, which this method does not catch.
               int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String savePath = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
               // A null filename passes this test, because "".equals(null) is false. savePlaylist
               // then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist;
               // A cancel that was received before expansion begins ends the EXPAND here, before
               // any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else {
                  if(playlist != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander expander = this.expander;
                           // Carries the header fields of the source playlist into the expander,
                           // so the playlist built by build() keeps them alongside the expanded
                           // tracks.
                           expander.version = playlist.version;
                           expander.source = playlist.source;
                           expander.format = playlist.format;
                           expander.comment = playlist.comment;
                           expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expandedPlaylist = null;
                        }
                     } else {
                        expandedPlaylist = null;
                     }
                  } else {
                     expandedPlaylist = null;
                  }
               }

               // A cancel that arrived during expand or build discards the result and reports
               // CANCELLED_EXPANDING.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if(expandedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // Replaces the current playlist with the expanded one, so a later SAVE writes
                     // the expanded version.
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  if(saveAfterExpanding) {
                     // savePlaylist overwrites the EXPANDED status with SAVING, then with SAVED or
                     // ERROR_SAVING, and sends its own broadcast.
                     this.savePlaylist(expandedPlaylist, savePath);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // No current playlist, for example EXPAND before any successful LOAD. The error
            // broadcast carries neither a filename nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            // Saves whatever the current playlist holds. A null playlist or an empty filename ends
            // as ERROR_SAVING.
            String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
         }

         // cancelling is handled in onStartCommand
         "com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.CANCEL".equals(action);
      }

   }

   /**
    * Runs on the main thread as soon as the intent arrives, not after it is queued behind running
    * work, which is why CANCEL can interrupt a busy worker. The CANCEL intent is still passed to
    * super, so it is queued, and it does nothing once it reaches onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is skipped while the status is SAVING, because savePlaylist stores its save
      // loader in the same field, and destroying the service would otherwise cancel the save.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Sends a max age of 0, so loads started this way never report STALE.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.action.LOAD", null, context, Radio76612_PlaylistManager.class);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only on the FRESH path. Otherwise it returns null with the status set to
    * STALE, NOT_FOUND or ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // If the loader was cancelled, null is returned and the status is left as LOADING; if
            // it failed without throwing, the status is ERROR_LOADING.
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // For example, with maxAge 86400000 and a timestamp 25 hours old, the age is
               // 90000000, which is greater, so the result is STALE. A timestamp in the future
               // gives a negative age, which is also STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               Playlist playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return null;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the loader field. onDestroy leaves it alone because the status is SAVING at
         // this point.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            if(false) {
               throw new IOException();
            }

            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
      }

   }

   /**
    * commit() writes the preference synchronously, so the new status is stored before the
    * broadcast that follows it. Callers therefore set the status before broadcastError, which
    * reads this.status.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences mPrefs = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager", Context.MODE_PRIVATE);
      if(mPrefs != null) {
         SharedPreferences.Editor ed = mPrefs.edit();
         if(ed != null) {
            ed.putString("STATUS", status.name());
            ed.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
    * if the stored name is not a PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences mPrefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager", Context.MODE_PRIVATE);
      if(mPrefs != null && mPrefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * The ERROR broadcast always carries the current status. The filename and id are added only
    * when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Treats EXPANDING as well as LOADING as loading.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Lets other code install a playlist for EXPAND or SAVE without running a LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * The action and broadcast names start with this prefix. The extra keys do not, since they lack
    * the Radio76612 segment.
    */
   public static String getActionPrefix() {
      return "com.dorvavia.Disco.Radio.Radio76612.PlaylistManager.";
   }
}
