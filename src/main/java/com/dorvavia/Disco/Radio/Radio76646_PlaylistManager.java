/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread,
 * while cancel requests are acted on in onStartCommand before they reach the queue. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * helpers can read progress from any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded playlist is kept in a static field; expand reads
 * it and replaces it with the expanded result, so expand needs a prior load or setCurrentPlaylist,
 * and save writes whichever playlist is current.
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
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts. The last status is kept in shared
 * preferences.
 */
public class Radio76646_PlaylistManager extends IntentService {

	private static final long MILLISECS_PER_SECOND = 1000;
	private static final long SECS_PER_MIN = 60;
	private static final long MINS_PER_HOUR = 60;
	private static final long HOURS_PER_DAY = 24;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default maximum age when a load request carries no
	 * age extra.
	 */
	private static final long MILLISECS_PER_DAY = HOURS_PER_DAY * MINS_PER_HOUR
			* SECS_PER_MIN * MILLISECS_PER_SECOND;

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * One preferences file, with the key "STATUS", is shared by the instance method setStatus and
	 * the static getStatus.
	 */
	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio76646.PlaylistManager";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread and read by the worker; once true it stays true for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by every request in
	 * the process.
	 */
	private static Playlist currentPlaylist;

	public Radio76646_PlaylistManager() {
		super("Radio76646_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAgeMillis is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
		Radio76646_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Reads the playlist file. Returns null when the file is stale, missing,
	 * unreadable or the load was stopped.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		loader = new PlaylistLoader();

		if (loader == null) {
			return playlist;
		}

		try {

			// Taken before the load, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			
			// A cancelled load is reported here as ERROR_LOADING; onHandleIntent then overwrites
			// that with CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
				
			}
			
			// Example: a timestamp 1,000 ms before now with a max age of 86,400,000 gives age
			// 1,000, so the playlist is fresh; a timestamp in the future gives a negative age and
			// counts as stale.
			long ageMillis = now - loader.timestamp;

			if (maxAgeMillis > 0
					&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Only a fresh playlist reaches AudioService; a stale one leaves playlist null.
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch has to come first
			// to report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76646.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * broadcastError simply omits a null filename.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {

		if ((expandedPlaylist == null) || (filename == null)
				|| ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		// Set before writing so onDestroy sees SAVING and leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(expandedPlaylist);

		if (loader == null) {
			return;
		}

		try {

			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);

		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}

	/**
	 * Stores the status in memory and in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor edit = prefs.edit();
		
		if (edit == null) {
			return;
		}

		edit.putString("STATUS", status.name());
		edit.commit();
	}

	/**
	 * Sends the current status name, so callers must call setStatus first for receivers to learn
	 * which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper without access
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus stat = getStatus(contextWrapper);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Every broadcast path relies on this; onCreate runs before onStartCommand and
		// onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a loader that is pending or running unless a save is in progress, and cancels any
	 * pending or running expander.
	 */
	@Override
	public void onDestroy() {
		
		// Finish saving but otherwise stop the playlist manager.
		if (!((status == PlaylistStatus.SAVING)) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {

			loader.state = LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		Intent broadcast = null;

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day when the extra is absent; createLoadIntent passes 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MILLISECS_PER_DAY);


			if ((filename == null) || ("".equals(filename))) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Also true when an expander left over from an earlier expand request in this instance
			// was cancelled.
			if (cancelled || 
					((loader != null && loader.isCancelled())) 
					|| ((expander != null && expander.isCancelled()))) {
			
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist covers stale, missing and unreadable files; the NOT_LOADED broadcast
			// carries the status so receivers can tell which.
			if (playlist != null) {
				
				broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored so that later EXPAND and SAVE requests operate on this playlist.
				currentPlaylist = playlist;
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);

			} else {

				broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				localBroadcastManager.sendBroadcast(broadcast);
			}


		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist currentPlaylist = getCurrentPlaylist();
			
			if (currentPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}
			
			String playlistId = currentPlaylist.id;

			// Defaults to 0, so callers must supply all four array ids for getStringArray to find
			// the resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename leaves this true, because "".equals(null) is false; with the save
			// flag set, savePlaylist then reports ERROR_SAVING.
			boolean writeToFile = !("".equals(filename));
			
			writeToFile = writeToFile
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// Checked before any expansion work, so a cancel that arrived earlier skips expanding
			// entirely.
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, currentPlaylist.id);

				expandedPlaylist = null;

				return;

			} else if (currentPlaylist != null) {

				Resources res = getResources();
				
				if (res != null) {
					
					expander = new PlaylistExpander(currentPlaylist.id,
							currentPlaylist.name);
					
					if (expander != null) {

						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);

						// Copies the loaded playlist's metadata so the built playlist keeps it.
						expander.version = currentPlaylist.version;
						expander.source = currentPlaylist.source;
						expander.format = currentPlaylist.format;
						expander.comment = currentPlaylist.comment;

						expandedPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}

			// Tested first so a cancel during expand wins even when build() returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

			} else if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(currentPlaylist);
				

				if (expandedPlaylist != null) {

					broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaces the loaded playlist, so a later SAVE writes the expanded version.
					Radio76646_PlaylistManager.currentPlaylist = expandedPlaylist;

					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);

					localBroadcastManager.sendBroadcast(broadcast);

				}
				
				// Saving runs in this same worker call, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (writeToFile) {
					savePlaylist(expandedPlaylist, filename);
				}
				
			} else {

				// Reached when getResources returned null or build produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			Playlist playlist = getCurrentPlaylist();

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {

			// All handled in onStartCommand.

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running loader or
	 * expander at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}

		}

		// Queues the intent for onHandleIntent, cancel intents included; the CANCEL branch there
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
