/*
 * An Android activity that shows one fixed radio playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks download and cache state
 * per track. The playlist is either built at once from resource arrays, or loaded and expanded by
 * Radio76614_PlaylistManager; that manager's broadcasts replace the playlist field and push the
 * new list into the service through syncServicePlaylist. Local broadcasts from the audio service
 * drive the title text, the time text, the seek bar, whether play or pause is visible, and a blink
 * of the time while paused. Row context menus start track-info lookups, sharing, cache actions, or
 * a two-step permission path (system settings write, then external storage) that ends in
 * SetRingtoneService. Service bindings and receivers are set up in onStart and torn down in
 * onStop, and CacheSyncTask reconciles cache entries in the background each time the cache service
 * connects or the list view is rebuilt.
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
 * Receives toolbar button clicks and the row click and row context-menu callbacks of
 * AudioListAdapter; updatePlaylistView passes this activity to the adapter for all three roles, so
 * rows report the playlist index they show.
 */
public class Radio76614 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; showing
	 * DIALOG_GET_INFO is what starts a lookup, because onPrepareDialog launches the info task for
	 * pendingItem.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;

	/**
	 * These request codes also select the sound type: setSoundWithPermission maps them to
	 * RingtoneManager types, and they come back unchanged in onRequestPermissionsResult from the
	 * storage permission request.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	// Context menu group ids
	private static final int ID_RINGTONE = 1;
	private static final int ID_NOTIFICATION = 2;
	private static final int ID_ALARM = 3;
	private static final int ID_SHARE = 4;
	private static final int ID_TRACK_INFO = 6;
	/**
	 * The item id of each context-menu entry holds the track index and the group id holds the
	 * action; onContextItemSelected handles all of these groups, while onCreateItemContextMenu
	 * only adds the track info, ringtone, notification, alarm and share entries.
	 */
	private static final int ID_CACHE = 11;
	private static final int ID_QUEUE = 12;
	private static final int ID_STOP_DOWNLOAD = 13;
	private static final int ID_PLAY_ONLINE = 14;
	private static final int ID_PLAY_OFFLINE = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_RESET = 18;
	private static final int ID_DELETE = 19;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Toggles the visibility of the time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Applies the current flag and then flips it, so successive ticks alternate; starting
			// from false, the first tick hides the time, the second shows it again.
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Holds the most recent sync task so onStop can cancel it; the cache connection and
	 * updatePlaylistView each replace it with a new run.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; it is then the station
	 * index whose name fills share messages that have nothing else to say.
	 */
	int themeIconResId = -1; 		
	private int toolbarColor;
	/**
	 * Together with pendingItemIndex this holds one pending sound request across the permission
	 * dialog, the system permission prompt and the write-settings screen; -1 in both means no
	 * request is waiting, and every finishing or cancelling path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	private Playlist playlist;
	private PlayerType playbackMode = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * autoPlayIndex comes from the "AutoPlayTrack" extra on a fresh launch only; whichever of the
	 * service connection or updatePlaylistView gets there first consumes it and sets it back to
	 * -1, so a track is auto-played at most once.
	 */
	private boolean autoPlayFirst;
	private int autoPlayIndex = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist
	 * comes from the playlist manager rather than being built directly.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean blinkVisible = false;
	/**
	 * Set when a refresh animation is requested before the menu item exists, so
	 * onCreateOptionsMenu can start the animation once the item is there.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Last text given to setTitleText, saved in the instance state and shown again on recreation;
	 * the stopped-state checks compare it with the no_track string.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshItem;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioService audioService;
	/**
	 * serviceBinding guards against a second bindService call from onStart while a bind is still
	 * waiting for onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * With these starting values, which nothing in this class changes, the row context menu offers
	 * track info and share only, and onContextItemSelected ignores the ringtone, notification and
	 * alarm groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	// Dialog
	boolean showingTrackInfo;
	/**
	 * Dialog text and scroll offset, saved in onSaveInstanceState and read back in onCreate, so
	 * the track info dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;	
	String trackInfoYear;
	/**
	 * Non-null while a lookup for this item is waiting or running; it is saved in the instance
	 * state so a recreated activity can treat the lookup as still in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Stream URL whose stats lookup last failed with no server or no stats page;
	 * isDifferentFromLastBad compares against it so the same URL skips the network next time.
	 * Volatile makes a write from the lookup callback visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast is reused, so a rapid run of messages replaces the text shown instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	// Theming
	private int themeColor = 0xdfffffff;
	/**
	 * Both colours are replaced by applyThemeColor, which onCreate calls, before any control is
	 * tinted.
	 */
	private int accentColor = 0xdfffffff; 

	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the UI refresh runs right away so the
			// controls show whatever the service is already doing for this playlist.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// If the service is paused on this playlist, the time text blinks again, since onStop
			// stopped the blinker.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds the same non-empty list, so the activity adopts
				// the service's instance and both share one current index and state; the service
				// holds nothing or an empty list, so it is given ours; or it holds a different
				// non-empty list, which is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				// A requested track index wins over autoPlayFirst, and both are cleared so the
				// auto-play cannot run again through updatePlaylistView.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the cache service is pointed at its files and a sync task reconciles
			// the cache entries with the current playlist.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetch("Radio76614_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76614.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

	/**
	 * Named preference store for the shuffle and repeat modes; the list scroll position and
	 * playback state go to getPreferences instead, a different file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
	}	

	/**
	 * False whenever the service or the playlist is missing, which keeps the broadcast receiver
	 * and refreshPlaybackUi from touching the UI for another playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}	

    /**
     * The saved preference wins; without one, the mode comes from the activity's playlist, then
     * the service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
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

    /**
     * Writes the mode to the activity's playlist, to the playlist the service holds, and to
     * preferences with a synchronous commit; a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// From here on the name playlist means this local copy of the service's list, not the
		// field.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter, to the activity's playlist directly, and
	 * to preferences under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows and play hides only when the service is playing and is on this playlist;
		// playing some other playlist still shows the play button here.
		boolean resetState = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (resetState) {
				playButton.setVisibility(View.GONE);	
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}	
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (resetState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);	
			}
		}	
	}

	/**
	 * Empty or null messages are dropped; the first call creates the Toast with an empty text, and
	 * each call then sets the text and shows it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * May be called from a lookup callback, so the dialog work is posted to the main-thread
	 * handler; the task and pending item are cleared at once so a later lookup can start.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;		
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_INFO);
					String lineBreak = System.getProperty("line.separator");
					// Reference comparison with the shared empty instance; a missing or empty
					// result shows only the item title, with no stats section.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {						
						// The current song title, when present, goes under the station title after
						// a blank line; for example "Jazz" plus "Song" gives "Jazz", two line
						// breaks, then "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ?
							item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						// A non-zero status reads as online; the listener counts and bitrate are
						// formatted into separate lines through string resources.
						trackInfoShoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for live streams.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;		
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76614_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names are read from an array resource rather than written in code.
	 */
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// Request code 50 matches the startActivityForResult call in requestSettingsPermission;
		// the result code is ignored and the permission is checked again, and on success the
		// stored request moves on to the storage permission step.
		if(requestCode == 50){
			
			if(canWriteSettings()){
				
				if(permissionRequestCode != -1 && pendingItemIndex != -1){
					setSoundWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	} 

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the request first so the permission dialog and callbacks can find it; without storage
	 * permission it either shows a rationale or asks directly, using the sound type as the request
	 * code so onRequestPermissionsResult can map it back.
	 */
	private void setSoundWithPermission(int ringtoneType, int itemIndex) {
		
		permissionRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which still equals ringtoneType unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio76614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			
			// Storage is already granted, so the sound is set at once; a type outside the three
			// codes starts nothing, and the pending request is cleared either way.
			switch(ringtoneType){
				case REQUEST_PERMISSION_SET_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
    	if (v != null) {
			// Play, pause and stop do nothing until the service is bound, because each of them
			// needs audioService to build its intent.
			int id = v.getId();
	    	if (id == R.id.play && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;	
				i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service starts at the playlist's current index, or at 0 when there is no
				// playlist.
				i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
	    	} else if (id == R.id.pause && audioService != null) {
	    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	      	} else if (id == R.id.stop && audioService != null) {
	      		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	} else if (id == R.id.prev) {
				// When the service is on this playlist it moves to the previous track; otherwise
				// only the local current index moves and the list is redrawn, so no playback
				// starts.
				if (isPlayingThisPlaylist()) {
					
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
		    	} else if (playlist != null) {
		  			playlist.previous();
		  			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		  			if (adapter != null) {
		  				adapter.notifyDataSetChanged();
		  			}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));		      				
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	    			}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two states; any mode other than SEQUENTIAL switches back
				// to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
	    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
	    		// or a null mode counts as OFF.
	    		Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
	    				? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	    		}
	    	}
    	}
	}

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76614_activity_title);
		// The controls stub is inflated before the button lookups below so any views its layout
		// adds can be found; if inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps whatever id the radio_controls root
			// declares.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		
		// The layout must contain the recycler view, since it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);		
		recyclerView.setLayoutManager(layoutManager);
		if (themeIconResId == -1) {
			themeIconResId = StationNames.getDefaultIndex(this);
		}
		// True when the dialog was showing or a lookup was pending before recreation; either one
		// sets the playlist load's maximum age to 0 instead of one day.
		boolean gettingTrackInfo;
		// Retrieve our instance state data
		if (savedInstanceState != null) {
			
	    	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	showingTrackInfo = gettingTrackInfo;
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingItem != null) {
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
			if (statusText != null) {
	        	setTitleText(statusText);
			}
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
    	// Auto-play is read only on a fresh launch, so a rotation does not start the same track
    	// again.
    	if (intent != null && savedInstanceState == null) {
    		autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}
		autoPlayFirst = false;
		// If the manager is already loading, no second load starts; on a fresh launch the flags
		// are set again and the refresh animation resumes when it is expanding.
		if (!Radio76614_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76614_track_types, R.array.Radio76614_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; for example a fresh launch passes one day, while a
				// restore with the info dialog open passes 0.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
		        loadPlaylist(maxAge);
			} else {
				// If the playlist isn't expandable, just create it as is
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same name, source, modes and class-name id are used in expandPlaylist, so
				// both routes give the playlist the same identity.
				expander.name = "Radio76614/radio_playlist_404187_432666_76614";
				Playlist.PlaylistExpander withResources = expander.fromResources(this,
	          			R.array.Radio76614_track_files,
	          			R.array.Radio76614_track_titles,
	          			R.array.Radio76614_track_descriptions,
	          			R.array.Radio76614_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76614_track_types, R.array.Radio76614_track_files);
			}
			if (Radio76614_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
				
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// No palette swatch has been received yet
		applyThemeColor(-1);
	}	

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
    		case DIALOG_TRACK_INFO:
    			LayoutInflater layoutInflater = LayoutInflater.from(this);
    			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
    	    	return new AlertDialog.Builder(this)
    	    		.setTitle(R.string.track_info_dialog_title)
    	    		.setView(trackInfoView)
    	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    				showingTrackInfo = false;
    	    			}
    	    		})
    	    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    			public void onCancel(DialogInterface dialog) {
    	    				showingTrackInfo = false;
    	    			}
    	    		})
    	    		.create();
    		case DIALOG_GET_INFO:
    			ProgressDialog loadingDialog = new ProgressDialog(this);
    			loadingDialog.setMessage(getString(R.string.getting_track_info));
    			loadingDialog.setIndeterminate(true);
    			// Cancelling the progress dialog stops the running lookup and removes the dialog
    			// so the next showDialog builds a new one.
    			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					if (infoTask != null) {
    						infoTask.cancel(true);
    						infoTask = null;
    						pendingItem = null;
    						removeDialog(DIALOG_GET_INFO);
    					}
    				}
    			});
    			return loadingDialog;
    		default:
    			return super.onCreateDialog(id);
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//
		//	Add to the ActionBar if it is present.

		MenuInflater inflater = getMenuInflater();
		// Share is forced into the action bar with its icon; refresh stays only when the playlist
		// comes from the manager, and a deferred animation request is replayed now that the item
		// exists.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			//
			//	Share functionality is off for this app
			//
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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
    	
    	// Cancels any running lookup so its callback does not reach a destroyed activity, and
    	// drops the service reference.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingItem = null;
		audioService = null;
		super.onDestroy();	
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent i;
		boolean success = false;
		// The shuffle items leave success false, so after the mode is set they still fall through
		// to the superclass handler.
		if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items count as handled only when a playlist exists; without one they also
			// fall through to the superclass.
			if (playlist != null) {
				success = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				success = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				success = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the new list arrives, so updatePlaylistView can
			// restore it.
			savePlaybackState();
			expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
			success = true;
		} else if (id == R.id.share) {
			
			String message = "";
			// Priority order: the service's now-playing text, unless it is the no_track string,
			// plus a shareable URI; otherwise the local current item through describeItem;
			// otherwise the station name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}				
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					StationNames.getName(this, themeIconResId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(intent);
			success = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			success = true;
    	} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
    	}	
    	if (!success) {
    		return super.onOptionsItemSelected(item) ? true : false;
    	} 
		return true;			
	}

	@Override
    protected void onPause() {
		
    	super.onPause();
    	// Saves the first fully visible row and the playback state each time the activity leaves
    	// the foreground.
    	savePlaybackState();
    	retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);		
    	// DIALOG_TRACK_INFO fills the dialog and returns; DIALOG_GET_INFO breaks out to start the
    	// lookup below; any other id returns.
    	switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
					if (titleText != null) {
						// The title always shows, with a placeholder when empty; each of the five
						// following sections is shown only when its text is non-empty and is
						// otherwise hidden with its heading and line.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
				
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
					TextView albumText = (TextView) (trackInfoView.findViewById(R.id.album_text));
					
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
					TextView yearText = (TextView) (trackInfoView.findViewById(R.id.year_text));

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
					TextView shoutcastText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
				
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
					TextView descriptionText = (TextView) (trackInfoView.findViewById(R.id.description_text));
					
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

							final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out;
								// scrolling before layout would have no content height to reach
								// the saved offset.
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			return;
			case DIALOG_GET_INFO:
			break;
			default:
			return;
		}

		// Live streams use a stats lookup unless their URL last failed; other items read tag
		// metadata, from an asset file descriptor for assets or by URI otherwise.
		if (pendingItem != null) {
			final AudioItem item = pendingItem;
			if (item.type.isLiveStream()) {
				// Same URL as the last failure, so the dialog shows at once without stats instead
				// of trying the network again.
				if (!isDifferentFromLastBad(item.uri)) {
					showTrackInfo(item, StreamInfo.empty());
					return;
				} else {
					pendingItem = item;
        			StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

						@Override
						public void onResult(StreamInfo streamInfo) {
							showTrackInfo(item, streamInfo);
						}

						@Override
						public void onError(String url, int errorCode) {
							// Only error codes -3 and -1 keep the url in lastBadHtml.
							if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
								lastBadHtml = url;
							}
						}
            		};
            		infoTask = new StreamInfoTask(listener);
					infoTask.execute(new String[]{item.uri});
				}
			} else {
				pendingItem = item;
        		TrackInfoCallback listener = new TrackInfoCallback() {

					// An empty title tag falls back to the playlist item's own title, and the
					// description is the item's. The dialog switch is posted to the handler.
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// A null result leaves album, artist and year empty.
						String album = trackInfo != null ? trackInfo.album : "";
						String artist = trackInfo != null ? trackInfo.artist : "";
						String title = trackInfo != null ? trackInfo.title : null;
						String year = trackInfo != null ? trackInfo.year : "";
						if (title == null || title.length() == 0) {
							title = item.title;
						}
						trackInfoAlbum = album;
						trackInfoArtist = artist;
			        	trackInfoDescription = item.description;
						trackInfoShoutcast = "";
						trackInfoTitle = title;
						trackInfoYear = year;
						trackInfoScrollY = 0;
						showingTrackInfo = true;	
						infoTask = null;
						pendingItem = null;
						
						// The callback writes the fields directly, but the dialog switch is posted
						// so it runs on the main thread.
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_GET_INFO);
									showDialog(DIALOG_TRACK_INFO);
									isDifferentFromLastBad(item.uri);								
								}
							});
						}
					}
        		};
        		if (item.isAsset()) {
        			MetadataLoader loader = new MetadataLoader(listener);
				    infoTask = loader;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are looked up relative to the playlist folder when it is set; for
						// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(path);
				        loader.execute(descriptor);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									if (showingTrackInfo == true) {
										showTrackInfo(item, StreamInfo.empty());
									}
								}
							});
						}			
					}
            	} else {
            		infoTask = new FileInfoTask(listener);
					infoTask.execute(new String[]{item.uri});
            	}
			}
		} else if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (showingTrackInfo) {
						showingTrackInfo = false;
					}
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	   	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Only the first result is checked; the stored item index is used, and the pending request
    	// is cleared for every request code, including ones passed to the superclass.
    	switch(requestCode) {
        	case REQUEST_PERMISSION_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);                
                }
                break;
        	case REQUEST_PERMISSION_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);                
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);                
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
    protected void onRestart() {
		
    	super.onRestart();
    	// For a manager-built playlist, an EXPANDED status expands again and a SAVED status
    	// reloads the file with a one-day maximum age; other statuses do nothing.
    	if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio76614_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000L);
	        }
    	}
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
    protected void onResume() {
    	
    	super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only when set, so onCreate reads null and treats the lookup as
		// finished.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it shows; otherwise the last stored
		// value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onStart() {
    	super.onStart();

		// The player type preference is read again on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// The START intent with the player type extra doubles as the bind intent; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which the cache connection then syncs.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start–stop pair registers once.
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
		}
		// Updates the controls from the service, if it is already bound; otherwise
		// onServiceConnected does it later.
		refreshPlaybackUi();
    }

	@Override
    protected void onStop() {
    
    	super.onStop();
		// The playlist is saved for the next launch unless the manager is already saving it.
		if (playlistExpandable && !Radio76614_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}		

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The progress updates and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		// The cached views are dropped so the next lookups find the current ones;
		// refreshPlaybackUi sets the title only when titleView is null.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();		
    }
    
	@Override
	protected void onToolbarSwatchReady(int color, int toolbarIconColor) {
		// color will be -1 if no color has been obtained
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(toolbarIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Invalid indexes give no menu; a ringtone entry also needs telephony, and every entry
		// uses the track index as its item id.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(ID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative positions from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean success = false;
    	int index = item.getItemId();
    	// An item id of -1 goes straight to the superclass, since it carries no track index.
    	if (index != -1) {
			switch (item.getGroupId()) {	
	    		case ID_RINGTONE:
					if (ringtoneEnabled) {
						// Sound requests need the system write-settings permission first; without
						// it the request is stored and the settings screen is offered, and
						// onActivityResult resumes it.
						if(canWriteSettings()){
							setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);		
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
						}
						success = true;
					}
	    			break;
	    		case ID_NOTIFICATION:
					if (notificationEnabled) {
						if(canWriteSettings()){
							setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);		
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
						}
						success = true;
					}
	    			break;
	    		case ID_ALARM:
					if (alarmEnabled) {
						if(canWriteSettings()){
							setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, index);		
						} else {
							requestSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
						}
						success = true;
					}
					break;
	    		case ID_PLAY_ONLINE:
	    		case ID_PLAY_OFFLINE:
	      			playTrack(index);
	    			success = true;
					getEventName();
					getActivityTitleForAnalytics();
	    			break;
	    		case ID_PAUSE:
    				// Pause and stop act only when the row is the service's current track on this
    				// playlist; otherwise success stays false but the method still returns true.
    				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
    					&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
						success = true;
    				}
    				break;
	    		case ID_STOP:
    				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
    					&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
						success = true;
    				}
    				break;
	    		case ID_RESET:
    				if (audioService != null && playlist != null) {
    	    			// For the current track the service replays it and its cached progress
    	    			// goes to 0; for any other row only the cached progress resets, which
    	    			// needs the bound cache service; the list is redrawn on success.
    	    			if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
    	    				audioService.playerType = 3;
    	    				audioService.setAutoPlayOnLoad(false);
    	    	    		audioService.replay();
    	    	    		if (cacheService != null) {
    	    	    			cacheService.setItemProgress(playlist.getUri(index), 0);
    	    				}
	    				success = true;
	    	    		} else {
	    				   	if (cacheService != null) {
	    				   		cacheService.setItemProgress(playlist.getUri(index), 0);
	    				   		success = true;
	    				   	}
	    	    		}
    	    			if (success) {
    	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    				if (adapter != null) {
        	    				adapter.notifyDataSetChanged();
    	    				}
    	    			}
    				}
    				break;
    			case ID_CACHE:
			   		if (playlist != null) {
			   			AudioItem track = playlist.getItem(index);
				   		// Only downloadable non-live items can be cached; the play PendingIntent
				   		// lets the service start the track once the download completes.
				   		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					   		final int requestCode = IdGenerator.next();
	    					final Playlist list = playlist;
						   	final String title = track.title;
							Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (list != null) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76614_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
							}
							// A separate load PendingIntent, with its own request code, goes into
							// the play intent so the playlist file can be reloaded when the play
							// intent fires.
							Intent intent = Radio76614_PlaylistManager.createLoadIntent(this, "Radio76614_playlist.json"); 
							final PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);								
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
							final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay != null) {
								// When the cache service is bound it downloads directly; otherwise
								// a DOWNLOAD intent with auto-play starts it.
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, pendingPlay);
								} else {
									Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
										AudioCacheService.class);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}
								success = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
				   		}
			   		}
					if (success) {
						getEventName();
						getActivityTitleForAnalytics();
					}
    				break;
    			case ID_QUEUE:
			   		if (playlist != null) {
			   			AudioItem track = playlist.getItem(index);
				   		if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
				   			// Queued downloads carry no play intent and, when sent through an
				   			// intent, set AUTOPLAY false.
				   			if (cacheService != null) {
				   				cacheService.enqueueDownload(track.uri);
				   			} else {
				   				Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
									AudioCacheService.class);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(downloadIntent);
				   			}
				   			success = true;
				   		}
			   		}
    				break;
    			case ID_STOP_DOWNLOAD:
    				// Cancelling a download needs the bound cache service; there is no intent
    				// fallback as there is for delete.
    				if (playlist != null && cacheService != null) {
    					AudioItem track = playlist.getItem(index);
    					if (track != null) {
    						cacheService.cancelDownload(track.uri);
    						success = true;
    					}
    				}
    				break;
    			case ID_DELETE:
			   		if (playlist != null) {
			   			AudioItem track = playlist.getItem(index);
				   		if (track != null) {
				   			if (cacheService != null) {
				   				cacheService.deleteItem(track.uri);
				   			} else {
					   			Intent delete = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), 
									AudioCacheService.class);
								delete.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
								startService(delete);
				   			}
				   			success = true;
				   		}
			   		}
    				break;
    	    	case ID_TRACK_INFO:
    	    		if (playlist != null) {
			   			AudioItem track = playlist.getItem(index);
				   		if (track != null) {
				   			boolean isLive = track.type.isLiveStream();
				   			// Setting pendingItem before showDialog is what lets onPrepareDialog
				   			// start the lookup for this track.
				   			pendingItem = track;
				   			showDialog(DIALOG_GET_INFO);
				   			success = true;
				   		}
			   		}
    	    		break;
	    		case ID_SHARE:
    	    		if (shareEnabled) {
						String message;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
				   				message = describeItem(track);
				   				if (message.length() == 0) {
				   					message = getString(R.string.listening_to,
				   						StationNames.getName(this, themeIconResId));
				   				}
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
								startActivity(intent);
								success = true;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
	    			}
	    			break;
	    		default:
	    			return super.onContextItemSelected(item);
		    }
			// Every recognised group returns true, whether or not its action ran.
			return true;
    	}
	    return super.onContextItemSelected(item);
	}

	private void savePlaybackState() {
		int savedIndex = 0;
		// The first fully visible row is saved, with NO_POSITION stored as 0; updatePlaylistView
		// scrolls back to it.
		if (layoutManager != null) {
			// Get current position for consistency
			savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedIndex == RecyclerView.NO_POSITION) {
				savedIndex = 0;
			}
			// Save information about the current state for use next time the activity is run
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * For example title "Song", album "A", artist "B" and no year give "Song (A, B)", followed by
	 * the URI when it can be shared; with no title only the URI is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String currentItem = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear){
					currentItem = title + " (";
					if (hasAlbum) {
						currentItem += album;
						if (hasArtist) {
							currentItem += ", " + artist;
						}
						if (hasYear) {
							currentItem += ", " + year;
						}
					} else {
						if (hasArtist) {
							currentItem += artist;
							if (hasYear) {
								currentItem += ", " + year;
							}
						} else if (hasYear) {
							currentItem += year;
						}
					}
					currentItem += ")";
				} else {
					currentItem = title;
				}
				if (item.hasShareableUri()) {
					if (currentItem.length() > 0) {
						currentItem += " ";
					}
					currentItem += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {	
					currentItem = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, currentItem);
	}

	private void updatePlaylistView() {	
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once; later calls only swap in the current playlist.
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76614);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int defaultValue = 0;
			int savedIndex = prefs.getInt("listIndex", defaultValue);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
		// A new sync runs only when the cache service is bound; otherwise the cache connection
		// starts one when it arrives.
		if (cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		if (playlist != null && audioService != null) {
	    	// Auto-play starts only when the service is stopped, or paused on another playlist;
	    	// playback already going on this playlist is left alone. The index is cleared either
	    	// way.
	    	if (autoPlayIndex >= 0) { 
		    	boolean isFromCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isFromCurrent)) {
					playTrack(autoPlayIndex);
				}
		   		autoPlayIndex = -1;			
	    	} else if (!autoPlayFirst) {
	    		return;
	    	} else {
	    		boolean isFromCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isFromCurrent)) {
					playTrack(0);
				}		    		
	    	}
	    	autoPlayFirst = false;				
		}
	}

	private void playTrack(int index) {
		
		if (playlist != null) {
			// The row item comes from the adapter, so nothing plays until the adapter exists and
			// the service is bound.
			playlist.setCurrentIndex(index);
		}
    	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;	
				audioService.setAutoPlayOnLoad(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
				startService(i);
				// Clearing titleView makes refreshPlaybackUi look the view up and set the new
				// now-playing text.
				titleView = null;
				// If not yet bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void refreshPlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				// A position of -1 means none is known and shows as 0:00; while playing, one
				// progress update is scheduled a second ahead, after removing any pending one so
				// only one chain runs.
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
		    	if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
		    	}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

	// Brings the service's playlist in line with a newly loaded or expanded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist liveList = audioService.getPlaylist();
			if (liveList != null) {
				Playlist.ensureInitialized();
				// Compared with the playlist field, which both callers have already replaced with
				// newPlaylist; a live list that is neither equal to it nor the same playlist is
				// left in the service.
				if (!liveList.isEqualTo(playlist)) {
					if (!liveList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = liveList.getCurrentIndex();
					// The live index is kept only when its item matches the service's current
					// item; otherwise the item is searched in the new list by identity, then by
					// URI, and -1 remains when it is not found.
					if (playingIndex == -1 || !AudioItem.areSame(liveList.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playingIndex = newPlaylist.indexOf(item);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The new list takes the service's playback state whenever the service held a
				// list, even if the index was not moved.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and the file on disk at the service's
	 * path.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void startSetRingtone(int index, int type) {
		// Check to see if SD card is writable before starting the set ringtone service
		String state = Environment.getExternalStorageState();
		boolean writeable = Environment.MEDIA_MOUNTED.equals(state);
		// Refuses live streams, and ringtones on devices without telephony; otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (writeable) {
			AudioItem ringtoneItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					ringtoneItem = playlist.getItem(index);
				}
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						String cantSetWhat = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, cantSetWhat, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();						
					} else {
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						ringtoneService.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * every caller passes one of those three.
	 */
	private String getSoundTypeName(int typeId) {
		int resId;
		switch (typeId) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		return getString(resId);
	}

	private void setTitleText(String statusText) {
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	private void setTimeText(String timeText) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	private void startRefreshAnimation() {
		// With no menu item yet, startProgressWhenReady is set so onCreateOptionsMenu starts the
		// animation later; with the item it expands now and the flag is cleared.
		boolean withoutMenu = true;
		if (refreshItem != null) {
	   		withoutMenu = false;
	    	MenuItemCompat.expandActionView(refreshItem);		
		}
		startProgressWhenReady = withoutMenu;
	}

	private void stopRefreshAnimation() {
		
		if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void loadPlaylist(long maxAge) {

		// maxAge is in milliseconds and goes to the manager as is; the outcome comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent pl = new Intent("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.LOAD", null, this, Radio76614_PlaylistManager.class);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76614_playlist.json");
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pl);
	}

	private void expandPlaylist() {
		Intent pl = new Intent("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76614_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio76614/radio_playlist_404187_432666_76614";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// A fresh playlist with this activity's identity and modes is handed to the manager
		// through its static setter before the EXPAND request that uses it.
		Radio76614_PlaylistManager.setCurrentPlaylist(expander.build());
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76614_track_files);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76614_track_titles);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76614_track_descriptions);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76614_track_types);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76614_playlist.json");
		// The manager saves the expanded playlist to the same JSON file that loadPlaylist reads.
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pl);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent pl = new Intent("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.action.SAVE", null, this, Radio76614_PlaylistManager.class);
		pl.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76614_playlist.json");
		// The manager receives the current playlist through its static setter, which must happen
		// before the SAVE intent it reads.
		Radio76614_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pl);
	}

	private boolean isDifferentFromLastBad(String html) {
		// A null URL counts as not different; for example "u1" against a failed "u2" is different,
		// so it is looked up.
		return html != null && !html.equals(lastBadHtml);
	}

	private void applyThemeColor(int toolbarIconColor) {

		// -1 means no swatch: the colour comes from the toolbar theme's text colour, and stays
		// unchanged if that attribute does not resolve.
		if (toolbarIconColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			themeColor = toolbarIconColor;
		}
		accentColor = themeColor;
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		// Play, pause and stop icons and both texts share the one colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a phone type of NONE
		// blocks ringtone actions.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestSettingsPermission(final int ringtoneType, final int itemIndex) {
		
		permissionRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package with request
						// code 50, which onActivityResult checks.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// User canceled, so we should stop all pending actions
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}		

	private boolean canWriteSettings(){
		boolean can = true;
		// Before Android M the write-settings permission does not apply, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		Context context = this;
		// Both buttons share one listener, which tells them apart by the which value.
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The result is always "radio_event".
	 */
	private static String getEventName() {
		String activityId = "Radio";
		return activityId.toLowerCase() + "_event";
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the field changes: the service is updated only when it has no
				// playlist or holds the same one as the old list.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist copy = Radio76614_PlaylistManager.getCurrentPlaylist();
				if (copy != null) {
					playlist = copy;
					// The loaded copy keeps the old repeat mode and the saved shuffle mode, then
					// goes to the service, the list view and back to the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
			    	refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();	
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the resources are expanded instead, which ends in
				// PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();	
			} else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist copy = Radio76614_PlaylistManager.getCurrentPlaylist();
				if (copy != null) {
					playlist = copy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops on EXPANDED even when the manager returns no
				// playlist.
				stopRefreshAnimation();
			} else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.Radio76614.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (result != null) {
					// The status extra must name a PlaylistStatus constant; only an expanding
					// error stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
				
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		} 

		@Override
	    public void onReceive(Context context, Intent intent) {
	
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Broadcasts about another playlist are ignored, so the controls only follow this
	    	// playlist.
	    	if (!isPlayingThisPlaylist()) {
		    	return;
		    }
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; the list is redrawn after
				// any state so rows show the new status.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
				    	// Preparing counts as playing for the buttons, and the time is reset to
				    	// 0:00 and made visible.
				    	updatePlayPauseButtons(true);
				    	if (blinker != null && timeView != null) {
					       	blinker.stop();
				    		timeView.setVisibility(View.VISIBLE);
				    	}
			        	if (seekBar != null) {
			        		seekBar.setProgress(0);
			        	}
			        	setTimeText("0:00");
				    	break;
					case Paused:
				    	updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}				    			    	
						break;
					case Playing:
				    	refreshPlaybackUi();
				    	updatePlayPauseButtons(true);
				    	if (blinker != null && timeView != null) {
					       	blinker.stop();
				    		timeView.setVisibility(View.VISIBLE);
				    	}
			    		break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
				    	if (seekBar != null) {
			        		seekBar.setProgress(0);
				    	}
			        	setTimeText("0:00");
				    	updatePlayPauseButtons(false);
				    	if (blinker != null && timeView != null) {
					       	blinker.stop();
				    		timeView.setVisibility(View.VISIBLE);
				    	}
					    // On stop the title is cleared unless it already shows the no_track text.
					    if (statusText != null) {
					    	if (!statusText.equals(getString(R.string.no_track))) {
					    		setTitleText("");
					    	}
				    	}
				    	break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
		    	// The seek bar moves only once it has been looked up; the time text updates either
		    	// way.
		    	if (seekBar != null) {
		    		int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
		    	} else {
		    		int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
		    	}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String currentTrack = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
		    	// Empty text shows no_track; while stopped with another title showing, the title
		    	// is cleared instead.
		    	if (currentTrack == null || currentTrack.length() == 0) {
		    		currentTrack = getString(R.string.no_track);
		    	} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
		    		if (!statusText.equals(getString(R.string.no_track))) {
			    		currentTrack = "";
			    	}
				}
		    	setTitleText(currentTrack);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
		    	String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
		    	if (errorMessage != null) {
			    	setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so lookup callbacks can post dialog work to
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms while the service plays, on the seek bar when present and
	 * on the time view otherwise; once playback stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
			    	if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
			    	}
				} else {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
			    	if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
			    	}
				}
			}
		}
	};

	/**
	 * Reconciles cache entries with the network and the service. A flagged item stays flagged only
	 * with its file present. An unflagged DOWNLOADED item becomes flagged under that condition and
	 * NONE otherwise. QUEUED items are enqueued again when online. PLAYING or
	 * STREAMING entries that are not the service's current track become STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * Must be assigned before execute, as both creation sites do; the task reads the
		 * activity's playlist and services from the background thread.
		 */
		Radio76614 activity;

		@Override
		protected Object doInBackground(Object[] _args) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
		    boolean cacheChanged = false;
			if (playlist != null && activity.cacheService != null) {
				boolean isOnline = NetworkState.isDownloadAllowed();
			    if (audioService != null) {
			    	boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
			    	// The service's current item counts only when the service is on this playlist;
			    	// otherwise the empty item matches no row.
			    	AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
			    	int count = playlist.size();
			        // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
			        for (int i = 0; i < count && !isCancelled(); i++) {
			        	AudioItem item = playlist.getItem(i);
			         	if (item != null) {
				        	String url = item.uri;
				        	boolean isAudioItem = item.isSameAs(currentItem);
				        	//
				        	// Determine if item needs to be flagged or unflagged
				        	//
				          	if (activity.cacheService.contains(url)) {
					        	CacheItem cacheItem = activity.cacheService.getItem(url);
				        		if (cacheItem.cached) {
					        		if (!activity.hasCachedFile(cacheItem.fileName)) {
					        			activity.cacheService.setItemFlag(url, false);
						        		cacheChanged = true;
					        		}
					        	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
					        		if (activity.hasCachedFile(cacheItem.fileName)) {
					        			activity.cacheService.setItemFlag(url, true);
					        		} else {
					        			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
					        		}
					        		cacheChanged = true;
					        	}
				        		CacheItem.CacheState state = cacheItem.state;
				        		
				        		//	Requeue downloads that are queued
								//
				        		if (isOnline && state == CacheItem.CacheState.QUEUED) {
				        			if (item.isDownloadable() && !item.type.isLiveStream()) {
				        				activity.cacheService.enqueueDownload(item.uri);
				        			}
				        		} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
				        				&& (!isCurrentList || !isAudioItem)) {
				        			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
				        			cacheChanged = true;
				        		}
				        	}
					        // The current track's entry follows the service: STREAMING or PLAYING
					        // while playing, PAUSED while paused.
					        if (isCurrentList && isAudioItem) {
					        	//	Update status of currently-playing track, if necessary
								//
					        	if (audioService.isPlaying()) {
					        		if (audioService.isStreaming()) {
					        			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
					        		} else {
					        			activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
					        		}
					        		cacheChanged = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
					        		cacheChanged = true;
					        	}
							}
						}
					}
	        	} else {
		        	// Without the audio service only the cached flags are reconciled; queued and
		        	// playing states are left as they are.
		        	int count = playlist.size();
		        	for (int i = 0; i < count && !isCancelled(); i++) {
		        		AudioItem item = playlist.getItem(i);
		        		if (item != null) {
				        	CacheItem cacheItem;
				        	String url = item.uri;
				        	if (activity.cacheService.contains(url)) {
					        	cacheItem = activity.cacheService.getItem(url);
					        	if (cacheItem.cached) {
					        		if (activity.hasCachedFile(cacheItem.fileName)) {
					        			continue;
					        		}
					        		activity.cacheService.setItemFlag(url, false);
					        	} else {
					        		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
					        			continue;
					        		}
					        		if (activity.hasCachedFile(cacheItem.fileName)) {
					        			activity.cacheService.setItemFlag(url, true);
					        		} else {
					        			activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
					        		}
					        	}
					        	cacheChanged = true;
					        }
						}
					}
				}
		    } else if (playlist != null) {
				AudioCacheService cacheService = activity.cacheService; 
			}
			return new Boolean(cacheChanged);
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object _result) {
			// The list is redrawn only when some entry changed and the task was not cancelled.
			Boolean cacheChanged = (Boolean) _result;
			if (!isCancelled()) {
			    if (cacheChanged) {
			     	if (activity.recyclerView != null) {
				    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
			    	}
			    }
			}
		}
	}
}
