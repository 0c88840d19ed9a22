/*
 * Loads a playlist from a file, expands the current playlist from string-array resources and saves
 * it, reporting each outcome as a local broadcast whose action is the action prefix plus a
 * broadcast name. Intents are handled one at a time on the IntentService worker thread in
 * onHandleIntent, while onStartCommand, on the main thread, flags cancellation and cancels any
 * running loader or expander. The static currentPlaylist is shared state: a successful load or
 * expansion replaces it, and expand and save read it, so a load must come first. Each phase is
 * recorded by setStatus both in a field and in private shared preferences, which the static
 * readStatus helpers read for other components.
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
import java.util.concurrent.TimeUnit;

public class Radio76634_PlaylistManager extends IntentService {
	private static final String _ACTION_PREFIX = 
			"com.dorvavia.Disco.Radio.Radio76634.PlaylistManager.";
	public static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	
	/**
	 * These are suffixes only; every send prepends _ACTION_PREFIX, so receivers must filter on the
	 * combined string, for example the prefix followed by "broadcast.ERROR".
	 */
	static final String BROADCAST_ERROR = "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	
	private static final String _EXTRA_PREFIX = 
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		
	/**
	 * Static so it outlives one service instance: an IntentService stops when its queue drains, so
	 * an EXPAND intent handled by a later instance in the same process still sees the playlist a
	 * LOAD stored here.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a CANCEL intent and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return _ACTION_PREFIX;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = 
        			intent.getStringExtra(EXTRA_FILENAME);
        	// Defaults to one day when the extra is absent; a value of 0 turns the age check in
        	// loadPlaylist off.
        	final long maxAge = 
        			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        					TimeUnit.DAYS.toMillis(1L));
        	
        	Playlist loaded = null;
       		// A null or empty filename fails at once with ERROR_LOADING and an error broadcast,
       		// without touching the loader.
       		if ((filename == null) || "".equals(filename)) {
       			setStatus(PlaylistStatus.ERROR_LOADING);
       			broadcastError(filename, null);
       			return;
       		} else {
       			loaded = loadPlaylist(filename, maxAge);
       		}
        		
			// Cancellation is checked after loading returns, so it wins even over a successful
			// load; the loaded playlist is then dropped and currentPlaylist keeps its old value.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled())) {            			
       			setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);            			
       		} else if (loaded == null) {
            	// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            	Intent broadcast = new Intent();
            	broadcast.setAction(_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(EXTRA_STATUS, status.name());
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcast);
            	return;
            } else {
       			if (loaded != null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction(_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	               	// currentPlaylist changes only on this successful path.
	               	currentPlaylist = loaded;
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            		broadcastManager.sendBroadcast(broadcast);
	   			}
       		}
       		
        } else if (ACTION_EXPAND.equals(action)) {
        	
        	setStatus(PlaylistStatus.EXPANDING);
           	
        	// Snapshot of the shared playlist, so the rest of this branch works on one object even
        	// if currentPlaylist is replaced meanwhile.
        	final Playlist toExpand = currentPlaylist;
        	
        	final String playlistId;
        	final int filesResId;
        	final int titlesResId;
        	final int descriptionsResId;
        	final int trackTypesResId;
        	final String filename;
        	final boolean saveAfterExpanding;
        	
        	Playlist expanded = null;
        	
    		playlistId = toExpand != null ? toExpand.id : null;
    		
    		// Callers must pass all four array IDs; an ID of 0 makes getStringArray throw
    		// Resources.NotFoundException, which nothing here catches.
    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
    				0);
    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
    				0);
    		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
    				0);
    		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
    				0);
    		filename = intent.getStringExtra(EXTRA_FILENAME);
    		// An empty filename forces no save; a null filename keeps the extra's value, and
    		// savePlaylist then reports ERROR_SAVING.
    		saveAfterExpanding = ("".equals(filename) ? false :
    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
           	
    		// Cancellation is honoured here only when a playlist exists; with no playlist the
    		// ERROR_EXPANDING branch runs even if cancelled is set.
    		if (cancelled && toExpand != null) {    			
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, 
    					toExpand != null ? toExpand.id : null);
    			return;
    		} else if (toExpand == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);        			
    			return;
    		} else {
    			final Resources resources = getResources();
    			if (resources != null) {
    				// Stored in the field before expanding so onStartCommand and onDestroy can
    				// cancel it from the main thread while expand runs.
    				this.playlistExpander = new Playlist.PlaylistExpander(
    						toExpand.id, toExpand.name);
    				if (playlistExpander != null) {
    					final String[] files = resources.getStringArray(
    							filesResId);
    					final String[] titles = resources.getStringArray(
    							titlesResId);
    					final String[] descriptions = resources.getStringArray(
    							descriptionsResId);
    					final String[] trackTypes = resources.getStringArray(
    							trackTypesResId);
    					// Carries the source playlist's version, source, format and comment into
    					// the result.
    					playlistExpander.version = toExpand.version;
    					playlistExpander.source = toExpand.source;
    					playlistExpander.format = toExpand.format;
    					playlistExpander.comment = toExpand.comment;
    					expanded = playlistExpander.expand(
    							files, titles, descriptions, trackTypes).build();
    				}
    			}
    		}
        		
			// Checked after expand returns, so a cancel that arrives mid-expansion discards the
			// result and leaves currentPlaylist unchanged.
			if ((playlistExpander != null && playlistExpander.isCancelled())) {            			
       			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);     
            	return;
       		} 
			
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the playlist as it was before expansion, and is told
				// before currentPlaylist is replaced below.
				AudioService.onPlaylistExpanded(toExpand);
	   			
       			if (expanded != null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction(_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	               	currentPlaylist = expanded;
	               	broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            		broadcastManager.sendBroadcast(broadcast);
        		}
        		
	   			// save the expanded
	   			if (saveAfterExpanding) {
	   				// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
	   				// EXPANDED status is overwritten.
	   				savePlaylist(expanded, filename);
	   			}
			} else {
				/* 
     			 * Treat potential null value in expanded as an error. 
     			 */
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
			}
        	
        } else if (ACTION_SAVE.equals(action)) {
        	 // savePlaylist sets SAVING again itself, and reports ERROR_SAVING when there is no
        	 // current playlist or the filename is null or empty.
        	 setStatus(PlaylistStatus.SAVING);       	 
        	 savePlaylist(currentPlaylist, 
        			 intent.getStringExtra(EXTRA_FILENAME));	        	 
        } else if (ACTION_CANCEL.equals(action)) {
        	/* Should have already been cancelled in onStartCommand */
        }
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio76634.PlaylistManager", 
				Context.MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains("STATUS")) {
					result = PlaylistStatus.valueOf(
							prefs.getString("STATUS", 
									PlaylistStatus.UNKNOWN.name()));
				}
			}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Builds an explicit intent for this service to pass to startService; the zero age makes the
	 * load accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
        		Radio76634_PlaylistManager.ACTION_LOAD, null,
                context, Radio76634_PlaylistManager.class);
        loadIntent.putExtra(
        		Radio76634_PlaylistManager.EXTRA_FILENAME, 
        		filename);
        loadIntent.putExtra(
        		Radio76634_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
        		0L); // special case - no age limit
        return loadIntent;
	}
	
	public Radio76634_PlaylistManager() {
		super("Radio76634_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = 
						Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf without a start ID stops the service even if more intents are queued, which
			// leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued; when handled, onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone while the status is SAVING, so shutdown does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = 
					Playlist.PlaylistLoader.LoadState.CANCELLED;
		} 
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio76634.PlaylistManager", 
				Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("STATUS", status.name());
					editor.commit();
				}
			}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(_ACTION_PREFIX + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
    	// Stays true unless the save succeeds, covering a null playlist, a null or empty filename
    	// and an IOException.
    	boolean saveError = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		this.playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (this.playlistStore != null) {
	    		try {
					playlistStore.save(this, filename);
					saveError = false;
		    		setStatus(PlaylistStatus.SAVED);
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(_ACTION_PREFIX 
	        				+ BROADCAST_PLAYLIST_SAVED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		broadcast.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(broadcast);
	        		// Returning here skips the error handling below.
	        		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if (saveError) {
	   		setStatus(PlaylistStatus.ERROR_SAVING);
	   		
    		broadcastError(filename, null);
    	}
    }
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. It sets the
	 * status in every case but cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept unless a FileNotFoundException changes it to NOT_FOUND; any other IOException
		// leaves ERROR_LOADING.
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		long age;
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Read before the load, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// A cancelled load sets no status here; onHandleIntent sees the cancel and
					// sets CANCELLED_LOADING.
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					age = now - playlistStore.timestamp;
					// With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives
					// an age above the limit and STALE; a timestamp in the future gives a negative
					// age, also STALE; a limit of 0 skips the check.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						result = playlistStore.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService is told on the worker thread, before onHandleIntent sends
			    		// the loaded broadcast.
			    		AudioService.onPlaylistLoaded(result);
			    		return result;
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		return result;
	}
}
