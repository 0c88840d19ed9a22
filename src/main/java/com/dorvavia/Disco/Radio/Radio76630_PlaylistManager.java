/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each selected by an action string built from getActionPrefix(). Each request records its
 * progress as a PlaylistStatus, kept both in an instance field and in private shared preferences,
 * so other code can query it through the static helpers without a service instance. Results go out
 * as local broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE then read. A CANCEL intent is caught in onStartCommand on the main thread
 * and flags the running loader or expander.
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

public class Radio76630_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by package code; written after a successful load or expand, and
     * read as the input of EXPAND and SAVE. It stays null until one of those succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Copy of the last value written by setStatus, used for broadcast extras and by onDestroy.
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays set for the life of this
     * service object.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader of the current load or save, kept in a field so a cancel arriving on the main
     * thread can flag it.
     */
    private volatile Playlist.PlaylistLoader fileTask = null;
    /**
     * The expander of the current EXPAND request, kept so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcaster;

    public Radio76630_PlaylistManager() {
        super("Radio76630_PlaylistManager");
    }

    /**
     * Every action, broadcast and preference name derives from this string; the trailing dot is
     * stripped to form the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers need no service instance. Returns
     * UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker takes intents in
            // order, so a queued CANCEL would only be seen after the request it targets had
            // finished.
            if ((Radio76630_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

                cancelled = true;

                if (fileTask != null) {
                    // The loader is flagged through its state field, the same way onDestroy does
                    // it.
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancelled flag and the flagged tasks are what the running onHandleIntent
                // checks to report CANCELLED_LOADING or CANCELLED_EXPANDING.
                stopSelf();
            }

        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent for filename with a maximum age of 0, which loadPlaylist treats as
     * accepting a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio76630_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio76630_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. A cancelled read leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the read, so the time the read itself takes does not count towards
                // the file's age.
                long timeNow = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long age = timeNow - fileTask.timestamp;
                    // A limit of 0 or less disables the age check. Otherwise, with the default
                    // 86400000 ms and a timestamp 3600000 ms before timeNow, age is 3600000 and
                    // the file is FRESH; a timestamp later than timeNow gives a negative age and
                    // STALE.
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent runs its
                        // cancel checks, publishes it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the status to the field and to the preferences file read by getStatus. commit writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (fileTask.isPending() || fileTask.isRunning())) {
            // Cancel a running file task unless a save is in progress.
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, with no exception for a
        // save in progress.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends broadcast.ERROR carrying the current status name, which tells receivers which step
     * failed; filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status stays SAVING while the write runs, so onDestroy leaves the loader alone, then becomes
     * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast if save
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Status is set to LOADING, EXPANDING or SAVING before any work, so getStatus reflects the
     * request while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio76630_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(
                        "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel checks take priority over the result: once any of them is set,
                    // CANCELLED_LOADING is reported even if a playlist was read.
                    if (!cancelled
                            && (fileTask == null
                            || !fileTask.isCancelled())
                            && (expander == null
                            || !expander.isCancelled())) {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published only after the cancel checks pass, so a cancelled load
                                // leaves the previous currentPlaylist in place.
                                Radio76630_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                                        filename);
                                broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ((Radio76630_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist already loaded; with none, it fails with
                // ERROR_EXPANDING and an error broadcast without ids.
                Playlist thisPlaylist = getCurrentPlaylist();

                if (thisPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = thisPlaylist.id;

                    // The four ids name string array resources holding the entries to expand; each
                    // defaults to 0 when its extra is missing, so callers must supply all four.
                    int filesResId =
                            intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int titleTypesResId =
                            intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

                    // Saving needs the extra set to true and a filename that is not empty; a
                    // missing filename is null, passes this test, and then makes savePlaylist
                    // report ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist = null;

                    // A CANCEL that arrived before this point ends the request with
                    // CANCELLED_EXPANDING before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    } else if (thisPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {

                            expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] titleTypes = resources.getStringArray(titleTypesResId);

                                // Copies the current playlist's version, source, format and
                                // comment onto the expander, alongside the id and name given to
                                // its constructor.
                                expander.version =
                                        thisPlaylist.version;
                                expander.source =
                                        thisPlaylist.source;
                                expander.format =
                                        thisPlaylist.format;
                                expander.comment =
                                        thisPlaylist.comment;

                                playlist = expander.
                                        expand(files, titles, descriptions, titleTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel during expansion is checked before the result, so a cancelled
                    // expander reports CANCELLED_EXPANDING whatever expand returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(thisPlaylist);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the one it was built from.
                            Radio76630_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs on this worker thread after the EXPANDED broadcast, so the
                        // status then moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((Radio76630_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and checks the current playlist and the filename;
                // with no playlist loaded it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ((Radio76630_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // NOOP: only useful in onStartCommand.
            }
        }
    }
}
