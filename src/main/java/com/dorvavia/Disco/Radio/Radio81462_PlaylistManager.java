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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.<br/>
 * <br/>
 * The current status of the manager (see {@link PlaylistStatus}) is kept in shared preferences, so that it can be read
 * with {@link #getStatus(ContextWrapper)}. Results are sent as local broadcasts:
 * <p/>
 * <code>action.LOAD</code> - broadcast "PLAYLIST_LOADED" with the FILENAME and PLAYLIST_ID extras, or
 * "PLAYLIST_NOT_LOADED" with the STATUS and FILENAME extras.<br/>
 * <code>action.EXPAND</code> - broadcast "PLAYLIST_EXPANDED" with the PLAYLIST_ID extra; the expanded playlist is saved
 * afterwards if SAVE_AFTER_EXPANDING is set.<br/>
 * <code>action.SAVE</code> - broadcast "PLAYLIST_SAVED" with the FILENAME extra.<br/>
 * <code>action.CANCEL</code> - cancels running load and expand operations and stops the service.<br/>
 * <br/>
 * Failed and cancelled operations send the "ERROR" broadcast with the STATUS extra, plus the FILENAME or PLAYLIST_ID
 * extra where known.
 */
public class Radio81462_PlaylistManager extends IntentService {

	// A broadcaster for when other classes need to know about playlist operations
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by the actions and broadcasts and returned by getActionPrefix. Extras use a different
	 * prefix, so receivers should use the EXTRA_ constants rather than building keys from this
	 * one.
	 */
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio81462.PlaylistManager.";

	// Action used to load playlists from disk
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Action used to expand the loaded playlist with tracks from string array resources
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action used to save the loaded playlist to the file named in the FILENAME extra.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Handled in onStartCommand as soon as it arrives, not in the worker queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Event used to indicate that a playlist was successfully loaded from disk
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status name (for example STALE or NOT_FOUND) and the FILENAME extra.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Sent when an operation fails or is cancelled
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Strings used as keys to access the saved status of the playlist manager
	private static final String PROPERTY_PREFIX = "com.dorvavia.Disco.Radio.Radio81462.PlaylistManager";
	/**
	 * Key inside the preferences file named PROPERTY_PREFIX. The value is a PlaylistStatus name
	 * read back with valueOf, so renaming an enum constant breaks reading values already saved.
	 */
	private static final String PROPERTY_STATUS = "STATUS";
	
	// Extras common to the playlist manager intents
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long. Zero or negative disables the age check, and a missing extra defaults to one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Resource ids of string arrays. A missing extra reads as 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Only used when the FILENAME extra isn't empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Whether to cancel the playlist loading and expanding operations
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the saved status. Broadcasts read this field, so setStatus must run before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The loaded playlist, if there's actually one available
	private static Playlist loadedPlaylist;

	// The local loader (also used for saving) and expander instances
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	
	
	public Radio81462_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio81462_PlaylistManager");
	}
	
	/**
	 * Creates the intent that starts this service with the LOAD action.
	 *
	 * @param context     The context used to target the {@link Radio81462_PlaylistManager}
	 * @param filename    The name of the playlist filename that needs to be loaded
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio81462_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check on the loaded playlist
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}

	/**
	 * Loads a playlist file.
	 *
	 * @param filename       the playlist file to load
	 * @param maxAgeMillisecs      when positive, the largest permitted age of the saved playlist; otherwise the age isn't checked
	 *
	 * @return playlist         the loaded playlist, or <code>null</code> if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in a field so CANCEL and onDestroy can reach the loader while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// Taken before loading, so the age doesn't include the time spent reading the file.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancelled load returns without changing the status, so it stays LOADING as set in
			// onHandleIntent; a failed one returns with ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			long age = now - loader.timestamp;
			// A negative age (saved in the future) is also stale. Example: with a limit of
			// 86400000, a playlist saved 90000000 ms ago is STALE.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			// FRESH is set before AudioService is notified.
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of IOException. A missing file gives NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns the last status set in this playlist manager, as saved in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned until a status has been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = wrapper.getSharedPreferences(PROPERTY_PREFIX, Context.MODE_PRIVATE);
		
		if (p != null && p.contains(PROPERTY_STATUS)) {
			// valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
			status = PlaylistStatus.valueOf(p.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the reference to the playlist currently loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Checks if the playlist manager is expanding a playlist.
	 *
	 * @return true if it's running
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the saved value, so it reflects the last status written, even by an earlier
		// service instance.
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager is loading a playlist (or expanding one).
	 *
	 * @param wrapper 
	 * @return true if loading
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager is saving a playlist (or expanding one).
	 *
	 * @return true if saving
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Initializes the broadcaster used internally by the {@link Radio81462_PlaylistManager}.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this instance, so it must exist before any intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the running loader (unless a save is in progress) and expander.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is writing a file and is left running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Cancels by setting the state. loadPlaylist checks isCancelled after load returns.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle the requested operation in an intent, or in other words, start loading, expanding or saving a playlist.
	 *
	 * @param intent  the intent used to either launch the service or to make it perform one of its major actions (use
	 * an action name from the constant definitions at the beginning of the class).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Saved before the extras are read, so isLoading is true for the whole operation.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86.4 million milliseconds == 1 day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename gives ERROR_LOADING without touching the disk.
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Only report the result if neither the loading nor an expansion was cancelled
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Let the world know what our loaded playlist is
							if (playlist != null) {
								Intent extras = new Intent();
								extras.setAction(this.BROADCAST_PLAYLIST_LOADED);
								extras.addCategory(Intent.CATEGORY_DEFAULT);
	
								// Keep the loaded playlist reference for easy access
								loadedPlaylist = playlist;
	
								// Give details about the loaded playlist on the broadcast
								extras.putExtra(EXTRA_FILENAME, filename);
								extras.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcaster.sendBroadcast(extras);
							}
						} else {
							Intent extras = new Intent();
							extras.setAction(this.BROADCAST_PLAYLIST_NOT_LOADED);
							extras.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Add details about the playlist not loaded
							extras.putExtra(EXTRA_STATUS, status.name());
							extras.putExtra(EXTRA_FILENAME, filename);
	
							broadcaster.sendBroadcast(extras);
						}
					} else {
						// The load finished but was cancelled. No loaded or not-loaded broadcast
						// is sent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			/*
			 * A playlist must already be loaded before being able to receive any content from other playlists
			 * when it's expanded
			 */
			else if (ACTION_EXPAND.equals(action)) {
				// Set before the source is checked, so a missing source moves straight from
				// EXPANDING to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
			
				// Read once, so this whole branch works on the same playlist even if the static
				// field is replaced.
				final Playlist source = loadedPlaylist;
				String originalPlaylistId = null;
				if (source != null) {
					originalPlaylistId = source.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

	
				// The string array resources holding the tracks to add
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// The file the expanded playlist is saved to, if requested
				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still counts as a file here. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean isFile = !"".equals(targetFilename);
				boolean savePlaylist = isFile
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				Playlist processedPlaylist = null;
	
				// Covers a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (source != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(
								source.id, source.name);
						
						if (expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// Carry the settings of the loaded playlist over to the expanded one
							expander.version = source.version;
							expander.source = source.source;
							expander.format = source.format;
							expander.comment = source.comment;
							
							// Builds a new playlist from the source's id and name plus the
							// resource tracks. The source itself is passed only as the settings
							// copied above.
							processedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
	
						}
					}
				}
				
				// If the user cancelled the expanding operation AFTER it already started and
				// possibly expanded a playlist, take note of that as well
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (processedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notified with the source (pre-expansion) playlist, before loadedPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(source);
					
					// Broadcast the expanded playlist, which becomes the loaded one
					if (processedPlaylist != null) {
						Intent extras = new Intent();
						extras.setAction(BROADCAST_PLAYLIST_EXPANDED);
						extras.addCategory(Intent.CATEGORY_DEFAULT);
	
						// Replaced before broadcasting, so receivers calling getLoadedPlaylist get
						// the expanded playlist.
						loadedPlaylist = processedPlaylist;
	
						extras.putExtra(EXTRA_PLAYLIST_ID, processedPlaylist.id);
						broadcaster.sendBroadcast(extras);
					}
					
					// The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
					// broadcast.
					if (savePlaylist) {
						savePlaylist(processedPlaylist, targetFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			// Saves the loaded playlist into the target file
			else if (ACTION_SAVE.equals(action)) {
				// With no loaded playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the CANCEL action right away, before the intent is queued: cancels the running loader and expander
	 * and stops the service.
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never cleared, so intents handled later by this instance are reported as
				// cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// IntentService's onDestroy quits its looper, so intents still queued are dropped.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes a playlist to an explicitly-indicated filename and broadcasts the result.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing is written for a null playlist or an empty filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Stored in the loader field, where onDestroy skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			
			Intent extras = new Intent();
			extras.setAction(BROADCAST_PLAYLIST_SAVED);
			extras.addCategory(Intent.CATEGORY_DEFAULT);
			
			extras.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(extras);
			
			// Skips the error handling below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences p = this.getSharedPreferences(PROPERTY_PREFIX, Context.MODE_PRIVATE);
		
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			
			if (e != null) {
				e.putString(PROPERTY_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				e.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the status first.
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
}
