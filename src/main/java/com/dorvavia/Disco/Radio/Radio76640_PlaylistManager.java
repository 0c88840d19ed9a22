/*
 * Loads, expands and saves playlists one request at a time on the background thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in the status field and, by name, in private SharedPreferences, so other components can
 * poll it through readStatus and the is* helpers. The static currentPlaylist links the actions: a
 * successful load or expand sets it, and expand and save read it, so expand needs an earlier load
 * or setCurrentPlaylist. A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the loader or expander that the worker thread is using.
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

public class Radio76640_PlaylistManager extends IntentService {
    static final String ACTION_LOAD_PLAYLIST = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix than the action and broadcast strings, so senders and receivers
     * must use these constants rather than build the keys.
     */
    static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * setStatus writes the status name under this key, and readStatus reads it back with
     * PlaylistStatus.valueOf.
     */
    static final String STATUS_KEY = "STATUS";
    /**
     * broadcastError and the not-loaded broadcast copy this value into EXTRA_STATUS, so setStatus
     * must run before either broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; onHandleIntent replaces it only after a
     * successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread set its state while the
     * worker thread is running it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns it, to true, so it stays set for the rest of this instance; the
     * load branch checks it after loading and the expand branch before expanding.
     */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;

    public Radio76640_PlaylistManager() {
        super("Radio76640_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which needs maxAge > 0; with no
     * extra at all, onHandleIntent defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                                   Radio76640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, staleness or IO failure. All but a cancel set a
     * status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // The loader goes into the field before load runs, so a cancel arriving on the main thread
        // can mark it CANCELLED mid-load.
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: startTime 1000000 and timestamp 400000 give an age of 600000; maxAge
                // 500000 marks it STALE, 86400000 accepts it. A negative age, meaning a timestamp
                // later than the start, also counts as STALE.
                long age = startTime - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    pl = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                    return pl;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after a caught exception, so pl is still null here.
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This name must match the one setStatus builds by dropping the trailing dot from
        // getPackagePrefix.
        SharedPreferences prefs = context.
                getSharedPreferences("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager",
                                     Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    public static String getPackagePrefix() {
        return "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Null or empty input and a failed save both end in ERROR_SAVING with an error broadcast;
     * success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader and storing it in the field, together with the
            // SAVING status, lets onDestroy see that a save is under way and leave it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
            if (ok) {
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; it runs on the worker thread, where blocking is acceptable.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        // substring removes the final '.', which gives the same file name that readStatus
        // hard-codes.
        SharedPreferences prefs = getSharedPreferences(getPackagePrefix().
                                                       substring(0, getPackagePrefix().length() - 1),
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, s.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null, so receivers must allow
     * either extra to be missing.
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
     * All three helpers read the persisted status, not the field, so they can be called from
     * outside the service, and they report the last recorded status even when nothing is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager; onCreate runs before any onHandleIntent call, so it
        // is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save is never interrupted here; a pending or running load or expansion is marked
     * cancelled, so the worker thread can detect it and stop.
     */
    @Override
    public void onDestroy() {
        // Attempt to cancel the current operation, if any.

        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a loaded playlist older than 86400000 ms, which is 24 hours,
                // is rejected as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel takes priority over a result, so a playlist that finished loading
                    // is dropped and currentPlaylist stays unchanged. This test also covers a null
                    // return from a cancelled loader, which sets no status of its own.
                    if (cancelRequested
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a notification that the playlist has
                            // been loaded
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // In this branch the status is the NOT_FOUND, STALE or ERROR_LOADING value
                        // that loadPlaylist set.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // Each of these ids is passed straight to getStringArray, so callers must supply
                // all four array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // later rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Cancel is checked only before expansion starts; during expansion, the expander's
                // own cancelled flag is what gets checked afterwards.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);

                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                                                       descriptionsResId);
                            String[] trackTypesStrings = res.getStringArray(
                                                                            trackTypesResId);

                            // The expander starts from the id and name only, so the rest of the
                            // original metadata is copied across before expanding.
                            this.expander.version = playlist.version;
                            this.expander.source = playlist.source;
                            this.expander.format = playlist.format;
                            this.expander.comment = playlist.comment;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions,
                                            trackTypesStrings).build();
                        }
                    }
                }
                // The expander field may remain from an earlier request on this instance, so its
                // cancelled flag is read as it stands.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is notified before the broadcast and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // Broadcast a notification that the playlist has been
                        // expanded
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this swap, a later ACTION_SAVE_PLAYLIST saves the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }

                    // Saving runs within the same request, so the status goes EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again for valid input, but an invalid filename goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach an operation
     * that is already running on the worker thread. super still queues the cancel intent, and
     * onHandleIntent ignores it when it arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
