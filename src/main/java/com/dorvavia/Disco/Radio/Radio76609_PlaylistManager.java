/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. A load reads a playlist file, rejects it when it is older
 * than a maximum age, and on success stores it in a static holder shared with callers. An expand
 * takes that stored playlist, builds a larger one from four string-array resources, and may then
 * save it; a save writes the stored playlist to a named file. Each action records its status both
 * in a field and in private shared preferences, so the static query methods can read progress from
 * outside the running service. A cancel request is caught in onStartCommand on the calling thread,
 * where it flags the service and cancels the active loader or expander that the queued work later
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

//
// handles playlist management operations in a background service
//

public class Radio76609_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager
		broadcastManager;
	/**
	 * Static so a loaded or expanded playlist outlives the service instance; load and expand
	 * replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value given to setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader from the latest load or save, kept so a cancel intent and onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String PREFIX =
		"com.dorvavia.Disco.Radio.Radio76609.PlaylistManager.";
	
	private static final String PREFERENCES_NAME =
		"com.dorvavia.Disco.Radio.Radio76609.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private static final String
		ACTION_LOAD = PREFIX + "action.LOAD",
		ACTION_EXPAND = PREFIX + "action.EXPAND",
		ACTION_SAVE = PREFIX + "action.SAVE",
		ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String
		EXTRA_MAX_AGE_MILLISECS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILENAME = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TITLES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	;

	public static final String
		BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = PREFIX + "broadcast.ERROR"
	;
	
	public Radio76609_PlaylistManager()
	{
		super("Radio76609_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PREFIX;
	}
	/**
	 * 
	 * Reads the playlist status.
	 * 
	 * @return The playlist status from the last saved status.
	 * 
	 */
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// the status is kept in preferences so that it can be read from outside
		// the service
		
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// The stored value is an enum constant name written by setStatus and mapped back with
		// valueOf; a missing key or unavailable preferences give UNKNOWN.
		final PlaylistStatus result =
			prefs == null? PlaylistStatus.UNKNOWN:
				prefs.contains(STATUS_KEY)?
				PlaylistStatus.
				valueOf(
					prefs.getString(
						STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()
					)
				):
				PlaylistStatus.UNKNOWN
			;
			
		return result;
	}
	
	
	/**
	 * Reads the persisted status, so it reports the last status written by any instance of the
	 * service, including one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status =
			readStatus(contextWrapper);
		
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status =
			readStatus(contextWrapper);

		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	

	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent result =
			new Intent(
				ACTION_LOAD, null, packageContext, Radio76609_PlaylistManager.class
			);
		
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio76609_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// IntentService hands intents to a single worker thread one at a time, so a cancel queued
		// behind a running load would only arrive after it; checking here on the calling thread
		// lets the cancel reach the current job.
		if (intent != null)
		{
			final String
				action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state =
						Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * 
	 * After the service is stopped all data is lost. However, copies of data may be
	 * saved in static fields, which can be accessed before creating a new service.
	 * 
	 * @see android.app.Service#onDestroy()
	 * 
	 */
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so the file write is not cut off; a pending or
		// running load is marked cancelled.
		if (
			status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())
		)
		{
			// don't stop saving a file
			
			playlistLoader.state =
				Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (
			expander != null &&
			(expander.isPending() || expander.isRunning())
		)
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String
				action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before any checks, so outside readers see that work has begun
				// even when the filename then proves missing.
				setStatus(
					PlaylistStatus.LOADING
				);
				
				// get playlist file name
				
				final String
					filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// get maximum age in milliseconds
				
				final long
					maxAgeMillisecs =
						intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS
						);

				// A missing or empty name fails at once with ERROR_LOADING; the error broadcast
				// then has no filename extra when the name was null.
				if (filename == null || "".equals(filename))
				{
					setStatus(
						PlaylistStatus.ERROR_LOADING
					);
					
					broadcastError(filename, null);
					
					return;
				}
				
				// load contents of playlist file and convert into a playlist object.
				
				final Playlist playlist =
					loadPlaylist(
						filename, maxAgeMillisecs
					);
				
				// Cancellation is checked before the result: the flag, the loader's state or the
				// expander's state each mark the load CANCELLED_LOADING, even if a playlist came
				// back.
				if (
					cancelled || 
					playlistLoader != null && playlistLoader.isCancelled() ||
					expander != null && expander.isCancelled()
				)
				{
					setStatus(
						PlaylistStatus.CANCELLED_LOADING
					);
					
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// the broadcast carries the status and the file name
					
					final Intent intentLoaded =
						new Intent();

					intentLoaded.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED
					);
			
					intentLoaded.addCategory(
						Intent.CATEGORY_DEFAULT
					);
				
					// Carries STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
					intentLoaded.putExtra(
						EXTRA_STATUS, status.name()
					);
					
					intentLoaded.putExtra(
						EXTRA_FILENAME, filename
					);
					
					broadcastManager.sendBroadcast(intentLoaded);
				}
				else
				{
					// put new playlist in the current playlist holder
					
					broadcastPlaylistLoaded(
						filename, playlist
					);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				final Playlist playlist;
				
				// Expand works on the static playlist left by an earlier load; with none stored it
				// ends in ERROR_EXPANDING in the outer else branch.
				setStatus(
					PlaylistStatus.EXPANDING
				);
				
				// get current playlist
				
				playlist =
					currentPlaylist;

				if (playlist != null)
				{
					final String
						playlistID = playlist.id;
					
					// get resource ID of file names
					
					final int
						filesResID =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						
						// get resource ID of track titles
						
						titlesResID =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						
						// get resource ID of descriptions
						
						descriptionsResID =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						
						// get resource ID of track types
						
						trackTypesResID =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String
						 filename =
							intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving afterwards needs the extra set to true and a filename that is not
					// empty; both are read now but used only once expansion succeeds.
					final boolean
						saveAfterExpanding =
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// expand playlist into a new playlist object
					
					final Playlist expandedPlaylist;
					
					// A cancel that arrived before expansion began stops here, with the source
					// playlist's ID in the error broadcast.
					if (cancelled)
					{
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING
						);
					
						// append playlist ID to the error broadcast

						broadcastError(null, playlist.id);
						
						return;
					}
					else if (playlist == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						// The four resource IDs from the extras name string arrays of file IDs,
						// titles, descriptions and track types; the expander combines them with
						// the source playlist's id, name, source, version, format and comment to
						// build a new playlist.
						final Resources resources =
							getResources();

						if (resources == null)
						{
							expandedPlaylist = null;
						}
						else
						{
							// create an expander for the current playlist

							expander =
								new Playlist.PlaylistExpander(
									playlist.id, playlist.name
								);

							if (expander == null)
							{
								expandedPlaylist = null;
							}
							else
							{
								// load arrays from the resources
								
								final String[]
									fileIDs =
										resources.getStringArray(filesResID),

									titles =
										resources.getStringArray(titlesResID),
										
									descriptions =
										resources.getStringArray(descriptionsResID),
									
									trackTypes =
										resources.getStringArray(trackTypesResID)
								;

								// pass expansion parameters from the current playlist to
								// the expander
								
								expander.source =
									playlist.source;
								
								expander.version =
									playlist.version;
								
								expander.format =
									playlist.format;
								
								expander.comment =
									playlist.comment;
								
								// expand the playlist into a new playlist
								
								expandedPlaylist =
									expander.expand(
										fileIDs, titles, descriptions, trackTypes
									).build();
							}
						}
					}
						
					// Expander cancellation is tested first, so a cancel during expansion is
					// reported even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING
						);
					
						// append playlist ID to the error broadcast
						
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						// AudioService receives the original playlist, and only afterwards does
						// broadcastPlaylistExpanded replace the static holder with the expanded
						// one.
						setStatus(
							PlaylistStatus.EXPANDED
						);
						
						// pass the original playlist to the audio service
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null)
						{
							broadcastPlaylistExpanded(
								expandedPlaylist
							);
						}
						
						// Saving runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING before the next queued
						// intent starts.
						if (saveAfterExpanding)
						{
							savePlaylist(
								expandedPlaylist, filename
							);
						}
					}
					else
					{
						setStatus(
							PlaylistStatus.ERROR_EXPANDING
						);
						
						// append playlist ID to the error broadcast
						
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(
						PlaylistStatus.ERROR_EXPANDING
					);
					
					broadcastError(null, null);
				}
			}
			else if (
				ACTION_SAVE.equals(action)
			)
			{
				// Saves whatever playlist the static holder has; savePlaylist sets SAVING again
				// and deals with a null playlist or filename.
				setStatus(
					PlaylistStatus.SAVING
				);

				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips to the ERROR_SAVING path at the end,
		// the same path an IOException from the save reaches.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(
				PlaylistStatus.SAVING
			);
			
			// Holding the saving loader in the field lets onDestroy see it, where the SAVING
			// status keeps it from being cancelled.
			playlistLoader =
				new Playlist.PlaylistLoader(
					playlist
				);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);

				setStatus(
					PlaylistStatus.SAVED
				);
				
				// the broadcast carries the file name
				
				final Intent intentSaved =
						new Intent();

				intentSaved.setAction(
					BROADCAST_PLAYLIST_SAVED
				);

				intentSaved.addCategory(
						Intent.CATEGORY_DEFAULT
				);

				intentSaved.putExtra(
					EXTRA_FILENAME, filename
				);

				broadcastManager.sendBroadcast(intentSaved);
				
				// Returning here keeps a successful save out of the shared error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(
			PlaylistStatus.ERROR_SAVING
		);
	
		broadcastError(filename, null);
	}


	/**
	 * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist
	 * on this broadcast gets the new one; a null playlist sends nothing and leaves the holder
	 * unchanged.
	 */
	private void broadcastPlaylistLoaded(
		String filename,
		Playlist playlist
	)
	{
		if (playlist != null)
		{
			final Intent intentLoaded =
				new Intent();

			intentLoaded.setAction(
				BROADCAST_PLAYLIST_LOADED
			);

			intentLoaded.addCategory(
				Intent.CATEGORY_DEFAULT
			);

			currentPlaylist =
				playlist;

			// the broadcast carries the file name and the playlist ID
			
			intentLoaded.putExtra(
				EXTRA_FILENAME, filename
			);
			
			intentLoaded.putExtra(
				EXTRA_PLAYLIST_ID, playlist.id
			);

			broadcastManager.sendBroadcast(intentLoaded);
		}
	}


	private void broadcastPlaylistExpanded(
		Playlist playlist
	)
	{
		if (
			playlist != null
		)
		{
			final Intent
				intentExpanded = new Intent();

			intentExpanded.setAction(
				BROADCAST_PLAYLIST_EXPANDED
			);
			
			intentExpanded.addCategory(
				Intent.CATEGORY_DEFAULT
			);

			currentPlaylist =
				playlist;
			
			// the broadcast carries the playlist ID
			
			intentExpanded.putExtra(
				EXTRA_PLAYLIST_ID, playlist.id
			);

			broadcastManager.sendBroadcast(intentExpanded);
		}
	}

	
	/**
	 * Carries the name of the status set just before the call; the filename and playlist ID extras
	 * are added only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		final Intent intentError =
			new Intent();

		intentError.setAction(
			BROADCAST_ERROR
		);
		
		intentError.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		
		intentError.putExtra(
			EXTRA_STATUS, status.name()
		);
		
		if (filename != null)
		{
			intentError.putExtra(
				EXTRA_FILENAME, filename
			);
		}
		
		if (playlistID != null)
		{
			intentError.putExtra(
				EXTRA_PLAYLIST_ID, playlistID
			);
		}
		
		broadcastManager.
			sendBroadcast(intentError);
	}

	
	/**
	 * The field is updated first, then the preferences; commit writes synchronously, so readStatus
	 * called from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// save status to field
		
		this.status =
			status;
		
		// save status to preferences
		
		final SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor =
				prefs.edit();
			
			if (editor != null)
			{
				editor.putString(
					STATUS_KEY,
					status.name()
				);
				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Maps each outcome to a status: FileNotFoundException gives NOT_FOUND, any other IOException
	 * or a failed loader gives ERROR_LOADING, an old file gives STALE and success gives FRESH; a
	 * cancelled loader changes nothing here, leaving the caller to set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader =
			new Playlist.PlaylistLoader();
		
		if (playlistLoader == null)
		{
			return null;
		}
		
		Playlist result;
		
		try
		{
			// The current time is taken before reading, so the time spent loading does not add to
			// the measured age.
			final long
				timestamp = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				// A failed read is ERROR_LOADING; a cancel leaves the status to the caller.
				if (playlistLoader.hasFailed())
				{
					setStatus(
						PlaylistStatus.ERROR_LOADING
					);
				}
				
				result = null;
			}
			else
			{
				// check that the playlist is up to date enough
				
				final long
					playlistAge = timestamp - playlistLoader.timestamp;

				// With the default limit of 86,400,000 ms, a file stamped 1,000 ms ago loads as
				// FRESH, one stamped 90,000,000 ms ago is STALE, and a stamp later than now gives
				// a negative age and is also STALE; a limit of 0 or less skips this test.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
				{
					// the playlist wasn't loaded because it was too old
					
					setStatus(
						PlaylistStatus.STALE
					);
					
					result = null;
				}
				else
				{
					// The playlist reaches AudioService here, before onHandleIntent stores it in
					// the holder and broadcasts that it loaded.
					result =
						playlistLoader.getPlaylist(this);
					
					// the playlist was freshly loaded
					
					setStatus(
						PlaylistStatus.FRESH
					);
					
					// pass the loaded playlist to the audio service
					
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(
				PlaylistStatus.NOT_FOUND
			);
	
			result = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(
				PlaylistStatus.ERROR_LOADING
			);
	
			result = null;
		}
		
		return result;
	}
}
