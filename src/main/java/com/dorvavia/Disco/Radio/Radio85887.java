/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, stop, skip, shuffle and repeat choices to a bound AudioService, then
 * mirrors that service's state back into the controls. A list that cannot be expanded is built
 * straight from resource arrays. An expandable list comes from a separate playlist manager
 * service, whose load, expand, save and error results arrive as local broadcasts; the adopted list
 * is then pushed into the audio service. Binding the audio and cache services and registering the
 * three receivers happen in onStart and are undone in onStop, so most methods null-check
 * audioService and playlist, which may arrive later. A background task reconciles cache records
 * with files on disk, and per-row context-menu actions cover track info dialogs, sharing, cache
 * downloads and setting a track as ringtone, notification or alarm sound through a chain of
 * settings and storage permission steps.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * Listens to its own control buttons, to row clicks and to row context menus; the adapter calls
 * back into onItemClick and onCreateItemContextMenu with a list position.
 */
public class Radio85887 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    static final String analyticsEventNamePrefix = "Radio";
    private static final String activityTypeForAnalytics = "Radio";
    /**
     * The manager loads from and saves to this file name; the same name goes into load, save and
     * expand requests and into the reload intent used by download-then-play.
     */
    private static final String playlistFileName = "Radio85887_playlist.json";
    /**
     * Name given to lists built here, both when expanding through the manager and when building
     * straight from resources in onCreate.
     */
    private static final String playlistPath = "Radio85887/radio_playlist_404187_432666_85887";
    /**
     * Parallel resource arrays: entry n of files, titles, descriptions and types describes the
     * same track, and all four ids are always handed over together.
     */
    private static final int playlistArrayId = R.array.Radio85887_track_files;
    private static final int playlistTitlesArrayId = R.array.Radio85887_track_titles;
    private static final int playlistDescriptionsArrayId = R.array.Radio85887_track_descriptions;
    private static final int playlistTypesArrayId = R.array.Radio85887_track_types;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1, 2 and 3, which
     * serve both as storage permission request codes and as ringtone kinds.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean defaultEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not chosen yet; onCreate replaces it with the default station index, whose name
     * fills share text that would otherwise be empty.
     */
    int shareSourceId = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row index waiting across a
     * permission dialog or the settings screen. Both go back to -1 once the request is completed,
     * refused or cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tint defaults; applyColorTheme overwrites both during onCreate.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlColorAlt = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bind call in flight,
     * so onStart does not issue a second bind before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding its context-menu entry and acting on the choice. As initialised,
     * only the share and track info entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Stays null until it is built in onCreate or received from the playlist manager, which is why
     * nearly every user checks it first.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Phase of the blinking elapsed-time label while paused; it flips on each blink tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity, so posts through it run on the main thread. Task callbacks use it
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();
    // display rotation at creation
    private int lastRotation = -1;

    // track to autoplay from the launch intent, or -1
    private int autoPlayTrack = -1;

    // Service binding
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef; all later code reaches
            // the service through audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes title, time and buttons match whatever the service is already
            // doing; blinking then starts if it is paused on this list.
            Radio85887.this.refreshPlaybackUi();
            if (Radio85887.this.audioService != null && Radio85887.this.isPlayingThisPlaylist()) {
                if (Radio85887.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // use the service's playlist if it has one
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // Three cases. A non-empty service copy of this same list replaces ours, so its
                // current index and state carry over. A different non-empty list in the service is
                // left alone. No list in the service means ours is handed over.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;

                        // Autoplay on load is switched off so adopting a list does not start sound
                        // by itself.
                        audioService.setAutoPlayOnLoad(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // set the audio service to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlayOnLoad(false);
                }

                // A track requested by the launch intent plays once the service exists. Resetting
                // autoPlayTrack to -1 keeps refreshPlaylistView from playing it a second time.
                if (autoPlayTrack >= 0) {
                    Radio85887.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    Radio85887.this.playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache service binding
    private boolean cacheBound;
    /**
     * Once the cache service is bound, it is pointed at its working files and a cache sync runs at
     * once, so rows show the current download state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio85887_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio85887.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    private AudioCacheService audioCacheService;
    private CacheSession cacheBinder;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, which makes the time
     * blink while playback is paused; stopBlinking makes it visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Polls the service position once a second. The loop ends by itself because it reposts only
     * while isPlaying() is true, and onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the repost goes
                    // through that label instead.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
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

    /**
     * progressPending records a refresh spinner that was asked for before the options menu
     * existed; needRefreshAction decides whether the refresh menu entry is kept.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    final private static String showingTrackInfoKey = "ShowingTrackInfo";
    /**
     * True while the track info dialog is open. It is saved across recreation and also sets the
     * max load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Ids of the two managed dialogs, created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GET_TRACK_INFO_DIALOG = 3;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    private static final String trackInfoScrollYKey = "TrackInfoScrollY";
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String lastBad7HtmlKey = "LastBad7Html";
    /**
     * Row whose info is being fetched. It is non-null while the progress dialog is up and is
     * parcelled into the saved state, so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    private static final String gettingTrackInfoItemKey = "GettingTrackInfo";
    /**
     * Running fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private static final String trackInfoTitleKey = "TrackInfoTitle";
    private static final String trackInfoAlbumKey = "TrackInfoAlbum";
    private static final String trackInfoArtistKey = "TrackInfoArtist";
    private static final String trackInfoYearKey = "TrackInfoYear";
    private static final String trackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String trackInfoDescriptionKey = "TrackInfoDescription";
    private static final String nowPlayingKey = "StatusText";

    /**
     * Address whose statistics request ended with one of the two recorded error codes. isNewHtml
     * compares against it to skip repeat requests, and it is saved with the instance state. It is
     * volatile because a task callback writes it.
     */
    volatile String lastBad7Html;

    /**
     * True when the list comes from the playlist manager instead of straight from resources. It
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private static final String progressPendingKey = "StartProgressWhenActionReady";
    private static final String needRefreshActionKey = "NeedRefreshAction";
    private static final String playlistIsExpandableKey = "PlaylistIsExpandable";

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle. It is saved under nowPlayingKey and compared with the
     * no-track string when the service stops.
     */
    private String statusText;
    private boolean startPlayPending;

    /**
     * Turns a stream statistics result into the info dialog: it clears the in-flight fetch, then
     * swaps the progress dialog for the info dialog on the main thread. Example: item title Jazz
     * FM with song Blue in Green gives Jazz FM, two line breaks, then Blue in Green.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcast;

                    // Compared with ==, so only null or the object empty() returns counts as no
                    // data. In that case the title is the item title alone and there is no
                    // statistics section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // Five lines: online or offline (chosen by status != 0), current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // Streams carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog is shown only after every field it reads has been set, because
                    // onPrepareDialog copies those fields into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from the one recorded in lastBad7Html. Example:
     * after a recorded failure for address A, asking again for A gives false, so onPrepareDialog
     * shows empty info without a new request. A null address also gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Lower-cases the prefix and appends _event, which gives radio_event.
     */
    private static String getEventName() {
        return analyticsEventNamePrefix.toLowerCase() + "_event";
    }

    // true if the cached file exists on storage
    private boolean isCachedFileAvailable(String fileName) {
        // A missing cache service, or a null or empty name, gives false before the file system is
        // checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receives the ringtone service's result broadcasts; it is registered in onStart and
     * unregistered in onStop.
     */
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
     * Last step before setting a sound. It records the pending request, then sets the sound at
     * once when storage write access is already held, or asks for that access. The ringtone kind
     * doubles as the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio85887.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // if the user said no once before:
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio85887.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal an explanation dialog comes first. OK asks again with
                // the stored code; any other button, or cancelling, drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio85887.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // On a first request the system prompt opens directly; its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio85887.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the kind code to a RingtoneManager type. Unknown codes do nothing but still
            // clear the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // hands the loaded playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist playlistFromService) {
        // Nothing is handed over without both a service and a list.
        if (audioService != null && playlistFromService != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service holds an equal list, no position needs carrying over. If it holds
                // a different list by isSamePlaylist, that list stays in the service untouched. A
                // matching list passes its current position to the new one.
                if (!currentServicePlaylist.isEqualTo(Radio85887.this.playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(playlistFromService)) {
                        return;
                    }
                    // The service list's own index is used only while that row is still the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first with indexOf and then by uri. Example: the playing item sits at row 7
                    // of the new list, so i becomes 7.
                    int i = currentServicePlaylist.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = playlistFromService.indexOf(item);
                            if (i == -1) {
                                i = playlistFromService.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // Invalid indexes such as -1 are skipped, which leaves the new list's own
                    // current index in place.
                    if (playlistFromService.isValidIndex(i)) {
                        playlistFromService.setCurrentIndex(i);
                    }
                }
                // The playback state travels with the list, so row markers match the service.
                playlistFromService.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistFromService);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not found, expanded, saved and error. A
     * loaded or expanded list replaces this screen's list but keeps its repeat mode and the
     * effective shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if we have either no playlist or it is the same as our playlist:
                boolean setPlaylistAfterLoad = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio85887.this.playlist)) : false;

                // Repeat mode carries over from the old list, or is OFF when there was none.
                // Shuffle comes from getPlaylistMode, so a saved preference wins.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromService = Radio85887_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    Radio85887.this.playlist = playlistFromService;
                    Radio85887.this.playlist.repeatMode = repeatMode;
                    Radio85887.this.playlist.shuffleMode = shuffleMode;

                    // Order matters: sync with the service, rebuild the rows, then save the loaded
                    // list back through the manager.
                    syncServicePlaylist(Radio85887.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (setPlaylistAfterLoad) {
                        // set it back after refresh:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // With the list settled, the controls are refreshed, and a service paused on
                    // this list starts the blinking time.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist was not found, so expand it:
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if we have either no playlist or it is the same as our playlist:
                boolean setPlaylistAfterExpand = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio85887.this.playlist)) : false;

                // Same swap as for a loaded list, except nothing is saved here, because the expand
                // request already asks the manager to save afterwards.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromService = Radio85887_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    Radio85887.this.playlist = playlistFromService;
                    Radio85887.this.playlist.repeatMode = repeatMode;
                    Radio85887.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio85887.this.playlist);
                    refreshPlaylistView();
                    if (setPlaylistAfterExpand) {
                        // set it back after refresh:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not an expanded list arrived.
                stopRefreshAnimation();
            } else if (!"com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch and changes nothing. For ERROR, only a failed
                // expansion matters, and it ends the spinner. valueOf throws if the status text
                // names no PlaylistStatus.
                String statusString = intent.getStringExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Mirrors the audio service's broadcasts into the controls, but only while the service holds
     * this screen's list, so playback from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the time. Stopped zeroes progress
                // and shows play. Playing refreshes the controls, which restarts the once-a-second
                // updater. Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no-track text.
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
                // Rows are redrawn after every state change so their state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and label to the broadcast position, or to 0 when the
                    // extra is absent.
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped, unless the title currently shows the no-track
                // text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title line; TRACK_CHANGED falls through without
                // effect.
                String errorMessage = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * forces the label visible, since a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and shows 0:00. This is the only place seekBar is
     * assigned a view.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the which argument; back or
     * a tap outside goes to the cancel handler instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Saves the list scroll position and, when a list exists, its playback state name and current
     * index into this activity's private preferences. refreshPlaylistView later scrolls back to
     * listIndex. commit writes synchronously, so the values are stored before the caller
     * continues.
     */
    private void savePlaylistState() {
        // get current index
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. Replacing it with
            // 0 keeps the later scroll in range.
            if (index == -1) {
                index = 0;
            }

            // put it into a preference
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // save the state
                        editor.putString("playerState", playlist.playbackState.name());

                        // save the track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing timeout as the
     * maximum age in milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.action.LOAD", null, Radio85887.this, Radio85887_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    /**
     * The current list is published through the manager's static holder before the save starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.action.SAVE", null, Radio85887.this, Radio85887_PlaylistManager.class);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFileName);
        Radio85887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the given row: moves the list's cursor, pushes the list into the service, and starts
     * the service's play action with the index. Nothing plays when the adapter has no item at that
     * index or the service is not connected yet.
     */
    private void playTrack(int index) {
        // tell the playlist what track to use next:
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            // set the audio service to our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio85887.this, audioService.getClass());

            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes refreshPlaybackUi fetch the now-playing text again,
            // since it sets the title only while this reference is null.
            trackTitleView = null;

            // Binding with the play intent covers a service that was started but is not bound yet;
            // the connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Radio85887.this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds the time label lazily, so calls made while the label does not exist are ignored.
     */
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Brings the title, time, updater and buttons into line with the service, but only while the
     * service holds this list.
     */
    private void refreshPlaybackUi() {
        // only change it if we are the current playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set here only on the first lookup; later changes come through
                // AudioServiceReceiver.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                // Starts the once-a-second updater from the time label; the updater keeps
                // reposting while playback continues.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            // isPlaying decides whether play or pause is shown.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A placeholder with the same
     * name, id and modes is published first, then the manager gets the four array ids and is told
     * to save when done. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85887_PlaylistManager.class);
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(this);
        source.name = playlistPath;
        source.source = Playlist.PlaylistSource.AUTOMATIC;
        source.shuffleMode = getPlaylistMode();
        source.repeatMode = Playlist.RepeatMode.OFF;
        // The activity class name is the list id, so built and expanded lists of this screen share
        // one id.
        source.id = this.getClass().getName();
        Radio85887_PlaylistManager.setCurrentPlaylist(source.build());
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID", playlistArrayId);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID", playlistTitlesArrayId);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playlistDescriptionsArrayId);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTypesArrayId);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAnimation();
    }

    /**
     * Attaches the adapter or updates it with the current list, scrolls to the saved position,
     * resyncs cache states, then plays any pending autoplay row.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // if it has an adapter:
        if (recyclerView.getAdapter() == null) {
            // if not, make one:
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85887));
        } else {
            // set adapter playlist:
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // scroll to the proper point
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // sync the cache states:
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = this;
            cacheSyncTask.execute();
        }

        // if we have a playlist:
        if (playlist != null) {
            // and the service:
            if (audioService != null) {
                // see if we want to autoplay a track in the list:
                if (autoPlayTrack >= 0) {
                    // see if the playlists are the same or none is playing:
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay happens only when nothing is playing, or when the service is paused
                    // on another list; playback or a pause on this list is left alone. Either way
                    // the request is dropped afterwards.
                    if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startPlayPending) {
                    // see if the playlists are the same or none is playing:
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                } else {
                    // With no pending request, it returns before startPlayPending is touched.
                    return;
                }
                startPlayPending = false;
            }
        }
    }

    /**
     * Preferences under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Looks up shuffle in order: saved preference, this list, the service, then SEQUENTIAL. A
     * saved name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Applies the mode to this list and to the service's list, which may be a different object,
     * then stores it so getPlaylistMode returns it later. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // set it for the current playlist:
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // set it for the service's playlist:
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // persist it:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode, not to the service's list,
     * then to this list, then to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // set it for the service:
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // set it for the current playlist:
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set it so it is persisted:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queuing.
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
     * Off the main thread, reconciles every row's cache record with the files on disk and with the
     * service's playback. It reads the activity's list and services through radio, which must be
     * set before execute. It returns whether anything changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio85887 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changes = false;
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            if (playlist != null && radio.audioCacheService != null) {
                // Read once per run, so a change in the network during the loop takes effect on
                // the next sync.
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // current is the service's playing item only when the service holds this list;
                    // otherwise AudioItem.empty() is used.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    // Testing isCancelled in the loop lets the cancel in onStop end the scan
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(current);
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // A cached entry counts as usable only when its file exists.
                                    // Otherwise its availability flag is cleared.
                                    boolean okToUse = radio.isCachedFileAvailable(cacheItem.fileName);

                                    if (!okToUse) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the cached flag is settled
                                    // either way: the flag is set when the file exists, otherwise
                                    // the record goes back to NONE.
                                    boolean okToUse = radio.isCachedFileAvailable(cacheItem.fileName);

                                    if (okToUse) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;

                                // restart queued downloads if downloads are allowed now
                                if (allowDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    // Queued downloads are re-queued only for downloadable items
                                    // that are not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track on this list becomes STOPPED.
                                    if (!samePlaylist || !currentTrack) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // reflect the playback state of the current track in the cache:
                            if (samePlaylist && currentTrack) {
                                // The current row is marked STREAMING or PLAYING while sound plays
                                // and PAUSED while paused; a stopped service leaves its mark
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback marks are left as
                    // they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean okToUse = radio.isCachedFileAvailable(cacheItem.fileName);

                                    if (!okToUse) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToUse = radio.isCachedFileAvailable(cacheItem.fileName);

                                    if (okToUse) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return changes;
        }

        @Override
        protected void onPostExecute(Object changes) {
            // The result is a Boolean; a cancelled run, no changes or a missing list view redraws
            // nothing.
            if (!isCancelled() && (Boolean) changes && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityTypeForAnalytics;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission was granted, the pending
     * request moves on to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set; a request cleared in the meantime is not resumed.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play pushes this list into the service and plays its current row;
     * pause and stop only send the service action. Previous and next go to the service while it
     * holds this list. Otherwise they move only this list's cursor and redraw the rows, without
     * playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // set the audio service to our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio85887.this, audioService.getClass());
                    // Without a list, the play request names row 0.
                    int itemId = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio85887.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio85887.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio85887.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio85887.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio85887.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio85887.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
                // that getPlaylistMode returns.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step; without a list it starts from OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Rows outside the list get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; a device that reports no phone type does not
        // get it.
        if (ringtoneEnabled && hasPhoneService()) {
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

    /**
     * Dispatches on the group id, with the row index in the item id. An id of -1 or an unknown
     * group goes to the base class; each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Choosing a sound first needs permission to change system settings. With it, the
                // storage check follows; without it, the settings screen is offered and
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // Share text for the row; if it comes out empty, a listening-to
                                // line with the default station name is used.
                                String shareBody = describeNowPlaying(selectedItem);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(Radio85887.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio85887.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Showing the progress dialog starts the fetch, because
                            // onPrepareDialog reads gettingTrackInfoItem and launches the matching
                            // task.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Download then play: the cache service receives a PendingIntent that asks
                // AudioService to play this row of this list. It carries the list id, the manager
                // prefix, the title and a second PendingIntent that reloads the saved list.
                case 11:
                    // Download then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // play it:
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent downloadService = new Intent("com.dorvavia.Disco.Radio.audio.action.PLAY", null, this, AudioService.class);
                            downloadService.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", trackIndex);
                            downloadService.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                downloadService.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            downloadService.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85887_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                downloadService.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadResponseService = Radio85887_PlaylistManager.createLoadIntent(this, playlistFileName);
                            downloadService.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadResponseService, 0));
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with matching intents and equal request codes count
                            // as one, and with flags 0 the first one's extras are kept.
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, downloadService, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Only downloadable items that are not live streams are queued; other
                            // rows are silently ignored.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dorvavia.Disco.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service, and this case has no intent
                        // fallback.
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Play and enqueue both simply play the row.
                case 14:
                case 15:
                    // Play, Enqueue for play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service holds; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // make sure it is the same playlist:
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio85887.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        // make sure it is the same playlist:
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio85887.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset: for the playing row the service replays it and its cached progress goes
                // to 0; for any other row only the cached progress is cleared. Rows are redrawn
                // whenever either happened.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean res = false;
                        // make sure it is the same playlist:
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlayOnLoad(false);

                            audioService.replay();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            res = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            res = true;
                        }

                        if (res) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything other than
     * PHONE_TYPE_NONE. A device reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, explains it, and on OK opens the system write-settings page for
     * this package with REQUEST_WRITE_SETTINGS so that onActivityResult can resume it. Any other
     * button, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Order: inflate the controls and wire the buttons, set up the list view, restore saved state,
     * read the launch autoplay request, obtain a list from the manager or from resources, then
     * theme the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio85887_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which keeps the inflated layout's own id instead of giving it the
            // stub's id.
            stub.setInflatedId(-1);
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

        // The receivers and playTrack use recyclerView without a null check, so it is set up
        // before any list code runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list view itself, which lets RecyclerView skip relayout of
        // the container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restore the refresh spinner state:
            progressPending = savedInstanceState.getBoolean(progressPendingKey);

            // get track info variables:
            showingTrackInfo = savedInstanceState.getBoolean(showingTrackInfoKey);
            // An info dialog that was open, or a fetch that was under way, both count as restoring
            // track info.
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(lastBad7HtmlKey);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(gettingTrackInfoItemKey);
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(trackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(trackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(trackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollYKey, 0);

            // set status text if there is one:
            statusText = savedInstanceState.getString(nowPlayingKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            needRefreshAction = savedInstanceState.getBoolean(needRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(playlistIsExpandableKey);
        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreation after a rotation does not
        // play the track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no second request starts.
        if (!Radio85887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, playlistTypesArrayId, playlistArrayId);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age of one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; 0 is passed while a
                // track info dialog is being shown or restored.
                long timeout = (!showingTrackInfo && !restoringTrackInfo)
                        ? 1000 * 60 * 60 * 24L
                        : 0L;
                loadPlaylist(timeout);
            } else {
                // make the playlist:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with shuffle from getPlaylistMode and repeat off.
                expander.name = playlistPath;
                Playlist.PlaylistExpander source = expander.fromResources(this, playlistArrayId, playlistTitlesArrayId, playlistDescriptionsArrayId, playlistTypesArrayId);
                source.source = Playlist.PlaylistSource.AUTOMATIC;
                source.shuffleMode = getPlaylistMode();
                source.repeatMode = Playlist.RepeatMode.OFF;
                source.id = this.getClass().getName();

                playlist = source.build();
                // set the adapter after everything else:
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are derived again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, playlistTypesArrayId, playlistArrayId);
                needRefreshAction = playlistExpandable;
            }
            if (Radio85887_PlaylistManager.isExpanding(this)) {
                updateRefreshAnimation();
            }
        }

        // we want to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the control colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; closing with OK or
     * by cancelling clears showingTrackInfo. Cancelling the progress dialog stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Radio85887.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio85887.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Radio85887.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and the dialog removed, so the next
                        // request creates it anew; with no task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-visible action unless disabled, and keeps the refresh entry only
     * while needRefreshAction is set. A spinner requested before the menu existed, flagged in
     * progressPending, starts here once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (progressPending) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Cancels any running info fetch and forgets the fetched row and the service reference;
     * unbinding already happened in onStop.
     */
    @Override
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
     * Handles the options menu. Unhandled ids go to the base class, and so do the shuffle entries
     * and the repeat entries when no list exists, because they leave result false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio85887.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(Radio85887.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            // Share text comes from the service's now-playing text plus a shareable stream
            // address. Failing that it comes from this list's current row, and failing that it is
            // a listening-to line naming the default station.
            case R.id.share: {
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUri()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                result = true;
            }
            break;
            // The list position is saved first so the rebuilt list scrolls back; the manager saves
            // the expanded list by itself.
            case R.id.refresh: {
                // save the list position and player state
                savePlaylistState();

                // service will save after expansion
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item) ? true : false;
        }

        return result;
    }

    /**
     * Saving here stores the scroll position on every pause, including the one before a rotation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section and
     * hides the heading, divider and text of any empty value. For the progress dialog it starts
     * the fetch that matches the row type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View headerLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; before layout, the content has no height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (headerLine != null) {
                            headerLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                if (gettingTrackInfoItem != null) {
                    final AudioItem audioItem = gettingTrackInfoItem;
                    // Live streams ask the stream for statistics, unless this address is the one
                    // recorded as failing, in which case empty info is shown at once.
                    boolean isStream = gettingTrackInfoItem.type.isLiveStream();
                    if (isStream) {
                        if (isNewHtml(gettingTrackInfoItem.uri)) {
                            // initialize a load:
                            gettingTrackInfoItem = audioItem;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 store the address on the activity. Every
                                    // other code is ignored; onResult then shows the empty info.
                                    if (code == StreamInfoTask.ERROR_NO_SERVER || code == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                                        lastBad7Html = url;
                                    }
                                }

                                @Override
                                public void onResult(StreamInfo info) {
                                    // A result clears the fetch state and hands off to
                                    // showTrackInfo, which switches the dialogs on the main
                                    // thread.
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        // File and asset rows receive their tags through this callback, and the
                        // result is applied on the main thread through handler.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                Radio85887.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);

                                        String title;
                                        String[] parts = null;
                                        {
                                            String name = audioItem.title;
                                            // Splits the row title on a bar and keeps at most the
                                            // first two parts, trimmed. Example: Song |
                                            // x/y/Artist/Album becomes Song | x/y/Artist/Album,
                                            // and A | B | C becomes A | B.
                                            parts = name.split("\\|");
                                            if (parts.length < 2) {
                                                title = parts[0];
                                            } else {
                                                title = parts[0].trim() + " | " + parts[1].trim();
                                            }
                                        }
                                        trackInfoTitle = title;
                                        // A null trackInfo gives empty tags; artist and album may then
                                        // come from the item title below.
                                        String artist = trackInfo != null ? trackInfo.artist : "";
                                        String album = trackInfo != null ? trackInfo.album : "";
                                        // Tags win; the title only fills an empty artist or album,
                                        // and only when its second part has at least three slash
                                        // pieces, taking the last two. Example: x/y/Artist/Album
                                        // gives artist Artist and album Album.
                                        if ((artist == null || artist.length() == 0) || (album == null || album.length() == 0)) {
                                            if (parts != null && parts.length > 1) {
                                                String[] moreParts = parts[1].split("/");
                                                int moreCount = moreParts.length;
                                                if (moreCount >= 3) {
                                                    if (artist == null || artist.length() == 0) {
                                                        artist = moreParts[moreCount - 2].trim();
                                                    }
                                                    if (album == null || album.length() == 0) {
                                                        album = moreParts[moreCount - 1].trim();
                                                    }
                                                }
                                            }
                                        }
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(TRACK_INFO_DIALOG);

                                        trackInfoTask = null;
                                        gettingTrackInfoItem = null;
                                    }
                                });
                            }
                        };
                        // Asset rows read metadata from the packaged assets; other rows send their
                        // address to FileInfoTask.
                        if (audioItem.isAsset()) {
                            // get internal metadata
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;
                            try {
                                String playlistPath = audioItem.uri;
                                // Prefixes the list folder when it has one. Example: folder music
                                // and address a.mp3 give music/a.mp3.
                                String playlistRoot = (playlist != null ? playlist.folder : null);
                                if (playlistRoot != null && !"".equals(playlistRoot)) {
                                    playlistRoot += "/";
                                    playlistPath = playlistRoot + playlistPath;
                                }
                                task.execute(getAssets().openFd(playlistPath));
                            } catch (IOException e) {
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The dialog then shows what the row title alone
                                // gives, with untrimmed parts and no year.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem finalAudioItem = audioItem;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);

                                            String title;

                                            String name = finalAudioItem.title;
                                            String[] nameParts = name.split("\\|");
                                            if (nameParts.length < 2) {
                                                title = nameParts[0];
                                            } else {
                                                title = nameParts[0] + " | " + nameParts[1];
                                            }
                                            trackInfoTitle = title;
                                            String artist = "";
                                            String album = "";
                                            if (nameParts.length > 1) {
                                                nameParts = nameParts[1].split("/");
                                                if (nameParts.length >= 3) {
                                                    artist = nameParts[nameParts.length - 2];
                                                    album = nameParts[nameParts.length - 1];
                                                }
                                            }
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = finalAudioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // get external metadata
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no row to look up, the progress dialog is removed and a no-track toast
                    // is shown.
                    if (handler != null) {
                        final String errorMessage = getString(R.string.no_track);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio85887.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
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
     * Codes 1, 2 and 3 are the ringtone kinds passed as request codes, and a grant sets that kind
     * for the pending row. Every outcome, including other codes passed to the base class, clears
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grant array, as when the prompt is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen with a managed list returns, the manager's stored status picks the
     * action: EXPANDED re-expands, SAVED reloads with a one-day max age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // expand or reload the playlist depending on its stored status:
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio85887_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long timeout = 1000 * 60 * 60 * 24L;
                loadPlaylist(timeout);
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

    /**
     * Called during a configuration change, before the activity is recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields, the spinner and refresh flags, and the status text, all read
     * back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save info if we are showing track info or not:
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(gettingTrackInfoItemKey, gettingTrackInfoItem);
        }
        outState.putString(lastBad7HtmlKey, lastBad7Html);
        outState.putBoolean(showingTrackInfoKey, showingTrackInfo);
        // we are showing the information:
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position is read from the dialog, so recreation reopens the
                // description at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(trackInfoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(trackInfoTitleKey, trackInfoTitle);
        outState.putString(trackInfoAlbumKey, trackInfoAlbum);
        outState.putString(trackInfoArtistKey, trackInfoArtist);
        outState.putString(trackInfoYearKey, trackInfoYear);
        outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(trackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(progressPendingKey, progressPending);
        outState.putBoolean(needRefreshActionKey, needRefreshAction);
        outState.putBoolean(playlistIsExpandableKey, playlistExpandable);

        outState.putString(nowPlayingKey, statusText);
    }

    /**
     * Binds both services and registers the three receivers, each behind a guard so repeated
     * onStart calls add nothing twice; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // audio service:
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind while the first connection is still pending.
            serviceBinding = true;
            Intent service = new Intent("com.dorvavia.Disco.Radio.audio.action.START", null, Radio85887.this, AudioService.class);
            service.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // audio cache service:
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // audio service:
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

        // set ringtone, etc.:
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // playlist manager:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavia.Disco.Radio.Radio85887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is already connected; a fresh bind refreshes
        // them again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Saves a managed list, cancels the cache sync, unbinds, unregisters, stops the updater and
     * the blinking, and forgets the title and seek bar views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The manager's busy check skips starting a save while a save or an expansion is already
        // under way.
        if (playlistExpandable && !Radio85887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cache sync task:
        if (cacheSyncTask != null) {
            // cancel(true) lets the sync loop stop at its next isCancelled check, and
            // onPostExecute is not called for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audio service:
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // audio cache service:
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        // audio service:
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // set ringtone:
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // playlist manager:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Pending updater posts are removed from both views, since either may hold one.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // Clearing trackTitleView also makes the next refreshPlaybackUi set the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A defaultColor of -1 means there is no toolbar colour: the control background is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // change audio control background
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour then tints the play, pause and stop icons and both labels.
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints play, pause and stop with SRC_IN, so the icons keep their shape but take controlColor,
     * and colours the title and time text. controlColorAlt starts as controlColor and is replaced
     * by the theme's accent colour when a toolbar theme resolves.
     */
    private void applyColorTheme(int primaryColor) {
        // set control color:
        if (primaryColor == -1) {
            // derive the control color from the toolbar theme
            int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // 0 means the attribute did not resolve, so the previous controlColor is kept.
            if (themeAttr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            controlColor = primaryColor;
        }
        controlColorAlt = controlColor;
        int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage is mounted, a list exists, the row is valid, the row
     * is not a live stream, and a ringtone has phone service. Each failure shows a toast. On
     * success SetRingtoneService receives the item, the list folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Radio85887.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio85887.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(Radio85887.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio85887.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(Radio85887.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Exactly one of play or pause is visible: pause shows only while playing with the service
     * holding this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean canPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening-to line for a row: the title, then any of artist, album and year in
     * parentheses, then the address when shareable; without a title, the address alone. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999).
     */
    private String describeNowPlaying(AudioItem selectedItem) {
        String desc = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                desc = title;
                if (selectedItem.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    desc = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Despite the name, it tests only that the service's list is this list, so it is also true
     * while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Collapses the refresh item's action view and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view once the menu exists; otherwise it sets
     * progressPending so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshAnimation() {
        // can't call if there is no action item yet:
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Below Build.VERSION_CODES.M it returns true without a check; from then on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canSet = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
        return canSet;
    }
}
