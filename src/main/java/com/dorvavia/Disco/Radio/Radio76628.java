/*
 * Runs a playlist-based audio player screen. It lists tracks in a RecyclerView, binds to a
 * playback service and a cache service, and forwards user actions to the playback service as
 * start-service intents that carry an action and a track index. The playlist is built from
 * resource arrays, or it is loaded or expanded by a separate playlist-manager service; that
 * service's broadcasts replace the activity's playlist and hand it to the playback service.
 * Playback state comes back through the service connection and local broadcasts, and drives the
 * play/pause buttons, the title line, the elapsed-time label and a blinking label while paused.
 * Bindings and receivers are set up in onStart and released in onStop, so service fields can be
 * null outside that window.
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

/**
 * The control buttons report to onClick. Row taps and row context menus come from the list adapter
 * through the two adapter listener interfaces.
 */
public class Radio76628 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * These request codes go to the runtime permission request and come back to
	 * onRequestPermissionsResult. There, and in requestSoundPermission, each code selects one
	 * RingtoneManager sound type.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult watches for it to resume
	 * a pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Player type written to audioService.playerType and put in play intents, so the service
	 * treats this screen's requests as radio playback.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * Delay in milliseconds between progressUpdater ticks, and before the first tick that
	 * updatePlaybackState schedules.
	 */
	private static final long PROGRESS_UPDATE_INTERVAL = 1000L;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int controlsColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription hold the text the track-info dialog (id 2) shows. They
	 * are saved to and restored from instance state, so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
	 * "GettingTrackInfo", so a recreated activity reopens the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Value last reported by the stream-stats task's error callback. isNewHtml compares a stream
	 * URI against it, so a URI that already failed is not queried again; empty info is shown
	 * instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager, not straight from resources. It
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are present. onCreate sets
	 * it false.
	 */
	private boolean autoPlayFirst;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh-animation request made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog should be showing. It survives recreation and is cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. After service reconciliation it can be the very instance the
	 * service holds.
	 */
	private Playlist playlist;
	private CacheSession pendingServiceState;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves it from StationNames.
	 */
	int brandColor = -1;
	/**
	 * pendingRequestCode and pendingItemId carry a ringtone, notification or alarm choice across
	 * the asynchronous permission and settings steps. -1 means nothing is pending, and every end
	 * of that chain resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one already showing instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and the title and time text until applyToolbarColor
	 * sets it from the theme or swatch.
	 */
	private int iconTint = 0xDFFFFFFF;
	private int iconTintAlt = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true when the connection callback fires. serviceBinding is set as soon
	 * as bindService is called, so onStart does not bind twice while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. A sound or share action
	 * is offered and carried out only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick will apply to the time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main looper. Background task callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed once,
	 * by whichever of the service connection or bindPlaylistList finds both the playlist and the
	 * service ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, resolves the service, refreshes the controls and reconciles playlists. If the
	 * service already holds a non-empty playlist that isSamePlaylist matches, the activity adopts
	 * the service's instance, keeping its current index and state, and points the adapter at it.
	 * If the service holds no tracks, it receives the activity's playlist. If the service holds a
	 * different non-empty playlist, nothing is handed over. A pending auto-play runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The later null checks cover a get() on the binder's reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackState();

			// Restarts the paused-state blink after the activity reconnects to a service that is
			// already paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				if ((currentServicePlaylist != null) && (currentServicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(currentServicePlaylist)) {
						playlist = currentServicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						// Turns off auto-play on load, so handing over a playlist does not start
						// sound on its own; playback starts only from an explicit play intent.
						audioService.setAutoPlayOnLoad(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlayOnLoad(false);
				}

				// An explicit track index wins over autoPlayFirst. Both are cleared, so a later
				// reconnect does not start playback again.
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

		// Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
		// it.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at its data files and starts a CacheSyncTask that
	 * reconciles cache records with the playlist. bindPlaylistList starts the same task when a
	 * playlist arrives after the cache is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.prefetch("Radio76628_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76628.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingServiceState = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Each tick reads the service position and shows it on the seek bar and the time label; a
	 * position of -1 shows "0:00". It reposts itself only while the service reports playing, so
	 * the chain ends on pause or stop, and updatePlaybackState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);

						setCurrentTime(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
					}
				} else {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Builds share text as the title, then the non-empty artist, album and year in brackets, then
	 * the URI if it can be shared. For example, title "Song", no artist, album "Live" and year
	 * "2001" give "Song (Live, 2001)". An item without a title falls back to its URI. The result
	 * is always wrapped in the listening_to format string, even when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				String info = title;
				// The bracket is added only when at least one of artist, album or year is present,
				// so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";

					if (hasArtist) {
						info += artist;

						if (hasAlbum) {
							info += ", " + album;
						}

						if (hasYear) {
							info += ", " + year;
						}
					} else {
						if (hasAlbum) {
							info += album;

							if (hasYear) {
								info += ", " + year;
							}
						} else {
							if (hasYear) {
								info += year;
							}
						}
					}

					info += ")";
				}

				if (item.hasShareableUri()) {
					// info always holds at least the non-empty title here, so a space always
					// separates it from the URI.
					if (info.length() > 0) {
						info += " ";
					}

					info += item.uri;
				}

				text = info;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending choice, then makes sure external storage can be written. If permission
	 * is missing, it either explains first in a dialog or asks directly, and the answer arrives in
	 * onRequestPermissionsResult, which reads pendingItemId. If permission is already granted, the
	 * sound is set right away and the pending state is cleared.
	 */
	private void requestSoundPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(
				Radio76628.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Radio76628.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The field is read at click time. It was set to
										// requestCode at the top of this method, so the system
										// result reports the same code.
										ActivityCompat.requestPermissions(
												Radio76628.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									}
									// Declining or pressing any other button clears the pending
									// choice, so a stale item id cannot reach a later permission
									// result.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						Radio76628.this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		} else {
			// Maps the request code to its RingtoneManager type. An unknown code does nothing but
			// still clears the pending state.
			switch (requestCode) {
				case SET_RINGTONE_PERMISSION_REQUEST: {
					setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
					setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SET_ALARM_SOUND_PERMISSION_REQUEST: {
					setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON with the given maximum age in
	 * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on
	 * the latter, the receiver falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.LOAD",
				null,
				Radio76628.this,
				Radio76628_PlaylistManager.class);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio76628_playlist.json");

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Result path for a stream-stats lookup. The task and pending item are cleared first, so a
	 * later cancel of the progress dialog does not cancel a finished task. The UI work is posted
	 * to the main handler, which removes the progress dialog (3) before showing the info dialog
	 * (2).
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which can be
	 * separate objects. It then persists the mode under "PLAYLIST_MODE", where getPlaylistMode
	 * looks first. commit writes synchronously, so the next read sees the new value. A toast
	 * appears only for a non-empty status; the options-menu path passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity's playlist, then
	 * persists it under "REPEAT_MODE". Like setShuffleMode, it shows a toast only for a non-empty
	 * status.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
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

		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * Fills the dialog fields from stream stats. Any info other than null or the object returned
	 * by empty() counts as real stats: a non-empty song title goes after the item title and a
	 * blank line, and status, listeners, peak, maximum and bitrate become lines joined by the
	 * platform line separator, with no separator after bitrate. A nonzero status selects the
	 * online text. Artist, album and year are always blanked here, so onPrepareDialog hides those
	 * sections for streams.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String breakLine = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				trackTitle = item.title + breakLine + breakLine + streamInfo.getSongTitle();
			} else {
				trackTitle = item.title;
			}

			shoutcast = getString((streamInfo.status != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline
			) + breakLine;

			shoutcast += getString(
					R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners),
					Integer.valueOf(streamInfo.uniqueListeners)) + breakLine;

			shoutcast += getString(
					R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners)) + breakLine;

			shoutcast += getString(
					R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners)) + breakLine;

			shoutcast += getString(
					R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate));
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * One listener serves both buttons. Callers tell positive from negative by the `which`
	 * argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A pause request is honoured only when the service is playing this playlist; otherwise play
	 * shows and pause hides. Buttons are looked up lazily because onStop drops some cached views
	 * and the controls come from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean isPlaying = showPause && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI or for the value last recorded as failing, so onPrepareDialog skips the
	 * network lookup for that stream.
	 */
	private boolean isNewHtml(String urlToCheck) {
		return (urlToCheck != null)
				&& !urlToCheck.equals(lastBadHtml);
	}

	/**
	 * Stores the pending choice and offers the system write-settings screen for this package. Its
	 * result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes
	 * requestSoundPermission with the stored values. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(
										Uri.parse("package:com.dorvavia.Disco.Radio"));

								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	// Hands the fresh playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers have just set the playlist field to newPlaylist, so this asks whether
				// the service still holds a different object. If it does but isSamePlaylist
				// matches, the service's position is carried over; if it is another playlist
				// altogether, the method returns without handing anything over.
				if (!currentServicePlaylist.isEqualTo(playlist)) {
					if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service index is kept unless it is -1 or points at an item other than
					// what the service is playing. In that case the playing item is found in the
					// refreshed list, first by identity and then by URI. For example, a track that
					// moved from index 5 to 2 gives index 2. An index not valid in the new list is
					// not applied.
					int index = currentServicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state into the refreshed list, so the list shows
				// the service's play, pause or stop state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * An accent of -1 means none was supplied, so the toolbar theme's text color is used. Without
	 * a toolbar theme, iconTint keeps its previous value. The chosen tint is then applied to the
	 * play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				iconTint = accentColor;
			}
		} else {
			iconTint = accentColor;
		}
		iconTintAlt = iconTint;

		int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconTint);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(iconTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(iconTint);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a device with telephony. Each failed check
	 * ends with a long toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the sound type, and its outcome returns as a broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemId, int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()
								&& (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up lazily, because onCreate does not cache it and the inflated controls may
	 * not include it.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the local index, then reads the item through the adapter, whose positions match
	 * playlist indices. If the item and service both exist, it hands over the playlist and sends a
	 * play intent with the index. If it is not yet bound, it binds with that same intent, and the
	 * connection callback refreshes the UI. Without an adapter item or a service, only the local
	 * index changes.
	 */
	private void playTrack(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ? adapter.getItem(itemId) : null;

		if ((currentItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlayOnLoad(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Radio76628.this,
					audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);

			startService(intent);

			// Dropping the cached title view makes the next updatePlaybackState write the
			// service's now-playing text, because that method sets the title only when titleView
			// is null.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	/**
	 * statusText keeps the last title shown. It is saved for recreation and compared with the
	 * no_track string when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name. Any other type throws
	 * IllegalArgumentException; callers pass only the three constants used above.
	 */
	private String soundTypeName(int type) {

		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
	 * descriptions and track types, then save it as JSON. A shell playlist with this screen's
	 * name, id and modes is registered with the manager first. Completion returns as
	 * PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING, and both stop the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio76628_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio76628/radio_playlist_404187_432666_76628";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio76628_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76628_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76628_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76628_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76628_track_types);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio76628_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It restores
	 * the scroll position saved by saveListPosition and re-runs cache sync if the cache service is
	 * bound. A pending auto-play then starts only when the service is stopped, or paused on
	 * another playlist, so it does not override what the service is doing. autoPlayTrack is
	 * cleared either way.
	 */
	private void bindPlaylistList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio76628));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's private file, separate from the named file getPrefs
		// uses for modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !isPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, it returns before the reset below.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences file holding the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins. Without one, the mode comes from the activity's playlist, then from the
	 * service, then defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
	 * stored name does not match a constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}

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
	 * Saves the first fully visible row, with NO_POSITION (-1, an empty or unlaid-out list) stored
	 * as 0. When a playlist exists, it also saves its playback state and current index.
	 * bindPlaylistList reads "listIndex" back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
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
	 * The gate for most UI updates: true only when the service's playlist is the same one this
	 * screen shows.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Forces the label visible, because a blink may have stopped on the hidden phase.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Per-app write-settings permission exists from API 23 (M). Below that, writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
	 * blocks ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the refresh item does not exist yet, progressRunning records the request and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		progressRunning = (refreshItem == null);
	}

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Acts only while the service plays this playlist. The title is refreshed only when titleView
	 * is null, after playTrack or onStop cleared it. While playing, it schedules one
	 * progressUpdater tick after PROGRESS_UPDATE_INTERVAL, and the runnable keeps itself going.
	 */
	private void updatePlaybackState() {
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPos = audioService.getCurrentPosition();
				if (currentPos != -1) {
					setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Registers the current playlist with the manager, then asks it to write the JSON file. A
	 * PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.action.SAVE",
				null,
				Radio76628.this,
				Radio76628_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio76628_playlist.json");
		Radio76628_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected decodes both. The track-info entry (group 6) is added only for a real
	 * item, and the sound and share entries follow their allow flags. Ringtone also requires
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76628_activity_title);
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
	 * Parent activity class names come from a string-array resource.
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen, the current permission is checked again rather than
	 * resultCode. If granted and a choice is pending, the storage-permission step follows;
	 * otherwise the pending choice is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
						requestSoundPermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
			}
			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands over the playlist and sends its current index, or 0 without a playlist. Pause and
	 * stop act only with a service. Previous and next go through the service while it plays this
	 * playlist; otherwise they move the local index and redraw the list. Shuffle toggles against
	 * the stored mode. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;

				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						Radio76628.this,
						audioService.getClass());
				intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						Radio76628.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Radio76628.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, previous moves only the highlighted row
			// here and does not touch the service.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						Radio76628.this, audioService.getClass()));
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
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						Radio76628.this, audioService.getClass()));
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
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
				default: {
					break;
				}
			}
		}
	}

	/**
	 * An item id of -1 carries no row, so it goes to the superclass. Group 6 opens the progress
	 * dialog, and onPrepareDialog then starts the info fetch. Groups 1 to 3 go through
	 * write-settings first when that is not granted, then through the storage permission. The
	 * remaining groups run cache and playback actions for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					pendingItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
					}
				}
				return true;
			}
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = buildNowPlayingText(selected);
							// A share text of length zero falls back to the station name from
							// StationNames for brandColor.
							String shareText = (text.length() == 0)
									? getString(R.string.listening_to, StationNames.getName(this, brandColor))
									: text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}
			// Downloads the item, then auto-plays it through a PendingIntent that wraps a play
			// intent holding the index, playlist id, manager prefix, title and a pending load
			// intent for the playlist file. IdGenerator.next() gives each PendingIntent its own
			// request code; PendingIntents that differ only in extras would otherwise resolve to
			// the same one. Without a bound cache service, the download is started by intent
			// instead.
			case 11: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;

						Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio76628_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio76628_PlaylistManager.loadIntent(this,
								"Radio76628_playlist.json");
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						if (cacheService != null) {
							cacheService.download(selected.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Queues the download without auto-play, directly when the cache service is bound and
			// otherwise by intent.
			case 12: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(selected.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			}
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop (case 17) act only when the row is the current item of the playlist
			// the service is playing; other rows are ignored.
			case 16: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}
			// Restarts the current track in the service, or only resets a non-current row's stored
			// progress to 0 in the cache. The list is redrawn only if one of those happened.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file through the bound service, or by a DELETE intent when the
			// cache service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selected.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, and restores dialog,
	 * title and menu flags from saved state. It then picks the playlist source. If the manager is
	 * busy, the activity waits for its broadcast. An expandable playlist is loaded from the saved
	 * JSON. Otherwise the playlist is built straight from the resource arrays and bound now.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76628_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub, so the empty controls area takes no space.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandColor == -1) {
			brandColor = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-progress item counts as restoring the dialog, even if the dialog itself
			// was not showing.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Radio76628_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76628_track_types,
					R.array.Radio76628_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A maximum age of 0 is passed when a track-info dialog is showing or being
				// restored, and 86400000 ms otherwise.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio76628/radio_playlist_404187_432666_76628";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio76628_track_files,
						R.array.Radio76628_track_titles,
						R.array.Radio76628_track_descriptions,
						R.array.Radio76628_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				bindPlaylistList();
			}
		} else {
			// Without saved state, the flags are worked out from resources, so the refresh item
			// appears while the manager is still busy.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76628_track_types,
						R.array.Radio76628_track_files);
			}
			if (Radio76628_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs by id. Dialog 2 inflates trackInfoView once for onPrepareDialog to fill; its
	 * OK and cancel clear showingTrackInfo so it is not restored. Dialog 3 is an indeterminate
	 * progress dialog whose cancel aborts the running fetch and drops it, so a new one can be
	 * built later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The share item is shown if room allows, or removed. The refresh item is kept only when
	 * needRefresh is set, and a refresh animation requested earlier is replayed once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and the menu with false, and its return value
		// becomes this method's result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Radio76628.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and stops the blink timer. Service bindings and receivers were
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	/**
	 * Share text is chosen in this order: the service's now-playing text (unless it is the
	 * no_track string) plus a shareable URI, then the playlist's current item, then the station
	 * name. The shuffle cases leave handled false, so the superclass also sees them and its answer
	 * decides the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String shareText = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0)
							&& !text.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, text);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							StationNames.getName(this, brandColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							Radio76628.this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {

			}  else {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Saves the list position whenever the screen leaves the foreground. configRetained is reset
	 * because onRetainCustomNonConfigurationInstance sets it during a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();
		configRetained = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown when its field is non-empty
	 * and hidden otherwise. The description scroll offset is restored in a post, after layout. For
	 * dialog 3, the fetch suited to the pending item starts. With no pending item, the progress
	 * dialog is dismissed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restoring the scroll right away would act before layout, so it is posted
						// to run after layout.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose URI has not failed before gets a stats lookup; its result
				// goes to showTrackInfo. A URI that failed before skips the network and shows
				// empty info at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String html, int errCode) {
								// Only codes -1 and -3 record the URI.
								if (errCode == StreamInfoTask.ERROR_NO_SERVER || errCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
									lastBadHtml = html;
								}
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				// Shared callback for asset and URI metadata. Missing info blanks album, artist
				// and year and keeps the item's own title. The UI update is posted to the main
				// handler.
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// Without track info, album, artist and year are blank and the item's own
						// title is used.
						final String title = (info != null) ? info.title : null;
						final String album = (info != null) ? info.album : "";
						final String artist = (info != null) ? info.artist : "";
						final String year = (info != null) ? info.year : "";
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					}
				};

				// Asset tracks are read from the APK assets, with the playlist folder as prefix.
				// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3". If the asset
				// cannot be opened, the dialog shows the item's own title and description.
				if (item.isAsset()) {
					MetadataLoader assetTask = new MetadataLoader(infoListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
						return;
					}
				}

				// Items that are not assets are handed to FileInfoTask, which reads metadata from
				// the item URI.
				FileInfoTask urlTask = new FileInfoTask(infoListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses pendingItemId recorded before the request. Permission denied does nothing, and the
	 * pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Back from stopped with an expandable playlist, the manager's saved status decides the next
	 * step: EXPANDED expands again, SAVED reloads the JSON, and any other status leaves the
	 * playlist as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio76628_PlaylistManager.readStatus(Radio76628.this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks the retain as part of a configuration change; onPause clears the mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending item, the last failed stream value, dialog state and text, menu flags and
	 * status text. The dialog's scroll offset is read live, and only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent carrying the radio player type, unless
	 * already bound or binding. Binds the cache service. Registers three local receivers, for
	 * playback, ringtone and playlist-manager broadcasts. Receivers are created only when absent,
	 * and onStop nulls them, so each start registers them once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.dorvavia.Disco.Radio.audio.action.START",
					null,
					Radio76628.this,
					AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services and unregisters the receivers. The title and seek-bar
	 * views are dropped so they are looked up again, and the refresh animation stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio76628_PlaylistManager.isSavingOrExpanding(Radio76628.this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls background unchanged. The accent always goes to
	 * applyToolbarColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyToolbarColor(accentColor);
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

			if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Both LOADED and EXPANDED take the manager's playlist as the activity's own, keeping the
	 * previous repeat mode and the stored shuffle mode. They then reconcile with the service and
	 * rebind the list. Whether the service was on this playlist, or had none, is captured before
	 * the replacement, and in that case the service is handed the new list. LOADED also saves it,
	 * refreshes the controls and restarts the pause blink. NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode existingRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist serviceList = Radio76628_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistList();
					savePlaylist();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					updatePlaybackState();

					if ((audioService != null)
							&& isPlayingPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode existingRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist serviceList = Radio76628_PlaylistManager.getCurrentPlaylist();
				if (serviceList != null) {
					playlist = serviceList;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistList();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				stopRefreshAnimation();
			} else if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else {
				if ("com.dorvavia.Disco.Radio.Radio76628.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");

					if (statusName != null) {
						// The status name maps to the enum through valueOf, and only
						// ERROR_EXPANDING stops the refresh animation.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);

						switch (status) {
							case ERROR_EXPANDING: {
								stopRefreshAnimation();
								break;
							}
							case ERROR_LOADING:
							case ERROR_SAVING:
							default: {
								break;
							}
						}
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
	 * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED updates
	 * the buttons, blink, progress and title, then redraws the list. POSITION_CHANGED moves the
	 * seek bar and label. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the message in the
	 * title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// The state extra is matched by name through valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					// On stop, the title is blanked unless it already shows the no_track text.
					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing: {
						updatePlaybackState();
						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}
					default: {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					progressBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. While the service is stopped, any
				// other text is blanked unless the title already shows no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else {
				if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Background pass reconciling cache records with the playlist and playback state. A record
	 * flagged cached but without its file loses the flag. A DOWNLOADED record without the cached
	 * flag becomes NONE if its file is missing, or is flagged cached if the file exists. With a
	 * service, queued downloads are re-enqueued when allowed, stale PLAYING or STREAMING marks
	 * become STOPPED, and the current item gets its live state. Returns whether any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio76628 activity;

		@Override
		protected final Object doInBackground(Object[] paramArray) {
			boolean cacheChanged = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if ((playlist != null) && (activity.cacheService != null)) {
				boolean allowDownload = NetworkState.isDownloadAllowed();

				boolean audioStateValid = (audioService != null);
				boolean matchingPlaylist = false;
				// Stays the empty item when the service is on another playlist, so no row counts
				// as current.
				AudioItem currentAudioItem = AudioItem.empty();

				if (audioStateValid) {
					matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (matchingPlaylist) {
						currentAudioItem = audioService.getCurrentItem();
					}

					int count = playlist.size();
					for (int itemId = 0; (itemId < count) && !isCancelled(); itemId++) {

						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String audioUri = item.uri;

							boolean currentItem = item.isSameAs(currentAudioItem);

							if (activity.cacheService.contains(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.cached) {
									// When the record has no file name, the file is not checked
									// and the item counts as missing.
									boolean missing = true;
									if (activity.cacheService != null) {
										File file = null;
										String path = null;

										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											path = activity.cacheService.getFilePath(
													cacheItem.fileName);
											file = new File(path);
											missing = !file.exists();
										}
									}

									if (missing) {
										activity.cacheService.setItemFlag(audioUri, false);
										cacheChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										boolean missing = true;
										if (activity.cacheService != null) {
											File file = null;
											String path = null;

											if ((cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)) {
												path = activity.cacheService.getFilePath(
														cacheItem.fileName);
												file = new File(path);
												missing = !file.exists();
											}
										}

										if (missing) {
											activity.cacheService.setItemStatus(
													audioUri, CacheItem.CacheState.NONE);
										} else {
											activity.cacheService.setItemFlag(audioUri, true);
										}
										cacheChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Re-enqueues queued downloads only when downloads are allowed and
								// the item is downloadable and not a live stream.
								if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// Only the item the service is playing may keep a PLAYING or
									// STREAMING mark.
									if (!matchingPlaylist || !currentItem) {
										activity.cacheService.setItemStatus(audioUri,
												CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							if (matchingPlaylist && currentItem) {
								CacheItem.CacheState state = null;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {

										// A current item that is neither playing nor paused keeps
										// its stored state.
										continue;
									}
								}

								activity.cacheService.setItemStatus(audioUri, state);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file-existence checks run.
					int count = playlist.size();
					for (int itemId = 0; (itemId < count) && !isCancelled(); itemId++) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String audioUri = item.uri;

							if (activity.cacheService.contains(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.cached) {
									boolean missing = true;
									if (activity.cacheService != null) {
										File file = null;
										String path = null;

										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											path = activity.cacheService.getFilePath(
													cacheItem.fileName);
											file = new File(path);
											missing = !file.exists();
										}
									}
									if (missing) {
										activity.cacheService.setItemFlag(audioUri, false);

										cacheChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean missing = true;
										if (activity.cacheService != null) {
											File file = null;
											String path = null;

											if ((cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)) {
												path = activity.cacheService.getFilePath(cacheItem.fileName);
												file = new File(path);
												missing = !file.exists();
											}
										}

										if (missing) {
											activity.cacheService.setItemStatus(audioUri,
													CacheItem.CacheState.NONE);
										} else {
											activity.cacheService.setItemFlag(audioUri, true);
										}
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if ((activity.playlist != null) && (activity.cacheService == null)) {

				}
			}

			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skips the list redraw after cancellation, and redraws only when a record changed.
		 */
		@Override
		protected final void onPostExecute(Object cacheChanged) {
			Boolean cchanged = (Boolean) cacheChanged;

			if (isCancelled()) {
				return;
			}

			if (cchanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
