package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76618_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX;
	static final String ACTION_LOAD;
	static final String ACTION_SAVE; 
	static final String ACTION_EXPAND;
	static final String ACTION_CANCEL;
	static final String BROADCAST_PREFIX;
	static final String BROADCAST_PLAYLIST_LOADED;
	static final String BROADCAST_PLAYLIST_NOT_LOADED;
	static final String BROADCAST_PLAYLIST_SAVED;
	static final String BROADCAST_PLAYLIST_EXPANDED;
	static final String BROADCAST_ERROR;
	static final String EXPANDER_PREFIX;
	static final String EXPANDER_FILES_RES_ID;
	static final String EXPANDER_TITLES_RES_ID;
	static final String EXPANDER_DESCRIPTIONS_RES_ID;
	static final String EXPANDER_TRACK_TYPES_RES_ID;
	static final String PLAYLIST_MANAGER_PREF;
	static final String PREF_NAME_STATUS;
	static final String EXTRA_PREFIX;
	static final String EXTRA_FILENAME;
	static final String EXTRA_MAX_AGE_MILLISECS;
	static final String EXTRA_PLAYLIST_ID;
	static final String EXTRA_STATUS;
	static final String EXTRA_SAVE_AFTER_EXPANDING;
	static final long MILLISECS_PER_DAY;

	/**
	 * setStatus also stores this in shared preferences so the static checks can read it. It is
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand sets this on the main thread and the worker thread reads it. Nothing clears
	 * it, so once set, every later intent handled by this instance is treated as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Each load or save replaces this. onStartCommand and onDestroy cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * This is static so the playlist outlives a service instance. An EXPAND or SAVE intent works
	 * on whatever was last stored here.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	static {
		// Every action, broadcast and extra name is built from these prefixes. Senders and
		// receivers must use these constants, because intents match only on the exact string.
		ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager.";
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
		BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
		
		// EXPANDER_PREFIX and EXTRA_PREFIX hold the same string, so expander keys and the other
		// extras share one namespace. The names after the prefix must stay distinct.
		EXPANDER_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
		EXPANDER_FILES_RES_ID = EXPANDER_PREFIX + "FILES_RES_ID";
		EXPANDER_TITLES_RES_ID = EXPANDER_PREFIX + "TITLES_RES_ID";
		EXPANDER_DESCRIPTIONS_RES_ID = EXPANDER_PREFIX + "DESCRIPTIONS_RES_ID";
		EXPANDER_TRACK_TYPES_RES_ID = EXPANDER_PREFIX + "TRACK_TYPES_RES_ID";

		PLAYLIST_MANAGER_PREF = "com.dorvavia.Disco.Radio.Radio76618.PlaylistManager";
		PREF_NAME_STATUS = "STATUS";

		EXTRA_PREFIX =  "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

		// This is computed in int arithmetic: 24*60*60*1000 = 86,400,000, which fits in an int and
		// is then widened to long. Scaling to 25 days (2,160,000,000) would overflow int unless a
		// long literal is used.
		MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	}

	public Radio76618_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Radio76618_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a saved playlist.
	 * 
	 * @param context  you must be a valid instance of a Context when calling this method
	 * @param filename  name of the file from which the playlist is to be loaded
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
		// is. An intent without this extra gets a one-day limit instead.
		Intent intent = new Intent(Radio76618_PlaylistManager.ACTION_LOAD, null, context, Radio76618_PlaylistManager.class);
		intent.putExtra(Radio76618_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio76618_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * <p>Loads a playlist from the specified filename.
	 * <p>If a playlist is successfully loaded, the status is set to FRESH.
	 * <p>If the file to be loaded is older than the maxAgeMilliSecs, then the
	 * status is set to STALE.
	 * <p>If the file cannot be found, the status is set to NOT_FOUND.
	 * 
	 * @param filename    name of the file from which the playlist is to be loaded
	 * @param maxAgeMilliSecs  how long to wait to set the status to STALE
	 * @return  the playlist if successfully loaded; otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// Returns null, with ERROR_LOADING after a failed read and without changing the
				// status after a cancel. The caller detects a cancel through the loader's state.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Age of the file at the start of the read. With start 100,000,000 and timestamp
				// 10,000,000, delta is 90,000,000, which exceeds a one-day limit of 86,400,000.
				long delta = start - playlistLoader.timestamp;
				// A timestamp in the future (negative delta) also counts as stale. A max age of 0
				// or less skips the check entirely.
				if (maxAgeMilliSecs > 0 && (delta < 0 || delta > maxAgeMilliSecs)) {
					// A stale file yields null, so the caller broadcasts PLAYLIST_NOT_LOADED with
					// status STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);	
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * <p>Reads the Playlist Manager's status from shared preferences.
	 * 
	 * @param context  you must be a valid instance of a Context when calling this method
	 * @return  the playlist manager's status; if status key does not exist or default values file has not yet been created, then return UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads preferences rather than the instance field, so this works from any component even
		// when no service is running. The last stored status remains after the service stops.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(PREF_NAME_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			statusValue = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param context  you must be a valid instance of a Context when calling this method
	 * @return true if playlist manager is currently expanding the current playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context  you must be a valid instance of a Context when calling this method
	 * @return  true if playlist manager is currently loading or expanding a playlist 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context  you must be a valid instance of a Context when calling this method
	 * @return  true if playlist manager is currently saving or expanding a playlist 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist most recently loaded or expanded by the playlist manager.
	 * 
	 * @return  the most recently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this object, and onCreate runs before any
		// intent is handled.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		//  a loader that is saving a playlist is left to finish
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whenever it is running or waiting, whatever the status.
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked when a new intent is sent to the service.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time. A null intent is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long MAX_AGE_DEFAULT = MILLISECS_PER_DAY;
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final	Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

				String broadcastName = BROADCAST_PLAYLIST_NOT_LOADED;
				// Cancellation takes precedence over a loaded playlist. The expander check also
				// catches an expansion cancelled earlier in this same instance.
				if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || 
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					broadcastName = BROADCAST_PLAYLIST_LOADED;
					if (broadcastName != null && newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastName);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers
						// calling getCurrentPlaylist get this playlist.
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastName);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				// Expanding needs a playlist that was already loaded or expanded in this process.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// 0 is never a valid resource id, and getStringArray throws
				// Resources.NotFoundException for it. All four ids must therefore be supplied.
				final int filesResId = intent.getIntExtra(EXPANDER_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXPANDER_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXPANDER_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXPANDER_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here. A null filename still sets the
				// flag, and savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = 
					(!"".equals(filename) && intent.getBooleanExtra(Radio76618_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) ?
					true : false;

				Playlist expandedPlaylist = null;
				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(trackTypesResId);

								//  carry the templates of the original playlist over to the expander
								this.playlistExpander.version = playlist.version;
								this.playlistExpander.source = playlist.source;
								this.playlistExpander.format = playlist.format;
								this.playlistExpander.comment = playlist.comment;

								// This runs on the worker thread. A CANCEL passed through
								// onStartCommand stops it, and the check below detects that.
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before receivers hear of it, so a
						// later SAVE writes the expanded list.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving follows the EXPANDED broadcast. The status then moves EXPANDED,
					// SAVING, SAVED (or ERROR_SAVING), and a second broadcast follows.
					if (savePlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment. If there is no current playlist, the
				// result is ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. A cancel
			// therefore takes effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				//  flag the cancel request and stop any running load or expansion
				this.cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed on below and does nothing in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the status in this service and in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_NAME_STATUS, status.name());
				// commit writes synchronously, so a status read after it returns sees this value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this.status, so callers must set the status before calling this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves the specified playlist to the specified filename.
	 * 
	 * @param playlist  the playlist to save
	 * @param filename  filename to which the playlist is to be saved
	 */		
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename all end in ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// With the loader replaced here, a later cancel targets this writer. onDestroy leaves it
		// running while the status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
