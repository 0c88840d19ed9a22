/*
 * Runs playlist loading, expansion and saving as queued jobs on the worker thread of an
 * IntentService, started by LOAD, EXPAND and SAVE intents, while a CANCEL intent is acted on at
 * once in onStartCommand on the main thread. Each job records its progress with setStatus, which
 * sets the volatile field and also persists the status name in shared preferences, so static
 * helpers such as getStatus can answer without a service instance. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE jobs take as their input. Results and
 * failures go out as local broadcasts carrying the file name, the playlist id or the status name.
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

public class Radio205885_PlaylistManager extends IntentService {
	// prefix of this service's actions and broadcasts
	public static String getPrefix() { return "com.dorvavia.Disco.Radio.Radio205885.PlaylistManager."; }
	
	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status rather than an instance field, so any component with a context
	 * sees the last status any instance stored; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefKey = "STATUS";

		SharedPreferences consPrefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager", MODE_PRIVATE);
		if ((consPrefs == null) || (!consPrefs.contains(prefKey))) { return status; }
		// Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		// name; the UNKNOWN default applies only if the key disappeared after the contains check.
		status = PlaylistStatus.valueOf(consPrefs.getString(prefKey, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Shared across instances and threads without synchronization: LOAD and EXPAND replace it,
	 * while EXPAND and SAVE read it as input.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return Radio205885_PlaylistManager.currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { Radio205885_PlaylistManager.currentPlaylist = playlist; }
	
	static boolean isExpanding(ContextWrapper context) { return (Radio205885_PlaylistManager.getStatus(context ) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) { final PlaylistStatus status = Radio205885_PlaylistManager.getStatus(context ); return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); }
	static boolean isSavingOrExpanding(ContextWrapper context) { final PlaylistStatus status = Radio205885_PlaylistManager.getStatus(context ); return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); }
	
	/**
	 * Set only by a CANCEL intent and never reset in this class, so once set it applies to every
	 * later job of this instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Also reused for saving; onDestroy and onStartCommand write its state from the main thread
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Constructor
	 */
	public Radio205885_PlaylistManager() { super("Radio205885_PlaylistManager"); }
	
	/**
	 * Create intent for loading a Playlist.
	 * 
	 * @param fileName playlist file name
	 * @return load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.LOAD", null, context, Radio205885_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
		// onHandleIntent would default to 86400000 ms (24 hours).
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Load playlist from a file and return it.
	 * 
	 * @param fileName playlist file name
	 * @param maxAgeMillisecs maximum accepted age of the file's contents, 0 or less accepts any age
	 * @return Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)	{
			try {
				// Taken before reading, so the age is measured from when the job started; for
				// example, a timestamp 1000 ms earlier with a max age of 86400000 gives age 1000
				// and FRESH.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader was cancelled or failed, playlist stays null. A failed read sets
				// ERROR_LOADING; a cancelled one leaves the status at LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0) {									// 0 = age doesn't matter
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH); 
						// AudioService is told first; onHandleIntent stores the playlist as
						// current and broadcasts PLAYLIST_LOADED only after this returns.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						if ((age >= 0) &&										// Exclude contents whose age can't be established.
							(age <= maxAgeMillisecs)) {
							playlist = loader.getPlaylist(this);
							this.setStatus(PlaylistStatus.FRESH); 
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// Too old, or a timestamp later than now giving a negative age: the
							// status becomes STALE and the null result makes onHandleIntent
							// broadcast PLAYLIST_NOT_LOADED.
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) { this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { e.printStackTrace(); this.setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}
	
	/**
	 * Persist playlist to a file.
	 * 
	 * @param playlist the Playlist object
	 * @param fileName playlist file name
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		// A null playlist or a null or empty name fails before any file work, reported as
		// ERROR_SAVING with an ERROR broadcast.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		
		// Setting SAVING before replacing the loader keeps onDestroy from marking this save's
		// loader cancelled.
		this.setStatus(PlaylistStatus.SAVING);
		// The wrapping loader does the writing and becomes this.loader, so a CANCEL during the
		// save marks it CANCELLED through onStartCommand.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader == null)  { return; }
		
		try {
			this.loader.save(this, fileName);
			
			this.setStatus(PlaylistStatus.SAVED);
        	
			Intent intent = new Intent();
			intent.setAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
			// Sent only after save returns without an IOException; an IOException gives
			// ERROR_SAVING and an ERROR broadcast instead.
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) { e.printStackTrace(); this.setStatus(PlaylistStatus.ERROR_SAVING); this.broadcastError(fileName, null); }
	}
	
	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so the job methods use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel a running load unless a save is in progress, and a running expansion
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.loader != null) &&
			(this.loader.isPending() || this.loader.isRunning())) {
			// Cancels by writing the loader's state field directly, the same way onStartCommand
			// does.
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
		if ((this.expander != null) &&
			(this.expander.isRunning() || this.expander.isPending())) { this.expander.cancel(); }
		
		super.onDestroy();
	}
	
	@Override
  	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
        final String action = intent.getAction();
        if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.LOAD".equals(action)) {
        	// LOADING is persisted before the name is checked, so getStatus callers see that the
        	// job started even if the name is then rejected.
        	this.setStatus(PlaylistStatus.LOADING);

        	final String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to 86400000 ms; createLoadIntent always sets 0 instead.
            long maxAgeMillisecs = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        	
            if ((fileName == null) || ("".equals(fileName))) {
            	this.setStatus(PlaylistStatus.ERROR_LOADING); this.broadcastError(fileName, null); return; }
            
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
            
            // Checked after loading, so a CANCEL that arrives mid-load overrides the status
            // loadPlaylist set and reports CANCELLED_LOADING instead of a result.
            if ((this.cancelled) ||
            	((this.loader != null) && this.loader.isCancelled()) ||
            	((this.expander != null) && this.expander.isCancelled())) { this.setStatus(PlaylistStatus.CANCELLED_LOADING); this.broadcastError(fileName, null); return; }
            
            if (playlist != null) {
            	if (playlist != null) {
                	Intent broadcast = new Intent();
                	broadcast.setAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// Stored before broadcasting, so receivers can fetch the playlist with
                	// getCurrentPlaylist when the broadcast arrives.
                	Radio205885_PlaylistManager.currentPlaylist = playlist;
                	
                	broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
                	broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                	broadcastManager.sendBroadcast(broadcast);
            	}
            } else {
            	Intent broadcast = new Intent();
            	broadcast.setAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	
            	// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            	broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
            	broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
            	broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.EXPAND".equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist playlist = null;
        	// Expansion takes the current playlist as input; if none is loaded, the job ends with
        	// ERROR_EXPANDING and an ERROR broadcast with neither name nor id.
        	Playlist inputPlaylist = Radio205885_PlaylistManager.currentPlaylist;
        	if (inputPlaylist != null) {
            	final String inputPlaylistId = inputPlaylist.id;
        		
        		// Each resource id is 0 when its extra is missing, and getStringArray throws
        		// Resources.NotFoundException for an id that does not exist.
        		int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
            	// An empty file name turns saving off whatever the extra says; a null name keeps
            	// the extra's value, and savePlaylist then rejects the null name with
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	
                if (this.cancelled) { this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); this.broadcastError(null, inputPlaylist.id); return; }
                else if (inputPlaylist != null) {
                	Resources resources = this.getResources();
                	if (resources != null) {
                		this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                		
                		if (this.expander != null) {
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			
                			// expand to Playlist
                			this.expander.version = inputPlaylist.version;
                			this.expander.source = inputPlaylist.source;
                			this.expander.format = inputPlaylist.format;
                			this.expander.comment = inputPlaylist.comment;
                			playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                		}
                	}
                }
                
                // Cancellation during expand is checked after it returns, so a playlist that was
                // built is dropped and never stored as current.
                if ((this.expander != null) && (this.expander.isCancelled())) { this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); this.broadcastError(null, inputPlaylistId); return; }
                
                if (playlist != null) {
                	this.setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService receives the input playlist, before currentPlaylist is replaced
                	// by the expanded one.
                	AudioService.onPlaylistExpanded(inputPlaylist);
                	
                	if (playlist != null) {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	Radio205885_PlaylistManager.currentPlaylist = playlist;
                    	
                    	broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    	broadcastManager.sendBroadcast(broadcast);
                	}
                	
                	// Saving runs in the same job after the PLAYLIST_EXPANDED broadcast, moving
                	// the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		this.savePlaylist(playlist, filename);
                	}
                } else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING); this.broadcastError(null, inputPlaylistId); return;
                }
        	} else {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING); this.broadcastError(null, null); return;
        	}
        } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.SAVE".equals(action)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// Saves whichever playlist is current when this job runs; if none is, savePlaylist
        	// reports ERROR_SAVING.
        	this.savePlaylist(Radio205885_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
        } else if ("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.CANCEL".equals(action)) {
    		// handled in onStartCommand()
    	}
    }
	
	/**
	 * The status name is written with commit, which is synchronous, so getStatus in another
	 * component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final String prefKey = "STATUS";
		
		SharedPreferences consPrefs = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager", MODE_PRIVATE);
		if (consPrefs == null) {  return; }
		SharedPreferences.Editor editor = consPrefs.edit();
		if (editor == null) { return; }
		editor.putString(prefKey, status.name());
		editor.commit();
	}
    
	/**
	 * Every error broadcast carries the current status name, so setStatus must run first for it to
	 * report the right failure; the name and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction("com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null)  { intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename); }
    	if (playlistId != null) { intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Called by the system every time a client starts the service by calling startService(Intent).
	 * 
	 * @param intent start intent
	 * @param flags start flags
	 * @param startId a unique integer representing this specific request to start
	 * @return the value returned by IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests skip the work queue: mark the service cancelled and stop running work
		if ((intent != null) && "com.dorvavia.Disco.Radio.Radio205885.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Volatile, so the worker thread sees it when onHandleIntent checks it after
			// loadPlaylist returns.
			this.cancelled = true;
			
			if (this.loader != null) { this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			if (this.expander != null) { this.expander.cancel(); }
			
			// The CANCEL intent still goes to super, which queues it; onHandleIntent does no work
			// for it.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
