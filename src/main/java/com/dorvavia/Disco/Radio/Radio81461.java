/*
 * Runs the playlist screen of one radio station. It shows the station's tracks in a RecyclerView
 * with a play, pause and stop strip, and drives playback through a bound AudioService and download
 * state through a bound AudioCacheService. onCreate either asks Radio81461_PlaylistManager to load
 * or expand the playlist, or builds it directly from resource arrays. onStart binds both services
 * and registers local broadcast receivers. Manager broadcasts then replace the shared playlist
 * field and hand it to the service, and service broadcasts update the title, time, seek bar and
 * buttons. onStop saves the playlist, unbinds and unregisters. Context menu choices, keyed by
 * group id, route into ringtone saving (with its permission steps), sharing, a track info dialog
 * and cache actions.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Radio81461
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	
	@SuppressWarnings({"all", "unused"})
	private static boolean defaultState = true;
	
	// Instance members:
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only between onStart, which creates it and registers it with
	 * localBroadcastManager, and onStop, which unregisters it and sets it back to null; the null
	 * checks in onStart are what keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the latest cache reconciliation task. One is started when the cache service connects
	 * and again each time setupRecyclerView runs while that service is bound; onStop cancels the
	 * one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Assigned in onCreate from R.id.recycler; several handlers call recyclerView.getAdapter()
	 * without a null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSession pendingCacheRequest;
	
	/**
	 * 0xFFFFFFFF acts as the unset marker: onCreate replaces it with
	 * StationNames.getDefaultIndex(this). The value is later passed to StationNames.getName when
	 * share text falls back to the station name.
	 */
	int accentColor = 0xFFFFFFFF;
	private int toolbarSwatch;
	/**
	 * Whether the track resources can be expanded into a playlist by the manager service; it
	 * decides between the load path and the direct-build path in onCreate, and gates saving in
	 * onStop and re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely; it is saved and restored
	 * together with playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh progress request made before the options menu existed, so that
	 * onCreateOptionsMenu can expand the refresh action view once refreshMenuItem is available.
	 */
	private boolean progressActive;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed;
	 * showRefreshAction and hideRefreshAction check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available; it
	 * is always cleared after the attempt so it fires at most once.
	 */
	private boolean playFirstPending;
	/**
	 * The pending ringtone request: the type is 1 (ringtone), 2 (notification) or 3 (alarm), and
	 * -1 means nothing is pending. The type doubles as the permission request code, and the index
	 * is the playlist position. Both survive the asynchronous permission and settings round trips.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestIndex = -1;
	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state, restored into the
	 * title view in onCreate, and compared with R.string.no_track to decide whether a stopped
	 * state should blank the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new status message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at 0xDFFFFFFF and are recomputed by applyToolbarTheme;
	 * toolbarColorOverride tints the play, pause and stop icons and colors the title and time
	 * texts.
	 */
	private int toolbarColorOverride = 0xDFFFFFFF;	
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding marks a bindService call that has been issued but not yet disconnected;
	 * onStart binds only when both flags are false, which prevents a second bind while the first
	 * is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers and are checked again when a
	 * choice is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility toggle state for the blinking time text; it flips on each blink tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity; task callbacks post through it so that
	 * dialog and field updates run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set once in onCreate from the default display's rotation.
	 */
	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * onServiceConnected and setupRecyclerView first runs with both a playlist and a service plays
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	// Dialog/task fields:
	private View trackInfoView;
	/**
	 * Fields of the track info dialog (id 2). They are written before showDialog(2), read in
	 * onPrepareDialog, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	java.lang.String trackInfoTitle;
	java.lang.String trackInfoAlbum;
	java.lang.String trackInfoArtist;
	java.lang.String trackInfoYear;
	java.lang.String trackInfoShoutcast;
	java.lang.String trackInfoDescription;
	/**
	 * The track whose metadata is being fetched while progress dialog 3 is shown; it is saved as
	 * "GettingTrackInfo" and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata lookup; it is cancelled when progress dialog 3 is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last stream address for which the stream info lookup reported no server or no stats page;
	 * isDifferentHtml compares against it so the same stream skips a new lookup and shows basic
	 * info directly.
	 */
	volatile java.lang.String lastHtml;
	/**
	 * True while dialog 2 should display content; onPrepareDialog does nothing for dialog 2 when
	 * it is false, and both the OK button and cancelling reset it.
	 */
	boolean showingTrackInfo;
	
	// Static members:
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	// Service connections:
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on each (re)connection to AudioService; it refreshes the playback UI and reconciles
		// which playlist object the service and the activity hold.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder exposes the service through serviceRef; the result can be null, which the
			// later checks against audioService allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Update playback UI.
			refreshPlaybackUi();
			
			// If this playlist is loaded in the service and paused, blink the time indicator.
			if (audioService != null && isPlaybackActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			// Reconciliation: if the service already holds a non-empty list describing this
			// playlist, the activity adopts the service's instance so the current index and state
			// match what is playing. If the service holds nothing or an empty list, this playlist
			// is handed to it. A different non-empty playlist in the service is left untouched.
			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						// The value 3 is written to playerType everywhere this activity hands the
						// service a playlist or a play request.
						audioService.playerType = 3;
						// Handing over a playlist here must not by itself start playback; playback
						// starts only through the play requests below.
						audioService.setAutoPlayOnLoad(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				// A pending autoplay index takes precedence over playFirstPending, and both are
				// cleared, so a reconnection does not start the same request again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
					return;
				}
				if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
		}
		
		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The cache service is pointed at its data file and prefetches this station's cache
			// file; then a sync task reconciles every playlist entry against the cache and the
			// files on disk.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio81461_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio81461.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};
	
	// Toggles the visibility of the current time text while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick alternates the time text's visibility; the state is flipped after it is
		// applied, so starting from false the ticks go INVISIBLE, VISIBLE, INVISIBLE and so on.
		// stopBlinking forces it back to VISIBLE.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	// Instance classes:
	final class CacheSyncTask
	extends AsyncTask
	{
		
		/**
		 * Must be set before execute(); every creator assigns it right after construction, because
		 * doInBackground reads the activity's playlist and services through it.
		 */
		Radio81461 activity;
		
		/**
		 * Walks every playlist entry that the cache service knows about, makes the entry's cached
		 * flag and state agree with the files on disk and with the service's current playback,
		 * queues allowed downloads, and returns a Boolean that is true if any entry changed. When
		 * no service is bound, only the file checks run.
		 */
		@Override
		protected final java.lang.Object doInBackground(final java.lang.Object[] params)
		{
			// Playlist and services are read once here; later changes to the activity's fields do
			// not affect this run.
			final Playlist list = activity.playlist;
			final AudioService audioService = activity.audioService;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null)
			{
				// Checked once per run, so a network change during the loop does not affect which
				// queued items are started.
				final boolean canDownload = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					// True when the service holds this same playlist; only then is the service's
					// current item compared against each entry. Otherwise the placeholder
					// AudioItem.empty() is used.
					final boolean currentTrackPlaying = list.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentPlayingTrack = currentTrackPlaying
							? audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = list.size();
					changed = false;
					// The loop ends early on cancellation, and the partial change result is still
					// returned.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						final AudioItem track = list.getItem(i);
						if (track != null)
						{
							final java.lang.String uri = track.uri;
							final boolean trackPlaying = track.isSameAs(currentPlayingTrack);
							if (activity.audioCacheService.contains(uri))
							{
								final CacheItem item = activity.audioCacheService.getItem(uri);
								// Two cases are reconciled: an entry flagged as cached whose file
								// has vanished loses the flag, and a DOWNLOADED entry without the
								// flag either gains the flag when its file exists or drops to NONE
								// when it does not.
								if (item.cached)
								{
									// A downloaded item keeps its flag only while its file still
									// exists in the cache folder; otherwise the flag is cleared.
									if (!activity.isCachedFilePresent(item.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.isCachedFilePresent(item.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Example: with downloads allowed, a QUEUED, downloadable,
								// non-live entry is handed to enqueueDownload. An entry marked
								// PLAYING or STREAMING that is not the service's current item of
								// this playlist is set to STOPPED.
								final CacheItem.CacheState state = item.state;
								// Queued items are passed to the downloader only when
								// NetworkState.isDownloadAllowed() allows it. Live streams and
								// non-downloadable tracks stay queued.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentTrackPlaying || !trackPlaying))
								{
									// Stale playing or streaming marks are reset so that at most
									// the service's current track shows as active.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// the entry's status as it is.
							if (currentTrackPlaying && trackPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the disk check runs: a cached entry whose file
					// exists is skipped, an entry that is neither cached nor DOWNLOADED is
					// skipped, and every other entry is updated and counts as a change.
					final int trackCount = list.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						final AudioItem track = list.getItem(i);
						if (track != null)
						{
							final java.lang.String uri = track.uri;
							if (activity.audioCacheService.contains(uri))
							{
								final CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.cached)
								{
									if (activity.isCachedFilePresent(item.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.isCachedFilePresent(item.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (list != null)
			{
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			// The boxed flag is unboxed in onPostExecute.
			return new java.lang.Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{}
		
		/**
		 * Runs on the main thread after doInBackground. A cancelled task or an unchanged result
		 * leaves the list alone; otherwise the whole adapter is redrawn, because the entries that
		 * changed are not tracked.
		 */
		@Override
		protected final void onPostExecute(final java.lang.Object result)
		{
			final java.lang.Boolean changed = (java.lang.Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final java.lang.String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		
		/**
		 * Handles the manager's outcomes: LOADED and EXPANDED replace the playlist, NOT_LOADED
		 * starts an expansion from the resource arrays, SAVED is ignored, and ERROR only acts on a
		 * failed expansion.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final java.lang.String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service exists and
				// either has no playlist or holds the list being replaced; only then is the new
				// list given to the service again below.
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist keeps the repeat mode of the list it replaces and takes the
				// current shuffle mode.
				final Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				// The manager publishes the list it loaded through a static accessor; if that is
				// null, nothing changes.
				final Playlist loadedPlaylist = Radio81461_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The order matters: the service is synced first so the new list inherits the
					// current index and playback state, then the adapter is rebuilt, then the list
					// is saved. The EXPANDED branch does not save here, because expandPlaylist
					// already asked for SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist);
					setupRecyclerView();
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist was found, so the playlist is rebuilt from the track
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as the LOADED branch, but without saving or refreshing the
				// playback UI, and the refresh progress is hidden whether or not a list was
				// available.
				final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				final Playlist loadedPlaylist = Radio81461_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerView();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
				// any other string; only ERROR_EXPANDING has an effect, which is ending the
				// refresh progress.
				final java.lang.String statusCode = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					switch (PlaylistStatus.valueOf(statusCode))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(final Context context, final Intent intent)
		{}
	}
	
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		
		/**
		 * Reacts to playback broadcasts only while the service holds this activity's playlist, so
		 * playback from another playlist leaves this screen unchanged.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final java.lang.String action = intent.getAction();
			if (!isPlaybackActive())
			{
				return;
			}
			// STATE_CHANGED carries a PlaybackState constant name; valueOf throws for any other
			// string.
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				final java.lang.String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the service's now playing text and the pause button, stops
					// blinking, and resets the seek bar and time to zero ahead of the new track.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// On stop the title is blanked unless it currently shows the no_track text,
					// which is left as it is.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row's play or pause marker matches
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing and is formatted by
					// TimeFormatter for the time text.
					final int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes no_track. While the service is stopped, a real
				// text is replaced by blank unless the current title is already no_track.
				java.lang.String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
			{
				// Only ERROR shows its message in the title; TRACK_CHANGED has no effect here.
				final java.lang.String error = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}
	
	// Overridden Activity methods:
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81461_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{}
	
	// Instance methods:
	private void applyToolbarTheme(final int swatch)
	{
		// A swatch of -1 means the toolbar theme's text color is used; when the theme attribute is
		// missing as well, the previous color stays (0xDFFFFFFF at first). Any other swatch is
		// used as the color as is.
		if (swatch == -1)
		{
			final int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		}
		else
		{
			toolbarColorOverride = swatch;
		}
		// tintColor starts as the chosen color and is replaced by the theme's accent color when
		// the toolbar theme resolves, with the chosen color as its fallback.
		tintColor = toolbarColorOverride;
		final int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarColorOverride);
		}
		// SRC_IN keeps each icon's shape and replaces its pixels with the chosen color; each view
		// is optional and skipped when absent.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarColorOverride);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarColorOverride);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Builds and returns the “now playing” text for the specified item, for use in “share” actions.
	 * 
	 * @param item	The item for which to build the “now playing” text, or null.
	 * @return		The “now playing” text; never null.
	 */
	private java.lang.String buildNowPlayingText(final AudioItem item)
	{
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With a
		// shareable URI, a space and the URI follow. The whole text is then placed into the
		// listening_to string.
		java.lang.String nowPlaying = "";
		if (item != null)
		{
			final java.lang.String rawTitle = item.title;
			// Without a title, only the item's URI is used, and only when it is non-empty.
			if (rawTitle != null && rawTitle.length() > 0)
			{
				final java.lang.String rawAlbum = item.album;
				final java.lang.String rawArtist = item.artist;
				final java.lang.String rawYear = item.year;
				final boolean hasAlbum = rawAlbum != null && rawAlbum.length() > 0;
				final boolean hasArtist = rawArtist != null && rawArtist.length() > 0;
				final boolean hasYear = rawYear != null && rawYear.length() > 0;
				java.lang.String finalTitle = rawTitle;
				// The separators depend on which parts exist: album first, then artist, then year,
				// joined by ", " inside one pair of parentheses.
				if (hasAlbum || hasArtist || hasYear)
				{
					finalTitle += " (";
					if (hasAlbum)
					{
						finalTitle += rawAlbum;
						if (hasArtist)
						{
							finalTitle += ", " + rawArtist;
						}
						if (hasYear)
						{
							finalTitle += ", " + rawYear;
						}
					}
					else if (hasArtist)
					{
						finalTitle += rawArtist;
						if (hasYear)
						{
							finalTitle += ", " + rawYear;
						}
					}
					else if (hasYear)
					{
						finalTitle += rawYear;
					}
					finalTitle += ")";
				}
				nowPlaying = finalTitle;
				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				final java.lang.String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		// This wrapping is applied in every case, including a null item, so the result is always
		// the formatted listening_to text.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	
	/**
	 * Checks to see whether this app is allowed to write to
	 * external storage, then if so, saves the ringtone.
	 * Otherwise, requests permission to write to external storage;
	 * once it is granted, the ringtone is saved from
	 * {@link #onRequestPermissionsResult(int, String[], int[])}.
	 * 
	 * @param type					The type of ringtone (ringtone, notification sound, or alarm sound).
	 * @param index					The index of the playlist item to be saved as the ringtone.
	 */
	private void requestRingtoneSave(final int type, final int index)
	{
		// Stored before any check because permission answers arrive later in
		// onRequestPermissionsResult, which reads permissionRequestIndex from here.
		permissionRequestType = type;
		permissionRequestIndex = index;
		// Storage permission is the second step; callers run the write-settings step first through
		// canWriteSettings and requestWriteSettings.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed, then request it again.
				final java.lang.String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the ringtone type 1, 2 or 3, which is how
								// onRequestPermissionsResult knows which kind of sound to set.
								ActivityCompat.requestPermissions(
										Radio81461.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining or dismissing clears the pending request, so a later
								// settings result cannot act on it.
								permissionRequestType = -1;
								permissionRequestIndex = -1;
								break;
							default:
								permissionRequestType = -1;
								permissionRequestIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						permissionRequestType = -1;
						permissionRequestIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission has already been granted; save the ringtone.
			switch (type)
			{
				// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
				// other type saves nothing and only clears the pending request.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestType = -1;
			permissionRequestIndex = -1;
		}
	}
	
	private void showPermissionDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers dismissal through back or a tap outside.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// The positive button is the only path that continues the request; every other outcome
		// clears the pending type and index.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@SuppressLint("InlinedApi")
	private void requestWriteSettings(final int type, final int index)
	{
		// The pending request is kept across the trip to the system settings screen;
		// onActivityResult resumes it with requestRingtoneSave once write access is granted.
		permissionRequestType = type;
		permissionRequestIndex = index;
		
		final java.lang.String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open directly on this
							// app's write-settings toggle; the result comes back under
							// MY_PERMISSIONS_REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
							startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionRequestIndex = -1;
						break;
					default:
						permissionRequestType = -1;
						permissionRequestIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionRequestIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}
	
	private void loadPlaylist(final long timeoutMillis)
	{
		// Asks the playlist manager to load the station's JSON playlist file; the outcome arrives
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.action.LOAD", null, this, Radio81461_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81461_playlist.json");
		// The age limit passes through unchanged; onCreate sends 0 or 24*60*60*1000 = 86,400,000
		// ms, and onRestart sends the same one-day value.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		// The list to save is handed over through the manager's static current playlist before the
		// service starts, so setCurrentPlaylist must come before startService.
		final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.action.SAVE", null, this, Radio81461_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81461_playlist.json");
		Radio81461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// AudioListAdapter.ContextMenuListener methods:
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// The menu item id carries the playlist position and the group id selects the action;
		// onContextItemSelected decodes both. Invalid positions get no menu entries.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow through progress dialog 3.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both ringtoneAllowed and isWifiOnly() to be true; the
			// notification, alarm and share entries depend on their own flags only.
			if (ringtoneAllowed && isWifiOnly())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	// AudioListAdapter.ItemClickListener methods:
	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	// AndromoActivity methods:
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Ad layouts may now be shown.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Plays the track at the given index in the playlist.
	 * 
	 * @param trackIndex	The index of the track to play.
	 */
	private void playTrack(final int trackIndex)
	{
		// The playlist's current index is set even when playback cannot start, so the selection is
		// kept for a later play.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is looked up through the adapter; a missing adapter or item, or an unbound
		// service, stops here with no play request.
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			// The play intent goes to the service's own class with its own play action and carries
			// the track index.
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next refreshPlaybackUi look it up again and
			// rewrite the title from the service.
			trackTitleView = null;
			// When not yet bound, the bind uses the play intent and onServiceConnected refreshes
			// the UI; otherwise the refresh happens at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	private void savePlaybackState()
	{
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example while the list is empty, so position 0
			// is stored instead.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1)
			{
				firstVisibleItemIndex = 0;
			}
			// Per-activity preferences; setupRecyclerView reads "listIndex" back from here to
			// restore the scroll position.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// leaves the foreground.
					editor.commit();
				}
			}
		}
	}
	
	private static java.lang.String getEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void showToast(final java.lang.String text)
	{
		if (text != null && text.length() > 0)
		{
			// The Toast is created once with empty text and reused afterwards; empty or null text
			// shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void expandPlaylist()
	{
		// Asks the manager to build the playlist from the track resource arrays; the outcome
		// arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
		final Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81461_PlaylistManager.class);
		// A playlist with this station's name and id and the current shuffle mode is published as
		// the manager's current playlist before the expansion starts; repeat starts OFF.
		final Playlist.PlaylistExpander res = new Playlist.PlaylistExpander(this);
		res.name = "Radio81461/radio_playlist_404187_432666_81461";
		res.source = Playlist.PlaylistSource.AUTOMATIC;
		res.shuffleMode = getCurrentShuffleMode();
		res.repeatMode = Playlist.RepeatMode.OFF;
		res.id = getClass().getName();
		Radio81461_PlaylistManager.setCurrentPlaylist(res.build());
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81461_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81461_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81461_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81461_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81461_playlist.json");
		// The manager also saves the expanded list, which is why the EXPANDED broadcast handler
		// does not call savePlaylist.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Refresh progress is shown until the EXPANDED or ERROR broadcast hides it.
		startService(intent);
		showRefreshAction();
	}
	
	private void hideRefreshAction()
	{
		// Collapsing the action view ends the progress indicator; progressActive is cleared either
		// way, so a menu created later will not restart it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}
	
	private void showRefreshAction()
	{
		// When the menu item exists the progress starts at once; otherwise progressActive defers
		// it until onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			// Show the progress once the options menu exists.
			progressActive = true;
		}
	}
	
	private SharedPreferences getAppPreferences()
	{
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getCurrentShuffleMode()
	{
		// Order of precedence: the saved "PLAYLIST_MODE", then this playlist's mode, then the
		// service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
		// valueOf throw.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					result = audioService.getShuffleMode();
				}
				else
				{
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}
	
	/**
	 * Sets the playback repeat mode.
	 * 
	 * @param mode						The new playback repeat mode.
	 * @param statusText			The text to show as a toast, or empty or null to show none. (optional)
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String statusText)
	{
		// The new mode is applied to the service, to this playlist and to the preferences in turn;
		// each step is skipped when its target is missing.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		// Stored under "REPEAT_MODE" with commit, which writes synchronously.
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}
	
	/**
	 * Sets the playback shuffle mode.
	 * 
	 * @param mode						The new playback shuffle mode.
	 * @param statusText			The text to show as a toast, or empty or null to show none. (optional)
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusText)
	{
		// Both this playlist and the service's playlist object are updated, since the two may be
		// different instances of the same list.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}
		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}
	
	private void setupRecyclerView()
	{
		// Without the view from onCreate there is nothing to set up, and the pending autoplay
		// stays for onServiceConnected.
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once with this activity as its click and context menu listener;
		// later calls only swap the playlist into it.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81461));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
			    adapter.setPlaylist(playlist);
			}
		}
		// Restores the first visible row saved by savePlaybackState, defaulting to 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
		// Each call starts a fresh reconciliation of the cache against the playlist now shown.
		if (audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		// Pending autoplay starts only if it will not interrupt: the service must be stopped, or
		// paused on a different playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on this same playlist, so a pending autoPlayTrack
				// of 5 is dropped instead of restarting at track 5.
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
				{
					playTrack(autoPlayTrack);
				}
				// The autoplay index is consumed even when playback was not started.
				autoPlayTrack = -1;
			}
			else if (playFirstPending)
			{
				final boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so the cleanup below is skipped.
				return;
			}
			playFirstPending = false;
		}
	}
	
	/**
	 * Hands the current playlist to the audio service, keeping the service's current track
	 * when the playlists describe the same tracks.
	 */
	private void syncServicePlaylist(final Playlist newList)
	{
		// Does nothing until both a service and a list exist.
		if (audioService != null && newList != null)
		{
			// A service without a playlist simply receives the new list, with no index or state
			// carried over.
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				// The guarded block runs only when the service's list is not equal to the playlist
				// field; at the shown call sites that field already refers to newList.
				if (!serviceList.isEqualTo((java.lang.Object) playlist))
				{
					// A service list that describes a different playlist is left in place and the
					// new list is not handed over at all.
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					// The service's own index is kept when it points at the item that is playing.
					// Otherwise the playing item is searched for in the new list, first by item
					// and then by URI.
					int currentTrackIndex = serviceList.getCurrentIndex();
					// Example: the service reports index -1 while playing item X, and the new list
					// holds X at position 2, so the new list's index becomes 2. If X is not found,
					// the index stays -1 and the new list's index is left as it was.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = newList.indexOf(currentItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// An out-of-range index, such as 4 in a three-item list, is not applied.
					if (newList.isValidIndex(currentTrackIndex))
					{
						newList.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's playback state, so a paused service still
				// reads as paused after the swap.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Hands the new list to the service with the usual player type 3.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
    
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The lookup counts as finished as soon as results arrive, so a later cancel of dialog 3
		// finds no task to cancel.
		metadataTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			// The dialog work is posted through the handler so it runs on the handler's thread
			// whichever thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// The empty StreamInfo placeholder is recognized by reference; both it and
					// null produce the basic title-only info.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						final java.lang.String newLine = java.lang.System.getProperty("line.separator");
						final java.lang.String metadata = streamInfo.getSongTitle();
						// Example: title "Jazz FM" with a song title "Tune" gives "Jazz FM", two
						// line breaks, then "Tune". An empty song title gives just the item title.
						if (metadata.length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + metadata;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A nonzero status is shown as online, zero as offline; the listener
						// counts, peak, maximum and bitrate follow on separate lines.
						final java.lang.String streamStatus = getString(streamInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						// Each statistic is formatted into its own string resource and joined with
						// the platform line separator.
						trackInfoShoutcast = streamStatus + newLine
								+ getString(R.string.metadata_current_listeners, new java.lang.Object[] {streamInfo.currentListeners, streamInfo.uniqueListeners}) + newLine
								+ getString(R.string.metadata_peak_listeners, new java.lang.Object[] {streamInfo.peakListeners}) + newLine
								+ getString(R.string.metadata_max_listeners, new java.lang.Object[] {streamInfo.maxListeners}) + newLine
								+ getString(R.string.metadata_bitrate, new java.lang.Object[] {streamInfo.bitrate});
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(item.uri);
				}
			});
		}
	}
	
	private boolean isCachedFilePresent(final java.lang.String fileName)
	{
		// False when no cache service is bound or the file name is null or empty; otherwise true
		// only if the file exists at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private void startBlinking()
	{
		// Started when playback of this playlist is paused, to make the frozen time text blink.
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	private void stopBlinking()
	{
		// Nothing happens until the time view has been looked up.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Forces the time visible, since the blinker may have stopped on an invisible tick.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress()
	{
		// The seek bar is looked up on demand because onStop clears the cached reference.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23), write-settings access is granted at install and
		// Settings.System.canWrite does not exist, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean isWifiOnly()
	{
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available or the phone type is anything other
		// than PHONE_TYPE_NONE; it returns false only for PHONE_TYPE_NONE.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			result = true;
		}
		return result;
	}
	
	private void setRingtone(final int index, final int type)
	{
		// Each failed check shows a long toast and returns. The checks run in this order: storage
		// mounted, playlist present, valid index and item, not a live stream, and for
		// TYPE_RINGTONE isWifiOnly() true.
		final java.lang.String state = Environment.getExternalStorageState();
		final boolean writable = Environment.MEDIA_MOUNTED.equals(state) ? true : false;
		if (!writable)
		{
			final java.lang.String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			// An invalid index leaves item null, which ends in the "could not get selected item"
			// toast.
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				// Live streams have no file to copy, so they cannot become ringtones of any type.
				if (item.type.isLiveStream())
				{
					final int errorMessageID = R.string.unable_to_set_live_stream;
					final java.lang.String errorMessage = getString(errorMessageID, getRingtoneTypeLabel(type));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The work is done by SetRingtoneService, which receives the item, the playlist's
				// folder and the ringtone type; its outcome is broadcast to SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	private boolean isDifferentHtml(final java.lang.String html)
	{
		// Null is never counted as different, so a null address never starts a stream lookup.
		return html != null && !html.equals(lastHtml);
	}
	
	private boolean isPlaybackActive()
	{
		// True only when the service holds a playlist describing this one; this gate keeps
		// broadcasts and buttons about other playlists from changing this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only when playing and the service's playlist is this one; in
		// every other case the play button shows instead.
		final boolean isCurrent = isPlaying && isPlaybackActive();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is playing from this playlist.
		if (audioService != null && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				// The title is written only when the cached title view is null, that is after
				// onStop or a new playTrack, so broadcast updates to the title are not
				// overwritten.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getCurrentPosition();
				// -1 means no position is known and is shown as "0:00".
				final java.lang.String timeText = (position != -1)
						? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);
				// Starts the one-second progress loop; progressUpdater keeps posting itself only
				// while the service keeps playing.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	// Event fields:
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms on the seek bar, or on the time view when there is
			// no seek bar, while the service plays, and stops once playback stops. onStop removes
			// it from both views.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Once playback stops, the loop ends here; refreshPlaybackUi or a state
					// broadcast has to start it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					final int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// Event methods:
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int viewID = view.getId();
			// Play hands the whole playlist to the service and resumes at the playlist's current
			// index, or at 0 when there is no playlist.
			if (viewID == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewID == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.prev)
			{
				// Previous and next go through the service only while it plays this playlist;
				// otherwise only the local current index moves and the rows are redrawn, with no
				// playback.
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getCurrentShuffleMode resolves, and shows a toast for the new state.
				if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
				// the cycle starts from OFF.
				final Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The inflated menu is trimmed: share is either pinned as an action with its icon or
		// removed, and refresh is kept only when the playlist can be refreshed.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Remove refresh action if needed.
		if (needRefreshAction)
		{
			// The refresh item is kept so that progress requested before the menu existed can now
			// be shown.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				showRefreshAction();
			}
		}
		else
		{
			// With the refresh item removed, later show and hide calls only update progressActive.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class receives the inflater and menu together with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the playlist position set when the menu was built; -1 falls through to
		// the base class.
		final int id = item.getItemId();
		
		if (id != -1)
		{
			final int grp = item.getGroupId();
			// Group ids select the action: 1 to 3 set sounds, 4 shares, 6 shows track info, and 11
			// to 19 cover download, play, pause, stop, progress and cache actions.
			switch (grp)
			{
				// Write-settings access is checked before the storage permission; when it is
				// missing, the system settings screen is opened and the request resumes from
				// onActivityResult.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtoneSave(1, id);
						}
						else
						{
							requestWriteSettings(1, id);
						}
					}
					return true;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtoneSave(2, id);
						}
						else
						{
							requestWriteSettings(2, id);
						}
					}
					return true;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtoneSave(3, id);
						}
						else
						{
							requestWriteSettings(3, id);
						}
					}
					return true;
				// Sharing uses the same text builder as the share menu action and sends it as
				// plain text through ACTION_SEND.
				case 4:
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								// Build “now playing” text from the selected item.
								java.lang.String nowPlaying = buildNowPlayingText(audioItem);
								
								// Fall back to the station name if no text was built.
								if (nowPlaying.length() == 0)
								{
									final java.lang.String stationNameText = StationNames.getName(this, accentColor);
									nowPlaying = getString(R.string.listening_to, stationNameText);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					return true;
				// The track is remembered as pendingTrack, and the lookup itself starts in
				// onPrepareDialog for progress dialog 3.
				case 6:
					// ContextMenu item: Track info
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					return true;
				// Download and play: only downloadable, non-live items qualify. When the download
				// finishes, the cache service is given a PendingIntent that plays this index in
				// the AudioService.
				case 11:
					// ContextMenu item: Download and play
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent takes a fresh request code from IdGenerator,
							// because PendingIntents with the same code and equal intents would be
							// reused instead of created.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final java.lang.String title = audioItem.title;
							final Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81461_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
							}
							// A nested PendingIntent lets the play request reload this station's
							// playlist file first.
							final Intent loadIntent = Radio81461_PlaylistManager.createLoadIntent(this, "Radio81461_playlist.json");
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay intent attached.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								final Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							// break, unlike the return statements, continues to the code after the
							// switch, which ends by returning true.
							break;
						}
					}
					return true;
				// Download only: queued through the bound cache service, or sent as a DOWNLOAD
				// intent with AUTOPLAY false.
				case 12:
					// ContextMenu item: Download
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				// Cancelling a download is possible only through a bound cache service.
				case 13:
					// ContextMenu item: Stop Download
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				// Groups 14 and 15 both play the selected position through playTrack.
				case 14:
				case 15:
					// ContextMenu item: Play
					playTrack(id);
					break;
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					return true;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					return true;
				// Resets the item's saved progress to 0. When it is the track playing now, the
				// service also replays it; the rows are redrawn only if something was reset.
				case 18:
					// ContextMenu item: Delete
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							changed = true;
						}
						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Deletes the item from the cache, directly through the bound service or through a
				// DELETE intent.
				case 19:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached only through the break statements of groups 11, 14 and 15.
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		boolean result = false;
		// Items that set result to true are consumed here; all others, including both shuffle
		// items, are also passed to the base class.
		switch (item.getItemId())
        {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The list position and state are saved before the expansion rebuilds the playlist and
			// adapter.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
				// Get “now playing” text if any, and share it.
				java.lang.String nowPlayingText = "";
				// Order of precedence: the service's now playing text (unless it is no_track) with
				// the current track's shareable URI, then the playlist's current item, then the
				// station name.
				if (audioService != null && audioService.hasTrack())
				{
					final java.lang.String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Build “now playing” text from the playlist's current item.
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// Fall back to the station name if no text was built.
				if (nowPlayingText.length() == 0)
				{
					// The station name is the last fallback, so something is always shared.
					final java.lang.String stationNameText = StationNames.getName(this, accentColor);
					nowPlayingText = getString(R.string.listening_to, stationNameText);
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				result = true;
				break;
			// The shuffle mode is stored, and result stays false so the base class also handles
			// the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}
		
        // true returns at once; false returns the base class's answer.
        if (result == false)
        {
        	if (super.onOptionsItemSelected(item))
    		{
    			return true;
    		}
        }
        else
        {
        	return true;
        }
        return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info, and dialog 3 is the progress dialog shown while
		// metadata loads.
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case 2:
				// Track info view:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// it is rebuilt the next time it is shown.
			case 3:
				// Getting metadata dialog:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// When no lookup is running, cancelling only closes the dialog.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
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
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Runs each time a dialog is about to be shown; for dialog 3 this is where the metadata
		// lookup starts.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Fills the info view. Each section (artist, album, year, stream statistics,
			// description) shows its heading, divider and text only when its value is non-empty,
			// and is GONE otherwise.
			case 2:
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				// Show track info in view.
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title shows the track_has_no_title text instead.
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be clamped by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			// Chooses a lookup by track kind: live stream, packaged asset, or file path. With no
			// pending track, only the progress dialog is removed.
			case 3:
				// Read into a local because callbacks and cancellation can clear the field while
				// the lookup runs.
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					// A stream whose address is in lastHtml skips the lookup and shows basic info
					// at once.
					if (track.type.isLiveStream())
					{
						// Getting metadata for a streaming item.
						if (isDifferentHtml(track.uri))
						{
							// The result or error callback arrives later; the stream's statistics
							// are shown through showTrackInfo.
							pendingTrack = track;
							final StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener()
							{
								@Override
								public final void onResult(final StreamInfo info)
								{
									showTrackInfo(track, info);
								}

								@Override
								public final void onError(final java.lang.String url, final int code)
								{
									// Only codes -3 and -1 keep the address in lastHtml; other error
									// codes are ignored.
									if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE)
										lastHtml = url;
								}
							};
							final StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							metadataTask = streamTask;
							streamTask.execute(new String[] {track.uri});
							return;
						}
						// A stream address known to fail skips the network lookup.
						showTrackInfo(track, StreamInfo.empty());
						return;
					}
					
					// Getting metadata for a local item.
					pendingTrack = track;
					// Artist, album and year come from the file's metadata; missing info leaves
					// them empty, which hides those sections.
					final TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(final TrackInfo info)
						{
							metadataTask = null;
							pendingTrack = null;
							// Dialog changes are posted through the handler, as in showTrackInfo.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoShoutcast = "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened through the AssetManager, and every other track is read
					// from its path by FileInfoTask.
					if (track.isAsset())
					{
						final MetadataLoader loader = new MetadataLoader(callback);
						metadataTask = loader;
						try
						{
							java.lang.String fileUri = track.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri as it is.
							final java.lang.String pathPrefix = (playlist != null ? playlist.folder : null);
							if (pathPrefix != null && !"".equals(pathPrefix))
							{
								fileUri = pathPrefix + "/" + fileUri;
							}
							loader.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUri)});
							return;
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the title and description are still
							// shown, without file metadata.
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
							return;
						}
					}
					// Tracks that are not assets are read from their URI string.
					final FileInfoTask fileTask = new FileInfoTask(callback);
					metadataTask = fileTask;
					fileTask.execute(new String[] {track.uri});
					return;
				}
				// With no pending track, only the progress dialog is removed, through the handler.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			// Request codes 1 to 3 are the ringtone types from requestRingtoneSave; only the first
			// result is checked, and an empty array (a cancelled request) sets nothing.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including for codes this activity
		// does not handle.
		permissionRequestType = -1;
		permissionRequestIndex = -1;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class's onCreate runs first; the view lookups below depend on the layout set in
		// setContentView.
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81461_activity_title);
        // The controls layout is inflated into the stub; when inflation yields no view, the stub
        // is hidden.
        final ViewStub controlStrip = (ViewStub) findViewById(R.id.music_controls);
        if (controlStrip != null)
        {
        	controlStrip.setLayoutResource(R.layout.radio_controls);
        	// -1 keeps the inflated layout's own root id instead of replacing it.
        	controlStrip.setInflatedId(-1);
        	final View inflated = controlStrip.inflate();
        	if (inflated == null)
        	{
        		controlStrip.setVisibility(View.GONE);
        	}
        }
        // Each control button sends its clicks to onClick.
        if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// A fixed-size RecyclerView with a vertical LinearLayoutManager shows the playlist rows.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Replaces the unset marker with the station's default index.
		if (accentColor == 0xFFFFFFFF)
		{
			accentColor = StationNames.getDefaultIndex(this);
		}
		// If there is a previous instance of this activity, restore some important values:
		boolean wasInfoDisplayed;
		// Restores the dialog and status fields written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null)
		{
			wasInfoDisplayed = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = wasInfoDisplayed;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending track means a lookup was still running, which counts as the info
			// dialog being displayed.
			if (this.pendingTrack != null)
			{
				wasInfoDisplayed = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes straight into the title view.
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			wasInfoDisplayed = false;
		}
		final Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity does not
		// start the same track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// playFirstPending always starts out false.
		playFirstPending = false;
		// When the manager is idle, the playlist is requested from the manager if it can be
		// expanded, or built directly from resources if not.
		if (!Radio81461_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the playlist can be expanded is decided from the track type and file
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81461_track_types, R.array.Radio81461_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				final long timeoutMillis;
				// Example: recreated while the info dialog was in use, the max age is 0; otherwise
				// it is 24 h = 86,400,000 ms.
				if (showingTrackInfo || wasInfoDisplayed)
				{
					timeoutMillis = 0L;
				}
				else
				{
					timeoutMillis = (24 * 60 * 60 * 1000L);
				}
				loadPlaylist(timeoutMillis);
			}
			else
			{
				// A playlist that cannot be expanded is built right here from the four resource
				// arrays, and the list is set up immediately with no broadcast involved.
				final Playlist.PlaylistExpander res = new Playlist.PlaylistExpander(this);
				res.name = "Radio81461/radio_playlist_404187_432666_81461";
				final Playlist.PlaylistExpander loaded = res.fromResources(this, R.array.Radio81461_track_files, R.array.Radio81461_track_titles, R.array.Radio81461_track_descriptions, R.array.Radio81461_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getCurrentShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();

				// Set up the list.
				setupRecyclerView();
			}
		}
		else
		{
			// The manager is already loading or expanding, and its broadcast will deliver the
			// list. On a fresh launch the refresh flags are worked out here; after recreation they
			// were restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81461_track_types, R.array.Radio81461_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh progress now; it is hidden when the
			// EXPANDED or ERROR broadcast arrives.
			if (Radio81461_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The rotation is recorded once when the activity is created.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}
		
		// Apply the default toolbar theme colors.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Returning from the write-settings screen: the request continues only if write access is
		// now granted and a type and index are still pending.
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// The storage-permission step follows next, and the sound is set once that
					// permission is granted.
					if (permissionRequestType != -1 && permissionRequestIndex != -1)
					{
						requestRingtoneSave(permissionRequestType, permissionRequestIndex);
					}
				}
				else
				{
					// Write access is still missing, so the pending request is dropped.
					permissionRequestType = -1;
					permissionRequestIndex = -1;
				}
				break;
			default:
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// A running metadata lookup is cancelled so it cannot post results after the activity is
		// destroyed.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// The service reference is dropped here, since onServiceDisconnected keeps it.
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are re-synced. The manager's saved status decides how:
		// EXPANDED runs the expansion again, and SAVED reloads the file with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			final PlaylistStatus status = Radio81461_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist((24 * 60 * 60 * 1000L));
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// Store the task/info values.
		if (this.pendingTrack != null)
		{
			// The pending track is saved only when a lookup is running; onCreate treats its
			// presence as the info dialog being displayed.
			state.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		state.putString("LastBad7Html", this.lastHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.progressActive);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3. serviceBinding is set first so a second
		// onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start and unbound in onStop; its connection starts a
		// cache sync.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver's filter lists exactly the actions its onReceive handles, with the default
		// category.
		if (audioReceiver == null)
		{
			final IntentFilter audioFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter listFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.dorvavia.Disco.Radio.Radio81461.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, listFilter);
			}
		}
		
		// Brings the controls up to date at once when the service is still bound from before.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		// Saving is skipped while the manager is already saving or expanding.
		super.onStop();
		// Only expandable playlists are written to the playlist file.
		if (playlistExpandable && !Radio81461_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Cancelling the sync task keeps it from writing into the cache once the cache connection
		// is gone.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both binding flags are cleared after unbinding, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress loop may be queued on either view, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// The cached views are dropped so the next start looks them up again; a null title view
		// also makes refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int ambientSwatch, final int accentSwatch)
	{
		// An ambient swatch of -1 leaves the controls background unchanged; any other value
		// becomes its color.
		if (ambientSwatch != -1)
		{
			toolbarSwatch = ambientSwatch;
			final LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarSwatch);
			}
		}
		// The accent swatch goes to applyToolbarTheme, where -1 means the theme's own colors.
		applyToolbarTheme(accentSwatch);
	}
	
	@Override
	protected void setContentView()
	{
		// Sets the shared audio layout that holds the control strip stub, the recycler and the ad
		// container.
		setContentView(R.layout.audio_main);
	}
	
	private void setTrackTitle(final java.lang.String text)
	{
		// The text is kept in statusText even when the view is missing, so it can still be saved
		// and restored.
		statusText = text;
		// The title view is looked up only when not cached; onStop and playTrack clear the cache.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setTimeText(final java.lang.String text)
	{
		// The time view is looked up on first use and kept; the blinker and progress loop use this
		// same reference.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private java.lang.String getRingtoneTypeLabel(final int type)
	{
		// Returns the localized label for one of the three RingtoneManager types, used in error
		// toasts.
		int labelRes = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			default:
				// Callers pass only TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE; any other
				// value throws.
				throw new java.lang.IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelRes);
	}

	// Constants:
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
}
