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
 * Playlist management service.
 * 
 * Provides an Intent service to expand a playlist and managed saving/loading.
 */
public class Radio165041_PlaylistManager extends IntentService { 
	
	//-- Static Fields.
	
	/**
	 * Central location to store/retrieve current playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	//-- Fields.
	
	/**
	 * Current status while processing.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Playlist loader doing the work.
	 */
	volatile private Playlist.PlaylistLoader loader;
	
	/**
	 * Playlist expander doing the work.
	 */
	volatile private Playlist.PlaylistExpander expander;

	/**
	 * Flag set when operations are being cancelled please.
	 */
	volatile private boolean cancelled;

	/**
	 * Local broadcast manager used to announce status changes.
	 */
	private LocalBroadcastManager broadcastManager;

	//-- Static Methods.

	/**
	 * Gets the action prefix.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.";
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return
	 *   The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio165041_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Builds an Intent to Load the specified playlist.
	 * 
	 * @param callerContext
	 *   Context creating this command.
	 * @param filename
	 *   File name of the playlist.
	 * 
	 * @return
	 *   Intent which the caller can start with startService().
	 */
	static Intent createLoadIntent(Context callerContext, String filename) {
		// The action and extra keys are literal strings shared with onHandleIntent and
		// broadcastError, so a key changed here must be changed there too.
		Intent returnObject = new Intent("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.LOAD", null, callerContext, Radio165041_PlaylistManager.class);
		returnObject.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		returnObject.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // A maximum age of 0 disables the age check.
		return returnObject;
	}

	/**
	 * Saves the status of current processing.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is persisted so the static readStatus helpers can see it from any context;
		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows.
		SharedPreferences stateQuery = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager", Context.MODE_PRIVATE);
		if (stateQuery != null) {
			SharedPreferences.Editor stateStore = stateQuery.edit();
			if (stateStore != null) {
				stateStore.putString("STATUS", status.name());
				stateStore.commit();
			}
		}
	}

	/**
	 * Gets the status of the current processing.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences stateQuery = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager", Context.MODE_PRIVATE);
		if (stateQuery != null && stateQuery.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException, so renaming a constant affects previously saved state.
			returnValue = PlaylistStatus.valueOf(stateQuery.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	/**
	 * Returns whether the PlaylistManager is currently expanding.
	 * 
	 * @param callerContext
	 *   Context calling the method.
	 *   
	 * @return
	 *   true if PlaylistManager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper callerContext) {
		return (readStatus(callerContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently loading or expanding.
	 * 
	 * @param callerContext
	 *   Context calling the method.
	 *   
	 * @return
	 *   true if PlaylistManager is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently saving or expanding.
	 * 
	 * @param callerContext
	 *   Context calling the method.
	 *   
	 * @return
	 *   true if PlaylistManager is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper callerContext) {
		PlaylistStatus status = readStatus(callerContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *   The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio165041_PlaylistManager.currentPlaylist = playlist;
	}

	//-- Constructors.

	/**
	 * Default constructor for service instance.
	 */
	public Radio165041_PlaylistManager() {
		super("Radio165041_PlaylistManager");
	}

	//-- override IntentService -----------------------------------
	
