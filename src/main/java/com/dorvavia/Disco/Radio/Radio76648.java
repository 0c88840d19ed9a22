/*
 * Runs a radio playlist screen that keeps a list, play/pause/stop controls, a time label and a
 * track title in step with a bound audio service. It also binds an audio cache service, and
 * receives local broadcasts from both services and from a playlist manager service. The playlist
 * is either built straight from resource arrays or loaded and expanded through the manager. The
 * manager's LOADED and EXPANDED broadcasts replace the playlist field and pass the new list on to
 * the audio service. onStart binds the services and registers the receivers, and onStop saves the
 * list, cancels the cache sync, unbinds and unregisters, so service-dependent work expects to run
 * between those two calls. Context-menu items lead to a track info dialog, to setting a sound
 * behind permission checks, to sharing, and to cache download commands.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvavia.Disco.Radio.Playlist.AdvanceReason;
import com.dorvavia.Disco.Radio.Playlist.PlaylistSource;
import com.dorvavia.Disco.Radio.Playlist.RepeatMode;
import com.dorvavia.Disco.Radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio76648 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sharedMenuHelper = new AndromoActivity.ParentChecker();

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
	 * branch changes any state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
		}
	}

	// Synchronizes the audio cache state with the items of the playlist in the background.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); doInBackground reads the activity's playlist and both
		 * services through this reference, and onPostExecute reaches the list view through it.
		 */
		Radio76648 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The value built in doInBackground; true means at least one cache entry's flag or
			// status was rewritten, so the rows must be redrawn.
			Boolean changed = (Boolean) result;
			// A cancelled task skips the redraw; onStop cancels the running task, so the list is
			// not touched after the activity has stopped.
			if (!this.isCancelled()) {
				// If any items were updated, issue a notification so the list view updates
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist item and reconciles its cache entry. Pinned entries lose their flag
		 * when their file is gone, and downloaded entries either become pinned or fall back to
		 * NONE. With a bound audio service, queued entries also start downloading on an allowed
		 * network, stale PLAYING or STREAMING marks become STOPPED, and the live playback state of
		 * the current item is written. The loop checks isCancelled on each pass, so onStop's
		 * cancel ends the walk early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// In order to prevent notifications when nothing has actually changed, a flag is
			// passed back to indicate whether we have to update the list view or not.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// Read once before the loop, so a network change during the walk does not alter
				// which queued items are enqueued on this pass.
				boolean wifi = NetworkState.isDownloadAllowed();
				// Stays null when no audio service is bound; that case takes the second loop,
				// which never reads it.
				AudioItem playlingItem = null;
				boolean currentMatches = false;
				if (audioService != null) {
					currentMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (currentMatches) {
						playlingItem = audioService.getCurrentItem();
					} else {
						// Used when the service holds a different playlist. The STOPPED reset
						// below depends on currentMatches being false, not on this value, and the
						// state update needs currentMatches, so this item never decides either
						// case.
						playlingItem = AudioItem.empty();
					}
				}

				int size = playlist.size();
				if (audioService != null) {
					// Same file checks as the loop without a service, plus queued-download starts
					// and playback-state syncing, which both need the audio service.
					for (int n = 0; n < size && !this.isCancelled(); ++n) {
						AudioItem item = playlist.getItem(n);
						if (item == null)
							continue;

						String url = item.uri;
						// Is this item cached?
						boolean isPlayingItem = item.isSameAs(playlingItem);
						// Items without a cache entry skip the reconciliation but can still reach
						// the playback-state update below if they are the playing item.
						if (activity.audioCacheService.contains(url)) {
							CacheItem ci = activity.audioCacheService.getItem(url);

							// If this item is pinned, make sure the cache file exists
							if (ci.cached) {
								// A pinned item keeps its flag only when the file exists under
								// the cache path. If the check fails, the flag is cleared.
								boolean isOk = activity.audioCacheService != null
										&& ci.fileName != null
										&& ci.fileName.length() > 0
										&& new File(activity.audioCacheService
												.getFilePath(ci.fileName)).exists();
								// Clearing the flag counts as a change, so onPostExecute redraws
								// the rows.
								if (!isOk) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							// else if the item is not pinned but is marked as downloaded, make sure
							// the file is still there
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Not pinned but DOWNLOADED: an existing file promotes the entry
								// to pinned, and a missing one resets it to NONE.
								boolean isOk = activity.audioCacheService != null
										&& ci.fileName != null
										&& ci.fileName.length() > 0
										&& new File(activity.audioCacheService
												.getFilePath(ci.fileName)).exists();
								if (isOk) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								// Set in both outcomes, so any DOWNLOADED entry seen here causes a
								// redraw even when only its flag was rewritten.
								changed = true;
							}

							// If this item is queued to download and we are in a wifi network,
							// start the download
							CacheItem.CacheState state = ci.state;
							if (wifi && state == CacheItem.CacheState.QUEUED) {
								// Live streams and items not marked downloadable stay queued;
								// nothing is enqueued for them.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!currentMatches || !isPlayingItem)) {
								// A PLAYING or STREAMING mark left on an item is reset to STOPPED
								// when the service is playing another playlist, or another track
								// of this one.
								activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Runs for items with or without a cache entry, so the playing item's
						// state is written through setItemStatus in both cases.
						if (currentMatches) {
							// Update currently playing item state in cache service
							if (isPlayingItem) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									// Neither playing nor paused (for example preparing or
									// stopped): the loop moves on without writing a state for this
									// item and without flagging a change.
									continue;
								}
								activity.audioCacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; queued downloads and
					// playback states are left as they are.
					for (int n = 0; n < size && !this.isCancelled(); ++n) {
						AudioItem item = playlist.getItem(n);
						if (item == null)
							continue;

						String url = item.uri;
						// Is this item cached?
						if (activity.audioCacheService.contains(url)) {
							CacheItem ci = activity.audioCacheService.getItem(url);

							// If this item is pinned, make sure the cache file exists
							if (ci.cached) {
								boolean isOk = activity.audioCacheService != null
										&& ci.fileName != null
										&& ci.fileName.length() > 0
										&& new File(activity.audioCacheService
												.getFilePath(ci.fileName)).exists();
								if (!isOk) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							// else if the item is not pinned but is marked as downloaded, make sure
							// the file is still there
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isOk = activity.audioCacheService != null
										&& ci.fileName != null
										&& ci.fileName.length() > 0
										&& new File(activity.audioCacheService
												.getFilePath(ci.fileName)).exists();
								if (isOk) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}

				}
			}

			// Boxed because the raw-typed AsyncTask passes its result as Object; onPostExecute
			// casts it back to Boolean.
			return new Boolean(changed);
		}
	}

	// -------------------------------------------------------------------------
	// Member Data
	// -------------------------------------------------------------------------

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState, and it is compared
	 * with the no_track string to decide whether a stopped player should clear the title.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy; playback paths check it for null
	 * because it stays null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Keeps onStart from binding the cache service twice and onStop from unbinding a connection
	 * that was never made.
	 */
	private boolean audioCacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Task that runs in the background to keep the audio cache in sync on list refresh
	private CacheSyncTask cacheSyncTask;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; saved across recreation and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog sections; onPrepareDialog hides each section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The progress dialog's onPrepareDialog starts the lookup
	 * for it, and it is saved as a Parcelable so that a recreated activity treats the dialog as
	 * still showing.
	 */
	AudioItem pendingTrack;
	/**
	 * Lookup running in the background; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose metadata lookup failed with one of the two listed error codes;
	 * isNewTrackInfo compares against it so that the same stream gets the empty-info dialog
	 * instead of a new lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It enables
	 * saving in onStop, the refresh action, and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
	 * sets it false and each consumer clears it after use.
	 */
	private boolean autoPlayPending;
	private boolean activityRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, and null when no refresh action is needed; in that
	 * case startRefreshAnimation only records progressActive, so the animation can start once the
	 * menu appears.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track info dialog is shown or being prepared. It is saved across recreation, and
	 * in onCreate it makes the cached playlist load with a max age of zero.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown here. The service's instance can replace it in onServiceConnected, and the
	 * manager's last playlist can replace it on LOADED or EXPANDED broadcasts.
	 */
	private Playlist playlist;
	private CacheSession audioCacheClient;

	/**
	 * Looked up lazily and dropped in onStop; while it is null, position updates only change the
	 * time label.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	// Controls for main music screen
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Holds the index returned by StationNames.getDefaultIndex. The share fallbacks pass it to
	 * StationNames.getName to name the station in the share text.
	 */
	int accentColor = -1;

	// For MarshMallow
	private int permissionRequestType = -1;
	/**
	 * Together with permissionRequestType, this carries a pending sound request across the
	 * write-settings screen and the runtime permission dialog. A value of -1 means nothing is
	 * pending, and the result handlers reset both values.
	 */
	private int permissionRequestIndex = -1;
	/**
	 * Request codes passed to requestPermissions and values stored in permissionRequestType;
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	// For showing track info
	final static private int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Dialog ids for showDialog. Preparing the progress dialog starts the info lookup, and
	 * preparing the info dialog shows its result.
	 */
	final static private int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast, so that every message goes through one Toast instance.
	 */
	private Toast toast = null;

	/**
	 * Default tint until applyToolbarColor resolves a theme or swatch color; it colors the play,
	 * pause and stop icons and the title and time texts.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private boolean audioServiceBound = false;
	/**
	 * Keeps onStart from issuing a second bind while the first is pending; onStop clears both
	 * flags when it unbinds.
	 */
	private boolean audioServiceBindRequested = false;

	// UI flags
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate the context-menu entries and their handlers. Ringtone, notification and
	 * alarm start false, so their entries are added only if the flags are changed.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareIconVisible = true;
	/**
	 * Flipped on each blink tick; a tick shows the label when the flag is true and hides it when
	 * it is false.
	 */
	private boolean labelBlinkOn = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so dialog work posted
	 * from background callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. The first
	 * path that has both the playlist and the service plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same non-empty list, otherwise
	 * gives the service this screen's list, then plays any requested auto-play track. On
	 * disconnect, only the bound flag is cleared and audioService keeps its value.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef, and the cast assumes it is an
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;

			// This should refresh the display
			isTimeTextEnabled();
			updatePlaybackUi();

			// Paused playback of this list restarts the blinking time label, which onStop stopped.
			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Turn on blink because it is possible we are here if the screen went off while
				// the audio was paused.
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like having none, so this screen's list is
				// pushed to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// User may have reloaded activity, so use the service's version of the
						// playlist
						playlist = servicePlaylist;

						audioService.playerType = 3; // Main Music-play coming from main music screen
						audioService.setAutoPlayOnLoad(isAutoStartEnabled());
						isAutoStartEnabled();

						// Update the currently playing state in the list adapter
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3; // Main Music-play coming from main music screen
					audioService.setAutoPlayOnLoad(isAutoStartEnabled());
				}
				isAutoStartEnabled();

				// An explicit track from the intent wins over autoPlayPending; both are cleared so
				// that the track starts only once, even if the service connects again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// Reached only when no explicit track was requested.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Each time it connects, it selects the cache data files and starts a fresh CacheSyncTask, so
	 * cache states are reconciled whenever onStart binds the service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio76648_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio76648.this;
			cacheSyncTask.execute();
			isAutoStartEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheServiceBound = false;
			audioCacheClient = null;
			isAutoStartEnabled();
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Alternates visibility on each tick; the code that stops the timer also forces the
			// label visible, because a tick may have left it hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
				labelBlinkOn = !labelBlinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label. It posts itself again after
	 * 1000 ms only while the service reports playing, so after playback stops, updatePlaybackUi
	 * has to post it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the bar is still given -1 and the
				// label reads 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				isTimeTextEnabled();
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posted on the time label when there is no seek bar; onStop removes pending
					// callbacks from that label.
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's last one, NOT_LOADED falls back to expanding, and an ERROR carrying
	 * ERROR_EXPANDING stops the refresh animation. SAVED matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Manager was able to load a previously saved playlist. Make this the current one by
				// reloading the list view
				boolean matches;
				// Computed before the playlist field is replaced: the service is pointed at the
				// new list only if it had no list or held the old one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					matches = true;
				} else {
					matches = false;
				}

				// Keep the repeat setting of the replaced list and force the shuffle setting, not
				// whatever was loaded
				RepeatMode rm = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				// Shuffle comes from the saved preference first, so a toggle made before the
				// reload survives it.
				ShuffleMode sm = getPlaylistMode();

				// A null result leaves the current playlist, the list view and the service
				// untouched.
				Playlist pl = Radio76648_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;

					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// This will make sure the currently playing track is not changed if the list is being
					// updated from remote source.
					selectPlaylistSafely(playlist);

					refreshPlaylistView();

					// Save the state again to make sure shuffle & repeat settings get stored
					savePlaylist();
					// matches is never true without a service, because its first condition
					// requires audioService != null.
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // Main Music-play coming from main music screen
					}
					isSeekBarEnabled();
					isTimeTextEnabled();
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					isAutoStartEnabled();
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Manager was unable to load a previously saved playlist - request it to be
				// expanded.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Manager was able to expand the playlist. Make this the current one by
				// reloading the list view.

				boolean matches;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					matches = true;
				} else {
					matches = false;
				}

				// Keep the repeat setting of the replaced list and force the shuffle setting, not
				// whatever was loaded
				RepeatMode rm = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode sm = getPlaylistMode();

				Playlist pl = Radio76648_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// This will make sure the currently playing track is not changed if the list is being
					// updated from remote source.
					selectPlaylistSafely(playlist);

					refreshPlaylistView();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; // Main Music-play coming from main music screen
					}
					isAutoStartEnabled();
				}

				// Runs even when the manager returned no playlist, so an EXPANDED broadcast always
				// ends the refresh animation.
				stopRefreshAnimation();
			} else if (!"com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant, and valueOf throws if it names
				// none; only ERROR_EXPANDING has an effect here.
				String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Applies playback broadcasts to the controls. Every broadcast is ignored while the
		 * service plays another playlist, so these controls follow only this screen's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update playback state if are are playing the current playlist
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// Grab state and player type
				String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);

				switch (state) {
				// Pause keeps the current position on screen and starts the blinking time label.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Playing:
					isSeekBarEnabled();
					isTimeTextEnabled();
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					// Stop the blinker
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Preparing shows the new now-playing text and resets the bar and label to zero
				// before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					// Stop the blinker
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// The seek bar is looked up again because onStop drops the reference; the title is
				// cleared unless it already shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					// Stop the blinker
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Refresh list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so that their markers follow the playing
				// track.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					isTimeTextEnabled();
					int pos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isNowPlayingTextEnabled();
				// Grab the text and set in current song view
				String title = intent
						.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text is shown as the no-track string.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// Ignore attempts to set a title if we are currently stopped and
					// don't actually have any associated track name.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED passes the filter but matches no branch; only ERROR puts its
				// message in the title.
				String errorMessage = intent
						.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Fixed feature switches: the seek bar is off, the time label and now-playing text are on, and
	 * auto start is off.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAutoStartEnabled() {
		return false;
	}

	/**
	 * Same test as the inline checks in CacheSyncTask: a non-empty name whose path from the cache
	 * service exists on disk; false when the cache service is not bound.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	// Fills the track info fields from the item and, if available, the stream metadata
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// Compared by reference, so only the instance returned by StreamInfo.empty() counts as
		// no metadata.
		if (info != null && info != StreamInfo.empty()) {
			// When the stream reports a song title, it goes two line breaks below the item title.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			// Builds the status, current and unique listener, peak, max and bitrate lines from the
			// stream info; a status of 0 selects the offline string and any other value the online
			// one.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending track at once, then posts the swap from the progress dialog
	 * to the info dialog through the handler, so it runs on the UI thread even when called from a
	 * lookup callback.
	 */
	private void showShoutcastInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewTrackInfo(track.uri);
				}
			});
		}
	}

	// Hands the loaded playlist to the audio service without changing the track being played
	private void selectPlaylistSafely(Playlist newPlaylist) {
		// Does nothing when either the service or the new list is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list equals the current one, the new list keeps its own
				// index. Otherwise the new list must be the same playlist as the service's, or the
				// method returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Starts from the service list's index. If that slot does not hold the
					// service's current item, it searches the new list for the item, first with
					// indexOf and then by URI. Example: a service at index 3 whose track sits at
					// position 5 of the reloaded list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index as it
					// is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, including when
				// that list equals the current one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Seeds the manager's last-playlist slot with a list built from the expander's name, source,
	 * modes and id. It then asks the manager to expand the resource arrays and save the result to
	 * the JSON file; the EXPANDED broadcast later delivers the filled list.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio76648_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.name = "Radio76648/radio_playlist_404187_432666_76648";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		// Repeat is reset to OFF here; the EXPANDED handler restores the previous list's repeat
		// mode.
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio76648_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76648_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76648_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76648_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76648_track_types);
		intent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76648_playlist.json" );
		intent.putExtra( "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * True for a non-null URL other than the last failed one; a stream that just failed is
	 * therefore not looked up again.
	 */
	private boolean isNewTrackInfo(String badHtml) {
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * Binds the current playlist to the list adapter, creating the adapter on first use, and
	 * scrolls to the saved row. It then restarts the cache sync and, when the service is
	 * available, consumes a pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio76648));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore last position viewed
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState in the activity's own preferences, a file
			// separate from the one that holds the modes.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Only with a bound cache service; otherwise the cache connection callback starts the sync
		// when it connects.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentMatches = playlist.isSamePlaylist(servicePlaylist);

				// Auto-play never interrupts current playback: it starts only when the service is
				// stopped, or when it is paused on another playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentMatches)) {
					// This will set the new playlist in the service
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was skipped, so a requested track is tried only once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean currentMatches = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentMatches)) {
					playTrack(0);
				}
			} else {
				// With no request at all, autoPlayPending is left unchanged.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON copy if it is younger than maxAge. The answer comes
	 * back as LOADED or NOT_LOADED, and NOT_LOADED leads to expansion. A maxAge of 0 is passed
	 * while track info is showing.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.action.LOAD", null,
				this, Radio76648_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76648_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Named preference file that holds the shuffle and repeat modes, separate from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getPreferences() {
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Tries the saved preference first, then this list's mode, then the service's mode, and
	 * finally SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffle = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Writes the mode to both this list and the service's list, persists it, and shows a toast
	 * only for a non-empty message; menu callers pass null to stay silent.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously on the calling thread.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Unlike setShuffleMode, this goes through the service's setter rather than the fields of the
	 * service's playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Records the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's state and index in the activity's private preferences. Called from onPause and
	 * before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Setup icons
	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this screen's playlist.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			// The title comes from the service only when no title view is cached; onStop and
			// playTrack drop that reference, so the next call sets the title again.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// Removing the callback first keeps at most one progress update pending, since
					// several paths call this method.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The pause button shows only while playing this screen's playlist, and play shows otherwise.
	 * The buttons are looked up lazily because they come from the inflated ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * -1 asks for the toolbar theme's text color, and any other value is used as given. The
	 * theme's accent for that color then becomes secondaryColor, and primaryColor tints the
	 * controls and texts.
	 */
	private void applyToolbarColor(int color) {
		// With -1 and no toolbar theme, primaryColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseV = (ImageView) findViewById(R.id.pause);
		if (pauseV != null) {
			pauseV.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView nowPlay = (TextView) findViewById(R.id.track_title);
		if (nowPlay != null) {
			nowPlay.setTextColor(primaryColor);
		}
		final TextView currentTme = (TextView) findViewById(R.id.time_current);
		if (currentTme != null) {
			currentTme.setTextColor(primaryColor);

		}

		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's
	 * last-playlist slot, which is set just before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.action.SAVE", null, this,
				Radio76648_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76648_playlist.json");

		Radio76648_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null or empty messages show nothing; the Toast is created lazily and reused.
	 */
	private void showToast(String msg) {

		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio76648.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Lower-cased activity type plus "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * If the menu is not built yet, progressActive records the request and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * True only when the service holds a list that isSamePlaylist matches with this screen's list;
	 * many controls and broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static final int RC_WRITE_SETTINGS = 50;

	/**
	 * Below API 23 there is no separate write-settings grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen, and
	 * onActivityResult resumes with the stored type and index. Any other button, or cancelling the
	 * dialog, clears the stored values.
	 */
	private void requestWriteSettingsPermission(final int permissionType, int index) {
		permissionRequestType = permissionType;
		permissionRequestIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
								startActivityForResult(intent, RC_WRITE_SETTINGS);
								break;

							default:
								permissionRequestType = -1;
								permissionRequestIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						permissionRequestType = -1;
						permissionRequestIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission was granted, so start our operation
				if (permissionRequestType != -1 && permissionRequestIndex != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionRequestIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; only
	 * BUTTON_POSITIVE goes ahead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Second step after the write-settings check: it checks storage permission. Without the
	 * permission it shows a rationale or requests it directly, using settingType as the request
	 * code. With it, the sound is set at once and the stored request is cleared.
	 */
	private void setRingtoneWithPermission(final int settingType, int index) {
		permissionRequestType = settingType;
		permissionRequestIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
									 this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored type serves as the request code, equal to
										// settingType here, so onRequestPermissionsResult can tell
										// which sound was requested.
										ActivityCompat.requestPermissions(
												Radio76648.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestType);
										break;

									default:
										permissionRequestType = -1;
										permissionRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								permissionRequestType = -1;
								permissionRequestIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						settingType);
			}
		} else {
			// Permission already available
			switch (settingType) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromIndex(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setRingtoneFromIndex(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				setRingtoneFromIndex(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			permissionRequestType = -1;
			permissionRequestIndex = -1;
		}
	}

	/**
	 * The request code is the setting type, so each case sets the matching RingtoneManager type
	 * for the stored index, and a denial does nothing. The stored values are cleared in every
	 * case, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setRingtoneFromIndex(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setRingtoneFromIndex(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setRingtoneFromIndex(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestType = -1;
		permissionRequestIndex = -1;
	}

	// type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setRingtoneFromIndex(int index, int type) {
		// The ringtone is copied to the external storage directory, so make sure this is mounted
		String state = Environment.getExternalStorageState();
		// Stops with a toast when external storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				// Live streams cannot be used. A ringtone also needs a phone radio, while
				// notification and alarm sounds do not.
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Item, playlist folder and type go to the ringtone service, which reports back
				// through the RINGTONE_SET or ERROR broadcasts.
				Intent svcIntent = new Intent(Radio76648.this, SetRingtoneService.class);
				svcIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
				svcIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				svcIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(svcIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no cellular
	 * radio.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, and pause and
	 * stop send service actions. Prev and next go to the service only when it is playing this
	 * list; otherwise they move this list's cursor and redraw. Shuffle and repeat cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Main player
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3; // Main Music-play coming from main music screen

				Intent svcIntent = new Intent(audioService.getPlayAction(),
					null, Radio76648.this,
					audioService.getClass());
				// Without a playlist the service is told to start at index 0.
				svcIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				svcIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

				startService(svcIntent);

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent svcIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent svcIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent svcIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent svcIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		}

		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist counts
			// as OFF, so the first press selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}

		}
	}

	// -------------------------------------------------------------------------
	// Overrides
	// -------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached with the "material"
		// argument.
		return sharedMenuHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, and restores
	 * track info and refresh state from the saved bundle. It then prepares the playlist:
	 * expandable lists are loaded from the manager's cache and others are built from resources
	 * right away. If the manager is already busy, its broadcasts will supply the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76648_activity_title);

		ViewStub musicIncludeViewStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicIncludeViewStub != null) {
			int id = R.layout.radio_controls;
			musicIncludeViewStub.setLayoutResource(id);
			// NO_ID keeps the inflated layout's own ids, so the lookups for play, pause and stop
			// find the controls.
			musicIncludeViewStub.setInflatedId(View.NO_ID);

			View inflated = musicIncludeViewStub.inflate();
			if (inflated == null) {
				musicIncludeViewStub.setVisibility(View.GONE);
			}
		}

		// Music Container
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(Radio76648.this);
		}

		// This local shadows the field and also becomes true when a lookup was pending, while the
		// field keeps the saved value; both are checked before loading the cache.
		boolean showingTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		// Process incoming intent
		{
			Intent intent = getIntent();
			// Intent extras are read only on a fresh start, so a recreated activity does not
			// auto-play a second time.
			if (intent != null && savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

				intent.getBooleanExtra("fromNotification", false);
			}

		}

		autoPlayPending = false;

		// Playlist prep

		if (!Radio76648_PlaylistManager
				.isLoading(this)) {
			// Expandable lists are loaded from the manager's saved copy, and the refresh action is
			// turned on for them.
			playlistExpandable = Playlist.isExpandable(Radio76648.this, R.array.Radio76648_track_types, R.array.Radio76648_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// We load a saved copy from cache if possible. Pass 0 if the track info dialog is
				// currently showing or being prepared.
				loadPlaylistFromCache((!Radio76648.this.showingTrackInfo
										&& !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS
										: 0);
			} else {
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( Radio76648.this );
				expander.name = "Radio76648/radio_playlist_404187_432666_76648";
				// fromResources returns the expander to use, so its result replaces the local
				// before the remaining fields are set.
				expander = expander.fromResources(this, R.array.Radio76648_track_files, R.array.Radio76648_track_titles,R.array.Radio76648_track_descriptions, R.array.Radio76648_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Manager is busy with the playlist
			if (savedInstanceState == null) {
				// On a fresh start the expandability flags are computed here; after recreation
				// they come from the saved bundle.
				playlistExpandable = Playlist.isExpandable(Radio76648.this,
						R.array.Radio76648_track_types,
						R.array.Radio76648_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio76648_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio76648.this, adContainer);

		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
	}

	/**
	 * The info dialog's view is inflated on each creation and kept in trackInfoView, so that
	 * onPrepareDialog and onSaveInstanceState can reach its views. Closing it with OK or by
	 * cancelling clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			// Cancelling the progress dialog cancels a running lookup, forgets the pending track
			// and removes the dialog.
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned as an action when its icon is enabled and removed otherwise. The refresh
	 * item is kept only when needed, and an expansion requested before the menu existed starts its
	 * animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareIconVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A base of -1 leaves the controls background alone. The accent is passed on in every case,
	 * and applyToolbarColor treats -1 as a request for the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int base, int accent) {
		if (base != -1) {
			toolbarColor = base;
			LinearLayout llParent = (LinearLayout) findViewById(R.id.music_controls);
			if (llParent != null) {
				llParent.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accent);
	}

	/**
	 * Binds the audio service once, guarded by both flags, and binds the cache service, registers
	 * the three local receivers, then refreshes the controls; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);


		// Bind to the audio service if we have not already done so
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent audioStartIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
					null, this, AudioService.class);
			audioStartIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; the playback state then arrives
			// through onServiceConnected.
			bindService(audioStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!audioCacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Only for expandable lists: a list that the manager left EXPANDED is expanded again, and a
	 * SAVED one is reloaded from the cache if it is younger than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio76648_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then undoes
	 * the bindings and registrations made in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist to make sure state of shuffle, repeat, etc. is still stored
		if (playlistExpandable
				&& !Radio76648_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Interrupt and throw away cache sync task if we are running
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the worker; its loop also checks isCancelled on each
			// pass.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		if (audioCacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updates stop here; after the next bind onServiceConnected
		// starts them again while paused or playing.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Cached views are dropped, so the next updates look them up again.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and playback state are saved on every pause, not only when the activity
	 * stops.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores what onCreate reads back: the pending lookup, the last failed URL, the dialog texts
	 * and scroll offset, the refresh flags, expandability and the title. The scroll offset is read
	 * from the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Keep track of whether the track info dialog is showing and where it was scrolled to
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	/**
	 * Cancels any info lookup; audioService is cleared here rather than in onStop, so the
	 * reference stays set between stop and destroy.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;


		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio76648.this, adContainer);
	}

	/**
	 * For the info dialog, fills each section and hides the empty ones. For the progress dialog,
	 * starts the lookup for pendingTrack: stream metadata for live streams, embedded tags for
	 * assets, and file info otherwise. Their results replace the progress dialog with the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, separator and text of a section are shown or hidden together; album,
				// year, stream info and description repeat the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after layout, when the restored
							// offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			// With no pending track there is nothing to fetch, and the progress dialog is removed
			// through the handler below.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// Live streams get their info from the stream metadata
					if (isNewTrackInfo(track.uri)) {
						pendingTrack = track;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								showShoutcastInfo(track, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only codes -3 and -1 keep the failed URL in lastBadHtml.
								if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
									lastBadHtml = url;
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
						return;
					}
					// A URL that failed last time skips the network lookup and shows the item's
					// own title and description.
					showShoutcastInfo(track, StreamInfo.empty());
					return;
				}

				pendingTrack = track;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// Without track info, artist, album and year are blank.
						String title = trackInfo != null ? trackInfo.title : null;
						String album = trackInfo != null ? trackInfo.album : "";
						String artist = trackInfo != null ? trackInfo.artist : "";
						String year = trackInfo != null ? trackInfo.year : "";
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						// An empty tag title falls back to the playlist item's title.
						trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
					}
				};
				// Assets are opened under the playlist folder, joined with a slash when the folder
				// is non-empty; for example folder "music" and uri "a.mp3" open "music/a.mp3".
				if (track.isAsset()) {
					MetadataLoader task = new MetadataLoader(listener);
					trackInfoTask = task;
					try {
						String url = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// An unreadable asset still opens the info dialog, filled from the
						// playlist item alone.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
									fillTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				// Tracks that are not assets are looked up by their URI.
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{track.uri});
				return;
			}
			// Reached only without a pending track; the progress dialog is removed on a later pass
			// of the UI thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	// -------------------------------------------------------------------------
	// Action receiving methods
	// -------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat, refresh, stop and share items mark themselves handled. The shuffle items leave
	 * handled false, so after setting the mode they also go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		// This item only shows the no-current-track message.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode( ShuffleMode.SHUFFLE, null );
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.refresh) {

				// The visible row is saved before the list is expanded again from resources.
				savePlaybackState();

				expandPlaylist();
				// Analytics
				getEventName();
				getActivityTitleForAnalytics();


			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		} else if (id == R.id.share) {
			// Prefers the service's now-playing text plus the current item's shareable URI;
			// without a service track, it uses this list's current item. An empty result falls
			// back to listening to the station name.
			String shareBody = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, trackName);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (shareBody.length() > 0) {
						shareBody += " ";
					}
					shareBody += currentItem.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareBody = buildShareText(currentItem);
				}
			}

			if (shareBody.length() == 0) {
				String accentName = StationNames.getName(Radio76648.this, accentColor);
				shareBody = getString(R.string.listening_to, accentName);
			}

			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(sendIntent);

			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true; // Was handled by parent class.
			}
		}

		return handled ? true : false;
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack( index );


		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries by group id, with the row position as the item id: 6 for track info, 1 for
	 * ringtone, 2 for notification, 3 for alarm and 4 for share. onContextItemSelected dispatches
	 * on the same group ids.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			// Set title based on item if possible
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add( 6, pos, 0,
						R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in
			// setRingtoneFromIndex.
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, pos, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the list position and the group id selects the action. Besides the
	 * groups added above, groups 11 to 19 cover downloads, cache entries and playback commands.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			// Track info
			case 6:
				// Showing the progress dialog triggers onPrepareDialog, which starts the lookup
				// for pendingTrack.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrack = track;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				return true;

			// Set as ringtone
			case 1:
				// Each sound type first needs the system write-settings grant. Without it the user
				// is sent to the settings screen, and the request resumes in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
					}
				}
				return true;

			// Set as notification sound
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
					}
				}
				return true;

			// Set as alarm sound
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
					}
				}
				return true;

			// Share
			case 4:
				if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String shareBody = buildShareText(shareItem);
								if (shareBody.length() == 0) {
									String accentName = StationNames.getName( Radio76648.this, accentColor);
									shareBody = getString( R.string.listening_to, accentName);
								}

								intent = new Intent(
										android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT,
										shareBody);

							} else {
									Toast.makeText(Radio76648.this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();

							}
						} else {

								Toast.makeText(Radio76648.this,
										R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();

						}
						if (intent != null) {
							startActivity(intent);
						}
				}
				return true;

			// Download and play
			case 11:
				// Builds a play intent for the service and a pending load intent for the saved
				// playlist, wraps the play intent in a PendingIntent, and hands it to the download
				// request. Without a bound cache service, the same request is sent as a DOWNLOAD
				// intent with autoplay set.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable()
							&& !track.type.isLiveStream()) {
						// Separate request codes keep the two PendingIntents from matching and
						// replacing each other.
						int nextId = IdGenerator.next();
						Playlist pl = playlist;
						String title = track.title;

						Intent playIntent = new Intent(
								"com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
								index);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra(
									"com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
									pl.id);
						}

						playIntent
								.putExtra(
										"com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio76648_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE",
									title);
						}

						Intent loadIntent = Radio76648_PlaylistManager
								.createLoadIntent(this,
										"Radio76648_playlist.json");
						playIntent
								.putExtra(
										"com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(), loadIntent, 0));

						PendingIntent callback = PendingIntent.getService(this,
								nextId, playIntent, 0);
						if (callback != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false,
										true, callback);
							} else {
								Intent svcIntent = new Intent(
										"com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								svcIntent.putExtra(
										"com.dorvavia.Disco.Radio.extra.FROM_URI",
										track.uri);

								svcIntent
										.putExtra(
												"com.dorvavia.Disco.Radio.extra.AUTOPLAY",
												true);

								svcIntent
										.putExtra(
												"com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
												callback);
								startService(svcIntent);
							}
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Analytics
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Download
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable()
							&& !track.type.isLiveStream()) {
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent without autoplay is sent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri);
							return true;
						}
						intent = new Intent(
								"com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;

			// Cancel download
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;

			// Play
			case 14:
			case 15:
				playTrack( index );

				// Analytics
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause
			case 16:
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3; // Main Music-play coming from main music screen
							audioService.setAutoPlayOnLoad(false);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				return true;

			// Stop
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3; //Mainmusic
							audioService.setAutoPlayOnLoad(false);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				return true;

			// Play next
			case 18:
				// Resets the row's stored progress to 0. If the row is the current track of the
				// service's playlist, playback also restarts through replay. The list is redrawn
				// only when something was reset.
				if (audioService != null && playlist != null) {
					boolean allowed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3; //audio main music-playing from the main music screen
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(index), 0);
						}
						allowed = true;
					} else if (audioCacheService != null){
						String url = playlist.getUri(index);
						audioCacheService.setItemProgress(url, 0);
						allowed = true;
					}

					if (allowed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Remove from cache
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.uri);
						} else {
							intent = new Intent(
									"com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}


	/**
	 * Appends the non-empty album, artist and year in parentheses after the title, separated by
	 * commas, then the URI when it is shareable; without a title only the URI is used. Example:
	 * title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
					String album = item.album;
					String artist = item.artist;
					String year = item.year;
				boolean addAlbum = album != null && album.length() > 0;
				boolean addArtist = artist != null && artist.length() > 0;
				boolean addYear = year != null && year.length() > 0;

				if (addAlbum || addArtist || addYear) {
					title += " (";
					if (addAlbum) {
						title += album;
						if (addArtist) {
							title += ", " + artist;
						}
						if (addYear) {
							title += ", " + year;
						}
					} else if (addArtist) {
						title += artist;
						if (addYear) {
							title += ", " + year;
						}
					} else if (addYear) {
						title += year;
					}
					title += ")";
				}

				shareText = title;

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Moves the cursor and reads the item from the adapter; if both the item and the service
	 * exist, it hands this list to the service and starts the PLAY action at that index. When the
	 * service is not bound, the same intent is used to bind, so onServiceConnected refreshes the
	 * controls; otherwise they are refreshed directly.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The adapter's item only confirms that the index holds a track; a null adapter or item
		// skips playback.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			Intent svcIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			svcIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);

			// Start service to play audio
			startService(svcIntent);
			// Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;

			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Audio service is already bound - update display since we won't get a
				// binding callback.
				updatePlaybackUi();
			}

		}
	}
}
