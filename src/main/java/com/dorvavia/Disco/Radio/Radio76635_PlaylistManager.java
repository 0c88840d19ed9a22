/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences under the key "STATUS", so the static
 * helpers can read progress from any context. The playlist that was loaded or expanded is kept in
 * a static field, which getCurrentPlaylist and setCurrentPlaylist share with callers. Cancel
 * requests are handled in onStartCommand on the main thread. It marks the active loader or
 * expander cancelled, and onHandleIntent then reports CANCELLED_LOADING or CANCELLED_EXPANDING.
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

public class Radio76635_PlaylistManager extends IntentService
{
	/**
	 * With its trailing dot removed, this prefix also names the SharedPreferences file that holds
	 * the status.
	 */
	private static final String ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio76635.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Filename for loading and saving.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Maximum age of the saved playlist before it counts as stale; zero or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Last status set by this instance. broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag the loader or
	 * expander cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance. The load, expand and save actions all share it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio76635_PlaylistManager()
	{
		super("Radio76635_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0, which turns off the staleness check, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context location, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, location, Radio76635_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns UNKNOWN when setStatus has stored nothing yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Same preferences name that setStatus writes to: ACTION_PREFIX without its trailing dot.
    	final SharedPreferences prefs =
    		context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
    				Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Returns the playlist only when the file is read and is fresh enough. Otherwise it returns
	 * null after setting STALE, NOT_FOUND or ERROR_LOADING. The loader is stored in the field so a
	 * cancel can reach it while the read runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus status;
			try
			{
				// Taken before the read, so the file's age is measured from the start of the
				// request.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed read sets ERROR_LOADING. A cancelled one returns with the status left
				// unchanged; onHandleIntent reports it.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				final long fileAge = startTime - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
				// startTime, fileAge exceeds the limit and the file is STALE. A negative age also
				// counts as stale unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis)
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sets currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel during the save reaches this save loader.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				boolean ok;
				try
				{
					loader.save(this, filename);
					ok = true;
				}
				catch (final IOException ex)
				{
					ok = false;
					ex.printStackTrace();
				}
				if (ok)
				{
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				}
			}
			else
				return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus calls made after this returns already see the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
    	final SharedPreferences prefs =
    		getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Carries the current status name. Filename and playlist ID are added only when non-null,
	 * which lets receivers tell which kind of request failed.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading, not just LOADING.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate()
    {
	    super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is not cancelled, so the file write is not cut short. Only a
		// pending or running load is flagged.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String actionString = intent.getAction();
			if (ACTION_LOAD.equals(actionString))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent puts
				// 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancel that arrived during the read
				// wins over any result it produced.
				if (cancelled || loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(newIntent);
					}
				}
				else
				{
					final Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					newIntent.putExtra(EXTRA_STATUS, status.name());
					newIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(newIntent);
				}
			}
			else if (ACTION_EXPAND.equals(actionString))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whichever playlist was last loaded, expanded or set. With none, it fails
				// with ERROR_EXPANDING and sends no filename or ID.
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null)
				{
					final String oldPlaylistId = oldPlaylist.id;
					// IDs default to 0, and getStringArray throws Resources.NotFoundException for
					// 0, so all four extras must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a filename other than "". A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the old playlist's ID and name and copies
							// its version, source, format and comment. The four resource arrays go
							// to expand, and build yields the new playlist.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.version = oldPlaylist.version;
								expander.source = oldPlaylist.source;
								expander.format = oldPlaylist.format;
								expander.comment = oldPlaylist.comment;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built after a
					// cancel is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist here, before currentPlaylist
						// switches to the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners learn of the
						// expansion even if the save then fails.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(actionString))
			{
				// savePlaylist sets SAVING again only when its inputs are valid. Otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(actionString))
			{
				//onStartCommand(...) takes care of cancelling.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind running work. The CANCEL intent still reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onHandleIntent reads this flag after a load and before an expansion.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
