/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. Every step records a PlaylistStatus
 * twice: in a volatile field and in a private SharedPreferences entry "STATUS". The static query
 * methods read that entry so other components can check progress without binding to the service.
 * The loaded or expanded playlist is kept in a static field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE work on that field, so without an
 * earlier LOAD or setCurrentPlaylist they report an error status. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader and expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio165043_PlaylistManager extends IntentService {

	/**
	 * Action strings route intents in onHandleIntent; ACTION_CANCEL is also checked earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager.action.CANCEL";

	/**
	 * Every extra key is this prefix followed by one of the suffixes below, both when intents are
	 * built and when they are read.
	 */
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * The field is static so the playlist outlives a service instance, which IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Radio165043_PlaylistManager() {
		super("Radio165043_PlaylistManager");
	}
	
	/*
	 * LOAD
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// The intent is explicit, so it reaches this service class directly.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio165043_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		
		// A max age of 0 means load never reports STALE, because its staleness test requires
		// maxAge > 0.
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither fails nor is cancelled and the file is
	 * young enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from the request.
				// Example: a timestamp of 1000, start at 5000 and maxAge 3000 give an age of 4000,
				// which is over 3000, so the status is STALE and null is returned. A negative age
				// (a timestamp in the future) also counts as stale.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long now = start;
					long age = now - timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {		
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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
	 * Reads the entry that setStatus writes, returning UNKNOWN when it is absent; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Broadcast actions are this prefix plus "broadcast.<NAME>", for example
	 * "broadcast.PLAYLIST_LOADED"; receivers must filter on the full string.
	 */
	public static String getActionPrefix() { return "com.dorvavia.Disco.Radio.Radio165043.PlaylistManager."; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * These checks reflect the last status written by any instance, because they read the
	 * preference rather than the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * SAVE
	 */
	private void save(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, fails immediately with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing, so onDestroy's check leaves the loader running until the
		// save completes.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// Only after a successful write are SAVED and a PLAYLIST_SAVED broadcast carrying
				// the filename sent.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);			
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvavia.Disco.Radio.Radio165043.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so a readStatus call right afterwards sees the new value.
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed; filename and playlist id are
		// added only when non-null.
		broadcast.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcaster must exist before any intent is handled, since every path ends in a
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling here runs on the main thread at once, whereas onHandleIntent would reach
			// the CANCEL intent only after the queued work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				// When the extra is missing, the max age falls back to 86400000 ms (24 hours).
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 86400000L);					
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAge);
					// A cancel reported by the service flag, the loader or the expander takes
					// precedence over any playlist that load returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast that the playlist has loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is whatever load set, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist so a later setCurrentPlaylist does not
				// change what is expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					Resources resources = null;
					Playlist expandedPlaylist = null;
					// All four resource ids must be supplied, because each one is passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, and save then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The header fields are copied so the expanded playlist keeps the
							// original's metadata.
							expander.version = originalPlaylist.version;
							expander.source = originalPlaylist.source;
							expander.format = originalPlaylist.format;
							expander.comment = originalPlaylist.comment;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);			
						// AudioService receives the original playlist, before currentPlaylist is
						// swapped for the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						// broadcast that the playlist has expanded
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (save) {
							save(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				save(currentPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
