/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a
 * now-playing title and elapsed time, and per-track context actions for info, sharing, caching and
 * setting sounds. Playback goes through a bound AudioService driven by intents sent with
 * startService, and state comes back as local broadcasts that AudioServiceReceiver turns into UI
 * changes. AudioCacheService holds per-track download state, which CacheSyncTask checks against
 * the cached files on disk. The playlist is either built straight from track resource arrays or
 * obtained from Radio101868_PlaylistManager through load, expand and save intents whose outcomes
 * arrive at PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so those registrations are set up and
 * torn down once per start and stop.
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so the list rows and the controls both route into playTrack and
 * onContextItemSelected here.
 */
public class Radio101868 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean debug = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share actions fall back to that station's name when no track text can be built.
	 */
	int stationId = -1;

	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
	 * ScrollView, onPrepareDialog scrolls back to it, and both info paths reset it to 0 when new
	 * info is shown.
	 */
	int infoScrollY;

	/**
	 * The trackInfo strings are filled by showTrackInfo or the metadata callback and read by
	 * onPrepareDialog; a null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; it survives recreation as a Parcelable, and a non-null
	 * value on restore counts as track info pending, so onCreate passes a max age of 0 instead of
	 * a day.
	 */
	AudioItem infoItem;

	/**
	 * Running info task, kept so that cancelling the progress dialog or onDestroy can cancel it
	 * with interruption.
	 */
	TrackInfoTask infoTask;

	// Hold the last problematic Shoutcast URL, so we don't try to load it again.
	volatile String lastBadHtml;

	// Values for requesting/receiving the set ringtone operation result.
	private final static int SET_RINGTONE_REQUEST = 50;

	/**
	 * Pending sound request: 1, 2 or 3 with the track position in pendingTrackIndex, or -1 for
	 * none. Both are set before asking for a permission and reset to -1 once the request is
	 * carried out, refused or cancelled.
	 */
	private int pendingRingtoneType = -1;

	private int pendingTrackIndex = -1;

	// View and Handler used for showing short messages.
	private Toast toast = null;

	/**
	 * Created on the thread that constructs the activity, so posting to it moves async task
	 * results onto the UI thread before they touch views or dialogs.
	 */
	private final Handler handler = new Handler();

	/** Utility method to generate an appropriate event name. */
	private static String getEventName() {
		// Lowercases the literal, so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/** Controller for the audio player. */
	@SuppressWarnings("unused")
	private AudioService audioService;

	/**
	 * Set true in cacheConnection.onServiceConnected and false in onStop or on disconnect; onStart
	 * binds the cache service only while it is false.
	 */
	@SuppressWarnings("unused")
	private boolean cacheBound;

	@SuppressWarnings("unused")
	private AudioCacheService cacheService;

	/**
	 * In-process broadcast manager; the three receivers are registered on it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list this screen shows; it can be replaced by the service's own copy when the service
	 * connects, or by the playlist manager's result on load or expand.
	 */
	private Playlist playlist;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * True when the track resources need expansion by the playlist manager; it decides whether the
	 * refresh action exists, whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Request to start playing from track 0 once both the playlist and the service are ready;
	 * onServiceConnected or refreshPlaylistView consumes it and clears it, and autoPlayTrack takes
	 * precedence over it.
	 */
	private boolean startPlaybackPending;

	// Id of a track to automatically play when the activity starts.
	private int autoPlayTrack = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;

	// True to start the refresh progress bar when an action bar item is ready
	// for it.
	private boolean startProgressWhenReady;

	private boolean needRefreshAction;

	// Action bar refresh item;
	private MenuItem refreshItem;

	/**
	 * Registered in onStart and set back to null in onStop, which is how onStart knows whether to
	 * register again.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * serviceBound means onServiceConnected has run; serviceBinding means bindService was called,
	 * which stops onStart from binding a second time while a connection is still pending.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and the
	 * handling of those entries in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuShown = true;

	/**
	 * Set true when the activity is retained across a configuration change and reset to false in
	 * onPause.
	 */
	private boolean configRetained;

	/**
	 * Connection to AudioService; on connect it restores the UI and then settles which playlist
	 * the service and the activity share.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Reads the service instance out of the binder's serviceRef; a null result leaves the
			// playlist hand-over below skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Re-establish the UI.
			updateNowPlayingUi();

			// If the service is paused, start blinking the time display.
			if (audioService != null) {
				// Blinking only applies when the service is playing this activity's playlist and
				// is paused, so another playlist's pause does not blink this screen.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// Copy a new playlist created by the activity to the audio service.
			if (playlist != null && audioService != null) {
				// If a saved session exists, copy it. Otherwise create an
				// initial session.
				Playlist playlistCopy = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, that copy
				// replaces the local one so the current index and state survive; if it holds none
				// or an empty one, the local list is handed over. A non-empty but different
				// playlist is left in the service untouched.
				if (playlistCopy != null && playlistCopy.size() != 0) {
					if (playlist.isSamePlaylist(playlistCopy)) {
						playlist = playlistCopy;
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						// Update the list with any info from the session.
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistCopy);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// An explicit autoplay track from the launching intent wins over a plain start
				// request; both are cleared so playback starts once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}

			}
		}

		// Only the flag is cleared here; audioService keeps its old reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// The cache sync below needs cacheService, so it can only start once this callback has
			// stored it.
			cacheBound = true;

			// Set up the name of the cache metadata file.
			cacheService.setCurrentFile("audio_cache.dat");

			// Prefetch cache info.
			cacheService.prefetch("Radio101868_cache.dat");

			// Sync the entries' cache states.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields directly, so it gets this instance before
			// execute.
			cacheSyncTask.activity = Radio101868.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the pending cache session together with the binding.
			pendingServiceTask = null;
		}
	};

	private CacheSession pendingServiceTask;

	// Blinks the current time display when the state is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the time view between visible and invisible, so two ticks make one
		// blink; nothing happens until the time view has been found.
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// Seek bar display.
	private SeekBar seekBar;

	// Refresh the seek bar position while playing.
	private Runnable progressUpdater = new Runnable() {
		// Shows the service position every second while audio is playing: it re-posts itself on
		// the seek bar when there is one, otherwise on the time view, and stops re-posting once
		// isPlaying is false. onStop removes it from both views.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the text shows 0:00 instead
					// of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// If audio is playing, re-schedule the update a second
					// from now.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
				else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					// If audio is playing, re-schedule the update a second
					// from now.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView timeCurrentView;

	private boolean titleVisible = false;

	private TextView trackTitleView;

	/** Writes the current time text. */
	private void setTimeText(String time) {
		// Finds the time view lazily, since the controls come from a ViewStub and may not exist;
		// with no view the text is dropped.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Selects a track and asks the service to play it. The index is set on the local playlist
	 * first so that the list handed to the service carries it, and the TRACK_INDEX extra names the
	 * same track. Nothing is sent without an adapter item or a service reference.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlayOnLoad(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
				startService(i);

				// Clearing the cached title view makes updateNowPlayingUi set the title again,
				// because it only writes the title while this field is null.
				trackTitleView = null;
				// When the service is not bound yet, the same intent is used to bind, and the UI
				// update is left to onServiceConnected, which calls updateNowPlayingUi itself.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, mConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				updateNowPlayingUi();
			}
		}
	}

	// Retained value of the track title text.
	private String statusText;

	/**
	 * Stores the text before touching the view so it can be saved in onSaveInstanceState even when
	 * the title view is missing.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist
	 * immediately from resources or starts a load through the playlist manager whose result
	 * arrives as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio101868_activity_title);

		// The controls layout is injected into the stub; setInflatedId(NO_ID) leaves the inflated
		// view's own ids, such as play and pause, in place for the lookups below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Restore state.
		if (stationId == -1) {
			// Only replaced while still -1, so a value already set on the instance is kept.
			stationId = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys read here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored info request makes the track info pending even if the dialog was not yet
			// showing; onPrepareDialog for the progress dialog then restarts the fetch.
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start; after recreation the bundle is non-null, so a
		// rotation does not trigger the autoplay again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; a start request is only set by code outside this method.
		startPlaybackPending = false;

		// If the playlist manager is already loading, no new load is started here and the result
		// comes to PlaylistManagerReceiver after onStart registers it.
		if (!Radio101868_PlaylistManager.isLoading(this)) {
			// Expandable lists must be loaded or expanded by the playlist manager; otherwise the
			// whole list can be built synchronously below. The load's max age is 86,400,000 ms (24
			// h), or 0 while track info is shown or pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio101868_track_types, R.array.Radio101868_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Refresh the playlist file once a day, unless track info is
				// being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Build the playlist directly from the track resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same name, id, shuffle and repeat values, so both routes
				// build playlists with matching identity fields.
				builder.name = "Radio101868/radio_playlist_404187_432666_101868";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio101868_track_files, R.array.Radio101868_track_titles,
						R.array.Radio101868_track_descriptions, R.array.Radio101868_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				// With the list built, refreshPlaylistView attaches the adapter and restores the
				// saved scroll position.
				playlist = tracks.build();
				refreshPlaylistView();
			}

		}
		else {
			// On a fresh start the flags are computed here; after recreation they already came
			// from the bundle, so they are left alone.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio101868_track_types,
						R.array.Radio101868_track_files);
			}

			// If an expansion is running, the refresh spinner is started, or deferred until the
			// menu item exists.
			if (Radio101868_PlaylistManager.isExpanding(this)) {
				updateRefreshFlag();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Records the rotation at creation; -1 stays when no display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the default toolbar colors.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio101868_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a preference change made elsewhere applies after returning.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind the service to receive state change events if not already
		// bound.
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService so a second onStart before the connection completes does
			// not bind twice.
			serviceBinding = true;

			// Binding with the START action and PLAYER_TYPE 3 lets the bind intent carry the same
			// player type used by the play requests.
			Intent start = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

			bindService(start, mConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without any extras; its connection callback sets up files and
		// the sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for status update broadcasts from the audio service.
		if (audioReceiver == null) {
			// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
			// all go to AudioServiceReceiver, which ignores them unless the service is playing
			// this playlist.
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register for responses from the set ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for results from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable playlists are built from resources in onCreate and need no reload here.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio101868_PlaylistManager.readStatus(this);
			// An expanded status makes this call expandPlaylist again and skip the load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// A saved playlist is reloaded with the same one-day max age used in onCreate.
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained across a configuration change before
		// deferring to the base class.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current playback state.
		// The first visible item may be hidden under a volatile content
		// view such as a banner ad, so we search for a completely visible
		// item to save state from.
		savePlaybackState();

		// Reset on every pause, so only a retain that happens after the latest pause leaves it
		// true.
		configRetained = false;
	}

	/**
	 * Stores the list scroll position and, when a playlist exists, its playback state name and
	 * current index in this activity's private preferences; refreshPlaylistView reads listIndex
	 * back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example when one tall row fills the screen; index 0 is stored instead.
			if (firstVisibleItemIndex == -1) {
				// If nothing is completely visible, use the top of the list.
				firstVisibleItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Tears down in reverse of onStart: save the playlist while the list is still set, cancel the
	 * sync task, unbind both services, unregister the receivers, stop the timers and drop cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist file state if it can be changed.
		if (playlistExpandable && !Radio101868_PlaylistManager.isBusy(this)) {
			// Skipped while the manager is busy so a save does not start on top of a running load
			// or expansion.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the service if bound.
		if (serviceBound) {
			// Both flags are cleared, so the next onStart binds again.
			unbindService(mConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister from audio service events.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from set ringtone results.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from playlist manager events.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// progressUpdater may be posted on either view, so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		// Remove controller references if they exist.
		trackTitleView = null;
		// The seek bar is looked up again when needed; in this file only the Stopped state handler
		// looks it up.
		seekBar = null;

		// Stop any outstanding refresh animation.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;

		// Dropped here, not in onStop, so the reference outlives an unbind until the activity is
		// destroyed.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * App-wide preferences holding the shuffle and repeat choices, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in this order: the saved PLAYLIST_MODE, the local playlist's mode,
	 * the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes every value onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The in-flight info item is saved only when one exists, so its presence on restore is
		// what marks the fetch pending.
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Update the track info dialog scroll position if showing.
		if (showingTrackInfo && infoView != null) {
			// The scroll offset is taken from the live dialog view only while the dialog is
			// showing; otherwise the last known infoScrollY is not written.
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	private int displayRotation = -1;

	/** Applies the toolbar colors to the player controls. */
	private void applyToolbarColor(int color) {
		// -1 means derive the color from the toolbar theme; with no toolbar theme, themeColor
		// keeps its previous value. The accent is computed from the theme color and stored, and
		// the theme color tints play, pause and stop and colors the title and time texts.
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				color = ThemeUtils.getTextColor(baseColor);
				themeColor = color;
			}
		}
		else {
			themeColor = color;
		}

		// The accent starts equal to the theme color, for example a theme color X with no toolbar
		// theme gives accent X, and is replaced when a toolbar theme supplies one.
		accentColor = themeColor;
		final int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			final Context baseColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			final int c = ThemeUtils.getAccentColor(baseColor, themeColor);
			accentColor = c;
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView snText = (TextView) findViewById(R.id.track_title);
		if (snText != null) {
			snText.setTextColor(themeColor);
		}

		snText = (TextView) findViewById(R.id.time_current);
		if (snText != null) {
			snText.setTextColor(themeColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Last palette color received; it becomes the background of the controls layout.
	 */
	private int swatchColor;

	/**
	 * Defaults used until a toolbar theme or swatch supplies colors.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	@Override
	protected void onToolbarSwatchReady(int swatchVibrantColor, int titleTextColor) {
		// Set a swatch color if one is available.
		if (swatchVibrantColor != -1) {
			// -1 means no swatch, in which case the controls background is left as it is but the
			// title color is still applied.
			swatchColor = swatchVibrantColor;

			LinearLayout miniPlayerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (miniPlayerLayout != null) {
				miniPlayerLayout.setBackgroundColor(swatchColor);
			}
		}

		// A title color of -1 is passed on as-is, making applyToolbarColor fall back to the theme.
		applyToolbarColor(titleTextColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its share icon when shown, and removed
		// from the menu otherwise.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the refresh action item if required.
		if (needRefreshAction) {
			// Keeping a reference lets updateRefreshFlag and stopRefreshAnimation drive the
			// spinner; when a start was deferred because the item did not exist yet, it starts
			// now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshFlag();
			}
		}
		else {
			// Nulling the field makes later spinner requests defer instead of touching a removed
			// item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Defers to the base class overload with the inflater, the menu and false.
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changed = false;

		// changed marks an item as handled here; shuffle items leave it false, so the base class
		// also receives them.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true;
				}
				break;
			case R.id.shuffle_mode_on :
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off :
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				changed = true;
				break;
			case R.id.refresh :
				// Saves the scroll position before expanding, since the expansion replaces the
				// list and refreshPlaylistView scrolls to the saved index.
				savePlaybackState();

				// Expand the playlist file.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				changed = true;
				break;
			case R.id.stop :
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				changed = true;
				break;
			case R.id.share : {
				String shareText = "";
				// While the service has a track, the share text is the now-playing text (unless it
				// is the "no track" text) followed by the item URI when it is shareable.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the local current item is used; buildNowPlayingText
					// already wraps it in the listening_to string.
					AudioItem track = playlist.getCurrentItem();
					shareText = buildNowPlayingText(track);
				}

				// With nothing else to share, the text names the station from stationId.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(Radio101868.this, stationId));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				changed = true;
				break;
			}
			default :
				break;
		}

		// Unhandled items go to the base class, and false is returned only when it also declines
		// them.
		if (!changed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE; a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the mode.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the shuffle mode on the local list and on the service's own list object, which can be a
	 * different instance, then stores it so getPlaylistMode returns it first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		// Change the mode in the service playlist too.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		// Remember the mode.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current playlist to the service before the play intent, so the
			// service plays this list even if it held another.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this playlist, the previous action goes to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a mode saved
				// in preferences counts as the current one.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
				// or null mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Entries carry the track position as the item id and the action as the group id;
		// onCreateItemContextMenu adds groups 1 to 4 and 6.
		int position = menuItem.getItemId();

		// With position -1, the item is passed to the base class without any local handling.
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 1 :
					// Setting a system sound needs WRITE_SETTINGS; without it the request is
					// stored and the user is sent to the settings screen first.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsSound(1, position);
						}
						else {
							// Can't write settings, so request permission.
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2 :
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsSound(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3 :
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsSound(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4 :
					// Share builds its text from the long-pressed track, not from the playing one,
					// and falls back to the station name.
					if (shareAllowed) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String shareText = buildNowPlayingText(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationNames.getName(Radio101868.this, stationId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(Radio101868.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(Radio101868.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6 :
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							track.type.isLiveStream();
							// Only records the track; showing DIALOG_GETTING_INFO runs
							// onPrepareDialog, which starts the fetch for infoItem.
							infoItem = track;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				case 11 :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and non-downloadable items are skipped, since only files
						// can be cached.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Build an autoplay intent and start it when
							// the file is cached.
							int autoPlayWhenCachedRequestCode = IdGenerator.next();
							// The play intent is wrapped in a PendingIntent with a new request
							// code from IdGenerator, so it is not matched with another pending
							// play request.
							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent autoPlayWhenCachedIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
									AudioService.class);
							autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
							autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio101868_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
							}
							// The playlist load request travels inside the play intent so the
							// playlist file can be loaded before that track is played.
							Intent loadIntent = Radio101868_PlaylistManager.createLoadIntent(this, "Radio101868_playlist.json");
							autoPlayWhenCachedIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// PendingIntent.getService with flags 0 can return null, which is
							// reported as a service start failure.
							PendingIntent autoPlayWhenCachedPendingIntent = PendingIntent.getService(this, autoPlayWhenCachedRequestCode,
									autoPlayWhenCachedIntent, 0);
							if (autoPlayWhenCachedPendingIntent != null) {
								// With the cache service bound, it is called directly; otherwise
								// the same request is sent as a DOWNLOAD intent with AUTOPLAY
								// true.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoPlayWhenCachedPendingIntent);
								}
								else {
									Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayWhenCachedPendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(Radio101868.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				case 12 :
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						// Same download filter as above, but queued without autoplay.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Notify the cache service to download the
							// selected item.
							if (cacheService != null) {
								cacheService.enqueueDownload(track.uri);
							}
							else {
								Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13 :
					// Cancelling needs the bound service; with no binding the entry does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Cancel any download in progress.
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14 :
				// Both groups start playback of the chosen track.
				case 15 :
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16 :
					if (audioService != null && playlist != null) {
						// Pause and stop are sent only when the service holds this playlist and
						// the chosen row is its current track, so a long-press on another row
						// cannot pause the playing one.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17 :
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18 :
					// Stop the item and reset its time if it was playing or it's a
					// selected item.
					if (audioService != null && playlist != null) {
						boolean stopped = false;
						// For the playing track, the service replays it and its stored progress is
						// reset to 0; for any other row only the stored progress is reset, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							stopped = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							stopped = true;
						}

						// Update the item status if required.
						if (stopped) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19 :
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Deletion uses the bound service if present, otherwise a DELETE
							// intent carrying the track URI.
							if (cacheService != null) {
								cacheService.deleteItem(track.uri);
							}
							else {
								Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups go to the base class; every known group returns true even when
				// its guard skipped the action.
				default :
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			// Out-of-range positions get no menu at all; a missing track still gets the generic
			// title and the enabled actions.
			if (playlist.isValidIndex(position)) {
				// Try to get the data of the track which was long clicked.
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					// The ringtone entry is added only when isTelephonyUnavailable returns true.
					if (isTelephonyUnavailable()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Content view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its fields.
	 */
	private View infoView;

	/**
	 * True while the info dialog is meant to be shown; it is saved across recreation and cleared
	 * by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;

	/**
	 * Receives the stream info result and posts to the UI thread, which closes the progress
	 * dialog, builds the title and listener summary, and opens the info dialog with artist, album
	 * and year blank.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo entry) {
		infoTask = null;
		infoItem = null;

		if (handler != null) {
			// Run the result on the UI thread with the handler.
			handler.post(new Runnable() {
				// The posted Runnable runs on the thread that created handler, so dialog calls
				// happen there.
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					// A null or empty result shows only the track title and no listener section.
					if (entry == null || entry == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
						// Appends the current song after a blank line only when the stream reports
						// a non-empty song title.
						trackInfoTitle = entry.getSongTitle().length() > 0 ? item.title + newLine
								+ newLine + entry.getSongTitle() : item.title;
						// A non-zero status shows the online text; the following lines list
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = "" + getString(entry.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, entry.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, entry.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, entry.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL or for the URL recorded by the last failed stats fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Radio101868.this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO :
				// The view is inflated once per created dialog and kept, so onPrepareDialog fills
				// the same view that the dialog shows.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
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
			case DIALOG_GETTING_INFO :
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and forgets the item, so
				// a late result does not open the info dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO :
				// Fills the dialog from the trackInfo fields each time it is shown.
				if (showingTrackInfo) {
					if (infoView != null) {
						TextView infoTextView = (TextView) infoView.findViewById(R.id.title_text);
						if (infoTextView != null) {
							// A missing or empty title shows the "no title" text.
							infoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View heading = infoView.findViewById(R.id.artist_heading);
						View line = infoView.findViewById(R.id.artist_line);
						infoTextView = (TextView) infoView.findViewById(R.id.artist_text);
						// Each optional section follows the same rule: heading, divider and text
						// are visible when the value is non-empty and gone otherwise.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (infoTextView != null) {
								infoTextView.setText(trackInfoArtist);
								infoTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (infoTextView != null) {
								infoTextView.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.album_heading);
						line = infoView.findViewById(R.id.album_line);
						infoTextView = (TextView) infoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (infoTextView != null) {
								infoTextView.setText(trackInfoAlbum);
								infoTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (infoTextView != null) {
								infoTextView.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.year_heading);
						line = infoView.findViewById(R.id.year_line);
						infoTextView = (TextView) infoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (infoTextView != null) {
								infoTextView.setText(trackInfoYear);
								infoTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (infoTextView != null) {
								infoTextView.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.shoutcast_heading);
						line = infoView.findViewById(R.id.shoutcast_line);
						infoTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (infoTextView != null) {
								infoTextView.setText(trackInfoShoutcast);
								infoTextView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (infoTextView != null) {
								infoTextView.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.description_heading);
						line = infoView.findViewById(R.id.description_line);
						infoTextView = (TextView) infoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (infoTextView != null) {
								infoTextView.setText(trackInfoDescription);
								infoTextView.setVisibility(View.VISIBLE);

								// Scroll restoration is posted so it runs after the new text is
								// laid out; it only runs when there is a description.
								final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (infoTextView != null) {
								infoTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO :
				// Picks the info source: stream stats for live streams, embedded tags for packaged
				// assets, and text extraction for other URIs.
				if (infoItem != null) {
					final AudioItem item = infoItem;

					if (item.type.isLiveStream()) {
						String url = item.uri;

						// Kick off an async task to get the station page. Don't bother if
						// the URL is marked as bad.
						if (isNewHtml(url)) {
							// For a URL not recorded as bad, a StreamInfoTask fetches the stats; a
							// result goes to showTrackInfo, while an error only records the URL.
							infoItem = item;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
								public void onResult(StreamInfo entry) {
									showTrackInfo(item, entry);
								}

								public void onError(String url, int errorCode) {
									// Only codes -3 and -1 keep the url in lastBadHtml.
									if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
										lastBadHtml = url;
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							// Kept so that cancelling the progress dialog or destroying the
							// activity can cancel it.
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{url});
						}
						else {
							// A URL that failed before shows the title-only dialog at once instead
							// of fetching again.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						// Kick off an async file parsing task.
						infoItem = item;

						// Shared by both file-based tasks; it runs its work through handler,
						// closes the progress dialog, shows the info dialog and clears the request
						// fields.
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo trackInfo) {
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_INFO);

											showingTrackInfo = true;

											trackInfoTitle = item.title;

											// Without tags, artist, album and year are blank.
											trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
											trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
											trackInfoYear = trackInfo != null ? trackInfo.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;

											infoScrollY = 0;
											showDialog(DIALOG_TRACK_INFO);

											// Cleared only after the dialog is shown, so a
											// recreation before this point restarts the fetch.
											infoItem = null;
											infoTask = null;
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							// Get info from the asset's metadata tags.
							MetadataLoader metadataLoader = new MetadataLoader(callback);
							infoTask = metadataLoader;

							try {
								String uri = item.uri;
								String playlistName = (playlist != null ? playlist.folder : null);
								boolean hasPlaylistName = !(playlistName == null || "".equals(playlistName));
								// Asset paths are relative to the playlist folder when it has one,
								// for example folder "music" and uri "a.mp3" give "music/a.mp3".
								String startUri = hasPlaylistName ? (playlistName + "/" + uri) : uri;
								AssetFileDescriptor afd = getAssets().openFd(startUri);
								metadataLoader.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException io) {
								io.printStackTrace();
								infoTask = null;
								infoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showToast(getString(R.string.unable_to_get_audio_metadata, item.title));
										}
									});
								}
							}
						}
						else {
							// Use the text extraction task.
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							infoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// No item is being processed.
					if (handler != null) {
						// Reached when the progress dialog is prepared with no item set, for
						// example when it is restored without a saved item.
						handler.post(new Runnable() {
							public void run() {
								showToast(getString(R.string.no_track_selected));
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears the deferred-start flag as well, so a later menu creation does not restart the
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the refresh item is ready.
	 */
	private void updateRefreshFlag() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		// true means the menu item did not exist yet; onCreateOptionsMenu starts the spinner when
		// it sees this flag.
		startProgressWhenReady = pending;
	}

	/** Synchronizes the player values from the service with the UI. */
	private void updateNowPlayingUi() {
		// Does nothing until the service is connected and holds this playlist.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is written only while no title view is cached; playTrack and
					// onStop clear the cache to force a refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String timeDisplayString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
					setTimeText(timeDisplayString);

					// Restarts the one-second updates on the time view when audio is already
					// playing.
					if (audioService.isPlaying()) {
						// Restart the progress updates.
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				// Set the play/pause button to the right state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Audio status updater inner class. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles service broadcasts only while the service holds this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore all changes if this is not the active playlist.
				return;
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking the time view.
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Reset the seekbar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					case Playing :
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						// Turn off time text blinking.
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused :
						updatePlayPauseButtons(false);

						// Start blinking the time view again.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped :
						// Reset the seekbar.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						// Turn off time text blinking.
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is cleared, except when it already shows the "no
						// track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default :
						break;
				}
				// Update the item status if required.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Rows are redrawn after any state change so the playing row's status follows the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when it exists; the time text is updated in both cases.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" text; a real text that arrives
				// after playback stopped is replaced by an empty title while a real title is
				// showing.
				if (newText == null || newText.length() == 0) {
					// Use a default in the case of no data.
					newText = getString(R.string.no_track);
				}
				else {
					// Clear the text if playback has stopped.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newText = "";
						}
					}
				}

				setTrackTitle(newText);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service is playing this playlist; otherwise play
		// is shown.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Ringtone function.
	///////////////////////////////////////////////////////////////////////////
	private boolean canWriteSettings() {
		// The system settings can always be written to before Marshmallow.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	/**
	 * Stores the request, then asks for confirmation; OK opens the system screen for this
	 * package's write-settings permission, and onActivityResult resumes with SET_RINGTONE_REQUEST.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingRingtoneType = requestType;
		pendingTrackIndex = position;
		// OK and Cancel share one listener and are told apart by the which argument.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						// Ask the user to grant the settings permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
						startActivityForResult(intent, SET_RINGTONE_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						// Cancel, dismissal or any other button drops the pending request.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons get the same listener, so it must switch on the button id; the cancel listener
	 * covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/** Sets the track as a sound; the request type is 1 for ringtone, 2 for notification and 3 for alarm. */
	private void setAsSound(int requestType, int position) {
		// The pending values are stored before any permission request so the result callbacks know
		// which track and sound type to set.
		pendingRingtoneType = requestType;
		pendingTrackIndex = position;
		// External storage write permission is checked next, after WRITE_SETTINGS has been handled
		// by the caller.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Ask the user to grant the external storage permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is needed, a confirmation comes first and the permission
				// request only follows OK.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The request code is the pending sound type, 1, 2 or 3, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Radio101868.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale, the permission is requested at once with the sound type as
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		// With the permission granted, the sound type is mapped to its RingtoneManager constant
		// and applied directly.
		switch (requestType) {
			case 1 :
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
		}
		// Cleared after the request is carried out so onActivityResult cannot repeat it.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs the stored request when the first result is granted; request codes other than 1 to 3 go
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the settings screen, the permission is checked again; if granted,
		// setAsSound resumes from the storage permission check.
		if (requestCode == SET_RINGTONE_REQUEST) {
			if (canWriteSettings()) {
				// Continue the pending ringtone operation.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					// Both pending values must be set, so a result with no stored request does
					// nothing.
					setAsSound(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the chosen track to SetRingtoneService, after checking for mounted external storage, a
	 * valid track and that it is not a live stream.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot be set as sounds, so a toast names the requested sound
					// type.
					if (item.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Radio101868.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else {
						// Ringtones need a phone.
						if (isTelephonyUnavailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The service gets the item, the playlist folder and the ringtone
							// type; notification and alarm sounds skip the telephony check.
							Intent i = new Intent(Radio101868.this, SetRingtoneService.class);
							i.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
						else {
							Toast.makeText(Radio101868.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(Radio101868.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio101868.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(Radio101868.this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" with each part only when present, then the URI when
	 * shareable, wrapped in the listening_to string. For example title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String trackTitel = item.title;
			if (trackTitel != null && trackTitel.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean artist = (trackArtist != null && trackArtist.length() > 0);
				boolean album = (trackAlbum != null && trackAlbum.length() > 0);
				boolean year = (trackYear != null && trackYear.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty.
				if (artist || album || year) {
					trackTitel += " (";

					if (artist) {
						trackTitel += trackArtist;

						if (album) {
							trackTitel += ", " + trackAlbum;
						}

						if (year) {
							trackTitel += ", " + trackYear;
						}
					}
					else if (album) {
						trackTitel += trackAlbum;

						if (year) {
							trackTitel += ", " + trackYear;
						}
					}
					else if (year) {
						trackTitel += trackYear;
					}

					trackTitel += ")";
				}

				// Add the link.
				if (item.hasShareableUri()) {
					// A space separates the title from the link.
					if (trackTitel.length() > 0) {
						trackTitel += " ";
					}
					trackTitel += item.uri;
				}

				nowPlayingText = trackTitel;
			}
			else {
				// Use the link instead.
				if (item.uri != null && item.uri.length() > 0) {
					// Without a title, the URI stands in; with neither, the listening_to string
					// receives an empty value.
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private boolean isTelephonyUnavailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the phone type is anything other than
		// PHONE_TYPE_NONE.
		boolean result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	/**
	 * False without a cache service or a file name; otherwise the path comes from the cache
	 * service and is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both ringtone results are received and matched, but neither changes anything here.
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Playlist expansion functions.
	///////////////////////////////////////////////////////////////////////////
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the saved playlist file if it is no older than
		// maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.LOAD", null, this,
				Radio101868_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio101868_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.SAVE", null, this,
				Radio101868_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio101868_playlist.json");
		// The playlist is handed over through a static setter before the service starts, since the
		// intent carries only the file name.
		Radio101868_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio101868_PlaylistManager.class);
		// Seeds the manager with an empty playlist carrying the same name, id and modes as the one
		// onCreate builds, plus the resource ids it needs for expansion.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio101868/radio_playlist_404187_432666_101868";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio101868_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio101868_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio101868_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio101868_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio101868_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio101868_playlist.json");
		// Asks the manager to save the expanded list to the same file, so the next load can use
		// it.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show progress.
		updateRefreshFlag();
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once and later given new playlists, so row listeners stay
		// attached.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio101868));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the position saved by savePlaybackState; without one the list starts at 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Re-syncs cache flags for the new list when the cache service is bound.
		if (cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// when it is paused on a different playlist; paused on this playlist, or playing,
				// leaves it alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The autoplay request is cleared even when it was not carried out, so it is tried
				// once.
				autoPlayTrack = -1;
			}
			else {
				// Without a pending start, the method returns before clearing anything.
				if (!startPlaybackPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only when both the playlist and the service exist.
			startPlaybackPending = false;
		}
	}

	/** Hands a new playlist to the audio service, keeping the current track if it is the same list. */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Keeps the service's current track when a new version of the same playlist arrives, then
		// hands the new list to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list equals the local one, no index mapping is needed; a
				// service list with another identity makes the method return without handing
				// anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if it still points at the playing item;
					// otherwise that item is looked up in the new list by identity, then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found in the new list, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reflects play, pause or stop.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playOnPlaylistChange = false;
				// Decided before the local playlist is replaced, since it compares the service's
				// list with the old local one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playOnPlaylistChange = true;
				}

				// Repeat mode comes from the list being replaced, or OFF when there was none.
				Playlist.RepeatMode currentRepeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio101868_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's current playlist becomes the local one; a null result leaves
					// everything unchanged.
					playlist = loadedPlaylist;
					// Repeat is kept from the list being replaced; shuffle comes from getPlaylistMode.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					// Save the playlist for next time.
					savePlaylist();

					// When the service held no list or the old version of this one, the new list
					// is handed over again so it plays from the fresh copy.
					if (playOnPlaylistChange) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// If the service is paused, start blinking the time display.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to expanding the resources, which also saves
				// the result.
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playOnPlaylistChange = false;
				// Same replacement steps as PLAYLIST_LOADED, without saving, since the expansion
				// request already asked for a save.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playOnPlaylistChange = true;
				}

				Playlist.RepeatMode currentRepeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio101868_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (playOnPlaylistChange) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dorvavia.Disco.Radio.Radio101868.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING :
						case ERROR_SAVING :
							break;
						case ERROR_EXPANDING :
							// Turn off the refresh UI.
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the cache files and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute; the task reads the activity's playlist, services and views through
		 * it.
		 */
		Radio101868 activity;

		/**
		 * Runs on a background thread and returns whether any cache entry changed, checking
		 * cancellation between tracks.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Queued downloads are restarted only when NetworkState allows downloading.
				boolean wifiConnected = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playlistMatches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current one.
					AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean selected = item.isSameAs(currentItem);

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A cached flag is kept only while the cached file still exists on
								// disk; otherwise it is cleared.
								if (cacheItem.cached) {
									// Clear the flag if the cached file can't be used.
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry becomes cached when its file exists and
									// returns to NONE when it does not; both cases count as a
									// change.
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState downloadState = cacheItem.state;

								// Queued downloads for files are enqueued again; live streams and
								// non-downloadable items are left queued.
								if (wifiConnected && downloadState == CacheItem.CacheState.QUEUED) {
									// Restart the enqueued download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
										&& (!playlistMatches || !selected)) {
									// Entries still marked PLAYING or STREAMING that are not the
									// service's current item are set to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Re-apply the player state to the current item.
							if (playlistMatches && selected) {
								// The current item gets STREAMING or PLAYING while the service
								// plays, PAUSED while it is paused, and keeps its state otherwise.
								if (audioService.isPlaying()) {
									activity.cacheService.setItemStatus(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file-existence rules are applied; play states
					// are left unchanged.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.cached) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (currentPlaylist != null) {
			}

			// Returns false when the playlist or the cache service is missing.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// Rows are redrawn only when something changed, the task was not cancelled and the
			// list view still exists.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
