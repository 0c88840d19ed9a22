/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. onHandleIntent
 * dispatches by action. A load reads a file through a PlaylistLoader and keeps the result in the
 * static currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources and
 * may then save it, and a save writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * readStatus can query progress from other components, while cancel requests are acted on in
 * onStartCommand on the main thread.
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

public class Radio205889_PlaylistManager extends IntentService {
	
	public Radio205889_PlaylistManager() {
		super("Radio205889_PlaylistManager");
	}

	private static final String ACTION_PREFIX	
		= "com.dorvavia.Disco.Radio.Radio205889.PlaylistManager.";
	
	// Extras use a prefix without the "Radio205889" part.
	private static final String EXTRA_PREFIX
		= "com.dorvavia.Disco.Radio.PlaylistManager.";
	
	private static final String ACTION_LOAD		
		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_FILENAME				
		= EXTRA_PREFIX + "extra.FILENAME";
	
	static final String EXTRA_FILES_RES_ID			
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID	
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID			
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID	
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING	
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID			
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String EXTRA_MAX_AGE_MILLISECS	
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS				
		= EXTRA_PREFIX + "extra.STATUS";

	static final String BROADCAST_PLAYLIST_LOADED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED	
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED		
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFERENCES_FILENAME
		= "com.dorvavia.Disco.Radio.Radio205889.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the operation in progress so the main-thread cancel paths can reach it; each new load,
	 * save or expand replaces the previous one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared by this class, so later load or expand requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving, we'll refrain from cancelling it so it can finish.
		
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is flagged; one left over from a finished load or
			// save is untouched.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) { 
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && "".equals(filename) == false) {
					Playlist playlist = loadPlaylist(filename, maxAge); 
					// Cancellation is checked before the result, so a playlist that did load is
					// discarded and currentPlaylist kept if a cancel arrived meanwhile; a
					// cancelled expander from an earlier request also counts.
					if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(message);
						}
					}
					else {
						// Reached when loadPlaylist returns null without a cancel; the status it
						// set, such as STALE, NOT_FOUND or ERROR_LOADING, goes out in
						// EXTRA_STATUS.
						Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Missing ids default to 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false, but a null filename passes the flag through
					// and is then rejected inside savePlaylist with ERROR_SAVING.
					boolean save = ("".equals(filename) == false) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the old playlist's id, name, version, source,
							// format and comment, and the four resource arrays are handed to
							// expand.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] resFiles				= resources.getStringArray(filesResId);
								String[] resTitles				= resources.getStringArray(titlesResId);
								String[] resDescriptions		= resources.getStringArray(descriptionsResId);
								String[] resTypes					= resources.getStringArray(typesResId);
								expander.version					= oldPlaylist.version;
								expander.source		= oldPlaylist.source;
								expander.format					= oldPlaylist.format;
								expander.comment					= oldPlaylist.comment;
								newPlaylist = expander.expand(
									resFiles,
									resTitles,
									resDescriptions,
									resTypes
								).build();
							}
						}
					}
					
					// A cancel that reaches the expander even after build leaves currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (newPlaylist != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(message);
						}
						
						// Runs after the EXPANDED broadcast, so receivers see it before the SAVED
						// or error broadcast, and the status ends as SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, or a null or empty filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Does nothing.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a fresh PlaylistLoader, which also becomes the loader cancel paths
	 * see. Success broadcasts PLAYLIST_SAVED and returns; a rejected argument or an IOException
	 * falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (false == (playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent message = new Intent();
				message.setAction(BROADCAST_PLAYLIST_SAVED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(message);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null, with the matching status set, unless the loader neither failed nor was
	 * cancelled and its timestamp is recent enough. Age is measured from a time taken before
	 * loading: maxAge 86400000 with a timestamp 90000000 ms before now gives STALE, while maxAge 0
	 * or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) { 
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (false == loader.isCancelled() && false == loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp after now, counts as stale unless maxAge
					// turns the check off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { 
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences 
			= getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) { 
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers get the current status name to tell which step failed; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException for a
	 * stored name not in PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper whatever) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences 
			= whatever.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null 
				&& preferences.contains(PREFERENCE_KEY_STATUS)) { 
			status = PlaylistStatus.valueOf(
				preferences.getString(
					PREFERENCE_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status; 
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent for this service; max age 0 turns off the staleness
	 * check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Radio205889_PlaylistManager.class
			);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isLoading(ContextWrapper whatever) {
		PlaylistStatus status = readStatus(whatever);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper whatever) {
		return readStatus(whatever) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper whatever) {
		PlaylistStatus status = readStatus(whatever);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
