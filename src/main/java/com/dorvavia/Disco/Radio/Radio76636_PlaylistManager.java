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
 * <p>
 * An {@link android.app.IntentService} subclass for offloading intensive
 * loading, expanding and saving of playlists to a service thread.
 * </p>
 * 
 * <p>
 * Assumes that only one playlist is loaded at a time. Use
 * {@link #getLoadedPlaylist()} to obtain a reference.
 * </p>
 */
public class Radio76636_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share the prefix returned by getPrefix(); the EXTRA_ keys below
	 * use a shorter prefix without Radio76636.
	 */
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 × 60 × 1000 = 86,400,000 ms. Applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Preferences file holding the last status under key STATUS, so other components can read it
	 * through readStatus() without a service instance.
	 */
	private static final String STATUS_PREFS = "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager";

	/**
	 * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance. Each successful load or expand
	 * replaces it, and so does setLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist = null;

	public Radio76636_PlaylistManager() {
		super("Radio76636_PlaylistManager");
	}

	/**
	 * Make an intent for loading a playlist with this service.
	 * 
	 * @param context
	 *            context the intent is created for
	 * @param filename
	 *            file to load the playlist from
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio76636_PlaylistManager.ACTION_LOAD,
				null, context, Radio76636_PlaylistManager.class);
		intent.putExtra(Radio76636_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist(), so this intent loads a file of any age
		// instead of applying the one-day default.
		intent.putExtra(Radio76636_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancel loading unless saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The status field is read here, so a save in progress is left to finish even while
			// the service is being destroyed.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander
						.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Start loading a playlist
			// --------------------------------------------------------------
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any checks, so readers see LOADING even when the filename turns
				// out to be empty.
				setStatus(PlaylistStatus.LOADING);

				// Get parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty name fails at once as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked after this returns and takes precedence over a built
					// playlist.
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Check whether cancelled
					if (cancelRequested
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Hold a reference
							loadedPlaylist = pl;

							// Inform the caller of success
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									pl.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist().
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Start expanding a playlist
			// --------------------------------------------------------------
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field; the expanded playlist replaces it further down.
				final Playlist source = loadedPlaylist;

				// Nothing to expand
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String sourcePlaylistId = source.id;
				// Resource ids default to 0 when absent. getStringArray() throws
				// Resources.NotFoundException for an unknown id, so callers must supply all four.
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null one passes here, and savePlaylist()
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

				// Build the expanded playlist from the source
				final Playlist pl;

				// Check arguments
				if (cancelRequested) {
					// Already cancelled
					pl = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source == null) {
					pl = null;
				} else {
					final Resources res = getResources();

					if (res != null) {
						// Kept in the field so onStartCommand() and onDestroy() can cancel this
						// expansion.
						playlistExpander = new Playlist.PlaylistExpander(
								source.id, source.name);

						if (playlistExpander != null) {
							// Read dimension arrays
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// Fill in other playlist fields
							playlistExpander.version = source.version;
							playlistExpander.source = source.source;
							playlistExpander.format = source.format;
							playlistExpander.comment = source.comment;

							// Expand
							pl = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
				}

				// Check whether cancelled
				if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the source playlist; loadedPlaylist is switched to the
					// expanded one below.
					AudioService.onPlaylistExpanded(source);

					if (pl != null) {
						// Inform the caller of success
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Hold a reference
						loadedPlaylist = pl;

						// Report the new playlist
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								pl.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save afterwards?
					if (saveAfterExpanding) {
						// savePlaylist() overwrites EXPANDED with SAVING, then SAVED or
						// ERROR_SAVING.
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}

			}

			// Start saving a playlist
			// --------------------------------------------------------------
			else if (ACTION_SAVE.equals(action)) {
				// Set before validation. savePlaylist() turns it into ERROR_SAVING when no
				// playlist is loaded or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);

				// Get parameters
				final Playlist source = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(source, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * <p>
	 * Set up the loader.
	 * </p>
	 * <p>
	 * If maxAgeMillis is > 0, will not load the playlist if it is older than
	 * the given limit.
	 * </p>
	 * 
	 * @param filename
	 *            file to load from
	 * @param maxAgeMillis
	 *            maximum age of the file, or 0 for no limit
	 * @return new playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// A new loader for each load, so a cancel always reaches the current one.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Calculate file age NOW
				final long now = System.currentTimeMillis();

				// The timestamp is taken before loading, so time spent reading does not count
				// toward the file's age.
				playlistLoader.load(this, filename);

				// Only build playlist if not cancelled/failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: now 1,000,000 and loadedAt 900,000 give an age of 100,000 ms, fresh
					// under the one-day default.
					final long age = now - playlistLoader.timestamp;

					// A negative age, with loadedAt later than now, also counts as stale. With
					// maxAgeMillis 0 or less, nothing is stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Too old: don't build the playlist
						result = null;

						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Retrieve saved state
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant, so renaming a constant breaks reading previously saved
			// values.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.";
	}

	/**
	 * @param p
	 *            the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader kept from loading, so a cancel during saving reaches this one.
			playlistLoader = new Playlist.PlaylistLoader(pl);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast success
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Fall through to error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError() reads it for the status extra;
		// setStatus() must come before each broadcastError().
		status = s;

		// Save state
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit() writes synchronously, so readStatus() elsewhere sees the new value once
				// this returns. Every caller runs on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			// Tell the caller which file failed
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Handle cancel requests
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread as soon as the intent arrives. In onHandleIntent() a cancel
			// would wait behind the job in progress.
			cancelRequested = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The cancel intent is still passed on and queued; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param ctx
	 *            context to read the saved status from
	 * @return true if EXPANDING
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 *            context to read the saved status from
	 * @return true if EXPANDING or LOADING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 *            context to read the saved status from
	 * @return true if EXPANDING or SAVING
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
