/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Each step's status is persisted to private shared
 * preferences so other components can query it through the static getters without a running
 * service. A load reads a saved file through a PlaylistLoader and rejects it when it is older than
 * the requested age. An expand rebuilds the shared static playlist from four string-array
 * resources and can then save it, and a save writes that playlist to a file. A cancel intent is
 * caught in onStartCommand on the main thread, where it sets flags that the worker checks after
 * each long step.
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

public class Radio76619_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76619.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	private static final String PREFERENCES = "com.dorvavia.Disco.Radio.Radio76619.PlaylistManager";

	/**
	 * Holds the PlaylistStatus constant name written by setStatus; getStatus turns it back into
	 * the enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Sent only through LocalBroadcastManager, so these reach receivers in this process alone.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * In-memory copy of the latest status, copied into the broadcasts; volatile because the worker
	 * thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and every save; onStartCommand and onDestroy cancel through it from
	 * the main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, and no code here clears it, so it stays set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; it is replaced after a successful load or
	 * expand, and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled; every broadcast depends on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio76619_PlaylistManager() {
		super("Radio76619_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio76619_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// the value is above 0; without this extra, onHandleIntent falls back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio76619_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio76619_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context; it returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		// An expand also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save runs, so a save in progress is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel can
		// reach a load or expand that is already running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here; onHandleIntent returns at once when it reaches
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	    		// Persisted before the work starts, so isLoading is true for the whole load.
	    		setStatus(PlaylistStatus.LOADING);

	    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// Defaults to one day
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
        		Playlist playlist = null;
        		
            	// A null or empty file name fails at once with ERROR_LOADING and an error
            	// broadcast carrying no playlist id.
            	if (fileName != null && !"".equals(fileName)) {
                    playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		
            		return;
            	}

            	// loadPlaylist leaves the status unchanged when cancelled, so the cancelled status
            	// is set here. An expander left cancelled by an earlier expand on this instance
            	// also makes the load report cancelled.
            	if (cancelled
            			|| (loader != null && loader.isCancelled())
            			|| (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		
            		return;
            	} else if (playlist == null) {
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, fileName);
            		
            		broadcastManager.sendBroadcast(broadcast);
            		
            		return;
            	} else if (playlist != null) {
            		if (playlist != null) {
                		final Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		
                		// Set before sending, so a receiver that calls getCurrentPlaylist on
                		// delivery already sees the new playlist.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_FILENAME, fileName);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		
                		broadcastManager.sendBroadcast(broadcast);
            		}
            		return;
            	}
			} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

	    		Playlist playlist = null;
        		
		        // An expand needs a playlist from an earlier load or setCurrentPlaylist; without
		        // one it fails with ERROR_EXPANDING.
		        Playlist oldPlaylist = currentPlaylist;
		        if (oldPlaylist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		        }
		        // Kept in a local so the later error broadcasts can name the playlist that failed
		        // to expand.
		        String oldPlaylistId = oldPlaylist.id;
		        
		        // All four resource ids are required: a missing extra reads as 0, which is not a
		        // valid resource id, so getStringArray would throw Resources.NotFoundException.
		        int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // A null file name passes the empty-string test; savePlaylist then rejects it and
		        // ends with ERROR_SAVING after the EXPANDED broadcast has gone out.
		        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		        if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
	                    // The expander is seeded with the old playlist's id and name, and the
	                    // lines below copy over its other properties.
	                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	                    if (expander != null) {
	                        String[] files = resources.getStringArray(filesId);
	                        String[] titles = resources.getStringArray(titlesId);
	                        String[] descriptions = resources.getStringArray(descriptionsId);
	                        String[] trackTypes = resources.getStringArray(trackTypesId);
	                        
	                        // Carry the remaining properties of the old playlist over to the expanded one
	                        expander.version = oldPlaylist.version;
	                        expander.source = oldPlaylist.source;
	                        expander.format = oldPlaylist.format;
	                        expander.comment = oldPlaylist.comment;
	                        
	                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
                    } // if (resources != null)
                }

	            // The expander can be cancelled from onStartCommand or onDestroy while expand
	            // runs.
	            if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (playlist != null) {
                    // EXPANDED is persisted before AudioService is told, and AudioService receives
                    // the old playlist rather than the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                	
                	if (playlist != null) {
                		final Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		
                		// Replaced before sending, so receivers that call getCurrentPlaylist get
                		// the expanded playlist.
                		currentPlaylist = playlist;
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		
                		broadcastManager.sendBroadcast(broadcast);
                	}
                }
	            
	            // Reached only when the expand succeeded, because every failure path returns
	            // above. The save then overwrites the persisted status with SAVING and then SAVED
	            // or ERROR_SAVING.
	            if (saveAfterExpanding)
	            	savePlaylist(playlist, fileName);
			} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);

            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// This saves whatever playlist is current when the intent runs; if there is none,
            	// or the name is null or empty, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action))
				// Cancelling is handled in onStartCommand
				return;
		} // if (intent != null)
	}
	
	/**
	 * The field changes first and the preference is written with commit, which is synchronous. If
	 * the commit fails, broadcasts carry the new status while getStatus still returns the old one.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				
				// If we can't persist this preference now, just return
				if (!editor.commit())
					return;
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error; the status
	 * explains which, except for cancel, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
            	// First load the playlist from a previously saved file,
            	// subject to a staleness condition
            	long currentTime = System.currentTimeMillis();
            	
                // currentTime is taken before the load, so the time spent loading does not count
                // toward the file's age.
                loader.load(this, fileName);
				
				if (loader.isCancelled()) {
						return result;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				} else {
					// Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
					// before currentTime, the file is STALE. A timestamp later than currentTime
					// gives a negative age and is also STALE.
					long timeSinceLoad = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}
				}
				
				result = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about a fresh load that passed the age check.
                AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty file name, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is replaced by one that wraps the playlist; the status is already SAVING,
			// so onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save(this, fileName);
				
				// SAVED is persisted before the broadcast goes out; an IOException instead falls
				// through to the error path below.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
	    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);

	    		intent.putExtra(EXTRA_FILENAME, fileName);

	    		broadcastManager.sendBroadcast(intent);
	    		
	    		return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The broadcast copies the status field, so every caller calls setStatus first so that the
	 * broadcast carries the reason for the failure.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
}
