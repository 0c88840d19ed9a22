package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled on one worker thread, one at a time. Status lives in a field and in
 * shared preferences, so the static isLoading, isBusy and isExpanding checks work without a
 * service instance and after the service has stopped.
 */
public class Radio101868_PlaylistManager extends IntentService
{
	// The current playlist, if any
	private static Playlist currentPlaylist;
	
	// Flag to indicate whether status is saving, loading, etc
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to manage reading/writing playlists to text file format
	private volatile PlaylistLoader fileStore;
	
	// Used to expand metadata-only playlists
	private volatile PlaylistExpander expander;
	
	// Used to notify the main UI thread about playlist load/save/expand results
	// and errors
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by CANCEL in onStartCommand on the main thread, and volatile so the worker thread
	 * sees it. This class never resets it, so it holds for every later intent handled by this
	 * instance.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Creates the service and names its worker thread.
	 */
	public Radio101868_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio101868_PlaylistManager");
	}

	/**
	 * Gets the current playlist (for access by other app components)
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		// Null until a LOAD or EXPAND succeeds. It is static, so it outlives a stopped service
		// instance while the process lives.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio101868_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Gets whether the stored playlist status says that a playlist is being
	 * expanded
	 * 
	 * @return true if a playlist expansion operation is in progress, or false
	 *         otherwise
	 */
	static boolean isExpanding(final ContextWrapper ctxWrapper)
	{
		// Reads the persisted status, not the instance field, so it reflects the last state
		// written by any instance.
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the stored playlist status says that a playlist is being
	 * expanded or loaded
	 * 
	 * @return true if a playlist expansion/load operation is in progress, or
	 *         false otherwise
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper)
	{
		// LOADING counts here but not in isBusy.
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether the stored playlist status says that a playlist is being
	 * saved or expanded
	 * 
	 * @return true if a playlist save/expand operation is in progress, or false
	 *         otherwise
	 */
	static boolean isBusy(final ContextWrapper ctxWrapper)
	{
		// SAVING counts here but not in isLoading.
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the prefix of this service's intent action names
	 * 
	 * @return the action name prefix
	 */
	public static String getPrefix()
	{
		// Broadcast actions are this prefix plus a suffix, e.g. prefix + "broadcast.ERROR". The
		// action strings compared in onHandleIntent spell the same prefix out in full.
		return "com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.";
	}
	
	/**
	 * Creates an intent that can be used to invoke the
	 * Radio101868_PlaylistManager to load an playlist file.
	 * 
	 * @param context the application context
	 * @param fileName the playlist file name
	 * 
	 * @return an Intent that can be used to instruct Radio101868_PlaylistManager
	 *         to load a playlist file
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		// Naming the service class makes the intent explicit, so it reaches only this service.
		Intent load = new Intent(
				"com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.LOAD",
				null, context, Radio101868_PlaylistManager.class);

		load.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				fileName);

		// A maximum age of zero accepts playlist files of any age
		long maxAgeMillisecs = 0L;

		// Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
		// default to one day.
		load.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		return load;
	}

	/**
	 * Loads the playlist from the specified file
	 * 
	 * @param fileName
	 *            the name of the playlist file to load
	 * @param maxAgeMillisecs
	 *            maximum acceptable age, specified in milliseconds
	 * 
	 * @return the loaded Playlist
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		PlaylistStatus loadError;
		Playlist playlist = null;
		// Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancel
		// reported by the loader without an exception leaves the status unchanged; such a failure
		// sets ERROR_LOADING.
		this.fileStore = new PlaylistLoader();
		
		if (this.fileStore == null)
		{
			return playlist;
		}

		// FileNotFoundException must stay above IOException, its superclass, or a missing file
		// would be reported as ERROR_LOADING.
		try
		{
			// Taken before the read, so time spent reading does not count toward the file's age.
			long currentTime = System.currentTimeMillis();
			this.fileStore.load(this, fileName);

			if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed())
			{
				// With a positive maximum age, a playlist is stale if it is
				// older than that age or its timestamp lies in the future
				long ageMillisecs = currentTime - this.fileStore.timestamp;

				// With maxAge 86,400,000 (one day), a file stamped 25 hours ago has age
				// 90,000,000, which is larger, so it is STALE. A timestamp after currentTime gives
				// a negative age, which is also STALE.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L
						|| ageMillisecs > maxAgeMillisecs))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.fileStore.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sets it as current and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (!this.fileStore.isCancelled())
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}
		catch (FileNotFoundException ioex)
		{
			// Could not find saved playlist. Not really an error.
			loadError = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			loadError = PlaylistStatus.ERROR_LOADING;
		}

		// Reached only through one of the catch blocks.
		setStatus(loadError);

		return playlist;
	}

	/**
	 * Attempts to read the current/last playlist status from shared preferences.
	 * This presumes that the preference value stored under the STATUS key
	 * corresponds to a playlist status value in the PlaylistStatus enum.
	 * @param ctxWrapper The context wrapper to use to get the shared
	 *                   preferences from.
	 * @return the current/last playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Saves the given playlist to a file with the specified file name.
	 * 
	 * @param playlist
	 *            the Playlist to save
	 * @param fileName
	 *            the name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean error = false;

		// A null playlist or a null or empty file name ends as ERROR_SAVING plus an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			// Nothing to save
			error = true;
		}
		else
		{
			// While the status is SAVING, onDestroy leaves the loader alone, so the write runs to
			// completion.
			this.setStatus(PlaylistStatus.SAVING);

			this.fileStore = new PlaylistLoader(playlist);

			if (this.fileStore == null)
			{
				return;
			}

			try
			{
				this.fileStore.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);

				// Notify other app components that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(Radio101868_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
						fileName);
				this.broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				error = true;
			}
		}

		if (error)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);

			// Notify other app components that the playlist could not be saved
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the current playlist status and persists it to shared preferences
	 * @param status the playlist status to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// broadcastError reads this field, so callers set the status before broadcasting.
		this.status = status;
		
		// Persist the status in shared preferences, where readStatus finds it
		SharedPreferences prefs = this.getSharedPreferences("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the value
				// once setStatus returns.
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * Sends an error notification message to other app components
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio101868_PlaylistManager.getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set just before, e.g. ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
				this.status.name());
		if (fileName != null)
		{
			intent.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Instantiate the broadcast manager (for use in notifying other app
		// components about playlist loading, expansion, saving, etc.)
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Interrupt any playlist file load/save or expansion operation in
		// progress
		if (this.status != PlaylistStatus.SAVING && this.fileStore != null
				&& (this.fileStore.isPending() || this.fileStore.isRunning()))
		{
			// Skipped during SAVING. A CANCEL intent in onStartCommand cancels the loader even
			// then.
			this.fileStore.state = PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.LOAD"
					.equals(action))
			{
				// Load the file/playlist
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

				// Defaults to a maximum age of one day
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					// Notify other app components that the playlist could not be loaded
					this.broadcastError(fileName, null);
					return;
				}

				Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancel wins even when a playlist
				// came back.
				if (this.cancelRequested
						|| (this.fileStore != null && this.fileStore.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()))
				{
					// Playlist load cancelled
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Notify other app components about the cancellation
					this.broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						// Notify other app components about the newly-loaded
						// playlist
						Intent broadcast = new Intent();
						broadcast.setAction(Radio101868_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new playlist.
						Radio101868_PlaylistManager
								.setCurrentPlaylist(playlist);
						broadcast.putExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
								fileName);
						broadcast.putExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// Notify other app components that the playlist could not be
					// loaded
					Intent broadcast = new Intent();
					
					// STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.setAction(Radio101868_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
							this.status.name());
					broadcast.putExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
							fileName);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				// Sets the current playlist status and persists it to shared
				// preferences
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = Radio101868_PlaylistManager
						.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null)
				{
					// Kept for the error broadcasts that follow expansion.
					String oldPlaylistId = playlistToExpand.id;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String fileName;
					boolean saveExpanded;
					boolean cancelled;
					Resources res;

					// All four array IDs are required. The default 0 is not a valid resource ID,
					// so getStringArray would throw Resources.NotFoundException.
					filesResId = intent
							.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResId = intent
							.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					fileName = intent
							.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					// An empty file name disables saving. A null one with the flag set reaches
					// savePlaylist, which reports ERROR_SAVING.
					saveExpanded = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// Checked once before expansion starts. A later cancel reaches the expander
					// through cancel().
					cancelled = this.cancelRequested;
					res = this.getResources();

					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null && res != null)
					{
						// Kick off the playlist expansion operation
						this.expander = new PlaylistExpander(
								playlistToExpand.id,
								playlistToExpand.name);

						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copy the playlist's metadata into the expander
							this.expander.version = playlistToExpand.version;
							this.expander.source = playlistToExpand.source;
							this.expander.format = playlistToExpand.format;
							this.expander.comment = playlistToExpand.comment;
							
							// Expand the playlist
							expandedPlaylist = this.expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}

					// An expander cancel takes precedence over any expanded result.
					if (this.expander != null && this.expander.isCancelled())
					{
						// Playlist expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Notify other app components about the
						// cancellation
						this.broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						// Notify the player that the playlist has
						// been expanded
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null)
						{
							// Notify other app components that the newly-expanded
							// version of the playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(Radio101868_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio101868_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast. savePlaylist then replaces the status
						// with SAVING, then SAVED or ERROR_SAVING.
						if (saveExpanded)
						{
							// Save the expanded version of the playlist if
							// requested
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						// The playlist expansion operation failed
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Notify other app components about the failed
						// playlist expansion operation
						this.broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a file name
					// nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Notify other app components about the failed playlist
					// expansion operation
					this.broadcastError(null, null);
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.SAVE"
					.equals(action))
			{
				// With no current playlist, savePlaylist replaces this status with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						Radio101868_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// See onStartCommand for code that handles CANCEL action, so
				// there's no need to do anything here.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// super.onStartCommand still queues CANCEL, and onHandleIntent ignores it. stopSelf
			// ends the service, so intents queued behind the current one are dropped.
			if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.CANCEL"
					.equals(intent.getAction()))
			{
				// onStartCommand runs on the main thread, so a cancel request
				// takes effect while onHandleIntent is still busy on the
				// worker thread.
				
				this.cancelRequested = true;

				// Cancel any currently-running operation
				if (this.fileStore != null)
				{
					this.fileStore.state = PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// Stop the service
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}	
}
