/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a playlist file and can reject
 * it as stale. EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus in both the volatile status
 * field and private shared preferences, so the static readStatus and is... helpers can report
 * progress to other components without a service instance. The static currentPlaylist is shared
 * state: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Results go out as local
 * broadcasts, and a CANCEL intent is caught in onStartCommand to stop the running loader or
 * expander.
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

// Manages Radio76649 playlists.
public class Radio76649_PlaylistManager extends IntentService {
	// Saved playlist state.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Current playlist.
	private static Playlist currentPlaylist; 

	// For sending local broadcasts.
	private LocalBroadcastManager broadcaster;



	// Task to load or save a playlist file.
	private volatile Playlist.PlaylistLoader fileTask;

	// Task to expand a playlist.
	private volatile Playlist.PlaylistExpander expandTask; 

	/**
	 * Only a CANCEL intent sets this, and only to true. onStartCommand sets it on the main thread
	 * while onHandleIntent runs on the worker thread, and volatile makes the write visible to the
	 * worker's checks.
	 */
	private volatile boolean cancelled; 
	
	



	
	/**
	 * The name passed to IntentService becomes the name of its worker thread.
	 */
	public Radio76649_PlaylistManager() {
		super("Radio76649_PlaylistManager");
	}


	/**
	 * Builds a LOAD intent with a max age of 0. loadPlaylist checks age only when the limit is
	 * positive, so a load started this way accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.LOAD", null, context,
						Radio76649_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}


	// Loads the playlist from the named file.
	// Returns null if the file is older than
	// maxAgeMilliseconds (when that is positive),
	// if loading was cancelled or if it failed.
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliseconds) {

		Playlist playlist = null;
		// The loader is kept in fileTask so onStartCommand and onDestroy can mark it cancelled
		// from another thread while load runs.
		fileTask = new Playlist.PlaylistLoader();

		try {
			if (fileTask != null) {
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, before = 1,000,000 and timestamp = 900,000 give an age of 100,000
				// ms, which passes a one-day limit. A timestamp later than before gives a negative
				// age, which is treated as stale.
				long before = System.currentTimeMillis();
				fileTask.load(this, filename);
				// When the loader is cancelled, null is returned and the status stays at whatever
				// the caller set, usually LOADING; when it fails, the status is ERROR_LOADING.
				if (!(fileTask.isCancelled() || fileTask.hasFailed())) {
					long loadedAt = fileTask.timestamp;
					long ageMilliseconds = before - loadedAt;
					if (maxAgeMilliseconds > 0) {
						// User only wants recent playlist.
						if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
							// Too old.
							setStatus(PlaylistStatus.STALE);
							// Return a null playlist.
							return playlist;
						}
					}

					// AudioService is told of the playlist here, before onHandleIntent stores it
					// as currentPlaylist and broadcasts PLAYLIST_LOADED.
					playlist = fileTask.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}


	// Safely reads and returns saved status enum
	// of playlist manager. This presumes that
	// the playlist manager has saved its status
	// enum in shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the preferences hold no STATUS key, as before setStatus has
		// ever run.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		String key = "STATUS";
		String defaultValue = PlaylistStatus.UNKNOWN.name();

		SharedPreferences preferences =
				context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager",
						Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(key)) {
				String valueName = preferences.getString(key, defaultValue);
				// valueOf needs an exact constant name; a stored string that matches no
				// PlaylistStatus constant throws IllegalArgumentException.
				value = PlaylistStatus.valueOf(valueName);
			}
		}

		return value;
	}


	// Prefix shared by the action names of this service.
	public static String getPreferenceKeyPrefix() {
		// The string ends with a dot, so a suffix can be appended directly: prefix + "action.LOAD"
		// equals the LOAD action that onHandleIntent matches.
		return "com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.";
	}



	/**
	 * Sets the static playlist that later EXPAND and SAVE intents read; being static, it outlives
	 * any one service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}


	// Saves the playlist to the named file and
	// broadcasts the playlist saved message, but only if it
	// completes successfully.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or missing filename fails at once with ERROR_SAVING, before
		// any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Save playlist to the named file.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				// Status moves to SAVED and PLAYLIST_SAVED is sent only if save returns without an
				// IOException. Otherwise control leaves the try block for the ERROR_SAVING path
				// below.
				fileTask.save(this, filename);				

				// Successfully saved the playlist file.
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction( 
						"com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(savedIntent); 
				return; 

			} catch (IOException e) {
				e.printStackTrace();
				// An IOException leads to this point.
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created before any intent is handled, since every result path sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// Cancel any running operations first.
		// Cancel the loader if it is still
		// pending or running, unless saving.
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while status is SAVING, so a save under way is not marked
			// cancelled. A pending or running load is marked CANCELLED, and the expander is
			// cancelled in any state.
			if (fileTask != null) {
				if (fileTask.isPending() ||
						fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A LOAD records LOADING first, so the is... helpers report it while the file is read.
			if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86,400,000 ms, one day; createLoadIntent always
				// sends 0 instead.
				final long maxAgeMilliseconds =
						intent.getLongExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// An empty or missing filename ends the job with an ERROR broadcast;
				// broadcastError leaves out the filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; 
				}

				Playlist loadedPlaylist = 
						loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel seen through the flag or either task wins over the load result. Even a
				// loaded playlist is then reported as CANCELLED_LOADING and is not stored.
				if (!(cancelled || 
						(fileTask != null && 
						fileTask.isCancelled()) ||
						(expandTask != null &&
						expandTask.isCancelled()))) {
					if (loadedPlaylist != null) {
						// App successfully loaded playlist from file.
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
									"com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes currentPlaylist before the broadcast, so
							// receivers acting on PLAYLIST_LOADED can read it through
							// getCurrentPlaylist.
							Radio76649_PlaylistManager.currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent); 
						}
						return; 
					} else {
						// Send the NOT_LOADED message.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
								"com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", 
								status.name());
						notLoadedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(notLoadedIntent); 
						return; 
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; 
				}

			} else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on currentPlaylist; with none set, it ends below with
				// ERROR_EXPANDING and no playlist ID.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = Radio76649_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// All four extras must name string-array resources. The default 0 is not a
					// valid resource ID, so Resources.getStringArray throws
					// Resources.NotFoundException when an extra is missing.
					final int filesResId =
							intent.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
							intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING
					// true, the save is then still tried and savePlaylist ends it with
					// ERROR_SAVING. An empty filename turns saving off.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					// Expanded playlist.
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// User cancelled the playlist
						// expanding operation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;

					} else if (unexpandedPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the unexpanded playlist's id, name, version,
							// source, format and comment. expand is then given the four arrays,
							// and build makes the new playlist.
							expandTask =
									new Playlist.PlaylistExpander(
											unexpandedPlaylist.id, 
											unexpandedPlaylist.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								this.expandTask.version =
										unexpandedPlaylist.version;
								this.expandTask.source =
										unexpandedPlaylist.source;
								this.expandTask.format =
										unexpandedPlaylist.format;
								this.expandTask.comment =
										unexpandedPlaylist.comment;

								expandedPlaylist = expandTask.expand(
										files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that reaches the expander while expand runs is checked after it
					// returns, so a built playlist is then dropped as CANCELLED_EXPANDING.
					if (this.expandTask != null) {
						if (expandTask.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpandedPlaylist.id);
							return; 
						} 
					}
					if (expandedPlaylist != null) {
						// Steps run in this order: EXPANDED is stored, AudioService is given the
						// unexpanded playlist, the expanded one replaces currentPlaylist and is
						// broadcast, and only then is it saved. The save moves status on to SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio76649_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent); 
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// No expanded playlist was produced.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist.
				setStatus(PlaylistStatus.SAVING);

				// SAVING is recorded before the filename is read. savePlaylist records it again,
				// or records ERROR_SAVING if currentPlaylist or the filename is missing.
				final String filename =
						intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");

				savePlaylist(Radio76649_PlaylistManager.currentPlaylist, filename);

			} else if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.CANCEL".equals( action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for a single worker thread, so a CANCEL handled in
			// onHandleIntent would wait behind the running job. Here it runs on the main thread
			// when delivered and reaches the running tasks at once.
			if ("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel loader if running.
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Cancel expander if running.
				if (expandTask != null) {
					expandTask.cancel();
				}

				// stopSelf stops the service, which runs onDestroy.
				stopSelf();
			}
		}
		// Passing the intent to super queues it for onHandleIntent; for CANCEL that branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}




	// Saves specified status enum to shared prefs.
	private void setStatus(PlaylistStatus statusEnum) {
		// The field is written first because broadcastError reads it. commit writes the
		// preferences synchronously, so readStatus in other components sees the status once this
		// returns.
		status = statusEnum;
		SharedPreferences preferences =
				getSharedPreferences("com.dorvavia.Disco.Radio.Radio76649.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", statusEnum.name());
				// Commit the edits.
				editor.commit();
			}
		}
	}



	/**
	 * The ERROR broadcast carries the current status field, so callers set the status first.
	 * Filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Return error status,
		// optional playlist filename and/or
		// optional playlist ID, if available.
		Intent errorIntent = new Intent();
		errorIntent.setAction( "com.dorvavia.Disco.Radio.Radio76649.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent); 
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	/**
	 * These checks read the stored status, not the field, so they work without a service instance.
	 * For example, after a successful load the stored FRESH makes isLoadingOrExpanding false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING ||
				savedStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING ||
				savedStatus == PlaylistStatus.EXPANDING);
	}




}
