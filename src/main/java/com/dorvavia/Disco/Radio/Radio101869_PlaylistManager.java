/*
 * Runs playlist jobs (load from file, expand with string-array resources, save to file) one at a
 * time on the IntentService worker thread, driven by action strings in incoming intents. Each job
 * moves a PlaylistStatus through updateStatus, which keeps it in memory and in SharedPreferences
 * so other components can poll it through the static readers. Outcomes go out as local broadcasts
 * whose action is the action prefix plus a broadcast suffix, with filename, playlist id or status
 * as extras. The static currentPlaylist is the playlist that is shared: LOAD sets it, EXPAND reads
 * it and replaces it, and SAVE writes it out. CANCEL is handled on the main thread in
 * onStartCommand, which flags the job and cancels the live loader or expander; the worker checks
 * those flags after its work.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio101869_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file where updateStatus stores the status under the key
     * "STATUS" and readStatus reads it back.
     */
    private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.dorvavia.Disco.Radio.Radio101869.PlaylistManager";
    /**
     * Used for incoming actions and for outgoing broadcasts; a receiver must match the joined
     * string, such as this prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio101869.PlaylistManager.";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Suffixes only; every send puts PLAYLIST_MANAGER_ACTION_PREFIX in front of them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys have their own prefix, shared by incoming intents and outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours; it applies only when a LOAD intent has no max-age extra, while
     * createLoadIntent always sends 0, which turns the age check off.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The current playlist. */
    private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate, which the framework runs before any intent is delivered, so every broadcast
     * path can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the running job from the main
     * thread and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio101869_PlaylistManager() {
        super("Radio101869_PlaylistManager");
    }

    /** Creates an intent for a LOAD action with default values for loading. */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; a max age of 0 means loadPlaylist never reports
        // STALE.
        Intent i = new Intent(ACTION_LOAD, null, context, Radio101869_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Loads a new playlist from a file.
     *
     * @param filename of playlist file
     * @param maxAge of playlist file
     * @return the new playlist or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // A new loader per call replaces the field, so a cancel reaches only the load now running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age compares the file's timestamp with the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without changing the status, and the caller's cancel
                // check reports it. A failed load sets ERROR_LOADING, which NOT_LOADED carries.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                // negative age and is also stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.getPlaylist(this);
                // currentPlaylist is left alone here; onHandleIntent sets it only after its cancel
                // check passes.
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so NOT_LOADED receivers
                // can tell a missing file (NOT_FOUND) from a read failure (ERROR_LOADING).
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /** Reads the status directly from storage. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Static and takes any ContextWrapper, so activities can read the status that the service
        // wrote without a service instance.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is shared by every instance of the service and by
        // every caller.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist to be saved
     * @param filename to use for the file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Don't save a missing playlist or one without a file name.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Update status and go save the playlist
            updateStatus(PlaylistStatus.SAVING);
            // A save also goes through the loader field; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                // An IOException here falls through to the ERROR_SAVING path below, the same path
                // that rejected input (null playlist, null or empty filename) takes.
                loader.save(this, filename);

                // Only on success update status and notify listeners
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Status is set before broadcastError, which reads it into the STATUS extra.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Always update the status by going through here. */
    private void updateStatus(PlaylistStatus newStatus) {

        // Update status both in memory and on disk
        status = newStatus;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /** Helper to broadcast an error. Must update the status before using this. */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, which is why callers must call updateStatus first.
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

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, so during an expansion isLoading, isSaving and
        // isExpanding all return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled through its state, but a save is let finish; the expander is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD a playlist from a file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the request
                // even if it fails at once.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING and an ERROR broadcast, and no
                // load is tried.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Don't ever send a PLAYLIST_LOADED broadcast if we've been told to cancel
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send a LOADED message only when a playlist came back
                if (playlist != null) {
                    if (playlist != null) {

                        // Load completed, remember loaded playlist and notify listeners
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here, after the cancel check, so a
                        // cancelled load never changes it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Nothing loaded, notify listeners with the current status
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

            // EXPAND the current playlist with tracks from string array resources
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Remember the source playlist
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Each id falls back to 0 when absent; all four must name string-array resources
                // for getStringArray to return them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfter = "".equals(expandToFilename) ? false //
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancel before we've even loaded the resource files
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {

                        // Create an expander for the source playlist
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                        if (expander != null) {

                            String[] audioUrlsExpanded = res.getStringArray(filesResId);
                            String[] audioTitlesExpanded = res.getStringArray(titlesResId);
                            String[] audioDescriptionsExpanded = res.getStringArray(descriptionsResId);
                            String[] trackTypesExpanded = res.getStringArray(trackTypesResId);

                            // Copy all metadata from the source playlist
                            expander.version = origPlaylist.version;
                            expander.source = origPlaylist.source;
                            expander.format = origPlaylist.format;
                            expander.comment = origPlaylist.comment;

                            // Expand the same playlist to the destination resources
                            expandedPlaylist = expander.expand( //
                                    audioUrlsExpanded, audioTitlesExpanded, //
                                    audioDescriptionsExpanded, trackTypesExpanded) //
                                    .build();
                        }
                    }
                }

                // Cancellation is checked after expand returns, so a cancelled expander gives
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (expandedPlaylist != null) {

                    updateStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the original playlist, and it does so before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(origPlaylist);

                    if (expandedPlaylist != null) {

                        // Expansion completed, remember new playlist and notify listeners
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist becomes current only after EXPANDED is stored.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so listeners get EXPANDED first, then
                    // SAVED or ERROR.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, expandToFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                }
            }

            // SAVE the current playlist to a file
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; with no current playlist it ends
                // in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // CANCEL is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as the intent arrives, while the
            // worker may still be busy, so the cancel takes effect during the running job.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling the loader and
                // expander as well.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
