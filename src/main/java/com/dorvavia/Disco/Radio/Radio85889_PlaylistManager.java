package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** IntentService for managing Playlists in the background threads */
public class Radio85889_PlaylistManager extends IntentService {

	/* the following are broadcast actions sent when the service completes its tasks */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio85889.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;

	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND write it, EXPAND and SAVE read
	 * it, and it is set before each success broadcast so receivers can read it through
	 * getLastPlaylist().
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Creates an intent for loading a playlist
	 * 
	 * @param context
	 *            Context from which the intent will be created
	 * @param filename
	 *            Filename of playlist to be loaded
	 * @return Intent which may be used as a parameter to startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio85889_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		// Default maxAge is 0.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns the prefix shared by this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio85889.PlaylistManager.";
	}

	/**
	 * Sets the internal Playlist attribute; needed for sequential operations
	 * and for carrying state across activity management scenarios
	 * 
	 * @param playlist
	 *            Playlist to set to the lastPlaylist attribute
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Gets the Playlist set to the internal Playlist attribute; needed for
	 * sequential operations and for carrying state across activity management
	 * scenarios
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Returns a boolean indicating whether playlist is in the process of being
	 * expanded
	 * 
	 * @param context
	 *            ContextWrapper that may be used to access SharedPreferences
	 * @return True if this service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean indicating whether playlist is in the process of being
	 * loaded or expanded
	 * 
	 * @param context
	 *            ContextWrapper that may be used to access SharedPreferences
	 * @return True if this service is loading or expanding a
	 *         playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean indicating whether playlist is in the process of being
	 * saved or expanded
	 * 
	 * @param context
	 *            ContextWrapper that may be used to access SharedPreferences
	 * @return True if this service is saving or expanding a
	 *         playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** Creates an Radio85889_PlaylistManager instance */
	public Radio85889_PlaylistManager() {
		super("Radio85889_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelRequested = false;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/** Reads the last status stored in SharedPreferences */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		if (settings != null && settings.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Updates the in-memory status and persists it with a blocking commit(), so the static is...()
	 * checks see it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A save in progress is left to finish; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// try to stop loading if it's ongoing, unless we're saving
		// something
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// If the extra is absent the limit is 86400000 ms (24 × 60 × 60 × 1000, one day);
			// createLoadIntent() always sends 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

			// fail early if name is invalid
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// stop here if loading was cancelled
			if (cancelRequested || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent intentToSend = new Intent();
					intentToSend.setAction(ACTION_PLAYLIST_LOADED);
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					intentToSend
							.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					intentToSend.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(intentToSend);
				}
			} else {
				Intent intentToSend = new Intent();
				intentToSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				intentToSend.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
						status.name());
				intentToSend.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intentToSend);
			}
			return;
		}
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// EXPAND works on lastPlaylist, so a playlist must already be loaded or set.
			Playlist plist = lastPlaylist;
			if (plist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = plist.id;
			// Missing resource-id extras default to 0, which is not a valid id; getStringArray()
			// then throws Resources.NotFoundException.
			int filesArrayResId = intent.getIntExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayResId = intent.getIntExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayResId = intent.getIntExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayResId = intent.getIntExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filenameToSave = intent.getStringExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
			boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					&& !"".equals(filenameToSave);

			// cancellation was requested before expanding started
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plist.id);
				return;
			} else if (plist != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(plist.id,
							plist.name);
					if (this.expander != null) {
						String[] files = res
								.getStringArray(filesArrayResId);
						String titles[] = res
								.getStringArray(titlesArrayResId);
						String descriptions[] = res
								.getStringArray(descriptionsArrayResId);
						String trackTypes[] = res
								.getStringArray(trackTypesArrayResId);

						this.expander.version = plist.version;
						this.expander.source = plist.source;
						this.expander.format = plist.format;
						this.expander.comment = plist.comment;

						playlist = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the playlist as it was before expansion, not the expanded result.
				AudioService.onPlaylistExpanded(plist);

				if (playlist != null) {
					Intent intentToSend = new Intent();
					intentToSend.setAction(ACTION_PLAYLIST_EXPANDED);
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces lastPlaylist before the broadcast and before
					// any save.
					lastPlaylist = playlist;
					intentToSend.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(intentToSend);
				}
				// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
				// does not persist.
				if (saveAfterExpanding)
					savePlaylist(playlist, filenameToSave);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = lastPlaylist;
			String filename = intent.getStringExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
			return;
		}
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand()
			return;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent loading is not counted as age.
				long thisTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillis > 0) {
						long ageMillis = thisTime - loader.timestamp;
						// A timestamp in the future (negative age) also counts as stale. Example:
						// maxAge 86400000, file 25 h old gives 90000000 > 86400000, so STALE and
						// null.
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // not necessarily
														// expanded
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field; onDestroy() checks for SAVING so this loader is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intentToSend = new Intent();
				intentToSend.setAction(ACTION_PLAYLIST_SAVED);
				intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				intentToSend.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intentToSend);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// dip out pronto
				cancelRequested = true;
				if (loader != null) {
					// if the loader is busy, this will tell it to stop
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				// stopSelf() leads to onDestroy(), which cancels again as needed.
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}

}
