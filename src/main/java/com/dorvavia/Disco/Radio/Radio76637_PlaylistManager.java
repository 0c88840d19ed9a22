/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in shared preferences, so
 * other components can read it through the static getStatus helpers even when the service is not
 * running. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks the playlist's age, EXPAND builds a new playlist from
 * currentPlaylist plus string-array resources through Playlist.PlaylistExpander, and SAVE writes
 * currentPlaylist. The static currentPlaylist is shared across requests: LOAD and EXPAND replace
 * it on success, while EXPAND and SAVE read it, so it must be set by a load or by
 * setCurrentPlaylist first. CANCEL is handled in onStartCommand on the main thread, which sets the
 * volatile fields that the worker thread checks.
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

public class Radio76637_PlaylistManager extends IntentService {
	/**
	 * The volatile fields are written from the main thread in onStartCommand and onDestroy and
	 * read on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while
	 * getStatus reads the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; LOAD checks it after reading, and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76637.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * ACTION_PREFIX without its trailing dot, used as the shared preferences file name.
	 */
	private static final String SHARED_PREFS_ID = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), applied when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Static, so it outlives any one service instance within the process.
	 */
	private static Playlist currentPlaylist;
	
	public Radio76637_PlaylistManager() {
		super("Radio76637_PlaylistManager");
	}
	
	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param filename The file to read.
	 * @param maxAgeMillis The maximum age of the stored playlist; 0 or less accepts any age.
	 * @return The playlist, or null if it is missing, stale or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before the read, so the age is measured from when the
				// request started.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled read without an exception leaves the status unchanged and returns
				// null; a failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = currentTime - playlistLoader.timestamp;
					// Example: with a timestamp 3600000 ms before now and the default max age of
					// 86400000, the age is within range, so the playlist is FRESH. A timestamp in
					// the future gives a negative age, which counts as STALE unless maxAgeMillis
					// is 0 or less.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when the load is fresh.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context. A missing key yields UNKNOWN, and
	 * a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_ID, Context.MODE_PRIVATE);
		if (sharedPrefs != null) { 
			if ( sharedPrefs.contains(SHARED_PREF_STATUS))
		       status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));		
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param playlist
	 *            the current playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio76637_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
	 * through an error broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING,
	 * and a success broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(localIntent);
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_ID,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so every caller runs setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent by this class goes through this manager, so it must exist before
		// onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write that has started is not interrupted;
		// pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one queued intent at a time, so requests run
	 * in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day default; 0 or less accepts a playlist
				// of any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel arriving during the read wins over the read's own result and is
				// reported as CANCELLED_LOADING.
				if ( cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}
				// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);				
				} else {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful, uncancelled load.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist as it was before expansion is kept so that AudioService is told
				// about it after expanding.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = sourcePlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The caller must supply all four resource ids; each one is passed straight to
				// getStringArray.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after expansion. A null filename passes this
				// check and leads savePlaylist to report ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r
									.getStringArray(descriptionsResId);
							String[] trackTypeNames = r
									.getStringArray(trackTypesResId);
							// Version, source, format and comment are copied across so the
							// expanded playlist keeps the source's metadata.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.version = playlist.version;
							expander.source = playlist.source;
							expander.format = playlist.format;
							expander.comment = playlist.comment;
							playlist = expander
									.expand(files, titles, descriptions, trackTypeNames)
									.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A cancel sent while expand was running discards the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent
								.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// receivers that read it see the new one.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers get that broadcast
					// before any SAVED or save-error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time this intent is handled, not at
				// the time it was sent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Requests that the service stop; onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 accepts a stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio76637_PlaylistManager.ACTION_LOAD, null, context, Radio76637_PlaylistManager.class);
		intent.putExtra(Radio76637_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio76637_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
}
