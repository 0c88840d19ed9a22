/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts named by the action constants below. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers without a service instance. A successful load
 * or expand replaces the static currentPlaylist, which a later EXPAND or SAVE reads, so those two
 * depend on an earlier LOAD or setCurrentPlaylist. Cancellation skips the queue: onStartCommand
 * flags the running loader or expander on the main thread, and onHandleIntent checks those flags
 * after the work returns.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio85890_PlaylistManager extends IntentService {
	private final static String ACTIONS_PREFIX =
			"com.dorvavia.Disco.Radio.Radio85890.PlaylistManager.";
	
	/**
	 * Drops the prefix's trailing dot, so the preferences file is named like the prefix without
	 * the final '.'.
	 */
	private final static String SHARED_PREFERENCES_NAME = ACTIONS_PREFIX.substring(
			0, ACTIONS_PREFIX.length() - 1);
	private final static String SHARED_PREFERENCES_STATUS_KEY = "STATUS";
	
	public static String getActionPrefix() { return ACTIONS_PREFIX; }
	
	public final static String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	/**
	 * Extras use the '...Radio.PlaylistManager.extra.' namespace rather than ACTIONS_PREFIX, so
	 * receivers must use these constants instead of building names from getActionPrefix.
	 */
	public final static String EXTRA_FILENAME =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";


	public final static String BROADCAST_PLAYLIST_LOADED =
			ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String EXTRA_STATUS =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";

	public final static String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	
	public final static String BROADCAST_PLAYLIST_SAVED =
			ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";

	public final static String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	
	public final static String EXTRA_FILES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only by EXPAND, which then saves the expanded playlist under EXTRA_FILENAME once
	 * expansion succeeds.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String BROADCAST_PLAYLIST_EXPANDED =
			ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public final static String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_ERROR =
			ACTIONS_PREFIX + "broadcast.ERROR";

	
	/**
	 * Volatile because onHandleIntent creates these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to stop work in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Mirrors the value last persisted by setStatus; broadcasts read this field for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist stays with the class rather than a service
	 * instance and package code can reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Radio85890_PlaylistManager() { super("Radio85890_PlaylistManager"); }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio85890_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * Reads preferences rather than the field so it works from any ContextWrapper; a missing key
	 * yields UNKNOWN, and the stored string must be an enum name, as setStatus writes, or valueOf
	 * throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains(SHARED_PREFERENCES_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the read starts so pollers see LOADING while it runs.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				// A null or empty filename fails at once; with null, broadcastError leaves
				// EXTRA_FILENAME out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else
					playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any cancellation source overrides the result, including an expander left
				// cancelled by an earlier EXPAND in this instance.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success; a failed load keeps the
							// previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static reference is read once; the rest of the branch works from this local.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId =
						(unexpandedPlaylist != null ? unexpandedPlaylist.id : null);
				
				if (unexpandedPlaylist != null) {
					// Each id defaults to 0 when absent and is passed to getStringArray, so
					// callers must supply all four.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					boolean isSaving = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {
								String[] filenames =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Metadata that the PlaylistExpander constructor does not take is
								// copied field by field so the built playlist keeps it.
								expander.version = unexpandedPlaylist.version;
								expander.source = unexpandedPlaylist.source;
								expander.format = unexpandedPlaylist.format;
								expander.comment = unexpandedPlaylist.comment;
								playlist = (expander
										.expand(filenames, titles, descriptions, trackTypes)
										.build());
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expander yields
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the unexpanded playlist, before currentPlaylist is replaced by
						// the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save follows the EXPANDED broadcast, so receivers get EXPANDED first
						// and SAVED or an error later, and status moves on from EXPANDED to
						// SAVING.
						if (isSaving)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the id is null, so the error broadcast carries only
					// EXTRA_STATUS.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND left; a null playlist makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, whereas onHandleIntent takes intents one at
	 * a time on the worker, so a CANCEL handled there would wait behind the work it should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag covers a job that has not yet created its loader or expander; the
				// loader and expander calls stop one already running.
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, whose onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is left alone so a write in progress is not cut off; the expander
		// is cancelled whenever pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio85890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age test in loadPlaylist, so the stored playlist loads
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on failure and sets STALE, NOT_FOUND or ERROR_LOADING. A read that is cancelled
	 * returns null and leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with the one-day default of 86400000 ms and a timestamp two
					// days back, age is 172800000, over the limit, so STALE; a timestamp after now
					// gives a negative age and is STALE too.
					long age = now - loader.timestamp;
					// a positive maximum age rejects playlists that are too old
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Reached after a failure, cancellation or exception, with playlist still null.
		return playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and reports SAVED or ERROR_SAVING by
	 * broadcast; failures carry the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a CANCEL marks this save loader too, while
			// onDestroy leaves it because status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before the
	 * next step and before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failure status first; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
