/*
 * Runs playlist load, expand and save requests as an IntentService, so LOAD, EXPAND and SAVE
 * intents are handled one at a time by onHandleIntent on its worker thread. A CANCEL intent is
 * caught earlier, in onStartCommand on the main thread, where it sets a flag, cancels the active
 * loader or expander and stops the service. Every status change goes through setStatus, which
 * keeps it in a field and in SharedPreferences, so the static is* helpers can report progress
 * without a service instance. The static currentPlaylist links the steps: a load sets it, an
 * expansion reads and replaces it, and a save writes it out. Outcomes go out as local broadcasts
 * through a LocalBroadcastManager created in onCreate.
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

/*
 *
 *      Radio165042_PlaylistManager
 *      Loads, expands and saves playlists one at a time in the background.
 *      A CANCEL intent cancels the running operation and stops the service.
 *      Results are sent as local broadcasts. The status is stored in SharedPreferences.
 *
 */

public class Radio165042_PlaylistManager extends IntentService
{
   // actions and broadcasts start with this prefix
   public final static String PLAYLISTMANAGER_ACTION_BASE = "com.dorvavia.Disco.Radio.Radio165042.PlaylistManager.";
   // extras start with this prefix
   public final static String PLAYLISTMANAGER_EXTRA_BASE = "com.dorvavia.Disco.Radio.PlaylistManager.";

   // intents
   public static final String PLAYLISTMANAGER_ACTION_CANCEL = PLAYLISTMANAGER_ACTION_BASE + "action.CANCEL";
   public static final String PLAYLISTMANAGER_ACTION_EXPAND = PLAYLISTMANAGER_ACTION_BASE + "action.EXPAND";
   public static final String PLAYLISTMANAGER_ACTION_LOAD = PLAYLISTMANAGER_ACTION_BASE + "action.LOAD";
   public static final String PLAYLISTMANAGER_ACTION_SAVE = PLAYLISTMANAGER_ACTION_BASE + "action.SAVE";

   // broadcasts
   public final static String PLAYLISTMANAGER_BROADCAST_ERROR = PLAYLISTMANAGER_ACTION_BASE + "broadcast.ERROR";
   /**
    * Payloads: ERROR has STATUS plus FILENAME or PLAYLIST_ID when known; PLAYLIST_LOADED has
    * FILENAME and PLAYLIST_ID; PLAYLIST_NOT_LOADED has STATUS and FILENAME; PLAYLIST_SAVED has
    * FILENAME; PLAYLIST_EXPANDED has PLAYLIST_ID. All of them carry CATEGORY_DEFAULT.
    */
   public final static String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
   public final static String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
   public final static String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
   public final static String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_ACTION_BASE + "broadcast.PLAYLIST_SAVED";

   // extras
   public final static String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
   /**
    * MAX_AGE_MILLISECS falls back to 86400000 when a LOAD intent lacks it, and a value of 0 or
    * less turns the age check off.
    */
   public final static String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_BASE + "extra.PLAYLIST_ID";
   public final static String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
   public final static String PLAYLISTMANAGER_EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_BASE + "extra.STATUS";
   public final static String PLAYLISTMANAGER_EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_BASE + "extra.FILENAME";
   /**
    * The four RES_ID extras are string-array resource ids read by EXPAND; each defaults to 0 when
    * absent and goes to Resources.getStringArray, which throws Resources.NotFoundException for an
    * id that names no array, so an EXPAND intent needs all four.
    */
   public final static String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_BASE + "extra.FILES_RES_ID";
   public final static String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_BASE + "extra.TITLES_RES_ID";
   public final static String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
   public final static String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

   // SharedPreferences file
   public final static String PREFERENCES = "com.dorvavia.Disco.Radio.Radio165042.PlaylistManager";

   // Keys for SharedPreferences
   private final static String PREFERENCES_KEY_STATUS = "STATUS";

   /**
    * The name given to super is used for the IntentService worker thread that runs onHandleIntent.
    */
   public Radio165042_PlaylistManager()
   {
      super("Radio165042_PlaylistManager");
   }

   /**
    * Builds Intent to load a Playlist with no age check.
    */
   static Intent buildLoadIntent(Context context, String filename)
   {
      Intent intent;

      intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Radio165042_PlaylistManager.class);
      intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
      // 0L is put explicitly because onHandleIntent otherwise defaults to one day; with 0,
      // loadPlaylist accepts the file whatever its timestamp.
      intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Loads a Playlist into model.
    * @param maxAgeMillis   loaded playlist must not be older than maxAgeMillis or null is returned. Set maxAgeMillis <= 0 for no check
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist;
      playlist = null;

