/*
 * A background service that runs load, expand and save requests for one static current playlist,
 * one request at a time on its worker thread. Cancel requests are handled earlier, on the main
 * thread, by flagging the shared loader and expander. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from another component. Loading checks the file's age
 * against a maximum, and expanding builds a new playlist from four string-array resources and can
 * chain into a save. Each outcome is reported through a local broadcast carrying filename,
 * playlist id or status extras.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * and reports the outcome through local broadcasts.
 */
public class Radio76632_PlaylistManager extends IntentService {
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy cancel them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile  Playlist.PlaylistLoader   loader;
	private volatile  Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile  boolean          cancelled;
	
	private           LocalBroadcastManager   broadcaster;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before those calls.
	 */
	private volatile  PlaylistStatus          status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance, which stops itself between requests; other
	 * classes read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private           static Playlist  currentPlaylist;
	
	
	public Radio76632_PlaylistManager() {
		super("Radio76632_PlaylistManager");
	}

	
	/**
	 * Only builds the explicit LOAD intent for this service; the caller still has to start the
	 * service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.LOAD", null, context, Radio76632_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. Otherwise it returns null and leaves the reason in status: ERROR_LOADING,
	 * STALE or NOT_FOUND. On cancellation it leaves status at LOADING, so onHandleIntent detects
	 * the cancel itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before reading, so the time spent loading does not count towards
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				final long ageMilliSecs = now - loader.timestamp;
				// A non-positive maximum accepts any age; otherwise the age must lie in 0..max.
				// Example: max 1000 and a timestamp 400 ms before now gives age 400, so FRESH; a
				// timestamp in the future gives a negative age, so STALE.
				if ((maxAgeMillisecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMillisecs))) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes currentPlaylist and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so any context can ask without a reference to a running service;
	 * returns UNKNOWN when nothing was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so callers treat an expansion as busy in
		// either sense.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast. Otherwise it wraps the playlist in a new loader that replaces the field, saves
	 * it, and on success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader field is replaced because onDestroy leaves the loader
		// alone only while status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then commit() writes synchronously on the calling thread, so a
	 * getStatus call right after returning sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers must handle their
	 * absence; the STATUS extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which every broadcasting method relies
		// on.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here. A pending or running load is marked
		// cancelled by setting its state directly, while the expander is stopped through its own
		// cancel method.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent, which is ignored.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// Used only when the extra is absent; createLoadIntent always sets 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading. The CANCEL flag, the loader's own state, or an expander left
			// cancelled by an earlier EXPAND all count, and the status left by loadPlaylist is
			// overwritten with CANCELLED_LOADING.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaced before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			} 

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);			
			broadcaster.sendBroadcast(broadcastIntent);			return;
		}
		
		if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local variable shadows the static field, which is therefore written below
			// through the class name.
			Playlist playlist = null, currentPlaylist = Radio76632_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			boolean saveAfterExpanding = false;
			final int resFilesId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int resTitlesId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int resDescriptionsId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int resTrackTypesId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// A null filename passes this check, so the save is attempted and then rejected inside
			// savePlaylist with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander takes the playlist's version, source, format and comment,
					// so the result keeps the same header.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(resFilesId);
						String[] titles = resources.getStringArray(resTitlesId);
						String[] descriptions = resources.getStringArray(resDescriptionsId);
						String[] trackTypes = resources.getStringArray(resTrackTypesId);
						expander.version = playlist.version;
						expander.source = playlist.source;
						expander.format = playlist.format;
						expander.comment = playlist.comment;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// Cancellation wins over a result: a cancelled expander reports CANCELLED_EXPANDING
			// with the original id even if a playlist was built.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static field is replaced after AudioService is notified and before the
					// broadcast, and the save below writes this expanded playlist.
					Radio76632_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// The save runs in the same worker call, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
					// PLAYLIST_EXPANDED.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}
		
		if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently static; with none set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
			return;
		}

		// Cancelling is handled in onStartCommand()
		if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
		
	}

	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier request is still running on the worker thread.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		final String action = intent.getAction();
		if ("com.dorvavia.Disco.Radio.Radio76632.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service regardless of queued requests, which
			// leads to onDestroy. The CANCEL intent is still passed to super and queued, and
			// onHandleIntent then returns without acting on it.
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
