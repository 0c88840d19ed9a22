/*
 * Shows one radio station's playlist in a RecyclerView and plays it through a bound AudioService,
 * while a bound AudioCacheService holds per-item cache states that CacheSyncTask reconciles with
 * the files on disk. The playlist is either built from resource arrays in onCreate or, when it is
 * expandable, loaded, expanded and saved by the Radio81456_PlaylistManager service, which answers
 * through local broadcasts. The playlist field is shared with the service, so whenever both exist
 * one side adopts the other's list. onStart binds both services and registers three receivers, and
 * onStop undoes all of it, so playback updates reach this screen only between those two calls.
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

import com.dorvavia.Disco.Radio.AndromoActivity.ParentChecker;
import com.dorvavia.Disco.Radio.CacheItem.CacheState;
import com.dorvavia.Disco.Radio.Playlist.AdvanceReason;
import com.dorvavia.Disco.Radio.Playlist.PlaylistExpander;
import com.dorvavia.Disco.Radio.Playlist.PlaylistSource;
import com.dorvavia.Disco.Radio.Playlist.RepeatMode;
import com.dorvavia.Disco.Radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and is passed three times to the
 * AudioListAdapter constructor in refreshPlaylistView, covering the row click and context-menu
 * listener roles.
 */
public class Radio81456 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	 @Override
	 protected boolean isParentReachable()
	 {
		 // parentChecker is static, so every instance of this activity shares one checker.
		 return parentChecker.isReachable(this, "material");
	 }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Runs one reconciliation of cache states. It is started when the cache service connects and
	 * from refreshPlaylistView, and it is cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is kept across recreation, applied by a posted
	 * scrollTo once the description is shown, and reset to 0 for every fresh fetch.
	 */
	int trackInfoScrollY;
    /**
     * These texts feed dialog 2 and are saved in the instance state bundle, so a recreated dialog
     * shows the same info without fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind dialog 3. It is saved as a Parcelable, and a
	 * non-null value after recreation makes onCreate load the playlist with a max age of 0 instead
	 * of 86400000.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running fetch task, which is a StreamInfoTask, MetadataLoader or FileInfoTask. It is kept so
	 * that onDestroy and the progress dialog's cancel listener can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URI whose fetch ended with a bad-page error; isNewHtml skips fetching that URI
	 * again. It is volatile because the StreamInfoTask error callback writes it while the dialog
	 * code reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private TextView trackTitleView;
	/**
	 * True when the playlist comes through the playlist manager (load, expand and save) rather
	 * than being built once from resources in onCreate. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the playlist and the service are both ready.
	 * onServiceConnected and refreshPlaylistView check it and clear it, and autoPlayTrack takes
	 * precedence over it.
	 */
	private boolean autoPlayFirst;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refresh menu item. It is non-null only after onCreateOptionsMenu kept the item because
	 * needRefreshAction was set, and its action view is expanded and collapsed to show the refresh
	 * animation.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the menu existed, so that
	 * onCreateOptionsMenu can start it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up and cleared by its OK button or by cancelling it. It is saved
	 * across recreation, where it also selects the playlist load age in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the adapter. After a handover in onServiceConnected, playTrack or
	 * syncPlaylist, the service holds this same object.
	 */
	private Playlist playlist;
	private CacheSession loader;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * A value of -1 means no choice yet. onCreate replaces it with StationNames.getDefaultIndex,
	 * and the share text passes it to StationNames.getName.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and for the title and time texts. applyThemeColor
	 * replaces the default once the toolbar theme or the swatch is known.
	 */
	private  int iconColor = 0xDFFFFFFF;		
	private int secondaryIconColor = 0xDFFFFFFF;	
	private String statusText;

	/**
	 * A value of -1 means no pending request. These hold the sound request type (1 ringtone, 2
	 * notification, 3 alarm) and the track position across the settings screen and the permission
	 * dialogs, and they are reset after each outcome.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the previous toast
	 * instead of stacking another one.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * bindPending blocks a second bind from onStart while a bind request is in flight; onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;

	/**
	 * These flags gate both the context menu entries and their handlers; when a flag is false the
	 * matching entry is not added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so posted runnables run on the main thread's looper. It
	 * is used to move dialog work out of the task callbacks.
	 */
	private final Handler handler = new Handler();

	private static boolean enabledByDefault = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh start, or -1 when there is none.
	 * The track is played once the service and the playlist are ready, and the field is then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, resumes the paused blink
	 * and reconciles the playlists, and only then runs any pending auto-play, so auto-play always
	 * works on the reconciled playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service paused on this playlist makes the elapsed time blink, just as the Paused
			// broadcast does.
			if((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// There are three cases. If the service has no playlist, it takes this one. If it
			// holds the same playlist, this screen adopts the service's copy with its current
			// index and state, and the adapter shows that copy. If it holds another playlist, that
			// playlist is left untouched.
			if((playlist != null) && (audioService != null))
			{
				Playlist playlistCopy = audioService.getPlaylist();

				if((playlistCopy == null) || (playlistCopy.size() == 0))
				{
					audioService.setPlaylist(playlist);
					// 3 is the same player type value sent as the PLAYER_TYPE extra in onStart and
					// in the play intents.
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				else
				{
					if(playlist.isSamePlaylist(playlistCopy))
					{
						playlist = playlistCopy;
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(playlistCopy);
						}
					}
				}

				// The explicit track from the intent wins over autoPlayFirst. Both are cleared
				// after one use, so a later reconnect does not replay the track.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else
				{
					if(autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It names the cache file, prefetches this station's cache
	 * file and then starts a CacheSyncTask. The task's owner must be set before execute, because
	 * doInBackground reads the owner's fields.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio81456_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio81456.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The loader is dropped together with the connection.
			cacheBound = false;
			loader = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81456_activity_title);
		// The controls stub is replaced by the radio_controls layout. With NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View backup = stub.inflate();

			if(backup == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when not already cached, and every use is null-checked, so
		// a controls layout that lacks one of them still works.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1)
		{
			themeColor = StationNames.getDefaultIndex(this);
		}

		// True when a track-info fetch was under way before recreation.
		boolean savedPlayer = false;

		// These keys must match the ones written in onSaveInstanceState, including the spelling
		// LastBad7Html.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			savedPlayer = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The status line is restored directly, before any service is bound.
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// The extra is read only on a fresh start, so recreation after a rotation does not trigger
		// the intent's auto-play again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, a new request starts here. When it is loading or expanding,
		// its answer arrives through the PlaylistManagerReceiver registered in onStart, so no
		// second request is sent.
		if(!Radio81456_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81456_track_types, R.array.Radio81456_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is 86400000 ms, that is 24 hours, for a normal start. It is 0 when
				// the track info dialog or its fetch is being restored.
				loadPlaylist((!showingTrackInfo && !savedPlayer)? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built from the four resource arrays with the saved shuffle
				// mode and repeat OFF, and it is shown at once.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.name = "Radio81456/radio_playlist_404187_432666_81456";
				PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Radio81456_track_files, R.array.Radio81456_track_titles, R.array.Radio81456_track_descriptions, R.array.Radio81456_track_types);
				trackExpander.source = PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				// The class name serves as the playlist id, the same id that expandPlaylist uses.
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Computed only on a fresh start; after recreation the saved values already apply.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81456_track_types, R.array.Radio81456_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The menu may not exist yet, in which case startRefreshAnimation only records the
			// request in startProgressWhenReady.
			if(Radio81456_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the icon colours from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		preferredMode = PodcastPreferences.getPlayerType(this);

		// Binding creates the service if needed, using action START and the same player type extra
		// 3 used elsewhere.
		if(!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and set back to null in onStop, so the null checks
		// prevent a double registration. LocalBroadcastManager delivers only broadcasts sent
		// within this process.
		if(audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// This has an effect only if audioService is already known and plays this playlist;
		// otherwise onServiceConnected calls it again after binding.
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and the playback state to the activity preferences before the
		// screen may be destroyed.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is left out when null, so onCreate reads null and treats it as no fetch in
		// progress.
		if(gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog shows. Otherwise nothing is written, and
		// onCreate reads the default 0.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change before returning the superclass value.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are read again. An EXPANDED status triggers another
		// expand, and SAVED triggers a load with a max age of 86400000 ms. Any other status leaves
		// the current list in place.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio81456_PlaylistManager.readStatus(this);
 
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if(status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, so no second
		// request is sent.
		if(playlistExpandable)
		{
			if(!Radio81456_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The sync task reads this activity's fields from a background thread, so it is cancelled
		// before the services are unbound.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding both connections here pairs with the binds in onStart.
		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink and the position updates stop here; after the next bind onServiceConnected
		// starts them again while paused or playing.
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(positionUpdater);
		}

		// Clearing trackTitleView makes the next updatePlaybackUi rewrite the title, because it
		// writes the title only when that reference is null. seekBar is looked up again on the
		// next Stopped broadcast.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and clears the deferred start flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and dropped, together with the item it was fetching.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// -1 means the swatch has no background colour. The controls then keep their colour, but
		// the text colour is still applied.
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyThemeColor(int bodyTextColor)
	{
		// -1 takes the text colour of the toolbar theme when that attribute resolves; otherwise
		// the current iconColor stays.
		if(bodyTextColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

			if(toolbarThemeAttr != 0)
			{
				int toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				iconColor = toolbarIconColor;
			}
		}
		else
		{
			iconColor = bodyTextColor;
		}

		// The secondary colour starts as iconColor and becomes the theme's accent colour, with
		// iconColor passed to getAccentColor as the fallback.
		secondaryIconColor = iconColor;
		int toolbarThemeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

		if(toolbarThemeAttr != 0)
		{
			int toolbarSecondaryIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), iconColor);
			secondaryIconColor = toolbarSecondaryIconColor;
		}

		// Only play, pause, stop and the two texts are tinted, and each one is skipped when it is
		// absent.
		ImageView img = (ImageView) findViewById(R.id.play);

		if(img != null)
		{
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);

		if(img != null)
		{
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if(title != null)
		{
			title.setTextColor(iconColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);

		if(time != null)
		{
			time.setTextColor(iconColor);
		}

		img = (ImageView) findViewById(R.id.stop);

		if(img != null)
		{
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu theMenu)
	{
		MenuInflater blowUp = getMenuInflater();
		blowUp.inflate(R.menu.radio_list_options_menu, theMenu);

		// With shareMenuVisible, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if(shareMenuVisible)
		{
			MenuItem shareItem = theMenu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			theMenu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set, and startProgressWhenReady
		// then starts an animation that was requested before this menu existed.
		if(needRefreshAction)
		{
			refreshMenuItem = theMenu.findItem(R.id.refresh);

			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			theMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(blowUp, theMenu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
		// The scroll state is saved before the expand request, so refreshPlaylistView can scroll
		// back to it.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// handled stays false for both shuffle items, so after the mode change the item is also
		// passed to super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		// The repeat items act only when a playlist exists; otherwise they fall through to the
		// superclass.
		case R.id.repeat_mode_off:

			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_single:

			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}

			break;

		case R.id.repeat_mode_all:

			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

			break;

		// The stop request goes to the service as a started-service intent carrying its stop
		// action.
		case R.id.stop:

			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
			break;

		case R.id.share:
			// Text sources are tried in order. First comes the service's now-playing text, ignored
			// when it equals the no_track placeholder, plus a shareable URI. Next comes the local
			// current item, and last the station name from StationNames. Each form is wrapped in
			// the listening_to string.
			String text = "";

			if((audioService != null) && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();

				if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if((currentItem != null) && currentItem.hasShareableUri())
				{
					// The title and the URI are joined by one space; with no usable title the text
					// is the URI alone.
					if(text.length() > 0)
					{
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			}
			else
			{
				if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentTrackItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentTrackItem);
				}
			}

			if(text.length() == 0)
			{
				String name = StationNames.getName(this, themeColor);
				text = getString(R.string.listening_to, name);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		// Unhandled items go to the superclass, and its result is returned.
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Player preferences file shared by the shuffle and repeat setters and by getShuffleMode.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The order is the saved PLAYLIST_MODE preference, then the local playlist's mode, then the
	 * service's mode, then SEQUENTIAL. ShuffleMode.valueOf throws IllegalArgumentException when
	 * the saved name matches no constant.
	 */
	private ShuffleMode getShuffleMode()
	{
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			else
			{
				if(audioService != null)
				{
					return audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Loaded and expanded playlists keep the repeat mode of the list they replace, or start with
	 * repeat off when there is none.
	 */
	private RepeatMode getRepeatModeForLoad()
	{
		return (playlist != null)? playlist.repeatMode : RepeatMode.OFF;
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			// Play hands the local playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if(id == R.id.pause)
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				else
				{
					if(id == R.id.stop)
					{
						if(audioService != null)
						{
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					else
					{
						// Prev and next move the service when it plays this playlist. Otherwise
						// only the local current index moves, and the list is redrawn so the
						// highlighted row follows. Without a playlist, a toast reports the
						// problem.
						if(id == R.id.prev)
						{
							if(isPlayingThisPlaylist())
							{
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							}
							else
							{
								if(playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if(adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if(id == R.id.next)
							{
								if(isPlayingThisPlaylist())
								{
									startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								}
								else
								{
									if(playlist != null)
									{
										playlist.next(AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if(adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if(id == R.id.indicator_shuffle)
								{
									// Toggles between SEQUENTIAL and SHUFFLE and confirms the
									// change with a toast.
									if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if(id == R.id.indicator_repeat)
									{
										// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
										// to OFF. For example, ONE_TRACK becomes ALL_TRACKS and
										// shows the repeating_all_songs toast.
										RepeatMode repeatMode = (playlist != null)? playlist.repeatMode : RepeatMode.OFF;

										switch(repeatMode)
										{
										case OFF:
											setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}	

	/**
	 * The mode goes to the local playlist, to the service's playlist, which may be the same
	 * object, and to PLAYLIST_MODE, which getShuffleMode then prefers over both. commit writes
	 * synchronously.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPlayerPreferences();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu calls pass null, so only the indicator button shows a toast.
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist gets it directly.
	 * REPEAT_MODE is written here, while getRepeatModeForLoad reads the mode from the playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * statusText mirrors the title so onSaveInstanceState can restore it. The view is looked up
	 * lazily and found again after onStop clears the reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the controls from service broadcasts, but returns early whenever the service plays
	 * another playlist, so that playlist's progress does not show here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra is parsed by its enum constant name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

				switch(newState)
				{
				// Stopped resets the seek bar and the time to 0:00 and shows play. It also ends
				// the blink with the time left visible, and it blanks the title unless the
				// no_track placeholder is already showing.
				case Stopped:

					if(seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				// Preparing shows the service's title and the pause button and resets progress
				// before any position arrives.
				case Preparing:

					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				// Playing goes through updatePlaybackUi, which restarts the once-per-second
				// position updater.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				// Paused starts the blink, as onServiceConnected and PLAYLIST_LOADED also do for a
				// paused service.
				case Paused:
					updatePlayPauseButtons(false);

					if(blinker != null)
					{
						blinker.start();
					}

					break;

				default:
					break;
				}

				// Every state change redraws the list so each row can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action))
				{
					// The seek bar is updated only when a reference to it is already held; the
					// time text is updated either way.
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else
				{
					if("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String newTitle = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

						// Empty or null text becomes the no_track placeholder. While the service
						// is stopped, non-empty text gives an empty title, unless the placeholder
						// is showing, in which case the new text replaces it.
						if((newTitle != null) && (newTitle.length() != 0))
						{
							if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
							{
								if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								{
									newTitle = "";
								}
							}
						}
						else
						{
							newTitle = getString(R.string.no_track);
						}

						setTrackTitle(newTitle);
					}
					else
					{
						if("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
						{
							if("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action))
							{
								// A non-null error message replaces the track title.
								String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

								if(errorMessage != null)
								{
									setTrackTitle(errorMessage);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local one
	 * and is synced to the service, a missing one triggers expansion, and an expansion error ends
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusString;

			if("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced, so the service's list is
				// compared with the old one. A service without a playlist also counts as a match.
				boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				// Both modes are read before the replacement as well, because both getters look at
				// the current playlist.
				RepeatMode repeatMode = getRepeatModeForLoad();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistCopy = Radio81456_PlaylistManager.getCurrentPlaylist();

				if(playlistCopy != null)
				{
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved back through the manager right away.
					savePlaylist();

					if(playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Rewrites the controls for the new list and resumes the blink when the
					// service is paused on it.
					updatePlaybackUi();

					if((audioService != null) && isPlayingThisPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else
			{
				if("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// When no playlist loads, it is expanded from the resource arrays, which also
					// starts the refresh animation.
					expandPlaylist();
				}
				else
				{
					if("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

						RepeatMode repeatMode = getRepeatModeForLoad();
						ShuffleMode shuffleMode = getShuffleMode();
						Playlist playlistCopy = Radio81456_PlaylistManager.getCurrentPlaylist();

						if(playlistCopy != null)
						{
							playlist = playlistCopy;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncPlaylist(playlist);
							refreshPlaylistView();

							if(playlistMatch)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						// The animation stops even when the manager returned no playlist.
						stopRefreshAnimation();
					}
					else
					{
						if("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
						{
							if("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.broadcast.ERROR".equals(action))
							{
								statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

								if(statusString != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);

									// Only an expanding error changes the screen, by stopping the
									// refresh animation; saving and loading errors change nothing
									// here.
									switch(status)
									{
									case ERROR_SAVING:
									case ERROR_LOADING:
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
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local current index, then asks the adapter for the item to check the position.
	 * Playback starts only when there is both an item and a known service.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(position) : null;

		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// The service gets the playlist and a play intent carrying the track index, with
			// autoplay-on-load turned off.
			audioService.setAutoPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the new title.
			trackTitleView = null;

			// When not bound, the play intent itself is used to bind, and onServiceConnected then
			// reconciles the playlist.
			if(!serviceBound)
			{
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Each entry uses the track position as its item id and the action as its group, for example
	 * group 6 for track info, so onContextItemSelected can read both back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null)
		{
			return;
		}

		if(!playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);

		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, as reported by hasPhoneService.
		if(ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationSoundEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmSoundEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position. -1 marks an entry that is not tied to a track, and
		// such entries go to the superclass.
		int contextPosition = item.getItemId();

		if(contextPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;

		switch(groupId)
		{
		// Group 6 stores the item and shows progress dialog 3; preparing that dialog starts the
		// fetch.
		case 6:

			if(playlist != null)
			{
				AudioItem clickedItem = playlist.getItem(contextPosition);

				if(clickedItem != null)
				{
					clickedItem.type.isLiveStream();
					gettingTrackInfoItem = clickedItem;
					showDialog(3);
				}
			}

			break;

		// Groups 1 to 3 share one flow. With settings write access they go straight to the storage
		// permission step; otherwise they ask for write-settings access first. Both paths keep the
		// request in the pending fields.
		case 1:

			if(ringtoneEnabled)
			{
				if(canWriteSettings())
				{
					setSoundWithPermission(1, contextPosition);
				}
				else
				{
					requestWriteSettingsThenSetSound(1, contextPosition);
				}

				return true;
			}

			break;	

		case 2:

			if(notificationSoundEnabled)
			{
				if(canWriteSettings())
				{
					setSoundWithPermission(2, contextPosition);
				}
				else
				{
					requestWriteSettingsThenSetSound(2, contextPosition);
				}

				return true;
			}

			break;

		case 3:

			if(alarmSoundEnabled)
			{
				if(canWriteSettings())
				{
					setSoundWithPermission(3, contextPosition);
				}
				else
				{
					requestWriteSettingsThenSetSound(3, contextPosition);
				}

				return true;
			}

			break;

		// Share builds its text with getNowPlayingText and reports a missing playlist or item with
		// a toast.
		case 4:

			if(shareEnabled)
			{
				int errorResId = 0;

				if(playlist != null)
				{
					AudioItem clickedItem = playlist.getItem(contextPosition);

					if(clickedItem != null)
					{
						String text = getNowPlayingText(clickedItem);

						if(text.length() == 0)
						{
							String name = StationNames.getName(this, themeColor);
							text = getString(R.string.listening_to, name);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					}
					else
					{
						errorResId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					errorResId = R.string.error_no_playlist;
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}

				if(intent != null)
				{
					startActivity(intent);
				}

				return true;
			}

			break;

		// Group 11 downloads a downloadable, non-live item and plays it when done. A play intent
		// carrying the index, player type, playlist id, manager prefix and title is wrapped in a
		// PendingIntent, together with a pending load intent for the saved playlist.
		case 11:

			if(playlist != null)
			{
				AudioItem clickedItem = playlist.getItem(contextPosition);

				if(clickedItem != null)
				{
					if(clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
					{
						// The IdGenerator request codes keep each PendingIntent distinct, because
						// PendingIntents that differ only in their extras are matched and reused.
						int requestCode = IdGenerator.next();
						intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", contextPosition);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

						if(playlist != null)
						{
							intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81456_PlaylistManager.getActionPrefix());

						String audioTitle = clickedItem.title;

						if((audioTitle != null) && !audioTitle.isEmpty())
						{
							intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", audioTitle);
						}

						Intent loadIntent = Radio81456_PlaylistManager.createLoadIntent(this, "Radio81456_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if(playPendingIntent != null)
						{
							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD intent carries the same autoplay PendingIntent.
							if(audioCacheService != null)
							{
								audioCacheService.download(clickedItem.uri, false, true, playPendingIntent);
							}
							else
							{
								intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}

						return true;
					}
				}
			}

			break;

		// Group 12 queues a download without autoplay, through the bound service or through a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12:

			if(playlist != null)
			{
				AudioItem clickedItem = playlist.getItem(contextPosition);

				if(clickedItem != null)
				{
					if(clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.enqueueDownload(clickedItem.uri);
						}
						else
						{
							intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}
			}

			break;

		// Group 13 cancels a download and needs a bound cache service.
		case 13:

			if((playlist != null) && (audioCacheService != null))
			{
				AudioItem clickedItem = playlist.getItem(contextPosition);

				if(clickedItem != null)
				{
					audioCacheService.cancelDownload(clickedItem.uri);
					return true;
				}
			}

			break;

		// Groups 14 and 15 play the track the same way a row click does.
		case 14:
		case 15:
			playTrack(contextPosition);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Groups 16 and 17 pause or stop only when the item is the service's current item in this
		// same playlist.
		case 16:

			if(audioService != null)
			{
				boolean isCurrentItem = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);

				if(isCurrentItem)
				{
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}

			break;

		case 17:

			if(audioService != null)
			{
				boolean isCurrentItem = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);

				if(isCurrentItem)
				{
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}

			break;

		// Group 18 restarts the current item through replay and resets its stored progress to 0.
		// For any other item only the progress is reset, which needs the cache service.
		case 18:

			if(audioService != null)
			{
				boolean changedStatus = false;

				if(playlist != null)
				{
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);

					if(isCurrentItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();

						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(contextPosition), 0);
						}

						changedStatus = true;
					}
					else
					{
						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(contextPosition), 0);
							changedStatus = true;
						}
					}

					if(changedStatus)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}

			break;

		// Group 19 deletes the cached file, through the bound service or through a DELETE intent.
		case 19:

			if(playlist != null)
			{
				AudioItem clickedItem = playlist.getItem(contextPosition);

				if(clickedItem != null)
				{
					if(audioCacheService != null)
					{
						audioCacheService.deleteItem(clickedItem.uri);
					}
					else
					{
						intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", clickedItem.uri);
						startService(intent);
						return true;
					}

					return true;
				}
			}

			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every break reaches this line, so an entry whose conditions fail is still reported as
		// handled.
		return true;
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so access counts as
	 * granted.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
	 * without a cellular radio, returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if(telephonyManager != null)
		{
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		// Code 50 is the request code that requestWriteSettingsThenSetSound uses. On return with
		// access granted, the stored request continues into the storage permission step; without
		// access it is dropped.
		case 50:
		{
			if(canWriteSettings())
			{
				if((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
				{
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		// Request codes 1 to 3 are the request types that were passed to requestPermissions,
		// mapped here to ringtone, notification and alarm.
		case 1:
		{
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;

		case 2:
		{
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;

		case 3:
		{
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending fields are cleared after every result, whether granted or not.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	// requestType 1, 2 and 3 map to the ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
	private void setSoundWithPermission(int requestType, int selectedPosition)
	{
		// The request is stored first so that the dialog callbacks and the permission results can
		// find the track.
		pendingPermissionType = requestType;
		pendingPermissionTrack = selectedPosition;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a confirm dialog explains the request. OK then requests the
			// permission with the pending type as the request code, and cancel clears the request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case Dialog.BUTTON_POSITIVE:
						{
							ActivityCompat.requestPermissions(Radio81456.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
						}
						break;

						default:
						case Dialog.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
						break;
						}
					}
				}, new DialogInterface.OnCancelListener()
						{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
						});
			}
			else
			{
				// Returning here keeps the pending fields for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
				return;
			}
		}
		else
		{
			// With the permission already granted, the sound is set at once and the request is
			// cleared.
			switch(requestType)
			{
			case 1:
				setAsSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(selectedPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Stores the request and, after confirmation, opens the system write-settings screen for this
	 * package with request code 50; the answer comes back to onActivityResult.
	 */
	private void requestWriteSettingsThenSetSound(int requestType, int selectedPosition)
	{
		pendingPermissionType = requestType;
		pendingPermissionTrack = selectedPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case Dialog.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
					startActivityForResult(intent, 50);
				}
				break;

				default:
				case Dialog.BUTTON_NEGATIVE:
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
				}
			}
		}, new DialogInterface.OnCancelListener()
				{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
				});
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a phone radio exists for ringtones. Each failure shows a
	 * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;

			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class).putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item).putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder).putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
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
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers dismissal by cancelling.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * setAsSound passes only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId = 0;

		switch(ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same container that onCreate uses.
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are managed by id: 2 shows the track info and 3 shows progress while that info
		// is fetched.
		switch(id)
		{
		default:
			return super.onCreateDialog(id);

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so that onPrepareDialog can fill it each time
			// dialog 2 shows.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Clearing the flag keeps a closed dialog from being restored after
					// recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			Dialog dialog = builder.create();
			return dialog;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
					// builds a new one. Nothing happens when no task is stored.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. Each optional section shows its heading,
		// line and text when its value is non-empty, and hides all three otherwise.
		if(id == 2)
		{
			if((showingTrackInfo) && (trackInfoView != null))
			{
				TextView textView;
                TextView valueText;
                View view;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(textView != null)
				{
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(valueText != null)
					{
                        valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(valueText != null)
					{
						valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
				}
				else
				{
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(line != null)
					{
                        line.setVisibility(View.GONE);
                    }
					if(valueText != null)
					{
                        valueText.setVisibility(View.GONE);
                    }
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(view != null)
					{
                        view.setVisibility(View.VISIBLE);
                    }

					if(line != null)
					{
                        line.setVisibility(View.VISIBLE);
                    }

					if(valueText != null)
					{
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
				}
				else
				{
					if(view != null)
					{
                        view.setVisibility(View.GONE);
                    }
					if(line != null)
					{
                        line.setVisibility(View.GONE);
                    }
					if(valueText != null)
					{
                        valueText.setVisibility(View.GONE);
                    }
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(view != null)
					{
                        view.setVisibility(View.VISIBLE);
                    }

					if(line != null)
					{
                        line.setVisibility(View.VISIBLE);
                    }

					if(valueText != null)
					{
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
				}
				else
				{
					if(view != null)
					{
                        view.setVisibility(View.GONE);
                    }
					if(line != null)
					{
                        line.setVisibility(View.GONE);
                    }
					if(valueText != null)
					{
                        valueText.setVisibility(View.GONE);
                    }
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(valueText != null)
					{
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						// scrollTo is posted so that it runs after the current pass, once the new
						// description text can be laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if(scrollView != null)
						{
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
				}
				else
				{
					if(view != null)
					{
						view.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		{
			// Preparing dialog 3 starts the fetch. Live streams use StreamInfoTask unless the
			// URL is the last one that gave bad HTML, which shows empty info at once. Assets use
			// MetadataLoader, and everything else uses FileInfoTask.
			if(id == 3)
			{
				// A final copy of the item is captured for use in the callbacks.
				final AudioItem itemToFetch = gettingTrackInfoItem;

				if(itemToFetch != null)
				{
					if(itemToFetch.type.isLiveStream())
					{
						// isNewHtml compares the stream URI with lastBadHtml.
						if(isNewHtml(itemToFetch.uri))
						{
							gettingTrackInfoItem = itemToFetch;
							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamInfo info)
								{
									showTrackInfo(itemToFetch, info);
								}

								@Override
								public void onError(String url, int errorCode)
								{
									// Codes -3 and -1 mean bad HTML: the URL is not asked again.
									if(errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE)
									{
										lastBadHtml = url;
									}
								}
							};
							// Stored in trackInfoTask so that it can be cancelled.
							StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[] { itemToFetch.uri });
						}
						else
						{
							showTrackInfo(itemToFetch, StreamInfo.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = itemToFetch;
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								// Dialog 3 is removed before dialog 2 is shown. Without track
								// info, artist, album and year are blank.
								removeDialog(3);
								trackInfoTask = null;
								trackInfoTitle = itemToFetch.title;
								trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
								trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
								trackInfoYear = trackInfo != null ? trackInfo.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = itemToFetch.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								gettingTrackInfoItem = null;
								showDialog(2);
							}
						};

						// Asset paths are prefixed with the playlist folder when it is non-empty;
						// for example, folder music and URI a.mp3 give music/a.mp3.
						if(itemToFetch.isAsset())
						{
							MetadataLoader assetTask = new MetadataLoader(callback);
							trackInfoTask = assetTask;

							String filename;

							try
							{
								AssetFileDescriptor afd;
								filename = itemToFetch.uri;
								String assetDir = (playlist != null)? playlist.folder : null;

								if(assetDir != null && !"".equals(assetDir))
								{
									filename = assetDir + "/" + filename;
								}

								afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch(IOException e)
							{
								// When the open fails, the fetch state is cleared and a posted
								// runnable removes dialog 3 and shows the exception text.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if(handler != null)
								{
									final Exception ex = e;
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Radio81456.this, ex.toString(), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Any item that is neither an asset nor a live stream is read by
							// FileInfoTask from its URI.
							FileInfoTask rt = new FileInfoTask(callback);
							trackInfoTask = rt;
							rt.execute(new String[] { itemToFetch.uri });
						}
					}
				}
				else
				{
					// With no item, for example after the fetch was already abandoned, dialog 3 is
					// removed in a posted runnable rather than during its own preparation.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog switch to handler. In that runnable
	 * dialog 3 is removed, the stream info fills the fields, and dialog 2 opens scrolled to the
	 * top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String message)
	{
		// An empty or null message shows nothing.
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Info equal to StreamInfo.empty() by identity, or null, shows only the item title.
	 * Otherwise the song is appended after a blank line, as in "Station\n\nSong", and status reads
	 * online when info.status is non-zero. Artist, album and year are always cleared.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;

		if((info == null) || (info == StreamInfo.empty()))
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0)? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
			// The stream text has five lines: the status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcastText = getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out missing parts, then adds the URI when it
	 * is shareable. For example, title Song, album LP, year 1999 and no artist give "Song (LP,
	 * 1999)". Without a title the URI alone is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";

		if(item != null)
		{
			String title = item.title;

			if((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if(hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if(hasArtist)
					{
						details = details + artist;

						if(hasAlbum)
						{
							details = details + ", " + album;
						}

						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					else
					{
						if(!hasAlbum)
						{
							if(hasYear)
							{
								details = details + year;
							}
						}
						else
						{
							details = details + album;

							if(hasYear)
							{
								details = details + ", " + year;
							}
						}
					}

					title = details + ")";
				}

				text = item.hasShareableUri()? ((title.length() > 0)? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;

				if((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The argument is an item URI. It counts as new when it is non-null and differs from
	 * lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty path. getFilePath maps the name to a file, whose
	 * existence is checked on the calling thread; for CacheSyncTask that is a background thread.
	 */
	private boolean isFileCached(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Always returns "radio_event": "Radio" lowered to "radio", followed by "_" and "event".
	 */
	private static String getEventName()
	{
		return ("Radio".toLowerCase() + "_" + "event");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81456_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Seeds the manager with a playlist built from this station's name, an automatic source, the
	 * saved shuffle mode, repeat OFF and the class-name id. It then asks the manager to expand the
	 * four resource arrays into it and save the result to Radio81456_playlist.json. The answer
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81456_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.name = "Radio81456/radio_playlist_404187_432666_81456";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio81456_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81456_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81456_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81456_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81456_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81456_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an expanding error arrives, or until
		// onStop.
		startRefreshAnimation();
	}

	/**
	 * The time view is looked up lazily and cached; the blinker and onStop use that cached
	 * reference.
	 */
	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81456));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by savePlaybackState, or to 0 when none is saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Each refresh starts another cache sync when the cache service is bound.
		if (audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}

		// Auto-play runs only when the service is stopped, or paused on another playlist, so a
		// playing service is left alone. autoPlayTrack is consumed even when it did not play.
		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayFirst)
				{
					return;
				}

				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * The manager reads the current playlist set here, so it must be set before the SAVE intent
	 * starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.SAVE", null, this, Radio81456_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81456_playlist.json");
		Radio81456_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service while carrying its position over. If the service's list is
	 * not equal to this.playlist and is not the same playlist, nothing changes. If it is the same
	 * playlist, the service's current index is reused when it still points at the service's
	 * current item. Otherwise the item is looked up in the new list, first by item and then by
	 * URI. The service's playback state is copied over before the handover.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if(oldPlaylist != null)
			{
				Playlist.ensureInitialized();

				if(!oldPlaylist.isEqualTo(this.playlist))
				{
					if(!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					else
					{
						int currentTrack = oldPlaylist.getCurrentIndex();

						// Example: the old index is -1 while the service reports an item. indexOf
						// finds it at 5, or indexOfUri does when the object lookup fails, and
						// index 5 is set if it is valid.
						if((currentTrack == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
						{
							AudioItem audioItem = audioService.getCurrentItem();

							if(audioItem != null)
							{
								currentTrack = newPlaylist.indexOf(audioItem);

								if(currentTrack == -1)
								{
									currentTrack = newPlaylist.indexOfUri(audioItem.uri);
								}
							}
							else
							{
								currentTrack = -1;
							}
						}

						if(newPlaylist.isValidIndex(currentTrack))
						{
							newPlaylist.setCurrentIndex(currentTrack);
						}
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's state and current index. An empty
	 * list, where the row is NO_POSITION, saves 0.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(currentTrack == RecyclerView.NO_POSITION)
			{
				currentTrack = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", currentTrack);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is known and holds the same playlist as this screen; most of the
	 * control updates depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The title is rewritten only when trackTitleView is null, as after onStop or playTrack. A
	 * position of -1 shows 0:00. While playing, the updater is removed before it is posted, so
	 * only one copy is ever queued.
	 */
	private void updatePlaybackUi()
	{
		if((audioService != null) && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				setCurrentTimeText((position != -1)? TimeFormatter.format(position) : "0:00");

				if(audioService.isPlaying())
				{
					if(currentTimeView != null)
					{
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible, with pause shown only while this playlist is
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentlyPlaying = (isPlaying && isPlayingThisPlaylist());

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(isCurrentlyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(isCurrentlyPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The answer is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81456.PlaylistManager.action.LOAD", null, this, Radio81456_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81456_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Expands the refresh action view at once when the menu item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean needToDelay = true;

		if(refreshMenuItem != null)
		{
			needToDelay = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = needToDelay;
	}

	/**
	 * Also clears the deferred request, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player's state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because the background pass reads the owner's playlist, its
		 * services and isFileCached.
		 */
		Radio81456 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean any = false;
			// The playlist and the service are read once, so the pass works on the objects that
			// existed when it started.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			if((playlist != null) && (owner.audioCacheService != null))
			{
				// When NetworkState.isDownloadAllowed() is true, QUEUED items are enqueued again
				// below.
				boolean isMobileNetwork = NetworkState.isDownloadAllowed();

				if(audioService != null)
				{
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();

					for(int itemIndex = 0; itemIndex < itemCount; itemIndex++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(itemIndex);

						if(item != null)
						{
							String filename = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if(owner.audioCacheService.contains(filename))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(filename);

								if(cacheItem.cached)
								{
									// A cached flag is dropped when the file is gone.
									if(!owner.isFileCached(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(filename, false);
										any = true;
									}
								}
								else
								{
									// A DOWNLOADED item is either flagged cached, if its file
									// exists, or reset to NONE.
									if(cacheItem.state == CacheState.DOWNLOADED)
									{
										if(owner.isFileCached(cacheItem.fileName))
										{
											owner.audioCacheService.setItemFlag(filename, true);
										}
										else
										{
											owner.audioCacheService.setItemStatus(filename, CacheState.NONE);
										}

										any = true;
									}
								}

								CacheState cacheState = cacheItem.state;

								// Queued items that are downloadable and not live are requeued.
								// Otherwise, a PLAYING or STREAMING state on any item other than
								// the service's current item becomes STOPPED.
								if(isMobileNetwork && (cacheState == CacheState.QUEUED))
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else
								{
									if(((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && (!currentPlaylist || !isCurrentItem))
									{
										owner.audioCacheService.setItemStatus(filename, CacheState.STOPPED);
										any = true;
									}
								}
							}

							CacheState newState;

							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused. In any other service
							// state it is left as is. This step runs even when the cache has no
							// entry for the item.
							if(currentPlaylist && isCurrentItem)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										newState = CacheState.STREAMING;
									}
									else
									{
										newState = CacheState.PLAYING;
									}
								}
								else
								{
									if(audioService.isPaused())
									{
										newState = CacheState.PAUSED;
									}
									else
									{
										continue;
									}
								}

								owner.audioCacheService.setItemStatus(filename, newState);
								any = true;
							}

						}
					}
				}
				else
				{
					// Without a service, only the cached flags and the DOWNLOADED states are
					// checked.
					int itemCount = playlist.size();

					for(int itemIndex = 0; itemIndex < itemCount; itemIndex++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(itemIndex);

						if(item != null)
						{
							String filename = item.uri;

							if(owner.audioCacheService.contains(filename))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(filename);

								if(cacheItem.cached)
								{
									if(owner.isFileCached(cacheItem.fileName))
									{
										// The file is still present, so nothing changes for this
										// item.
										continue;
									}
									else
									{
										owner.audioCacheService.setItemFlag(filename, false);
									}

									any = true;
								}
								else
								{
									if(cacheItem.state == CacheState.DOWNLOADED)
									{
										if(owner.isFileCached(cacheItem.fileName))
										{
											owner.audioCacheService.setItemFlag(filename, true);
										}
										else
										{
											owner.audioCacheService.setItemStatus(filename, CacheState.NONE);
										}

										any = true;
									}
								}
							}
						}
					}
				}
			}
			// True when any state changed, in which case onPostExecute redraws the list.
			return any;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object data)
		{
			// A cancelled task leaves the list untouched.
			Boolean needUpdate = (Boolean) data;

			if(isCancelled())
			{
				return;
			}

			if(needUpdate && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar and the time from the service position once a second while it plays,
	 * and stops rescheduling itself once playback stops. updatePlaybackUi starts it, and onStop
	 * removes it.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// A position of -1 shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						String displayedTime = TimeFormatter.format(position);
						setCurrentTimeText(displayedTime);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getCurrentPosition();

					if(position != -1)
					{
						String displayedTime = TimeFormatter.format(position);
						setCurrentTimeText(displayedTime);
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Callers that stop the blinker
	 * set the view visible again so the time is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
