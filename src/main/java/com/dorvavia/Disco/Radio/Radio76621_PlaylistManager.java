/*
 * Loads, expands and saves a Playlist in response to LOAD, EXPAND, SAVE and CANCEL intents, and
 * reports each outcome through local broadcasts. onHandleIntent handles one queued intent at a
 * time on the IntentService worker thread: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and expansion feeds resource string arrays to a
 * Playlist.PlaylistExpander. Each step records a PlaylistStatus through setStatus, which writes
 * both a volatile field and private SharedPreferences, so static helpers such as readStatus and
 * isLoading can query progress from other components. The static currentPlaylist is the input for
 * EXPAND and SAVE, so a LOAD has to succeed first. CANCEL is caught in onStartCommand on the main
 * thread, where it can flag the running loader or expander before its own queued turn.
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

public class Radio76621_PlaylistManager extends IntentService {
    static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Action and broadcast names are getActionPrefix() plus a suffix, for example the prefix
     * followed by "action.LOAD".
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Static, so it outlives a single service instance while the process lives. It is replaced
     * after a fresh load or a successful expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Radio76621_PlaylistManager() {
        super("Radio76621_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0. An intent without this extra gets one day by default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76621_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * on the main thread cancel them.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. It stays true for this service instance, so later LOAD and
     * EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and leaves status at STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged on
     * cancellation. The local currentPlaylist shadows the static field, which only onHandleIntent
     * assigns.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist currentPlaylist = null;
        PlaylistStatus newStatus;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler == null) {
            return currentPlaylist;
        }
        try {
            // The clock is read before the load, so the age is measured from the start of the
            // request.
            long currentMillisecs = System.currentTimeMillis();
            fileHandler.load(this, filename);

            // A failed load sets ERROR_LOADING. A cancelled load returns without a new status,
            // and the caller then checks for cancellation.
            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                if (!fileHandler.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return currentPlaylist;
            }

            // Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms
            // before the clock reading, the age exceeds the limit, so the result is STALE and
            // null. A timestamp in the future gives a negative age and is also treated as stale.
            final long millisecs = currentMillisecs - fileHandler.timestamp;
            if ((maxAgeMillisecs > 0)  && ((millisecs < 0) || (millisecs > maxAgeMillisecs))){
                setStatus(PlaylistStatus.STALE);
            } else {
                currentPlaylist = fileHandler.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists, and before the LOADED broadcast
                // goes out.
                AudioService.onPlaylistLoaded(currentPlaylist);
            }
            return currentPlaylist;
        } catch (FileNotFoundException fnfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return currentPlaylist;
    }

    static final String PM_PREFS = "com.dorvavia.Disco.Radio.Radio76621.PlaylistManager";

    /**
     * Reads the status that setStatus persisted. It returns UNKNOWN before any status has been
     * stored. Enum valueOf throws for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
        if (preferences == null || (!preferences.contains("STATUS"))) {
            return defaultStatus;
        }
        return PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
    }

    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static String getActionPrefix() {
        return "com.dorvavia.Disco.Radio.Radio76621.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename fails straight away with ERROR_SAVING and an
     * error broadcast. Success ends in SAVED and BROADCAST_PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the save starts, because onDestroy leaves the loader running while status is
        // SAVING.
        setStatus(PlaylistStatus.SAVING);

        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler == null) {
            return;
        }
        try {
            fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first because broadcastError reads it. commit() writes synchronously,
     * so a readStatus call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * Sends the current status name, so callers must call setStatus before this. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this service goes through this manager, which is why it is created
        // here, before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running load is stopped by marking the loader
        // CANCELLED, and a running expand is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileHandler != null) && (fileHandler.isPending() || fileHandler.isRunning()))  {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))  {
            expander.cancel();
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
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day. createLoadIntent always passes 0, which accepts
            // a file of any age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked first, because a cancelled load returns null without setting
            // a status and would otherwise be reported as not loaded.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                Intent intentLoaded = new Intent();
                intentLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                intentLoaded.putExtra(EXTRA_STATUS, status.name());
                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentLoaded);
                return;
            }
            if (playlist != null) {
                Intent intentLoaded = new Intent();
                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intentLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
            // source partway through the expand.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = sourcePlaylist.id;
            // Missing ids default to 0, and getStringArray throws Resources.NotFoundException for
            // an invalid id, so callers must supply all four arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename. A null filename passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander playlistExpander = expander;
                        // These copies carry the source playlist's metadata into the expanded
                        // playlist that build() returns.
                        playlistExpander.version = sourcePlaylist.version;
                        playlistExpander.source = sourcePlaylist.source;
                        playlistExpander.format = sourcePlaylist.format;
                        playlistExpander.comment = sourcePlaylist.comment;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand wins, even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the pre-expansion playlist, and is told before
                // currentPlaylist is replaced below.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                }
                // A chained save moves the status from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded, currentPlaylist is null, and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Radio76621_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before IntentService queues it. This lets
     * CANCEL reach work that is already running on the worker thread. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
