/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome is reported
 * as a LocalBroadcastManager broadcast. Every state change goes through setStatus, which mirrors
 * the status into SharedPreferences so the static readStatus helpers can see it from any context.
 * The static currentPlaylist is shared state: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it. CANCEL is handled in onStartCommand as soon as it arrives, flagging and cancelling whichever
 * loader or expander is active.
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
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread and touch the same fields, which is why those fields are volatile.
 */
public class Radio76620_PlaylistManager extends IntentService {
	// actions accepted by this service
	public static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76620.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// name of the shared preferences holding the status.
	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio76620.PlaylistManager";

	// extras share their own prefix.
	public static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// extras used by ACTION_LOAD.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// extras used by ACTION_EXPAND.
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * When true, EXPAND saves the expanded playlist to EXTRA_FILENAME, unless that extra is an
	 * empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// broadcast actions sent by this service.
	// extras used by each broadcast will be different for each action.
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * LOADED carries the filename and playlist id; NOT_LOADED carries the filename and the status
	 * explaining why; ERROR carries the status plus the filename or playlist id when known;
	 * EXPANDED carries the new playlist id; SAVED carries the filename.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// default maximum playlist age for ACTION_LOAD: one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Last status set on this instance; the static helpers read the persisted copy in
	 * SharedPreferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any single service instance and is shared with the package-level
	 * getter and setter; EXPAND takes its input from here.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL arriving in onStartCommand and never cleared in this class, so it stays
	 * true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander and loader the worker thread is using, kept so onStartCommand and onDestroy can
	 * cancel them from the main thread; savePlaylist also reuses fileStore.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileStore;

	public Radio76620_PlaylistManager() {
		super("Radio76620_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent o = new Intent(ACTION_LOAD, null, context, Radio76620_PlaylistManager.class);
		o.putExtra(EXTRA_FILENAME, filename);
		o.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
		return o;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing (NOT_FOUND), unreadable
	 * (ERROR_LOADING), older than maxAgeMilliSecs (STALE) or cancelled. On cancellation the status
	 * is left as it was, LOADING, for onHandleIntent to turn into CANCELLED_LOADING. A
	 * non-positive maxAgeMilliSecs skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started, not from when it finished.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);

				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
					// old, the age exceeds the limit and the result is STALE; a timestamp later
					// than now gives a negative age and is stale too.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Only a fresh playlist reaches this call; stale, failed and cancelled loads
					// never notify AudioService.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!fileStore.isCancelled()) {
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
	 * Reads SharedPreferences rather than the field, so it works from any context and returns the
	 * last stored value even after the service has stopped; it returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader, moving the status from SAVING to SAVED and
	 * broadcasting PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException
	 * all end at ERROR_SAVING with an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileStore so a CANCEL in onStartCommand can reach it; onDestroy leaves it
			// alone while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);

			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		// stored so that readStatus() can read it from any ContextWrapper.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the failure status before calling
	 * this; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last change made by any
	 * instance of this service.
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast from onHandleIntent and savePlaylist goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, a pending or running load is marked cancelled but a save
		// is left to finish; a running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the one-day default; createLoadIntent always sets
				// it.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any cancellation wins over the result, even when a playlist was loaded, and
					// is reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							boolean ok = (playlist != null);

							if (ok) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// Reaching here with a null playlist means NOT_FOUND, ERROR_LOADING or
							// STALE, and the status extra tells receivers which one.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Missing or empty filename: no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
				// change the input partway through expansion.
				final Playlist temp = currentPlaylist;
				Playlist playlist = null;
				if (temp != null) {
					final String playlistId = temp.id;
					// These ids go to getStringArray as they are, so each must name a string-array
					// resource.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that has already arrived stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						return;
					} else if (temp != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(temp.id, temp.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// The new playlist inherits the source playlist's version, source,
								// format and comment and is built from the four arrays.
								expander.version = temp.version;
								expander.source = temp.source;
								expander.format = temp.format;
								expander.comment = temp.comment;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This check comes after expand returns, so a CANCEL that reached the expander
					// discards whatever was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(temp);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(expandedIntent);
							}

							// Saving happens after the EXPANDED broadcast, so receivers see
							// EXPANDED before SAVED or a save error.
							if (save) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist itself decides between SAVED and ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, so CANCEL takes effect while an
		// earlier intent is still being handled. The CANCEL intent still goes to super below and
		// is queued, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileStore != null) {
				// Marks the active loader cancelled, including one that savePlaylist is using.
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// handled here rather than in onHandleIntent, which runs queued intents one at a time.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