      // The loader is kept in a field, not a local, so onStartCommand and onDestroy can mark it
      // CANCELLED from the main thread while load runs here.
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The clock is read before load, so the age is measured from the moment the load
            // started.
            long millis = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // A cancelled load leaves the playlist null and the status unchanged, so the caller sees
            // it as cancelled. A failed load leaves the playlist null with ERROR_LOADING.
            if (playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (( ! playlistLoader.isCancelled()) && ( ! playlistLoader.hasFailed()))
            {
               // millis becomes the age of the saved playlist: a timestamp of 1000 and a start
               // time of 5000 give an age of 4000, which passes a one-day limit of 86400000; a
               // timestamp later than the start time gives a negative age, which counts as STALE
               // unless the check is off.
               millis -= playlistLoader.timestamp;
               // <= 0 skips the age check
               if ((maxAgeMillis <= 0) || ((millis >= 0) && (millis <= maxAgeMillis)))
               {
                  // Only this branch sets a result, so null comes back for a stale, missing,
                  // failed or cancelled load, and the caller tells these cases apart by status.
                  playlist = playlistLoader.getPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // AudioService receives the playlist here, before onHandleIntent broadcasts
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException fex)
         {
            // FileNotFoundException is a subclass of IOException, so this clause must stay first
            // or NOT_FOUND would never be stored.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   // status is read from SharedPreferences
   static PlaylistStatus getStoredStatus(ContextWrapper context)
   {
      SharedPreferences prefs;
      PlaylistStatus playlistStatus;
      playlistStatus = PlaylistStatus.UNKNOWN;

      prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

      // A status is read only when the key exists; otherwise UNKNOWN stands. valueOf throws
      // IllegalArgumentException for a string that names no PlaylistStatus constant, and setStatus
      // writes only name() values, so the two stay in step.
      if ((prefs != null) && (prefs.contains(PREFERENCES_KEY_STATUS)))
         playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

      return playlistStatus;
   }

   /**
    * Returns the prefix shared by every action and broadcast name above.
    */
   public static String getActionPrefix()
      { return PLAYLISTMANAGER_ACTION_BASE; }

   /**
    * Sets the current Playlist
    */
   static void setCurrentPlaylist(Playlist model)
      { currentPlaylist = model; }

   /**
    * Saves a Playlist from model
    */
   private void savePlaylist(Playlist model, String filename)
   {
      // A null model, a null filename or an empty filename skips the save and falls through to
      // ERROR_SAVING and an ERROR broadcast; a SAVE intent with no current playlist ends here that
      // way.
      if ((model != null) && (filename != null) && ( ! "".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);

         // The field now holds a save loader; onDestroy sees the SAVING status and leaves it
         // alone, while a CANCEL in onStartCommand still marks it CANCELLED.
         playlistLoader = new Playlist.PlaylistLoader(model);
         if (playlistLoader == null)
            return;

         try
         {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(intent);

            // Returning here keeps the success path away from the error lines below; once the
            // guard has passed, only an IOException from save falls through.
            return;
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   // status stored in SharedPreferences
   private void setStatus(PlaylistStatus value)
   {
      SharedPreferences prefs;
      // The field is set first because broadcastError and the NOT_LOADED broadcast read status;
      // commit writes synchronously, so a getStoredStatus call on any thread right after sees the
      // new value.
      status = value;

      prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREFERENCES_KEY_STATUS, value.name());
            editor.commit();
         }
      }
   }

   // null values are left out of the intent
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so callers run setStatus before calling this.
      intent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
      localBroadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
      { return currentPlaylist; }

   /**
    * These helpers read the stored status, not the field, so they work from any ContextWrapper
    * without a running instance.
    */
   static boolean isExpanding(ContextWrapper context)
      { return (getStoredStatus(context) == PlaylistStatus.EXPANDING); }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = getStoredStatus(context);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus playlistStatus = getStoredStatus(context);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast in onHandleIntent and savePlaylist goes through this broadcaster, and
      // onCreate runs before any intent reaches onStartCommand or onHandleIntent.
      localBroadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // a running save is not cancelled
      if (status != PlaylistStatus.SAVING)
      {
         // for loading phase
         if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
         {
            // The loader is cancelled by writing its state field directly, the same way
            // onStartCommand does it.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }

      // for expanding phase
      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();

      super.onDestroy();
   }

   /**
    * Handles Intents passed in to Service.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // IntentService calls this on its worker thread, one queued intent at a time, and stops the
      // service once the queue is empty.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (PLAYLISTMANAGER_ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
            // one day by default
            long maxAgeMillis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist model;
            // A null or empty filename ends with ERROR_LOADING and an ERROR broadcast, which has
            // no FILENAME extra when the name was null.
            if ((filename != null) && ( ! "".equals(filename)))
               model = loadPlaylist(filename, maxAgeMillis);
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // cancelled by a CANCEL intent, the loader or the expander
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
               // This check comes before the null test on model because a cancelled load returns
               // null with the status still LOADING; without it the NOT_LOADED broadcast would
               // carry LOADING. The cancelled flag stays set for the rest of this service
               // instance.
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (model != null)
            {
               if (model != null)
               {
                  Intent newIntent = new Intent();
                  newIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                  newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist changes only on a successful load, so a failed or stale load
                  // keeps the playlist that was current before.
                  currentPlaylist = model;
                  newIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                  newIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, model.id);
                  localBroadcaster.sendBroadcast(newIntent);
               }
            }
            else
            {
               Intent newIntent = new Intent();
               newIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
               newIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // This status is STALE, NOT_FOUND or ERROR_LOADING.
               newIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
               newIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
               localBroadcaster.sendBroadcast(newIntent);
            }
         }

         else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action))
         {
            // EXPANDING is stored first, so isExpanding and the combined helpers report it even
            // when there is no current playlist and the branch ends with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist model = getCurrentPlaylist();
            if (model != null)
            {
               final String playlistId;
               int filesResId;
               int titlesResId;
               int descriptionsResId;
               int trackTypesResId;
               String filename;
               boolean saveAfterExpanding;

               // The id is taken before expansion so the error broadcasts can name the playlist
               // that was being expanded.
               playlistId = model.id;

               // intent extras
               filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
               titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
               descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
               // An empty filename turns saving off; a missing one leaves it to the boolean extra,
               // and savePlaylist then rejects the null filename with ERROR_SAVING.
               saveAfterExpanding = ( ! "".equals(filename)) && (intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

               Playlist expandedPlaylist = null;
               // cancelled by a CANCEL intent
               if (cancelled)
               {
                  // A CANCEL seen before any work starts ends the run with CANCELLED_EXPANDING and
                  // an ERROR broadcast naming the playlist id.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, model.id);
                  return;
               }
               else if (model != null)
               {
                  Resources rsrc = getResources();
                  if (rsrc != null)
                  {
                     // The expander is kept in the field so a CANCEL or onDestroy on the main
                     // thread can call cancel() on it while expand runs.
                     playlistExpander = new Playlist.PlaylistExpander(model.id, model.name);
                     if (playlistExpander != null)
                     {
                        String[] files = rsrc.getStringArray(filesResId);
                        String[] titles = rsrc.getStringArray(titlesResId);
                        String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        String[] trackTypes = rsrc.getStringArray(trackTypesResId);

                        // copy the playlist's settings, then add the tracks and expand
                        playlistExpander.version = model.version;
                        // The expander is built from id and name only, so version, source, format
                        // and comment are copied from the model by hand.
                        playlistExpander.source = model.source;
                        playlistExpander.format = model.format;
                        playlistExpander.comment = model.comment;
                        // expand returns the expander, so build() chains. A null result leads
                        // to ERROR_EXPANDING.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // cancelled by the expander
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  // Cancellation is checked before the result, so an expansion stopped by the
                  // expander is reported as CANCELLED_EXPANDING, not as EXPANDED or
                  // ERROR_EXPANDING.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }

               if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(model);

                  // broadcast
                  if (expandedPlaylist != null)
                  {
                     Intent newIntent = new Intent();
                     newIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                     newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces currentPlaylist, so a later SAVE or EXPAND
                     // works on it.
                     currentPlaylist = expandedPlaylist;
                     newIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     localBroadcaster.sendBroadcast(newIntent);
                  }

                  // Saving comes after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
                  // first and then PLAYLIST_SAVED or ERROR, and the stored status moves on from
                  // EXPANDED to SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }

            // no current playlist
            else
            {
               // With no current playlist there is no id to report, so the ERROR broadcast carries
               // only the status.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }

         else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action))
         {
            // SAVING is stored here for every SAVE intent; savePlaylist stores it again when its
            // guard passes.
            setStatus(PlaylistStatus.SAVING);

            // an empty or missing filename is reported as an error
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME));
         }

         else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
         {
           // handled in onStartCommand()
         }

         // ignore unknown actions
      }
   }

   /**
    * Every start intent passes through here on the main thread before IntentService queues it, so
    * a CANCEL acts at once, even while the worker thread is inside loadPlaylist or expand.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
         {
            // The flag is volatile so the worker thread sees it at its cancel checks in
            // onHandleIntent; nothing here resets it.
            cancelled = true;

            // cancel loading phase
            if (playlistLoader != null)
               playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            // cancel expanding phase
            if (playlistExpander != null)
               playlistExpander.cancel();

            // stopSelf ends the service, which leads to onDestroy and its own cancel checks.
            stopSelf();
         }
      }

      // The CANCEL intent is still handed to super and queued; onHandleIntent has no work for it.
      return super.onStartCommand(intent, flags, startId);
   }

   // local broadcast sender
   private LocalBroadcastManager localBroadcaster;

   // playlist last loaded, expanded or set
   private  static Playlist currentPlaylist;

   // last status, also stored in SharedPreferences
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // loader and expander of the running operation
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Both fields are volatile because the worker thread assigns them and the main thread reads
    * them in onStartCommand and onDestroy.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;

   // set by a CANCEL intent
   private volatile boolean cancelled;
}
