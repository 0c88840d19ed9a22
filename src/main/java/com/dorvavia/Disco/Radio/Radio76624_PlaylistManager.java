/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests are caught in onStartCommand on the main thread and flag the running
 * loader and expander through volatile fields. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static readers can report progress to
 * other components and every error broadcast carries the latest status. A loaded or expanded
 * playlist is kept in a static field shared with the static getter and setter, and results go out
 * as local broadcasts that carry the file name or the playlist id. Expansion works on whatever
 * playlist a previous load or setCurrentPlaylist left there.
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

public class Radio76624_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and by the static accessors; written after a successful load or
   * expand, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent in onStartCommand on the main thread; volatile because the worker
   * thread reads it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Mirror of the last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it, so the status must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio76624_PlaylistManager() {
    super("Radio76624_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a max age of zero, which loadPlaylist treats as no age limit, so
   * the cached file is accepted however old it is.
   */
  static Intent createLoadIntent(final Context context,
      final String fileName) {
    final Intent intent = new Intent(
        "com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.LOAD",
        null, context, Radio76624_PlaylistManager.class);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
   * is within maxAge. Every other path returns null after setting a status, except a cancelled
   * load, which leaves the status at LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    final Context context = this;
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before load, so the age is measured from the start of the request rather than from
        // when reading finished.
        final long now = System.currentTimeMillis();

        loader.load(context, fileName);

        // A cancelled load that did not throw returns null; a failed one sets ERROR_LOADING and
        // returns null.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Check if the timestamp is current; if it's not,
          // return to let the service get a new version

          final long age = now - loader.timestamp;

          // With maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the playlist
          // is fresh. A timestamp in the future gives a negative age and counts as stale, unless
          // maxAge is zero or less.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.getPlaylist(context);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          } else {
            // The caller receives null and sends PLAYLIST_NOT_LOADED with status STALE.
            setStatus(PlaylistStatus.STALE);

            // Playlist is stale
            // (set playlist to be null even though
            // we've got the cached version of the
            // playlist)
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // Playlist file not found

        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();

        // Couldn't load playlist

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status last committed by setStatus, or UNKNOWN when the key is absent; the stored
   * string is always an enum name written by this class, so valueOf accepts it.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.dorvavia.Disco.Radio.Radio76624.PlaylistManager", Context.MODE_PRIVATE);

    return prefs != null && prefs.contains("STATUS") ? PlaylistStatus
        .valueOf(prefs.getString("STATUS",
            PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
   * broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and only success
   * sends PLAYLIST_SAVED.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(fileName, null);

      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replacing the shared loader lets onDestroy and CANCEL see this save; onDestroy leaves it
    // alone while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader != null) {
      try {
        loader.save(this, fileName);

        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
      } catch (final IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
      }
    }
  }

  private void setStatus(final PlaylistStatus status) {

    this.status = status;

    final SharedPreferences prefs = getSharedPreferences(
        "com.dorvavia.Disco.Radio.Radio76624.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status; the file name and playlist id extras are
   * added only when non-null, so receivers must handle their absence.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());

    if (fileName != null) {
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null) {
      intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  public static String getPreferencesName() {
    return "com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Flags an unfinished loader as cancelled unless a save is running, and cancels an unfinished
   * expander.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() ||
        playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles one queued request on the worker thread: LOAD reads a file, EXPAND builds a new
   * playlist from four string-array resources, and SAVE writes the current playlist. CANCEL
   * arrives here too but does nothing, since onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent
            .getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

        // A missing extra means a one-day limit of 86400000 ms; intents from createLoadIntent
        // carry zero instead.
        final long maxAge = intent.getLongExtra(
            "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        // A null or empty file name skips to ERROR_LOADING below.
        if (fileName != null && !"".equals(fileName)) {
          final Playlist playlist = loadPlaylist(fileName, maxAge);

          // Checked after the load because CANCEL can arrive on the main thread at any point while
          // it runs; a cancelled request reports CANCELLED_LOADING and never replaces the current
          // playlist.
          if (cancelled || loader != null && loader.isCancelled() ||
              playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(fileName, null);

            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent
                  .setAction("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets the new
              // playlist.
              currentPlaylist = playlist;

              broadcastIntent.putExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                  fileName);

              broadcastIntent.putExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
          } else {
            // Covers stale, missing and unreadable files; the STATUS extra tells them apart.
            final Intent broadcastIntent = new Intent();
            broadcastIntent
                .setAction("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
                status.name());
            broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                fileName);
            broadcastManager.sendBroadcast(broadcastIntent);

            return;
          }
        }

        setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(fileName, null);
      } else if ("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null) {
          // Each resource id defaults to 0 when its extra is absent.
          final int fileArrayId = intent
              .getIntExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                  0);
          final int titleArrayId = intent
              .getIntExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          final int descriptionArrayId = intent
              .getIntExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          final int trackTypeArrayId = intent
              .getIntExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          final String fileName = intent
              .getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
          // An empty file name turns saving off; a null one does not, and savePlaylist then fails
          // it with ERROR_SAVING.
          final boolean saveAfterExpanding = "".equals(fileName) ? false
              : intent
              .getBooleanExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

          // Catches a CANCEL that arrived before expansion began.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);

            return;
          } else if (playlist != null) {
            final Resources resources = getResources();

            if (resources != null) {
              // Starts from the current playlist's id and name and copies its version, source,
              // format and comment, so only the track list comes from the resource arrays.
              playlistExpander = new Playlist.PlaylistExpander(
                  playlist.id, playlist.name);

              if (playlistExpander != null) {
                final String[] fileArray = resources
                    .getStringArray(fileArrayId);
                final String[] titleArray = resources
                    .getStringArray(titleArrayId);
                final String[] descriptionArray = resources
                    .getStringArray(descriptionArrayId);
                final String[] trackTypeArray = resources
                    .getStringArray(trackTypeArrayId);

                playlistExpander.version = playlist.version;
                playlistExpander.source = playlist.source;
                playlistExpander.format = playlist.format;
                playlistExpander.comment = playlist.comment;

                expandedPlaylist = playlistExpander.expand(
                    fileArray, titleArray, descriptionArray,
                    trackTypeArray).build();
              }
            }
          }

          // Checked again because CANCEL can flag the expander while expand is running.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);

            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent
                  .setAction("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the current one before the broadcast and before any
              // save.
              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra(
                  "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Reached only after a successful expansion; the save reuses the file name from this
            // intent.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);

              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlist.id);

            return;
          }
        } else {
          // No playlist was loaded, so there is nothing to expand and no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if ("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.SAVE"
          .equals(action)) {
        // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the current playlist
        // or the file name is missing.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent
            .getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
      } else if ("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
   * request is still running on the worker thread. The intent is still passed to super and reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.dorvavia.Disco.Radio.Radio76624.PlaylistManager.action.CANCEL"
          .equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stops the service, after which onDestroy repeats the cancellation checks.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
