/*
 * Runs playlist work (load from file, expand from string-array resources, save to file, cancel)
 * off the main thread as an IntentService, one intent at a time. Each step records a
 * PlaylistStatus through setStatus into a private preferences file, which the static helpers read
 * back so other components can poll progress. The loaded or expanded playlist is kept in a static
 * field that the EXPAND and SAVE actions then work on, so a LOAD (or setCurrentPlaylist) must come
 * first. Outcomes are sent as local broadcasts. CANCEL is caught in onStartCommand on the main
 * thread and flags the loader, expander and service, which onHandleIntent checks afterwards.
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

public class Radio76628_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD   = "com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.LOAD";

	/**
	 * Age limit in milliseconds; 0 or less accepts any age, and an intent without it gets one day
	 * (86400000) in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE = "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean                            cancelled        = false;
	private          LocalBroadcastManager              broadcastManager = null;
	private volatile Playlist.PlaylistLoader            loader           = null;
	private volatile Playlist.PlaylistExpander          expander         = null;
	/**
	 * Static so the playlist outlives this service instance, which ends once its queue is empty;
	 * EXPAND and SAVE read it from here.
	 */
	private static   Playlist                           currentPlaylist  = null;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private          volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;

	public Radio76628_PlaylistManager() {
		super("Radio76628_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to start this Service to load a playlist.
	 * @param context Context for creating the intent
	 * @param filename Name of the file to load.
	 * @return Intent that will call this Service
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76628_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		// Loads started from this intent accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader reports
	 * cancelled or failed; a cancel leaves the status unchanged, a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return(playlist);
				}
				// The age is now minus the file's timestamp: with now 1,000,000,000 and a file
				// timestamp of 913,600,000 the age is 86,400,000, which passes a one-day limit
				// because only a larger age is stale. A negative age, meaning the file's timestamp
				// is in the future, is also treated as stale.
				timestamp -= loader.timestamp;
				//a max age of 0 or less means any age is accepted.
				if ((maxAgeInMillisecs > 0L) && ((timestamp < 0L) || (timestamp > maxAgeInMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return(null);
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it as current
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when no
	 * status has been stored yet; valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus  status = PlaylistStatus.UNKNOWN;
		SharedPreferences           prefs = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static public String getPrefix() {
		return("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
	 * filename. On success it broadcasts PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see the loader doing the save.
		if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcasts read it. commit writes synchronously, so a
	 * readStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences       prefs = null;
		SharedPreferences.Editor editor;

		this.status = status;
		prefs = getSharedPreferences("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so every caller sets the status first; the filename and
	 * playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast method uses this manager, so nothing may broadcast before onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so stopping the service does not mark
		// an ongoing save as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before validation, and each later outcome overwrites it.
			setStatus(PlaylistStatus.LOADING);
			final String filename       = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			final long   maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				//no filename was given.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation is checked before the result because a CANCEL can arrive while
				// loadPlaylist is running; a cancelled load reports CANCELLED_LOADING even if a
				// playlist came back.
				if (cancelled ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					//loading playlist was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing it makes later EXPAND and SAVE intents act on this playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					//loading playlist failed for another reason.
					Intent broadcast = new Intent();
					broadcast.setAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist     playlist = null;
			boolean      save     = false;
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist current = getCurrentPlaylist();
			if (current == null) {
				//there is no playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured up front so the error broadcasts below can name the playlist.
			final String playlistID    = current.id;
			final int    filesResId    = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int    titlesResId   = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int    descsResId    = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int    trackTypesId  = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename      = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a filename that is not empty; a null filename passes this
			// test and then makes savePlaylist report ERROR_SAVING.
			if (("".equals(filename) == false) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				save = true;
			}
			if (cancelled) {
				//expanding was cancelled while it was waiting to start.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				Resources resources = getResources();
				if (resources != null) {
					if ((expander = new Playlist.PlaylistExpander(current.id, current.name)) != null) {
						String[] files       = resources.getStringArray(filesResId);
						String[] titles      = resources.getStringArray(titlesResId);
						String[] descs       = resources.getStringArray(descsResId);
						String[] trackTypes  = resources.getStringArray(trackTypesId);
						// Copies the current playlist's metadata so the expanded playlist keeps
						// it.
						expander.version = current.version;
						expander.source    = current.source;
						expander.format   = current.format;
						expander.comment     = current.comment;
						playlist = expander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}
			if ((expander != null) && expander.isCancelled()) {
				//expanding was cancelled while running.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(current);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers reading getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				//expanding failed.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
		} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.CANCEL".equals(action)) {
			//cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// work already running in onHandleIntent. Nothing resets cancelled, so LOAD and EXPAND
		// intents that this instance handles afterwards report cancelled.
		if ((intent != null) && "com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return(super.onStartCommand(intent,  flags,  startId));
	}
}
