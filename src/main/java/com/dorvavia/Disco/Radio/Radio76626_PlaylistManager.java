/*
 * Background worker that loads, expands and saves a playlist one request at a time, reporting each
 * outcome as a local broadcast. The intent's action picks the branch in onHandleIntent. LOAD puts
 * its result into the static current playlist. EXPAND rebuilds that playlist from four
 * string-array resources and can chain a save, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * queries can answer without a running instance. CANCEL acts in onStartCommand on the main thread,
 * setting a volatile flag and cancelling the live loader or expander that the worker thread
 * checks.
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

public class Radio76626_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name derives from this prefix, and with its trailing dot stripped
	 * it also names the preferences file.
	 */
	public static final String		ACTION_PREFIX		= "com.dorvavia.Disco.Radio.Radio76626.PlaylistManager.";
	private static final String		ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	public static final String		BROADCAST_PREFIX	= ACTION_PREFIX + "broadcast.";
	public static final String		BROADCAST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String		BROADCAST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String		BROADCAST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR		= BROADCAST_PREFIX + "ERROR";

	private static final String		EXTRA_PREFIX		= "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	public static final String		EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME";
	public static final String		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String		EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String		EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String		EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final long		DEFAULT_MAX_AGE			  = 24l * 60l * 60l * 1000l; // 1 day

	/**
	 * Drops the final dot, giving "com.dorvavia.Disco.Radio.Radio76626.PlaylistManager" as the
	 * shared-preferences file that holds STATUS_KEY.
	 */
	private static final String		preferenceBaseName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String		STATUS_KEY = "STATUS";

	/**
	 * Process-wide playlist shared by all requests: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and it stays null until a load succeeds or setCurrentPlaylist runs.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status set; broadcasts read it for their status extra, and
	 * onDestroy checks it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading, EXPAND before building.
	 */
	private volatile boolean cancelled;

	public Radio76626_PlaylistManager()
	{
		super("Radio76626_PlaylistManager");
	}
	/**
	 * Builds an explicit intent naming this class, so the LOAD request reaches only this service.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio76626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // force it to load the file

		return(intent);
	}
	/**
	 * Returns null unless the file loads, was not cancelled or failed, and is young enough. Age is
	 * measured from before the load started. With the default max age, a file stamped 25 h ago is
	 * STALE. A timestamp in the future gives a negative age and is also STALE, unless max age is 0
	 * or less. On cancel without an exception, the caller's LOADING status is left in place; a
	 * failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long elapsedTimeMillis = currentTimeMillis - playlistLoader.timestamp;

					if(maxAgeMilliseconds <= 0l || elapsedTimeMillis >= 0l && elapsedTimeMillis <= maxAgeMilliseconds)
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in sCurrentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}
	/**
	 * Reads the persisted status, so callers get the state of the last request even with no
	 * service instance. With no stored key the result is UNKNOWN, and a stored name that matches
	 * no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceBaseName, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
		{
			String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return(status);
	}
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}
	/**
	 * Lets other code in the package install the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		sCurrentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
	 * loader wrapping the playlist writes it and the call ends in SAVED plus a SAVED broadcast, or
	 * in ERROR_SAVING plus an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Saving also goes through the shared loader field, which is why onDestroy checks for
			// SAVING before marking it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
 				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Updates the field and the preference together; commit writes synchronously, so a readStatus
	 * right after this sees the new value. Broadcasts read the field while the static queries read
	 * preferences, so both must change here.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(preferenceBaseName, Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if(preferenceEditor != null)
			{
				preferenceEditor.putString(STATUS_KEY, newStatus.name());
				preferenceEditor.commit();
			}
		}
	}
	/**
	 * The status extra is read from the field, so callers set the cancelled or error status first;
	 * receivers tell the cause apart by that name.
	 */
	private void broadcastError(String filename, String playlistId)
	{

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist()
	{
		return(sCurrentPlaylist);
	}
	/**
	 * These checks read only the persisted status, so they reflect the last status any instance
	 * wrote.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return(status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onCreate runs before any onStartCommand or onHandleIntent, and every
		// broadcast path dereferences it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// The loader is only marked cancelled when no save is running, so shutting down doesn't
		// interrupt a file write.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs this on its worker thread for one queued intent at a time, so a SAVE
		// queued after an EXPAND sees the expanded playlist.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, a file older than DEFAULT_MAX_AGE (86,400,000 ms) comes back
	            // STALE.
	            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	            if(filename == null || "".equals(filename))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else
	            {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// The load counts as cancelled if the flag is set or either the loader or the
					// most recent expander reports cancelled, and this outcome overrides whatever
					// status loadPlaylist set.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so a receiver that calls
								// getCurrentPlaylist gets this playlist.
								sCurrentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING; never FRESH.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
	            }
			}
			else
			if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				// EXPAND works only on a playlist already held from an earlier LOAD or
				// setCurrentPlaylist; with none it ends in ERROR_EXPANDING with no id in the
				// broadcast.
				playlist = sCurrentPlaylist;

				if(playlist != null)
				{
					String playlistId = playlist.id;

					// Each id must name a string-array resource; an absent extra reads as 0.
					int filesResId 		  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId 	  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename  	  = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean savePlaylist  = false;
		        	// A null filename passes this test, so the flag can still be true and
		        	// savePlaylist then reports ERROR_SAVING; only an empty string disables saving
		        	// here.
		        	if(!"".equals(filename))
		        		savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		        	// Checked before any resources are read, and the early return skips every
		        	// later outcome.
		        	if(cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
		        	}
		        	else
		        	if(playlist != null)
		        	{
			        	Resources resources = getResources();
			        	if(resources != null)
			        	{
			        		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			        		if(playlistExpander != null)
			        		{
			        			String[] files	       = resources.getStringArray(filesResId);
			        			String[] titles		   = resources.getStringArray(titlesResId);
			        			String[] descriptions  = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes    = resources.getStringArray(trackTypesResId);

			        			// Header fields are copied from the current playlist, while id and
			        			// name went to the constructor.
			        			playlistExpander.version = playlist.version;
			        			playlistExpander.source = playlist.source;
			        			playlistExpander.format = playlist.format;
			        			playlistExpander.comment = playlist.comment;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			        		}
	        			}
		        	}

					// Cancellation is tested before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						// expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
					}
					else
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(playlist);

		        		if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, for the same reason as in LOAD.
							sCurrentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if(savePlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Reached when build returned null or the resources were unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again or, for a null playlist or filename, replaces it
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else
			if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, ahead of the queued work, so a CANCEL takes
		// effect while an earlier request is still running on the worker thread.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();

				// stopSelf leads to onDestroy, which cancels again. The super call still queues
				// this CANCEL intent, which onHandleIntent ignores.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
