/*
 * Runs playlist work in a background IntentService, one request at a time on its worker thread: it
 * loads a Playlist from a file, expands it from four string-array resources, or saves it, and
 * reports each outcome as a local broadcast. A LOAD puts its result in the static current
 * playlist. EXPAND reads that playlist, replaces it with the expanded one and may then save it,
 * and SAVE writes it to a file. Each step goes through setStatus, which keeps the status in a
 * field and in shared preferences, so the static state checks can read it with only a context. A
 * CANCEL is caught in onStartCommand on the calling thread and marks the running loader or
 * expander, and the worker checks those marks after loading and around expansion.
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

public class Radio76613_PlaylistManager extends IntentService {
	// -------
	// INTENTS
	// -------
	protected static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76613.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * must use these constants rather than building keys from the action prefix.
	 */
	protected static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Broadcast actions are built on ACTION_PREFIX, so each one starts with the action prefix
	 * followed by "broadcast.".
	 */
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// ----------
	// PREFERENCE
	// ----------
	private static final String PLAYLIST_MANAGER_SHAREDPREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. It is used only when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	/**
	 * Set in onCreate and used by every broadcast, so no broadcast may be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	// ------
	// STATUS
	// ------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// ---------
	// CANCELLED
	// ---------
	private volatile boolean cancelled;
	// ----------------
	// CURRENT PLAYLIST
	// ----------------
	private static Playlist currentPlaylist = null;
	// ------
	// LOADER
	// ------
	private volatile Playlist.PlaylistLoader store;
	// ---------
	// EXPANDING
	// ---------
	private volatile Playlist.PlaylistExpander expander;
    public Radio76613_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio76613_PlaylistManager");
    }
    ///////
    // API
	///////
    //------
	// LOAD
	//------
	static Intent createLoadIntent(Context context,
			 final String filename)
	{
		// The intent names this class explicitly, so it reaches this service whatever filters are
		// declared.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio76613_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist runs its staleness test only when maxAge > 0, so passing 0 accepts a file
		// of any age, even one whose timestamp is in the future.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load from file if present
		return loadIntent;
	}
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancel or error. A cancel leaves the status unchanged here; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlistLoaded = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The time is taken before loading, so age is measured from when this request
				// started, not from when the load finished.
				long currentTime = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long loadedTime = store.timestamp;
					long age = currentTime - loadedTime;
					// With the default one-day limit, a file written 90,000,000 ms ago gives age >
					// 86,400,000 and is STALE. A negative age (timestamp after now) is also STALE,
					// and a STALE file is never returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistLoaded = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlistLoaded);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistLoaded;
	}
	//------
	// SAVE
	//------
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. The error
		// broadcast then carries no filename extra when the filename was null.
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store with a save loader while the status is SAVING keeps onDestroy from
			// marking it cancelled.
			this.store = new Playlist.PlaylistLoader(playlistToSave);
			if (store != null) {
				try {
					this.store.save(this, filename);
					// SAVED is persisted before the broadcast, so a receiver that calls readStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast saved Playlist
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	//-----------------
	// PLAYLIST STATUS
	//-----------------
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the persisted value, not the instance field, so it works from any component with a
		// context. With no stored key it returns UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerSharedPreferences =
				context.getSharedPreferences(PLAYLIST_MANAGER_SHAREDPREFERENCES_NAME,
										MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null) {
			if (playlistManagerSharedPreferences.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						playlistManagerSharedPreferences.getString(
							PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	//----------------
	// BROADCAST ERROR
	//----------------
	private void broadcastError(final String filename, final String playlistId) {
		// Signal Error
		Intent loadErrorIntent = new Intent();
		loadErrorIntent.setAction(BROADCAST_ERROR);
		loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra takes the current status field, so setStatus must come before every
		// broadcastError call for receivers to see the cause.
		loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			loadErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(loadErrorIntent);
	}
	//-------------------
	// 	SMALL OPERATIONS
	//-------------------
	public static String getActionPrefix() {   			return ACTION_PREFIX;   	}
	/**
	 * The playlist is static, so it outlives each service instance. Only a successful LOAD or
	 * EXPAND sets it, and EXPAND and SAVE read it.
	 */
	static Playlist getCurrentPlaylist() {    		return currentPlaylist;    	}
	static void setCurrentPlaylist(Playlist pl) { 	currentPlaylist = pl; 		}
	//--------------
	// STATE CHECKS
	//--------------
	static boolean isExpanding(final ContextWrapper context) {			
		// Each check reads shared preferences again on every call.
		return readStatus(context) == PlaylistStatus.EXPANDING;	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {		
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {		
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;	}
    //------------------------------------------
    //  IMPLEMENTATION METHODS - LIVE CYCLE
    //------------------------------------------
 	@Override
	public void onCreate() {
 		super.onCreate();
 		// Obtained here because the service is its context, and it must exist before
 		// onHandleIntent can broadcast.
 		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
 	@Override
	public void onDestroy() {
		// Cancel LOAD or SAVE
		if (status != PlaylistStatus.SAVING && 
				store != null && (store.isPending() || store.isRunning()))
		{
			// The loader is marked cancelled by setting its state directly, except while the
			// status is SAVING, when a running save is left alone.
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel EXPAND
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Only a pending or running expander is cancelled.
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	//----------------------------
	// STARTUP (onStartCommand())
	//----------------------------
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// NB Cancel expansion or save or load has to be caught synchronously
		// (onHandleIntent() is called asynchronously from another thread)
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is set on the main thread while onHandleIntent may be running on the worker
			// thread, which is why the field is volatile. It is read after a load and before an
			// expansion.
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, so onDestroy runs and applies its own cancel checks as
			// well.
			stopSelf();
		}
		// The CANCEL intent is still handed to super, so it is queued too and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	//--------------------------------
	// HANDLE INTENT (onHandleIntent())
	//--------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
	    {
			final String action = intent.getAction();
			// LOAD PLAYLIST
			//--------------
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the one-day default applies. Intents from
				// createLoadIntent always carry 0 instead.
				final long composeMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				final Playlist loadedPlaylist;
				// A null or empty filename skips loading and ends with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, composeMaxAgeMillisecs);
				} else {
					loadedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				//--------------------
				// CHECK FOR CANCEL
				//--------------------
				// NB Cancel expansion or save or load has to be caught synchronously
				// (onHandleIntent() is called asynchronously from another thread)
				if (cancelled) {
					// A cancel flag overrides even a successful load: currentPlaylist keeps its
					// old value and only the error broadcast goes out. AudioService may already
					// have been told of the load.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				//----------------------------------
				// CHECK FOR CANCELLED LOADER/EXPANDER
				//----------------------------------
				if ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The expander field remains from an earlier EXPAND on this instance, so a
					// cancelled expander also ends this load as CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// -------------
				// BROADCAST OK
				// -------------
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// Signal Loaded Playlist
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = loadedPlaylist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
					return;
				}
				else {
				// ---------------------
				// BROADCAST LOAD ERROR
				// ---------------------		
					Intent loadErrorIntent = new Intent();
					// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					loadErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadErrorIntent.putExtra(EXTRA_STATUS, status.name());
					// The filename is included so a receiver can tell which load failed. The extra
					// may be needed for requests in flight.
					loadErrorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadErrorIntent);
					return;
				}
			}
			// EXPAND
			//-------
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is persisted before the null check, so an EXPAND with no current
				// playlist still passes through EXPANDING on its way to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// The input must come from an earlier successful LOAD or EXPAND. There is no
				// filename-based loading here.
				final Playlist playlistToExpand = Radio76613_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				final Playlist expandedPlaylist;
				// -------------------------------
				// Load file lists EXPAND playlist
				// -------------------------------
				final int initialFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int initialTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int initialDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int initialTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off. A null filename with the flag set still
				// leads to savePlaylist, which ends with ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				//--------------------
				// CHECK FOR CANCEL
				//--------------------
				if (cancelled) {
					// This cancel is caught before any resources are read or an expander is built.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// A new expander is made for each request and kept in the field, so
						// onStartCommand and onDestroy can cancel it during expand.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(initialFilesResId);
							String[] titles = resources.getStringArray(initialTitlesResId);
							String[] descriptions = resources.getStringArray(initialDescriptionsResId);
							String[] trackTypes = resources.getStringArray(initialTrackTypesResId);
							// Version, source, format and comment are copied from the current
							// playlist, so the expanded playlist keeps them.
							expander.version = playlistToExpand.version;
							expander.source = playlistToExpand.source;
							expander.format = playlistToExpand.format;
							expander.comment = playlistToExpand.comment;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// The expander's cancel mark is checked before the result, so a cancel during
				// expansion drops a playlist that was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets playlistToExpand, the object from before the expansion,
					// not expandedPlaylist.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						// Broadcast expanded Playlist
						Intent expandIntent = new Intent();
						expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE, or the save just
						// below, writes the expanded version.
						currentPlaylist = expandedPlaylist;
						expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandIntent);
					}
					if (saveAfterExpanding) {
						// The save runs after the expanded broadcast, so the persisted status then
						// moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
				}
			}
			// SAVE
			//-----
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist. If no LOAD or EXPAND has succeeded, it is
				// null and the save ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel was already handled in onStartCommand, and this is the queued copy of
				// that intent.
				;
			}
	    }
	}
	//------------------------
	// UTILITY SUB-OPERATIONS
	//------------------------	
	private void setStatus(final PlaylistStatus st) {
		// The field is written before the preference, so broadcastError sees the new value even if
		// the preference cannot be written.
		status = st;
		SharedPreferences playlistManagerSharedPreferences =
				this.getSharedPreferences(PLAYLIST_MANAGER_SHAREDPREFERENCES_NAME,
										MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerSharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, st.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new status once this returns.
				editor.commit();
			}
		}
	}
}
