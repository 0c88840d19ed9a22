/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist, EXPAND builds an inner playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so other components can poll it through readStatus and the is-helpers. Results go
 * out as local broadcasts. LOAD and EXPAND set the static currentPlaylist, and EXPAND and SAVE
 * read it, so those two need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, setting volatile state the worker checks.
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

public class Radio85888_PlaylistManager extends IntentService
{
  /**
   * The prefix also serves as the shared-preferences file name and as the base of every broadcast
   * action; getActionPrefix returns it with a trailing dot.
   */
  static final String INTENT_ACTION_PREFIX = 
    "com.dorvavia.Disco.Radio.Radio85888.PlaylistManager";
  static final String ACTION_EXPAND = 
    INTENT_ACTION_PREFIX + ".action.EXPAND";
  static final String ACTION_CANCEL = 
    INTENT_ACTION_PREFIX + ".action.CANCEL";
  static final String ACTION_LOAD = 
    INTENT_ACTION_PREFIX + ".action.LOAD";
  static final String ACTION_SAVE = 
    INTENT_ACTION_PREFIX + ".action.SAVE";

  /**
   * Read only by ACTION_LOAD; a value of zero or less turns off the staleness check in
   * loadPlaylist.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String SHARED_PREFERENCES_NAME = 
    INTENT_ACTION_PREFIX;

  /**
   * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process get
   * them.
   */
  public static final String BROADCAST_INTENT_PREFIX = 
    INTENT_ACTION_PREFIX + ".broadcast";
  static final String BROADCAST_PLAYLIST_LOADED = 
    BROADCAST_INTENT_PREFIX + ".PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    BROADCAST_INTENT_PREFIX + ".PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = 
    BROADCAST_INTENT_PREFIX + ".PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = 
    BROADCAST_INTENT_PREFIX + ".PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = 
    BROADCAST_INTENT_PREFIX + ".ERROR";

