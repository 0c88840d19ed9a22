/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist by filename,
 * optionally rejects it as stale, and stores it in the static currentPlaylist. An EXPAND rebuilds
 * that playlist from four string-array resources and can chain a save, and a SAVE writes the
 * current playlist out. LOAD, EXPAND and SAVE each record a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can check progress from any context. CANCEL is
 * caught in onStartCommand when it is delivered and flags the active loader or expander instead of
 * waiting in the queue.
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

public class Radio101871_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hold whichever loader or expander the worker thread is using, so onStartCommand and
     * onDestroy on the main thread can mark it cancelled; volatile makes each new assignment
     * visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent, and checked by the worker after loading and before expanding.
     */
    private volatile boolean cancelRequested;

	/**
	 * Shared by all callers: set by a successful LOAD or EXPAND or by setCurrentPlaylist, and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

    public Radio101871_PlaylistManager() {
        super("Radio101871_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets DEFAULT_USE_IF_OLDER_THAN_MILLIS instead.
     */
    static Intent createLoadIntent(Context context, String URI) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Radio101871_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, URI);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, leaving the outcome in status
     * for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String URI, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began and not
                // after a slow read.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, URI);
				// On cancel this returns null without setting a status, so the caller's LOADING
				// status is still in place. A failure returns null with ERROR_LOADING set.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
                // Example: with maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms before
                // timeNow, the age exceeds the limit and STALE is returned as null; a negative age
                // means a timestamp later than now and is also rejected. A maxAgeMillis of 0 or
                // less skips the check.
                long ageMillis = timeNow - loader.timestamp;
                if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				// The callback sees the new playlist before currentPlaylist is assigned, which
				// onHandleIntent does only after this method returns.
				AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to URI and broadcasts SAVE_DONE, or ERROR_SAVING through broadcastError; a
	 * null playlist or a null or empty URI fails before any loader is made.
	 */
	private void savePlaylist(Playlist playlist, String URI) {

		if (playlist == null || URI == null || "".equals(URI)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(URI, null);
			return;
		}

		// SAVING also stops onDestroy from cancelling the loader below, so a write is not cut off
		// when the service is destroyed.
		setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, URI);
            setStatus(PlaylistStatus.SAVED);
            Intent doneIntent = new Intent();
            doneIntent.setAction(ACTION_BROADCAST_SAVE_DONE);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(EXTRA_FILENAME, URI);
			broadcastManager.sendBroadcast(doneIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(URI, null);
		}
	}

    /**
     * commit writes synchronously, so once this returns readStatus in another component sees the
     * new value; the field keeps this instance's own copy for broadcasts and onDestroy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
        }
    }

	/**
	 * Reads this.status, so callers must set the failing status first; receivers tell failures
	 * apart by EXTRA_STATUS, and the filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String URI, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (URI != null) {
			errorIntent.putExtra(EXTRA_FILENAME, URI);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Works without a running service because the status lives in preferences; it keeps its last
	 * value after the service ends, and UNKNOWN comes back only when nothing was written. valueOf
	 * expects a name written by setStatus and throws on any string that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, 
																  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Radio101871_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it and onHandleIntent runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; only loads and expansions are cancelled, the loader by
        // setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Returns the same text as ACTION_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.";
	}

	static final String ACTION_PREFIX                      = "com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, so extra keys must come from these constants and
	 * not from getActionPrefix.
	 */
	static final String EXTRA_PREFIX                       = "com.dorvavia.Disco.Radio.PlaylistManager.";
	static final String ACTION_LOAD                       = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE                       = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND                     = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL                     = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_BROADCAST_LOAD_DONE        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_EXPAND_DONE      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_SAVE_DONE        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_LOAD_NOT_FOUND   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS                       = EXTRA_PREFIX + "extra.STATUS";

    static final String PREF_STATUS                        = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a LOAD intent carries no max-age
     * extra.
     */
    static final long   DEFAULT_USE_IF_OLDER_THAN_MILLIS   = 1000 * 60 * 60 * 24;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs when the intent is delivered, ahead of the queue that onHandleIntent drains one
        // intent at a time, so a cancel reaches work already in progress. super still queues the
        // intent, which onHandleIntent then ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validating, so isLoadingOrExpanding reports busy for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_USE_IF_OLDER_THAN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked before the result, so a cancelled load ends as CANCELLED_LOADING through the
            // error broadcast even if a playlist came back.
            if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
            }
            if (playlist != null) {
                
                if (playlist != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(ACTION_BROADCAST_LOAD_DONE);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					Radio101871_PlaylistManager.currentPlaylist = playlist;
                    doneIntent.putExtra(EXTRA_FILENAME, filename);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(doneIntent);
                }
            } else {
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING alike, so a failed read
                // arrives here and not as ACTION_BROADCAST_ERROR; receivers read EXTRA_STATUS to
                // tell the cases apart.
                Intent notFoundIntent = new Intent();
                notFoundIntent.setAction(ACTION_BROADCAST_LOAD_NOT_FOUND);
                notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notFoundIntent.putExtra(EXTRA_STATUS, this.status.name());
                notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notFoundIntent);
            }
			return;
        }

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
			// with none, it fails at once.
			Playlist current = Radio101871_PlaylistManager.currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured now, so the cancel and error broadcasts below name the playlist being
			// expanded.
			String playlistId = current.id;
			// Each ID defaults to 0 when absent, which is not a resource ID, so callers must
			// supply all four arrays.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; with the flag set, savePlaylist then rejects it as
			// ERROR_SAVING after the expansion succeeds.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (this.cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {

					// build the expanded playlist from the resource arrays

					this.expander = new Playlist.PlaylistExpander(current.id, current.name);
					if (this.expander != null) {

						String[] files                  = res.getStringArray(filesResID);
						String[] titles                 = res.getStringArray(titlesResID);
						String[] descriptions           = res.getStringArray(descriptionsResID);
						String[] trackTypes             = res.getStringArray(trackTypesResID); 

						// The expander starts from only the ID and name, so the remaining metadata
						// is copied from the current playlist.
						this.expander.version = current.version;
						this.expander.source = current.source;
						this.expander.format = current.format;
						this.expander.comment = current.comment;

						playlist = this.expander
												  .expand(files, titles, descriptions, trackTypes)
												  .build();
					}
				}
			}

			// Catches a cancel that arrived during expand; the flag check above only catches one
			// that came earlier.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Receives the playlist as it was before expansion, since currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(current);

				if (playlist != null) {
					Intent doneIntent = new Intent();
					doneIntent.setAction(ACTION_BROADCAST_EXPAND_DONE);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio101871_PlaylistManager.currentPlaylist = playlist;
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(doneIntent);
				}

				// Runs after the EXPAND_DONE broadcast, so the final status becomes SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String URI = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever is current; if no playlist has been loaded or set, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(Radio101871_PlaylistManager.currentPlaylist, URI);
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}

    }

}
