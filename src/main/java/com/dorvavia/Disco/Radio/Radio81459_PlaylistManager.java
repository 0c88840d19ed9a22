/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file into a Playlist, EXPAND builds a larger playlist from the shared current one using
 * string-array resources, and SAVE writes the current one out. Each step records its
 * PlaylistStatus both in the status field and in private shared preferences, where the static read
 * helpers look it up, and reports outcomes as local broadcasts. The static currentPlaylist links
 * the steps, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist left
 * there. CANCEL is acted on in onStartCommand, on the main thread, before super queues it.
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
 * Background worker that loads, expands and saves playlists and reports
 * the results through local broadcasts. The current status is also kept
 * in shared preferences so that other components can query it.
 */
public class Radio81459_PlaylistManager extends IntentService {
    /**
     * Both worker references are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, hence volatile; each LOAD or SAVE replaces the loader with a
     * new one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; setCurrentPlaylist, a successful LOAD and
     * a successful EXPAND overwrite it, and EXPAND and SAVE read the reference directly.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches after or
     * before their work.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts put its name in their STATUS extra, so the
     * status must be set before a broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio81459_PlaylistManager() {
        super("Radio81459_PlaylistManager");
    }

    // static member functions
    public static String getActionPrefix() {
        return "com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.";
    }
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without that extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio81459_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * These helpers go through readStatus, so they see the last value committed by any service
     * instance, even when none is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a present value goes through valueOf, so it
     * must be the name of a PlaylistStatus constant, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statePreferences =
            context.getSharedPreferences(
                    "com.dorvavia.Disco.Radio.Radio81459.PlaylistManager", Context.MODE_PRIVATE);
        if (statePreferences != null && statePreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(statePreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences statePreferences =
            getSharedPreferences("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager", Context.MODE_PRIVATE);
        if (statePreferences != null) {
            final SharedPreferences.Editor statePreferencesEditor = statePreferences.edit();
            if (statePreferencesEditor != null) {
                statePreferencesEditor.putString("STATUS", newStatus.name());
                statePreferencesEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so callers set the failing status first;
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Returns the built playlist, or null on cancel, failure, missing file or stale copy; each
     * outcome other than cancel is also recorded as a status (FRESH, ERROR_LOADING, NOT_FOUND,
     * STALE) that onHandleIntent later reads for its broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Initialize PlaylistLoader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Stop if loading was cancelled or failed
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed read sets ERROR_LOADING. On cancel the status is left unchanged here;
                // onHandleIntent checks the loader's cancelled flag afterwards.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;

                // Reject a local copy older than the maximum age
                long ageMillis = currentTime - playlistLoader.timestamp;
                // A max age of 0 or less skips the check, and a timestamp in the future gives a
                // negative age that is also rejected. Example: with the one-day default of
                // 86,400,000 ms, a copy written 90,000,000 ms ago is STALE, while one written
                // 3,600,000 ms ago passes.
                if (maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Build playlist
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save returns early after setting SAVED
     * and sending PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist through a new loader
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing, and it is kept in the field so
            // onStartCommand and onDestroy can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners of successful save
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // overriden member functions
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every broadcast in this class goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked CANCELLED unless the status is SAVING, so a
        // loader used for saving keeps its state; an active expander is cancelled with no such
        // exception.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, and intents are handled one after another, so a
        // LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) { // load previous playlist
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                // createLoadIntent passes 0 here, so its intents skip the age check; the one-day
                // default applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L); // default to 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, since a CANCEL sets these flags from the
                    // main thread while the load runs; a cancel wins even when a playlist was
                    // built, and that playlist is then dropped.
                    if (cancelled ||
                            (playlistLoader != null &&
                                playlistLoader.isCancelled()) ||
                            (playlistExpander != null &&
                                playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on success without cancel, and that is
                        // what a later EXPAND or SAVE works on.
                        currentPlaylist = playlist;
                        // Load completed -- broadcast to listeners
                        broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, letting receivers tell why nothing loaded.
                        broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) { // expand current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // A local reference keeps the whole expansion on one object even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Expand the playlist, if there is a playlist to expand
                    final int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; if the save flag is set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && // batch save if filename was provided
                        intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // An early CANCEL stops before any expander is made, so the later isCancelled
                    // check would not see it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // Get the expansion resources
                                final String[] audioFiles      = resources.getStringArray(filesResId);
                                final String[] audioTitles     = resources.getStringArray(titlesResId);
                                final String[] audioDots       = resources.getStringArray(descriptionsResId);
                                final String[] audioActivities = resources.getStringArray(trackTypesResId);
                                // Transfer other playlist settings and expand the playlist
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.source = sourcePlaylist.source;
                                playlistExpander.format = sourcePlaylist.format;
                                playlistExpander.comment = sourcePlaylist.comment;
                                expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDots, audioActivities).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even if expand still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // Mark the playlist as expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            // Notify listeners that the playlist was expanded
                            broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save the newly-expanded playlist if batch saving was requested
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Reached when no playlist came out of expansion, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) { // save current playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                // Saves whatever is current, which stays null until a LOAD, EXPAND or
                // setCurrentPlaylist has stored one; savePlaylist turns a null into ERROR_SAVING.
                final Playlist sourcePlaylist = currentPlaylist;
                savePlaylist(sourcePlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before super queues it, so a CANCEL
        // takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop; onDestroy then repeats the cancellation for
                // any loader or expander still pending or running, except a loader during SAVING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
