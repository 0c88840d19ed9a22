/*
 * Loads, expands and saves Playlist objects on the single worker thread of an IntentService, so
 * intents are handled one at a time in arrival order. Every status change goes through setStatus,
 * which updates the volatile status field and also persists the status name in private
 * SharedPreferences, so the static readStatus helpers can answer from any Context without a
 * service instance. Outcomes go out as local broadcasts carrying the filename, playlist ID or
 * status name. The playlist that EXPAND and SAVE work on is the static currentPlaylist, which a
 * successful LOAD or EXPAND sets, as does setCurrentPlaylist. CANCEL is acted on in onStartCommand
 * on the main thread, where it raises a flag and cancels the loader and expander the worker thread
 * may be using.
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
 * An {@link android.app.IntentService} subclass for loading, expanding, and saving
 * Playlist objects, in a background thread.
 */
public class Radio165047_PlaylistManager extends IntentService {

    
    /**
     * The ACTION_* and BROADCAST_* names are built from this prefix, so LOAD is the prefix
     * followed by action.LOAD; senders and receivers must use these constants rather than retyping
     * the strings.
     */
    public static String getActionPrefix() {
        return "com.dorvavia.Disco.Radio.Radio165047.PlaylistManager.";
    }
    /**
     * Static fields are initialised in source order, and calling a static method here works
     * because the method reads no field.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extras use a prefix without the "Radio165047" part.
    private static final String ACTION_PREFIX
            = "com.dorvavia.Disco.Radio.PlaylistManager.";

    /**
     * Resource IDs of string arrays that EXPAND reads; an absent extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * A long; a value of 0 or less turns off the staleness test in loadPlaylist, and an absent
     * extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = ACTION_PREFIX + "extra.FILENAME";
    /**
     * Only honoured when the filename is not the empty string; a missing filename still passes
     * that test, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status enum's name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = ACTION_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    public static final String BROADCAST_PREFIX
            = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Private preferences file holding the last status as an enum name under PREF_STATUS.
     */
    private static final String PREFS_NAME
            = "com.dorvavia.Disco.Radio.Radio165047.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * used by other components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio165047_PlaylistManager() {
        super("Radio165047_PlaylistManager");

    }

    /**
     * Sets a max age of 0, so the staleness test is skipped and a saved playlist loads however old
     * it is.
     */
    static Intent createLoadIntent(
        Context context,
        String filename) {

            Intent intent
                = new Intent(ACTION_LOAD, null, context,
                Radio165047_PlaylistManager.class);
            intent.putExtra(Radio165047_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Radio165047_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

            return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness or exception. Only the last three change
     * status; a cancel leaves it as the caller set it.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillisecs) {

            Playlist playlist = null;

            // Kept in a field so that a CANCEL in onStartCommand, or onDestroy, can mark this
            // loader cancelled while load runs.
            fileStore = new Playlist.PlaylistLoader();

            if (fileStore != null) {
            try {
                // Taken before load, so age is measured from when the load began.
                long nowMillisecs = java.lang.System.currentTimeMillis();

                fileStore.load(this, filename);

                // Task was cancelled, or an error occurred.

                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // A cancel returns null with status left alone; onHandleIntent then sees
                    // isCancelled and sets CANCELLED_LOADING.
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Playlist is too old.

                long ageMillisecs = nowMillisecs - fileStore.timestamp;
                // Example: now 10,000 and timestamp 4,000 give age 6,000, which is stale for a max
                // of 5,000; a negative age, meaning a timestamp after now, is also stale.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // OK, got it.

                playlist = fileStore.getPlaylist(this);

                // FRESH is persisted before AudioService is notified and before onHandleIntent
                // broadcasts the result.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            }
            catch(FileNotFoundException fnfe) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any Context; an absent
     * key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
            = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast;
     * success ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While status is SAVING, onDestroy leaves fileStore alone, but a CANCEL in onStartCommand
        // still marks it cancelled.
        setStatus(PlaylistStatus.SAVING);

        fileStore = new Playlist.PlaylistLoader(playlist);

        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                // What about playlist ID?
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so once this returns readStatus in other components sees the
     * new value; callers must call it before broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs
            = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so it reports whatever setStatus last stored;
     * filename and ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they still answer after the service has stopped,
     * returning the last stored state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not saving, and the loader is still busy, cancel it
        if (status != PlaylistStatus.SAVING) {
            // Only a loader still running or pending is marked cancelled; one that has finished
            // keeps its state.
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // If expanding, cancel it
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Called last, after the loader and expander have been marked cancelled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and leaves the status unchanged.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty filename fails at once, before any loader is made.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);      // Also sets status

            // Any of the three cancel signals takes priority over whatever loadPlaylist left,
            // since a cancel there does not change the status.
            if (cancelled || (fileStore != null && fileStore.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // Covers every null result that was not a cancel; the status extra tells receivers
                // why, such as STALE or NOT_FOUND.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever playlist is current; with none, it fails with an error broadcast
            // that has no filename or ID.
            Playlist unexpandedPlaylist = currentPlaylist;

            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = unexpandedPlaylist.id;

            // Absent extras yield 0, which getStringArray rejects with
            // Resources.NotFoundException, and nothing here catches it.
            int filesResId = intent.getIntExtra(
                EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // A cancel that came before expansion stops it before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            }
            else {
                Resources res = getResources();
                if (unexpandedPlaylist != null && res != null) {
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if (expander != null) {
                        // Sanity check i.e. < some number of items?
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy the playlist's settings to the expander.
                        expander.version = unexpandedPlaylist.version;
                        // The expander is built from the ID and name only, so these fields must be
                        // copied over or the built playlist would lack them.
                        expander.source = unexpandedPlaylist.source;
                        expander.format = unexpandedPlaylist.format;
                        expander.comment = unexpandedPlaylist.comment;

                        expandedPlaylist = expander.expand(files, titles, descriptions,
                            trackTypes).build();
                    }
                }
            }

            // A cancel during expand is checked before the result, so a partly built playlist is
            // never published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist as it was before expansion; currentPlaylist is
                // replaced only afterwards.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                 }

                // The save runs in the same call, so SAVING and then SAVED or ERROR_SAVING follow
                // EXPANDED; a failed save does not undo the expansion.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and handles a null currentPlaylist by reporting
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still in onHandleIntent; the CANCEL intent is still passed on and
        // reaches the empty branch there.
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());

        if (cancel) {
            cancelled = true;

            // If loading or saving, cancel it
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // If expanding, cancel it
            if (expander != null) {
                expander.cancel();
            }

            // When the service then stops, onDestroy cancels the loader (unless saving) and the
            // expander again, if they are still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
