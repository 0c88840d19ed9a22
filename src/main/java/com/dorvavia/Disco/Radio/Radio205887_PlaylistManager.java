/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in memory and in private SharedPreferences, so the static is*
 * helpers can read the last status from any component. Results and failures go out as local
 * broadcasts named with getPrefix(). The static currentPlaylist links the actions: a successful
 * LOAD or EXPAND sets it, and EXPAND and SAVE read it, so EXPAND and SAVE need an earlier
 * successful load in the same process.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio205887_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status set; broadcastError and onDestroy read it, while other
	 * components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and read in onHandleIntent on the
	 * worker thread, hence volatile; nothing here clears it, so it holds for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy on the main thread can mark
	 * the running loader or expander cancelled.
	 */
	private volatile PlaylistLoader loader;	
	private volatile PlaylistExpander expander;
	
	public static String getPrefix() {
		return "com.dorvavia.Disco.Radio.Radio205887.PlaylistManager.";
	}	
	
	public Radio205887_PlaylistManager() {
		super("Radio205887_PlaylistManager");		
	}
		
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * gets the one-day default (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, ctx, Radio205887_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// This method may take a long time to execute, so do not run it in the main thread.
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds) {
		
		Playlist result = null;		
		// Each load replaces the loader field, so a later cancel reaches only the newest loader.
		this.loader = new PlaylistLoader();
		
		if(this.loader != null) {			
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();					
				loader.load(this, playlistFilename);
				// On cancel this returns null and leaves the status as the caller set it
				// (LOADING); on loader failure it returns null with ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}			
				
				// Check if the playlist is too old.
				long delta = now - loader.timestamp;				
				// Example: with maxAge 86400000 and a timestamp one hour old, delta is 3600000, so
				// the playlist is FRESH; a timestamp later than now gives a negative delta and
				// STALE unless maxAge is 0 or less.
				if(maxAgeInMilliseconds <= 0 || (delta >= 0 && delta <= maxAgeInMilliseconds)) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}					
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cxw) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cxw.getSharedPreferences("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			String key = "STATUS";
			if(settings.contains(key)) {
				result = PlaylistStatus.valueOf(settings.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and ends as ERROR_SAVING with
	 * an error broadcast; an IOException ends the same way. Only a save that succeeds returns
	 * early with SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field; onDestroy does not mark it cancelled while the status is
			// SAVING.
			this.loader = new PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}
			try {					
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);					
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);					
				return;
			} catch (IOException e) {					
				e.printStackTrace();
			}					
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;		
		SharedPreferences settings = getSharedPreferences("com.dorvavia.Disco.Radio.Radio205887.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the cause from the STATUS extra, so setStatus must be called before this
	 * method; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
		
		if(playlistFilename != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		
		if(playlistId != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status, so it also works from outside
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper cxw) {
		return getStatus(cxw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cxw) {
		
		PlaylistStatus status = getStatus(cxw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cxw) {
		
		PlaylistStatus status = getStatus(cxw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onHandleIntent runs only after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While a save is in progress the loader is left alone; a pending or running expander is
		// still cancelled.
		if(this.status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if(this.expander != null) {
			if(this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			
			// The cancel action is handled in onStartCommand; nothing is done for it here.
			if(!(getPrefix() + "action.CANCEL").equals(action)) {
				
				if((getPrefix() + "action.LOAD").equals(action)) {
					
					// Set before loading; if the loader is cancelled, loadPlaylist leaves this
					// status in place until the cancel check below.
					setStatus(PlaylistStatus.LOADING);
					 
					String playlistFilename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					// Without the extra, a file older than one day counts as stale.
					long maxAgeInMilliseconds = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
										
					if(playlistFilename != null && !"".equals(playlistFilename)) {
						Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeInMilliseconds);
						
						// Playlist loading could have been cancelled.
						if(cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playlistFilename, null);
						} else {
							if(loadedPlaylist != null) {									
								if(loadedPlaylist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist changes only on a successful, uncancelled
									// load.
									currentPlaylist = loadedPlaylist;
									broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
									broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
									broadcastManager.sendBroadcast(broadcastIntent);									
								}
							} else {								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
								broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
								broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFilename);
								broadcastManager.sendBroadcast(broadcastIntent);								
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(playlistFilename, null);
					}
					
				} else if((getPrefix() + "action.EXPAND").equals(action)) {					
						
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist playlistToExpand = currentPlaylist;
					if(playlistToExpand != null) {
						String playlistId = playlistToExpand.id;
						
						Playlist playlistToBeSaved = null;
						
						// Each of these four resource id extras must name a string-array resource;
						// with the default 0, Resources.getStringArray throws NotFoundException.
						final int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						String playlistFilenameToBeSaved = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
						// A missing filename extra gives null, and "".equals(null) is false, so
						// the flag alone decides; savePlaylist then turns the null filename into
						// ERROR_SAVING.
						boolean playlistShouldBeSaved = !"".equals(playlistFilenameToBeSaved) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
											
						// Playlist expansion could have been cancelled.
						if(cancelled) {						
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistToExpand.id);
							return;
						} else {
							if(playlistToExpand != null) {
								final Resources res = getResources();
								if(res != null) {
									this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);																							
									if(this.expander != null) {
										final String[] files = res.getStringArray(filesResId);									
										final String[] titles = res.getStringArray(titlesResId);
										final String[] descriptions = res.getStringArray(descriptionsResId);
										final String[] trackTypes = res.getStringArray(trackTypesResId);
										
										// The expanded playlist keeps the source playlist's
										// version, source, format and comment.
										this.expander.version = playlistToExpand.version;
										this.expander.source = playlistToExpand.source;
										this.expander.format = playlistToExpand.format;
										this.expander.comment = playlistToExpand.comment;
										
										// Runs synchronously on the worker thread; a CANCEL on the
										// main thread can cancel this expander while it runs.
										playlistToBeSaved = this.expander.expand(files, titles, descriptions, trackTypes).build();
									}								
								}							
							}
						}
						
						// Playlist expansion could have been cancelled.
						if(this.expander != null && this.expander.isCancelled()) {							
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if(playlistToBeSaved != null) {								
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlistToExpand);
																
								if(playlistToBeSaved != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);									
									// The expanded playlist replaces the loaded one, so a later
									// SAVE or EXPAND uses it.
									currentPlaylist = playlistToBeSaved;									
									broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistToBeSaved.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
								
								// Saving comes after the EXPANDED broadcast, so the status goes
								// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								if(playlistShouldBeSaved) {
									savePlaylist(playlistToBeSaved, playlistFilenameToBeSaved);
								}
							} else {								
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {
						// Reached when no load has succeeded yet in this process.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if((getPrefix() + "action.SAVE").equals(action)) {	
					// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
					setStatus(PlaylistStatus.SAVING);
					
					Playlist playlist = currentPlaylist;
					String playlistFilename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					
					savePlaylist(playlist, playlistFilename);
				}				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {			
			final String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy, so a
			// cancel can reach a load or expansion that is in progress; the intent is still
			// queued, and onHandleIntent ignores it.
			if((getPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if(loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
