/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file and
 * check its age, expand requests build a fuller playlist from four string-array resources, and
 * save requests write the current playlist to a file. Each outcome goes out as a local broadcast,
 * and the step reached is kept both in the status field and in private shared preferences, so
 * other components can poll it through getStatus and the static query helpers. The last loaded or
 * expanded playlist sits in a static field that expand and save read, so a load must succeed
 * before either can do anything. Cancel requests skip the queue in onStartCommand and set flags
 * that the worker checks after each step.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on a separate handler thread and reports the results as local
 * broadcasts.
 */
public class Radio165046_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last written by setStatus, and broadcastError and the not-loaded broadcast
     * read it to report why a step ended. It is volatile because onDestroy checks it on the main
     * thread while the worker thread sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and caller. Load and expand store their result here, and expand and
     * save take their input from it, so it outlives the service between requests.
     */
    private static Playlist loadedPlaylist;

    /**
     * This field and the two task fields are set from onStartCommand on the main thread and read
     * on the worker thread, which is why they are volatile. Nothing in this class sets cancelled
     * back to false, so after a cancel every later load handled by the same instance ends as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Obtained in onCreate, which runs before any onHandleIntent call, so the worker can broadcast
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio165046_PlaylistManager() {
        super("Radio165046_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in
     * the given file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio165046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only
        // when maxAgeMillis is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist in filename, or null if it is missing, unreadable, cancelled, failed or
     * older than maxAgeMillis. Sets NOT_FOUND, ERROR_LOADING, STALE or FRESH. On cancel it leaves
     * the status as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The current time is read before load runs, so the age is measured from the start
                // of the read.
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load leaves status at LOADING, and onHandleIntent then turns it into
                // CANCELLED_LOADING; only a failure is recorded here.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    playlist = null;
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // For example, maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now give an age of 90,000,000, which is over the limit, so the result is
                    // STALE and null. A timestamp later than now gives a negative age and is also
                    // stale.
                    long playlistAge = currentTime - loadTask.timestamp;
                    if ((maxAgeMillis > 0) &&
                            ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loadTask.getPlaylist(this);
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
     * Reads the status that setStatus committed to the private preferences file named by
     * ACTION_PREFIX, so any component with a context can ask without binding to the service.
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private static final String ACTION_PREFIX =
            "com.dorvavia.Disco.Radio.Radio165046.PlaylistManager";

    /**
     * Adds a trailing dot so callers can match every action and broadcast name, all of which are
     * ACTION_PREFIX followed by a dotted suffix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    private static final String
            ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
            ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
            ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED carry the playlist id, PLAYLIST_SAVED carries the
     * filename, and PLAYLIST_NOT_LOADED and ERROR carry the status name.
     */
    private static final String
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * The extra keys use their own fixed namespace, separate from ACTION_PREFIX. KEY_STATUS is the
     * preferences key, not an intent extra.
     */
    private static final String
            EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
            KEY_STATUS = "STATUS";

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, then sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException from save all end as ERROR_SAVING plus an error broadcast. Only IOException is
     * caught here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOK = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the task in loadTask lets onDestroy see it, and onDestroy does not cancel it
            // while status is SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    saveOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saveOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so the stored
     * value is in place before any broadcast that follows, and a receiver calling getStatus sees
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error so receivers can tell which step failed.
     * Filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true during either stage of getting a playlist
     * ready.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so the file write is not cut short. A load task in any
        // other state is marked CANCELLED directly through its state field, while an expand task
        // is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) &&
                    (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time on the worker thread, so status changes here never interleave
        // with those of another request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (24*60*60*1000 = 86,400,000 ms)
                // count as stale; createLoadIntent always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins over a loaded result, and the playlist
                    // is then dropped without being stored.
                    if (cancelled ||
                            ((loadTask != null) && loadTask.isCancelled()) ||
                            ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Here status holds whatever loadPlaylist set: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        if (loadedPlaylist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else if (loadedPlaylist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getLoadedPlaylist get this playlist.
                            setLoadedPlaylist(loadedPlaylist);
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist left by an earlier load. With none, it
                // ends as ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlistToExpand = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the work began ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(expandTask != null) {
                                final String[] urls = r.getStringArray(filesResId);
                                final String[] urlTitles = r.getStringArray(titlesResId);
                                final String[] urlDescriptions = r.getStringArray(descriptionsResId);
                                final String[] urlTrackTypes = r.getStringArray(trackTypesResId);
                                // The expanded copy keeps the version, source, format and
                                // comment of the loaded playlist.
                                expandTask.version = playlistToExpand.version;
                                expandTask.source = playlistToExpand.source;
                                expandTask.format = playlistToExpand.format;
                                expandTask.comment = playlistToExpand.comment;
                                expandedPlaylist = expandTask.expand(urls, urlTitles, urlDescriptions, urlTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand takes precedence over a built result.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The expanded playlist replaces the shared one before PLAYLIST_EXPANDED
                        // goes out. A requested save comes after that broadcast and moves status
                        // on to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (expandedPlaylist != null) {
                            setLoadedPlaylist(expandedPlaylist);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when no Resources object was available or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the last load or expand stored; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued
     * for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start request arrives, so a cancel reaches the
        // running tasks at once instead of waiting behind the request on the worker thread. The
        // cancel intent is still passed to super and queued, and onHandleIntent ignores it there.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own task cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
