/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, driven by LOAD,
 * EXPAND and SAVE intents, while CANCEL is handled on the main thread in onStartCommand. Each step
 * writes a status to a field and to SharedPreferences, so other components can query progress
 * through the static readStatus helpers without binding to the service. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or a setCurrentPlaylist call must come first.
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

public class Radio76614_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    //  Constructor
    public Radio76614_PlaylistManager() {
        super("Radio76614_PlaylistManager");

        // Only the in-memory status is reset here; the preference value from an earlier instance
        // stays until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    //  Load a playlist
    private Playlist loadPlaylist(String filename, long maxAge_mS) {
        Playlist thePlaylist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {  //  Was store created OK?
            try {
                long theTime_mS;
                long fileAge_mS;

                // The time is taken before the load, so the file age is measured from when the
                // request started.
                theTime_mS = System.currentTimeMillis();

                store.load(this, filename);
                // A load that was cancelled without failing changes no status and returns null;
                // onHandleIntent then sees store.isCancelled() and reports CANCELLED_LOADING.
                if (!(store.isCancelled() || store.hasFailed())) {

                    fileAge_mS = theTime_mS - store.timestamp;
                    // A max age of zero or less accepts any age. Otherwise the age must fall in
                    // [0, maxAge]: with the one-day default of 86400000 ms, a file stamped
                    // 90000000 ms ago is STALE, and so is one stamped in the future, whose age is
                    // negative.
                    if ((maxAge_mS <= 0) || ((fileAge_mS >= 0) && (fileAge_mS <= maxAge_mS))) {
                        thePlaylist = store.getPlaylist(this);
                        // FRESH is stored before AudioService is told, so a status read made
                        // during that callback already sees the new state.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(thePlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

        return (thePlaylist);
    }

    //  Prefix of the actions and broadcasts of this service
    public static String getActionPrefix() {
        return "com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.";
    }

    //  Set the current playlist
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    //  Save a playlist
    private void savePlaylist(Playlist value, String filename) {
        // Null and empty filenames are both rejected, so SAVE with no FILENAME extra ends in
        // ERROR_SAVING.
        if ((value == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistLoader(value);

            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //  Send playlist saved broadcast
                    Intent broadcast;

                    broadcast = new Intent();
                    // Broadcast actions use the getActionPrefix() prefix, but extra keys use a
                    // shorter prefix without the station part; receivers must match these exact
                    // strings.
                    broadcast.setAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                }

                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    //  Set status
    private void setStatus(PlaylistStatus value) {
        status = value;

        // commit() writes synchronously, so another component calling readStatus right after sees
        // this value rather than an older one.
        SharedPreferences sharedPrefs = getSharedPreferences("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    //  Get status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // The stored names are written only by setStatus from enum constants, so valueOf
            // receives a known name here.
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (playlistStatus);
    }

    //  Service is expanding?
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    //  Service is loading (or expanding)?
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so callers treat an
        // expansion as busy for both checks.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    //  Service is saving (or expanding)?
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //  CallBack (creation)
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //  CallBack (destruction)
    @Override
    public void onDestroy() {
        // A running save is left alone so that a destroyed service does not cut off a file write;
        // a pending or running load is marked cancelled instead.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    //  CallBack (handle intents)
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        Playlist thePlaylist;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.LOAD".equals(action)) {
                String filename;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is one day (86400000 ms); createLoadIntent passes
                // 0 instead, which turns the age check off.
                long maxAge_mS = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    thePlaylist = loadPlaylist(filename, maxAge_mS);
                    // The cancelled flag and the store and expander states can be changed from the
                    // main thread by onStartCommand while this worker thread runs, so all three
                    // are checked after the load returns.
                    if (cancelled || ((store != null) && store.isCancelled())  || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else {
                        if (thePlaylist != null) {
                            if (thePlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist already gets it.
                                currentPlaylist = thePlaylist;

                                broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            broadcast = new Intent();
                            broadcast.setAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status carries the reason no playlist came back, such as
                            // NOT_FOUND, STALE or ERROR_LOADING set inside loadPlaylist.
                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist originalPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist; if none is set, the branch
                // below reports ERROR_EXPANDING with neither a filename nor an id.
                originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;

                    String filename;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    boolean saveAfterExpanding;

                    // An absent extra yields 0, which names no resource, so callers must supply
                    // all four array IDs for getStringArray to succeed.
                    filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // the empty test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);

                        return;
                    }
                    else {
                        thePlaylist = null;

                        if (originalPlaylist != null) {
                            Resources resources;

                            resources = getResources();
                            if (resources != null) {
                                String[] fileNames;
                                String[] trackTitles;
                                String[] trackDescriptions;
                                String[] trackTypeStrings;

                                // The expander is kept in a field so that onStartCommand and
                                // onDestroy can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {
                                    fileNames = resources.getStringArray(filesResId);
                                    trackTitles = resources.getStringArray(titlesResId);
                                    trackDescriptions = resources.getStringArray(descriptionsResId);
                                    trackTypeStrings = resources.getStringArray(trackTypesResId);

                                    // Version, source, format and comment are copied over so the
                                    // built playlist keeps the original's metadata; only the track
                                    // data comes from the resource arrays.
                                    expander.version = originalPlaylist.version;
                                    expander.source = originalPlaylist.source;
                                    expander.format = originalPlaylist.format;
                                    expander.comment = originalPlaylist.comment;

                                    thePlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, because a CANCEL arriving mid-expansion only
                    // marks the expander; a cancelled expansion reports CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else {
                        if (thePlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (thePlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the original as current before
                                // the broadcast, so a later SAVE writes the expanded version.
                                currentPlaylist = thePlaylist;

                                broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers
                            // hear of the expansion before any PLAYLIST_SAVED or save error.
                            if (saveAfterExpanding) {
                                savePlaylist(thePlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.SAVE".equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                thePlaylist = currentPlaylist;
                filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

                savePlaylist(thePlaylist, filename);
            } else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.CANCEL".equals(action)) {
                //  Cancelling is handled in onStartCommand
            }
        }
    }

    //  CallBack (start command)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // IntentService runs queued intents one at a time on its worker thread, so CANCEL is
            // caught here on the main thread, where it can reach a job already running instead of
            // waiting behind it.
            if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Nothing in this class clears the flag, so it stays set for the rest of this
                // service instance.
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // load or expansion still in progress.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    //  Create intent to load
    static Intent createLoadIntent(Context context, String filename) {
        Intent theIntent = new Intent("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.LOAD", null, context, Radio76614_PlaylistManager.class);
        theIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        theIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return (theIntent);
    }

    //  Error broadcast intent
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Every caller sets the status just before calling, so this extra names the specific
        // failure or cancellation.
        broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());

        // The filename and playlist id are added only when known: load errors pass a filename,
        // while expansion errors pass an id.
        if (filename != null) {
            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    //  Get current playlist
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    //  Member variables
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
}
