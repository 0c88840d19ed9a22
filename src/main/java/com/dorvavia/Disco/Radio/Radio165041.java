/*
 * Shows a list of audio tracks with play, pause and stop controls and hands playback to a bound
 * AudioService, while a bound AudioCacheService tracks downloads and resume positions. The
 * playlist is either built straight from resource arrays in onCreate or, when those resources need
 * expanding, loaded or expanded by the Radio165041_PlaylistManager service, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. Both service connections and all three
 * receivers are set up in onStart and torn down in onStop, and the connection callback may adopt
 * the service's own playlist instance and start any pending autoplay. Long-pressing a row opens a
 * context menu whose choices open the wait and info dialogs, start a share, or run the two-step
 * permission chain for ringtones. The playlist, audioService and the trackInfo* dialog fields are
 * shared across these paths, and dialog and refresh state survive recreation through
 * onSaveInstanceState and onCreate.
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
 * Receives control clicks through onClick and list row clicks and long-presses through the
 * AudioListAdapter listener interfaces, which refreshPlaylistAdapter wires by passing this
 * activity to the adapter.
 */
public class Radio165041 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
	 * under the "material" theme name.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Request codes.
	 */
	private static final int REQUEST_ANDROID_SETTINGS = 50;

	/**
	 * Dialogs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog is what starts a metadata fetch: onPrepareDialog launches the task for
	 * pendingTrackItem, and the task's result later swaps this dialog for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_WAIT_METADATA = 3;
    
	/**
	 * Context menu groups.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids double as runtime-permission request codes,
	 * so onRequestPermissionsResult switches on them to know which sound type was asked for; they
	 * must stay distinct from REQUEST_ANDROID_SETTINGS and from each other.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_SAVE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_STREAM = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_STREAM = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_UNSAVE = 19;
	
	private static boolean initialized = true;

	/** Background color of the music controls, from the toolbar swatch. */
	private int controlsBackgroundColor;
	
	/** Text currently shown in the track title field. */
	private String statusText;
	
	/**
	 * Taken from the binder's service reference when playerConnection connects and cleared only in
	 * onDestroy, so it can still hold a reference after onStop unbinds; most callers check it for
	 * null before use.
	 */
	private AudioService audioService;
	
	// Receives messages from the audio service.
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set true in cacheConnection's connect callback and false on disconnect or in onStop; unlike
	 * audioCacheService, this flag tells whether the binding is live.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service reference from the binder; when it is null, the download and delete paths fall
	 * back to sending intents to the service instead.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * The three receivers are created and registered in onStart only when null, and unregistered
	 * and nulled in onStop, which keeps each one registered at most once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Latest cache reconciliation task, started when the cache service connects and on every
	 * adapter refresh, and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/** Dialog-related members, for saving and restoring runtime info. */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and applied by a
	 * posted scroll in onPrepareDialog; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;	
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; saved as a parcelable so the recreated wait dialog can
	 * start the fetch again, and cleared once a result or error arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running stream, asset or file metadata task; cancelled when the wait dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask pendingMetadataTask;
	/**
	 * Holds the value the stream task hands to onError for the no-server and not-a-stats-page
	 * errors; isNewBadHtml compares a stream uri against it, and a match skips the network lookup
	 * and shows empty stream info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources must be expanded by the playlist manager service; the list
	 * then arrives by broadcast instead of being built in onCreate, and onStop and onRestart save
	 * or refresh it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/** True if this instance was retained on rotation. */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Null until the options menu is built, and kept null when the refresh action is removed;
	 * showRefreshProgress defers through progressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	
	// True if we should start the progress indicator when "refresh" becomes available.
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; it follows playlistExpandable and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; onCreate reads the saved value to reload the playlist
	 * with a zero age limit, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The list shown by the adapter; onServiceConnected may replace it with the service's own
	 * instance when both describe the same list, so cursor and mode changes made here reach the
	 * service directly.
	 */
	private Playlist playlist;
	
	private CacheSession pendingCacheTask;
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 means no station index chosen yet; onCreate fills in the default from StationNames, and
	 * the share paths use it for the fallback station name.
	 */
	int themeColor = -1;
	
	/**
	 * Carry the requested sound group and row across the confirmation dialog, the system settings
	 * screen and the permission callback; -1 in either means no request is pending, and every exit
	 * path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;
	
	/**
	 * Translucent white until applyToolbarColors resolves the toolbar's text colour; used to tint
	 * the control icons and time texts.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * serviceBindRequested stops onStart from binding a second time before the connection callback
	 * has set serviceBound; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * With these three flags false, onCreateItemContextMenu adds no ringtone, notification or
	 * alarm entries, and the matching context handlers do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionShown = true;
	
	// Used to make the time indicator blink while playback is paused.
	private boolean textBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; the metadata paths post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	
	// The last display rotation.
	private int lastRotation = -1;

	// For autoplaying the selected track.
	private int autoPlayTrack = -1;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The later checks allow audioService to be null here, so this callback must not
			// assume the reference is usable.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Refreshing first makes the title, time and buttons match whatever the service is
			// already doing, before any autoplay below changes it.
			refreshPlaybackUi();
			// A paused track of this list restarts the blinking that onStop halted.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();

				// A non-empty service list is adopted only when it is the same list; a different
				// list is left playing untouched. An empty or missing service list is replaced by
				// this activity's list.
				if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
					// Take over the service's playlist if it holds the same list.
					if (playlist.isSamePlaylist(currentServicePlaylist)) {
						// Sharing one instance keeps the current index and modes in step between
						// the list view and playback.
						playlist = currentServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				
				// A track named by the launching intent takes precedence over the generic autoplay
				// flag; both are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its last reference, so later checks on it
			// alone do not reveal the disconnect.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service reference is set before the flag, and the reconciliation task
			// below reads it from owner.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio165041_cache.dat");
			// Reconciles item cache states now that the cache service is available; owner must be
			// assigned before execute, because doInBackground reads all its data through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio165041.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};
	
	// Toggles the visibility of the time indicator.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current textBlinkVisible and then flips it, so the time text
			// alternates visible and invisible; stopBlinking forces it visible again afterwards.
			if (timeCurrentView != null) {
				if (textBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});
	
	/**
	 * Re-posts itself every second while the service reports playing, so the chain ends by itself
	 * once playback pauses or stops. It posts on the seek bar when one is cached, otherwise on the
	 * time view; a position of -1 means none and shows 0:00.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressTicker, 1000L);
		            }
		            return;
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					setCurrentTimeText(formatTime(currentPosition));
				} else {
					setCurrentTimeText("0:00");
				}
	            if (audioService.isPlaying()) {
	            	timeCurrentView.postDelayed(progressTicker, 1000L);
	            }
			}
		}
	};
    
	/**
	 * Builds the "listening to" text for an audio item.
	 * @param audioItem The audio item.
	 * @return The listening-to text.
	 */
	private String getListeningToText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" from the non-empty parts, adds the uri for
		// shareable items, and uses the uri alone when there is no title; a null item gives an
		// empty title inside the formatted string.
		String title = "";
		if (audioItem != null) {
			String t = audioItem.title;
			if (t != null && t.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with only a year it gives "Song (1999)"; with none of the three the
				// title stays "Song".
				if (hasAlbum || hasArtist || hasYear) {
					t += " (";
					if (hasAlbum) {
						t += album;
						if (hasArtist)
							t += ", " + artist;
						if (hasYear)
							t += ", " + year;
					} else if (hasArtist) {
						t += artist;
						if (hasYear)
							t += ", " + year;
					} else if (hasYear) {
						t += year;
					}
					t += ")";
				}
				// The uri is appended after a space only for items that allow sharing it, so share
				// text for other items never exposes their location.
				if (audioItem.hasShareableUri()) {
					title = (t.length() > 0 ? t + " " : t) + audioItem.uri;
				} else {
					title = t;
				}
			} else {
				// Without a title the uri alone is used; with neither, listening_to is formatted
				// with an empty string.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands this activity's playlist to the service, then asks it to
					// play the list's current index, or 0 when there is no list; player type 3 is
					// set both on the service field and in the intent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
										   null, 
										   Radio165041.this, 
										   audioService.getClass());
					int trackIndex;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					else
						trackIndex = 0;
										
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
										   null, 
										   Radio165041.this, 
										   audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), 
										   null,
										   Radio165041.this, 
										   audioService.getClass());	
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it is playing this list;
				// otherwise only the local cursor moves, and the adapter redraws so the new
				// current row shows.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), 
										   null,
										   Radio165041.this, 
										   audioService.getClass());	
					startService(prevIntent);
				} else {
					// Handle prev when not playing.
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Radio165041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
										   null, 
										   Radio165041.this, 
										   audioService.getClass());	
					startService(nextIntent);
				} else {
					// Handle next when not playing.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Radio165041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles from the effective mode that getPlaylistMode reports, which prefers the
				// saved preference over the list's own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
				// starts as if OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode cur = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (cur) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// Entries carry the list row as their item id and the action as their group id, as added
		// in onCreateItemContextMenu.
		int row = item.getItemId();
		if (row != RecyclerView.NO_POSITION) {
			int group = item.getGroupId();
			// Only records the item and opens the wait dialog; onPrepareDialog does the actual
			// fetching.
			if (group == CONTEXT_MENU_GROUP_TRACK_INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_WAIT_METADATA);
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_RINGTONE) {
				// Each sound type needs two grants in order: write-settings first (on API 23 and
				// later), then storage; the settings branch comes back through onActivityResult,
				// which then calls requestRingtonePermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, row);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, row);
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_NOTIFICATION_SOUND) {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, row);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, row);
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_ALARM_SOUND) {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, row);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, row);
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_SHARE) {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(row);
						if (audioItem != null) {
							String text = getListeningToText(audioItem);
							// Falls back to the station chosen by themeColor when the built text
							// is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// Only a started share returns here; the failure toasts fall through to the
					// shared return true below, so the selection counts as handled either way.
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_SAVE) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					// Saving applies only to downloadable items that are not live streams; other
					// rows fall through and still report the selection as handled.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int nextActionId = IdGenerator.next();
						Playlist list = playlist;
						String filename = audioItem.title;
						
						// Play this track automatically when it's fully downloaded.
						Intent playOnCompleteIntent = new Intent(
								"com.dorvavia.Disco.Radio.audio.action.PLAY", 
								null, 
								this, 
								AudioService.class);
						// The completion intent carries the row, the playlist id, the manager's
						// action prefix and the title, which together identify the track to play
						// once the download ends.
						playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", row);
						playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", list.id);
						}
						playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165041_PlaylistManager.getActionPrefix());
						if (filename != null && !filename.isEmpty()) {
							playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", filename);
						}
						
						// Service will use this intent to reload the playlist.
						Intent loadPlaylistIntent = Radio165041_PlaylistManager.createLoadIntent(
								this, 
								"Radio165041_playlist.json");
						playOnCompleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						
						PendingIntent onCompleteAction = PendingIntent.getService(
								this, 
								nextActionId, 
								playOnCompleteIntent, 
								0);
						
						// With the cache service bound the download starts directly; otherwise the
						// same request goes out as a DOWNLOAD intent carrying the autoplay
						// PendingIntent, which also starts the service.
						if (onCompleteAction != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, onCompleteAction);
							} else {
								Intent downloadIntent = new Intent(
										"com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
												   			   null,
															   getApplicationContext(), 
															   AudioCacheService.class);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", onCompleteAction);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// A null PendingIntent still consumes the selection, after telling the
						// user that the audio service could not be started.
						Toast.makeText(
								this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_DOWNLOAD) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A plain download: queued on the bound service, or sent by intent with
						// autoplay off.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
											   			   null,
														   getApplicationContext(), 
														   AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD) {
				// Cancelling needs the bound service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_STREAM || group == CONTEXT_MENU_GROUP_PLAY_STREAM) {
				// Both stream groups simply play the row, the same as a plain row tap.
				playTrack(row);
				getEventName();
				getActivityTitleForAnalytics();
			} else if (group == CONTEXT_MENU_GROUP_PAUSE_STREAM) {
				// Pause and stop act only when the service is on this same list and the row is its
				// current item, so they cannot interrupt other playback.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
									   	   null, 
										   this, 
										   audioService.getClass());
					startService(pauseIntent);
				}
			} else if (group == CONTEXT_MENU_GROUP_STOP_STREAM) {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), 
									   	   null,
										   this, 
										   audioService.getClass());
					startService(stopIntent);
				}
			} else if (group == CONTEXT_MENU_GROUP_RESET_PROGRESS) {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// On the playing row, reset replays from the start and zeroes the stored
					// resume position; on any other row only the stored position is zeroed, which
					// requires the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(row)) {
						audioService.playerType = 3;		
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						// Cache service has the resume position.
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(row), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(row), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); 
					}
				}
			} else if (group == CONTEXT_MENU_GROUP_UNSAVE) {
				// Removes the saved copy through the bound cache service, or by DELETE intent when
				// it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(row);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
											   			   null,
														   getApplicationContext(), 
														   AudioCacheService.class);
							deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			} else {
				// Unknown groups go to the superclass; a row equal to NO_POSITION skips all
				// handling and also goes there.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Creates the activity.
	 * @param icicle			Icicle.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio165041_activity_title);
		
		// The controls layout is inflated into the stub once; NO_ID leaves the inflated root's own
		// id untouched instead of overriding it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Buttons are looked up only after inflation so they can be found; any missing button is
		// tolerated and simply gets no listener.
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
		
		// The list view must exist in the layout, since its methods are called without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
				
		// Keeps an index chosen before onCreate; only the -1 default is replaced.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}
		
		// Restore saved instance data.
		boolean updated;
		// Restores dialog and refresh state. updated ends true when the info dialog was open or a
		// fetch was in progress, which later makes the playlist load with no age allowance.
		if (icicle != null) {
			updated = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = updated;
			// Keys must match the ones written in onSaveInstanceState exactly, including this one.
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				updated = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			updated = false;
		}
		
		// If this activity is being created from the system, we may have an
		// autoplay track.
		Intent intent = getIntent();
		// Autoplay from the intent applies only on a fresh start, so recreation after rotation
		// does not restart a track.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager service is not already loading or expanding, decide how to get the
		// playlist; otherwise leave its work running and only restore the expandable flags and the
		// progress indicator.
		if (!Radio165041_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165041_track_types, R.array.Radio165041_track_files);
			
			// If expandable, load the saved playlist from a background service;
			// otherwise build the playlist right away.
			if (playlistExpandable) {
				needRefreshAction = true;
				// With dialog state to restore, 0 is passed as the maximum age instead of a day.
				if (showingTrackInfo || updated) {
					loadPlaylist(0L);
				} else {
					// Reload if the saved playlist is a day old.
					final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough for int arithmetic before
					// it widens to long.
					loadPlaylist(MILLISECS_IN_A_DAY);
				}
			} else {
				// Non-expandable playlists are built synchronously from the files, titles,
				// descriptions and types arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio165041/radio_playlist_404187_432666_165041";
				expander = expander.fromResources(this, 
						R.array.Radio165041_track_files,
						R.array.Radio165041_track_titles,
						R.array.Radio165041_track_descriptions,
						R.array.Radio165041_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, the same one expandPlaylist uses, so both
				// paths produce lists with a matching id.
				expander.id = getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start during a manager operation the flags are recomputed; after
			// recreation the saved values from the bundle stay.
			if (icicle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio165041_track_types, R.array.Radio165041_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			
			// If we're reloading the activity in the middle of the expand
			// operation, we need to show the progress again.
			if (Radio165041_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();
		
		// -1 tells applyToolbarColors to derive the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the dialogs.
	 * @param id		Dialog ID.
	 * @return			Dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
						// refilled after recreation.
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
			
		case DIALOG_WAIT_METADATA:
			ProgressDialog gettingTrackInfo = new ProgressDialog(this);
			gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfo.setIndeterminate(true);
			gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Interrupt the active operation.
					if (pendingMetadataTask != null) {
						// Cancelling stops the task and removes the dialog so a later showDialog
						// builds and prepares a fresh one; with no task pending nothing is cleaned
						// up.
						pendingMetadataTask.cancel(true);
						pendingMetadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_METADATA);
					}
				}
			});
			return gettingTrackInfo;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Creates the options menu.
	 * @param menu		Menu.
	 * @return			True if menu created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon when shown, and removed from the
		// menu otherwise.
		if (shareActionShown) {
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
		
		// Keeps the refresh action only for expandable playlists; a progress request that arrived
		// before the menu existed is applied now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {		
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
        		
	/**
	 * Destroys the activity.
	 */
	@Override
	protected void onDestroy() {
		// Interrupt the active operation.
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean ok = false;
		if (id == R.id.goto_current_track) {
			// Always answers with the no-current-track message and reports the item as handled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
		} else if (id == R.id.refresh) {
			// Saves the scroll row and playback state before the expand request replaces the list.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			ok = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ok = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ok = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ok = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle choices leave ok false, so after changing the mode the item is also
			// offered to the superclass.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.share) {
			String text = "";
			// Share text prefers the service's now-playing text, ignoring the no_track
			// placeholder, plus the current item's uri when shareable; without a service track it
			// describes the list's current item.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getListeningToText(playlist.getCurrentItem());
			}
			
			// Last fallback names the station, so the shared text is never empty.
			if (text.length() == 0)
				text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			ok = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
											   null, 
											   Radio165041.this, 
											   audioService.getClass());	
				startService(stopIntent);
			}
			ok = true;
		}
		if (ok)
			return true;
		else if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row and playback state are stored each time the activity leaves the foreground,
		// ready for refreshPlaylistAdapter to restore.
		savePlaylistState();
		retainedInstance = false;
	}
	
	/**
	 * Called to compose a dialog.
	 * @param id		Dialog ID.
	 * @param dialog	Dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Modify the track info dialog so that it will match the selected list item
		if (id == DIALOG_TRACK_INFO) {
			// Fills the dialog from the trackInfo* fields rather than from an item, so the same
			// content reappears after recreation; each field's heading, divider and text are shown
			// or hidden together.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				
				// Artist.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// An empty or null value hides all three views, which is why the fetch paths store
				// "" for missing metadata.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// Album.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				// Year.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				// Description.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the scroll view knows
							// its content height.
							scrollView.post(new Runnable() { 
								@Override
						        public void run() { 
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_WAIT_METADATA) {
			// Preparing the wait dialog starts the fetch for pendingTrackItem along one of three
			// routes: live streams through StreamInfoTask, assets through MetadataLoader on an
			// opened file descriptor, and other uris through FileInfoTask.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream matching lastBadHtml skips the network lookup and goes straight to
					// empty stream info.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int status) {
								// Only statuses -3 and -1 keep the url in lastBadHtml.
								if (status == StreamInfoTask.ERROR_NO_SERVER || status == StreamInfoTask.ERROR_NOT_STATS_PAGE)
									lastBadHtml = html;
							}
						};
						// The task is stored before execute so a cancel of the wait dialog can
						// reach it.
						StreamInfoTask streamInfoLoader = new StreamInfoTask(listener);
						pendingMetadataTask = streamInfoLoader;
						streamInfoLoader.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				// Runs when file metadata arrives: clears the pending fetch, drops the wait dialog
				// and fills the fields before opening the info dialog.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo fileInfo) {
						pendingMetadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_METADATA);
						
						trackInfoTitle = item.title;
						if (fileInfo != null) {
							trackInfoAlbum = fileInfo.album;
							trackInfoArtist = fileInfo.artist;
							trackInfoYear = fileInfo.year;
						} else {
							// A null result still opens the dialog, with artist, album and year
							// empty so onPrepareDialog hides them.
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
						}
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					MetadataLoader metadataLoader = new MetadataLoader(listener);
					pendingMetadataTask = metadataLoader;
					try {
						String filename = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingMetadataTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							// The removal is posted to the handler so it runs after
							// onPrepareDialog has returned.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAIT_METADATA);
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileInfoLoader = new FileInfoTask(listener);
				pendingMetadataTask = fileInfoLoader;
				fileInfoLoader.execute(new String[]{item.uri});
				return;
			}
			// Restored without a pending item there is nothing to fetch, so the wait dialog is
			// removed on the next turn of the main loop.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_METADATA);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the context menu groups passed by requestRingtonePermission; a grant
		// sets that sound type for pendingItemIndex, and a denial does nothing.
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_GROUP_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Pending fields are cleared whatever the outcome, including after codes handled by the
		// superclass.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable list is refreshed according to the manager's
		// stored status.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio165041_PlaylistManager.readStatus(this);
			// EXPANDED re-runs the expansion, SAVED reloads the file when older than a day, and
			// other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved playlist is a day old.
				final long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;
				loadPlaylist(MILLISECS_IN_A_DAY);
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
		// Marks this instance as retained for a configuration change; onPause clears the flag
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the dialog and playlist state.
	 * @param out Bundle to write stuff in.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// Only a fetch in progress is saved; onCreate treats its presence like an open dialog.
		if (pendingTrackItem != null) {
			out.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	/**
	 * Starts the activity, making a connection with the audio service if
	 * possible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with the START action, player type 3 and BIND_AUTO_CREATE, which creates the
		// service if needed; serviceBindRequested blocks a second bind before the connection
		// callback arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.audio.action.START",
				null,
				Radio165041.this,
				AudioService.class
			);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Binds the cache service until its connection callback has set cacheServiceBound.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Create and register the broadcast receivers and relevant filters.
    	if (audioReceiver == null) {
	    	// Receivers go through LocalBroadcastManager, so only broadcasts sent within this
	    	// process reach them.
	    	IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
	    	}
    	}
		
    	if (setRingtoneReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	    	}
    	}
		    	
    	if (playlistManagerReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	    	}
    	}
    	
    	// Brings the controls up to date straight away when the service was already connected.
    	refreshPlaybackUi();
	}

	/** Saves the playlist and unbinds the player service. */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable list on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio165041_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling stops the reconciliation loop between items, since doInBackground checks
		// isCancelled on each pass.
		if (this.cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
    	// Unbinding resets both flags so the next onStart binds again.
    	if (serviceBound) {
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    	}
    	if (cacheServiceBound) {
    		unbindService(cacheConnection);
    		cacheServiceBound = false;
    	}
    	
    	if (audioReceiver != null) {
      		localBroadcastManager.unregisterReceiver(audioReceiver);
      		audioReceiver = null;
    	}
    	
    	if (setRingtoneReceiver != null) {
      		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      		setRingtoneReceiver = null;
    	}
    	
    	if (playlistManagerReceiver != null) {
      		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      		playlistManagerReceiver = null;
    	}
    	
		// The blink and the progress ticks stop with the screen; playerConnection starts them again
		// on the next start.
		stopBlinking();
		// Ends any pending ticker chain on the time view; refreshPlaybackUi posts a new one after
		// restart.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressTicker);
		}

		// Cached view references are dropped so setTrackTitle and resetProgress look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so a deferred progress request is not replayed.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour: the controls keep their background, but text and icon colours
		// are still applied below.
		if (swatchColor != -1) {
			this.controlsBackgroundColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
  		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	
	private void applyToolbarColors(int color) {
		// With -1, the colour is the toolbar theme's text colour; if the theme attribute is
		// missing, primaryColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;

		// The accent is derived from the toolbar theme with primaryColor as input, and stays equal
		// to primaryColor when the attribute is missing.
		int theme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		
		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour.
		ImageView buttonPlay = (ImageView) findViewById(R.id.play);
		if (buttonPlay != null) { 
			buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView buttonPause = (ImageView) findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		
		ImageView buttonStop = (ImageView) findViewById(R.id.stop);
		if (buttonStop != null) {
			buttonStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded list inherits the current repeat mode (or OFF with no list) and the
			// effective shuffle mode, is aligned with what the service plays, shown, and saved
			// back.
			if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided from the old playlist before it is replaced: true when the service has
				// no list or is on the same list.
				boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio165041_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Saving right after a load registers the reloaded list as the manager's
					// current one.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					
					// Flash the time indicator if the player is paused.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the resources are expanded from scratch.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that nothing is saved here and the refresh
				// progress ends.
				boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio165041_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a list came back, so the indicator never stays spinning
				// after expansion finishes.
				hideRefreshProgress();
			} else if (!"com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch, since the PLAYLIST_SAVED test excludes that
				// action.
				String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must hold an exact PlaylistStatus name for valueOf to
					// accept it.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Ignore messages about other playlists.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			// The state extra must hold a PlaybackState name for valueOf to accept it.
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateAsString)) {
				// Preparing shows the pause button and resets the time to 0:00 while the new track
				// buffers.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopped clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
				
				// Every state change redraws the list so its rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when one is cached and always update the time
				// text.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(formatTime(currentPosition));
				} else {
	        		int currentPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
	        		setCurrentTimeText(formatTime(currentPosition));
	        	}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; non-empty text is blanked while the
				// service is stopped and a real title was showing, matching the Stopped case
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; a null message leaves the
				// title as it is.
				String message = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int row) {
		// Each entry stores the row as its item id so onContextItemSelected knows which track was
		// chosen; invalid rows get no entries at all.
		if (playlist != null && playlist.isValidIndex(row)) {
			AudioItem item = playlist.getItem(row);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, row, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also requires telephony, which setRingtone checks again for the
			// ringtone type.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, row, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, row, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, row, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, row, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int row) {
		// Negative rows, such as a NO_POSITION tap, are ignored.
		if (row < 0)
			return;

		playTrack(row);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio165041_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the saved JSON playlist with the given maximum age; the
		// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent loadIntent = new Intent(
				"com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.LOAD",
				null,
				this,
				Radio165041_PlaylistManager.class);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165041_playlist.json");
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Registers a list built with only name, source, modes and id as the manager's current
	 * playlist, then sends the resource ids so the service can expand and save it; the result
	 * arrives as PLAYLIST_EXPANDED, and progress shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio165041_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio165041/radio_playlist_404187_432666_165041";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The current playlist is set before startService is called below.
		Radio165041_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource ids travel as extras, so the service reads the same four arrays that onCreate
		// uses for non-expandable lists.
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165041_track_files);		
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165041_track_titles);		
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165041_track_descriptions);		
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165041_track_types);
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165041_playlist.json");
		expandIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showRefreshProgress();
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.dorvavia.Disco.Radio.Radio165041.PlaylistManager.action.SAVE",
				null,
				this,
				Radio165041_PlaylistManager.class);
		saveIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165041_playlist.json");
		// This activity's list becomes the manager's current playlist just before the SAVE request
		// goes out.
		Radio165041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Sets and binds the list adapter, if possible.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once; later calls only swap the playlist into it, keeping the
		// same adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, 
					this, 
					this,
					this.playlist, 
					R.layout.audio_list_row_radio165041));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the last list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by savePlaylistState, or the top when none was saved.
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}

		// A fresh reconciliation runs against the new list whenever the cache service is bound.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
		
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another list; a track
			// that is playing, or this list paused, is left alone. The request is consumed either
			// way.
			if (autoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no intent track and no pending flag, the method ends here without touching
				// autoPlayPending.
				if (!autoPlayPending) {
					return;
				}
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPlaylistPreferences() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// Order of precedence: saved preference, then the list's own mode, then the service's,
		// then SEQUENTIAL. Example: nothing saved, no list and the service on SHUFFLE gives
		// SHUFFLE.
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPlaylistPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// The stored string is always written by setPlaylistMode from mode.name(), so valueOf gets
		// a valid name.
		if (saved != null)
			shuffle = Playlist.ShuffleMode.valueOf(saved);
		if (shuffle == null) {
			if (this.playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Saves the list position and playlist state to private shared preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Only fully visible rows count; NO_POSITION, as with an empty list, saves 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Sets the mode on both the activity's list and the service's (possibly the same object),
		// then persists it so getPlaylistMode returns it next time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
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
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service applies the mode through its own setter, while the local list and the
		// REPEAT_MODE preference are set directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaylistPreferences();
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
	
	/**
	 * Returns true if the audio service is using the current playlist.
	 * @return		True if we're playing back the current playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Checks whether system settings can be written, which is required on Marshmallow or later.
	 * @return		True if ringtones can be set.
	 */
	private boolean canWriteSettings() {
		// Below API 23 no write-settings grant exists, so it reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Returns whether this device has a phone.
	 * @return		True if the device has a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a definite
		// PHONE_TYPE_NONE disables ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void playTrack(int trackIndex) {
		// Moves the list cursor first, so even without a service the selected row becomes current.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The item comes from the adapter, and play is requested only when both it and the service
		// exist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			
			Intent playIntent = new Intent(
											audioService.getPlayAction(), 
										   	null, 
											Radio165041.this, 
											audioService.getClass());
			playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Nulling the cached title view makes refreshPlaybackUi write the new now-playing
			// text.
			trackTitleView = null;
			
			// Without a live connection the play intent is also used to bind, and the UI refresh
			// waits for onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, 
							playerConnection, 
							Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Sets the track title text.
	 * @param trackTitle	Track title.
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore it
		// later.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Refreshes the playback UI.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only when no view is cached, so a title set from a
				// broadcast is not overwritten on every refresh.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getCurrentPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing before posting keeps a single ticker chain running on the time
					// view.
					timeCurrentView.removeCallbacks(progressTicker);
					timeCurrentView.postDelayed(progressTicker, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// The buttons follow the service's playing flag, limited by updatePlayPauseButtons to
			// this list.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
    /**
	 * Sets the current time text.
	 * @param currentTimeText	Time text.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}
	
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	private void stopBlinking() {
		// Stops only once the time view is known, then forces it visible so it does not stay
		// hidden mid-blink.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		// Looks up the seek bar lazily; a layout without one still gets the time text reset.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		default:
			// Callers pass only the three RingtoneManager types handled above; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}
	
	private void setRingtone(int index, int ringtoneType) {
		// Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
		// and telephony for the ringtone type only; notification and alarm sounds are allowed
		// without telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams can't be used as ringtones.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean unsupported = false;
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								unsupported = true;
							}
						}
						
						// Send the service the item and folder to build the URI.
						if (!unsupported) {
							// The service receives the item and the playlist folder and builds the
							// sound's location from them.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							ringtoneIntent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	    	    
    /**
     * Requests the storage permission needed to set a ringtone, then sets it.
     * @param type	Context menu group of the requested sound type.
     * @param index	Item index.
     */
    private void requestRingtonePermission(int type, int index) {
    	// Stores the request first so the dialog and permission callbacks can find it after this
    	// method returns.
    	this.pendingRingtoneType = type;
    	this.pendingItemIndex = index;
    	
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system advises explaining the need, a confirmation dialog comes first and
			// only its OK button requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				 String alertString = getString(R.string.file_save_permission_request);
				 DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio165041.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				 };
				 DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				 };
				 showConfirmDialog(alertString, onClick, onCancel);
				 return;
			}
			// The group id is the request code, so onRequestPermissionsResult finishes the job
			// with pendingItemIndex.
			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}
		
		// Permission has already been granted.
		switch (type) {
		// With storage already granted the sound is set at once and the pending fields are cleared
		// below.
		case CONTEXT_MENU_GROUP_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_GROUP_ALARM_SOUND:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
    }
    
    private void requestWriteSettingsPermission(int type, int index) {
    	this.pendingRingtoneType = type;
    	this.pendingItemIndex = index;
		// Confirmation precedes opening the system screen; its result returns through
		// onActivityResult with REQUEST_ANDROID_SETTINGS.
		String alertString = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    // The package uri points the system screen at this app's own write-settings
				    // switch.
				    intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
				    startActivityForResult(intent, REQUEST_ANDROID_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(alertString, onClick, onCancel);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the setting itself is checked again instead.
		if (requestCode == REQUEST_ANDROID_SETTINGS) {
			if (canWriteSettings()) {
				// Continues with the storage step for the stored request, if one is still pending.
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				// Without the grant, the request is dropped.
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Shows the progress on the refresh action, or defers it until the action is available.
	private void showRefreshProgress() {
		boolean deferred;
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		deferred = false;
    	} else {
    		deferred = true;
    	}
    	// A deferred request is remembered in progressWhenReady, and onCreateOptionsMenu replays
    	// it once refreshMenuItem exists.
    	progressWhenReady = deferred;
	}
	
	// Hides the progress on the refresh action.
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
		}
    	progressWhenReady = false;
	}
	
	/** Shows either the play or the pause button. */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service is on this list; for example, with the
		// service playing another list the play button is shown.
		if (!playing || !isPlayingThisPlaylist()) {
			playing = false;
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Exactly one of play and pause is visible after each call.
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
	
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the service's playlist point at the item it is actually playing
	 * within the given playlist, then hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Points the new list at the track the service is really playing, copies the service's
		// playback state, and then hands the list to the service; without a service list the new
		// list is handed over directly.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list already equals the activity's list, the index search is
				// skipped.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different list on the service is left alone and is not replaced.
					if (!servicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					// The service list's own index is kept if its item is the one actually
					// playing; otherwise the playing item is searched in the new list by identity,
					// then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new list's cursor
					// unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Copying the state lets the list rows show playing or paused correctly right
				// after a reload.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	
	private boolean cachedFileExists(String path) {
		// False without the cache service or for a null or empty name; otherwise checks the file
		// the cache service maps the name to.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; every read in doInBackground goes through it.
		 */
		Radio165041 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With the player known, each cache record is reconciled: the pinned flag against file
			// existence, queued items re-queued when downloads are allowed, stale PLAYING or
			// STREAMING turned STOPPED, and the current item set from the player. Without the
			// player only the file checks run.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed = false;

			if (playlist != null && owner.audioCacheService != null) {
				// Read once per run, so a network change mid-loop applies on the next run.
				boolean downloadQueue = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list is playing, an empty item is compared instead of the
					// service's current item.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int c = playlist.size();
					// Checking isCancelled on each item lets onStop's cancel end the loop early.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean current = item.isSameAs(currentItem);
							// Only items the cache service knows about are reconciled; unknown
							// items can still get a play state below.
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A pinned item stays pinned only while its file still exists. A
								// downloaded, unpinned item becomes pinned under the same
								// condition, or drops back to NONE otherwise.
								if (cacheItem.cached) {
									if (!owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are re-sent only when the network allows downloads,
								// and only if they are downloadable and not live.
								if (downloadQueue && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !current)) {
									// A row marked as playing that is no longer the service's
									// current item on this list is set to STOPPED.
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state is set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged otherwise.
							if (playingThisList && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int c = playlist.size();
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
							    // Same file checks as above: a pinned item with its file present
							    // is skipped, and one whose file is gone loses its pin.
							    if (cacheItem.cached) {
									if (owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(url, false);
							    } else {
							    	// Unpinned items that are not DOWNLOADED are skipped;
							    	// downloaded ones are pinned when the file exists or reset to
							    	// NONE otherwise.
							    	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							    		continue;
							    	}
									if (owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(url, true);
									} else {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a flag or status change, since the unchanged
								// cases continue past it.
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled, so an activity
			// stopping mid-run is not touched.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Clears the pending fetch at once so the activity stops treating it as running, then
		// swaps dialogs on the main thread through the handler.
		pendingMetadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT_METADATA);
					setTrackInfo(item, streamInfo);
					// A new info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String infoShoutcast;
		// Stream stats are added only for a non-empty StreamInfo, compared by reference against
		// StreamInfo.empty().
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// Example: item "Jazz FM" with song "Tune" gives "Jazz FM", a blank line, then "Tune";
			// with no song title it is just "Jazz FM".
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? 
						item.title + newLine + newLine + streamInfo.getSongTitle() : 
						item.title;
			// Five lines: online or offline from a non-zero status, current and unique listeners,
			// peak, maximum, and bitrate.
			infoShoutcast = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			infoShoutcast = "";
		}

		trackInfoShoutcast = infoShoutcast;
		// Streams carry no artist, album or year, so those rows are hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String check) {
		// A null uri gives false, so onPrepareDialog shows empty info without any lookup.
		return check != null && !check.equals(lastBadHtml);
	}

	private void showConfirmDialog(String alertString, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to onCancel.
		new AlertDialog.Builder(this)
			.setMessage(alertString)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
		.create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then only retargeted; null or empty
			// messages show nothing.
			if (toast == null) 
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
