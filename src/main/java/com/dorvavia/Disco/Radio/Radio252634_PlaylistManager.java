/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change is stored in a volatile field
 * and in SharedPreferences, so the static status checks can read it from any context. The loaded
 * or expanded playlist sits in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and expand and save act on whatever that field holds, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, where they mark the active loader and expander cancelled and stop the service.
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

public class Radio252634_PlaylistManager extends IntentService {

    /** Preference values */
    private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Intent action values */
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.action.CANCEL";

    /** Intent extra values */
    private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast action values */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.broadcast.ERROR";

    /** Broadcast extra values */
    private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and LOAD and
     * EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
     * hence volatile; setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy change its
     * state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set per expand request and cancelled from the main thread by onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Set once a cancel has been requested */
    private volatile boolean cancelled;

    /**
     * Local Broadcast ({@link android.content.BroadcastReceiver}) manager registered with context.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio252634_PlaylistManager() {
        super("Radio252634_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent lacking the
     * extra gets onHandleIntent's one-day default instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Radio252634_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file.
     * 
     * @param filename filename of the playlist
     * @param maxAgeMillis maximum accepted age of the saved playlist, or 0 for any age
     * @return the playlist, or null if it could not be loaded, is stale or loading was stopped
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try
        {
            // The time is taken before the read, so time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns null without changing status, which leaves LOADING for the
            // caller to see; a failed read sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds the limit and STALE is set; a timestamp later than now gives a negative age,
            // which is also treated as stale.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // Playlist is stale - don't load it
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is notified here, before onHandleIntent stores the playlist as current
            // and broadcasts PLAYLIST_LOADED.
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; the reverse order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the enum name written by
     * setStatus is converted back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of this class's action and broadcast names, but not the extra names, which
     * use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.dorvavia.Disco.Radio.Radio252634.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved, and onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps the success path from falling through to the error status
                // and broadcast below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and the static checks see it at once.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, reads the persisted status rather than the field, so callers need
     * only a context and not the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        boolean bReturn = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return bReturn;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        boolean bReturn = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return bReturn;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the instance of the Local Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of saving is not cancelled; pending or running loads are marked
        // CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancelled read returns null while status is still LOADING; this check,
                // covering the onStartCommand flag or a cancelled loader or expander, turns that
                // into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        completeIntent.putExtra(EXTRA_FILENAME, filename);
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(completeIntent);
                    }
                    return;
                }
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                Intent completeIntent = new Intent();
                completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completeIntent.putExtra(EXTRA_STATUS, status.name());
                completeIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(completeIntent);
            }
            else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the current playlist, so it fails with ERROR_EXPANDING unless a
                // load or setCurrentPlaylist came first.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Four string-array resource ids give the per-track files, titles, descriptions
                // and track types, passed to expand in that order.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename can still request saving;
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean bReturn = "".equals(filename);
                boolean saveAfterExpanding = !bReturn && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander takes the current playlist's id, name, version, source,
                        // format and comment, so the built playlist keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            expander.version = playlist.version;
                            expander.source = playlist.source;
                            expander.format = playlist.format;
                            expander.comment = playlist.comment;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during expansion takes precedence over any playlist the
                // expander built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while the
                    // expanded one becomes current below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent completeIntent = new Intent();
                        completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        completeIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(completeIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving happens only after the EXPANDED broadcast, so receivers hear of
                        // the expansion before any SAVED or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current under the given filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect even while the worker is busy with another
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
                // The flag stays set for the rest of this instance, so later queued loads or
                // expands end as cancelled.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
