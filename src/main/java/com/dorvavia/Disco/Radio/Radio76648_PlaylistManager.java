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
 * Loads, expands and saves playlists.<br><br>
 * All requests are handled on a single worker thread -- they may take a
 * long time to complete, and we don't want to block the UI thread.
 */
public class Radio76648_PlaylistManager extends IntentService
{
	//region Broadcasts
	/**
	 * Intent indicating the resulting file and playlist ids after loading a
	 * playlist, as extras.<br><br>
     * Sent as a local broadcast through {@link LocalBroadcastManager}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Used with 
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} and
	 * {@link #BROADCAST_ERROR}; an Intent in which the extra is a
	 * {@link PlaylistStatus}. (as String)
	 */
	public static final String EXTRA_STATUS =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	
	/**
	 * Used with 
	 * {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} and
	 * {@link #BROADCAST_ERROR}; an Intent in which this extra (as a String)
	 * is a unique id that identifies the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used with
	 * {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED},
	 * {@link #BROADCAST_PLAYLIST_SAVED} and
	 * {@link #BROADCAST_ERROR}; an Intent you can use to determine the filename
	 * with which the file was loaded or saved. (as String)
	 */
	public static final String EXTRA_FILENAME =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    
    /**
     * Intent indicating the resulting filename after saving a playlist
     * (as an extra).<br><br>
     * Sent as a local broadcast through {@link LocalBroadcastManager}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
    	getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Intent indicating the resulting playlist id after expanding a playlist
	 * (as an extra).<br><br>
     * Sent as a local broadcast through {@link LocalBroadcastManager}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent indicating that there was an error with one or more actions,
	 * with these additional Intent extras:<br>
	 * {@link #EXTRA_STATUS}<br>
	 * {@link #EXTRA_FILENAME}<br>
	 * {@link #EXTRA_PLAYLIST_ID}<br><br>
     * Sent as a local broadcast through {@link LocalBroadcastManager}.
	 */
	public static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";
	
