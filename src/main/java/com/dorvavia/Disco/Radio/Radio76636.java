/*
 * Shows one station's audio playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. A bound AudioCacheService handles downloads, and a
 * Radio76636_PlaylistManager service loads, expands and saves the playlist file. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters them, so the two must stay paired. The playlist field is shared
 * with AudioService through setPlaylist: whenever the service plays this playlist, its broadcasts
 * update the title, time, seek bar and play/pause buttons. Context menu actions cover track info
 * dialogs, downloads, sharing and setting a track as a system sound, the last behind a two-stage
 * permission flow.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own AudioListAdapter item-click and context-menu
 * listener. refreshAdapter passes this for all three roles.
 */
public class Radio76636 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	////////
	// Data
	private static boolean ready = true;
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it whether the parent
	 * activity can be reached.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// Index used to look up the station name.
	int accentIndex = -1;

	// Pending permission request and the list position it applies to.
	private int permissionRequestCode = -1;
	/**
	 * Both hold -1 when no request is pending. setRingtoneWithPermission and
	 * requestWriteSettingsPermission fill them in. onActivityResult, onRequestPermissionsResult
	 * and the dialog callbacks reset them once the flow ends or is refused.
	 */
	private int permissionExtra = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Shared toast
	private Toast toast = null;

	// Colors of the playback controls.
	private int textColor = 0xDFFFFFFF;
	/**
	 * Set from the first argument of onToolbarSwatchReady and used as the background colour of the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * textColor and this field start as the same ARGB value until applyToolbarColors replaces
	 * them. The accent is derived from the toolbar theme, with textColor as the fallback.
	 */
	private int toolbarAccentColor = 0xDFFFFFFF;

	/////////////////////////
	// Android activity state.
	/**
	 * Receives notifications from AudioService.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Receives notifications from SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives notifications from PlaylistManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;

	// AudioService state
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 * serviceStarting marks a bindService call still awaiting connection. onStart binds only when
	 * both are false, so repeated starts do not issue a second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// AudioCacheService state
	private AudioCacheService audioCacheService;
	/**
	 * Set only once the connection delivers the service, not when bindService is called. It is
	 * cleared on disconnect and in onStop.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoad;


	////////////////////////////
	// Non-transient activity state.

	// The playlist shown by this activity.
	private Playlist playlist;

	// State of the track info dialog.
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen. It is saved in the bundle,
	 * and a restored true forces an immediate playlist reload in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info dialog 3 is fetching. onSaveInstanceState parcels it, and onCreate
	 * treats a restored value as a reason to reload at once.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, whichever of StreamInfoTask, MetadataLoader or FileInfoTask it is. It
	 * is cancelled with interruption when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written from the StreamInfoTask error callback and read by hasNewHtml, hence volatile. The
	 * response string is stored only for the no-server and not-stats-page errors.
	 */
	volatile String lastBad7Html;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is captured in
	 * onSaveInstanceState and re-applied in onPrepareDialog, and reset to 0 for each newly fetched
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * The strings shown in the info dialog. An empty or null value hides that section, and all of
	 * them round-trip through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Tracking state for playlist files.
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the adapter is refreshed.
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	// List state
	protected RecyclerView recyclerView;
	/**
	 * Used to save and restore the first fully visible row under the preference key listIndex.
	 */
	protected LinearLayoutManager layoutManager;

	// Toolbar items
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested while the refresh menu item did not exist
	 * yet. onCreateOptionsMenu then starts it, and the flag is persisted across recreation.
	 */
	private boolean refreshSpinning;

	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it to true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	// This is saved in the bundle so we can restore displayed status after a configuration change.
	private String statusText;

	// Track to play as soon as possible, or -1.
	private int autoPlayTrackIndex = -1;

	// Context menu and share options
	private boolean shareAllowed = true;
	/**
	 * shareVisible decides whether the share action stays in the options menu. The allowed flags
	 * gate both the context menu entries and their handling. With ringtone, notification and alarm
	 * false, groups 1 to 3 are neither offered nor acted on.
	 */
	private boolean shareVisible = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Playback controls
	private TextView currentTimeView;
	/**
	 * Control views are looked up lazily by id when first needed. onStop and playTrack null some
	 * of them so that the next use finds them again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The visibility the blink runnable applies on its next tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is being constructed and used to post dialog changes from task
	 * callbacks onto its thread.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time display while paused.
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies timeBlinkVisible and then flips it. Starting from false, the first
			// tick hides the time, the second shows it, and so on until the BlinkTimer is stopped.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Media cache state
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation captured in onCreate. It stays -1 if no default display was found.
	 */
	private int displayRotation = -1;

	// Updates the time for a playing item
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position on each tick. A position of -1 puts -1 on the seek bar
			// and shows 0:00; otherwise the TimeFormatter text is shown. The runnable reposts
			// itself after 1000 ms only while the service reports playing, so it dies out on pause
			// or stop. Without a seek bar it reposts on the time view instead.
			if (audioService != null) {
				if (seekBar != null) {

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}

				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Receives updates on service status.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only pay attention if we're actually playing the current playlist.
			if (Radio76636.this.isPlayingPlaylist() == false) {
				return;
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				int playerType = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException if the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Paused starts the time blinking. Preparing, Playing and Stopped stop it and
				// force the time visible, because a stopped blink could leave it hidden.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							// Preparing resets the seek bar and time to zero and shows the
							// service's now-playing text before playback starts.
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// Playing calls refreshPlaybackUi, which updates the time and schedules
						// progressUpdater when the service reports playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (seekBar == null) {
							// The seek bar is nulled in onStop, so it is looked up again here
							// before being reset.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clear any status message other than "no track" when stopped.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					default:
						break;
				}

				// After every state change all rows are rebound so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service pushes a new position. The same position-and-text update as
					// progressUpdater is applied, minus the seek bar when there is none.
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text becomes the no_track string. A non-empty text
				// is blanked when the service is stopped and the current status is something other
				// than no_track. For example, a stopped service with status text Song A gets an
				// empty title.
				if ((npText == null) || (npText.length() == 0)) {
					npText = getString(R.string.no_track);

				} else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						// Clear any status message other than "no track" when stopped.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							npText = "";
						}
					}
				}
				setTitleText(npText);

			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// Errors replace the title line. A broadcast without a message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	// Receives updates from the cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// The playlist and service are copied into locals once, so the loop keeps working on
			// the same objects even if the activity fields change meanwhile. The result tells
			// onPostExecute whether any cache entry was changed.
			Playlist playlist = Radio76636.this.playlist;
			AudioService audioService = Radio76636.this.audioService;
			boolean hasChanges = false;

			// Nothing is done without both a playlist and a bound cache service; the task then
			// reports no changes.
			if ((playlist != null) && (audioCacheService != null)) {
				// Queued downloads are resumed below only when NetworkState allows downloads.
				boolean enableDownloads = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					// If we're playing the current playlist, find the playing item.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item for the comparisons below.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// Each loop checks isCancelled on every item, so cancel from onStop ends the
					// scan early.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String sourceUri = item.uri;

						// Determine if this is the current item.
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (audioCacheService.contains(sourceUri)) {
							CacheItem cacheItem = audioCacheService.getItem(sourceUri);

							// The cached flag is reconciled with the disk. If flagged but the file
							// is gone, the flag is cleared. If DOWNLOADED but not flagged, the
							// flag is set when the file exists; otherwise the state drops to NONE.
							if (cacheItem.cached) {
								// If the cached file is not actually present...
								if (!isCachedFilePresent(cacheItem.fileName)) {
									audioCacheService.setItemFlag(sourceUri, false);
									hasChanges = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCachedFilePresent(cacheItem.fileName)) {
									audioCacheService.setItemFlag(sourceUri, true);
								} else {
									audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
								}
								hasChanges = true;
							}

							// Deal with leftover queued and playing states.
							CacheItem.CacheState state = cacheItem.state;
							// Entries left QUEUED are re-enqueued only when downloads are allowed
							// and the item is downloadable and not a live stream.
							if (enableDownloads && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (isCurrentPlaylist == false || isCurrentItem == false)) {
								audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
								hasChanges = true;
							}
						}

						// If the current playing item, ensure the cache shows that item is playing, paused, or streaming.
						if (isCurrentPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							hasChanges = true;
						}
					}
				} else {
					// Without a bound AudioService only the file-presence reconciliation runs, and
					// the playback states are left alone.
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String sourceUri = item.uri;
						if (audioCacheService.contains(sourceUri)) {
							CacheItem cacheItem = audioCacheService.getItem(sourceUri);
							if (cacheItem.cached) {
								if (isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setItemFlag(sourceUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCachedFilePresent(cacheItem.fileName)) {
									audioCacheService.setItemFlag(sourceUri, true);
								} else {
									audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
								}
							}
							hasChanges = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			// The change flag is boxed because the AsyncTask is untyped; onPostExecute casts it
			// back.
			return new Boolean(hasChanges);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			// The list is rebound only when the task was not cancelled and at least one cache
			// entry changed.
			if (isCancelled() == false) {
				if (hasChanges && (recyclerView != null)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Set the service field
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The cache service object is taken from the binder's reference. The flag is set
			// before the current file and prefetch are configured, and then a fresh sync task
			// reconciles the list with the cache.
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio76636_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The audioCacheService reference itself is kept; only the bound flag and pendingLoad
			// are cleared.
			cacheServiceBound = false;
			pendingLoad = null;
		}

	};

	/**
	 * Bound to the running AudioService. Used so we can set and get the playlist without
	 * needing to store the playlist in an intent or shared preference.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Set the service field
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first, so they match the service before the playlist
			// exchange below.
			refreshPlaybackUi();

			// Start blinking the time if the current playlist is paused.
			if (audioService != null) {
				if (Radio76636.this.isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (blinkRunnable != null) {
						blinkRunnable.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// See if we need to push the current playlist into AudioService.
				Playlist current = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same playlist, the
				// activity adopts the service's object so index and state match, and repoints the
				// adapter. A non-empty different playlist is left untouched. An empty or missing
				// one is replaced with this activity's playlist.
				if ((current != null) && (current.size() != 0)) {
					if (playlist.isSamePlaylist(current) == true) {
						// Use the service's copy of the playlist.
						playlist = current;

						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						AudioListAdapter adapter = (AudioListAdapter) Radio76636.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					// Either audio service has no playlist, or it has one that is empty. Either way,
					// we need to send it one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// A track index from the launching intent wins over autoPlayPending. Both are
				// cleared so the playback starts once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					// First track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Receives notifications from SetRingtoneService of status.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives notifications from the PlaylistManager service for load, save, and expansion results.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isSamePlaylist must be computed before the playlist field is replaced, since it
			// compares against the old list. It is true when the service has no playlist or holds
			// this one. The old repeat mode and the stored shuffle mode are carried onto the
			// loaded list.
			if ("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76636.this.getShuffleMode();

				// The manager hands over its result through a static field rather than the intent.
				// A null result leaves the current list in place.
				Playlist newList = Radio76636_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playing position is carried over first, then the adapter is refreshed,
					// then the list is saved back through the manager.
					syncPlaylistWithService(playlist);

					// Update the track list.
					refreshAdapter();

					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Make sure time and status/title are updated.
					refreshPlaybackUi();

					// After a reload the time blinks again if this playlist is paused in the
					// service.
					if (audioService != null && Radio76636.this.isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}

			} else if ("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, for example one older than the requested max age, so the
				// playlist is rebuilt from resources.
				expandPlaylist();

			} else if ("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded case, but nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// spinner stops whether or not a list arrived.
				boolean needsReset = (audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76636.this.getShuffleMode();

				Playlist newList = Radio76636_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					// Update the track list.
					refreshAdapter();

					if (needsReset) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();

			} else if (!"com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch. PlaylistStatus.valueOf throws for an
				// unknown status name, and only ERROR_EXPANDING has an effect, stopping the
				// spinner.
				String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String event = getEventName();
		String description = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu entry carries the list position as its item id and the action as its group id,
		// which is how onContextItemSelected tells them apart. Track info, group 6, is offered
		// only when the item exists.
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position) == false) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed == true) {
			// Ringtone is offered only when the device reports a phone type. Notification and
			// alarm sounds need only their flags.
			if (hasCellularRadio()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed == true) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed == true) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed == true) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	////////////////////
	// Methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76636_activity_title);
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
		// Resource array of class names handed to the superclass for parent navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key material.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. When write-settings
		// access is now granted and a request is pending, it continues to the storage permission
		// stage; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (permissionRequestCode != -1) {
					if (permissionExtra != -1) {
						setRingtoneWithPermission(permissionRequestCode, permissionExtra);
					}
				}
			} else {
				permissionRequestCode = -1;
				permissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play pushes this playlist to the service before sending the play action, so the service
		// plays this list at its current index, or 0 without a playlist. Nothing happens until the
		// service is bound.
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Make sure the service knows the playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			startService(intent);

			String event = getEventName();
			String description = getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {

			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {

			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// If we're playing the current playlist, start this in the service.
			if (isPlayingPlaylist() == true) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Otherwise, manually change the track index in the activity locally.
				if (playlist != null) {
					playlist.previous();

					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// If we're playing the current playlist, start this in the service.
			if (isPlayingPlaylist() == true) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Otherwise, manually change the track index in the activity locally.
				if (playlist != null) {
					Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
					playlist.next(reason);

					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so one click switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode playShuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(playShuffle, getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode playShuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(playShuffle, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
			// playlist or null mode counts as OFF, so the first click selects ONE_TRACK.
			Playlist.RepeatMode playRepeat = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (playRepeat) {
				case OFF:
					playRepeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(playRepeat, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					playRepeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(playRepeat, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					playRepeat = Playlist.RepeatMode.OFF;
					setRepeatMode(playRepeat, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateItemContextMenu. An id of -1 goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Groups 1, 2 and 3 first need system write-settings access. With it they go straight to
		// the storage-permission stage; without it they ask the user and continue from
		// onActivityResult.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed == true) {
					if (canWriteSettings() == true) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed == true) {
					if (canWriteSettings() == true) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed == true) {
					if (canWriteSettings() == true) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed == true) {
					// Sharing sends the item's now-playing text as text/plain through ACTION_SEND,
					// falling back to the station name when the text is empty. Problems show a
					// toast and leave shareIntent null.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String trackInfo = buildNowPlayingText(selectedItem);
							if (trackInfo.length() == 0) {
								String stationName = StationNames.getName(this, accentIndex);
								trackInfo = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// pendingTrack is set before showing dialog 3 because onPrepareDialog for
						// dialog 3 reads it to start the fetch. The group is consumed even without
						// a playlist.
						selectedItem.type.isLiveStream();
						pendingTrack = selectedItem;
						showDialog(3);
					}
				}
				return true;
			case 11: {
				// Download, then play.
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(index);
					if ((selectedItem != null) && selectedItem.isDownloadable() && (selectedItem.type.isLiveStream() == false)) {
						// A fresh IdGenerator request code per PendingIntent keeps them distinct,
						// since PendingIntent matching ignores extras and equal codes would reuse
						// one intent.
						int requestId = IdGenerator.next();
						Playlist playlist = this.playlist;

						String title = selectedItem.title;

						// The play intent is wrapped so the cache service can start playback once
						// the download finishes. A nested PendingIntent lets the service reload
						// the saved playlist file at that point.
						Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76636_PlaylistManager.getPrefix());
						if (title != null && title.isEmpty() == false) {
							intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
						}

						// Lets the service reload the playlist when the download finishes.
						Intent loadIntent = Radio76636_PlaylistManager.createLoadIntent(this, "Radio76636_playlist.json");
						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD intent starts the service with the same autoplay
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						String event = getEventName();
						String description = getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			case 12:
				// Download only.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && selectedItem.isDownloadable() && (selectedItem.type.isLiveStream() == false)) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(index);

				String event = getEventName();
				String description = getActivityTitleForAnalytics();
				return true;
			}
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: {
				// On the current track of this playlist the service replays and the cached
				// progress resets to 0. On any other track only the cached progress resets.
				boolean changed = false;
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(index) == true)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed == true) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
				// Deletion goes through the bound service, or through a DELETE intent when it is
				// not bound.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every case that breaks still returns true here, so only the default case and id -1 pass
		// the item to the superclass.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Grabbed first because the receivers registered in onStart use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76636_activity_title);

		// For a radio, inflate custom controls.
		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			// The stub is inflated with the radio layout. With NO_ID as the inflated id, the
			// inflated root keeps its own id. A null result hides the stub.
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View controlsLayout = musicControlsView.inflate();
			if (controlsLayout == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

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
		// Only the layout manager is attached here. The adapter is created in refreshAdapter once
		// a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentIndex == -1) {
			// -1 means no station index yet, so the default from StationNames is used for share
			// fallbacks.
			accentIndex = StationNames.getDefaultIndex(this);
		}

		boolean playWhenPossible = false;
		// Restoring after recreation. A restored pendingTrack means an info fetch was in progress,
		// which sets playWhenPossible.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// Track whose info was being fetched.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			playWhenPossible = pendingTrack != null;

			// Track info display status
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status line.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play track is read only on a fresh start, not on recreation, so a rotation does
		// not restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist, unless the manager is already loading or expanding it.
		if (Radio76636_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76636_track_types, R.array.Radio76636_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload right away if track info is showing or being fetched.
				boolean instantReload = showingTrackInfo || playWhenPossible;
				// Max age is 0 when track info is showing or being fetched, forcing a fresh
				// result. Otherwise it is 86400000 ms, which is 24 hours.
				long maxAgeMillis = instantReload ? 0L : 86400000L;

				loadPlaylist(maxAgeMillis);
			} else {
				// Otherwise we can build it from the resources right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio76636/radio_playlist_404187_432666_76636";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio76636_track_files,
						R.array.Radio76636_track_titles, R.array.Radio76636_track_descriptions,
						R.array.Radio76636_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				// Set items in adapter.
				refreshAdapter();
			}
		} else {
			// The manager is busy, and its broadcast will deliver the list. The expandable flag is
			// recomputed only on a fresh start, since a restored one came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio76636_track_types, R.array.Radio76636_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio76636_PlaylistManager.isExpanding(this) == true) {
				updateRefreshAction();
			}
		}

		// Volume control stream: Always adjust media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Dialog 2 shows track info. OK and cancel both clear showingTrackInfo so it is
				// not restored later. Its content is filled in onPrepareDialog on every showDialog
				// call.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				// Dialog 3 is the indeterminate wait shown while info is fetched. Cancelling it
				// cancels the task and removes the dialog, but only when a task is pending.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced onto the toolbar when visible, otherwise removed from the menu.
		if (shareVisible == true) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for expandable playlists, and a spin requested before the menu
		// existed is started now.
		if (needRefreshAction == true) {
			// Retain the refresh item so we can update the display state as needed.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning == true) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled so its callback does not show dialogs after destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;

		} else if (id == R.id.share) {
			// The service's now-playing text is preferred unless it is the no_track string, with
			// the current item's uri appended when shareable. For example, Song A with a shareable
			// item gives the listening_to text for Song A, a space, then the uri. Otherwise the
			// local current item is used, and the station name is the last fallback.
			String messageText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String songLabel = audioService.getNowPlayingText();
				if ((songLabel != null) && (songLabel.length() > 0) && songLabel.equals(getString(R.string.no_track)) == false) {
					messageText = getString(R.string.listening_to, songLabel);
				}

				// Add the link of the current item, if it has one.
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasShareableUri()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += currentItem.uri;
				}
			} else if (playlist != null) {
				int playIndex = playlist.getCurrentIndex();
				if (playIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					messageText = buildNowPlayingText(currentItem);
				}
			}
			if (messageText.length() == 0) {
				String stationName = StationNames.getName(this, accentIndex);
				messageText = getString(R.string.listening_to, stationName);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

			// Share the current track.
			handled = true;
			startActivity(shareIntent);
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode playShuffle = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(playShuffle, null);
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode playShuffle = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(playShuffle, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode playRepeat = Playlist.RepeatMode.OFF;
				setRepeatMode(playRepeat, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode playRepeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(playRepeat, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode playRepeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(playRepeat, null);
				handled = true;
			}
		} else if (id == R.id.refresh) {
			// Save the list position.
			savePlaybackState();

			// Expand the playlist...
			this.expandPlaylist();

			String event = getEventName();
			String description = getActivityTitleForAnalytics();

			handled = true;

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		// Unhandled items are passed to the superclass, and its answer is returned.
		if (handled == false) {
			if (super.onOptionsItemSelected(item) == true) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		// The list position and playback state are saved on every pause, so they survive the
		// activity stopping.
		super.onPause();

		// Preserve the list position and the playlist state.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section shows only when its text is non-empty. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the content
							// height is known. It is restored only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// Dialog 3's preparation starts the fetch. Live streams query the stream's status
				// page unless the URL matches lastBad7Html, in which case empty info is shown at
				// once. Assets and files are read for tag metadata.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// Live streams: query the stream's status page, unless it is known not to work.
						if (hasNewHtml(track.uri) == true) {
							pendingTrack = track;

							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(StreamInfo result) {
									showTrackInfo(track, result);
								}

								@Override
								public void onError(String responseString, int errorOrStatus) {
									// Only the no-server and not-stats-page errors record the
									// response string.
									if (errorOrStatus == StreamInfoTask.ERROR_NO_SERVER || errorOrStatus == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
										lastBad7Html = responseString;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(track.uri);
						} else {
							showTrackInfo(track, StreamInfo.empty());
						}
					} else {
						pendingTrack = track;

						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								// Results arrive through the callback. Pending state is cleared,
								// the wait dialog is removed, and a non-empty metadata title
								// overrides the track title; missing fields become empty so their
								// sections stay hidden.
								pendingTask = null;
								pendingTrack = null;
								removeDialog(3);
								trackInfoTitle = track.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								if (result != null) {
									String title = result.title;
									if ((title != null) && (title.length() > 0)) {
										trackInfoTitle = title;
									}
									trackInfoAlbum = result.album;
									trackInfoArtist = result.artist;
									trackInfoYear = result.year;
								}
								trackInfoShoutcast = "";
								trackInfoDescription = track.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						if (track.isAsset()) {
							// Read the metadata from the bundled asset.
							MetadataLoader task = new MetadataLoader(callback);
							pendingTask = task;

							try {
								String baseUri = track.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;

								// Asset paths are prefixed with the playlist folder when it is
								// non-empty. For example, folder audio and uri a.mp3 open
								// audio/a.mp3.
								String dataUri = ((audioFolder != null) && !"".equals(audioFolder))
										? audioFolder + "/" + baseUri : baseUri;

								task.execute(getAssets().openFd(dataUri));
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								this.pendingTrack = null;

								// When the asset cannot be opened, basic info is shown instead.
								// The switch is posted so it runs after onPrepareDialog returns.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = track.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							// Read the metadata from the file.
							FileInfoTask task = new FileInfoTask(callback);
							pendingTask = task;
							task.execute(track.uri);
						}
					}
				} else {
					// With no pending track, such as a restore without one, the wait dialog is
					// removed on the next loop turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 match the request codes from setRingtoneWithPermission and map to the
		// ringtone, notification and alarm sound types, applied to the stored list position.
		// Denial does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome.
		permissionRequestCode = -1;
		permissionExtra = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. EXPANDED status triggers a new
		// expansion, and SAVED reloads the file with a 24-hour max age.
		if (playlistExpandable == true) {
			AdManager.refresh();

			PlaylistStatus status = Radio76636_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance. onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog's view rather than the field, since the
		// user may have scrolled.
		if (showingTrackInfo && (trackInfoView != null)) {
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY = trackInfoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the playback status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The service is bound with BIND_AUTO_CREATE, which creates it if needed.
		// onServiceConnected completes the setup.
		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			Intent serviceStart = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null,
					this, AudioService.class);
			serviceStart.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(serviceStart, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null. onStop unregisters and nulls it,
		// so there is one registration per start.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Before the service connects, audioService is null on a first start and nothing changes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expanded playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable == true) {
			boolean forever = Radio76636_PlaylistManager.isSavingOrExpanding(this);

			// Save the expanded playlist for later.
			if (forever == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			// The sync task is cancelled with interruption; its loops also check isCancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Flags are reset after unbinding so the next onStart binds again.
		if (serviceBound == true) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are nulled so the next setTitleText or stop broadcast looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int textColor, int triggerColor) {
		// The first argument, when not -1, becomes the controls background. The second is passed
		// on as the tint for icons and text.
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(triggerColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Associate the audio list content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. Before that, writing settings needs no
		// runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * If true, the device can make phone calls (or its phone type is unknown).
	 */
	private boolean hasCellularRadio() {
		// Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
		// no radio.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	private void applyToolbarColors(int tintColor) {
		// -1 means take the text colour from the toolbar theme. If that theme attribute does not
		// resolve, the previous textColor stays.
		if (tintColor == -1) {
			// Use the foreground color of the toolbar theme, if there is one.
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				textColor = tintColor;
			}
		} else {
			textColor = tintColor;
		}

		toolbarAccentColor = textColor;
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
		}

		// Icons are tinted with SRC_IN so only their shape takes the colour. Title and time take
		// it as text colour.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(textColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		int type = 0;
		// Maps the RingtoneManager type to a display string. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(type);
	}

	private static String getEventName() {
		// Returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" text for a track: the title with album, artist and genre (if set),
	 * followed by the link if the item has one. Falls back to the source URI if there is no title.
	 *
	 * @param item May be null
	 */
	private String buildNowPlayingText(AudioItem item) {
		// For example, title Song with no album, artist Band and year 1999 gives Song (Band,
		// 1999), then a space and the uri if shareable. The third slot holds item.year. With no
		// title, the uri alone is used, and a null item gives empty text; the result is always
		// wrapped in the listening_to string.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasGenre = (genre != null) && (genre.length() > 0);

				if (hasAlbum || hasArtist || hasGenre) {
					title += " (";
					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}
				nowPlayingText = title;

				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String source = item.uri;
				if ((source != null) && (source.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Pending state is cleared right away in the callback. Dialog changes are posted to the
		// activity's handler.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by reference. With real info, the title becomes the track
		// title, a blank line, then the song title. The status text has five lines: online when
		// status is non-zero, listeners, peak, max and bitrate.
		if ((info != null) && (info != StreamInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;

			shoutcastText =
					getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String playlistChangedModeMsg) {
		// The mode is applied to the local playlist and the service's playlist, then persisted
		// under PLAYLIST_MODE, where getShuffleMode reads it first. A null or empty message skips
		// the toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist activePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((playlistChangedModeMsg != null) && (playlistChangedModeMsg.length() > 0)) {
			showToast(playlistChangedModeMsg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String playlistChangedModeMsg) {
		// The repeat mode goes to the service through setRepeatMode, is written to the local
		// playlist, and is persisted under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((playlistChangedModeMsg != null) && (playlistChangedModeMsg.length() > 0)) {
			showToast(playlistChangedModeMsg);
		}
	}

	// Request codes 1, 2 and 3 set a ringtone, a notification sound and an alarm sound.
	private void setRingtoneWithPermission(int requestCode, int extra) {
		// This is the storage-permission stage, after write-settings access. With storage granted,
		// the sound is set at once and the pending request cleared. Otherwise permission is
		// requested with the same code, after a rationale dialog when the system asks for one, and
		// the result arrives in onRequestPermissionsResult.
		permissionRequestCode = requestCode;
		permissionExtra = extra;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio76636.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionExtra = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(extra, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(extra, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(extra, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionExtra = -1;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A shared preferences file for the audio activity, separate from the activity-private
		// file used by getPreferences.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlayingPlaylist() {
		// Playlist identity only. True even when the service is paused or stopped on this
		// playlist.
		boolean isPlayingCurrentPlaylist = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true));
		return isPlayingCurrentPlaylist;
	}

	private boolean isCachedFilePresent(String fileName) {
		// False when the cache service is unbound or the file name is empty. Otherwise it checks
		// the cache service's file path on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Carries the playing track and state of the service's playlist over to the new playlist.
	private void syncPlaylistWithService(Playlist newList) {
		// Moves the playing position from the service's list to the new one. When the service list
		// equals the local one, only the playback state is copied. A different playlist makes the
		// method return without touching the service. Otherwise the old index is kept if it still
		// points at the service's current item, or the item is searched in the new list by
		// identity and then by uri. For example, an item at 2 in the old list and 4 in the new
		// gives setCurrentIndex(4).
		if ((audioService != null) && (newList != null)) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.ensureInitialized();
				if (oldList.isEqualTo(playlist) == false) {
					if (oldList.isSamePlaylist(newList) == false) {
						return;
					}

					int playingIndex = oldList.getCurrentIndex();
					if ((playingIndex == -1) || (AudioItem.areSame(oldList.getItem(playingIndex), audioService.getCurrentItem()) == false)) {
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							playingIndex = newList.indexOf(oldTrack);
							if (playingIndex == -1) {
								playingIndex = newList.indexOfUri(oldTrack.uri);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (newList.isValidIndex(playingIndex) == true) {
						newList.setCurrentIndex(playingIndex);
					}
				}

				newList.playbackState = audioService.getPlaybackState();
			}

			// Update the AudioService with this updated playlist.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Request the PlaylistManager to load it on demand.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.LOAD", null, this, Radio76636_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76636_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// A template playlist with the name, id and modes, but no tracks, is handed to the manager
		// through its static slot. The manager fills it from the resource arrays and saves it
		// afterwards. The application context is used so the service intent does not depend on
		// this activity.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76636_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio76636/radio_playlist_404187_432666_76636";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio76636_PlaylistManager.setLoadedPlaylist(expander.build());

		// Send the resource ids for the conversion.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76636_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76636_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76636_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76636_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76636_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Update the refresh item.
		updateRefreshAction();
	}

	private void setTitleText(String text) {
		// statusText is recorded so the line can be restored after recreation and compared against
		// no_track on stop.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void refreshPlaybackUi() {
		// The title is set only when the title view reference is null, which happens after onStop
		// or playTrack. The updater is scheduled one second out while the service reports playing.
		if (audioService != null) {
			// If the current playlist (if any) is the one being played.
			if (isPlayingPlaylist() == true) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int playPos = audioService.getCurrentPosition();
					if (playPos != -1) {
						setTimeText(TimeFormatter.format(playPos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying() && (currentTimeView != null)) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when playing and this
		// playlist is the one loaded in the service.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = showPause ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = showPause ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	// ringtoneType: 1 ringtone, 2 notification sound, 4 alarm sound.
	private void setAsSound(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid position, not a
		// live stream, and for ringtones a phone radio. Notification and alarm sounds skip the
		// radio check. SetRingtoneService then receives the item, playlist folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position) == true) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio76636.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// If this device cannot make calls and the sound is to be a ringtone...
					if (hasCellularRadio() == false) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio76636.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Radio76636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio76636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio76636.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays the specified track of this activity's playlist, handing the playlist to the service first.
	 *
	 * @param index
	 */
	private void playTrack(int index) {
		// The local index is set first so the playlist pushed to the service starts at this track.
		// The item comes from the adapter, so nothing plays without an adapter or a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView recyclerView = this.recyclerView;
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				// Load the new playlist into the service.
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;
				audioService.setAutoPlayOnLoad(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulling the title view lets refreshPlaybackUi write the new track's title.
				trackTitleView = null;

				// If the service is not bound yet, the play intent is also used to bind it, so
				// onServiceConnected completes the UI setup.
				if (serviceBound == false) {
					serviceStarting = true;

					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Saves the current playlist to disk, overwriting any existing playlist.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static slot. It must be set before
		// startService so the manager saves this list.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76636.PlaylistManager.action.SAVE", null, this, Radio76636_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76636_playlist.json");

		// Save it...
		Radio76636_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		// RecyclerView.NO_POSITION, which is -1, means no row is fully visible and is stored as 0.
		// The playback state and current index are saved alongside it when a playlist exists.
		if (layoutManager != null) {
			// Save the first *completely* visible item so we can scroll down to it easily.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshAdapter() {
		// The first call creates the adapter with this activity as all three listeners. Later
		// calls only swap the playlist.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76636));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last saved position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int lastIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
		// A new sync task is started only when the cache service is already bound; otherwise the
		// connection callback starts one.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// current playback of this list is not interrupted. The track index is cleared either
			// way.
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| (audioService.isPaused() && (isPlayingPlaylist == false))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| (audioService.isPaused() && (isPlayingPlaylist == false))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins, and an unknown stored name is ignored. Next come the
		// playlist's own mode, which may be null, then the service's mode, and finally SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			try {
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
			} catch (IllegalArgumentException ex) {
				shuffleMode = null;
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener handles OK and Cancel and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// One Toast is reused, so rapid mode changes replace its text instead of queueing several
		// toasts.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateRefreshAction() {
		// Without a refresh item yet, the request is remembered in refreshSpinning and applied in
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// The refresh item does not exist yet; remember to spin it once it's created.
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		// Collapses the refresh item's action view if there is one, and always clears the deferred
		// request.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	private void requestWriteSettingsPermission(final int requestCode, int extraValue) {
		// On OK, the system write-settings screen for this package opens with request code 50, and
		// the result is handled in onActivityResult. Cancel or dismissal drops the pending
		// request.
		permissionRequestCode = requestCode;
		permissionExtra = extraValue;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));

								startActivityForResult(i, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionExtra = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionExtra = -1;
					}
				});
	}

	/**
	 * Returns true if the given station URL is not the last one known to have no usable status page.
	 */
	private boolean hasNewHtml(String stationUrl) {
		// A null URL returns false.
		return (stationUrl != null) && !stationUrl.equals(lastBad7Html);
	}

}
