/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. The worker shares two pieces of state with
 * the static helpers: the static current playlist and a status name. A successful load or expand
 * replaces the current playlist, and a save writes it out. The status name is stored in private
 * shared preferences on every change, so other components can ask whether work is busy. A cancel
 * intent is acted on in onStartCommand before it reaches the worker, flagging the running loader
 * and expander, which the worker checks after each step.
 */
package com.dorvavia.Disco.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76638_PlaylistManager extends IntentService {

	/**
	 * Each request action is the shared prefix plus a suffix. onHandleIntent dispatches on exact
	 * string equality, so changing getActionPrefix changes every action at once.
	 */
	private static final String ACTION_LOAD =
			Radio76638_PlaylistManager.getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND =
			Radio76638_PlaylistManager.getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE =
			Radio76638_PlaylistManager.getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL =
			Radio76638_PlaylistManager.getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with
	 * the same in-process manager see them.
	 */
	private static String ACTION_PLAYLIST_LOADED =
			Radio76638_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static String ACTION_PLAYLIST_NOT_LOADED =
			Radio76638_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static String ACTION_PLAYLIST_EXPANDED =
			Radio76638_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static String ACTION_PLAYLIST_SAVED =
			Radio76638_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static String ACTION_ERROR =
			Radio76638_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/**
	 * Carries a PlaylistStatus constant's name(), taken from the status field at send time.
	 */
	private static String EXTRA_STATUS =
			"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS";

	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set true only by a cancel intent and never cleared, so once set it stays set for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast in this class depends on that having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio76638_PlaylistManager() {
		super("Radio76638_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAge > 0. A week-old file still parses, and the 24-hour default in onHandleIntent never
	 * applies to these intents.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio76638_PlaylistManager.ACTION_LOAD,
				null, context, Radio76638_PlaylistManager.class);
		intent.putExtra(Radio76638_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio76638_PlaylistManager.EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. It also returns null when the
	 * loader ends cancelled or failed after open; a cancel leaves the status LOADING, a failure
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load playlist and update state
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the read, so age is measured from when the request
				// started, not after a slow load.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if ((true != store.isCancelled()) && (true != store.hasFailed())) {

					// If a max age > 0 was given, don't bother parsing the file if it's too stale.
					long age = now - store.timestamp;
					// For example, with maxAge 86,400,000 (24 h) and a timestamp 90,000,000 ms
					// old, age exceeds maxAge and the file is reported STALE without parsing. A
					// negative age, meaning a timestamp in the future, is also treated as stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// This catch has to come before the IOException catch, since FileNotFoundException
				// is its subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot. It must stay
		// identical to the name setStatus uses, or reads will see nothing.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Radio76638_PlaylistManager.getActionPrefix().substring(0, Radio76638_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The trailing dot lets action suffixes be appended directly; readStatus and setStatus strip
	 * it off.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76638.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later ACTION_SAVE writes and ACTION_EXPAND expands.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio76638_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast. The same happens when save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && (!filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (null == store) return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Radio76638_PlaylistManager.ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio76638_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				// This early return keeps a successful save from falling into the error path
				// below.
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call on another thread sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				Radio76638_PlaylistManager.getActionPrefix().substring(0, Radio76638_PlaylistManager.getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field rather than taking one, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio76638_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio76638_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(Radio76638_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(Radio76638_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = Radio76638_PlaylistManager.readStatus(contextWrapper);
		return localStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, because an expand may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = Radio76638_PlaylistManager.readStatus(contextWrapper);
		return (localStatus == PlaylistStatus.LOADING) ||
				(localStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = Radio76638_PlaylistManager.readStatus(contextWrapper);
		return (localStatus == PlaylistStatus.SAVING) ||
				(localStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist then holds the
		// saving loader in the same store field.
		if (status != PlaylistStatus.SAVING) {

			// Stop loading
			if (null != store) {
				if (store.isPending() || store.isRunning()) {
					// The loader is stopped by writing its state directly; onHandleIntent and
					// loadPlaylist later observe this through isCancelled().
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// Stop expanding
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio76638_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio76638_PlaylistManager.EXTRA_FILENAME);
				// The 24-hour default (1000 × 60 × 60 × 24 = 86,400,000 ms) applies only when the
				// extra is absent.
				long maxAge = intent.getLongExtra(Radio76638_PlaylistManager.EXTRA_MAX_AGE, 1000L * 60 * 60 * 24);
				if ((filename == null) || (filename.equals(""))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading finishes. A cancel that landed mid-load
				// reports CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null)
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					if (null != playlist) {
						Intent i = new Intent();
						i.setAction(Radio76638_PlaylistManager.ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						Radio76638_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(Radio76638_PlaylistManager.EXTRA_FILENAME, filename);
						i.putExtra(Radio76638_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A plain failure to load gets its own NOT_LOADED broadcast, separate from
					// ACTION_ERROR, and carries the status explaining why.
					Intent i = new Intent();
					i.setAction(Radio76638_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(Radio76638_PlaylistManager.EXTRA_STATUS, status.name());
					i.putExtra(Radio76638_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (Radio76638_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = Radio76638_PlaylistManager.currentPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids must be supplied, because a missing extra leaves the id at
				// 0, which is not a valid resource id.
				int filesResId = intent.getIntExtra(Radio76638_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Radio76638_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Radio76638_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Radio76638_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio76638_PlaylistManager.EXTRA_FILENAME);
				// An empty filename disables saving whatever the extra says. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						(!"".equals(filename) &&
						intent.getBooleanExtra(Radio76638_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

				// Cancel check
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (null != playlist) {

					// Load resources
					Resources res = getResources();
					if (null != res) {

						// Expand
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (null != expander) {
							String[] resFiles = res.getStringArray(filesResId);
							String[] resTitles = res.getStringArray(titlesResId);
							String[] resDesc = res.getStringArray(descriptionsResId);
							String[] resTypes = res.getStringArray(trackTypesResId);

							// Carry the playlist's settings over to the expander
							expander.version = playlist.version;
							expander.source = playlist.source;
							expander.format = playlist.format;
							expander.comment = playlist.comment;

							// Expand the playlist
							expandedPlaylist = expander.expand(resFiles, resTitles, resDesc, resTypes).build();
						}
					}
				}

				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs. That is checked before any success is reported.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (null != expandedPlaylist) {
						Intent i = new Intent();
						i.setAction(Radio76638_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast,
						// matching the load path.
						Radio76638_PlaylistManager.currentPlaylist = expandedPlaylist;
						i.putExtra(Radio76638_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// Save playlist
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (Radio76638_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds. If nothing was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio76638_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Radio76638_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (Radio76638_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before super queues the intent, so a cancel takes effect while
	 * the worker is still busy. The cancel intent itself is still queued and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			String action = intent.getAction();
			if (Radio76638_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != store) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation of any
				// pending or running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
