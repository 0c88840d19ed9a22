package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, expansion and saving in a background non-UI thread so as not to
 * interfere with any rendering of other UI elements.
 */
public class Radio76611_PlaylistManager extends IntentService {

    /** Name of the preferences in which the status is stored. */
    private static final String PREFERENCES_NAME = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager";

    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix(). The
     * extra names below use a shorter prefix without Radio76611, so they cannot be built from it.
     */
    private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    /** Allows notification that a playlist has been loaded, expanded or saved. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Handles loading and saving of playlists on disk. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Handles expansion of the current playlist from resource arrays. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The status indicating what outcome was reached or in progress. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag that is set when a user action attempts to cancel playlist loading or expanding. */
    private volatile boolean cancelled;

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio76611_PlaylistManager() {
        super("Radio76611_PlaylistManager");
    }

    /**
     * Creates an initialized intent for loading a named playlist.
     * @param context The context to be used for resolving in what context to start the activity.
     * @param filename The name of the playlist file to be loaded.
     * @return The initialized Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a stored playlist of any age is accepted. An
        // intent without this extra gets the 24-hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk.
     * @param filename The filename of the playlist to be loaded from disk.
     * @param maxAgeMillis The maximum accepted age of the stored playlist, or 0 or less for no limit.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy, which run on
        // the main thread, can mark this load cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from when the load started, so time spent reading the file does
                // not count against maxAgeMillis.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A load that is cancelled sets no status here, one that fails without throwing
                // sets ERROR_LOADING; both return null. The caller then picks CANCELLED_LOADING or
                // the not-loaded broadcast.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with the 86,400,000 ms default and a playlist stored 3,600,000 ms
                    // before the load began, age is 3,600,000 and the playlist is FRESH. A
                    // negative age (timestamp after now) is STALE unless the limit is off.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // next one for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current playlist loading and expansion status.
     * @param context The context within which to resolve the status.
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Status is read from preferences rather than the volatile field, so callers holding only
        // a context can see it.
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name, so only setStatus should write this key.
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Gets the prefix in use for playlist loading and expansion actions.
     * @return The prefix.
     */
    public static String getActionPrefix() {
        // Must stay equal to the start of the ACTION_ and BROADCAST_ constants so receivers can
        // match them by this prefix.
        return "com.dorvavia.Disco.Radio.Radio76611.PlaylistManager.";
    }

    /**
     * Sets the current playlist to be the one specified.
     * @param playlist The playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it is shared by every instance and outlives a destroyed
        // service within the same process.
        Radio76611_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to disk.
     * @param playlist The playlist to save to disk.
     * @param filename The filename of the playlist to be saved to disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it. onDestroy does not cancel the loader
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save away from the error path below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached both for rejected arguments and for an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the loading and expansion status of the current playlist.  Stores the status in
     * preferences for later retrieval by other classes so that other classes can respond to the
     * status, including changes in progress as playlists are loaded and expanded.
     * @param playlistStatus The new playlist loading and expansion status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // Both the field and preferences are updated. broadcastError reads the field, so setStatus
        // must come before broadcastError.
        status = playlistStatus;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit() writes synchronously, so a getStatus call made after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error related to playlist loading, expansion or saving.
     * @param filename The filename of the playlist concerned, or null.
     * @param playlistId The ID of the playlist concerned, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whichever status was set last, which is why every caller sets the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Radio76611_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns an indication of whether a playlist expansion operation is in progress.
     * @return true if an expansion operation is in progress, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an indication of whether a playlist load or expand operation is in progress.
     * @return true if a playlist load or expand operation is in progress, or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns an indication of whether a playlist save or expand operation is in progress.
     * @return true if a playlist save or expand operation is in progress, or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) ||
               (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Invoked by the Android OS just before this service is shut down.  If loading or expanding
     * operations are still underway a cancellation is sent to them.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the load, expand or save operation requested by the <code>Intent</code> parameter and
     * invokes the methods required to achieve it.  This runs on the service's worker thread rather
     * than the main thread.
     * @param intent The <code>Intent</code> containing the required operation to be executed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // Intents are handled one at a time on the single worker thread, so a load, an expand and
        // a save queued in that order run in that order.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This applies only when the extra is
            // missing; createLoadIntent always sets 0 for no limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over success: a playlist loaded just before the cancel is
                // discarded instead of being made current.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before sending, so a receiver calling getCurrentPlaylist
                        // finds this playlist.
                        Radio76611_PlaylistManager.currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, for example NOT_FOUND, STALE or ERROR_LOADING.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else {
                // Reached when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever playlist is current when this intent is reached, not
            // when it was sent.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each resource ID must name a string array. 0 is never a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still tries to
                // save and ends in ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                     false));
                // A cancel received before this point skips expansion. The flag is set on the main
                // thread in onStartCommand.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                                                         playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(playlistFilesResId);
                            String[] titles = resources.getStringArray(playlistTitlesResId);
                            String[] descriptions =
                                    resources.getStringArray(playlistDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                            // The expander's constructor takes only the ID and title, so the
                            // remaining metadata is copied over before expanding.
                            playlistExpander.version = playlist.version;
                            playlistExpander.source = playlist.source;
                            playlistExpander.format = playlist.format;
                            playlistExpander.comment = playlist.comment;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                                                       trackTypes).build();
                        }
                    }
                }
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers get the expanded playlist
                            // from getCurrentPlaylist.
                            Radio76611_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With no current playlist it ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is acted on in onStartCommand.
        }
    }

    /**
     * Processes a start request.  A cancel request is acted on here at once, before it reaches
     * the worker thread.
     * This method is called for every call to Context.startService to start this service, passing
     * the arguments specified by the client. Though only the first call will result in a call to
     * onCreate(), this method may be called multiple times.
     * @param intent The Intent supplied to Context.startService, as given. The Intent can be null
     *               if the service is being restarted after its process has gone away, and it had
     *               previously returned anything except START_STICKY_COMPATIBILITY.
     * @param flags Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY,
     * or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start. Use with
     *                stopSelfResult(int).
     * @return The return value indicates what semantics the system should use for the service's
     *         current started state. It may be one of the constants associated with the
     *         START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread, so this takes effect while
                // onHandleIntent may still be busy on the worker thread.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start ID stops the service even if other start requests are
                // still waiting.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
