/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. Each step's status goes both into a volatile field and into private
 * shared preferences, so other components can poll it through the static helpers. A LOAD intent
 * runs loadPlaylist and stores a successful result in the static currentPlaylist. EXPAND builds a
 * new playlist from that current one plus string-array resources, and SAVE writes the current
 * playlist to a file. CANCEL is seen in onStartCommand, so it can flag the loader and expander
 * while another intent is still running. setStatus must precede each broadcastError, whose
 * broadcast carries the status field's current name.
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

public class Radio165050_PlaylistManager extends IntentService {
	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Set to true in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread; the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so the cancel path in onStartCommand and onDestroy can reach whichever job is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it links a LOAD to later EXPAND and SAVE intents even across service instances
	 * within the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, which only runs when maxAge is
	 * above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.LOAD",
				null, context, Radio165050_PlaylistManager.class);
		intent.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, load failure, stale data, a missing file or an I/O error. Each of
	 * these sets a status except a plain cancel, which onHandleIntent then reports as
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist.PlaylistLoader pl;
		Playlist playlist;
		long start;
		long age;

		playlist = null;

		try {
			loader = new Playlist.PlaylistLoader();
			pl = loader;
			if (pl != null) {
				start = System.currentTimeMillis();
				pl.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: start 10000 and timestamp 4000 give age 6000, which is STALE when
				// maxAge is 5000. A negative age, where the timestamp is later than start, is also
				// treated as stale.
				age = start - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	public Radio165050_PlaylistManager() {
		super("Radio165050_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader from savePlaylist, so it is left
		// alone. Otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Resources resources;
		String filename;
		long maxAge;
		Intent broadcastIntent;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Playlist.PlaylistExpander pe;
		Playlist expandedPlaylist;
		Playlist playlist;
		if (intent != null) {
			action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// Falls back to one day (86400000 ms) when the extra is absent.
				maxAge = intent
						.getLongExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// Checked after loading, so a cancel that arrived while the load ran is reported
				// instead of a result.
				if (cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvavia." +
								"Disco.Radio.Radio165050." +
								"PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new list.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(
							"com.dorvavia.Disco.Radio." +
							"PlaylistManager.extra.FILENAME",
							filename);
						broadcastIntent.putExtra(
							"com.dorvavia.Disco.Radio." +
							"PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia." +
							"Disco.Radio.Radio165050." +
							"PlaylistManager.broadcast." +
							"PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(
							"com.dorvavia.Disco.Radio." +
							"PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.dorvavia.Disco.Radio." +
							"PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (("com.dorvavia.Disco.Radio.Radio165050." +
					"PlaylistManager.action.EXPAND").equals(action)) {
				// Expansion works only from currentPlaylist; without one, the final else branch
				// reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					expandedPlaylist = null;
					filesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio." +
						"PlaylistManager.extra.FILES_RES_ID",
						0);
					titlesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio." +
						"PlaylistManager.extra.TITLES_RES_ID",
						0);
					descriptionsResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio." +
						"PlaylistManager.extra." +
						"DESCRIPTIONS_RES_ID",
						0);
					trackTypesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio." +
						"PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					filename = intent.getStringExtra(
						"com.dorvavia.Disco.Radio." +
						"PlaylistManager.extra.FILENAME");
					// A non-empty filename together with the flag turns on saving. A null filename
					// also passes the empty-string test, and savePlaylist then answers it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
							"com.dorvavia.Disco.Radio." +
							"PlaylistManager.extra." +
							"SAVE_AFTER_EXPANDING",
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							pe = expander;
							if (pe != null) {
								files = resources.getStringArray(
									filesResId);
								titles = resources.getStringArray(
									titlesResId);
								descriptions = resources.getStringArray(
									descriptionsResId);
								trackTypes = resources.getStringArray(
									trackTypesResId);

								// Copies the source playlist's metadata so the expanded playlist
								// carries the same version, source, format and comment.
								pe.version = playlist.version;
								pe.source = playlist.source;
								pe.format = playlist.format;
								pe.comment = playlist.comment;

								expandedPlaylist = pe.expand(files,
									titles, descriptions,
									trackTypes).build();
							}
						}
					}
					// When no expander was created because resources were null, pe is null and
					// expandedPlaylist stays null, which leads to ERROR_EXPANDING.
					pe = expander;
					if (pe == null || !pe.isCancelled()) {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist, while the broadcast and
							// currentPlaylist use the expanded one.
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvavia." +
										"Disco.Radio.Radio165050." +
										"PlaylistManager.broadcast." +
										"PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);

								// Replacing the current playlist means a later SAVE intent writes
								// the expanded version.
								currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(
										"com.dorvavia.Disco.Radio." +
										"PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.dorvavia.Disco.Radio.Radio165050." +
					"PlaylistManager.action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds now, which is the result of the latest
				// LOAD, EXPAND or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.dorvavia." +
						"Disco.Radio." +
						"PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (("com.dorvavia.Disco.Radio.Radio165050." +
					"PlaylistManager.action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the list in a new loader held in the loader field. Because status is SAVING, onDestroy
	 * leaves this loader running.
	 */
	private void savePlaylist(Playlist list, String filename) {
		Playlist.PlaylistLoader pl;
		Intent broadcastIntent;

		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(list);
		pl = loader;
		if (pl == null) {
			return;
		}
		try {
			pl.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() +
					"broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.dorvavia.Disco.Radio." +
					"PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made right after
	 * this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio165050." +
				"PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * non-null, so receivers must allow for either being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.dorvavia.Disco.Radio." +
				"PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.dorvavia.Disco.Radio." +
					"PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.dorvavia.Disco.Radio." +
					"PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been recorded. The preferences outlive the process, so the
	 * last status written by any earlier run is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;

		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio165050." +
				"PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Shared by savePlaylist and broadcastError; it equals the literal prefix spelled out in the
	 * other action strings.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.";
	}

	/**
	 * Lets other code set the playlist that the next EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
