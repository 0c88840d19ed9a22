/*
 * Runs playlist jobs on the IntentService worker thread. These jobs load a playlist from a file,
 * expand the currently loaded playlist with track data from string-array resources, and save it
 * back to a file. The playlist that LOAD or EXPAND produces is kept in a static field, so a later
 * EXPAND or SAVE intent works on it. Each step records a PlaylistStatus both in memory and in a
 * private SharedPreferences file, which the static status helpers read back from any context.
 * Outcomes are announced with local broadcasts. CANCEL is acted on in onStartCommand on the main
 * thread, before queueing, by flagging the instance and cancelling the running loader or expander.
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
 * Intents are handled one at a time on a single worker thread, so the load, expand and save paths
 * never overlap within one instance.
 */
public class Radio76644_PlaylistManager
extends IntentService
{

    /**
     * Action and broadcast names are built from PACKAGE, while extras use DEFAULT_EXTRAS_PREFIX, a
     * different prefix, so senders and receivers must use these constants rather than retyping the
     * strings.
     */
    private static final String PACKAGE;
    private static final String PREFERENCES_NAME;
    private static final String ACTION_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String BROADCAST_ACTION_LOADED;
    private static final String BROADCAST_ACTION_NOT_LOADED;
    private static final String BROADCAST_ACTION_EXPANDED;
    private static final String BROADCAST_ACTION_SAVED;
    private static final String BROADCAST_ACTION_ERROR;
    private static final String DEFAULT_EXTRAS_PREFIX;
    private static final String STATUS;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    /**
     * Static, so it outlives a single service instance within the process; LOAD success, EXPAND
     * success and setLoadedPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so cancellation from onStartCommand or
     * onDestroy reaches whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never reset, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so nothing may be sent before
     * onCreate runs.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;


    static 
    {
        PACKAGE = "com.dorvavia.Disco.Radio.Radio76644";
        PREFERENCES_NAME = (new StringBuilder(PACKAGE)).append(".PlaylistManager").toString();
        ACTION_PREFIX = (new StringBuilder(PACKAGE)).append(".PlaylistManager.").toString();
        // For example, ACTION_LOAD becomes PACKAGE + ".PlaylistManager.action.LOAD".
        ACTION_LOAD = (new StringBuilder(ACTION_PREFIX)).append("action.LOAD").toString();
        ACTION_EXPAND = (new StringBuilder(ACTION_PREFIX)).append("action.EXPAND").toString();
        ACTION_SAVE = (new StringBuilder(ACTION_PREFIX)).append("action.SAVE").toString();
        ACTION_CANCEL = (new StringBuilder(ACTION_PREFIX)).append("action.CANCEL").toString();
        BROADCAST_ACTION_LOADED = (new StringBuilder(ACTION_PREFIX)).append("broadcast.PLAYLIST_LOADED").toString();
        BROADCAST_ACTION_NOT_LOADED = (new StringBuilder(ACTION_PREFIX)).append("broadcast.PLAYLIST_NOT_LOADED").toString();
        BROADCAST_ACTION_EXPANDED = (new StringBuilder(ACTION_PREFIX)).append("broadcast.PLAYLIST_EXPANDED").toString();
        BROADCAST_ACTION_SAVED = (new StringBuilder(ACTION_PREFIX)).append("broadcast.PLAYLIST_SAVED").toString();
        BROADCAST_ACTION_ERROR = (new StringBuilder(ACTION_PREFIX)).append("broadcast.ERROR").toString();
        DEFAULT_EXTRAS_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
        // Key of the status entry inside the PREFERENCES_NAME file, not an intent extra.
        STATUS = "STATUS";
        EXTRA_FILENAME = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("FILENAME").toString();
        EXTRA_PLAYLIST_ID = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("PLAYLIST_ID").toString();
        EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("MAX_AGE_MILLISECS").toString();
        EXTRA_STATUS = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("STATUS").toString();
        EXTRA_FILES_RES_ID = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("FILES_RES_ID").toString();
        EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("DESCRIPTIONS_RES_ID").toString();
        EXTRA_TITLES_RES_ID = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("TITLES_RES_ID").toString();
        EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("TRACK_TYPES_RES_ID").toString();
        EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(DEFAULT_EXTRAS_PREFIX)).append("SAVE_AFTER_EXPANDING").toString();
    }

    public Radio76644_PlaylistManager()
    {
        // The name is passed to IntentService for its worker thread.
        super("Radio76644_PlaylistManager");
        // Held only in memory here; nothing is written to preferences until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent aimed at this service.
     */
    static Intent createLoadIntent(Context ctx, String pathname)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio76644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when loading fails, is cancelled or finds the file too
     * old. The resulting status is left in status and in preferences for the caller to report.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillis)
    {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            PlaylistStatus newStatus;
            try
            {
	            // The time is taken before loading, so the age is measured from when the request
	            // began.
	            long now = System.currentTimeMillis();
	            playlistLoader.load(this, pathname);
	            // On cancel the status stays as the caller set it (LOADING), a failure sets
	            // ERROR_LOADING, and null is returned.
	            if (playlistLoader.hasFailed())
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
	                return playlist;
	            // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000; with
	            // maxAgeMillis = 5,000 the result is STALE. A timestamp later than now gives a
	            // negative age and is STALE too.
	            long ageMillis = now - playlistLoader.timestamp;
	            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
	            {
	                setStatus(PlaylistStatus.STALE);
	                return null;
	            }
	            // The success path is the only one that tells AudioService. It does not store the
	            // result in loadedPlaylist; onHandleIntent does that after its own cancellation
	            // check.
	            playlist = playlistLoader.getPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	            return playlist;
            } catch(FileNotFoundException fileNotFound)
            {
	            newStatus = PlaylistStatus.NOT_FOUND;
	        } catch(IOException ioEx)
	        {
	            ioEx.printStackTrace();
	            newStatus = PlaylistStatus.ERROR_LOADING;
	        }
	        setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context. It returns UNKNOWN when the key is absent.
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sP = ctxWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sP != null && sP.contains(STATUS))
        {
            String statusString = sP.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusString);
        }
        return readStatus;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }

    /**
     * On success it ends with status SAVED and a SAVED broadcast carrying the path. On a null
     * playlist, a null or empty path, or an IOException, it ends with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String pathname)
    {
        if (playlist == null || pathname == null || "".equals(pathname))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathname, null);
        }
        else
        {
	        setStatus(PlaylistStatus.SAVING);
	        // A new loader wraps the given playlist for writing, and it replaces any loader left
	        // from a previous load.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
	        	boolean saved = false;
	        	try
	            {
	            	playlistLoader.save(this, pathname);
	            	saved = true;
	            } catch(IOException ioException)
	            {
	            	ioException.printStackTrace();
	            }
	        	if (saved)
	        	{
	        		setStatus(PlaylistStatus.SAVED);
		        	Intent intent = new Intent();
		            intent.setAction(BROADCAST_ACTION_SAVED);
		            intent.addCategory("android.intent.category.DEFAULT");
		            intent.putExtra(EXTRA_FILENAME, pathname);
		            localBroadcaster.sendBroadcast(intent);
	        	}
	        	else
	        	{
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(pathname, null);
	            }
	        }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before any broadcast that
     * follows. Receivers calling readStatus then see the new value.
     */
    private void setStatus(PlaylistStatus statusToSet)
    {
        status = statusToSet;
        SharedPreferences sP = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sP != null)
        {
            SharedPreferences.Editor e = sP.edit();
            if (e != null)
            {
                e.putString(STATUS, statusToSet.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the status first. Each
     * id extra is added only when it is non-null.
     */
    private void broadcastError(String errorFilename, String errorPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null)
            intent.putExtra(EXTRA_FILENAME, errorFilename);
        if (errorPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        localBroadcaster.sendBroadcast(intent);
    }



    /**
     * Returns whatever the last successful load, expand or setLoadedPlaylist stored, or null if
     * none has.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWr)
    {
        return readStatus(ctxWr) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use the persisted status, so a job cut off without a final setStatus keeps
     * reporting its last state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWr)
    {
        PlaylistStatus pS = readStatus(ctxWr);
        return pS == PlaylistStatus.LOADING || pS == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWr)
    {
        PlaylistStatus pS = readStatus(ctxWr);
        return pS == PlaylistStatus.SAVING || pS == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the broadcaster exists by the
        // time a job runs.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use for saving is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && 
        	playlistLoader != null && 
        	(playlistLoader.isPending() || playlistLoader.isRunning()))
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches LOAD, EXPAND and SAVE. CANCEL is matched but does nothing here, because
     * onStartCommand has already acted on it before queueing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // LOAD playlist from file
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so readers see the job as busy while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, 0x5265c00, is 86,400,000 ms (24 hours) and applies only when the
                // extra is absent; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any source wins over the load result, even when a playlist
                    // was returned.
                    if (cancelled || 
                    	playlistLoader != null && playlistLoader.isCancelled() || 
                    	playlistExpander != null && playlistExpander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
                    } else {
	                    if (loadedPlaylist != null) {
		                    if (loadedPlaylist != null) {
		                        Intent broadcast = new Intent();
		                        broadcast.setAction(BROADCAST_ACTION_LOADED);
		                        broadcast.addCategory("android.intent.category.DEFAULT");
		                        // The static is updated only after the cancellation check has
		                        // passed.
		                        Radio76644_PlaylistManager.loadedPlaylist = loadedPlaylist;
		                        broadcast.putExtra(EXTRA_FILENAME, filename);
		                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                        localBroadcaster.sendBroadcast(broadcast);
		                    }
		                } else {
		                    // Carries the status so receivers can tell STALE, NOT_FOUND and
		                    // ERROR_LOADING apart.
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_ACTION_NOT_LOADED);
		                    broadcast.addCategory("android.intent.category.DEFAULT");
		                    broadcast.putExtra(EXTRA_STATUS, status.name());
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
		                    localBroadcaster.sendBroadcast(broadcast);
		                }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else 
            // EXPAND loaded playlist
            if (ACTION_EXPAND.equals(action))
            {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
                // Expansion always starts from the playlist stored by an earlier LOAD or EXPAND,
                // not from anything in the intent.
                Playlist targetPlaylist = Radio76644_PlaylistManager.loadedPlaylist;
                Playlist expandedPlaylist = null;
                String targetPlaylistId = null;
                
                if (targetPlaylist != null) {
                    
                	targetPlaylistId = targetPlaylist.id;
                    // A missing resource id reads as 0, which names no resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsPathname = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    boolean targetPlaylistFound = false;
                    
                    // The save flag is read only when the path is not the empty string.
                    if (!"".equals(saveAsPathname))
                    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel received before this point stops the job before any resources are
                    // read.
                    if (cancelled) {
                    	
                    	expandedPlaylist = null;                       
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, targetPlaylist.id);
                    	return;
                    
                    } else {
	                    
                    	if (targetPlaylist != null)
	                        targetPlaylistFound = true;
	                    if (targetPlaylistFound) {
	                        Resources res = getResources();
	                        if (res != null) {
		                        // The new expander keeps the target's id and name and copies
		                        // version, source, format and comment from it, so the expanded
		                        // playlist carries the same metadata.
		                        playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
		                        if (playlistExpander != null) {

		                        	String[] trackFiles = res.getStringArray(trackFilesResId);
		                        	String[] trackTitles = res.getStringArray(trackTitlesResId);
		                        	String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
		                        	String[] trackTypes = res.getStringArray(trackTypesResId);
		                        	
		                        	playlistExpander.version = targetPlaylist.version;
			                        playlistExpander.source = targetPlaylist.source;
			                        playlistExpander.format = targetPlaylist.format;
			                        playlistExpander.comment = targetPlaylist.comment;
			                        Playlist playlist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
			                        	.build();
			                        if (playlist != null)
			                            expandedPlaylist = playlist;
		                        }
	                        }
	                    }
                    }
	                
                    // A cancel that arrives during expand() is detected here, after the work
                    // returns.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, targetPlaylistId);
			        } else {
			            if (expandedPlaylist != null) {
			                setStatus(PlaylistStatus.EXPANDED);
			                AudioService.onPlaylistExpanded(targetPlaylist);
			                if (expandedPlaylist != null) {
			
			                        Intent broadcast = new Intent();
			                        broadcast.setAction(BROADCAST_ACTION_EXPANDED);
			                        broadcast.addCategory("android.intent.category.DEFAULT");
			                        // The expanded playlist replaces the static before the
			                        // broadcast, so a receiver calling getLoadedPlaylist gets the
			                        // new one.
			                        Radio76644_PlaylistManager.loadedPlaylist = expandedPlaylist;
			                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                        localBroadcaster.sendBroadcast(broadcast);
			
			                }
			                // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
			                // ERROR_SAVING, so the final persisted status reflects the save.
			                if (saveAfterExpanding)
			                    savePlaylist(expandedPlaylist, saveAsPathname);
			            } else {
			                setStatus(PlaylistStatus.ERROR_EXPANDING);
			                broadcastError(null, targetPlaylistId);
			            }
			        }
                } else {
                    // No playlist is loaded, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            // SAVE loaded playlist to a file
            if (ACTION_SAVE.equals(action))
            {
                // savePlaylist also sets SAVING itself. For a null playlist or an empty path, it
                // switches straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio76644_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // CANCEL when queued
            else
            if (ACTION_CANCEL.equals(action))
            
            	;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
				// stopSelf() without a start id asks the service to stop even with other intents
				// pending. The CANCEL intent itself is still passed to super below.
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
