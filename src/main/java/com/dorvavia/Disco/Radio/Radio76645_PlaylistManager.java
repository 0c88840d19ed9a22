/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome to in-process receivers through LocalBroadcastManager and stores the
 * latest PlaylistStatus under the STATUS key of a private SharedPreferences file. A static current
 * playlist links the actions: a successful LOAD stores it, EXPAND reads it as the source and
 * replaces it with the expanded result, and SAVE writes whatever it holds. EXPAND and SAVE
 * therefore depend on an earlier LOAD, EXPAND or setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand, which flags the service and cancels the active loader or expander while queued
 * work is still running.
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

public class Radio76645_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these workers
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Copy of the last status written by setStatus; broadcastError sends its name, so the failure
	 * status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so once set it holds for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, so every broadcast path depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance: the next instance still sees the playlist from
	 * the last LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD intent for this service with a max age of 0. loadPlaylist checks staleness
	 * only for a positive limit, so these intents never yield STALE.
	 */
	static Intent createLoadIntent(Context caller, String fileName) {
		Intent playlistIntent = new Intent(
				"com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.LOAD", null, caller,
				Radio76645_PlaylistManager.class);
		playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				fileName);
		playlistIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistIntent;
	}

	public Radio76645_PlaylistManager() {
		super("Radio76645_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException. On cancel the status is left as the caller set it, normally LOADING; a failure
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, long fileStaleAgeMS) {
		Playlist playlist = null;
		// Stored in the field before loading so that a CANCEL arriving on the main thread can mark
		// this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before load(). For example, with a limit of 86400000 and a
				// file modified 90000000 ms earlier, the age exceeds the limit and the file is
				// STALE. A negative age means lastModified is later than the start time.
				long beforeTicks = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns without changing the status; onHandleIntent then turns
				// it into CANCELLED_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long fileAgeMS = beforeTicks - loader.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if (fileStaleAgeMS > 0) {
					if (fileAgeMS < 0 || fileAgeMS > fileStaleAgeMS) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// FRESH and the AudioService callback come after getPlaylist, so an IOException
				// from getPlaylist leaves ERROR_LOADING and AudioService is not told.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * The parameter shadows the static field, so the caller chooses which playlist is written.
	 * Success broadcasts PLAYLIST_SAVED with the file name; failure broadcasts ERROR.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		// A null playlist or a null or empty name fails before any write, with status
		// ERROR_SAVING.
		if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field; onDestroy skips cancelling the loader while the status is
		// SAVING, so destruction does not cut a save short.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader != null) {
			try {
				loader.save(Radio76645_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent
						.setAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
						fileName);
				broadcaster.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Extras for a null file name or a null id are left out rather than sent as null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Any component with a Context can read the stored status. With no stored value the result is
	 * UNKNOWN; otherwise it is the last value written, even from an earlier service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.dorvavia.Disco.Radio.Radio76645.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared prefix of this service's action and broadcast strings; for example, appending
	 * broadcast.ERROR gives the error action.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The pending and running branches do the same thing, so only unfinished work is
		// cancelled. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				} else if (loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()) {
				expander.cancel();
			} else if (expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch first sets its in-progress status, so readStatus callers see LOADING,
		// EXPANDING or SAVING while the work runs.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// Holds milliseconds: a missing extra gives 86400000 (one day), and 0 turns off
				// the age check.
				long maxHours = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxHours);
				// Cancellation is checked before the null result, so a load cut short reports
				// CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED. The expander
				// check also sees an expander left over from an earlier EXPAND.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Receivers read the status extra to learn why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent rawIntent = new Intent();
					rawIntent.setAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					rawIntent.addCategory(Intent.CATEGORY_DEFAULT);
					rawIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
					rawIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(rawIntent);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one for EXPAND and SAVE.
					Radio76645_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
				return;
			} else if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// With no current playlist, the branch falls through to ERROR_EXPANDING with
				// neither a file name nor an id.
				Playlist srcPlaylist = Radio76645_PlaylistManager.currentPlaylist;
				Playlist resultPlaylist = null;
				String destPlaylistId = null;
				String fileName = null;
				if (srcPlaylist != null) {
					destPlaylistId = srcPlaylist.id;
					// The four resource ids name string arrays that expand receives in order:
					// files, titles, descriptions, types.
					int filesResId = intent.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResId = intent.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent
							.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					// A null name still reads the save flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!("".equals(fileName))) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id,
									srcPlaylist.name);
							if (expander != null) {
								String[] srcFileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(typesResId);
								// The result keeps the source playlist's version, source, format and
								// comment.
								expander.version = srcPlaylist.version;
								expander.source = srcPlaylist.source;
								expander.format = srcPlaylist.format;
								expander.comment = srcPlaylist.comment;
								resultPlaylist = expander.expand(srcFileNames,
										titles, descriptions, types)
										.build();
							}
						}
					}
					// Checked after expand returns, so a CANCEL during expansion reports
					// CANCELLED_EXPANDING even if a result was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, destPlaylistId);
						return;
					}
					if (resultPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, destPlaylistId);
						return;
					}
					if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded one, before
						// currentPlaylist switches to the result.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (resultPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio76645_PlaylistManager.currentPlaylist = resultPlaylist;
							expandedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									resultPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast and changes the status to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, fileName);
						}
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Radio76645_PlaylistManager.currentPlaylist;
				String fileName = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
				return;
			} else if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel work is done in onStartCommand, so nothing is left to do here.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76645.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy repeats the loader and expander cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
