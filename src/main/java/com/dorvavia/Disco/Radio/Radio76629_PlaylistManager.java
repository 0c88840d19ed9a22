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
 * {@link IntentService} subclass for managing playlists.
 */
public class Radio76629_PlaylistManager extends IntentService {

    /**
     * Action for loading a playlist by filename.
     * Requires intent extra {@link #EXTRA_FILENAME}; {@link #EXTRA_MAX_AGE_MILLISECS} is optional.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action for expanding the current playlist with the string arrays given by
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * Optional extras are {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Action for saving the current playlist.
     * Requires intent extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Action for cancelling the current task.
     * No intent extras are required.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /********************************************************************************
     * Extras accepted by this IntentService and used in Intents sent by it.
     ********************************************************************************/
    /**
     * The filename of a playlist.
     * Required for {@link #ACTION_LOAD} and {@link #ACTION_SAVE} and optional for {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    /**
     * A resource ID whose value is a String Array of files.
     * For {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A resource ID whose value is a String Array of file titles.
     * For {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * A resource ID whose value is a String Array of file descriptions.
     * For {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A resource ID whose value is a String Array of track types.
     * For {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is the maximum allowable age in milliseconds of a loaded playlist.
     * A playlist whose age exceeds this time limit will not be returned by
     * {@link #ACTION_LOAD}. Instead, a {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * broadcast will be generated with status code of {@link PlaylistStatus#STALE}.
     * Default is {@link #DEFAULT_MAX_AGE_MILLISECS}.
     * Set it to 0 to ignore age of playlist. This value is only used by
     * {@link #ACTION_LOAD}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set this to true for {@link #ACTION_EXPAND} when the expanded playlist
     * should be saved to {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist: one day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** Name of the preferences file that keeps the last status. */
    private static final String PREF_FILENAME = "com.dorvavia.Disco.Radio.Radio76629.PlaylistManager";

    /*****************************************************************************************************
     * Broadcasts.
     *****************************************************************************************************/
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /*****************************************************************************************************
     * Extras sent back in broadcasts generated by this service.
     *****************************************************************************************************/
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

    // Loader of the playlist file that is being loaded or saved.
    private volatile Playlist.PlaylistLoader loader = null;

    // Expander of the playlist that is being expanded.
    private volatile Playlist.PlaylistExpander expander = null;

    /** This playlist is set when it is loaded or expanded. */
    private static Playlist currentPlaylist = null;

    // Set when a cancel action arrives.
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * status is volatile because onHandleIntent writes it on the worker thread while onDestroy
     * reads it on the main thread. setStatus keeps the stored copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService names its worker thread, which handles one intent at a time.
     */
    public Radio76629_PlaylistManager() {
        super(Radio76629_PlaylistManager.class.getSimpleName());
    }

    /**
     * Use this to load a playlist file by its name.
     *
     * @param playlistfilename The name of the playlist file.
     * @return An intent with {@link #ACTION_LOAD} as its action,
     * with {@link #EXTRA_FILENAME} set to playlistfilename and with
     * {@link #EXTRA_MAX_AGE_MILLISECS} set to 0.
     */
    static Intent createLoadIntent(final Context context, final String playlistfilename)
    {
        @SuppressWarnings("UnnecessaryLocalVariable") final Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio76629_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistfilename);
        // A max age of 0 turns the age check off. Without this extra, ACTION_LOAD falls back to
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file into memory.
     *
     * @return the playlist, or null if it is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylistFile(final String playlistfilename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistfilename);
                // A cancelled read returns without setting a status; onHandleIntent reports it.
                // A failed read sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A negative age (timestamp in the future) counts as stale. A limit of 0 or less
                // skips the check. Example: with the 86,400,000 ms default, a file written 1 h ago
                // has age 3,600,000 and loads; one written 25 h ago has age 90,000,000 and is
                // STALE.
                final long ageMilliSecs = now - loader.timestamp;
                if (maxAgeMillis > 0
                        && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the last status of this service from persistent storage.
     *
     * @return a PlaylistStatus enumerated type for the last status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored value must be a PlaylistStatus name, as written by setStatus. valueOf
            // throws for any other string.
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN .name()));
        }
        return status;
    }

    /**
     * Get or set the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist params) {
        currentPlaylist = params;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist The playlist to save.
     * @param playlistfilename The playlist file name.
     */
    private void savePlaylist(final Playlist playlist, final String playlistfilename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && playlistfilename != null && !"".equals(playlistfilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so onDestroy and ACTION_CANCEL see it. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, playlistfilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistfilename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistfilename, null);
    }

    /**
     * Saves the specified status to persistent storage and in memory.
     *
     * @param status The new status of this service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers set the status before calling here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells whether the last stored status is expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // These helpers read the stored status, not the field, so they work without a running
        // service. A task that never reached a final status still reports LOADING, EXPANDING or
        // SAVING.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the last stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The static constant initializers call this, so it must stay a plain literal with no
     * dependence on other static fields.
     */
    public static String getActionPrefix()
    {
        return "com.dorvavia.Disco.Radio.Radio76629.PlaylistManager.";
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(Radio76629_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is not saving is marked cancelled. A pending or running save loader
        // is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default of one day is used. The value is in
                // milliseconds despite the variable name.
                final long maxAgeInSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylistFile(filename,
                            maxAgeInSecs);
                    // Cancellation is checked after the load returns, because ACTION_CANCEL can
                    // arrive on the main thread while the file is being read.
                    if (cancelRequested == false) {
                        if ((loader == null || loader.isCancelled() == false)
                                && (expander == null || expander.isCancelled() == false)) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    final Intent donebcastintent = new Intent();
                                    donebcastintent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    donebcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is set before the broadcast, so receivers
                                    // calling getCurrentPlaylist see the new playlist.
                                    currentPlaylist = playlist;
                                    donebcastintent.putExtra(EXTRA_FILENAME, filename);
                                    donebcastintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(donebcastintent);
                                }
                            }
                            else
                            {
                                final Intent donebcastintent = new Intent();
                                donebcastintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                donebcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status sent here tells receivers why nothing loaded, e.g.
                                // STALE or NOT_FOUND.
                                donebcastintent.putExtra(EXTRA_STATUS, status.name());
                                donebcastintent.putExtra(EXTRA_FILENAME, filename);
                                broadcastManager.sendBroadcast(donebcastintent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This is a snapshot of the static field, so a later change to currentPlaylist
                // does not affect this expansion.
                final Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    Playlist outPlaylist = null;
                    final String inPlaylistId = inPlaylist.id;
                    // A missing resource extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException. All four arrays are needed.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(outFilename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    }
                    else if (inPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] types = resources.getStringArray(resIdTrackTypes);
                                expander.version = inPlaylist.version;
                                expander.source = inPlaylist.source;
                                expander.format = inPlaylist.format;
                                expander.comment = inPlaylist.comment;
                                outPlaylist = expander.expand(files,
                                        titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylistId);
                    } else if (outPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(inPlaylist);
                        if (outPlaylist != null) {
                            final Intent donebcastintent = new Intent();
                            donebcastintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            donebcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = outPlaylist;
                            donebcastintent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                            broadcastManager.sendBroadcast(donebcastintent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(outPlaylist, outFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; this earlier call covers the time spent reading
                // the extra.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets
        // ACTION_CANCEL act at once instead of waiting behind the running task.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so every LOAD or EXPAND intent still queued in this
                // instance is reported as cancelled.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}
