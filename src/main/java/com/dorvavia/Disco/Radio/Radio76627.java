package com.dorvavia.Disco.Radio;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

/*

AUDIO PLAYER

A list of audio tracks is displayed. 
Tapping a track starts playing it.

*/

public class Radio76627 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Index passed to StationNames; -1 means unset, and onCreate replaces it with
	 * StationNames.getDefaultIndex. The share paths use it to name the channel when no track text
	 * is available.
	 */
	int themeId = -1;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color last delivered by onToolbarSwatchReady and painted onto the music_controls
	 * layout; it is left alone when that callback passes -1.
	 */
	private int toolbarColorOverride;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored with the instance state, and the Stopped and now-playing handlers compare it with
	 * the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Ringtone type code 1 is also used as the request code for the storage permission, so this
	 * value and the literal cases 2 and 3 in onRequestPermissionsResult map a result back to
	 * ringtone, notification or alarm.
	 */
	private static final int STORAGE_PERMISSION_REQUEST = 1;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it lies
	 * outside the 1 to 3 range used for storage permission requests.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	// Variables not saved or restored

	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this holds a set-as-media action that waits on a
	 * permission dialog or the settings screen. Both go back to -1 once the action runs, is
	 * refused or is cancelled, and onActivityResult only resumes when neither is -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart; the player type values sent to the service in this
	 * class are the literal 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * same toast.
	 */
	private Toast toast = null;
	/**
	 * Color applied to the play, pause and stop icons and to the title and time text;
	 * applyThemeColor overwrites this starting value with the toolbar theme's text color or with a
	 * supplied color.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	/**
	 * Set only from the binder in onServiceConnected and cleared in onDestroy; while it is null
	 * the play, pause and stop handlers do nothing.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but no connection has arrived yet, so onStart and
	 * playTrack don't bind a second time; onStop resets both flags after unbinding a connected
	 * service.
	 */
	private boolean bindRequested = false;
	/**
	 * These three flags decide which set-as entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareEnabled does the same for the share entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each tick of the blink runnable built in the constructor, alternating the time
	 * view between visible and invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * A non-null receiver is registered with localBroadcast; onStart registers only when the field
	 * is null, and onStop unregisters and clears it, so each receiver is registered at most once
	 * per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Last cache sync started, by the cache connection or by setupPlaylistAdapter; onStop cancels
	 * it so its loop ends at the next item and its result doesn't repaint the list.
	 */
	private Radio76627.CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings and this scroll offset are what dialog 2 displays. They are written by
	 * showTrackInfo or the file lookup callback before showDialog(2), and saved and restored so
	 * the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog is up. It is saved as a
	 * Parcelable, and a restored value can make onCreate load the playlist with a maximum age of
	 * 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Whichever lookup is running for the dialog: a StreamInfoTask for live streams, a
	 * MetadataLoader for assets or a FileInfoTask otherwise. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last live stream whose lookup returned no information; isNewTrackHtml refuses
	 * it so it isn't queried again, and a successful lookup sets it to an empty string. It is
	 * written from the lookup listener, hence volatile, and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Bound to the thread that constructs the activity, which for activities is the main thread,
	 * so runnables posted here can touch dialogs and views.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * True when the track arrays must be expanded by the playlist manager instead of being read
	 * directly. It chooses loading over building in onCreate and decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start; whichever of
	 * onServiceConnected and setupPlaylistAdapter first has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean retainingConfig; // true while the configuration is being retained

	// UI references
	protected RecyclerView recyclerView;
	/**
	 * Used to scroll to the saved "listIndex" when the adapter is set up and to find the first
	 * fully visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh toolbar item, or null before the menu exists or when the refresh action was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady records a refresh animation requested before the menu existed, for
	 * onCreateOptionsMenu to start; needRefreshAction decides whether the menu keeps the refresh
	 * item. Both survive recreation in the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Playlist shown by the list. It is replaced by the manager's playlist on load and expand
	 * broadcasts, and by the service's own object in onServiceConnected when both are the same
	 * playlist, so the two can share one object.
	 */
	private Playlist playlist;

	private CacheSession cacheSession;
	/**
	 * Set from the cache binder; null while unbound, in which case download and delete requests go
	 * to the cache service by intent instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// UI references
	private TextView timeCurrent;
	/**
	 * The title and seek bar references are looked up lazily; onStop clears both and playTrack
	 * clears the title, so the next use looks the view up again. The seek bar is only looked up
	 * when a Stopped broadcast arrives.
	 */
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Built in the constructor with the blink runnable; started while the service is paused on
	 * this playlist, and stopped with the time view forced visible for the other states and in
	 * onDestroy.
	 */
	private BlinkTimer blinkController;

	/**
	 * True while dialog 2 is up; cleared by its OK button or cancel. It is saved with the instance
	 * state, gates onPrepareDialog, and can make onCreate load the playlist with a maximum age of
	 * 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Adopts the service once bound: the UI repaints, then either takes the service's playlist
	 * object when both hold the same playlist or gives the service its own playlist when the
	 * service has none or an empty one, and finally plays any pending auto-play track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService; any other binder type makes this cast throw ClassCastException.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			// Does nothing yet if the service holds a different playlist, because
			// refreshPlaybackUi checks isPlayingPlaylist first.
			refreshPlaybackUi();

			// The receiver starts the blink only on a Paused broadcast, so a service that is
			// already paused when the connection arrives gets the blink started here.
			if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkController != null)
					blinkController.start();
			}

			// Skipped when the playlist has not been loaded yet; setupPlaylistAdapter then runs
			// the auto-play check once the playlist arrives.
			if(playlist != null && audioService != null) {
				Playlist playlistFromService = audioService.getPlaylist();
				if(playlistFromService != null && playlistFromService.size() != 0) {
					if(playlist.isSamePlaylist(playlistFromService)) {
						// sync playback state with UI data
						playlist = playlistFromService;

						// Each path that hands this playlist to the service also sets player type
						// 3 and turns off auto-play on load.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(playlistFromService);
						}
					}
				}
				else {
					// the service has not loaded the playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}

				// Handle auto-play request
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio76627_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio76627.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Updates the seek bar and time text from the service position and reposts itself every 1000
	 * ms, but only while the service reports playing, so it stops once playback stops. A position
	 * of -1 means no position and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeCurrent.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The blink runnable toggles visibility on each BlinkTimer tick; because timeVisible starts
	 * false, the first tick hides the time view and the next one shows it.
	 */
	public Radio76627() {
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if(timeCurrent != null) {
					timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});
	}

	// get text to share
	private String getNowPlayingText(AudioItem item) {
		// Builds the share text from title, album, artist and year, joining the present ones with
		// commas inside parentheses, then appends the URI when it is shareable. Example: title
		// "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title
		// only the URI is used, and the result becomes the argument of the listening_to string.
		String trackInfo = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String trackTitle = item.title;

				if (hasAlbum || hasArtist || hasYear) {
					trackInfo = trackTitle + " (";

					if (hasAlbum) {
						trackInfo += album;

						if(hasArtist) {
							trackInfo += ", " + artist;
						}

						if(hasYear) {
							trackInfo += ", " + year;
						}
					}
					else if(hasArtist) {
						trackInfo += artist;

						if(hasYear) {
							trackInfo += ", " + year;
						}
					}
					else if(hasYear) {
						trackInfo += year;
					}

					trackInfo += ")";
				}
				else {
					trackInfo = trackTitle;
				}

				if(item.hasShareableUri()) {
					if(trackInfo.length() > 0)
						trackInfo += " ";

					trackInfo += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
				trackInfo = item.uri;
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Runs a set-as action for type 1, 2 or 3 (ringtone, notification, alarm) once storage write
	 * permission is held. The type and position are stored first because a permission request is
	 * answered later in onRequestPermissionsResult, where the type doubles as the request code.
	 * With permission already held the action runs at once and the pending pair is reset.
	 */
	private void checkPermissionAndSetAs(final int type, int position) {
		// Save state
		permissionRequestCode = type;
		pendingTrackIndex = position;

		//Check for the external storage permission
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is made only after the
			// user confirms; declining or cancelling clears the pending pair so nothing runs
			// later.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an explanation to the user asynchronously -- use a callback to request
				// the permission.
				DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio76627.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						mListener, cancelListener);
			}
			else {
				// Request permission. It's possible this can be auto answered if device policy
				// sets the permission in a given state or the user denied the permission
				// previously and checked "Never ask again".
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// We already have permission, so handle as normal
			switch(type) {
				// Any other type does nothing here, though the pending pair is still reset below.
				case 1: setAsMedia(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsMedia(position, RingtoneManager.TYPE_ALARM); break;
			}

			// Put back to undefined state
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, accepting a copy no older
	 * than lifetime milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast. onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 while
	 * track info is being shown or fetched.
	 */
	private void loadPlaylist(long lifetime) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.LOAD",
				null, this, Radio76627_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76627_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);

		startService(intent);
	}

	/**
	 * Called from lookup callbacks, possibly off the main thread, so the task and pending item are
	 * cleared at once and the dialog work is posted to mainHandler. The posted runnable removes
	 * the progress dialog, fills the trackInfo fields and opens dialog 2, whose onPrepareDialog
	 * copies them into the views.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";

					// StreamInfo.empty() is compared by reference as the no-information marker, so
					// only the item title is shown and the stream section stays empty.
					if(info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");

						if(info.getSongTitle().length() > 0) {
							// Example: item title "Station" with song title "Tune" gives
							// "Station", a blank line, then "Tune".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline by whether status is non-zero, then
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each through its own string resource.
						shoutcast = 
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + 
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Stream lookups carry no artist, album or year, so those sections are hidden
					// when the dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the UI playlist and to the service's playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE, the first source getPlaylistOrder checks. A
	 * toast appears only for a non-empty message; the toolbar menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist playlistFromService;
		if(audioService != null) {
			playlistFromService = audioService.getPlaylist();
		}
		else {
			playlistFromService = null;
		}

		if(playlistFromService != null) {
			playlistFromService.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode through the service and on the UI playlist, stores its name under
	 * REPEAT_MODE in the player preferences and shows the message, if any, as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows Pause only when nowPlaying is true and the service holds this screen's playlist; if
	 * the service plays another playlist, Play is shown here. The button references are looked up
	 * on first use.
	 */
	private void updatePlayPauseButtons(boolean nowPlaying) {
		// If one of the Play and Pause buttons is showing, the other one is hidden.

		boolean playing = nowPlaying && isPlayingPlaylist();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE); // hide it
			}
			else {
				playButton.setVisibility(View.VISIBLE); // show it 
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE); // show it
			}
			else {
				pauseButton.setVisibility(View.GONE); // hide it
			}
		}
	}

	/**
	 * True when the address is non-null and differs from lastBadHtml. After a successful lookup
	 * lastBadHtml is an empty string, so any non-empty address counts as new.
	 */
	private boolean isNewTrackHtml(String link) {
		if(link != null && !link.equals(lastBadHtml)) {
			// It's a new item
			return true;
		}

		return false;
	}

	// true if the cached copy of a file is present on disk
	private boolean cacheFileExists(String fileName) {
		// Resolves the name through the cache service's file path and checks the file on disk;
		// false when the cache service is unbound or the name is null or empty. CacheSyncTask
		// calls it from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the pending action, then asks the user to open the system screen that grants this
	 * package permission to change system settings. The answer comes back through onActivityResult
	 * with WRITE_SETTINGS_PERMISSION_REQUEST, which continues into checkPermissionAndSetAs for the
	 * storage check; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int position) {
		// Save state
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = position;

		// Request permission
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				onClickListener, cancelListener);
	}

	// Bring the service's playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service while keeping its place. Both callers
		// assign the field first, so playlist and newPlaylist are the same object here and the
		// equality test compares the service's playlist with the new one. If the service holds a
		// playlist that is neither equal nor the same playlist, the method returns without
		// touching it; if it holds none, it simply receives the new one.
		if(audioService != null && newPlaylist != null) {
			Playlist playlistFromService = audioService.getPlaylist();
			if(playlistFromService != null) {
				Playlist.ensureInitialized();

				if(!playlistFromService.isEqualTo(playlist)) {
					if(!playlistFromService.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise that item is looked up in the new playlist, first as
					// an item and then by URI. Example: the service is at index 5 playing X, and X
					// sits at index 7 in the new playlist, so the new playlist's current index
					// becomes 7.
					int serviceTrackNum = playlistFromService.getCurrentIndex();

					// The track number can be out of sequence
					if(serviceTrackNum == -1 || 
							!AudioItem.areSame(playlistFromService.getItem(serviceTrackNum), audioService.getCurrentItem())) {
						// The track number is no longer valid
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							serviceTrackNum = newPlaylist.indexOf(item);

							if(serviceTrackNum == -1) {
								serviceTrackNum = newPlaylist.indexOfUri(item.uri);
							}
						} 
						else {
							serviceTrackNum = -1; // no current track number
						}
					}

					// An index of -1 or one outside the new playlist leaves the new playlist's
					// current index as it was.
					if(newPlaylist.isValidIndex(serviceTrackNum)) {
						newPlaylist.setCurrentIndex(serviceTrackNum);
					}
				}

				// Copies the service's playback state so the list shows the right indicator for
				// the carried-over track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// display quick feedback
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Tint the playback controls with the color of the toolbar
	private void applyThemeColor(int color) {
		// A color of -1 means take the text color of the toolbar theme; if that theme attribute
		// doesn't resolve, toolbarColor keeps its previous value. The color is applied to the
		// icons with SRC_IN, so each icon's shape is filled with it.
		if(color == -1) {
			// We will use the theme to set the color

			int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				toolbarColor = primaryColor;
			}
		}
		else {
			// We already know the color

			toolbarColor = color;
		}

		// toolbarTintColor starts equal to toolbarColor and is replaced by the theme's accent
		// color when the toolbar theme resolves.
		toolbarTintColor = toolbarColor;

		int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			int tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);

			toolbarTintColor = tintColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null) {
			playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null) {
			pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTime = (TextView)findViewById(R.id.track_title);
		if(songTime != null) {
			songTime.setTextColor(toolbarColor);
		}

		TextView playbackTime = (TextView)findViewById(R.id.time_current);
		if(playbackTime != null) {
			playbackTime.setTextColor(toolbarColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null) {
			stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Perform the user's requested action, if allowable
	private void setAsMedia(int position, int ringtoneType) {
		// Checks, in order, that external storage is mounted, that a playlist exists, that the
		// position is valid and that the track is not a live stream; ringtones also need
		// telephony. Each failure shows a long toast naming the reason. A passing request goes to
		// SetRingtoneService with the item, its playlist folder and the ringtone type, and the
		// result comes back as a broadcast to SetRingtoneReceiver.
		boolean mediaOK = "mounted".equals(Environment.getExternalStorageState());
		if(mediaOK) {
			if(playlist != null) {
				AudioItem trackItem = null;

				if(playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}

				if(trackItem != null) {
					if(!trackItem.type.isLiveStream()) {
						if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// There is no telephony service
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						}
						else {
							// Let the service do the actual copying work

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					else {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time) {
		// Looks the time view up on first use; a layout without it makes this a no-op.
		if(timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if(timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Marks the position as current in the UI playlist, then, if the adapter has an item there and
	 * the service is connected, gives the service the playlist and sends its play action with the
	 * track index. Without the service only the selection moves.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			// Set the playlist for the UI to use
			playlist.setCurrentIndex(position);
		}

		// Get the AudioItem
		AudioItem item = null;

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(position);
		}

		// Play the AudioItem
		if(item != null && audioService != null) {
			// Set the playlist for the service to use
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			// Start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
			startService(intent);

			// The track title view is looked up again on the next refresh
			trackTitle = null;

			// refreshPlaybackUi writes the title only while trackTitle is null, so clearing it
			// just before makes the repaint show the new track's text. When unbound, the play
			// intent itself is used for binding and the repaint follows in onServiceConnected.
			if(!serviceBound) {
				// Bind so that the UI can follow playback
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Repaint screen
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is set before the view lookup so the text survives in saved state even when the
	 * title view is absent.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if(trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				// Set Ringtone
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				// Set Notification
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				// Set Alarm Sound
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Start playlist creation
	private void expandPlaylist() {
		// Rebuilds the playlist from the track resource arrays in the playlist manager service. A
		// template with the stored order, repeat OFF and this class's name as id is given to the
		// manager first, and the intent names the four arrays and asks for a save afterwards. The
		// PLAYLIST_EXPANDED or ERROR broadcast stops the refresh animation started here.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio76627_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio76627/radio_playlist_404187_432666_76627";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio76627_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76627_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76627_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76627_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76627_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76627_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	// Show the playlist in the list
	private void setupPlaylistAdapter() {
		// Does nothing before onCreate has found the list view.
		if(recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its click and context menu listener;
		// later calls only swap in the new playlist.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null) {
			// Create the adapter
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76627);
			recyclerView.setAdapter(adapter);
		}
		else {
			// Set the playlist
			AudioListAdapter adapterImpl = (AudioListAdapter)adapter; 
			if(adapterImpl != null)
				adapterImpl.setPlaylist(playlist);
		}

		// Make sure the list reflects the user's last position
		SharedPreferences myPrefs = getPreferences(0);
		if(myPrefs != null) {
			// Restores the row saved by savePlaylistState, or row 0 when none was saved.
			int listIndex = myPrefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Each new playlist gets a fresh cache sync pass when the cache service is bound.
		if(audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = this;
			cacheSyncTask.execute();
		}

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// it doesn't interrupt playback or restart a paused copy of this playlist. The request is
		// consumed either way; without a playlist or service it waits for onServiceConnected.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				Playlist p = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p);
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The auto-play request has been processed
				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {
				Playlist p = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(p);
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat settings live in this named file, separate from getPreferences(0), which
	 * holds the list position, playback state and current track.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Chooses the order from the stored PLAYLIST_MODE name, then the UI playlist, then the
	 * service, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if(prefs != null) {
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if(savedMode != null) {
				mode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		if(mode == null) {
			// check instance variable
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				// use the default
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Remember where the user left off between sessions

	private void savePlaylistState() {
		// Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
		// playlist's playback state name and current index when a playlist exists. Nothing is
		// saved before the layout manager is created.
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences myPrefs = getPreferences(0);
			if(myPrefs != null) {
				SharedPreferences.Editor myPrefsEdit = myPrefs.edit();
				if(myPrefsEdit != null) {
					// Create entries for last position in list, last player state,
					// 	and current track number.
					myPrefsEdit.putInt("listIndex", listIndex);

					if(playlist != null) {
						myPrefsEdit.putString("playerState", playlist.playbackState.name());
						myPrefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Save entries to SharedPreferences
					myPrefsEdit.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True when the service holds the same playlist as the UI, whatever its playback state;
		// used to ignore service broadcasts and UI updates that belong to another playlist.
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) changing system settings needs no runtime grant, so true is
		// returned there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as having telephony; otherwise any phone type
		// except PHONE_TYPE_NONE counts.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the progress; with no item yet the
		// request is remembered for onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// The toolbar isn't available yet, so start the refresh animation
			// 	when onCreateOptionsMenu is called.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears the deferred request too, so a later onCreateOptionsMenu doesn't restart the
		// animation.
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	// Restore user interface based on state of AudioService
	private void refreshPlaybackUi() {
		// Repaints title, time and play or pause from the service, but only when it holds this
		// playlist. The progress runnable is posted one second out while playing and keeps itself
		// going from there.
		if(audioService != null && isPlayingPlaylist()) {
			// Update the Title view
			if(audioService.hasTrack()) {
				// The title is filled only when no title view has been looked up yet; playTrack
				// and onStop clear the reference so that a repaint refreshes it.
				if(trackTitle == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the Time view
				int position = audioService.getCurrentPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					if(timeCurrent != null)
						timeCurrent.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			// Update the Play/Pause view
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	// Save playlist across program restarts
	private void savePlaylist() {
		// The playlist is passed to the manager through its static setCurrentPlaylist before the
		// SAVE intent starts, since the intent carries only the file name.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.action.SAVE",
				null, this, Radio76627_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76627_playlist.json");
		Radio76627_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Implementation of ItemClickListener

	@Override
	public final void onItemClick(int trackNum) {
		// Negative positions are ignored; any other position is played through playTrack.
		if(trackNum < 0)
			return;

		playTrack(trackNum);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action code and its item id is the track position, which
	 * onContextItemSelected reads back. The ringtone entry also needs telephony, and the track
	 * info entry appears only when the position has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, 
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, 
						R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, position, 0, 
						R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, position, 0, 
						R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Inheritance methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76627_activity_title);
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
		// Reads the parent class names from the activity_000_classes array resource.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if the permission is now granted and an action is
	 * pending, the action continues into the storage check; otherwise the pending pair is cleared.
	 * Every request code is also passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if(canWriteSettings()) {
					if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
						// The action that was pending is allowed to proceed
						checkPermissionAndSetAs(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					// The action can't proceed
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play gives the service the playlist and starts the UI's current
	 * track, or track 0 without a playlist; pause and stop only send the service action. Previous
	 * and next go to the service when it holds this playlist, otherwise they just move the
	 * selection and repaint the list.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
				// Set playlist and play, if the service is ready; otherwise, do nothing.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				if(isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					// Move the selection; do not change play status
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					// Move the selection; do not change play status
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Toggles on the order getPlaylistOrder reports, so the stored preference, not the
				// playlist field, decides the current state.
				if(getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// counts as OFF, so the first tap selects ONE_TRACK. Example: ONE_TRACK becomes
				// ALL_TRACKS with the repeating_all_songs toast.
				switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
	 * position. A position of -1 or an unknown group goes to the superclass; each handled group
	 * returns true even when its checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();		// item position in playlist
		int menuType = menuItem.getGroupId();
		boolean logSelection = false;

		int resId;

		if(position != -1) {
			switch(menuType) {
				// Only stores the item and opens the progress dialog; the lookup itself starts in
				// onPrepareDialog for dialog 3.
				case 6: // track info
					if(playlist != null) {
						AudioItem newItem = playlist.getItem(position);

						if(newItem != null) {
							newItem.type.isLiveStream();

							// Save context
							pendingTrackItem = newItem;

							// Start dialog
							showDialog(3);
						}
					}

					break;

				case 4: // share
					if(shareEnabled) {
						Intent shareIntent = null;

						// Get the AudioItem
						if(playlist != null) {
							AudioItem item = playlist.getItem(position);

							if(item != null) {
								// Get the active track title. Append the URL if it's set.
								String shareText = getNowPlayingText(item);
								// Falls back to the station name from StationNames when the built
								// text is empty.
								if(shareText.length() == 0) {
									String channelName = StationNames.getName(this, themeId);
									shareText = getString(R.string.listening_to, channelName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
							startActivity(shareIntent); // share has been selected
					}

					break;

				case 1: // ringtone
					if(ringtoneEnabled) {
						// The set-as actions need two grants in turn: permission to change system
						// settings here, then storage write permission in checkPermissionAndSetAs.
						if(canWriteSettings()) {
							checkPermissionAndSetAs(1, position);
						}
						else {
							// The required permission must be requested.
							requestWriteSettingsPermission(1, position);
						}
					}

					break;

				case 2: // notification sound
					if(notificationEnabled) {
						if(canWriteSettings()) {
							checkPermissionAndSetAs(2, position);
						}
						else {
							// The required permission must be requested.
							requestWriteSettingsPermission(2, position);
						}
					}

					break;

				case 3: // alarm sound
					if(alarmEnabled) {
						if(canWriteSettings()) {
							checkPermissionAndSetAs(3, position);
						}
						else {
							// The required permission must be requested.
							requestWriteSettingsPermission(3, position);
						}
					}

					break;

				case 11: { // download, then play
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Download then play: a PendingIntent for the service's PLAY action is
							// built with the track, player type, playlist id, manager prefix,
							// title and a pending load intent for the playlist file, and is handed
							// over to be fired after the download. Each PendingIntent gets its own
							// request code from IdGenerator.next().
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76627_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
							}

							Intent loadIntent = Radio76627_PlaylistManager.createLoadIntent(this, "Radio76627_playlist.json");
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if(autoPlayIntent != null) {
								// With the cache service bound the call is direct; otherwise the
								// same request goes out as a DOWNLOAD intent with the auto-play
								// PendingIntent as an extra.
								if(audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, autoPlayIntent);
								}
								else {
									Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}

								logSelection = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12: { // download
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						// Only downloadable, non-live tracks are queued; the bound service is
						// called directly, or a DOWNLOAD intent with AUTOPLAY false is sent.
						if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri);
							}
							else {
								Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13: // cancel download
					// Cancelling needs the bound cache service; without it nothing happens.
					if(playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}

					break;

				case 14:
				case 15:
					playTrack(position);
					logSelection = true;
					break;

				case 16: // pause
					// Pause and stop act only when the position is the current track of the
					// playlist the service holds.
					if(audioService != null && playlist != null 
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case 17: // stop
					if(audioService != null && playlist != null 
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case 18: { // reset playback progress
					if(audioService != null && playlist != null) {
						boolean update = false;

						// For the current track the player replays and its stored progress is
						// zeroed; for another track only the stored progress is zeroed, which
						// needs the cache service. The list repaints when either happened.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Current track in current playlist - reset the player
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();

							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}

							update = true;
						}
						else if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							update = true;
						}

						if(update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								// Repaint the UI
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: { // delete from cache
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							// Deletes through the bound cache service, or with a DELETE intent
							// when it is unbound.
							if(audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							}
							else {
								Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(menuItem);
			}

			if(logSelection) {
				getEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76627_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate returns the inflated view; a null result hides the stub.
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Associate button taps with event handler

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Get a reference to the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use the built-in linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the fields written by onSaveInstanceState under the same keys; a restored
		// pending track item marks a lookup that was interrupted.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent origIntent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after a rotation
		// doesn't start the track again.
		if(origIntent != null && savedInstanceState == null) {
			// A specific track to play as soon as possible
			autoPlayTrack = origIntent.getIntExtra("AutoPlayTrack", -1);

			origIntent.getBooleanExtra("fromNotification", false);
		}

		// Create the playlist and display it

		autoPlayPending = false;

		// If the manager isn't already loading, an expandable playlist is requested from it and
		// arrives later by broadcast, while a plain one is built from the resource arrays here and
		// shown at once. If it is loading, the coming broadcast supplies the playlist and only the
		// refresh flags and animation are set up.
		if(!Radio76627_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76627_track_types, R.array.Radio76627_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio76627/radio_playlist_404187_432666_76627";
				Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio76627_track_files,
						R.array.Radio76627_track_titles, R.array.Radio76627_track_descriptions,
						R.array.Radio76627_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistOrder();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();

				// The built playlist gets the stored order, repeat OFF and this class's name as
				// id, matching the template expandPlaylist gives the manager.
				playlist = resources.build();
				setupPlaylistAdapter();
			}
		}
		else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio76627_track_types, R.array.Radio76627_track_files);

				// After recreation these flags were already restored from the saved state instead.
				needRefreshAction = playlistExpandable;
			}

			if(Radio76627_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Save the current rotation state for later
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;

		switch(id) {
			case 3:
				// Progress shown while the track info is being fetched
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true); // interrupt the thread
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			case 2:
				// Set up dialog for track info view
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView because onPrepareDialog fills it each time the
				// dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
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
				});
				return builder.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;

		if(shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				// a refresh is in progress, so show the progress animation
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Display the ad view
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if(blinkController != null) {
			blinkController.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// get track info
				String trackName = "";

				// Share text comes from the service when it has a track, ignoring the no_track
				// placeholder and appending a shareable URI; otherwise from the UI playlist's
				// current item; and when both give nothing, from the station name.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(currentItem.hasShareableUri()) {
							// Append the URL
							if(trackName.length() > 0)
								trackName += " ";

							trackName += currentItem.uri;
						}
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Get the active track title. Append the URL if it is set.
					trackName = getNowPlayingText(playlist.getCurrentItem());
				}

				if(trackName.length() == 0) {
					String channelName = StationNames.getName(this, themeId);
					trackName = getString(R.string.listening_to, channelName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent); // share has been selected

				handled = true;
				break;

			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save state
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2:
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						// An empty title shows the track_has_no_title string instead.
						titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? 
								getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll offset is applied in a posted runnable so it takes effect
							// after the text has been laid out.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3: {
				final AudioItem trackItem = pendingTrackItem;

				// Nothing is pending, so the progress dialog is removed by a posted runnable that
				// runs after this preparation returns.
				if(trackItem == null) {
					// Nothing to look up
					if(mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}

					break;
				}

				// Live streams are queried only when their address is not the last one that
				// failed; a known failure shows the dialog at once with just the title and
				// description.
				if(trackItem.type.isLiveStream()) {
					if(isNewTrackHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;

						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								// Example: a stream that returns info clears lastBadHtml to an
								// empty string and shows the stream section; an empty result
								// stores the address so the next request for it skips the query.
								if(info != null && info != StreamInfo.empty()) {
									lastBadHtml = ""; // clear last error
									showTrackInfo(trackItem, info);
								}
								else {
									// remember the address so that it is not queried again
									lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, StreamInfo.empty());
								}
							}

							@Override
							public void onError(String html, int errorCode) {
								// The empty result that follows a failed lookup records the
								// address in onResult.
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}

					break;
				}

				pendingTrackItem = trackItem;

				// Handle this as a file
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// Without track info only title and description are shown.
						if(info == null) {
							showTrackInfo(trackItem, StreamInfo.empty());
						}
						else {
							// With metadata the dialog is filled directly: the item's title and
							// description, artist, album and year from the file, and a blank
							// stream section.
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);

							trackInfoTitle = trackItem.title;
							trackInfoShoutcast = "";
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(2);
						}
					}
				};

				// Assets are read through an AssetFileDescriptor, prefixing the playlist folder
				// when it is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
				if(trackItem.isAsset()) {
					MetadataLoader loader = new MetadataLoader(listener);
					trackInfoTask = loader;

					try {
						String assetFile = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;

						if(folder != null && !"".equals(folder)) {
							assetFile = folder + "/" + assetFile;
						}

						loader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
					}
					catch(IOException e) {
						// If the asset can't be opened, the dialog is still shown, through a
						// posted runnable, with only the title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, StreamInfo.empty());
								}
							});
						}
					}

					break;
				}

				// Any other track is looked up by its URI in a FileInfoTask.
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { trackItem.uri });

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case STORAGE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Resume the task.
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Resume the task.
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Resume the task.
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Put back to undefined state
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio76627_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;

		Object data = super.onRetainCustomNonConfigurationInstance();
		return data;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackItem != null) {
			// The track item is Parcelable
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Establish connection to AudioService
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for AudioService
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");

			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI based on the status of the service.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless a save is already in progress
		if(playlistExpandable && !Radio76627_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true); // interrupt the thread
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// seekBar and trackTitle are looked up again on the next refresh

		trackTitle = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			toolbarColorOverride = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColorOverride);
			}
		}

		// Tint the controls with the text color
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
	 * while keeping the previous repeat mode and the order from getPlaylistOrder, sync it into the
	 * service and refresh the adapter; LOADED also saves it, repaints playback and restarts the
	 * pause blink, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding
	 * from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service needs the new
				// playlist if it has none or if it holds the old one.
				boolean repairTrack = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every load keeps the repeat mode of the previous playlist object (OFF when there
				// is none) and takes the order from getPlaylistOrder().
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist playlistFromManager = Radio76627_PlaylistManager.getCurrentPlaylist();
				if(playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Maintain service connection state
					syncServicePlaylist(playlist);

					// Now we can populate the adapter with up-to-date data
					setupPlaylistAdapter();

					// Save the current playlist right away
					savePlaylist();

					// Gives the service the new playlist even where syncServicePlaylist returned
					// early.
					if(repairTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Restore UI data, restarting progress timer as needed
					refreshPlaybackUi();

					// Fix progress indicators for "Paused" state:
					if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Force playlist to be loaded right away
				expandPlaylist();
			}
			else if("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean repairTrack = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist playlistFromManager = Radio76627_PlaylistManager.getCurrentPlaylist();
				if(playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Maintain service connection state
					syncServicePlaylist(playlist);

					// Now we can populate the adapter with up-to-date data
					setupPlaylistAdapter();

					if(repairTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Update the animation state
				stopRefreshAnimation();
			}
			else if("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.dorvavia.Disco.Radio.Radio76627.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is converted back to PlaylistStatus; only ERROR_EXPANDING needs
				// action, because an expansion runs the refresh animation.
				String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Update the animation state
							stopRefreshAnimation();
							break;

						default:
							break;
					}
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
	 * Follows AudioService broadcasts, ignoring all of them unless the service holds this
	 * playlist. State changes set the buttons, blink, time and title and then repaint the list;
	 * position, now-playing text and error broadcasts update the time or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if(!isPlayingPlaylist()) {
				return;
			}

			if("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE"); // must convert name to enum
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// A state name that matches no PlaybackState constant makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch(state) {
					case Stopped:
						// The seek bar is looked up only here; the other handlers use it once this
						// has run.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinkController != null) {
							if(timeCurrent != null) {
								blinkController.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}

						// Blanks the title on stop unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Paused:
						// Paused starts the blink timer, while Stopped, Playing and Preparing stop
						// it and force the time view visible.
						updatePlayPauseButtons(false);

						if(blinkController != null) {
							blinkController.start();
						}

						break;

					case Playing:
						// Update the user interface based on the status of playback
						// 	when it is in progress
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if(blinkController != null) {
							if(timeCurrent != null) {
								blinkController.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}

						break;

					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if(blinkController != null) {
							if(timeCurrent != null) {
								blinkController.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;

					default:
						break;
				}

				// Force the adapter to render the playlist items again.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Repaints the rows after every state change so each item's playback indicator
				// follows the service.
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
				if(seekBar != null) {
					// The position comes from SEEK_POSITION, defaulting to 0, and also drives the
					// time text.
					int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While the service is stopped, a real text is
				// replaced by an empty string unless the title already shows no_track, which keeps
				// the stopped title blank.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if(audioService != null) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null) {
							if(!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			}
			else if("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");

				if(errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Brings the cache state of the playlist items up to date
	final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that reconciles each playlist item's cache record with the files on disk
         * and, when the service is connected, with what it is playing. radio must be set before
         * execute, and both places that create the task set it. The pass reads the activity's
         * fields from its worker thread and returns whether any record changed.
         */
        Radio76627 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean update = false;
            boolean cellState;
            int count;
            int i;
            AudioItem item;
            boolean isCurrentItem;
            boolean current;
            String url;
            boolean cached;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            AudioItem currentItem;
            CacheItem.CacheState newState;
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;

            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if(playlist != null && radio.audioCacheService != null) {
                // cellState follows NetworkState.isDownloadAllowed(). It is read once, so a network
                // change during a pass shows only on the next run.
                if(NetworkState.isDownloadAllowed()) {
                    cellState = true;
                }
                else {
                    cellState = false;
                }

                if(audioService != null) {
                    // When the service's playlist matches, currentItem is the playing item; otherwise
                    // AudioItem.empty() is compared instead, and current stays false.
                    current = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(current) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    count = playlist.size();
                    // isCancelled is tested before each item so the cancel from onStop ends the
                    // loop early.
                    for(i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);
                            cached = radio.audioCacheService.contains(url);

                            if(cached) {
                                cacheItem = radio.audioCacheService.getItem(url);
                                // A kept item loses its keep flag when its cached file is gone
                                // from disk.
                                if(cacheItem.cached) {
                                    if(!radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item that is not kept becomes kept when the
                                    // file exists; otherwise its status drops to NONE. In both
                                    // cases the list is repainted.
                                    if(radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                                state = cacheItem.state;
                                // Queued items are queued again only while downloads are allowed,
                                // and only if they are downloadable and not live.
                                if(cellState && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable()) {
                                        if(!item.type.isLiveStream()) {
                                            radio.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left from earlier playback is
                                    // set to STOPPED unless it is the service's current item on
                                    // this playlist.
                                    if(!current || !isCurrentItem) { // not currently playing
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips the write.
                            // Example: the service is paused on item 3, so item 3 is set to PAUSED
                            // and update becomes true on every pass.
                            if(current && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if(audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else { // unknown state
                                    continue;
                                }

                                radio.audioCacheService.setItemStatus(url, newState);
                                update = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run, and playback states are left
                    // as they are.
                    count = playlist.size();
                    for(i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            cached = radio.audioCacheService.contains(url);

                            if(cached) {
                                cacheItem = radio.audioCacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(!radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }
                            } 
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask works on Object results.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list repaints only when something changed and the task wasn't cancelled.
            Boolean update = (Boolean)result;

            if(!isCancelled()) {
                if(update) {
                    if(radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
	}
}
