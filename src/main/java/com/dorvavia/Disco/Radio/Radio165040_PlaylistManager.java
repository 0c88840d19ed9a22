/*
 * Runs load, expand and save requests for one shared playlist on an IntentService worker thread,
 * and writes each stage's status to private SharedPreferences so other components can query it
 * through the static status helpers. A load reads a file through a PlaylistLoader and rejects it
 * when it is older than the requested maximum age. On success it becomes the static current
 * playlist and is announced by a local broadcast. An expand builds a new playlist from four
 * string-array resources through a PlaylistExpander, replaces the current playlist and can chain
 * into a save. Cancel requests are caught in onStartCommand, ahead of the queue, and results and
 * errors go out through LocalBroadcastManager, so onCreate must run before any broadcast.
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

public class Radio165040_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance: load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread can flag the loader or expander
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Radio165040_PlaylistManager() {
		super("Radio165040_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
	 * check only runs when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.LOAD", null, context, Radio165040_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on failure, cancel, stale data or an exception, and leaves a status that tells
	 * these apart. onHandleIntent relies on that status when the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			try {
				// Captured before the load, so the age is measured from when the request started.
				long nowMillis = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without setting a status, and onHandleIntent then
				// detects the cancel itself.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// Example: with a maxAgeMillis of 86400000 and a timestamp two days old, the age
				// is 172800000, which is more than the maximum, so the result is STALE. A
				// timestamp in the future gives a negative age and is also STALE.
				long ageMillis = nowMillis - loader.timestamp;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;

			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached from the catch blocks, since every path through the try returns.
			this.setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes, and gives UNKNOWN when no status was
	 * ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio165040_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				// This return skips the shared error path below.
				return;

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the caller's next
	 * broadcast, and readers in other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so setStatus must be called first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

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

	/**
	 * Every broadcast path uses broadcastManager, so it has to exist before any intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not flagged, so a save in progress keeps running while an
		// expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// Flag a running load or save as cancelled
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread for one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that loaded just before
				// a cancel is dropped and CANCELLED_LOADING is reported instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries whatever status loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.CANCEL".equals(action)) {

			} else if ("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.EXPAND".equals(action)) {

				// Expansion works on whatever currentPlaylist holds, so an earlier load or expand
				// must have set it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = inputPlaylist.id;
				Playlist playlist = null;
				// getStringArray is called on all four ids below, so each one must name a
				// string-array resource.
				int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				boolean save = false;

				String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, inputPlaylist.id);
					return;
				} else {
					if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Header fields are copied from the input so the expanded playlist
								// keeps its version, source, format and comment.
								expander.version = inputPlaylist.version;
								expander.source = inputPlaylist.source;
								expander.format = inputPlaylist.format;
								expander.comment = inputPlaylist.comment;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// As with loading, a cancel flagged during expansion wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);

				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The callback gets the input playlist and runs before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs in the same worker pass, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}

			} else if ("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));

			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL flags the running loader
	 * and expander at once rather than waiting behind queued work. The intent still goes to super
	 * and reaches the empty CANCEL branch later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio165040.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
