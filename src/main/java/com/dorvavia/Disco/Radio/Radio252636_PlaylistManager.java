/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome to the app as a local broadcast. Every step records a PlaylistStatus
 * through setStatus, both in a volatile field and in shared preferences named by actionPrefix, so
 * getStatus and the is* helpers can read progress from any context in the process. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and later SAVE and EXPAND requests act
 * on that field, so one of them does nothing useful until a load or setCurrentPlaylist has filled
 * it. A CANCEL intent is handled in onStartCommand, on the calling thread rather than the worker
 * queue, by setting flags that the worker checks between steps.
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

public class Radio252636_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate. Every broadcast from this service goes through it, so receivers must be
	 * registered with LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * This prefix starts the action and broadcast names, and it is also the name of the shared
	 * preferences file where the status is kept.
	 */
	private final static String actionPrefix = "com.dorvavia.Disco.Radio.Radio252636.PlaylistManager.";

	public final static String ACTION_LOAD = actionPrefix + "action.LOAD";
	public final static String ACTION_SAVE = actionPrefix + "action.SAVE";
	public final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	public final static String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	/**
	 * Holds the value last passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This field is static so the playlist outlives the service instance, which IntentService
	 * stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both fields are written on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, so a cancel can reach the object that is running at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing in this class clears the flag, so once a CANCEL arrives, later LOAD and EXPAND
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio252636_PlaylistManager() {
		super("Radio252636_PlaylistManager");
	}

	/**
	 * initiate the loading of a playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio252636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Internal method - load a playlist from disk storage.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancel, failure, staleness or I/O error. On cancel the status is left as
		// the caller set it, normally LOADING; a failure sets ERROR_LOADING.
		Playlist playlist = null;
		// The loader is stored in the field before load starts so that a CANCEL or onDestroy
		// arriving during the load can mark it cancelled.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The age is measured from the moment the request starts, not from when the file
				// finishes reading.
				long startTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return null;
				// Example: if the file's timestamp is 5,000 ms before the start and maxAgeMillis
				// is 86,400,000, the age is 5,000 and the playlist is accepted; an age of
				// 90,000,000 would give STALE.
				long age = startTimestamp - this.loader.timestamp;
				// A maxAgeMillis of 0 or less skips this check entirely.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { //< 0 means the playlist is in future
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This catch has to stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * get status of playlist service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This reads the same preferences file that setStatus writes. If nothing has been stored
		// yet, the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(Radio252636_PlaylistManager.actionPrefix,
						Radio252636_PlaylistManager.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * get the prefix of actions, broadcasts and the preferences name
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * check if expanding playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * check if loading or expanding playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * check if saving or expanding playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later SAVE and EXPAND requests will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//service overrides
	//==============================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set here because onHandleIntent, savePlaylist and broadcastError all send
		// through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//PREVENT CORRUPTED PLAYLIST FILE
		//don't cancel the loader while a save is in progress, but let it finish
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			// The state is set directly. loadPlaylist and onHandleIntent see the change through
			// isCancelled once load returns.
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		//cancel playlist expansion if there is any
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//cancel ongoing loading, saving or expanding
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// LOAD checks this flag after loadPlaylist returns, and EXPAND checks it before
			// building the expander.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf(); //tell system to destroy the service
		}
		// The CANCEL intent is still passed to super, so it also reaches the worker queue, where
		// onHandleIntent matches none of its branches and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		String filename = "";
		if (intent != null) {
			final String action = intent.getAction();
			//request to load playlist (and create or replace the current playlist)
			                                                 if (ACTION_LOAD.equals(action)) {
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// which is one day and fits in an int before widening.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// LOADING is set before the filename is checked, so a null or empty name moves
				// straight from LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					//if request canceled (or activity terminated) skip further actions
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
										|| (this.expander != null && this.expander.isCancelled())) {
						// This status overwrites whatever loadPlaylist set. A playlist that loaded
						// in full is still dropped once a cancel flag is seen.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; //from this method
					}
					//create and send loaded message
					if (playlist != null) {
						//notify app that playlist is loaded
						Intent successIntent = null;
						if(playlist != null) {
							successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, non-stale load;
							// a failed load leaves the previous playlist in place.
							currentPlaylist = playlist;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}
					}
					else {
						//notify app that playlist not loaded
						Intent unsuccessIntent = new Intent();
						unsuccessIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						unsuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						unsuccessIntent.putExtra(EXTRA_STATUS, this.status.name());
						unsuccessIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(unsuccessIntent);
					}
				}
				else {
					// This branch handles a null or empty filename, and the error broadcast
					// carries it as given.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
						                                 }
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static currentPlaylist. If that is null, savePlaylist ends with
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			//request to expand the current playlist with the tracks of resource arrays
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this whole request working on a single playlist, even if
				// setCurrentPlaylist replaces the static field meanwhile.
				Playlist localPlaylist = currentPlaylist;
				String playlistId = "";
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if (localPlaylist != null) {
					playlistId = localPlaylist.id;
					// Missing resource ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is only considered when the intent names a non-empty
					// file.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					//try expanding local playlist
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}
					else if (localPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Storing the expander in the field lets a CANCEL or onDestroy reach
							// it while expand is running.
							this.expander = new Playlist.PlaylistExpander(
								localPlaylist.id, localPlaylist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying these fields makes the built playlist keep the source
								// playlist's name, source, format and version.
								this.expander.name = localPlaylist.name;
								this.expander.source = localPlaylist.source;
								this.expander.format = localPlaylist.format;
								this.expander.version = localPlaylist.version;
								expandedPlaylist =
									this.expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					//playlist expansion finished
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(localPlaylist);
						//notify app that playlist is expanded
						Intent successIntent = null;
						if(expandedPlaylist != null) {
							successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// goes out and before any save.
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(successIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// This is reached when no current playlist exists; the error broadcast then
					// carries neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		}
	}

	/**
	 * Save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The save loader replaces this.loader. onDestroy leaves it alone while the status is
			// SAVING, so a save in progress is never marked cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					saved = true;
					this.setStatus(PlaylistStatus.SAVED);
					//Notify playlist is saved by intent
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This covers both invalid input and an IOException during the save; either way the error
		// broadcast is sent.
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status of the service and store it
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//store the status to shared preferences
		SharedPreferences prefs = getSharedPreferences(actionPrefix, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously before it returns, so a getStatus call made right
				// after setStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, which tells the receiver which step failed or
	 * was cancelled. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}
}
