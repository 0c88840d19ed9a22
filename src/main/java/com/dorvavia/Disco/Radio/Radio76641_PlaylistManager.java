/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by local broadcast, and progress is recorded as a PlaylistStatus held
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus and the static status helpers. A loaded or expanded playlist is published in
 * the static currentPlaylist before its broadcast is sent. EXPAND works only on that published
 * playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL arrives through onStartCommand
 * on the main thread and flags the loader, the expander and the cancelled field, which the worker
 * checks after each long step.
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

public class Radio76641_PlaylistManager extends IntentService {
	/**
	 * These fields are shared between the worker thread running onHandleIntent and the main thread
	 * running onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
	 * service instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance and other classes can reach it through
	 * getCurrentPlaylist; it changes only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Every action name, every broadcast name and the preferences file name are built from this
	 * prefix, so changing it changes all of them together.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76641.PlaylistManager.";
	}

	public Radio76641_PlaylistManager() {
		super("Radio76641_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one savePlaylist created, so its state is not set to
		// CANCELLED; an active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here so it takes effect while another intent is still being handled
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, but onHandleIntent
				// matches no branch for it and returns.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reads a file name and a maximum age that defaults to 86400000 ms (one day);
			// createLoadIntent sends 0, which accepts a playlist of any age.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancellation during loading wins over a result: even a loaded playlist is
				// discarded, and CANCELLED_LOADING replaces whatever loadPlaylist wrote.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist already sees the new playlist.
					currentPlaylist = playlist;
					broadcast
							.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
									filename);
					broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				// Reached when loadPlaylist returned null and no cancellation was flagged.
				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS holds whatever loadPlaylist last wrote, such as STALE or NOT_FOUND.
				broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
						status.name());
				broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, which is why the static is assigned through
				// the class name further down.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				// Each resource id must name a string array; 0 is not a valid resource id, so a
				// missing extra makes getStringArray throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, but savePlaylist rejects null and empty names
				// and reports ERROR_SAVING.
				final boolean toBeSaved = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// A CANCEL that arrived before this intent was handled stops the expansion before
				// any resources are read.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist == null) {
				} else {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.name);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Header fields are copied from the current playlist so the built
							// playlist keeps them, while the track data comes from the four
							// arrays.
							expander.version = currentPlaylist.version;
							expander.source = currentPlaylist.source;
							expander.format = currentPlaylist.format;
							expander.comment = currentPlaylist.comment;
							playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Checked after expand returns, because a CANCEL in onStartCommand or onDestroy
				// calls expander.cancel while it runs.
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(currentPlaylist);

					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio76641_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					// Saving follows the EXPANDED broadcast, so listeners see EXPANDED first, and
					// then the status moves through SAVING to SAVED or ERROR_SAVING.
					if (toBeSaved) {
						savePlaylist(playlist, filename);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			}
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist writes ERROR_SAVING and broadcasts an
				// error.
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist. A null or empty argument, or an
	 * IOException from save, falls through to ERROR_SAVING and an ERROR broadcast carrying the
	 * file name.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it; while the status is SAVING, onDestroy
			// leaves its state alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds a LOAD intent aimed at this service; the max age of 0 turns off the staleness check
	 * in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadPlaylist = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Radio76641_PlaylistManager.class);
		loadPlaylist.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		loadPlaylist
				.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadPlaylist;
	}

	/**
	 * Returns the playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load also returns null and leaves the caller to set the status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Taken before loading, so the age measures the loader's timestamp against the
				// moment this request began.
				final long loadStartMillis = System.currentTimeMillis();

				loader.load(this, filename);

				// A failed load writes ERROR_LOADING. A cancelled one returns without writing a
				// status, so the status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// a non-positive maxAge accepts a playlist of any age
				final long ageBeforeLoading = loadStartMillis - loader.timestamp;
				if (maxAge > 0L
						&& (ageBeforeLoading < 0L || ageBeforeLoading > maxAge)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so a
	 * readStatus call right afterwards sees the new value.
	 */
	private void writeStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// The file name is the action prefix without its trailing dot:
		// "com.dorvavia.Disco.Radio.Radio76641.PlaylistManager".
		final SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, or UNKNOWN if none was ever written; a stored string that is not
	 * the name of a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Uses the persisted status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends an ERROR broadcast whose STATUS extra is the last written status, which lets receivers
	 * tell the failure cases apart; the file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
}
