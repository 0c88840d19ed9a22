/*
 * Shows a radio playlist as a list with play, pause and stop controls. Playback runs through
 * intents sent to AudioService, and the service's state is mirrored back into the views. The
 * playlist is either built straight from string-array resources or, when those resources describe
 * an expandable source, obtained from Radio165044_PlaylistManager, which loads, expands and saves
 * it and replies with local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * player and cache services and registers three receivers, and onStop undoes each of these, so
 * code touching audioService or audioCacheService must cope with them being null. Track info is
 * fetched in the background when its progress dialog is prepared and then shown in a second
 * managed dialog, while CacheSyncTask reconciles the cache service's records with files on disk.
 */
package com.dorvavia.Disco.Radio;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetManager;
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
import java.util.Map;

/**
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener for AudioListAdapter, which is why restorePlaylistView passes this activity to the
 * adapter three times.
 */
public class Radio165044 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * analyticsActivityId is built from these two: "Radio" lower-cased plus "_event" gives
	 * "radio_event", the value getAnalyticsEventName returns.
	 */
	private static final String analyticsActivityType = "Radio";
	private static final String analyticsActivityIdSuffix = "_event";

	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether a parent
	 * activity can be reached for the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private static final String analyticsActivityId = analyticsActivityType.toLowerCase() + analyticsActivityIdSuffix;

	/**
	 * Prefixes for the player service's broadcast actions and intent extras. The RECEIVE_* and
	 * EXTRA_* constants below append fixed suffixes, so the sender must use the same full strings
	 * for the receiver's IntentFilter to match.
	 */
	private static final String BROADCAST_PREFIX = "com.dorvavia.Disco.Radio.";

	private static final String EXTRA_PREFIX = "com.dorvavia.Disco.Radio.";

	/**
	 * Action prefixes for intents sent to AudioService, AudioCacheService and
	 * Radio165044_PlaylistManager; each use appends a verb such as START, PLAY, DOWNLOAD, DELETE,
	 * LOAD, EXPAND or SAVE.
	 */
	private static final String AUDIO_ACTION_PREFIX = "com.dorvavia.Disco.Radio.audio.action.";
	private static final String AUDIO_CACHE_ACTION_PREFIX = "com.dorvavia.Disco.Radio.AudioCache.action.";
	private static final String PLAYLIST_ACTION_PREFIX = "com.dorvavia.Disco.Radio.Radio165044.PlaylistManager.action.";
	/**
	 * PlaylistManagerReceiver filters on this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR.
	 */
	private static final String PLAYLIST_BROADCAST_PREFIX = "com.dorvavia.Disco.Radio.Radio165044.PlaylistManager.broadcast.";
	private static final String PLAYLIST_EXTRA_PREFIX = "com.dorvavia.Disco.Radio.PlaylistManager.extra.";
	/**
	 * Shared by the extras sent to SetRingtoneService and by the RINGTONE_SET and ERROR actions
	 * that SetRingtoneReceiver is registered for.
	 */
	private static final String RINGTONE_PREFIX = "com.dorvavia.Disco.Radio.SetRingtoneService.";

	/**
	 * Shuffle and repeat modes live in this named preferences file, while list scroll position,
	 * playback state and current track go to getPreferences, the file private to this activity.
	 */
	private static final String PREFS_NAME = "com.dorvavia.Disco.Radio.AudioActivity";
	/**
	 * File name passed with LOAD, EXPAND and SAVE requests, so all three work on the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio165044_playlist.json";
	/**
	 * Name given to every playlist built here, both the one built from resources in onCreate and
	 * the empty starting point of an expansion in refreshPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Radio165044/radio_playlist_404187_432666_165044";
	private static final String PREF_LIST_INDEX_KEY = "listIndex";
	/**
	 * Holds the ShuffleMode constant's name; getPlaylistMode turns it back into the enum with
	 * valueOf.
	 */
	private static final String PREF_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Holds the RepeatMode constant's name written by setRepeatMode.
	 */
	private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE_KEY = "playerState";
	private static final String PREF_CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Intent extra read in onCreate on a fresh launch to pick a track to start; missing or -1
	 * means none.
	 */
	private static final String STATE_AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * Bundle keys for the track info dialog, written in onSaveInstanceState and read back in
	 * onCreate so the dialog's texts and scroll offset survive recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Bundle keys for the deferred refresh indicator, whether the options menu keeps the refresh
	 * item, and whether the playlist is expandable.
	 */
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Bundle key for lastBadHtml, the stream URI whose last stats query came back empty.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Bundle key for the AudioItem of a track info request still in progress, so onCreate can
	 * restore pendingTrackInfoItem.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_STATUS_TEXT = "StatusText";
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Managed dialog ids: DIALOG_TRACK_INFO shows the fetched fields, DIALOG_GETTING_TRACK_INFO is
	 * the progress dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from 1, 2 and 3, which serve
	 * both as permission request codes and as ringtone kinds.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Written to audioService.playerType, and sent as EXTRA_PLAYER_TYPE, each time this activity
	 * hands the service its playlist or a play command.
	 */
	private static final int AUDIO_PLAYER_TYPE = 3;

	/**
	 * Context menu group ids: the group names the action and the item id carries the list
	 * position, as set in onCreateItemContextMenu and read in onContextItemSelected. Groups 1 to 3
	 * double as the ringtone kind passed to setAsSoundWithPermission.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_INFO = 6;
	private static final int MENU_GROUP_SAVE_OFFLINE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_EPISODE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_START_OVER = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Actions AudioServiceReceiver is registered for in onStart; each is BROADCAST_PREFIX plus a
	 * fixed suffix.
	 */
	private static final String RECEIVE_STATE_CHANGED_ACTION = BROADCAST_PREFIX + "broadcast.STATE_CHANGED";
	private static final String RECEIVE_NOW_PLAYING_TEXT_CHANGED_ACTION = BROADCAST_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String RECEIVE_POSITION_CHANGED_ACTION = BROADCAST_PREFIX + "broadcast.POSITION_CHANGED";
	private static final String RECEIVE_TRACK_CHANGED_ACTION = BROADCAST_PREFIX + "broadcast.TRACK_CHANGED";
	private static final String RECEIVE_ERROR_ACTION = BROADCAST_PREFIX + "broadcast.ERROR";
	/**
	 * Extra keys read from those broadcasts and written to play intents; EXTRA_TRACK_INDEX selects
	 * the playlist position the service should play.
	 */
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * Used as the package name in the "package:" URI that opens this app's page of the
	 * write-settings screen.
	 */
	private static final String PRODUCT_ID = "com.dorvavia.Disco.Radio";

	private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private int toolbarSwatchColor;

	/**
	 * Handed to the cache service when it connects: CACHE_FILENAME through setCurrentFile and
	 * APP_CACHE_FILENAME through prefetch.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String APP_CACHE_FILENAME = "Radio165044_cache.dat";
	/**
	 * Last text passed to setTrackTitle; saved in the bundle, restored in onCreate, and compared
	 * against the no_track string when playback stops or the text changes.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy, so callers test it before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's connect until onStop unbinds or the service disconnects; onStart
	 * binds again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background reconciliation of cache entries; onStop cancels it, and a new one starts on each
	 * cache connect and each restorePlaylistView with the cache service present.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Replaced each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the dialog's scroll view; reset to 0 for each newly fetched track and
	 * restored by a posted scrollTo when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog; a null or empty value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null only while a request is pending, and saved in the
	 * bundle so it can be restored after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the stream whose last stats query reported no server or no stats page; volatile so a
	 * write made on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources describe a playlist the manager must load or expand instead of
	 * one built directly from the arrays; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service and playlist are both available; cleared
	 * after the attempt.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item; null until the options menu exists, and null when the menu drops it.
	 * startRefreshAnimation expands its action view as the busy indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
	 * indicator once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; onCreate also uses it to load the playlist with a
	 * max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist; replaced by the service's instance when both hold the
	 * same list, and by the manager's result after a load or expansion.
	 */
	private Playlist playlist;
	private CacheSession pendingCacheTask;
	/**
	 * Views looked up lazily with findViewById; seekBar and trackTitleView are dropped in onStop
	 * and looked up again when needed.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index into the station names, -1 until onCreate fills in the default; used for share text
	 * when no track text is available.
	 */
	int radioStationId = -1;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position held across the
	 * permission and write-settings round trips; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls; applyToolbarColor overwrites it once a color is resolved.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true from connect until unbind; serviceStartRequested keeps onStart and
	 * playTrack from binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Context menu switches; with these values only the share entry is added, beside the track
	 * info entry that any non-null item gets.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Forces the share options item onto the action bar; when false the item is removed from the
	 * menu.
	 */
	private boolean shareOnActionBar = true;
	/**
	 * Flipped by each blinker tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread where the dialogs are shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track to play once the service is connected and the playlist ready; -1 means none, and it is
	 * cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Picks up the bound service, syncs the playlist between the activity and the service, and
	 * runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the service object rather than through intents.
            Radio165044.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio165044.this.serviceBound = true;
            // Synced first so the controls reflect a service that is already playing this list.
            Radio165044.this.refreshPlaybackUi();
            // A service left paused on this list restarts the blinking clock that onStop turned
            // off.
            if (Radio165044.this.audioService != null && Radio165044.this.isPlayingThisPlaylist() && Radio165044.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio165044.this.blinker != null) {
                Radio165044.this.blinker.start();
            }

			// Only once the playlist exists; while it is still loading, PlaylistManagerReceiver
			// and restorePlaylistView do the syncing and autoplay instead.
			if (Radio165044.this.playlist != null && Radio165044.this.audioService != null) {
                Playlist servicePlaylist = Radio165044.this.audioService.getPlaylist();

				// A service with no tracks takes this playlist. A service already holding the same
				// list is treated as authoritative: its instance replaces ours and the adapter is
				// pointed at it. A service on a different list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio165044.this.audioService.setPlaylist(Radio165044.this.playlist);
                    Radio165044.this.audioService.playerType = AUDIO_PLAYER_TYPE;
                    Radio165044.this.audioService.setAutoPlayOnLoad(false);
				} else if (Radio165044.this.playlist.isSamePlaylist(servicePlaylist)) {
					// Update in case it changed
                    Radio165044.this.playlist = servicePlaylist;
                    Radio165044.this.audioService.playerType = AUDIO_PLAYER_TYPE;
                    Radio165044.this.audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio165044.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Check for autoplay
				if (Radio165044.this.autoPlayTrack >= 0) {
                    Radio165044.this.playTrack(Radio165044.this.autoPlayTrack);
                    // Both flags are cleared after one attempt so a later reconnect does not start
                    // playback again.
                    Radio165044.this.autoPlayTrack = -1;
                    Radio165044.this.autoPlayFirst = false;
				} else if (Radio165044.this.autoPlayFirst) {
                    Radio165044.this.playTrack(0);
                    Radio165044.this.autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Radio165044.this.serviceBound = false;
		}
	};

	/**
	 * Binds AudioCacheService; on connect it names the service's cache files and starts a
	 * CacheSyncTask, which needs the service to be present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio165044.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio165044.this.cacheServiceBound = true;
            // The file names are set before the sync task starts reading cache entries.
            Radio165044.this.audioCacheService.setCurrentFile(CACHE_FILENAME);
            Radio165044.this.audioCacheService.prefetch(APP_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task's radio field must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask.radio = Radio165044.this;
            cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            Radio165044.this.cacheServiceBound = false;
            // onStop clears cacheServiceBound as well, so the next onStart binds again in either
            // case.
            Radio165044.this.pendingCacheTask = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so two ticks make one
			// visible/invisible cycle; without a time view nothing toggles.
			if (Radio165044.this.timeCurrentView != null) {
				if (Radio165044.this.blinkVisible) {
                    Radio165044.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
                    Radio165044.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
                Radio165044.this.blinkVisible = !Radio165044.this.blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position directly from the service; -1 means the service has no position
			// and is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					// Reschedules itself one second ahead only while playing; once paused or
					// stopped the loop ends until refreshPlaybackUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio165044.this.progressUpdater, 1000L);
					}
					return;
				}

				// Without a seek bar only the time text is updated, on the same one-second cycle.
				int pos = audioService.getCurrentPosition();

				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio165044.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title with artist, album and year in parentheses
	 * joined by commas, then a shareable URI, all inserted into the listening_to string. For title
	 * "Song", artist "Band", no album and year "1999" the inner text is "Song (Band, 1999)".
	 * Without a title the URI alone is used; a null item leaves the inner text empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingFormat;
        String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of artist, album or year is present;
				// null and empty strings both count as missing.
				if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingFormat = title + " (";

					if (haveArtist) {
                        nowPlayingFormat += artist;

						if (haveAlbum) {
                            nowPlayingFormat += ", " + album;
						}
						if (haveYear) {
                            nowPlayingFormat += ", " + year;
						}
					} else if (haveAlbum) {
                        nowPlayingFormat += album;

						if (haveYear) {
                            nowPlayingFormat += ", " + year;
						}
					} else if (haveYear) {
                        nowPlayingFormat += year;
					}

                    nowPlayingFormat += ")";
				} else {
                    nowPlayingFormat = title;
				}

				// A shareable URI is appended after a single space, so "Song (Band)" becomes "Song
				// (Band)" followed by a space and the URI.
				if (item.hasShareableUri()) {
					if (nowPlayingFormat.length() > 0) {
                        nowPlayingFormat += " ";
					}

                    nowPlayingFormat += item.uri;
				}

                text = nowPlayingFormat;
			} else {
				String itemUri = item.uri;

				if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Gates setting a track as a system sound on the storage write permission. With the permission
	 * held it starts the ringtone service at once; otherwise it asks, using the ringtone kind as
	 * the request code so onRequestPermissionsResult knows which sound to set. The kind and
	 * position are stored first because the rationale dialog and the permission request both
	 * finish later.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int itemIndex) {
		pendingRequestCode = ringtoneType;
		pendingItemIndex = itemIndex;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Explain the request first, if the user has declined it before
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending kind, 1 to 3, which
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Radio165044.this, new String[]{WRITE_EXTERNAL_STORAGE}, Radio165044.this.pendingRequestCode);
								break;

							default:
                                // Declining the rationale clears the pending pair so no later
                                // result acts on it.
                                Radio165044.this.pendingRequestCode = -1;
                                Radio165044.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
                        Radio165044.this.pendingRequestCode = -1;
                        Radio165044.this.pendingItemIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, ringtoneType);
		} else {
			// Maps menu kinds to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
			// TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Any other kind starts nothing, and the
			// pending pair is cleared either way.
			switch (ringtoneType) {
				case 1:
					startSetRingtoneService(itemIndex, 1);
					break;
				case 2:
					startSetRingtoneService(itemIndex, 2);
					break;
				case 3:
					startSetRingtoneService(itemIndex, 4);
					break;
			}

            pendingRequestCode = -1;
            pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing expirationMillis as the maximum
	 * age extra; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "LOAD", null, this, Radio165044_PlaylistManager.class);

		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * Shows stream statistics for a live item: it clears the pending request, then on the UI
	 * thread closes the progress dialog, fills the dialog fields and opens the info dialog. With
	 * no usable status, null or StreamInfo.empty(), only the title and description appear.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String infoText = "";

					if (status != null && status != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						// A non-empty song title from the stream goes under the item title after a
						// blank line, e.g. the station name, a blank line, then the current song.
						trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + status.getSongTitle() : item.title;
						// The statistics block has five lines: online or offline by status != 0,
						// current and unique listeners, peak, maximum and bitrate, each from its
						// own format string.
						infoText = getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, status.maxListeners) + lineSep + getString(R.string.metadata_bitrate, status.bitrate);
					}

					// No info
					else {
						// Use what we were given
						trackInfoTitle = item.title;
					}

                    // Artist, album and year are cleared so values left from an earlier file track
                    // are not shown for a stream.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched track's dialog starts at the top of its description.
                    trackInfoScrollY = 0;

					// Show info dialog
                    showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URI, or for the URI whose stream query last came back as
	 * StreamInfo.empty(). The track info dialog uses this to skip querying that stream again.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, which may be a
	 * separate instance, then stores its name so getPlaylistMode sees it after a restart. The
	 * toast appears only for a non-empty message, which lets the options menu pass null to change
	 * the mode silently.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(PREF_SHUFFLE_MODE_KEY, playlistMode.name());
				settingsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: the service through its setter, then the local
	 * playlist, then the stored name and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getPlayerPreferences();

		if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

			if (settingsEditor != null) {
				settingsEditor.putString(PREF_REPEAT_MODE_KEY, repeatMode.name());
				settingsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so handlers tell them apart by which
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside taps go to cancelHandler instead.
	 */
	private void showConfirmDialog(String text, android.content.DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, handler);
		builder.setNegativeButton(android.R.string.cancel, handler);
		builder.setOnCancelListener(cancelHandler);

		android.support.v7.app.AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Shows pause instead of play only when canPlay is true and the service holds this playlist;
	 * in every other case play is visible and pause hidden, so the two never show together.
	 */
	private void updatePlayPauseButtons(boolean canPlay) {
		boolean show = canPlay && isPlayingThisPlaylist();

		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
                playButton.setVisibility(View.GONE);
			} else {
                playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (!show) {
                pauseButton.setVisibility(View.GONE);
			} else {
                pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Used when the app may not write system settings: once the user agrees it opens the system
	 * screen for this package, and onActivityResult resumes the sound request if permission was
	 * granted. Declining or cancelling clears the pending pair.
	 */
	private void promptWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        // Save values for use once the permission has been granted
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

		// Ask the user to allow changing system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:" + PRODUCT_ID));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
                        Radio165044.this.pendingRequestCode = -1;
                        Radio165044.this.pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
                Radio165044.this.pendingRequestCode = -1;
                Radio165044.this.pendingItemIndex = -1;
			}
		});
	}

	// Matches the service's playlist state with a newly loaded playlist
	private void updateActivePlaylistWithService(Playlist newPlaylist) {
		// Keeps the service's place when a fresh copy of its list arrives. The current position is
		// carried into newPlaylist, the service's playback state is copied, and newPlaylist
		// becomes the service's playlist. If the service holds a list that is neither equal to the
		// activity's nor the same as newPlaylist, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// When the service's list is equal to the activity's, the index search is skipped
				// and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if the item there is the one playing;
					// e.g. if index 3 now holds a different item than getCurrentItem, the playing
					// item is looked up in newPlaylist, first as an object and then by URI.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

					// An index of -1 or one out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist yet, so a fresh service receives the
			// list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * Ignores null or empty text; the shared Toast is created on first use and then retargeted
	 * with setText.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and the title and time texts. -1 means no color was
	 * supplied, so it is read from the toolbar_theme attribute; if that attribute is missing,
	 * themeColor keeps its previous value. The accent color is derived from the same theme with
	 * themeColor as fallback.
	 */
	private void applyToolbarColor(int themeColor) {
		if (themeColor == -1) {
			int style = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

			if (style != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
                this.themeColor = themeColor;
			}
		} else {
            this.themeColor = themeColor;
		}

        accentColor = this.themeColor;

		int style = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

		if (style != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style), this.themeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);

		if (playImage != null) {
			playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(this.themeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);

		if (timeText != null) {
			timeText.setTextColor(this.themeColor);
		}


		ImageView stopImage = (ImageView) findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Validates before starting SetRingtoneService: external storage must be mounted, the playlist
	 * and item must exist, the item must not be a live stream, and a ringtone needs a device with
	 * phone service. Each failure shows a long toast instead. ringtoneType here is a
	 * RingtoneManager type, not the 1 to 3 menu kind.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws IllegalArgumentException for anything but
						// ringtone, notification and alarm, so only those three types may reach
						// these messages.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

					ringtoneIntent.putExtra(RINGTONE_PREFIX + "AUDIO_ITEM", item);
					ringtoneIntent.putExtra(RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra(RINGTONE_PREFIX + "RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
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
	 * Looks the view up once and caches it; if the layout has no such view the call does nothing.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Plays the track at trackIndex: it marks it current, hands the playlist to the service and
	 * sends the play action with the index. The item is taken from the adapter, so nothing is sent
	 * before the list is shown or while the service is unbound. If not yet bound it binds with the
	 * same intent; otherwise it refreshes the controls at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi look it up again and set the
			// new now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
                serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when no view is found, so the text is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String text) {
        statusText = text;

		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int ringtoneNameId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(ringtoneNameId);
	}

	private static String getAnalyticsEventName() {
		return analyticsActivityId;
	}

	/**
	 * Starts a fresh expansion from the track resources. An empty playlist carrying the name, id
	 * and modes is installed as the manager's current one, then EXPAND is sent with the four
	 * resource arrays and a request to save afterwards. PLAYLIST_EXPANDED, or an ERROR with
	 * ERROR_EXPANDING status, stops the indicator started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Radio165044_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.name = PLAYLIST_KEY;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as playlist id, the same id onCreate gives a playlist built from
		// resources.
		playlistExpander.id = getClass().getName();

		Playlist emptyPlaylist = playlistExpander.build();

		Radio165044_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio165044_track_files);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio165044_track_titles);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio165044_track_descriptions);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio165044_track_types);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Puts the playlist into the list: creates the adapter on the first call, otherwise swaps the
	 * playlist into it. It scrolls to the saved first-visible row, runs at most one pending
	 * autoplay, and starts a cache sync when the cache service is present.
	 */
	private void restorePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165044));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

		if (prefs != null) {
			int pos = prefs.getInt(PREF_LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay a specific track?
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay interrupts nothing: it plays only if the service is stopped, or paused
				// on another list, so a paused session of this same list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}

                // Cleared even when playback was skipped, so the request is tried only once.
                autoPlayTrack = -1;
			}
			// Autoplay first track?
			else if (autoPlayFirst) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}

            autoPlayFirst = false;
		}
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio165044.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Named preferences file shared by setPlaylistMode, setRepeatMode and getPlaylistMode.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode: the stored name if present, else the playlist's mode, else the
	 * service's, else SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPlayerPreferences().getString(PREF_SHUFFLE_MODE_KEY, null);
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
	 * Saves the list position, playback state and current index to this activity's preferences;
	 * does nothing before the layout manager exists.
	 */
	private void savePlaylistState() {
        int listIndex;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, RecyclerView.NO_POSITION, position 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares lists with isSamePlaylist rather than identity, so a reloaded copy of the service's
	 * list still counts as this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 apps need no runtime grant to write settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns true when the telephony service is unavailable (null) and false only when the device
	 * reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view as the busy indicator; without the item it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean status = false;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			status = true;
		}

		startProgressWhenReady = status;
	}

	/**
	 * Collapses the indicator and clears the deferred request, so a later menu creation does not
	 * restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

        startProgressWhenReady = false;
	}

	/**
	 * Synchronize the player controls with the current track.
	 */
	private void refreshPlaybackUi() {
		// Does nothing unless the service holds this playlist, so another list's playback never
		// shows in these controls.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set here only when the cached view has been dropped, as playTrack
				// and onStop do; otherwise the receiver keeps it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";

				setTimeText(timeText);

				// Starts the once-a-second progress loop only while playing, dropping a pending tick
				// first so only one loop runs.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the current playlist into the manager's static slot and then asks it to write
	 * PLAYLIST_FILENAME; the slot must be filled before the SAVE intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "SAVE", null, this, Radio165044_PlaylistManager.class);

		intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		Radio165044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	public void onItemClick(int track) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (track < 0) {
			return;
		}

		playTrack(track);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * Called when creating a track's context menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row. Each entry's item id is the row position and its
		// group is the action, which onContextItemSelected decodes. The ringtone entry
		// additionally needs phone service.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone menu
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		// Notification sound menu
		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Alarm sound menu
		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Share menu
		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Get Activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio165044_activity_title);
	}

	/**
	 * Get Activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return analyticsActivityType;
	}

	/**
	 * Handle custom activity window (status bar) color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Get name array of parent classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();

		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Is detail Activity?
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Determine if Activity has a parent Activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Determine if toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handle Activity result.
	 * <p>
	 * This is called:
	 * <ul>
	 * <li>When returning from the ACTION_MANAGE_WRITE_SETTINGS screen.
	 * </ul>
	 *
	 * @param requestCode The Activity request code.
	 * @param resultCode  Intended to indicate whether the result was successful. Values include
	 *                    RESULT_CANCELED, RESULT_OK, or any custom values starting at RESULT_FIRST_USER.
	 * @param data        The intent with this result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled. If permission was granted it re-enters
		// setAsSoundWithPermission, which may still ask for storage permission; otherwise the
		// pending request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					// Finish setting whatever it was that they wanted to set
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handle back button press.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle click events.
	 */
	@Override
	public void onClick(View v) {
		// Dispatches the control buttons and mode indicators by view id. Play, pause and stop need
		// the service; previous and next fall back to moving the local playlist's current index
		// when the service is not on this list.
		if (v == null) {
			return;
		}

		Intent intent;
		int viewId = v.getId();

		// Play button
		if (viewId == R.id.play) {
			// Local playback
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AUDIO_PLAYER_TYPE;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// With no playlist, play asks the service for index 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}

		// Pause button
		else if (viewId == R.id.pause) {
			// Local playback
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		// Stop button
		else if (viewId == R.id.stop) {
			// Local playback
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		// Previous button
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				// Local playback
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Manual control of playlist
				if (playlist != null) {
					// Moves only the playlist's current index without starting playback, then
					// redraws the whole adapter.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		// Next button
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Local playback
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Manual control of playlist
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
		}

		// Shuffle icon
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();

			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		// Repeat icon
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast; with no
			// playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode) {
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
	 * Handle selected menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries carry the row position as item id; an id of -1 is passed to the superclass
		// untouched.
		final int clickedPosition = item.getItemId();

		if (clickedPosition == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Show track info
			case MENU_GROUP_SHOW_INFO:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(clickedPosition);

					if (clickedItem != null) {
						clickedItem.type.isLiveStream();
                        // Opening the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for pendingTrackInfoItem.
                        pendingTrackInfoItem = clickedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Handle ringtone selection
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Kinds 1 to 3 go straight to the storage check when settings may be written,
					// and through the write-settings screen first when not.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, clickedPosition);
					} else {
						promptWriteSettingsPermission(1, clickedPosition);
					}
				}
				break;

			// Handle notification sound selection
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, clickedPosition);
					} else {
						promptWriteSettingsPermission(2, clickedPosition);
					}
				}
				break;

			// Handle alarm sound selection
			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, clickedPosition);
					} else {
						promptWriteSettingsPermission(3, clickedPosition);
					}
				}
				break;

			// Handle context menu sharing
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					AudioItem audioItem = null;
					Intent intent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(clickedPosition);
						if (audioItem != null) {
							// Create sharing intent
							String nowPlayingText = buildNowPlayingText(audioItem);

							// The share text falls back to the station name when the item yields
							// none.
							if (nowPlayingText.length() == 0) {
								String stationName = StationNames.getName(this, radioStationId);

								nowPlayingText = getString(R.string.listening_to, stationName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Save for offline use
			case MENU_GROUP_SAVE_OFFLINE:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(clickedPosition);

					if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						boolean queued = false;
						// Each PendingIntent gets a fresh request code from IdGenerator, so a new
						// one does not replace an earlier PendingIntent that differs only in
						// extras.
						int actionCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = clickedItem.title;
						// Downloads the item with a PendingIntent that plays it afterwards. The
						// play intent carries the index, player type, playlist id, manager action
						// prefix, title and a PendingIntent that loads the playlist file, so
						// everything needed to reload and play travels with it.
						Intent playerIntent = new Intent(AUDIO_ACTION_PREFIX + "PLAY", null, this, AudioService.class);

						playerIntent.putExtra(EXTRA_TRACK_INDEX, clickedPosition);
						playerIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
						if (currentPlaylist != null) {
							playerIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playerIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Radio165044_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playerIntent.putExtra(EXTRA_PREFIX + "extra.TITLE", title);
						}
						Intent playlistIntent = Radio165044_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						playerIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, actionCode, playerIntent, 0);

						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent carries the same URI and autoplay intent.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(clickedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", clickedItem.uri);
								downloadIntent.putExtra(EXTRA_PREFIX + "extra.AUTOPLAY", true);
								downloadIntent.putExtra(EXTRA_PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							queued = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}

						if (queued) {
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// Download
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(clickedPosition);

					// Queues a download without autoplay, directly or through a DOWNLOAD intent,
					// as for saving offline.
					if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(clickedItem.uri);
						} else {
							Intent downloadIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", clickedItem.uri);
							downloadIntent.putExtra(EXTRA_PREFIX + "extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling works only through a bound cache service; there is no intent fallback.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem clickedItem = playlist.getItem(clickedPosition);

					if (clickedItem != null) {
						audioCacheService.cancelDownload(clickedItem.uri);
					}
				}
				break;

			case MENU_GROUP_PLAY_EPISODE:
				/* FALLTHROUGH */
			case MENU_GROUP_PLAY:
				playTrack(clickedPosition);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row that is current in the service's list; any other
			// row is ignored.
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedPosition)) {
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlayOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedPosition)) {
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlayOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// For the current row of the service's list it replays and resets stored progress to
			// 0; for any other row it only resets progress, which needs the cache service. The
			// list is redrawn only when something changed.
			case MENU_GROUP_START_OVER: {
				boolean changedState = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedPosition)) {
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlayOnLoad(false);
						audioService.replay();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(clickedPosition), 0);
						}
						changedState = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(clickedPosition), 0);
						changedState = true;
					}

					if (changedState) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(clickedPosition);

					if (clickedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(clickedItem.uri);
						} else {
							Intent deleteIntent = new Intent(AUDIO_CACHE_ACTION_PREFIX + "DELETE", null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra(EXTRA_PREFIX + "extra.FROM_URI", clickedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Handle Activity creation.
	 *
	 * @param savedInstanceState Any saved instance state Bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, restores saved state and obtains the playlist. Autoplay comes from
		// the launch intent only on a fresh start. If the manager is idle the playlist is either
		// loaded (expandable) or built from resources at once; if it is busy, only the flags are
		// set and its broadcast delivers the list.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165044_activity_title);

		// Set up controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);

			// NO_ID as inflated id leaves the inflated layout's own id in place; a failed inflate
			// hides the stub.
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
            playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
		}

		// Stop button
		if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
            stopButton.setOnClickListener(this);
		}

		// Track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (radioStationId == -1) {
			radioStationId = StationNames.getDefaultIndex(this);
		}

		boolean savedShowingTrackInfo = false;

		// Restore instance state
		if (savedInstanceState != null) {
			// Track info
			savedShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A pending info request also counts as the dialog showing, which below makes the
			// playlist load with a max age of 0.
			if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
			}

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The saved title is shown at once, before the service has connected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		// Only a fresh launch reads autoplay; after recreation the same intent would otherwise
		// request the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(STATE_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

        autoPlayFirst = false;

		/*
		 * Create playlist
		 */
		// Check if playlist is loading or expanding in the player service
		if (!Radio165044_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays; an expandable list is loaded
            // from its saved file rather than built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165044_track_types, R.array.Radio165044_track_files);

			// Have "remote" playlist to retrieve?
			if (playlistExpandable) {
				boolean needRefresh = true;
                needRefreshAction = needRefresh;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, normally; 0 when the info dialog
				// is or was showing.
				long maxAge = showingTrackInfo || savedShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000;

				loadPlaylist(maxAge);
			}
			// No remote playlist, so build it from the track resources
			else {
				// Built synchronously, so the list is filled right away; the service sync happens
				// in playerConnection once bound.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.name = PLAYLIST_KEY;
				playlistExpander = playlistExpander.fromResources(this, R.array.Radio165044_track_files, R.array.Radio165044_track_titles, R.array.Radio165044_track_descriptions, R.array.Radio165044_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = getClass().getName();

				playlist = playlistExpander.build();

				restorePlaylistView();
			}
		} else {
			// The manager is still busy, so its broadcast will deliver the list. The flags are
			// recomputed only without saved state, since the bundle already restored them.
			if (savedInstanceState == null) {
				boolean needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165044_track_types, R.array.Radio165044_track_files);

                needRefreshAction = needRefresh;
			}

			// An expansion in progress shows the refresh indicator, deferred until the menu exists
			// if need be.
			if (Radio165044_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Stream or other volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember display orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
            displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to read the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Create Dialog instance.
	 *
	 * @param id The Dialog to create.
	 * @return The initialized Dialog instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs; their contents are set in onPrepareDialog, which runs
		// each time showDialog shows one.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Get custom view to show track info
				LayoutInflater factory = LayoutInflater.from(this);

                // Each creation inflates a new view and replaces trackInfoView, so onPrepareDialog
                // and onSaveInstanceState reach the current dialog's view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// Create dialog builder
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, which onPrepareDialog
                                // and onSaveInstanceState check.
                                Radio165044.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                Radio165044.this.showingTrackInfo = false;
							}
						}).create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops a running fetch, clears the pending item and removes the dialog
				// so the next showDialog builds a new one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced onto the action bar; the refresh item is kept only when
		// needRefreshAction is set, and a refresh that started before the menu existed starts its
		// indicator here.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareOnActionBar) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handle delayed ad loading.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Start ad display now
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handle Activity destruction.
	 */
	@Override
	protected void onDestroy() {
		// Cancels any fetch and drops the service reference; unbinding is left to onStop.
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
		}

        pendingTrackInfoItem = null;
        audioService = null;

		super.onDestroy();
	}

	/**
	 * Handle selected options menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so after the mode is set the superclass also sees
		// them.
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;

		// Handle item selection
		switch (item.getItemId()) {
			// Go to current track
			case R.id.goto_current_track: {
				// This item always answers with the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Refresh current playlist
			case R.id.refresh:
				// The scroll position is saved first so restorePlaylistView can return to it when
				// PLAYLIST_EXPANDED arrives.
				savePlaylistState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Shuffle off
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			// Shuffle on (all tracks)
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			// Repeat mode - Off
			case R.id.repeat_mode_off:
				// Repeat items are handled only with a playlist; otherwise they fall through to
				// the superclass.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Repeat mode - Single
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Repeat mode - All
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Handle menu sharing
			case R.id.share: {
				// Share text prefers the service's now-playing text (unless it is the no_track
				// placeholder) plus a shareable URI, then the playlist's current item, and finally
				// the station name.
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (text.length() > 0) {
								text += " ";
							}

							text += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();

					if (trackIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();

						text = buildNowPlayingText(currentItem);
					}
				}

				if (text.length() == 0) {
					String stationName = StationNames.getName(this, radioStationId);

					text = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// Stop is sent to the service even when it is playing another list.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Handle Activity pause.
	 */
	@Override
	protected void onPause() {
		// Saves list position and playback state each time the activity leaves the foreground.
		super.onPause();

		savePlaylistState();

        retainingConfig = false;
	}

	/**
	 * Handle Dialog about to be shown.
	 *
	 * @param id     Dialog ID.
	 * @param dialog Dialog instance to modify.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the fields or, for the progress dialog, starts the fetch
		// whose callback later opens the info dialog.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skipped when the dialog is not meant to be showing or its view is missing.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section follows the same rule: a non-empty value shows the heading, divider
                // and text; otherwise all three are hidden.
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

				// The statistics section, filled only by showTrackInfo for live streams and empty
				// for file tracks.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

						// Posted so the saved offset is applied after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Radio165044.this.trackInfoScrollY);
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
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				// The fetch route depends on the item: live streams query stream statistics,
				// assets are read from the app's assets, other URIs go through FileInfoTask. A
				// null item shows the not-found message.
				final AudioItem item = pendingTrackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last stats query failed is not queried again; the dialog
						// opens with title and description only.
						if (!isDifferentFromLastBad(item.uri)) {
							showTrackInfo(item, StreamInfo.empty());
						} else {
                            pendingTrackInfoItem = item;

							StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
								@Override
								public void onError(String url, int errorCode) {
									// Remembers a stream that returned nothing (codes -3 and -1),
									// so the next request for it skips the query.
									if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBadHtml = url;
									}
								}

								@Override
								public void onResult(StreamInfo status) {
									final StreamInfo currentInfo = status;

                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

									// Results are posted to the handler so the dialog calls run on
									// the UI thread.
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
                                                Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Radio165044.this.showTrackInfo(item, currentInfo);
											}
										});
									}
								}
							};

							// Stored in trackInfoTask before execute so a cancel during the query
							// can reach it.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                            trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					} else // Not a live audio stream
					{
                        pendingTrackInfoItem = item;

						// A non-null metadata result fills artist, album and year and opens the
						// info dialog; null shows the not-found confirmation.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								final TrackInfo metaData = trackInfo;

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
                                            Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

											if (metaData != null) {
												String artist = metaData.artist;
												String album = metaData.album;
												String year = metaData.year;
												String description = item.description;

												// Show returned metadata
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                // The statistics text is cleared so only file
                                                // metadata shows.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                Radio165044.this.showDialog(Radio165044.DIALOG_TRACK_INFO);
											} else {
                                                Radio165044.this.showConfirmDialog(getString(R.string.track_info_not_found_message), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dlg, int which) {
                                                        Radio165044.this.removeDialog(Radio165044.DIALOG_GETTING_TRACK_INFO);
													}
												}, new DialogInterface.OnCancelListener() {
													public void onCancel(DialogInterface dlg) {
                                                        Radio165044.this.removeDialog(Radio165044.DIALOG_GETTING_TRACK_INFO);
													}
												});
											}
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							MetadataLoader metadataLoader = new MetadataLoader(callback);

                            Radio165044.this.trackInfoTask = metadataLoader;

							try {
	                            // With a playlist folder the path is folder plus "/" plus the URI,
	                            // e.g. "tracks" and "a.mp3" give "tracks/a.mp3"; otherwise the URI
	                            // alone.
	                            String uri = item.uri;
	                            String folder = playlist != null ? playlist.folder : null;
	                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								AssetManager assets = getAssets();

								// openFd throws IOException for a missing or compressed asset; the
								// catch clears the request and shows an error confirmation.
								metadataLoader.execute(new AssetFileDescriptor[]{assets.openFd(path)});
							} catch (IOException x) {
								x.printStackTrace();

								Radio165044.this.trackInfoTask = null;
                                Radio165044.this.pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
                                            Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Radio165044.this.showConfirmDialog(getString(R.string.error_local_track_info), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dlg, int which) {
                                                    Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											}, new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dlg) {
                                                    Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											});
										}
									});
								}
							}
						} else // Not a local asset (might be file URL or a remote server)
						{
							// Other URIs, local files or remote servers, are read by FileInfoTask
							// with the same callback.
							FileInfoTask fileInfoTask = new FileInfoTask(callback);

                            Radio165044.this.trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
                            Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Radio165044.this.showConfirmDialog(getString(R.string.track_info_not_found_message), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
                                    Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dlg) {
                                    Radio165044.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					});
				}

			}
			break;
		}
	}

	/**
	 * Handle options menu preparation.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle permission request result.
	 *
	 * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions which is either
	 *                     PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds from setAsSoundWithPermission; on a grant
		// the matching RingtoneManager type is set for the saved row. Denial sets nothing, and the
		// pending pair is cleared after any result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
        pendingRequestCode = -1;
        pendingItemIndex = -1;
	}


	/**
	 * Handle a previously stopped Activity starting again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: one the manager has expanded is
		// expanded again, one only saved is loaded with a one-day max age.
		if (playlistExpandable) {
			// Resume ads
			AdManager.refresh();

			PlaylistStatus status = Radio165044_PlaylistManager.getStatus(this);

			// Check if already expanded the playlist in the player service
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				// Check if it has been saved, but not yet expanded
			} else if (status == PlaylistStatus.SAVED) {
				// Load from the saved playlist
				long loadExpirationTime = 24 * 60 * 60 * 1000;

				loadPlaylist(loadExpirationTime);
			}
		}
	}

	/*
	 * Called when the Activity state is restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Called when the Activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * Called to save dynamic state in non-configuration instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to save state before an Activity may be killed.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending request's item is saved so onCreate can restore it.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The offset is read from the live view only while the dialog is showing; otherwise no
		// offset is saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
                trackInfoScrollY = view.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/*
	 * Called when the Activity starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Binds both services and registers the three local receivers, each step guarded so
		// repeated starts do not double up. The controls are refreshed at the end, which does
		// nothing until the player service has connected.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Create and bind player service connection, if needed
		if (!serviceBound && !serviceStartRequested) {
			// Blocks a second bind while the first is pending; onStop resets it along with
			// serviceBound.
			serviceStartRequested = true;

			// BIND_AUTO_CREATE creates the service if needed; the START action and player type
			// ride on the bind intent.
			Intent intent = new Intent(AUDIO_ACTION_PREFIX + "START", null, this, AudioService.class);

			intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register player receiver, if needed
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(RECEIVE_STATE_CHANGED_ACTION);

			filter.addAction(RECEIVE_NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(RECEIVE_POSITION_CHANGED_ACTION);
			filter.addAction(RECEIVE_TRACK_CHANGED_ACTION);
			filter.addAction(RECEIVE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create and register ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_PREFIX + "RINGTONE_SET");

			filter.addAction(RINGTONE_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create and register playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED");

			filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
			filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED");
			filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			filter.addAction(PLAYLIST_BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Handle Activity stop.
	 */
	@Override
	protected void onStop() {
		// Reverses onStart: saves an expandable playlist unless the manager is saving or
		// expanding, cancels the cache sync, unbinds, unregisters, stops the blink and progress
		// loops and collapses the refresh indicator.
		super.onStop();

		// Save expandable playlist
		if (playlistExpandable && !Radio165044_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
		}

		// Unbind and destroy player service connection, if needed
		if (serviceBound) {
			unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister and destroy player receiver, if needed
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}

		// Unregister ringtone receiver, if needed
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
		}

		// Unregister playlist manager, if needed
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}

		// Stop blinking and the progress loop; playerConnection restarts them on the next start
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			// Made visible in case the blinker stopped in its hidden phase.
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clean up view references
        trackTitleView = null;
        // Dropping these forces fresh lookups after a restart.
        seekBar = null;

		// Stop indicator animation, if active
		stopRefreshAnimation();
	}

	/**
	 * Handle toolbar color availability.
	 *
	 * @param swatchColor The toolbar swatch color.
	 * @param iconColor   The toolbar icon color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		// -1 means no swatch, so the control bar keeps its background; icon tinting still runs,
		// and an iconColor of -1 makes it read the color from the theme.
		if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(iconColor);
	}

	/**
	 * Handle the user leaving the Activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Nothing is done for either result
			if (!(RINGTONE_PREFIX + "RINGTONE_SET").equals(action)) {
				(RINGTONE_PREFIX + "ERROR").equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
	 * keep the old repeat mode, apply the stored shuffle mode, sync with the service and redraw;
	 * LOADED also saves the list and restarts a paused blink, EXPANDED also stops the refresh
	 * indicator. NOT_LOADED falls back to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
				// Computed before playlist is replaced: a service with no list, or with the same
				// list as the old one, gets the new list explicitly below.
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded playlist keeps the repeat mode of the playlist it replaces (off when there
				// is none), and takes the shuffle mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio165044_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateActivePlaylistWithService(playlist);

					restorePlaylistView();
                    // Written back to PLAYLIST_FILENAME after the modes are applied.
                    savePlaylist();

					if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
					}

                    refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}

			// Playlist could not be loaded
			else if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
				// When loading yields nothing the list is expanded from the resources again.
				refreshPlaylist();
			} else if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
				boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio165044_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateActivePlaylistWithService(playlist);

					restorePlaylistView();

					if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}

                stopRefreshAnimation();
			}

			// Playlist was saved
			else if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
				// Ok
			}

			// General error from playlist manager
			else if ((PLAYLIST_BROADCAST_PREFIX + "ERROR").equals(action)) {
				// STATUS holds a PlaylistStatus name, and valueOf throws IllegalArgumentException
				// for any other string. Only ERROR_EXPANDING changes anything, by stopping the
				// indicator.
				String statusString = intent.getStringExtra(PLAYLIST_EXTRA_PREFIX + "STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						// Save error
						case ERROR_SAVING:
							break;

						// No playlist was loaded from the file
						case ERROR_LOADING:
							break;

						// Expanding a playlist failed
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's broadcasts into the controls: state changes set the buttons, blink,
	 * time and title and redraw the list; position updates move the seek bar and time; text
	 * changes set the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts that are not about this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}


			// STATE_CHANGED broadcasts let us know when the player state changes
			if (RECEIVE_STATE_CHANGED_ACTION.equals(action)) {
				String str = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// The state extra is a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(str)) {
					// Preparing shows pause, stops the blink and resets progress to zero before
					// the first position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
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

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// After a stop the title is blanked unless it is already the no_track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					// Paused keeps the position and blinks the time until play or stop.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						// Playing restarts the one-second progress loop through refreshPlaybackUi.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// POSITION_CHANGED broadcasts let us know the playback position has
			// changed
			else if (RECEIVE_POSITION_CHANGED_ACTION.equals(action)) {
				// Get the position
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					setTimeText(TimeFormatter.format(position));
				}


				return;
			}

			// NOW_PLAYING_TEXT_CHANGED broadcasts let us know the track info
			// has changed
			else if (RECEIVE_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// A non-empty text arriving while stopped becomes an empty title unless the
					// title is no_track; e.g. stopped with statusText "Song" shows "" rather than
					// the new text.
					if (
							(
									audioService != null &&
											audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							) && (statusText != null) && !statusText.equals(getString(R.string.no_track))
					) {
						text = "";
					}
				}

				setTrackTitle(text);

				return;
			}

			// TRACK_CHANGED broadcasts let us know the track has changed
			else if (RECEIVE_TRACK_CHANGED_ACTION.equals(action)) {
				return;
			} else if (RECEIVE_ERROR_ACTION.equals(action)) {
				String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				if (text != null) {
					setTrackTitle(text);
				}

				return;
			}

			return;
		}
	}

	/**
	 * Background pass that aligns the cache service's records with files on disk and with the
	 * player, then redraws the list if anything changed. With a player service it also requeues
	 * queued downloads, marks stale PLAYING or STREAMING entries STOPPED and marks the current
	 * item; without one it only checks files.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Playlist and service are read once, so a replacement on the UI thread does not
			// affect this pass.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;
			boolean updatedList = false;

			if (playlist != null && radio.audioCacheService != null) {
				// Read once per pass; queued items are requeued only when downloads are allowed.
				boolean mobileDataAllowed = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// With the service on another list, isSame is false and currentItem is
					// AudioItem.empty(), so no entry gets a playing state and every PLAYING or
					// STREAMING entry becomes STOPPED.
					AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
					// Size is read once and items are fetched by index; a null item is skipped.
					int approxTrackCount = playlist.size();

					for (int i = 0; i < approxTrackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						boolean currentOrNext = item.isSameAs(currentItem);

						if (radio.audioCacheService.contains(itemUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
							boolean fileExists = false;

							// A pinned item keeps its pin only if its file is confirmed to exist.
							if (cacheItem.cached) {
								fileExists = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

								if (!fileExists) {
									radio.audioCacheService.setItemFlag(itemUri, false);
									updatedList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileExists = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

								if (fileExists) {
									radio.audioCacheService.setItemFlag(itemUri, true);
								} else {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}

								updatedList = true;
							}
							CacheItem.CacheState downloadState = cacheItem.state;

							if (mobileDataAllowed && downloadState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.enqueueDownload(item.uri);
								}
							} else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
								if (!isSame || !currentOrNext) {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									updatedList = true;
								}
							}
						}

						// The current item gets STREAMING or PLAYING while playing, PAUSED while
						// paused, and no change otherwise.
						if (isSame && currentOrNext) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								}

								updatedList = true;
							} else if (audioService.isPaused()) {
								radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
								updatedList = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; entries whose file is in place,
					// or in any other state, are skipped by continue and do not count as a change.
					int approxTrackCount = playlist.size();

					for (int i = 0; i < approxTrackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemUri = item.uri;

						if (radio.audioCacheService.contains(itemUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
							boolean fileExists = false;

							if (cacheItem.cached) {
								fileExists = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

								if (!fileExists) {
									radio.audioCacheService.setItemFlag(itemUri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileExists = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

								if (fileExists) {
									radio.audioCacheService.setItemFlag(itemUri, true);
								} else {
									radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}

							updatedList = true;
						}
					}
				}
			}

			// The result reaches onPostExecute, which redraws only when something changed and the
			// task was not cancelled.
			return new Boolean(updatedList);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean updatedList = (Boolean) result;

			if (!isCancelled()) {
				if (updatedList) {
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
		 * Owning activity; must be set before execute.
		 */
		Radio165044 radio;
	}

}