	/**
	 * Intent indicating that a file could not be loaded.<br><br>
     * Sent as a local broadcast through {@link LocalBroadcastManager}.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	//endregion
	
	//region Keys
	/**
	 * Maximum age of the file to load, in milliseconds; 0 for no maximum.
	 * Default: 86400000 milliseconds (60s * 60m * 24h = 1 day)
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Used with 
	 * {@link #ACTION_EXPAND}; an Intent in which the extra is the res ID for a
	 * string array of track files. (as int)
	 */
	static final String EXTRA_FILES_RES_ID =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Used with 
	 * {@link #ACTION_EXPAND}; an Intent in which the extra tells whether the
	 * expanded playlist is saved to {@link #EXTRA_FILENAME}. (as boolean)
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//endregion

	//region Actions
	/**
	 * Intent asking us to load a specified playlist asynchronously (as
	 * extras).<br><br>
	 * Use
	 * {@link #EXTRA_FILENAME} to specify the playlist to load<br>
	 * {@link #EXTRA_MAX_AGE_MILLISECS} to specify the maximum
     * age of the file to load (in milliseconds)
	 */
	private static final String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	
	/**
	 * Intent asking us to expand the last playlist asynchronously, using the
	 * string arrays given by the *_RES_ID extras.
	 */
	private static final String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	
	/**
	 * Intent asking us to save the last playlist asynchronously.<br><br>
	 * Use
	 * {@link #EXTRA_FILENAME} to specify the file to save to
	 */
	private static final String ACTION_SAVE =
		getPrefix() + "action.SAVE";
	
	/**
	 * Intent requesting that the playlist manager be stopped.
	 */
	public static final String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";
	//endregion

	private static final String PREFERENCES_NAME =
		"com.dorvavia.Disco.Radio.Radio76648.PlaylistManager";

	/**
	 * Set in onCreate; every broadcast goes through it, so nothing may send before onCreate runs.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; only a successful load or expand, or
	 * setLastPlaylist, replaces it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and never cleared, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the current worker so a cancel from the main thread can reach it while a request runs.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	

	/**
	 * Creates an Intent that will request this service to load a playlist
	 * file from disk, with no maximum age.<br><br>
	 * Results will be sent as local broadcasts through
	 * {@link LocalBroadcastManager}.<br><br>
	 * {@link #BROADCAST_PLAYLIST_LOADED} will include the following extras:<br>
	 * {@link #EXTRA_FILENAME}, whose value is the filename of the playlist as a string<br>
	 * {@link #EXTRA_PLAYLIST_ID}, whose value is the id of the playlist as a string
	 * @param context The {@link Context} used to create the Intent.
	 * @param fullPlaylistFilename Fully qualified path & filename of the playlist to load (as a String).
	 */
	static Intent createLoadIntent(Context context,
		String fullPlaylistFilename)
	{
		// Explicit intent aimed at this class, so the service receives it whatever other
		// components share the action string.
		Intent i = new Intent(ACTION_LOAD, null,
			context, Radio76648_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fullPlaylistFilename);
		// Zero means no age limit; without this extra the load falls back to the one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the specified playlist file from disk.
	 * @param fullPlaylistFilename Fully qualified path & filename of the playlist to load (as a String)
	 * @param maxAgeMillis Maximum age of the file to load (in milliseconds); pass 0 for no maximum
	 * @return A {@link Playlist} object, or null if none was loaded.
	 */
	private Playlist loadPlaylist(String fullPlaylistFilename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) return null;

		Playlist newPlaylist = null;

		try
		{
			// Taken before reading, so the time spent reading doesn't count towards the file's
			// age.
			long nowMillis = System.currentTimeMillis();
			playlistLoader.load(this, fullPlaylistFilename);

			// On cancellation the status is left as the caller set it; the caller checks for
			// cancellation next.
			if(playlistLoader.isCancelled())
				return null;
			if(playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: a timestamp 90000000 ms before now, with the one-day limit of 86400000,
			// gives STALE. A timestamp in the future (negative age) is also STALE whenever a limit
			// is set.
			long fileAgeMillis = nowMillis - playlistLoader.timestamp;
			if(maxAgeMillis > 0)
				if(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

			newPlaylist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// The playlist reaches AudioService before the loaded broadcast is sent.
			AudioService.onPlaylistLoaded(newPlaylist);
		}
		catch (FileNotFoundException fnfex)
		{
			// FileNotFoundException extends IOException, so this catch must come first; in the
			// other order the code would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Gets the current status of the playlist manager.
	 * @param contextWrapper The ContextWrapper to use to get the status.
	 * @return The last known status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it works from any context even when the service isn't
		// running; UNKNOWN if nothing was stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// valueOf throws if the stored string isn't a PlaylistStatus name; setStatus only ever
		// writes name().
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/**
	 * A method rather than a constant, so the static initializers above can call it whatever the
	 * field order. Changing it renames every action and broadcast.
	 */
	public static String getPrefix()
	{
		return "com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save requests work on.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	public Radio76648_PlaylistManager()
	{
		// This name goes to the single worker thread that runs onHandleIntent.
		super("Radio76648_PlaylistManager");
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String fullPlaylistFilename)
	{		
		// A null or empty filename fails without touching any file; the error broadcast then lacks
		// EXTRA_FILENAME when it is null.
		if (playlist == null || fullPlaylistFilename == null || "".equals(fullPlaylistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullPlaylistFilename, null);
			return;
		}
		
		// Persisted so isSavingOrExpanding reports true, and so onDestroy leaves the loader alone
		// while it writes.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) return;

		try
		{
			playlistLoader.save(this, fullPlaylistFilename);
			// Set before the broadcast, so receivers calling getStatus already see SAVED.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio76648_PlaylistManager.EXTRA_FILENAME, fullPlaylistFilename);
			broadcastManager.sendBroadcast(intent);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullPlaylistFilename, null);
		}
	}
	
	/**
	 * Keeps the in-memory copy, used for broadcast extras, and the persisted copy, read by
	 * getStatus, in step. commit writes synchronously, so getStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
	    this.status = status;

	    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	    if(prefs == null) return;

	    SharedPreferences.Editor editor = prefs.edit();
	    if(editor == null) return;

	    editor.putString("STATUS", status.name());
	    editor.commit();
	}
	
	/**
	 * EXTRA_STATUS comes from the current status field, so call setStatus first. A null filename
	 * or id leaves that extra out.
	 */
	private void broadcastError(String fullPlaylistFilename, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (fullPlaylistFilename != null)
	    	intent.putExtra(EXTRA_FILENAME, fullPlaylistFilename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gets the last playlist that was loaded, expanded or set.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/**
	 * Queries the playlist manager for its status.
	 * @param contextWrapper The ContextWrapper to use to get the status.
	 * @return true if the manager is expanding a playlist; otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Queries the playlist manager for its status.
     * @param contextWrapper The ContextWrapper to use to get the status.
     * @return true if the manager is busy expanding or loading a playlist; otherwise, false.
     */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		// Based on the persisted status, which stays LOADING or EXPANDING if the service stops
		// before another status is set.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Queries the playlist manager for its status.
     * @param contextWrapper The ContextWrapper to use to get the status.
	 * @return true if the manager is busy expanding OR saving the list; otherwise, false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	//region Overrides
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While SAVING the loader is not cancelled, so a file write in progress can finish; the
     * expander is cancelled in any state.
     */
    @Override
    public void onDestroy()
  	{   
    	//Stop loading and expanding
        if(status != PlaylistStatus.SAVING)
        {
	        if(playlistLoader != null)
	        	if(playlistLoader.isPending() || playlistLoader.isRunning())
	       	{
	       		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	       	}
    	}
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
       		playlistExpander.cancel();
       	}
        super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent)
    {
    	// A null intent is ignored without changing the status.
    	if (intent == null) return;
    	
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
    		// Set before validation, so isLoading reports true as soon as the request starts.
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String fullPlaylistFilename =
    			intent.getStringExtra(EXTRA_FILENAME);
    		// Default 86400000 ms = 1000 × 60 × 60 × 24, one day, when the extra is absent.
    		final long maxAgeMillis =
    			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (fullPlaylistFilename == null || "".equals(fullPlaylistFilename))
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(fullPlaylistFilename, null);
    			return;
    		}
    		
    		Playlist playlist = loadPlaylist(fullPlaylistFilename, maxAgeMillis);

    		// Cancellation wins over any result, even a playlist that loaded fully.
    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    			|| (playlistExpander != null && playlistExpander.isCancelled()))
    		{
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(fullPlaylistFilename, null);
    			return;
    		}

    		if(playlist == null)
    		{
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
			    broadcast.putExtra(Radio76648_PlaylistManager.EXTRA_STATUS, status.name());
    			broadcast.putExtra(Radio76648_PlaylistManager.EXTRA_FILENAME, fullPlaylistFilename);
    			broadcastManager.sendBroadcast(broadcast);
    		}
    		else if (playlist != null)
    		{       			
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			// Only a successful load replaces lastPlaylist.
    			lastPlaylist = playlist;
    			broadcast.putExtra(Radio76648_PlaylistManager.EXTRA_FILENAME, fullPlaylistFilename);
    			broadcast.putExtra(Radio76648_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    			broadcastManager.sendBroadcast(broadcast);
    		}
    	} //end if action
        else if (ACTION_EXPAND.equals(action))
        {        
        	setStatus(PlaylistStatus.EXPANDING);
    		// Expands whatever the last load, expand or setLastPlaylist left behind.
    		Playlist playlist = lastPlaylist;
    		
    		if (playlist == null)
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		String playlistId = playlist.id;
    		// Each of the four ids must name a string array in the app's resources; 0 is read when
    		// an extra is missing.
    		int fileArrayResId =
    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titleArrayResId =
    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descArrayResId =
    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypeArrayResId =
    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String saveToFullPlaylistFilename =
    			intent.getStringExtra(EXTRA_FILENAME);
    		// An empty filename turns saving off; a null one still follows the flag and then fails
    		// in savePlaylist with ERROR_SAVING.
    		boolean saveAfterExpanding = ("".equals(saveToFullPlaylistFilename))
    			? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		
    		Playlist newPlaylist = null;

    		if (cancelled)
    		{
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
    		}
    		else if (playlist != null)
    		{
    			Resources res = getResources();
    			if (res != null)
    			{
	    			// Only id and folder go to the constructor; the display fields are copied
	    			// below.
	    			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	    			if (playlistExpander != null)
	    			{
		    			String[] fileArray = res.getStringArray(fileArrayResId);
		    			String[] titleArray = res.getStringArray(titleArrayResId);
		    			String[] descriptionArray = res.getStringArray(descArrayResId);
		    			String[] trackTypeArray = res.getStringArray(trackTypeArrayResId);
		    			playlistExpander.version = playlist.version;
		    			playlistExpander.source = playlist.source;
		    			playlistExpander.format = playlist.format;
		    			playlistExpander.comment = playlist.comment;
		    			newPlaylist = playlistExpander.expand(
		    				fileArray,
		    				titleArray,
		    				descriptionArray,
		    				trackTypeArray).build();    						
	    	    	}
    			}
    		}
    		
    		// A cancel during expansion wins over a playlist that was built.
    		if (playlistExpander != null && playlistExpander.isCancelled())
    		{            
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    		
    		if (newPlaylist != null)
    		{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (newPlaylist != null)
				{
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The expanded playlist replaces lastPlaylist, so a later save writes it.
	    			lastPlaylist = newPlaylist;
	    			broadcast.putExtra(
	    				Radio76648_PlaylistManager.EXTRA_PLAYLIST_ID,
	    				newPlaylist.id);
	    			broadcastManager.sendBroadcast(broadcast);
				}
    			// Runs after the expanded broadcast; the save sends its own saved or error
    			// broadcast.
    			if (saveAfterExpanding)
    				savePlaylist(newPlaylist, saveToFullPlaylistFilename);
    		}
            else
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } //end if action
        else if (ACTION_SAVE.equals(action))
        {
        	// Set before savePlaylist validates its arguments, so even a rejected save first
        	// reports SAVING.
        	setStatus(PlaylistStatus.SAVING);
            final String desiredFilename = intent.getStringExtra(
            	EXTRA_FILENAME);
            
            // Saves lastPlaylist; with none set the save fails with ERROR_SAVING.
            savePlaylist(lastPlaylist, desiredFilename);
        } //end if action
        else if (ACTION_CANCEL.equals(action))
        {
        	// Do nothing. Cancelling is done in onStartCommand.
        } //end if action
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent takes intents one at a
     * time; handling CANCEL here lets it reach a request already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	//Stop loading and expanding
            	if(playlistLoader != null)
            		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	        if(playlistExpander != null)
    	       		playlistExpander.cancel();
    	        // stopSelf ends the service, which then runs onDestroy.
    	        stopSelf();
            } //end if action
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion
}
