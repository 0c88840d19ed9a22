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
 * Handles any long-running background operations related to playlists:
 *   - Loading playlists from storage
 *   - Expanding playlists (adding files, titles, and other data)
 *   - Saving expanded playlists to storage
 * 
 * Clients can use the following intents to invoke these operations:
 *  Intents defined in Radio81456_PlaylistManager.
 *     action.LOAD   (requires FILENAME extra)
 *     action.EXPAND (requires FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, and TRACK_TYPES_RES_ID extras)
 *     action.SAVE   (requires FILENAME extra)
 *     action.CANCEL
 *     
 * Clients wishing to be notified of loading, expanding, and saving events such as whether they 
 * completed successfully or are being cancelled can obtain a local broadcast manager instance and 
 * register receiver(s) to be notified for any of the following events:
 *  Intents broadcast from Radio81456_PlaylistManager.
 *    broadcast.PLAYLIST_LOADED     (PLAYLIST_ID and FILENAME extras)
 *    broadcast.PLAYLIST_NOT_LOADED (STATUS and FILENAME extras)
 *    broadcast.PLAYLIST_EXPANDED   (PLAYLIST_ID extra)
 *    broadcast.PLAYLIST_SAVED      (FILENAME extra)
 *    broadcast.ERROR               (STATUS extra; FILENAME and PLAYLIST_ID extras maybe)
 * 
 */
public class Radio81456_PlaylistManager extends IntentService {
	
	// Intent actions and extras
	public static final String ACTION_LOAD   = "com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME                   = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID               = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS          = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                     = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	

	/**
	 * Creates the playlist manager service.
	 */
	public Radio81456_PlaylistManager() {
		super("Radio81456_PlaylistManager");
	}

	/**
	 * create an intent to load a playlist.
	 * 
	 * @param context context in which the intent may be broadcast.
	 * @param filename file from which to load current playlist.
	 * @return an intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81456_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
	 * error. A cancelled loader returns without changing the status, so it stays at LOADING; a
	 * failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(storage != null) {
			PlaylistStatus status;
			try {
				
				// The clock is read before the file is read, so the read time does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				
				storage.load(Radio81456_PlaylistManager.this, filename);
				
				if(storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(storage.isCancelled() || storage.hasFailed()) return playlist;
				
				final long actualAgeMillis = currentTimeMillis - storage.timestamp;
			
				// A max age of 0 or less turns the age check off. A negative age, meaning a saved
				// timestamp in the future, counts as stale. With the one-day default of 86400000
				// ms, a file saved 90000000 ms ago is stale.
				if(maxAgeMillis > 0L && (actualAgeMillis < 0L || actualAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// The playlist is built only after the file passes the age check, so a stale file
				// never replaces the current playlist.
				playlist = storage.getPlaylist(Radio81456_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch(FileNotFoundException e) { 
				status = PlaylistStatus.NOT_FOUND; 
			}
			catch(IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			
			// This is reached only after an exception. The local status is written to the field
			// and to the preferences.
			setStatus(status);
		}
		return playlist;
	}
	
	
	/**
	 * Get the most recently cached playlist status from preferences.
	 * @param context context of the calling activity.
	 * @return playlist status, as one of PlaylistStatus enum values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones used in setStatus().
		SharedPreferences prefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retStatus;		
	}
	
	
	/**
	 * Action and broadcast names start with this prefix. Extra names do not.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.";
	}
	
	
	// Make the current playlist available by keeping it in a static member.
	
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	
	/**
	 * Save the given playlist to the given file and broadcast the result.
	 * @param playlist playlist to save.
	 * @param filename file to which the playlist is saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			
			// SAVING must be set before the write so that onDestroy() does not mark this loader as
			// cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so later cancellation checks look at this writer.
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null) {
				return;
			}
				
			try {
				storage.save(Radio81456_PlaylistManager.this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				// A successful save returns here. Every other path falls through to ERROR_SAVING.
				broadcaster.sendBroadcast(savedIntent);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * The field is set first because broadcastError() and the not-loaded broadcast read it.
	 * commit() writes synchronously, so readStatus() from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences prefs = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null) {
				prefsEd.putString("STATUS", s.name());
				prefsEd.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must call setStatus() first. The broadcast carries whatever status is
		// current.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These checks use the persisted status, so any component can call them without a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//
	//  Android framework overridden methods.
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so no send may happen before onCreate().
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load is only flagged as cancelled, and an active
		// expansion is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Handle the requests to load, expand, and save playlist data.
	 */	
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Ignore null intents
		if(intent != null) {
			// This runs on the IntentService worker thread, one intent at a time. CANCEL is acted
			// on earlier, in onStartCommand(), which is why the shared fields are volatile.
			final String action = intent.getAction();
							
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to one day (24 × 3600 × 1000 ms).
				// createLoadIntent() passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						                                      86400000L);
				// A null or empty filename sends ERROR, not PLAYLIST_NOT_LOADED.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				
				// Check whether this invocation was cancelled 
				if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null) {
					// Notify the main activity that the playlist could not be loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else {
					// Notify the main activity that the playlist was loaded.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist() get the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
				
			} // ACTION_LOAD
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Create an expanded playlist from the basic playlist.
				final Playlist inputPlaylist = currentPlaylist;
				// Expansion works on the current playlist, so a successful load or
				// setCurrentPlaylist() must come first.
				if(inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// A missing resource extra gives 0, and getStringArray() throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist(), which reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
						return;
					}
					else {
						final Resources resources = getResources(); 
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Set the properties that came with the original playlist.
								expander.source = inputPlaylist.source;
								expander.version = inputPlaylist.version;
								expander.format = inputPlaylist.format;
								expander.comment = inputPlaylist.comment;
								
								// Expand
								expandedPlaylist = expander.expand(files, titles, descrs, trackTypes)
										                   .build();
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if(expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						if(expandedPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = expandedPlaylist;
							expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedPlaylistIntent);
						}
						
						if(saveAfterExpanding) {
							// Saving after expansion overwrites the EXPANDED status with SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} // ACTION_EXPAND
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename results in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // ACTION_SAVE
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			} // ACTION_CANCEL
		} // intent != null
	} // onHandleIntent()


	/**
	 * handle the request to cancel processing of future intents.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				
				// This runs on the main thread before the intent is queued, so the flags reach a
				// request already running on the worker thread.
				cancelled = true;
				// Tell loader and expander to stop any processing, if applicable
				if(storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
					
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here. It reaches onHandleIntent() and does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * These fields are written from the main thread and read on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is static, so the playlist outlives the service instance, which stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	// Local broadcast manager through which results are broadcast
	private LocalBroadcastManager broadcaster;
}
