/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks a path
 * by intent action: loadPlaylist, the expansion branch, or savePlaylist. Each path records its
 * progress with setStatus, which updates a volatile field and also persists the value in private
 * SharedPreferences, so static helpers such as getStatus can read it without a service instance.
 * Cancel intents are handled in onStartCommand on the main thread, where they set a flag and
 * cancel the active loader or expander; onHandleIntent checks these after the work returns. The
 * static currentPlaylist is shared between calls: load and expand replace it, while expand and
 * save read it, so they need a prior load or setCurrentPlaylist.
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

public class Radio76623_PlaylistManager extends IntentService {
	/**
	 * Written by a cancel on the main thread and read by the worker thread, hence volatile. Only
	 * the constructor sets it false, so after a cancel every later load or expand on this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name as
	 * the status extra.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel
	 * whatever the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistReader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance and is shared by every instance in the
	 * process.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because it only runs when
	 * maxage > 0. Without this extra, onHandleIntent uses a default of one day.
	 */
	static Intent createLoadIntent(Context anyoldcontext, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(anyoldcontext, Radio76623_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	
	/**
	 * Returns null on cancel, failure, staleness or error. If open reports failed, the status is
	 * set to ERROR_LOADING here; if it reports cancelled, no status is set.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		playlistReader = new Playlist.PlaylistLoader();
		if (playlistReader != null) {
			PlaylistStatus stat = PlaylistStatus.ERROR_LOADING;
			try {
				// The current time is read before loading, so the age compares the file's
				// timestamp with the start of the load.
				long now = System.currentTimeMillis();
				playlistReader.load(this, filename);
				// A cancelled load returns with LOADING still set; onHandleIntent then sees the
				// loader cancelled and sets CANCELLED_LOADING.
				if (playlistReader.isCancelled() || playlistReader.hasFailed()) {
					if (!playlistReader.isCancelled())
						setStatus(stat);
					return playlist;
				}
				long age = now - playlistReader.timestamp;
				// Example: maxage 86400000 with a timestamp two days old gives age 172800000, so
				// the result is STALE. A timestamp in the future gives a negative age, which is
				// also stale.
				if (maxage > 0 && (age < 0 || age > maxage)) {
					stat = PlaylistStatus.STALE;
					setStatus(stat);
					return null;
				}
				playlist = playlistReader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				stat = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(stat);
		}
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status and falls back to UNKNOWN when none is stored. The stored text
	 * must be a PlaylistStatus name, as setStatus writes, because valueOf throws on anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper anyoldcontextwrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = anyoldcontextwrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	
	
	public static String getPrefix() {
		// For example, this gives "com.dorvavia.Disco.Radio.Radio76623.PlaylistManager.".
		return PACKAGE + SHARED_PREFS + ".";
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Lets other components set the playlist that later expand and save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Like the two checks after it, this reads the preference rather than the volatile field, so
	 * callers need only a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper anyoldcontextwrapper) {
		PlaylistStatus stat = getStatus(anyoldcontextwrapper);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper anyoldcontextwrapper) {
		return getStatus(anyoldcontextwrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper anyoldcontextwrapper) {
		PlaylistStatus stat = getStatus(anyoldcontextwrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Needs a playlist and a filename that is neither null nor empty; otherwise the result is
	 * ERROR_SAVING and an error broadcast. The new loader replaces playlistReader, so a cancel or
	 * onDestroy now acts on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus stat = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// onDestroy checks for SAVING and leaves the loader alone while it is set.
			setStatus(PlaylistStatus.SAVING);
			stat = PlaylistStatus.ERROR_SAVING;
			playlistReader = new Playlist.PlaylistLoader(playlist);
			if (playlistReader == null)
				return;
			try {
				playlistReader.save(this, filename);
				stat = PlaylistStatus.SAVED;
				setStatus(stat);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(stat);
				broadcastError(filename, null);
				return;
			}
		}
		setStatus(stat);
		broadcastError(filename, null);
	}
	
	
	public Radio76623_PlaylistManager() {
		// The name given here is used for the IntentService worker thread.
		super("Radio76623_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so they can interrupt work queued for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistReader != null)
				playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			// super.onStartCommand still queues the cancel intent, but onHandleIntent does nothing
			// for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A load or expansion left unfinished at destruction is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistReader != null) {
				if (playlistReader.isPending() || playlistReader.isRunning())
					playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty filename goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked three ways: the service flag, the loader state, and
					// the expander state.
					if (!cancelled && (playlistReader == null || !playlistReader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							if (playlist != null) {
								// currentPlaylist changes only after a successful load that was
								// not cancelled.
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							broadcaster.sendBroadcast(intent);
						}
						else {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent);
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistid = null;
				if (playlist != null) {
					playlistid = playlist.id;
					String filename = null;
					int fileskey = 0;
					int titleskey = 0;
					int descriptionskey = 0;
					int tracktypeskey = 0;
					boolean saveafter = false;
					// All four ids must name string-array resources. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					fileskey = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleskey = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionskey = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypeskey = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					saveafter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist nextplaylist = null;
					boolean errored = false;
					// A cancel that came before expansion starts reports CANCELLED_EXPANDING with
					// the playlist id.
					if (cancelled) {
							errored = true;
							nextplaylist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(fileskey),
										titles = resources.getStringArray(titleskey),
										descriptions = resources.getStringArray(descriptionskey),
										tracktypes = resources.getStringArray(tracktypeskey);
									// The header fields are copied to the expander so the built
									// playlist keeps them.
									playlistExpander.version = playlist.version;
									playlistExpander.source = playlist.source;
									playlistExpander.format = playlist.format;
									playlistExpander.comment = playlist.comment;
									nextplaylist =
										playlistExpander.expand(files, titles, descriptions, tracktypes).build();
								}
								else
									errored = true;
							}
							else
								errored = true;
						}
						else
							errored = true;
					}
					// This check runs after expand returns, so a cancel during expansion wins over
					// a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						errored = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
						return;
					}
					if (!errored && nextplaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist is switched to the built one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (nextplaylist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = nextplaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, nextplaylist.id);
							broadcaster.sendBroadcast(intent);
						}
						// The save runs on the same worker thread after the expanded broadcast and
						// writes the new playlist.
						if (saveafter)
							savePlaylist(nextplaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					}
					return;
				}
				// Reached when there is no currentPlaylist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here so status readers see SAVING right away; savePlaylist sets it again
				// once its inputs pass.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefseditor = prefs.edit();
			if (prefseditor != null) {
				prefseditor.putString(PREF_STATUS, stat.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows it.
				prefseditor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra comes from the field, so each caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Receivers must match these exact strings. Actions and broadcasts use the prefs-package
	 * prefix, but extras use a separate prefix. The preferences file name is the same string as
	 * that package prefix.
	 */
	private static final String
		PACKAGE = "com.dorvavia.Disco.Radio.Radio76623",
		SHARED_PREFS = ".PlaylistManager",
		SHARED_PREFS_PACKAGE = PACKAGE + SHARED_PREFS,
		PREFS_FILENAME = SHARED_PREFS_PACKAGE,
	
		ACTION_PREFIX = SHARED_PREFS_PACKAGE + ".action.",
			ACTION_LOAD = ACTION_PREFIX + "LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
		
		BROADCAST_PREFIX = SHARED_PREFS_PACKAGE + ".broadcast.",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",

		EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.",
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	
		PREF_STATUS = "STATUS";
	
	/**
	 * Default maximum playlist age: 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
}
