/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can poll progress through readStatus
 * and the is… helpers without binding. A load reads a file through a PlaylistLoader, rejects it if
 * too old and stores it in the static currentPlaylist. An expand builds a new playlist on top of
 * currentPlaylist from four string-array resources and may then save it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, which reaches the live loader and expander through volatile fields.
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

public class Radio76608_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Name of the shared-preferences file whose only key, STATUS, is written by setStatus and read
	 * back by readStatus.
	 */
	static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio76608.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * The four *_RES_ID extras name string-array resources for ACTION_EXPAND and default to 0 when
	 * absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	/**
	 * A long value; zero or negative turns the age check in loadPlaylist off, and when the extra
	 * is missing the load handler uses a 24-hour default.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PREFIX = "com.dorvavia.Disco.Radio.Radio76608.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager: LOADED carries filename and playlist id, NOT_LOADED
	 * carries status and filename, EXPANDED carries the id, SAVED carries the filename, and ERROR
	 * carries the status plus an optional filename or id.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Loading, expanding and saving are run in the background by this
	// IntentService.
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept so onStartCommand and onDestroy can cancel work
	 * already in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist is shared with callers through getCurrentPlaylist/setCurrentPlaylist
	 * and outlives any one service instance in the process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value setStatus wrote to preferences; onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio76608_PlaylistManager()
	{
		super("Radio76608_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent
			(ACTION_LOAD, null, context, Radio76608_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check; leaving the extra out would instead give the 24-hour
		// default.
		long maxAge = 0; // No age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	/**
	 * Returns a playlist only on the FRESH path, which also notifies AudioService; cancelled,
	 * stale, missing or unreadable files all return null with the status describing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Age is measured from before load(), so time spent opening the file is not
				// counted.
				long nowMsecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, pl stays null and the status is left as the caller set
				// it; if it fails, pl stays null and the status is ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAgeMsecs 86,400,000 (one day) and a timestamp two days old,
					// ageMsecs is 172,800,000, so the playlist is STALE; a timestamp later than
					// now gives a negative age and is also STALE.
					long ageMsecs = nowMsecs - loader.timestamp;
					if(maxAgeMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMsecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if(!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass and would
				// otherwise be swallowed as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; values written by setStatus are enum
	 * names, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(STATUS_PREFS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString
					(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String actionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio76608_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an
	 * error broadcast; only a completed save gives SAVED and BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;
		if(playlist != null && filename != null && !"".equals(filename))
		{
			ok = true;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy can see it; onDestroy leaves the loader
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if(!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readers in other components see the new status as soon as
	 * this returns; the wait falls on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(STATUS_PREFS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The is… helpers read the persisted status, so any component holding a context can ask
	 * without talking to the service.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onHandleIntent and its helpers broadcast through it and run only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Do not cancel the loader while saving.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Load the specified file, broadcast when done
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMsecs = intent.getLongExtra
					(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist loaded = null;
				if(filename != null && !"".equals(filename))
				{
					loaded = loadPlaylist(filename, maxAgeMsecs);
					// The cancelled flag is checked after the load returns, so a load that
					// finished but was cancelled meanwhile is still reported as CANCELLED_LOADING;
					// a cancelled expander from an earlier request also counts.
					if(cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loaded != null)
					{
						if(loaded != null)
						{
							// Loaded playlist
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = loaded;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra
								(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else
					{
						// If no file was loaded, then broadcast a status so
						// the receiver knows loading failed.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expand the current playlist, broadcast when done
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion uses one playlist even if setCurrentPlaylist is
				// called during it.
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				String expandedId     = null;
				if(current != null)
				{
					expandedId = current.id;
					// Each id is passed straight to getStringArray, so callers must supply all
					// four as valid string-array resources.
					int filesResId = intent.getIntExtra
						(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra
						(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra
						(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra
						(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra
							(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips the work and reports
					// CANCELLED_EXPANDING with the playlist id.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if(current != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							expander =
								new Playlist.PlaylistExpander(current.id, current.name);
							if(expander != null)
							{
								String[] files =
									r.getStringArray(filesResId);
								String[] titles =
									r.getStringArray(titlesResId);
								String[] descriptions =
									r.getStringArray(descriptionsResId);
								String[] trackTypes =
									r.getStringArray(trackTypesResId);
								// Header fields are copied from the current playlist so the
								// expanded one keeps them.
								expander.version = current.version;
								expander.source = current.source;
								expander.format = current.format;
								expander.comment = current.comment;
								expanded = expander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					
					// Covers a cancel that arrived while expand() was running.
					if(expander != null && expander.isCancelled())
					{
						// cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion, since
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);
						
						if(expanded != null)
						{
							// Broadcast that the playlist has been expanded
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bcastIntent.putExtra
								(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						
						// Goes through savePlaylist, so the status moves from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING, with a second broadcast.
						if(saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						// Reached when resources were unavailable or expansion produced nothing;
						// the id of the source playlist is reported.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				}
				else
				{
					// Nothing to expand without a current playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Save the current playlist to the specified file
				setStatus(PlaylistStatus.SAVING);
				Playlist current = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// Handled here because onHandleIntent takes one intent at a time, so a queued cancel
			// would only be seen after the running job had finished.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
