/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback, caching
 * and playlist upkeep through three services: a bound AudioService that plays tracks, a bound
 * AudioCacheService for downloads and cache state, and Radio165050_PlaylistManager, which is
 * started with action intents to load, expand and save the playlist. Results come back as local
 * broadcasts to inner receivers that onStart registers and onStop unregisters, so the screen
 * reacts only while it is started. The playlist field is shared by the activity, the audio service
 * and a background CacheSyncTask. Each newly delivered playlist is merged into the service and
 * redrawn through refreshList. Context menu entries start track info lookups shown through managed
 * dialogs 3 and 2, set a track as a system sound after permission steps, share text, and queue or
 * delete downloads.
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
 * Implements the list's item click and context menu callbacks and the button click listener
 * itself, so refreshList passes this activity three times when it creates the AudioListAdapter.
 */
public class Radio165050 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean initialState = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds "radio_event" by lowercasing "Radio" and appending "_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share paths use it to name the station when no track text is available.
	 */
	int stationId = -1;
	/**
	 * When true, the next service connection, or a refreshList call while the service is bound,
	 * plays track 0; each clears it once handled, and onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChangePending;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * refreshNeeded keeps the refresh entry in the options menu; refreshInProgress records a
	 * progress request made while refreshMenuItem was still null, so onCreateOptionsMenu can apply
	 * it later.
	 */
	private boolean refreshNeeded;
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBound follows playerConnection's connect and disconnect callbacks.
	 * serviceStartRequested covers the gap between bindService and the connection arriving, so
	 * onStart does not bind a second time. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	private int toolbarColor;
	/**
	 * Replaced by applyToolbarTheme, which onCreate and onToolbarSwatchReady call.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Flipped on each progressBlinker tick to alternate showing and hiding the elapsed time.
	 */
	private boolean progressBlinkOn = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	private CacheSession cacheSession;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 when the extra is
	 * absent. It is read only on a fresh start, so recreation does not replay it, and it is reset
	 * to -1 once the service connection or refreshList acts on it.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * The Handler is bound to the thread that constructs the activity, which is the main thread,
	 * so runnables posted from track info callbacks run where dialogs and toasts may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the manager must expand the playlist rather than the activity building it from
	 * resources. It decides whether onRestart and onStop talk to the manager, and it is carried
	 * across recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * The track info fields hold what dialog 2 displays. They are filled just before
	 * showDialog(2), read by onPrepareDialog and written out by onSaveInstanceState, so a
	 * recreated activity shows the same text at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	/**
	 * Item whose info is being fetched while dialog 3 is up, or null when no lookup runs. It is
	 * saved as a Parcelable so a recreated activity knows a lookup was under way.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup task; dialog 3's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The three sound flags start false and gate both the context menu entries and their handlers
	 * in onContextItemSelected; the share flags start true.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the storage
	 * permission request, the rationale dialog and the system settings screen; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrackIndex = -1;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * URL of the last live stream whose lookup failed with no server or no stats page. Because of
	 * it, isNewBadHtml makes onPrepareDialog skip the remote query for that URL. Being volatile, a
	 * write from the task's error callback is visible to later reads on other threads.
	 */
	volatile String lastBadHtml;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On connection, the service object is taken out of the binder and the two playlists are
	 * reconciled. If the service holds a non-empty playlist with the same identity, the activity
	 * adopts it, with its current track and state, and the adapter shows it. If the service holds
	 * nothing, the activity's playlist is handed over. A service holding a different non-empty
	 * playlist is left alone. Any pending auto-play then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// If the service is already playing the display can be updated right away
			updateProgressBar();
			// A paused session on this playlist restarts the blinking time display that onStop
			// stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// take over the service's playlist and its player state
						playlist = servicePlaylist;
						// Each hand-over in this class sets playerType to 3 and turns auto-play on
						// load off; playback starts from the explicit play requests below and in
						// playTrack.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						AudioListAdapter sAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (sAdapter != null)
							sAdapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				// A launch-intent track takes precedence over the generic auto-play flag. Both are
				// cleared so a later reconnection does not start playback again.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, it is pointed at its working file and asked to prefetch
	 * this station's cache file, then a CacheSyncTask reconciles the list's cache state.
	 * doInBackground does nothing without audioCacheService, so the task is started here, after
	 * the service is available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio165050_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio165050.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			// A lost connection clears the flag so the next onStart binds again, and the cache
			// session is dropped with it.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible; because progressBlinkOn
	 * starts false, the first tick hides the time and the next one shows it. The blinker runs
	 * while a session is paused; on other states callers stop it and force the view visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
			public void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility((progressBlinkOn ? View.VISIBLE : View.INVISIBLE));
					progressBlinkOn = !progressBlinkOn;
				}
			}
		}
	);

	/**
	 * Builds "title (artist, album, year)" from only the parts that are present, appends the URI
	 * after a space when the item has a shareable one, and wraps the result in
	 * R.string.listening_to. For title "Intro", artist "Band", album "Live" and no year the text
	 * is "Intro (Band, Live)"; with only the album it is "Intro (Live)". An item without a title
	 * falls back to its URI, and a null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					text = item.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
	 * it back later. Without storage permission the method either explains and then asks, or asks
	 * at once, using requestCode as the permission request code so the result can tell ringtone
	 * (1), notification (2) and alarm (3) apart. With permission it maps the code to the
	 * RingtoneManager type, calls setAsSound and clears the pending request; an unknown code does
	 * nothing but still clears it.
	 */
	private void trySetAsSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                // showPermissionDialog wires both buttons to this listener, so the
                                // choice value tells OK from Cancel; anything other than OK drops
                                // the pending request.
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio165050.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // user does not want to give us permission
                                        pendingRequestCode = -1;
                                        pendingRequestTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // user does not want to give us permission
                                pendingRequestCode = -1;
                                pendingRequestTrackIndex = -1;
                            }
                        });
			} else {
				// We can request permission directly
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is granted for this app, just set the sound
			switch (requestCode) {
				case 1: // ringtone
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification sound
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager for this station's saved JSON playlist, passing maxAgeMilliSecs as
	 * the age limit for that copy. The answer arrives asynchronously: PLAYLIST_LOADED makes the
	 * activity adopt the playlist, and PLAYLIST_NOT_LOADED makes it call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.LOAD", null, this, Radio165050_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165050_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
		return;
	}

	/**
	 * Ends the lookup state at once, then on the main thread closes progress dialog 3, fills the
	 * track info fields and shows dialog 2. When there are no stream details (null or
	 * StreamInfo.empty()), only the item title is shown. Otherwise the song title goes two line
	 * separators below the station title, as in "Station", blank line, "Song". The status block
	 * then lists online state, current and unique listeners, peak, maximum and bitrate, one per
	 * line. Artist, album and year are blanked, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String streamDetails = "";
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + newline + newline + streamInfo.getSongTitle()) : item.title;
						// A nonzero status reads as online and zero as offline.
						String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						status += getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline;
						status += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline;
						status += getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline;
						status += getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
						streamDetails = status;
					}
					trackInfoShoutcast = streamDetails;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// true if the URL differs from the last one that produced invalid HTML
	private boolean isNewBadHtml(String url) {
		// A null URL also returns false, so a live stream without a URI gets no remote query and
		// shows empty stream details.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses its group id as the action code and the track index as its item id;
		// onContextItemSelected switches on the group and reads the index back. An invalid index
		// gets no entries at all. Track info needs a real item. The ringtone entry also needs a
		// phone radio, since setAsSound refuses ringtones on devices without one.
		if (playlist == null || playlist.isValidIndex(index) == false) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		} else {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		if (ringtoneMenuEnabled && isCellularDevice()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
		return;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio165050_activity_title);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the system write settings screen opened by
		// requestWriteSettingsPermission. The result code is ignored and canWriteSettings is
		// checked again instead. If writing is now allowed, the saved request continues through
		// trySetAsSound, which may still need storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrackIndex != -1) {
					trySetAsSound(pendingRequestCode, pendingRequestTrackIndex);
				}
			} else {
				// user does not want to give us permission
				pendingRequestCode = -1;
				pendingRequestTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the playlist's current index, or at
	 * 0 without a playlist. Pause and stop only forward to the service, and the three do nothing
	 * before the service connects. Previous and next go to the service when it holds this
	 * playlist; otherwise they move the local cursor and redraw, so the highlighted row changes.
	 * Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, with a null repeat mode counting as OFF; each of these changes shows a toast.
	 */
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (currentRepeatMode) {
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
		return;
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateItemContextMenu; an id of -1 and
		// unknown groups go to the superclass. Every known group that breaks out of the switch
		// still reaches return true, so the menu event counts as consumed even when the action
		// could not run.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
				case 6: // track info
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(trackIndex);
						if (aItem != null) {
							boolean badUrl = aItem.type.isLiveStream();
							gettingTrackInfoItem = aItem;
							// the lookup itself starts in onPrepareDialog
							showDialog(3);
						}
					}
					break;
				case 14:
				case 15: // play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: // pause the current track
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track, so the same entry on another row does nothing.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17: // stop the current track
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 1: // ringtone
					// When writing system settings is not allowed, which can happen only from API
					// 23 on, the settings screen is requested first and onActivityResult resumes
					// the request through trySetAsSound; otherwise the request goes straight
					// there. Groups 2 and 3 follow the same pattern.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							trySetAsSound(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
						return true;
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							trySetAsSound(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
						return true;
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							trySetAsSound(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
						return true;
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						if (this.playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							break;
						}
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							String shareText = buildNowPlayingText(audioItem);
							// An empty text falls back to the listening_to string with the station
							// name from stationId.
							if (shareText.length() == 0) {
								String stationName = StationNames.getName(this, stationId);
								shareText = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 19: // delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// A bound cache service is called directly; otherwise a DELETE intent
							// carrying the item's URI starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
								return true;
							}
							intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				case 13: // cancel pending download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 18: // stop playback and reset the cached item
					// For the current track of this playlist, the service replays the track and
					// the cached progress resets to 0. For any other row only the cached progress
					// resets, and only while the cache service is bound. The list redraws when
					// anything changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							audioService.replay();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Only downloadable items that are not live streams are queued; anything
						// else breaks to the shared return true.
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
								return true;
							}
							intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							// Builds a PLAY intent for the track and wraps it in a PendingIntent
							// that goes with the cache download. A second PendingIntent, which
							// reloads this station's playlist JSON, is carried inside the play
							// intent. Each PendingIntent takes a fresh IdGenerator code, since the
							// system treats PendingIntents with equal intents and request codes as
							// one. Without a bound cache service the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY set to true.
							int requestCode = IdGenerator.next();
							Playlist sourcePlaylist = playlist;
							String audioItemTitle = audioItem.title;
							intent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (sourcePlaylist != null)
								intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", sourcePlaylist.id);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165050_PlaylistManager.getActionPrefix());
							if (audioItemTitle != null && audioItemTitle.isEmpty() == false)
								intent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", audioItemTitle);
							Intent loadIntent = Radio165050_PlaylistManager.createLoadIntent(this, "Radio165050_playlist.json");
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							// A null PendingIntent shows an error toast but still reports the item
							// as handled.
							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								} else {
									intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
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

	/**
	 * The order matters here. The radio controls are inflated into the stub, the buttons are wired
	 * and the list is set up first. Saved dialog and refresh state are restored next, and
	 * auto-play is read only on a fresh start. Only then is the playlist source chosen. A playlist
	 * that needs expanding is loaded asynchronously by the manager and delivered to
	 * PlaylistManagerReceiver; any other playlist is built synchronously from the resource arrays
	 * and shown through refreshList. If the manager is already loading or expanding, nothing is
	 * requested and the receiver waits for its broadcast.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showTrackInfo = false;
		setToolbarTitle(R.string.Radio165050_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated layout's root id as it is in the layout instead of
			// replacing it.
			stub.setInflatedId(View.NO_ID);
			View mainView = stub.inflate();
			if (mainView == null)
				stub.setVisibility(View.GONE);
		}
		// controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton  = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		//
		// manage list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		//
		// stationId
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);
		// Are we restarting after a configuration change?
		if (savedInstanceState != null) {
			// Are there any dialogs that need recreating?
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here mirror onSaveInstanceState. A saved gettingTrackInfoItem means a
			// lookup was interrupted, which makes the playlist load below ask for a max age of 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				showTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent parameterIntent = getIntent();
		// The intent extra is read only when there is no saved state, so a recreated activity does
		// not auto-play a second time.
		if (parameterIntent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = parameterIntent.getIntExtra("AutoPlayTrack", (-1));
			parameterIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// isExpandable decides from the track types and files arrays whether the manager must
		// expand the playlist.
		if (Radio165050_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio165050_track_types, R.array.Radio165050_track_files);
			if (playlistIsExpandable) {
				// A max age of 0 is used when a track info dialog was showing or loading before
				// recreation.
				refreshNeeded = true;
				// Tell the playlist manager to load the playlist
				loadPlaylist((showingTrackInfo || showTrackInfo) ? 0 : 86400000); // Load playlist, expire after 24 hours
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio165050/radio_playlist_404187_432666_165050";
				builder = builder.fromResources(this, R.array.Radio165050_track_files, R.array.Radio165050_track_titles, R.array.Radio165050_track_descriptions, R.array.Radio165050_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// Uses this class's name as the id, the same id expandPlaylist gives, so both
				// routes produce playlists with one identity string.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the expandable and refresh flags; after recreation
			// they come from the saved state above.
			if (savedInstanceState == null)
				playlistIsExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio165050_track_types, R.array.Radio165050_track_files);
			// The receiver will catch the broadcasts sent by the PlaylistManager;
			// only the refresh indicator needs restoring while it is still expanding.
			if (Radio165050_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		// -1 equals 0xFFFFFFFF as an int, so applyToolbarTheme reads the text color from the
		// toolbar theme here.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialogs are managed by the activity: this runs once per id and the result is reused until
	 * removeDialog, while onPrepareDialog runs on every show. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running lookup. Dialog 2 inflates the track info
	 * layout into trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the
	 * scroll offset from. Dismissing dialog 2 with OK or cancel clears showingTrackInfo, so the
	 * dialog is not restored after recreation.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// With a stored task, removeDialog ensures the next lookup builds a fresh
						// progress dialog; with no task stored, cancelling leaves the state alone.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * shareMenuVisible decides whether the share entry is pinned to the action bar or removed. The
	 * refresh entry survives only when refreshNeeded. Its MenuItem is kept so updateRefreshItem
	 * and hideRefreshProgress can expand and collapse its action view, and a progress request
	 * recorded earlier in refreshInProgress is replayed now. Without refresh the field is nulled,
	 * so later calls only record state.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem mainItem = menu.findItem(R.id.share);
			if (mainItem != null) {
				mainItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mainItem != null) {
					mainItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mainItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress == true) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle entries change the mode but leave handled false, so the superclass also sees them;
	 * repeat entries count as handled only when a playlist exists. Refresh saves the list position
	 * before expanding. Share first uses the service's now-playing text, when the service has a
	 * track and the text is not the no_track string, and appends the item URI when it is
	 * shareable. Failing that it uses the local current item, and as a last resort the station
	 * name.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				// persist to shared preferences
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				// persist to shared preferences
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && trackName.equals(getString(R.string.no_track)) == false)
						shareText = getString(R.string.listening_to, trackName);
					AudioItem aItem = audioService.getCurrentItem();
					if (aItem != null && aItem.hasShareableUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += aItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String stationName = StationNames.getName(this, stationId);
					shareText = getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		if (handled == false)
			return super.onOptionsItemSelected(item) ? true : false;
		else
			return true;
	}

	/**
	 * Persists the list scroll position and the current track each time the screen leaves the
	 * foreground; refreshList reads the position back as listIndex.
	 */
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChangePending = false;
	}

	/**
	 * For dialog 2, each of the five sections follows one rule: its heading, separator and text
	 * are shown when the value is non-empty, and all three are hidden otherwise. A missing title
	 * becomes track_has_no_title. A live stream with details therefore shows title, stream details
	 * and description, with artist, album and year hidden.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView headingTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (headingTextView != null) {
					String safeText = trackInfoTitle;
					if (safeText == null || safeText.length() <= 0) {
						safeText = getString(R.string.track_has_no_title);
					}
					headingTextView.setText(safeText);
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (separatorView != null)
						separatorView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (separatorView != null)
						separatorView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (separatorView != null)
						separatorView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (separatorView != null)
						separatorView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (separatorView != null)
						separatorView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (separatorView != null)
						separatorView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (separatorView != null)
						separatorView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (separatorView != null)
						separatorView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (separatorView != null)
						separatorView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// After the layout is done scroll to the saved position
						final ScrollView descriptionScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (descriptionScrollView != null) {
							// The scroll is posted so it runs after layout has measured the
							// description text; before that there is no content height to scroll
							// into.
							descriptionScrollView.post(new Runnable() {
								public void run() {
									descriptionScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (separatorView != null)
						separatorView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// For dialog 3, the lookup is chosen to fit the item. Live streams are queried through
			// StreamInfoTask unless isNewBadHtml rejects the URL, in which case the item goes
			// straight to empty details. Asset files are read by MetadataLoader and other items by
			// FileInfoTask. Every success path posts to the handler to swap dialog 3 for dialog 2.
			// With no item, a toast reports that there is no info.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live streams are queried remotely unless their URL last returned invalid HTML
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
								public void onResult(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								public void onError(String url, int errorCode) {
									// Only codes -3 and -1 keep the URL in lastBadHtml.
									if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
										lastBadHtml = url;
									}
								}
							};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
							// Called when a metadata or file task reports. A null result goes to
							// trackInfoDidNotLoad, which shows a toast and closes dialog 3; a real
							// result fills artist, album and year and blanks the stream section.
							public void onTrackInfo(final TrackInfo info) {
								// Tags that could not be read (null) are reported as not found.
								if (info == null) {
									trackInfoDidNotLoad();
									return;
								}
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
											public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
											}
										}
									);
								}
							}

							void trackInfoDidNotLoad() {
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
											public void run() {
										Toast.makeText(Radio165050.this, R.string.error_track_info_not_found, Toast.LENGTH_LONG).show();
										removeDialog(3);
											}
										}
									);
								}
							}
						};
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);
						this.trackInfoTask = metadataLoader;
						try {
							String filePath = item.uri;
							String folderPath = (playlist != null) ? playlist.folder : null;
							// The playlist folder is prefixed to asset paths, so folder "tracks"
							// and URI "a.mp3" open "tracks/a.mp3"; a null or empty folder opens
							// the URI as it is.
							if (folderPath != null && ("".equals(folderPath) == false))
								filePath = folderPath + "/" + filePath;
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							// A failing openFd ends the lookup the same way a null result does:
							// the state is cleared, a toast is shown and dialog 3 is removed.
							e.printStackTrace();
							this.trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										public void run() {
									Toast.makeText(Radio165050.this, R.string.error_track_info_not_found, Toast.LENGTH_LONG).show();
									removeDialog(3);
										}
									}
								);
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
						this.trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
						public void run() {
					Toast.makeText(Radio165050.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
						}
					}
				);
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The track comes from pendingRequestTrackIndex because the permission result carries only
		// the request code. An empty grantResults array, which is what an interrupted request
		// returns, counts as denied. The pending request is cleared on every path, including codes
		// passed to the superclass.
		switch (requestCode) {
			case 1: // ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: // notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: // alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
		}
		pendingRequestCode = -1;
		pendingRequestTrackIndex = -1;
	}

	protected void onRestart() {
		// On returning from the background, an expandable playlist is re-synced with the manager's
		// last status. EXPANDED expands again, and SAVED reloads the saved copy with the 24-hour
		// max age; other statuses change nothing.
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio165050_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate restores. The scroll offset is taken from the live view only while
		// dialog 2 is showing; otherwise it is not written and reads back as 0.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		// Save the last 7-url which produced invalid html
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		// Reads the player type preference, binds the audio service with the START action and
		// player type 3 unless a binding is already up or requested, binds the cache service, and
		// registers the three local receivers. Each receiver is registered only when its field is
		// null, and onStop nulls them again, so each start pairs with one registration.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service, even if it's not started yet.
		// The service will be started later, when the user selects an item to play.
		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;
			Intent bindIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateProgressBar();
	}

	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds both services, unregisters the receivers, and stops the
		// once-a-second progress updates and the blinker. Dropping trackTitleView and seekBar
		// makes the next updateProgressBar look the title view up again and reset it from the
		// service.
		super.onStop();
		if (playlistIsExpandable && !Radio165050_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		if (progressBlinker != null)
			progressBlinker.stop();
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	protected void onToolbarSwatchReady(int rgbSelected, int titleTextColor) {
		// -1 means no swatch color was picked, so the controls keep their background; the text
		// color is applied either way.
		if (rgbSelected != -1) {
			toolbarColor = rgbSelected;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by the button constant; dismissing
		// the dialog without a button goes to cancelListener.
		AlertDialog dialog = (new AlertDialog.Builder(this))
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void updatePlayControls(boolean showPaused) {
		// Shows pause and hides play only when showPaused is true and the service holds this
		// playlist; otherwise play is shown. updateProgressBar passes isPlaying(), so a playing
		// stream shows pause. The buttons are looked up lazily in case onCreate found none.
		boolean visible = showPaused && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Set up variables needed in onActivityResult
		pendingRequestCode = requestCode;
		pendingRequestTrackIndex = trackIndex;
		// Show dialog to obtain permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show Android settings to allow this app to modify sound settings
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// user does not want to give us permission
								pendingRequestCode = -1;
								pendingRequestTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// user does not want to give us permission
						pendingRequestCode = -1;
						pendingRequestTrackIndex = -1;
					}
				}
		);
	}

	private void showToast(String text) {
		// Reuses one Toast, so a new message replaces the text of the toast already on screen
		// instead of queueing a second one; null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
		return;
	}

	// applies toolbar theme color to controls in layout
	private void applyToolbarTheme(int foregroundColor) {
		// A color of -1 (0xFFFFFFFF) resolves the text color from the toolbar theme, keeping the
		// previous accent when the theme attribute is missing; any other value is used directly.
		// The accent tints play, pause and stop and colors the track title and elapsed time.
		if (foregroundColor == 0xFFFFFFFF) {
			int[] defaultNavId = {R.attr.toolbar_theme};
			int defaultNavTheme = ThemeUtils.resolveThemeAttribute(this, defaultNavId[0]);
			if (defaultNavTheme != 0) {
				Context defaultNavColor = ThemeUtils.getThemedContext(this, defaultNavTheme);
				accentColor = ThemeUtils.getTextColor(defaultNavColor);
			}
		} else {
			accentColor = foregroundColor;
		}
		secondaryColor = accentColor;
		int[] defaultNavId = {R.attr.toolbar_theme};
		int defaultNavTheme = ThemeUtils.resolveThemeAttribute(this, defaultNavId[0]);
		if (defaultNavTheme != 0) {
			Context defaultNavColor = ThemeUtils.getThemedContext(this, defaultNavTheme);
			secondaryColor = ThemeUtils.getAccentColor(defaultNavColor, accentColor);
		}
		ImageView iView;
		iView = (ImageView) findViewById(R.id.play);
		if (iView != null)
			iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		iView = (ImageView) findViewById(R.id.pause);
		if (iView != null)
			iView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView cTextView = (TextView) findViewById(R.id.track_title);
		if (cTextView != null)
			cTextView.setTextColor(accentColor);
		cTextView = (TextView) findViewById(R.id.time_current);
		if (cTextView != null)
			cTextView.setTextColor(accentColor);
		ImageView bView = (ImageView) findViewById(R.id.stop);
		if (bView != null)
			bView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	private void setAsSound(int trackIndex, int soundType) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, and for ringtones a phone radio; each failure shows its own toast. On success
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
		// and its result broadcasts go to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem aItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (aItem != null) {
					if (aItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", aItem);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Applies the shuffle mode to the local playlist and to the service's playlist. It then
		// stores mode.name() under PLAYLIST_MODE with a synchronous commit, so getPlaylistMode
		// reads it back at once. A null or empty message, as the options menu passes, skips the
		// toast.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences sharedPrefs = getPlayerPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("PLAYLIST_MODE", mode.name());
				sharedPrefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
		return;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Follows the same pattern for repeat: the service gets the mode through its setter, the
		// local playlist gets the field, and REPEAT_MODE is persisted with a synchronous commit.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences sharedPrefs = getPlayerPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedPrefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
		return;
	}

	private void setTimeText(String text) {
		// Caches the elapsed time view on first use.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
		return;
	}

	private void playTrack(int trackIndex) {
		// Moves the playlist cursor first, then fetches the item through the adapter; with no
		// adapter yet or no item at that index nothing is sent, though the cursor has already
		// moved. Otherwise the playlist goes to the service and a play intent for the index is
		// started. trackTitleView is dropped so updateProgressBar resets the title. If the
		// connection is not up, the same play intent is used to bind.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (audioItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (serviceBound == false) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressBar();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Records the text in statusText, which survives recreation and is compared with no_track
		// by the audio receiver, and then shows it.
		statusText = text; // Remember setTitle text for trackInfo
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(text);
		return;
	}

	private String getSoundTypeName(int soundType) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void expandPlaylist() {
		// Builds a playlist carrying this station's name, id and modes without calling
		// fromResources, and parks it in the manager's static slot. The intent sends the resource
		// array ids for files, titles, descriptions and types and asks the manager to save to the
		// JSON file after expanding. The result comes back as PLAYLIST_EXPANDED. In the meantime
		// the refresh progress shows, or is recorded if the menu is not built yet.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165050_PlaylistManager.class);
		// Expand the playlist and save it
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio165050/radio_playlist_404187_432666_165050";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio165050_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165050_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165050_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165050_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165050_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165050_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	// redraws the contents of the list view
	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps in the current playlist. It then
		// restores the saved scroll position and starts a cache sync when the cache service is
		// bound. A pending auto-play runs only if the service is stopped, or paused on a different
		// playlist, so a session paused on this playlist is not restarted. For example,
		// pendingAutoPlayTrack 2 with a stopped service plays track 2 and resets the field to -1.
		// With nothing pending the method returns before clearing autoPlayPending.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165050));
		} else {
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio165050.this;
			cacheSyncTask.execute();
		}
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored PLAYLIST_MODE wins, and it must be a ShuffleMode constant name, as
		// setPlaylistMode writes, since valueOf throws IllegalArgumentException on anything else.
		// Without one, the local playlist's mode is used, then the service's, then SEQUENTIAL.
		String storedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void savePlaylistState() {
		// Stores the first fully visible row as listIndex, using 0 when no row is fully visible
		// (-1), plus the playlist's playback state name and current index, in the activity's
		// private preferences.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 (M), writing system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    private boolean isCellularDevice() {
        // Counts the device as a phone when there is no TelephonyManager; only PHONE_TYPE_NONE
        // makes the result false.
        boolean result = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

	// shows the refresh progress now, or once the menu item exists
	private void updateRefreshItem() {
		// Expanding the action view shows the progress and clears the flag; without the menu item
		// the flag defers the progress until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else
			refreshInProgress = true;
	}

	private void hideRefreshProgress() {
		// Also clears any deferred request, so a menu built later shows no progress.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	private void updateProgressBar() {
		// Paints only while the service holds this playlist. With a track, it sets the title if
		// the view is not cached and shows the position, or "0:00" for -1. While the track is
		// playing it also schedules progressRunnable one second later. Without a track the time
		// reads "0:00". The play and pause buttons follow isPlaying.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int rc = audioService.getCurrentPosition();
				setTimeText(rc != -1 ? TimeFormatter.format(rc) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot rather than the
		// intent; only the file name goes in the extras.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.action.SAVE", null, this, Radio165050_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio165050_playlist.json");
		Radio165050_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands a newly loaded playlist to the audio service, keeping its current track and player state
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist equals the activity's, only the playback state is copied. If
		// the service holds a playlist with another identity, the method returns and the service
		// keeps it. Otherwise the current track is carried over. The service's index is kept if
		// its item matches what the player holds; if not, the player's item is searched in the new
		// list by item and then by URI. For example, service index 4 may hold an item other than
		// the player's, which sits at 6 in the new list; the new list's current index then becomes
		// 6. A service without a playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem playerCurrentItem = audioService.getCurrentItem();
						if (playerCurrentItem != null) {
							trackIndex = newPlaylist.indexOf(playerCurrentItem);
							// try again by name
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(playerCurrentItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Updates the seek bar, when one was found, and the elapsed time from the service's position.
	 * It then reposts itself one second later on the same view while the service is still playing.
	 * The chain ends on the first tick after playback stops, or when onStop removes the callbacks
	 * from both views.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int rc = audioService.getCurrentPosition();
					if (rc != -1) {
						seekBar.setProgress(rc);
						setTimeText(TimeFormatter.format(rc));
					} else {
						seekBar.setProgress(rc);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int rc = audioService.getCurrentPosition();
					if (rc != -1) {
						setTimeText(TimeFormatter.format(rc));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED maps the
		 * state name with valueOf. Preparing shows the service's title, the pause button and a
		 * 0:00 position, and Playing repaints the progress. Paused shows play and starts the
		 * blinking. Stopped zeroes the position, shows play and clears the title unless it already
		 * reads no_track. Each state change redraws the list when an adapter is set.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false)
				return;
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						updateProgressBar();
						updatePlayControls(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayControls(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayControls(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track. While the service is stopped, a real
				// text is blanked unless the current title is no_track, so old text does not stay
				// on screen after a stop.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do for a track change
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
			return;
		}
	}

	/**
	 * Receives messages from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// neither result is acted on
			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives messages from the Radio165050_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, keep the
		 * old repeat mode and the stored shuffle mode, merge the playlist into the service and
		 * redraw. The loaded case also saves the playlist and restarts the blinker for a paused
		 * session; the expanded case hides the refresh progress. isCurrentPlaylist compares the
		 * service's playlist with the old one before playlist is replaced, and a service with no
		 * playlist counts as current. PLAYLIST_NOT_LOADED falls back to expanding.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrentPlaylist;
				if (audioService != null) {
					Playlist aPlaylist = audioService.getPlaylist();
					isCurrentPlaylist = aPlaylist == null || aPlaylist.isSamePlaylist(playlist);
				} else {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio165050_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isCurrentPlaylist) {
						// this is now the current service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateProgressBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No cached copy or it's too old, so expand the playlist
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist;
				if (audioService != null) {
					Playlist aPlaylist = audioService.getPlaylist();
					isCurrentPlaylist = aPlaylist == null || aPlaylist.isSamePlaylist(playlist);
				} else {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio165050_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						// this is now the current service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.Radio165050.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_EXPANDING:
							// ERROR_EXPANDING hides the progress and falls through to the shared
							// break; saving and loading errors change nothing.
							hideRefreshProgress();
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
			return;
		}
	}

	/**
	 * activity must be set before execute. doInBackground reads the activity's playlist and
	 * services on a worker thread. onPostExecute, on the main thread, redraws the list only when
	 * something changed and the task was not cancelled. refreshList and the cache connection start
	 * the task, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio165050 activity;

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Tell the adapter that the cache state of some items has changed
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// brings the cache state of every playlist item in line with the files and the player
		protected final Object doInBackground(final Object[] params) {
			// For each playlist item the cache service knows, a cached flag whose file is missing
			// is cleared. A DOWNLOADED entry gets the flag if its file exists and goes back to
			// NONE if it does not. A QUEUED item is enqueued again when downloads are allowed and
			// it is downloadable and not live. A PLAYING or STREAMING item that is not the
			// service's current one becomes STOPPED. The service's current item is then marked
			// STREAMING, PLAYING or PAUSED. Without a bound audio service only the file checks
			// run, and the loop stops early when the task is cancelled.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean isChanged = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean isWifi = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());
					int bCount = playlist.size();
					for (int i = 0; i < bCount && !isCancelled(); ++i) {
						final AudioItem e = playlist.getItem(i);
						if (e != null) {
							String key = e.uri;
							boolean isCurrentItem = e.isSameAs(currentItem);
							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									// A live-streamed entry counts as cached only with a named
									// cache file that exists. Otherwise its flag is cleared.
									boolean isCached = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!isCached) {
										activity.audioCacheService.setItemFlag(key, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file is gone is reset to NONE.
									// Either outcome marks the list changed.
									boolean isCached = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (isCached) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}
								CacheItem.CacheState itemStatus = cacheItem.state;
								if (isWifi && itemStatus == CacheItem.CacheState.QUEUED) {
									if (e.isDownloadable() && e.type.isLiveStream() == false) {
										activity.audioCacheService.enqueueDownload(e.uri);
									}
								} else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
									if (isCurrent == false || isCurrentItem == false) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										isChanged = true;
									}
								}
							}
							if (isCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									isChanged = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					int bCount = playlist.size();
					for (int i = 0; i < bCount && !isCancelled(); ++i) {
						final AudioItem e = playlist.getItem(i);
						if (e != null) {
							String key = e.uri;
							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached) {
									boolean isCached = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!isCached) {
										activity.audioCacheService.setItemFlag(key, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (isCached) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									isChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
			}
			// Boxes the flag for onPostExecute, which unboxes it to decide whether to redraw.
			return new Boolean(isChanged);
		}
	}
}
