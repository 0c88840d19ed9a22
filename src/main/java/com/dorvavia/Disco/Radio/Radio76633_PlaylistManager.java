/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist
 * plus string-array resources, and SAVE writes currentPlaylist through savePlaylist. Each step
 * records its PlaylistStatus in the status field and in shared preferences, so the static
 * readStatus helpers can answer without a service instance. CANCEL is handled in onStartCommand on
 * the main thread, which flags the worker and cancels the active loader or expander through the
 * volatile fields.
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

public class Radio76633_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; EXPAND
	 * uses it as its template and SAVE writes it, so it must be set before either request.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or set them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the current load or save so that a cancel can reach it; each load and
	 * each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio76633_PlaylistManager() {
		super("Radio76633_PlaylistManager");
	}

	/**
	 * Actions are built as this prefix plus a suffix such as action.LOAD, and dropping the final
	 * dot gives the shared-preferences file name used by readStatus and setStatus.
	 */
	public static String getActionPrefix() {
		return "com.dorvavia.Disco.Radio.Radio76633.PlaylistManager.";
	}

	/**
	 * Sends a max age of 0, which makes loadPlaylist skip the staleness check and accept a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.Radio76633.PlaylistManager.action.LOAD",
				null, ctx, Radio76633_PlaylistManager.class);
		intent.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), 0);
		if (sp != null && sp.contains("STATUS")) {
			String status = sp.getString("STATUS", playlistStatus.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, so both report true during an expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Carries the current status name so receivers can tell failure kinds apart; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist, or null with status ERROR_LOADING, NOT_FOUND or STALE; on a cancelled
	 * load it returns null and leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// Stored in the field before load starts so that onStartCommand or onDestroy can mark it
		// cancelled mid-read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load, so the file age is measured from when the request began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()
						|| playlistFile.hasFailed()) {
					// A failed open sets ERROR_LOADING. A cancelled one sets no status here;
					// onHandleIntent reports it.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With the default max age of 86400000 ms, a file modified 90000000 ms before now
				// is STALE, and so is one whose timestamp lies after now, which gives a negative
				// age.
				long millisecsSinceLastModification = now
						- playlistFile.timestamp;
				if (maxAgeMillis > 0
						&& (millisecsSinceLastModification < 0 || millisecsSinceLastModification > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// if the playlist is currently reading from a file, then stop it
		// abruptly
		if (playlistFile != null
				&& status != PlaylistStatus.SAVING
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// A save in progress is left to finish; only a pending or running load is stopped.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// if the playlist is currently being expanded or is loading data, then
		// stop it abruptly
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		String filename = null;
		// An action matching none of these branches leaves the status unchanged and sends nothing.
		if (getActionPrefix().concat("action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent
					.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// Without this extra the max age defaults to 86400000 ms; createLoadIntent sends 0
			// instead.
			long maxAgeMillis = intent
					.getLongExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loadPlaylist returns, so a cancel that arrives during the read wins
			// even if a playlist was produced, and is reported as CANCELLED_LOADING.
			if (cancelled || playlistFile != null && playlistFile.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated before sending, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
									filename);
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast
						.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is STALE, NOT_FOUND or ERROR_LOADING, depending on how loadPlaylist
				// stopped.
				broadcast.putExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS",
						status.name());
				broadcast
						.putExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so that a later setCurrentPlaylist call cannot change the
			// template mid-expand.
			Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = templatePlaylist.id;
			// A missing resource-id extra reads as 0, and Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			int filesResourceId = intent
					.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
							0);
			int titlesResourceId = intent
					.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
							0);
			int descriptionsResourceId = intent
					.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			int trackTypesResourceId = intent
					.getIntExtra(
							"com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

			boolean saveAfterExpanding = false;

			String saveAsFilename = intent
					.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so SAVE_AFTER_EXPANDING is still read and
			// savePlaylist then reports ERROR_SAVING; only an empty string turns saving off.
			if (!"".equals(saveAsFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
			}

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			} else if (templatePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before expanding so onStartCommand or onDestroy can
					// cancel it while expand runs.
					playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
					if (playlistExpander != null) {
						String[] fileNamesFromResource = resources
								.getStringArray(filesResourceId);
						String[] titlesFromResource = resources
								.getStringArray(titlesResourceId);
						String[] descriptionsFromResource = resources
								.getStringArray(descriptionsResourceId);
						String[] trackTypesFromResource = resources
								.getStringArray(trackTypesResourceId);
						playlistExpander.version = templatePlaylist.version;
						playlistExpander.source = templatePlaylist.source;
						playlistExpander.format = templatePlaylist.format;
						playlistExpander.comment = templatePlaylist.comment;
						newPlaylist = playlistExpander.expand(fileNamesFromResource,
								titlesFromResource, descriptionsFromResource,
								trackTypesFromResource).build();
					}
				}
			}
			// Cancellation is checked before success, so a playlist built by a cancelled expander
			// is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the template, while currentPlaylist becomes the new
				// playlist just before PLAYLIST_EXPANDED is sent.
				AudioService.onPlaylistExpanded(templatePlaylist);
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcast
							.putExtra(
									"com.dorvavia.Disco.Radio.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast on the same thread, so receivers see
				// EXPANDED before any SAVED or ERROR broadcast.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, saveAsFilename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (getActionPrefix().concat("action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds now; a null playlist or a missing filename ends
			// in ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String saveAsFilename = intent
					.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, saveAsFilename);
		} else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& getActionPrefix().concat("action.CANCEL").equals(
						intent.getAction())) {
			// Runs while onHandleIntent may be busy on the worker thread, which checks this flag
			// and the loader and expander states when loading or expanding returns.
			cancelled = true;
			// if the playlist is currently reading from a file, then stop it
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			// if the playlist is currently being expanded or is loading data,
			// then stop it
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still goes through super and is queued, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the playlistFile field lets a CANCEL reach the saver too, while onDestroy
			// leaves it alone because the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast
						.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra(
								"com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field, which this instance's broadcasts read, and shared preferences, which
	 * the static helpers read.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Save the status to the preferences
		SharedPreferences sp = getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), 0);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the stored status is current before the next
				// step broadcasts or returns.
				editor.commit();
			}
		}
	}

}
