/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus both in a field and under the "STATUS"
 * key of private SharedPreferences, so other components can query progress through the static
 * getStatus helpers. onHandleIntent dispatches on the intent action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources and may then save it, and SAVE writes the current playlist.
 * Cancellation is handled in onStartCommand, which sets a volatile flag and cancels the active
 * loader or expander; onDestroy does the same unless a save is under way. The static
 * currentPlaylist is shared by every instance in the process and is replaced after each successful
 * load or expansion.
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

public class Radio165044_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcast names use this prefix, while extras use PACKAGE_PREFIX, so receivers
   * must read extras with the exact keys defined below.
   */
  private static final String ACTION_PREFIX =
    "com.dorvavia.Disco.Radio.Radio165044.PlaylistManager.";

  private static final String PACKAGE_PREFIX =
    "com.dorvavia.Disco.Radio.PlaylistManager.";

  /**
   * Name of the private preferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFS_NAME =
    "com.dorvavia.Disco.Radio.Radio165044.PlaylistManager";

  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME =
    PACKAGE_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS =
    PACKAGE_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    PACKAGE_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
    PACKAGE_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    PACKAGE_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String BROADCAST_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";


  /**
   * A new loader is created for each load or save; it is volatile because onStartCommand and
   * onDestroy read it on the main thread while the worker thread replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; both the LOAD and EXPAND branches overwrite
   * it before broadcasting.
   */
  private static Playlist currentPlaylist;

  /**
   * Set only in onStartCommand and never cleared, so once it is true every later intent this
   * instance handles takes its cancellation path.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError reads this field rather than the preferences, so setStatus must run before any
   * error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  public Radio165044_PlaylistManager() {
    super("Radio165044_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * A max age of 0 disables the age check in loadPlaylist; an intent built without this extra gets
   * the default of 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent =
      new Intent(
        ACTION_LOAD, null, context, Radio165044_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }


  /**
   * Returns UNKNOWN when no status has been written yet; PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
      PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        playlistStatus = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }

  /**
   * True only while an EXPAND intent is being handled; SAVING and LOADING return false.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING ||
      playlistStatus == PlaylistStatus.EXPANDING;
  }

 static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING ||
      playlistStatus == PlaylistStatus.EXPANDING;
  }


  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. When cancelled
   * the status is left as it was, normally LOADING; when failed it is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    // A fresh loader per call means cancel or failure state from an earlier load is not carried
    // over.
    playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (playlistStore != null) {

      try {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long currentTime = System.currentTimeMillis();
        playlistStore.load(this, filename);

        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

          long ageMillis = (currentTime - playlistStore.timestamp);

          // Example: timestamp 1000, currentTime 5000 and maxAgeMillis 3000 give an age of 4000,
          // which is over the limit, so the status becomes STALE. A timestamp later than
          // currentTime gives a negative age, which is also STALE unless maxAgeMillis is 0 or
          // less.
          if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
          {
          playlist = playlistStore.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent checks for
          // cancellation, so it can receive a playlist that is later reported as
          // CANCELLED_LOADING.
          AudioService.onPlaylistLoaded(playlist);
          }
          else {
          setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename, or
   * an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);

      if (playlistStore != null) {

        try {
          playlistStore.save(this, filename);
          this.setStatus(PlaylistStatus.SAVED);
          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(playlistSavedIntent);
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {

    status = newStatus;

    // commit() writes synchronously, so a getStatus call from another component made right after
    // this method returns sees the new value.
    SharedPreferences prefs = this.getSharedPreferences(
      PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction(BROADCAST_ERROR);
    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
    // Null arguments leave their extras out, so receivers must expect EXTRA_FILENAME or
    // EXTRA_PLAYLIST_ID to be missing.
    if (filename != null) {
      playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(playlistErrorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager; onCreate runs before any onHandleIntent call, so
    // it is always set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // The loader is not marked cancelled while the status is SAVING, so a save in progress is left
    // to finish.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }

    if (playlistBuilder != null) {
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
        playlistBuilder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long millisecondsToLive = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {

          Playlist playlist = loadPlaylist(filename, millisecondsToLive);

          // Cancellation from any of three sources counts: the service flag, the loader's own
          // state, or an expander cancelled during an earlier EXPAND.
          if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
            (playlistBuilder == null || !playlistBuilder.isCancelled())) {

            if (playlist != null) {
              if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the loaded playlist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
              }

            }
            else {
              Intent playlistNotLoadedIntent = new Intent();
              playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
              playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
          }
          else {
            // This overwrites FRESH or STALE, even if the file loaded completely, and
            // currentPlaylist is left unchanged.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        Resources resources = null;
        Playlist playlists = Radio165044_PlaylistManager.getCurrentPlaylist();
        Playlist playlist = null;
        String originalPlaylistId = null;

        if (playlists != null) {

          originalPlaylistId = playlists.id;
          // Each resource id defaults to 0 when its extra is missing; Resources.getStringArray
          // throws Resources.NotFoundException for an id that does not exist, so callers must
          // supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null one passes this test, and savePlaylist then
          // reports ERROR_SAVING.
          boolean saveAfterExpanding = !("".equals(filename)) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlists.id);
            return;
          }
          else {

            if (playlists != null) {
              resources = getResources();

              if (resources != null) {
                playlistBuilder = new Playlist.PlaylistExpander(playlists.id, playlists.name);

                if (playlistBuilder != null) {

                  // compile the playlist
                  String fileArray[] = resources.getStringArray(filesResId);
                  String titleArray[] = resources.getStringArray(titlesResId);
                  String descriptionArray[] = resources.getStringArray(descriptionsResId);
                  String trackTypesArray[] = resources.getStringArray(trackTypesResId);

                  // The new playlist is built with the current playlist's id, name and metadata,
                  // so only its tracks differ.
                  playlistBuilder.version = playlists.version;
                  playlistBuilder.source = playlists.source;
                  playlistBuilder.format = playlists.format;
                  playlistBuilder.comment = playlists.comment;

                  playlist = playlistBuilder.expand(fileArray, titleArray, 
                    descriptionArray, trackTypesArray).build();
                }
              }
            }
          }

          // Cancellation is checked again after expand because onStartCommand can cancel the
          // expander while it runs; the error carries the original playlist's id.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the previous playlist here, before currentPlaylist is replaced
            // by the newly built one.
            AudioService.onPlaylistExpanded(playlists);

            if (playlist != null) {
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(playlistExpandedIntent);
            }

            // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        }
        else {
          // Without a current playlist there is nothing to expand, and the error broadcast carries
          // neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {

        // savePlaylist sets SAVING again itself; setting it here also covers the case where
        // savePlaylist rejects its arguments before doing so.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Radio165044_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread as soon as an intent is delivered, before the IntentService
   * queues it, which is how CANCEL reaches work already running on the worker thread. The CANCEL
   * intent is still passed to super and queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {

      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
