/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, a
 * bound AudioCacheService and the Radio101871_PlaylistManager service, which loads, expands and
 * saves the playlist file. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so every callback that reaches
 * audioService or a receiver depends on that pairing. Playback state comes back through
 * AudioServiceReceiver broadcasts and the once-a-second progressRunnable poll, which update the
 * play/pause buttons, seek bar, time text and pause blink. Playlist results come back through
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the service and redraws
 * the list. Ringtone-type context actions pass through the write-settings and storage permission
 * checks before SetRingtoneService is started.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.annotation.TargetApi;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and is passed to AudioListAdapter
 * as both the row click and the context menu listener in refreshPlaylistView.
 */
public class Radio101871 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	// Parent activity
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private static boolean firstRun = true;
	
	// Station index
	int stationId = -1;
	
	// SetRingtoneService
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position taken from the context menu item id, not a
	 * ringtone type. It is paired with pendingRequestCode (1 ringtone, 2 notification, 3 alarm),
	 * and both stay set across the write-settings and storage permission round trips; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	
	// Player type
	private PlayerType playerMode = PlayerType.STREAM;
	
	// Toolbar color
	private int toolbarColor;
	
	/**
	 * showToast keeps reusing this one Toast, so a quick run of shuffle or repeat messages
	 * replaces the text instead of queueing separate toasts.
	 */
	private Toast toast = null;
	
	// Playlist
	private Playlist playlist;
	
	// Colors
	private int textColor = 0xDFFFFFFF;
	/**
	 * Both colors start as white with alpha 0xDF. applyToolbarColors replaces them from the swatch
	 * or the toolbar theme before the controls are tinted.
	 */
	private int accentColor = 0xDFFFFFFF;
	
	// Audio service
	private AudioService audioService;
	
	// Audio cache service
	private AudioCacheService audioCacheService;
	
	// Connection helper
	private CacheSession connectionHelper;
	
	// Binding
	private boolean audioBound = false;
	/**
	 * Set as soon as bindService is called, so a later onStart does not bind a second time before
	 * onServiceConnected arrives; onStop clears it together with audioBound.
	 */
	private boolean bindingRequested = false;
	
	/**
	 * True between the cache service's onServiceConnected and the unbind in onStop or a
	 * disconnect; onStart binds again whenever it is false.
	 */
	private boolean cacheServiceBound;
	
	// Menu
	private boolean ringtoneMenuEnabled = false;
	/**
	 * These flags control both building the row context menu and acting on groups 1 to 4 in
	 * onContextItemSelected. With the values set here only the share entry is added to that menu.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls the toolbar share action in onCreateOptionsMenu, separate from the per-row share
	 * entry controlled by shareMenuEnabled.
	 */
	private boolean shareOptionEnabled = true;
	
	// Scrubber
	private SeekBar seekBar;
	
	// Play/Pause buttons
	private ImageButton playButton;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons keeps exactly one of the two visible.
	 * Both are looked up lazily if the view lookup failed earlier.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// Seek position
	private TextView timeCurrentView;
	
	// Track title
	private TextView trackTitleView;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
	 * in instance state, and the stop handling compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered with broadcastManager:
	 * onStart creates and registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The most recent cache reconciliation task. onStop cancels it; a new one is started whenever
	 * the cache service connects or the playlist view is refreshed with the cache service bound.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Blink timer
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so posted
	 * runnables change dialogs there even when a task callback triggers them.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick flips the time text between visible and invisible, which makes it blink while
	 * paused. The timer starts on Paused and stops on Preparing, Playing, Stopped and in onStop,
	 * each time forcing the view back to VISIBLE.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * Text and scroll position for the track info dialog (id 2). They are filled before
	 * showDialog(2), read in onPrepareDialog and written to instance state so the dialog can be
	 * filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while the wait dialog (id 3) shows. When it is
	 * restored non-null, onCreate treats the fetch as still open.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The fetch running for the dialogs; cancelling the wait dialog and onDestroy cancel it and
	 * clear the field.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Set from the stream info error callback with the value reported for a no-server or
	 * not-stats-page error. hasNewHtml compares stream URLs against it to skip another fetch; it
	 * is saved in instance state.
	 */
	volatile String lastBadHtml;
	
	// General display
	private int lastRotation = -1;
	/**
	 * True when the playlist comes from the manager service instead of being built directly from
	 * resources. It decides whether onStop saves, onRestart reloads, and the refresh action is
	 * shown.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0, unless an
	 * autoplay track is set. onCreate clears it.
	 */
	private boolean startPlaybackPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause.
	 */
	private boolean configChanging;
	
	// Autostart
	private int autoPlayTrack = -1;
	
	// RecyclerView
	protected RecyclerView recyclerView;
	/**
	 * savePlaybackState reads the first fully visible row from it, and refreshPlaylistView scrolls
	 * back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action item, or null when the menu has not been built or the refresh item was
	 * removed. Progress is shown by expanding its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu
	 * applies it once the item is available. It is also saved in instance state.
	 */
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set true together
	 * with an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; its OK button and its cancel
	 * listener clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Fallback repeat mode for PlaylistManagerReceiver when no playlist exists yet to take the
	 * mode from.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Builds the string "radio_event" by lowercasing the type name.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Asks the shared static checker whether the parent activity can be reached under the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A background of -1 means the swatch gave no color, so the current toolbar color and control
	 * bar are kept. The foreground is always passed on; -1 there makes applyToolbarColors fall
	 * back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(foregroundColor);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Loads the content ad into the same layout that onCreate fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio101871_activity_title);
	}
	
	/**
	 * Builds the controls and list, restores dialog and fetch state, and then either starts
	 * loading the playlist or waits for a manager job already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio101871_activity_title);

		// The stub is swapped for the radio_controls layout. Setting the inflated id to NO_ID
		// leaves the inflated root with the id from its own layout instead of one taken from the
		// stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			// If nothing was inflated the stub is hidden so it takes no space.
			if (v == null) musicControls.setVisibility(View.GONE);
		}
		
		// Each button is looked up only if not already cached, and all three route clicks to
		// onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingTrackInfoTask = false;
		// stationId only names the station in share texts; -1 means it has not been chosen, so the
		// default index is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		// A track info dialog that was open, or a fetch that was running, sets
		// showingTrackInfoTask, which makes the playlist load below pass a max age of 0 instead of
		// 24 hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoTask = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back into the title view as well as the field.
			if (statusText != null) setTrackTitle(statusText);
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, not on recreation, so rotating the screen does
		// not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// When the manager is idle the playlist is prepared now. If it is already loading or
		// expanding, for example after recreation, no second job is started and the result arrives
		// through PlaylistManagerReceiver.
		if (!Radio101871_PlaylistManager.isLoadingOrExpanding(this)) {
			// Start playlist load
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio101871_track_types, R.array.Radio101871_track_files);
			if (playlistIsExpandable) {
				// This is always true here, because this branch is only taken when
				// playlistIsExpandable is true.
				needRefreshAction = (true && playlistIsExpandable);
				// The max age is 24 × 3,600,000 = 86,400,000 ms normally, and 0 while track info
				// was being shown or fetched.
				startPlaylistLoad(showingTrackInfo || showingTrackInfoTask ? 0L : (24 * DateUtils.HOUR_IN_MILLIS)); // max age: 24 hours
			}
			else {
				// A non-expandable playlist is built in place from the four resource arrays, with
				// the same name and id that expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio101871/radio_playlist_404187_432666_101871";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio101871_track_files, R.array.Radio101871_track_titles,
						R.array.Radio101871_track_descriptions, R.array.Radio101871_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = defaultShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Set flags
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio101871_track_types, R.array.Radio101871_track_files);
				// On recreation the manager is still busy, so only the flags are rebuilt; the
				// saved values are used when a state bundle exists.
				needRefreshAction = (true && playlistIsExpandable);
			}
			if (Radio101871_PlaylistManager.isExpanding(this)) {
				// If the manager is still expanding, the refresh progress is requested again; it
				// shows once the menu item exists.
				updateRefreshProgress();
			}
		}
		
		// The volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		
		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stores the current display rotation in lastRotation.
			lastRotation = display.getRotation();
		}

		// Uses the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}
	
	/**
	 * Pairs with onStop: binds the two services and registers the three receivers, each only if
	 * not already done, and then updates the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Reads the player type preference into playerMode each time the screen starts.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The bind uses the START action with player type 3, the value this activity sends with
		// every play request. BIND_AUTO_CREATE creates the service if needed, and the result
		// arrives later in audioServiceConnection.
		if (!audioBound && !bindingRequested) {
			bindingRequested = true;
			Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service connection starts the cache file setup and a reconciliation pass in
		// its onServiceConnected.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Covers every audio service broadcast that AudioServiceReceiver handles; the receiver
			// itself ignores them unless the service is playing this activity's playlist.
			IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null) {
			// Subscribes to the ringtone service's result and error broadcasts.
			IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			// Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts.
			// Results sent while these receivers are unregistered are caught up in onRestart.
			IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Update UI
		refreshPlaybackUi();
	}
	
	/**
	 * Undoes onStart in order: the playlist is saved first while it is still current, then the
	 * sync task, both bindings and all three receivers are released.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistIsExpandable) {
			// No save is sent while the manager is saving or expanding; expandPlaylist asks the
			// manager to save after expanding.
			if (!Radio101871_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Clearing both flags lets the next onStart bind again. The audioService field itself is
		// only cleared in onDestroy.
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindingRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The blink and the progress updates stop with the screen; onServiceConnected starts them
		// again on the next start.
		if (blinkTimer != null) blinkTimer.stop();
		// The blink may have left the time text invisible, so it is made visible again, and any
		// pending progress poll posted on it is removed.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		
		// Clear object references
		trackTitleView = null;
		// Both views are looked up again when needed: the title by setTrackTitle, the seek bar by
		// the Stopped broadcast.
		seekBar = null;
		
		// Collapses the refresh action view and clears showProgress.
		hideRefreshProgress();
	}
	
	/**
	 * Cancels any metadata fetch and drops the item being fetched and the service reference before
	 * the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * The receivers are unregistered while stopped, so the manager's stored status decides the
	 * catch-up step for an expandable playlist: EXPANDED starts another expansion and SAVED
	 * reloads the saved file with a 24 hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio101871_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED) startPlaylistLoad(24 * DateUtils.HOUR_IN_MILLIS); // max age: 24 hours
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
	
	/**
	 * Records that this stop is part of a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that a configuration change is in progress
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Every pause stores the first visible row, the playback state and the current track, so
	 * refreshPlaylistView can scroll back to the same place.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	
	/**
	 * Saves the dialog text, the fetch in progress, the error URL, the progress flags and the
	 * status text read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Share is forced to always show with the share icon. The refresh item is kept only when
	 * needRefreshAction is set, and a progress request that came before the menu existed is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!shareOptionEnabled) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				updateRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument variant with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values setAsRingtone and
	 * ringtoneTypeName use for ringtone, notification sound and alarm sound. A grant continues
	 * with the stored position; the pending pair is cleared after every result, including denials
	 * and codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, 1);
				}
			} break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, 2);
				}
			} break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, 4);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return, a granted permission continues to the storage
	 * check with the stored pair; otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					handleStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Actions handled here return true. Items left with itemFound false go to the base class,
	 * including the shuffle items, which are applied here and still passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean itemFound = true;
		switch (item.getItemId()) {
			// Saves the list position and playback state, starts expansion with progress shown,
			// and builds the analytics values.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
			} break;
			// The share text comes from the service's now-playing text plus the current item's
			// shareable URI when the service has a track. For example, now playing "Song A" with a
			// shareable URI gives listening_to("Song A") followed by a space and the URI.
			// Otherwise the playlist's current item is described, and an empty result falls back
			// to the station name.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (title.length() > 0) title = title + " ";
							title = title + currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = describeItem(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				String description = title;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemFound = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemFound = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else itemFound = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else itemFound = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else itemFound = false;
				break;
			}
			// Sends the service's own stop action to it; does nothing while the service is not
			// connected.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// This item only shows the no_current_track message.
			case R.id.goto_current_track: {
				String msg = getString(R.string.no_current_track);
				Toast.makeText(Radio101871.this, msg, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				itemFound = false;
			}
		}
		if (!itemFound) {
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}
		else return true;
	}
	
	@Override
	public void onBackPressed() {
		// The user pressed the back button or an equivalent gesture.
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; every playback action goes to the connected
	 * service as a started intent, and nothing happens while it is not connected.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					// The service gets this activity's playlist before the play intent, so the
					// track index sent with it, the playlist's current index or 0 without a
					// playlist, refers to the right list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (vid == R.id.prev) {
				// While the service plays this playlist it moves to the previous track itself.
				// Otherwise only the local cursor moves and the list is redrawn, and nothing
				// plays.
				if (isServiceActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					// Refresh
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist, else
				// the local cursor advances as a manual step.
				if (isServiceActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Refresh
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.indicator_shuffle) {
				// The toggle reads the current mode through defaultShuffleMode, which prefers the
				// saved preference, and switches to the other mode with a toast.
				if (defaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vid == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, taking
				// OFF as the starting point when there is no playlist.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					} break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					} break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					} break;
				}
			}
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack is
	 * called.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Decodes the group and item ids built by onCreateItemContextMenu. A group whose case ends in
	 * break, for example a disabled ringtone group, still returns true at the end; only unknown
	 * groups and id -1 reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Note: group ids must match the ones used when the context menu was built.
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm all take the same path: with write-settings access
			// go straight to the storage check, otherwise ask for access first and keep the pair
			// pending.
			case 1: { // Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
			} break;
			case 2: { // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
			} break;
			case 3: { // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
			} break;
			case 4: { // Share
				// The share text is the item description, with the station name as a fallback when
				// it is empty. A missing item or playlist shows an error toast and no share is
				// started.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String subject = describeItem(audioItem);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							String text = subject;
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			} break;
			// Only records the item and shows the wait dialog; onPrepareDialog for dialog 3 starts
			// the actual fetch.
			case 6: { // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Only downloadable, non-live items are queued. With the cache service bound it is
			// called directly; otherwise a DOWNLOAD intent without autoplay starts the service.
			case 12: { // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
			} break;
			// Cancelling needs the bound cache service; without it the case falls through to the
			// final return true.
			case 13: { // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			} break;
			// If the item is the service's current track of this playlist, playback restarts
			// without autoplay and its stored progress is set to 0; otherwise only the progress is
			// reset, which needs the bound cache service. The list is redrawn if anything changed.
			case 18: { // Reset download
				boolean needsUpdate = false;
				if (audioService != null && playlist != null) {
					if (((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needsUpdate = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							needsUpdate = true;
						}
					}
					if (needsUpdate) {
						// Refresh
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 14:
			case 15: { // Play item
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
			} break;
			// The play request is wrapped in a PendingIntent that the cache service fires once the
			// download finishes. It carries a second PendingIntent that loads the saved playlist
			// file, so the service can find the playlist by id. Both use fresh ids from
			// IdGenerator as request codes, because PendingIntents with the same request code and
			// intent match each other.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						int requestId = IdGenerator.next();
						Playlist capturePlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (capturePlaylist != null) playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", capturePlaylist.id);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio101871_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
						Intent loadIntent = Radio101871_PlaylistManager.createLoadIntent(this, "Radio101871_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						// If the play PendingIntent cannot be created, an error toast is shown and
						// nothing is downloaded.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
			} break;
			// Deletes the cached copy directly when the cache service is bound, otherwise through
			// a DELETE intent to it.
			case 19: { // Delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
			} break;
			// Pause, and stop below, only act when the chosen row is the service's current track
			// in the same playlist; otherwise they fall through to the final return true.
			case 16: { // Pause
				// Send the message to the service
				boolean serviceStarted = false;
				if (audioService != null && playlist != null) {
					// Are we playing the chosen track?
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
						serviceStarted = true;
					}
				}
				if (serviceStarted) {
					return true;
				}
			} break;
			case 17: { // Stop
				// Send the message to the service
				boolean serviceStarted = false;
				if (audioService != null && playlist != null) {
					// Are we playing the chosen track?
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
						serviceStarted = true;
					}
				}
				if (serviceStarted) {
					return true;
				}
			} break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}
	
	/**
	 * Dialog 2 is the track info view; its OK button and its cancel listener both clear
	 * showingTrackInfo. Dialog 3 is an indeterminate wait spinner.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case 3: { // Wait for track info
				String message = getString(R.string.getting_track_info);
					ProgressDialog result = new ProgressDialog(this);
					result.setMessage(message);
					result.setIndeterminate(true);
					// Cancelling the spinner aborts the fetch and removes the dialog, so the next
					// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
					// Nothing happens if no fetch is stored.
					result.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
					return result;
			}
			default: return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Runs on every showDialog call for these ids: dialog 2 is filled from the trackInfo fields,
	 * and dialog 3 starts the fetch those fields are filled from.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Filling is skipped unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty or null title shows the track_has_no_title text.
				if (title != null) title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream statistics and description follow one rule: an empty
				// or null value hides its heading, divider line and text together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null) { artist.setText(trackInfoArtist); artist.setVisibility(View.VISIBLE); }
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null) { album.setText(trackInfoAlbum); album.setVisibility(View.VISIBLE); }
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null) { year.setText(trackInfoYear); year.setVisibility(View.VISIBLE); }
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null) { shoutcast.setText(trackInfoShoutcast); shoutcast.setVisibility(View.VISIBLE); }
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}
				View descrHeading = trackInfoView.findViewById(R.id.description_heading);
				View descrLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descrHeading != null) descrHeading.setVisibility(View.VISIBLE);
					if (descrLine != null) descrLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The restore is posted so it runs after the new description text has been
						// laid out; scrolling before layout would be limited by the old height.
						if (scroll != null) scroll.post(new Runnable() {
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else {
					if (descrHeading != null) descrHeading.setVisibility(View.GONE);
					if (descrLine != null) descrLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
			} break;
			// Live streams get station statistics, files get tag metadata, and each path ends in
			// showTrackInfo or the track info callback, which swap the spinner for dialog 2.
			case 3: {
				if (gettingTrackInfo != null) {
					final AudioItem item = gettingTrackInfo;
					if (item.type.isLiveStream()) {
						String url = item.uri;
						// A live stream is only queried when its URL differs from lastBadHtml.
						// Otherwise the dialog is filled from StreamInfo.empty() and no network
						// task starts.
						boolean shouldGetInfo = hasNewHtml(url);
						if (shouldGetInfo) {
							gettingTrackInfo = item;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(StreamInfo result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String html, int code) {
									// Only codes -3 and -1 store the url in lastBadHtml.
									if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) lastBadHtml = html;
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							metadataTask = task;
							task.execute(new String[]{url});
						}
						else {
							StreamInfo streamInfo = StreamInfo.empty();
							showTrackInfo(item, streamInfo);
						}
					}
					else {
						gettingTrackInfo = item;
						// Filled on the callback's thread, then dialog 3 is removed and dialog 2
						// shown with the item's own title and description and blank statistics.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// Without track info, artist, album and year are set to empty
								// strings.
								removeDialog(3);
								metadataTask = null;
								trackInfoTitle = item.title;
								if (trackInfo != null) {
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								gettingTrackInfo = null;
								showDialog(2);
							}
						};
						// Asset items are opened from the APK, prefixed by the playlist folder
						// when it is set: folder "music" and uri "a.mp3" open "music/a.mp3". If
						// opening fails, a dialog with only the item's title and description is
						// posted instead.
						if (item.isAsset()) {
							MetadataLoader loader = new MetadataLoader(callback);
							metadataTask = loader;
							try {
								String url = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								loader.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfo = null;
								if (uiHandler != null) uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
						else {
							// Non-asset items are read by FileInfoTask from their URI.
							FileInfoTask task = new FileInfoTask(callback);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item to fetch, for example after a cancelled fetch, the spinner is
					// removed on the next message rather than from inside the prepare call.
					if (uiHandler != null) uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			} break;
		}
	}
	
	/**
	 * Clears the fetch state at once and builds the dialog on the main thread, so it can be called
	 * from a task callback. A null info or the empty StreamInfo gives only the item title, blank
	 * statistics and the item description.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String shoutcast = "";
				if (info != null && info != StreamInfo.empty()) {
					String newline = System.getProperty("line.separator");
					// The song title is added under the station title after a blank line: item
					// "Station" and song "Track" give "Station", an empty line, then "Track".
					trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
					// Any non-zero status shows the online text, and 0 shows the offline text,
					// followed by the listener counts and bitrate, one per line.
					String status = (info.status != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
					shoutcast = status + newline +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
						getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
						getString(R.string.metadata_bitrate, info.bitrate);
				}
				else trackInfoTitle = item.title;
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				hasNewHtml(item.uri);
			}
		});
	}
	
	/**
	 * A null URL never fetches. For example, with lastBadHtml equal to "u1", the URL "u2" fetches
	 * and "u1" does not.
	 */
	private boolean hasNewHtml(String url) {
		// Only fetch again when the URL differs from the last one that failed
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Receives the bound audio service and brings the screen and the service's playlist into
	 * agreement.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The service is reached through the binder's reference, which may hold nothing; later
			// steps therefore check audioService for null.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			audioBound = true;
			
			// Update UI
			refreshPlaybackUi();
			
			// Sync blink
			if (audioService != null && isServiceActive()) {
				// A service that is already paused on this playlist restarts the blink, which
				// onStop stopped.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			// Update playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist
				// without autoplay. If it already holds the same playlist, the activity adopts the
				// service's instance, so the cursor and playback state match what is playing, and
				// the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					
					// Refresh
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				
				// A pending autoplay track wins over startPlaybackPending, and both requests are
				// cleared once used.
				if (autoPlayTrack >= 0) {
					// Note autoPlayTrack might be >= maximum track number
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
				else return;
			}
		}
		
		// Only the bound flag is cleared. bindingRequested stays set, so onStart does not bind
		// again until onStop resets both flags.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	/**
	 * Sets the cache record file and prefetches this playlist's cache file, then starts a
	 * reconciliation pass so the row download states match the files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			
			// Set cache file
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio101871_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio101871.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			connectionHelper = null;
		}
	};
	
	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so a
	 * service playing another screen's playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServiceActive()) return;
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state name is missing or not a known state.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing shows the now-playing text, the pause button and a reset time with
					// the seek bar at 0.
					case Preparing: {
						// Set track info
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						// Update buttons
						updatePlayPauseButtons(true);
						// Set time
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					} break;
					case Playing: {
						refreshPlaybackUi();
						// Update buttons
						updatePlayPauseButtons(true);
						// Set time
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					} break;
					// Paused shows the play button and starts the blink.
					case Paused: {
						// Update buttons
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
					} break;
					// Stopped resets the seek bar and time and blanks the title unless it already
					// shows no_track. It is the only place the seek bar is looked up again.
					case Stopped: {
						// Get seek bar
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// Update buttons
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					} break;
				}
				// After any state change the list is redrawn so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is shown on the seek bar, if it exists, and as text through
					// TimeFormatter; a missing extra counts as 0.
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set track info
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title is not already no_track, so a stopped stream shows no
				// stale title.
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// Set track title to error message
				String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				// The service's error message replaces the track title; a missing message leaves
				// the title unchanged.
				if (errorText != null) setTrackTitle(errorText);
			}
		}
	}
	
	/**
	 * The pause button shows only when the caller reports active playback and the service is on
	 * this playlist; otherwise the play button shows. Exactly one of the two is visible afterward.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean showActive = state && isServiceActive();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showActive) {
				// Hide Play
				playButton.setVisibility(View.GONE);
			}
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showActive) {
				// Show Pause
				pauseButton.setVisibility(View.VISIBLE);
			}
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * A foreground of -1 takes the text color from the toolbar theme; when the theme attribute
	 * resolves to 0, the previous textColor is kept. accentColor is derived from the themed
	 * context, while the tint applied below always uses textColor.
	 */
	private void applyToolbarColors(int foregroundColor) {
		int foreColor = foregroundColor;
		if (foreColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				foreColor = toolbarTextColor;
				textColor = toolbarTextColor;
			}
		}
		else textColor = foreColor;
		accentColor = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(textColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(textColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * The time view is looked up lazily and the call is skipped if it is missing.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}
	
	/**
	 * Moves the playlist cursor first. Playback only starts when the adapter has an item at that
	 * position and the service is connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			// Start Audio service to set the track index
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi take the service's
			// now-playing text for the title.
			trackTitleView = null;
			// If the service is not bound, bindService runs with the same play intent, and the UI
			// update waits for onServiceConnected.
			if (!audioBound) {
				bindingRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else refreshPlaybackUi();
		}
	}
	
	/**
	 * True only when the cache service is bound and the file for the given name exists at the path
	 * the service maps it to; a null or empty name gives false.
	 */
	private static boolean isCachedFile(Radio101871 activity, String path) {
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File(activity.audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Brings cache records in line with the files on disk and with playback, in the background,
	 * reading the activity's fields directly. It returns whether any record changed, so the list
	 * is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio101871 activity;
		
		@Override
		protected Boolean doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean hasChange = false;
			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is no change.
			if (playlist == null || activity.audioCacheService == null) {
				if (playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return Boolean.valueOf(false);
			}
			// Queued downloads are only re-enqueued when NetworkState allows downloading.
			boolean hasWiFi = NetworkState.isDownloadAllowed();
			if (audioService != null) {
				boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is on another playlist a placeholder item stands in for the
				// current item, so no row is treated as current.
				AudioItem currentItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					if (activity.audioCacheService.contains(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						// An entry marked available whose file is missing loses its available flag.
						if (cacheItem.cached) {
							boolean changed = false;
							boolean exists = isCachedFile(activity, cacheItem.fileName);
							if (!exists) {
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
							if (changed) hasChange = true;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean changed = false;
							boolean exists = isCachedFile(activity, cacheItem.fileName);
							if (exists) activity.audioCacheService.setItemFlag(url, true);
							else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							changed = true;
							if (changed) hasChange = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						if (hasWiFi && cacheState == CacheItem.CacheState.QUEUED) {
							if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
								activity.audioCacheService.enqueueDownload(item.uri);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
							if (!servicePlaylist || !isCurrentItem) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								hasChange = true;
							}
						}
					}
					// The current item's record follows the service: STREAMING or PLAYING while
					// playing, PAUSED while paused, and no change in any other state.
					if (servicePlaylist && isCurrentItem) {
						// Set cache item status
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
						}
						else {
							if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							}
							else continue;
						}
						hasChange = true;
					}
				}
			}
			else {
				// Without a service only the file checks run; no queueing and no playback states
				// are touched.
				int itemCount = playlist.size();
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled()) break;
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					if (activity.audioCacheService.contains(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.cached) {
							boolean changed = false;
							boolean exists = isCachedFile(activity, cacheItem.fileName);
							if (!exists) {
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
							if (changed) hasChange = true;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean changed = false;
							boolean exists = isCachedFile(activity, cacheItem.fileName);
							if (exists) activity.audioCacheService.setItemFlag(url, true);
							else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							changed = true;
							if (changed) hasChange = true;
						}
					}
				}
			}
			return Boolean.valueOf(hasChange);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task changes nothing, and the list is only redrawn when a record changed
			// and the list still exists.
			if (isCancelled()) return;
			if ((result.booleanValue()) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled() { }
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's private
	 * preferences under listIndex, where refreshPlaylistView reads it back. The playlist's
	 * playback state and current track are stored too; commit writes the file synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int firsttrackNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firsttrackNumber == RecyclerView.NO_POSITION) {
			firsttrackNumber = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) {
			return;
		}
		ed.putInt("listIndex", firsttrackNumber);
		if (playlist != null) {
			ed.putString("playerState", playlist.playbackState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}
		ed.commit();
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
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
	 * missing saved file starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// held the old playlist or none at all; only then is the new one handed over.
				boolean isInService = (audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode global_repeat_mode = (playlist != null) ? playlist.repeatMode : RepeatMode_OFF();
				Playlist.ShuffleMode global_shuffle_mode = defaultShuffleMode();
				Playlist loadedPlaylist = Radio101871_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded playlist takes the repeat mode of the playlist it replaces (OFF when
					// there is none) and shuffle from defaultShuffleMode(), whatever was saved
					// with it.
					playlist.repeatMode = global_repeat_mode;
					playlist.shuffleMode = global_shuffle_mode;
					// The service first gets the new playlist through syncServicePlaylist, which
					// keeps its playing position. The new list is then shown and saved, so the
					// next start can load it within its max age.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Sync blink
					if (audioService != null && isServiceActive()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so one is built by expansion.
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as a load, except that no save is started here, because expandPlaylist
				// asks the manager to save after expanding, and the refresh progress ends.
				boolean isInService = (audioService != null) && (
						(audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode global_repeat_mode = (playlist != null) ? playlist.repeatMode : RepeatMode_OFF();
				Playlist.ShuffleMode global_shuffle_mode = defaultShuffleMode();
				Playlist loadedPlaylist = Radio101871_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = global_repeat_mode;
					playlist.shuffleMode = global_shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			}
			else if ("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					// Enum.valueOf throws if the status name is not a known PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
						case ERROR_LOADING: {
							// Nothing to do here
						} break;
						case ERROR_SAVING: {
							// Nothing to do here
						} break;
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						} break;
					}
				}
			}
		}
	}
	
	/**
	 * Hand the new playlist to the audio service, keeping the position of the track it is playing
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only runs while the service is connected. If the service holds a different playlist (not
		// the same by isSamePlaylist) it returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is kept only if it still points at the item being
					// played; otherwise the item is looked up in the new list by identity, then by
					// URI. For example, index 3 no longer matching, with the item found at 5, sets
					// 5; if it is not found, -1 fails isValidIndex and the cursor stays as it is.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state so the rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Start refresh to expand files
	 */
	private void expandPlaylist() {
		// Seeds the manager with an empty playlist that has the same name and id onCreate uses,
		// then passes the four resource array ids and the file name. The manager expands and saves
		// the result; the swap happens in PlaylistManagerReceiver.
		Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio101871_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio101871/radio_playlist_404187_432666_101871";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = defaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio101871_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio101871_track_files);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio101871_track_titles);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio101871_track_descriptions);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio101871_track_types);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio101871_playlist.json");
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		updateRefreshProgress();
	}
	
	/**
	 * Ask the playlist manager to load the saved playlist
	 */
	private void startPlaylistLoad(long maxAgeMilliSeconds) {
		// Asks the manager to load the saved file if it is no older than the given age; otherwise
		// the manager answers with its not-loaded broadcast, which starts an expansion.
		Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.action.LOAD", null,
				this, Radio101871_PlaylistManager.class);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio101871_playlist.json");
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(managerIntent);
	}
	
	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode defaultShuffleMode() {
		// The saved PLAYLIST_MODE preference comes first; only without one does the order
		// playlist, then service, then SEQUENTIAL apply. Enum.valueOf throws if the saved name is
		// not a known mode.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (result == null) {
			if (playlist != null) result = playlist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}
	
	/**
	 * The playlist is handed over through setCurrentPlaylist, not in the intent; the intent only
	 * carries the file name.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.dorvavia.Disco.Radio.Radio101871.PlaylistManager.action.SAVE", null,
				this, Radio101871_PlaylistManager.class);
		managerIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio101871_playlist.json");
		Radio101871_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}
	
	/**
	 * Construct a message describing audio item
	 * 
	 * @param item The audio item
	 * @return Song information
	 */
	private String describeItem(AudioItem item) {
		// A null item gives listening_to with an empty string. An item without a title uses its
		// URI alone. With a title, album, artist and year are joined by ", " in parentheses, and a
		// shareable URI is added after a space: "Song", "LP", "Band", "1999" give "Song (LP, Band,
		// 1999)". Without an album this gives "Song (Band, 1999)". The result is always wrapped in
		// listening_to.
		String songInfo = "";
		if (item == null) return getString(R.string.listening_to, songInfo);
		String title = item.title;
		if (title == null || title.length() <= 0) {
			String fileName = item.uri;
			if (fileName != null && fileName.length() > 0)
				songInfo = item.uri;
		}
		else {
			String holderA = "(";
			String holderB = ")";
			String holderC = ", ";
			songInfo = title;
			String album = item.album;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			String artist = item.artist;
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			String year = item.year;
			boolean hasYear = ((year != null) && (year.length() > 0));
			if (hasAlbum || hasArtist || hasYear) {
				String description = "";
				if (hasAlbum) {
					String middle = "";
					middle += album;
					if (hasArtist)
						middle += holderC + artist;
					if (hasYear)
						middle += holderC + year;
					description = middle;
				}
				else if (hasArtist) {
					String middle = "";
					middle += artist;
					if (hasYear)
						middle += holderC + year;
					description = middle;
				}
				else if (hasYear)
					description += year;
				songInfo += " " + holderA + description + holderB;
			}
			if (item.hasShareableUri()) {
				if (songInfo.length() > 0) songInfo += " ";
				songInfo += item.uri;
			}
		}
		return getString(R.string.listening_to, songInfo);
	}
	
	/**
	 * A named preferences file that holds the shuffle and repeat modes, separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * When the refresh item exists its action view is expanded; otherwise showProgress remembers
	 * the request for onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		boolean showRefreshProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		showProgress = showRefreshProgress;
	}
	
	/**
	 * Collapses the action view if the item exists and drops any remembered request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showProgress = false;
	}
	
	/**
	 * Only updates while the service is on this playlist. The title is taken from the service only
	 * when the title view is not cached, and a position of -1 shows 0:00.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isServiceActive()) {
			boolean isPlaying = audioService.hasTrack();
			if (isPlaying) {
				// Set track info
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				// Set time
				int seekPosition = audioService.getCurrentPosition();
				String time = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
				setCurrentTimeText(time);
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Any pending poll is removed before a new one is posted, so only one progress
					// poll runs at a time, at 1000 ms intervals.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else setCurrentTimeText("0:00");
			// Update buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Keeps the pair pending while the system write-settings screen for this package is open. It
	 * returns through onActivityResult with request code 50; any other button or cancelling clears
	 * the pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		final String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
						startActivityForResult(intent, 50);
					} break;
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					} break;
					default: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					} break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * Stores the pair and requests storage access if missing, with a rationale dialog first when
	 * the system asks for one; the answer arrives in onRequestPermissionsResult under the same
	 * request code. With access already granted, codes 1, 2 and 3 become types 1, 2 and 4 at once
	 * and the pair is cleared.
	 */
	private void handleStoragePermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				final String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// After the user sees the explanation, try again to request the permission
								ActivityCompat.requestPermissions(Radio101871.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
							} break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							} break;
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							} break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1: {
					setAsRingtone(position, 1);
				} break;
				case 2: {
					setAsRingtone(position, 2);
				} break;
				case 3: {
					setAsRingtone(position, 4);
				} break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Maps types 1, 2 and 4 to their display names for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int typeId;
		switch (type) {
			case 1: {
				typeId = R.string.ringtone;
			}
			break;
			case 2: {
				typeId = R.string.notification_sound;
			}
			break;
			case 4: {
				typeId = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(typeId);
	}
	
	/**
	 * Requires mounted external storage and a valid position. Live streams are refused, and type 1
	 * (ringtone) is refused on devices without telephony. Otherwise the item, the playlist folder
	 * and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (!hasTelephony() && (type == 1)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
					else {
						String format = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, format, Toast.LENGTH_LONG).show();
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String format = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Before API 23 (M) there is no runtime write-settings check, so the answer is always true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		else return true;
	}
	
	/**
	 * One listener serves both buttons, so callers switch on which button was pressed; back or
	 * outside touches go to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}
	
	/**
	 * Both the local playlist and the service's playlist object get the mode. It is also saved as
	 * PLAYLIST_MODE, which defaultShuffleMode reads first, so later loads and expansions keep it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleOption, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleOption;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleOption;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleOption.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist field is set directly,
	 * and the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatOption, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatOption);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatOption;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatOption.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The shared toast is created once with empty text and then only retargeted, so an empty or
	 * null message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio101871.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * True only when the service is connected and holds the same playlist as this activity; most
	 * controls and the broadcast receiver check this before acting.
	 */
	private boolean isServiceActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The adapter is created once with this activity as both listeners and afterward only given
	 * the new playlist. The list then scrolls to the saved row, a cache pass starts if the cache
	 * service is bound, and pending autoplay runs.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, Radio101871.this, Radio101871.this, playlist, R.layout.audio_list_row_radio101871));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstShowingTrackNumber = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(firstShowingTrackNumber);
		}
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		// Play immediately if requested
		if (playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on another playlist, so
			// a track it is already playing is not restarted. The request is cleared either way.
			if (autoPlayTrack >= 0) {
				// Note autoPlayTrack might be >= maximum track number
				boolean isInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isInService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending) {
				boolean isInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isInService)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
			else return;
		}
	}
	
	/**
	 * Polls the service position, updates the seek bar and time, and posts itself again after 1000
	 * ms only while playing. A position of -1 shows 0:00 and sets the bar to -1, which ProgressBar
	 * clamps to 0. Without a seek bar the poll is posted on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else setCurrentTimeText("0:00");
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
	};
}
