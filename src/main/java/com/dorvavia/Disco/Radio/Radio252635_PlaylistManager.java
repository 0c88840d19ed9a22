/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keyed by actions built from getPrefix(). Each step records its PlaylistStatus in a volatile
 * field and in private SharedPreferences, so readStatus and the isXxx helpers can poll progress
 * from other components. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read. CANCEL intents are handled in onStartCommand, flagging the live loader or
 * expander so the worker reports CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for managing radio playlists. This gets stuff done on a
 * background thread, so we don't lock up the main UI thread. Its status is
 * stored in the SharedPreferences, so it can be read from elsewhere.
 */
public class Radio252635_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; set after a successful load or expand and
	 * used as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but read on the main thread in onStartCommand and onDestroy,
	 * hence volatile; holds the latest loader, whether it was used for loading or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistFileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcasts reach only receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService takes the worker thread's name through super; the no-argument constructor lets
	 * the system create the service.
	 */
	public Radio252635_PlaylistManager() {
		super("Radio252635_PlaylistManager");
	}

	/**
	 * MAX_AGE is set to 0, which loadPlaylist treats as no age limit, so a stored playlist of any
	 * age is accepted; an intent without the extra would default to one day instead.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent ret = new Intent(
				"com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.action.LOAD",
				null, context, Radio252635_PlaylistManager.class);
		ret.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				file);
		ret.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return ret;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null with the reason left in status, except a cancelled load, which leaves the status for
	 * onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist ret = null;
		playlistFileTask = new Playlist.PlaylistLoader();
		if (playlistFileTask == null) {
			return null;
		}

		try {
			// Captured before load starts, so slow file I/O does not add to the computed age.
			long currentTime = System.currentTimeMillis();
			playlistFileTask.load(this, filename);
			if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
				if (!playlistFileTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			boolean fresh = true;

			// Example: a file stamped two hours earlier with a one-day limit gives age 7,200,000
			// ms and passes; a timestamp in the future gives a negative age and counts as stale. A
			// limit of 0 or less skips the check.
			long age = currentTime - playlistFileTask.timestamp;
			if (maxAgeMilliseconds > 0) {
				if (age < 0 || age > maxAgeMilliseconds) {
					fresh = false;
				}
			}

			if (!fresh) {
				// A stale file yields null; getPlaylist is never called, so no playlist is built.
				setStatus(PlaylistStatus.STALE);
			}
			else {
				ret = playlistFileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only the fresh path notifies AudioService; onHandleIntent then publishes the
				// same playlist as current.
				AudioService.onPlaylistLoaded(ret);
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get the more specific NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	/**
	 * Gets the status of the manager by reading the value from
	 * SharedPreferences.
	 * 
	 * @return The status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned until something has been stored; the stored text must be a
		// PlaylistStatus constant name, as setStatus writes it, for valueOf to accept it.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio252635.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Shared by every action this service handles and every broadcast it sends; createLoadIntent's
	 * literal action equals this prefix plus action.LOAD.
	 */
	public static String getPrefix() {
		return "com.dorvavia.Disco.Radio.Radio252635.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Writes the playlist through a loader wrapping it and announces PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty target, or an IOException sets ERROR_SAVING and
	 * sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist savePlaylist, String targetFile) {
		if (savePlaylist == null || targetFile == null || "".equals(targetFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
			return;
		}
		// SAVING is the state onDestroy checks so that it leaves this write running.
		setStatus(PlaylistStatus.SAVING);
		playlistFileTask = new Playlist.PlaylistLoader(savePlaylist);
		if (playlistFileTask == null) {
			return;
		}

		try {
			playlistFileTask.save(this, targetFile);
			setStatus(PlaylistStatus.SAVED);

			// Announce that we just saved the playlist.
			Intent broadcast = new Intent();
			broadcast
					.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
					targetFile);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
		}
	}

	/**
	 * The field feeds broadcastError's STATUS extra; commit writes synchronously, so the stored
	 * value is in place before any broadcast the caller sends next.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio252635.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	/**
	 * Reads the status field, so callers must set the failing status before calling; path and id
	 * are added only when non-null.
	 */
	private void broadcastError(String path, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			broadcast.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
					path);
		}
		if (id != null) {
			broadcast.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component holding a
	 * Context can use them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio252635_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio252635_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're saving the playlist, don't stop that task halfway through.
		if (status != PlaylistStatus.SAVING) {
			// A load is stopped by setting the loader's state to CANCELLED directly.
			if (playlistFileTask != null
					&& (playlistFileTask.isPending() || playlistFileTask
							.isRunning())) {
				playlistFileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null
				&& (expandTask.isRunning() || expandTask.isPending())) {
			// The expander is cancelled whatever the current status.
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so a long load delays any queued EXPAND
		// or SAVE.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio252635_PlaylistManager
					.getPrefix() + "action.LOAD").equals(action)) {
				// Loading a playlist from file.
				setStatus(PlaylistStatus.LOADING);
				String path = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent
						.getLongExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}

				Playlist playlist = loadPlaylist(path, maxAge);
				// Checked after loadPlaylist returns because CANCEL arrives on the main thread
				// while it runs; a cancel replaces whatever status the load set.
				if (cancelled
						|| (playlistFileTask != null && playlistFileTask
								.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				// Null covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra tells receivers
				// which.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
									status.name());
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
									path);
					broadcastManager.sendBroadcast(broadcast);
				}
				else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast goes out, so a receiver calling
					// getCurrentPlaylist sees the new playlist.
					setCurrentPlaylist(playlist);
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
									path);
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist from an earlier successful LOAD or EXPAND in
				// this process.
				Playlist playlist = getCurrentPlaylist();
				String id = null;
				Playlist newPlaylist = null;
				int filesResId;
				int titlesResId;
				int descsResId;
				int trackTypesResId;
				String targetFile;
				boolean save = false;
				if (playlist != null) {
					id = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Four string-array resource ids supply the file, title, description and track
				// type lists handed to the expander.
				filesResId = intent
						.getIntExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
								0);
				titlesResId = intent
						.getIntExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
								0);
				descsResId = intent
						.getIntExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				trackTypesResId = intent
						.getIntExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				targetFile = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// A missing filename still passes, since "".equals(null) is false; savePlaylist
				// then turns the null target into ERROR_SAVING.
				if (!"".equals(targetFile)) {
					save = intent
							.getBooleanExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				// If we're already cancelled, don't even start.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and folder.
						expandTask = new Playlist.PlaylistExpander(playlist.id,
								playlist.folder);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carry the playlist's own details over to the expanded one.
							expandTask.version = playlist.version;
							expandTask.source = playlist.source;
							expandTask.format = playlist.format;
							expandTask.comment = playlist.comment;
							newPlaylist = expandTask.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL during expansion makes the expander report cancelled, and that wins
				// over any playlist it built.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaces the current playlist before its id is broadcast.
						setCurrentPlaylist(newPlaylist);
						broadcast
								.putExtra(
										"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs inline in this same worker call and sets its own SAVING, SAVED
					// or ERROR_SAVING status.
					if (save) {
						savePlaylist(newPlaylist, targetFile);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends as ERROR_SAVING inside savePlaylist.
				Playlist savePlaylist = getCurrentPlaylist();
				String targetFile = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				savePlaylist(savePlaylist, targetFile);
			}
			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts at once
	 * instead of waiting behind the work it should stop; the intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getPrefix() + "action.CANCEL").equals(intent
					.getAction())) {
				cancelled = true;
				if (playlistFileTask != null) {
					playlistFileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
