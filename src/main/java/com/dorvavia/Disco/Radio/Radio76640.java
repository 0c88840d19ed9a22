/*
 * Runs a radio playlist screen and keeps a list, a control bar and two bound services in step. A
 * playlist is built straight from four resource arrays, or, when it is expandable, loaded from or
 * expanded into a JSON file by a separate playlist-manager service. The results of that work come
 * back as local broadcasts to PlaylistManagerReceiver, which replaces the playlist field and hands
 * it to the audio service. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these, so service calls and broadcast handling only happen
 * between those two callbacks. Track info dialogs, sharing, ringtone setting behind two permission
 * steps, and a background cache-state sync all read the same playlist field.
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
 * Serves as the click listener for the control buttons and as the item and context-menu listener
 * for its own list adapter, which refreshPlaylistView creates by passing this activity three
 * times. The playlist field is the one list that the adapter, the share text, the ringtone path
 * and every service request read from. It may be null until a load or expansion finishes, so
 * nearly every path checks it first.
 */
public class Radio76640 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	/* Layout elements */
	protected RecyclerView playlistView;
	/**
	 * Restores the saved scroll row ("listIndex") in refreshPlaylistView and supplies the first
	 * fully visible row to savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;

	private static final String EVENT_PREFIX = "Radio";
	/**
	 * Lower-cases the prefix and appends a suffix, so the result is "radio_event".
	 */
	private static String getEventName()
	{
		return EVENT_PREFIX.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and then save it.
	 * An empty descriptor with the same name, shuffle and repeat settings and id as the one
	 * onCreate builds is stored first as the manager's current playlist, and only then is the
	 * EXPAND action started. The outcome arrives later as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * which PlaylistManagerReceiver handles, and the spinner shown here is hidden there.
	 */
	private void expandPlaylist()
	{
		// The application context is used as the intent's context. The action string must match
		// one of the actions that the manager service responds to.
		Intent viewIntent = new Intent("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio76640_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio76640/radio_playlist_404187_432666_76640";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, the same value onCreate assigns, so a playlist
		// built here and one built from resources carry the same id.
		builder.id = getClass().getName();
		Radio76640_PlaylistManager.setCurrentPlaylist(builder.build());

		// Only resource ids are sent. The manager reads the arrays itself, so the four arrays must
		// stay index-aligned: file, title, description and type for each track.
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76640_track_files);
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76640_track_titles);
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76640_track_descriptions);
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76640_track_types);

		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio76640_playlist.json");
		// Makes the manager save the expanded list to the same file name that loadPlaylist and
		// savePlaylist use.
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(viewIntent);
		// If the options menu does not exist yet, this only sets progressWhenReady, and
		// onCreateOptionsMenu shows the spinner once the refresh item exists.
		showRefreshProgress();
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist. The age limit is passed on
	 * unchanged: onCreate sends one day, or 0 when a track info dialog is pending, and onRestart
	 * sends one day. A PLAYLIST_LOADED broadcast swaps the list in, and a PLAYLIST_NOT_LOADED
	 * broadcast makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent viewIntent = new Intent("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.LOAD",
				null,
				this,
				Radio76640_PlaylistManager.class);

		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio76640_playlist.json");
		// Sent as a long extra, so the receiving side must read it as a long and not as an int.
		viewIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(viewIntent);
	}

	/**
	 * Ignores negative positions, such as the -1 that RecyclerView reports for a row with no
	 * position. Any other position goes straight to playTrack, which also checks that the adapter
	 * has an item there.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		String eventCategory = getEventName(),
				eventAction = "";
		String eventLabel = getActivityTitleForAnalytics();

	}

	/**
	 * Builds a track's context menu. Each entry uses the track position as its item id and the
	 * action as its group id, and onContextItemSelected reads both back. Track info is offered
	 * only when the item exists. Ringtone also needs a phone radio, and each other action has its
	 * own flag. With the field values as initialised, share is the only flagged action that
	 * appears.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid index or a missing playlist leaves the menu empty, with no header.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			String trackTitle = item.title;
			menu.setHeaderTitle(trackTitle);

			menu.add(GROUP_ID_GET_TRACK_INFO,
					position,
					0,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// hasTelephony reports true when no TelephonyManager is available, so on such a device
		// only ringtoneEnabled decides.
		if (ringtoneEnabled && hasTelephony())
			menu.add(GROUP_ID_RINGTONE,
					position,
					0,
					R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(GROUP_ID_NOTIFICATION,
					position,
					0,
					R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(GROUP_ID_ALARM,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(GROUP_ID_SHARE,
					position,
					0,
					R.string.audio_context_menu_share);
	}

	/* Context menu groups */
	static final int GROUP_ID_RINGTONE = 1;
	/**
	 * Group ids must stay distinct, because onContextItemSelected dispatches on the group alone
	 * and takes the track position from the item id.
	 */
	static final int GROUP_ID_NOTIFICATION = 2;
	static final int GROUP_ID_ALARM = 3;
	static final int GROUP_ID_SHARE = 4;
	static final int GROUP_ID_GET_TRACK_INFO = 6;

	/**
	 * These groups are matched in onContextItemSelected alongside the groups above, so their
	 * values must not collide with 1 to 6.
	 */
	static final int GROUP_ID_CACHE_PLAY_NOW = 11;
	static final int GROUP_ID_CACHE_DOWNLOAD_NOW = 12;
	static final int GROUP_ID_CACHE_STOP_DOWNLOAD = 13;
	static final int GROUP_ID_PLAY = 14;
	static final int GROUP_ID_CACHE_PLAY_LATER = 15;
	static final int GROUP_ID_CACHE_PLAYBACK_PAUSE = 16;
	static final int GROUP_ID_CACHE_PLAYBACK_STOP = 17;
	static final int GROUP_ID_CACHE_STOP_PLAYBACK = 18;
	static final int GROUP_ID_CACHE_DELETE_DOWNLOAD = 19;

	/* Request codes */
	static final int REQUEST_CONFIG_SET_RINGTONE = 1;
	/**
	 * Values 1 to 3 serve three purposes: pendingRingtoneType, the request code for the storage
	 * permission request, and the switch keys in onRequestPermissionsResult and
	 * setRingtoneAfterPermission.
	 */
	static final int REQUEST_CONFIG_SET_NOTIFICATION_SOUND = 2;
	static final int REQUEST_CONFIG_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it before
	 * resuming a pending ringtone request.
	 */
	static final int REQUEST_CONFIG_WRITE_SETTINGS = 50;

	/* Dialog IDs */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs shown with showDialog and built in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the playlist age limit to loadPlaylist.
	 */
	private static final long DAY_IN_MILLISECONDS = 86400000L;

	/**
	 * -1 means the value has not been read from StationNames yet.
	 */
	int themeId = -1;
	/**
	 * Keeps a ringtone request alive across the write-settings screen and the storage permission
	 * prompt. A value of -1 means nothing is pending. Every refusal, cancel or finished attempt
	 * resets both values to -1.
	 */
	private int pendingRingtoneType = -1,
			pendingTrackIndex = -1;

	/**
	 * View caches that are looked up lazily. onStop and playTrack set trackTitleView to null so
	 * the next update searches again, and onStop also clears seekBar.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton,
			pauseButton,
			stopButton;

	/**
	 * Either built from resources, received from the playlist manager, or replaced by the
	 * service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private CacheSession serviceHelper;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The text last shown as the track title. It is saved in the instance state and shown again in
	 * onCreate after recreation.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = 0xDFFFFFFF,
			toolbarColor,
			tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding blocks a second bindService call while the first connection is still pending.
	 * onStop resets both flags when it unbinds.
	 */
	private boolean serviceBound = false,
			serviceBinding = false,
			cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Gate which context-menu actions are added and which ones onContextItemSelected carries out.
	 * shareVisible only controls the share entry in the options menu.
	 */
	private boolean ringtoneEnabled = false,
			notificationEnabled = false,
			alarmEnabled = false,
			shareEnabled = true,
			shareVisible = true;

	/* Track info */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text. It is saved with the instance state and applied in a
	 * posted runnable in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog should be showing. The OK button and cancel clear it, and
	 * onCreate reads it back to choose the age limit for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Field values shown in the info dialog. A null or empty value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * The stream address whose last info lookup failed with no server or not a stats page.
	 * isNewBadHtml compares against it so the same address is not fetched again. It is written in
	 * task callbacks and read on dialog preparation, which is why it is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so a lookup that was
	 * running when the activity was recreated is started again by the loading dialog.
	 */
	AudioItem trackInfoItem;

	/**
	 * Flipped on every blink tick. When the tick finds it true, the time is made visible; when
	 * false, it is hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity. Lookup callbacks use it to post dialog
	 * changes back to that thread.
	 */
	private final Handler handler = new Handler();

	/* Toggles the current time view on and off while playback is paused */
	private BlinkTimer periodicRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view may not have been found yet, and in that case a tick does nothing, so
			// blinkOn does not flip either.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/* Updates the seek bar and current time once a second while playing */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report, and the time
					// shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Posting on the seek bar ties the callback to that view's handler, so the
					// next tick is skipped while the view is detached.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}

				// Branch taken when no seek bar has been found: only the time text is updated, and
				// the next tick is posted through the time view.
				int position = audioService.getCurrentPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Shared by every instance of this class; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	private int displayRotation = -1;

	/* Playlist expansion */
	private boolean playlistExpandable,
			refreshNeeded,
			progressWhenReady,
			configChanging;
	/**
	 * Exists only after onCreateOptionsMenu has run with refreshNeeded set. showRefreshProgress
	 * expands it, or records progressWhenReady when it does not exist yet. configChanging is set
	 * in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private MenuItem refreshItem;

	/* Extras from intent */
	private int autoPlayTrackIndex = -1;
	/**
	 * autoPlayTrackIndex comes from the AutoPlayTrack extra on a fresh launch. It is consumed and
	 * reset to -1 either in the audio connection callback or in refreshPlaylistView, whichever
	 * runs with both a playlist and a service.
	 */
	private boolean pendingAutoPlay;

	/**
	 * The latest cache reconciliation task. Each cache connection or refreshPlaylistView call
	 * replaces it, and onStop cancels only the one held here.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each receiver is registered in onStart only while its field is null, and is set back to null
	 * after it is unregistered in onStop, so it is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			/* We've bound to AudioService, cast the IBinder and get AudioService instance */
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef. get() may yield null, which the
			// checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			// Runs before the playlist reconciliation, so the controls reflect whatever the
			// service is already doing.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Adopting the service's instance when both refer to the same playlist keeps the
			// list's current row and state in line with what is actually playing. A different,
			// non-empty service playlist is left untouched. An empty or missing one is replaced by
			// ours.
			if (playlist != null && audioService != null)
			{
				/* Take over the service's playlist if it matches, otherwise hand ours to the service */
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The player type value 3 is the same one this class sends with every play
						// request and service handover.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// An explicit track index takes priority. The return stops the first-track
				// auto-play below from also running.
				if (autoPlayTrackIndex >= 0)
				{
					/* If someone asked us to auto-play a track, do it now */
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay)
				{
					/* Auto-play the first track */
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			/* We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance */
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			// Set before prefetching and the sync, so onStop unbinds this connection even if the
			// sync is still running.
			cacheBound = true;

			// Tells the cache service which data file to use, then prefetches the per-playlist
			// cache file, before the reconciliation task reads item states.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Radio76640_cache.dat");
			// Each new connection starts a fresh reconciliation task, which runs in the background
			// and refreshes the list rows if any cache state changed.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio76640.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};

	/**
	 * Order matters here. The control stub is inflated before the buttons are looked up, and the
	 * list is set up before any path can call refreshPlaylistView. Saved state is restored before
	 * playlist loading is decided, because it affects refreshNeeded and the load age. A fresh
	 * launch either builds the playlist at once from resources or asks the manager to load it. If
	 * the manager is already busy, nothing new is started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76640_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with whatever id its own layout declares, instead of
			// giving it one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		/* Setup buttons */
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		/* Setup the playlist view */
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Read only while still -1, so the station index is chosen once per instance.
		if (themeId == -1)
			themeId = StationNames.getDefaultIndex(this);

		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// trackInfoPending becomes true when a dialog was open or a lookup was still running.
			// In either case the playlist load below passes 0 instead of one day.
			trackInfoPending = showingTrackInfo;
			// Each key here must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreating the activity after a rotation does
		// not start auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			/* The result is not used */
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// Only one manager job runs at a time. When one is already in progress, expandability is
		// recomputed only on a fresh start, because a restored state already carries it. The
		// spinner is shown only for an expansion, not for a load.
		boolean playlistExpanderRunning = Radio76640_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistExpanderRunning)
		{
			// The resource arrays decide expandability. refreshNeeded keeps the refresh item in
			// the options menu for such playlists.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76640_track_types,
					R.array.Radio76640_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				boolean showRefresh = (!showingTrackInfo && !trackInfoPending);
				// Example: a fresh launch sends 86,400,000 ms, while recreation with the track
				// info dialog open sends 0.
				loadPlaylist(showRefresh ? DAY_IN_MILLISECONDS : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four arrays and shown
				// straight away, with no call to the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio76640/radio_playlist_404187_432666_76640";
				builder = builder.fromResources(this,
						R.array.Radio76640_track_files,
						R.array.Radio76640_track_titles,
						R.array.Radio76640_track_descriptions,
						R.array.Radio76640_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio76640_track_types,
						R.array.Radio76640_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio76640_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Also repeated in onDelayedAdLoad after the base class finishes its own delayed loading.
		AdManager.loadContentAd(this, adContainer);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColor take the toolbar theme's text colour until onToolbarSwatchReady
		// supplies a colour.
		applyThemeColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76640_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities are listed in a string array resource rather than in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If permission is now granted and a
	 * request is pending, it moves on to the storage permission step. If not, the pending request
	 * is dropped. The result is always passed to the base class as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CONFIG_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar by view id. Play, pause and stop go to the service through start
	 * intents. Previous and next either go to the service or, when the service holds another
	 * playlist, only move the local index. Shuffle and repeat change the modes and persist them.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before each play, so the play button
					// always switches the service to this screen's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist the index falls back to 0, although a null playlist is
					// also what the service received on the line above.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventCategory = getEventName(),
							eventAction = "";
					String eventLabel = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Only when the service holds this playlist does the service move to the
				// neighbouring track. Otherwise the local current index moves and every row is
				// redrawn to show the new selection.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes SEQUENTIAL. The
				// new mode is written to preferences as well.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist, the cycle starts
				// from OFF, so ONE_TRACK is chosen.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Reads back the track position from the item id and the action from the group id, as set by
	 * onCreateItemContextMenu. Any recognised group whose case falls through with break still
	 * returns true at the end, so the event is consumed even when nothing was done. Only unknown
	 * groups and an id of -1 reach the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case GROUP_ID_RINGTONE:
					if (ringtoneEnabled)
					{
						// Two-step permission flow: without the write-settings permission the user
						// is asked for it first, and onActivityResult then continues with
						// setRingtoneAfterPermission, which asks for storage permission.
						if (canWriteSettings())
							setRingtoneAfterPermission(REQUEST_CONFIG_SET_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_CONFIG_SET_RINGTONE, position);
						return true;
					}
					break;

				case GROUP_ID_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setRingtoneAfterPermission(REQUEST_CONFIG_SET_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_CONFIG_SET_NOTIFICATION_SOUND, position);
						return true;
					}
					break;

				case GROUP_ID_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setRingtoneAfterPermission(REQUEST_CONFIG_SET_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_CONFIG_SET_ALARM_SOUND, position);
						return true;
					}
					break;

				// Shares text built from the selected item. A null item or a missing playlist
				// shows an error toast and sends nothing.
				case GROUP_ID_SHARE:
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String listeningText = buildListeningText(audioItem);
								if (listeningText.length() == 0)
									listeningText = getString(R.string.listening_to, StationNames.getName(this, themeId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				// Downloads a finished-length track and plays it afterwards. The play request is
				// wrapped in a PendingIntent and handed to the cache service, which sends it after
				// the download. Live streams and items that cannot be downloaded fall through to
				// break.
				case GROUP_ID_CACHE_PLAY_NOW:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes keep these PendingIntents from matching earlier
							// ones: the platform treats PendingIntents with the same request code
							// and equal intents as the same object.
							int pendingPlayRequestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String currentTrackTitle = audioItem.title;
							Intent innerIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
							innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
							innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76640_PlaylistManager.getPackagePrefix());
							if (currentTrackTitle != null && !currentTrackTitle.isEmpty())
								innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", currentTrackTitle);

							// A nested PendingIntent lets the audio service reload the saved
							// playlist file. It carries its own fresh request code.
							Intent playlistLoadIntent = Radio76640_PlaylistManager.createLoadIntent(this, "Radio76640_playlist.json");
							innerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this,
									pendingPlayRequestCode,
									innerIntent,
									0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request, with autoplay on and the play PendingIntent attached,
								// goes out as a DOWNLOAD start intent.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							String eventCategory = getEventName(),
									eventAction = "";
							String eventLabel = getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}

				// Queues a download without playing it. The direct call and the start intent both
				// send autoplay off, the intent explicitly.
				case GROUP_ID_CACHE_DOWNLOAD_NOW:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri);
								return true;
							}

							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; without one the case falls through to
				// the final return true.
				case GROUP_ID_CACHE_STOP_DOWNLOAD:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}

				case GROUP_ID_CACHE_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
								return true;
							}

							Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					break;
				}

				// Pauses only when the chosen row is the current track of the playlist the service
				// is holding. Any other row does nothing.
				case GROUP_ID_CACHE_PLAYBACK_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				}

				case GROUP_ID_CACHE_PLAYBACK_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				}

				// For the active track, replay() is called on the service and its stored progress
				// is reset to 0. For any other track, only the stored progress is reset, and that
				// requires the cache service. Both paths redraw the rows.
				case GROUP_ID_CACHE_STOP_PLAYBACK:
				{
					if (audioService != null && playlist != null)
					{
						boolean found = false;
						boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();

							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position),
										0);
							}
							found = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position),
									0);
							found = true;
						}

						if (found)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
							return true;
						}
					}
					break;
				}

				// Play and play-later behave the same here: both start the track at once.
				case GROUP_ID_PLAY:
				case GROUP_ID_CACHE_PLAY_LATER:
					playTrack(position);
					String eventCategory = getEventName(),
							eventAction = "";
					String eventLabel = getActivityTitleForAnalytics();
					return true;

				// Only records the item and shows the loading dialog. The lookup itself starts in
				// onPrepareDialog for DIALOG_TRACK_INFO_LOADING, which runs on every show.
				case GROUP_ID_GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							/* The result is not used */
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void setContentView()
	{
		// Called by the base class to supply this screen's layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialogs are built once per id and then reused until removeDialog is called, while
	 * onPrepareDialog refreshes their content on every show. The info dialog's inflated view is
	 * kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both dismissal paths clear the flag, so a later
								// onSaveInstanceState does not bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TRACK_INFO_LOADING:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup with interruption and forgets the item, so a
				// restored state does not restart it. removeDialog makes the next showDialog build
				// a fresh progress dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share becomes an always-visible action while shareVisible is true. The refresh item is kept
	 * only when refreshNeeded is set, and a spinner requested before the menu existed is shown now
	 * through the freshly found item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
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

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			// Clearing refreshItem keeps showRefreshProgress from expanding an item that is no
			// longer in the menu.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The base class runs first, then the content ad is loaded into the same container that
		// onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	/**
	 * Stops work that could touch the dialogs or views after destruction: the info lookup is
	 * cancelled, the service reference is dropped and the blink timer stops.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (periodicRunner != null)
			periodicRunner.stop();

		super.onDestroy();
	}

	/**
	 * Items left unhandled go to the base class. The shuffle items are also passed on deliberately
	 * after changing the mode, and the repeat items are passed on when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
			{
				// Saves the scroll position and state before expansion replaces the list, so
				// refreshPlaylistView can scroll back afterwards.
				savePlaylistState();
				expandPlaylist();

				String eventCategory = getEventName(),
						eventAction = "";
				String eventLabel = getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// The text prefers the service's now-playing title, with the item's shareable
				// address appended after a space, then the local current item, then the station
				// name. Example: the title "Song A" with a shareable item gives the listening_to
				// text for "Song A", then a space and the address.
				String listeningText = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// A title equal to the no_track placeholder counts as no title.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						listeningText += getString(R.string.listening_to, trackTitle);
					}

					AudioItem serviceAudioItem = audioService.getCurrentItem();
					if (serviceAudioItem != null && serviceAudioItem.hasShareableUri())
					{
						if (listeningText.length() > 0)
							listeningText += " ";

						listeningText += serviceAudioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningText += buildListeningText(audioItem);
				}

				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, StationNames.getName(this, themeId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

				startActivity(sendIntent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;

			// Only shows a toast; nothing scrolls.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and playback state on every pause, so a later refreshPlaylistView
	 * can restore the scroll.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Fills the info dialog, or for the loading dialog starts the right lookup. Each info section
	 * (artist, album, year, stream statistics, description) shows its heading, divider and text
	 * together, or hides all three when its value is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// The view exists only after onCreateDialog has run for this id, and the content is
			// filled only while the dialog is meant to be showing.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String dialogTitle = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						dialogTitle = trackInfoTitle;
					else
						dialogTitle = getString(R.string.track_has_no_title);

					titleText.setText(dialogTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
						artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading),
						albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading),
						yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
						shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
						descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after the new text has been laid out and has a
						// height to scroll into; otherwise the saved offset is applied to an empty
						// view.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING)
		{
			// Three lookup kinds: a stream statistics page for live streams, embedded tags read
			// from an asset file, and tags read through a uri for everything else. Every finished
			// path removes the loading dialog through the handler, and every successful path then
			// opens the info dialog.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A stream address that failed last time is not fetched again; the dialog
					// opens at once with empty statistics.
					if (isNewBadHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							public void onResult(StreamInfo streamInfo)
							{
								showTrackInfo(audioItem, streamInfo);

								// Only a real, non-empty answer clears the remembered failure.
								if (streamInfo != null && streamInfo != StreamInfo.empty())
									lastBadHtml = null;
							}

							public void onError(String url, int errorCode)
							{
								// Only codes -3 and -1 remember the failed address.
								if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
									lastBadHtml = url;
							}
						};
						// Stored in trackInfoTask so that cancelling the loading dialog or
						// onDestroy can cancel it.
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					public void onTrackInfo(TrackInfo trackInfo)
					{
						// Null means the tags could not be read.
						if (trackInfo == null)
						{
							showTrackInfo(audioItem, StreamInfo.empty());
							return;
						}
						String title = trackInfo.title;
						String album = trackInfo.album;
						String artist = trackInfo.artist;
						String year = trackInfo.year;
						trackInfoTask = null;
						trackInfoItem = null;
						// An empty or missing tag title falls back to the playlist item's title.
						// Artist, album and year are shown as read, and the description comes from
						// the item.
						trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						// The dialog switch is posted through handler so removeDialog and
						// showDialog run on the handler's thread, whatever thread delivered the
						// callback.
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO_LOADING);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
					}
				};

				if (audioItem.isAsset())
				{
					MetadataLoader metadataLoader = new MetadataLoader(listener);
					trackInfoTask = metadataLoader;
					try
					{
						String audioUri = audioItem.uri;

						// Asset paths are relative to the playlist folder when there is one.
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves the uri unchanged.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							audioUri = folder + "/" + audioUri;

						metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO_LOADING);
									Toast.makeText(Radio76640.this,
											getString(R.string.getting_metadata_error, audioItem.title),
											Toast.LENGTH_LONG).show();
								}
							});
						return;
					}
				}

				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{audioItem.uri});
				return;
			}

			// No item to look up, for example after a restore with nothing pending: only the
			// loading dialog is removed.
			if (handler != null)
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Radio76640.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone kind (1 to 3) that setRingtoneAfterPermission passed as the
	 * request code. Only a granted first result continues, using pendingTrackIndex. The pending
	 * values are cleared afterwards in every case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CONFIG_SET_RINGTONE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_CONFIG_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_CONFIG_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When returning to an expandable playlist, the manager's stored status decides the next step:
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus savedPlaylistStatus = Radio76640_PlaylistManager.readStatus(this);
			if (savedPlaylistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (savedPlaylistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is about to be recreated for a configuration change; onPause
		// clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, and the names must match exactly. The
	 * dialog's scroll offset is taken from the live view only while the dialog is showing;
	 * otherwise no offset is saved and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null)
			{
				trackInfoScrollY = scrollViewLayout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers for the visible lifetime. onStop undoes each
	 * step, so receivers only deliver between these two callbacks. The player type is re-read from
	 * preferences on every start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			/* Bind to the AudioService */
			serviceBinding = true;
			// The action and extra travel with the bind intent. bindService hands this intent to
			// the service's onBind and does not deliver it as a start command.
			Intent startIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with the local broadcast manager, so only broadcasts sent inside this app's
		// process reach these receivers.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// On a first start the service is usually not connected yet, so this returns without
		// changes and the connection callback updates the UI instead.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers, drops the cached
	 * title and seek-bar views so they are looked up again, and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio76640_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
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
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBodyTextColor, int discColor)
	{
		// -1 means no text colour was found. The background of the controls is then left alone,
		// but the disc colour is still applied.
		if (toolbarBodyTextColor != -1)
		{
			toolbarColor = toolbarBodyTextColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(discColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the listening_to share text. A titled item gives "title (artist, album, year)" with
	 * only the parts that are present, followed by its address when it is shareable. An untitled
	 * item gives its address alone. Example: title "Song", artist "Band", year "1999", no album
	 * gives "Song (Band, 1999)".
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String listeningText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				/* Append the available details in parentheses */
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = "";
					if (hasArtist)
						details += artist;
					if (hasAlbum)
					{
						if (details.length() > 0)
							details += ", ";
						details += album;
					}
					if (hasYear)
					{
						if (details.length() > 0)
							details += ", ";
						details += year;
					}

					title = title + " (" + details + ")";
				}

				if (audioItem.hasShareableUri())
					listeningText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					listeningText = title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					listeningText = audioItem.uri;
			}
		}

		// A null item, or one with neither title nor address, still yields the listening_to text
		// with an empty argument.
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Clears the lookup state at once, so a later save does not restart the lookup, then posts the
	 * swap from the loading dialog to the info dialog. The scroll offset is reset to 0 for each
	 * new info display.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real statistics, the title gains a blank
	 * line and the current song title, and the statistics text lists online status (any non-zero
	 * status counts as online), current and unique listeners, peak, maximum and bitrate, one per
	 * line. Without them, only the item title appears. Artist, album and year are always cleared
	 * here.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
					: audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * A null or empty name, or an unbound cache service, counts as no file. Otherwise the cache
	 * service maps the name to a path, which is checked on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/* Makes the service use the given playlist, keeping its current track where possible */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// Both call sites assign the new list to playlist before calling, so this
				// comparison is in effect made against newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that cannot be found, -1, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Play and pause are mutually exclusive. Pause shows only when the service is playing and
	 * holds this screen's playlist; otherwise play shows.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the toolbar-derived colour to the controls. -1 asks for the toolbar theme's text
	 * colour. If the theme attribute resolves to 0, the previous themeColor is kept, which is the
	 * initial value on first use. Play, pause and stop are tinted, and the title and time text are
	 * coloured.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}

		tintColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(themeColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(themeColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in a fixed order: external storage mounted, playlist present, index valid, not a
	 * live stream, and a phone radio for the ringtone type only. Each failure shows its own toast.
	 * On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type, and it reports back by broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				else
					audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text)
	{
		// Looked up lazily, because the time view sits in the inflated controls and may be
		// missing.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The local index moves even when nothing can play. The service is told to play only when the
	 * adapter has an item at that position and a service reference exists. Clearing trackTitleView
	 * makes updatePlaybackUi write the new title. When not yet bound, the play intent is also used
	 * to bind, and the connection callback updates the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored even when no title view exists, so the text survives recreation through the saved
		// state.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Accepts only the ringtone, notification and alarm types of RingtoneManager; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		int ringtoneLabelResId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneLabelResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneLabelResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneLabelResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(ringtoneLabelResId);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the saved scroll row (default 0) and restarts the cache sync when the cache service is
	 * bound. Auto-play runs only when the service is stopped, or paused on a different playlist,
	 * because && binds tighter than ||. Example: paused on this same playlist means no auto-play,
	 * but autoPlayTrackIndex is still reset.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76640));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			int listIndex = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (cacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!pendingAutoPlay)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * "Playing" here only means the service holds the same playlist; a paused or stopped service
	 * holding it also counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// Does nothing until the time view has been found, so the visibility is restored only on a
		// view that exists.
		if (periodicRunner != null && currentTimeView != null)
		{
			periodicRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (periodicRunner != null)
			periodicRunner.start();
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Acts only when the service holds this playlist. The title is rewritten only when no title
	 * view is cached, which is the case after onStop or playTrack. Time display and progress
	 * updates run only when the service has a track.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is stored as the manager's current playlist before the SAVE action starts, in the
	 * same pattern expandPlaylist uses.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.action.SAVE",
				null,
				this,
				Radio76640_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76640_playlist.json");
		Radio76640_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Below API 23 (M) the permission cannot be revoked, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * First step of the ringtone flow. The request is stored, a rationale dialog is shown, and OK
	 * opens the system write-settings screen for this package. Both buttons share one listener, so
	 * BUTTON_NEGATIVE is handled in the same switch and clears the request, as cancel does.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Names the package whose write-settings toggle the system screen opens.
						permissionIntent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));

						startActivityForResult(permissionIntent, REQUEST_CONFIG_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, positiveListener, cancelListener);
	}

	/**
	 * Second step of the ringtone flow. Storage permission is checked. Without it, either a
	 * rationale is shown or the system prompt appears directly, with the ringtone kind (1 to 3) as
	 * the request code, and onRequestPermissionsResult continues. With it, the kind is mapped to a
	 * RingtoneManager type and the request is cleared.
	 */
	private void setRingtoneAfterPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permissionResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]
										{Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Radio76640.this,
										permissions,
										pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, positiveListener, cancelListener);
			}
			else
			{
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(Radio76640.this, permissions, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case REQUEST_CONFIG_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CONFIG_SET_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CONFIG_SET_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; cancel
	 * goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String message,
										  DialogInterface.OnClickListener positiveListener,
										  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses a single Toast, so quick successive messages replace the text instead of queueing up.
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its playback state name and current index. The commit is synchronous, so the values
	 * exist before the activity stops.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex",
							listIndex);

					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, which may be a different
	 * object, then persists the enum name under PLAYLIST_MODE. A null or empty message skips the
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences settings = getAudioPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private SharedPreferences getAudioPreferences()
	{
		// A preferences file shared by name with any other code that opens the same file name,
		// unlike getPreferences, which is private to this activity.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode name takes priority, then the local list's mode, then the service's mode, then
	 * SEQUENTIAL. A stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences settings = getAudioPreferences();
		String storedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on the service and on the local list, then persists the enum name under
	 * REPEAT_MODE in the shared audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getAudioPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it records the
	 * request for onCreateOptionsMenu to carry out.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * False for a null address or for one equal to the last failed address; true otherwise.
	 * Example: after a failure on address A, A returns false and any other address returns true.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean newBad = html != null;
		if (newBad)
		{
			if (html.equals(lastBadHtml))
				newBad = false;
		}

		return newBad;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the service
				// against the list being replaced: true when the service has no playlist or holds
				// that same one.
				boolean startPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded or expanded list keeps the repeat mode of the list it replaces (off when
				// there is none) and takes the stored shuffle mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio76640_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The freshly loaded list is written back right away, so the file reflects the
					// modes applied above.
					savePlaylist();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to rebuilding the list from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a loaded list, except that nothing is saved and no blink starts
				// here; the manager was already asked to save after expanding.
				boolean startPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio76640_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if (!"com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvavia.Disco.Radio.Radio76640.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned into the enum with valueOf. Only an expansion error
				// changes the UI, by hiding the spinner.
				String playlistStatusText = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (playlistStatusText != null)
				{
					PlaylistStatus savedStatus = PlaylistStatus.valueOf(playlistStatusText);
					switch (savedStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts only while the service holds this playlist, so broadcasts about another playlist
	 * leave this screen untouched. State changes update the controls and the blink, then redraw
	 * every row so each row's state is current.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopping clears the title unless it already shows the no_track text.
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// A paused track makes the time blink until the state changes again.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is optional. Without it only the time text follows the reported
				// position, whose default is 0.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, any real text is blanked unless the
				// title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
			{
				// Shows the error message as the title; TRACK_CHANGED is filtered out by the
				// condition above.
				String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/* Brings the cache states of the playlist items in line with the files and the player */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs in the background while reading the activity's fields. It returns whether any cache
		 * entry changed, and onPostExecute redraws the rows only in that case.
		 */
		Radio76640 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead of the service's item, and playingThisPlaylist stays false, so no
					// row gets a play state.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// When the flag says downloaded but the file is missing, the flag
								// is cleared. A DOWNLOADED state without the flag is confirmed if
								// the file exists, and reset to NONE if not.
								if (cacheItem.cached)
								{
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are re-enqueued only while downloads are allowed
								// and the item is a downloadable non-stream. Rows left PLAYING or
								// STREAMING that are no longer current become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.enqueueDownload(audioItem.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while the service plays,
							// depending on whether it streams, or PAUSED while paused.
							if (playingThisPlaylist && isCurrent)
							{
								CacheItem.CacheState playState;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// stored state; the loop moves on.
									if (!audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file flags are reconciled; play states are left
					// as they are.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A flag that matches an existing file needs no change, and no
									// change is reported.
									if (activity.cachedFileExists(cacheItem.fileName))
										continue;

									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Skipped after cancellation, which onStop performs, so rows are not redrawn after the
			// screen has stopped.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
