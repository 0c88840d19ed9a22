/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus and the is... helpers
 * can read progress from any Context without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then read; with none set, they report
 * ERROR_EXPANDING or ERROR_SAVING. CANCEL skips the queue in onStartCommand and flags the running
 * loader or expander.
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

public class Radio76610_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance and read by EXPAND and SAVE; replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread, which is how a cancel reaches a running job.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistIo = null;
	
	public Radio76610_PlaylistManager()
	{
		super("Radio76610_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request whose max age of 0 turns off the staleness check, because loadPlaylist
	 * only compares ages when the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.LOAD", null, context, Radio76610_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. Status is set
	 * for each case except cancel, which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// A new loader for each call, so onStartCommand and onDestroy always flag the one that is
		// running.
		this.playlistIo = new Playlist.PlaylistLoader();
		
		// local file
		if (this.playlistIo != null)
		{
			 try
			 {
				 // Taken before the read, so the time spent loading does not add to the file's
				 // age.
				 long nowMillis = System.currentTimeMillis();
		
				 this.playlistIo.load(this, filename);
		
				 if (this.playlistIo.hasFailed())
					 this.setStatus(PlaylistStatus.ERROR_LOADING);
				 // A cancelled load returns null without changing the status; onHandleIntent
				 // detects the cancel from the loader state.
				 if (this.playlistIo.isCancelled() ||	 this.playlistIo.hasFailed())
					 return playlist;
					 
				 // For example, now 90000000 and timestamp 1000000 give an age of 89000000, above
				 // the 86400000 default, so the file is STALE; a timestamp later than now gives a
				 // negative age and is also stale.
				 long ageMilliseconds = nowMillis - this.playlistIo.timestamp;
		
				 if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0l || ageMilliseconds > maxAgeMilliseconds))
				 {
				   // stale file; beyond max. age;
				   this.setStatus(PlaylistStatus.STALE);
				   playlist = null;
					 
				 }
				 else // -- file successfully loaded and still fresh -- //
				 {
					 playlist = this.playlistIo.getPlaylist(this);
					 this.setStatus(PlaylistStatus.FRESH);
					 // AudioService hears of the playlist before onHandleIntent stores it as
					 // current and broadcasts PLAYLIST_LOADED.
					 AudioService.onPlaylistLoaded(playlist);
				 }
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
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager", Context.MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN; a stored string must name a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Action and broadcast names start with this. Extra keys use
	 * com.dorvavia.Disco.Radio.PlaylistManager.extra. instead and do not share it.
	 */
	public static String getActionPrefix()
	{
		return "com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio76610_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, null filename or empty filename goes to the else branch, which reports
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
		
			// playlistIo now holds the saver, which is why onDestroy leaves it alone while the
			// status is SAVING.
			this.playlistIo = new Playlist.PlaylistLoader(playlist);
			if (this.playlistIo == null)
				return;

      try
      {
		    // write() declares no checked exception; this keeps the IOException handler valid
		    if (false)
		      throw (IOException) null;
		    this.playlistIo.save(this, filename);
        // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver that calls getStatus sees
        // it.
        this.setStatus(PlaylistStatus.SAVED);
		
		    // broadcast PLAYLIST_SAVED
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		    this.broadcaster.sendBroadcast(broadcastIntent);
      }
      catch (IOException e)
      {
			  e.printStackTrace();
			  this.setStatus(PlaylistStatus.ERROR_SAVING);
			  this.broadcastError(filename, null);
      }
		}
		else
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the stored status is in place before the caller sends
		// its broadcast.
		SharedPreferences prefs = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_EXPANDING; null filename or id extras are left out.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio76610_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they work from any Context, even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return Radio76610_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio76610_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio76610_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not flagged during SAVING, so a save under way can finish.
		if (this.status != PlaylistStatus.SAVING && 
		    this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning()))
			// ask the loader to stop:
		  this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			// stop expanding:
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.LOAD".equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// A missing extra means 86400000 ms, one day; createLoadIntent passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
			else 
			{
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals wins over the load result, so a playlist loaded
				// just before a cancel is dropped and not made current.
				if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) ||
				                      (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so receivers of PLAYLIST_LOADED can
						// call getCurrentPlaylist.
						Radio76610_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.EXPAND".equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist unexpandedPlaylist = Radio76610_PlaylistManager.currentPlaylist; 
			if (unexpandedPlaylist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String currentPlaylistId = unexpandedPlaylist.id;
			// Each id must name a string-array resource; 0 is the value used when the extra is
			// missing.
			int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descnsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String playlistFilename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// getStringExtra gives null when the extra is absent, and "".equals(null) is false, so
			// save can be true with a null filename; savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(playlistFilename) &&
			        intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (this.cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist != null)
			{
				String[] files = null;
				String[] titles = null;
				String[] descns = null;
				String[] trackTypes = null;
				Resources res = this.getResources();
				if (res != null)
				{
					this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (expander != null)
					{
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descns = res.getStringArray(descnsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						this.expander.version = unexpandedPlaylist.version;
						this.expander.source = unexpandedPlaylist.source;
						this.expander.format = unexpandedPlaylist.format;
						this.expander.comment = unexpandedPlaylist.comment;
					  // The expander gets the unexpanded playlist's id, name, version, source,
					  // format and comment, then expands the four resource arrays and builds the
					  // new playlist.
					  playlist = this.expander.expand(files, titles, descns, trackTypes).build();
					}
				}
			}
			// A cancelled expand is reported even if build returned a playlist, and the current
			// playlist keeps its unexpanded value.
			if (this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylistId);
			}
			else if (playlist != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (playlist != null)
				{
				  Intent broadcastIntent = new Intent();
				  broadcastIntent.setAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  // The expanded playlist replaces the current one before the broadcast; the
				  // AudioService call above still receives the unexpanded one.
				  Radio76610_PlaylistManager.currentPlaylist = playlist;
				  broadcastIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				  this.broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs within the same request, so its SAVING and then SAVED or
				// ERROR_SAVING statuses follow EXPANDED.
				if (save)
					this.savePlaylist(playlist, playlistFilename);
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, currentPlaylistId);
			}
		}
		else if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.SAVE".equals(action))
		{
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Radio76610_PlaylistManager.currentPlaylist;
			String playlistFilename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			this.savePlaylist(playlist, playlistFilename);
			
		}
		else if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind the request in progress; this is what lets CANCEL interrupt it.
		if (intent != null && "com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
		  this.cancelled = true;
		  if (this.playlistIo != null)
			  // ask the loader to stop:
		    this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		  if (this.expander != null)
			  this.expander.cancel();
			// stopSelf leads to onDestroy, which flags the loader and expander again if they are
			// still running.
			this.stopSelf();
		}
	    // super still queues the CANCEL intent, which later reaches the empty branch of
	    // onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
