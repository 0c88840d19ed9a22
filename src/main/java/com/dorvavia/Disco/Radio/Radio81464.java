/*
 * Shows a radio station list whose tracks come from resource arrays, drives playback through a
 * bound AudioService and keeps each track's download and play status in step with a bound
 * AudioCacheService. The playlist is either built directly in onCreate or loaded or expanded by
 * Radio81464_PlaylistManager, which answers with local broadcasts. PlaylistManagerReceiver turns
 * those broadcasts into the shared playlist field, a hand-over to the service and an adapter
 * refresh. User actions go out as intents to the audio service, and its state, position and
 * now-playing changes come back as broadcasts to AudioServiceReceiver, which redraws the controls
 * and the list. onStart binds both services and registers the receivers, and onStop undoes this
 * and saves state, so code reading audioService or audioCacheService must handle null. Setting a
 * track as ringtone, notification or alarm sound passes the write-settings screen and the storage
 * permission before SetRingtoneService is started.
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
 * Acts as the click listener for the control buttons and as both item-click and context-menu
 * listener for AudioListAdapter, which receives this activity three times when
 * refreshPlaylistAdapter creates it.
 */
public class Radio81464 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	// Context menu support
	private final static int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu item uses one of these as its group id and the track index as its item id,
	 * so onContextItemSelected picks the action from the group and the track from the item id.
	 */
	private final static int MENU_GROUP_NOTIFICATION = 2;
	private final static int MENU_GROUP_ALARM = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_INFO = 6;

	/**
	 * These groups are handled in onContextItemSelected for downloading, queueing, cancelling,
	 * playing, pausing, stopping, resetting and deleting a track.
	 */
	private final static int MENU_GROUP_DOWNLOAD = 11;
	private final static int MENU_GROUP_DOWNLOAD_QUEUE = 12;
	private final static int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private final static int MENU_GROUP_PLAY_NOW = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_RESET = 18;
	private final static int MENU_GROUP_DELETE = 19;

	// Permission requests
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * The same value is stored in pendingPermissionRequest and used as the requestPermissions
	 * request code, so onRequestPermissionsResult can map the code straight back to a
	 * RingtoneManager type.
	 */
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;

	// Dialog ids
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_GET_TRACK_INFO is a progress dialog whose onPrepareDialog starts the fetch; the fetch
	 * callbacks then remove it and show DIALOG_TRACK_INFO with the results.
	 */
	private final static int DIALOG_GET_TRACK_INFO = 3;

	// Action codes for activity requests
	private final static int SETTINGS_REQUEST_CODE = 50;
	
	// Cache file
	private static final String CACHE_FILE = "Radio81464_cache.dat";

	// Playlist manager file
	private static final String PLAYLIST_MANAGER_FILE = "Radio81464_playlist.json";

	// Current player type
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Set only by onToolbarSwatchReady when it receives a primary color other than -1, and painted
	 * onto the controls container.
	 */
	private int toolbarColor; 

	// Parent checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 until onCreate takes StationNames' default index; share actions use it as a fallback name
	 * when no track text can be built.
	 */
	int appNameId = -1;
	/**
	 * Holds the PERMISSION_REQUEST_* code of a ringtone request in progress; -1 means none. It
	 * must outlive the settings screen and the permission prompt, which return through separate
	 * callbacks.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the track index of that same request, also -1 when idle; every path that ends the
	 * request resets both fields together.
	 */
	private int pendingRingtoneType = -1;

	// Service binding stuff
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or a disconnect; playTrack and onStop use it to
	 * choose between binding and using the service directly.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bind while the first has not connected; onStop clears it
	 * so the next onStart binds again.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers; only sharing is enabled
	 * by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Each receiver is non-null only while registered, which lets onStart and onStop register and
	 * unregister it exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Cache stuff
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheServiceConnection; CacheSyncTask and the cache-related menu actions fall back
	 * to startService intents or skip the work while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Only the most recent sync is kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Play list manager stuff
	private static boolean autoStartEnabled = true;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand; it
	 * decides between loading and direct building in onCreate and enables reloading in onRestart
	 * and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is played by whichever of
	 * onServiceConnected and refreshPlaylistAdapter finds both the playlist and the service ready,
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played under the same readiness rules as autoPlayTrack.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	// UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Mirrors the last text passed to setTrackTitle so it survives rotation and so stop handling
	 * can tell whether the no-track message is showing.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Toggled on each tick of progressBlinker; false means the next tick makes the time label
	 * visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Defaults used until applyToolbarColor resolves colors from the toolbar theme or the swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int accentColorOnToolbar = 0xDFFFFFFF;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu contains the refresh item; updateRefreshMenu expands it
	 * as an action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can apply it later; saved across rotation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	// Playlist
	private Playlist playlist;

	// Cache connection
	private CacheSession cacheConnection;

	// Helper objects
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created during construction on the activity's thread, so runnables posted from fetch
	 * callbacks run there and may touch dialogs and views.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	// Toast notifications
	private Toast toast = null;

	/**
	 * Builds the share text for one item. For title "Song", artist "A", empty album and year
	 * "1999" the details are "Song (A, 1999)"; a shareable uri is appended after a space, and the
	 * whole is wrapped by the listening_to string.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String track = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Without a title the item's uri alone is used, or an empty string when that is
			// missing too.
			if (title != null && title.length() > 0) {
				String artistTitle = audioItem.artist;
				String albumTitle = audioItem.album;
				// The third detail slot is filled from the item's year field.
				String genreTitle = audioItem.year;
				boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasGenre = genreTitle != null && genreTitle.length() > 0;
				String details = "";
				// Parentheses are added only when at least one detail exists, and the first detail
				// present is written without a leading comma.
				if (hasArtist || hasAlbum || hasGenre) {
					details = title + " (";
					if (hasArtist) {
						details += artistTitle;
						if (hasAlbum) {
							details += ", " + albumTitle;
						}
						if (hasGenre) {
							details += ", " + genreTitle;
						}
					} else if (hasAlbum) {
						details += albumTitle;
						if (hasGenre) {
							details += ", " + genreTitle;
						}
					} else if (hasGenre) {
						details += genreTitle;
					}
					details += ")";
				} else {
					details = title;
				}
				// The space is added only when there is text before the uri, so an item without
				// details yields the bare uri.
				if (audioItem.hasShareableUri()) {
					track = details.length() > 0 ? details + " " : details;
					track += audioItem.uri;
				} else {
					track = details;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					track = audioItem.uri;
				}
			}
		}
		// Always passes through the listening_to format, so callers receive the formatted text
		// rather than the bare track.
		track = getString(R.string.listening_to, track);
		return track;
	}

	/**
	 * The ringtoneType argument is a PERMISSION_REQUEST_* code, not a RingtoneManager type. Both
	 * values are stored before any prompt so the dialog callbacks and onRequestPermissionsResult
	 * can finish or cancel the request later.
	 */
	private void checkPermissionAndSetRingtone(int ringtoneType, int whichTrack) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = whichTrack;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is sent only after the user
			// confirms; Cancel, any other button or dismissing the dialog drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show rationale and request permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE :
									ActivityCompat.requestPermissions(Radio81464.this,
									   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE  },
									   pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE :
								default :
									pendingPermissionRequest = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio81464.this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				case PERMISSION_REQUEST_RINGTONE :
					setRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION :
					setRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM :
					setRingtone(whichTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			// With the permission already granted the work is done synchronously, so the pending
			// fields are cleared at once.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
	 * from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Restore the playlist (if there is one)
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.LOAD", null, Radio81464.this, Radio81464_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * State of the track info dialog, kept in fields because onPrepareDialog reads it and
	 * onSaveInstanceState carries it across rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; fetch callbacks compare against it to ignore results that
	 * arrive after a cancel.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream address whose stats fetch failed with no server or no stats page; isNewTrackHtml
	 * skips fetching it again.
	 */
	volatile String lastBadHtml;

	/**
	 * Takes a stream info result, clears the fetch bookkeeping and posts the dialog update to the
	 * UI thread, because fetch callbacks may arrive from a background task.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The results are shown in onPrepareDialog
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Show the results on the UI thread
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String noMeta = "";
					String infoTitle;
					// The comparison is by reference with the shared empty instance, which callers
					// pass when no fetch was made.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							// With a current song the title becomes the station title, a blank
							// line and the song, for example "Station", an empty line, then
							// "Artist - Song".
							infoTitle = item.title + lineSeparator + lineSeparator + songTitle;
						} else {
							infoTitle = item.title;
						}
						// A non-zero status shows the online text; the listener counts and bitrate
						// follow on separate lines and reuse the shoutcast field of the dialog.
						noMeta = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						noMeta += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						noMeta += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
						noMeta += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						noMeta += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
					}
					Radio81464.this.trackInfoTitle = infoTitle;
					Radio81464.this.trackInfoArtist = "";
					Radio81464.this.trackInfoAlbum = "";
					Radio81464.this.trackInfoYear = "";
					Radio81464.this.trackInfoShoutcast = noMeta;
					Radio81464.this.trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio81464.this.showDialog(DIALOG_TRACK_INFO);

					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the activity's playlist and the service's playlist, which may be different objects,
	 * then persists the mode name under PLAYLIST_MODE where getPlaylistMode reads it back.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

		// Remember the mode
		SharedPreferences prefs = getPlayerPreferences();
		// commit writes synchronously, so a following getPlaylistMode sees the new value.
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
	 * Applies the repeat mode to the service and the local playlist and saves its name under
	 * REPEAT_MODE; a toast is shown only when a message is passed, and the options menu passes
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Remember the mode
		SharedPreferences prefs = getPlayerPreferences();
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
	 * Both buttons share one listener, which tells them apart by the whichButton value; the cancel
	 * listener handles back or outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause is shown only when the caller reports playing and the service holds this playlist;
	 * otherwise play is shown. Buttons are looked up lazily because the controls are inflated from
	 * a stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Returns false for a null address or one equal to lastBadHtml; for example, after a failed
	 * fetch of an address, a second request for it returns false and the caller shows empty info
	 * instead.
	 */
	private boolean isNewTrackHtml(String infoUrl) {
		// Only fetch if the URL did not fail before
		boolean okToFetch = infoUrl != null && !infoUrl.equals(lastBadHtml);
		return okToFetch;
	}

	/**
	 * On Android 6 and later changing system sounds needs the write-settings grant, which only the
	 * system settings screen gives; onActivityResult resumes the flow with the stored pending
	 * values.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int whichTrack) {
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneType = whichTrack;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE :
							// Launch settings, allowing user to make a change
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the settings page for this application
							// package.
							intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
							startActivityForResult(intent, SETTINGS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE :
						default :
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	// Show toast message
	private void showToast(String message) {
		// One Toast is reused, so rapid calls replace its text instead of queuing several toasts.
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
	 * Passing -1 derives the accent from the toolbar theme's text color; if no theme resolves,
	 * accentColor keeps its previous value. The result tints play, pause, stop, the title and the
	 * time label.
	 */
	private void applyToolbarColor(int toolbarAccentColor) {
		if (toolbarAccentColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = toolbarAccentColor;
			}
		} else {
			accentColor = toolbarAccentColor;
		}
		// accentColorOnToolbar starts from accentColor and is replaced by the theme's accent color
		// when the toolbar theme resolves.
		accentColorOnToolbar = accentColor;
		int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColorOnToolbar = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone service for ringtones; each failure shows its own toast. Only when all pass is the
	 * work handed to SetRingtoneService.
	 */
	private void setRingtone(int whichTrack, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get audio item
				AudioItem audioItem = null;
				if (playlist.isValidIndex(whichTrack)) {
					audioItem = playlist.getItem(whichTrack);
				}

				if (audioItem != null) {
					// Ringtones are refused on devices without phone service, while notification
					// and alarm sounds are still allowed there.
					if (audioItem.type.isLiveStream()) {
						// Live stream - can't set
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneService()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Let the service set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist folder and the
						// RingtoneManager type.
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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

	private void setCurrentTime(String text) {
		// Retrieve UI widgets
		if (currentTimeView == null) {
			// Text labels
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		// Show text
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index, hands the playlist to the service and starts playback of
	 * that index. The adapter lookup only confirms the index has an item.
	 */
	private void playTrack(int whichTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(whichTrack) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio81464.this, audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", whichTrack);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch and set the service's
			// now-playing text again.
			trackTitleView = null;
			// If the service is not yet bound the started intent is also bound, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		// Retrieve UI widget
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		// Update display
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; setRingtone only passes the
	 * three handled types, and any other throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				stringId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		String event = "Radio".toLowerCase() + "_event";
		return event;
	}

	/**
	 * Builds an empty playlist shell with this screen's name, id and modes, stores it as the
	 * manager's current playlist, then sends the resource array ids so the manager fills and saves
	 * it. Progress stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81464_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio81464/radio_playlist_404187_432666_81464";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id that isSamePlaylist comparisons rely on, and it
		// matches the id used when onCreate builds the playlist directly.
		playlistExpander.id = getClass().getName();
		Playlist currentPlaylist = playlistExpander.build();
		Radio81464_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81464_track_files);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81464_track_titles);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81464_track_descriptions);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81464_track_types);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress now, or marks it pending until the options menu exists.
		updateRefreshMenu();
	}

	/**
	 * Points the adapter at the current playlist, restores the saved scroll position, starts a
	 * cache sync and handles a pending auto-play. It runs both after direct building in onCreate
	 * and after every load or expansion broadcast.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;			
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Radio81464.this, Radio81464.this, Radio81464.this, playlist, R.layout.audio_list_row_radio81464));			
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to last position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// listIndex is written by savePlaylistState in onPause and on refresh; 0 is used when
		// nothing was saved.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A sync is started only when the cache service is bound; cacheServiceConnection starts
		// its own sync once it connects.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = this;
			cacheSyncTask.execute();
		}

		// Auto-play starts only if the service is stopped, or paused on a different playlist. A
		// paused service already holding this playlist is left alone, while a stopped one always
		// starts the requested track.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is reset even when nothing was played, so a later refresh never
				// replays it.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file holding the shuffle and repeat modes chosen in this screen.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved mode name wins; otherwise the mode comes from the local playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored string is not a ShuffleMode constant name; setPlaylistMode
		// only stores name() values.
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
	 * Saves the first fully visible row and the playlist's playback state and current index to
	 * this activity's preferences; refreshPlaylistAdapter scrolls back to the saved row.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;			
		}

		// Save last position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION occurs when no row is fully visible, for example with an empty list, and is
		// stored as 0.
		if (listIndex == RecyclerView.NO_POSITION) {
			// No completely visible item
			listIndex = 0;
		}

		// Save playlist position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not audio is actually playing;
	 * many handlers use it to decide if service commands apply.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;		
	}

	/**
	 * Below Android 6 there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Assumes phone service when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
	 * no phone.
	 */
	private boolean hasPhoneService() {
		boolean phoneService = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneService = false;
			}
		}
		return phoneService;
	}

	/**
	 * Expands the refresh item's action view to show progress, or sets progressStartPending so
	 * onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Clears the pending flag in both cases, so a stop before the menu exists also cancels the
	 * deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Refreshes title, time and buttons only when the service holds this playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			// Without a prepared track the time shows "0:00" and the title is left unchanged.
			boolean prepared = audioService.hasTrack();
			if (prepared) {
				// The title is fetched only when the view reference was cleared, as playTrack and
				// onStop do, so broadcasts keep control of it otherwise.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getCurrentPosition();
				// A position of -1 means none is known and shows "0:00"; other values go through
				// TimeFormatter.
				setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				// Starts the one-second progressUpdater loop, which keeps rescheduling itself
				// while the service plays.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is filled
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.action.SAVE", null, this, Radio81464_PlaylistManager.class);
		intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILE);
		Radio81464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist that is not the same playlist as the new one,
		// the method returns without replacing it. If the service has no playlist, the new one is
		// handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while its item still equals the
					// service's current item; otherwise the current item is searched in the new
					// playlist by item, then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentAudio = audioService.getCurrentItem();
						if (currentAudio != null) {
							index = newPlaylist.indexOf(currentAudio);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentAudio.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state so the list marks the playing row correctly after the
				// swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results; each successful load or expansion replaces the
	 * shared playlist field and pushes it to the service and the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because the comparison must be
				// against the playlist the activity showed until now.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					isCurrentPlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
				}
				// The repeat mode is carried over from the old playlist and the shuffle mode comes
				// from preferences, so a reload keeps the user's choices.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio81464_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set the mode first!
					playlist = loadedPlaylist;
					// The modes are set before syncing and refreshing, so the service and the
					// adapter see them right away.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update audio service playlist
					syncServicePlaylist(playlist);

					// Update list view
					refreshPlaylistAdapter();

					// Save the playlist
					savePlaylist();

					// Hand the playlist to the service if it was showing this one
					if (isCurrentPlaylist) {
						// isCurrentPlaylist is true only when audioService was non-null, so the
						// service is present here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service restarts the blinking time label, since the refresh may
					// have recreated the view state.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that the expanded playlist is not saved here,
				// because the expand intent asked the manager to save it, and refresh progress is
				// stopped.
				boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio81464_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Set the mode first!
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update audio service playlist
					syncServicePlaylist(playlist);

					// Update list view
					refreshPlaylistAdapter();

					// Hand the playlist to the service if it was showing this one
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion failure needs action, to stop the refresh progress; load and
				// save failures are ignored.
				String statusCode = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws if the status string is not a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background to bring each cache entry of the playlist in line with the files on
	 * disk and the service's playback state. It returns whether any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		Radio81464 host;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Host fields are read once at the start and may be changed by the UI thread while the
			// task runs.
			Playlist playlist = host.playlist;
			AudioService audioService = host.audioService;
			if (playlist != null && host.audioCacheService != null) {
				// Queued downloads are resumed only when NetworkState allows downloading.
				boolean canResumeQueue = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					// Check if current playlist is playing
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist the empty item is used as the
					// current item.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					// The loop checks isCancelled on each track, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (host.audioCacheService.contains(trackUrl)) {
								CacheItem cacheItem = host.audioCacheService.getItem(trackUrl);
								if (cacheItem.cached) {
									// A saved entry keeps its flag only while its file still
									// exists on disk.
									boolean locked = isFileCached(host, cacheItem.fileName);
									if (!locked) {
										host.audioCacheService.setItemFlag(trackUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry whose file exists is flagged as cached;
									// one whose file is gone is reset to NONE. Both count as
									// changes.
									boolean locked = isFileCached(host, cacheItem.fileName);
									if (locked) {
										host.audioCacheService.setItemFlag(trackUrl, true);
									} else {
										host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The status is read from the entry fetched before the updates
								// above, so it reflects the state at the start of this pass.
								CacheItem.CacheState status = cacheItem.state;
								// Only downloadable tracks that are not live streams are queued
								// again.
								if (canResumeQueue && status == CacheItem.CacheState.QUEUED) {
									// Resume pending downloads
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !currentTrack)) {
									// The track is no longer playing -- reset its status
									host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status is rewritten from the service on every
							// pass, as STREAMING, PLAYING or PAUSED; stopped tracks are left as
							// they are.
							if (isPlayingPlaylist && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; play status is left
					// untouched.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							if (host.audioCacheService.contains(trackUrl)) {
								CacheItem cacheItem = host.audioCacheService.getItem(trackUrl);
								if (cacheItem.cached) {
									boolean locked = isFileCached(host, cacheItem.fileName);
									if (!locked) {
										host.audioCacheService.setItemFlag(trackUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean locked = isFileCached(host, cacheItem.fileName);
									if (locked) {
										host.audioCacheService.setItemFlag(trackUrl, true);
									} else {
										host.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService audioCacheService = host.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The list is redrawn only if the task was not cancelled, something changed and the
			// list view still exists.
			if (!isCancelled() && changed && host.recyclerView != null) {
				// Refresh list
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns audio service broadcasts into control and list updates, but only while the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts for other playlists
			if (!isPlaylistPlaying()) {
				return;				
			}

			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				String stateCode = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);

				// Parse state code
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);

				// Update button state
				switch (state) {
					// Preparing shows the new title, the pause button and a zero position, and
					// stops any blinking left from a pause.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// The label is forced visible because the blinker may have stopped while
						// it was hidden.
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped :
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Update state
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless nothing was shown or the no-track
						// message is showing, which is kept.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Keep the no track message
						} else {
							setTrackTitle("");
						}
						break;

					case Playing :
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// A pause makes the time label blink until another state stops it.
					case Paused :
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
				}

				// Update display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so the row for the current track
				// shows its new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when present; the time label is updated in both
				// branches.
				if (seekBar != null) {
					// Get position
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);

					// Show it
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message; while the service is stopped, other
				// text is blanked unless the no-track message is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Keep the no track message
					} else {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the bound audio service, refreshes the controls and settles which playlist object
	 * both sides share, then plays any pending auto-play track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service; get may return null, and the code after
			// this checks for it.
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService)playerBinder.serviceRef.get();
			serviceBound = true;

			// Refresh the controls for the bound service
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// Nothing is synchronised until both the local playlist and the service exist; a
			// playlist that arrives later is synced by PlaylistManagerReceiver.
			if (playlist != null && audioService != null) {
				// Ensure these playlists are identical
				Playlist serviceList = audioService.getPlaylist();
				// When the service already holds the same playlist, its instance replaces the
				// local one so both share current index and state. A non-empty service playlist
				// for another screen is left alone.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// No playlist in the service -- hand ours over
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
				}
				// Here the track plays whatever the service's state, unlike
				// refreshPlaylistAdapter, which plays only when the service is stopped or paused
				// on another playlist.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the bound cache service, points it at its data files and starts a sync so list rows
	 * show current download states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheServiceBound = true;

			// The service gets a shared current file name and this screen's CACHE_FILE to
			// prefetch.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch(CACHE_FILE);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Radio81464.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible; stopping it can leave the
	 * label hidden, so callers set it visible after stop.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				// Toggle progress bar
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Shows the service's position once a second while it plays, posting itself on the seek bar
	 * when present or else on the time label; onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int seekPosition;
			if (audioService != null) {
				if (seekBar != null) {
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					// The loop ends by itself once the service stops playing; updatePlaybackUi
					// starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}					
				} else {
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}					
				}
			}
		}
	};

	// Context menu implementation
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int whichTrack) {
		// The item id carries the track index read back in onContextItemSelected. The info entry
		// is added only for a real item, and the ringtone entry also needs phone service.
		if (playlist != null && playlist.isValidIndex(whichTrack)) {
			AudioItem item = playlist.getItem(whichTrack);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, whichTrack, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone menu item, if applicable
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, whichTrack, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			// Add notification sound menu item, if applicable
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, whichTrack, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// Add alarm sound menu item, if applicable
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, whichTrack, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// Add share menu item, if applicable
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, whichTrack, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Radio81464_activity_title);
		return title;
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
		Resources res = getResources();
		String[] parents = res.getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared static checker for the "material" key.
		boolean parentReachable = parentChecker.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handle activity results

		switch (requestCode) {
			case SETTINGS_REQUEST_CODE :
				// Back from the write-settings screen, the grant is checked again; if given, the
				// flow continues with the storage permission using the stored request and track,
				// and otherwise the request is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						checkPermissionAndSetRingtone(pendingPermissionRequest, pendingRingtoneType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// Handle back button
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators; play, pause and stop are
	 * sent to the service only when it is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Play hands the local playlist to the service first so the index sent refers to it.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Start playback
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio81464.this, audioService.getClass());
				// Without a playlist, index 0 is sent.
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio81464.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio81464.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the service only while it holds this playlist; otherwise
			// only the local playlist's current index moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio81464.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio81464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio81464.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio81464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the local
			// playlist's mode, or OFF without one.
			Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		int whichTrack = item.getItemId();
		// Items without a track index are not from the track menu and go to the superclass.
		if (whichTrack == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem audioItem;
		boolean isCurrentPlaylist;
		switch (groupId) {
			// Info stores the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case MENU_GROUP_INFO : {
				if (playlist != null) {
					audioItem = playlist.getItem(whichTrack);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				return true;
			}
			// Each sound kind first needs the write-settings grant and then the storage
			// permission; either step may pause the flow until a system screen returns.
			case MENU_GROUP_RINGTONE :
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_RINGTONE, whichTrack);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, whichTrack);
					}			
				}
				return true;
			case MENU_GROUP_NOTIFICATION :
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION, whichTrack);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, whichTrack);
					}			
				}
				return true;
			case MENU_GROUP_ALARM :
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_ALARM, whichTrack);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, whichTrack);
					}			
				}
				return true;
			// Sharing sends formatted track text as plain text; a failure to find the item only
			// shows a toast.
			case MENU_GROUP_SHARE :
				if (shareAllowed) {
					// Share this audio item
					int messageId;
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(whichTrack);
						if (audioItem != null) {
							String track = formatNowPlaying(audioItem);
							// An empty result falls back to the listening_to text with the station
							// name.
							if (track.length() == 0) {
								String format = getString(R.string.listening_to, StationNames.getName(this, appNameId));
								track = format;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, track);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(Radio81464.this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(Radio81464.this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(whichTrack);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download the track and play it once it is there
						int requestCode = IdGenerator.next();
						// The download gets a PendingIntent that starts playback of this track
						// once the file is there, carrying the playlist id, the manager's action
						// prefix, an optional title and a second PendingIntent that reloads the
						// saved playlist.
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", whichTrack);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81464_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio81464_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILE);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Flags 0: an equal PendingIntent with the same request code would be
						// returned unchanged. The fresh code from `IdGenerator` keeps
						// this one separate.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If no PendingIntent is obtained, playback cannot be started after the
						// download, so the download is not started.
						if (playPendingIntent == null) {
							Toast.makeText(Radio81464.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes out as a startService intent with the auto-play extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Queueing applies only to downloadable tracks that are not live streams, the same
			// rule CacheSyncTask uses when it resumes queued items.
			case MENU_GROUP_DOWNLOAD_QUEUE:
				if (playlist != null) {
					audioItem = playlist.getItem(whichTrack);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
							startService(intent);							
							return true;
						}
					}
				}
				return true;
			// Cancelling needs a bound cache service; without one nothing happens.
			case MENU_GROUP_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(whichTrack);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(whichTrack);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
							startService(intent);							
							return true;
						}
					}
				}
				return true;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_NOW:
				playTrack(whichTrack);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE:
				// Pause and stop are sent only when the service holds this playlist and the chosen
				// row is its current track.
				isCurrentPlaylist = false;
				if (audioService != null && playlist != null) {
					isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						isCurrentPlaylist = playlist.isCurrentIndex(whichTrack);
					}
				}
				if (audioService != null && isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio81464.this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case MENU_GROUP_STOP:
				isCurrentPlaylist = false;
				if (audioService != null && playlist != null) {
					isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						isCurrentPlaylist = playlist.isCurrentIndex(whichTrack);
					}
				}
				if (audioService != null && isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Radio81464.this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			// Reset replays the current track from the start, or zeroes the stored progress of
			// another track when the cache service is bound; the list is redrawn when either
			// happened.
			case MENU_GROUP_RESET:
				if (audioService != null && playlist != null) {
					isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist) {
						isCurrentPlaylist = playlist.isCurrentIndex(whichTrack);
					}
					boolean updateList = false;
					if (isCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(whichTrack), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(whichTrack), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title
		localBroadcastManager = LocalBroadcastManager.getInstance(Radio81464.this);
		// The broadcast manager is needed before onStart registers the receivers.
		setToolbarTitle(R.string.Radio81464_activity_title);

		// Inflate controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a stub inflated with the radio layout; it is hidden if inflation
		// yields no view.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				// No layout provided
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set content and layout
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Each control listener is attached only if its button exists in the inflated layout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The station index is chosen once, so share fallbacks have a station name.
		if (appNameId == -1) {
			appNameId = StationNames.getDefaultIndex(this);
		}

		// Normal initialization
		boolean trackInfoPending = false;
		// After recreation the track info state, status text and refresh flags come from the saved
		// bundle, using the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted; it is restarted when the dialog
			// is shown again.
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent parent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (parent != null && savedInstanceState == null) {
			autoPlayTrack = parent.getIntExtra("AutoPlayTrack", -1);
			parent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file and any
		// other is built directly from the resource arrays. If it is busy, its result broadcast
		// will arrive later.
		if (!Radio81464_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio81464_track_types,
				R.array.Radio81464_track_files);
			if (playlistExpandable) {	
				needRefreshAction = true;
				// One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
				long expiration = 24 * 60 * 60 * 1000;
				// While track info is showing or being fetched, 0 is passed as the maximum age
				// instead of one day.
				boolean isAtCurrentTrack = !showingTrackInfo && !trackInfoPending;
				long maxAgeMillis = isAtCurrentTrack ? expiration : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Create default playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Built with the same name and id as expandPlaylist uses, so isSamePlaylist can
				// match it against the service's playlist.
				playlistExpander.name = "Radio81464/radio_playlist_404187_432666_81464";
				playlistExpander = playlistExpander.fromResources(
					this,
					R.array.Radio81464_track_files,
					R.array.Radio81464_track_titles,
					R.array.Radio81464_track_descriptions,
					R.array.Radio81464_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();		
			}
		} else {
			// A busy manager after recreation keeps the restored flags; only a fresh launch
			// recomputes whether the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio81464_track_types,
					R.array.Radio81464_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows refresh progress right away, or as soon as the menu
			// exists.
			if (Radio81464_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Handle display rotations
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors start from the toolbar theme; onToolbarSwatchReady may repaint them later.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the track info dialog and the indeterminate progress dialog; their content is filled
	 * in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								// Closing the dialog clears showingTrackInfo, so it is not shown
								// again after a rotation.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
						.create();
				return dialog;
			}
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
				getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				getTrackInfoDialog.setIndeterminate(true);
				getTrackInfoDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running fetch, forgets the item so late results
							// are ignored, and removes the dialog so it is built fresh next time.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								Radio81464.this.removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
				);
				dialog = getTrackInfoDialog;
				break;
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Configure share menu item
		if (shareMenuShown) {
			// The share item is always shown as an action with the share icon.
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

		// Configure refresh menu item
		refreshMenuItem = null;
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshMenu();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancel pending tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clearing the pending item makes any late fetch result fail the identity check and be
		// ignored.
		pendingTrackInfoItem = null;

		// Cleanup
		audioService = null;

		// Clean up
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean noError = false;
		switch (item.getItemId()) {
			case R.id.refresh : {
				// The scroll position is saved before expanding, because the refresh redraws the
				// list and scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.goto_current_track : {
				Toast.makeText(Radio81464.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.shuffle_mode_off :
			case R.id.shuffle_mode_on : {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (item.getItemId() == R.id.shuffle_mode_off) {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				} else {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				setPlaylistMode(shuffleMode, null);
				// Shuffle selections are also passed to the superclass after the mode is stored.
				return super.onOptionsItemSelected(item);
			}
			case R.id.repeat_mode_off :
			case R.id.repeat_mode_single :
			case R.id.repeat_mode_all : {
				repeatMode = Playlist.RepeatMode.OFF;
				// Repeat changes are applied only when a playlist exists; otherwise the item goes
				// to the superclass.
				noError = playlist != null;
				if (noError) {
					if (item.getItemId() == R.id.repeat_mode_off) {
						repeatMode = Playlist.RepeatMode.OFF;
					} else if (item.getItemId() == R.id.repeat_mode_single) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
					} else {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					}
					setRepeatMode(repeatMode, null);
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
			case R.id.share: {
				String track = "";
				// With a loaded track, the share text is the service's now-playing text plus a
				// shareable uri. Without one, the playlist's current item is formatted, and as a
				// last resort the station name is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (track.length() > 0) {
							track += " ";
						}
						track += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					track = formatNowPlaying(playlist.getCurrentItem());
				}

				// For example, with no service track and no current index, the text becomes the
				// listening_to string with the station name.
				if (track.length() == 0) {
					track = getString(R.string.listening_to, StationNames.getName(this, appNameId));
				}

				// Show share intent to send audio URL to someone
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(intent);
				return true;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio81464.this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			default : {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save status
		savePlaylistState();

		// Clean up
		retainingConfig = false;
	}

	/**
	 * For the info dialog it fills and shows only the sections that have text; for the progress
	 * dialog it starts the right fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Set track info
			if (!showingTrackInfo || trackInfoView == null) {
				// The dialog may be shown again by the system after it was closed; without
				// showingTrackInfo or its view it is left unchanged.
				return;
			}
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A missing title shows the no-title text instead of an empty line.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(title);
			}
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumTextLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			// Each optional section hides its heading, divider and text together when its value is
			// empty.
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumTextLine != null) {
					albumTextLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumTextLine != null) {
					albumTextLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistTextLine != null) {
					artistTextLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistTextLine != null) {
					artistTextLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearTextLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearTextLine != null) {
					yearTextLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearTextLine != null) {
					yearTextLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastTextLine != null) {
					shoutcastTextLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextLine != null) {
					shoutcastTextLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionTextLine != null) {
					descriptionTextLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				// An empty description also skips restoring the scroll position.
				return;
			}
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.VISIBLE);
			}
			if (descriptionTextLine != null) {
				descriptionTextLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				// Scroll to previous position
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				// The scroll is posted so it runs after the dialog's layout, when the scroll view
				// knows its content height.
				if (scrollView != null) {
					final ScrollView scrollOldPosition = scrollView;
					scrollView.post(new Runnable() {public void run() {
					scrollOldPosition.scrollTo(0, trackInfoScrollY);
					}});
				}				
			}
			break;
		}
		case DIALOG_GET_TRACK_INFO: {
			// Live streams fetch server stats unless the address failed before, asset tracks read
			// tag metadata from the packaged file, and other tracks read it from their uri.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				StreamInfoTask.ResultListener streamReceiver;
				if (item.type.isLiveStream()) {
					// For an address that already failed, empty info is shown at once instead of
					// fetching again.
					if (isNewTrackHtml(item.uri)) {
						pendingTrackInfoItem = item;
						streamReceiver = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								// The identity check drops results for an item that was cancelled
								// or replaced while the fetch ran.
								if (pendingTrackInfoItem != null && item == pendingTrackInfoItem) {
									showTrackInfo(pendingTrackInfoItem, info);
								}
							}

							@Override
							public void onError(String url, int code) {
								// Codes -3 and -1 keep the address in lastBadHtml, so later
								// requests for it skip the fetch; all other codes are ignored.
								if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask metadataFetcher = new StreamInfoTask(streamReceiver);
						trackInfoTask = metadataFetcher;
						metadataFetcher.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback fileReceiver = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo track) {
							// The result replaces all dialog fields; a null track leaves artist,
							// album and year empty, which hides those sections.
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							if (track != null) {
								trackInfoArtist = track.artist;
								trackInfoAlbum = track.album;
								trackInfoYear = track.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackInfoItem = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(fileReceiver);
						trackInfoTask = metadataLoader;
						try {
							String relFile = item.uri;
							// Asset paths are relative to the playlist folder; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							String relPath = (playlist != null ? playlist.folder : null);
							if (relPath != null && !"".equals(relPath)) {
								relFile = relPath + "/" + relFile;
							}
							metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(relFile)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog removed on the UI thread with an error toast.
							e.printStackTrace();
							trackInfoTask = null;						
							pendingTrackInfoItem = null;

							// Report the failure on the UI thread
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										if (Radio81464.this.recyclerView != null) {
											RecyclerView.Adapter adapter = Radio81464.this.recyclerView.getAdapter();
											if (adapter != null) {
												adapter.notifyDataSetChanged();
											}
										}
										Radio81464.this.removeDialog(DIALOG_GET_TRACK_INFO);
										Toast.makeText(Radio81464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(fileReceiver);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Report the failure on the UI thread
				if (uiHandler != null) {
					// With no pending item, for example after a cancel, the progress dialog is
					// removed and an error toast shown.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Radio81464.this.removeDialog(DIALOG_GET_TRACK_INFO);
							Toast.makeText(Radio81464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
		default :
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the PERMISSION_REQUEST_* value stored by checkPermissionAndSetRingtone;
	 * a grant sets the stored track as that kind of sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRingtoneType holds the track index here, and setRingtone takes the
					// track first and the RingtoneManager type second.
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the result, so a denial ends the flow.
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the screen returns, an expanded playlist is expanded again, while a saved one is
		// reloaded if older than a day; other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio81464_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if older than a day
				long expiration = 24 * 60 * 60 * 1000;
				long maxAgeMillis = expiration;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// restore previous state from savedInstanceState
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved so onCreate can restart an interrupted fetch.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Preserve track info scroll position
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is read from the live dialog view only while it is showing;
			// otherwise the last stored value is kept.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info strings
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Playlist-related instance
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Track title
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only once per start cycle; the bind intent carries the START
		// action, so the service is created if needed.
		if (!serviceBound) {
			if (!serviceStartRequested) {
				serviceStartRequested = true;
				Intent intent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, Radio81464.this, AudioService.class);
				intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);			
			}
		}
		// The cache service is bound on each start where it is not already bound.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers use the local broadcast manager, so they get only broadcasts sent within
		// this app process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvavia.Disco.Radio.Radio81464.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the controls in case the service was already bound.
		updatePlaybackUi();	
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and stops the progress loops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio81464_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Clearing serviceStartRequested lets the next onStart bind again.
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Clean up receivers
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

		// The updater may be posted on either view, so it is removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		// Clean up references
		trackTitleView = null;
		// The view references are cleared so the next updates look them up again and
		// updatePlaybackUi refetches the title.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// Style the controls based on the toolbar color
		if (primaryColor != -1) {
			// A primary color of -1 leaves the controls background unchanged; the accent is
			// applied in both cases, with -1 meaning the toolbar theme color.
			toolbarColor = primaryColor;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	public void onItemClick(int whichTrack) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (whichTrack < 0) {
			return;
		}
		playTrack(whichTrack);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for that name.
	 */
	private static boolean isFileCached(Radio81464 host, String fileName) {
		return host.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(host.audioCacheService.getFilePath(fileName)).exists();
	}
}
