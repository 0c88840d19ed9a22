/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome twice: as a PlaylistStatus name written to private shared preferences,
 * and as a local broadcast carrying the file name, the playlist id or the status. A load reads a
 * file through Playlist.PlaylistLoader, rejects it if it is older than the requested age, and
 * stores a good result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist with it and may then
 * save it. A save writes currentPlaylist to a file. Cancel intents are caught in onStartCommand
 * before they are queued, where they flag the loader or expander in use and stop the service; the
 * static readers such as isLoadingOrExpanding let other components poll the last status from
 * preferences.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio81464_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name below starts with this prefix, which getActionPrefix returns.
   */
  private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.";
  private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.CANCEL";
  /**
   * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
   * process get them; the error and not-loaded broadcasts carry EXTRA_STATUS with the status name.
   */
  private static final String PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_ERROR = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.ERROR";
  private static final String PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Extra keys use a different prefix from the actions, so senders and receivers must use these
   * exact strings.
   */
  private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISEC = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Within this class, setStatus is the only writer of this preferences file, and the only key it
   * writes is PREF_STATUS.
   */
  private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio81464.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so the playlist outlives each service instance, which IntentService stops once its
   * queue is empty; other components read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist; 

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing clears it, so every later intent handled by this instance also sees
   * the cancel.
   */
  private volatile boolean cancelRequested;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the status that setStatus mirrors to preferences; broadcastError and the
   * not-loaded broadcast read it to fill EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio81464_PlaylistManager() {
    super("Radio81464_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
   * this extra gets the 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio81464_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error. On
   * cancel the status stays as the caller set it (LOADING); a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    // Kept in a field so that onStartCommand and onDestroy can mark this loader cancelled while
    // load is still running on the worker thread.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // now is sampled before load runs, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          // Loading cancelled or failed
          if (!this.loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // With maxAge 86400000 (24 hours), a file stamped 25 hours ago gives an age of 90000000
          // and is STALE, and a timestamp in the future gives a negative age and is also STALE; a
          // maxAge of 0 or less accepts any age.
          long age = now - this.loader.timestamp;
          if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
            // Playlist considered out of date
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
   * if the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      if (sharedPref.contains(PREF_STATUS)) {
        String s = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(s);
      }
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return Radio81464_PlaylistManager.currentPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.EXPANDING);
  }

  /**
   * Because these read preferences, they reflect the last setStatus call, even one made by a
   * service instance that has since stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }

  /**
   * Replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND starts from.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Radio81464_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast, with no file access; otherwise the status moves SAVING, then SAVED with a
   * PLAYLIST_SAVED broadcast, or ERROR_SAVING on IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in the field while the status is SAVING, which is how onDestroy knows to leave this
    // loader running.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null) {
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Notify all registered broadcast receivers
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
      }
    }
  }

  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows,
   * and a receiver calling readStatus sees it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Publish current status to shared prefs
    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor edit = sharedPref.edit();
      if (edit != null) {
        edit.putString(PREF_STATUS, status.name());
        edit.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from this.status, so callers set the failure status before calling; the
   * filename and playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Notify all registered broadcast receivers
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS,this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME,filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every broadcast path uses it, and onHandleIntent only runs after
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While a save is in progress the loader is left alone; otherwise a pending or running load is
   * marked CANCELLED and an active expansion is cancelled, so work still running on the worker
   * thread can see the cancel after the service stops.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING && this.loader != null) {
      if (this.loader.isPending() || this.loader.isRunning()) {
        // Cancel the running load
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        // Stop the expansion
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Load requested
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
          86400000L); // Defaults to 24 hours
      Playlist playlist = null;
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,null);
      }
      else {
        playlist = loadPlaylist(filename,maxAgeMilliseconds);
        // A cancel beats the load result: cancelRequested, a cancelled loader, or a cancelled
        // expander left over from an earlier expand in this instance all lead to
        // CANCELLED_LOADING.
        if (this.cancelRequested || (this.loader != null && this.loader.isCancelled())
            || (this.expander != null && this.expander.isCancelled())) {
          // Loading cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename,null);
        }
        else if (playlist == null) {
          // Notify all registered broadcast receivers that the playlist was not loaded
          Intent broadcast = new Intent();
          // EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
          broadcast.setAction(PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS,this.status.name());
          broadcast.putExtra(EXTRA_FILENAME,filename);
          broadcastManager.sendBroadcast(broadcast);
        }
        else {
          if (playlist != null) {
            // Notify all registered broadcast receivers that the playlist was loaded
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on success, so a stale, missing or failed load keeps
            // the previous playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME,filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      // Expand requested
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Expansion always starts from currentPlaylist; with none loaded it fails with
      // ERROR_EXPANDING and a broadcast that has no playlist id.
      Playlist current = getCurrentPlaylist();
      String playlistId = null;
      if (current != null) {
        playlistId = current.id;
        // The four ids name string arrays of files, titles, descriptions and track types, and all
        // four are read below whenever expansion proceeds.
        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
        int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // save is true only when EXTRA_SAVE_AFTER_EXPANDING is set and the filename is not empty;
        // a null filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
        boolean save = (!"".equals(filename)) 
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
        // A cancel that arrived before this intent was handled stops it here, before any resource
        // is read.
        if (this.cancelRequested) {
          // User requested cancellation
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,current.id);
          return;
        }
        else if (current != null) {
          Resources res = getResources();
          if (res != null) {
            // Expand the current playlist with the track arrays from the resources
            this.expander = new Playlist.PlaylistExpander(current.id,current.name);
            if (this.expander != null) {
              String[] files = res.getStringArray(filesResourceId);
              String[] titles = res.getStringArray(titlesResourceId);
              String[] text = res.getStringArray(descriptionsResourceId);
              String[] types = res.getStringArray(typesResourceId);
              this.expander.version = current.version;
              this.expander.source = current.source;
              this.expander.format = current.format;
              this.expander.comment = current.comment;
              playlist = this.expander.expand(files,titles,text,types).build();
            }
          }
        }
        // A cancel during expansion discards the built playlist, and currentPlaylist stays as it
        // was.
        if (this.expander != null && this.expander.isCancelled()) {
          // The user requested cancellation
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,playlistId);
        }
        else if (playlist != null) {
          // Successfully expanded current playlist
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(current);
          if (playlist != null) {
            // Notify all registered broadcast receivers that the playlist was expanded
            final Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist becomes the expanded playlist before the optional save, and the save
            // writes this same object.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // The save runs on the same worker thread after the broadcast, so the status moves on
          // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
          if (save) {
            // Save the new playlist to the specified file
            savePlaylist(playlist, filename);
          }
        }
        else {
          // Unable to expand the playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,playlistId);
        }
      }
      else {
        // Unable to expand the playlist
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // SAVING is set here and again in savePlaylist; a missing playlist or filename makes
      // savePlaylist replace it with ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final Playlist playlist = getCurrentPlaylist();
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Handled by onStartCommand()
    }
  }

  /**
   * Runs on the main thread for each startService call before the intent is queued; cancel is
   * handled here because onHandleIntent would only see it after the running task ends. The cancel
   * intent is still passed on and queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean isCancelled = false;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Cancel the current loading or expanding task
        isCancelled = true;
      }
    }
    if (isCancelled) {
      this.cancelRequested = true;
      if (this.loader != null) {
        // Cancel the running load
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        // Stop the expansion
        this.expander.cancel();
      }
      // stopSelf with no start id stops the service even while other intents are still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
