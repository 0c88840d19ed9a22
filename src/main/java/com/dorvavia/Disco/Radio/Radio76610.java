/*
 * Shows a list of radio streams or tracks and drives a bound AudioService to play, pause and stop
 * them, mirroring the service's state in a title text, a time text and the play and pause buttons.
 * onCreate gets the playlist in one of two ways. A fixed playlist is built straight from resource
 * arrays. An expandable one is loaded or expanded by Radio76610_PlaylistManager, whose broadcasts
 * arrive at PlaylistManagerReceiver and replace the playlist field. onStart binds the player and
 * cache services and registers three local receivers, and onStop undoes these. Once the cache
 * service connects, CacheSyncTask reconciles cache entries with the playlist in the background.
 * Track info is fetched by background tasks that report through small callback classes, which fill
 * the trackInfo fields and open dialog 2.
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
import android.content.res.Resources;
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
 * The managed-dialog calls used here (showDialog, removeDialog, onCreateDialog, onPrepareDialog)
 * and ProgressDialog are deprecated platform APIs, which is what this suppression covers.
 */
@SuppressWarnings("deprecation")
public class Radio76610 extends AndromoActivity
	implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * A single ParentChecker from the base activity is shared by all instances of this class;
	 * isParentReachable hands it this activity and the key "material" and returns its answer
	 * unchanged.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The last text passed to setTrackTitle. It is saved under "StatusText" and restored in
	 * onCreate, and the Stopped handling compares it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * onStart registers a receiver only while its field is null, and onStop unregisters it and
	 * nulls the field, so a second onStart never registers the same receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76610_activity_title);
	}

	/**
	 * The playlist shown in the list. The playlist manager's LOADED and EXPANDED broadcasts
	 * replace it, and onServiceConnected swaps in the service's object when both describe the same
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. It is null until the
	 * service connects, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Kept so onStop can cancel a reconciliation that is still running once the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private CacheSession pendingLoader;

	private TextView timeText;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area in dialog 2. It is captured in onSaveInstanceState
	 * and reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 displays. showTrackInfo or one of the callback
	 * classes fills them before showDialog(2), and they are saved with the instance state so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, and a restored non-null
	 * value makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The uri of a stream whose stats page could not be read, set by
	 * StreamMetadataCallback.onError. isNewHtml compares against it so that stream skips a fresh
	 * fetch. Being volatile, a write made on another thread is visible here.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open. Its OK button and its cancel both reset it, and onCreate reads
	 * the saved value to choose the playlist age limit.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
	 * and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * A spinner request made before the refresh menu item existed. onCreateOptionsMenu starts the
	 * spinner when it sees this flag.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next chance to auto-play starts track 0. onCreate clears it, and each
	 * auto-play path clears it once acted on.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;

	/**
	 * -1 means no request is pending. A ringtone, notification or alarm request parks its code (1
	 * to 3) and track index here so it can resume after the system settings screen or the runtime
	 * permission prompt. Each outcome resets both fields to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * The handler is built while the activity is constructed on the main thread, so the runnables
	 * posted to it from task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static final String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Falls back to OFF while no playlist exists, so the first tap on the repeat indicator moves
	 * to ONE_TRACK.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	/**
	 * The saved PLAYLIST_MODE preference wins. Without it the mode comes from the activity's
	 * playlist, then from the service, then SEQUENTIAL. valueOf throws IllegalArgumentException if
	 * the stored text names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Used until applyToolbarColor resolves a text colour from the toolbar theme or receives one
	 * from onToolbarSwatchReady.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBinding marks a bind that is still in flight, so onStart does not call bindService
	 * again before the first call connects. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Ringtone context menu:
	private boolean ringtoneEnabled = false;
	// Notification context menu:
	private boolean notificationEnabled = false;
	// Alarm context menu:
	private boolean alarmEnabled = false;
	// Share context menu:
	private boolean shareEnabled = true;
	// Share option menu:
	private boolean shareMenuEnabled = true;

	/**
	 * Index passed to StationNames. It stays -1 until onCreate asks for the default, and the share
	 * paths use its name when no track text is available.
	 */
	int stationId = -1;
	
	/**
	 * The track to play once both the service and the playlist are ready, taken from the
	 * AutoPlayTrack extra on a fresh start. -1 means none, and it is reset to -1 after being acted
	 * on.
	 */
	private int autoPlayTrack = (-1);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick flips timeText between visible and invisible, which makes the time blink while
	 * playback is paused. A tick can leave the text hidden, so the code that calls stop() sets it
	 * back to VISIBLE itself.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer progressBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public final void run() {
				if (timeText != null) {
					timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Fetched here because onStart registers the receivers through it, and onStart runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76610_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up, so the
		// findViewById calls below can find play, pause and stop inside it.
		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			playerControls.setInflatedId(View.NO_ID);
			View view = playerControls.inflate();
			if (view == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already set, and this activity becomes its
		// click listener, which routes taps to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes never resize the view itself, so updates can
		// skip a full layout of the parent.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId keeps -1 only until here, where StationNames supplies the default station
		// index.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// Records whether an info fetch was running when the state was saved; together with
		// showingTrackInfo it sets the playlist age limit below.
		boolean gettingItem = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			gettingItem = (pendingItem != null);
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			// The title view is touched only when a saved status exists, so a first start leaves
			// the layout's own text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play extras are read only when there is no saved state, so recreating the activity
		// does not start the same track again.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is neither loading nor expanding, this activity starts the work itself.
		// Otherwise it waits for the manager's broadcast and only brings back the spinner if an
		// expansion is running.
		if (!Radio76610_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio76610_track_types,
				R.array.Radio76610_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, sent as the maximum age of the
				// saved playlist file. It drops to 0 when a track-info dialog was open or a fetch
				// was under way.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingItem) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built directly from the four resource arrays and shown at
				// once, with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio76610/radio_playlist_404187_432666_76610";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
					R.array.Radio76610_track_files,
					R.array.Radio76610_track_titles,
					R.array.Radio76610_track_descriptions,
					R.array.Radio76610_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id; download-and-play later sends it to
				// the service as PLAYLIST_ID.
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				updateRecyclerView();
			}
		} else {
			// After recreation the saved values already hold playlistExpandable and refreshNeeded,
			// so they are recomputed only on a fresh start.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76610_track_types,
					R.array.Radio76610_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the menu has not been created yet, startRefreshAnimation only sets
			// refreshSpinning, and onCreateOptionsMenu starts the spinner later.
			if (Radio76610_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load advertisement:
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the text colour from the toolbar theme instead of using
		// a given value.
		applyToolbarColor(-1);
	}

	private int rotation = -1;

	@Override
	protected void onStart() {
		super.onStart();

		// Get player preferences:
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent also carries the START action and PLAYER_TYPE 3, the same player
			// type this class sets on the service whenever it hands over a playlist.
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which the cache connection then syncs.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once in case the service is still connected from before. On a
		// first bind, onServiceConnected makes the same call.
		updatePlaybackUi();
	}

	/**
	 * Does nothing unless the bound service holds this activity's playlist, so a service busy with
	 * another playlist leaves these controls alone. The title is filled only when its view has not
	 * been looked up yet, which is the case after onStop or playTrack clears trackTitleText. A
	 * position of -1 shows "0:00". The position updater is queued one second out after any pending
	 * copy is removed, so only one update chain runs.
	 */
	private void updatePlaybackUi() {
		// Player may be connected, or not.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// Show current track title and position:
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeText != null) {
						timeText.removeCallbacks(positionUpdater);
						timeText.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The view is looked up lazily. If the layout lacks it, the text is dropped without an error.
	 */
	private void setTimeText(String s) {
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(s);
		}
	}

	/**
	 * Cached title view. It is nulled in onStop and playTrack so the next lookup finds the view
	 * again.
	 */
	private TextView trackTitleText;

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(s);
		}
	}

	@SuppressWarnings("RedundantSuppression")
	private void updatePlayPauseButtons(boolean bIsPlaying) {
		// Pause shows only when the service plays this activity's playlist; in any other case play
		// shows. When both buttons exist, exactly one of them is visible after the call.
		boolean bShowIsPlay = bIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (bShowIsPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (bShowIsPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("RedundantSuppression")
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll and the playlist state whenever the activity leaves the
		// foreground; updateRecyclerView scrolls back to the saved listIndex.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained configuration change; onPause clears the flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written to Radio76610_playlist.json unless the manager is
		// already saving or expanding it, which would race with this write.
		if (playlistExpandable) {
			if (!Radio76610_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Shutdown background tasks, if running:
		if (cacheSyncTask != null) {
			// Cancelling with interruption stops the loop at its next isCancelled check, and
			// onPostExecute then skips the list redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from player:
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Disconnect BroadcastReceivers:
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

		// The position updater and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (timeText != null) {
			timeText.removeCallbacks(positionUpdater);
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		// Views are dropped here so the next start looks them up again.
		trackTitleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Stops a running info fetch and drops the pending item and the service reference before
		// the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the system write-settings screen opened by requestWriteSettingsPermission.
		// If the setting is now granted and a request is pending, it moves on to the storage
		// permission step with the parked code and index; otherwise the pending request is
		// discarded.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != (-1) && pendingPermissionIndex != (-1)) {
					handleRingtonePermission(pendingPermissionCode, pendingPermissionIndex);
				}
			} else {
				pendingPermissionCode = (-1);
				pendingPermissionIndex = (-1);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1, 2 and 3 are the ones handleRingtonePermission passes to requestPermissions, for
		// ringtone, notification and alarm. setItemAsSound reads pendingPermissionIndex before the
		// fields are reset below, so that order matters. The reset happens for every code,
		// including those handed to the base class.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionCode = (-1);
		pendingPermissionIndex = (-1);
	}

	private void showToast(String s) {
		// Null or empty text shows nothing. Because the Toast is reused, a quick second message
		// replaces the first instead of waiting behind it.
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View vItem) {
		if (vItem != null) {
            switch (vItem.getId()) {
                // Hands the activity's playlist to the service, then starts the play action at the
                // playlist's current index, or 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // The intent targets the bound service's own class and uses the action
                        // string the service supplies for playing.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service holds this playlist, the service steps back. Otherwise only
                    // the local playlist's current index moves and the list redraws, without
                    // starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as previous: the service advances when it holds this playlist,
                    // else the local index moves with the MANUAL reason and the list redraws.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE from what getPlaylistMode reports,
                    // which reads the saved preference first.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
                    // names the new mode.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
		}
	}

	/**
	 * Negative positions are ignored. playTrack does the work, and the analytics helpers are then
	 * called.
	 */
	@Override
	public final void onItemClick(final int iIndex) {
		// Clicked row is track iIndex.
		if (iIndex >= 0) {
			playTrack(iIndex);

			getEventName();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for row iPosition. The group id encodes the action (6 track info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
	 * onContextItemSelected decodes. The ringtone entry also needs telephony. A missing playlist
	 * or an invalid index adds no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int iPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(iPosition)) {
				final AudioItem item = playlist.getItem(iPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, iPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, iPosition, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, iPosition, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, iPosition, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, iPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. With no title, the uri alone is used if present. The
	 * result is formatted into the listening_to string, so a null item still yields that string
	 * around an empty value.
	 */
	private String buildListeningText(final AudioItem item) {
		String listeningText = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				listeningText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Album, artist and year are joined with commas in that order inside parentheses,
				// skipping missing ones. Title "Song" with album "A" and year "1999" gives "Song
				// (A, 1999)"; with artist "B" only it gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear) {
					listeningText += " (";
					if (hasAlbum) {
						listeningText += album;
						if (hasArtist) {
							listeningText += ", " + artist;
						}
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else {
						if (hasArtist) {
							listeningText += artist;
							if (hasYear) {
								listeningText += ", " + year;
							}
						} else if (hasYear) {
							listeningText += year;
						}
					}
					listeningText += ")";
				}
				// A shareable uri is appended after a space, for example "Song (B) " followed by
				// the uri.
				if (item.hasShareableUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		// Runs before each display of a managed dialog. Dialog 2's views are therefore refilled
		// from the trackInfo fields each time, and dialog 3 starts a new fetch each time it is
		// shown.
		super.onPrepareDialog(id, dlg);

		switch (id) {
			case 2: {
				// Each section (artist, album, year, stream stats, description) shows its heading,
				// line and text only when the text is non-empty; otherwise all three are hidden,
				// so fields left from a previous track do not linger as blank rows.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHead = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHead != null) {
							artistHead.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHead != null) {
							artistHead.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHead = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHead != null) {
							albumHead.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHead != null) {
							albumHead.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHead != null) {
							yearHead.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHead != null) {
							yearHead.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHead != null) {
							shoutcastHead.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHead != null) {
							shoutcastHead.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHead != null) {
							descriptionHead.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its content, when the restored offset can take effect.
								scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					} else {
						if (descriptionHead != null) {
							descriptionHead.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Dialog 3 is the progress dialog. Preparing it starts the fetch, whose result
				// later removes it and opens dialog 2.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Get the file's data as either a remote or a local resource:
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastBadHtml is not fetched again. Its info
						// dialog is shown straight away with StreamInfo.empty().
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataCallback callback =
								new StreamMetadataCallback(this, item);
							pendingTask =
								new StreamInfoTask(callback);
							((StreamInfoTask)pendingTask).execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						FileMetadataCallback callback =
							new FileMetadataCallback(this, item);
						// Assets are opened as file descriptors here on the main thread, and only
						// the metadata read is done by MetadataLoader.
						if (item.isAsset()) {
							pendingTask =
								new MetadataLoader(callback);
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "music" and uri "a.mp3" the asset path is
								// "music/a.mp3". A null or empty folder uses the uri alone.
								String assetFilePath = (folder != null && !"".equals(folder)) ?
									folder + "/" + url : url;
								AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
								((MetadataLoader)pendingTask).execute(new AssetFileDescriptor[] { fd });
							} catch (IOException x) {
								// A failed open clears the pending state and posts
								// FileErrorRunnable, which still shows dialog 2 with the item's
								// own title and description.
								x.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new FileErrorRunnable(this, item));
								}
							}
						} else {
							// Files that are not assets are read by FileInfoTask from the uri.
							pendingTask =
								new FileInfoTask(callback);
							((FileInfoTask)pendingTask).execute(new String[] { item.uri });
						}
					}
				} else {
					// Without a pending item, NoItemRunnable closes the progress dialog and shows
					// a toast. Posting delays this until after onPrepareDialog has returned.
					if (handler != null) {
						handler.post(new NoItemRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * False for a null uri or for the uri recorded in lastBadHtml, so such streams skip the
	 * network fetch.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Clears the pending state at once, then posts the dialog switch to the main-thread handler,
	 * so it can be called from whichever thread delivers the stream result.
	 */
	private void showTrackInfo(
		final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						Radio76610.this.removeDialog(3);
						String shoutcast = "";
						String newLine = System.getProperty("line.separator");
						// StreamInfo.empty() is compared by identity as a marker for no stream
						// data. For it, only the item title and description are shown.
						if (info != null && info != StreamInfo.empty()) {
							// Format the track info for display:
							trackInfoTitle = item.title;
							// With item title "Jazz FM" and song title "Tune", the dialog title
							// becomes "Jazz FM", two line separators, then "Tune".
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle += newLine + newLine + info.getSongTitle();
							}
							// Any non-zero status counts as online, and the listener and bitrate
							// lines follow, one per line.
							shoutcast =
								getString(info.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
							shoutcast += newLine;
							shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
						// Artist, album and year are blanked because stream stats carry none, so
						// values from an earlier file track are not shown.
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Radio76610.this.showDialog(2);
						Radio76610.this.isNewHtml(item.uri);
					}
				}
			);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per dialog id until removeDialog discards it. Dialog 2
		// keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can
		// reach the fields inside it.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = 
					builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						}
						)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						}
						)
					.create();
				break;
			}
			case 3: {
				// Cancelling the progress dialog cancels a running fetch and removes the dialog,
				// so the next request builds a fresh one. If no task is pending, the dialog simply
				// closes.
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					}
					);
				dialog = progressDlg;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the ones onCreate reads back.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// Dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
		// the key is absent, and onCreate restores the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Menu state
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onRestart() {
		// Coming back from the stopped state with an expandable playlist, it refreshes if the
		// manager finished an expansion in the meantime, or reloads with the one-day age limit if
		// the manager finished saving. Other statuses leave the current list as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// If the playlist is expandable, check if it has been expanded or saved;
			// refresh or re-load accordingly:
			PlaylistStatus status = Radio76610_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// The parent class names come from the activity_000_classes string array.
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container onCreate used.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar when sharing is enabled and removed from the
		// menu when it is not.
		if (shareMenuEnabled) {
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
		// The refresh item is kept only when a refresh is needed, and it is remembered so the
		// spinner can be expanded on it. A spin requested before the menu existed starts here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. If the item does not exist yet,
	 * refreshSpinning stays true as a request that onCreateOptionsMenu fulfils, and the request
	 * also survives recreation through the saved state.
	 */
	private void startRefreshAnimation() {
		boolean needsRefresh = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsRefresh = false;
		}
		refreshSpinning = needsRefresh;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be
	 * different objects, and stores it under PLAYLIST_MODE so getPlaylistMode finds it first next
	 * time. commit writes to disk before returning.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		// Save in the shared preferences:
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through its own setter and the local playlist directly. The mode is also
	 * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Save in the shared preferences:
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItem mi = item;

		boolean bHandled = true;
		switch (mi.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position and the playlist state before the expansion replaces
				// the list.
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The shuffle items report themselves unhandled after setting the mode, so the base
			// class also sees them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				bHandled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				bHandled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items count as handled only when a playlist exists; otherwise the base
				// class receives them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					bHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					bHandled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					bHandled = false;
				}
				break;
			}
			case R.id.share: {
				String listeningText = "";
				// Prefers the service's now-playing text, skipped when it equals the no_track
				// string, plus the current item's uri when that is shareable. Without a track in
				// the service it uses the playlist's current item. If the text is still empty, the
				// station name is used.
				if (audioService != null &&
					audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							listeningText = buildListeningText(playlist.getCurrentItem());
						}
					}
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default: {
				bHandled = false;
				break;
			}
		}

		return bHandled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id is the track index set in
		// onCreateItemContextMenu. An item id of -1 goes straight to the base class.
		boolean bHandled = true;

		final int iGroupID = item.getGroupId();
		final int iItemID = item.getItemId();

		// The itemID is the track index:
		if (iItemID != (-1)) {
			switch (iGroupID) {
				case 1: {
					// Ringtone-type actions need the system write-settings permission first.
					// Without it, the request is parked in the pending fields until
					// onActivityResult resumes it.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleRingtonePermission(1, iItemID);
						} else {
							requestWriteSettingsPermission(1, iItemID);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleRingtonePermission(2, iItemID);
						} else {
							requestWriteSettingsPermission(2, iItemID);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleRingtonePermission(3, iItemID);
						} else {
							requestWriteSettingsPermission(3, iItemID);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(iItemID);
							if (audioItem != null) {
								String listeningText = buildListeningText(audioItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(iItemID);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Stores the item and shows progress dialog 3; onPrepareDialog then
							// starts the actual fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(iItemID);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								boolean isLiveStream = audioItem.type.isLiveStream();
								if (!isLiveStream) {
									// Downloads a non-stream item and plays it when done. The
									// autoplay PendingIntent carries the track index, the playlist
									// id, the manager prefix and a nested PendingIntent that
									// reloads Radio76610_playlist.json. Each PendingIntent gets a
									// new request code from IdGenerator, so it does not collide
									// with earlier ones.
									int downloadID = IdGenerator.next();

									final Playlist currentPlaylistCopy = playlist;

									final String trackTitle = audioItem.title;
									Intent autoplayIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
									autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", iItemID);
									autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
									if (currentPlaylistCopy != null) {
										String shortId = currentPlaylistCopy.id;
										autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", shortId);
									}
									autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76610_PlaylistManager.getActionPrefix());
									if (trackTitle != null && !trackTitle.isEmpty()) {
										autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
									}
									String playlistFileName = "Radio76610_playlist.json";
									Intent playlistLoadIntent =
										Radio76610_PlaylistManager.createLoadIntent(this, playlistFileName);
									int playlistLoadID = IdGenerator.next();
									PendingIntent playlistLoadPendingIntent =
										PendingIntent.getService(this, playlistLoadID, playlistLoadIntent, 0);
									autoplayIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
									PendingIntent autoPlayIntent =
										PendingIntent.getService(this, downloadID, autoplayIntent, 0);
									if (autoPlayIntent == null) {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									} else {
										// A bound cache service is called directly; otherwise the
										// same request goes out as a DOWNLOAD intent to
										// AudioCacheService.
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
										} else {
											Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(downloadIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									}
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(iItemID);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								boolean isLiveStream = audioItem.type.isLiveStream();
								if (!isLiveStream) {
									// Queues a download of a non-stream item without autoplay,
									// directly or through a DOWNLOAD intent with AUTOPLAY false.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(audioItem.uri);
									} else {
										Intent forceDownloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										forceDownloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
										forceDownloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
										startService(forceDownloadIntent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						if (audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(iItemID);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(iItemID);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null) {
						// Pause applies only when the chosen row is the current track of the
						// playlist the service holds.
						boolean isActivePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (isActivePlaylist) {
							boolean isCurrentTrack = playlist.isCurrentIndex(iItemID);
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlayOnLoad(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						// Stop follows the same rule as pause: only the service's current track in
						// this playlist is affected.
						boolean isActivePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (isActivePlaylist) {
							boolean isCurrentTrack = playlist.isCurrentIndex(iItemID);
							if (isCurrentTrack) {
								audioService.playerType = 3;
								audioService.setAutoPlayOnLoad(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}
				case 18: {
					if (audioService != null) {
						// Resets the item's saved progress to 0. If it is the service's current
						// track, the service also replays it from the start. The list redraws when
						// something changed.
						boolean isDataChanged = false;
						if (playlist != null) {
							boolean isActivePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							if (isActivePlaylist) {
								boolean isCurrentTrack = playlist.isCurrentIndex(iItemID);
								if (isCurrentTrack) {
									audioService.playerType = 3;
									audioService.setAutoPlayOnLoad(false);
									if (audioService != null) {
										audioService.replay();
									}
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(iItemID), 0);
									}
									isDataChanged = true;
								} else {
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(iItemID), 0);
										isDataChanged = true;
									}
								}
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(iItemID), 0);
									isDataChanged = true;
								}
							}
						}
						if (isDataChanged) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(iItemID);
						if (audioItem != null) {
							// Deletes the cached file for the item, directly or through a DELETE
							// intent when the cache service is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					bHandled = false;
				}
			}
		} else {
			bHandled = false;
		}

		return bHandled ? true : super.onContextItemSelected(item);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M, WRITE_SETTINGS is granted at install time, so it is treated as
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		boolean hasTelephony = (tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private void requestWriteSettingsPermission(
		final int requestCode, final int iItemID) {
		// Parks the code and index, then asks the user. OK opens the system write-settings screen;
		// the negative button or cancelling clears the pending request.
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = iItemID;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						 	pendingPermissionCode = (-1);
							pendingPermissionIndex = (-1);
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
			 		pendingPermissionCode = (-1);
					pendingPermissionIndex = (-1);
				}
			}
		);
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	private void handleRingtonePermission(final int requestCode, final int iItemID) {
		// Stored before asking, because onRequestPermissionsResult and the rationale dialog read
		// the index and code back from these fields.
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = iItemID;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees the explanation,
				// try again to request the permission.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio76610.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = (-1);
									pendingPermissionIndex = (-1);
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							pendingPermissionCode = (-1);
							pendingPermissionIndex = (-1);
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
				// The callback method gets the
				// result of the request.
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					setItemAsSound(iItemID, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setItemAsSound(iItemID, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setItemAsSound(iItemID, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared here only on the granted path; the other paths clear the fields in the
			// dialog or permission callbacks.
			pendingPermissionCode = (-1);
			pendingPermissionIndex = (-1);
		}
	}

	private void showPermissionDialog(
		String permissionRequestText,
		DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener csl) {
		// One listener serves both buttons, and callers switch on the button id it receives.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg
			.setMessage(permissionRequestText)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(csl)
			.create().show();
	}

	// Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
	private void setItemAsSound(final int iItemID, final int ringtoneType) {

		// Check that there is an external storage volume:
		String state = Environment.getExternalStorageState();
		// Needs mounted, writable external storage. Streams cannot be set as sounds, and a
		// ringtone also needs telephony. SetRingtoneService does the work, receiving the item, the
		// playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Read/Write access to the volume:
			Playlist currentPlaylist = playlist;

			if (currentPlaylist != null) {
				final AudioItem item = (currentPlaylist.isValidIndex(iItemID)) ? currentPlaylist.getItem(iItemID) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent outIntent = new Intent(this, SetRingtoneService.class);
					outIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
					outIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					outIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType); 
					startService(outIntent);
				} else { 
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Read-only access or no access:
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int i) {
		String s = "";
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch (i) {
			case RingtoneManager.TYPE_RINGTONE: {
				s = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				s = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				s = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + i);
			}
		}
		return s;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes. It is separate from
		// getPreferences, used for listIndex, which is tied to this activity class.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Moves the playlist's current index first, then reads the item from the adapter. Without an
	 * adapter item or a connected service nothing is sent. If the service is not bound yet, it
	 * binds with the play intent so onServiceConnected refreshes the UI; otherwise the UI
	 * refreshes now.
	 */
	private void playTrack(int iIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(iIndex);
		}

		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		final AudioItem item = adapter != null ? adapter.getItem(iIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", iIndex);
			startService(playIntent);

			// Remove the old TextView so it will be found again:
			trackTitleText = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Matches the audio service's playlist and position with the activity's playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service playlist that is a different playlist altogether is left alone. Otherwise the
		// current index is recovered in newPlaylist: the service's index is kept when its item
		// matches the service's current item, else the item is found by equality and then by uri.
		// For example, if the service is on an item that sits at index 5 of the new list, index 5
		// becomes current. A service with no playlist simply receives newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int iCurTrack = serviceCurrentPlaylist.getCurrentIndex();
					if (iCurTrack == -1 ||
						!AudioItem.areSame(serviceCurrentPlaylist.getItem(iCurTrack), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							iCurTrack = newPlaylist.indexOf(currentAudioItem);
							if (iCurTrack == -1) {
								iCurTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							iCurTrack = -1;
						}
					}
					// The index for the current audio item in the activity's playlist might be
					// different from the index for the current audio item in the service's playlist:
					if (newPlaylist.isValidIndex(iCurTrack)) {
						newPlaylist.setCurrentIndex(iCurTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings("RedundantSuppression")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Handles the manager's results. LOADED and EXPANDED replace the playlist with the
				// manager's current one, carry over this activity's repeat and shuffle modes, and
				// sync it into the service. The match test runs before the field is replaced, so
				// it compares the service with the old playlist, and a service with no playlist
				// counts as a match.
				boolean isPlayingOrStoppedThisPlaylist =
					(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Restore the playlist mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					Radio76610.this.getPlaylistMode();
				Playlist confirmedPlaylist =
					Radio76610_PlaylistManager.getCurrentPlaylist();
				if (confirmedPlaylist != null) {
					playlist = confirmedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					syncServicePlaylist(playlist);
					updateRecyclerView();
					// Only the loaded path writes the list back to file, refreshes the controls
					// and resumes the blink for a paused service.
					savePlaylist();
					if (isPlayingOrStoppedThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Get the playlist from the resource array:
				refreshPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingOrStoppedThisPlaylist =
					(audioService != null && (audioService.getPlaylist() == null ||	
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Restore the playlist mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					Radio76610.this.getPlaylistMode();
				Playlist confirmedPlaylist =
					Radio76610_PlaylistManager.getCurrentPlaylist();
				if (confirmedPlaylist != null) {
					playlist = confirmedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateRecyclerView();
					if (isPlayingOrStoppedThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Turn off the progress spinner:
				stopRefreshAnimation();
			} else if (!"com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.broadcast.ERROR".equals(action)) {
				// SAVED needs no handling. ERROR carries a PlaylistStatus name, and only an
				// expansion error stops the spinner.
				final String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							// Failed to load or save the playlist
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * True only for a bound cache service and a non-empty name whose file exists at the path the
	 * service gives.
	 */
	private boolean fileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and playback state in the background, then
	 * redraws the list on the main thread if any entry changed. The activity field must be set
	 * before execute. The playlist and service are read once at the start.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio76610 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			AudioService activityAudioService = activity.audioService;
			boolean isDataChanged = false;
			if (activityPlaylist != null && activity.audioCacheService != null) {
				// Queued downloads are resumed only when NetworkState allows downloading.
				final boolean hasNetwork = NetworkState.isDownloadAllowed();

				if (activityAudioService != null) {
					int size = activityPlaylist.size();
					boolean bIsActivePlaylist = activityPlaylist.isSamePlaylist(activityAudioService.getPlaylist());
					final AudioItem currentAudioItem =
						bIsActivePlaylist ? activityAudioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activityPlaylist.getItem(i);
						if (item != null) {
							String audioItemKey = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.contains(audioItemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioItemKey);
								// A pinned entry keeps its pin only while its cached file exists.
								// An unpinned DOWNLOADED entry is pinned under the same test, or
								// else reset to NONE.
								if (cacheItem.cached) {
									// Pinned flag may need updating; see whether the file has been downloaded.
									boolean isOkToPin =
										(activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!isOkToPin) {
										activity.audioCacheService.setItemFlag(audioItemKey, false);
										isDataChanged = true;
									}
								} else {
									// Pinned flag may need updating.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// See whether it has been downloaded.
										boolean isOkToPin =
											(activity.audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
										if (isOkToPin) {
											activity.audioCacheService.setItemFlag(audioItemKey, true);
										} else {
											activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.NONE);
										}
										isDataChanged = true;
									}
								}
								// A PLAYING or STREAMING mark on a row that is not the service's
								// current item of this playlist is out of date and becomes
								// STOPPED.
								if (hasNetwork && cacheItem.state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (cacheItem.state == CacheItem.CacheState.PLAYING ||
									cacheItem.state == CacheItem.CacheState.STREAMING) {
									if (!bIsActivePlaylist || !isCurrentAudioItem) {
										// Make sure that this item's status is up to date:
										activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.STOPPED);
										isDataChanged = true;
									}
								}
							}
							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the live player, which can overwrite the STOPPED set just above.
							if (bIsActivePlaylist && isCurrentAudioItem) {
								if (activityAudioService.isPlaying()) {
									if (activityAudioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.STREAMING);
										isDataChanged = true;
									} else {
										activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.PLAYING);
										isDataChanged = true;
									}
								} else if (activityAudioService.isPaused()) {
									activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.PAUSED);
									isDataChanged = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the pin and downloaded-file checks run.
					int size = activityPlaylist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activityPlaylist.getItem(i);
						if (item != null) {
							String audioItemKey = item.uri;
							if (activity.audioCacheService.contains(audioItemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioItemKey);
								if (cacheItem.cached) {
									// Pinned flag may need updating; see whether the file has been downloaded.
									boolean isOkToPin =
										activity.fileExists(cacheItem.fileName);
									if (!isOkToPin) {
										activity.audioCacheService.setItemFlag(audioItemKey, false);
										isDataChanged = true;
									}
								} else {
									// Pinned flag may need updating.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// See whether it has been downloaded.
										boolean isOkToPin =
											activity.fileExists(cacheItem.fileName);
										if (isOkToPin) {
											activity.audioCacheService.setItemFlag(audioItemKey, true);
										} else {
											activity.audioCacheService.setItemStatus(audioItemKey, CacheItem.CacheState.NONE);
										}
										isDataChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activityPlaylist != null) {
			}

			return new Boolean(isDataChanged);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean dataChanged = (Boolean)o;
			// Skips the redraw after cancellation, which onStop requests.
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Broadcasts about another playlist are ignored. STATE_CHANGED updates the buttons, blink and
	 * time for the new state and redraws the list. POSITION_CHANGED carries the position for the
	 * time text. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Shows pause straight away and stops the blink, restoring visibility, since a
					// paused blink may have left the time hidden.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (progressBlinker != null && timeText != null) {
							progressBlinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						// Position is changing
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (progressBlinker != null && timeText != null) {
							progressBlinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped: {
						// The seek bar is looked up here, so later position updates can move it.
						if (seekBar == null) {
							seekBar =
								(SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (progressBlinker != null && timeText != null) {
							progressBlinker.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already reads no_track.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						// Paused leaves the time visible but blinking until another state stops
						// the blink.
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					}
				}
				RecyclerView.Adapter<?> audioItemAdapter = recyclerView.getAdapter();
				if (audioItemAdapter != null) {
					audioItemAdapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the position:
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String currentTimeString = TimeFormatter.format(position);
					setTimeText(currentTimeString);
				} else {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					String currentTimeString = TimeFormatter.format(position);
					setTimeText(currentTimeString);
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text is replaced
				// with an empty string unless the title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * On connect, the service keeps its own playlist object when it is the same playlist, so
	 * activity and service share one object; an empty or missing service playlist receives the
	 * activity's. A pending auto-play then starts autoPlayTrack first, or track 0 if
	 * autoPlayPending is set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3; 
					audioService.setAutoPlayOnLoad(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3; 
					audioService.setAutoPlayOnLoad(false);
					final AudioListAdapter adapter =
						(AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					// Start the service and play a particular track:
					playTrack(autoPlayTrack);
					autoPlayTrack = (-1);
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// Start the service and play from the start:
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache at audio_cache.dat, prefetches Radio76610_cache.dat, then starts a
	 * CacheSyncTask. The task is kept in the field so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio76610_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio76610.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, which must
	 * be set before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent saveIntent =
			new Intent("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.SAVE", null, this,
				Radio76610_PlaylistManager.class);
		String filename = "Radio76610_playlist.json";
		saveIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
		Radio76610_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts a playlist built from this activity's name, id and modes into the manager, then asks it
	 * to fill the list from the four resource arrays and save it to Radio76610_playlist.json. The
	 * result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void refreshPlaylist() {
		Intent expandIntent =
			new Intent("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio76610_PlaylistManager.class);
		String playlistKey = "Radio76610/radio_playlist_404187_432666_76610";
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.name = playlistKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio76610_PlaylistManager.setCurrentPlaylist(expander.build());
		int titleResID = R.array.Radio76610_track_titles;
		int descriptionResID = R.array.Radio76610_track_descriptions;
		int typeResID = R.array.Radio76610_track_types;
		int folderResID = R.array.Radio76610_track_files;
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", folderResID);
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", titleResID);
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResID);
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResID);
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76610_playlist.json");
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It scrolls back to the
	 * listIndex saved by savePlaybackState, starts a cache sync if the cache service is bound, and
	 * runs a pending auto-play. Auto-play fires only when the service is stopped, or is paused on
	 * another playlist, so it does not interrupt this playlist.
	 */
	private void updateRecyclerView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio76610));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Start the service and play a particular track:
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = (-1);
			} else {
				if (autoPlayPending) {
					boolean isCurrentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// Start the service and play from the start:
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds this playlist, even when it is stopped or paused; callers
	 * that care about playback also check isPlaying.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second falls back
	 * to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgePlaylistMillis) {
			Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio76610.PlaylistManager.action.LOAD", null,
																		 this, Radio76610_PlaylistManager.class);
			String filename = "Radio76610_playlist.json";

			loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", filename);
			loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePlaylistMillis);
			startService(loadIntent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes to this activity's own preferences: listIndex for the scroll restore in
	 * updateRecyclerView, plus playerState and currentTrack when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// If there are no items, the first visible position is -1:
		int iFirstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (iFirstVisibleListItem == RecyclerView.NO_POSITION) {
			iFirstVisibleListItem = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Keep position:
				editor.putInt("listIndex", iFirstVisibleListItem);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void applyToolbarColor(final int textColor) {
		// -1 means resolve from the toolbar theme; if the theme attribute is missing, the previous
		// textColor is kept. The accent starts as the text colour and is replaced when the theme
		// supplies one. Icons are tinted with SRC_IN, so only their shape takes the colour.
		if (textColor == -1) {
			int aidTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (aidTheme != 0) {
				int preferredTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, aidTheme));
				this.textColor = preferredTextColor;
			}
		} else {
			this.textColor = textColor;
		}
		accentColor = this.textColor;
		int aid = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (aid != 0) {
			int preferredAccentColor =
				ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, aid), this.textColor);
			accentColor = preferredAccentColor;
		}
		ImageView iv;
		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
		iv = findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		// A background of -1 leaves the control bar colour unchanged, and a textColor of -1 makes
		// applyToolbarColor use the theme.
		if (background != -1) {
			toolbarColor = background;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private int toolbarColor;

	/**
	 * Called by name for a live stream's track info.
	 */
	static final class StreamMetadataCallback
	implements StreamInfoTask.ResultListener
	{
		/**
		 * Holds the activity directly, so the result lands on the instance that started the fetch.
		 */
		final Radio76610 outer;
		final AudioItem item;
		
		StreamMetadataCallback(
			Radio76610 radio, AudioItem item
		)
		{
			outer = radio;
			this.item = item;
		}
		
		@Override
		public final void onResult(StreamInfo result)
		{
			outer.showTrackInfo(item, result);
		}
		
		@Override
		public final void onError(String result, int statusCode)
		{
			// Only the no-server and not-a-stats-page errors record the uri in lastBadHtml, so
			// later requests for that stream skip the fetch; other error codes are not recorded.
			switch (statusCode)
			{
				case StreamInfoTask.ERROR_NO_SERVER:
				case StreamInfoTask.ERROR_NOT_STATS_PAGE:
					outer.lastBadHtml = result;
					break;
			}
		};
	};

	/**
	 * Called by name for a file's or asset's track info.
	 */
	static final class FileMetadataCallback
	implements TrackInfoCallback
	{
		final Radio76610 outer;
		final AudioItem item;
		
		FileMetadataCallback(Radio76610 radio, AudioItem item)
		{
			outer = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo result)
		{
			// The progress dialog is removed first, so dialog 2 replaces it rather than opening on
			// top of it.
			outer.removeDialog(3);
			// The finished task is dropped before the fields are set. A null result leaves
			// artist, album and year empty, so nothing from an earlier track remains.
			outer.pendingTask = null;
			outer.trackInfoTitle =
				item.title;
			
			if (result == null)
			{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			else
			{
				outer.trackInfoArtist =
					result.artist;
				
				outer.trackInfoAlbum =
					result.album;
				
				outer.trackInfoYear =
					result.year;
			}
			
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription =
				item.description;
			
			// The dialog opens scrolled to the top.
			outer.trackInfoScrollY = 0;
			
			outer.showingTrackInfo = true;
			outer.pendingItem = null;
			
			outer.showDialog(2);
		}
	};

	/**
	 * Posted by name when an asset cannot be opened.
	 */
	static final class FileErrorRunnable
	implements Runnable
	{
		final Radio76610 outer;
		final AudioItem item;
		
		FileErrorRunnable(Radio76610 radio, AudioItem item)
		{
			outer = radio;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			// Ends the same way as a null metadata result: dialog 2 shows only the item's title
			// and description.
			outer.removeDialog(3);
			outer.pendingTask = null;
			outer.pendingItem = null;
			
			outer.trackInfoTitle =
				item.title;
			
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription =
				item.description;
			
			outer.trackInfoScrollY = 0;
			
			outer.showingTrackInfo = true;
			
			outer.showDialog(2);
		}
	};

	/**
	 * Posted by name when track info is asked for without an item.
	 */
	static final class NoItemRunnable
	implements Runnable
	{
		final Radio76610 outer;
		
		NoItemRunnable(Radio76610 radio)
		{
			outer = radio;
		}
		
		@Override
		public final void run()
		{
			// Closes the progress dialog before reporting that no track info could be obtained.
			outer.removeDialog(3);
			
			Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			).show();
		}
	};
}
