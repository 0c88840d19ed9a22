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
 * IntentService runs each queued intent in turn on one worker thread. CANCEL is caught in
 * onStartCommand on the main thread so it can reach a load or expand already running. The status
 * is mirrored to shared preferences so static readers in other components can query it.
 */
public class Radio165045_PlaylistManager extends IntentService {
	/**
	 * Actions assigned to the playlist manager.
	 * 
	 * @see {@link com.dorvavia.Disco.Radio.Playlist}
	 */
	// Prefix
	private static final String ACTION_PREFIX = 
			"com.dorvavia.Disco.Radio.Radio165045.PlaylistManager.";
	// Load playlist file
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expand the unexpanded playlist
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Save the playlist to file
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancel Load or Expand
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcasts sent by the playlist manager to give feedback.
	 * 
	 * @see {@link com.dorvavia.Disco.Radio.Playlist}
	 */
	// Prefix
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	// Playlist loaded
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	// Playlist expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	// Playlist saved
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// Playlist not loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	// Failed to load, expand or save the playlist
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extra properties
	// Name of the shared preferences holding the status
	private static final String TAG = 
			"com.dorvavia.Disco.Radio.Radio165045.PlaylistManager";
	// Prefix of the extras
	private static final String EXTRA_PREFIX = 
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	// Filename of the playlist file
	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	// 0 = no staleness check, 1 day = default
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Related playlist identifier
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	// The status sent with the broadcasts
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	// Ids for the resources
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Toggle saving the playlist after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Shared preferences
	private static final String PREF_STATUS = "STATUS";
	
	// Default values
	// 24-hour period for dropping playlists
	private static final long DEFAULT_MAX_AGE_MILLISECS = 3600 * 24 * 1000;
	
