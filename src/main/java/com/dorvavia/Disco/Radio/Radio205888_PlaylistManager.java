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

/** Reads and writes Playlist files
 */
public class Radio205888_PlaylistManager extends IntentService {
	// Playlist (on disk and publicly available) actions
	public static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extras
	public static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences holding the last PlaylistStatus
	private static final String PREFERENCES_NAME = "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours; a load intent without a max-age extra accepts only files written
	 * within the last day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance; set on a successful load and
	 * replaced by the expanded playlist after expansion.
	 */
	private static Playlist loadedPlaylist;

	// accessed from several threads
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// accessed from several threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Radio205888_PlaylistManager() {
		super("Radio205888_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, so any playlist file on disk is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent load = new Intent(ACTION_LOAD, null, context, Radio205888_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/** Tries to load a Playlist from a PlaylistFile on disk
	 * @param filename
	 * @param maxAgeMillisecs if the PlaylistFile on disk is older, null will be returned.<br />
	 * 			use 0 to disable this check
	 * @return the loaded Playlist (not expanded yet), or null if there was an error
	 * (IOException, FileNotFoundException, file is too old, etc.)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward its age.
			final long curTimeMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			final long ageMillisecs = curTimeMillis - playlistFile.timestamp;
			// A max age of 0 or less skips the check. A negative age, from a file timestamp later
			// than now, is treated as stale. Example: with the 86400000 ms default, a file written
			// 90000000 ms ago is stale.
			if (maxAgeMillisecs <= 0L ||
					(ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
				playlist = playlistFile.getPlaylist(this);
				// FRESH is stored before AudioService is told, so anything reading the status from
				// there sees the new value.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
				// The caller then broadcasts PLAYLIST_NOT_LOADED carrying STALE as the reason.
				return null;
			}
		} catch (final FileNotFoundException e) {
			// Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/** Reads the last PlaylistStatus from storage.<br>
	 * May not reflect the actual PlaylistManager's state.
	 * @return the last PlaylistStatus, or PlaylistStatus.UNKNOWN if no status could be read
	 * from storage
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// The status is read from shared preferences, so other components can query it without
		// binding. It may lag behind, or still show an in-progress state if the service stopped
		// mid-operation.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio205888.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** Saves the Playlist to a PlaylistFile on disk.
	 * @param txtFilename
	 */
	private void savePlaylist(final Playlist playlist, final String txtFilename) {
		// Null or empty names are rejected before SAVING is set, so the error broadcast carries
		// the earlier status.
		if (playlist == null || txtFilename == null || "".equals(txtFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(txtFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, txtFilename);
			setStatus(PlaylistStatus.SAVED);
			final Intent playListSaved = new Intent();
			playListSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playListSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playListSaved.putExtra(EXTRA_FILENAME, txtFilename);
			broadcastManager.sendBroadcast(playListSaved);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(txtFilename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus in another component sees the new value at
		// once. The name is stored and read back with valueOf, so renaming a constant changes how
		// stored values map.
		final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String txtFilename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the current status, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (txtFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, txtFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Determines whether playlist expansion is ongoing, by reading its last state from storage.<br>
	 * May not reflect the actual PlaylistManager's state.
	 * @return true iff the playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Determines whether playlist loading or expansion is ongoing, by reading their last state from storage.<br>
	 * May not reflect the actual PlaylistManager's state.
	 * @return true iff the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (
				playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Determines whether playlist saving or expansion is ongoing, by reading their last state from storage.<br>
	 * May not reflect the actual PlaylistManager's state.
	 * @return true iff the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (
				playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel operations that are still running
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService runs these one at a time on its worker thread; cancellation is handled in
		// onStartCommand instead, because a queued CANCEL would only arrive after the current
		// work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// load the Playlist from a local PlaylistFile
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour default applies.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// report a cancelled load instead of its result
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null)
				{
					// notify that the PlaylistFile has been loaded and the Playlist is ready for expansion
					if (playlist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					// no playlist to expand, broadcast the error
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// if available, expand the current (unexpanded) Playlist using the provided
				// resource arrays
				final Playlist playlist_ = loadedPlaylist;
				if (playlist_ != null) {
					final String playlistId = playlist_.id;
					// Callers must supply all four resource ids; 0 is not a valid resource id, and
					// getStringArray throws for it.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String txtFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the filename is not empty. A missing
					// filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(txtFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_.id);
						return;
					} else if (playlist_ != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist_.id, playlist_.name);
							if (playlistExpander != null) {
								final String[] urls = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] types = resources.getStringArray(trackTypesResourceId);

								playlistExpander.version = playlist_.version;
								playlistExpander.source = playlist_.source;
								playlistExpander.format = playlist_.format;
								playlistExpander.comment = playlist_.comment;

								expandedPlaylist = playlistExpander.expand(
										urls, titles, descriptions, types).build();
							}
						}
					}

					// report a cancelled expansion instead of its result
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist_);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers and a later SAVE use the
							// expanded playlist.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs after EXPANDED is broadcast, so a failed save leaves the status
							// at ERROR_SAVING even though expansion succeeded.
							savePlaylist(expandedPlaylist, txtFilename);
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
				// Set again inside savePlaylist once the filename and playlist pass validation.
				setStatus(PlaylistStatus.SAVING);

				final String txtFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, txtFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, so the flags reach an operation
		// that is still running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancel current request and destroy the service now
			cancelled = true;

			// request an immediate abort for long-running operations
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any expander that is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
