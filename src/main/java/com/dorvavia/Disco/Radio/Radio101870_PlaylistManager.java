/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file with an
 * optional age limit, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and setStatus copies the status into shared preferences so the static readStatus
 * helpers can query it from any context. The static currentPlaylist links the actions: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE act on it, so one of those or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, which
 * flags the running loader or expander that the worker thread checks.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio101870_PlaylistManager extends IntentService {
	/**
	 * Shared preferences file where setStatus stores the status under the key "STATUS" and
	 * readStatus reads it back.
	 */
	private static final String PREFERENCES_NAME = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager";

	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.action.CANCEL";

	/**
	 * Every extra key is this prefix plus a suffix such as FILENAME, MAX_AGE_MILLISECS or
	 * PLAYLIST_ID. Senders and receivers must build keys from this exact prefix, which differs
	 * from the action and broadcast prefixes.
	 */
	private static final String EXTRA_NAMESPACE_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";

	private static final String BROADCAST_NAMESPACE_PREFIX = "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_NAMESPACE_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAMESPACE_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE_PREFIX + "PLAYLIST_EXPANDED";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance. It is written only on a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here sets it back to false, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it to
	 * tell receivers why the work failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * state while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio101870_PlaylistManager() {
		super("Radio101870_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load the given playlist file
	 * without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio101870_PlaylistManager.class);
		intent.putExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME", filename);
		// A zero age makes loadPlaylist skip the staleness check. An intent that lacks this extra
		// gets the 24-hour default in onHandleIntent instead.
		intent.putExtra(EXTRA_NAMESPACE_PREFIX + "MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. Returns null if it could not be
	 * loaded or is older than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null on cancel, failure, staleness, a missing file or an I/O error. On cancel no
		// status is set, so it remains LOADING until the caller reacts.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before load(), so the time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long ageMillisecs = now - loader.timestamp;
			// Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms before now, the
			// age exceeds the max and the result is STALE. A timestamp in the future gives a
			// negative age and is also treated as stale.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. The stored value outlives the service, so this returns
		// whatever status was written last.
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The same namespace that the ACTION_ constants start with, ending just before "action.".
	 */
	public static String getPrefix() {
		return "com.dorvavia.Disco.Radio.Radio101870.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this loader alone instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The return skips the error path; an IOException falls through to ERROR_SAVING
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * If the stored status says the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * If the playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it answers even when no instance of the service is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Also stores the status in the shared preferences, where readStatus reads it
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call on another thread sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status name, for example ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		errorIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any onHandleIntent call, because every result path sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled unless the status shows a save, which reuses the same
		// loader field.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = null;
				long maxAgeMillisecs = 0;
				Playlist playlist = null;

				filename = intent.getStringExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME");
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which applies only when the
				// extra is absent.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_NAMESPACE_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename,  maxAgeMillisecs);
					// Checked after the load returns, so a CANCEL that arrived during loading wins
					// over any result. A cancelled expander left over from an earlier EXPAND also
					// counts.
					if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result sends PLAYLIST_NOT_LOADED, and its STATUS extra tells why: STALE,
				// NOT_FOUND, ERROR_LOADING or, after a silent loader cancel, LOADING.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only when loading succeeds.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "STATUS", status.name());
					notLoadedIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				int filesRes = 0;
				int titlesRes = 0;
				int descriptionsRes = 0;
				int trackTypesRes = 0;
				boolean saveExpandedPlaylist = false;
				String savePlaylistTo = null;

				// EXPAND works on whatever playlist is current; without one it reports
				// ERROR_EXPANDING at once.
				playlist = currentPlaylist;
				if (playlist != null) {
					// Missing resource ids read as 0 and go straight to getStringArray, so the
					// caller must pass all four array ids.
					filesRes = intent.getIntExtra(EXTRA_NAMESPACE_PREFIX + "FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra(EXTRA_NAMESPACE_PREFIX + "TITLES_RES_ID", 0);
					descriptionsRes = intent.getIntExtra(EXTRA_NAMESPACE_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					trackTypesRes = intent.getIntExtra(EXTRA_NAMESPACE_PREFIX + "TRACK_TYPES_RES_ID", 0);
					savePlaylistTo = intent.getStringExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME");
					// An empty FILENAME counts as no target. If FILENAME is absent while
					// SAVE_AFTER_EXPANDING is true, savePlaylist gets null and reports
					// ERROR_SAVING.
					if ("".equals(savePlaylistTo)) {
						savePlaylistTo = null;
					} else {
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_NAMESPACE_PREFIX + "SAVE_AFTER_EXPANDING",
								false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancelled expansion stops here, before the checks below
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesRes);
							final String[] titles = resources.getStringArray(titlesRes);
							final String[] descriptions = resources.getStringArray(descriptionsRes);
							final String[] trackTypes = resources.getStringArray(trackTypesRes);
							// The built playlist keeps the source playlist's version, source,
							// format and comment.
							expander.version = playlist.version;
							expander.source = playlist.source;
							expander.format = playlist.format;
							expander.comment = playlist.comment;
							// expand() and build() run synchronously on this worker thread, and a
							// CANCEL can mark the expander during this call.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that arrived while expand() ran, before any success is
				// reported.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, not
					// expandedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE and further EXPAND requests act on the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_NAMESPACE_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the final stored status
					// becomes SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, savePlaylistTo);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String saveTo = intent.getStringExtra(EXTRA_NAMESPACE_PREFIX + "FILENAME");
				savePlaylist(playlistToSave, saveTo);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before IntentService queues it. This lets
	 * CANCEL reach a LOAD or EXPAND that is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop once queued work ends; onDestroy then cancels any
				// loader or expander that is still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
