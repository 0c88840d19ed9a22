/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reports each
 * outcome through local broadcasts, and persists progress as a PlaylistStatus in shared
 * preferences. onHandleIntent dispatches LOAD, EXPAND and SAVE intents: loadPlaylist and
 * savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion uses a
 * Playlist.PlaylistExpander fed from four string-array resources. Results go into the static
 * currentPlaylist, so EXPAND and SAVE operate on whatever the last successful LOAD or EXPAND left
 * there, which means a LOAD has to come first. Cancel requests are caught in onStartCommand on the
 * main thread and flag the loader and expander that the worker thread is using. Other components
 * poll progress through readStatus and the is* helpers, which read the persisted status rather
 * than the instance field.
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

public class Radio76639_PlaylistManager extends IntentService {

	// This broadcaster is used to send messages to other activities within the application:
	private LocalBroadcastManager broadcaster;

	// Each playlist object will have an ID so it can be identified:
	private static Playlist currentPlaylist;

	// Preferences:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	// ACTION values, for Intents:

	public static String getActionPrefix() {
		// ACTION and BROADCAST constants are built on this prefix, while EXTRA keys and PREFS_FILE
		// are separate literals.
		return "com.dorvavia.Disco.Radio.Radio76639.PlaylistManager.";
	}

	public static final String ACTION_LOAD	 	= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND	= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE 		= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL 	= getActionPrefix() + "action.CANCEL";

	// BROADCAST values, for Broadcast Intents:

	public static final String BROADCAST_PLAYLIST_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 				= getActionPrefix() + "broadcast.ERROR";

	// EXTRA values, for Intents and Broadcast Intents:

	public static final String EXTRA_FILENAME 				= "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 			= "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 				= "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 			= "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";


	// Preferences key constants:

	public static final String PREFS_FILE = "com.dorvavia.Disco.Radio.Radio76639.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";


	// Other constants:

	public static final long ONE_DAY_MILISECS 	= 60 * 60 * 24 * 1000;	// 1 day, in milliseconds


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text is an enum name() written
	 * by setStatus, so valueOf maps it back, and a string matching no constant would make valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(statusStr);
		}

		return rv;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving, so during expansion isLoading and isSaving
		// both return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio76639_PlaylistManager.ACTION_LOAD, null, context, Radio76639_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,  filename);
		// A maximum age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the age check is
		// skipped entirely.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Just check for file existence, not its age
		return loadIntent;
	}


	/**
	 * Flag used to communicate cancel requests from the onStartCommand() method to any/all tasks that may
	 * be running in the background:
	 */
	private volatile boolean cancelled;
	/**
	 * Set from the worker thread and cancelled from the main thread, hence volatile. savePlaylist
	 * reuses this same field for its saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Radio76639_PlaylistManager() {
		super("Radio76639_PlaylistManager");

	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel a loading operation if it is in progress.
			// But never cancel a saving operation. Even if we get destroyed, let the save complete.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches a
		// request that is already running instead of waiting in the queue. The cancelled flag
		// stays set for the rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisting LOADING first lets readers polling isLoading see the request while
				// the file work runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, whereas createLoadIntent always
				// passes 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the flag, from the loader's state, or from an
					// expander still held from an earlier request, so all three are checked.
					boolean isCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast a message that a playlist has been loaded:
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that the playlist could not be loaded:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist already held from an earlier LOAD or EXPAND; without one
				// it ends with ERROR_EXPANDING and a broadcast carrying neither filename nor id.
				Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;
					// The ids default to 0, which names no resource, so the getStringArray calls
					// below need callers to supply all four ids.
					int filesResId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId 	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename 	= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here, but a null one does not: with the
					// flag true, savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the flag can be checked at this point, because this request's expander
					// is created further down.
					boolean isCancelled = cancelled;
					Playlist playlist = null;

					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files 			= resources.getStringArray(filesResId);
								String[] titles 		= resources.getStringArray(titlesResId);
								String[] descriptions 	= resources.getStringArray(descriptionsResId);
								String[] trackTypes		= resources.getStringArray(trackTypesResId);

								// Copies the header fields so the expanded playlist keeps the
								// input's version, source, format and comment.
								expander.version = inputPlaylist.version;
								expander.source = inputPlaylist.source;
								expander.format = inputPlaylist.format;
								expander.comment = inputPlaylist.comment;

								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked again because onStartCommand may cancel the expander while expand()
					// is running.
					isCancelled = expander != null && expander.isCancelled();

					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(inputPlaylist);

							if (playlist != null) {
								// Broadcast a message that a playlist has been expanded:
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later SAVE writes the
								// expanded version.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again itself and handles a null current playlist or
				// filename.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is not
	 * stale. It leaves the status at FRESH, STALE, ERROR_LOADING or NOT_FOUND, or at LOADING after
	 * a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		// Assigned to the field before loading so a cancel from the main thread can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// measured age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// Stale when older than the maximum age, or when the timestamp lies in the future:
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					rv = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(rv);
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
		return rv;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. While the status is
	 * SAVING, onDestroy leaves the loader alone, so the save can finish.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns the new status is visible to readStatus
	 * in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status before calling this. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
