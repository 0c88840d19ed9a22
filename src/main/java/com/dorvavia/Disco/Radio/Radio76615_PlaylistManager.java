/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time in onHandleIntent. Every step records its progress through setStatus, which keeps a
 * volatile copy and commits the name to shared preferences so that the static getStatus,
 * isLoading, isSaving and isExpanding can read it from other components with only a
 * ContextWrapper. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The static currentPlaylist links the actions: LOAD fills it, EXPAND reads it and
 * replaces it with the result, and SAVE writes it, so EXPAND and SAVE need a prior load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, through the
 * cancelled flag and the loader and expander fields.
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

//-----------------------------------------------------------------------------

public class Radio76615_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is what EXPAND and SAVE read as their
	 * input.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Only set in onCreate; every broadcast path relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * broadcastError and the not-loaded broadcast read this field, so each path calls setStatus
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker thread; it holds the loading loader or the saving loader,
	 * whichever was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	//-------------------------------------------------------------------------
	
	public Radio76615_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Radio76615_PlaylistManager");
	}

	//-------------------------------------------------------------------------
	
	static Intent createLoadIntent(Context context, String path)
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.LOAD", null, context, Radio76615_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets 86400000 ms (24 h) instead.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	//-------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String path, long maxAgeMillisecs)
	{
		// Returns the playlist only on the FRESH path; every other outcome returns null and leaves
		// the reason in status.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when loading started.
				long startTimeMillisecs = System.currentTimeMillis();
	
				loader.load(this, path);
				
				// A cancelled load returns null and leaves the status as it was (LOADING when
				// called from onHandleIntent); a failed one returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = startTimeMillisecs - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp 100000000 ms older than start give
					// an age over the limit, so STALE and null; a timestamp later than start gives
					// a negative age and is also stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and Java rejects a catch that can never be reached.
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

	//-------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			// setStatus stores name(), which valueOf turns back into the constant; a string that
			// is not a constant name would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	//-------------------------------------------------------------------------

	public static String getActionPrefix()
	{
		// The action and broadcast strings begin with this prefix; the extra keys use a different
		// one without Radio76615.
		return "com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.";
	}

	//-------------------------------------------------------------------------

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets callers supply the input that EXPAND and SAVE read.
		currentPlaylist = playlist;
	}

	//-------------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlist, String path)
	{
		// succeeded stays false if the playlist is null or the path is null or empty, so those
		// cases go straight to ERROR_SAVING and an error broadcast.
		boolean succeeded = false;
		
		if (playlist != null && path != null && !"".equals(path))
		{
			boolean success = false;
			
			// Set before saving so onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loading loader, so a CANCEL arriving now marks this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, path);
					success = true;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				
				if (success)
				{
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", path);
					
					broadcaster.sendBroadcast(broadcastIntent);
					
					succeeded = true;
				}
			}
		}
		
		if (!succeeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	//-------------------------------------------------------------------------

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// commit() writes synchronously, so a static getter called after setStatus returns sees
		// the new value; this runs on the worker thread, where blocking is acceptable.
		SharedPreferences preferences = getSharedPreferences("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	//-------------------------------------------------------------------------

	private void broadcastError(String path, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes out as-is, so callers set the error status first; a null path or
		// id is simply left out of the intent.
		broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());

		if (path != null)
		{
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", path);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	//-------------------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//-------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	//-------------------------------------------------------------------------

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also as saving in isSaving, so during an expand
		// both return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//-------------------------------------------------------------------------

	@Override public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before onStartCommand and onHandleIntent, so broadcaster is ready for
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	//-------------------------------------------------------------------------

	@Override public void onDestroy()
	{
		// If saving, leave the loader alone so saving can complete.
		
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// Marks the loader by assigning its state directly, as onStartCommand does.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	//-------------------------------------------------------------------------

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the path is checked, so isLoading is already true while the intent is
				// validated.
				setStatus(PlaylistStatus.LOADING);

				final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
								
				if (path == null || "".equals(path))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(path, maxAgeMillisecs);

					// The expander is checked too, so an expand cancelled earlier in this instance
					// also turns a later load into CANCELLED_LOADING.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
						)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before sending, so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							
							loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", path);
							loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Not loaded
						
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", path);
						
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the expansion works on a fixed input even if currentPlaylist
				// changes meanwhile.
				final Playlist inputPlaylist = currentPlaylist;
				
				String playlistId = null;
				
				if (inputPlaylist != null)
				{
					playlistId = inputPlaylist.id;

					boolean success = false;

					Playlist resultPlaylist = null;
					
					// All four array ids must be valid resources; with the default 0,
					// getStringArray throws Resources.NotFoundException, which nothing here
					// catches.
					final int fileNamesArrayResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int programTitlesArrayResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int programDescriptionsArrayResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					// An empty path disables saving, but a missing path gives null, which passes
					// this check; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// A new expander per intent, kept in the field so CANCEL and onDestroy
							// can reach it.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							
							if (expander != null)
							{
								final String[] fileNames = resources.getStringArray(fileNamesArrayResId);
								final String[] programTitles = resources.getStringArray(programTitlesArrayResId);
								final String[] programDescriptions = resources.getStringArray(programDescriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
								
								// The expander starts with only the id and name, so the remaining
								// metadata is copied over before expanding.
								expander.source = inputPlaylist.source;
								expander.version = inputPlaylist.version;
								expander.format = inputPlaylist.format;
								expander.comment = inputPlaylist.comment;
	
								resultPlaylist = expander.expand(fileNames, programTitles, programDescriptions, trackTypes).build();
								success = (resultPlaylist != null);
							}
						}
					}
				
					// Cancellation wins over success: an expand cancelled midway reports
					// CANCELLED_EXPANDING even if a result was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
					else if (!success)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
					else // success
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Passes the input playlist, not the expanded result.
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						if (resultPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = resultPlaylist;
							
							expandedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, moving status from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(resultPlaylist, path);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// playlistId is still null here, so the error broadcast carries no playlist
					// id.
					broadcastError(null, playlistId);					
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist inputPlaylist = currentPlaylist;
								
				final String path = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
								
				// With no current playlist this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(inputPlaylist, path);
			}
			else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	//-------------------------------------------------------------------------

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread before the intent is queued, so cancelling takes effect
			// at once instead of waiting behind queued work; the CANCEL intent still reaches
			// onHandleIntent, which ignores it.
			if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Asks for the service to stop right away, so onDestroy follows and also cancels a
				// pending or running expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	//-------------------------------------------------------------------------

}
