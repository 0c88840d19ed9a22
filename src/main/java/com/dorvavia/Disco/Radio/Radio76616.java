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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; the adapter passes playlist indexes, which this class uses both as list
 * positions and as context-menu item ids.
 */
public class Radio76616 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. Each entry added by onCreateItemContextMenu carries the row's
     * playlist index as its item id, and onContextItemSelected switches on the group to pick the
     * action. onCreateItemContextMenu adds the track-info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also dispatches the cache, cancel, play, pause, stop, reset
     * and delete groups when a menu item with one of them reaches it.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_ASYNC = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;
    /**
     * Request codes for the storage permission. setRingtoneWithPermission and
     * onRequestPermissionsResult map each to a RingtoneManager type: the ringtone code to
     * TYPE_RINGTONE, the notification code to TYPE_NOTIFICATION and the alarm code to TYPE_ALARM.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * ringtone request parked in pendingRequestCode and pendingRingtoneType.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String SCREEN_NAME = "Radio";
    /**
     * Ids of the two managed dialogs built in onCreateDialog: the track-info sheet, and the
     * indeterminate progress dialog shown while that info is being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_ASYNC = 12;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Bound to the thread that creates the activity, the main thread, so Runnables posted from
     * task callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track-info dialog's ScrollView; captured in onSaveInstanceState,
     * restored in onCreate, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, written by showTrackInfo, TrackInfoResultCallback and
     * TrackInfoFailureRunnable and read by onPrepareDialog, where an empty or null value hides
     * that section. They go into the saved bundle so a recreated activity can redraw the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. onPrepareDialog reads
     * it to start the fetch, each result path clears it, and it is saved as a Parcelable so
     * onCreate can tell that a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Response body recorded by StreamInfoCallback.onError; isHtmlChanged compares a stream uri
     * with it to decide whether a stream fetch is made. volatile makes a write from another thread
     * visible to the main-thread reader.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultIndex, and the
     * share paths use it to name the station.
     */
    int themeId = -1;
    /**
     * True while the track-info dialog should be on screen; onPrepareDialog fills that dialog only
     * when this is set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A ringtone request parked across a permission prompt: the request code picks the ringtone
     * type, and pendingRingtoneType, despite its name, carries the playlist index of the chosen
     * item. -1 in either means nothing is pending; every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Gates for context-menu entries and their handlers. With these values the ringtone,
     * notification and alarm entries are never added and selections in those groups do nothing,
     * while sharing stays on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between showing the share item as an always-visible action and removing it from the
     * options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * When true and no auto-play index is set, the first track is started once both the playlist
     * and the playback service are available; the connection callback and setupPlaylistAdapter
     * consume it.
     */
    private boolean playFirstPending;
    /**
     * Records that the refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, and carried
     * through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist's track types call for expansion by the playlist manager rather than
     * a direct build from resources; it also decides whether onStop saves and onRestart reloads
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item whose action view is expanded to show progress; null before the menu is
     * created or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    private int rotation = -1;
    private int toolbarColor;
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * are the same playlist, or by the manager's loaded or expanded one; it stays null until one
     * of the build or load paths supplies it.
     */
    private Playlist playlist;
    /**
     * serviceBound tracks a live connection and serviceBindRequested an outstanding bindService
     * call, so onStart and playTrack do not bind twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private View trackInfoView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession pendingCacheRequest;
    /**
     * Connection to AudioService. ServiceConnection callbacks run on the main thread, so this code
     * updates views directly.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder hands out the service through its serviceRef; later uses null-check
            // audioService rather than assume it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is redrawn first; refreshPlaybackUi only changes anything when the service
            // already plays this playlist.
            refreshPlaybackUi();
            // A paused service on this playlist makes the elapsed time blink, matching what a
            // Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Playlist handover: a missing or empty service playlist receives this one, while an
            // equal one by isSamePlaylist replaces the local copy so both share the service's
            // instance, current index included, and the adapter is pointed at it. A different
            // non-empty playlist keeps playing unless an auto-play below starts this one.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending auto-play index from the launching intent wins over playFirstPending;
                // both are consumed so a reconnect does not restart playback. Example:
                // AutoPlayTrack 2 plays index 2 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache files and starts a
     * CacheSyncTask, which covers a playlist set up before the cache service arrived;
     * setupPlaylistAdapter starts the sync for the opposite order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Radio76616_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76616.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A pending cache request is dropped together with the connection.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * View references looked up lazily, and looked up again after onStop clears some of them;
     * users null-check them because the control layout may lack a view.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current blink phase: the next tick shows the time view when true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the seek bar and elapsed time in step with the service. Each run reads the position,
     * where -1 means none and shows 0:00, and posts itself again one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. It is posted on the seek
     * bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast so repeated mode changes replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, saved as StatusText so the title survives recreation, and
     * compared with the no_track string by the broadcast handlers.
     */
    private String titleString;
    /**
     * While paused, each tick alternates the elapsed-time view between visible and invisible; the
     * state handlers stop it and force the view visible when playback prepares, plays or stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    /**
     * Receivers registered on the local broadcast manager in onStart and unregistered in onStop; a
     * null field means not registered, which keeps each registration single.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Yields "radio_event", the lower-cased screen name with a suffix.
     */
    private static String getEventName() {
        return SCREEN_NAME.toLowerCase() + "_event";
    }

    /**
     * Negative indexes, such as a row that has no adapter position, are ignored; any other index
     * is played at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id so
     * onContextItemSelected can find the item again; an invalid index or missing playlist leaves
     * the menu empty. The track-info entry needs a real item, and the ringtone entry also needs a
     * device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics getters report the screen title from resources and the fixed Radio type name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_NAME;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This screen keeps the base class's window colouring, is not a detail screen and shows a
     * toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and obtains the playlist. The control bar comes from a ViewStub, saved
     * dialog and title state is restored, and the playlist is either built from resources right
     * away or requested from the playlist manager, whose broadcast delivers it later. Service
     * binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76616_activity_title);
        // The stub is replaced by the radio_controls layout; when nothing is inflated the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in radio_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are optional in the layout; each one found routes its clicks to onClick, which
        // switches on the view id.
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
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }
        // Set when the saved bundle holds a pending track-info item; it shortens the playlist
        // file's allowed age below.
        boolean gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState, key for key; a saved title is pushed
        // back to its view at once.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            titleString = savedInstanceState.getString("StatusText");
            if (titleString != null) {
                setTrackTitle(titleString);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation autoPlayTrack stays
        // -1, so the track is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in this screen asks for first-track auto-play; only the AutoPlayTrack extra
        // starts playback on its own.
        playFirstPending = false;
        // Only an idle playlist manager is given new work, so a recreated activity does not start
        // a second load while one is running.
        if (!Radio76616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio76616_track_types,
                            R.array.Radio76616_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist file may be at most 86,400,000 ms (24 hours) old; while a
                // track-info dialog is shown or pending the allowed age drops to 0.
                long maxAge = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                // The loaded playlist arrives through the PLAYLIST_LOADED broadcast, or
                // PLAYLIST_NOT_LOADED triggers an expansion instead.
                loadPlaylistFile(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four parallel
                // resource arrays, with the saved shuffle mode and repeat off, and bound to the
                // list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio76616/radio_playlist_404187_432666_76616";
                Playlist.PlaylistExpander resourceBuilder =
                        builder.fromResources(this,
                                R.array.Radio76616_track_files,
                                R.array.Radio76616_track_titles,
                                R.array.Radio76616_track_descriptions,
                                R.array.Radio76616_track_types
                        );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is busy. Expandability is recomputed only on a fresh start because a
            // restored bundle already carries it, and a running expansion gets its refresh
            // progress back, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio76616_track_types,
                                R.array.Radio76616_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio76616_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once, at creation.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 equals Color.WHITE (0xFFFFFFFF), so this first pass takes the text colour from the
        // toolbar theme; onToolbarSwatchReady repeats it later with the body colour.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad into the same container again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finishes a ringtone request after the storage prompt. The request code picks the ringtone
     * type and pendingRingtoneType supplies the item index; an empty grantResults array, as from
     * an interrupted request, or a denial does nothing. The pending pair is cleared afterwards for
     * every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return from the system write-settings page. If the permission is now held the parked request
     * continues to the storage-permission step; otherwise it is dropped. Every request code is
     * also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode,
                                pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are created once per id and then reused, with their content filled in
     * onPrepareDialog on each show. The info view is inflated without a parent and kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both dismissal routes clear the flag so a later
                                        // recreation does not reopen the dialog.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and clears its state;
                // removeDialog discards the instance so the next request builds a fresh one.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section from the track fields; for the progress dialog,
     * starts the fetch, so showing DIALOG_GETTING_TRACK_INFO is what launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;
                TextView detailsTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (detailsTextView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    detailsTextView.setText(
                            trackTitle != null && trackTitle.length() > 0 ?
                                    trackTitle : getString(R.string.track_has_no_title));
                }
                // The artist, album, year, shoutcast and description sections each have a heading,
                // a rule and a text view, shown together only for a non-empty value. Example:
                // trackArtist "" sets all three artist views to GONE, while "Band" sets them
                // VISIBLE with the text Band.
                View dividerView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                detailsTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setText(trackArtist);
                        detailsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setVisibility(View.GONE);
                    }
                }
                dividerView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                detailsTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setText(trackAlbum);
                        detailsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setVisibility(View.GONE);
                    }
                }
                dividerView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                detailsTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setText(trackYear);
                        detailsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setVisibility(View.GONE);
                    }
                }
                dividerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailsTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setText(trackShoutcast);
                        detailsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setVisibility(View.GONE);
                    }
                }
                dividerView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                detailsTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setText(trackDescription);
                        detailsTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out,
                        // when the saved offset can take effect.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (detailsTextView != null) {
                        detailsTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item;
                item = gettingTrackItem;
                // No pending item: the dialog is removed and a two-line toast shown, posted so it
                // runs after the current showDialog call rather than inside the prepare step.
                if (item == null) {
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String line1 =
                                                getString(R.string.cannot_get_track_info);
                                        String line2 = getString(R.string.no_current_track);
                                        String message =
                                                line1 + System.getProperty("line.separator") + line2;
                                        Toast.makeText(Radio76616.this, message, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                        );
                    }
                    break;
                }
                // Live streams query stream statistics. When the uri equals lastBadHtml, or is
                // null, no request is made and the info dialog opens with StreamInfo.empty(),
                // which shows only the item's title and description.
                if (item.type.isLiveStream()) {
                    if (!isHtmlChanged(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }
                    gettingTrackItem = item;
                    // StreamInfoCallback receives the result and reports it against this item
                    // through showTrackInfo.
                    StreamInfoCallback infoCallback = new StreamInfoCallback(this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    return;
                }
                gettingTrackItem = item;
                TrackInfoResultCallback infoCallback =
                        new TrackInfoResultCallback(this, item);
                // Bundled assets are read through an AssetFileDescriptor, with the playlist folder
                // prefixed when set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(
                                    new TrackInfoFailureRunnable(this, item)
                            );
                        }
                    }
                    return;
                }
                // Any other item is looked up by its uri through FileInfoTask.
                FileInfoTask fileInfoTask = new FileInfoTask(infoCallback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if its file is not older than
     * maxAge milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.LOAD",
                null,
                this,
                Radio76616_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio76616_playlist.json"
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(serviceIntent);
    }

    /**
     * Dispatches the control bar's clicks by view id. Play, pause and stop need a connected
     * service and do nothing otherwise; previous and next either command the service or, when it
     * plays another playlist, only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is given this playlist before the play intent, whose index
                        // is the playlist's current one, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass()
                        );
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX",
                                playlist != null ?
                                        playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }
                // isPlayingThisPlaylist implies audioService is non-null, so the service is used
                // here without a separate check.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Radio76616.this, audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio76616.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, Radio76616.this, audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio76616.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles shuffle: sequential becomes shuffle and anything else becomes
                    // sequential, with a toast naming the new state.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles repeat as OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(
                                            R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar when shareMenuShown
     * is set; the refresh item is kept only when needRefreshAction is set and, if progress was
     * requested before the menu existed, its progress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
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
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Cases that leave handled false, including the shuffle items after
     * they change the mode, are passed on to super, and the result is true when either side
     * handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the list position and playback state first, then rebuilds the
                // playlist through the manager, which also starts the progress action.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service's track: the listening_to string around its
                // now-playing text, unless that text is the no_track string, followed by a space
                // and the item's uri when shareable. Without a service track it describes the
                // playlist's current item through buildNowPlayingText, and an empty result falls
                // back to the station name for themeId.
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(
                                R.string.listening_to,
                                trackTitle
                        );
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += item.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(
                            R.string.listening_to,
                            StationNames.getName(this, themeId)
                    );
                }
                // ACTION_SEND with text/plain lets any app that accepts shared text receive it.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Acts on a context-menu choice; the item id is the playlist index set in
     * onCreateItemContextMenu, and -1 goes to super. A listed group whose case ends in break still
     * reaches the final return true, so it consumes the selection even when it did nothing; only
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone-type requests first need write-settings access; with it they go on to the
            // storage-permission step, without it the user is sent to the system settings page.
            // The item index travels as the second argument.
            case MENU_GROUP_SET_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                itemId
                        );
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                itemId
                        );
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                itemId
                        );
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                itemId
                        );
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                itemId
                        );
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM,
                                itemId
                        );
                    }
                    return true;
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                // Shares the chosen row's description, or the station name when that is empty; a
                // missing item or playlist gives a toast instead.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText =
                                    buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, themeId)
                                );
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable item and plays it afterwards. The play command is
            // wrapped in a PendingIntent the cache fires when done, and carries the playlist id,
            // manager prefix, title and a second PendingIntent that reloads the saved playlist.
            // Each PendingIntent takes a new IdGenerator request code; with flags 0, one equal in
            // action, target and request code would be returned with its old extras.
            case MENU_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String songTitle = audioItem.title;
                        Intent i = new Intent(
                                "com.dorvavia.Disco.Radio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        i.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", itemId);
                        i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_ID", pl.id);
                        }
                        i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76616_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty()) {
                            i.putExtra("com.dorvavia.Disco.Radio.extra.TITLE", songTitle);
                        }
                        Intent loadIntent =
                                Radio76616_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio76616_playlist.json"
                                );
                        PendingIntent pendingLoadIntent =
                                PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0
                                );
                        i.putExtra("com.dorvavia.Disco.Radio.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        i,
                                        0
                                );
                        // A bound cache service is called directly; otherwise the same download
                        // starts through a DOWNLOAD intent carrying the uri, the autoplay flag and
                        // the play PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent
                                );
                            } else {
                                Intent intent = new Intent(
                                        "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "com.dorvavia.Disco.Radio.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                );
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Queues the download without autoplay, directly when the cache is bound or through a
            // DOWNLOAD intent otherwise.
            case MENU_GROUP_CACHE_ASYNC: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service and a real item; otherwise nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            // Both play groups start the track at once.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK_ASYNC: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing; a command for another row does nothing.
            case MENU_GROUP_PAUSE_TRACK: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                    return true;
                }
                break;
            }
            case MENU_GROUP_STOP_TRACK: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resets a track's progress. The service's current track is replayed from the start
            // and its stored progress zeroed; any other track only has its stored progress zeroed,
            // which needs a bound cache service. The list is redrawn when something changed.
            case MENU_GROUP_RESET_TRACK: {
                if (audioService != null &&
                        playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlayOnLoad(false);
                        audioService.replay();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        doUpdate = true;
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly on a bound cache service or through a DELETE
            // intent otherwise.
            case MENU_GROUP_DELETE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dorvavia.Disco.Radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.dorvavia.Disco.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Opening the progress dialog is what starts the fetch: onPrepareDialog reads
            // gettingTrackItem and launches the matching task.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Starts the refresh progress by expanding the refresh item's action view; when the menu is
     * not built yet, startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the current playlist to the list and runs the follow-up work: restoring the saved
     * scroll row, starting a cache sync when the cache service is bound, and starting any pending
     * auto-play. The adapter is created once and later only handed the new playlist.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio76616
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState, or 0 when
            // none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        if (playlist != null && audioService != null) {
            // Auto-play only starts when it would not interrupt other listening: the service is
            // stopped, or paused on a different playlist. Example: autoPlayTrack 4 with the
            // service paused on this same playlist plays nothing, yet autoPlayTrack still drops to
            // -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request the method returns here and leaves
                // playFirstPending untouched.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Preferences file holding the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dorvavia.Disco.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the stored enum name, the playlist's mode, the service's
     * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object, then stores it with commit, which writes synchronously. The toast appears only for a
     * non-empty description; the options-menu paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist and stores it under REPEAT_MODE;
     * the toast follows the same non-empty rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Creates the toast once and afterwards only swaps its text, so a quick second change replaces
     * the first message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A template
     * with this screen's name, id, source, saved shuffle mode and repeat off is handed to the
     * manager first; the intent then asks it to expand, save the result to the JSON file, and
     * answer with PLAYLIST_EXPANDED or ERROR. The refresh progress starts at once.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio76616_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio76616/radio_playlist_404187_432666_76616";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio76616_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76616_track_files
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76616_track_titles
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76616_track_descriptions
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76616_track_types
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio76616_playlist.json"
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(serviceIntent);
        updateRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends SAVE naming
     * the same JSON file that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.action.SAVE",
                null,
                this,
                Radio76616_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.dorvavia.Disco.Radio.PlaylistManager.extra.FILENAME",
                "Radio76616_playlist.json"
        );
        Radio76616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Plays the track at index. The playlist cursor moves even when nothing plays; playback also
     * needs an adapter item at that index and a connected service. The play intent doubles as the
     * bind intent when the service is not yet bound, and clearing trackTitleView makes
     * refreshPlaybackUi read the now-playing text again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            intent.putExtra("com.dorvavia.Disco.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws title, elapsed time and play/pause state from the service, but only when it plays
     * this playlist. The title is re-read only when trackTitleView is null, which playTrack and
     * onStop arrange. Pending progress runs are removed before posting so no second loop starts.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use; the text is dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * titleString is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        titleString = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only with a connected service whose playlist is the same as this one by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the given playlist in line with the one the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the service playlist with the field playlist, not with newPlaylist. When they
        // differ and the service plays some other playlist, nothing is handed over. Otherwise the
        // service's index is kept if it still points at the service's current item, else that item
        // is searched in newPlaylist, first as an item and then by uri. Example: service index 3
        // holds another item and the current item sits at 5 in newPlaylist, so newPlaylist moves
        // to 5. A service without a playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied before the service takes newPlaylist, so the new
                // object reports the same state as the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk; CacheSyncTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Play and pause swap visibility; a playing service counts as playing only when it plays this
     * playlist, so another playlist's playback shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType
                );
        }
        return getString(resId);
    }

    /**
     * Formats an item for sharing. A title is followed by the non-empty album, artist and year in
     * brackets and then the uri when shareable; without a title the uri alone is used, or an empty
     * string. Example: title Song, album A, no artist, year 1999 gives Song (A, 1999). The result
     * is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName == null || trackName.length() <= 0) {
                trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackName = audioItem.uri;
                } else {
                    trackName = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null &&
                        album.length() > 0;
                boolean haveArtist = artist != null &&
                        artist.length() > 0;
                boolean haveYear = year != null &&
                        year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackName += " (";
                    if (haveAlbum) {
                        trackName += album;
                        if (haveArtist) {
                            trackName += ", " + artist;
                        }
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackName += artist;
                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second stage of a ringtone request: the request code chooses the ringtone type and
     * ringtoneType holds the item index. Without storage permission the pair is parked and the
     * system prompt shown, preceded by an explanation dialog when Android asks for a rationale;
     * with it the ringtone is set at once and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio76616.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Below API level 23 (Build.VERSION_CODES.M) write-settings access needs no runtime grant, so
     * the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First stage when write-settings access is missing: the request is parked and a confirmation
     * dialog leads to the system page for this package, whose return arrives in onActivityResult
     * as REQUEST_WRITE_SETTINGS. Declining or cancelling drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvavia.Disco.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message,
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
     * Checks in order that external storage is mounted, the playlist and index are valid, the item
     * is not a live stream and, for a phone ringtone, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_ITEM", audioItem
                        );
                        intent.putExtra(
                                "com.dorvavia.Disco.Radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType
                        );
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony;
    }

    /**
     * Shows live-stream info. The pending fetch is cleared at once and the dialog work is posted,
     * so it runs on the main thread whichever thread calls this. A real StreamInfo, told apart
     * from the StreamInfo.empty() sentinel by identity, adds the current song below the title and
     * a statistics block; otherwise only title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (streamInfo != null &&
                                    streamInfo != StreamInfo.empty()) {
                                String line = System.getProperty("line.separator");
                                String description = streamInfo.getSongTitle();
                                // Example: title Radio One and song Tune give Radio One, a blank
                                // line, then Tune; an empty song leaves just the title.
                                if (description.length() > 0) {
                                    description = item.title + line + line +
                                            description;
                                } else {
                                    description = item.title;
                                }
                                String shoutcast = "";
                                // A status of 0 reads offline and any other value online; the
                                // block then lists current and unique listeners, peak, maximum and
                                // bitrate, one per line.
                                String current = getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                                shoutcast = current + line;
                                current = getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners);
                                shoutcast += current + line;
                                current = getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners);
                                shoutcast += current + line;
                                current = getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners);
                                shoutcast += current + line;
                                current = getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                                shoutcast += current;
                                trackTitle = description;
                                trackShoutcast = shoutcast;
                            } else {
                                trackTitle = item.title;
                                trackShoutcast = "";
                            }
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isHtmlChanged(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false. Example: with
     * lastBadHtml null any non-null uri gives true.
     */
    private boolean isHtmlChanged(String data) {
        boolean result = data != null && !data.equals(lastBadHtml);
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback-state
     * name and current index in this activity's own preferences; setupPlaylistAdapter reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences.Editor editor = null;
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. Color.WHITE asks
     * for the toolbar theme's text colour, and themeColor stays unchanged when no toolbar theme is
     * set; any other value is used as is. secondaryColor becomes the theme's accent colour, with
     * themeColor passed as the fallback.
     */
    private void applyThemeColors(int darkColor) {
        if (darkColor == Color.WHITE) {
            int darkTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (darkTheme != 0) {
                darkColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, darkTheme));
                themeColor = darkColor;
            }
        } else {
            themeColor = darkColor;
        }
        secondaryColor = themeColor;
        int darkTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (darkTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, darkTheme), themeColor);
        }
        ImageView imageView =
                (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView =
                (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }
        TextView currentTimeTextView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        imageView =
                (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A non-white swatch becomes the control bar background; the body colour then themes the
     * controls, so a white body colour means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        swatchColor = bodyColor;
        applyThemeColors(swatchColor);
    }

    /**
     * Saving here keeps the list position and playback state whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back from the background, an expandable playlist follows the manager's last status: EXPANDED
     * triggers a new expansion and SAVED reloads the file with an 86,400,000 ms (24-hour) maximum
     * age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76616_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Called when the activity is recreated for a configuration change, so configChanging marks
     * the coming stop as part of that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads. The dialog scroll offset is taken from the live view only
     * while the info dialog is showing; otherwise the bundle holds no TrackInfoScrollY and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", titleString);
    }

    /**
     * Connects the screen: refreshes the player type, binds the playback service with a START
     * intent unless bound or binding, binds the cache service, registers three local receivers and
     * redraws the playback UI. onStop undoes each of these, so the two must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.dorvavia.Disco.Radio.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; playbackConnection then completes
            // the playlist handover.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, which the cache connection then syncs.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED"
            );
            audioFilter.addAction(
                    "com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            audioFilter.addAction(
                    "com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED"
            );
            audioFilter.addAction(
                    "com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED"
            );
            audioFilter.addAction("com.dorvavia.Disco.Radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Only broadcasts sent through this LocalBroadcastManager reach these receivers.
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET"
            );
            ringtoneFilter.addAction("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            playlistFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            playlistFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistFilter.addAction(
                    "com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.ERROR"
            );
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, stops the timers and drops the
     * title and seek-bar references so they are looked up again after onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio76616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The progress updater and the blink stop here; onStart and onServiceConnected start
        // them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a pending fetch and drops the service reference; onStop has already unbound it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Follows the playback service's broadcasts and reflects them in the control bar; every
     * broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback leaves this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavia.Disco.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvavia.Disco.Radio.extra.STATE");
                intent.getIntExtra("com.dorvavia.Disco.Radio.extra.PLAYER_TYPE", 0);
                // STATE names an AudioService.PlaybackState constant, which valueOf maps back to
                // the enum.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new title, the pause button, a steady 0:00 and a zeroed
                    // seek bar.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped looks up the seek bar if needed, zeroes position and time, shows the
                    // play button, ends the blink and blanks the title unless it is the no_track
                    // text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (titleString != null &&
                                !titleString.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws from the service, which also restarts the progress loop, and
                    // ends any blink.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A position jump updates seek bar and time at once; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dorvavia.Disco.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvavia.Disco.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // shows no track name. Example: stopped with title Song gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        titleString != null && !titleString.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dorvavia.Disco.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String errorMessage =
                        intent.getStringExtra("com.dorvavia.Disco.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist manager's answers. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is decided before the playlist field changes: the service has no
                // playlist, or plays the one about to be replaced.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio76616_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded playlist gets the old playlist's repeat mode and the current
                    // shuffle mode, whatever was stored with it.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's index and state are carried over, then the list is rebound and
                    // the loaded playlist saved straight back to its file.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED but without the save, since expandPlaylist asks
                // the manager to save after expanding; the progress stops afterwards.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio76616_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvavia.Disco.Radio.Radio76616.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by ending the refresh progress.
                String status =
                        intent.getStringExtra(
                                "com.dorvavia.Disco.Radio.PlaylistManager.extra.STATUS"
                        );
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Reconciles the cache service's record for each playlist item with the files on disk and the
     * playback state on a worker thread, then redraws the list if any record changed. It reads the
     * activity's fields directly, holds no lock, and stops early once cancelled; onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task has no constructor.
         */
        Radio76616 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                // Queued downloads are re-enqueued only when NetworkState allows downloading.
                boolean onHighdata = NetworkState.isDownloadAllowed();
                boolean changed = false;
                if (audioService != null) {
                    // The current item counts only if the service plays this playlist; otherwise
                    // each item is compared with AudioItem.empty().
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem syncItem =
                                        activity.audioCacheService.getItem(uri);
                                // Flagged items lose the flag when their file is gone.
                                if (syncItem.cached) {
                                    if (!activity.cachedFileExists(syncItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Downloaded, unflagged items get flagged if the file exists.
                                    // Otherwise they drop back to NONE.
                                    if (syncItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cachedFileExists(syncItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = syncItem.state;
                                // A record still marked PLAYING or STREAMING that is no longer the
                                // service's current item is set to STOPPED.
                                if (onHighdata && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Example: a streamed current
                            // item is set to STREAMING and marks the sync as changed.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file and flag reconciliation runs;
                    // playback states are left alone.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem syncItem =
                                        activity.audioCacheService.getItem(uri);
                                if (syncItem.cached) {
                                    if (!activity.cachedFileExists(syncItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (syncItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cachedFileExists(syncItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // The Boolean result is true when any record changed.
                result = changed;
            } else if (playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        /**
         * Redraws only when the task was not cancelled and a record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by name for a live stream's track info. Holds the radio and item so the fetched info
     * is reported against the item that was requested.
     */
    static final class StreamInfoCallback implements StreamInfoTask.ResultListener {
        final Radio76616 radio;
        final AudioItem item;

        StreamInfoCallback(Radio76616 newRadio, AudioItem newItem) {
            radio = newRadio;
            item = newItem;
        }

        /**
         * Every result, including StreamInfo.empty(), opens the info dialog through showTrackInfo.
         */
        @Override
        public final void onResult(StreamInfo shoutcastInfo) {
            radio.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String body, int statusCode) {
            // Keep the response body for these error codes.
            if (statusCode == StreamInfoTask.ERROR_NO_SERVER || statusCode == StreamInfoTask.ERROR_NOT_STATS_PAGE) {
                radio.lastBadHtml = body;
            }
        }
    }

    /**
     * Called by name for a file's or asset's track info.
     */
    static final class TrackInfoResultCallback implements TrackInfoCallback {
        final Radio76616 radio;
        final AudioItem item;

        TrackInfoResultCallback(Radio76616 newRadio, AudioItem newItem) {
            radio = newRadio;
            item = newItem;
        }

        /**
         * Fills the info fields from the metadata, falling back to blank artist, album and year
         * when none was read, dismisses the progress dialog and opens the info dialog.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            radio.trackInfoTask = null;

            radio.trackTitle = item.title;
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;

            radio.trackInfoScrollY = 0;

            // Set before the pending item is cleared and dialog 2 is shown.
            radio.showingTrackInfo = true;

            radio.gettingTrackItem = null;

            // Show Track Info ---------------------------------------------------

            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted by name when an asset cannot be opened.
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        final Radio76616 radio;
        final AudioItem item;

        TrackInfoFailureRunnable(Radio76616 newRadio, AudioItem newItem) {
            radio = newRadio;
            item = newItem;
        }

        /**
         * Gives the same dialog as a null TrackInfo in TrackInfoResultCallback: title and
         * description with blank metadata.
         */
        @Override
        public final void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            radio.trackInfoTask = null;

            radio.gettingTrackItem = null;

            radio.trackTitle = item.title;

            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";

            radio.trackShoutcast = "";

            radio.trackDescription = item.description;

            // The scroll position is reset before showDialog(DIALOG_TRACK_INFO), as in TrackInfoResultCallback.
            radio.trackInfoScrollY = 0;

            radio.showingTrackInfo = true;

            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
