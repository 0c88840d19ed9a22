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
 * Service that handles loading and saving Playlists and expanding auto-expand playlists.
 */
public class Radio101867_PlaylistManager extends IntentService {

	/**
	 * Name of the shared preferences file that holds the playlist-related status info
	 * of this service. Also used as the prefix of its actions.
	 */
	private static final String PREFS_CONTENT_PROVIDER_AUTHORITY = "com.dorvavia.Disco.Radio.Radio101867.PlaylistManager";

    /**
     * Volatile because CANCEL sets these on the main thread in onStartCommand while onHandleIntent
     * reads them on the worker thread.
     */
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Hands playlists between intents and components instead of Intent extras; successful LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    @Override
    public void onCreate() {
    	super.onCreate();

    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the intent sent to this service.
     *
     * The intent action is used to determine what action to take:
     * <ul>
     * <li/>{@code LOAD}: Loads the playlist file identified by the intent extra {@code FILENAME}.
     * <li/>{@code EXPAND}: Parses the autoexpand playlist temporarily held in
     * {@code sharedPlaylist} and generates an expanded playlist from it.
     * <li/>{@code SAVE}: Saves the expanded playlist in {@code sharedPlaylist}
     * to the file identified by the intent extra {@code FILENAME}.
     * <li/>{@code CANCEL}: Handled in {@link #onStartCommand(Intent, int, int)}.
     * </ul>
     *
     * @param intent The intent that triggered this call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeInMillisecs = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename is broadcast without a FILENAME extra, because broadcastError
                // skips null values.
                if ((filename == null) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read. An expander left flagged as
                    // cancelled by an earlier EXPAND also counts.
                    if (this.cancelled || ((loader != null) && (loader.isCancelled())) || 
                    	((expander != null) && (expander.isCancelled()))) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                    	if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Set before the broadcast so that receivers calling getSharedPlaylist
                        	// get this playlist.
                        	sharedPlaylist = playlist;
                        	broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                        	broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    		broadcaster.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                    	broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
                    	broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
                		broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.EXPAND".equals(action)) {
            	/**
            	 * Arguments:
            	 * Playlist playlist (temporarily use shared memory to hold playlist being expanded)
            	 * int extra.FILES_RES_ID
            	 * int extra.TITLES_RES_ID
            	 * int extra.DESCRIPTIONS_RES_ID
            	 * int extra.TRACK_TYPES_RES_ID
            	 * String extra.FILENAME
            	 * boolean extra.SAVE_AFTER_EXPANDING
            	 */
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken once, so a later setSharedPlaylist call does not change the playlist being
            	// expanded.
            	Playlist autoExpandPlaylist = sharedPlaylist;
            	if (autoExpandPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		String playlistId = autoExpandPlaylist.id;
	        		
           			Playlist playlist = null;
	        		
	        		// All four ids must be given: with the default 0, getStringArray throws
	        		// Resources.NotFoundException.
	        		int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
	        		// Saving needs the flag and a non-empty filename. A null filename passes this
	        		// test, but savePlaylist then reports ERROR_SAVING.
	        		boolean saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

	                // A CANCEL that arrives before expansion starts skips the work.
	                if (this.cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, autoExpandPlaylist.id);
	                	return;
	                } else {
	                	if (autoExpandPlaylist != null) {
	                		Resources res = getResources();
	                		if (res != null) {
	                			// Stored in the field before expand runs, so CANCEL and onDestroy
	                			// can reach it while it is running.
	                			expander = new Playlist.PlaylistExpander(autoExpandPlaylist.id, autoExpandPlaylist.name);
	                			if (expander != null) {
	                				String[] files = res.getStringArray(filesResId);
	                				String[] titles = res.getStringArray(titlesResId);
	                				String[] descriptions = res.getStringArray(descriptionsResId);
	                				String[] trackTypes = res.getStringArray(trackTypesResId);

	                				expander.version = autoExpandPlaylist.version;
	                				expander.source = autoExpandPlaylist.source;
	            					expander.format = autoExpandPlaylist.format;
	                				expander.comment = autoExpandPlaylist.comment;
	                				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                			}
	                		}
	                	}
                	}

                    // Cancellation wins over a result, so a partly expanded playlist is never
                    // broadcast.
                    if ((this.expander != null) && (expander.isCancelled()))  {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the autoexpand source, not the expanded playlist.
                        AudioService.onPlaylistExpanded(autoExpandPlaylist);
	            		if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// The expanded playlist replaces the autoexpand one, so a later SAVE
	                    	// writes the expanded form.
	                    	sharedPlaylist = playlist;
	                    	broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                		broadcaster.sendBroadcast(broadcastIntent);
	            		}
		        		if (saveAfterExpanding) {
		        			savePlaylist(playlist, filename);
		        		}
                    	return;
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Writes whatever sharedPlaylist holds at this moment; savePlaylist reports
            	// ERROR_SAVING if it is null.
            	savePlaylist(sharedPlaylist, intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
            } else if ("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Handles requests to start the service using startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here on the main thread, because onHandleIntent would only see CANCEL after
            // the job in progress had finished.
            if ("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            	// Cancel long-running operation (like loading or expanding Playlist) in progress.
            	this.cancelled = true;
            	if (loader != null) {
            		// The loader is cancelled by setting its state, the expander through cancel().
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
	            	expander.cancel();
            	}
	            // Ends the service, so intents still waiting in the queue are not handled.
	            stopSelf();
            }
        }
        
        // The super call queues the intent for onHandleIntent; CANCEL is also queued and does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when service is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is the save loader and is left alone so the write is not cut
        // short.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null)) {
        	// Cancel load in progress, except if we are saving.
        	if ((loader.isRunning()) || (loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }

        if ((expander != null) && ((expander.isRunning()) ||
        	(expander.isPending()))) {
        	expander.cancel();
        }

        // Call super's onDestroy
        super.onDestroy();
    }

    /**
     * Public constructor - creates an instance of Radio101867_PlaylistManager.
     */
    public Radio101867_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio101867_PlaylistManager");
    }

    /**
     * Gets the prefix of the actions handled by this service.
     * @return The action prefix.
     */
    public static String getActionPrefix() {
    	// For example, the prefix plus "action.LOAD" gives the LOAD action string.
    	return PREFS_CONTENT_PROVIDER_AUTHORITY + ".";
    }

    /**
     * Stores the Playlist that is shared with the other components that use this service.
     * @param playlist The Playlist that this call will store in sharedPlaylist.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }

    /**
     * Reads the most recently persisted playlist status from the shared preferences.
     * @param context The context needed to retrieve the shared preferences.
     * @return The most recently persisted status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same file and key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CONTENT_PROVIDER_AUTHORITY, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; only setStatus writes this key.
			status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Convenience method to create a Playlist load intent.
     * @param context The Context that will be sending this Intent.
     * @param playlistFilename The name of the file holding the playlist that is to be loaded.
     * @return The Playlist load intent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.action.LOAD", null, context, Radio101867_PlaylistManager.class);
    	loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); // A max age of 0 accepts the saved playlist whatever its age.
        
        return loadIntent;
    }
    
    /**
     * Determines whether the persisted status shows that a playlist
     * is being expanded.
     *
     * @return true if an autoexpand playlist is currently being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted value, so callers need no running instance of the service.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines whether the persisted status shows that a playlist
     * is being loaded or expanded.
     *
     * @return true if a playlist is currently being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Determines whether the persisted status shows that a playlist
     * is being saved or expanded.
     *
     * @return true if a playlist is currently being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Handy method used get the Playlist managed by this service
     * @return The Playlist managed by this service.
     */
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }

    /**
     * Loads the Playlist stored in the specified file.
     * @return The playlist, if it was both able to be loaded, and was not too old.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillisecs) {
    	Playlist playlist = null;
    	
		// Stored in the field before loading, so CANCEL or onDestroy can flag it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// add to the playlist's age.
				long timeNowInMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load returns null and leaves the status as it was; a failed one
				// returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		long cachedPlaylistAgeInMillisecs = timeNowInMillisecs - loader.timestamp;
	
		    		// A max age of 0 or less accepts any age. Example: with a max of 86400000 and
		    		// a file saved 90000000 ms ago, the playlist is STALE and null is returned. A
		    		// negative age, meaning the saved time is in the future, is also STALE.
		    		if ((maxAgeInMillisecs > 0l) && ((cachedPlaylistAgeInMillisecs < 0l) || (cachedPlaylistAgeInMillisecs > maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the playlist from the loaded data.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Now that playlist has been loaded, make it available to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
    			} else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// A missing file is reported as NOT_FOUND, separately from other I/O errors.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
    	
    	return playlist;
    }

    /**
     * Saves the Playlist using the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts true, so every path that does not reach the SAVED broadcast reports ERROR_SAVING.
    	boolean error = true;
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the field so onDestroy, seeing status SAVING, leaves it alone.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
				try {
					loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
                	Intent intent = new Intent();
                	intent.setAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.PLAYLIST_SAVED");
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		    		broadcaster.sendBroadcast(intent);
		    		error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		if (error) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
    }
    
    /**
     * Sets the status of this service and writes it to the shared preferences
     * so that it can be read by other components.
     * @param status The latest status of the Playlist held by this service.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras; the preference lets other components read the status
        // through readStatus.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_CONTENT_PROVIDER_AUTHORITY, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		// commit writes synchronously, so the status can be read as soon as setStatus
        		// returns.
        		editor.commit();
        	}
        }
    }

    /**
     * Broadcast an error message.
     * @param playlistId The id of the playlist involved.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.dorvavia.Disco.Radio.Radio101867.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Uses the status current at call time, so callers set the status before broadcasting.
    	intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		broadcaster.sendBroadcast(intent);
    }
}
