/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a field and in shared preferences. The static getters read those
 * preferences from other components. The last loaded or expanded playlist is kept in a static
 * field, so a later EXPAND or SAVE works on whatever LOAD or EXPAND stored there. A CANCEL intent
 * acts on the main thread in onStartCommand and stops the loader or expander the worker may be
 * running.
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

public class Radio81463_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.action.CANCEL";
	// Broadcast events
	public static final String EVENT_PLAYLIST_ERROR = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.broadcast.ERROR";
	public static final String EVENT_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EVENT_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EVENT_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EVENT_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extras
	public static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Loader and expander
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Communicator
	private LocalBroadcastManager broadcastManager;
	// Preferences storage
	private static final String PREFS = "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager";
	// Preferences keys
	private static final String PREFS_STATUS = "STATUS";
	// Managed playlist
	private static Playlist currentPlaylist;
	// Cancel flag
	private volatile boolean cancelled;

	/**
	 * Creates an IntentService.
	 */
	public Radio81463_PlaylistManager() {
		super("Radio81463_PlaylistManager");
	}

	/**
	 * Creates the intent that starts the service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent built elsewhere
		// without this extra gets the 24-hour default instead.
		final Intent i = new Intent(ACTION_LOAD, null, ctx, Radio81463_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation has to happen here because onHandleIntent handles queued intents one by
		// one, so a CANCEL intent would wait until the running load finished. The cancelled flag
		// is never cleared, so it stays set for the rest of this service instance.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used only when the intent has no max-age extra.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Status is set before broadcastError because the error broadcast reads the status
				// field for EXTRA_STATUS.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist was returned. An expander left cancelled by
				// an earlier EXPAND in this instance also counts as a cancel here.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(EVENT_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, so a failed load
						// keeps the previous playlist for later EXPAND or SAVE requests.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Send broadcast
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else {
					// loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING).
					// EXTRA_STATUS passes it to receivers.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(EVENT_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					// Send broadcast
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist
				final Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so that both the cancel and error broadcasts below can
				// name the playlist.
				final String playlistId = fromPlaylist.id;
				// Get the resource ids
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Get the name of the file for saving
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Determine whether to save after expanding
				final boolean saveAfterExpanding =
					! "".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the current playlist
				Playlist playlist = null;
				// With the cancelled flag already set, no expander is created and the request ends
				// at once.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				else if (fromPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Create the expander
						playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
						if (playlistExpander != null) {
							// Get resource arrays
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the playlist's settings to the expander
							playlistExpander.source = fromPlaylist.source;
							playlistExpander.version = fromPlaylist.version;
							playlistExpander.format = fromPlaylist.format;
							playlistExpander.comment = fromPlaylist.comment;
							// Expand and build the resulting playlist
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel raised through onStartCommand during expand() wins over any playlist
				// that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// AudioService is told about fromPlaylist, the playlist before expansion,
					// before currentPlaylist is switched to the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service that we expanded the current playlist
					AudioService.onPlaylistExpanded(fromPlaylist);
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(EVENT_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Send broadcast
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// saveAfterExpanding is true for a null filename too, because "".equals(null)
					// is false. savePlaylist then sets ERROR_SAVING and broadcasts an error. An
					// empty filename or a missing extra skips the save.
					if (saveAfterExpanding)
						savePlaylist(playlist, playlistFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// This saves whatever currentPlaylist holds now. If it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist from the given file.
	 * A positive maxAgeMillisecs marks a playlist older than that as stale, and it is not loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Returns null for stale, failed, cancelled or missing files and records the reason in
		// status. A cancelled load leaves the status at LOADING, and onHandleIntent turns that
		// into CANCELLED_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the start of the load, not its end, so the time the load
				// itself takes does not count. The loader's timestamp is treated as milliseconds.
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
					// Determine whether playlist has expired
					final long playlistLastModifiedMillisecs = playlistLoader.timestamp;
					final long playlistAgeMillisecs = startTime - playlistLastModifiedMillisecs;
					// With a 24-hour max age (86400000), a file modified 90000000 ms before
					// startTime is stale. A timestamp later than startTime gives a negative age
					// and also counts as stale. A max age of 0 or less skips both checks.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (! playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences storage = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The stored name always comes from setStatus via s.name(), so valueOf finds a matching
		// constant. With no stored entry, UNKNOWN is returned.
		if (storage != null && storage.contains(PREFS_STATUS))
			s = PlaylistStatus.valueOf(storage.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the most recent
	 * setStatus from any instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Rejects a null playlist or an empty or null filename up front, with ERROR_SAVING, before
	 * touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the shared playlistLoader field. That is why onDestroy checks for
		// SAVING before it marks the loader cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(EVENT_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				// Send broadcast
				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a static getStatus call made right after sees the new value.
	 * Every broadcast that carries EXTRA_STATUS reads the status field set here.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		final SharedPreferences storage = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (storage != null) {
			final SharedPreferences.Editor prefsEditor = storage.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, s.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and id are added only when non-null, so receivers must expect either extra to be
	 * missing.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This prefix matches the ACTION_ and EVENT_ strings but not the EXTRA_ keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix(){
		return "com.dorvavia.Disco.Radio.Radio81463.PlaylistManager.";
	}


	/**
	 * Static, so the playlist is shared by every instance of the service and by callers outside
	 * it, who can replace it directly.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * A loader still running a save is left alone so the file write can finish. A pending or
	 * running load is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel playlist loading/expanding
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
}
