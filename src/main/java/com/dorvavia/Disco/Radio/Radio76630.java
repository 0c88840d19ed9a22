/*
 * Shows a playlist of audio tracks and live streams, and turns taps, context-menu choices and
 * option items into intents for a bound playback service and a bound download-cache service. The
 * playlist is either built straight from resource arrays or, when those arrays need expanding,
 * loaded or expanded by a separate playlist manager service that reports back through local
 * broadcasts. The `playlist` field, the `audioService` and `cacheService` references set by the
 * two service connections, and the track-info and permission fields are the state the callbacks
 * share. `onCreate` builds the views and starts loading. `onStart` binds both services and
 * registers the receivers, and the player connection then reconciles the activity's playlist with
 * the service's and runs any pending auto-play. `onStop` saves an expandable playlist, unbinds and
 * unregisters, so the service references and receivers are live only between start and stop.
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
 * Listens for control-button clicks, and for row taps and row context menus from the adapter it
 * passes `this` to three times in `setupTrackList`, so all user input comes back here.
 */
public class Radio76630 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; `isParentReachable` asks it whether the parent screen can be
	 * reached, passing the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only from `onToolbarSwatchReady` when a usable primary colour arrives, and used as the
	 * background of the music-controls strip.
	 */
	private int toolbarColor;

	/**
	 * Null until the player connection delivers the service and again after `onDestroy`, so nearly
	 * every use is guarded by a null check.
	 */
	private AudioService audioService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is non-null only between `onStart` and `onStop`; the null checks in `onStart`
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingInstance;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager rather than
	 * built in place. It decides whether the playlist is saved in `onStop` and reloaded in
	 * `onRestart`, and it is carried through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the service and the playlist exist. It is cleared
	 * after use in the connection callback and in `setupTrackList`.
	 */
	private boolean pendingAutoPlay;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	/**
	 * The running cache-reconciling task, if any. It is started when the cache service connects or
	 * the track list is set up, and cancelled in `onStop`.
	 */
	private Radio76630.CacheSyncTask cacheTask;
	private CacheSession loadTask;
	private View trackInfoView;
	/**
	 * The `trackInfo*` fields hold the text of the track-info dialog (id 2). They are written
	 * before the dialog is shown, read in `onPrepareDialog`, and saved and restored so the dialog
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched behind the progress dialog (id 3). It is saved as a
	 * parcelable so a recreated activity can run the fetch again.
	 */
	AudioItem pendingTrack;
	/**
	 * Whichever of the three info-fetching tasks is running. The progress dialog's cancel listener
	 * and `onDestroy` cancel it; the result callbacks clear it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last stream whose status lookup failed with no server or no stats page. A later
	 * info request for the same URL skips the network and shows the dialog without status lines.
	 * `volatile` makes a write made on another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Index passed to `StationNames` for the fallback share text; -1 until `onCreate` picks the
	 * default.
	 */
	int listeningSourceId;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh is hidden.
	 * `refreshProgress` records a refresh animation that was asked for before the item existed, so
	 * `onCreateOptionsMenu` can start it later.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgress;
	private boolean needRefreshAction;

	/**
	 * `permissionRequestCode` (1 ringtone, 2 notification, 3 alarm) and `pendingTrackIndex`
	 * remember the chosen sound type and track while the user passes through the write-settings
	 * and storage permission steps; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast;
	/**
	 * The colour 0xdfffffff is white with alpha 0xdf of 0xff, about 87% opaque. `applyThemeColors`
	 * replaces it from the toolbar theme.
	 */
	private int iconColor;
	private int iconColorSecondary;
	/**
	 * `serviceBindRequested` stops a second `bindService` call while the first connection is still
	 * on its way; `onStop` resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * These flags gate both which context-menu entries are added and whether the matching handlers
	 * act.
	 */
	private boolean alarmAllowed;
	private boolean notificationAllowed;
	private boolean ringtoneAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;

	/**
	 * While playback is paused the blinker ticks the runnable built in the constructor, which
	 * toggles the elapsed-time text; `blinkVisible` holds the visibility to apply on the next
	 * tick.
	 */
	private BlinkTimer blinker;
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * activity. Task results use it to show and remove dialogs on that thread.
	 */
	private final Handler handler;
	private int rotation;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means none. It is consumed once, by the player connection or by `setupTrackList`.
	 */
	private int autoPlayTrack;
	private Runnable progressUpdater;

	/**
	 * The defaults and the callback objects are set up here so that the service connections and
	 * runnables exist before `onStart` first binds.
	 */
	public Radio76630() {
		playlist = null;
		toast = null;
		iconColor = 0xdfffffff;
		iconColorSecondary = 0xdfffffff;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		showShareAction = true;
		blinkVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		listeningSourceId = -1;
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				// The binder carries a reference to the service whose `get()` may return null,
				// which the null checks that follow allow for.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				updateNowPlaying();
				if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
					blinker.start();
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds a non-empty list that is the same
						// playlist as ours, the activity adopts the service's instance so its
						// current index and state match what is playing. An empty service gets our
						// list instead. A service holding a different non-empty playlist is left
						// alone.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlayOnLoad(false);
							final AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlayOnLoad(false);
					}
					// An explicit auto-play track wins over `pendingAutoPlay`; the early return
					// keeps both from firing and starting two plays.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
						return;
					}
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service) {
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.prefetch("Radio76630_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.execute();
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the flag and the loader are cleared here; `cacheService` keeps its last
				// value.
				cacheBound = false;
				loadTask = null;
			}
		};
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Refreshes the seek bar and time text once a second while playing.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// With a seek bar the loop reschedules itself on the seek bar, otherwise on the
				// time view. It reschedules only while the service reports playing, so a pause or
				// stop ends the one-second loop by itself.
				if (audioService != null) {
					if (seekBar != null) {
						final int pos = audioService.getCurrentPosition();
						// A position of -1 means the service has none, so the text shows "0:00"
						// rather than a formatted time.
						if (pos != -1) {
							seekBar.setProgress(pos);
							setTimeText(TimeFormatter.format(pos));
						}
						else {
							seekBar.setProgress(pos);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
						return;
					}
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for one track. With a title it appends a bracket of whichever of
	 * album, artist and year are non-empty, comma-separated, then a space and the URI when the
	 * item is shareable. For example title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)". Without a title only the URI is used.
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String listeningItem = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				listeningItem = title;
				if (hasAlbum || hasArtist || hasYear) {
					listeningItem += " (";
					if (hasAlbum) {
						listeningItem += album;
						if (hasArtist) {
							listeningItem = listeningItem + ", " + artist;
						}
						if (hasYear) {
							listeningItem = listeningItem + ", " + year;
						}
					}
					else if (hasArtist) {
						listeningItem += artist;
						if (hasYear) {
							listeningItem = listeningItem + ", " + year;
						}
					}
					else if (hasYear) {
						listeningItem += year;
					}
					listeningItem += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (listeningItem.length() > 0) {
						listeningItem += " ";
					}
					listeningItem += audioItem.uri;
				}
			}
			else {
				final String fileName = audioItem.uri;
				listeningItem = "";
				if (fileName != null && fileName.length() > 0) {
					listeningItem = audioItem.uri;
				}
			}
		}
		// The text is always wrapped in the `listening_to` format, so a null item or a track with
		// neither title nor URI still yields the format filled with an empty string.
		return this.getString(R.string.listening_to, new Object[] { listeningItem });
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76630_activity_title);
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

	/**
	 * The reachability answer comes from the shared checker with the key "material", not from this
	 * instance's state.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The `onClick` handler dispatches on view id. Play, pause and stop go to the service only
	 * when it is bound; a tap before the connection arrives does nothing.
	 */
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Before play, the service is given this activity's playlist and the current
				// index, or 0 when there is no playlist, so play starts on this screen's list even
				// if the service was holding another one.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, (Class)audioService.getClass());
				playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
				this.startService(playIntent);
				final String eventName = getAnalyticsEventName();
				final String screenName = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, (Class)audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, (Class)audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they just move the local playlist cursor and redraw the rows, so a later play starts
			// from the new position.
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, (Class)audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, (Class)audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
			// mode counts as OFF, so the first tap picks ONE_TRACK.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			}
		}
	}

	/**
	 * The menu item's id carries the track index and its group id carries the action, as
	 * `onCreateItemContextMenu` adds them. Every group handled here returns true, even when a
	 * guard meant nothing happened.
	 */
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIdx = item.getItemId();
		if (trackIdx == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Group 11: download a track, then play it. Live streams and items that can't be
		// downloaded are skipped.
		case 11: {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIdx);
				if (track != null) {
					final boolean isStream = track.type.isLiveStream();
					if (track.isDownloadable() && !isStream) {
						// Separate request codes from `IdGenerator` keep the play and load pending
						// intents distinct, so neither replaces the other in the system's table of
						// pending intents.
						final int ttsNotificationId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String trackTitle = track.title;
						final Intent playIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIdx);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76630_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
						}
						// The playlist manager's load intent rides inside the play intent, so the
						// service can reload the saved playlist file when it starts from the
						// finished download.
						final Intent loadIntent = Radio76630_PlaylistManager.createLoadIntent(this, "Radio76630_playlist.json");
						final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						final PendingIntent playPendingIntent = PendingIntent.getService(this, ttsNotificationId, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service gets the download call directly; otherwise the
							// same request is sent as a DOWNLOAD intent with auto-play set and the
							// pending play intent attached.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, playPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}
							final String eventName = getAnalyticsEventName();
							final String screenName = getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						break;
					}
					break;
				}
				break;
			}
			break;
		}
		// Group 12 queues a download without playing, through the bound service when there is one,
		// otherwise through a DOWNLOAD intent with auto-play false.
		case 12: {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIdx);
				if (track != null) {
					final boolean isStream = track.type.isLiveStream();
					if (track.isDownloadable() && !isStream) {
						if (cacheService != null) {
							cacheService.enqueueDownload(track.uri);
							break;
						}
						final Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						break;
					}
					else {
						break;
					}
				}
				else {
					break;
				}
			}
			else {
				break;
			}
		}
		// Group 13 cancels a download, and only while the cache service is bound; there is no
		// intent fallback.
		case 13: {
			if (playlist != null && cacheService != null) {
				final AudioItem track = playlist.getItem(trackIdx);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
					break;
				}
				break;
			}
			else {
				break;
			}
		}
		// Groups 14 and 15 both play the selected row.
		case 14:
		case 15: {
			this.playTrack(trackIdx);
			final String eventName = getAnalyticsEventName();
			final String screenName = getActivityTitleForAnalytics();
			break;
		}
		// Pause (16) and stop (17) act only when the selected row is the current track of the
		// playlist the service is playing; on any other row they do nothing.
		case 16: {
			if (audioService != null && playlist != null) {
				final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx);
				if (isTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, (Class)audioService.getClass());
					this.startService(pauseIntent);
					break;
				}
				break;
			}
			else {
				break;
			}
		}
		case 17: {
			if (audioService != null && playlist != null) {
				final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx);
				if (isTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, (Class)audioService.getClass());
					this.startService(stopIntent);
					break;
				}
			}
			break;
		}
		// Group 18 restarts the row. If it is the service's current track it is replayed, and in
		// either case the stored progress is reset to 0 when the cache service is bound. Rows are
		// redrawn only when something changed.
		case 18: {
			boolean updateList = false;
			if (audioService != null && playlist != null) {
				final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx);
				if (isTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlayOnLoad(false);
					audioService.replay();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIdx), 0);
					}
					updateList = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(trackIdx), 0);
					updateList = true;
				}
				if (updateList) {
					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						break;
					}
					break;
				}
				break;
			}
			else {
				break;
			}
		}
		// Group 19 deletes the cached copy, directly or with a DELETE intent when the cache
		// service is not bound.
		case 19: {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIdx);
				if (track != null) {
					if (cacheService != null) {
						cacheService.deleteItem(track.uri);
						break;
					}
					final Intent downloadIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", track.uri);
					this.startService(downloadIntent);
					break;
				}
				break;
			}
			else {
				break;
			}
		}
		// Groups 1 to 3 set the track as ringtone, notification sound or alarm sound. Each first
		// needs the write-settings permission; with it, the storage step follows at once,
		// otherwise the user is asked first.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					onTrackSelectedPermission(1, trackIdx);
					break;
				}
				requestWriteSettingsPermission(1, trackIdx);
				break;
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					onTrackSelectedPermission(2, trackIdx);
					break;
				}
				requestWriteSettingsPermission(2, trackIdx);
				break;
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					onTrackSelectedPermission(3, trackIdx);
					break;
				}
				requestWriteSettingsPermission(3, trackIdx);
				break;
			}
			break;
		}
		// Group 6 records the track and shows the progress dialog; `onPrepareDialog` for id 3
		// starts the actual fetch.
		case 6: {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(trackIdx);
				if (track != null) {
					final boolean isStream = track.type.isLiveStream();
					pendingTrack = track;
					this.showDialog(3);
					break;
				}
				break;
			}
			break;
		}
		// Group 4 shares the row's text. When the built text is empty, the station name is used
		// instead.
		case 4: {
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem track = playlist.getItem(trackIdx);
					if (track != null) {
						String listeningItem = buildListeningText(track);
						if (listeningItem.length() == 0) {
							listeningItem = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, listeningSourceId) });
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", listeningItem);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					break;
				}
				break;
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores the dialog and refresh
	 * state, and either builds the playlist or asks the playlist manager for it.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		super.setToolbarTitle(R.string.Radio76630_activity_title);
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub becomes the radio controls layout. If inflation yields nothing, the stub is
			// hidden so it takes no space.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			musicControlsStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
		if (listeningSourceId == -1) {
			listeningSourceId = StationNames.getDefaultIndex(this);
		}
		boolean hasPendingTrack = false;
		// Everything restored here matches the keys written in `onSaveInstanceState`.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored info dialog or a fetch that was pending makes the playlist load below use
			// a max age of 0 rather than a day.
			hasPendingTrack = showingTrackInfo || (pendingTrack != null);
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
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and a
		// plain one is built from the resource arrays at once. When the manager is busy, only the
		// flags are restored, and its result arrives later through the receiver registered in
		// `onStart`.
		if (!Radio76630_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76630_track_types, R.array.Radio76630_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || hasPendingTrack) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio76630/radio_playlist_404187_432666_76630";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio76630_track_files, R.array.Radio76630_track_titles, R.array.Radio76630_track_descriptions, R.array.Radio76630_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				setupTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76630_track_types, R.array.Radio76630_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio76630_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// With STREAM_MUSIC the volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells `applyThemeColors` to take the icon colour from the toolbar theme;
		// `onToolbarSwatchReady` calls it again with a real colour.
		this.applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the indeterminate progress shown while info is
	 * fetched. These are managed dialogs, so `onPrepareDialog` runs before each showing.
	 */
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both the OK button and cancelling clear `showingTrackInfo`, so a later save does not
			// restore a dialog that was closed.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dlg, final int btn) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dlg) {
					showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dlg) {
					// Cancelling stops the fetch and removes the dialog, so the next
					// `showDialog(3)` builds a new dialog and runs `onPrepareDialog` again.
					if (metadataTask != null) {
						Radio76630.this.metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return (Dialog)dlg;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	/**
	 * The menu starts from `radio_list_options_menu`. Share is either forced onto the action bar
	 * or removed. Refresh stays only when the playlist is expandable, and a refresh animation
	 * requested before the menu existed starts now.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any info fetch and stops blinking. Unbinding and receiver removal happen earlier, in
	 * `onStop`.
	 */
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Stop, refresh, repeat, share and go-to-current are marked handled. Both shuffle items leave
	 * `handled` false, so they still reach the superclass after the mode is changed.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, (Class)audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before expanding, so `setupTrackList` can scroll back to
			// it when the expanded playlist arrives.
			savePlaybackPosition();
			this.expandPlaylist();
			final String eventName = getAnalyticsEventName();
			final String screenName = getActivityTitleForAnalytics();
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
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.share: {
			String listeningItem = "";
			// Share text prefers the service's now-playing text, skipping it when it equals the
			// "no track" string, then appends the current item's URI if it can be shared. Without
			// a service track it uses the playlist's current item, and with nothing it uses the
			// station name.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					listeningItem = this.getString(R.string.listening_to, new Object[] { title });
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (listeningItem.length() > 0) {
						listeningItem += " ";
					}
					listeningItem += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningItem = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningItem.length() == 0) {
				listeningItem = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, listeningSourceId) });
			}
			final Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", listeningItem);
			this.startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Each pause stores the list position and playback state in the activity's own preferences.
	 */
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Fills whichever managed dialog is about to show: id 2 gets its fields, and id 3 starts the
	 * fetch whose result later replaces it with dialog 2.
	 */
	protected void onPrepareDialog(final int id, final Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
		case 2: {
			// For each field, the heading, divider and text are hidden together when the field is
			// empty and shown together otherwise, so there are no headings without content.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? this.getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
				else {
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
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
				else {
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
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
				else {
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
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
				else {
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
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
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
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its text;
							// restoring it at once would scroll a view with no height yet. Only
							// the description branch restores the scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio76630.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			break;
		}
		case 3: {
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Streams query the server's status page unless this URL already failed; files
				// read tags either from a packaged asset or from the URI.
				final boolean isStream = track.type.isLiveStream();
				if (isStream) {
					// True when the URL differs from the last failed one, so the network lookup is
					// worth trying.
					final boolean fromBadUrl = isDifferentFromLastHtml(track.uri);
					if (fromBadUrl) {
						pendingTrack = track;
						final StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {
							@Override
							public final void onResult(final StreamInfo streamInfo) {
								showTrackInfo(track, streamInfo);
							}
							@Override
							public final void onError(final String html, final int errorCode) {
								// Only codes -3 and -1 keep the URL in lastBadHtml, which is saved
								// with the instance state; a timeout lets it be asked again.
								if (errorCode == StreamInfoTask.ERROR_NO_SERVER || errorCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
									lastBadHtml = html;
								}
							}
						};
						final StreamInfoTask task = new StreamInfoTask(streamCallback);
						metadataTask = task;
						task.execute(new String[] { track.uri });
					}
					else {
						// A URL that already failed goes straight to the dialog with the empty
						// status.
						showTrackInfo(track, StreamInfo.empty());
					}
				}
				else {
					pendingTrack = track;
					// The callback clears the task state and then posts to the UI thread to swap
					// the progress dialog for the info dialog. An empty tag title falls back to
					// the playlist title, and a null result leaves artist, album and year blank.
					final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo metadataInfo) {
							metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (metadataInfo != null) {
											final String title = metadataInfo.title;
											trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
											trackInfoArtist = metadataInfo.artist;
											trackInfoAlbum = metadataInfo.album;
											trackInfoYear = metadataInfo.year;
										}
										else {
											trackInfoTitle = track.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Radio76630.this.showDialog(2);
									}
								});
							}
						}
					};
					// Assets sit under the playlist's folder when it has one, so "a.mp3" in folder
					// "music" is opened as "music/a.mp3".
					if (track.isAsset()) {
						final MetadataLoader loader = new MetadataLoader(metadataCallback);
						this.metadataTask = loader;
						try {
							String fileName = track.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor afd = this.getAssets().openFd(fileName);
							loader.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Radio76630.this.showDialog(2);
									}
								});
								return;
							}
						}
					}
					else {
						final FileInfoTask task = new FileInfoTask(metadataCallback);
						metadataTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio76630.this.removeDialog(3);
					}
				});
			}
			break;
		}
		}
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean value = super.onPrepareOptionsMenu(menu);
		return value;
	}

	/**
	 * Request codes 1 to 3 match the sound types passed to `requestPermissions` from
	 * `onTrackSelectedPermission`, and the track comes from `pendingTrackIndex` saved before the
	 * request. Both fields are cleared afterwards whatever the outcome; a denial shows nothing.
	 */
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to the screen, an expandable playlist the manager holds expanded is expanded
	 * again, and a saved one is reloaded with a one-day max age.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Radio76630_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being carried across a configuration change; `onPause` clears the
	 * mark again.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last stored value is written back unchanged.
	 */
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds both services, registers the three receivers, then refreshes
	 * the controls in case the service is already bound.
	 */
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind intent carries the START action and player type 3, the value every play
			// path in this class sets on the service.
			final Intent playerIntent = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
			this.bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// These are local broadcasts: only senders in this process using the same
			// `LocalBroadcastManager` reach these filters.
			final IntentFilter stateFilter = new IntentFilter("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
			stateFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
			stateFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter stateFilter = new IntentFilter("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, stateFilter);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Reverses `onStart`. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the sync task is cancelled, both services are unbound and all receivers are
	 * unregistered.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio76630_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Dropping the cached title view makes `updateNowPlaying` write the title again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primary colour of -1 means none was found, so the controls keep their background; the dark
	 * colour is always passed on to `applyThemeColors`.
	 */
	protected void onToolbarSwatchReady(final int primaryColor, final int primaryColorDark) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		this.applyThemeColors(primaryColorDark);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * With -1 the icon colour is the text colour of the toolbar theme, left unchanged if that
	 * attribute resolves to 0; any other argument is used as the colour directly. The secondary
	 * colour becomes the theme's accent, falling back to the icon colour. Play, pause and stop are
	 * tinted with `SRC_IN`, so only their shape is kept.
	 */
	private void applyThemeColors(final int themeBackgroundResId) {
		int backgroundColor;
		if (themeBackgroundResId == -1) {
			backgroundColor = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (backgroundColor != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backgroundColor));
			}
		}
		else {
			backgroundColor = themeBackgroundResId;
			iconColor = backgroundColor;
		}
		iconColorSecondary = iconColor;
		int iconStyle = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
		if (iconStyle != 0) {
			Context iconTheme = ThemeUtils.getThemedContext(this, iconStyle);
			iconColorSecondary = ThemeUtils.getAccentColor(iconTheme, iconColor);
		}
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		final TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(iconColor);
		}
		final ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsRingtone(final int trackIdx, final int ringtoneType) {
		// Setting a sound needs mounted external storage. Live streams are refused, and a ringtone
		// (type 1) also needs a phone.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIdx)) {
					track = playlist.getItem(trackIdx);
				}
				if (track != null) {
					final boolean isStream = track.type.isLiveStream();
					if (isStream) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
					}
					else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service gets the track, its folder and the sound type; its result
						// comes back as a local broadcast to `SetRingtoneReceiver`.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use, so the method works whether or not the controls were
	 * inflated before it is called.
	 */
	private void setTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The playlist cursor moves even when nothing plays, which happens when there is no adapter,
	 * the index has no item, or the service is not bound.
	 */
	private void playTrack(final int trackIdx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIdx);
		}
		AudioItem track = null;
		final AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIdx);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlayOnLoad(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, (Class)audioService.getClass());
			intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIdx);
			this.startService(intent);
			// Clearing the cached title view makes the `updateNowPlaying` call below rewrite the
			// title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// The play intent doubles as the bind intent.
				this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Runs from the stream task's callback. It clears the task state and then, on the UI thread,
	 * swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// `StreamInfo.empty()` is compared by reference, and in that case only the
					// station title is shown.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = track.title;
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							// A song title is placed under the station title after a blank line,
							// for example "Station", blank line, "Tune".
							trackInfoTitle = track.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = track.title;
						}
						// The status block has five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners, and bitrate.
						shoutcast = Radio76630.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio76630.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + lineSeparator + Radio76630.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + lineSeparator + Radio76630.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + lineSeparator + Radio76630.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio76630.this.showDialog(2);
					isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}

	/**
	 * The text is kept in `statusText` so it is saved with the instance state and redrawn in
	 * `onCreate`.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sends the manager an empty playlist shell with this screen's name, modes and id, plus the
	 * resource array ids and the file name. It asks for a save after expanding, and the result
	 * arrives as `PLAYLIST_EXPANDED`. The refresh animation runs until that broadcast or an
	 * expanding error.
	 */
	private void expandPlaylist() {
		final Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76630_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio76630/radio_playlist_404187_432666_76630";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		final Playlist playlist = expander.build();
		Radio76630_PlaylistManager.setCurrentPlaylist(playlist);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76630_track_files);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76630_track_titles);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76630_track_descriptions);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76630_track_types);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76630_playlist.json");
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter, scrolls back to the saved row, starts a cache sync when the
	 * cache is bound, and runs any pending auto-play.
	 */
	private void setupTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter((RecyclerView.Adapter)new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76630));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// `getPreferences(0)` is this activity's private store, written by `savePlaybackPosition`,
		// and is separate from the named store used for the playback modes.
		final SharedPreferences savedValues = this.getPreferences(0);
		if (savedValues != null) {
			final int index = savedValues.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped or is paused on a different
				// playlist, so it never cuts into playback or a pause on this same list.
				if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isTrack)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
	private void replacePlaylist(final Playlist newPlaylist) {
		// Only the service's list decides the index. When it is not equal to the activity's list
		// but is the same playlist as the new one, the track it is playing is found again in the
		// new list.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist keeps it untouched; the early return
					// also skips `setPlaylist`.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when its item is the item actually
					// playing. Otherwise the item is looked up in the new list by identity, then
					// by URI. For example, a URI found at row 5 makes 5 the new index, and a miss
					// gives -1, which is ignored.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows and controls show
				// what is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A store named by a fixed string, so it holds the shuffle and repeat modes under the same
	 * name for every activity that reads it.
	 */
	private SharedPreferences getPreferencesStore() {
		return this.getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	// The shuffle mode comes from the playlist, then from the service, and is sequential when
	// neither is there.
	private Playlist.ShuffleMode getShuffleMode() {
		// A saved `PLAYLIST_MODE` value is checked first. `Enum.valueOf` expects it to be a
		// constant name written by `setShuffleMode`.
		String savedMode = getPreferencesStore().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Maps the three `RingtoneManager` types to their display names and throws for any other
	 * value.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			return this.getString(R.string.ringtone);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return this.getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_ALARM: {
			return this.getString(R.string.alarm_sound);
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores it with a synchronous
	 * `commit`. The toast is shown only for a non-empty message, which the menu items avoid by
	 * passing null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getPreferencesStore();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * One `Toast` is reused, so quick taps replace the message shown instead of queuing several
	 * toasts.
	 */
	private void showToast(final String message) {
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
	 * The mode is written into whichever playlist the service holds, even one from another screen,
	 * and is saved as `PLAYLIST_MODE` for `getShuffleMode`.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences preferences = getPreferencesStore();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so the top is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences savedValues = this.getPreferences(0);
			if (savedValues != null) {
				final SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state and current index are stored only when a playlist
						// exists; the list position is stored either way.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// A negative position, such as the -1 `RecyclerView` uses for no position, is ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		final String eventName = getAnalyticsEventName();
		final String screenName = getActivityTitleForAnalytics();
	}

	/**
	 * True only while a service is bound and holding the same playlist as this screen. Most
	 * service-facing UI updates use this test.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below Android 6.0 (API 23) the write-settings permission is granted at install, so no
	 * runtime check is needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First permission step. It remembers the sound type and track, explains the need, and opens
	 * the system write-settings screen for this package with request code 50, which
	 * `onActivityResult` picks up.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIdx) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIdx;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dlg, final int btn) {
				switch (btn) {
				// showConfirmDialog wires this same listener to both buttons.
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
					Radio76630.this.startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				default: {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(final DialogInterface dlg) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * On return from the settings screen the permission is checked again. If granted, the storage
	 * step starts with the remembered type and track; otherwise the pending request is dropped.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					onTrackSelectedPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step, for external-storage write access. Without it, a rationale dialog or
	 * a direct request follows, and the request code is the sound type, which
	 * `onRequestPermissionsResult` later maps. With it, the sound is set at once and the pending
	 * fields are cleared.
	 */
	private void onTrackSelectedPermission(final int requestCode, final int idx) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = idx;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dlg, final int btn) {
						switch (btn) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Radio76630.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dlg) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1: {
				setAsRingtone(idx, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(idx, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The playlist goes to the manager through its static holder before the SAVE intent, because
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		final Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.action.SAVE", null, this, Radio76630_PlaylistManager.class);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76630_playlist.json");
		Radio76630_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(loadIntent);
	}

	/**
	 * Asks the manager to read the saved playlist file, passing how old it may be; the result
	 * arrives as `PLAYLIST_LOADED` or `PLAYLIST_NOT_LOADED`.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
		final Intent loadIntent = new Intent("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.action.LOAD", null, this, Radio76630_PlaylistManager.class);
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", "Radio76630_playlist.json");
		loadIntent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(loadIntent);
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && this.hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * When the menu item does not exist yet, only `refreshProgress` is set, so
	 * `onCreateOptionsMenu` starts the animation once the menu is built.
	 */
	private void startRefreshAnimation() {
		boolean needProgress = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			needProgress = false;
		}
		refreshProgress = needProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgress = false;
	}

	/**
	 * False for a null URL, and for the URL stored as the last failure; true for any other URL.
	 */
	private boolean isDifferentFromLastHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Acts only while the service plays this playlist. The title is written only when the title
	 * view is not cached yet, the time is refreshed, and the one-second updater is scheduled while
	 * playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayback = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayback) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayback) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registered in `onStart` for the ringtone-set and error broadcasts from `SetRingtoneService`.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
				final int playerTypeNumber = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra is expected to hold the name of an `AudioService.PlaybackState`
				// constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Paused shows the play button and starts the time text blinking.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				case Playing: {
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
						break;
					}
					break;
				}
				// While preparing, the new title is shown, the pause button appears early,
				// blinking stops, and the time resets to 0.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop, a real track title is cleared, but the "no track" message is left
					// in place.
					if (statusText != null && !statusText.equals(Radio76630.this.getString(R.string.no_track))) {
						setTrackTitle("");
						break;
					}
					break;
				}
				}
				// Every state change redraws the rows so per-row playing indicators follow the
				// service.
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
				else {
					final int seekPosition = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
					final String timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				}
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = Radio76630.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio76630.this.getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into playlist swaps, further expansions and the end
	 * of the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, while `playlist` is still the old one: true when the
				// service has no playlist or is on this same playlist.
				boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded list through its static holder. The repeat and
				// shuffle modes chosen on this screen are copied onto it so a reload keeps them.
				final Playlist expandedPlaylist = Radio76630_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);
					setupTrackList();
					// The loaded list is saved again at once.
					savePlaylist();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
						blinker.start();
					}
				}
			}
			else if ("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Radio76630_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);
					setupTrackList();
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.dorvavia.Disco.Radio.Radio76630.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// The STATUS extra is expected to name a `PlaylistStatus` constant. Only an
				// expanding error changes anything here, by stopping the refresh animation.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING: {
					stopRefreshAnimation();
					break;
				}
				case ERROR_LOADING: {}
				case ERROR_SAVING: {}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Runs off the UI thread. It brings each track's cache record in line with the files on disk
	 * and with what the service is playing, and reports whether any record changed so
	 * `onPostExecute` can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (!isCancelled() && result && trackList != null) {
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean updateList = false;
			// The playlist and service are read once into locals, so a swap during the run does
			// not switch lists mid-loop; `cacheService` is still read from the field each time.
			final Playlist playlist = Radio76630.this.playlist;
			final AudioService audioService = Radio76630.this.audioService;
			if (playlist != null && cacheService != null) {
				final boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					final boolean isTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, `AudioItem.empty()` is used as the
					// current item; the playing-state branch below also requires `isTrack`, so it
					// is skipped.
					final AudioItem currentItem = (isTrack ? audioService.getCurrentItem() : AudioItem.empty());
					final int count = playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String fileName = track.uri;
							final boolean isCurrentTrack = track.isSameAs(currentItem);
							if (cacheService.contains(fileName)) {
								final CacheItem item = cacheService.getItem(fileName);
								if (item.cached) {
									boolean isReallyDownloaded = false;
									// An item flagged downloaded keeps the flag only when its
									// cache file exists; otherwise the flag is cleared.
									if (cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(item.fileName)).exists()) {
										isReallyDownloaded = true;
									}
									if (!isReallyDownloaded) {
										cacheService.setItemFlag(fileName, false);
										updateList = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(item.fileName)).exists()) {
										cacheService.setItemFlag(fileName, true);
									}
									else {
										cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								final CacheItem.CacheState cacheState = item.state;
								// Queued items are re-queued only when the network state allows
								// downloads and the item is a downloadable non-stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									final boolean isStream = track.type.isLiveStream();
									if (track.isDownloadable() && !isStream) {
										cacheService.enqueueDownload(track.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isTrack || !isCurrentTrack) {
										cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isTrack && isCurrentTrack) {
								if (audioService.isPlaying()) {
									final AudioCacheService cacheService = Radio76630.this.cacheService;
									CacheItem.CacheState playState;
									if (audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
									cacheService.setItemStatus(fileName, playState);
									updateList = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the on-disk checks run; play states are left as
					// they are.
					final int count = playlist.size();
					for (int j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem track = playlist.getItem(j);
						if (track != null) {
							final String fileName = track.uri;
							if (cacheService.contains(fileName)) {
								final CacheItem item = cacheService.getItem(fileName);
								if (item.cached) {
									boolean isReallyDownloaded = false;
									if (cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(item.fileName)).exists()) {
										isReallyDownloaded = true;
									}
									if (!isReallyDownloaded) {
										cacheService.setItemFlag(fileName, false);
										updateList = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getFilePath(item.fileName)).exists()) {
										cacheService.setItemFlag(fileName, true);
									}
									else {
										cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				final AudioCacheService service = cacheService;
			}
			return updateList;
		}
	}
}