	/**
	 * @see android.app.Service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
       			final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
       			// A missing extra falls back to one day (24 × 60 × 60 × 1000 = 86400000 ms);
       			// intents from createLoadIntent always carry 0 instead.
       			final long maxAge = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			Playlist newPlaylist = null;
    			// A null or empty file name ends with ERROR_LOADING and an ERROR broadcast, never
    			// PLAYLIST_NOT_LOADED.
    			if (filename != null && filename.equals("") == false) {
    				newPlaylist = loadPlaylist(filename, maxAge);
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filename, null);
    	        	return;
    			}
    			// Any cancel flag wins over a successful load, so a cancelled load never becomes
    			// the current playlist.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        	broadcastError(filename, null);
    			}
    			else if (newPlaylist != null) {
       				if (newPlaylist != null) {
    	        		// Loaded ok. Broadcast that playlist has been loaded.
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The current playlist is replaced before sending, so receivers calling
        				// getCurrentPlaylist see the new one.
        				setCurrentPlaylist(newPlaylist);
        				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        	        	broadcastManager.sendBroadcast(broadcastIntent);
       				}
    			}
    			else {
        			// broadcast that playlist was not loaded.
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Carries the reason set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING).
    				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
    				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
    	        	broadcastManager.sendBroadcast(broadcastIntent);
    			}
			}
			else if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
    			Playlist expandedPlaylist = null;
            	String newPlaylistId = null;
            	Playlist playlistToExpand = null;
				// EXPAND always works on the current playlist; without one it reports
				// ERROR_EXPANDING with no id.
				if ((playlistToExpand = getCurrentPlaylist()) != null) {
					newPlaylistId = playlistToExpand.id;
	    			// All four resource IDs must be supplied; a missing one defaults to 0, and
	    			// getStringArray throws Resources.NotFoundException for it.
	    			final int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
	    			final int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			final int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			final int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
	    			// A null file name passes this test, but savePlaylist then rejects it with
	    			// ERROR_SAVING.
	    			final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    			// A cancel that arrived before expansion started skips the work entirely.
	    			if (cancelled == true) {
   						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistToExpand.id);
	        			return;
	    			}
	    			else {
		    			Resources resources = null;
		    			if (playlistToExpand != null && (resources = this.getResources()) != null) {
		    				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		    				if (expander != null) {
		    					final String[] arrayOfFilenames = resources.getStringArray(filesResId);
		    		    		final String[] arrayOfTitles = resources.getStringArray(titlesResId);
		    		    		final String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
		    		    		final String[] arrayOfTrackType = resources.getStringArray(trackTypesResId);
		    		    		expander.version = playlistToExpand.version;
		    		    		expander.source = playlistToExpand.source;
		    		    		expander.format = playlistToExpand.format;
		    		    		expander.comment = playlistToExpand.comment;
		    		    		expandedPlaylist = expander.expand(arrayOfFilenames, arrayOfTitles, arrayOfDescriptions, arrayOfTrackType).build();
		    				}
		    			}
	    			}
	    			// A cancel during expand or build wins even if a playlist was built.
	    			if (expander != null && expander.isCancelled()) {
   						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistToExpand.id);
	    			}
	    			else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(playlistToExpand);
       					if (expandedPlaylist != null) {
	    	        		// expanded ok. Broadcast that playlist has been expanded.
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Replaced before sending, for the same reason as in the LOAD branch.
	        				setCurrentPlaylist(expandedPlaylist);
	        				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        	        	broadcastManager.sendBroadcast(broadcastIntent);
       					}
	    				// Saving follows the EXPANDED broadcast, so the stored status then moves
	    				// on to SAVING and SAVED or ERROR_SAVING.
	    				if (doSave) {
							savePlaylist(expandedPlaylist, filename);
	    				}
	    			}
	    			else {
       					setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, newPlaylistId);
	    			}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.SAVE".equals(action)) {
       			setStatus(PlaylistStatus.SAVING);
       			// Saves whatever is current; a null playlist ends in ERROR_SAVING inside
       			// savePlaylist.
       			Playlist playlistToSave = getCurrentPlaylist();
        		final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
        		savePlaylist(playlistToSave, filename);
			}
			else if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing at this level.
			}
		}
	}
	
	/**
	 * Attempts to load a playlist from the specified filename.
	 * 
	 * @param filename
	 *   File containing the playlist.
	 * @param maxAgeInMilliseconds
	 *   Maximum allowed age in milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist returnPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load duration does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// With a one-day limit, a timestamp 30 hours old gives 108000000 > 86400000
					// and is STALE; a negative age (timestamp in the future) is STALE too; a limit
					// of 0 skips the check.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						returnPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnPlaylist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, which FileNotFoundException extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnPlaylist;
	}

	/**
	 * Attempts to save the playlist to the specified filename.
	 * 
	 * @param playlistToSave
	 *   Playlist to save.
	 * @param filename
	 *   File in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Needs both a playlist and a non-empty file name; otherwise ERROR_SAVING is reported.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onStartCommand and onDestroy reach it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is only set when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends a broadcast notification that an operation failed.
	 * 
	 * @param playlistId
	 *   ID of the Playlist.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set just before calling.
		broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent only runs after onCreate, so the broadcast manager is set whenever a
		// broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service
	 */
	@Override
	public void onDestroy() {
		// In case the service is being destroyed, make sure we shut down any running loader or expander.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING, so a save in progress is not marked cancelled on destroy.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * @see android.app.Service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
	    	// intents one at a time on a worker thread; the volatile fields make these writes
	    	// visible there.
	    	if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.CANCEL".equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	    		// Stopping leads to onDestroy, which cancels any loader or expander still pending.
	    		this.stopSelf();
	    	}
	    }
	    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
