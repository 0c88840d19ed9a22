/*
 * Runs one radio playlist screen on Android: it shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and manages downloads and cached copies through a bound
 * AudioCacheService. The playlist comes either from Radio81459_PlaylistManager, which loads,
 * expands and saves it in the background and answers by local broadcast, or is built directly from
 * resource arrays in onCreate. onCreate sets up views and the playlist, onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters. When the player
 * service connects, a handshake decides whether this screen adopts the service's Playlist instance
 * or hands its own over. Track info is fetched by async tasks behind a progress dialog and shown
 * in a second dialog, and setting a ringtone passes through the WRITE_SETTINGS and storage
 * permission checks first.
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
 * One activity that listens for clicks on its own control buttons and for row clicks and
 * context-menu requests coming from AudioListAdapter, so the adapter calls back into this class
 * for every row interaction.
 */
public class Radio81459 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81459_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares one checker; the
        // "material" argument is passed through unchanged.
        return parentChecker.isReachable(this, "material");
    }

	@Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource, read
        // again on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The body is empty and does not call super, so nothing from this override runs when the user
     * leaves the screen by the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler view, which onCreate uses without a null check. The
        // music_controls stub, buttons and text views are optional, because every lookup of them
        // is checked for null.
        this.setContentView(R.layout.audio_main);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only from a usable swatch colour in onToolbarSwatchReady, where it becomes the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle. The receivers compare it with the no_track
	 * string before blanking a title, and onCreate shows it again after recreation.
	 */
	private String statusText;
	/**
	 * Taken from the binder on connection. A disconnect leaves it set and only onDestroy clears
	 * it, so every use checks it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with broadcastManager; ringtoneReceiver and
	 * playlistReceiver follow the same pattern.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from a cache connection until onStop or a disconnect; onStart binds the cache service
	 * only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Assigned on every cache connection; only cacheBound is reset on disconnect or onStop. The
	 * context-menu download, queue and delete actions choose between calling this object and
	 * sending a started-service intent by testing it for null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set first thing in onCreate. Every receiver registration and unregistration goes through it,
	 * so all broadcasts handled here stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The most recent sync task. onStop cancels it, while each cache connection and each
	 * refreshPlaylistView with a bound cache service starts a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is first created. onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset; both check it for null because it stays null until then.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info text, saved as TrackInfoScrollY and applied by a posted scrollTo
	 * when dialog 2 is prepared. showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are what dialog 2 shows. showTrackInfo writes them, and they are saved
	 * under the TrackInfo keys so a recreated screen can show the same dialog again.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackComment;
	String trackDescription;
	/**
	 * The item whose info fetch is in progress. It is set before showDialog(3), read by
	 * onPrepareDialog, saved as GettingTrackInfo, and cleared when the fetch ends, is cancelled or
	 * the screen is destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, whichever of StreamInfoTask, MetadataLoader or FileInfoTask was
	 * started. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Written during restore and read by isNewUrl.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist the manager can expand and save. It survives
	 * recreation and decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first row is played once both the playlist and the service exist;
	 * onServiceConnected and refreshPlaylistView clear it after acting on it.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise.
	 * startRefreshProgress and stopRefreshProgress both test it before touching the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made while refreshMenuItem was still null. It is saved as
	 * StartProgressWhenActionReady, so a recreated screen starts the spinner as soon as its menu
	 * exists.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible: showTrackInfo sets it, and the dialog's OK
	 * button or a cancel clears it. When true, onCreate passes a maximum age of 0 for the saved
	 * playlist.
	 */
	boolean trackInfoLoaded;
	/**
	 * The list this screen shows. It is replaced by the service's own instance during the
	 * connection handshake, by the manager's list after LOADED or EXPANDED, or by a locally built
	 * list in onCreate. isPlaylistActive compares it with the service's list.
	 */
	private Playlist playlist;
	private CacheSession pendingCacheRequest;
	/**
	 * Set to null in onStop. The Stopped state handler looks it up again, and every other use
	 * checks it for null.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setTimeText and then reused. refreshPlaybackUi also posts progressUpdater
	 * through it.
	 */
	private TextView currentTimeView;
	/**
	 * Found lazily by setTrackTitle. A null value also tells refreshPlaybackUi to reload the title
	 * from the service, which is why playTrack and onStop clear it.
	 */
	private TextView trackTitleView;
	/**
	 * The control buttons are found lazily and reused. Play and pause are toggled by
	 * updatePlayPauseButtons, and all three are tinted by applyToolbarColor.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not chosen yet; onCreate fills it in.
	 */
	int accentColor = -1;
	/**
	 * Both request fields are -1 when no ringtone request is pending.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestIndex = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by startRingtoneSet. The pending
		// request is cleared whatever the outcome.
		switch (requestCode) {
			case 1: {
				// An empty grantResults array counts as a refusal, so no ringtone is set.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Other request codes go to super, yet the pending ringtone request below is still
			// cleared for them.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Reset the request
		permissionRequestType = -1;
		permissionRequestIndex = -1;
	}

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused for every later message.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the controls until applyToolbarColor replaces it, from onCreate or from a
	 * toolbar swatch. secondaryColor is derived from it.
	 */
	private int toolbarColorOverride = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and onStop or a disconnect. Together with bindingRequested
	 * it keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before a bind call returns, and cleared only in onStop.
	 */
	private boolean bindingRequested = false;
	/**
	 * These flags gate both the context-menu entries and the matching actions in
	 * onContextItemSelected, so an entry is shown and acted on under the same condition.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * The visibility the next blink tick applies; blinkTimerCallback flips it after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity object is built, so it posts to
	 * the looper of that thread, which also runs the activity's lifecycle callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation, read once in onCreate.
	 */
	private int screenRotation = -1;
	/**
	 * -1 means no auto-play request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService. On connection, the handshake below decides which Playlist
	 * instance this screen and the service share, and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; any other IBinder makes this cast throw a
			// ClassCastException.
			ServiceBinder binder = (ServiceBinder) service;
			// The service is only reachable through the binder's reference. Everything below
			// checks audioService for null instead of trusting the bind.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// This runs before the playlist handshake, so it updates the controls only when the
			// service already holds a list matching this screen's list.
			refreshPlaybackUi();
			// Set up for blinking if needed
			if (audioService != null
					&& isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					// Resumes the elapsed-time blink for a paused track, which onStop had stopped.
					blinkTimer.start();
				}
			}

			// This is the playlist handshake with the service. If the service already holds a
			// matching non-empty list, adopt its instance so the current index and state shown
			// here match the player. If it holds nothing, hand ours over. If it holds a different
			// non-empty list, leave it alone.
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(activePlaylist)) {
						// If they're identical, use the existing one
						playlist = activePlaylist;
						// Every request this screen makes to the service sets player type 3, the
						// same value sent as the PLAYER_TYPE extra in its intents.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						// The adapter is pointed at the adopted instance, so row highlighting
						// follows the service's current index.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					// setAutoStart(false) makes handing a playlist over never start playback by
					// itself. Playback starts only through playTrack below.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// A track requested by the launching intent takes priority over autoPlayFirst.
				// Both flags are cleared once used, so a rebind does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept after a disconnect. Only the bound flag is cleared, so onStart
			// can bind again.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. Each connection configures the service and starts a
	 * CacheSyncTask that brings the cache records in line with the files on disk and with the
	 * player state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache service gets its file names here, on every connection, before anything
			// else uses it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio81459_cache.dat");
			// The sync runs in the background and redraws the rows only if it changed a record.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio81459.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any cache request still pending is dropped once the cache service goes away.
			pendingCacheRequest = null;
		}
	};

	/**
	 * Follows the player service's broadcasts and keeps the seek bar, elapsed time, title and
	 * play/pause buttons in step with it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for a playlist other than the one on this screen are ignored, so playback
			// started elsewhere does not change these controls.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String pauseText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. valueOf throws on any
				// other value, including a missing extra.
				switch (AudioService.PlaybackState.valueOf(pauseText)) {
					case Preparing:
						if (audioService != null) {
							// While preparing, the title comes straight from the service rather
							// than from a broadcast extra.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// The blink may have left the time hidden mid-cycle, so every state except
						// Paused stops it and forces the time visible.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// "0:00" is written directly, the same text refreshPlaybackUi shows for a
						// position of -1.
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The "no track" placeholder is kept. Any real title is blanked once
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi restarts the one-second progress updates, which lapse
						// while paused or stopped because progressUpdater only reposts while
						// playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused is the only state that makes the elapsed time blink.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the row indicators follow the
				// service.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing. The time text is updated whether
				// or not a seek bar is cached.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" placeholder. A real text is
				// blanked while the service is stopped, unless the placeholder is already showing.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expansion, and ERROR only matters for expansion. SAVED is
	 * registered in onStart but has no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below. It is true when the
				// service holds no playlist or holds one matching the previous list. After the
				// assignment, the comparison would be against the new list.
				boolean prevPlaylistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist keeps the repeat mode of the list it replaces. Its shuffle mode
				// comes from currentShuffleMode().
				Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio81459_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// syncServicePlaylist runs before the adapter is updated, so the new list
					// already carries the service's current index and playback state when its rows
					// are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the LOADED path saves again here. The EXPANDED path relies on the
					// manager, because expandPlaylist asks it to save after expanding.
					savePlaylistToFile();

					// If the service held no list or the previous one, the new list is handed over
					// again here. This also covers the case where syncServicePlaylist returned
					// early because the service's list matched the previous list but not the new
					// one.
					if (prevPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Only this branch refreshes the controls and restarts the blink for a paused
					// track; the EXPANDED branch does neither.
					refreshPlaybackUi();

					// Set up for blinking if needed
					if (audioService != null
							&& isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, fall back to building one from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same adoption as in the LOADED branch, with repeat and shuffle modes carried
				// over, but without saving, refreshing the controls or restarting the blink.
				boolean prevPlaylistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Radio81459_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (prevPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist came back, so a null result cannot
				// leave it running.
				stopRefreshProgress();
			} else if ("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A broadcast without a STATUS extra is ignored.
				String statusCode = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
					// any other string. Only an expansion error has a visible effect, which is
					// stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current
	 * track and playback state when the service already holds the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. If the service holds
		// no playlist, the new one is handed over without copying the index or state.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// This compares the service's list with the current playlist field, not with
				// newPlaylist. When the service already holds that exact object, the index and
				// state need no carrying over.
				if (!audioPlaylist.isEqualTo(playlist)) {
					// If the service is playing an unrelated playlist, return without touching it,
					// so switching lists here never interrupts that playback.
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentId = audioPlaylist.getCurrentIndex();
					// A stored index of -1, or one that no longer points at the service's current
					// item, is recomputed. The lookup tries the item itself first and then its
					// uri. For example, if the item moved from row 2 to row 5 after expansion, the
					// index becomes 5.
					if (currentId == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentId), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentId = newPlaylist.indexOf(audioItem);
							if (currentId == -1) {
								currentId = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentId = -1;
						}
					}
					// An index that is -1 or out of range leaves newPlaylist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(currentId)) {
						newPlaylist.setCurrentIndex(currentId);
					}
				}
				// The playback state is copied whenever the service held a playlist, even when the
				// early return above was skipped because the lists were identical.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service and newPlaylist both exist, including when the service
			// held no list, so the service ends up with newPlaylist unless the unrelated-list
			// return above was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The order here matters. The broadcast manager and views come first, saved state is restored
	 * before the playlist decision reads trackInfoLoaded and the restored pendingItem, and then
	 * the playlist is either requested from the manager or built locally. Binding to the services
	 * waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set front part of window title
		setToolbarTitle(R.string.Radio81459_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet. updatePlayPauseButtons uses the same
		// lazy lookup.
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

		// The recycler is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
		// size, so it can skip resizing itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			// The default station index comes from StationNames. In the shown code it is used only
			// to name the station in share texts.
			accentColor = StationNames.getDefaultIndex(this);
		}

		// This becomes true only when a track-info fetch was in progress, which is shown by a
		// restored pendingItem.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			// Restoring happens before the playlist setup below, because the choice of maximum age
			// there depends on trackInfoLoaded and on a restored pendingItem.
			trackInfoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState. "LastBad7Html"
			// is spelled the same in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = (pendingItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackComment = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown at once, before the service reconnects and possibly
				// replaces it.
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. The value is consumed once by onServiceConnected or
			// refreshPlaylistView.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayFirst is reset on every creation, recreation included.
		autoPlayFirst = false;

		// If the playlist manager is already busy, its broadcasts will deliver the playlist, so no
		// new load or local build is started.
		if (Radio81459_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// isExpandable looks only at the track types and track files arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio81459_track_types, R.array.Radio81459_track_files);
			if (playlistExpandable) {
				// The playlist can be saved/expanded, so show the expand/refresh menu item
				needRefreshAction = true;
				// A saved playlist may normally be up to one day old (86,400,000 ms). The limit
				// passed is 0 when a track-info dialog is being restored or shown.
				long maxAgeMillis = (!showTrackInfo && !trackInfoLoaded) ?
						MILLISECS_PER_DAY : 0;
				loadPlaylistFile(maxAgeMillis);
			} else {
				// A non-expandable playlist is built here directly from the resource arrays, with
				// no round trip through the playlist manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio81459/radio_playlist_404187_432666_81459";
				expander = expander.fromResources(this,
						R.array.Radio81459_track_files,
						R.array.Radio81459_track_titles,
						R.array.Radio81459_track_descriptions,
						R.array.Radio81459_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// Tag the playlist with this activity name
				expander.id = getClass().getName();
				// The locally built list is shown immediately. With the service not yet bound,
				// refreshPlaylistView skips its auto-play block, and a requested track waits for
				// onServiceConnected.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// First time playlist is setup, so show expand/refresh
			if (savedInstanceState == null) {
				// On a fresh start the expandable flags are computed here. After recreation they
				// come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio81459_track_types, R.array.Radio81459_track_files);
			}
			// An expansion still running from before recreation gets its spinner back.
			if (Radio81459_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same
		// container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

        // -1 selects the theme's control colour until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the gathered track info. Dialog 3 is the indeterminate progress shown
        // while it is fetched. onPrepareDialog starts the fetch for 3.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                // Dialog 2 is created once and reused by showDialog, so later showings only run
                // onPrepareDialog again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        // Closing or cancelling clears the flag, so the dialog is not reopened
                        // after recreation.
                        trackInfoLoaded = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoLoaded = false;
                    }
                }).create();
            case 3:
                // Dialog 3 has no buttons. It ends through a cancel, such as the back key, or
                // through removeDialog once a result arrives.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and clears pendingItem, so the
                        // fetch is not restarted after recreation. removeDialog discards the
                        // managed dialog so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        // Any other dialog id goes to the base class.
        return super.onCreateDialog(id);
    }

	/**
	 * Dialog 2 is filled from the saved track fields. Preparing dialog 3 is what starts the fetch,
	 * so a dialog 3 shown again after recreation restarts the fetch for the restored pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are filled only while the dialog is meant to be visible. Empty sections
			// are hidden by bindInfoSection.
			if (trackInfoLoaded && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows track_has_no_title instead.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				bindInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
				bindInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
				bindInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
				bindInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);

				// The description is handled like bindInfoSection, plus restoring the saved scroll
				// position once its text is set.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the info text
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because the ScrollView has no laid-out content yet during
							// prepare, so an immediate scrollTo would have no effect.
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
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams are queried by URL. A URL equal to lastBadHtml is not fetched again
				// and shows empty info instead.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingItem = audioItem;
						// The listener forwards the result to showTrackInfo and records certain
						// failing urls in lastBadHtml.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoListener(this, audioItem));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				pendingItem = audioItem;
				// Asset and file items share one listener type; only the source given to the
				// loader differs.
				TrackInfoCallback listener = new TrackInfoLoadListener(this, audioItem);
				if (audioItem.isAsset()) {
					MetadataLoader metadataLoader = new MetadataLoader(listener);
					infoTask = metadataLoader;
					try {
						String path = audioItem.uri;
						// Asset items are stored relative to the playlist folder. For example,
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						// AssetManager.openFd can only open assets stored uncompressed in the
						// package. A compressed or missing asset throws FileNotFoundException,
						// which the IOException catch below handles.
						metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							// When the asset cannot be opened, the dialog still closes and the
							// info is shown without metadata. This work is posted rather than done
							// inside onPrepareDialog.
							handler.post(new TrackInfoDefaultsRunnable(this, audioItem));
						}
						return;
					}
				}
				// Everything that is neither a live stream nor an asset is read by uri through
				// FileInfoTask.
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				infoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog just removes
			// itself.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Shows the heading, line and text of one info section only when value is non-empty. Otherwise
	 * all three are hidden. A missing view is skipped.
	 */
	private void bindInfoSection(int headingId, int lineId, int textId, String value) {
		// trackInfoView must be non-null here; the only callers run inside onPrepareDialog's check
		// for it.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binding and receiver registration happen here and are undone in onStop, so service
	 * broadcasts are handled only while the screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// bindingRequested stops a second bind from going out before onServiceConnected has set
		// serviceBound.
		if (!serviceBound && bindingRequested == false) {
			bindingRequested = true;
			// The bind intent carries the START action and player type 3, in the same form as the
			// intents the service is started with.
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and nulled in onStop. The null checks keep a
		// repeated onStart from registering it twice.
		if (audioReceiver == null) {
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Make sure the UI shows the current playback info if available
		refreshPlaybackUi();

	}

	/**
	 * Teardown mirrors onStart: save the list, cancel the sync, unbind, unregister, then stop the
	 * timers and drop cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Make sure current playlist is saved
		if (playlistExpandable && Radio81459_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Skipped while the manager is saving or expanding, since that work writes the file
			// itself.
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Reset together with serviceBound so the next onStart binds again.
			bindingRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// The blink and the progress updates stop here; after the next bind onServiceConnected
		// starts them again while paused or playing.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Drop cached view references
		trackTitleView = null;
		// Nulling trackTitleView also makes the next refreshPlaybackUi re-read the title from the
		// service.
		seekBar = null;
		// The spinner is collapsed and any deferred request dropped. onCreate brings it back if an
		// expansion is still running after recreation.
		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Work done by the manager while this screen was stopped is picked up here. EXPANDED
		// re-runs the expansion; SAVED reloads the file with the one-day limit.
		if (playlistExpandable) {
			AdManager.refresh();
			// The status is the manager's last recorded result; statuses other than EXPANDED and
			// SAVED change nothing.
			PlaylistStatus status = Radio81459_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause means the list position survives both recreation and process
		// death.
		saveListState();
		// This is true only between a retain for a configuration change and the next onPause.
		configRetained = false;
	}

	@Override
	protected void onDestroy() {
		// Stop loading
		if (infoTask != null) {
			// A fetch still running would call back into a destroyed activity.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (audioService != null) {
			// The service reference goes with the screen; a later instance takes a new one from
			// its own bind.
			audioService = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only while a fetch is outstanding. Its presence is what onCreate
		// uses to resume the fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoLoaded);
		// The scroll offset is read only while the dialog is showing. Otherwise the key is absent
		// and restores as 0.
		if (trackInfoLoaded && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The track fields are written on every save, even when no dialog is showing.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackComment);
		outState.putString("TrackInfoDescription", trackDescription);
		// These flags restore the menu state: onCreateOptionsMenu reads needRefreshAction and
		// progressActive again after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set before the base class supplies the retained object.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Create the options menu.
		MenuInflater inflater = getMenuInflater();
		// The inflated menu holds every item, and the unwanted ones are removed below.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Find and configure the share menu item.
		if (shareMenuVisible) {
			// The share item is always shown as an action with its own icon. When sharing is off,
			// it is removed from the menu.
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

		// Only show refresh when the playlist can be expanded
		if (needRefreshAction) {
			// The refresh item exists only when the playlist is expandable. A null refreshMenuItem
			// makes startRefreshProgress defer.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner that was requested before the menu existed is started now.
			if (progressActive) {
				startRefreshProgress();
			}
		} else {
			// Cleared so that startRefreshProgress defers instead of expanding an item that is no
			// longer in the menu.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a started-service intent with the service's own stop action.
					// Without a service nothing is sent, but the item still counts as handled.
					startService(new Intent(audioService.getStopAction(), null, Radio81459.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Example: a service text "Song" with a shareable uri gives the listening_to text
				// for "Song", then a space and the uri.
				String nowPlaying = "";
				// The service's now-playing text is preferred. The "no track" placeholder is never
				// shared, and the current uri is appended when it is shareable.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else {
					// With no current service track, the playlist's current row is described
					// instead. Index -1 means there is none.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				// If nothing else is available, the text falls back to the station name for
				// accentColor.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView scrolls back to it once
				// the expanded list arrives.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle cases leave handled false, so the item still goes to super and its
			// result is returned.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This always shows "no current track" and never scrolls.
			case R.id.goto_current_track:
				Toast.makeText(Radio81459.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		// Unhandled items go to super, and its answer is returned as is.
		if (handled == false) {
			if (super.onOptionsItemSelected(item) == true) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Dispatches on the group id given when the item was added and uses the item id as the
	 * playlist row. Actions that need a service or a playlist do nothing when those are absent,
	 * yet every group handled here still reports the item as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// Context items carry the list position as their item id and the action as their group id.
		// See onCreateItemContextMenu.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Groups 1 to 3 set a system sound and need WRITE_SETTINGS first. Without
						// it, the type and index are remembered and the settings screen is opened.
						if (canWriteSettings()) {
							startRingtoneSet(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							startRingtoneSet(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							startRingtoneSet(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlaying = describeNowPlaying(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Group 6 only records the row and opens dialog 3; preparing that dialog starts
				// the fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two separate request codes from IdGenerator give the play and load
							// PendingIntents their own identities. With flags 0, a PendingIntent
							// matching an earlier one in component, action and request code is
							// reused as it was, with the old extras.
							int intentId = IdGenerator.next();
							Playlist downloadPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, Radio81459.this, AudioService.class);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (downloadPlaylist != null) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", downloadPlaylist.id);
							}
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81459_PlaylistManager.getActionPrefix());
							if (itemTitle != null && itemTitle.isEmpty() == false) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio81459_PlaylistManager.createLoadIntent(Radio81459.this, "Radio81459_playlist.json");
							// The playlist-load PendingIntent travels inside the play intent, so
							// it can be fired later to reload this activity's saved playlist file.
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio81459.this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(Radio81459.this, intentId, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download is sent as a started-service intent with AUTOPLAY true
								// and the play PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Radio81459.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Group 12 queues a download without playing: through the bound service's
				// enqueueDownload, or a DOWNLOAD intent with AUTOPLAY false. Live streams and
				// items that are not downloadable are skipped.
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(cacheItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling works only through a bound cache service. There is no
					// started-service fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the row through playTrack.
				case 14:
				case 15:
					playTrack(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				// Group 16 pauses and group 17 stops, both as started-service intents using the
				// service's own actions.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop apply only when the row is the service's current
							// track in this same playlist. Other rows are ignored.
							boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (currentTrack != false) {
								audioService.playerType = 3;
								audioService.setAutoPlayOnLoad(false);
								startService(new Intent(audioService.getPauseAction(), null, Radio81459.this, audioService.getClass()));
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
							if (currentTrack != false) {
								audioService.playerType = 3;
								audioService.setAutoPlayOnLoad(false);
								startService(new Intent(audioService.getStopAction(), null, Radio81459.this, audioService.getClass()));
							}
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						// Resetting the current track also rewinds the service. Any other row only
						// clears its stored cache progress. Rows are redrawn only if something was
						// reset.
						boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (currentTrack != false) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 19 deletes the cached copy through the bound cache service, or through a
				// DELETE intent when none is bound.
				case 19:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(cacheItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", cacheItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to super. Every group handled above reports the item as
					// consumed.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. This fits in an int, so the int multiplication does not
	 * overflow before being widened to long.
	 */
	static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * The manager reads the file off this screen and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long playlistMaxAgeMillis) {
		Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.action.LOAD", null, this, Radio81459_PlaylistManager.class);
		// The same file name is used for loading, saving and expanding, and for the reload
		// PendingIntent built by the download action.
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81459_playlist.json");
		// The age limit is passed through unchanged; onCreate and onRestart choose it.
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * A named, empty playlist is set on the manager before the expand request. The manager fills
	 * it from the resource arrays, saves it, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81459_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio81459/radio_playlist_404187_432666_81459";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// Tag the playlist with this activity name
		expander.id = getClass().getName();
		// expander.id is this class name, the same id used for locally built playlists.
		Radio81459_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives the array resource ids, not the arrays, and reads the resources
		// itself.
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81459_track_files);
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81459_track_titles);
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81459_track_descriptions);
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81459_track_types);
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81459_playlist.json");
		// The manager is asked to save once expanded, which is why the EXPANDED branch of the
		// receiver does not save.
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * If the menu is not created yet, progressActive records the request, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view is what shows the spinner. The request is
			// then served, so progressActive is cleared.
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			// Start the progress once the menu item is available
			progressActive = true;
		}
	}

	/**
	 * progressActive is cleared even without a menu item, so a deferred start cannot fire after a
	 * stop.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container used by onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Plays a row through the service. Nothing is sent if the adapter has no item at that index or
	 * the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index is updated before the playlist is handed over, so the
			// service starts at this row.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The adapter, not the playlist, decides whether the row exists.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			// Example: tapping row 4 sets the local current index to 4, hands the list to the
			// service and sends the play action with TRACK_INDEX 4.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio81459.this, audioService.getClass());
			serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view makes refreshPlaybackUi fetch the new title from the
			// service.
			trackTitleView = null;
			// If not bound yet, binding with the play intent lets onServiceConnected run the
			// handshake. Otherwise the UI is refreshed now.
			if (serviceBound == false) {
				bindingRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Shows the current playlist, restores the saved scroll position, starts a cache sync when the
	 * cache service is bound, and then consumes any pending auto-play request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later playlists are swapped into it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Radio81459.this, Radio81459.this, Radio81459.this, playlist, R.layout.audio_list_row_radio81459));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll back to where they were in the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by saveListState. It defaults to the top row.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (audioCacheService != null) {
			// A bound cache service gets a fresh sync for the list just shown.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		// Auto-play the requested track if it is not already playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// An auto-play request never interrupts this playlist while it is paused. It
				// starts only when the service is stopped, or paused on another playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && alreadyPlaying == false)) {
					playTrack(autoPlayTrack);
				}
				// The request is cleared even when it was not acted on.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && alreadyPlaying == false)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A separate preferences file from the one getPreferences returns; it holds the
		// PLAYLIST_MODE and REPEAT_MODE values written by the mode setters.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The sources are tried in order: the saved PLAYLIST_MODE, then the local playlist, then the
	 * service, then SEQUENTIAL. Once a mode has been saved it always wins; for example, a saved
	 * "SHUFFLE" gives SHUFFLE even when the playlist is sequential. A saved name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes to this activity's own preferences: the first fully visible row and, when a playlist
	 * exists, its playback state and current index.
	 */
	private void saveListState() {
		// Remember the current list index.
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, NO_POSITION (-1) is stored as 0, for example on an
			// empty list.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			// Store the position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					// commit writes synchronously, so the values are on disk before the activity
					// stops.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching this screen's list. Most
	 * UI updates depend on this.
	 */
	private boolean isPlaylistActive() {
		boolean answer = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return answer;
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) WRITE_SETTINGS has no runtime grant, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularService() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE rules it
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			// The view is looked up only once and reused by later calls.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText mirrors the title and is saved across recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Called by the track info callbacks (TrackInfoLoadListener, TrackInfoDefaultsRunnable) once a
	 * lookup has ended: the finished task is dropped.
	 */
	void clearTrackInfoTask() {
		infoTask = null;
	}

	/**
	 * Called by the track info callbacks once the fields are filled: the dialog opens at the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info callbacks: no lookup is pending any more, so onSaveInstanceState
	 * does not record one.
	 */
	void clearPendingTrackInfoItem() {
		pendingItem = null;
	}

	/**
	 * Null is never new. Otherwise the URL is new unless it equals lastBadHtml.
	 */
	private boolean isNewUrl(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Requires the bound cache service and a non-empty path.
	 */
	private boolean isCachedFilePresent(String path) {
		// getFilePath maps the cache's stored file name to a path, and the file's existence is
		// checked on disk at the time of the call.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Each tick flips the elapsed time between visible and invisible. The BlinkTimer decides the
	 * pace.
	 */
	private Runnable blinkTimerCallback = new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Example: with blinkVisible false the time is hidden and the flag becomes true,
				// so the next tick shows it again.
				int timeViewVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(timeViewVisibility);
				blinkVisible = !blinkVisible;
			}
		}
	};
	/**
	 * Instance field initializers run in source order, so blinkTimerCallback is already assigned
	 * when the timer receives it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerCallback);

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so it stops by itself on
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
                // With a cached seek bar the position drives both the bar and the text. Without
                // one only the text is updated, and the loop reposts itself on the time view
                // instead.
                if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 means none is known. ProgressBar clamps the value to
						// its minimum, and the time shows "0:00".
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(Radio81459.this.progressUpdater, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() == true) {
						currentTimeView.postDelayed(Radio81459.this.progressUpdater, 1000);
					}
				}
            }
		}
	};

	/**
	 * Does nothing unless the service is bound and holds this screen's list, so another playlist's
	 * playback never changes these controls.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {

				// Show the track title if it isn't showing yet
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				// -1 from getPosition shows as "0:00".
				int position = audioService.getCurrentPosition();
				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(timeText);

				// Starts the one-second progress updates when the service is already playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single update chain running, even when this
					// method is called again while playing.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setTimeText("0:00");
			}
			// The buttons follow the service's playing flag whether or not it has a track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause shows only while playing this screen's own playlist. Otherwise play shows. Exactly one
	 * of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isActive = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
	 * a bound service and do nothing without one.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands this screen's list to the service first, so it takes over the service
				// even if another list was playing.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio81459.this, audioService.getClass());
				// The service plays from the playlist's current index, or 0 when there is no
				// playlist.
				serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio81459.this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio81459.this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// When another playlist owns the service, previous and next only move the local
			// selection and redraw.
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio81459.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio81459.this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
			// shuffle off.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Always yields "radio_event".
	 */
	private static String buildEventName() {
		String screenName = "Radio";
		return screenName.toLowerCase() + "_event";
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", followed by " " and
	 * the uri when it is shareable. An empty title falls back to the uri alone. The result is
	 * always passed through the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details in parentheses, separated by commas
					String details = title + " (";
					boolean needSeparator = false;
					if (hasArtist) {
						details = details + artist;
						needSeparator = true;
					}
					if (hasAlbum) {
						details = details + (needSeparator ? ", " : "") + album;
						needSeparator = true;
					}
					if (hasYear) {
						details = details + (needSeparator ? ", " : "") + year;
					}
					title = details + ")";
				}
				// Example with only a year: "Song (1999)". A shareable uri is added after a space.
				text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				// Without a title the uri alone is used, or an empty text when there is no uri
				// either.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by which. The cancel listener
	 * handles a dialog dismissed by cancelling, such as with the back key.
	 */
	private void showPermissionDialog(String permissionRationale,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(permissionRationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The type and index are kept so onActivityResult can resume after the settings screen. Any
	 * dismissal clears them.
	 */
	private void requestWriteSettings(final int type, final int index) {
		permissionRequestType = type;
		permissionRequestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					@Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
                                // user can grant WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // If we cancelled, then stop waiting for it too.
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // If we cancelled, then stop waiting for it too.
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// The grant is checked again here rather than read from resultCode. A refusal
				// drops the pending request.
				if (canWriteSettings()) {
					if (permissionRequestType != -1 && permissionRequestIndex != -1) {
						startRingtoneSet(permissionRequestType, permissionRequestIndex);
					}
				} else {
					// Reset the request
					permissionRequestType = -1;
					permissionRequestIndex = -1;
				}

				break;
		}
		// super is called for every request code, 50 included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The type (1 to 3) doubles as the permission request code, so onRequestPermissionsResult maps
	 * it back to a ringtone type.
	 */
	private void startRingtoneSet(int type, int index) {
		// Stored before the rationale dialog, because its positive button reads
		// permissionRequestType as the request code.
		this.permissionRequestType = type;
		this.permissionRequestIndex = index;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(Radio81459.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// WRITE_EXTERNAL_STORAGE is needed in addition to WRITE_SETTINGS before SetRingtoneService
		// is started.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio81459.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					) {
				// Show an explanation before asking again for the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the type stored above.
										ActivityCompat.requestPermissions(Radio81459.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// If we cancelled, then stop waiting for it too.
										permissionRequestType = -1;
										permissionRequestIndex = -1;
										break;
									default:
										permissionRequestType = -1;
										permissionRequestIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// If we cancelled, then stop waiting for it too.
								permissionRequestType = -1;
								permissionRequestIndex = -1;
							}
						}
				);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio81459.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

			}
		} else {
			// Already have the permission

			switch (type) {
				// With the permission already held, the row is set at once and the pending request
				// cleared. A type outside 1 to 3 sets nothing.
				case 1: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// Reset the request
			permissionRequestType = -1;
			permissionRequestIndex = -1;
		}

	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused, and so is a
	 * phone ringtone on a device without phone service.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio81459.this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (hasCellularService() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type as extras.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getTypeLabel throws for an unknown type, so every path here relies on type being one
			// of the three RingtoneManager constants, which all callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The mode goes on both the local playlist and the service's playlist, since they can be
	 * different objects. It is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		// Save the state in preferences
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The name() stored here is a ShuffleMode constant name.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the repeat mode through its setter. The local playlist gets it directly,
	 * and it is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Save the state in preferences
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace the text instead of queueing several messages.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				// The empty text is replaced by setText before the first show.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}


	/**
	 * Builds the context menu for a list item
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids must match onContextItemSelected, and the item id is the row position. An
		// invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasCellularService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item has been clicked
	 *
	 * @param position position in the list that was clicked
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the manager to write the current playlist to the shared playlist file; the outcome
	 * arrives later as a manager broadcast.
	 */
	private void savePlaylistToFile() {
		Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.Radio81459.PlaylistManager.action.SAVE", null, Radio81459.this, Radio81459_PlaylistManager.class);
		serviceIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81459_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the
		// service starts.
		Radio81459_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The vibrant colour becomes the controls background and the accent colour their tint; either
	 * one may be -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorAccent) {
		// -1 means the swatch had no vibrant colour, so the controls background is left as it was.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			{
				LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
				if (musicControls != null) {
					musicControls.setBackgroundColor(toolbarColor);
				}
			}
		}
		applyToolbarColor(vibrantColorAccent);
	}

	/**
	 * Example: with an accent of -1 and a theme whose text colour is C, the play, pause and stop
	 * icons and both text views are tinted C. If the theme does not resolve either,
	 * toolbarColorOverride keeps its previous value.
	 */
	private void applyToolbarColor(int vibrantColorAccent) {
		// -1 falls back to the theme's control colour. It is used only when the theme attribute
		// resolves.
		if (vibrantColorAccent == -1) {
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				vibrantColorAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarColorOverride = vibrantColorAccent;
			}
		} else {
			toolbarColorOverride = vibrantColorAccent;
		}

		// A default secondary color
		secondaryColor = toolbarColorOverride;

		// The secondary colour is derived from the theme when it resolves. Otherwise it stays
		// equal to the primary colour.
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColorOverride);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces its colour with the tint.
			play.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColorOverride);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarColorOverride);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Clears the fetch state first, so a recreation after this point does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posted to the handler created with the activity, so the dialog calls run on that
			// thread whichever thread delivers the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first; the fields are then filled before
					// showDialog(2) runs onPrepareDialog on them.
					removeDialog(3);
					String shoutcastText;
					// StreamInfo.empty() is compared by identity as the "no metadata" marker.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String LINE_SEPARATOR = System.getProperty("line.separator");
						// Example: title "Jazz FM" with stream title "Live" gives "Jazz FM", two
						// line separators, then "Live".
						trackTitle = (streamInfo.getSongTitle().length() > 0 ?
								(audioItem.title + LINE_SEPARATOR
										+ LINE_SEPARATOR
										+ streamInfo.getSongTitle())
								: audioItem.title);
						// A non-zero status reads as online. The remaining lines list current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcastText =
								getString(streamInfo.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline)
										+ LINE_SEPARATOR
										+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
										+ LINE_SEPARATOR
										+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
										+ LINE_SEPARATOR
										+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
										+ LINE_SEPARATOR
										+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackTitle = audioItem.title;
						shoutcastText = "";
					}
					trackComment = shoutcastText;
					// Cleared so that only the title, server details and description sections
					// show.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
                    trackInfoLoaded = true;
                    // trackInfoLoaded must be set before showDialog, because onPrepareDialog fills
                    // the view only while it is true.
                    showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * activity must be assigned before execute; doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio81459 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The activity's fields are read once into locals on the background thread; the loops
			// then work with these references.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Network permission for downloads is checked once per run, not once per row.
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When this list is not the service's, the comparison item is
					// AudioItem.empty(), and the playing-state block below is skipped anyway
					// because playlistActive is false.
					AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// Each pass stops early once cancelled. The cache records are brought in line
					// with the files on disk and with what the service is playing.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A "downloaded" record whose file is gone loses its flag. A
								// DOWNLOADED status is confirmed if the file exists, and reset to
								// NONE if not.
								if (cacheItem.cached) {
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads resume only with a network connection, and
								// never for live streams.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									// Any other row still marked PLAYING or STREAMING is set to
									// STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service.
							if (playlistActive && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Without a bound player service, only the download flags are
								// reconciled.
								if (cacheItem.cached) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean goes to onPostExecute, which redraws the rows only when it is true.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passes a live stream's info to showTrackInfo; codes -3 and -1 keep the failed address in
	 * lastBadHtml.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {
		final Radio81459 radio;
		final AudioItem item;

		StreamInfoListener(Radio81459 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(StreamInfo streamInfo) {
			// showTrackInfo posts its work to the activity's handler, so this may be called from
			// any thread.
			radio.showTrackInfo(item, streamInfo);
		}

		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 record the url; any other code is dropped without effect.
			if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
				radio.lastBadHtml = url;
			}
		}
	}

	/**
	 * Removes dialog 3 and says that the track info could not be got.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Radio81459 radio;

		TrackInfoErrorRunnable(Radio81459 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			// The progress dialog is closed first, then the toast is shown.
			radio.removeDialog(3);
			// The literal 1 is the duration argument, equal to Toast.LENGTH_LONG.
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
