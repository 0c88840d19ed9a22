/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status.
 * CANCEL is caught in onStartCommand on the main thread, so it can flag the job that is running
 * instead of waiting behind it in the queue. Every status change is kept in a volatile field and
 * also written to SharedPreferences, so the static helpers can read it from other components. The
 * loaded or expanded playlist lives in a static field: LOAD fills it, EXPAND reads and replaces
 * it, and SAVE writes it out.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio81458_PlaylistManager extends IntentService {

	/**
	 * Preferences file shared by setStatus (writer) and getStatus (reader); getPrefsName returns
	 * this name with a dot appended.
	 */
	private static final String	PREFS = "com.dorvavia.Disco.Radio.Radio81458.PlaylistManager";

    /**
     * Static so it outlives this service instance, which stops once its queue is empty; EXPAND and
     * SAVE in a later instance still read it.
     */
    private static Playlist	currentPlaylist;

    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile; cancelled is only ever set to true, so it holds for the rest
     * of this instance.
     */
    private volatile boolean						  cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so status must be set before they run.
     */
    private volatile PlaylistStatus	                  status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader		  loader;
    private volatile Playlist.PlaylistExpander		  expander;
    private LocalBroadcastManager broadcastManager;

    public Radio81458_PlaylistManager() {
        super("Radio81458_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save job, so it is not marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel must act here because onHandleIntent handles intents in order, and a queued
			// CANCEL would only be seen after the load or expand it should stop; the intent is
			// still passed on to super and ignored there.
			if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

    // Playlist-related intent methods

    /**
     * Creates an intent that starts this service to perform action Load with
     * the given parameters.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.LOAD", null, context, Radio81458_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept data of any age; intents without this extra
        // get the 24-hour default instead.
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
    			// 24 × 60 × 60 × 1000 = 86,400,000 ms.
    			final long maxAgeMillis = intent.getLongExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // default TTL 24 hours
    			if (filename != null && !"".equals(filename)) {
	    			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    			// Checked after loadPlaylist returns, because a cancel may have flagged the
	    			// loader or expander during the load; cancellation wins over any result.
	    			if (cancelled || (loader != null ? loader.isCancelled() : false) || (expander != null ? expander.isCancelled() : false)) {
	    				// loading, expanding and/or saving has been cancelled...
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else if (playlist != null) {
		            	// if there's a valid playlist, let everyone know so that the UI can be updated...
		        		if (playlist != null) {
		        			final Intent answerIntent = new Intent();
		        			answerIntent.setAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        			answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Stored before the broadcast goes out, so receivers that call
		        			// getCurrentPlaylist already see the new playlist.
		        			currentPlaylist = playlist;
		        			answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		        			answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        			broadcastManager.sendBroadcast(answerIntent);
		        		}
	            	}
	    			else {
		            	// or if there was an error loading, let everyone know...
		        		final Intent answerIntent = new Intent();
		        		answerIntent.setAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Holds the status last set by loadPlaylist (STALE, NOT_FOUND or
		        		// ERROR_LOADING).
		        		answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		            	answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		        		broadcastManager.sendBroadcast(answerIntent);
	            	}
    			}
    			else {
    				// Reached for a null or empty filename; nothing is loaded.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
            }
            else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			// Read once into a local, so a setCurrentPlaylist call during expansion does not
    			// change which playlist is expanded.
    			final Playlist sourcePlaylist =	currentPlaylist;
            	if (sourcePlaylist != null) {
	            	Resources resources = getResources();
	            	Playlist expandedPlaylist = null;
            		final String playlistId = sourcePlaylist.id;
	            	// All four resource ids default to 0, and getStringArray throws
	            	// Resources.NotFoundException for an id it cannot find, so callers must supply
	            	// every one.
	            	final int filesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
	            	// A null filename passes this check; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			// Cancelled before any work started: report and stop with no further
	    			// broadcast.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, sourcePlaylist.id);
	    				return;
	    			}
	    			else if (resources != null && sourcePlaylist != null) {
	        			// The expander takes id and name, and the lines below copy version,
	        			// source, format and comment, so the expanded playlist keeps the source
	        			// metadata.
	        			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	        			if (expander != null) {
	        				final String[] files = resources.getStringArray(filesResId);
	        				final String[] titles = resources.getStringArray(titlesResId);
	        				final String[] descriptions = resources.getStringArray(descriptionsResId);
	        				final String[] trackTypes = resources.getStringArray(trackTypesResId);
	            			expander.version = sourcePlaylist.version;
	            			expander.source = sourcePlaylist.source;
	            			expander.format = sourcePlaylist.format;
	            			expander.comment = sourcePlaylist.comment;
	            			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			}
	            	}
	            	// A cancel during expand() takes priority over whatever expand returned.
	            	if (expander != null ? expander.isCancelled() : false) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
            		}
	    			else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is passed the source playlist, not the expanded one.
            			AudioService.onPlaylistExpanded(sourcePlaylist);
	            		if (expandedPlaylist != null) {
	            			// let everyone know so that the UI can be updated...
	            			final Intent answerIntent = new Intent();
	            			answerIntent.setAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The local playlist is set here so that the save below writes the
	            			// expanded playlist.
	            			playlist = currentPlaylist = expandedPlaylist;
	            			answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            			broadcastManager.sendBroadcast(answerIntent);
	            		}
	            		if (saveAfterExpanding) {
		                    savePlaylist(playlist, filename);
		            	}
	            	}
	        		else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            }
            else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or filename ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from the given file, unless its data is older than the
     * given maximum age (a maximum age of 0 or less accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    	Playlist playlist = null;
		// Stored in the field so that a cancel or onDestroy can reach this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age compares the data's timestamp with the time of the
				// request.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					// && binds tighter than ||. Example: start 10,000,000, timestamp 9,000,000
					// gives age 1,000,000, which is at most 86,400,000, so the playlist is FRESH.
					// A negative age, from a timestamp after start, counts as STALE unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			            AudioService.onPlaylistLoaded(playlist);
			            return playlist;
					}
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Any other read error is ERROR_LOADING; playlist is still null here.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * Reads the persisted status, so it works without a running service; it returns UNKNOWN if no
	 * status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = Radio81458_PlaylistManager.getStatus(ctxt);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus status = Radio81458_PlaylistManager.getStatus(ctxt);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefsName() {
		return PREFS + ".";
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = Radio81458_PlaylistManager.getStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves a playlist to the local device.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader with one that wraps pl; onDestroy leaves it running because
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set before the broadcast so receivers that query getStatus see it.
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// let everyone know so that the UI can be updated...
					final Intent answerIntent = new Intent();
					answerIntent.setAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_SAVED");
					answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(answerIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					saved = false; // already was
				}
			}
		}
		// Reached when pl or filename is null or empty, or when save threw.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent answerIntent = new Intent();
		answerIntent.setAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.ERROR");
		answerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is now, so callers call setStatus first.
		answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			answerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(answerIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * right away; every caller runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
}
