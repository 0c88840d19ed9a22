/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each job records its progress as a PlaylistStatus in shared preferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it from other components, and reports its
 * outcome through local broadcasts. The static currentPlaylist links the jobs: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand, before
 * it is queued, so it can stop a job already running.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio81460_PlaylistManager extends IntentService
{
    /**
     * With the prefix this gives
     * "com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "action.LOAD";
    private static final String ACTION_EXPAND = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "action.SAVE";
    private static final String ACTION_CANCEL = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio81460_PlaylistManager.getRadio81460_PlaylistManager() + "broadcast.PLAYLIST_SAVED";

    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written by setStatus; broadcasts read it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read by the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * These fields hold the job in progress, so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Shared across jobs and service instances: LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    public Radio81460_PlaylistManager()
    {
        super("Radio81460_PlaylistManager");
    }
          
	/**
	 * Passes max age 0, so the file is used however old it is; an intent without this extra gets a
	 * one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio81460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded, was not cancelled and the file is fresh
	 * enough. Otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND; a cancelled
	 * load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return playlist;
				// Example: a max age of one day (86,400,000 ms) and a timestamp 90,000,000 ms old
				// gives STALE. A timestamp in the future gives a negative age, which is also
				// STALE.
				long playlistAge = now - this.playlistLoader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs)))
				{
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.playlistLoader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		String statusText;
		
		preferences = wrapper.getSharedPreferences("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null)
			if (preferences.contains(KEY_STATUS))
			{
				statusText = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio81460_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio81460_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return (Radio81460_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand builds a
	 * playlist and may save it afterwards.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		PlaylistStatus status = Radio81460_PlaylistManager.readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		PlaylistStatus status = Radio81460_PlaylistManager.readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Every failure path (null playlist, null or empty filename, or IOException) ends in
	 * ERROR_SAVING and an error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success = false;
		if (playlist != null)
			if (filename != null)
				if (!"".equals(filename))
				{
					setStatus(PlaylistStatus.SAVING);
					// Replacing the loader field means a cancel during the save targets this
					// saving loader; onDestroy leaves it alone while the status is SAVING.
					this.playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (this.playlistLoader == null)
						return;
					try
					{
						this.playlistLoader.save(this, filename);
						this.setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intent);
						success = true;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}					
				}
		if (!success)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a static reader sees the new status as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio81460.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred, such as
	 * ERROR_SAVING or CANCELLED_EXPANDING.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so a save in progress when the
		// service is destroyed is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (this.playlistLoader != null)
				if ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.playlistExpander != null)
			if ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))
				this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Checked after loading, so a late cancel reports CANCELLED_LOADING even if
				// loadPlaylist already set FRESH and notified AudioService.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (null != playlist)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio81460_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is normally STALE, NOT_FOUND or ERROR_LOADING, telling
					// receivers why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on currentPlaylist; if there is none, it ends in ERROR_EXPANDING
				// without reading the extras.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = Radio81460_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (originalPlaylist != null)
				{
					playlistId = originalPlaylist.id;
					// Each missing id defaults to 0, and Resources.getStringArray(0) throws
					// NotFoundException, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is true and filename is not empty; a null filename
					// still counts and leads to ERROR_SAVING in savePlaylist.
					boolean saveAfterExpanding = !(("".equals(filename)) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the header fields so the expanded playlist keeps the
								// original's version, source, format and comment.
								this.playlistExpander.version = originalPlaylist.version;
								this.playlistExpander.source = originalPlaylist.source;
								this.playlistExpander.format = originalPlaylist.format;
								this.playlistExpander.comment = originalPlaylist.comment;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}					
					}
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, before currentPlaylist
							// is switched to the expanded one below.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (expandedPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio81460_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							// Saving after the EXPANDED broadcast overwrites the status with SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding)
								this.savePlaylist(expandedPlaylist, filename);
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds, including one set through
				// setCurrentPlaylist; null leads to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Radio81460_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, so a CANCEL can reach
	 * the loader or expander of a job already running. The CANCEL intent is still queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Prefix, ending in a dot, for the action and broadcast names.
	 */
	public static String getRadio81460_PlaylistManager()
	{
		return "com.dorvavia.Disco.Radio.Radio81460.PlaylistManager.";
	}
}
