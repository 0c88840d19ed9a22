/*
 * Runs as an IntentService that handles load, expand and save requests one at a time on its worker
 * thread. It stores each PlaylistStatus in private SharedPreferences, so the static getStatus
 * helpers can read it from any context. LOAD reads a file through Playlist.PlaylistLoader and
 * checks how old it is. EXPAND rebuilds the static currentPlaylist from four string-array
 * resources through Playlist.PlaylistExpander and can then save the result; SAVE writes
 * currentPlaylist to a file. Results go out as local broadcasts whose actions begin with
 * getActionPrefix(). A CANCEL intent is acted on in onStartCommand on the main thread, which sets
 * the cancelled flag and cancels whichever loader or expander the fields hold.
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

public class Radio85887_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the last status; because the status lives
	 * there rather than only in the field, getStatus can read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio85887.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Every extra key starts with this prefix, which is different from the action prefix returned
	 * by getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
    
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save; it is put in the field before its work starts,
     * so the main thread can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so every instance of the service shares it; setCurrentPlaylist and each
	 * broadcastIntent call that has a playlist replace it.
	 */
	private static com.dorvavia.Disco.Radio.Playlist currentPlaylist;
	
	public Radio85887_PlaylistManager() {
		super(Radio85887_PlaylistManager.class.getSimpleName());
	}
	

	/* Create an Intent to load a playlist. */
	static Intent createLoadIntent(Context c, String playlistFileName) {
		// The intent names this class explicitly, so it starts only this service.
		Intent intent = new Intent(Radio85887_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				c, Radio85887_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
		
		// A max. age of 0 disables the staleness check.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses broadcaster, so it has to be set here before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the field holds a save, and it is not marked; otherwise a
		// pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning())
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		// The action string selects the branch; an action that matches none of the four is
		// ignored.
		final String action = intent.getAction();

		if ((Radio85887_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// When the extra is missing the limit is 86400000 ms, which is 24 hours;
			// createLoadIntent always passes 0, so its loads skip the age check.
			long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
					86400000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel counts if the flag or either worker reports it; CANCELLED_LOADING then
			// overwrites whatever status loadPlaylist set.
			if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
				if (playlist != null) {
					// Because the playlist is not null, broadcastIntent also makes it the new
					// currentPlaylist.
					broadcastIntent(Radio85887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED", playlist, filename, null, null);
				}
				else {
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent(Radio85887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED", playlist, filename, null, status.name());
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			
			return;
		}
		if ((Radio85887_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId;
			Resources res;
	        String[] files;
	        String[] titles;
	        String[] descriptions;
	        String[] trackTypes;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;
			String filename;
			
			// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist has to come
			// first.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = currentPlaylist.id;
			filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			descriptionsResId= intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null && (res = getResources()) != null && (playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
	            files = res.getStringArray(filesResId);
	            titles = res.getStringArray(titlesResId);
	            descriptions = res.getStringArray(descriptionsResId);
	            trackTypes = res.getStringArray(trackTypesResId);
	            
	            // These fields are copied so the built playlist keeps the header of the playlist
	            // it was expanded from.
	            playlistExpander.version = currentPlaylist.version;
	            playlistExpander.source = currentPlaylist.source;
	            playlistExpander.format = currentPlaylist.format;
	            playlistExpander.comment = currentPlaylist.comment;
	            
	            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else {
            	playlist = null;
    		}

			// This check runs after expand returns, so a cancelled expansion reports
			// CANCELLED_EXPANDING even when build returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// currentPlaylist still holds the unexpanded playlist here, because the
				// broadcastIntent on the next line is what replaces it.
				AudioService.onPlaylistExpanded(currentPlaylist);
				broadcastIntent(Radio85887_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", playlist, null, playlistId, null);
				if (saveAfterExpanding) {
					// The save runs after the EXPANDED broadcast and sets SAVING, then SAVED or
					// ERROR_SAVING, on its own.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}
		if ((Radio85887_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING and an ERROR broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			return;
		}
		if ((Radio85887_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// The cancel was already applied in onStartCommand, so when this queued intent comes
			// up there is nothing left to do.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running instead of waiting behind it.
		if (intent != null && (Radio85887_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from a file and return a <code>Playlist</code> object.
	 * 
	 * This method returns null and sets the playlist status after an error.
	 * 
	 * @param filename The filename to load the playlist from.
	 * 
	 * @param maxAge If maxAge is > 0 then playlist is considered stale and will
	 * not be loaded if the age of the playlist file is negative (in the
	 * future) or greater than <code>maxAge</code>.
	 * 
	 * @return Loaded playlist or null after an error, a cancelled load or a
	 * stale playlist. Check playlist status after a null return value.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader playlistFile = this.playlistFile;
		if (playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one
				// returns null with ERROR_LOADING.
				if (! (playlistFile.isCancelled() || playlistFile.hasFailed())) {
					// Example: with maxAge 86400000 and a file timestamp 1000 ms before
					// currentTime, the difference is 1000 and the playlist is FRESH; a timestamp
					// 500 ms in the future gives -500, which is STALE.
					long timeDifference = currentTime - playlistFile.timestamp;
					if (maxAge <= 0 || (timeDifference >= 0 && timeDifference <= maxAge)) {
						// onHandleIntent broadcasts the result only after AudioService has been
						// told about it here.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (! playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(com.dorvavia.Disco.Radio.Radio85887_PlaylistManager.getPreferencesFilename(), Context.MODE_PRIVATE);
		// Returns UNKNOWN until some instance has called setStatus at least once.
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.";
	}
	
	private static String getPreferencesFilename() {
		return com.dorvavia.Disco.Radio.Radio85887_PlaylistManager.PREFS_NAME;
	}

	static void setCurrentPlaylist(com.dorvavia.Disco.Radio.Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving replaces the loader field, so onDestroy finds this save there and leaves it
			// unmarked while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			Playlist.PlaylistLoader playlistFile = this.playlistFile;
			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Radio85887_PlaylistManager.getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on every path except success: a null playlist, a null or empty filename, or an
		// IOException during the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(com.dorvavia.Disco.Radio.Radio85887_PlaylistManager.getPreferencesFilename(), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREF_STATUS, status.name());
				// commit() writes to disk before returning, so a getStatus call straight
				// afterwards sees the new value.
				settingsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio85887_PlaylistManager.getActionPrefix() + "broadcast" + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so setStatus must come first, as it does before
		// each call.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	
	private void broadcastIntent(String action, Playlist playlist, String filename, String playlistId, String status) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// With a playlist, only the filename and the playlist's own id are sent, and the
		// playlistId and status arguments are ignored; without one, each non-null argument is
		// added.
		if (playlist != null) {
			currentPlaylist = playlist;
			if (filename != null)
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		}
		else {
			if (filename != null)
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			if (playlistId != null)
				intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
			if (status!= null)
				intent.putExtra(EXTRA_PREFIX + "STATUS", status);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This and the next two helpers read the stored status instead of the field, so they work from
	 * any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
