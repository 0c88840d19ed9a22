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

// Loads, expands and saves playlists.
// An IntentService does not run on the UI thread, so these long
// operations run in the background without affecting the UI.
public class Radio81461_PlaylistManager extends IntentService
{
	/**
	 * Actions supported by the intent service.
	 */
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Default max age (in millisecs) for a cached file.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day in millisecs
	/**
	 * Local broadcasts sent out.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** Sends local broadcasts to clients in the same process */
	private LocalBroadcastManager broadcaster;
	/**
	 * Extras for Intents.
	 */
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	// Name of the playlist file to load or save.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Max age of the cached file for ACTION_LOAD, in millisecs.
	// If none is specified, defaults to DEFAULT_MAX_AGE_MILLISECS.
	// If 0, the age of the cached file is not checked.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Resource IDs of the string arrays passed to the expander on ACTION_EXPAND.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Whether or not to save the playlist to the EXTRA_FILENAME file
	// after expanding it (value is boolean).
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// The PlaylistStatus value-name, sent with error and not-loaded broadcasts.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// The ID of the playlist affected by a broadcast.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Tasks for loading or saving and for expanding playlists.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * volatile because the tasks are written on the worker thread and read in onStartCommand() and
	 * onDestroy() on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Cancel flag, set when a CANCEL action arrives.
	 */
	private volatile boolean cancelled;
	/**
	 * Status of the last operation; it is also stored in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Playlist last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	public Radio81461_PlaylistManager()
	{
		// The name is used for the worker thread.
		super("Radio81461_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist file without checking
	 * the age of the cached copy.
	 *
	 * @param context Context to start the service from.
	 * @param filename Name of the playlist file to load.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, the one-day default applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist file.
	 *
	 * @param filename Name of the playlist file to load.
	 * @param maxAgeMillisecs Max age of the cached file; if 0 or less, the age is not checked.
	 * @return Loaded playlist, or null if it was not loaded or the cached file is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// The time is taken before loading, so time spent loading does not add to the
				// cache age.
				long currentTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				// If the task was cancelled, leave without touching anything; a failed read is
				// ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long cacheTime = fileTask.timestamp;
					long cacheAge = currentTime - cacheTime;
					// A maxAgeMillisecs of 0 or less skips the check. A negative age means the
					// cache time is later than now, and it counts as stale. With the one-day
					// default of 86,400,000 ms, a cache 25 hours old is 90,000,000 ms old, so it
					// is STALE and null is returned.
					if ((maxAgeMillisecs > 0L)
						&& ((cacheAge < 0) || (cacheAge > maxAgeMillisecs)))
					{
						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					// Cached info found and still fresh.
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent() replaces the current
						// playlist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!fileTask.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED with this
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot,
		// "com.dorvavia.Disco.Radio.Radio81461.PlaylistManager", and must match the name in
		// setStatus(). Keeping the status there lets static callers read it without a service
		// instance.
		SharedPreferences radioPreferences = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (radioPreferences != null)
		{
			if (radioPreferences.contains("STATUS"))
			{
				// valueOf() throws IllegalArgumentException for a stored name that is no longer a
				// PlaylistStatus constant, so renaming a constant breaks values already saved.
				status = PlaylistStatus.valueOf(radioPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is not saved. It falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null)
			{
				return;
			}
			try
			{
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only on invalid
				// input or an IOException.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Must be the same preferences name as in readStatus(), or the static status checks never
		// see what is written here.
		SharedPreferences radioPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (radioPreferences != null)
		{
			SharedPreferences.Editor editor = radioPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows. Receivers that call isExpanding() and the like then see the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so setStatus() must be called first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning()))
		{
			fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Gets data from the incoming Intent
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a cached file older than one day is not used.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load and takes priority over its result.
					// The current playlist is not replaced, even if one was loaded. The cancelled
					// flag is never cleared, so every later LOAD handled by this instance also
					// takes this branch.
					if (cancelled || ((fileTask != null) && (fileTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist(), so receivers can tell a
							// stale file from a missing or unreadable one.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
						else
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist()
								// get the new playlist.
								Radio81461_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio81461_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Radio81461_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// All four IDs must be supplied. With the default 0, getStringArray() throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Not set if the filename is zero-length.
					boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							// Get the string arrays for the expander from resources.
							Resources resources = this.getResources();
							if (resources != null)
							{
								expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expandTask != null)
								{
									String[] fileStrings = resources.getStringArray(filesResId);
									String[] titleStrings = resources.getStringArray(titlesResId);
									String[] descriptionPatterns = resources.getStringArray(descriptionsResId);
									String[] trackTypePatterns = resources.getStringArray(trackTypesResId);
									expandTask.version = currentPlaylist.version;
									expandTask.source = currentPlaylist.source;
									expandTask.format = currentPlaylist.format;
									expandTask.comment = currentPlaylist.comment;
									playlist = expandTask.expand(fileStrings, titleStrings, descriptionPatterns, trackTypePatterns).build();
								}
							}
						}
					}
					// Cancellation of the expander is checked after expand() returns and takes
					// priority over its result.
					if ((expandTask != null) && (expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist()
								// get the expanded playlist.
								Radio81461_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							// Runs after the EXPANDED broadcast, so a failed save leaves the
							// stored status at ERROR_SAVING instead of EXPANDED.
							if (saveAfterExpanding) savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is done in onStartCommand().
			}
		}
	}

	/**
	 * Cancels the running tasks as soon as a CANCEL action arrives,
	 * before it is queued for onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent() may be busy, so setting the flag and
		// the task states here can stop a running load or expand. The intent is still passed on
		// and queued, and onHandleIntent() ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (fileTask != null)
			{
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