	/**
	 * Create the load intent for the playlist manager.  The filename is set
	 * on the intent and the maximum age is set to 0, so no staleness check
	 * is done.
	 * 
	 * @param context Used by the PlaylistManager to get resources.
	 * @param filename To be picked up in various places.
	 * @return The created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create intent
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio165045_PlaylistManager.class);
		
		// Set the filename on the intent
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Set it for staleness
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// Finished
		return intent;
	}

	// Members
	// Know the result
	private volatile PlaylistStatus status;
	// Used for cancellation
	private volatile boolean cancelled;
	// Used when loading a new playlist
	private volatile Playlist.PlaylistLoader loader;
	// Used when expanding an unexpanded playlist
	private volatile Playlist.PlaylistExpander expander;
	// The current playlist
	private static Playlist currentPlaylist;
	// Tell the UI when things are done that it needs to know about
	private LocalBroadcastManager broadcastManager;

	public Radio165045_PlaylistManager() {
		// The name is used for the worker thread.
		super("Radio165045_PlaylistManager");
		
		// The initial status
	    status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Load the playlist from a local file.
	 * 
     * @param filename The name of the local playlist file (no path).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Start with a null playlist
    	Playlist playlist = null;
    	
    	// Create the loader
    	loader = new Playlist.PlaylistLoader();
    	
    	// Load the playlist file
    	if (loader != null) {
    		// The start time is taken before reading the file, so age is measured from when the
    		// load began.
    		try {
    			// Start the clock.
    			long start = System.currentTimeMillis();

    			// Go!
    			loader.load(this, filename);

    			// Check for cancellation or failure
    			if (loader.isCancelled() || loader.hasFailed()) {
    				//cancelled or failed
    				if (!loader.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}

    			// Check for staleness.
    			long age = start - loader.timestamp;
    			// A max age of 0 turns the check off; createLoadIntent always sends 0. Without the
    			// extra, the default is 1 day (86,400,000 ms). With start 100,000,000 and
    			// timestamp 13,600,000 the age is exactly one day and passes, while one
    			// millisecond more is stale. A negative age, a timestamp ahead of the clock, also
    			// counts as stale.
    			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    				// Too old! - don't bother to investigate...
    				setStatus(PlaylistStatus.STALE);
    				// No playlist is created, and the caller broadcasts NOT_LOADED with STALE
    				// status.
    				return null;
    			} else {
    				// Looks good...
    				playlist = loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException extends IOException, so this clause must stay above the
    			// general one. A missing file gives NOT_FOUND, not ERROR_LOADING. Both paths
    			// return a null playlist.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();

    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	// Finished
        return playlist;
    }
    

	// Allows static methods if the context provided is not a service
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Initialise the instance 
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// Get the preferences
		SharedPreferences prefs = cw.getSharedPreferences(TAG, MODE_PRIVATE);
		// A missing key gives UNKNOWN. The stored string must be an enum constant name, or valueOf
		// throws IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// In sync with the PlaylistManager
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		// Finished
		return ret;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The playlist is static, so it outlives this service instance for as long as the process
	 * lives.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio165045_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Implementation
    private void savePlaylist(Playlist playlist, String filename) {
		// Check
		if (playlist == null || filename == null || "".equals(filename)) {
			// An empty or null filename, or no playlist, fails before anything is written. The
			// error broadcast then has no filename extra when the filename is null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Status
		setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist to a local file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// On IOException the code falls through to ERROR_SAVING; SAVED is broadcast only on
			// success.
			loader.save(this, filename);
			
			// Status
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast the saved playlist
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
			// Finished
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Status
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	// Always set the status before broadcasting any errors
	private void setStatus(PlaylistStatus status) {
		// Update the member
		this.status = status;

		// Save the status to the shared preferences for external queries 
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the status is stored before the caller
				// broadcasts. A receiver calling readStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status name, so every caller sets the status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	// Allows static methods if the context provided is not a service
	static boolean isExpanding(ContextWrapper cw) {
		// Get the status
		PlaylistStatus status = readStatus(cw);
		
		// Finished
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	// Allows static methods if the context provided is not a service
	static boolean isLoading(ContextWrapper cw) {
		// Get the status
		PlaylistStatus status = readStatus(cw);
		
		// Finished
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}	
	
	// For assuring a clean saving of the file
	static boolean isSaving(ContextWrapper cw) {
		// Get the status
		PlaylistStatus status = readStatus(cw);
		
		// Finished
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
	    super.onCreate();
	   
	    // Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running loaders
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			// An active save is left running; only starting or running loads are forced to
			// CANCELLED.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Cancel any running expanders
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// Finished
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
    	// Check the intent
    	if (intent == null) {
    		// A null intent is ignored without changing the status.
    		return;
    	}
    	
		// Get the action
		String action = intent.getAction();

	    // LOAD THE PLAYLIST FROM FILE
		if (ACTION_LOAD.equals(action)){
			// Set the status
			setStatus(PlaylistStatus.LOADING);

			// Get the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the maximum age
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// Drop out if no content for loading...
			if (filename == null || "".equals(filename)) {
				// Loading needs a filename. An empty or null one ends with ERROR_LOADING and an
				// error broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Start loading the playlist
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Exit if cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// Cancellation is checked after loading returns and wins over stale, not-found or
				// failed outcomes.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If not loaded (e.g. too stale/old), send a status update and return.
			if (playlist == null) {
				// Broadcast that no playlist was loaded
				Intent broadcast = new Intent();
				// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// Broadcast the loaded playlist
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the currentPlaylist
					currentPlaylist = playlist;

					// Broadcast the id if more details need to be verified
					broadcast.putExtra(EXTRA_FILENAME, filename);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		// EXPAND THE UNEXPANDED PLAYLIST
		else if (ACTION_EXPAND.equals(action)){
			// Set the status
			setStatus(PlaylistStatus.EXPANDING);
			
			// Playlist build
			Playlist playlist = null;
			// Expansion works on the playlist last stored by a LOAD or by setCurrentPlaylist. With
			// none, it fails with ERROR_EXPANDING.
			Playlist unexpanded = currentPlaylist;
			
			// Nothing to expand
			if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Construct filenames and id
			String playlistId = unexpanded.id;

			// Get the resources
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Each missing resource id extra becomes 0. getStringArray then throws
			// Resources.NotFoundException, so callers must send all four ids.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Get the filename for saving it later
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving requires a non-empty filename and the extra set true. A null filename gets
			// past here, but savePlaylist rejects it with ERROR_SAVING.
			boolean save = ("".equals(filename)) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				
				// Reset playlist
				playlist = null;
				return;
			} else {
				if (unexpanded != null) {
					// Get the resources
					Resources resources = getResources();
					if (resources != null) {
						// Get the expander
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
						if (expander != null) {
							String[] urlStrings = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Set the reference values
							expander.version = unexpanded.version;
							expander.source = unexpanded.source;
							expander.format = unexpanded.format;
							expander.comment = unexpanded.comment;

							// Expand
							playlist = expander.expand(urlStrings, titles, descriptions, 
									trackTypes).build();
						}
					}
				}
			}
			
			// A cancel during expand or build is reported with the id read before expansion.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the unexpanded playlist, and does so before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(unexpanded);
					
					// Broadcast the expanded playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the currentPlaylist
						currentPlaylist = playlist;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Try saving the expanded playlist
					if (save) {
						// Saving runs only after the EXPANDED broadcast, so the final status
						// becomes SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		// SAVE THE PLAYLIST TO FILE
		else if (ACTION_SAVE.equals(action)){
			// Set the status
			setStatus(PlaylistStatus.SAVING);
			
			// Whatever currentPlaylist holds is saved; null ends in ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		// CANCEL
		else if (ACTION_CANCEL.equals(action)){
			// Done in onStartCommand, setting the cancelled flag
		}
    }

	// Cancellation is handled here, before the intent is queued for onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy. Setting the flag
		// and cancelling the loader and expander here stops them mid-run, instead of queueing the
		// cancel behind them. The intent is still passed on, and the handler ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flag to be queried when handling the intents
			cancelled = true;
			
			// Inform the loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			// Inform the expander
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
