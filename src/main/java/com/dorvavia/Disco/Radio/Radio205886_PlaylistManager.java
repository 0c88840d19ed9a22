/*
 * Runs as a queued background service that loads a playlist file, expands the current playlist
 * from string-array resources, or saves it, handling one request at a time on a worker thread.
 * Each outcome is sent as a local broadcast and recorded as a status name in private shared
 * preferences, so the static status queries can read it from any component even after the service
 * stops. The latest loaded or expanded playlist is held in a static field that expand and save
 * take as input, so a load or setCurrentPlaylist must come first. A cancel request arrives on the
 * main thread and sets volatile flags that the worker checks between steps.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Loads, expands and saves playlists, and broadcasts the results of these actions.
 */
public class Radio205886_PlaylistManager extends IntentService {
	/**
	 * Lets receivers build the broadcast action names, which all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}
	private static final String actionPrefix = "com.dorvavia.Disco.Radio.Radio205886.PlaylistManager.";
	// the extras use a prefix without the "Radio205886" part:
	private static final String extraPrefix = "com.dorvavia.Disco.Radio.PlaylistManager.";
	
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	/**
	 * Names the playlist file in requests and is echoed back in loaded, not-loaded, saved and
	 * error broadcasts.
	 */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	
	/**
	 * Resource ids of the parallel string arrays that expand reads; an absent id reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Only load reads this; a value of 0 or less turns off the staleness check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	
	private final static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
		
	/**
	 * Preference file and key that keep the last status name across service lifetimes.
	 */
	private static final String PREFERENCES = "com.dorvavia.Disco.Radio.Radio205886.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced per request on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so after a cancel every later request handled by this instance stops
	 * at its cancel check.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance; written by load, expand and
	 * setCurrentPlaylist, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Radio205886_PlaylistManager() {
		super("Radio205886_PlaylistManager");
	}
	
	/**
	 * The max age of 0 disables the staleness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio205886_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return load;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A save also works through playlistLoader, so the loader is not marked cancelled while
		// the status is SAVING.
		if (status != PlaylistStatus.SAVING) {		
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The field feeds broadcasts from this instance; commit writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// store the status in shared preferences so it can be retrieved after the service ends:		
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString(PREFERENCE_STATUS, status.name());
				sharedPrefEditor.commit();
			}
		}
	}
	
	/*
	 * Retrieves the status of the PlaylistManager service from preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored value the result stays UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING reports true here and in isSaving, because an expand request can end with a
		// save in the same request.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is missing; createLoadIntent always supplies
			// 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after load returns because cancelling only flags the loader; a cancelled
			// load sends an error broadcast with CANCELLED_LOADING instead of the not-loaded
			// broadcast.
			if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// broadcast that the playlist has been loaded:
					Intent loadedIntent = new Intent();
		            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before sending so receivers can fetch the playlist with
		            // getCurrentPlaylist when they handle the broadcast.
		            currentPlaylist = playlist;
		            loadedIntent.putExtra(EXTRA_FILENAME, filename);
		            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			// broadcast a failure to load the playlist:
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here status is STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// get the filenames, titles and descriptions by resourceId:
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}	
			String unexpandedPlaylistId = unexpandedPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			
			Playlist expandedPlaylist = null;
			// A cancel that arrived earlier stops the request before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			if (unexpandedPlaylist != null) {
				String[] expandedFiles;
				String[] expandedTitles;
				String[] expandedDescriptions;
				String[] trackTypes;				
				// convert the filenames, titles and descriptions into arrays of Strings:
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before expand runs so that a cancel from the main thread
					// can reach this expander mid-expansion.
					playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (playlistExpander != null) {
						expandedFiles = resources.getStringArray(filesResId);
						expandedTitles = resources.getStringArray(titlesResId);
						expandedDescriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						// copy the unexpanded playlist's header into the expander:
						playlistExpander.version = unexpandedPlaylist.version;
						playlistExpander.source = unexpandedPlaylist.source;
						playlistExpander.format = unexpandedPlaylist.format;
						playlistExpander.comment = unexpandedPlaylist.comment;
						// expand the filenames and descriptions and build the expanded playlist:
						expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, trackTypes).build();
					}
				}
			}
			// This check wins over any built result, so a cancelled expansion leaves
			// currentPlaylist unchanged.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (expandedPlaylist != null) {
					// broadcast that the playlist has been expanded:
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist; 
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}		
				// The save comes after the expanded broadcast, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, unexpandedPlaylistId);
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel work was already done in onStartCommand when this queued intent arrived,
			// so nothing remains here.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Loads a playlist from a given filename. If maxAgeMillis is positive and the age of the retrieved
	 * playlist is greater than it, null will be returned. Otherwise, the retrieved playlist will be 
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			final long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without changing the status, leaving onHandleIntent to
			// report the cancellation.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Age counts from when loading began: a file stamped 90000 ms before the start, with
			// maxAgeMillis 60000, has age 90000 and is STALE; a timestamp after the start gives a
			// negative age, also treated as stale.
			final long age = startTime - playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				// the playlist is stale
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a loader and writes it, then broadcasts saved or error; the loader is
	 * kept in the field where a cancel can reach it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String unexpandedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (unexpandedPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
