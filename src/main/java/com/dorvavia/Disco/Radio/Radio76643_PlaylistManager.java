/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, a status or a playlist id.
 * Each step records its progress as a PlaylistStatus, kept both in a volatile field and in private
 * SharedPreferences, so the static readStatus helpers can report it to other components without a
 * reference to the service. The last loaded or expanded playlist is held in a static field that
 * every request shares: EXPAND builds on it and SAVE writes it, so it must first be set by a
 * successful LOAD or by setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, where it flags the loader or expander that the worker thread may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76643_PlaylistManager extends IntentService {
	/**
	* Intent actions and use
	* com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.LOAD 
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS
	* Loads a playlist file, reports failure or success.
	* 
	*   broadcast.ERROR
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS  // tells which error or cancelled state it's in
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	*   broadcast.PLAYLIST_NOT_LOADED
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	*   broadcast.PLAYLIST_LOADED 
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID
	* 
	* com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.EXPAND
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID
	* Expands the last loaded playlist with these resources, reports failure or success
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING  // if successful, save playlist to file
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	*   broadcast.ERROR
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS  // tells which error or cancelled state it's in
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID
	*   broadcast.PLAYLIST_EXPANDED
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID
	* 
	* com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.SAVE
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	* Saves the current playlist to a file
	*   broadcast.ERROR
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS  // tells which error state it's in
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	*   broadcast.PLAYLIST_SAVED
	* 	EXTRA: com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME
	*   
	* com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.CANCEL
	* Cancel any asynchronous requests 
	* 
	*/

	static Intent createLoadIntent(Context context, String filename) {
		// Builds a LOAD request for startService. The max age of 0 turns off the staleness check
		// in loadPlaylist, whereas an intent without that extra falls back to one day in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76643_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.action.CANCEL";

    /**
     * Returned by getPreferencesName. The status is written under PREFERENCES_FILE, the same text
     * without the trailing dot, so the two strings name different preference files.
     */
    public static final String preferencesName = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.";
    private static final String PREFERENCES_FILE = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager";
    public static final String STATUS = "STATUS";
    
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; used as the LOAD max age when the intent has no such
     * extra.
     */
    public static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
    public static final String PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.dorvavia.Disco.Radio.Radio76643.PlaylistManager.broadcast.ERROR";    // tells which error or cancelled state it's in, FILENAME

    public static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared across service instances and outlives the service for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD and EXPAND handled by
     * this service instance reports a cancelled state; a new instance starts at false.
     */
    private volatile boolean cancelled;
    
    public Radio76643_PlaylistManager() {
        super("Radio76643_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. A cancelled loader
     * leaves the status at LOADING, and the caller decides what to broadcast; a failed one sets
     * ERROR_LOADING. Example: with maxAge 86,400,000 and a file saved 25 hours ago, elapsed is
     * 90,000,000, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the load, so the time spent reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		if (loader.hasFailed()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return playlist;
		    	}
		    	long dateTimeSaved = loader.timestamp;
		    	long elapsed = now - dateTimeSaved;
		    	// A max age of 0 or less skips the age test, so any readable file is accepted. A
		    	// negative elapsed means the saved timestamp lies after now, and that also counts
		    	// as stale.
		    	if (maxAgeMilliSecs > 0) {
		    		if ((elapsed < 0) || (elapsed > maxAgeMilliSecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return playlist;
		    		}
		    	}
		    	
		    	playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH); 
		    	
		    	// AudioService is told before onHandleIntent stores the playlist in
		    	// currentPlaylist and broadcasts PLAYLIST_LOADED.
		    	AudioService.onPlaylistLoaded(playlist);
		    	
				return playlist;
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file gives NOT_FOUND rather than ERROR_LOADING, and onHandleIntent passes
			// it on in the PLAYLIST_NOT_LOADED status extra; this catch must come before the
			// IOException one because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    public static String getPreferencesName() {
    	return preferencesName;
    }

    /**
     * Reads the status that setStatus last committed, so any component can follow progress without
     * a service reference; it yields UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    	if (preferences != null) {
	    	if (preferences.contains(STATUS)) {
		    	String statusVal = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
		    	// valueOf needs the stored text to be an exact PlaylistStatus name, which is what
		    	// setStatus writes through name().
		    	status = PlaylistStatus.valueOf(statusVal);
	    	}
    	}
    	return status;
    }

	/**
	 * Replaces the shared playlist that EXPAND and SAVE work from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
		(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
		(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts PLAYLIST_SAVED.
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING); 
	  	    // Replacing loader means a CANCEL arriving during the save flags this saving loader,
	  	    // while onDestroy leaves it alone as long as the status is SAVING.
	  	    loader = new Playlist.PlaylistLoader(playlist);
	  	    if (loader != null) {
		    	try {
			  	    loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED); 
			    	Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio76643_PlaylistManager.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
		    	} catch (IOException ioe) {
		    		ioe.printStackTrace();
		    	}
	  	    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * commit() writes synchronously, so the stored status is in place before the broadcast that
	 * usually follows. The field holds the same value for broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio76643_PlaylistManager.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stopping marks a pending or running load as cancelled unless a save is in progress, so a
	 * write is not cut short; a pending or running expansion is always cancelled.
	 */
	@Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
        	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set before the filename is checked, so readers see LOADING as soon as the
            	// request starts.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filename == null) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the null test so that a cancelled load is reported as
                // CANCELLED_LOADING on ERROR rather than as PLAYLIST_NOT_LOADED. An expander
                // cancelled earlier in this service instance also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
    		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // The status sent here is typically STALE, NOT_FOUND or ERROR_LOADING, as left by
                // loadPlaylist.
                if (playlist == null) {
                	Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio76643_PlaylistManager.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
                	return;
                }
                if (playlist != null) {
        	    	Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(Radio76643_PlaylistManager.PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Stored before broadcasting, so receivers that call getCurrentPlaylist see
    				// the new playlist.
    				currentPlaylist = playlist;
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
    			    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Works from the static currentPlaylist; without one the request ends in
            	// ERROR_EXPANDING and an ERROR broadcast with no id.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
    	        Playlist originalPlaylist = currentPlaylist;
    	        if (originalPlaylist != null) {
    	        	String playlistId = originalPlaylist.id;
	    	        // Each resource id defaults to 0 when the extra is absent.
	    	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	        final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	        final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	        boolean saveAfterExpanding = false;
	    	        // An empty filename turns saving off. A null one still reads the flag, and
	    	        // savePlaylist then rejects it with ERROR_SAVING.
	    	        if (!"".equals(filename)) {
	    	        	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	        }
	    	        
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, originalPlaylist.id);
		    			return;
	    			} else if (originalPlaylist != null) {
		    			Resources r = this.getResources();
		    	        if (r != null) {
			    	        // The expander takes the original id and name, and the lines below
			    	        // copy version, source, format and comment so the built playlist keeps
			    	        // them.
			    	        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
			    	        if (expander != null) {
			    		        final String[] files = r.getStringArray(filesResId);
			    		        final String[] titles = r.getStringArray(titlesResId);
			    		        final String[] descriptions = r.getStringArray(descriptionResId);
			    		        final String[] trackTypes = r.getStringArray(trackTypeResId);
			    		        expander.version = originalPlaylist.version;
			    		        expander.source = originalPlaylist.source;
			    		        expander.format = originalPlaylist.format;
			    		        expander.comment = originalPlaylist.comment;
				    	        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			    	        }
		    	        }
	    			}
	    			// Cancellation is checked before the null test, so a cancelled expansion
	    			// reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
	    			if ((expander != null) && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			return;
	    			}
		    		if (playlist == null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
	    			} else {
	    	  			setStatus(PlaylistStatus.EXPANDED);  
	    		        AudioService.onPlaylistExpanded(originalPlaylist);
	    	        	if (playlist != null) {
		    	        	Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(Radio76643_PlaylistManager.PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the shared one before the broadcast,
		    				// so a later SAVE writes the expanded version.
		    				currentPlaylist = playlist;
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		    			    broadcaster.sendBroadcast(broadcastIntent);
	    	        	}
						// Saving happens after PLAYLIST_EXPANDED is sent, so receivers get that
						// broadcast before PLAYLIST_SAVED or an ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
	    	        }
    	        } else {
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
    	        }
            } else if (ACTION_SAVE.equals(action)) {
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// savePlaylist handles a null current playlist or filename by reporting
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
           }
        }
    }

	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {
		if (startIntent != null) {
            final String action = startIntent.getAction();
            // Runs on the main thread as each intent arrives, before IntentService queues it, so a
            // CANCEL can reach the loader or expander that onHandleIntent is running. The CANCEL
            // intent is still queued by super and ignored there.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
				stopSelf();
           }
		}
		return super.onStartCommand(startIntent, flags, startId);

	}
	
}
