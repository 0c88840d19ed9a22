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
 * 
 * PlaylistManager. Uses IntentService pattern.
 * 
 * Loads, expands and saves playlists on the service's worker thread. Results
 * are reported through LocalBroadcastManager, and the status of the last
 * operation is kept in shared preferences.
 * 
 */
public class Radio76616_PlaylistManager extends IntentService {
	/**
	 * The action strings start with the prefix returned by getActionPrefix, and the EXTRA_ keys
	 * below do not, so a prefix match on actions never matches an extra key.
	 */
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// Status of the last executed operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The following fields are shared among threads
	// in the service.
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	// Sends the result broadcasts within the application.
	private LocalBroadcastManager broadcastManager;

	// The current playlist (after loading and expanding).
	private static Playlist currentPlaylist;

	public Radio76616_PlaylistManager() {
		super("Radio76616_PlaylistManager");
	}

	/**
	 * The filename is required. The maximum age is always 0 here, so the 24-hour default in
	 * onHandleIntent applies only to intents built elsewhere without that extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76616_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of zero accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This matches the start of every ACTION_ constant, both the requests and the broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.";
	}

	/**
	 * The playlist is static, so it outlives any one service instance and is shared with callers
	 * in the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This reads the persisted status, not the in-memory field, so it works from any component.
	 * valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status for the last executed operation.
		SharedPreferences s = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (s != null && s.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(s.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}

		return status;
	}

	/**
	 * These helpers reflect the last status written by setStatus, even if the service has since
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a read, or a write started outside a SAVING
		// status, is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				// Stop a read or write that is still in progress.
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread while onHandleIntent is busy on the worker thread. Without this
	 * check, a cancel would wait in the queue behind the job it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (Radio76616_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Nothing clears this flag, so every later load or expand handled by this instance
				// reports itself as cancelled.
				cancelled = true;

				if (playlistFile != null) {
					// Stop any read or write in progress.
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load the playlist file with the given name.
	 * 
	 * Return the loaded playlist, or null if the read did not complete, the
	 * file is older than the given maximum age, the file was not found or it
	 * could not be read.
	 * 
	 * @param fileName
	 *            the name of the playlist file to load.
	 * @param maxAgeMillis
	 *            the maximum age of the file; zero or less accepts a file of
	 *            any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// The loader is published before reading so that onStartCommand and onDestroy can cancel
		// it from the main thread.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// The time is taken before the read, so the read's own duration is not counted in the
			// age.
			long nowMillis = System.currentTimeMillis();
			playlistFile.load(Radio76616_PlaylistManager.this, fileName);

			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				// The read did not complete.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Check how old the file is.
			long ageMillis = nowMillis - playlistFile.timestamp;
			// For example, with a maximum of 86,400,000 ms, a file changed two days ago has age
			// 172,800,000 and is STALE. A timestamp in the future is stale too, but only when a
			// maximum is set.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				// Treat the file as out of date and just exit
				// saying so.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistFile.getPlaylist(Radio76616_PlaylistManager.this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h = 86,400,000 ms.
				long expiryInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
						* 1000);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, expiryInMillis);

					// Cancellation wins even when the load itself succeeded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify listeners that the playlist
								// has been loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Notify listeners that the playlist
							// has NOT been loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// This is the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Only one playlist is loaded at a time.
				Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null) {
					String playlistStationId = loadedPlaylist.id;
					boolean saveExpanded = false;

					// Resource ids of the string arrays that hold the tracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String serializedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null name also passes this test. savePlaylist then reports ERROR_SAVING.
					if (!"".equals(serializedPlaylistFileName)) {
						// The expanded playlist may be saved to this file.
						saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
										loadedPlaylist.name);
								if (playlistExpander != null) {
									String[] fileNames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Playlist metadata is copied to the expander before build so
									// the expanded playlist keeps it.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.version = loadedPlaylist.version;
									expander.source = loadedPlaylist.source;
									expander.format = loadedPlaylist.format;
									expander.comment = loadedPlaylist.comment;

									playlist = expander.expand(fileNames, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during expand or build is caught here, even though
					// a playlist may have been built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStationId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (playlist != null) {
							// Notify listeners that the playlist has been
							// expanded.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, and its SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveExpanded) {
							savePlaylist(playlist, serializedPlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistStationId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is current, the expanded playlist if an expand has
				// completed.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Save the playlist to the given file and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// An error is broadcast and nothing is written for a null playlist or a null or empty
		// name.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader so that a cancel from the main thread targets this write.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(Radio76616_PlaylistManager.this, fileName);

			setStatus(PlaylistStatus.SAVED);

			// Notify playlist saved.
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);

			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated first for broadcastError. commit writes synchronously on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status for the last executed operation.
		SharedPreferences s = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (s != null) {
			SharedPreferences.Editor e = s.edit();

			if (e != null) {
				e.putString(KEY_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Simple method to broadcast error intent.
	 */
	private void broadcastError(String fileName, String stationId) {
		// The status extra is always present. The filename and id extras are added only when
		// non-null.
		Intent intentEx = new Intent();
		intentEx.setAction(Radio76616_PlaylistManager.ACTION_ERROR);
		intentEx.addCategory(Intent.CATEGORY_DEFAULT);
		intentEx.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intentEx.putExtra(EXTRA_FILENAME, fileName);
		}
		if (stationId != null) {
			intentEx.putExtra(EXTRA_PLAYLIST_ID, stationId);
		}
		broadcastManager.sendBroadcast(intentEx);
	}
}
