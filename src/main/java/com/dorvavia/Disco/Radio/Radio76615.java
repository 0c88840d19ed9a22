/*
 * Shows a playlist of audio items in a RecyclerView with play, pause and stop controls, and drives
 * a bound AudioService through start intents and direct calls. The playlist is built from resource
 * arrays, or loaded, expanded and saved by Radio76615_PlaylistManager, which receives it through a
 * static slot and reports back with local broadcasts. onStart binds the audio and cache services
 * and registers the receivers; onServiceConnected reconciles the two playlist copies and runs any
 * pending auto-play; onStop saves, cancels CacheSyncTask, unbinds and unregisters. Row context
 * menus lead to track info dialogs, sharing, downloads and a permission chain for setting system
 * sounds.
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
 * The activity is its own click listener for the control buttons, and updatePlaylistView passes it
 * to the AudioListAdapter as item click and context menu listener, so row taps reach onItemClick
 * and row menus reach onCreateItemContextMenu.
 */
public class Radio76615 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * One file name is used for the load, expand and save requests and for the load intent built
	 * in the download-and-play action, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio76615_playlist.json";
	/**
	 * Given to the cache service as its current file each time the cache connection is made.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Used as the expander name both in onCreate and in expandPlaylist, so the list built at once
	 * and the list built by the manager carry the same name.
	 */
	private static final String PLAYLIST_PATH = "Radio76615/radio_playlist_404187_432666_76615";
	/**
	 * Ids for the managed dialogs. Showing 3 makes onPrepareDialog start a lookup; the lookup's
	 * callbacks then remove 3 and show 2 with the filled fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Passed to startActivityForResult when the system write-settings screen is opened;
	 * onActivityResult matches on it.
	 */
	private static final int SETTINGS_PERMISSION = 50;

	private static boolean ready = true;

	/**
	 * One instance is shared by every instance of this activity; isParentReachable asks it with
	 * the "material" key.
	 */
	private static ParentChecker helper = new ParentChecker();

	/**
	 * Track info shown by dialog 2. The lookup callbacks fill these, onPrepareDialog reads them,
	 * and they are saved and restored under the TrackInfo keys so the dialog can be rebuilt after
	 * a configuration change. A null or empty value hides that section of the dialog.
	 */
	String trackInfoName, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoExtra,

	trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view: reset to 0 for each new lookup, captured in
	 * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Non-null means a lookup is wanted or running; it is saved
	 * as "GettingTrackInfo" so a restored progress dialog can start the lookup again, and it is
	 * cleared once a result or an error is shown.
	 */
	AudioItem pendingItem;
	/**
	 * Holds whichever lookup onPrepareDialog started, so the progress dialog's cancel listener and
	 * onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last uri remembered as failing, written by StreamInfoListener.onError and compared by
	 * isNewBadHtml. It is volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String streamError;
	/**
	 * Station index: -1 until onCreate asks StationNames for the default, then passed to
	 * StationNames.getName when share text falls back to the station name.
	 */
	int accentColor = -1;
	/**
	 * True while the result dialog should show: set just before dialog 2 is shown, cleared by its
	 * OK button or by cancel, and saved so onCreate knows the dialog was up.
	 */
	boolean trackInfoAvailable;
	/**
	 * Assigned in onCreate. playTrackAt, onClick and the receivers call getAdapter on it without a
	 * null check, so they rely on R.id.recycler existing in the layout.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * toolbarColor is the light swatch colour painted behind the controls; the two text colours
	 * are set by applyThemeColors.
	 */
	private int toolbarColor, primaryTextColor, secondaryTextColor;
	/**
	 * autoPlayFirst asks the first connection or list refresh to play track 0. playlistExpandable
	 * and needRefreshAction decide whether the playlist goes through the manager and whether the
	 * refresh action stays in the menu; refreshAnimating defers the animation until the menu item
	 * exists. serviceBindPending covers the gap between bindService and onStop. The canSet and
	 * canShare flags gate both adding and handling row menu entries; blinkOn is the next
	 * visibility state of the time label.
	 */
	private boolean autoPlayFirst, playlistExpandable, retainingInstance,

	needRefreshAction, refreshAnimating, cacheBound, serviceBound, serviceBindPending, canSetRingtone,

	canSetNotificationSound, canSetAlarmSound, canShare, showShareAction, blinkOn;

	/**
	 * Last title passed to setTrackTitle, kept even when the view is missing so it can be saved as
	 * "StatusText" and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * A value of -1 means no permission request is pending.
	 */
	private int autoPlayTrack, pendingPermissionType = -1, pendingPermissionArg = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Set from the binder in the connection callbacks; audioService is also nulled in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The latest cache reconciliation run; replaced by each new run and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Built once in the constructor and reused for every bind and unbind, since unbindService must
	 * receive the same connection object that bindService was given.
	 */
	private ServiceConnection audioConnection, cacheConnection;
	private BlinkTimer blinker;
	/**
	 * A null receiver means not registered: onStart registers only null ones and onStop
	 * unregisters and nulls them, so each is registered at most once between start and stop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Toast toast;
	/**
	 * Looked up lazily with findViewById and kept; onCreate attaches this activity as their click
	 * listener.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed from the menu.
	 */
	private MenuItem refreshItem;

	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop, so the
	 * progress code also handles its absence.
	 */
	private SeekBar progressBar;

	/**
	 * trackTitleView doubles as a refresh flag: updatePlaybackUi sets the now-playing title only
	 * while it is null.
	 */
	private TextView trackTitleView, currentTimeView;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Assigned in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager broadcastManager =
			null;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; lookup
	 * results are shown through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The activity's playlist. It may be swapped for the service's object on connect, or for the
	 * manager's list when a load or expand finishes; the adapter is re-pointed each time.
	 */
	private Playlist playlist;
	private CacheSession cacheHolder;

	/**
	 * Only fields, connections and runnables are set up here; nothing is bound until onStart.
	 */
	public Radio76615() {
		super();
		toast = null;
		// The default text colour is white with alpha 0xDF, 223 of 255 (about 87 %).
		primaryTextColor = secondaryTextColor = 0xDFFFFFFF;
		streamType = PlayerType.STREAM;
		autoPlayTrack = -1;
		playlist = null;
		cacheHolder = null;
		serviceBound = false;
		serviceBindPending = false;
		cacheBound = false;
		canSetRingtone = false;
		canSetNotificationSound = false;
		canSetAlarmSound = false;
		canShare = true;
		showShareAction = true;
		blinkOn = false;

		// On connect the UI is refreshed, a paused blink resumes, the playlists are reconciled and
		// any pending auto-play runs. Disconnection only clears serviceBound; serviceBindPending
		// stays set until onStop.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				// If the service has no playlist, it is given this one. If it already plays a
				// matching one, the activity adopts the service's object, so both share the
				// current index and state.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				// audioService may still be null after the get, so every use below is guarded.
				serviceBound = true;
				// updatePlaybackUi acts only once the service holds a playlist matching this one,
				// so before the reconciliation below it may do nothing.
				updatePlaybackUi();
				if (audioService != null) {
					if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						// Player type 3 is also sent as the PLAYER_TYPE extra in the intents
						// below. Keep the values in step.
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(getDisplayedTrackLocal());
					} else {
						// A service holding a different playlist is left alone: its playlist,
						// player type and auto-play setting are not changed.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(getDisplayedTrackLocal());
							// The adapter is re-pointed at the adopted object so the rows show the
							// service's current index.
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A track requested by the launching intent wins over autoPlayFirst. Both are
					// reset so a reconnect doesn't start playback again.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else {
						if (autoPlayFirst) {
							playTrackAt(0);
							autoPlayFirst = false;
						}
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
		// On connect the cache service gets its current file and a prefetch request, then a
		// reconciliation run starts. Disconnection clears the bound flag and cacheHolder.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
				cacheService.prefetch("Radio76615_cache.dat");
				// A new task each time, because an AsyncTask instance can be executed only once;
				// the field keeps the latest run for onStop to cancel.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio76615.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				cacheHolder = null;
			}
		};
		// Each tick flips the time label between visible and invisible. The flag is toggled after
		// the view is set.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Ticks that come before the time view has been looked up do nothing, and blinkOn
				// then stays unchanged.
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// The updater reschedules itself every 1000 ms only while the service is playing. A
		// position of -1 means no position and is shown as "0:00".
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Nothing runs without a service, and the loop ends by itself once playback stops,
				// since it re-posts only while isPlaying.
				if (audioService != null) {
					if (progressBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							progressBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							progressBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							progressBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * The parts that are present are joined after the title, and the uri follows. For example,
	 * title "Song", album "A" and year "1999" with no artist give "Song (A, 1999) " plus the uri.
	 * With no title, only the uri is used.
	 */
	private String describeTrack(AudioItem item) {
		// The parts are collected here and wrapped in the listening_to string at the end, whatever
		// they hold. A title "Song" with only artist "B" gives "Song (B)"; a title with no other
		// field gives just "Song".
		String results = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album, artist = item.artist, year = item.year;
				boolean haveAlbum = album != null && album.length() > 0,
						haveArtist = artist != null && artist.length() > 0,
						haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					results += title + " (";
					if (haveAlbum) {
						results += album;
						if (haveArtist) {
							results += ", " + artist;
						}
						if (haveYear) {
							results += ", " + year;
						}
					} else {
						if (haveArtist) {
							results += artist;
							if (haveYear) {
								results += ", " + year;
							}
						} else {
							if (haveYear) {
								results += year;
							}
						}
					}
					results += ")";
				} else {
					results += title;
				}
				// For a titled item the uri is appended only when hasShareableUri allows it; an
				// untitled item uses any non-empty uri.
				if (item.hasShareableUri()) {
					if (results.length() > 0) {
						results += " ";
					}
					results += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					results += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, results);
	}

	/**
	 * Types 1, 2 and 3 map to ringtone, notification and alarm. The type is also used as the
	 * permission request code, so onRequestPermissionsResult can tell them apart. The pending
	 * fields hold the choice until that callback arrives.
	 */
	private void ensureStoragePermissionThenSet(final int type, final int position) {
		// The choice is recorded before the check, because both request paths read it back later,
		// in the rationale dialog or in onRequestPermissionsResult.
		pendingPermissionType = type;
		pendingPermissionArg = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// On the immediate path no callback follows, so the pending choice is cleared here.
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
		} else {
			// When a rationale is wanted, the request runs only after the user confirms; its
			// request code is pendingPermissionType, which still holds type at that point.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio76615.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
							}
						});
			} else {
				// Otherwise the request goes out at once with type as its request code, and the
				// pending choice waits for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { permission }, type);
			}
		}
	}

	/**
	 * The load is asynchronous. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		// The max age travels as an extra; onCreate passes one day or 0 and onRestart one day.
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.LOAD", null, this,
				Radio76615_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Pending task and item are cleared first, so a restore after this point won't start a second
	 * fetch. Dialog calls are posted to the handler created with the activity.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds it again through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// This compares by reference with the shared empty instance. Only a real
					// result builds the listener and bitrate summary.
					if (info != null && info != StreamInfo.empty()) {
						String lineSepVal = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With a song title the dialog name is the item title, a blank line,
							// then the song title.
							trackInfoName = item.title + lineSepVal + lineSepVal + info.getSongTitle();
						} else {
							trackInfoName = item.title;
						}
						// A non-zero status picks the online text; the summary lists status,
						// current and unique listeners, peak, maximum and bitrate, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ lineSepVal
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + lineSepVal
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSepVal
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSepVal
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoName = item.title;
					}
					trackInfoExtra = shoutcast;
					// Artist, album and year are reset to empty so onPrepareDialog hides those
					// sections for this kind of lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the playlist item, not from the stream.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoAvailable = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The local and service playlists can be distinct objects, so both are updated. The mode is
	 * persisted by enum name with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode reads this key before anything else, so the next toggle in
				// onClick sees the mode just set.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both copies are updated here too, and the mode is persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service takes the mode through its setter, while the local copy is written
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirm,
								   DialogInterface.OnCancelListener cancel) {
		// Both buttons share one listener, which tells them apart by its which argument; back or
		// an outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirm).setNegativeButton(android.R.string.cancel, confirm).setOnCancelListener(cancel).create().show();
	}

	/**
	 * The pause button shows only while playing and the service plays this playlist. Play shows in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Example: isPlaying true while the service plays another playlist gives playing false, so
		// the play button stays visible.
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when no cache service is bound or the path is empty.
	 */
	private boolean cacheFileExists(String filePath) {
		// The record's file name is resolved through the cache service before the disk check.
		// CacheSyncTask calls this from its background thread.
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * A null uri never counts as new. streamError survives rotation under the "LastBad7Html" key.
	 */
	private boolean isNewBadHtml(String htmlResponse) {
		// Example: with streamError "x", a uri "x" gives false and the info dialog opens without a
		// network call; while streamError is null, every non-null uri counts as new.
		return htmlResponse != null && !htmlResponse.equals(streamError);
	}

	/**
	 * The answer comes back through onActivityResult under SETTINGS_PERMISSION (50), which stays
	 * apart from the sound request codes 1 to 3.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		// The choice is held across the trip to the system settings screen; onActivityResult
		// resumes the chain with ensureStoragePermissionThenSet.
		pendingPermissionType = type;
		pendingPermissionArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package name, which has
								// to match the application id.
								intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
								startActivityForResult(intent, SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
					}
				});
	}

	// Hands the loaded playlist to the audio service, keeping the current track when it matches
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service and a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds a list equal to the local one, the index step is
				// skipped. When it holds an unrelated playlist, the method returns and the service
				// keeps its own list.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused only if it still points at the item being
					// played. Otherwise the item is looked up in the new playlist, first by item
					// and then by uri.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(
							currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Example: the service list's index 2 no longer holds the playing item Y;
						// Y is found at 4 in the new list, so the new list's current index becomes
						// 4.
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied so the new list shows the same playing or paused
				// marker as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist; the new list is then handed over
			// without any index or state copying.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace each other instead of queuing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with empty text; later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A foreColor of -1 means the colour is read from the toolbar theme. If that theme attribute
	 * is missing, the previous primary colour stays. The secondary colour falls back to the
	 * primary.
	 */
	private void applyThemeColors(int foreColor) {
		int attr;
		Context theme;
		// Example: onCreate passes -1, so the toolbar theme's text colour is used;
		// onToolbarSwatchReady passes the dark swatch colour, which replaces it unless that is -1
		// too.
		if (foreColor == -1) {
			attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				theme = ThemeUtils.getThemedContext(this, attr);
				foreColor = ThemeUtils.getTextColor(theme);
				primaryTextColor = foreColor;
			}
		} else {
			primaryTextColor = foreColor;
		}
		secondaryTextColor = primaryTextColor;
		attr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			theme = ThemeUtils.getThemedContext(this, attr);
			// The secondary colour is the theme's accent colour, with the primary colour given as
			// its fallback.
			secondaryTextColor = ThemeUtils.getAccentColor(theme, primaryTextColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, so each icon keeps its shape and
		// takes the primary colour; the title and time text take the same colour.
		ImageView imgPlay = (ImageView) findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgPause = (ImageView) findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTextColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryTextColor);
		}
		ImageView imgStop = (ImageView) findViewById(R.id.stop);
		if (imgStop != null) {
			imgStop.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, telephony present for ringtones. The work itself is handed to SetRingtoneService.
	 */
	private void setAsSound(final int position, final int type) {
		// Example: position 5 of a six-item playlist, storage mounted, a non-live item and
		// TYPE_ALARM skip the telephony test and start SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, its playlist folder and the RingtoneManager type travel as
						// extras; the outcome comes back on the RINGTONE_SET or ERROR broadcasts
						// registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and kept; if the layout has no time view, the text is
		// dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		// The local index moves first; if the adapter has no item at this position or no service
		// is bound, nothing else happens.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Auto-play on load is switched off here; playback is started by the play intent
				// carrying TRACK_INDEX.
				audioService.setAutoPlayOnLoad(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi fetch the
				// now-playing text again. That method only sets the title while the view is null.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					// The same play intent is used for binding, and onServiceConnected then
					// refreshes the UI; when already bound, the UI is refreshed at once.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when no title view exists, so it is still saved and compared
		// later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getSoundTypeLabel(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventPrefix() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The template playlist is published through the manager's static slot before the service
	 * starts. The service expands it from the resource arrays and saves the result. Repeat is
	 * always OFF here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76615_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio76615_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76615_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76615_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76615_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76615_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING is true here; the receiver's PLAYLIST_EXPANDED branch, unlike its
		// PLAYLIST_LOADED branch, sends no save request of its own.
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and reused after that. The scroll position comes from
	 * "listIndex", written by savePlaylistState.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, Radio76615.this, this, playlist,
					R.layout.audio_list_row_radio76615));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int listIndex = 0;
		// The scroll position comes from the activity-private preferences, while shuffle and
		// repeat live in the shared audio preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (cacheService != null) {
			// The list may have changed, so the cache records are reconciled again whenever a
			// cache service is bound.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		if (playlist != null && audioService != null) {
			// Auto-play needs both a playlist and a bound service; otherwise autoPlayTrack and
			// autoPlayFirst wait for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this isPreparing() || (isPaused() && !matches). A service
				// already playing something keeps playing; it is not taken over.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(autoPlayTrack);
				}
				// The pending track is consumed even when nothing was started, so a later refresh
				// won't replay it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				// Example: a service paused on a different playlist gives matches false, so track
				// 0 starts; a service paused on this playlist is left paused.
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A light colour of -1 leaves the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		// Example: lightColor -1 and darkColor -1 keep the controls' background and apply the
		// toolbar theme colours.
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkColor);
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes are kept in this named file, separate from the activity's own
		// getPreferences store.
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Order: stored PLAYLIST_MODE, then the local playlist, then the service, then SEQUENTIAL.
		// A stored "SHUFFLE" wins even if the playlist says SEQUENTIAL; a stored name that is no
		// ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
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
	 * This is always false, so the service never auto-starts from these calls.
	 */
	private boolean getDisplayedTrackLocal() {
		return false;
	}

	/**
	 * NO_POSITION is stored as 0 so the restore never scrolls to -1.
	 */
	private void savePlaylistState() {
		// Nothing is written before onCreate has made the layout manager.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Besides the scroll position, the playback state name and the current
						// index are stored.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates and the broadcast receiver are gated on this. It needs a bound service
	 * holding a playlist that matches ours.
	 */
	private boolean isPlayingPlaylist() {
		// Example: a service holding a different playlist, or none, gives false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23, write-settings access is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 the per-app system setting decides.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item doesn't exist yet, the flag asks onCreateOptionsMenu to start the
	 * animation later. Once started, the flag is cleared.
	 */
	private void startRefreshAnimation() {
		// The animation is shown by expanding the refresh item's action view and ended by
		// collapsing it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is cleared even without an item, so a deferred start is dropped.
		refreshAnimating = false;
	}

	private void updatePlaybackUi() {
		// Nothing changes while no service is bound or it plays another playlist.
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is refreshed only after a caller has nulled trackTitleView, as
					// playTrackAt and onStop do. Otherwise the broadcast receiver keeps it
					// current.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text = position != -1 ? TimeFormatter.format(position) : "0:00";
					setCurrentTimeText(text);
					if (audioService.isPlaying() && currentTimeView != null) {
						// Removing before posting keeps a single updater loop when this runs
						// repeatedly, for example on connect and again on the Playing broadcast.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					// With no track the time shows 0:00 and the title is left as it was.
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is handed over through the static slot, so it must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.action.SAVE", null, this,
				Radio76615_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio76615_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id selects the action and the item id carries the list position.
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An out-of-range position gets no entries at all, not even a header.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the test in setAsSound.
			if (canSetRingtone && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * This task reconciles cache records with the network and playback state. A kept file stays
	 * kept only with the file present. A downloaded, unkept file becomes kept under the
	 * same condition, or else is reset to NONE. Queued items are re-enqueued when online. PLAYING
	 * or STREAMING marks are moved to STOPPED on every track except the current one.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist, services and
		 * cacheFileExists from the background thread.
		 */
		Radio76615 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// The download check is read once per run; items left QUEUED while it is false are
				// picked up by a later run.
				boolean onNet = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist no item is current, so every PLAYING
					// or STREAMING mark below is reset.
					AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int index = 0; index < count; ++index) {
						// Cancellation is checked per item so onStop's cancel ends the loop
						// promptly.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// Example: a kept record whose file was deleted loses its kept
									// flag.
									if (!activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (activity.cacheFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are enqueued only if downloadable and not live
								// streams; while downloads are allowed, the stale-mark check below
								// is skipped for QUEUED records.
								if (onNet && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!matches || !isCurrent) {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track's status mirrors the service: STREAMING while
							// buffering, PLAYING otherwise, PAUSED when paused.
							if (matches && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only kept and downloaded records are reconciled; queue and
					// playback marks are left alone.
					int count = playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									} else {
										activity.cacheService.setItemFlag(uri, false);
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (activity.cacheFileExists(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// The result is true only if some record changed. onPostExecute then refreshes the
			// list once.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread. A run cancelled by onStop is skipped, and an unchanged cache
			// causes no redraw.
			boolean refresh = (Boolean) result;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76615_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the system write-settings screen, continue to the storage permission step
	 * only if the permission was granted and a choice is still pending.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SETTINGS_PERMISSION:
				// When granted, the storage step runs only if both pending values are still set;
				// when refused, the choice is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
						ensureStoragePermissionThenSet(pendingPermissionType, pendingPermissionArg);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionArg = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the current playlist to the service, with index 0 when there is none. Previous
	 * and next move only the local cursor when the service plays another playlist.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			// The intent is built per branch; some branches start a service, others only move the
			// local list.
			Intent intent = null;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The whole playlist is handed over before the play intent, with player type 3
					// set on the service and also sent as an extra.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// Without the service on this playlist, only the local cursor moves and
						// the rows are redrawn; no playback starts.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode
				// first.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the switch
				// starts from OFF, so a tap sets ONE_TRACK on the service and in the preferences
				// only.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// Group ids pick the action and item ids carry the row position, as set in
		// onCreateItemContextMenu.
		int groupId = item.getGroupId(), itemId = item.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (groupId) {
			case 1:
				// set as ringtone
				if (canSetRingtone) {
					// Write-settings access comes first: with it the storage step runs now;
					// without it the system settings screen opens and onActivityResult resumes the
					// chain.
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				// set as notification sound
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				// set as alarm sound
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// share
				if (canShare) {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String prefix = describeTrack(audioItem);
							// describeTrack always wraps its text in the listening_to string, even
							// when no fields were found.
							if (prefix.length() == 0) {
								prefix = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							}
							// The share goes out as a plain-text ACTION_SEND.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, prefix);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				// download and play track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Live streams and non-downloadable items are skipped without a message.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two separate ids are drawn so the play PendingIntent and the
							// playlist-load PendingIntent don't share a request code.
							// PendingIntents with the same code and equal intents resolve to one
							// shared object, and one would replace the other's extras.
							int pendingIntentId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String savedTitle = audioItem.title;
							Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this,
									AudioService.class);
							// The play intent carries the row index, player type 3, the playlist
							// id when there is a playlist, and the manager's action prefix.
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76615_PlaylistManager.getActionPrefix());
							if (savedTitle != null && !savedTitle.isEmpty()) {
								playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", savedTitle);
							}
							// The manager's load intent for the playlist file travels inside the
							// play intent as a PendingIntent of its own.
							Intent loadIntent = Radio76615_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent =
									PendingIntent.getService(this, pendingIntentId, playIntent, 0);
							if (pendingIntent != null) {
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and
								// the play PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(serviceIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								// The menu event still counts as handled even though nothing was
								// started.
								return true;
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				// download track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same split as download-and-play, without a play intent and with
							// AUTOPLAY false.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				// cancel download
				if (playlist != null) {
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the row's track.
				playTrackAt(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service plays this same playlist and the
					// item can be played.
					boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null) {
					boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// clear position
				if (audioService != null && playlist != null) {
					// The stored progress is reset to 0 whenever a cache service is bound. The
					// seek position is cleared only when the service plays this playlist.
					boolean canResetPosition = false;
					boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						canResetPosition = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
							canResetPosition = true;
						}
					}
					if (canResetPosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							// Delete goes to the bound service, or as a DELETE intent when none is
							// bound.
							cacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its guards let nothing happen.
		return true;
	}

	/**
	 * The controls stub has to be inflated before the buttons are looked up, because they live in
	 * the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart, which follows onCreate, registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76615_activity_title);
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own root id.
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null) {
				musicStub.setVisibility(View.GONE);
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
		// setHasFixedSize tells RecyclerView that adapter changes don't alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only the first onCreate of an instance asks StationNames, since the field starts at -1.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			trackInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
			streamError = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// gettingTrackInfo is true if either dialog was up, which later selects a max age of 0
			// for the load.
			gettingTrackInfo = trackInfoAvailable || pendingItem != null;
			trackInfoName = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoExtra = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The deferred refresh animation and the menu flags survive a configuration change.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launching extra is read only on a fresh start, so a rotation doesn't queue the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// The playlist is built here only when the manager is idle. While the manager is loading
		// or expanding, the result arrives through PlaylistManagerReceiver, and a second load
		// would race with it.
		if (!Radio76615_PlaylistManager.isLoading(this)) {
			// Expandability is worked out from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76615_track_types,
					R.array.Radio76615_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day. Zero is
				// passed while a track info dialog is being restored.
				startPlaylistLoad(!trackInfoAvailable && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built at once from the four resource arrays and shown
				// without any manager round-trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = PLAYLIST_PATH;
				Playlist.PlaylistExpander expanderWithRes = expander.fromResources(this,
						R.array.Radio76615_track_files, R.array.Radio76615_track_titles,
						R.array.Radio76615_track_descriptions, R.array.Radio76615_track_types);
				expanderWithRes.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderWithRes.shuffleMode = getShuffleMode();
				expanderWithRes.repeatMode = Playlist.RepeatMode.OFF;
				expanderWithRes.id = getClass().getName();
				playlist = expanderWithRes.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start during a manager operation, expandability is worked out again.
			// After a restore, the saved value is used.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76615_track_types,
						R.array.Radio76615_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is expanding, the animation starts now or when the menu appears.
			if (Radio76615_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Cancelling the progress dialog cancels the running lookup and drops the dialog so it is
	 * rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is inflated without a parent and kept in trackInfoView, so
				// onPrepareDialog fills it each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear trackInfoAvailable, so a later rotation
								// won't bring the dialog back.
								trackInfoAvailable = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoAvailable = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final Context context = this;
				ProgressDialog progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Without a running lookup, cancelling only closes the dialog and
						// pendingItem stays as it was.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// showShareAction starts true, so the share item is kept as an always-shown action with
		// its icon.
		if (showShareAction) {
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
		// The refresh action stays only for expandable playlists, and a deferred animation is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The lookup task is cancelled so its listener doesn't reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// The service reference is dropped too, so callbacks arriving after destroy find no
		// service.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items report unhandled so the superclass still sees them. Repeat items do the same
	 * when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding, so updatePlaylistView can scroll
				// back to it when the new list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text plus the uri, else from the
				// current playlist item, else from the station name.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					description = audioService.getNowPlayingText();
					if (description == null || description.length() == 0 ||
							description.equals(getString(R.string.no_track))) {
						description = "";
					} else {
						description = getString(R.string.listening_to, description);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							description = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		// Example: a shuffle item sets the mode and then returns whatever the superclass returns;
		// a handled refresh returns true without asking the superclass.
		if (!handled && super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return handled;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is written on every pause, and retainingInstance is reset.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Preparing DIALOG_GETTING_TRACK_INFO is what starts the fetch. It runs again when the dialog
	 * is restored after a configuration change, using the pendingItem read back from the bundle.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final View infoView = trackInfoView;
				// The fields are written only when a result is available and the view has been
				// created.
				if (trackInfoAvailable && infoView != null) {
					tv = (TextView) infoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoName != null && trackInfoName.length() > 0) {
							tv.setText(trackInfoName);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each section has a heading, a divider and a text view, shown or hidden
					// together by whether its field is non-empty.
					View heading = infoView.findViewById(R.id.artist_heading);
					View divider = infoView.findViewById(R.id.artist_line);
					tv = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.album_heading);
					divider = infoView.findViewById(R.id.album_line);
					tv = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.year_heading);
					divider = infoView.findViewById(R.id.year_line);
					tv = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.shoutcast_heading);
					divider = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoExtra != null && trackInfoExtra.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoExtra);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.description_heading);
					divider = infoView.findViewById(R.id.description_line);
					tv = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									// Scrolling is posted so it runs after the dialog has laid out
									// its text. An immediate scrollTo would hit an unmeasured
									// view.
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The item is read once and handed to the listener, so a later change to
				// pendingItem doesn't change which item the result belongs to.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried only if its uri differs from the last one
						// remembered as failing. Otherwise the dialog opens with empty stream info
						// and no network call.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoListener streamListener = new StreamInfoListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							pendingTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						} else {
							showTrackInfoDialog(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener fileListener = new TrackInfoListener(this, item);
						// Assets are opened as file descriptors and read by MetadataLoader; other
						// items go to FileInfoTask by uri.
						if (item.isAsset()) {
							MetadataLoader metadataLoader = new MetadataLoader(fileListener);
							pendingTask = metadataLoader;
							try {
								String uri = item.uri;
								String path;
								// Asset paths are folder/uri, or just uri when the folder is empty
								// or the playlist is not loaded yet.
								String folder = playlist != null ? playlist.folder : null;
								if (folder == null || "".equals(folder)) {
									path = uri;
								} else {
									path = folder + "/" + uri;
								}
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								AssetFileDescriptor afd = getAssets().openFd(path);
								metadataLoader.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new ItemInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(fileListener);
							pendingTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// Preparing dialog 3 with no pending item shows an error toast and removes the
					// dialog.
					if (uiHandler != null) {
						uiHandler.post(new InfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by ensureStoragePermissionThenSet. The
	 * pending choice is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * On restart the playlist is reloaded according to its stored status: EXPANDED is expanded
	 * again and SAVED is loaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Non-expandable lists need nothing on restart, and statuses other than EXPANDED and SAVED
		// start no request.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio76615_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Set when the activity is retained across a configuration change and cleared by the next
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Key names must match the ones read in onCreate. The scroll offset is captured only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// pendingItem is saved only when set, so onCreate reads null otherwise.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		// streamError is saved even when null.
		bundle.putString("LastBad7Html", streamError);
		bundle.putBoolean("ShowingTrackInfo", trackInfoAvailable);
		// The offset is read from the live view only while the dialog is available; otherwise the
		// key is absent and onCreate reads 0.
		if (trackInfoAvailable && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoName);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoExtra);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * serviceBindPending stops a second bind while a connection is still outstanding. The
	 * receivers registered here are released in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			Intent audioIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service, which the cache connection then syncs.
		if (!cacheBound) {
			// The cache service is bound with a plain component intent; cacheConnection then
			// starts a sync run.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (audioServiceReceiver == null) {
			// broadcast action
			filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// broadcast action
			filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// broadcast action
			filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// audioService isn't cleared in onStop, so this refresh can use the reference from the
		// previous connection until onServiceConnected runs.
		updatePlaybackUi();
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is idle. Cached views are
	 * nulled so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The save is sent before unbinding and unregistering, while the playlist is still
		// current.
		if (playlistExpandable) {
			if (!Radio76615_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			// The sync run is cancelled before the cache service is unbound, since it reads that
			// service from the background.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// Unbinding uses the same connection objects that onStart bound with.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updates and the blink stop here; onStart and onServiceConnected start them
		// again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}
		// Nulling trackTitleView makes the next updatePlaybackUi set the title again; the progress
		// bar is looked up again in the Stopped branch.
		trackTitleView = null;
		progressBar = null;
		// A running refresh animation is collapsed here, since the receivers are already
		// unregistered and a later PLAYLIST_EXPANDED won't stop it.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A single instance is built in the constructor, so removeCallbacks with it matches every
	 * earlier post.
	 */
	private Runnable progressUpdater;

	@Override
	protected void setContentView() {
		// The layout holds the recycler, the music controls stub and the ad container used in
		// onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcasts are ignored unless the service plays this activity's playlist.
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
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the new title, the pause button, a steady 0:00 and a
						// reset seek bar.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped resets progress and buttons, stops the blink and leaves the time
						// visible.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing refreshes title, time and the updater loop through
						// updatePlaybackUi, then stops the blink.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and blinks the time label.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their playing or paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (progressBar != null) {
					// A missing SEEK_POSITION reads as 0 and shows 0:00.
					position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text is replaced by the no_track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Fresh text is blanked while the service is stopped, so a finished track's
					// name doesn't come back.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches here, because the negated TRACK_CHANGED test holds whenever
				// the action equals ERROR; TRACK_CHANGED, though registered in onStart, has no
				// branch.
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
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
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * isPlaying is computed before the playlist is replaced, so it compares against the old list.
	 * The loaded list keeps the old list's repeat mode and gets the current shuffle mode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded lists are handled alike: modes carried over, the service synced,
			// the view updated; only a loaded list is saved back.
			if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlaying is also true when the service has no playlist at all, and the service
				// then takes the new list.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio76615_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// Saving writes the merged modes back to the file; any PLAYLIST_SAVED
					// broadcast is ignored below.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						// Same blink resume as on connect, since the service may be paused on this
						// list.
						if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// If nothing could be loaded, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio76615_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops here whether or not a list arrived.
				stopRefreshAnimation();
			} else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.Radio76615.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect; saving and loading errors and a missing
				// STATUS extra are ignored.
				String errorType = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (errorType != null) {
					// STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(errorType);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Called by name for a live stream's track info. The result goes to the owner together with
	 * the item captured when this listener was made.
	 */
	static final class StreamInfoListener implements StreamInfoTask.ResultListener {

		StreamInfoListener(Radio76615 radio, AudioItem audioitem) {
			owner = radio;
			item = audioitem;
		}

		@Override
		public final void onResult(StreamInfo streaminfo) {
			// The dialog update is posted through the owner's handler, so onResult may arrive on
			// any thread.
			owner.showTrackInfoDialog(item, streaminfo);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message in streamError; every other error code is
			// ignored.
			switch (code) {
				default:
					break;

				case StreamInfoTask.ERROR_NO_SERVER:
				case StreamInfoTask.ERROR_NOT_STATS_PAGE:
					owner.streamError = message;
					break;
			}
		}

		final Radio76615 owner;
		final AudioItem item;
	}

	/**
	 * Called by name for a file's or asset's track info.
	 */
	static final class TrackInfoListener implements TrackInfoCallback {

		TrackInfoListener(Radio76615 radio, AudioItem audioitem) {
			owner = radio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown with the new details.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// pendingTask is cleared so a later cancel or onDestroy doesn't touch a finished
			// lookup.
			owner.pendingTask = null;
			// The name always comes from the item, not from the track info.
			owner.trackInfoName = item.title;
			// When no track info arrives, artist, album and year are blank. Name and description
			// still come from the item.
			if (trackinfo != null) {
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoYear = trackinfo.year;
				owner.trackInfoAlbum = trackinfo.album;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoYear = "";
				owner.trackInfoAlbum = "";
			}
			owner.trackInfoExtra = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			// The flag is set before the pending item is cleared and before dialog 2 is shown.
			owner.trackInfoAvailable = true;
			owner.pendingItem = null;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

		final Radio76615 owner;
		final AudioItem item;
	}

	/**
	 * Posted by name when an asset cannot be opened: shows the item's own name and description.
	 */
	static final class ItemInfoRunnable implements Runnable {

		ItemInfoRunnable(Radio76615 radio, AudioItem audioitem) {
			owner = radio;
			item = audioitem;
		}

		@Override
		public final void run() {
			// Same result as a null track info, but the pending item is cleared before the fields
			// are filled, not after.
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.pendingTask = null;
			owner.pendingItem = null;
			owner.trackInfoName = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoExtra = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			// The flag is set before dialog 2 is shown.
			owner.trackInfoAvailable = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

		final Radio76615 owner;
		final AudioItem item;
	}

	/**
	 * Posted by name when track info is asked for without an item.
	 */
	static final class InfoErrorRunnable implements Runnable {

		InfoErrorRunnable(Radio76615 radio) {
			owner = radio;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Dialog 3 is removed first.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Radio76615 owner;
	}
}
