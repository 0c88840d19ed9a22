/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and rejects it when it is older than a maximum age, EXPAND rebuilds the current
 * playlist from four string-array resources, and SAVE writes the current playlist to a file.
 * Results are kept in a static current playlist that other classes in the package share. Outcomes
 * are announced through LocalBroadcastManager broadcasts that carry the filename, playlist id or
 * status name, and each status change is also written to private SharedPreferences so readStatus
 * and its helpers can query progress. CANCEL is handled on the main thread in onStartCommand,
 * which flags and cancels the live loader or expander; the worker checks these after each step.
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
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio165048_PlaylistManager extends IntentService
{
	public Radio165048_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates for onHandleIntent.
		super("Radio165048_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// All broadcasts in this class go through this one manager, and onCreate runs before any
		// intent is delivered.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader is the object writing the file, so it is left running.
		// Otherwise a pending or running load is marked cancelled by setting its state directly.
		// The expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expansion that is already running on the worker thread. The cancel intent is
			// still passed to super below, but no branch in onHandleIntent matches it.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (this.expander != null)
					this.expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to one day: 60 × 60 × 24 ×
				// 1000 = 86,400,000 ms. createLoadIntent passes 0, which loadPlaylist treats as no
				// age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
				
				// Null and empty names both fail at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}				

				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel sources wins over the load result. A playlist that
				// finished loading is still dropped and reported as CANCELLED_LOADING.
				if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // The static playlist is replaced before the broadcast is sent, so
				        // receivers that call getCurrentPlaylist see the new one.
				        Radio165048_PlaylistManager.setCurrentPlaylist(playlist);
				        
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else // playlist == null
				{
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last LOAD or EXPAND left in the static field.
				// With nothing loaded, it fails with ERROR_EXPANDING and sends no id.
				final Playlist currentPlaylist = Radio165048_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				
				final String playlistId = currentPlaylist.id;

				// Each id names a string-array resource; a missing extra gives 0.
				final int pathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns the save off. If the filename is null and the flag
				// is set, savePlaylist rejects the name and reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;
				
				// A cancel that arrives before the resources are read stops here and reports the
				// id of the playlist that would have been expanded.
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				else
				{
					final Resources resources = this.getResources();
					if (resources != null)
					{
						this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (this.expander != null)
						{
							final String[] files = resources.getStringArray(pathsResId);
							final String[] names = resources.getStringArray(namesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the header fields of the current playlist so the playlist
							// built from the arrays keeps them; the id and name go in through the
							// constructor.
							this.expander.version = currentPlaylist.version;
							this.expander.source = currentPlaylist.source;
							this.expander.format = currentPlaylist.format;
							this.expander.comment = currentPlaylist.comment;
							
							playlist = this.expander.expand(files, names, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand returns, so a cancel during expansion discards the built
				// playlist.
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					
					return;
				}
				
				if (playlist != null)
				{						
					// The steps run in this order: set status EXPANDED, notify AudioService with
					// the playlist as it was before expansion, replace the static field, send the
					// broadcast, then do the optional save. The save's status overwrites EXPANDED.
					this.setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        Radio165048_PlaylistManager.setCurrentPlaylist(playlist);
				        
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding)
						this.savePlaylist(playlist, filename);
				}
				else // playlist == null
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever is current; savePlaylist reports ERROR_SAVING when there is no
				// current playlist or no filename.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(Radio165048_PlaylistManager.getCurrentPlaylist(), filename);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * young enough. Every other path returns null and leaves for the caller a status of STALE,
	 * NOT_FOUND or ERROR_LOADING, or the earlier LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so a cancel or onDestroy on the main thread can reach it while load
		// blocks the worker thread.
		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				final long startTime = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// The age is the load start time minus the loader's timestamp. With the
					// one-day default, a start of 100,000,000 and a timestamp of 10,000,000 give
					// an age of 90,000,000 ms, which is above 86,400,000, so the result is STALE.
					// A timestamp after the start gives a negative age, which is also STALE. A
					// limit of 0 or less skips this test.
					final long loadTimeMillis = startTime - this.loader.timestamp;
					if (maxAgeMillis > 0 && (loadTimeMillis < 0 || loadTimeMillis > maxAgeMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
						
						return null;
					}
					
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is kept apart from other I/O errors, so NOT_LOADED receivers can
				// tell NOT_FOUND from ERROR_LOADING.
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
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field with one that wraps the playlist. Because the status is now
		// SAVING, onDestroy leaves this loader running.
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		
		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
			this.broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		// The field feeds broadcast extras in this instance. The committed preference value is
		// what readStatus returns to other callers, and commit writes it synchronously before
		// setStatus returns.
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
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
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// All failures share the one ERROR action, so the status name tells receivers which step
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() { return "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager."; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * The current playlist is static, so it outlives a single service instance and is read by
	 * AudioService-related code through these package-level accessors.
	 */
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
	
	static boolean isExpanding(final ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Returns UNKNOWN when no status was ever stored. Stored values come only from setStatus,
		// which writes enum constant names that valueOf reads back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Builds an explicit LOAD intent for this service with a maximum age of 0, so the file is
		// accepted however old it is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio165048_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvavia.Disco.Radio.Radio165048.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from the actions and broadcasts. Senders and receivers
	 * must both use these constants.
	 */
	private static final String EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;
	
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
