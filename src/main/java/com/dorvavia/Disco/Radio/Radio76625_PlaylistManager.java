/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value kept in private shared
 * preferences. A successful load or expand replaces the process-wide current playlist, which later
 * save and expand requests read. A CANCEL intent is handled in onStartCommand on the main thread:
 * it sets the volatile cancelled flag and cancels whichever loader or expander the worker stored
 * last, so those fields are shared between the two threads. Static helpers let other components
 * read the stored status and get or set the current playlist without a service instance.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Radio76625_PlaylistManager extends IntentService {
    /** current playlist */
    private static Playlist currentPlaylist;

    /** broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /** playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /** status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** whether the current operation has been cancelled */
    private volatile boolean cancelled;

    /** shared prefs name */
    private static final String SHARED_PREFS = "com.dorvavia.Disco.Radio.Radio76625.PlaylistManager";

    /** shared prefs key - status */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /** Returns the prefix for all the actions. */
    public static String getActionPrefix() {
        // Every action and broadcast string below is this prefix plus a suffix, e.g. the load
        // action ends in action.LOAD.
        return "com.dorvavia.Disco.Radio.Radio76625.PlaylistManager.";
    }

    /** load playlist action */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** save playlist action */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** expand playlist action */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** cancelling action */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** playlist loaded broadcast intent */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** playlist not loaded broadcast intent */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** playlist saved broadcast intent */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** playlist expanded broadcast intent */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** error broadcast intent */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** filename extra */
    private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";

    /** playlist id extra */
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";

    /** max age millisecs extra */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** status extra */
    private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

    /** resource id extra */
    private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";

    /** resource id extra */
    private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";

    /** resource id extra */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** resource id extra */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** save after expanding extra */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Creates an IntentService. */
    public Radio76625_PlaylistManager() {
        // The name passed up becomes the name of the worker thread that runs onHandleIntent.
        super("Radio76625_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76625_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so a file the loader reads is
        // accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers broadcasts only to receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so the SAVING check leaves it
        // alone; a load still pending or running is marked CANCELLED.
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
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any check, so readers of the stored status see a load in
            // progress even if the filename then proves empty.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                       86400000L);

            // Null and empty names both end here with ERROR_LOADING; for null the error broadcast
            // carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation takes priority over a result: if the flag, the loader or the expander
            // reports cancelled, any loaded playlist is dropped and CANCELLED_LOADING is reported.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // Only this path of a load replaces currentPlaylist; the status stays FRESH, as
                // set by loadPlaylist.
                Intent bcast = null;
                if (playlist != null) {
                    bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            else {
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING. Receivers use it to tell these cases apart.
                bcast.putExtra(EXTRA_STATUS, status.name());
                bcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion works from the current playlist, so a load must have succeeded, or
            // setCurrentPlaylist must have been called, earlier in this process.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Read once into a local so the whole branch works on one playlist even if
            // setCurrentPlaylist changes the static field meanwhile.
            Playlist origPlaylist = currentPlaylist;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = origPlaylist.id;

            // The four ids default to 0 when absent and go straight to getStringArray, which
            // throws Resources.NotFoundException for an id that names no array, so callers must
            // supply each one.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set to true and a filename other than the empty string; a
            // null filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
            boolean save = !"".equals(filename)
                               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // This check sees only a cancel that came before this point; one that arrives during
            // expansion is caught by the isCancelled test after it.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            }
            else if (origPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expansion so that onStartCommand and onDestroy
                    // can cancel it.
                    expander = new Playlist.PlaylistExpander(
                                   origPlaylist.id, origPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descrs = res.getStringArray(descrsResId);
                        String[] types = res.getStringArray(typesResId);

                        // Copies the original's version, source, format and comment onto the
                        // expander before building.
                        expander.version = origPlaylist.version;
                        expander.source = origPlaylist.source;
                        expander.format = origPlaylist.format;
                        expander.comment = origPlaylist.comment;

                        // build returns the new playlist that replaces the original on success, or
                        // null, which leads to ERROR_EXPANDING below.
                        playlist = expander.expand(
                                       files, titles, descrs, types).build();
                    }
                }
            }

            // A cancel during expansion discards the result even if build returned a playlist; the
            // error names the original playlist's id.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the original playlist before currentPlaylist is
                // switched to the expanded one just below.
                AudioService.onPlaylistExpanded(origPlaylist);

                Intent bcast = null;
                if (playlist != null) {
                    bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcast);
                }

                if (save) {
                    // Saving here rewrites the status to SAVING and then SAVED or ERROR_SAVING, so
                    // the stored status no longer reads EXPANDED afterwards.
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // onDestroy checks this value to leave the saving loader uncancelled; savePlaylist
            // sets it again.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or a null or empty filename yields ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Load playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Context context = this;
        Playlist playlist = null;

        // Stored in the field before load so that a CANCEL arriving on the main thread can mark it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of the request, not from
                // the end of reading.
                long now = System.currentTimeMillis();

                loader.load(context, filename);

                // A load that was cancelled but did not fail matches neither branch, so the status
                // stays LOADING and null is returned; onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // With the default max of 86400000 ms and a timestamp 90000000 ms before now,
                    // age is 90000000, above the max, so the status is STALE and null is returned;
                    // a timestamp later than now gives a negative age and is also STALE. A max of
                    // 0 or less skips both tests.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it has to be caught first; only it
                // maps to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Context context = this;

        // Rejects bad input before touching the loader field; the error broadcast includes the
        // filename when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with a loader wrapping the playlist; onDestroy leaves it alone
        // while the status is SAVING, but a CANCEL through onStartCommand still marks it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(context, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent bcast = new Intent();
            bcast.setAction(BROADCAST_PLAYLIST_SAVED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcast);
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called to cancel any current operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker, so the
            // cancel takes effect at once instead of waiting behind the running request.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent still goes to super below, which queues it; onHandleIntent does
            // nothing for it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set status.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        // The field is updated first so that broadcasts sent right after carry the new value; the
        // name is then stored so that readStatus sees it.
        status = nextStatus;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(SHARED_PREFS_STATUS, status.name());
                // commit writes synchronously, blocking the calling thread, normally the worker,
                // until the value is stored.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cases apart, e.g. CANCELLED_EXPANDING versus
        // ERROR_SAVING.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Read status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored key the result is UNKNOWN; setStatus stores enum names, which valueOf
        // maps back to constants.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREFS_STATUS)) {
            String status = sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(status);
        }

        return ps;
    }

    /**
     * Getter for currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setter for currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Whether the given context is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored status rather than a service field, so they need no running
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the given context is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the given context is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }
}
