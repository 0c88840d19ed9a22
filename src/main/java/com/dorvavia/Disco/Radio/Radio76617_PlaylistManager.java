/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is also written to shared
 * preferences, so the static readStatus helpers let other components check progress without
 * binding to the service. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and expand and save read it, so a load (or setCurrentPlaylist) must come before
 * them. Cancel requests are caught in onStartCommand on the main thread and signal the running
 * loader or expander through volatile fields shared with the worker thread.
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

public class Radio76617_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Written on the worker thread by loadPlaylist, savePlaylist and the expand branch, and read or
   * changed on the main thread by onStartCommand and onDestroy, hence volatile; each holds the
   * last one created, which may already be finished.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel request and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts send its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so it is shared across service instances and with the getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist;

  public Radio76617_PlaylistManager() {
    super("Radio76617_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because onHandleIntent runs queued intents one by one, so a cancel
    // queued behind a running load would only be seen after that load had finished.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      // The loader is cancelled by setting its state directly, the expander through cancel().
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

      if (playlistExpander != null)
        playlistExpander.cancel();

      stopSelf();
    }

    // The cancel intent is still queued by super, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending load is cancelled when the service goes away, but not while SAVING, so
    // a save using the same loader field is not cut off.
    if ((status != PlaylistStatus.SAVING) &&
        (playlistLoader != null) &&
        (playlistLoader.isRunning() || playlistLoader.isPending()))
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;

    // commit writes synchronously, so a readStatus call made right after this sees the new value.
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_NAME_STATUS, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String localFileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell the kind of failure from this name, such as ERROR_SAVING or
    // CANCELLED_EXPANDING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (localFileName != null)
      intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, localFileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String localFileName) {
    // A null playlist, a null or empty file name, or an IOException from save all fall through to
    // ERROR_SAVING and an error broadcast; only success returns early.
    if ((playlist != null) && (localFileName != null) && !"".equals(localFileName)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the shared field while status is SAVING, which onDestroy checks before
      // cancelling it.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;

      try {
        playlistLoader.save(this, localFileName);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, localFileName);
        broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(localFileName, null);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String localFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
        // defaults to one day
        final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

        // A null or empty file name skips loading and ends in ERROR_LOADING below.
        if ((localFileName != null) && !"".equals(localFileName)) {
          // A null result leaves the status loadPlaylist set: NOT_FOUND, STALE, ERROR_LOADING, or
          // still LOADING after a cancel.
          Playlist playlist = loadPlaylist(localFileName, maxAgeInMilliSecs);

          // Checked after loading because a cancel can arrive at any time during the load; the
          // expander test also sees an expander left in the field by an earlier expand.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(localFileName, null);
            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on success, so later EXPAND or SAVE requests act on
              // this playlist.
              currentPlaylist = playlist;
              resultIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, localFileName);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(resultIntent);
            }

            return;
          }
          else {
            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells the receiver why nothing loaded, for example STALE when the file is
            // older than the max age.
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, localFileName);
            this.broadcastManager.sendBroadcast(resultIntent);
            return;
          }
        }

        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist oldPlaylist = currentPlaylist;
        Playlist newPlaylist = null;

        if (oldPlaylist != null) {
          String oldPlaylistId = oldPlaylist.id;
          // Each resource id is 0 when its extra is missing.
          int filesArrayId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
          int titlesArrayId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
          int descriptionsArrayId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
          String localFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);

          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING after the expanded broadcast.
          boolean saveAfterExpanding = !"".equals(localFileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this request ran ends it here without expanding.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesArrayId);
                String[] titles = resources.getStringArray(titlesArrayId);
                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                // Version, source, format and comment carry over from the old playlist, so only
                // the track list comes from the four resource arrays.
                playlistExpander.version = oldPlaylist.version;
                playlistExpander.source = oldPlaylist.source;
                playlistExpander.format = oldPlaylist.format;
                playlistExpander.comment = oldPlaylist.comment;
                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel during expansion discards newPlaylist even if build returned one.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;
          }

          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Called with the old playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(oldPlaylist);

            if (newPlaylist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              this.broadcastManager.sendBroadcast(resultIntent);
            }

            // The save runs after the expanded broadcast, so receivers hear of the expansion first
            // and of the save in a separate broadcast.
            if (saveAfterExpanding)
              savePlaylist(newPlaylist, localFileName);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }

          return;
        }

        // With no current playlist there is nothing to expand, so the error carries neither file
        // name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // If nothing has been loaded or set, this is null and savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String localFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
        savePlaylist(playlist, localFileName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String localFileName, long maxAgeInMilliSecs) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
      try {
        // Taken before the read, so the file's age is measured from when the load started.
        final long now = System.currentTimeMillis();

        playlistLoader.load(this, localFileName);
        // A failed read sets ERROR_LOADING. A cancel sets no status here, so the caller sees
        // LOADING unless it detects the cancellation.
        if (playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled or failed load returns null without any age check.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
          return playlist;

        long ageInMilliSecs = now - playlistLoader.timestamp;
        // A max age of 0 or less accepts any age, which createLoadIntent relies on. Otherwise the
        // age must lie in 0..maxAge: with the one-day default, a timestamp 90000000 ms old exceeds
        // 86400000 and is STALE, and a timestamp in the future gives a negative age and is also
        // STALE.
        if ((maxAgeInMilliSecs <= 0L) || ((ageInMilliSecs >= 0L) && (ageInMilliSecs <= maxAgeInMilliSecs))) {
          playlist = playlistLoader.getPlaylist(this);

          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(playlist);
        }
        else {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return playlist;
  }

  public static String getActionPrefix() {
    return PACKAGE_NAME_PLAYLIST_MANAGER + ".";
  }

  /**
   * These read the persisted status, so they reflect the last value written by any instance of the
   * service, not this process's in-memory field.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    // name; setStatus only stores names.
    if ((prefs != null) && prefs.contains(PREFERENCE_NAME_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static Intent createLoadIntent(Context context, String localFileName) {
    // A max age of 0 turns off the staleness check, so the file loads however old it is.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio76617_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, localFileName);
    intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private final static String PACKAGE_NAME_PLAYLIST_MANAGER = "com.dorvavia.Disco.Radio.Radio76617.PlaylistManager";

  // extras use a prefix without the "Radio76617" part
  private final static String PACKAGE_NAME_EXTRAS = "com.dorvavia.Disco.Radio.PlaylistManager";

  /**
   * The preferences file holding the status is named after the action prefix.
   */
  private final static String PREFS_NAME = PACKAGE_NAME_PLAYLIST_MANAGER;

  private final static String PREFERENCE_NAME_STATUS = "STATUS";
  private final static String EXTRA_STATUS = PACKAGE_NAME_EXTRAS + ".extra.STATUS";
  private final static String EXTRA_PLAYLIST_FILE_NAME = PACKAGE_NAME_EXTRAS + ".extra.FILENAME";
  private final static String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PACKAGE_NAME_EXTRAS + ".extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_PLAYLIST_FILES_RES_ID = PACKAGE_NAME_EXTRAS + ".extra.FILES_RES_ID";
  private final static String EXTRA_PLAYLIST_TITLES_RES_ID =
      PACKAGE_NAME_EXTRAS + ".extra.TITLES_RES_ID";
  private final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
      PACKAGE_NAME_EXTRAS + ".extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
      PACKAGE_NAME_EXTRAS + ".extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_PLAYLIST_ID = PACKAGE_NAME_EXTRAS + ".extra.PLAYLIST_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME_EXTRAS + ".extra.SAVE_AFTER_EXPANDING";

  private final static String ACTION_LOAD = PACKAGE_NAME_PLAYLIST_MANAGER + ".action.LOAD";
  private final static String ACTION_SAVE = PACKAGE_NAME_PLAYLIST_MANAGER + ".action.SAVE";
  private final static String ACTION_EXPAND = PACKAGE_NAME_PLAYLIST_MANAGER + ".action.EXPAND";
  private final static String ACTION_CANCEL = PACKAGE_NAME_PLAYLIST_MANAGER + ".action.CANCEL";

  private final static String ACTION_BROADCAST_ERROR = PACKAGE_NAME_PLAYLIST_MANAGER + ".broadcast.ERROR";
  private final static String ACTION_BROADCAST_PLAYLIST_LOADED =
      PACKAGE_NAME_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
  private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      PACKAGE_NAME_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
  private final static String ACTION_BROADCAST_PLAYLIST_SAVED =
      PACKAGE_NAME_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
  private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      PACKAGE_NAME_PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
}
