/*
 * Runs a radio-style audio screen. It lists a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps the controls, time text and list
 * in step through local broadcasts. Playback commands go to AudioService as intents. Loading,
 * expanding and saving the playlist is handed to Radio81458_PlaylistManager, whose broadcasts come
 * back through PlaylistManagerReceiver and replace the playlist field. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so those references are live only
 * between the two calls. Setting a track as a sound passes through a write-settings screen and a
 * storage permission request, with the pending request held in two fields.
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
 * The activity is its own click listener for the control buttons. It is also the adapter's item
 * click and context menu listener, so AudioListAdapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio81458 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Dialog ids passed to showDialog, which onCreateDialog and onPrepareDialog switch on.
	 * removeDialog on the progress id throws that dialog away, so the next request builds a new
	 * one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean analyticsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Background color from onToolbarSwatchReady, also painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText", and it is compared with the
	 * no_track string to decide whether a stop or an empty now-playing update blanks the title.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. Click and broadcast
	 * paths check it for null because they can run before binding completes.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * True from cacheConnection's connect callback until onStop unbinds or the service
	 * disconnects; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Latest cache reconciliation task. It is replaced on cache connect and in updatePlaylistView,
	 * and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset and texts for the track info dialog. showTrackInfo or the metadata callback
	 * sets them, and they round-trip through the saved instance state so a recreated activity
	 * shows the same dialog. A null or empty text hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, saved under "GettingTrackInfo". If it is present on
	 * restore, onCreate loads an expandable playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose statistics lookup failed with one of the two error codes
	 * checked in onError. onPrepareDialog skips the lookup for that URL and shows empty info
	 * instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist resources are expandable. The playlist then comes from a saved file
	 * or an expansion by the manager, and onStop saves it again.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * A request to show refresh progress that is waiting for the refresh menu item to exist.
	 * startRefreshProgress leaves it true only while refreshMenuItem is null.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be visible; the dialog's OK button and cancel clear
	 * it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheSession pendingCacheRequest;

	/**
	 * Looked up in the Stopped broadcast and set back to null in onStop. While it is null,
	 * progress updates write only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Holds -1 until onCreate fills it from StationNames.getDefaultIndex. Both share paths pass it
	 * to StationNames.getName for the fallback text.
	 */
	int accentColor = -1;

	/**
	 * Sound request type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission. A value of -1 means none; each way out of the flow resets both.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The one toast showToast reuses, so each new message goes into the same toast.
	 */
	private Toast toast = null;

	/**
	 * Color applied to the control icons and texts by applyToolbarColor. It keeps this starting
	 * value when no override is given and the theme has no toolbar_theme attribute.
	 */
	private int toolbarColorOverride = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * bindingRequested stops onStart from binding a second time while a bind is pending. onStop
	 * clears both flags together after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Feature switches for the matching context menu entries and their actions: ringtone,
	 * notification and alarm start off, and share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blink runnable applies on its next run; each run flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 * Background lookup results reach the dialogs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; it stays -1 if no display is found.
	 */
	private int screenRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
	 * either when the service connects or when updatePlaylistView runs with the service bound.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding that onStart or playTrack starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {

			// The binder carries the service in its serviceRef; the cast requires the bound
			// service to be an AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// Refreshes the controls at once in case the service is already playing this playlist.
			updatePlaybackUi();

			// if we're paused, start blinking the time
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// check the playlist
			if (playlist != null && audioService != null) {
				// An empty or missing service playlist is replaced by this one. A matching
				// playlist is adopted, so this screen and the service share one object and its
				// current index. A different non-empty playlist is left alone.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// this activity has a playlist but the player hasn't one yet.
					// set the player's playlist same as this
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					// don't load the track because this could announce that the player is
					// playing
					audioService.setAutoPlayOnLoad(false);

				} else {
					// check if they are the same playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Taking the service's instance means later index and state changes made
						// by the service show up in this screen's list.
						playlist = currentPlaylist;
						audioService.playerType = 3;

						// don't load the track because this could announce that the player is
						// playing
						audioService.setAutoPlayOnLoad(false);

						// update the list adapter
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A pending autoplay runs only here, after the service playlist is settled. For
				// example, AutoPlayTrack 2 plays index 2 and resets autoPlayTrack to -1, so the
				// next bind does not play it again.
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
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding from onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {

			// Once bound, the cache service is pointed at its data files, and a CacheSyncTask
			// checks the playlist's cache records against it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Radio81458_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio81458.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// pendingCacheRequest is dropped along with the flag; audioCacheService itself is not
			// cleared here.
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// toggles the time text on and off while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setTimeText has looked up the time view.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-scheduling time updater. updatePlaybackUi starts it with a one-second delay, and each
	 * run posts itself again one second later while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				// if the seekbar is showing

				if (seekBar != null) {
					// getCurrentPosition reports -1 when there is no position. The seek bar then
					// gets -1 and the text falls back to "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// The chain ends when playback is no longer playing; a later updatePlaybackUi
					// starts it again.
					if (audioService.isPlaying()) {
						// if playing, schedule another update in 1 second
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// no seekbar, just the time text
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// if playing, schedule another update in 1 second
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text for an item: the title, then artist, album and year in parentheses joined
	 * by commas, then the URI if it is shareable, all wrapped in the listening_to string. For
	 * title "Song", no artist, album "Live" and year "1999", the inner text is "Song (Live,
	 * 1999)". An item without a title uses only its URI, and a null item yields listening_to
	 * applied to an empty string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String trackInfo = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			trackInfo = item.title;

			// check artist, album and composer - they will be either null or
			// zero-length if there is no info
			String artist = item.artist;
			String album = item.album;
			// The year field fills the third slot in the parentheses.
			String composer = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveComposer = composer != null && composer.length() > 0;

			if (haveArtist || haveAlbum || haveComposer) {
				// create the extended info
				String extendedInfo = trackInfo + " (";
				if (haveArtist) {
					extendedInfo += artist;
					if (haveAlbum) {
						extendedInfo += ", " + album;
					}
					if (haveComposer) {
						extendedInfo += ", " + composer;
					}
				} else if (haveAlbum) {
					extendedInfo += album;
					if (haveComposer) {
						extendedInfo += ", " + composer;
					}
				} else {
					extendedInfo += composer;
				}
				extendedInfo += ")";
				trackInfo = extendedInfo;
			}

			if (item.hasShareableUri()) {
				if (trackInfo.length() > 0) {
					trackInfo += " " + item.uri;
				} else {
					trackInfo = item.uri;
				}
			}
		} else {
			trackInfo = "";
			if (item != null) {
				if (item.uri != null && item.uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		String nowPlayingText = getString(R.string.listening_to, trackInfo);
		return nowPlayingText;
	}

	/**
	 * Each entry uses the track position as its item id and a group number as its action: 6 info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An invalid
	 * position gets no entries and no header.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the switch and a phone-capable device, as hasTelephony
			// reports it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Below API 23 the method returns true without asking. From API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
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

	/**
	 * Second stage of the sound flow, reached once writing settings is allowed. It records the
	 * request, then either runs setTrackAsSound at once when storage write permission is held, or
	 * asks for that permission. requestType is used as the request code so
	 * onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void setTrackAsSoundWithPermission(final int requestType, final int position) {
		permissionRequestType = requestType;
		permissionRequestIndex = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// check if we should display a rationale for the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog makes the system request only from its OK button. The
				// negative button or a cancel drops the pending request.
				String msg = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// clicked "OK" to proceed with the permission request
								ActivityCompat.requestPermissions(Radio81458.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
										, permissionRequestType);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// reset the tracking
								permissionRequestType = -1;
								permissionRequestIndex = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestIndex = -1;
					}
				};

				showPermissionDialog(msg, clicker, cancelListener);
			} else {
				// User has not yet been asked for permission -- go ahead and ask
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// we already have permission -- execute the task that follows the permission
			switch (requestType) {
				// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does
				// nothing here but still resets the tracking.
				case 1:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// now reset the tracking
			permissionRequestType = -1;
			permissionRequestIndex = -1;
		}
	}

	/**
	 * First stage when writing settings is not allowed. A dialog explains the need, and its OK
	 * button opens this app's write-settings screen with request code 50; onActivityResult checks
	 * the permission again when the user returns.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position) {
		permissionRequestType = requestType;
		permissionRequestIndex = position;

		String msg = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// clicked "OK" -- start the Write Settings screen so the user can enable
						// the permission
						Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry on the settings screen.
						writeSettingsIntent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// reset the tracking
						permissionRequestType = -1;
						permissionRequestIndex = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestIndex = -1;
			}
		};

		showPermissionDialog(msg, clicker, cancelListener);
	}

	/**
	 * Checks run in order and stop at the first failure with a toast: external storage mounted, a
	 * playlist, an item at the position, not a live stream, and for ringtones a phone-capable
	 * device. If all pass, the item, the playlist folder and the sound type go to
	 * SetRingtoneService, whose outcome arrives as a local broadcast.
	 */
	private void setTrackAsSound(final int position, final int soundType) {

		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!isMounted) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only request code 50 from requestWriteSettingsPermission is handled. The result code is not
	 * used because the permission is checked directly. On success, the saved request resumes at
	 * the storage permission stage; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// re-check permission to write settings
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// if we have the permission, try again to set this file as a sound
				if (permissionRequestType != -1 && permissionRequestIndex != -1) {
					setTrackAsSoundWithPermission(permissionRequestType, permissionRequestIndex);
				}
			} else {
				// reset the tracking
				permissionRequestType = -1;
				permissionRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
	 * is ignored.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or at 0 when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;

						final Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());

						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);

						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						final Intent playIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());

						startService(playIntent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						final Intent playIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());

						startService(playIntent);
					}
					break;
				}

				case R.id.prev: {
					// When the service holds another playlist, prev and next only move this
					// screen's selection and redraw the list; no playback starts.
					if (isPlayingThisPlaylist()) {
						final Intent playIntent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());

						startService(playIntent);
					} else {

						boolean updated = false;
						if (playlist != null) {
							playlist.previous();
							updated = true;
						}

						if (updated) {
							// notify the adapter in case anything changed
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// no playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next: {
					if (isPlayingThisPlaylist()) {

						final Intent playIntent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());

						startService(playIntent);
					} else {
						boolean updated = false;
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							updated = true;
						}

						if (updated) {
							// notify the adapter in case anything changed
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							// no playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle: {
					// Toggles between SHUFFLE and SEQUENTIAL. Any mode other than SEQUENTIAL
					// switches to SEQUENTIAL.
					Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}

					break;
				}

				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
					// cycle starts from OFF, so the first tap gives ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}

					break;
				}

			}
		}
	}

	/**
	 * The item id carries the track position and the group id carries the action. Groups 1 to 4
	 * and 6 come from onCreateItemContextMenu, and groups 11 to 19 run download, playback and
	 * cache actions. An id of -1 or an unknown group goes to the superclass; every handled group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {

			case 6:
				// track info
				if (playlist != null) {
					// Both kinds of item open the progress dialog; onPrepareDialog then chooses
					// the lookup by item type.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.type.isLiveStream();
						if (isLiveStream) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

			case 1:
				// Each sound entry checks the write-settings permission first; the storage
				// permission stage follows in setTrackAsSoundWithPermission.
				if (ringtoneEnabled) {
					// check permission first
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					// check permission first
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					// check permission first
					if (canWriteSettings()) {
						setTrackAsSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								// use the station name instead
								String stationName = StationNames.getName(this, accentColor);
								nowPlaying = getString(R.string.listening_to, stationName);
							}

							// The text is shared as plain text with ACTION_SEND; startActivity
							// runs only when an intent was built.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

			case 11: {
				// download the track and play it when the download is done
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a play request for this track that is handed to the cache service
						// along with the download. Each PendingIntent gets its own request code
						// from IdGenerator, because PendingIntents with the same code and an equal
						// intent are treated as one.
						final int alarmIntentCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;

						final String trackTitle = audioItem.title;
						Intent trackIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null,
								this, AudioService.class);

						trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
						trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio81458_PlaylistManager.getPrefsName());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
						}

						// A PendingIntent that loads this screen's playlist file travels inside
						// the play request.
						Intent loadIntent =
								Radio81458_PlaylistManager.createLoadIntent(this, "Radio81458_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						trackIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

						PendingIntent alarmIntent = PendingIntent.getService(this, alarmIntentCode,
								trackIntent, 0);
						// If no PendingIntent could be made, the action ends with a toast and
						// returns before the analytics calls.
						if (alarmIntent != null) {
							// queue the track and start it playing when it is downloaded

							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, alarmIntent
								);
							} else {
								intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
										alarmIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
				// download the track without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// cancel the download
				if (playlist != null) {
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:
			// Groups 14 and 15 both play the chosen track.
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the service holds this playlist and the chosen position
			// is its current track.
			case 16:
				// pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;

					// don't load the track if it isn't loaded, because that would announce
					// that this is now the playing track
					audioService.setAutoPlayOnLoad(false);

					Intent playIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(playIntent);
				}
				break;

			case 17:
				// stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;

					// don't load the track if it isn't loaded, because that would announce
					// that this is now the playing track
					audioService.setAutoPlayOnLoad(false);

					Intent playIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(playIntent);
				}
				break;

			case 18:
				// remove the track from the cache
				if (audioService != null && playlist != null) {
					boolean removed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;

						// don't load the track if it isn't loaded, because that would announce
						// that this is now the playing track
						audioService.setAutoPlayOnLoad(false);

						// don't try to skip to the next track, just stop it
						audioService.replay();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}

						removed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						removed = true;
					}
					if (removed) {
						// make sure the list is refreshed
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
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

		return true;
	}

	/**
	 * Builds the view and picks the playlist source. It restores saved state and, on a fresh start
	 * only, reads the autoplay extra. It then either builds the playlist at once or asks the
	 * playlist manager for it, in which case the playlist arrives later by broadcast.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81458_activity_title);

		// The radio_controls layout replaces the music_controls stub. View.NO_ID keeps the
		// inflated layout's own id, and the stub is hidden if inflation returns no view.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);

			musicControls.setInflatedId(View.NO_ID);
			View ll = musicControls.inflate();
			if (ll == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is found once here and wired to onClick; updatePlayButtons repeats the
		// lookup if a field is still null.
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

		// A fixed-size RecyclerView does not resize itself when the adapter contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(this);
		}

		// load settings
		boolean gettingTrackInfo = false;
		// Reads the keys onSaveInstanceState writes; the names must match there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

			// A restored status text is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// create the playlist
		if (!Radio81458_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81458_track_types,
					R.array.Radio81458_track_files);

			if (playlistExpandable) {
				// make sure the menu makes a refresh/progress option available
				needRefreshAction = true;

				// accept a playlist up to a day old unless track info is being restored
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylistFile(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio81458/radio_playlist_404187_432666_81458";

				playlistExpander = playlistExpander.fromResources(this,
						R.array.Radio81458_track_files,
						R.array.Radio81458_track_titles,
						R.array.Radio81458_track_descriptions,
						R.array.Radio81458_track_types);
				// The class name serves as the playlist id, as in expandPlaylist, so both paths
				// give the same id.
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getCurrentShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();
				updatePlaylistView();
			}
		} else {
			// the playlist manager is already working with a playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81458_track_types,
						R.array.Radio81458_track_files);
				needRefreshAction = playlistExpandable;

			}

			// if it is expanding, make sure we are showing progress
			if (Radio81458_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio81458.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the color from the theme.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the two dialogs on their first showDialog. Their contents are filled, or the lookup
	 * is started, in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next request builds a
				// new one. Nothing is cleared when no task is running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu. Share is pinned to the action bar when shareMenuVisible is true
	 * and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem exists only while the refresh action is wanted. A progress request made
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			// hold on to the refresh item so we can animate it
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive) {
				// start the progress animation
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// remove the refresh button
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Radio81458.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup with interruption, then drops the pending item and the
	 * service reference before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener clicker, final
	DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, clicker).setNegativeButton(android.R.string.cancel, clicker).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which can be
	 * different objects. It then stores the enum name under PLAYLIST_MODE, which
	 * getCurrentShuffleMode reads first. commit writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		// make sure they're both set (one of them is probably null)
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on the service and on this screen's playlist, then stores the enum name under
	 * REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows pause instead of play only when playing is true and the service holds this playlist;
	 * while the service plays another screen's playlist, this screen still shows play.
	 */
	private void updatePlayButtons(final boolean playing) {
		boolean showAsPaused = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showAsPaused) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showAsPaused) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The list position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;

	}

	/**
	 * True for a non-null URL other than lastBadHtml; null gives false. While lastBadHtml is null,
	 * every non-null URL counts as new.
	 */
	private boolean isNewBadHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or without a file name; otherwise checks the path the
	 * service builds for that name.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shows stream info for a live item. The task fields are cleared at once, and the field and
	 * dialog changes are posted to the handler so they happen on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					final String lineSeparator = System.getProperty("line.separator");
					// With no stats, only the item title is shown. With stats, the song title
					// follows after a blank line, for example "Station", an empty line, then
					// "Song", and the stats text lists status, listeners, peak, maximum and
					// bitrate on separate lines.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status counts as online.
						String onlineStatus = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast = onlineStatus
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Stream info carries no artist, album or year, so those sections end up
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Runs before every showing of either dialog. For the info dialog it fills the sections; for
	 * the progress dialog it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text are visible only when its text is
			// non-empty; an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View line = trackInfoView.findViewById(R.id.artist_heading);
				View header = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.album_heading);
				header = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.year_heading);
				header = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				header = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.description_heading);
				header = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// make sure the scroller is scrolled to the saved location
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// start the task that gets the track info
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream gets a statistics lookup unless its URL already failed.
					// onResult shows the info, while onError only records the URL.
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(final StreamInfo info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only codes -3 and -1 keep the failed URL in lastBadHtml.
								if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
									lastBadHtml = url;
								}
							}
						});
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}

					// this stream already failed -- don't retry
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}

				pendingItem = audioItem;
				// One listener serves both the asset lookup and the remote lookup. It copies the
				// fields, clears the task state, and posts the dialog update to the handler.
				final TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// Without track info, artist, album and year are blank.
						final String title = trackInfo != null ? trackInfo.title : null;
						final String artist = trackInfo != null ? trackInfo.artist : "";
						final String album = trackInfo != null ? trackInfo.album : "";
						final String year = trackInfo != null ? trackInfo.year : "";
						infoTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								// A missing or empty metadata title falls back to the playlist
								// title.
								trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};

				// Assets are opened relative to the playlist folder: folder "music" and URI
				// "a.mp3" give "music/a.mp3", while a null or empty folder leaves the URI as is.
				// If opening fails, showTrackInfo runs with null info, which still shows the title
				// and description.
				if (audioItem.isAsset()) {
					MetadataLoader assetTask = new MetadataLoader(listener);
					infoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}

				// Every other item is read by FileInfoTask from its URI.
				FileInfoTask remoteTask = new FileInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// the handler's next turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed by setTrackAsSoundWithPermission, and the track
	 * position comes from the saved field. The pending request is reset on every path, including
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// reset tracking
		permissionRequestType = -1;
		permissionRequestIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's status decides what happens: EXPANDED expands
	 * again, and SAVED reloads the file with a limit of 86400000 ms, which is 24 × 60 × 60 × 1000,
	 * one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// check if we need to expand or refresh the playlist
			PlaylistStatus status = Radio81458_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// this activity may have missed the broadcast
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	/**
	 * Writes the keys onCreate reads. The dialog's scroll offset is read from the live view only
	 * while the info dialog is showing; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Acquires everything onStop releases: both service bindings and three local receivers. It
	 * then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 3. bindingRequested blocks a
		// second bind until onStop clears it.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service; its connection then syncs the cache states.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so repeated starts never register twice.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date if the service is already bound.
		updatePlaybackUi();
	}

	/**
	 * Used for the shuffle and repeat settings; the list position lives separately in
	 * getPreferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: the saved PLAYLIST_MODE, then the playlist's mode, then the service's,
	 * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * private preferences. With a playlist it also stores the playback state name and the current
	 * index. updatePlaylistView scrolls back to listIndex.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// save the current scroll position and player state for this
			// playlist so it can be restored on the next visit
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null) {
					String POSITION_LIST_INDEX = "listIndex";
					prefsEditor.putInt(POSITION_LIST_INDEX, first);
					if (playlist != null) {
						String PLAYER_STATE = "playerState";
						prefsEditor.putString(PLAYER_STATE, playlist.playbackState.name());
						String CURRENT_TRACK = "currentTrack";
						prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * An override of -1 means the text color of the theme's toolbar_theme; any other value is used
	 * as given. The result tints the play, pause and stop icons and colors the title and time
	 * texts.
	 */
	private void applyToolbarColor(final int overrideColor) {
		Context backgroundColor;
		int primaryColor = overrideColor;
		if (primaryColor == -1) {
			// we weren't given an override color -- get the toolbar_theme color for the device theme
			int themeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				backgroundColor = ThemeUtils.getThemedContext(this, themeId);
				primaryColor = ThemeUtils.getTextColor(backgroundColor);
				toolbarColorOverride = primaryColor;
			}
		} else {
			// this color is the final result -- don't change it
			toolbarColorOverride = primaryColor;
		}
		// secondaryColor starts from the same color and becomes the themed accent when the theme
		// attribute resolves.
		secondaryColor = toolbarColorOverride;
		int toolbarThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			backgroundColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getAccentColor(backgroundColor, toolbarColorOverride);
		}

		ImageView tintView = (ImageView) findViewById(R.id.play);
		if (tintView != null) {
			tintView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}

		tintView = (ImageView) findViewById(R.id.pause);
		if (tintView != null) {
			tintView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColorOverride);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColorOverride);
		}

		tintView = (ImageView) findViewById(R.id.stop);
		if (tintView != null) {
			tintView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Items that set handled return true. The rest go to the superclass, whose result becomes the
	 * return value.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before the list is replaced by the expanded
				// playlist.
				savePlaylistPosition();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					final Intent playIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(playIntent);
				}
				break;
			}

			case R.id.share: {
				handled = true;

				// Uses the service's now-playing text unless it is the no_track placeholder,
				// adding the item URI when it is shareable. Without a loaded track it builds the
				// text from this playlist's current item, and as a last resort from the station
				// name.
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				String stationTitle = "";
				if (nowPlayingText.length() == 0) {
					// use the station name instead
					stationTitle = StationNames.getName(this, accentColor);
					nowPlayingText = getString(R.string.listening_to, stationTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Empty or null text shows nothing; the single toast is created on first use and then reused.
	 */
	private void showToast(final String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Saves an expandable playlist only when the manager is neither saving nor expanding, then
	 * releases everything onStart acquired.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio81458_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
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
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views forces new lookups, and a null trackTitleView also lets
		// updatePlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81458_activity_title);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The primary color is passed on
	 * as is, so -1 there also means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int primaryColor) {
		// use the background to tint the player controls
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout llTrackInfoControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llTrackInfoControls != null) {
				llTrackInfoControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(primaryColor);
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Looks up the time view once and keeps it; the blink and progress code rely on this field.
	 */
	private void setTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the index, then plays only if the adapter has an item at that index and the service
	 * is bound. Nulling trackTitleView makes the next updatePlaybackUi rewrite the title from the
	 * service. If the binding was lost, the play intent is reused to bind again, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrack(final int index) {
		int trackIndex = index;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null) {
			// start playing
			if (audioService != null) {
				// set the playlist
				audioService.setPlaylist(playlist);

				audioService.playerType = 3;

				// don't load the track if it isn't loaded, because that would announce that this is
				// now the playing track
				audioService.setAutoPlayOnLoad(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				trackTitleView = null;

				if (!serviceBound) {
					bindingRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when
	 * trackTitleView is null. Any queued progress run is removed before a new one is posted, so
	 * only one chain runs.
	 */
	private void updatePlaybackUi() {
		// check if we have a service and whether it is playing this playlist
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					// update the track title, position and time text
					if (trackTitleView == null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int currentPosition = audioService.getCurrentPosition();

					// update the time text
					String timeText;
					if (currentPosition != -1) {
						timeText = (TimeFormatter.format(currentPosition));
					} else {
						timeText = ("0:00");
					}
					setTimeText(timeText);

					if (audioService.isPlaying()
							&& currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				// update the Play/Pause button
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * False without a service or without a playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null) {
			return false;
		}

		boolean isFromThisPlaylist = false;
		if (playlist != null) {
			isFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isFromThisPlaylist;
	}

	/**
	 * Prepares a newly loaded playlist to replace the service's copy, and returns untouched if the
	 * service holds another playlist. The service's index is kept when its item matches the
	 * service's current item. Otherwise the current item is searched in the new playlist, first as
	 * an item and then by URI, and -1 leaves the selection unchanged. The playback state is copied
	 * over, and the new playlist is handed to the service.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// the service has a playlist for another activity -- leave it alone
						return;
					}

					// find the current track on the service playlist
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						// try to select the track that was selected on the service
						AudioItem selectedItem = audioService.getCurrentItem();

						if (selectedItem != null) {
							currentTrack = newPlaylist.indexOf(selectedItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// select the corresponding track
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// carry over the playback state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);

			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to expand this screen's resource arrays and save the result to
	 * Radio81458_playlist.json; the answer comes as PLAYLIST_EXPANDED or ERROR. The manager first
	 * gets an empty playlist built with the same id and modes as in onCreate. Refresh progress
	 * runs until the broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio81458_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio81458/radio_playlist_404187_432666_81458";

		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getCurrentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();

		Radio81458_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio81458_track_files);
		// string resources
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio81458_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio81458_track_descriptions);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio81458_track_types);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
				"Radio81458_playlist.json");

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist and scrolls to the remembered row. It then starts a cache check
	 * and any pending autoplay.
	 */
	private void updatePlaylistView() {

		// make sure the view is ready to display a playlist
		if (recyclerView == null) {
			return;
		}

		// update the recycler view's adapter to the new playlist
		if (recyclerView.getAdapter() == null) {
			// The adapter receives this activity three times: as context, as click listener and as
			// context menu listener.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio81458
			));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the remembered position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			String POSITION_LIST_INDEX = "listIndex";
			int first = settings.getInt(POSITION_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(first);
			}
		}

		// A changed playlist needs its cache states checked again.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = this;
			cacheSyncTask.execute();
		}

		// start autoplay if it was requested
		if (playlist != null && audioService != null) {
			// Autoplay runs only if the service is stopped, or paused on another playlist. &&
			// binds tighter than ||, so a service paused on this same playlist does not autoplay.
			if (autoPlayTrack >= 0) {
				boolean isSameOnPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSameOnPlayer) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSameOnPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSameOnPlayer) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist rather than the intent;
	 * PLAYLIST_SAVED confirms the save.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.SAVE", null,
				this, Radio81458_PlaylistManager.class);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81458_playlist.json");
		Radio81458_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 * maxAgeMillis goes to the manager unchanged.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.action.LOAD", null,
				this, Radio81458_PlaylistManager.class);

		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio81458_playlist.json");
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item exists, its action view is expanded. Before the menu exists,
	 * progressActive stays true so onCreateOptionsMenu starts the progress later.
	 */
	private void startRefreshProgress() {
		boolean start = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}

		progressActive = start;
	}

	/**
	 * Collapses the progress view if the item exists and clears any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Returns "radio_event": "Radio" in lower case plus "_event".
	 */
	private static String getEventName() {
		final String itemLabel = "Radio";
		return itemLabel.toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts; a loaded or expanded playlist replaces the
	 * playlist field.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();
			// isPlaylistPlaying is computed against the old playlist, before it is replaced. A
			// service with no playlist also counts.
			if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// merge the current status if the playlist is already playing
				boolean isPlaylistPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat mode is kept from the old playlist and shuffle comes from
				// getCurrentShuffleMode, so a reload keeps both choices.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist newPlaylist = Radio81458_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					updatePlaylistView();

					// save it again
					savePlaylistFile();

					// Only then does the service take the new object.
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// if we're paused, start blinking the time
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// merge the current status if the playlist is already playing
				boolean setAudioServiceForNonPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

				Playlist newPlaylist = Radio81458_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					updatePlaylistView();

					if (setAudioServiceForNonPlayingPlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				// Progress stops even when the manager had no playlist to give.
				stopRefreshProgress();
			} else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do after saving
			} else if ("com.dorvavia.Disco.Radio.Radio81458.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra(
						"com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					// Only ERROR_EXPANDING has a visible effect, which is stopping the progress.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and the player's
	 * state, on a background thread, then redraws the list if anything changed. It reads the
	 * activity's fields through radio, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio81458 radio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {

			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			boolean changed = false;

			// only check when we have a playlist and a cache service
			if (playlist != null && radio.audioCacheService != null) {
				// Queued tracks are re-queued only while NetworkState allows downloads.
				final boolean canDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					// While the player holds another playlist, current is AudioItem.empty(), so no
					// track here counts as current.
					boolean isPlayingThisPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());

					// get the track that is (or was) playing
					AudioItem current = isPlayingThisPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = playlist.size();

					// isCancelled is checked on every pass, so cancelling in onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String trackUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(current);

						if (radio.audioCacheService.contains(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);

							// Reconciles the cached flag with the file. A cached record without
							// its file loses the flag. A DOWNLOADED record gains the flag when its
							// file is there, and falls back to NONE when it is not.
							if (cacheItem.cached) {
								// cached -- check that its file is still there
								if (!radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(trackUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(trackUri, true);
								} else {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// A PLAYING or STREAMING record for a track that is not the player's
							// current one is reset to STOPPED.
							if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// make sure queued tracks are still in the download queue
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									radio.audioCacheService.enqueueDownload(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrentTrack)) {
								radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// update the playback state of the current track
						if (isPlayingThisPlaylist && isCurrentTrack) {
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the record is
							// left as it is.
							CacheItem.CacheState playbackState;
							if (audioService.isPlaying()) {
								playbackState = audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							} else if (audioService.isPaused()) {
								playbackState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							radio.audioCacheService.setItemStatus(trackUri, playbackState);
							changed = true;
						}
					}
				} else {
					// Without a bound player, only the file-presence checks run.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String trackUri = audioItem.uri;

						if (radio.audioCacheService.contains(trackUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);

							if (cacheItem.cached) {
								if (radio.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setItemFlag(trackUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (radio.isCachedFilePresent(cacheItem.fileName)) {
									radio.audioCacheService.setItemFlag(trackUri, true);
								} else {
									radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}

			// The flag is boxed as the untyped AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the main thread; a cancelled task changes nothing.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, ignoring every one of them while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// an event came in from a service that isn't ours -- ignore it
				return;
			}
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Stopped resets the seek bar and the time, shows play, and ends the blinking
					// with the time left visible.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							int progress = 0;
							seekBar.setProgress(progress);
						}

						setTimeText("0:00");

						updatePlayButtons(false);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// clear text fields if they weren't set to indicate an error
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					}

					// Preparing shows the now-playing text and the pause button at once, before
					// playback starts, and clears the time.
					case Preparing: {
						if (audioService != null) {
							String nowPlayingText = audioService.getNowPlayingText();

							setTrackTitle(nowPlayingText);
						}

						updatePlayButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// clear the time
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					}

					case Playing: {
						updatePlaybackUi();

						updatePlayButtons(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused shows play and starts the time blinking.
					case Paused: {
						updatePlayButtons(false);

						if (blinkController != null) {
							blinkController.start();
						}

						break;
					}
					default: {
						break;
					}

				}

				// make sure the caching indicators are updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;

			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// update the position and time text
				if (seekBar != null) {
					// The position comes from the broadcast and defaults to 0.
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					String timeText = (TimeFormatter.format(seekPosition));
					setTimeText(timeText);

				} else {
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					String timeText = (TimeFormatter.format(seekPosition));
					setTimeText(timeText);
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update the track title
				String trackTitle = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT"
				);

				// An empty text shows no_track. A non-empty text is blanked when playback is
				// stopped and the title is not already no_track.
				if (trackTitle == null || trackTitle.length() == 0) {
					// use the default message
					trackTitle = getString(R.string.no_track);
				} else {
					// clear the track title once playback has stopped
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				// show the error message
				String msg = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				// An error message replaces the title; without a message the title stays.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

}