  public static final String EXTRA_FILENAME = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
  static final String EXTRA_STATUS = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Resource ids of string arrays read by ACTION_EXPAND; each defaults to 0 when the extra is
   * absent.
   */
  public static final String EXTRA_FILES_RES_ID = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_TRACK_TYPES_RES_ID =  
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent uses it on the worker thread; each load and save replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistStorage = null;
  /**
   * Replaced by each EXPAND; cancelled from the main thread the same way as playlistStorage.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths check it.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager = null;

  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
   * name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives this service instance and stays readable by later requests
   * and through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Loads the file through a PlaylistLoader, rejects it if too old, then builds the Playlist, sets
   * FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(final String filename, 
                                final long maxPlaylistAgeMs)
  {
    // On cancel, failure, missing file or I/O error this returns null. On cancel the status stays
    // whatever the caller last set; a failure sets ERROR_LOADING.
    Playlist playlist = null;
    playlistStorage = new Playlist.PlaylistLoader();
    if (playlistStorage == null)
      return playlist;

    try
    {
      // The time is taken before loading, so time spent reading the file does not count toward the
      // playlist's age.
      final long now = System.currentTimeMillis();

      playlistStorage.load(Radio85888_PlaylistManager.this, filename);

      // When the loader is both cancelled and failed, cancellation wins and the status is left
      // unchanged.
      if ((playlistStorage.isCancelled()) ||
          (playlistStorage.hasFailed()))
      {
        if (!playlistStorage.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }

      // When we're only loading, there is an upper bound on the age of 
      // the playlist that's acceptable.  If the loaded playlist is 
      // 'too old', then it's considered to be 'stale' and will not 
      // be loaded.
      final long ageMs = (now - playlistStorage.timestamp);

      // Example: with a 1000 ms limit, a timestamp of 5000 and now at 6500, the age is 1500, so
      // STALE is set and null is returned. A negative age, from a timestamp later than now, is
      // also stale.
      if ((maxPlaylistAgeMs > 0L) && 
          ((ageMs < 0L) || 
          (ageMs > maxPlaylistAgeMs)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      // Construct a Playlist object from playlistStorage.
      playlist = playlistStorage.getPlaylist(Radio85888_PlaylistManager.this);

      setStatus(PlaylistStatus.FRESH);

      // AudioService hears about the playlist before onHandleIntent stores it as currentPlaylist
      // and broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
    }
    catch(final FileNotFoundException fnfe)
    {
      // This handler must stay ahead of the IOException one, since FileNotFoundException is a
      // subclass and would otherwise never be reached.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch(final IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so any context can query it, even with no service instance;
   * returns UNKNOWN when nothing has been stored. setStatus stores enum names, which valueOf maps
   * back.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final String name = Radio85888_PlaylistManager.SHARED_PREFERENCES_NAME;
    final SharedPreferences preferences = 
      context.getSharedPreferences(name, Context.MODE_PRIVATE);
    if ((null == preferences) || 
        !preferences.contains(STATUS))
      return result;
    result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

    return result;
  }

  public static String getActionPrefix()
  {
    return Radio85888_PlaylistManager.INTENT_ACTION_PREFIX + ".";
  }

  /**
   * Lets other code give EXPAND and SAVE a playlist without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    Radio85888_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast.
   * Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
   */
  private void savePlaylist(
    final Playlist playlist, 
    // The name of the file to save to
    final String filename)
  {
    // Make sure that we have a playlist to save
    if ((playlist == null) || 
        (filename == null) || 
        "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }

    // While the status is SAVING, onDestroy leaves the loader running instead of marking it
    // cancelled.
    setStatus(PlaylistStatus.SAVING);

    playlistStorage = new Playlist.PlaylistLoader(playlist);
    if (playlistStorage == null)
      return;

    try
    {
      playlistStorage.save(Radio85888_PlaylistManager.this, filename);

      setStatus(PlaylistStatus.SAVED);

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(intent);
    }
    catch(final IOException ioe)
    {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    final String name = Radio85888_PlaylistManager.SHARED_PREFERENCES_NAME;
    final SharedPreferences preferences = 
      Radio85888_PlaylistManager.this.getSharedPreferences(name, Context.MODE_PRIVATE);
    if (null == preferences)
      return;

    final SharedPreferences.Editor editor = preferences.edit();
    if (null == editor)
      return;

    editor.putString(STATUS, status.name());
    editor.commit();
  }

  /**
   * Sends the current status name, so callers set the failure status before calling this.
   */
  private void broadcastError(final String filename,
                              final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (null != filename)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (null != playlistId)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from components
   * that hold no reference to the service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (PlaylistStatus.EXPANDING == status);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((PlaylistStatus.LOADING == status) || 
            (PlaylistStatus.EXPANDING == status));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return ((PlaylistStatus.SAVING == status) || 
            (PlaylistStatus.EXPANDING == status));
  }

  public Radio85888_PlaylistManager()
  {
    super("Radio85888_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled on destroy; a pending or running load is marked
    // CANCELLED.
    if ((PlaylistStatus.SAVING != status) &&
        (null != playlistStorage) &&
        (playlistStorage.isPending() || 
         playlistStorage.isRunning()))
    {
      playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (null != playlistExpander)
    {
      if (playlistExpander.isPending() || 
          playlistExpander.isRunning())
        playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Requests are handled one at a time, in arrival order, off the main thread.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null == intent)
      return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true as
      // soon as handling starts.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day
      final long maxAgeMilliseconds = 
        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                            86400000L);

      if ((null == filename) ||
          "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, 
                                             maxAgeMilliseconds);

      // Give up if cancelled
      if (cancelled ||
          ((null != playlistStorage) && 
           playlistStorage.isCancelled()) || 
          ((null != playlistExpander) && 
           playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        this.broadcastError(filename, null);
        return;
      }

      if (null != playlist)
      {
        if (null != playlist)
        {
          final Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_LOADED);
          result.addCategory(Intent.CATEGORY_DEFAULT);

          Radio85888_PlaylistManager.currentPlaylist = playlist;
          result.putExtra(EXTRA_FILENAME, filename);
          result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(result);
        }
        return;
      }

      // Reached when loadPlaylist returned null; the status carried here, such as STALE, NOT_FOUND
      // or ERROR_LOADING, tells receivers why.
      final Intent result = new Intent();
      result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_STATUS, status.name());
      result.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(result);
    }
    else
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      final Playlist outerPlaylist = Radio85888_PlaylistManager.currentPlaylist;

      // Broadcast an error if we don't have a playlist to expand
      if (null == outerPlaylist)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        this.broadcastError(null, null);
        return;
      }
      // Captured now, so later error broadcasts name the outer playlist even after currentPlaylist
      // is replaced.
      final String playlistId = outerPlaylist.id;

      final int	filesResId = 
        intent.getIntExtra(Radio85888_PlaylistManager.EXTRA_FILES_RES_ID, 
                           0);
      final int	titlesResId =  
        intent.getIntExtra(Radio85888_PlaylistManager.EXTRA_TITLES_RES_ID, 
                           0);

      final int descriptionsResId =  
        intent.getIntExtra(Radio85888_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
                           0);
      final int trackTypesResId =  
        intent.getIntExtra(Radio85888_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
                           0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename still passes the empty-string test, so with the flag set the save runs and
      // savePlaylist rejects it with ERROR_SAVING.
      final boolean saveAfterExpanding = ((!"".equals(filename)) && 
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                                                 false));

      final Playlist innerPlaylist;

      // Give up if cancelled
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, outerPlaylist.id);
        return;
      }
      else
      {
        if (null == outerPlaylist)
          innerPlaylist = null;
        else
        {
          final Resources resources = getResources();
          if (null == resources)
            innerPlaylist = null;
          else
          {
            // The expander takes the outer id and name; version, source, format and comment are
            // copied over, then the four parallel arrays are expanded and built into the inner
            // playlist.
            playlistExpander = new Playlist.PlaylistExpander(outerPlaylist.id, 
                                                             outerPlaylist.name);
            if (null == playlistExpander)
              innerPlaylist = null;
            else
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = 
                resources.getStringArray(descriptionsResId);
              final String[] trackTypes = 
                resources.getStringArray(trackTypesResId);

              playlistExpander.version = outerPlaylist.version;
              playlistExpander.source = outerPlaylist.source;
              playlistExpander.format = outerPlaylist.format;
              playlistExpander.comment = outerPlaylist.comment;
              innerPlaylist = 
                playlistExpander.expand(files, 
                                           titles, 
                                           descriptions, 
                                           trackTypes).build();
            }
          }
        }
      }

      // Give up if cancelled
      if ((null != playlistExpander) && 
          playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
        return;
      }

      if (null != innerPlaylist)
      {
        // AudioService receives the outer playlist, while currentPlaylist becomes the inner one,
        // so a later EXPAND or SAVE works on the inner playlist.
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(outerPlaylist);

        if (null != innerPlaylist)
        {
          final Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_EXPANDED);
          result.addCategory(Intent.CATEGORY_DEFAULT);

          Radio85888_PlaylistManager.currentPlaylist = innerPlaylist;
          result.putExtra(EXTRA_PLAYLIST_ID, innerPlaylist.id);

          broadcastManager.sendBroadcast(result);
        }

        // The save then moves the status on to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(innerPlaylist, filename);
        }
        return;
      }

      setStatus(PlaylistStatus.ERROR_EXPANDING);
      this.broadcastError(null, playlistId);
      return;
    }
    else
    if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or filename.
      setStatus(PlaylistStatus.SAVING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(Radio85888_PlaylistManager.currentPlaylist, filename);
    }
    else
    if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }
	
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the worker
   * is still busy with an earlier request. stopSelf leads to onDestroy, and the CANCEL intent is
   * still queued, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent,
                            final int flags,
                            final int startId)
  {
    if ((null != intent) && 
        ACTION_CANCEL.equals(intent.getAction()))
    {

      cancelled = true;
      if (null != playlistStorage)
        playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (null != playlistExpander)
        playlistExpander.cancel();

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private static final String STATUS = "STATUS";

  /**
   * A max age of 0 turns off the staleness check, so a playlist saved at any time is accepted.
   */
  static Intent createLoadIntent(
    final Context context,
    final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, 
                                     context, Radio85888_PlaylistManager.class);
    intent.putExtra(Radio85888_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Radio85888_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                    0L);
    return intent;
  }
}
