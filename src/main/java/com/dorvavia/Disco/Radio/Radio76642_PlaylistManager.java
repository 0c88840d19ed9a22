/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request sets a PlaylistStatus, which
 * setStatus keeps both in a field and in private SharedPreferences, so other components can poll
 * it through readStatus and the isLoading, isExpanding and isSaving helpers. A successful load or
 * expand replaces the static currentPlaylist. Expand and save requests act on whatever a prior
 * load, expand or setCurrentPlaylist left there. Cancel requests arrive through onStartCommand on
 * the main thread and flag the loader, the expander and the cancelled field, which the worker
 * checks between steps.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Class is responsible for expanding, loading and saving the Playlist to
 * and from its text files and in memory object.
 */
public class Radio76642_PlaylistManager extends IntentService
{
    /**
     * Name of the private SharedPreferences file whose "STATUS" entry holds the name of the last
     * PlaylistStatus.
     */
    private static final String PREF_KEY = "com.dorvavia.Disco.Radio.Radio76642.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76642.PlaylistManager.";

    /**
     * Every action and broadcast name below starts with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /** How many milliseconds before the current Playlist is considered to be stale **/
    static final int STALE_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;

    // Intent Extras
    static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    /**
     * A load intent without this extra falls back to STALE_AGE_IN_MILLISECS; a value of 0 or less
     * turns the staleness check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Takes effect in onStartCommand, not in the worker queue.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancel, for a stale, missing or unreadable
     * file; cancels and bad input send BROADCAST_ERROR instead.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Member Variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service, which an IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by onStartCommand on the main thread and read by the worker, hence volatile; it stays
     * set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save helper so that onStartCommand and onDestroy can flag it as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent call; these broadcasts reach receivers
     * in this app's process only.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Constructor
    public Radio76642_PlaylistManager()
    {
        super("Radio76642_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works from any component and after this service has
     * stopped; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request may end with a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the loader used by savePlaylist is not flagged as cancelled; an
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Stop unfinished loading, unless a save is in progress
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so each request waits until the previous
     * one returns.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any file work, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, maxAge is 24*60*60*1000 = 86,400,000 ms; createLoadIntent
                // passes 0, which skips the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_AGE_IN_MILLISECS);
                
                // A null or empty filename is an input error, reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancel that landed mid-load is reported as
                    // CANCELLED_LOADING even when a playlist came back.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);

                        }
                        return;
                    }
                    else
                    {
                        // Here status is whatever loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), and receivers read it from EXTRA_STATUS.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING makes isLoading, isExpanding and isSaving all report true until the
                // expand ends.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistObjectToExpand = Radio76642_PlaylistManager.getCurrentPlaylist();
                if (playlistObjectToExpand != null)
                {
                    Playlist playlist = null;
                    final String playlistID = playlistObjectToExpand.id;

                    // Each id defaults to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // An empty filename turns off saving after expanding
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterLoading = false;

                    // A null filename passes this test and still reads the flag; savePlaylist then
                    // refuses it and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterLoading = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before the expansion begins ends the request here.
                    if ((cancelled) || (playlistObjectToExpand == null))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistObjectToExpand.id);
                        return;
                    }

                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Expand the Playlist
                        expander = new Playlist.PlaylistExpander(playlistObjectToExpand.id, playlistObjectToExpand.name);

                        if (expander != null)
                        {
                            final String[] trackFilenames = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander takes its header fields from the
                            // playlist being expanded.
                            expander.version = playlistObjectToExpand.version;
                            expander.source = playlistObjectToExpand.source;
                            expander.format = playlistObjectToExpand.format;
                            expander.comment = playlistObjectToExpand.comment;
                            // The expansion runs synchronously on the worker; cancel calls from
                            // onStartCommand or onDestroy reach the expander while it runs.
                            playlist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Cancel is checked before the null result, so a cancelled expand reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }


                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist object as it was before expansion;
                        // currentPlaylist is replaced by the expanded result only afterwards.
                        AudioService.onPlaylistExpanded(playlistObjectToExpand);
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(Radio76642_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs in the same worker call, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterLoading)
                        {
                            savePlaylist(playlist, filename);
                        }

                    }
                }
                else
                {
                    // Expanding needs a current playlist from an earlier load, expand or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is current; savePlaylist reports ERROR_SAVING for a
                // null playlist or a null or empty filename.
                final Playlist playlistToSave = Radio76642_PlaylistManager.getCurrentPlaylist();

                savePlaylist(playlistToSave, filename);

            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling must be done through onStartCommand so do nothing when running at this point here.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel can
     * flag the running loader or expander at once. The cancel intent is still passed to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request with a max age of 0, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Methods
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns the loaded playlist. Otherwise it returns null with the status set to STALE,
        // NOT_FOUND or ERROR_LOADING, or null with the status unchanged when the loader was
        // cancelled.
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so time spent loading is not counted in the
                // age.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A failed load sets ERROR_LOADING. A cancelled one returns null without
                    // changing the status; the caller checks the cancel flags.
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Example: with the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
                // earlier is STALE. A timestamp later than now gives a negative age, which is also
                // treated as STALE.
                final long age = currentTimeMillis - loader.timestamp;

                // Check if the Playlist is stale only if a max age is given
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else
                {
                    // Only a fresh playlist is built and handed to AudioService.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Reuses the loader field for writing. Success sends PLAYLIST_SAVED. A null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null)
            {
                return;
            }
            
            try
            {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that broadcastError, which reads it, reports the new value; commit
     * writes synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }
    
    /**
     * Extras whose value is null are left out, so receivers find them absent rather than null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            localIntent.putExtra(Radio76642_PlaylistManager.EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null)
        {
            localIntent.putExtra(Radio76642_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

}
