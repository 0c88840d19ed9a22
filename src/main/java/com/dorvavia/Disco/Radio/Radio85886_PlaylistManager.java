/*
 * Runs playlist work on a worker thread as an IntentService: load intents read a playlist file and
 * check its age, expand intents build a full playlist from the current compact one plus four
 * string-array resources, and save intents write the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, so other components can ask
 * about progress through readStatus and the is... helpers without a reference to the service.
 * Results go out as local broadcasts carrying the filename, playlist id or status, and
 * AudioService is told when a load or expansion succeeds. A static current playlist links the
 * steps: loads and expansions replace it, expansion reads it as input, and save writes it. Cancel
 * commands are caught in onStartCommand on the main thread, so they can stop work the worker is
 * still running.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio85886_PlaylistManager extends IntentService {
	
	// Commands
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.action.CANCEL";
	
	/**
	 * Preference file holding the last status written by setStatus; MODE_PRIVATE keeps it within
	 * this app.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Extra keys use a shorter namespace than the actions and broadcasts, so getPrefix does not
	 * match them.
	 */
	static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	
	/**
	 * These are sent only through LocalBroadcastManager, so receivers must register with it in the
	 * same process.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile makes the
	 * latest write visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in use are kept in fields so onStartCommand and onDestroy on the
	 * main thread can cancel them while onHandleIntent runs.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance and caller in the process and outlives the
	 * service; expansion reads it as its compact input.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio85886_PlaylistManager() {
		// The name is given to IntentService's worker thread.
		super("Radio85886_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, overriding the 24-hour default
	 * that onHandleIntent uses when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio85886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		(intent).putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return (intent);
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the
	 * cancelled case the status is left as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String localPlaylistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, localPlaylistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {	
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					if (maxAgeMillis > (long)0) {
						// Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
						// before now is STALE; a timestamp ahead of now gives a negative age and
						// is STALE as well.
						if (ageMillis < (long)0 || ageMillis > maxAgeMillis) {
							// file is too old
							setStatus(PlaylistStatus.STALE);
							return (null);
						}
					}
					// file is not too old - try loading it in
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the load here, before onHandleIntent checks for a
					// cancel request and sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!playlistLoader.isCancelled()) {
					// A cancelled loader sets no status here; onHandleIntent marks it
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Works from any component and after the service is gone; UNKNOWN when nothing is stored.
	 * Stored values come from name() in setStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.dorvavia.Disco.Radio.Radio85886.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String localPlaylistFilename) {
		if (playlist != null && localPlaylistFilename != null && !"".equals(localPlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, localPlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, localPlaylistFilename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(localPlaylistFilename, null);
	}
	
	/**
	 * Commits synchronously, so readStatus elsewhere sees the new value once this returns. Call it
	 * before broadcastError, which reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expansion in progress counts as loading; isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel any load or expansion still running
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not cancelled
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int
				// before the cast.
				final int hoursOld = 24;
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(long)(hoursOld * 60 * 60 * 1000));
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from the flag, the loader, or an expander left from an earlier
					// intent turns the result into CANCELLED_LOADING, even when a playlist was
					// already read.
					if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) 
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so listeners can fetch the playlist
								// with getCurrentPlaylist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
							return;	// intent handled
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Set by an earlier load or by setCurrentPlaylist; without it expansion fails with
				// no playlist id.
				Playlist compactPlaylist = currentPlaylist;
				if (compactPlaylist != null) {
					String playlistId = compactPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String localPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one keeps the flag as sent, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean needToSave = "".equals(localPlaylistFilename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					} else {
						if (compactPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new PlaylistExpander(compactPlaylist.id, compactPlaylist.name);
								if (playlistExpander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.source = compactPlaylist.source;
									playlistExpander.format = compactPlaylist.format;
									playlistExpander.version = compactPlaylist.version;
									playlistExpander.comment = compactPlaylist.comment;
									playlist = playlistExpander
									.expand(filenames, titles, descriptions, trackTypes)
									.build();
								}
							}
						}
					}
					// A cancel that reaches the expander while it runs is reported here even if
					// build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the compact playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(compactPlaylist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status ends as
						// SAVED or ERROR_SAVING.
						if (needToSave) {
							savePlaylist(playlist, localPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist is at this moment; a null one gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while queued intents are handled one at a time on the
		// worker, so a cancel acts on running work instead of waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent still goes to super and is queued, where onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
